/*
 * Encrypts and decrypts byte messages with XTEA under an 8-word key taken from raw bytes, from a
 * 64-character uppercase hex string, or from a hashed password. Encryption surrounds the plaintext
 * with the same 8 random bytes at both ends and pads it to a multiple of 32. It then runs two
 * chained passes over the 64-bit blocks: forward with key words 0 to 3, then backward with words 4
 * to 7. Decryption undoes the passes in reverse order, then checks the padding and the two random
 * copies, and returns null on any mismatch.
 */
package com.cytetix.security;

import java.security.SecureRandom;

public class XTEA {
    private int NUM_TEA_ROUNDS = 64;
    /**
     * Block size the padded message is rounded up to, and the largest length byte RemovePadding
     * accepts.
     */
    private int PADSIZE = 32;

    private SecureRandom random;
    private int[] xteakey;

    public XTEA(String pwd) {
        random = new SecureRandom();

        xteakey = new int[8];

        MakeCAMS911EncryptKeyTextPwd(pwd, xteakey);
    }

    public XTEA(byte[] key) {
        random = new SecureRandom();

        xteakey = new int[8];

        for (int i = 0; i < 8; i++) {
            xteakey[i] = ByteConvertor.BytesToInt(key, i * 4);
        }
    }

    private int SomeRand32() {
        return random.nextInt();
    }

    private void FillBufRand(byte[] buf, int offset, int fill_len) {
        byte[] rnd = new byte[fill_len];
        random.nextBytes(rnd);
        System.arraycopy(rnd, 0, buf, offset, fill_len);
    }

    /**
     * Shifts the first inputlen bytes up by 8 and writes the same two random words before and
     * after them. The buffer therefore needs inputlen + 16 bytes.
     */
    private int AddIC(byte[] buffer, int inputlen) {
        System.arraycopy(buffer, 0, buffer, 8, inputlen);

        int rval1 = SomeRand32();
        int rval2 = SomeRand32();

        ByteConvertor.IntToBytes(rval1, buffer, 0);
        ByteConvertor.IntToBytes(rval2, buffer, 4);

        ByteConvertor.IntToBytes(rval1, buffer, inputlen + 8);
        ByteConvertor.IntToBytes(rval2, buffer, inputlen + 8 + 4);

        return inputlen + 8 + 8;
    }

    /**
     * Needs more than 16 bytes, so at least one payload byte. On a match it moves the payload down
     * to offset 0 and returns its length; otherwise it returns 0.
     */
    private int RemoveIC(byte[] buffer, int inputlen) {
        if (inputlen <= 8 + 8)
            return 0;

        for (int i = 0; i < 8; i++) {
            if (buffer[i] != buffer[inputlen - 8 + i])
                return 0;
        }

        int returnlen = inputlen - 8 - 8;
        System.arraycopy(buffer, 8, buffer, 0, returnlen);
        return returnlen;
    }

    /**
     * The last byte stores padlen + 1, counting itself, so it ranges from 1 to 32. Example: 29
     * bytes after AddIC give padlen 2, two random bytes and a final byte of 3, for 32 bytes in
     * all.
     */
    private int AddPadding(byte[] buffer, int inputlen) {
        int padlen = CalcEncryptSize(inputlen);

        FillBufRand(buffer, inputlen, padlen);

        buffer[inputlen + padlen] = (byte) (padlen + 1);

        return inputlen + padlen + 1;
    }

    private int RemovePadding(byte[] buffer, int inputlen) {
        int padlen;

        // Read as unsigned, and because it counts itself, subtracting it strips the random bytes
        // and the length byte together.
        padlen = buffer[inputlen - 1];

        if (padlen < 0)
            padlen += 256;

        if (padlen < 1 || padlen > PADSIZE)
            return 0;

        if (padlen >= inputlen)
            return 0;

        return inputlen - padlen;
    }

    /**
     * Random pad bytes needed so that input, pad and the one length byte make a multiple of 32.
     * Input already a multiple of 32 gets 31, and input one short of a multiple gets none.
     */
    private int CalcEncryptSize(int inputlen) {
        return PADSIZE - (inputlen % PADSIZE) - 1;
    }

    public byte[] CAMS911Encrypt(byte[] plaintext) {
        // Plaintext plus 16 check bytes plus pad plus the length byte is a multiple of 32, so the
        // word array splits into whole 8-byte blocks.
        byte[] buffer = new byte[plaintext.length + 8 + 8 + CalcEncryptSize(plaintext.length + 8 + 8) + 1];

        System.arraycopy(plaintext, 0, buffer, 0, plaintext.length);

        int inputlen = AddIC(buffer, plaintext.length);

        if (inputlen == 0)
            return null;

        inputlen = AddPadding(buffer, inputlen);

        if (inputlen == 0)
            return null;

        int fc0 = 0;
        int fc1 = 0;

        int[] ibuffer = new int[buffer.length / 4];

        for (int i = 0; i < ibuffer.length; i++) {
            ibuffer[i] = ByteConvertor.BytesToInt(buffer, i * 4);
        }

        // Forward chaining from a zero start: each block is XORed with the previous ciphertext
        // block before encryption with key words 0 to 3.
        for (int i = 0; i < ibuffer.length; i += 2) {
            ibuffer[i] = fc0 ^ ibuffer[i];
            ibuffer[i + 1] = fc1 ^ ibuffer[i + 1];

            xtea_encipher(NUM_TEA_ROUNDS, ibuffer, i, xteakey, 0);

            fc0 = ibuffer[i];
            fc1 = ibuffer[i + 1];
        }

        fc0 = 0;
        fc1 = 0;

        // Runs from the last block back to the first with key words 4 to 7, so every output block
        // depends on the whole message.
        for (int i = ibuffer.length - 2; i >= 0; i -= 2) {
            ibuffer[i] = fc0 ^ ibuffer[i];
            ibuffer[i + 1] = fc1 ^ ibuffer[i + 1];

            xtea_encipher(NUM_TEA_ROUNDS, ibuffer, i, xteakey, 4);

            fc0 = ibuffer[i];
            fc1 = ibuffer[i + 1];
        }

        for (int i = 0; i < ibuffer.length; i++) {
            ByteConvertor.IntToBytes(ibuffer[i], buffer, i * 4);
        }

        return buffer;
    }

    /**
     * Same as the one-argument form, but only the first copylen bytes of plaintext are encrypted.
     */
    public byte[] CAMS911Encrypt(byte[] plaintext, int copylen) {
        byte[] buffer = new byte[copylen + 8 + 8 + CalcEncryptSize(copylen + 8 + 8) + 1];

        System.arraycopy(plaintext, 0, buffer, 0, copylen);

        int inputlen = AddIC(buffer, copylen);

        if (inputlen == 0)
            return null;

        inputlen = AddPadding(buffer, inputlen);

        if (inputlen == 0)
            return null;

        int fc0 = 0;
        int fc1 = 0;

        int[] ibuffer = new int[buffer.length / 4];

        for (int i = 0; i < ibuffer.length; i++) {
            ibuffer[i] = ByteConvertor.BytesToInt(buffer, i * 4);
        }

        for (int i = 0; i < ibuffer.length; i += 2) {
            ibuffer[i] = fc0 ^ ibuffer[i];
            ibuffer[i + 1] = fc1 ^ ibuffer[i + 1];

            xtea_encipher(NUM_TEA_ROUNDS, ibuffer, i, xteakey, 0);

            fc0 = ibuffer[i];
            fc1 = ibuffer[i + 1];
        }

        fc0 = 0;
        fc1 = 0;

        for (int i = ibuffer.length - 2; i >= 0; i -= 2) {
            ibuffer[i] = fc0 ^ ibuffer[i];
            ibuffer[i + 1] = fc1 ^ ibuffer[i + 1];

            xtea_encipher(NUM_TEA_ROUNDS, ibuffer, i, xteakey, 4);

            fc0 = ibuffer[i];
            fc1 = ibuffer[i + 1];
        }

        for (int i = 0; i < ibuffer.length; i++) {
            ByteConvertor.IntToBytes(ibuffer[i], buffer, i * 4);
        }

        return buffer;
    }

    public byte[] CAMS911Decrypt(byte[] ciphertext) {
        byte[] buffer;

        // Other lengths cannot be split into 64-bit blocks. Null signals failure here, as it does
        // for bad padding or check bytes.
        if ((ciphertext.length % 8) != 0 || ciphertext.length == 0)
            return null;

        int[] ibuffer = new int[ciphertext.length / 4];

        for (int i = 0; i < ibuffer.length; i++) {
            ibuffer[i] = ByteConvertor.BytesToInt(ciphertext, i * 4);
        }

        // Undoes the backward pass first. Walking upward, block i+2 still holds the ciphertext
        // that was XORed into block i, and the last block was chained with zero, so it gets no
        // XOR.
        for (int i = 0; i < ibuffer.length; i += 2) {
            xtea_decipher(NUM_TEA_ROUNDS, ibuffer, i, xteakey, 4);

            if (i < (ibuffer.length - 2)) {
                ibuffer[i] ^= ibuffer[i + 2];
                ibuffer[i + 1] ^= ibuffer[i + 3];
            }
        }

        // Undoes the forward pass walking downward, so block i-2 still holds its first-pass
        // ciphertext when it is XORed into block i. Block 0 used the zero start.
        for (int i = ibuffer.length - 2; i >= 0; i -= 2) {
            xtea_decipher(NUM_TEA_ROUNDS, ibuffer, i, xteakey, 0);

            if (i > 0) {
                ibuffer[i] ^= ibuffer[i - 2];
                ibuffer[i + 1] ^= ibuffer[i - 1];
            }
        }

        buffer = new byte[ibuffer.length * 4];

        for (int i = 0; i < ibuffer.length; i++) {
            ByteConvertor.IntToBytes(ibuffer[i], buffer, i * 4);
        }

        int inputlen = RemovePadding(buffer, buffer.length);

        if (inputlen == 0)
            return null;

        inputlen = RemoveIC(buffer, inputlen);

        if (inputlen == 0)
            return null;

        byte[] plaintext = new byte[inputlen];

        System.arraycopy(buffer, 0, plaintext, 0, inputlen);

        return plaintext;
    }

    // Parses a 64 character hex string into the 8 key words
    private int MakeCAMS911EncryptKey(String pass, int[] key) {
        if (pass.length() != 64)
            return 0;

        byte[] binkey = ByteConvertor.hex2bin(pass);

        for (int i = 0; i < 8; i++) {
            key[i] = ByteConvertor.BytesToInt(binkey, i * 4);
        }

        return 1;
    }

    /**
     * Only digits and uppercase A to F count as hex, so a lowercase hex string is hashed like any
     * other password.
     */
    private int MakeCAMS911EncryptKeyTextPwd(String pass, int[] key) {
        // See if it is a hex string

        if (pass.length() == 64) {
            int hex_count = 0;
            for (int i = 0; i < 64; i++) {
                char ch = pass.charAt(i);
                if ((ch >= 'A' && ch <= 'F') || (ch >= '0' && ch <= '9')) {
                    hex_count++;
                }
            }
            if (hex_count == 64) {
                return MakeCAMS911EncryptKey(pass, key);
            }
        }

        // Doesn't look like a hex string, hash the password

        byte[] hexkey = new byte[key.length * 4];

        Isaac.GenerateIssacHash(pass, hexkey, hexkey.length);

        for (int i = 0; i < 8; i++) {
            key[i] = ByteConvertor.BytesToInt(hexkey, i * 4);
        }

        return 1;
    }

    /**
     * Encrypts the two words at v[offset] in place, and kofs selects key words kofs to kofs+3. The
     * >>> operator keeps the right shifts unsigned on Java's signed ints, and sum wraps mod 2^32.
     */
    private void xtea_encipher(int num_rounds, int v[], int offset, int k[], int kofs) {
        int i;
        int v0 = v[offset], v1 = v[offset + 1], sum = 0, delta = 0x9e3779b9;
        for (i = 0; i < num_rounds; i++) {
            v0 += (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[kofs + (sum & 3)]);
            sum += delta;
            v1 += (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[kofs + ((sum >>> 11) & 3)]);
        }
        v[offset] = v0;
        v[offset + 1] = v1;
    }

    private void xtea_decipher(int num_rounds, int v[], int offset, int k[], int kofs) {
        int i;
        // Starts sum at delta times the round count, which wraps to the value the encipher loop
        // ends on, and applies its steps in reverse order.
        int v0 = v[offset], v1 = v[offset + 1], delta = 0x9e3779b9, sum = delta * num_rounds;
        for (i = 0; i < num_rounds; i++) {
            v1 -= (((v0 << 4) ^ (v0 >>> 5)) + v0) ^ (sum + k[kofs + ((sum >>> 11) & 3)]);
            sum -= delta;
            v0 -= (((v1 << 4) ^ (v1 >>> 5)) + v1) ^ (sum + k[kofs + (sum & 3)]);
        }
        v[offset] = v0;
        v[offset + 1] = v1;
    }
}

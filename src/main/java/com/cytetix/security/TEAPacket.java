/*
 * Runs a handshake over a transport given by a TeaPacketCallback, then encodes outgoing packets
 * and decodes incoming ones with a shared KissCoder. Connect sends a startup packet under the
 * master password and rekeys the coder with the device password. Process feeds received bytes to
 * the coder. A 32-byte reply rekeys the coder again and moves the state to Connected. Packets are
 * passed on or encoded only in Connected, and the second constructor starts there.
 */
package com.cytetix.security;

import com.cytetix.common.DeviceUID;

import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;

public class TEAPacket {
    private String master_password;
    private String my_password;
    private BigInteger sernum;
    private DeviceUID.DEVICE_ID_TYPE sernum_type;
    private State state;
    private TeaPacketCallback comms;
    private KissCoder coder;

    /**
     * Leaves the coder unset, so Connect must run before Process or any send.
     */
    public TEAPacket(BigInteger sernum2, DeviceUID.DEVICE_ID_TYPE sernum_type2, String master_password2, String my_password2,
                     TeaPacketCallback comms2) {
        master_password = master_password2;
        my_password = my_password2;
        comms = comms2;

        sernum = sernum2;
        sernum_type = sernum_type2;

        state = State.Created;
    }

    public TEAPacket(TeaPacketCallback comms2) {
        comms = comms2;

        coder = new KissCoder();

        state = State.Connected;
    }

    public void SetComms(TeaPacketCallback comms2) {
        comms = comms2;
    }

    public boolean isConnected() {
        return state == State.Connected;
    }

    private byte[] GenStartupPacket() {
        // This is the packet that is XTEA encrypted
        byte[] packet = new byte[8 + 4 + 1];

        // Puts the low 32 bits of the serial's low 64 bits at offset 0 and the high 32 bits at
        // offset 4. The type byte follows at 8, and the current time in whole seconds at 9.
        ByteConvertor.IntToBytes((int) ((sernum.longValue()) & 0xffffFFFFl), packet, 0);
        ByteConvertor.IntToBytes((int) ((sernum.longValue() >>> 32) & 0xffffFFFFl), packet, 4);
        packet[8] = (byte) sernum_type.value;
        ByteConvertor.IntToBytes((int) (System.currentTimeMillis() / 1000L), packet, 9);

        KissCoder coder2 = new KissCoder();

        coder2.SetXTEA(master_password);

        return coder2.Encode(packet);
    }

    /**
     * Replies of any other length are ignored and the state stays SentStartup.
     */
    private void ProcessStartupReply(byte[] reply) {
        if (reply.length == 32) {
            coder.SetXTEA(reply);

            state = State.Connected;
        }
    }

    public void Connect() throws IOException {
        // The startup packet gets its own coder under the master password before the shared coder
        // is replaced, so the reply that follows is read with the device password key.
        comms.TeapacketSendPacket(GenStartupPacket());

        state = State.SentStartup;

        coder = new KissCoder();

        coder.SetXTEA(my_password);
    }

    public boolean SendPacket(byte[] data) throws IOException {
        if (isConnected()) {
            comms.TeapacketSendPacket(coder.Encode(data));
            return true;
        }
        return false;
    }

    public byte[] EncodePacket(byte[] data) {
        if (isConnected())
            return coder.Encode(data);
        return null;
    }

    public byte[] EncodePacket(byte[] data, int data_len) {
        if (isConnected())
            return coder.Encode(data, 0, data_len);
        return null;
    }

    /**
     * Negative values, such as the -1 an InputStream read returns at end of stream, are dropped.
     * Packets completed while still Created are discarded.
     */
    public void Process(int c) throws GeneralSecurityException, InterruptedException {
        if (c < 0)
            return;

        if (coder.Process((byte) c)) {
            byte[] packet = coder.GetResult();

            switch (state) {
                case Connected:
                    comms.TeapacketRcvdPacket(packet);
                    break;
                case SentStartup:
                    ProcessStartupReply(packet);
                    break;
                default:
                    break;
            }
        }
    }

    private enum State {
        Created, SentStartup, Connected
    }
}

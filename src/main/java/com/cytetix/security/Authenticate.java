package com.cytetix.security;

import android.util.Base64;
import android.util.Base64OutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

public class Authenticate {

	// shared secret (placeholder)
	private static final byte[] SecretKey = new byte[20];

	public static String generate(int userID, byte[] extra) {
		MessageDigest md;
		byte[] hash;
		byte[] data;
		Base64OutputStream encoder;

		ByteArrayOutputStream b64OutBuf;

		long epoch;
		byte[] bEpoch = new byte[4];

		epoch = System.currentTimeMillis()/1000;
		bEpoch[0] = (byte)(epoch & 0xFF);
		bEpoch[1] = (byte)((epoch >>> 8) & 0xFF);
		bEpoch[2] = (byte)((epoch >>> 16) & 0xFF);
		bEpoch[3] = (byte)((epoch >>> 24) & 0xFF);

		// timeout Token consist with
		// 1) userID (4 bytes) as unsigned int
		// 2) Epoch (UTC) seconds since 1.1.1970 (4 bytes) as unsigned int
		// 3) hash type identifier - 0x14
		// 4) sha1 hash of
		//		a) secretKey (20 bytes)
		//		b) Epoch (UTC) seconds since 1.1.1970 (4 bytes)
		//		c) extra data
		//		d) secretKey (again) (20 bytes)

		try {
			md = MessageDigest.getInstance("SHA-1");
		} catch (Exception ex) {
			return null;
		}
		md.reset();
		md.update(SecretKey, 0, SecretKey.length);
		md.update(bEpoch, 0, bEpoch.length);
		if (extra != null) md.update(extra, 0, extra.length);
		md.update(SecretKey, 0, SecretKey.length);
		hash = md.digest();		

		data = new byte[9+hash.length];
		data[0] = (byte)(userID & 0xFF);
		data[1] = (byte)((userID >>> 8) & 0xFF);
		data[2] = (byte)((userID >>> 16) & 0xFF);
		data[3] = (byte)((userID >>> 24) & 0xFF);

		for(int j=0; j<4; j++) {
			data[j+4] = bEpoch[j];
		}

		data[8] = (byte)0x14;	// type
		for(int j=0; j<hash.length; j++) {
			data[j+9] = hash[j];
		}

		b64OutBuf = new ByteArrayOutputStream(data.length);
		encoder = new Base64OutputStream(b64OutBuf, Base64.NO_WRAP);

		try {
			encoder.write(data, 0, data.length);
			encoder.flush();
			encoder.close();
		} catch (IOException e) {
			return null;
		}

		return b64OutBuf.toString();
	}
	
}

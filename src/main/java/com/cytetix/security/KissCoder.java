/*
 * Wraps byte blocks in delimiter-framed, escaped packets, optionally encrypting them first, and
 * rebuilds blocks from a received byte stream. Encode builds a whole frame at once; Process takes
 * one byte at a time, unescaping into buffer until a delimiter closes a frame whose leading bytes
 * match the header, when ExtractData strips the header, decrypts if xt is set, and stores the
 * payload for GetResult.
 */
package com.cytetix.security;

import android.util.Log;

import java.security.GeneralSecurityException;

public class KissCoder {
	/**
	 * Non-static, so it needs an enclosing KissCoder; ChangeHeader and UpdateSplitPacketSize
	 * return new instances instead of altering this one.
	 */
	public class Constants {
		public byte fend;
		public byte fesc;
		public byte fescend;
		public byte fescesc;
		public byte [] header;
		public int split_packet_size;
		public Constants(byte fend, byte fesc, byte fescend, byte fescesc, byte [] header, int split_packet_size) {
			this.fend = fend;
			this.fesc = fesc;
			this.fescend = fescend;
			this.fescesc = fescesc;
			this.header = header;
			this.split_packet_size = split_packet_size;
		}
		public Constants() {
			fend = (byte) 0xc0;
			fesc = (byte) 0xdb;
			fescend = (byte) 0xdc;
			fescesc = (byte) 0xdd;
			header = new byte[0];
		}
		public Constants ChangeHeader(byte[] newheader) {
			return new Constants(fend, fesc, fescend, fescesc,newheader, split_packet_size);
		}
		public Constants UpdateSplitPacketSize(int newsplit_size) {
			return new Constants(fend, fesc, fescend, fescesc, header, newsplit_size);
		}

	}
	private int  maxbufsize = 1024*16;
	protected Constants constants = new Constants();
	protected byte[] buffer = new byte[4*1024];
	protected byte[] result;
	protected byte[] headerResult;
	protected int bufPos=0;
	/**
	 * msgEsc makes the next byte an escape code; inOverflow drops input until the next delimiter.
	 */
	boolean msgEsc = false;
	boolean inOverflow = false;
	protected XTEA xt;
	
	
	public byte[] Encode(byte[] input) {
		return Encode(input,0,input.length);
	}
	/**
	 * With a cipher set, the range is copied into its own array for CAMS911Encrypt, and escaping
	 * then applies to the encrypted bytes.
	 */
	public byte[] Encode(byte[] input, int off, int len) {
		if (xt != null) {
			if (len != input.length || off != 0) {
				byte [] tmp = new byte[len];
				System.arraycopy(input, off, tmp, 0, len);
				input = tmp;
			}
			input = xt.CAMS911Encrypt(input);
			off = 0;
			len = input.length;
		}
		int header_escapes = getNumEscapeChars (constants.header, 0, constants.header.length);
		header_escapes += constants.header.length;
		int data_escapes   = getNumEscapeChars (input, off, len);
		// Two delimiters plus escaped header and data; e.g. an empty header and input
		// {0x01,0xC0,0x02} with defaults give one escape, totallen 6: C0 01 DB DC 02 C0.
		int totallen = 2 + header_escapes + (data_escapes + len);
		byte[] output = new byte[totallen];
		output[0] = constants.fend;
		EscapedCopy (constants.header, 0, output, 1, 					constants.header.length);
		EscapedCopy (input, off, output, header_escapes + 1, 	len);
		output[totallen - 1] = constants.fend;
		return output;
	}
	public byte[] EncryptBlock(byte[] input) {
		if(xt == null) return null;
		return xt.CAMS911Encrypt(input);
	}
	public byte[] DecryptBlock(byte[] input) {
		if(xt == null) return null;
		return xt.CAMS911Decrypt(input);
	}
	/**
	 * Shares xt and constants by reference; buffer and parse state start fresh.
	 */
	public KissCoder Clone() {
		KissCoder n = new KissCoder();
		n.xt = xt;
		n.constants = constants;
		return n;
	}
	protected boolean Validate() {
		return  CheckHeader();
	}
	/**
	 * Payload is buffer[header.length..bufPos); an empty or null decrypt result throws.
	 */
	protected boolean ExtractData() throws GeneralSecurityException {

		byte[] result = new byte[bufPos - headerResult.length];
		System.arraycopy(buffer, headerResult.length, result, 0, bufPos - headerResult.length);
		this.result = result;
		if (xt != null) {
			this.result = xt.CAMS911Decrypt(this.result);
			if( this.result == null || this.result.length==0) {
				Log.d("(KissCoder)","Decrypt Error");
				throw new GeneralSecurityException("Decrypt Error");
			}
		}	
		if (this.result != null){
			return true;
		}
		return false;
	}
	public boolean Process(byte data) throws GeneralSecurityException{
		if (inOverflow) {
			if (data == constants.fend) {
				bufPos = 0;
				msgEsc = false;
				inOverflow = false;
			}
			return false;
		}
		if (data == constants.fend) {
			// Only frames longer than the header with a matching header count, so back-to-back
			// delimiters just reset; finally clears state even when ExtractData throws.
			if (bufPos > constants.header.length && CheckHeader())
			{
				try {
					return ExtractData();
				} finally {
					bufPos = 0;
					msgEsc = false;
				}
			}
			bufPos = 0;
			msgEsc = false;
		} else {
			byte b;
			// After an escape, fescend and fescesc map back to fend and fesc; other bytes are kept
			// as received.
			if (msgEsc){
				if (data == constants.fescend)
					b = constants.fend;
				else if (data == constants.fescesc)
					b = constants.fesc;
				else
					b = data;
			} else
				b = data;

			// The escape byte itself is not stored; an escape right after an escape is stored as
			// data.
			if (!msgEsc && (data == constants.fesc)){
				msgEsc = true;
			} else {
				msgEsc = false;
				buffer[bufPos++] = b;
				if (bufPos >= buffer.length)
					ProcessOverflow();
			}
		}
		return false;
	}

	public byte[] GetResult() {
		return result;
	}
	public byte [] GetResultHeader() {
		return headerResult;
	}
	public void SetMaxBufferSize(int sz) {
		maxbufsize = sz;
	}
	int getNumEscapeChars (byte[] src, int offset, int length) {
		int result = 0;
		for (int i = offset; i < ((int)(offset + length)); i++){
			if (src[i] == constants.fesc)
				result++;
			else if (src[i] == constants.fend)
				result++;
		}
		return result;
	}
	void EscapedCopy (byte[] src, int srcOffset, byte[] dst, int dstOffset, int length) {
		int s = srcOffset;
		int d = dstOffset;
		for (int i = s; i < ((int)(s + length)); i++) {
			if (src[i] == constants.fesc) {
				dst[d++]=constants.fesc;
				dst[d++]=constants.fescesc;
			} else if (src[i] == constants.fend) {
				dst[d++]=constants.fesc;
				dst[d++]=constants.fescend;
			} else
				dst[d++]=src[i];
		}
	}
	protected void ProcessOverflow() {
		// With defaults buffer grows 4, 8, 12, 16 KiB; filling 16 KiB sets inOverflow and the
		// frame is dropped.
		if (buffer.length >= maxbufsize) {
			inOverflow = true;
			return;
		} else {
			byte[] nbuf = new byte[buffer.length+(4*1024)];
			System.arraycopy(buffer, 0, nbuf, 0, buffer.length);
			buffer = nbuf;
		}
	}
	/**
	 * Process calls this only once bufPos exceeds the header length, so indices are valid; a match
	 * stores a copy of the header in headerResult.
	 */
	protected boolean CheckHeader() {
		byte [] hdr = new byte[constants.header.length];
		for( int i = 0; i<constants.header.length; i++ ) {
			hdr[i] = buffer[i];
			if ( constants.header[i] != buffer[i] )
				return false;
		}
		headerResult = hdr;
		return true;
	}
	public void SetXTEA (byte [] passw) {
		// A null key disables the cipher; the String overload treats an empty string the same way.
		if (passw == null) xt = null;
		else xt = new XTEA(passw);
	}
	public void SetXTEA (String passw) {
		if (passw == null || passw.length() == 0) xt = null;
		else xt = new XTEA(passw);
	}
	/**
	 * Only the returned clone gets the new key; this coder keeps its own.
	 */
	public KissCoder ChangeXTEA(String xtea) {
		KissCoder c = Clone();
		c.SetXTEA(xtea);
		
		return c;
	}
}

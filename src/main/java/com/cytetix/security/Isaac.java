/*
 * Expands a seed into a 256-word state and hands out pseudo-random ints and bytes from it. Init
 * XORs the seed bytes over the words InitCTX put in rsl, ScrambleCTX mixes rsl into mem, and
 * IsaacRound writes a batch of 256 output words to rsl. Rand32, Rand8 and FillBuf read from that
 * batch and run a new round when it is used up, so equal non-empty key bytes give equal output.
 */
package com.cytetix.security;

import java.security.SecureRandom;

public class Isaac {
	
	private static final int SIZEL   = 8;
	/**
	 * Both mem and rsl hold 256 words; the SIZE-1 index masks need this to be a power of two.
	 */
	private static final int SIZE    = (1<<SIZEL);
	private static final int MASK    = ((SIZE-1)<<2);
	
	/**
	 * Bumped once per round and added into b, so successive rounds differ.
	 */
	private int counter;
	private int accumulator;
	private int lastResult;

	private int rand32Offset;
	
	private int rand8Offset;

	private byte[] rand8Buf = new byte[4];
	
	private int[] mem  = new int[SIZE]; 
	private int[] rsl = new int[SIZE];

	public Isaac(String key){
		// getBytes uses the platform default charset; an empty key falls back to a random seed.
		Init(key.getBytes());
	}
	
	/**
	 * Used only for an empty seed: 1024 SecureRandom bytes replace it, so the output cannot be
	 * repeated.
	 */
	private void Init() {
		byte seedLen[] = new byte[4*SIZE];
		SecureRandom rand = new SecureRandom();
		rand.nextBytes(seedLen);
		Init(seedLen);
	}

	private void Init(byte password[]) {
		
		if (password.length == 0) {
			Init();
			return;
		}
	    
	    int    i,j;

	    // Must run before the XOR loop, since it overwrites all of rsl.
	    InitCTX();

	    j=0;
	    for (i=0; i<password.length; ++i) {
	        // Seed byte j goes into rsl[j/4] at bit 8*(j%4), e.g. j=5 lands in bits 8-15 of
	        // rsl[1]; j wraps at 1024, folding longer seeds back over the start.
	        rsl[j/4] ^= password[i]<<(j%4)*8;
	        j = (j+1)%(SIZE*4);
	    }
	    
	    //  initialize using the contents of r[] as the seed 
	    ScrambleCTX();
	    
	    //  fill in the first set of results 
	    IsaacRound();
	    
	    rand32Offset = 0;
	    
	    rand8Offset = 0;

	    // Consumes rsl[0], so the first public Rand32 call returns rsl[1].
	    ByteConvertor.IntToBytes(Rand32(), rand8Buf, 0);

	}
	
	/**
	 * Rewrites all of rsl: the first loop updates mem[0..127] against mem[128..255], the second
	 * the reverse, cycling four shift variants of a.
	 */
	private final void IsaacRound()
	{
	    
	   int a,b,x,y;

	   a = accumulator;
	   b = lastResult + (++counter);
	   for (int m=0, m2=(SIZE/2); m<(SIZE/2); ) {
	    x = mem[m];  
	    a = (a^(a<<13))+mem[m2++]; y = mem[(x>>2)&(SIZE-1)]+a+b; 
	    mem[m++] = y;
	    // The index is (y>>>10)&0xFF, always 0..255; e.g. y=0x12345678 gives 21.
	    rsl[m-1] = b = mem[((y>>8)&0x000003FC)>>2]+x;
	    x = mem[m];  
	    a = (a^(a>>>6 ))+mem[m2++]; y = mem[(x>>2)&(SIZE-1)]+a+b; 
	    mem[m++] = y;
	    rsl[m-1] = b = mem[((y>>8)&0x000003FC)>>2]+x;
	    x = mem[m];  
	    a = (a^(a<<2 ))+mem[m2++]; y = mem[(x>>2)&(SIZE-1)]+a+b; 
	    mem[m++] = y;
	    rsl[m-1] = b = mem[((y>>8)&0x000003FC)>>2]+x;
	    x = mem[m];  
	    a = (a^(a>>>16))+mem[m2++]; y = mem[(x>>2)&(SIZE-1)]+a+b;
	    mem[m++] = y;
	    rsl[m-1] = b = mem[((y>>8)&0x000003FC)>>2]+x;
	  }
	  for (int m=(SIZE/2), m2=0; m2<(SIZE/2); ) {
	    x = mem[m];  
	    a = (a^(a<<13))+mem[m2++]; y = mem[(x>>2)&(SIZE-1)]+a+b; 
	    mem[m++] = y;
	    rsl[m-1] = b = mem[((y>>8)&0x000003FC)>>2]+x;
	    x = mem[m];  
	    a = (a^(a>>>6 ))+mem[m2++]; y = mem[(x>>2)&(SIZE-1)]+a+b; 
	    mem[m++] = y;
	    rsl[m-1] = b = mem[((y>>8)&0x000003FC)>>2]+x;
	    x = mem[m];  
	    a = (a^(a<<2 ))+mem[m2++]; y = mem[(x>>2)&(SIZE-1)]+a+b; 
	    mem[m++] = y;
	    rsl[m-1] = b = mem[((y>>8)&0x000003FC)>>2]+x;
	    x = mem[m];  
	    a = (a^(a>>>16))+mem[m2++]; y = mem[(x>>2)&(SIZE-1)]+a+b;
	    mem[m++] = y;
	    rsl[m-1] = b = mem[((y>>8)&0x000003FC)>>2]+x;
	  }
	  accumulator = a;
	  lastResult = b;
	}	
	
	private  void InitCTX()
	{
		 int a,b,c,d,e,f,g,h;
		 a=b=c=d=e=f=g=h=0x9e3779b9;  /* the golden ratio */

		 for (int i=0; i<4; ++i)          /* scramble it */
		 {
		   a^=b<<11; d+=a; b+=c;
		   b^=c>>>2;  e+=b; c+=d;
		   c^=d<<8;  f+=c; d+=e;
		   d^=e>>>16; g+=d; e+=f;
		   e^=f<<10; h+=e; f+=g;
		   f^=g>>>4;  a+=f; g+=h;
		   g^=h<<8;  b+=g; h+=a;
		   h^=a>>>9;  c+=h; a+=b;
		 }

		 /* fill mem[] and rsl[] from the running mix */
		 for (int i=0; i<SIZE; i+=8)
		 {
		   a^=b<<11; d+=a; b+=c;
		   b^=c>>>2;  e+=b; c+=d;
		   c^=d<<8;  f+=c; d+=e;
		   d^=e>>>16; g+=d; e+=f;
		   e^=f<<10; h+=e; f+=g;
		   f^=g>>>4;  a+=f; g+=h;
		   g^=h<<8;  b+=g; h+=a;
		   h^=a>>>9;  c+=h; a+=b;
		   mem[i  ]=a; mem[i+1]=b; mem[i+2]=c; mem[i+3]=d;
		   mem[i+4]=e; mem[i+5]=f; mem[i+6]=g; mem[i+7]=h;
		   a^=b<<11; d+=a; b+=c;
		   b^=c>>>2;  e+=b; c+=d;
		   c^=d<<8;  f+=c; d+=e;
		   d^=e>>>16; g+=d; e+=f;
		   e^=f<<10; h+=e; f+=g;
		   f^=g>>>4;  a+=f; g+=h;
		   g^=h<<8;  b+=g; h+=a;
		   h^=a>>>9;  c+=h; a+=b;
		   rsl[i  ]=a; rsl[i+1]=b; rsl[i+2]=c; rsl[i+3]=d;
		   rsl[i+4]=e; rsl[i+5]=f; rsl[i+6]=g; rsl[i+7]=h;
		 }	
		
	}
	
	/* use the contents of rsl[] to initialize mem[] */
	private void ScrambleCTX()
	{
	 int a,b,c,d,e,f,g,h;
	 a=b=c=d=e=f=g=h=0x9e3779b9;  /* the golden ratio */

	 for (int i=0; i<4; ++i)          /* scramble it */
	 {
	   a^=b<<11; d+=a; b+=c;
	   b^=c>>>2;  e+=b; c+=d;
	   c^=d<<8;  f+=c; d+=e;
	   d^=e>>>16; g+=d; e+=f;
	   e^=f<<10; h+=e; f+=g;
	   f^=g>>>4;  a+=f; g+=h;
	   g^=h<<8;  b+=g; h+=a;
	   h^=a>>>9;  c+=h; a+=b;
	 }

	 /* fill in mem[] with messy stuff */
	 for (int i=0; i<SIZE; i+=8)
	 {
	   // Unlike InitCTX, each group first adds in the seed words from rsl.
	   a+=rsl[i  ]; b+=rsl[i+1]; c+=rsl[i+2]; d+=rsl[i+3];
	   e+=rsl[i+4]; f+=rsl[i+5]; g+=rsl[i+6]; h+=rsl[i+7];
	   a^=b<<11; d+=a; b+=c;
	   b^=c>>>2;  e+=b; c+=d;
	   c^=d<<8;  f+=c; d+=e;
	   d^=e>>>16; g+=d; e+=f;
	   e^=f<<10; h+=e; f+=g;
	   f^=g>>>4;  a+=f; g+=h;
	   g^=h<<8;  b+=g; h+=a;
	   h^=a>>>9;  c+=h; a+=b;
	   mem[i  ]=a; mem[i+1]=b; mem[i+2]=c; mem[i+3]=d;
	   mem[i+4]=e; mem[i+5]=f; mem[i+6]=g; mem[i+7]=h;
	 }

	 /* do a second pass to make all of the seed affect all of mem */
	 for (int i=0; i<SIZE; i+=8)
	 {
	   a+=mem[i  ]; b+=mem[i+1]; c+=mem[i+2]; d+=mem[i+3];
	   e+=mem[i+4]; f+=mem[i+5]; g+=mem[i+6]; h+=mem[i+7];
	   a^=b<<11; d+=a; b+=c;
	   b^=c>>>2;  e+=b; c+=d;
	   c^=d<<8;  f+=c; d+=e;
	   d^=e>>>16; g+=d; e+=f;
	   e^=f<<10; h+=e; f+=g;
	   f^=g>>>4;  a+=f; g+=h;
	   g^=h<<8;  b+=g; h+=a;
	   h^=a>>>9;  c+=h; a+=b;
	   mem[i  ]=a; mem[i+1]=b; mem[i+2]=c; mem[i+3]=d;
	   mem[i+4]=e; mem[i+5]=f; mem[i+6]=g; mem[i+7]=h;
	 }	
	
	}
	
	public int Rand32()
	{
		// After rsl[255] is read a new round runs and the offset returns to 0.
		int res = rsl[rand32Offset++ % 256];
		if (rand32Offset >= 256) {
			IsaacRound();
			rand32Offset = 0;
		}
		return res;
	}
	
	public byte Rand8()
	{
		// The fourth byte triggers a round before refilling, replacing any rsl words Rand32 had
		// not yet returned, so interleaving Rand8 and Rand32 changes both sequences.
		byte res = rand8Buf[rand8Offset++ % 4];
		if (rand8Offset >= 4) {
			IsaacRound();
			ByteConvertor.IntToBytes(Rand32(), rand8Buf, 0);
			rand8Offset = 0;
		}
		return res;
	}
	
	public void FillBuf(byte[] buf, int off, int len) 
	{
		// Whole words go out little-endian, then 1 to 3 trailing bytes come from Rand8; len=6
		// gives one word plus two bytes, and len<=0 writes nothing.
		while(len >= 4) {
			ByteConvertor.IntToBytes(Rand32(), buf, off);
			off += 4;
			len -= 4;
		}
		while(len > 0) {
			buf[off] = Rand8();
			--len;
			++off;
		}
	}
	
	/**
	 * Fills res[0..len) from a fresh generator keyed by password.
	 */
	public static void GenerateIssacHash(String password, byte []res, int len)
	{	
		Isaac isaac = new Isaac(password);
		isaac.FillBuf(res, 0, len);
	}
	
}

/*
 * Fixed-size set of flags packed eight per byte. Bit n is in byte n/8 at position n%8, lowest bit
 * first; for example, bit 10 is mask 0x04 of byte 1.
 */
package com.hp.myroom;

/*
 * Just a bunch of flags, indexed like a zero-based array.
 */
public class VBits {
	int bitCount;
	int byteCount;
	byte [] bitmap;
	
	VBits(int _size) {
		bitCount = _size;
		byteCount = (_size + 7) / 8;
		// A size of zero or less leaves bitmap null.
		if (byteCount < 1) bitmap = null;
		else {
			bitmap = new byte [byteCount];
		}
	}
	
	/**
	 * Wraps the caller's array as given, so bit changes show in the caller's array.
	 */
	VBits(byte[] _bitmap, int _bitCount, int _byteCount) {
		//Owned by caller
		bitmap = _bitmap;
		bitCount = _bitCount;
		byteCount = _byteCount;
	}

	void setBit(int bit) {
		byte b8 = bitmap[bit/8];
		byte posBit = (byte)(1 << (bit % 8));
		b8 |= posBit;
		bitmap[bit/8] = b8;
	}

	void clearBit(int bit) {
		byte b8 = bitmap[bit/8];
		byte posBit = (byte)(1 << (bit % 8));
		b8 &= ((~posBit) & 255);
		bitmap[bit/8] = b8;
	}
	
	boolean isSet(int bit) {
		return (bitmap[bit/8] & (1 << (bit % 8))) != 0;
	}
}

/*
 * Computes a SHA-1 digest of a whole byte array: digest resets the five-word state, pads the input
 * into 64-byte blocks, feeds each to processBlock and writes the state out high byte first as 20
 * bytes. hashState and words are per-instance scratch shared by both methods, so an instance can
 * serve consecutive digests but not two threads at once.
 */
package com.welrator.security;

import com.welrator.util.ByteUtil;

/**
 * SHA-1 in Java.
 */
public final class Sha1Digest {

    public int[] hashState;
	public int[] words;

    Sha1Digest () {
        this.hashState = new int [5];
        this.words = new int [80];
    }

	/**
	 * Computes and returns the SHA-1 hash of the given bytes.
	 */
	public final byte[] digest (byte[] input) {

        hashState [0] = 0x67452301;
        hashState [1] = 0xefcdab89;
        hashState [2] = 0x98badcfe;
        hashState [3] = 0x10325476;
        hashState [4] = 0xc3d2e1f0;

        int padding = 1;
		int sizeBitLength = (input.length * 8);
		int finalSizeBitLength = padding + sizeBitLength + 64;
		// Input bits plus one marker bit plus a 64-bit length, rounded up to whole 512-bit blocks:
		// 55 bytes need 440+1+64 = 505 bits, one 64-byte block, while 56 bytes need 513, two
		// blocks.
		int targetSizeBitLength = ((finalSizeBitLength + 511) / 512) * 512;
		byte[] targetBytes = new byte [targetSizeBitLength / 8];

        System.arraycopy (input, 0, targetBytes, 0, input.length);

		// add '1' to the bitstream
		targetBytes [input.length] = (byte) 0x80;

		// add the size bitlength of the original input value
		targetBytes [targetBytes.length - 4] = (byte) (((input.length * 8) >> 24) & 0xff);
		// Only the low 32 bits of the bit length are written; the upper four length bytes stay
		// zero from the array's creation.
		targetBytes [targetBytes.length - 3] = (byte) (((input.length * 8) >> 16) & 0xff);
		targetBytes [targetBytes.length - 2] = (byte) (((input.length * 8) >> 8) & 0xff);
		targetBytes [targetBytes.length - 1] = (byte) (((input.length * 8)) & 0xff);

		// call the process function for the given blocks
		int blockLength = targetSizeBitLength / 512;
        // Only the first 16 ints are filled per block; processBlock copies all 64 but overwrites
        // entries 16 onward while expanding.
        int[] block = new int [64];
        int offset = 0;
		for (int i = 0; i < blockLength; i += 1) {
			for (int t = 0; t < 16; t += 1) {
				block[t] = (int) ByteUtil.readUnsignedInt (targetBytes, offset);
				offset += 4;
			}
            processBlock (block);
		}

		// return the final hash value
        byte result [] = new byte [20];
        result[0] = (byte) ((hashState[0] >> 24) & 0xFF);
        result[1] = (byte) ((hashState[0] >> 16) & 0xFF);
        result[2] = (byte) ((hashState[0] >> 8) & 0xFF);
        result[3] = (byte) (hashState[0] & 0xFF);
        result[4] = (byte) ((hashState[1] >> 24) & 0xFF);
        result[5] = (byte) ((hashState[1] >> 16) & 0xFF);
        result[6] = (byte) ((hashState[1] >> 8) & 0xFF);
        result[7] = (byte) (hashState[1] & 0xFF);
        result[8] = (byte) ((hashState[2] >> 24) & 0xFF);
        result[9] = (byte) ((hashState[2] >> 16) & 0xFF);
        result[10] = (byte) ((hashState[2] >> 8) & 0xFF);
        result[11] = (byte) (hashState[2] & 0xFF);
        result[12] = (byte) ((hashState[3] >> 24) & 0xFF);
        result[13] = (byte) ((hashState[3] >> 16) & 0xFF);
        result[14] = (byte) ((hashState[3] >> 8) & 0xFF);
        result[15] = (byte) (hashState[3] & 0xFF);
        result[16] = (byte) ((hashState[4] >> 24) & 0xFF);
        result[17] = (byte) ((hashState[4] >> 16) & 0xFF);
        result[18] = (byte) ((hashState[4] >> 8) & 0xFF);
        result[19] = (byte) (hashState[4] & 0xFF);

        return result;
    }

	/**
	 * Process one 512-bit message block.
	 */
	private void processBlock (int[] block) {

		// initialize
		int[] w = this.words;
		System.arraycopy (block, 0, w, 0, 64);
		// Expands to 80 words, each the XOR of four earlier words rotated left by one bit.
		for (int t = 16; t <= 79; t += 1) {
			int n = w [t - 3] ^ w [t - 8] ^ w [t - 14] ^ w [t - 16];
			w [t] = n << 1 | n >>> 31;
		}

		int a = hashState[0];
		int b = hashState[1];
		int c = hashState[2];
		int d = hashState[3];
		int e = hashState[4];

		// process
		int t;
		for (t = 0; t <= 19; t += 1) {
			// Rounds 0-19 take bits of c where b is set and of d elsewhere; each round rotates a
			// left 5 and b left 30.
			int tmp = ((a << 5) | (a >>> 27)) + ((b & c) | ((~b) & d)) + e + w[t] + 0x5a827999;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = tmp;
		}
		for (t = 20; t <= 39; t += 1) {
			int tmp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[t] + 0x6ed9eba1;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = tmp;
		}
		for (t = 40; t <= 59; t += 1) {
			// Subtracting this constant equals, in 32-bit wraparound, adding the stage's round
			// constant; the middle term is the majority of b, c and d.
			int tmp = ((a << 5) | (a >>> 27)) + ((b & c) | (d & (b | c))) + e + w[t] - 0x70e44324;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = tmp;
		}
		for (t = 60; t <= 79; t += 1) {
			int tmp = ((a << 5) | (a >>> 27)) + (b ^ c ^ d) + e + w[t] - 0x359d3e2a;
			e = d;
			d = c;
			c = (b << 30) | (b >>> 2);
			b = a;
			a = tmp;
		}

		// set next hash value
		hashState[0] += a;
		hashState[1] += b;
		hashState[2] += c;
		hashState[3] += d;
		hashState[4] += e;
	}
}

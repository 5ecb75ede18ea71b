/*
 * Computes a 16-byte MD5 digest of a whole array in one call. digest resets the per-call fields,
 * then repeatedly asks fillBlock for the next 64 bytes until fillBlock has written the last length
 * byte and set finished. Each block is read as sixteen little-endian words and mixed through 64
 * rounds into four running state words, which are finally written out low byte first. Input
 * position and padding progress live in instance fields, so calls on one instance must not
 * overlap.
 */
package com.welrator.security;

// MD5 digest computed over a whole byte array.
public final class ByteDigest {
   /**
    * Left-rotation count for each of the 64 rounds, indexed by round number.
    */
   static int[] SHIFT_AMOUNTS = {
      7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 7, 12, 17, 22, 5, 9, 14, 20,
      5, 9, 14, 20, 5, 9, 14, 20, 5, 9, 14, 20, 4, 11, 16, 23, 4, 11, 16, 23, 4,
      11, 16, 23, 4, 11, 16, 23, 6, 10, 15, 21, 6, 10, 15, 21, 6, 10, 15, 21, 6,
      10, 15, 21};
   /**
    * One value per round index, added into that round's sum.
    */
   static int[] ROUND_CONSTANTS = {
      -680876936, -389564586, 606105819, -1044525330, -176418897, 1200080426,
      -1473231341, -45705983, 1770035416, -1958414417, -42063, -1990404162,
      1804603682, -40341101, -1502002290, 1236535329, -165796510, -1069501632,
      643717713, -373897302, -701558691, 38016083, -660478335, -405537848,
      568446438, -1019803690, -187363961, 1163531501, -1444681467, -51403784,
      1735328473, -1926607734, -378558, -2022574463, 1839030562, -35309556,
      -1530992060, 1272893353, -155497632, -1094730640, 681279174, -358537222,
      -722521979, 76029189, -640364487, -421815835, 530742520, -995338651,
      -198630844, 1126891415, -1416354905, -57434055, 1700485571, -1894986606,
      -1051523, -2054922799, 1873313359, -30611744, -1560198380, 1309151649,
      -145523070, -1120210379, 718787259, -343485551};
   /**
    * The current block as sixteen words, rebuilt from block before each round loop.
    */
   int[] words = new int[16];
   byte[] block = new byte[64];
   byte[] input;
   int inputOffset;
   int inputLength;
   int bytesRead;
   int totalLength;
   /**
    * Counts the length-trailer bytes written so far, 0 to 7; writing the eighth ends the digest.
    */
   int padState;
   boolean paddingStarted;
   boolean finished;

   public final byte[] digest(byte[] data) {
      this.input = data;
      this.inputOffset = 0;
      this.inputLength = data.length;
      this.finished = false;
      this.paddingStarted = false;
      this.padState = 0;
      this.totalLength = this.inputLength;
      this.bytesRead = 0;
      // Running state, which each block changes by addition rather than replacement.
      int stateA = 1732584193;
      int stateB = -271733879;
      int stateC = -1732584194;
      int stateD = 271733878;

      while (!this.finished) {
         this.fillBlock(this.block);

         for (int offset = 0; offset < 64; offset += 4) {
            // Little-endian, so bytes 0x01,0x02,0x03,0x04 give word 0x04030201.
            this.words[offset >> 2] = (this.block[offset] & 255)
               + ((this.block[offset + 1] & 255) << 8)
               + ((this.block[offset + 2] & 255) << 16)
               + ((this.block[offset + 3] & 255) << 24);
         }

         int a = stateA;
         int b = stateB;
         int c = stateC;
         int d = stateD;

         for (int round = 0; round < 64; round++) {
            int mixed;
            int wordIndex;
            // Each quarter of the rounds uses its own mixing function and word order. For example,
            // round 16 reads word (16*5+1)%16 = 1, round 32 reads (32*3+5)%16 = 5 and round 48
            // reads (48*7)%16 = 0.
            if (round <= 15) {
               mixed = b & c | ~b & d;
               wordIndex = round;
            } else if (round <= 31) {
               mixed = d & b | ~d & c;
               wordIndex = (round * 5 + 1) % 16;
            } else if (round <= 47) {
               mixed = b ^ c ^ d;
               wordIndex = (round * 3 + 5) % 16;
            } else {
               mixed = c ^ (b | ~d);
               wordIndex = (round * 7) % 16;
            }

            // The registers shift down one place (d gets c, c gets b, a gets the old d), while b
            // gets the rotated sum plus its old value.
            int previousD = d;
            d = c;
            c = b;
            int sum = a + mixed + ROUND_CONSTANTS[round] + this.words[wordIndex];
            // sum >>> (32 - s) carries the high bits around, so this is a 32-bit left rotate by s.
            b = (sum << SHIFT_AMOUNTS[round] | sum >>> 32 - SHIFT_AMOUNTS[round]) + b;
            a = previousD;
         }

         // Adding the results back chains each block onto all earlier ones.
         stateA += a;
         stateB += b;
         stateC += c;
         stateD += d;
      }

      byte[] result = new byte[16];
      // Each state word is written little-endian, starting with A.
      result[0] = (byte)(stateA & 255);
      result[1] = (byte)(stateA >> 8 & 255);
      result[2] = (byte)(stateA >> 16 & 255);
      result[3] = (byte)(stateA >> 24 & 255);
      result[4] = (byte)(stateB & 255);
      result[5] = (byte)(stateB >> 8 & 255);
      result[6] = (byte)(stateB >> 16 & 255);
      result[7] = (byte)(stateB >> 24 & 255);
      result[8] = (byte)(stateC & 255);
      result[9] = (byte)(stateC >> 8 & 255);
      result[10] = (byte)(stateC >> 16 & 255);
      result[11] = (byte)(stateC >> 24 & 255);
      result[12] = (byte)(stateD & 255);
      result[13] = (byte)(stateD >> 8 & 255);
      result[14] = (byte)(stateD >> 16 & 255);
      result[15] = (byte)(stateD >> 24 & 255);
      return result;
   }

   // Fills the next 64-byte block from the input, then appends padding and the bit length.
   private void fillBlock(byte[] target) {
      int remaining = 64;
      int position = 0;

      // Copies input until all bytes are read or the block is full; any space left over falls
      // through to padding.
      while (this.bytesRead < this.totalLength && remaining > 0) {
         int count = this.inputLength - this.inputOffset;
         if (count > remaining) {
            count = remaining;
         }

         if (count > 0) {
            System.arraycopy(this.input, this.inputOffset, target, position, count);
            this.inputOffset += count;
            this.bytesRead += count;
            remaining -= count;
            position += count;
         }
      }

      // Padding is one 0x80 byte right after the data, then zeros until exactly 8 bytes remain in
      // a block, then the bit count low byte first. For a 3-byte input, byte 3 is 0x80, bytes
      // 4..55 are 0 and byte 56 is 24. If fewer than 9 bytes are free after the data, zeros fill
      // this block and the length goes at the end of the next one.
      for (; remaining > 0; remaining--) {
         if (!this.paddingStarted) {
            target[position++] = -128;
            this.paddingStarted = true;
         } else if (remaining + this.padState != 8 && this.padState == 0) {
            target[position++] = 0;
         } else {
            switch (this.padState) {
               case 0:
                  // Only the low 32 bits of the bit count are written here; cases 4 to 7 write
                  // zero high bytes.
                  target[position++] = (byte)(this.totalLength << 3 & 255);
                  break;
               case 1:
                  target[position++] = (byte)(this.totalLength << 3 >> 8 & 255);
                  break;
               case 2:
                  target[position++] = (byte)(this.totalLength << 3 >> 16 & 255);
                  break;
               case 3:
                  target[position++] = (byte)(this.totalLength << 3 >> 24 & 255);
                  break;
               case 4:
               case 5:
               case 6:
                  target[position++] = 0;
                  break;
               case 7:
                  target[position++] = 0;
                  // This is the last byte of the block, so digest stops after processing it.
                  this.finished = true;
            }

            this.padState++;
         }
      }
   }
}

/*
 * Expands the stream one code byte at a time into a caller-sized buffer, returning null when
 * decoding fails.
 */
package com.welrator.util;

// LZ77 decompression with literal runs, back references and space-plus-character pairs.
public final class Lz77Decoder extends Decoder {
   public final int getId() {
      return 2;
   }

   public final byte[] decompress(byte[] data, int outputSize) {
      byte[] output;
      // With no size given, the buffer is three times the input length; unwritten tail bytes stay
      // 0.
      if (outputSize == 0) {
         output = new byte[data.length * 3];
      } else {
         output = new byte[outputSize];
      }

      try {
         int inPos = 0;
         int outPos = 0;
         int inputLength = data.length;

         while (inPos < inputLength) {
            int code = data[inPos++] & 255;
            // Codes 1 to 8 mean that many literal bytes follow; 0 and 9 stand for themselves.
            if (code >= 1 && code <= 8) {
               for (int i = 0; i < code; i++) {
                  output[outPos++] = data[inPos++];
               }
            } else if (code <= 127) {
               output[outPos++] = (byte)code;
            } else if (code <= 191) {
               // Fourteen bits: the distance is in the top 11 and the count minus 3 in the low 3.
               // Bytes 0x80,0x4A give 74, so the distance is 9 and the count is 5.
               int pair = (code << 8 | data[inPos++] & 255) & 16383;
               int distance = pair >> 3;
               int count = (pair & 7) + 3;
               int from = outPos - distance;

               // Copying byte by byte lets a distance shorter than the count repeat recent output.
               while (count-- > 0) {
                  output[outPos++] = output[from++];
               }
            } else {
               // Codes 192 to 255 give a space and then the code with bit 7 cleared, a value from
               // 64 to 127.
               output[outPos++] = 32;
               output[outPos++] = (byte)(code ^ 128);
            }
         }
      } catch (Throwable e) {
         // Any overrun of input or output, or a distance reaching before the start, ends here as
         // null.
         output = null;
      }

      return output;
   }
}

package com.welrator.zlib;

import com.jcraft.jzlib.Inflater;
import com.jcraft.jzlib.JZlib;
import com.welrator.util.Decoder;

// zlib decompression of one page, inflated with JZlib.
public final class ZlibDecoder extends Decoder {
   public final int getId() {
      return 1;
   }

   /**
    * outputSize is the page's uncompressed size, or 0 when unknown; the output grows when the page
    * is larger, and is returned at its exact length. Corrupt or truncated data gives null.
    */
   public final byte[] decompress(byte[] data, int outputSize) {
      // With the size unknown, the first guess is four times the input plus 64: 100 input bytes
      // give 464.
      byte[] output = new byte[outputSize > 0 ? outputSize : data.length * 4 + 64];
      Inflater inflater = new Inflater();
      inflater.setInput(data);
      inflater.setOutput(output);

      try {
         int status;
         while ((status = inflater.inflate(JZlib.Z_NO_FLUSH)) != JZlib.Z_STREAM_END) {
            // Z_BUF_ERROR only means no progress was made this call. Room left in the output with
            // no input left means the stream ended early, so the data is truncated.
            if (status != JZlib.Z_OK && status != JZlib.Z_BUF_ERROR
                  || inflater.avail_out > 0 && inflater.avail_in == 0) {
               return null;
            }

            if (inflater.avail_out == 0) {
               byte[] larger = new byte[output.length * 2];
               System.arraycopy(output, 0, larger, 0, output.length);
               // The offset makes inflation continue after the bytes already written.
               inflater.setOutput(larger, output.length, larger.length - output.length);
               output = larger;
            }
         }
      } catch (RuntimeException e) {
         return null;
      } finally {
         // Frees the inflater on every path, including the null returns.
         inflater.end();
      }

      // total_out counts every byte written across all the grown buffers.
      int length = (int)inflater.total_out;
      if (length != output.length) {
         byte[] exact = new byte[length];
         System.arraycopy(output, 0, exact, 0, length);
         output = exact;
      }

      return output;
   }
}

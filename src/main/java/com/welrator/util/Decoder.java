/*
 * Base for byte-array decompressors with an id; the start, finish and flush hooks do nothing by
 * default.
 */
package com.welrator.util;

public abstract class Decoder {
   public void onStart() {
   }

   public void onFinish() {
   }

   public abstract byte[] decompress(byte[] data, int outputSize);

   public void onFlush() {
   }

   public abstract int getId();
}

/*
 * Holds the input and output buffers with their next positions and available counts.
 */
package com.welrator.zlib;

final class ZStream {
   byte[] input;
   int nextIn;
   int availIn;
   byte[] output;
   int nextOut;
   int availOut;
}

/*
 * Plain holder of mutable fields for a compression stream; only the head table (2048 entries) and
 * the two code tables (320 and 288 entries) are allocated up front, and the window starts null.
 */
package com.welrator.zlib;

final class DeflateState {
   int status;
   int lastFlush;
   int wrapFlags;
   int windowSize;
   int windowMask;
   int hashBits;
   int hashMask;
   int hashShift;
   byte[] window;
   int windowPos;
   int insertPos;
   int lookahead;
   int prevLength;
   int matchStart;
   int matchLength;
   int prevMatch;
   int matchAvailable;
   int strStart;
   int blockStart;
   int hashHead;
   int[] head;
   int[] lengthCodes = new int[320];
   int[] literalCodes = new int[288];

   public DeflateState() {
      this.head = new int[2048];
   }
}

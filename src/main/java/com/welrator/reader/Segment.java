package com.welrator.reader;

/**
 * Links a PageLoader to a data block, the index of the screen page and the style it starts in.
 */
final class Segment
{
    public PageLoader loader;
    public int entryIndex;
    public int style;
    public DataBlock block;
}

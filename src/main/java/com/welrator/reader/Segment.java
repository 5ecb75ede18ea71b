package com.welrator.reader;

/**
 * Links a PageLoader to a data block and its range.
 */
final class Segment
{
    public PageLoader entry;
    public int start;
    public int length;
    public DataBlock content;
}

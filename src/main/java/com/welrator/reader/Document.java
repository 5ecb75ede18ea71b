/*
 * Holds a document's text, label, and either a source string or raw bytes, with each constructor
 * setting at most one of the last two; setText trims its argument, so passing null throws.
 */
package com.welrator.reader;

/**
 * Holds a loaded document's text content and metadata.
 */
final class Document
{
    private String text;
    private String source;
    private String label;
    private byte[] data;

    public Document()
    {
    }

    public Document(final String src)
    {
        source = src;
    }

    public Document(final byte[] bytes)
    {
        data = bytes;
    }

    public final void setText(final String str)
    {
        text = str.trim();
    }

    public final String getText()
    {
        return text;
    }

    public final void setLabel(final String str)
    {
        label = str;
    }

    public final String getLabel()
    {
        return label;
    }

    public final String getSource()
    {
        return source;
    }

    public final byte[] getData()
    {
        return data;
    }
}

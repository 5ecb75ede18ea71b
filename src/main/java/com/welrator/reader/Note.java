package com.welrator.reader;

// ---------------------------------------------------------------------------
// Note (a chapter title and the screen page it starts on)
// ---------------------------------------------------------------------------

final class Note
{
    private StringBuffer text;
    private int position;

    public Note(StringBuffer txt, int pos)
    {
        text = txt;
        position = pos;
    }

    public final StringBuffer getText() { return text; }
    public final int getPosition()      { return position; }
}

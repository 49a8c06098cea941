package engine.base.core;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * One table of text lines from the raw pack: a count (unsigned short), then each line as
 * written by writeUTF.
 */
public final class TextTable
{
    public int count;
    private String[] lines;

    public TextTable(DataInputStream in) throws IOException
    {
        // Unsigned, so 0 to 65535 lines. After release, count is kept but getLine throws.
        count = in.readUnsignedShort();
        lines = new String[count];
        for (int i = 0; i < count; i++) {
            lines[i] = in.readUTF();
        }
    }

    public final String getLine(int i)
    {
        return lines[i];
    }

    public final void release()
    {
        lines = null;
    }
}

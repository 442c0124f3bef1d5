package app.ui;

import app.sprite.Game2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One laid-out line of text and the colour of each of its characters. In the source text "#r" or
 * "#g" starts red or green text and the next '#' goes back to the default colour; '\n' breaks the
 * line, and so does '&' when the encoding is not 0.
 */
public final class TextLayout
{
    private String text;
    private int colors[];
    /**
     * The drawn width of the line in pixels; ScrollingText2 sizes a one-line bubble by it.
     */
    int lineWidth;

    private TextLayout(String text, int colors[])
    {
        this.text = text;
        this.colors = new int[text.length()];
        // Copies only this line's share of the buffer, because layoutText reuses the same buffer
        // for the next line.
        System.arraycopy(colors, 0, this.colors, 0, text.length());
        lineWidth = Game2.font.stringWidth(text);
    }

    /**
     * Appends one TextLayout per line to out and returns how many were added. A line breaks after
     * its last space once the next character would pass width less both margins, or before that
     * character when the line has no space.
     */
    public static int layoutText(String text, int color, int marginX, int width, Vector out, byte encoding)
    {
        // For example, width 100 with margin 3 leaves 94 px for text.
        int max_w = width - (marginX << 1);
        // Indexed by position in the current line. A line never holds more characters than the
        // text, so this size is enough.
        int colors[] = new int[text.length()];
        StringBuffer line = new StringBuffer();
        int line_w = 0;
        int space = 0;
        int count = 0;
        int current = color;
        boolean marked = false;
        for(int i = 0; i < text.length(); i++)
        {
            char c = text.charAt(i);
            if(c == '#')
            {
                // A '#' inside marked text ends it; otherwise the letter after it picks the colour.
                if(marked || i + 1 == text.length())
                {
                    current = color;
                    marked = false;
                } else
                {
                    // Takes the letter as well. Any letter other than r or g gives the default
                    // colour but still counts as marked.
                    c = text.charAt(++i);
                    current = c == 'r' ? 0xff0000 : c == 'g' ? 0x00ff00 : color;
                    marked = true;
                }
                continue;
            }
            // && binds tighter than ||, so '\n' always breaks. Two '\n' in a row give an empty
            // line.
            if(c == '\n' || c == '&' && encoding != 0)
            {
                out.addElement(new TextLayout(line.toString(), colors));
                count++;
                line.setLength(0);
                line_w = 0;
                space = 0;
                continue;
            }
            int char_w = Game2.font.charWidth(c);
            // A character is always placed on an empty line even if it is wider than max_w, so
            // every line holds at least one character.
            if(line_w + char_w > max_w && line.length() > 0)
            {
                // space is the length just after the last space, so the space ends the cut line.
                // For "ab cd", cut 3 gives "ab " and leaves "cd".
                int cut = space > 0 ? space : line.length();
                String s = line.toString();
                out.addElement(new TextLayout(s.substring(0, cut), colors));
                count++;
                // The word after the last space moves down with its colours.
                System.arraycopy(colors, cut, colors, 0, s.length() - cut);
                line.setLength(0);
                line.append(s.substring(cut));
                line_w = Game2.font.stringWidth(line.toString());
                space = 0;
            }
            colors[line.length()] = current;
            line.append(c);
            line_w += char_w;
            if(c == ' ')
                space = line.length();
        }
        // A text that ends in '\n' adds no empty last line.
        if(line.length() > 0)
        {
            out.addElement(new TextLayout(line.toString(), colors));
            count++;
        }
        return count;
    }

    /**
     * Draws count lines from index first, lineHeight apart from y down. One line more is drawn
     * when there is one, so that it slides in while the caller scrolls under a clip.
     */
    public static void drawLines(int x, int y, int first, int count, int lineHeight, Vector lines, Graphics g)
    {
        // last is exclusive. The + 1 is the extra line that slides in.
        int last = first + count + 1;
        if(last > lines.size())
            last = lines.size();
        for(int i = first; i < last; i++)
        {
            TextLayout layout = (TextLayout)lines.elementAt(i);
            int draw_x = x;
            int start = 0;
            // Each run of one colour is drawn as one string.
            for(int j = 1; j <= layout.text.length(); j++)
                if(j == layout.text.length() || layout.colors[j] != layout.colors[start])
                {
                    String part = layout.text.substring(start, j);
                    g.setColor(layout.colors[start]);
                    g.drawString(part, draw_x, y, Graphics.TOP | Graphics.LEFT);
                    draw_x += Game2.font.stringWidth(part);
                    start = j;
                }
            y += lineHeight;
        }
    }
}

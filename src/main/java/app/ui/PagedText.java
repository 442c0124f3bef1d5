/*
 * Shows long text full screen as centered pages that are revealed a character at a time. The
 * constructor wraps the text and counts the pages. loadPage copies the next page's lines and
 * resets the reveal position. onKeyPressed advances or completes the reveal and turns pages, and
 * paintContent draws every line up to lastLine, cutting that line at charIndex.
 */
package app.ui;

import app.sprite.Component;
import app.sprite.Game2;

import javax.microedition.lcdui.Graphics;

public final class PagedText extends Component {
    private String textLines[];
    private int lineHeight;
    private int pageNumber;
    private int linesPerPage;
    private int pageCount;
    private int lastLine;
    private int charIndex;
    private int lastLineIndex;
    private int paddingTop;
    private String pageLines[];

    public PagedText(String text, long time)
    {
        setSize(Game2.canvas.getWidth(), Game2.canvas.getHeight());
        textLines = Game2.wrapText(text, width - 10);
        lineHeight = Game2.fontHeight + 1;
        pageNumber = 0;
        // Pages are sized with one extra pixel per line beyond lineHeight: height 320 with
        // lineHeight 15 gives 20 lines.
        linesPerPage = height / (lineHeight + 1);
        // Rounds up: 23 lines at 10 per page make 2 full pages plus 1.
        pageCount = textLines.length / linesPerPage + (textLines.length % linesPerPage != 0 ? 1 : 0);
        loadPage();
    }

    public final void update()
    {
    }

    private void loadPage()
    {
        int startLine = pageNumber * linesPerPage;
        // The last page takes only the remaining lines.
        int countLine = startLine + linesPerPage < textLines.length ? linesPerPage : textLines.length - startLine;
        pageLines = new String[countLine];
        System.arraycopy(textLines, startLine, pageLines, 0, countLine);
        lastLine = 0;
        charIndex = 0;
        // Centers the page vertically; subtraction binds first, so 10 lines of 15 on a 320 height
        // give (320 - 150) >> 1 = 85.
        paddingTop = height - lineHeight * pageLines.length >> 1;
        lastLineIndex = pageLines.length - 1;
        // pageNumber counts the pages already loaded, so onKeyPressed loads another only while it
        // is below pageCount.
        pageNumber++;
    }

    public final void dispose()
    {
    }

    public final boolean onPointerPressed(int x, int y)
    {
        return false;
    }

    public final void onKeyPressed(int key)
    {
        switch(key)
        {
        case 32:
        case 16:
            Game2.canvas.clearKeys();
            // A confirm key first reveals the whole page, then moves to the next page, and on the
            // last page closes the text.
            if(lastLine < lastLineIndex || charIndex < pageLines[lastLineIndex].length())
            {
                lastLine = lastLineIndex;
                charIndex = pageLines[lastLineIndex].length();
            } else
            if(pageNumber < pageCount)
                loadPage();
            else
                Game2.canvas.popScreen();
            return;

        default:
            // Any other key reveals one more character. Past the end of a non-final line the
            // reveal moves to the start of the next line; on the final line it stops at the line's
            // length.
            if(lastLine < lastLineIndex)
            {
                charIndex++;
                if(charIndex >= pageLines[lastLine].length())
                {
                    lastLine++;
                    charIndex = 0;
                }
            } else
            if(charIndex < pageLines[lastLine].length())
                charIndex++;
            return;
        }
    }

    public final void paintContent(Graphics g)
    {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        int line_y = paddingTop;
        g.setColor(0xffffff);
        for(int i = 0; i <= lastLine; i++)
        {
            // x comes from the full line's width, so a partly revealed line starts where it will
            // end up and does not shift as it grows.
            if(i == lastLine)
                g.drawString(pageLines[i].substring(0, charIndex), width - Game2.textWidth(pageLines[i]) >> 1, line_y, Graphics.TOP | Graphics.LEFT);
            else
                g.drawString(pageLines[i], width - Game2.textWidth(pageLines[i]) >> 1, line_y, Graphics.TOP | Graphics.LEFT);
            line_y += lineHeight;
        }
    }
}

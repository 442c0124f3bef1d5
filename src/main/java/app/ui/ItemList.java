package app.ui;

import app.sprite.Component;
import app.sprite.Game2;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Vertical list of ListItem rows with one selected row. Style 0 is a popup with its own panel and
 * header; style 1 is a plain list drawn inside a host panel or tab.
 */
public final class ItemList extends Component {
    public Vector items;
    private String header;
    private byte style;
    private int values[];
    private int selected;
    private int firstRow;

    public ItemList(int x, int y, int w, int h, byte style)
    {
        this(x, y, w, h, style, null);
    }

    /**
     * values[row] is what getSelectedValue and runMenu(list, true) give for a row.
     */
    public ItemList(int x, int y, int w, int h, byte style, int values[])
    {
        setPosition(x, y);
        setSize(w, h);
        this.style = style;
        this.values = values;
        items = new Vector();
    }

    public final void setHeader(String header)
    {
        this.header = header;
    }

    public final void addItem(ListItem item)
    {
        items.addElement(item);
    }

    public final void addItems(ListItem rows[])
    {
        for(int i = 0; i < rows.length; i++)
            items.addElement(rows[i]);
    }

    public final void addText(String text)
    {
        items.addElement(new TextItem(text));
    }

    public final void addTextItems(String texts[])
    {
        for(int i = 0; i < texts.length; i++)
            addText(texts[i]);
    }

    /**
     * Tags the row added last.
     */
    public final void addTag(int tag)
    {
        ((ListItem)items.lastElement()).tag = tag;
    }

    /**
     * A disabled row is drawn grey and cannot be confirmed in runMenu.
     */
    public final void setItemDisabled(int row, boolean disabled)
    {
        ((ListItem)items.elementAt(row)).disabled = disabled;
    }

    public final void removeItem(int row)
    {
        items.removeElementAt(row);
        // Steps back one row only when the removed row was the last one and it was selected. An
        // emptied list keeps selected at 0, and getSelected then gives -1.
        if(selected > 0 && selected >= items.size())
            selected--;
    }

    /**
     * The selected row, or -1 when the list is empty.
     */
    public final int getSelected()
    {
        return items.size() == 0 ? -1 : selected;
    }

    public final void setSelected(int row)
    {
        selected = row;
    }

    public final ListItem getSelectedItem()
    {
        // Needs at least one row, because Vector.elementAt throws on an empty list.
        return (ListItem)items.elementAt(selected);
    }

    public final int getSelectedValue()
    {
        // Needs the values array passed to the constructor, with an entry for every row.
        return values[selected];
    }

    public final int getSelectedTag()
    {
        return getSelectedItem().tag;
    }

    public final void reset()
    {
        selected = 0;
        // firstRow goes back to 0, so the next paint scrolls from the top again.
        firstRow = 0;
    }

    private int padding()
    {
        // The popup style keeps 3 px inside its panel, and the plain style keeps 2 px.
        return style == 0 ? 3 : 2;
    }

    private int headerHeight()
    {
        // A header takes one font line plus the padding. Without a header it takes no room.
        return header == null ? 0 : Game2.fontHeight + padding();
    }

    /**
     * With fit, a list whose rows need less than its height shrinks to them and stays centred on
     * the same spot; without, it keeps the size it was given.
     */
    public final void layout(boolean fit)
    {
        if(!fit)
            return;
        // For example, a popup with a header, font height 12 and three 16 px text rows needs 6 +
        // 15 + 48 = 69 px.
        int h = (padding() << 1) + headerHeight();
        for(int i = 0; i < items.size(); i++)
            h += ((ListItem)items.elementAt(i)).getHeight();
        // The list only shrinks here and never grows past the height it was given.
        if(h < height)
        {
            // Shift binds looser than minus, so this is (height - h) / 2. With height 100 and h
            // 69, the list moves down 15 px.
            setPosition(x, y + (height - h >> 1));
            setSize(width, h);
        }
    }

    /**
     * Up and down move the selection and wrap round; left and right go to the selected row.
     */
    public final void onKeyPressed(int key)
    {
        // On an empty list every key is ignored, so the selection stays at 0.
        if(throttleKey(key) || items.size() == 0)
            return;
        switch(key)
        {
        case 1:
            selected--;
            if(selected < 0)
                selected = items.size() - 1;
            break;

        case 2:
            selected++;
            if(selected >= items.size())
                selected = 0;
            break;

        case 4:
            getSelectedItem().onLeftKey();
            break;

        case 8:
            getSelectedItem().onRightKey();
            break;
        }
    }

    public final void paintContent(Graphics g)
    {
        int pad = padding();
        if(style == 0)
            drawPanel(x, y, width, height, g);
        if(header != null)
            Game2.drawText(header, x + (width >> 1), y + pad, 0xff9900, 0x401906, Graphics.TOP | Graphics.HCENTER, g);
        int row_y = y + pad + headerHeight();
        int bottom = y + height - pad;
        // Scrolls just far enough for the whole selected row to show.
        if(firstRow > selected)
            firstRow = selected;
        // Drops rows from the top until the rows from firstRow through selected fit. It stops at
        // the selected row, so a row taller than the area still shows from its top.
        while(firstRow < selected && firstRow < items.size())
        {
            int rows_h = 0;
            for(int i = firstRow; i <= selected && i < items.size(); i++)
                rows_h += ((ListItem)items.elementAt(i)).getHeight();
            if(row_y + rows_h <= bottom)
                break;
            firstRow++;
        }
        int clip_x = g.getClipX();
        int clip_y = g.getClipY();
        int clip_w = g.getClipWidth();
        int clip_h = g.getClipHeight();
        // clipRect intersects with the caller's clip, so rows never draw outside the list or
        // outside that clip.
        g.clipRect(x, row_y, width, bottom - row_y);
        // Stops once a row would start at or below the bottom. The last drawn row may be partly
        // cut by the clip.
        for(int i = firstRow; i < items.size() && row_y < bottom; i++)
            row_y = ((ListItem)items.elementAt(i)).drawItem(x + pad, row_y, width - (pad << 1), i == selected, g);
        // The caller's clip is put back, since hosts draw more after the list.
        g.setClip(clip_x, clip_y, clip_w, clip_h);
    }

    public final void update()
    {
    }

    public final boolean onPointerPressed(int x, int y)
    {
        return false;
    }

    public final void dispose()
    {
    }

    /**
     * Pushes the list and blocks until a row is confirmed, giving its index, or its value when
     * returnValue is set, or until back gives -1. A key set to -1 with setKeys turns that answer
     * off.
     */
    public static int runMenu(ItemList list, boolean returnValue)
    {
        Game2.canvas.show(list);
        while(true)
        {
            int key = Game2.canvas.getPressedKeys();
            int row = list.getSelected();
            // Either key 32 or 16 confirms. On an empty list or a disabled row the key falls
            // through to onKeyPressed, so the menu stays open.
            if((key == 32 || key == 16) && list.getLeftKey() != -1 && row != -1 && !list.getSelectedItem().disabled)
            {
                Game2.canvas.popScreen();
                // With returnValue, values needs an entry for the confirmed row.
                return returnValue ? list.values[row] : row;
            }
            if(key == 64 && list.getRightKey() != -1)
            {
                Game2.canvas.popScreen();
                return -1;
            }
            // Every other key, including 0 for no key, goes to the list.
            list.onKeyPressed(key);
            Game2.canvas.flushGraphics();
            try
            {
                // About 30 frames per second while waiting, as in Dialogs.showModal.
                Thread.sleep(33L);
            }
            catch(Exception exception)
            {
                // An interrupted sleep only shortens this frame; the loop keeps polling.
                exception.printStackTrace();
            }
        }
    }

    /**
     * The row addText adds: one line of white text, grey when disabled.
     */
    private static final class TextItem extends ListItem
    {
        private String text;
        /**
         * Counts frames while selected, from 0 to 15. Each palette entry holds for 4 of them.
         */
        private int blinkTick;

        TextItem(String text)
        {
            this.text = text;
        }

        public final void onLeftKey()
        {
        }

        public final void onRightKey()
        {
        }

        public final int getHeight()
        {
            return Game2.fontHeight + 4;
        }

        public final int drawItem(int x, int y, int width, boolean selected, Graphics g)
        {
            int h = Game2.fontHeight;
            width -= 2;
            g.setColor(0);
            // The black shadow sits 3 px right and down. It is filled first so the row covers all
            // of it except the offset edge.
            g.fillRect(x + 3, y + 3, width, h);
            if(selected)
            {
                blinkTick++;
                if(blinkTick == 16)
                    blinkTick = 0;
                g.setColor(palette[blinkTick >> 2]);
            } else
            {
                g.setColor(0x323455);
            }
            g.fillRect(x, y, width, h);
            g.setColor(disabled ? 0x808080 : 0xffffff);
            g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
            // This matches getHeight: the font height plus 4 px before the next row.
            return y + h + 4;
        }
    }
}

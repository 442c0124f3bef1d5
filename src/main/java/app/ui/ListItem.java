package app.ui;

import javax.microedition.lcdui.Graphics;

/**
 * One row of an ItemList. The list calls onLeftKey for the left key and onRightKey for the right
 * key on the selected row, and stacks rows by the y each drawItem returns.
 */
public abstract class ListItem
{
    /**
     * Background colours a selected row blinks through, one entry per 4 frames.
     */
    protected static int palette[] = { 0x9195e0, 0x8085d0, 0x6f74c0, 0x8085d0 };
    // Kept on the row rather than in the list, because callers edit ItemList.items directly.
    boolean disabled;
    /**
     * A number of the caller's own, set by addTag and read back by getSelectedTag.
     */
    int tag;

    public abstract void onLeftKey();

    public abstract void onRightKey();

    public abstract int getHeight();

    /**
     * Must return the y just below the row, and getHeight should give the same height so that
     * fitting, scrolling and drawing agree.
     */
    public abstract int drawItem(int x, int y, int width, boolean selected, Graphics g);
}

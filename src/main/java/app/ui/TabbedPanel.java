/*
 * Holds up to six components as tabs under a centered icon bar, and shows and paints only the
 * selected one. Each tab is added with a title and a panel, which is moved and resized into the
 * content area. Keys 4 and 8 cycle the selection with wrap-around, and every other key goes to the
 * selected panel. Touches in the bottom corners are turned into canvas key states 32 and 64.
 */
package app.ui;

import app.sprite.Component;
import app.sprite.Game2;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TabbedPanel extends Component {
    private int bottomInset;
    private Image tabIcon = Game2.loadImage("/ui/tabbed_icon_bar.png");
    private Component tabPanels[];
    private String tabTitles[];
    private int tabCount;
    private int selectedTab;
    private int contentX;
    private int contentY;
    private int blinkFrame;

    public TabbedPanel()
    {
        bottomInset = 24;
        tabPanels = new Component[6];
        tabTitles = new String[6];
        int panel_w = Game2.canvas.getWidth();
        int panel_h = Game2.canvas.getHeight();
        setSize(panel_w, panel_h);
        // The panel equals the canvas, so this centering works out to position 0, 0.
        setPosition(Game2.canvas.getWidth() - panel_w >> 1, Game2.canvas.getHeight() - panel_h >> 1);
        // Content sits 3 pixels inside the frame and below the icon bar. addTab places panels
        // here, so these must be set before any tab is added.
        contentX = x + 3;
        contentY = y + 3 + tabIcon.getHeight();
    }

    public boolean onPointerPressed(int x, int y)
    {
        // A touch in the 60-pixel square at the bottom-left sets the canvas key state to 32, and
        // one at the bottom-right sets it to 64.
        if(x > 0 && x < 60 && y > height - 60)
        {
            Game2.canvas.keyState = 32;
            return true;
        }
        if(x > width - 60 && x < width && y > height - 60)
        {
            Game2.canvas.keyState = 64;
            return true;
        }
        else
            return false;
    }

    public TabbedPanel(int panel_x, int panel_y, int panel_w, int panel_h)
    {
        bottomInset = 24;
        tabPanels = new Component[6];
        tabTitles = new String[6];
        setSize(panel_w, panel_h);
        // This panel sits at the origin, so the content offsets are just the frame inset and the
        // bar height.
        setPosition(0, 0);
        contentX = 3;
        contentY = 3 + tabIcon.getHeight();
    }

    public final void addTab(String title, Component panel)
    {
        panel.setPosition(contentX, contentY);
        // The panel fills the frame less 3 pixels on each side and less the bar: height 320 with a
        // 24-pixel bar gives 290.
        panel.setSize(width - 6, height - 6 - tabIcon.getHeight());
        // Only six slots exist, so a seventh tab overruns the arrays.
        tabTitles[tabCount] = title;
        tabPanels[tabCount] = panel;
        tabCount++;
    }

    public final Component getSelectedTab()
    {
        return tabPanels[selectedTab];
    }

    public final void addTabWithInset(String title, Component panel)
    {
        panel.setPosition(contentX, contentY);
        // Here the reserved strip is bottomInset, 24 pixels, instead of the icon bar height.
        panel.setSize(width - 6, height - 6 - bottomInset);
        tabTitles[tabCount] = title;
        tabPanels[tabCount] = panel;
        tabCount++;
    }

    public void update()
    {
    }

    public final void onKeyPressed(int key)
    {
        if(throttleKey(key))
            return;
        // With no tabs, keys are swallowed, which also keeps the forward below from reading an
        // empty slot.
        if(tabCount == 0)
            return;
        switch(key)
        {
        case 4:
            // Key 4 selects the previous tab and key 8 the next, with wrap-around: with 3 tabs,
            // going back from 0 gives 2 and going forward from 2 gives 0.
            selectedTab--;
            if(selectedTab < 0)
                selectedTab = tabCount - 1;
            break;

        case 8:
            selectedTab++;
            if(selectedTab == tabCount)
                selectedTab = 0;
            break;

        default:
            tabPanels[selectedTab].onKeyPressed(key);
            break;
        }
    }

    public final void dispose()
    {
    }

    public void paintContent(Graphics g)
    {
        drawFrame(x, y, width, height, g);
        int tab_x = x + 3;
        int tab_y = y + 3;
        g.drawImage(tabIcon, x + (width >> 1), tab_y, Graphics.TOP | Graphics.HCENTER);
        if(tabCount == 0)
            return;
        // Titles start 15 pixels into the frame and are centered in the bar's height: a 24-pixel
        // bar with font height 14 adds 5.
        tab_x += 12;
        tab_y += tabIcon.getHeight() - Game2.fontHeight >> 1;
        for(int i = 0; i < tabCount; i++)
        {
            // This local width is the title's text width and hides the panel width inside the
            // loop.
            int width = Game2.textWidth(tabTitles[i]);
            if(i == selectedTab)
            {
                Game2.drawText(tabTitles[i], tab_x, tab_y, 0xff9900, 0x401906, Graphics.TOP | Graphics.LEFT, g);
                // The cursor shows only when there is another tab to move to.
                if(tabCount > 1)
                {
                    // cursor nudges left for half of each blink cycle
                    if(blinkFrame < 8)
                        g.drawImage(cursorIconAlt, tab_x, tab_y + Game2.halfFontHeight, Graphics.VCENTER | Graphics.RIGHT);
                    else
                        g.drawImage(cursorIconAlt, tab_x - 3, tab_y + Game2.halfFontHeight, Graphics.VCENTER | Graphics.RIGHT);
                    // blinkFrame counts 0 through 16 and wraps, so the cursor rests for 8 paints
                    // and is nudged for 9.
                    blinkFrame++;
                    if(blinkFrame > 16)
                        blinkFrame = 0;
                }
            } else
            {
                Game2.drawText(tabTitles[i], tab_x, tab_y, 0xffffff, 0x401906, Graphics.TOP | Graphics.LEFT, g);
            }
            // Each title is followed by an 8-pixel gap.
            tab_x += width + 8;
        }

        // The selected panel is painted last, over the frame.
        tabPanels[selectedTab].paintContent(g);
    }
}

/*
 * Shows the items the player holds as a list, with a scrolling description below and a money line
 * above. update must run first, because it builds the list and the text area that painting and key
 * handling use, drawing on GameState.itemCounts and ItemData. Keys move the selection and refresh
 * the description, and taps in the two bottom corners become key states.
 */
package app.battle;

import app.sprite.Component;
import app.sprite.ComponentListener;
import app.sprite.Game2;
import app.ui.ItemList;
import app.ui.ScrollingText;
import app.menu.item.ScoreItem;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemPanel extends Component
    implements ComponentListener
{

    public ItemPanel()
    {
    }

    public final void update()
    {
        // The description area is three rows of fontHeight + 4. The list fills the space between
        // the one-row header and that area.
        int i = (Game2.fontHeight + 4) * 3;
        descriptionText = new ScrollingText(x, y + height - i, width, i);
        itemList = new ItemList(x, y + Game2.fontHeight + 2, width, height - i - (Game2.fontHeight + 2), (byte)1);
        Vector vector = new Vector();
        // Index 0 is skipped because paintContent shows it as money. Items with a zero count, no
        // record or type 7 are left out.
        for(short itemId = 1; itemId < GameState.itemCounts.length; itemId++)
            if(GameState.itemCounts[itemId] != 0)
            {
                ItemData c;
                if((c = ItemData.get(itemId)) != null && c.type != 7)
                    vector.addElement(new Short(itemId));
            }

        items = new ItemData[vector.size()];
        for(int j = 0; j < items.length; j++)
        {
            items[j] = ItemData.get(((Short)vector.elementAt(j)).shortValue());
            if(items[j] != null)
            {
                // Each entry carries the count, half the item level and the record itself, which
                // onKeyPressed reads back as handler.
                ScoreItem entry = new ScoreItem(items[j].name, GameState.itemCounts[items[j].id], items[j].level / 2, items[j]);
                itemList.addItem(entry);
            }
        }

        if(items.length == 0)
            descriptionText.setText("");
        else
            descriptionText.setText(items[0].getDescription());
    }

    public final void onNext(Component component)
    {
    }

    public final void onPrevious(Component component)
    {
    }

    public final void onConfirm(Component component)
    {
    }

    public final void dispose()
    {
    }

    public final boolean onPointerPressed(int i, int j)
    {
        // A tap in the 60-pixel square at the bottom left sets key state 32, and one at the bottom
        // right sets 64. The x test is against 0 and width rather than the panel's x.
        if(i > 0 && i < 60 && j > height - 60)
        {
            Game2.canvas.keyState = 32;
            return true;
        }
        if(i > width - 60 && i < width && j > height - 60)
        {
            Game2.canvas.keyState = 64;
            return true;
        }
        return false;
    }

    public final void onKeyPressed(int i)
    {
        itemList.onKeyPressed(i);
        // Only keys 1 and 2 refresh the description, which is taken from the entry now selected.
        if((i == 1 || i == 2) && itemList != null && itemList.items.size() > 0)
        {
            ItemData c = ((ScoreItem)itemList.getSelectedItem()).handler;
            descriptionText.setText(c.getDescription());
        }
    }

    public final void paintContent(Graphics g)
    {
        g.setColor(0xffffff);
        g.drawString((new StringBuffer("Kim ti\u1ec1n:")).append(GameState.itemCounts[0]).toString(), x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        itemList.paintContent(g);
        descriptionText.paintContent(g);
    }

    private ItemData items[];
    ItemList itemList;
    ScrollingText descriptionText;
}

/*
 * Lists the items whose ids are given, each with its owned count from GameState.itemCounts, above
 * a three-line description box for the selected item and under a header showing itemCounts[0].
 * update builds every part and must run before any key or paint call. The up and down keys move
 * the list selection and refresh the description.
 */
package app.battle;

import app.menu.item.ScoreItem;
import app.sprite.Component;
import app.sprite.Game2;
import static app.sprite.Game2.canvas;
import app.ui.ItemList;
import app.ui.ScrollingText;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class InventoryScreen extends Component {
    private Vector itemIds;
    private ItemData[] items;
    private ScrollingText infoBox;
    ItemList itemList;

    public InventoryScreen(Vector itemIds) {
        this.itemIds = itemIds;
    }

    @Override
    public final void update() {
        // The box is three text lines of fontHeight plus 4, so fontHeight 12 gives 48 pixels at
        // the bottom; the list fills the space between the header row and the box.
        int boxHeight = (Game2.fontHeight + 4) * 3;
        infoBox = new ScrollingText(x, y + height - boxHeight, width, boxHeight);
        itemList = new ItemList(x, y + Game2.fontHeight + 2, width, height - boxHeight - (Game2.fontHeight + 2), (byte) 1);
        items = new ItemData[itemIds.size()];

        for (int index = 0; index < items.length; index++) {
            // Each Vector element must be a Short; any other type throws ClassCastException.
            items[index] = ItemData.get(((Short) itemIds.elementAt(index)).shortValue());
            ScoreItem scoreItem = new ScoreItem(items[index].name, GameState.itemCounts[items[index].id], items[index].level, items[index]);
            itemList.addItem(scoreItem);
        }

        if (items.length == 0) {
            infoBox.setText("");
        } else {
            infoBox.setText(items[0].getDescription());
        }
    }

    @Override
    public final void dispose() {
    }

    @Override
    public final boolean onPointerPressed(int pointerX, int pointerY) {
        // A touch in the 60-pixel corner at the bottom left sets keyState 32, and one at the
        // bottom right sets 64.
        if (pointerX > 0 && pointerX < 60 && pointerY > height - 60) {
            canvas.keyState = 32;
            return true;
        }

        if (pointerX > width - 60 && pointerX < width && pointerY > height - 60) {
            canvas.keyState = 64;
            return true;
        }

        return false;
    }

    @Override
    public final void onKeyPressed(int keyCode) {
        itemList.onKeyPressed(keyCode);

        // After the selection moves, show the description of the newly selected item.
        if ((keyCode == 1 || keyCode == 2)
                && itemList != null && itemList.items.size() > 0) {
            ScoreItem handler = (ScoreItem) itemList.getSelectedItem();
            ItemData item = handler.handler;
            infoBox.setText(item.getDescription());
        }
    }

    @Override
    public final void paintContent(Graphics g) {
        g.setColor(16777215);
        g.drawString("Kim tiền:" + GameState.itemCounts[0], x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        itemList.paintContent(g);
        infoBox.paintContent(g);
    }
}

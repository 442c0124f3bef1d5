/*
 * Lists the owned items of type 0 with their counts and shows the selected item's description in a
 * scrolling box under the list. `update` scans the counts, builds the list rows and stores their
 * ids in `rowItemIds` in row order. `selectItem` shows the picker, polls keys on a loop and
 * returns the id at the selected row, or -1 on cancel or when there are no items. `rowItemIds` is
 * static, so it holds the ids from the most recent `update`.
 */
package app.battle;

import app.menu.item.ScoreItem;
import app.sprite.ComponentListener;
import app.sprite.Game2;
import app.ui.ItemList;
import app.ui.ScrollingText;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Item selection screen. */
public final class ItemPicker extends app.sprite.Component implements ComponentListener {
	private ItemData[] items;
	
	private ItemList itemMenu;

	private ScrollingText scroll;
	
	private static int[] rowItemIds;
	private int itemh = (Game2.fontHeight + 2);
	
	private int visibleRows = 4;
	public final void update() {
		int step = (Game2.fontHeight + 4);
		// The description box takes the bottom three text lines of the screen, each font height
		// plus 4 pixels.
		scroll = new ScrollingText(x, y + (GameState.screenHeight - step * 3), GameState.screenWidth, step * 3);
		scroll.requestBackground((byte) 1);
		
		// Four rows plus 3 pixels of padding on each side and 2 more; with fontHeight 12 that is
		// 14*4+8 = 64.
		int menuH = itemh*(visibleRows);
		menuH = menuH + 3 * 2;
		menuH = menuH + 2;
		// only items of type 0 that are owned
		Vector items = new Vector();
		// Indexes of `itemCounts` serve as item ids; only ids with a nonzero count are looked up.
		for (short i = 0; i < GameState.itemCounts.length; i++) {
			if (GameState.itemCounts[i] != 0) {
				
				ItemData item = ItemData.get(i);				
				if (item != null && item.type == 0 ) {
					items.addElement(new Short(i));
				}
			}
		}

		this.items = new ItemData[items.size()];
		itemMenu = new ItemList(0, 0, GameState.screenWidth, menuH, (byte) 0);

		for (int i = 0; i < this.items.length; i++) {
			this.items[i] = ItemData.get(((Short) items.elementAt(i)).shortValue());
			// Each row shows name, owned count and half the item level, and keeps the `ItemData`
			// as its handler for the description lookup.
			ScoreItem scoreItem = new ScoreItem(this.items[i].name,  GameState.itemCounts[this.items[i].id],  this.items[i].level / 2, this.items[i]);
			itemMenu.addItem(scoreItem);
		}
		// With nothing to show, rowItemIds is cleared so selectItem returns -1.
		if ( this.items.length == 0)
		{
			rowItemIds = null;
			itemMenu.addText("Vô vật phẩm");
			scroll.setText("Không");
		}else {
			rowItemIds =  toIds(this.items);
		
			scroll.setText(this.items[0].getDescription());
		}
		
	}
	
	/**
	 * Copies the ids in list order, so a list row index also indexes the returned array.
	 */
	private static int[] toIds(final ItemData[] items) {
		final int[] indexes = new int[items.length];
		for (int i = 0; i < items.length; i++) {
			
			indexes[i] = items[i].id;
		}
		return indexes;
	}

	public final void onNext(app.sprite.Component sender) {
	}

	public final void onPrevious(app.sprite.Component sender) {
	}

	public final void onConfirm(app.sprite.Component sender) {
	}

	public final void dispose() {
		
	}

	public final boolean onPointerPressed(int cx, int cy) {
		if (cx > 0 && cx < 60 && cy > height - 60) {
			Game2.canvas.keyState = 32;
			return true;
		}
		
		// Unlike the left corner, the right corner is measured against the canvas width, not the
		// component width.
		if (cx > Game2.canvas.getWidth() - 60 && cx < Game2.canvas.getWidth() && cy > height - 60) {
			Game2.canvas.keyState = 64;
			return true;
		}

		return false;
	}

	public final void onKeyPressed(final int key) {
		itemMenu.onKeyPressed(key);
		// The description is refreshed only for keys 1 and 2 and only when real items exist, since
		// the empty list holds a text row instead of a `ScoreItem`.
		if ((key == 1 || key == 2) && itemMenu != null && itemMenu.items.size() > 0
				&& items.length > 0) {
			final ScoreItem item =  (ScoreItem)itemMenu.getSelectedItem();
			final ItemData itemData = item.handler;
			scroll.setText(itemData.getDescription());
		}
	}

	public final void paintContent(Graphics g) {
		itemMenu.paintContent(g);
		scroll.paintContent(g);
	}

	/** Shows the picker and returns the chosen item id, or -1 when nothing is chosen. */
	public final static int selectItem(final boolean friendly, final ItemPicker menu) {
		// Left and right keys of -1 disable choosing or cancelling, so a picker with neither keeps
		// looping.
		Game2.canvas.show(menu);
		final boolean canChoose = (menu.getLeftKey() != -1);
		final boolean canCancel = (menu.getRightKey() != -1);
		Game2.canvas.flushGraphics();

		while (true) {
			final int cmd = Game2.canvas.getPressedKeys();
			// Keys 32 and 16 both choose; the screen is popped before the id lookup.
			if (canChoose && (cmd == 32 || cmd == 16)) {
				Game2.canvas.popScreen();

				if (rowItemIds == null) {
					return -1;
				} else {
					return (byte) rowItemIds[menu.itemMenu.getSelected()];
				}
			} else if (canCancel && cmd == 64) {
				Game2.canvas.popScreen();
				return -1;
			}

			menu.onKeyPressed(cmd);
			Game2.canvas.flushGraphics();

			try {
				// Keys are polled and the screen flushed about 30 times a second.
				Thread.sleep(33L);
			} catch (final Exception e) {
				e.printStackTrace();
			}
		}
	}

}

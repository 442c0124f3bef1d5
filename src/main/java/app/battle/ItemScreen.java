/*
 * Battle item menu: a category list whose selected row, mapped through actionCodes, decides
 * whether confirming uses an item on a chosen party member or equips it. onNext and onConfirm both
 * run that flow: they open a modal member picker, call BattleScreen or GameState, then rebuild the
 * item rows. onPrevious pops the screen. Item rows are built from GameState item collections
 * wrapped as CounterItem entries, and the info panel shows the selected item's description.
 */
package app.battle;

import app.menu.item.CounterItem;
import app.sms.SmsSendScreen;
import app.sprite.Component;
import app.sprite.ComponentListener;
import app.sprite.Game2;
import app.ui.Dialogs;
import app.ui.ItemList;
import app.ui.ScrollingText;
import app.ui.TabbedPanel;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class ItemScreen extends Component implements ComponentListener {

	ItemList menu;
	TabbedPanel categoryPanel;

	ItemList itemList;
	ScrollingText infoPanel;

	public final void update() {
		// Built from this component's own bounds, so x, y, width and height must be set before
		// update runs.
		this.menu = new ItemList(this.x, this.y, this.width, this.height, (byte) 1);
		this.menu.addTextItems(GameStrings.itemCategories);
	}

	/**
	 * Maps menu rows to actions: rows 0 and 1 give codes 0 and 1, which onNext handles, while rows
	 * 2 and 3 give 7 and 8, which match no case and do nothing.
	 */
	byte actionCodes[] = { 0, 1, 7, 8 };

	public final void onNext(Component comp) {

		// Nothing happens without a populated item list, so neither action can run on an empty
		// inventory.
		if (this.itemList == null || this.itemList.items.size() == 0) {
			return;
		}

		if (comp == this.categoryPanel) {

			String labels[] = GameState.getPartyNames();
			int[] memberSides = GameState.getPartyIds();
			switch (actionCodes[this.menu.getSelected()]) {

			case 0:
			
				ItemData itemData = ((CounterItem) this.itemList.getSelectedItem()).handler;

				for (int i = 0; i < GameState.partyCount; i++) {
					labels[i] += "S\u1eed d\u1ee5ng";
				}

				ItemList choices;

				// The picker sits at a quarter of the canvas size and is three quarters of this
				// screen's width wide, e.g. a 240 by 320 canvas with a 240-wide screen gives x 60,
				// y 80, width 180 and height 160.
				choices = new ItemList(Game2.canvas.getWidth() >> 2, Game2.canvas.getHeight() >> 2, (this.width >> 1) + (this.width >> 2), Game2.canvas.getHeight() >> 1, (byte) 0, memberSides);
				choices.setKeys((byte) 0, (byte) 1);
				choices.setHeader(itemData.name);
				choices.addTextItems(labels);
				choices.layout(true);

				// A negative result skips the use; only a non-negative value is taken as a member
				// id and mapped to a party index.
				short targetSide = (short) ItemList.runMenu(choices, true);

				if (targetSide >= 0) {
					System.out.println("_________item id:" + targetSide);
					
					BattleScreen.instance.useItem(GameState.findPartyIndex((byte)targetSide), itemData.id);
				}

				this.refreshItems();
				break;

			case 1:

				itemData = ((CounterItem) this.itemList.getSelectedItem()).handler;
				for (int i = 0; i < GameState.partyCount; i++) {
					labels[i] += "Trang b\u1ecb";
				}
				choices = new ItemList(Game2.canvas.getWidth() >> 2, Game2.canvas.getHeight() >> 2, (this.width >> 1) + (this.width >> 2), Game2.canvas.getHeight() >> 1, (byte) 0, memberSides);
				choices.setKeys((byte) 0, (byte) 1);
				choices.setHeader(itemData.name);
				choices.addTextItems(labels);
				choices.layout(true);

				short wearerSide = (short) ItemList.runMenu(choices, true);

				if (wearerSide >= 0) {
					System.out.println("_________mainrole id:" + wearerSide);
					
					BattleUnit c = GameState.getPartyMember(wearerSide);
					if(itemData.canUse(c)) {
						// equipping these slot types first needs a paid unlock
						if (itemData.type >= 3 && !GameState.extraSlotsUnlocked) {
							int opt3 = Dialogs.showModal("Bùa hộ mệnh, giới chỉ, giày chưa khai thông, xác nhận khai thông?", (byte) 0, (byte) 1,
	                                Dialogs.REGION_FULL);
							// A declined dialog (-1), or a send result other than 2, returns at
							// once, skipping both equipItem and the list refresh.
							if (opt3 == -1) {
								return;
							}
							byte msi = SmsSendScreen.openSendScreen((byte) 18, Game2.canvas.midlet);
							if (msi != 2) {
								return;
							}
							GameState.extraSlotsUnlocked = true;
						}
						// Reached only when canUse passes and either the type is below 3 or the
						// extra slots are already unlocked.
						GameState.equipItem(c.side, itemData.id);
					} else {
						Dialogs.showModal("Không đạt tới điều kiện trang bị vật phẩm!", (byte) 0, (byte) -1, Dialogs.REGION_MIDDLE);
					}
				}

				// Equipping rebuilds the list from types 1 to 6, while using an item rebuilds it
				// from type 0 only.
				this.refreshAllItems();

				break;
			}

			return;

		}
	}

	/**
	 * Rebuilds the list from type-0 items, pairing each item with its count from itemCounts.
	 */
	private void refreshItems() {
		this.itemList.items.removeAllElements();

		Vector names = GameState.collectItemsOfType(null, (byte) 0);
		CounterItem itemRows[] = new CounterItem[names.size()];
		
		for (int i = 0; i < names.size(); ++i) {
			ItemData data = (ItemData) names.elementAt(i);
			itemRows[i] = new CounterItem(data.name, GameState.itemCounts[data.id], data);
		}

		this.itemList.addItems(itemRows);
		if (this.itemList.items.size() > 0) {
			// Clamps the selection to the last row when items have gone, e.g. selection 6 with 5
			// rows becomes 4, before the description is read.
			if (this.itemList.getSelected() >= this.itemList.items.size()) {
				this.itemList.setSelected(this.itemList.items.size() - 1);
			}
		
			ItemData data = (ItemData) names.elementAt(this.itemList.getSelected());
			this.infoPanel.setText(data.getDescription());
		
		} else {
			this.infoPanel.setText("");
		}
	}

	final void refreshAllItems() {
		this.itemList.items.removeAllElements();

		Vector names = null;
		// Each call receives the vector returned by the one before, starting from null, so all six
		// types end up in a single list in type order.
		for (byte type = 1; type <= 6; ++type) {			
			names = GameState.collectItemsOfType(names, type);
		}
		CounterItem itemRows[] = new CounterItem[names.size()];
		
		for (int i = 0; i < names.size(); ++i) {
			ItemData data = (ItemData) names.elementAt(i);
			itemRows[i] = new CounterItem(data.name, GameState.itemCounts[data.id], data);
		}

		this.itemList.addItems(itemRows);
		if (this.itemList.items.size() > 0) {
			if (this.itemList.getSelected() >= this.itemList.items.size()) {
				this.itemList.setSelected(this.itemList.items.size() - 1);
			}
		
			ItemData data = (ItemData) names.elementAt(this.itemList.getSelected());
			this.infoPanel.setText(data.getDescription());
		
		} else {
			this.infoPanel.setText("");
		}
		
	}

	public final void onPrevious(final Component comp) {
		if (comp == this.categoryPanel) {
			Game2.canvas.popScreen();
		}
	}

	public final void onConfirm(final Component comp) {
		// Confirm behaves exactly like next.
		this.onNext(comp);
	}

	public final void dispose() {
	}

	// touches in the bottom-left and bottom-right corners act as soft keys
	public final boolean onPointerPressed(final int n, final int n2) {
		// The corner zones are 60-pixel squares measured against this component's size, with
		// strict bounds, so a touch at x 0 or at exactly x 60 misses the left zone; true is
		// returned only when a zone has set keyState.
		if (n > 0 && n < 60 && n2 > this.height - 60) {
			Game2.canvas.keyState = 32;
			return true;
		}
		if (n > this.width - 60 && n < this.width && n2 > this.height - 60) {
			Game2.canvas.keyState = 64;
			return true;
		}
		return false;
	}

	public final void onKeyPressed(int keyCode) {
		
		// Keys go only to the category menu.
		this.menu.onKeyPressed(keyCode);

	}

	public final void paintContent(Graphics g) {

		Component.drawFrame(this.x, this.y, this.width, this.height, g);

		this.menu.paintContent(g);
	}
}

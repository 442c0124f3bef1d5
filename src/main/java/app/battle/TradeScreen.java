/*
 * Two-tab trade screen: a buy tab listing the given item ids and a sell tab built from ItemPanel,
 * each updated right after it is added. onNext acts only when this screen is the sender. It opens
 * a centred popup of quantity options and disables those the player cannot afford or does not own.
 * It then applies the chosen trade to GameState.itemCounts, whose index 0 holds the money, and
 * refreshes the affected rows. Buying costs item.level per unit, and selling pays half of that,
 * rounded down.
 */
package app.battle;

import app.menu.item.ScoreItem;
import app.sprite.Component;
import app.sprite.ComponentListener;
import static app.sprite.Game2.canvas;
import app.ui.ItemList;
import app.ui.TabbedPanel;

import java.util.Vector;

public final class TradeScreen extends TabbedPanel implements ComponentListener {
    private InventoryScreen buyTab;
    private ItemPanel sellTab;

    public TradeScreen(Vector inventoryItems) {
        this.setKeys((byte) 0, (byte) 1);
        this.setListener(this);
        this.buyTab = new InventoryScreen(inventoryItems);
        this.addTab(GameStrings.tradeActions[0], this.buyTab);
        this.buyTab.update();
        this.buyTab.setListener(this);
        this.sellTab = new ItemPanel();
        this.addTab(GameStrings.tradeActions[1], this.sellTab);
        this.sellTab.update();
        this.sellTab.setListener(this);
    }

    public final void update() {
    }

    public final void onNext(Component component) {
        // Events sent by the tabs themselves are ignored.
        if (component != this) {
            return;
        }

        Component selectedTab = this.getSelectedTab();
        int selectedOption;
        ItemList optionList;
        ItemData item;

        if (selectedTab instanceof InventoryScreen) {
            InventoryScreen invScreen = this.buyTab;
            if (invScreen.itemList != null && invScreen.itemList.items.size() != 0) {
                // The popup is five eighths of the screen each way and centred: a width of 240
                // gives 120 + 30 = 150, and x = (240 - 150) >> 1 = 45.
                int maxWidth = (GameState.screenWidth >> 1) + (GameState.screenWidth >> 3);
                int maxHeight = (GameState.screenHeight >> 1) + (GameState.screenHeight >> 3);
                optionList = new ItemList(GameState.screenWidth - maxWidth >> 1, GameState.screenHeight - maxHeight >> 1, maxWidth, maxHeight, (byte) 0);
                optionList.addTextItems(GameStrings.buyOptions);
                optionList.setKeys((byte) 0, (byte) 1);

                ScoreItem selectedItem = (ScoreItem) invScreen.itemList.getSelectedItem();
                item = selectedItem.handler;

                // Options 0, 1 and 2 buy 1, 5 and 10 units, and each is disabled when the money is
                // below its price; for example, level 20 with 90 money leaves only option 0.
                if (GameState.itemCounts[0] < item.level) {
                    optionList.setItemDisabled(0, true);
                    optionList.setItemDisabled(1, true);
                    optionList.setItemDisabled(2, true);
                } else if (GameState.itemCounts[0] < item.level * 5) {
                    optionList.setItemDisabled(1, true);
                    optionList.setItemDisabled(2, true);
                } else if (GameState.itemCounts[0] < item.level * 10) {
                    optionList.setItemDisabled(2, true);
                }

                // A negative result from runMenu buys nothing and skips the row update.
                selectedOption = ItemList.runMenu(optionList, false);
                if (selectedOption == 0) {
                    GameState.addItem(item.id, 1);
                    GameState.itemCounts[0] -= item.level;
                } else if (selectedOption == 1) {
                    GameState.addItem(item.id, 5);
                    GameState.itemCounts[0] -= item.level * 5;
                } else if (selectedOption == 2) {
                    GameState.addItem(item.id, 10);
                    GameState.itemCounts[0] -= item.level * 10;
                }

                if (selectedOption >= 0) {
                    selectedItem = (ScoreItem) invScreen.itemList.getSelectedItem();
                    // The row now shows the new owned count of the bought item.
                    selectedItem.value = GameState.itemCounts[item.id];
                }
            }

            // The sell tab is rebuilt after every buy attempt, so new purchases appear there.
            this.sellTab.update();
        } else if (selectedTab instanceof ItemPanel) {
            ItemPanel itemPanel = this.sellTab;
            if (itemPanel.itemList == null || itemPanel.itemList.items.size() == 0) {
                return;
            }

            int maxWidth = (GameState.screenWidth >> 1) + (GameState.screenWidth >> 3);
            int maxHeight = (GameState.screenHeight >> 1) + (GameState.screenHeight >> 3);
            optionList = new ItemList(GameState.screenWidth - maxWidth >> 1, GameState.screenHeight - maxHeight >> 1, maxWidth, maxHeight, (byte) 0);
            optionList.addTextItems(GameStrings.sellOptions);
            optionList.setKeys((byte) 0, (byte) 1);

            ScoreItem selectedHandler = (ScoreItem) itemPanel.itemList.getSelectedItem();
            item = selectedHandler.handler;

            // Options here are disabled by the owned count, not by money; option 3 has no check
            // and sells every unit.
            if (GameState.itemCounts[item.id] < 1) {
                optionList.setItemDisabled(0, true);
                optionList.setItemDisabled(1, true);
                optionList.setItemDisabled(2, true);
            } else if (GameState.itemCounts[item.id] < 5) {
                optionList.setItemDisabled(1, true);
                optionList.setItemDisabled(2, true);
            } else if (GameState.itemCounts[item.id] < 10) {
                optionList.setItemDisabled(2, true);
            }

            selectedOption = ItemList.runMenu(optionList, false);
            if (selectedOption == 0) {
                GameState.removeItem(item.id, 1);
                // Integer division comes first: level 7 pays 3 per unit, so selling 5 units pays
                // 15.
                GameState.itemCounts[0] += item.level / 2;
            } else if (selectedOption == 1) {
                GameState.removeItem(item.id, 5);
                GameState.itemCounts[0] += item.level / 2 * 5;
            } else if (selectedOption == 2) {
                GameState.removeItem(item.id, 10);
                GameState.itemCounts[0] += item.level / 2 * 10;
            } else if (selectedOption == 3) {
                // The money is added before the count is zeroed, because the payment is computed
                // from that count.
                GameState.itemCounts[0] += item.level / 2 * GameState.itemCounts[item.id];
                GameState.itemCounts[item.id] = 0;
            }

            // An emptied row is removed; if it was the last row, the selection falls past the end
            // and reset is called. The description then follows the new selection, or is cleared
            // when the list is empty.
            if (GameState.itemCounts[item.id] == 0) {
                itemPanel.itemList.removeItem(itemPanel.itemList.getSelected());
                if (itemPanel.itemList.getSelected() >= itemPanel.itemList.items.size()) {
                    itemPanel.itemList.reset();
                }

                if (itemPanel.itemList.items.size() > 0) {
                    ScoreItem remainingSelected = (ScoreItem) itemPanel.itemList.getSelectedItem();
                    item = remainingSelected.handler;
                    itemPanel.descriptionText.setText(item.getDescription());
                } else {
                    itemPanel.descriptionText.setText("");
                }
            } else {
                selectedHandler = (ScoreItem) itemPanel.itemList.getSelectedItem();
                selectedHandler.value = GameState.itemCounts[item.id];
            }
        }

    }

    public final void onPrevious(Component sender) {
        if (sender == this) {
            canvas.popScreen();
        }

    }

    public final void onConfirm(Component sender) {
        this.onNext(sender);
    }

    /**
     * A touch in the 60-pixel corner at the bottom left sets keyState 32, and one at the bottom
     * right sets 64.
     */
    public final boolean onPointerPressed(int pointerX, int pointerY) {
        if (pointerX > 0 && pointerX < 60 && pointerY > this.height - 60) {
            canvas.keyState = 32;
            return true;
        } else if (pointerX > this.width - 60 && pointerX < this.width && pointerY > this.height - 60) {
            canvas.keyState = 64;
            return true;
        } else {
            return false;
        }
    }
}

/*
 * Runs a main menu: a seven-entry list on the left, and each party member's stats plus the count
 * in itemCounts[0] on the right. The screen is the listener for itself and for every sub-screen it
 * opens, so onNext works out by object identity which component sent the event and acts on that.
 * From this menu it builds and shows a status, item, equipment, skill, quest or settings screen.
 * From those screens it opens the follow-up box: save, load, volume, speed or exit, an item
 * category list, an equipment slot menu, a skill upgrade menu or quest text. update must run
 * before keys or painting, because it creates menuList and loads every image.
 */
package app.battle;

import app.menu.item.CounterItem;
import app.menu.item.ImageLabelItem;
import app.menu.item.ListItem;
import app.menu.item.OptionItem;
import app.menu.item.TextBlockItem;
import app.menu.item.VolumeItem;
import app.sms.SmsSendScreen;
import app.sprite.Component;
import app.sprite.ComponentListener;
import app.sprite.Game2;
import app.ui.Dialogs;
import app.ui.ItemList;
import app.ui.ScrollingText;
import app.ui.TabbedPanel;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenuScreen extends Component implements ComponentListener
{
	private ItemList menuList;
	Image[] nameImages;
	Image[] faceImages;
	Image levelIcon;
	Image[] hpImages;
	Image expIcon;
	/**
	 * These references stay in fields so onNext can match the component it receives against each
	 * sub-screen it opened.
	 */
	SaveScreen settingsScreen;
	ItemScreen itemScreen;
	EquipPanel equipScreen;
	CharacterInfoPanel statusScreen;
	SkillScreen skillScreen;
	ScrollingText descriptionLabel;
	TabbedPanel subMenu;
	ItemList questList;
	/**
	 * Holds the descriptions in the same order as the rows of questList, so a selected row index
	 * picks its text.
	 */
	String[] questDetails;
	public MainMenuScreen(int width, int height) {
		nameImages = null;
		faceImages = null;
		levelIcon = null;
		hpImages = null;
		expIcon = null;
		// Registering itself as listener routes confirm and back on this menu to onNext and
		// onPrevious with component == this.
		setKeys((byte) 0, (byte) 1);
		setListener(this);
		setSize(width, height);
	}
	public final void update() {
		// Which name strip loads depends on script flag 9.
		if(GameState.scriptFlags[9] < 1)
			nameImages = Game2.loadImageArray("/name2.png", 10, 36);
		else
			nameImages = Game2.loadImageArray("/name.png", 10, 36);
		faceImages = Game2.splitImage(Game2.loadImage("/system_face.png"), 40, 44);
		levelIcon = Game2.loadImage("/lv.png");
		hpImages = Game2.loadImageArray("/hm.png", 19, 9);
		expIcon = Game2.loadImage("/exp.png");
		// The values 0..6 are given to the rows in label order, so getSelectedValue in onNext
		// returns the position used by its switch.
		final int[] array = { 0, 1, 2, 3, 4, 5, 6 };
		final String[] menuLabels = { "Thuộc tính",  "Vật phẩm", "Trang bị", "Kỹ năng", "Nhiệm vụ", "Cửa hàng", "Hệ thống"};
		// The list is 72 pixels wide; paintContent places the party column just past the list's
		// width.
		menuList = new ItemList(0, 0, 72, height, (byte)1, array);
		menuList.addTextItems(menuLabels);
	}
	public final void dispose() {
	}
	public final boolean onPointerPressed(int x, int y) {
		// A press in the 60x60 bottom-left corner sets keyState to 32 and one in the bottom-right
		// corner sets it to 64. A press anywhere else is not consumed.
		if(x > 0 && x < 60 && y > height - 60) {
			Game2.canvas.keyState = 32;
			return true;
		}
		if(x > width - 60 && x < width && y > height - 60) {
			Game2.canvas.keyState = 64;
			return true;
		}
		return false;
	}
	public final void onConfirm(final Component component) {
		// Confirm and next are handled the same way.
		onNext(component);
	}
	public final void onPrevious(final Component component) {
		// This screen is popped on any back press; only a back from this menu itself is passed up
		// to the battle screen.
		Game2.canvas.popScreen();
		if(component == this)
			BattleScreen.instance.onPrevious(this);
	}
	public final void onNext(final Component component) {
		// The guard covers every branch, so events from sub-screens are ignored too until update
		// has filled the main list.
		if(this.menuList == null || this.menuList.items.size() == 0)
			return;
		if(component == this) {
			switch(this.menuList.getSelectedValue()) {
				case 0:
					// Cases 0 to 3 build a full-screen panel in the same order. It is sized and
					// placed at the origin, then update fills it, and the listener is set to this
					// so the panel's confirm and back events come back here. Only then is it
					// shown.
					statusScreen = new CharacterInfoPanel(width, height);
					statusScreen.setSize(width, height);
					statusScreen.setPosition(0, 0);
					statusScreen.update();
					statusScreen.setListener(this);
					statusScreen.setKeys((byte)0, (byte)1);
					Game2.canvas.show(statusScreen);
                    break;
				case 1:
					itemScreen = new ItemScreen();
					itemScreen.setSize(width, height);
					itemScreen.setPosition(0, 0);
					itemScreen.update();
					itemScreen.setListener(this);
					itemScreen.setKeys((byte)0, (byte)1);
					Game2.canvas.show(itemScreen);
                    break;
				case 2:
					equipScreen = new EquipPanel();
					equipScreen.setSize(width, height);
					equipScreen.setPosition(0, 0);
					equipScreen.update();
					equipScreen.setListener(this);
					equipScreen.setKeys((byte)0, (byte)1);
					Game2.canvas.show(equipScreen);
                    break;
				case 3:
					skillScreen = new SkillScreen();
					skillScreen.setSize(width, height);
					skillScreen.setPosition(0, 0);
					skillScreen.update();
					skillScreen.setListener(this);
					skillScreen.setKeys((byte)0, (byte)1);
					Game2.canvas.show(skillScreen);
                    break;
				case 4:
					// The quest tab takes its entries from GameState.skillNames. A single tab
					// holds a list and, beneath it, a scrolling text area.
					subMenu = new TabbedPanel();
                    subMenu.setListener(this);
                    subMenu.setKeys((byte)0, (byte)1);
                    final Component skillPanel = new SkillPanel(this);
                    subMenu.addTab("Nhiệm vụ", skillPanel);
                    // The list is made three text lines shorter than the tab and the text area
                    // takes the rest; with fontHeight 12 that leaves (12 + 1) * 3 = 39 pixels.
                    questList = new ItemList(skillPanel.getX(), skillPanel.getY(), skillPanel.getWidth(), skillPanel.getHeight() - (Game2.fontHeight + 1) * 3, (byte)1);
                    descriptionLabel = new ScrollingText(skillPanel.getX(), questList.getY() + questList.getHeight(), skillPanel.getWidth(), skillPanel.getHeight() - questList.getHeight());
                    final int size = GameState.skillNames.size();
					questDetails = new String[size];
                    int index = 0;
                    final Enumeration keys = GameState.skillNames.keys();
                    // Each entry is "title|description".
                    while (keys.hasMoreElements()) {
                    	final Short key = (Short)keys.nextElement();
                        final String s = (String)GameState.skillNames.get(key);
                        // If an entry has no '|', indexOf returns -1 and substring throws
                        // StringIndexOutOfBoundsException.
                        final String title = s.substring(0, s.indexOf('|'));
                        final String detail = s.substring(s.indexOf('|') + 1, s.length());
                        // questDetails keeps descriptions in the same order the titles are added, so
                        // a row index in questList picks its description.
                        questDetails[index++] = detail;
                        questList.addText(title);
                    }
                    // The first description is shown only when the table has at least one entry,
                    // matching the list's first row.
                    if (size > 0) {
                    	descriptionLabel.setText(questDetails[0]);
                    }
                    Game2.canvas.show(subMenu);
					break;
				case 5:
					BattleScreen.instance.openCheatMenu();
                    break;
				case 6:
					// The settings screen is built in the same order as cases 0 to 3, except that
					// its listener is set before sizing.
					settingsScreen = new SaveScreen();
					settingsScreen.setListener(this);
					settingsScreen.setSize(width, height);
					settingsScreen.setPosition(0, 0);
					settingsScreen.update();
					settingsScreen.setKeys((byte)0, (byte)1);
					Game2.canvas.show(settingsScreen);
                    break;
			}
		}
		else if(component == settingsScreen) {
		// Rows 0 to 4 of the settings list open save, load, volume, speed and exit, in that order.
		switch(settingsScreen.menuList.getSelected()) {
            case 0:
                final byte[] saveSlotFlags = new byte[3];
                // Flag 0 is set, so the loop breaks on its first pass and slotNames always gets
                // the three names from GameState.slotNames.
                saveSlotFlags[0] = 1;
                String[] slotNames = null;
                final TextBlockItem[] saveItems = new TextBlockItem[saveSlotFlags.length];
                // Every slot starts at -1 and only a slot with a non-null name is given its own
                // index. SaveScreen receives the choice through slotIndexes, because it is the
                // box's listener.
                settingsScreen.slotIndexes = new int[] { -1, -1, -1 };
                for (int i = 0; i < saveSlotFlags.length; ++i) {
                	if (saveSlotFlags[i] != 0) {
                		slotNames = new String[] { GameState.slotNames[0], GameState.slotNames[1], GameState.slotNames[2] };
                        break;
                     }
                   }
                // slotNames has three entries and saveItems is sized from saveSlotFlags, also
                // three, so the indexes line up.
                for (int j = 0; j < slotNames.length; ++j) {
                	if (slotNames[j] != null) {
                		final String[] saveData = { slotNames[j], "", "", "", "" };
                        saveItems[j] = new TextBlockItem(saveData);
                        settingsScreen.slotIndexes[j] = j;
                    }
                    else {
                    	saveItems[j] = new TextBlockItem(null);
                    }
                }
                // The box covers the whole canvas. Its listener is settingsScreen, so the choice
                // made in it goes to SaveScreen and not back here.
                settingsScreen.overwriteBox = new ItemList(0, 0, Game2.canvas.getWidth(), Game2.canvas.getHeight(), (byte)0);
                settingsScreen.overwriteBox.setKeys((byte)0, (byte)1);
                settingsScreen.overwriteBox.setListener(settingsScreen);
                settingsScreen.overwriteBox.setHeader(GameStrings.optionMenuItems[0]);
                settingsScreen.overwriteBox.addItems(saveItems);
                settingsScreen.overwriteBox.layout(false);
                Game2.canvas.show(settingsScreen.overwriteBox);
				break;
            case 1:
                final byte[] loadSlotFlags = new byte[3];
                loadSlotFlags[0] = 1;
                String[] loadNames = null;
                final TextBlockItem[] loadItems = new TextBlockItem[loadSlotFlags.length];
                settingsScreen.slotIndexes = new int[] { -1, -1, -1 };
                for (int k = 0; k < loadSlotFlags.length; ++k) {
                	if (loadSlotFlags[k] != 0) {
                		loadNames = new String[] { GameState.slotNames[0], GameState.slotNames[1], GameState.slotNames[2] };
                        break;
                    }
                }
                for (int l = 0; l < loadNames.length; ++l) {
                	if (loadNames[l] != null) {
                		final String[] loadData = { loadNames[l], "", "", "", "" };
                        loadItems[l] = new TextBlockItem(loadData);
                        // Unlike the save list, a load slot whose name equals this literal keeps
                        // index -1, even though it still appears as a row.
                        if (!loadNames[l].equals("Không")) {
                        	settingsScreen.slotIndexes[l] = l;
                        }
                    }
                    else {
                      loadItems[l] = new TextBlockItem(null);
                    }
                }
                settingsScreen.loadBox = new ItemList(0, 0, Game2.canvas.getWidth(), Game2.canvas.getHeight(), (byte)0);
                settingsScreen.loadBox.setKeys((byte)0, (byte)1);
                settingsScreen.loadBox.setListener(settingsScreen);
                settingsScreen.loadBox.setHeader(GameStrings.optionMenuItems[1]);
                settingsScreen.loadBox.addItems(loadItems);
                settingsScreen.loadBox.layout(false);
                Game2.canvas.show(settingsScreen.loadBox);
				break;
            case 2:
                settingsScreen.volumeBox = new ItemList(0, 0, Game2.canvas.getWidth(), Game2.canvas.getHeight(), (byte)0);
                // The volume and speed boxes are given -1 as the first key value, where the other
                // boxes use 0.
                settingsScreen.volumeBox.setKeys((byte)(-1), (byte)1);
                settingsScreen.volumeBox.setListener(settingsScreen);
                settingsScreen.volumeBox.setHeader(GameStrings.optionMenuItems[2]);
                settingsScreen.volumeBox.addItem(new VolumeItem("Âm lượng", GameState.getVolume()));
                Game2.canvas.show(settingsScreen.volumeBox);
				break;
            case 3:
                settingsScreen.speedBox = new ItemList(0, 0, Game2.canvas.getWidth(), Game2.canvas.getHeight(), (byte)0);
                settingsScreen.speedBox.setKeys((byte)(-1), (byte)1);
                settingsScreen.speedBox.setListener(settingsScreen);
                settingsScreen.speedBox.setHeader(GameStrings.optionMenuItems[3]);
                // The labels in GameStrings.speedLabels pair with the step sizes 4, 6 and 8.
                // selectValue preselects whichever matches the current step size.
                final OptionItem optionItem = new OptionItem("Tốc độ di chuyển", GameStrings.speedLabels, new int[] { 4, 6, 8 });
                optionItem.selectValue(GameState.getStepSize());
                settingsScreen.speedBox.addItem(optionItem);
                Game2.canvas.show(settingsScreen.speedBox);
				break;
            case 4:
                // Any answer other than -1 empties the screen stack and replaces it with a new
                // MenuScreen; -1 leaves everything as it was.
                if (Dialogs.showModal("Xác nhận thoát trò chơi?", (byte)0, (byte)1, Dialogs.REGION_MIDDLE) != -1) {
                	Game2.canvas.popAllScreens();
                	Game2.canvas.setScreen(new MenuScreen());
                }
                break;
		}
        }
		else {
		if(component == itemScreen) {
			// The item panel uses one tab, named after the selected category. Its list leaves
			// three text lines free for the description area below, the same layout as the quest
			// tab.
			itemScreen.categoryPanel = new TabbedPanel();
					itemScreen.categoryPanel.setListener(itemScreen);
					itemScreen.categoryPanel.setKeys((byte)0, (byte)1);
            final Component ownerPanel = new OwnerPanel(itemScreen);
					itemScreen.categoryPanel.addTab(GameStrings.itemCategories[itemScreen.menu.getSelected()], ownerPanel);
					itemScreen.itemList = new ItemList(ownerPanel.getX(), ownerPanel.getY(), ownerPanel.getWidth(), ownerPanel.getHeight() - (Game2.fontHeight + 1) * 3, (byte)1);
					itemScreen.infoPanel = new ScrollingText(ownerPanel.getX(), itemScreen.itemList.getY() + itemScreen.itemList.getHeight(), ownerPanel.getWidth(), ownerPanel.getHeight() - itemScreen.itemList.getHeight());
			// The category's action code picks how the list is filled. Codes 0, 7 and 8 list items
			// of that type, each with its count from itemCounts indexed by item id. Code 1 is left
			// to refreshAllItems, and any other code leaves the list empty.
			switch(itemScreen.actionCodes[itemScreen.menu.getSelected()]) {
				case 0: {
            final Vector itemsOfType = GameState.collectItemsOfType(null, (byte)0);
            final CounterItem[] array = new CounterItem[itemsOfType.size()];
            for (int i = 0; i < itemsOfType.size(); ++i) {
            	final ItemData itemData = (ItemData)itemsOfType.elementAt(i);
            	array[i] = new CounterItem(itemData.name, GameState.itemCounts[itemData.id], itemData);
            }
            itemScreen.itemList.addItems(array);
        }
					break;
				case 1:
					itemScreen.refreshAllItems();
					break;
				case 7:
                final Vector questItems = GameState.collectItemsOfType(null, (byte)7);
                final CounterItem[] questRows = new CounterItem[questItems.size()];
                for (int j = 0; j < questItems.size(); ++j) {
                	final ItemData questItem = (ItemData)questItems.elementAt(j);
                	questRows[j] = new CounterItem(questItem.name, GameState.itemCounts[questItem.id], questItem);
                }
                itemScreen.itemList.addItems(questRows);
				break;
				case 8:
                final Vector gems = GameState.collectItemsOfType(null, (byte)8);
                final CounterItem[] gemRows = new CounterItem[gems.size()];
                for (int k = 0; k < gems.size(); ++k) {
                	final ItemData gem = (ItemData)gems.elementAt(k);
                	gemRows[k] = new CounterItem(gem.name, GameState.itemCounts[gem.id], gem);
                }
					itemScreen.itemList.addItems(gemRows);
				break;
			}
					if(itemScreen.itemList.items.size() != 0) {
						// The cast assumes every row, including those added by refreshAllItems, is
						// a CounterItem.
						final ItemData handler = ((CounterItem)itemScreen.itemList.getSelectedItem()).handler;
						itemScreen.infoPanel.setText(handler.getDescription());
			}
			else
						itemScreen.infoPanel.setText("");
					Game2.canvas.show(itemScreen.categoryPanel);
			return;
		}
		if(component == equipScreen) {
			int selected = equipScreen.list.getSelected();
				// Slots from the fourth on have to be unlocked by SMS first.
				if(selected >= 3 && !GameState.extraSlotsUnlocked) {
			// The slot is unlocked only when the prompt is not cancelled and the SMS screen
			// returns 2. In any other case the method returns before the slot menu opens.
			if(Dialogs.showModal("Bùa hộ mệnh, giới chỉ, giầy chưa khai thông, xác nhận khai thông?", (byte)0, (byte)1, Dialogs.REGION_FULL) == -1 || SmsSendScreen.openSendScreen((byte)18, Game2.canvas.midlet) != 2)
										return;
							GameState.extraSlotsUnlocked = true;
							}
			// Slot types start at 1, so equipment row 0 lists items of type 1.
			final byte slotType = (byte)(selected + 1);
			final Vector slotItems = GameState.collectItemsOfType(null, slotType);
			// The menu is 5/8 of the canvas in each direction and centred. With width 240 that is
			// 120 + 30 = 150, and x = (240 - 150) >> 1 = 45, since subtraction binds before the
			// shift.
			final int menuWidth = (Game2.canvas.getWidth() >> 1) + (Game2.canvas.getWidth() >> 3);
			final int menuHeight = (Game2.canvas.getHeight() >> 1) + (Game2.canvas.getHeight() >> 3);
			final int menuX = Game2.canvas.getWidth() - menuWidth >> 1;
			final int menuY = Game2.canvas.getHeight() - menuHeight >> 1;
			final ItemList slotMenu;
				slotMenu = new ItemList(menuX, menuY, menuWidth, menuHeight, (byte)0);
				slotMenu.setKeys((byte)0, (byte)1);
					final String[] describeItems = GameState.describeItems(slotItems);
				// Item rows are added only for a non-empty list, and the unequip row always comes
				// last. Row indexes below the last therefore match indexes into slotItems.
				if(slotItems.size() != 0)
					slotMenu.addTextItems(describeItems);
			slotMenu.addText("Tháo dỡ");
					// runMenu returns -1 on cancel. From here on selected holds the menu row, so
					// the equipment slot is read from equipScreen.list again.
					if((selected = ItemList.runMenu(slotMenu, false)) != -1) {
					// The last entry removes the equipped item.
					if(selected == slotMenu.items.size() - 1) {
					GameState.unequipItem(equipScreen.current.side, (byte)(equipScreen.list.getSelected() + 1));
					((ImageLabelItem)equipScreen.list.getSelectedItem()).caption = "";
                    equipScreen.showMember(equipScreen.current);
				}
				else {
					final ItemData chosenItem = (ItemData)slotItems.elementAt(selected);
					// When canUse fails, a dialog is shown and nothing is equipped. On both the
					// equip and unequip paths the row caption is updated and showMember redraws
					// the member.
					if(chosenItem.canUse(equipScreen.current)) {
					GameState.equipItem(equipScreen.current.side, chosenItem.id);
					((ImageLabelItem)equipScreen.list.getSelectedItem()).caption = chosenItem.name;
                    equipScreen.showMember(equipScreen.current);
				}
				else
						Dialogs.showModal("Không đạt tới điều kiện trang bị!", (byte)0, (byte)(-1), Dialogs.REGION_MIDDLE);
			}
			}
			}
			else
				if(component == skillScreen) {
					if(skillScreen.skillList.items.size() != 0) {
				// This menu is sized from GameState.screenWidth and screenHeight rather than the
				// canvas, but uses the same 5/8 centring.
				final int menuWidth = (GameState.screenWidth >> 1) + (GameState.screenWidth >> 3);
				final int menuHeight = (GameState.screenHeight >> 1) + (GameState.screenHeight >> 3);
                final ItemList skillMenu = new ItemList(GameState.screenWidth - menuWidth >> 1, GameState.screenHeight - menuHeight >> 1, menuWidth, menuHeight, (byte)0);
                skillMenu.addTextItems(GameStrings.levelInfoLabels);
				skillMenu.setKeys((byte)0, (byte)1);
				final Skill skill = ((ListItem)skillScreen.skillList.getSelectedItem()).target;
				// Row 1 is disabled when item count 200 is below the upgrade cost; cost or
				// next skill id of zero disables rows 1 and 2.
				if(GameState.itemCounts[200] < skill.upgradeCost)
					skillMenu.setItemDisabled(1, true);
				if(skill.upgradeCost == 0 || skill.upgradeSkillId == 0) {
						skillMenu.setItemDisabled(1, true);
						skillMenu.setItemDisabled(2, true);
				}
						final int skillAction = ItemList.runMenu(skillMenu, false);
				// Row 0 shows the current skill's full description, row 1 upgrades it, and row 2
				// shows the skill it upgrades into.
				if(skillAction == 0) {
					final String describe = skill.describe();
							Dialogs.showModal(describe, (byte)0, (byte)1, Dialogs.REGION_FULL);
						}
						else
					if(skillAction == 1) {
						final int[] itemCounts = GameState.itemCounts;
								// The cost is paid before the skill slot is replaced by the next
								// skill.
								itemCounts[200] -= skill.upgradeCost;
								final BattleUnit battleUnit = GameState.party[skillScreen.selectedIndex];
								// skillScreen.slotIndexes maps the list row to the position in the
								// unit's skills array, and that slot now holds the upgrade id.
								battleUnit.skills[skillScreen.slotIndexes[skillScreen.skillList.getSelected()]] = skill.upgradeSkillId;
								final Skill learnedSkill = Skill.find(skill.upgradeSkillId);
                        // The new row carries the learned skill's own upgrade cost. setElementAt
                        // replaces it in place, so the selection stays on the same row.
                        final ListItem listItem = new ListItem(learnedSkill.name, learnedSkill.upgradeCost, learnedSkill);
								final ItemList skillList = skillScreen.skillList;
								final int selectedRow = skillScreen.skillList.getSelected();
                        skillList.items.setElementAt(listItem, selectedRow);
								skillScreen.descPanel.setText(learnedSkill.describeShort());
                        // lastSkillId is reset after learning a new skill.
                        GameState.party[skillScreen.selectedIndex].lastSkillId = 0;
								final StringBuffer sb = new StringBuffer();
								sb.append("Đã tập được ");
								sb.append('#').append('r');
								sb.append(learnedSkill.name);
								sb.append('#');
								sb.append('！');
								Dialogs.showModal(sb.toString(), (byte)0, (byte)(-1), Dialogs.REGION_MIDDLE);
					}
							else if(skillAction == 2) {
                        final Skill nextSkill = Skill.find(((ListItem)skillScreen.skillList.getSelectedItem()).target.upgradeSkillId);
								Dialogs.showModal(nextSkill.describe(), (byte)0, (byte)1, Dialogs.REGION_FULL);
					}
				}
			}
				else if(component == subMenu && questDetails.length > 0) {
	            	// The selected row of questList indexes the matching entry of questDetails;
	            	// the length check stops this when the table was empty.
	            	Dialogs.showModal(questDetails[questList.getSelected()], (byte)0, (byte)1, Dialogs.REGION_FULL);
		    }
	    }
	}
	public final void onKeyPressed(final int key) {
		// Keys go only to menuList; sub-screens are shown separately and get their own input.
		menuList.onKeyPressed(key);
	}
	public final void paintContent(final Graphics g) {
		Component.drawFrame(x, y, width, height, g);
		menuList.paintContent(g);
		final int listWidth = menuList.getWidth();
		final int left = listWidth + 3;
		final int bottom = height - 6;

        int top = 3;

        // Party members are stacked from top 3, and null slots are skipped. Each step is the face
        // height plus 4, for example 48 pixels for a 44-pixel face.
        for (int i = 0; i < GameState.partyCount; ++i) {
            if (GameState.party[i] != null) {
                final BattleUnit unit = GameState.party[i];
                drawPartyMember(g, unit, left, top);
                top += this.faceImages[unit.spriteSet].getHeight() + 2 + 2;
            }
        }
        // The bottom anchor at height - 4 puts the text line just above the frame's lower edge.
        Game2.drawText(new StringBuffer().append("Kim tiền:").append(GameState.itemCounts[0]).append("").toString(), left, bottom + 3 - 1, 16777215, 0, Graphics.BOTTOM | Graphics.LEFT, g);
	}
	// Draws name, portrait, level, HP, MP and experience bar of one party member.
	private void drawPartyMember(final Graphics g, final BattleUnit unit, int left, int top) {
		final short maxHp = unit.getMaxHp();
		final short maxMp = unit.getMaxMp();
		left += 2;
		top += 5;
		// The name image is aligned to the bottom of the face, and the face starts one pixel to
		// its right. Both arrays are indexed by spriteSet, so they must cover every sprite set in
		// the party.
		g.drawImage(nameImages[unit.spriteSet], left, top + faceImages[unit.spriteSet].getHeight(), Graphics.BOTTOM | Graphics.LEFT);
		final int faceX = left + (nameImages[unit.spriteSet].getWidth() + 1);
		g.drawImage(faceImages[unit.spriteSet], faceX, top, Graphics.TOP | Graphics.LEFT);
		final int infoX = faceX + faceImages[unit.spriteSet].getWidth();
		g.drawImage(levelIcon, infoX, top, Graphics.TOP | Graphics.LEFT);
		GameState.drawNumber(new StringBuffer().append(unit.level).append("").toString(), infoX + levelIcon.getWidth(), top, 5, 11, Graphics.TOP | Graphics.LEFT, g);
		// The level, HP, MP and experience rows go down the column to the right of the face, each
		// one pixel below the image above it.
		final int hpY = top + (levelIcon.getHeight() + 1);
		g.drawImage(hpImages[0], infoX, hpY, Graphics.TOP | Graphics.LEFT);
		GameState.drawNumber(new StringBuffer().append(unit.hp).append("/").append(maxHp).toString(), infoX + hpImages[0].getWidth() + 1, hpY, 5, 11, Graphics.TOP | Graphics.LEFT, g);
		final int mpY = hpY + (hpImages[0].getHeight() + 1);
		g.drawImage(hpImages[1], infoX, mpY, Graphics.TOP | Graphics.LEFT);
		GameState.drawNumber(new StringBuffer().append(unit.mp).append("/").append(maxMp).toString(), infoX + hpImages[1].getWidth() + 1, mpY, 5, 11, Graphics.TOP | Graphics.LEFT, g);
		final int expY = mpY + (hpImages[1].getHeight() + 1);
		g.drawImage(expIcon, infoX, expY, Graphics.TOP | Graphics.LEFT);
		final int nextLevelExp = unit.getLevelCost();
		g.setColor(16777215);
		// The bar is 44 pixels at full experience; e.g. exp 50 of 200 gives 44*50*10000/200/10000
		// = 11. A zero next-level value would throw; the product is taken in long so large exp
		// does not overflow.
		g.fillRect(infoX + 12, expY + 1, (int) (44L * unit.expPoints * 10000 / nextLevelExp / 10000), 5);
		final int expTextY = expY + (expIcon.getHeight() + 1);
		GameState.drawNumber(new StringBuffer().append(unit.expPoints).append("/").append(nextLevelExp).toString(), infoX, expTextY, 5, 11, Graphics.TOP | Graphics.LEFT, g);
	}
}

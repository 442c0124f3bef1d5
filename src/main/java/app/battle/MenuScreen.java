/*
 * Runs the title screen: it draws the title image with a blinking prompt until the first key, then
 * a three-row window over seven menu entries with animated arrows around the selected one.
 * update() must run first, since it loads the images and builds the save-slot items, the settings
 * items and the itemOrder array that onKeyPressed and paintContent read. Confirm acts on the menu
 * id at the selected position: it starts a game, loads a slot, opens the settings dialog or a help
 * or about panel, or offers download and exit choices. The settings dialog and the panels report
 * back through onPrevious, which pops them, and dispose() drops the arrays and the title images.
 */
package app.battle;

import app.menu.item.OptionItem;
import app.menu.item.TextBlockItem;
import app.menu.item.VolumeItem;
import app.sprite.Component;
import app.sprite.ComponentListener;
import app.sprite.Game2;
import app.sprite.Sprite;
import app.ui.Dialogs;
import app.ui.ItemList;
import app.ui.ListItem;
import app.ui.ScrollingText;
import app.ui.TabbedPanel;

import javax.microedition.lcdui.Graphics;

// 游戏主菜单界面
public final class MenuScreen extends Component implements ComponentListener {

  /**
   * True from update() until the first nonzero key; while it is set, paintContent draws only the
   * prompt and onKeyPressed does no navigation.
   */
  private boolean introShown;      // 是否仍在显示"按任意键"提示
  /**
   * Position in itemOrder, kept in 0..itemOrder.length-1 by the wrapping in onKeyPressed; the menu
   * id is itemOrder[selectedIndex].
   */
  private int selectedIndex;       // 选中索引
  private int[] itemOrder;       // 菜单排列顺序
  /**
   * First itemOrder position of the three visible rows; key handling keeps selectedIndex within
   * scrollOffset..scrollOffset+2.
   */
  private int scrollOffset;        // 滚动偏移

  private ListItem[] items;          // 设置界面的选项
  private ItemList dialog;           // 设置弹窗
  private TabbedPanel menu;          // 说明/关于页面

  private TextBlockItem[] slots;                                              // 存档槽显示项
  /**
   * Entry ix holds ix when that slot can be loaded and -1 otherwise; the load picker checks it
   * with the row number it gets back.
   */
  private int[] slotIndexes;         // 可读取的存档槽, -1 表示空

  private String[] leftArrows = { "", ">", ">>", ">>>" };    // 动画箭头符号

  private String[] rightArrows = { "", "<", "<<", "<<<" };   // 动画箭头符号
  /**
   * Indexes both leftArrows and rightArrows, so the two arrays must keep the same length.
   */
  private int arrowPhase;                  // 箭头动画相位 0~3
  private int arrowTicks;                // 动画 tick 计数器

  /**
   * Also resets introShown so the prompt shows again, and loads the title images that paintContent
   * needs before it draws anything.
   */
  public void update() {

    introShown = true;

    // 加载标题界面图片
    GameResources.loadTitleImages();

    // Builds the whole title state: slot entries, settings items, menu order and title music.
    // Every array that dispose() nulls is recreated here.
    setKeys((byte) 0, (byte) -1);

	// Only flags[0] is set, so the scan below stops at index 0 with hasSaves true, and the three
	// names come from GameState.slotNames.
	byte[] flags = new byte[3];
	flags[0] = 1;

	// 构建三个存档槽文本项

	slots = new TextBlockItem[flags.length];
	slotIndexes = new int[] { -1, -1, -1 };

	boolean hasSaves = false;
	for (int ix = 0; ix < flags.length; ix++) {
		if (flags[ix] != 0) {
			hasSaves = true;
			break;
		}
	}

	String[] slotText;
	if (hasSaves) {
		// 使用全局存档名称数组
		slotText = new String[] { GameState.slotNames[0], GameState.slotNames[1], GameState.slotNames[2] };
	} else {
		slotText = null;
	}

	for (int ix = 0; ix < slotText.length; ix++) {
		if (slotText[ix] != null) {
			String[] tbi = new String[] { slotText[ix], "", "", "", "" };
			slots[ix] = new TextBlockItem(tbi);
			// A slot whose name equals this literal still gets a visible row, but its slotIndexes
			// entry stays -1, so choosing it in the picker does nothing.
			if (!slotText[ix].equals("Kh\u00f4ng")) { // 空存档不可选
				slotIndexes[ix] = ix;
			}

			// Any named slot moves the starting highlight to position 1, whose id in itemOrder is
			// 1, the load entry.
			selectedIndex = 1;
		} else {
			// A null name gets a blank five-line item, so the picker always lists three rows and
			// row numbers match slot numbers.
			slots[ix] = new TextBlockItem((String[]) null);
		}
	}

    // 设置界面的选项
    items = new ListItem[2];

    // [0] 音量调整 - VolumeItem
    items[0] = new VolumeItem(
        "\u00c2m l\u01b0\u1ee3ng",    // 音量
        GameState.getVolume()
    );

    // [1] 移动速度选择 - OptionItem
    OptionItem opt = new OptionItem(
        "T\u1ed1c \u0111\u1ed9 di chuy\u1ec3n",      // 移动速度
        GameStrings.speedLabels,
        new int[]{ 4, 6, 8 }  // 对应速度值
    );
    // If the current step size matches none of 4, 6, 8, the option keeps index 0.
    opt.selectValue(GameState.getStepSize()); // 设置当前速度
    // items is built once per update(), so the settings dialog reuses the same VolumeItem and
    // OptionItem, with their current positions, each time it opens.
    items[1] = opt;

    // 排列顺序
    itemOrder = new int[]{ 0, 1, 2, 3, 4, 6, 5 };

    // 播放标题音乐
    GameState.playMusic("title.mid", (byte) 1);
}

  public void onNext(Component s) {
}

  /**
   * Both dialog and menu register this screen as their listener; only the settings dialog saves
   * GameState's global records before popping, and by then its items have already passed their
   * values to setVolume and setStepSize.
   */
  public void onPrevious(Component s) {

    if (s == menu) {
        // 返回主菜单
        Game2.canvas.popScreen();
    } else if (s == dialog) {
        // 设置弹窗返回 → 保存后关闭
        GameState.saveGlobalRecords();
        Game2.canvas.popScreen();
    }

}

  public void onConfirm(Component s) {
}

  public void onKeyPressed(int key) {

    // 标题提示状态下任意键 → 进入菜单
    if (key != 0 && introShown) {
        introShown = false;
        // Clearing the keys keeps the press that dismissed the prompt from also acting on the
        // menu.
        Game2.canvas.clearKeys();
        return;
    }

    // When throttleKey reports true, the key is dropped for this call.
    if (throttleKey(key)) return;

    // 向上
    if (key == 1
        || key == 4) {
    // Example going up from position 3 with scrollOffset 3: selectedIndex becomes 2, above the
    // window, so scrollOffset drops to 2.
    selectedIndex--;

    // 不可见区域向上滚动
    if (scrollOffset > selectedIndex) {
        scrollOffset--;
    }

    // 循环到底部
    if (selectedIndex < 0) {
        // Wrapping from -1 shows the last three entries: with 7 entries, selectedIndex becomes 6
        // and scrollOffset 4, overwriting the decrement just above.
        selectedIndex = itemOrder.length - 1;
        scrollOffset = itemOrder.length - 3;
    }
    return;
}

    // 向下
    if (key == 2
        || key == 8) {
    // Example going down from position 2 with scrollOffset 0: selectedIndex 3 reaches 0 + 3, so
    // scrollOffset becomes 1 and rows 1..3 show.
    selectedIndex++;

    // 不可见区域向下滚动
    if (selectedIndex >= scrollOffset + 3) {
        scrollOffset++;
    }

    // 循环到顶部
    if (selectedIndex >= itemOrder.length) {
        // Past the end (7 with 7 entries), both values reset, which also undoes the scrollOffset
        // step taken just above.
        selectedIndex = 0;
        scrollOffset = 0;
    }
    return;
}

    // 确认
    if (key == 16
        || key == 32) {
    // 根据 itemOrder[selectedIndex] 分发到不同分支
    int idx = itemOrder[selectedIndex];
    // idx is the menu id, not the row: itemOrder lists 6 before 5, so position 5 runs case 6 and
    // position 6 runs case 5; paintContent uses the same ids to pick labels from
    // GameStrings.mainMenuItems.
    switch (idx) {

        // ===== [0] 新游戏 =====
        case 0: {
            // -1 marks a new game with no save slot; BattleScreen is shown once this screen is
            // popped.
            GameState.currentSlot = -1;
            Game2.canvas.setScreen(new BattleScreen());
            Game2.canvas.popScreen();
            break;
        }

        // ===== [1] 读取存档 =====
        case 1: {
            // The picker reuses the slots built in update(), so its row numbers are slot numbers.
            ItemList pickerDialog = new ItemList(
                    0, 0,
                    Game2.canvas.getWidth(),
                    Game2.canvas.getHeight(),
                    (byte) 0);

            pickerDialog.setKeys((byte) 0, (byte) 1);

            // 标题
            pickerDialog.setHeader("\u0110ang l\u01b0u tr\u1eef");

            // 添加三个存档项
            pickerDialog.addItems(slots);
            pickerDialog.layout(false);

            // 弹出模态弹窗
             int picked = ItemList.runMenu(pickerDialog, false);
						
						// Check if user selected an empty save slot
						boolean isEmpty = (picked == -1 || slotIndexes[picked] == -1);
						// picked is read as soon as runMenu returns; -1, or a slot left at -1,
						// keeps the title screen with nothing changed.
						if (!isEmpty) {
							GameState.currentSlot = (byte)picked;
							Game2.canvas.setScreen(new BattleScreen());
							Game2.canvas.popScreen();
						}
						break;
        }

                // ===== [2] 设置 =====
                case 2: {
                    // 创建设置界面
                    dialog = new ItemList(
                    0, 0,
                    Game2.canvas.getWidth(),
                    Game2.canvas.getHeight(),
                    (byte) 0);

            dialog.setKeys((byte) -1, (byte) 1);

            // 监听返回事件
            dialog.setListener(this);

            // 标题
            dialog.setHeader("C\u00e0i \u0111\u1eb7t");

            // 添加项目列表
            dialog.addItems(items);

            // 布局并展示
            dialog.layout(false);
            // The dialog stays on screen until it sends onPrevious, which saves and pops it.
            Game2.canvas.setScreen(dialog);
            break;
        }

        // ===== [3] 游戏说明 =====
        case 3: {
            // Each opening builds a new panel into menu, so onPrevious compares against the panel
            // currently shown.
            menu =
            		new TabbedPanel(   0, 0,
                    Game2.canvas.getWidth(),
                    Game2.canvas.getHeight());
            menu.setListener(this);
            menu.setKeys((byte) -1, (byte) 1);
            ScrollingText nt =
                   new ScrollingText(0,0, 0,0);
            menu.addTab(GameStrings.mainMenuItems[3], nt);
            
            nt.setText("\u3010 tr\u00f2 ch\u01a1i gi\u1edbi thi\u1ec7u \u3011\n     m\u1ed9t v\u1ecb lang thang giang h\u1ed3 thi\u1ebfu ni\u00ean t\u1ea1i ng\u1eabu nhi\u00ean c\u01a1 duy\u00ean h\u1ea1 \u0111\u01b0\u1ee3c thu v\u00e0o h\u00e0ng y\u00eau ph\u1ee5c ma l\u00e0 nhi\u1ec7m v\u1ee5 c\u1ee7a m\u00ecnh c\u00e2y d\u1ebb ng\u1ef1a ph\u00e1i m\u00f4n h\u1ea1, nh\u01b0ng m\u00e0 h\u1eafn l\u1ea1i th\u00e2n ch\u00fac ngo\u1ea1i t\u1ed9c. Trong chuy\u1ec7n n\u00e0y \u0111\u1ebfn t\u1ed9t c\u00f9ng c\u1ea5t d\u1ea5u c\u00e1i g\u00ec \u00e2m m\u01b0u? \n     \u0111\u01b0\u01a1ng thi\u1ebfu ni\u00ean c\u00f9ng m\u00ecnh v\u1eadn m\u1ec7nh gi\u1ed1ng nhau thi\u1ebfu n\u1eef g\u1eb7p  gi\u1edd, ngay m\u1eb7t \u0111\u1ed1i h\u1eefu t\u00ecnh c\u00f9ng t\u00ecnh y\u00eau kh\u1ea3o nghi\u1ec7m gi\u1edd, h\u1eafn \u0111\u1ebfn t\u1ed9t c\u00f9ng bi\u1ebft l\u00e0m ra nh\u01b0 th\u1ebf n\u00e0o l\u1ef1a ch\u1ecdn? \n     trong n\u00e0y ng\u01b0\u01a1i s\u1ebd th\u1ea5y cao qu\u00fd nh\u1ea5t y\u00eau t\u1ed9c, ng\u01b0\u01a1i c\u0169ng s\u1ebd th\u1ea5y t\u1ed1i ti ti\u1ec7n nh\u00e2n lo\u1ea1i... \n \n\u3010 thao t\u00e1c chi ti\u1ebft \u3011\n- ph\u00edm m\u1ec1m tr\u00e1i,ph\u1ea3i: \n    menu \n- ph\u01b0\u01a1ng h\u01b0\u1edbng ph\u00edm 2,4,6,8: \n    di chuy\u1ec3n nh\u00e2n v\u1eadt / con tr\u1ecf \n- ph\u00edm x\u00e1c nh\u1eadn ph\u00edm 5 \n    l\u1eabn nhau / tuy\u1ec3n \u0111\u1ecbnh");
            Game2.canvas.setScreen(menu);
            break;
        }

        // ===== [4] 关于 =====
        case 4: {
            menu = new TabbedPanel(0, 0,
            		Game2.canvas.getWidth(),
            		Game2.canvas.getHeight());

            // 需要注册监听以接收 onNext/onPrevious/onConfirm 回调
            menu.setListener(this);

            menu.setKeys((byte) -1, (byte) 1);

            // 创建滚动文本控件
            ScrollingText st = new ScrollingText(0,0, 0,0);

            // 添加到标签容器
            menu.addTab(GameStrings.mainMenuItems[4], st);

            // 设置关于文本
            st.setText(GameStrings.aboutText);
            Game2.canvas.setScreen(menu);

            break;
        }

        // ===== [5] 更多游戏（下载或退出） =====
        case 5: {
            // EN: Download store - exit and open browser
            int choice = Dialogs.showChoiceList(
            		"X\u00e1c nh\u1eadn download nhi\u1ec1u tr\u00f2 ch\u01a1i?",
            		new String[] { "C\u00e0ng nhi\u1ec1u tr\u00f2 ch\u01a1i", GameStrings.mainMenuItems[5], "H\u1ee7y b\u1ecf" }
            		);
            // Choice 0 asks the platform to open the download page and then exits; choice 1 exits
            // without it; any other result, such as the cancel entry, just returns.
            if (choice == 0) {
                try {
                    Game2.canvas.midlet.platformRequest("http://download.example/games/");
                    // If platformRequest throws, exit() is skipped and the game keeps running.
                    Game2.canvas.exit();
                } catch (Exception ex) {
                    // 忽略
                }
            } else if (choice == 1) {
            	Game2.canvas.exit();
            }
            break;
        }

        // ===== [6] 推广下载（游戏下载） =====
        case 6: {
            // EN: Download game section - exit and open browser
            int choice = Dialogs.showChoiceList(
            		"C\u00e0ng nhi\u1ec1u \u0111\u1eb7c s\u1eafc tr\u00f2 ch\u01a1i x\u00e1c nh\u1eadn download?",
            		new String[] { "X\u00e1c nh\u1eadn", "H\u1ee7y b\u1ecf" }
            		);
					
            // Only choice 0 acts here; it follows the same open-then-exit path as case 5.
            if (choice == 0) {
                try {
                    Game2.canvas.midlet.platformRequest("http://download.example/games/");
                    Game2.canvas.exit();
                } catch (Exception ex) {
                    // 忽略
                }
            }
            break;
        }
    }

    return;
}

}

  /**
   * When the title image is missing, only the size update happens; otherwise the method draws
   * either the prompt or the menu, never both.
   */
  public void paintContent(final Graphics g) {
    // Called before the early return below, so the size is still updated when the title image
    // is missing.
    Game2.canvas.updateSize();

    // 画背景图
    if (GameResources.titleImages == null || GameResources.titleImages[0] == null) {
        return;
    }
    g.drawImage(GameResources.titleImages[0], 0, 0, 20); // Graphics.TOP | Graphics.LEFT

    if (introShown) {
        // 闪烁: 部分帧不绘制提示
        if (Game2.canvas.frameTick(20)) {
            return;
        }
        // 绘制"按任意键继续"提示
        Game2.drawText(
                "Nh\u1ea5n ph\u00edm b\u1ea5t k\u00ec \u0111\u1ec3 ti\u1ebfp t\u1ee5c",
                Game2.canvas.getWidth() >> 1,
                Game2.canvas.getHeight() - (Game2.fontHeight << 2),
                0xFFFFFF, 0x000000, 0x21, g  // Graphics.BOTTOM | HCENTER
        );
        return;
        
    } else{

    int baseX = Game2.canvas.getWidth() >> 1;
    int baseY;

    // 屏幕高于 220 时菜单再上移一行
    if (Game2.canvas.getHeight() <= 220) {
        // Example with fontHeight 16 on a 220-pixel screen: baseY = 220 - 64 - 3 = 153, so the
        // three bottom-anchored rows end at 153, 171 and 189; a 320-pixel screen with
        // halfFontHeight 8 starts at 320 - 64 - 16 - 8 - 3 = 229.
        baseY = Game2.canvas.getHeight() - (Game2.fontHeight << 2) - 2 - 1;
    } else {
        baseY = Game2.canvas.getHeight()
                - (Game2.fontHeight << 2)
                - Game2.fontHeight
                - Game2.halfFontHeight
                - 2 - 1;
    }

    // 绘制可见的三个菜单项
    for (int i = 0; i < 3; i++) {
        boolean isSelected = false;
        int idx = selectedIndex;

        // test is the itemOrder position shown on row i; only the row equal to selectedIndex is
        // highlighted.
        int test = i + scrollOffset;
        if (test == idx) {
            isSelected = true;
        }

        if (isSelected) {
            String name = GameStrings.mainMenuItems[itemOrder[test]];
            // Half the label width places each arrow 32 pixels beyond the text edge on its side.
            int halfWidth = Game2.textWidth(name) >> 1;

            // 文本 — 橙色 (0xFF6600) 高亮
            Game2.drawText(
                    name, baseX, baseY,
                    0xFFFFFF,  // 白色
                    0xFF6600,  // 橙色
                    0x21,      // Graphics.BOTTOM | HCENTER
                    g
            );

            // 左箭头 >>
            Game2.drawText(
                    leftArrows[arrowPhase],
                    baseX - halfWidth - 32, baseY,
                    0xFFFFFF, 0xFF6600,
                    0x24, // Graphics.BOTTOM | LEFT
                    g
            );

            // 右箭头 <<
            Game2.drawText(
                    rightArrows[arrowPhase],
                    baseX + halfWidth + 32, baseY,
                    0xFFFFFF, 0xFF6600,
                    0x28, // Graphics.BOTTOM | RIGHT
                    g
            );

            // 箭头动画
            arrowTicks++;
            // arrowTicks counts paints of the highlighted row; every fourth paint advances the
            // phase, so phases 0..3 each last four paints, and reaching 4 resets both counters.
            if (arrowTicks % 4 == 0) {
                arrowPhase++;
                if (arrowPhase == leftArrows.length) {
                    arrowPhase = 0;
                    arrowTicks = 0;
                }
            }
        } else {
            // 默认 — 白色
            Game2.drawText(
                    GameStrings.mainMenuItems[itemOrder[i + scrollOffset]],
                    baseX, baseY,
                    0xFFFFFF, 0x000000,
                    0x21, // Graphics.BOTTOM | HCENTER
                    g
            );
        }

        // Rows step fontHeight + 2 pixels down, for example 18 for a 16-pixel font.
        baseY += Game2.fontHeight + 2; // 行高
    }
}
}

  /**
   * The bottom corners, 60 pixels square, act as soft keys by writing keyState; x must be above 0,
   * so the leftmost column falls outside the left zone, and any other touch returns false.
   */
  public boolean onPointerPressed(final int x, final int y) {
    // 触摸左下角 → 左软键
    if (x > 0 && x < 60 && y > height - 60) {
        Game2.canvas.keyState = 32;
        return true;
    } else if (x > width - 60 && x < width && y > height - 60) {
        // 触摸右下角 → 右软键
        Game2.canvas.keyState = 64;
        return true;
    }
    return false;

}

  /**
   * Nulls the arrays update() builds, clears sprites and releases the title images; onKeyPressed
   * reads itemOrder, so it must not run again until update() has rebuilt it.
   */
  public void dispose() {
    slots = null;
    slotIndexes = null;
    itemOrder = null;
    Sprite.clearAll();
    GameResources.releaseTitleImages();
}
}

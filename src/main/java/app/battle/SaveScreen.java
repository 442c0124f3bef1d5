/*
 * Shows the option menu and handles events from its load, overwrite, volume and speed lists,
 * telling them apart by identity. Choosing a used load slot pops three screens and enters the
 * chosen stage. Choosing an overwrite slot asks before replacing a used one, then saves, reports
 * completion and pops this screen. Backing out of any of the lists pops a screen, and the volume
 * and speed lists also save the global records first.
 */
package app.battle;

import app.sprite.Component;
import app.sprite.ComponentListener;
import static app.sprite.Game2.canvas;
import app.ui.Dialogs;
import app.ui.ItemList;

import javax.microedition.lcdui.Graphics;

/**
 * Save and load menu; loadBox loads a slot and overwriteBox writes to one.
 */
public final class SaveScreen extends Component implements ComponentListener {
    ItemList menuList;
    ItemList loadBox;
    ItemList overwriteBox;
    /**
     * Maps a list position to a stored slot; -1 marks an empty slot, which cannot be loaded and
     * needs no overwrite prompt.
     */
    int[] slotIndexes;
    ItemList volumeBox;
    ItemList speedBox;

    public final void update() {
        this.menuList = new ItemList(this.x, this.y, this.width, this.height, (byte) 1);
        this.menuList.addTextItems(GameStrings.optionMenuItems);
    }

    public final void dispose() {
    }

    public final void onNext(Component sender) {
        int selectedIndex;
        if (sender == this.loadBox) {
            // getSelected returns -1 when nothing is selected, and then nothing is loaded.
            if ((selectedIndex = this.loadBox.getSelected()) != -1) {
                int actualSlot = this.slotIndexes[selectedIndex];
                if (actualSlot != -1) {
                    // Three screens are popped before enterStage, so the stage starts with those
                    // screens gone.
                    canvas.popScreen();
                    canvas.popScreen();
                    canvas.popScreen();
                    BattleScreen.instance.enterStage(selectedIndex);
                }
            }
        } else if (sender == this.overwriteBox) {
            if ((selectedIndex = this.overwriteBox.getSelected()) != -1) {
                if (this.slotIndexes[selectedIndex] != -1) {
                    int choice = Dialogs.showModal("Lưu đè lên sao?", (byte) 0, (byte) 1, Dialogs.REGION_MIDDLE);
                    // A -1 from the dialog cancels, which leaves the slot unchanged and this
                    // screen open.
                    if (choice == -1) {
                        return;
                    }
                }

                GameState.saveSlot(selectedIndex);
            }

            // This message and pop run whenever the sender is overwriteBox, whether a save
            // happened or not.
            Dialogs.showModal("Lưu hoàn tất !", (byte) 1, (byte) -1, Dialogs.REGION_MIDDLE);
            canvas.popScreen();
        }

    }

    public final void onPrevious(Component sender) {
        if (sender == this.loadBox) {
            canvas.popScreen();
        } else if (sender == this.overwriteBox) {
            canvas.popScreen();
        } else if (sender == this.volumeBox) {
            // Leaving through the volume or speed box saves global records before closing.
            GameState.saveGlobalRecords();
            canvas.popScreen();
        } else if (sender == this.speedBox) {
            GameState.saveGlobalRecords();
            canvas.popScreen();
        }

    }

    public final void onConfirm(Component sender) {
        this.onNext(sender);
    }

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

    /**
     * Keys go only to menuList.
     */
    public final void onKeyPressed(int keyCode) {
        this.menuList.onKeyPressed(keyCode);
    }

    public final void paintContent(Graphics g) {
        Component.drawFrame(this.x, this.y, this.width, this.height, g);
        this.menuList.paintContent(g);
    }
}

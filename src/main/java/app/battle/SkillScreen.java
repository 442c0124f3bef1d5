/*
 * Shows the skills of one party member at a time. Face icons across the top select the member, a
 * strip below them shows an item count, and under that come a list of skill names with upgrade
 * costs and a description panel. update lays out the list and panel and fills them for the first
 * member. onKeyPressed forwards keys to the list, refreshes the description and switches members
 * through showMember. The ComponentListener callbacks are empty, so all interaction goes through
 * the key and pointer handlers.
 */
package app.battle;

import app.menu.item.ListItem;
import app.sprite.Component;
import app.sprite.ComponentListener;
import app.sprite.Game2;
import app.ui.ItemList;
import app.ui.ScrollingText;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SkillScreen extends Component implements ComponentListener {

    
    /**
     * Index into GameState.party of the member shown; it starts at 0, matching update filling the
     * list from party[0].
     */
    int selectedIndex;
    ItemList skillList;
    ScrollingText descPanel;

    /**
     * Face icons cut from one sheet by Game2.splitImage and indexed by each member's side value.
     */
    private Image faceImages[] = Game2.splitImage(Game2.loadImage("/system_face.png"), 40, 44);

    public final void update() {
        int listY = this.y + Game2.fontHeight + this.faceImages[0].getHeight() + 2;

        // Shift binds more loosely than addition, so the height is (5 + fontHeight) * 4, e.g. 84
        // for a 16-pixel font.
        this.skillList = new ItemList(this.x, listY, this.width, 4 + Game2.fontHeight + 1 << 2, (byte) 1);
        // The description panel fills the rest of the frame below the list.
        this.descPanel = new ScrollingText(this.x, listY + this.skillList.getHeight(), this.width, this.y + this.height - listY - this.skillList.getHeight());
        int skills = 0;
        // Two passes: the first counts non-zero slots, since 0 marks an empty slot, and the second
        // fills exactly that many rows.
        for (int a = 0; a < GameState.party[0].skills.length; a++) {
            if (GameState.party[0].skills[a] != 0) {
                skills++;
            }
        }
        if (skills != 0) {
            ListItem items[] = new ListItem[skills];
            this.slotIndexes = new byte[skills];
            for (int a = 0, s = 0; a < GameState.party[0].skills.length; a++) {
                if (GameState.party[0].skills[a] != 0) {
                    // slotIndexes maps each list row back to its skill slot, e.g. skills {5, 0, 9}
                    // give rows for slots 0 and 2.
                    this.slotIndexes[s] = (byte) a;
                    Skill sk = Skill.find(GameState.party[0].skills[a]);
                    items[s] = new ListItem(sk.name, sk.upgradeCost, sk);
                    s++;
                }
            }
            this.skillList.addItems(items);

            this.descPanel.setText(items[0].target.describeShort());
        } else {
            this.descPanel.setText("");
        }
    }
    
    
    private BattleUnit currentMember;
    /**
     * Rebuilt along with the list on every member change, with one entry per list row.
     */
    byte slotIndexes[];
    private void showMember(BattleUnit g) {
        this.skillList.items.removeAllElements();

        int skills = 0;
        for (int j = 0; j < g.skills.length; j++) {
            if (g.skills[j] != 0) {
                skills++;
            }
        }

        if (skills != 0) {
            ListItem items[] = new ListItem[skills];
            this.slotIndexes = new byte[skills];

            for (int k = 0, l = 0; k < g.skills.length; k++) {
                if (g.skills[k] != 0) {
                    this.slotIndexes[l] = (byte) k;
                    Skill sk = Skill.find(g.skills[k]);
                    items[l] = new ListItem(sk.name, sk.upgradeCost, sk);
                    l++;
                }
            }

            this.skillList.addItems(items);
            // Resets the selection when the new member has fewer skills than the old selected row,
            // so the description lookup stays within items.
            if (this.skillList.getSelected() >= items.length) {
                this.skillList.reset();
            }
            this.descPanel.setText(items[this.skillList.getSelected()].target.describeShort());
        } else {
            this.descPanel.setText("");
        }
    }

    public final void onNext(Component component) {
      
        

    }

    public final void onPrevious(Component component) {
    }

    public final void onConfirm(Component component) {
    }

    public final void dispose() {
    }

    // touches in the bottom-left and bottom-right corners act as soft keys
    public final boolean onPointerPressed(final int n, final int n2) {
        // Same 60-pixel corner zones as in ItemScreen.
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
        // Throttled keys are dropped before any handling.
        if (throttleKey(keyCode)) {
            return;
        }
        // The list sees every key, including 4 and 8, before the member switch below.
        this.skillList.onKeyPressed(keyCode);
        // After codes 1 and 2, the description is read again from the list's current selection.
        if (keyCode == 1 || keyCode == 2) {
            if (this.skillList.items.size() > 0) {
                final Skill s = ((ListItem) this.skillList.getSelectedItem()).target;
                this.descPanel.setText(s.describeShort());
            }
        } else if (keyCode == 4) {
            // Member switching stops at both ends of the party instead of wrapping.
            if (this.selectedIndex > 0) {
                this.selectedIndex--;
                this.currentMember = GameState.party[this.selectedIndex];
                this.showMember(this.currentMember);
            }
            return;
        } else if (keyCode == 8) {
            if (this.selectedIndex < GameState.partyCount - 1) {
                ++this.selectedIndex;
                this.currentMember = GameState.party[this.selectedIndex];
                this.showMember(this.currentMember);
            }
            return;
        }
    }

    public final void paintContent(Graphics g) {

        Component.drawFrame(this.x, this.y, this.width, this.height, g);

        for (int i = 0; i < GameState.partyCount; ++i) {
            // Faces run left to right from an inset of 5, each step being one face width plus 2
            // pixels.
            int ix = this.x + (3 + 2) + i * (2 + this.faceImages[GameState.party[i].side].getWidth());
            int iy = this.y + (3 + 1);

            if (this.selectedIndex == i) {
                // The selected member's face gets a filled rectangle drawn behind it before the
                // face itself.
                g.setColor(0xE3D1B3);
                g.fillRect(ix, iy, this.faceImages[GameState.party[i].side].getWidth(), this.faceImages[GameState.party[i].side].getHeight());
            }
            g.drawImage(this.faceImages[GameState.party[i].side], ix, iy, Graphics.TOP | Graphics.LEFT);
        }

        // The strip sits just under the faces and is one font height tall, with the count from
        // itemCounts[200] on the left and a right-aligned label.
        int ty = this.y + (3 + 1) + this.faceImages[0].getHeight();
        g.setColor(0x323455);
        g.fillRect(this.x, ty, this.width, Game2.fontHeight);

        g.setColor(0xFFFFFF);

        g.drawString("Ma th\u1EA1ch:" + GameState.itemCounts[200], this.x, ty, Graphics.TOP | Graphics.LEFT);
        g.drawString("Thăng cấp cần ma thạch", this.x + this.width, ty, Graphics.TOP | Graphics.RIGHT);

        this.skillList.paintContent(g);
        this.descPanel.paintContent(g);
    }
}

/*
 * Drives the owner's quest list: keys 1 and 2 move its selection when throttleKey lets them
 * through, and the matching entry of questDetails then goes into descriptionLabel. Painting draws
 * the list and the label only when the list has items.
 */
package app.battle;

import app.sprite.Component;
import app.ui.ItemList;

import javax.microedition.lcdui.Graphics;

final class SkillPanel extends Component {
    private final MainMenuScreen owner;

    SkillPanel(MainMenuScreen menu) {
        this.owner = menu;
    }

    @Override
    public final void update() {
    }

    @Override
    public final void dispose() {
    }

    @Override
    public final boolean onPointerPressed(int pointerX, int pointerY) {
        return false;
    }

    public final void onKeyPressed(int keyCode) {
        if (throttleKey(keyCode)) {
            return;
        }
        if (keyCode == 1) {
            this.owner.questList.onKeyPressed(keyCode);
            // The guard skips the lookup when questDetails is empty; questDetails is indexed by
            // the list's selection, so both must keep the same order.
            if (this.owner.questDetails.length > 0) {
                this.owner.descriptionLabel.setText(this.owner.questDetails[this.owner.questList.getSelected()]);
            }
        } else if (keyCode == 2) {
            this.owner.questList.onKeyPressed(keyCode);
            if (this.owner.questDetails.length > 0) {
                this.owner.descriptionLabel.setText(this.owner.questDetails[this.owner.questList.getSelected()]);
            }
        }
    }

    @Override
    public final void paintContent(Graphics g) {
        ItemList list = this.owner.questList;
        if (list.items.size() > 0) {
            this.owner.questList.paintContent(g);
            this.owner.descriptionLabel.paintContent(g);
        }
    }
}

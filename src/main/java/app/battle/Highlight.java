/*
 * A role-7 unit that sits still on one tile and holds an ItemData. Each instance takes its side
 * from a static counter starting at 128, so the sides run 128, 129, and so on. Facing changes and
 * input are ignored. draw paints the groove image at the unit's scroll-adjusted position, then
 * draws the tail unit if one is linked.
 */
package app.battle;

import javax.microedition.lcdui.Graphics;

/**
 * Marks an item lying on a tile. Picking it up from the tile in front adds groundItem to the
 * inventory.
 */
public final class Highlight extends BattleUnit
{
    private static int nextId = 128;
    private byte equipSlot;
    ItemData groundItem;
    private int pulseFrame;

    public Highlight(int tileX, int tileY, ItemData groundItem) {
        this.role = 7;
        this.onTileChange(tileX, tileY);
        this.groundItem = groundItem;
        this.equipSlot = groundItem.getEquipSlot();
        this.side = nextId++;
    }

    public final void setFacing(int direction) {
    }

    public final void onTileChange(int newTileX, int newTileY) {
        this.tileX = newTileX;
        this.tileY = newTileY;
        // The +4 insets the image from the tile's top-left corner; with 16-pixel tiles, tile (2,
        // 3) gives pixel (36, 52).
        this.pixelX = newTileX * GameState.tileWidth + 4;
        this.pixelY = newTileY * GameState.tileHeight + 4;
    }

    public final void onStatus(int inputKeyCode) {
    }

    public final void draw(Graphics graphics) {
        int offsetX = this.pixelX - GameState.scrollX;
        int offsetY = this.pixelY - GameState.scrollY;
        graphics.drawImage(GameResources.grooveImage, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
        this.pulseFrame++;
        if (this.pulseFrame > 16) {
            this.pulseFrame = 0;
        }
        if (this.tail != null) {
            this.tail.draw(graphics);
        }
    }
}

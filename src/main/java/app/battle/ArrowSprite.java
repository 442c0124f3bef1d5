/*
 * Draws a stationary arrow marker on the battle map at the centre of one tile, rotated to one of
 * four directions and nudged two pixels along that direction for part of a repeating frame cycle.
 * The constructor fixes side, tile and direction, onTileChange turns the tile into the pixel
 * centre that draw offsets by the current scroll, and any tail unit is drawn after the arrow.
 */
package app.battle;

import app.sprite.Component;

import javax.microedition.lcdui.Graphics;

public final class ArrowSprite extends BattleUnit {

    private byte dir;
    /**
     * Frame counter for the nudge: draw raises it on each call, counts 1 to 4 draw at rest, 5 to 9
     * draw offset, and at 9 it resets to 0, giving a nine-frame cycle.
     */
    private int count;
    public ArrowSprite(final byte side, final byte mapCol, final byte mapRow, final byte dir) {
        this.role = 8;
        this.side = side;
        this.onTileChange(mapCol, mapRow);
        this.dir = dir;        
    }

    /**
     * Does nothing, so the arrow's direction comes only from the dir given to the constructor.
     */
    public final void setFacing(final int n) {
    }

    public final void onTileChange(final int a, final int b) {
        this.tileX = a;
        this.tileY = b;
        // Centres the sprite in its tile, e.g. column 3 with 16-pixel tiles and an 8-pixel half
        // width gives pixelX 56.
        this.pixelX = a * GameState.tileWidth + GameState.halfTileWidth;
        this.pixelY = b * GameState.tileHeight + GameState.halfTileHeight;
    }

    public final void onStatus(final int n) {
    }

    public final void draw(final Graphics graphics) {
        final int mx = this.pixelX - GameState.scrollX;
        final int my = this.pixelY - GameState.scrollY;
       
        // the arrow bobs by 2 pixels toward its direction every few frames
        if(dir==0) {
        	// dir 0 rotates by 90 and nudges up, 1 rotates by 270 and nudges down, 2 draws
        	// unrotated and nudges left, and any other value rotates by 180 and nudges right.
        	if(++this.count>4) {
        		if(this.count>8) {this.count=0;}
	        	Component.drawImageRotated90(GameResources.arrowImage, mx, my-2, GameResources.arrowWidth, GameResources.arrowHeight, 3, graphics);
	        } else {
	        	Component.drawImageRotated90(GameResources.arrowImage, mx, my, GameResources.arrowWidth, GameResources.arrowHeight, 3, graphics);
	        }
        } else if(dir==1) {
        	if(++this.count>4) {
        		if(this.count>8) {this.count=0;}
	        	Component.drawImageRotated270(GameResources.arrowImage, mx, my+2, GameResources.arrowWidth, GameResources.arrowHeight, 3, graphics);
	        } else {
	        	Component.drawImageRotated270(GameResources.arrowImage, mx, my, GameResources.arrowWidth, GameResources.arrowHeight, 3, graphics);
	        }
        } else if(dir==2) {
        	if(++this.count>4) {
        		if(this.count>8) {this.count=0;}
	        	graphics.drawImage(GameResources.arrowImage, mx-2, my, Graphics.HCENTER | Graphics.VCENTER);
	        } else {
	        	graphics.drawImage(GameResources.arrowImage, mx, my, Graphics.HCENTER | Graphics.VCENTER);
	        }
        } else {
        	if(++this.count>4) {
        		if(this.count>8) {this.count=0;}
	        	Component.drawImageRotated180(GameResources.arrowImage, mx+2, my, GameResources.arrowWidth, GameResources.arrowHeight, 3, graphics);
	        } else {
	        	Component.drawImageRotated180(GameResources.arrowImage, mx, my, GameResources.arrowWidth, GameResources.arrowHeight, 3, graphics);
	        }
        }
       
        // The tail is drawn after the arrow, so it appears on top of it.
        if (this.tail != null) {
            this.tail.draw(graphics);
        }
    }
}

/*
 * Loads, holds and releases the battle's shared images and map data as static state that other
 * battle classes read. loadMap parses a map resource into GameState dimensions, tile grids and
 * animation tables, fills mapTiles from tile-pack images plus two box tiles, then drops tiles that
 * no cell uses; releaseMap clears those arrays again. Title and interface images have their own
 * load and release pairs, and loadUiImages also sets the arrow and digit sizes that drawing code
 * reads.
 */
package app.battle;

import app.sprite.Game2;
import app.sprite.Log;
import app.util.StringUtil;

import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class GameResources {

    /**
     * Stores all tiles from standard map images.
     */
    static Image mapTiles[];

    /**
     * One frame array per tile animation, holding references copied from mapTiles, so the frames
     * stay reachable after markUsedTiles nulls unused mapTiles entries.
     */
    static Image animationFrames[][];

    /**
     * Set back to null once loadMap has finished reading the tile grid.
     */
    static DataInputStream dataStream;

    
    
    /**
     * Loads tile information of a battle map.
     */
    static void loadMap(final int n) {
        try {
            Log.info("Start Load Map:" + n);
            dataStream = new DataInputStream("".getClass().getResourceAsStream("/map/" + n + ".m"));
            // The BattleScreen thread is started before parsing begins, so it runs alongside the
            // rest of this method.
            new Thread(BattleScreen.instance).start();
            dataStream.readByte();
            // The header stores each dimension minus one, so a byte of 19 gives 20 columns; the
            // first, fourth and fifth header bytes are read and discarded.
            GameState.mapCols = StringUtil.toUnsigned(dataStream.readByte()) + 1;
            GameState.mapRows = StringUtil.toUnsigned(dataStream.readByte()) + 1;
            dataStream.readByte();
            dataStream.readByte();
            int tilePackCount = StringUtil.toUnsigned(dataStream.readByte());
            int tileCount = StringUtil.toUnsigned(dataStream.readByte());
            int index = 0;
            // two extra slots for the box tiles
            mapTiles = new Image[tileCount + 2];

            for (int i = 0; i < tilePackCount; i++) {
                int rows = StringUtil.toUnsigned(dataStream.readByte());
                int cols = StringUtil.toUnsigned(dataStream.readByte());
                String s = dataStream.readUTF();
                
                // Each pack names a PNG under /map/ that is cut into a grid of tiles from its rows
                // and cols values.
                Image[] images = Game2.splitImage(Game2.loadImage("/map/" + s + ".png"), rows, cols);
                // Tiles from each pack are laid end to end; the pack tiles together must not
                // exceed tileCount or the copy overflows.
                System.arraycopy(images, 0, mapTiles, index, images.length);
                index += images.length;
            }

            // Read as a signed byte, so values of 128 and above are negative and leave both
            // animation tables untouched.
            byte animCount = dataStream.readByte();
            
            if (animCount > 0) {
                animationFrames = new Image[animCount][];
                GameState.tileAnimFrames = new byte[animCount][3];
                
                for (int j = 0; j < animCount; j++) {
                    int animIdx = dataStream.readByte();
                    byte frames = dataStream.readByte();
               
                    // Each tileAnimFrames entry holds a frame cursor starting at 0, the frame
                    // count and the first tile index; frames come from consecutive mapTiles slots,
                    // e.g. start 10 with 3 frames uses tiles 10, 11 and 12.
                    GameState.tileAnimFrames[j][0] = (byte) 0;
                    GameState.tileAnimFrames[j][1] = frames;
                    GameState.tileAnimFrames[j][2] = (byte) animIdx;
                    
                    animationFrames[j] = new Image[frames];
                    
                    for (int k = 0; k < frames; k++) {
                        animationFrames[j][k] = mapTiles[animIdx + k];
                    }
                }
            }
            
            Thread.sleep(200);
            GameState.mapTiles = new byte[GameState.mapRows][GameState.mapCols];
            GameState.mapTileSources = new byte[GameState.mapRows][GameState.mapCols];
            
            // Rows are interleaved in the stream: each row's tile bytes are followed by that row's
            // source bytes, so both grids must be read in this alternating order.
            for (int row = 0; row < GameState.mapRows; ++row) {
               
            	dataStream.readFully(GameState.mapTiles[row]);
            	dataStream.readFully(GameState.mapTileSources[row]);
            
            }
            Thread.sleep(200);
            dataStream.close();
            dataStream = null;
            System.gc();
            
            Image box0 = Game2.loadImage("/map/box0.png");   
            Image box1 = Game2.loadImage("/map/box1.png"); 
            
            // The box tiles fill the two slots reserved after the pack tiles.
            mapTiles[mapTiles.length-2] = box0;
            mapTiles[mapTiles.length-1] = box1;
            
            // The chest tile codes are the box slot indexes with the high bit set, e.g. 40 pack
            // tiles give an array length of 42, so the closed chest is 40 | 0x80, and masking with
            // 0x7F gets back 40.
            GameState.closedChestTile = (byte) ((mapTiles.length-2) | 0x80);
            GameState.openedChestTile = (byte) ((mapTiles.length-1) | 0x80);
      
            
            Log.info("Map Data Load Succeful!");
            
            // Runs only after the grid is loaded, because it counts references in
            // GameState.mapTiles.
            markUsedTiles();
            
        } catch (Exception e) {
            // Any failure is logged and swallowed, leaving whatever state had been set before it.
            Log.exception(e);
        }
    }
    
    /**
     * Drops tiles the loaded map never references, keeping the two box tiles.
     */
    private static void markUsedTiles() {
    	short tiles[]= new short[mapTiles.length];
    	int row, col;
    	byte tileIdx;
    	for(row=0; row<GameState.mapRows; row++) {
    		for(col=0; col<GameState.mapCols; col++) {
    			tileIdx = GameState.mapTiles[row][col];
    			// Only the low seven bits name the tile, so the high bit is stripped before
    			// counting; a value of 0x7F is skipped and never counts as a reference.
    			tileIdx = (byte) (tileIdx & 0x7F);
    			if(tileIdx!=0x7F) {
    				tiles[tileIdx]++;
    			}
    		}
    	}
    	
    	// The last two slots hold the box tiles and are kept even when no cell uses them.
    	for(row=0; row<(mapTiles.length-2); row++) {
    		if(tiles[row]==0) {
    			mapTiles[row] = null;
    		}
    	}
    	System.gc();
    }

    static void releaseMap() {
        mapTiles = null;
        
        animationFrames = null;
        System.gc();
    }
    
    private static final String[] titleNames = { "title" };
    
    static Image[] titleImages;

    /**
     * Loads one image per entry in titleNames from /title/<name>.png, keeping the same order.
     */
    static void loadTitleImages() {
        titleImages = new Image[titleNames.length];
        for (int i = 0; i < titleNames.length; i++) {
            titleImages[i] = Game2.loadImage("/title/" + titleNames[i] + ".png");
        }
    }

    static void releaseTitleImages() {
        titleImages = null;
        System.gc();
        Log.info("Title Resource Destroy!");
    }
    /*============USER INTERFACE IMAGES=================*/
    static Image missImage;
    static Image uplevelImage;
    static Image num0Image;
    static Image num3Image;
    static Image num4Image;
    static int digitWidth;
    static int digitHeight;
    private static boolean uiLoaded = false;

    static void loadUiImages() {
        // The uiLoaded guard makes repeated calls reuse the loaded images; releaseUiImages clears
        // the flag, so the next call loads them again.
        if (uiLoaded) {
            return;
        }
        uplevelImage = Game2.loadImage("/ui/uplevel.png");
        missImage = Game2.loadImage("/ui/miss.png");
        num0Image = Game2.loadImage("/ui/num0.png");
        num3Image = Game2.loadImage("/num3.png");
        num4Image = Game2.loadImage("/num4.png");
       
        grooveImage = Game2.loadImage("/ui/groove.png");
        arrowImage = Game2.loadImage("/ui/jumpMapArrow.png");
        arrowWidth = arrowImage.getWidth();
        arrowHeight = arrowImage.getHeight();
        // The digit strip holds 11 equal glyphs, so each is one eleventh of the image width.
        digitWidth = num0Image.getWidth() / 11;
        digitHeight = num0Image.getHeight();
       
        // These digit sizes are fixed values, not measured from the images.
        num3DigitWidth = 13;
        num3DigitHeight = 13;
        num4DigitWidth = 13;
        num4DigitHeight = 13;
       
        uiLoaded = true;
    }

    static void releaseUiImages() {
        uplevelImage = null;
        missImage = null;
        num0Image = null;
        uiLoaded = false;
    }
    
    
    static int num3DigitWidth;
    static int num3DigitHeight;
    static int num4DigitWidth;
    static int num4DigitHeight;
    
    static Image arrowImage;
    // marks an item lying on the map (Highlight)
    static Image grooveImage;
    static int arrowWidth;
    static int arrowHeight;
}

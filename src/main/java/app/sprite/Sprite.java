/*
 * Loads animated sprites from "/sprite/<name>.dat" resources, keeps them in static caches and
 * draws them frame by frame. readSprites reads image references, each backed by a ".frg" resource
 * holding a clip table and an encoded image. It then reads a frame table of bounds and parts, and
 * finally named sprites given as sequences of frame ids. Sprites from one file share images, clip
 * tables and frame arrays. copy shares everything, while deepCopy duplicates bounds so that flip
 * can mirror them for paintFrame without touching the cached original.
 */
package app.sprite;

import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite {
	/**
	 * Names of .dat files already read into spriteCache; only load with a null target marks them.
	 */
	private static Hashtable loadedPaths = new Hashtable();
	private static Hashtable spriteCache = new Hashtable();
	/**
	 * Image and clip table for each fragment name. They are stored only when sprites go to
	 * spriteCache, but every read consults them.
	 */
	private static Hashtable imageCache = new Hashtable();
	private static Hashtable frameDataCache = new Hashtable();
	public Image[] images;
	private byte[][] clipTables;
	private byte[][] frames;
	private byte[][] bounds;
	private int transform = 0;
	public byte frame;
	public byte frameCount;

	Sprite() {
	}

	private Sprite(byte frameCount) {
		this.frameCount = frameCount;
		this.frames = new byte[frameCount][];
		this.bounds = new byte[frameCount][];
	}

	/**
	 * Shallow copy with its own frame counter starting at 0; every array stays shared with source.
	 */
	public static Sprite copy(Sprite source) {
		if(source == null) {
			return null;
		} else {
			Sprite result = new Sprite();
			result.images = source.images;
			result.clipTables = source.clipTables;
			result.frames = source.frames;
			result.bounds = source.bounds;
			result.frameCount = source.frameCount;
			result.transform = source.transform;
			return result;
		}
	}

	/**
	 * Duplicates each bounds row so flip changes only the copy; transform is not copied and starts
	 * at 0.
	 */
	private static Sprite deepCopy(Sprite source) {
		if(source == null) {
			return null;
		} else {
			Sprite result = new Sprite();
			result.images = source.images;
			result.clipTables = source.clipTables;
			result.frames = source.frames;
			result.bounds = new byte[source.bounds.length][];

			for(int index = 0; index < result.bounds.length; ++index) {
				result.bounds[index] = new byte[source.bounds[index].length];
				System.arraycopy(source.bounds[index], 0, result.bounds[index], 0, source.bounds[index].length);
			}

			result.frameCount = source.frameCount;
			return result;
		}
	}

	public static Sprite getSprite(String name, boolean makeCopy) {
		Sprite sprite = (Sprite)spriteCache.get(name);
		return makeCopy?copy(sprite):sprite;
	}

	/**
	 * Returns the cached sprite itself when present, otherwise a mirrored deep copy of source that
	 * is not cached.
	 */
	public static Sprite getOrTransform(String name, Sprite source, int mode, boolean cacheResult, boolean makeCopy) {
		Sprite result;
		if((result = (Sprite)spriteCache.get(name)) == null) {
			result = deepCopy(source);
			result.flip(2);
		}

		return result;
	}

	/**
	 * On a miss, the mirrored copy is stored and that same instance returned, so the caller's
	 * frame changes show in the cache. Later calls get shallow copies.
	 */
	public static Sprite getOrCreate(String name, Sprite source, int mode, boolean makeCopy) {
		Sprite cached;
		Sprite result;
		if((cached = (Sprite)spriteCache.get(name)) != null) {
			result = copy(cached);
		} else {
			result = deepCopy(source);
			result.flip(2);
			spriteCache.put(name, result);
		}

		return result;
	}

	/**
	 * Reads into a fresh table, so nothing is stored in the shared caches. readSprites catches its
	 * own errors, so a failed read returns whatever sprites were stored before the failure.
	 */
	public static Hashtable loadFrames(String name) {
		try {
			Hashtable table = new Hashtable();
			readSprites(new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/sprite/").append(name).append(".dat").toString())), table);
			return table;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Returns the spriteCache entry whose key equals the file name, or null when there is none.
	 */
	public static Sprite load(String name, Hashtable target, boolean makeCopy) {
		try {
			if(loadedPaths.containsKey(name)) {
				return getSprite(name, makeCopy);
			} else {
				readSprites(new DataInputStream(loadedPaths.getClass().getResourceAsStream(new StringBuffer().append("/sprite/").append(name).append(".dat").toString())), target);
				if(target == null) {
					loadedPaths.put(name, "");
				}

				return getSprite(name, makeCopy);
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static void clearAll() {
		loadedPaths.clear();
		imageCache.clear();
		frameDataCache.clear();
		Enumeration sprites = spriteCache.elements();

		while(sprites.hasMoreElements()) {
			Sprite sprite = (Sprite)sprites.nextElement();
			sprite.bounds = null;
			sprite.clipTables = null;
			sprite.images = null;
			sprite.frames = null;
		}

		spriteCache.clear();
		System.gc();
	}

	/**
	 * Wraps to 0 on reaching frameCount. advanceFrame does not wrap, so callers must keep frame in
	 * range before painting.
	 */
	public final void nextFrame() {
		++this.frame;
		this.frame = this.frame == this.frameCount?0:this.frame;
	}

	public final void advanceFrame() {
		++this.frame;
	}

	public final int getLeft(int frameIndex) {
		return this.bounds[frameIndex][0];
	}

	public final int getRight(int frameIndex) {
		return this.bounds[frameIndex][1];
	}

	public final int getTop(int frameIndex) {
		return this.bounds[frameIndex][2];
	}

	public final int getBottom(int frameIndex) {
		return this.bounds[frameIndex][3];
	}

	/**
	 * The subtraction binds before the shift: left -10 and right 20 give -30 >> 1 = -15, so the
	 * result is 15.
	 */
	public final int getHalfWidth(int frameIndex) {
		return Math.abs(this.getLeft(frameIndex) - this.getRight(frameIndex) >> 1);
	}

	public final int getHalfHeight(int frameIndex) {
		return Math.abs(this.getTop(frameIndex) - this.getBottom(frameIndex) >> 1);
	}

	/**
	 * Example: bounds left -10 and right 20 become left -20 and right 10. It is only called on
	 * deep copies, because readSprites shares bounds rows between steps and sprites.
	 */
	private void flip(int mode) {
		if(mode == 2) {
			int index = 0;

			while(true) {
				if(index >= this.bounds.length) {
					break;
				}

				// mirror the horizontal bounds around the origin
				byte left = this.bounds[index][0];
				byte right = this.bounds[index][1];
				this.bounds[index][0] = (byte)(-right);
				this.bounds[index][1] = (byte)(-left);
				++index;
			}
		}

		this.transform = 2;
	}

	public static Sprite mirrorCopy(Sprite source, int mode) {
		Sprite result = deepCopy(source);
		result.flip(2);
		return result;
	}

	public final void paint(int x, int y, Graphics graphics) {
		this.paintFrame(this.frame, x, y, graphics);
	}

	public final void paintFrame(int frameIndex, int x, int y, Graphics graphics) {
		// each part is 5 bytes: image index, clip index, x offset, y offset, transform
		byte[] parts = this.frames[frameIndex];
		int partCount = parts.length / 5;
		int pos = 0;

		for(int part = 0; part < partCount; ++part) {
			byte imageIndex = parts[pos++];
			byte clipIndex = parts[pos++];
			int offset = 0;
			// Example: clipIndex 3 gives offset 12, so clip table bytes 12 to 15 are read,
			// unsigned, as height, width, x and y. A negative clipIndex wraps to an offset near
			// 65536, e.g. -1 gives 65532.
			short clipOffset = (short)(clipIndex << 2);
			int lowByte = (byte)clipOffset;
			int highByte = (byte)(clipOffset >> 8);
			byte offsetX = parts[pos++];
			byte offsetY = parts[pos++];
			byte partTransform = parts[pos++];
			offset = lowByte & 255;
			offset |= (highByte & 255) << 8;
			int clipHeight = toUnsigned(this.clipTables[imageIndex][offset++]);
			int clipWidth = toUnsigned(this.clipTables[imageIndex][offset++]);
			int clipX = toUnsigned(this.clipTables[imageIndex][offset++]);
			int clipY = toUnsigned(this.clipTables[imageIndex][offset]);
			byte drawTransform = partTransform;
			if(this.transform == 2) {
				// mirrored sprite: swap the part's transform and place it on the other side
				int mirroredTransform = 0;
				int drawY = offsetY + y;
				int drawX;
				if(drawTransform == 2) {
					mirroredTransform = 0;
					// Example: offsetX 5 and width 10 at x 100 span 105 to 115 unmirrored and 85
					// to 95 mirrored.
					drawX = -(offsetX + clipWidth) + x;
				} else if(drawTransform == 1) {
					mirroredTransform = 3;
					drawX = -(offsetX + clipWidth) + x;
				} else if(drawTransform == 5) {
					mirroredTransform = 4;
					drawX = -(offsetX + clipHeight) + x;
				} else if(drawTransform == 3) {
					mirroredTransform = 1;
					drawX = -(offsetX + clipWidth) + x;
				} else if(drawTransform == 6) {
					mirroredTransform = 7;
					drawX = -(offsetX + clipHeight) + x;
				} else if(drawTransform == 4) {
					mirroredTransform = 5;
					drawX = -(offsetX + clipHeight) + x;
				} else if(drawTransform == 7) {
					mirroredTransform = 6;
					drawX = -(offsetX + clipHeight) + x;
				} else {
					mirroredTransform = this.transform;
					drawX = -(offsetX + clipWidth) + x;
				}

				// The anchor is TOP|LEFT, so drawX is the left edge after mirroring.
				graphics.drawRegion(this.images[imageIndex], clipX, clipY, clipWidth, clipHeight, mirroredTransform, drawX, drawY, Graphics.TOP | Graphics.LEFT);
			} else {
				graphics.drawRegion(this.images[imageIndex], clipX, clipY, clipWidth, clipHeight, drawTransform, offsetX + x, offsetY + y, Graphics.TOP | Graphics.LEFT);
			}
		}

	}

	/**
	 * Maps a signed byte to 0..255, e.g. -1 becomes 255.
	 */
	private static int toUnsigned(int value) {
		return value < 0?value + 256:value;
	}

	/**
	 * The stream starts with an image count, then a slot byte and a fragment name for each image.
	 * Slots, and the frame ids below, index arrays sized by the count read before them, so each
	 * must be lower than that count.
	 */
	private static void readSprites(DataInputStream stream, Hashtable target) {
		try {
			byte imageCount = stream.readByte();
			Image[] images = new Image[imageCount];
			byte[][] clipData = new byte[imageCount][];

			int index;
			for(index = 0; index < imageCount; ++index) {
				byte slot = stream.readByte();
				String name = stream.readUTF();
				DataInputStream fragmentStream;
				if(frameDataCache.containsKey(name)) {
					clipData[slot] = (byte[])frameDataCache.get(name);
					images[slot] = (Image)imageCache.get(name);
				} else {
					fragmentStream = new DataInputStream(stream.getClass().getResourceAsStream(new StringBuffer().append("/sprite/").append(name).append(".frg").toString()));
					// A fragment starts with its clip entry count, and each entry is 4 bytes.
					// Everything the stream reports as available after the entries is taken as the
					// encoded image.
					clipData[slot] = new byte[fragmentStream.readByte() << 2];
					fragmentStream.read(clipData[slot]);
					byte[] imageBytes = new byte[fragmentStream.available()];
					fragmentStream.read(imageBytes);
					fragmentStream.close();
					images[slot] = Image.createImage(imageBytes, 0, imageBytes.length);
					if(target == null) {
						frameDataCache.put(name, clipData[slot]);
						if(images[slot] != null) {
							imageCache.put(name, images[slot]);
						}
					}
				}
			}

			// Each frame record is an unsigned id, then left, right, top and bottom bytes, an
			// unsigned part count, and 5 bytes per part.
			int frameTotal = toUnsigned(stream.readByte());
			byte[][] frameParts = new byte[frameTotal][];
			byte[][] frameBounds = new byte[frameTotal][4];
			int frameId = 0;

			int partCount;
			for(int frameNumber = 0; frameNumber < frameTotal; ++frameNumber) {
				frameId = toUnsigned(stream.readByte());
				frameBounds[frameId][0] = stream.readByte();
				frameBounds[frameId][1] = stream.readByte();
				frameBounds[frameId][2] = stream.readByte();
				frameBounds[frameId][3] = stream.readByte();
				partCount = toUnsigned(stream.readByte());
				frameParts[frameId] = new byte[partCount * 5];
				int pos = 0;

				for(int part = 0; part < partCount; ++part) {
					frameParts[frameId][pos++] = stream.readByte();
					frameParts[frameId][pos++] = stream.readByte();
					frameParts[frameId][pos++] = stream.readByte();
					frameParts[frameId][pos++] = stream.readByte();
					frameParts[frameId][pos++] = stream.readByte();
				}
			}

			// Named sprites list frame ids. Steps reuse the frame arrays and bounds rows, so
			// mirroring must go through deepCopy.
			byte spriteCount = stream.readByte();
			for(int spriteNumber = 0; spriteNumber < spriteCount; ++spriteNumber) {
				String spriteName = stream.readUTF();
				byte sequenceLength = stream.readByte();
				Sprite sprite = new Sprite(sequenceLength);
				sprite.images = images;
				sprite.clipTables = clipData;

				for(int step = 0; step < sequenceLength; ++step) {
					frameId = toUnsigned(stream.readByte());
					sprite.frames[step] = frameParts[frameId];
					sprite.bounds[step] = frameBounds[frameId];
				}

				if(target == null) {
					spriteCache.put(spriteName, sprite);
				} else {
					target.put(spriteName, sprite);
				}
			}

			stream.close();
			System.gc();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}

/*
 * Builds a boss actor's frame set and runs its per-tick state machine. The constructor either
 * borrows the sprite map and a copy of the frame array from an actor that already uses the same
 * sprite set, or loads the set by id into fixed direction slots. It then places the actor on its
 * start tile. onStatus drives the idle, stepping, intro-animation and attack states. startAttack
 * and endAttack save and restore the state and facing around an attack, so each startAttack must
 * be followed by endAttack before the next one, or the saved state is lost.
 */
package app.battle;

import app.sprite.Game2;
import app.sprite.Sprite;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class Boss extends BattleUnit
{

	public Boss( int roleIndex, int dataIndex, int weight, byte startX, byte startY, byte direction, byte speed,
			String name )
	{
		// The (byte) 1 passed up is the unit's kind code. spriteSet is read below without being
		// assigned here, so the superclass has to set it from these indexes.
		super(roleIndex, dataIndex, (byte) 1, name);
		this.tier = weight;
		// A data index of -1 makes an invisible boss with no frames, but it still gets a tile
		// position below.
		if (dataIndex == -1)
			this.visible = false;
		else
		{
			int spriteId;
			// A negative sprite set uses the frames of its absolute value. For example -13 shares
			// or loads set 13, and the check below then swaps one image slot.
			if ((spriteId = this.spriteSet) < 0)
				spriteId = -spriteId;
			BattleUnit sharedActor;
			if ((sharedActor = GameState.findActorByType(spriteId)) != null)
			{
				// The sprite map is shared, but the frame array is copied. This lets
				// replaceFrameImage replace slots without changing the other actor's array.
				this.spriteMap = sharedActor.spriteMap;
				this.frames = new Sprite[sharedActor.frames.length];
				System.arraycopy(sharedActor.frames, 0, this.frames, 0, sharedActor.frames.length);
				if (this.spriteSet == -13)
					replaceFrameImage(2);
				else if (this.spriteSet == -113)
					replaceFrameImage(1);
			}
			else if ((spriteId == 1) || (spriteId == 2) || (spriteId == 3) || (spriteId == 4))
			{
				Hashtable loaded = new Hashtable();
				Sprite.load("r" + spriteId, loaded, false);
				// There are 17 slots, but only 0–2 and 4–6 are loaded. Slots 3 and 7 are mirror
				// copies of 2 and 6, and every other slot stays null.
				this.frames = new Sprite[17];
				this.frames[0] = ((Sprite) loaded.get("r" + spriteId + "_" + 0));
				this.frames[1] = ((Sprite) loaded.get("r" + spriteId + "_" + 1));
				this.frames[2] = ((Sprite) loaded.get("r" + spriteId + "_" + 2));
				this.frames[3] = Sprite.mirrorCopy(this.frames[2], 2);
				this.frames[4] = ((Sprite) loaded.get("r" + spriteId + "_" + 4));
				this.frames[5] = ((Sprite) loaded.get("r" + spriteId + "_" + 5));
				this.frames[6] = ((Sprite) loaded.get("r" + spriteId + "_" + 6));
				this.frames[7] = Sprite.mirrorCopy(this.frames[6], 2);
				this.spriteMap = new Hashtable();
				// Only set 3 registers frames 0 and 13 in the sprite map.
				if (spriteId == 3)
				{
					this.spriteMap.put("r" + spriteId + "_0", this.frames[0]);
					this.frames[13] = ((Sprite) loaded.get("r" + spriteId + "_" + 13));
					this.spriteMap.put("r" + spriteId + "_13", this.frames[13]);
				}
				loaded.clear();
			}
			else if ((spriteId == 52) || (spriteId == 53) || (spriteId == 55) || (spriteId == 121))
			{
				Hashtable loaded = new Hashtable();
				Sprite.load("r" + spriteId, loaded, false);
				// These sets hold only one or two frames, so setFacing with a direction of 2 or
				// more would index past the end.
				this.frames = new Sprite[2];
				this.frames[0] = ((Sprite) loaded.get("r" + spriteId + "_" + 0));
				if ((spriteId == 53) || (spriteId == 55))
					this.frames[1] = ((Sprite) loaded.get("r" + spriteId + "_" + 1));
				loaded.clear();
			}
			else if ((spriteId == 33) || (spriteId == 20))
			{
				Hashtable loaded = new Hashtable();
				Sprite.load("r" + spriteId, loaded, false);
				this.frames = new Sprite[17];
				this.frames[0] = ((Sprite) loaded.get("r" + spriteId + "_" + 0));
				this.frames[1] = ((Sprite) loaded.get("r" + spriteId + "_" + 1));
				this.frames[2] = ((Sprite) loaded.get("r" + spriteId + "_" + 2));
				this.frames[3] = Sprite.mirrorCopy(this.frames[2], 2);
				loaded.clear();
			}
			else if ((spriteId == 25) || (spriteId == 26) || (spriteId == 27) || (spriteId == 21) || (spriteId == 22)
					|| (spriteId == 23) || (spriteId == 24) || (spriteId == 32) || (spriteId == 77) || (spriteId == 29)
					|| (spriteId == 30) || (spriteId == 31))
			{
				Hashtable loaded = new Hashtable();
				Sprite.load("r" + spriteId, loaded, false);
				this.frames = new Sprite[17];
				this.frames[0] = ((Sprite) loaded.get("r" + spriteId + "_" + 0));
				this.frames[1] = ((Sprite) loaded.get("r" + spriteId + "_" + 1));
				this.frames[2] = ((Sprite) loaded.get("r" + spriteId + "_" + 2));
				this.frames[3] = Sprite.mirrorCopy(this.frames[2], 2);
				this.frames[4] = ((Sprite) loaded.get("r" + spriteId + "_" + 4));
				this.frames[5] = ((Sprite) loaded.get("r" + spriteId + "_" + 5));
				this.frames[6] = ((Sprite) loaded.get("r" + spriteId + "_" + 6));
				this.frames[7] = Sprite.mirrorCopy(this.frames[6], 2);
				// Only set 21 gets a sprite map here. For the other sets in this group the map
				// stays as inherited.
				if (spriteId == 21)
				{
					this.spriteMap = new Hashtable();
					this.frames[8] = ((Sprite) loaded.get("r" + spriteId + "_" + 8));
					this.spriteMap.put("r" + spriteId + "_" + 8, this.frames[8]);
				}
				loaded.clear();
			}
			else if ((spriteId == 35) || (spriteId == 82) || (spriteId == 83) || (spriteId == 61) || (spriteId == 63)
					|| (spriteId == 81) || (spriteId == 75) || (spriteId == 64) || (spriteId == 74) || (spriteId == 62)
					|| (spriteId == 72) || (spriteId == 76))
			{
				// Sets 83, 82, 76 and 64 need slot 10, so their array has 11 slots. The rest get
				// 8.
				if ((spriteId == 83) || (spriteId == 82) || (spriteId == 76) || (spriteId == 64))
					this.frames = new Sprite[11];
				else
					this.frames = new Sprite[8];
				// These sets are loaded with the true flag and read back through Sprite.getSprite
				// rather than a local table. Here slots 2 and 6 are derived from 3 and 7, the
				// reverse of the groups above.
				Sprite.load("r" + spriteId, null, true);
				this.frames[0] = Sprite.getSprite("r" + spriteId + "_" + 0, true);
				this.frames[1] = Sprite.getSprite("r" + spriteId + "_" + 1, true);
				this.frames[3] = Sprite.getSprite("r" + spriteId + "_" + 3, true);
				this.frames[2] = Sprite.getOrCreate("r" + spriteId + "_" + 2, this.frames[3], 2, true);
				this.frames[4] = Sprite.getSprite("r" + spriteId + "_" + 4, true);
				this.frames[5] = Sprite.getSprite("r" + spriteId + "_" + 5, true);
				this.frames[7] = Sprite.getSprite("r" + spriteId + "_" + 7, true);
				this.frames[6] = Sprite.getOrCreate("r" + spriteId + "_" + 6, this.frames[7], 2, true);
				if ((spriteId == 83) || (spriteId == 82) || (spriteId == 76))
				{
					this.spriteMap = new Hashtable();
					this.frames[10] = Sprite.getSprite("r" + spriteId + "_" + 10, true);
					this.spriteMap.put("r" + spriteId + "_" + 10, this.frames[10]);
				}
			}
			// The starting direction indexes the frame array directly. It must name a filled slot,
			// or frame is left null.
			setFacing(direction);
		}
		onTileChange(startX, startY);
		this.speed = speed;
		this.prevTileX = startX;
		this.prevTileY = startY;
	}

	/**
	 * Picks the frame for a direction, routed through GameState.mirrorDirection when the actor is
	 * mirrored. It restarts the animation at index 1 and clears inBattle, which lets the idle
	 * branch of onStatus move or animate again.
	 */
	public final void setFacing( int direction )
	{
		this.facingDir = direction;
		if (this.mirrored)
			this.frame = this.frames[GameState.mirrorDirection(direction)];
		else
			this.frame = this.frames[direction];
		this.frameIndex = 1;
		this.inBattle = false;
	}

	public final void onTileChange( int column, int row )
	{
		this.tileX = column;
		this.tileY = row;
		// The x coordinate is the tile's horizontal centre and y is its top edge. For example,
		// column 3 with a tile width of 16 gives 3*16+8 = 56.
		this.pixelX = (column * GameState.tileWidth + GameState.halfTileWidth);
		this.pixelY = (row * GameState.tileHeight);
	}

	/**
	 * Runs once per tick. Invisible bosses do nothing, and states 5 and any unlisted state are
	 * idle.
	 */
	public final void onStatus( int time )
	{
		if (!this.visible)
			return;
		switch (this.animState)
		{
		case 0:
			// Queued actions come first, then queued results, then any event held under
			// "role"+side is released. Only when all three are clear does the boss move or
			// animate.
			if (!this.actionQueue.isEmpty())
				processAction(this.actionQueue);
			else if (!this.resultQueue.isEmpty())
				processAction(this.resultQueue);
			else if (EventBus.isRegistered("role" + this.side))
				EventBus.release("role" + this.side);
			else if (!this.inBattle)
				if (!this.canMove)
				{
					// The first idle tick after movement is disabled only re-enables it and
					// refreshes the current facing frame.
					this.canMove = true;
					setFacing(this.facingDir);
				}
				else if ((this.speed != 0) && (this.wanders))
				{
					GameState.aiActorMove(this);
				}
				else if (this.canMove)
					tickSlowAnim();
			break;
		case 1:
			advanceStep();
			break;
		// State 80 plays the current animation once. When it reaches its last frame (frameCount -
		// 1) it returns to state 0 and sets inBattle, which stops idle movement.
		case 80:
			tickAnim();
			if (this.frameIndex == this.frame.frameCount - 1)
			{
				this.animState = 0;
				this.inBattle = true;
			}
			break;
		// The attack state drains the same queues as state 0, but never moves. It only plays the
		// slow animation.
		case 6:
			if (!this.actionQueue.isEmpty())
				processAction(this.actionQueue);
			else if (!this.resultQueue.isEmpty())
				processAction(this.resultQueue);
			else if (EventBus.isRegistered("role" + this.side))
				EventBus.release("role" + this.side);
			else
				tickSlowAnim();
			break;
		case 5:
		}
	}

	final void startAttack( byte direction )
	{
		// The current state is saved here so that endAttack can restore it.
		this.pendingState = this.animState;
		this.animState = 6;
		// Sprite set 65 switches to frame 4 instead of turning. Invisible bosses keep their frame.
		if (this.spriteSet == 65)
		{
			this.frame = this.frames[4];
			this.frameIndex = 0;
		}
		else if (this.visible)
		{
			// The old facing is kept in turnDir so that endAttack can turn back.
			this.turnDir = (byte) this.facingDir;
			setFacing(direction);
		}
	}

	final void endAttack()
	{
		this.animState = this.pendingState;
		if (this.spriteSet == 65)
		{
			this.frame = this.frames[0];
			this.frameIndex = 0;
		}
		else if (this.visible)
		{
			setFacing(this.turnDir);
		}
	}

	// Gives every frame its own copy sharing one image set with the given slot swapped.
	private void replaceFrameImage( int slot )
	{
		int index;
		// The image array is built from frame 0, so frames[0] must exist. All copied frames then
		// share this one array.
		Image[] images = new Image[this.frames[0].images.length];
		for (index = 0; index < images.length; index++)
			images[index] = this.frames[0].images[index];

		images[slot] = Game2.loadImage("/sprite/boss2_.frg");
		for (index = 0; index < this.frames.length; index++)
		{
			// Each frame is copied before its images are replaced, so sprites held elsewhere keep
			// their own images. Slots that come back null are skipped.
			this.frames[index] = Sprite.copy(this.frames[index]);
			if (this.frames[index] == null)
				continue;
			this.frames[index].images = images;
		}
	}
}

/*
 * Builds a stationary enemy from a monster data record and plays its hit and death sequences. The
 * record supplies its stats, three drop pairs, four skills and its ranges. Frames are either
 * shared with an existing actor of the same sprite set or loaded into ten slots: 0–3 idle by
 * damage stage, 4–7 hit by stage, 8 dying, 9 defeated. takeHit starts state 8 or 12, and onStatus
 * plays that animation, records the new damage stage, and on death removes or blocks the tile and
 * may place a dropped item.
 */
package app.battle;

import app.sprite.Sprite;

import java.util.Hashtable;

public final class Enemy extends BattleUnit
{

	private byte[]			dropChances;
	private short[]			dropItemIds;

	public Enemy( int roleIndex, int dataIndex, byte startX, byte startY, String name )
	{
		super(roleIndex, dataIndex, (byte) 6, name);
		Monster.loadData();
		String[] fields = Monster.getRecordFields(dataIndex);
		// Fields are read by fixed position: 6 and 8 are skipped, and 21–23 give the sight range,
		// step size and chase range.
		this.spriteSet = Byte.parseByte(fields[1]);
		this.unitType = Byte.parseByte(fields[2]);
		this.hp = Short.parseShort(fields[3]);
		this.mp = Short.parseShort(fields[4]);
		this.baseAttack = Short.parseShort(fields[5]);
		this.magicBase = Short.parseShort(fields[7]);
		this.agilityBase = Short.parseShort(fields[9]);
		this.expPoints = Short.parseShort(fields[10]);
		this.dropItemIds = new short[3];
		this.dropChances = new byte[3];
		// Three item/chance pairs taken from fields 11 to 16. They are passed together to
		// GameState.rollDrop when the enemy is defeated.
		this.dropItemIds[0] = Short.parseShort(fields[11]);
		this.dropChances[0] = Byte.parseByte(fields[12]);
		this.dropItemIds[1] = Short.parseShort(fields[13]);
		this.dropChances[1] = Byte.parseByte(fields[14]);
		this.dropItemIds[2] = Short.parseShort(fields[15]);
		this.dropChances[2] = Byte.parseByte(fields[16]);
		this.skills = new short[4];
		this.skills[0] = Short.parseShort(fields[17]);
		this.skills[1] = Short.parseShort(fields[18]);
		this.skills[2] = Short.parseShort(fields[19]);
		this.skills[3] = Short.parseShort(fields[20]);
		this.sightRange = Byte.parseByte(fields[21]);
		setStepSize(Byte.parseByte(fields[22]));
		this.chaseRange = Byte.parseByte(fields[23]);
		// The starting hp and mp become the maxima.
		this.maxHpBase = this.hp;
		this.maxMpBase = this.mp;
		BattleUnit sharedActor;
		if ((sharedActor = GameState.findActorByType(this.spriteSet)) != null)
		{
			this.spriteMap = sharedActor.spriteMap;
			// Unlike the boss, the frame array itself is shared, not copied.
			this.frames = sharedActor.frames;
		}
		else
		{
			this.frames = new Sprite[10];
			this.spriteMap = new Hashtable();
			if (this.spriteSet == 101)
			{
				Sprite.load("r" + this.spriteSet, this.spriteMap, true);
				this.frames[0] = ((Sprite) this.spriteMap.get("r" + this.spriteSet + "_0_0"));
				this.frames[1] = ((Sprite) this.spriteMap.get("r" + this.spriteSet + "_0_1"));
				this.frames[2] = ((Sprite) this.spriteMap.get("r" + this.spriteSet + "_0_2"));
				this.frames[3] = ((Sprite) this.spriteMap.get("r" + this.spriteSet + "_0_3"));
				this.frames[4] = ((Sprite) this.spriteMap.get("r" + this.spriteSet + "_1_0"));
				this.frames[5] = ((Sprite) this.spriteMap.get("r" + this.spriteSet + "_1_1"));
				this.frames[6] = ((Sprite) this.spriteMap.get("r" + this.spriteSet + "_1_2"));
				this.frames[7] = ((Sprite) this.spriteMap.get("r" + this.spriteSet + "_1_3"));
				this.frames[8] = ((Sprite) this.spriteMap.get("r" + this.spriteSet + "_2"));
				this.frames[9] = ((Sprite) this.spriteMap.get("r" + this.spriteSet + "_3"));
			}
			else
			{
				Sprite.load("r" + this.spriteSet, this.spriteMap, true);
				// Other sets have only one idle image, so slots 0–7 all point at it and only dying
				// and defeated differ.
				this.frames[0] = ((Sprite) this.spriteMap.get("r" + this.spriteSet + "_0"));
				this.frames[1] = this.frames[0];
				this.frames[2] = this.frames[0];
				this.frames[3] = this.frames[0];
				this.frames[4] = this.frames[0];
				this.frames[5] = this.frames[0];
				this.frames[6] = this.frames[0];
				this.frames[7] = this.frames[0];
				this.frames[8] = ((Sprite) this.spriteMap.get("r" + this.spriteSet + "_1"));
				this.frames[9] = ((Sprite) this.spriteMap.get("r" + this.spriteSet + "_2"));
			}
		}
		onTileChange(startX, startY);
		this.prevTileX = startX;
		this.prevTileY = startY;
	}

	final void updateSprite()
	{
		frameFor(getHpLevel());
	}

	/**
	 * Levels 0–3 map to slots 0–3. Level 4 uses the defeated frame in slot 9.
	 */
	private void frameFor( byte level )
	{
		if (level != 4)
			this.frame = this.frames[level];
		else
			this.frame = this.frames[9];
		this.frameIndex = 0;
	}

	// Damage stage from remaining hp; 4 means defeated.
	private byte getHpLevel()
	{
		// The thresholds use absolute hp, not a share of the maximum. For example, hp 60 gives 1
		// and hp 10 gives 3.
		if (this.hp > 75)
			return 0;
		if (this.hp > 50)
			return 1;
		if (this.hp > 25)
			return 2;
		if (this.hp > 0)
			return 3;
		return 4;
	}

	public final void setFacing( int direction )
	{
		// The direction is ignored, and the enemy always shows slot 0.
		this.frame = this.frames[0];
	}

	public final void onTileChange( int column, int row )
	{
		this.tileX = column;
		this.tileY = row;
		this.pixelX = (column * GameState.tileWidth + GameState.halfTileWidth);
		this.pixelY = (row * GameState.tileHeight);
	}

	public final void onStatus( int time )
	{
		switch (this.animState)
		{
		case 8:
			tickAnim();
			// The animation ends once frameIndex reaches frameCount. The enemy then returns to
			// idle on its damage-stage frame, and the stage is recorded with the map and tile.
			if (this.frameIndex == this.frame.frameCount)
			{
				this.frameIndex = 0;
				this.animState = 0;
				byte level = getHpLevel();
				frameFor(level);
				GameState.addRecord((byte) GameState.currentMapId, (byte) this.tileX, (byte) this.tileY, level);
			}
			break;
		case 12:
			tickAnim();
			if (this.frameIndex == this.frame.frameCount)
			{
				this.frameIndex = 0;
				// A finished death goes to state 64, which onStatus does not handle.
				this.animState = 64;
				byte level = getHpLevel();
				frameFor(level);
				GameState.addRecord((byte) GameState.currentMapId, (byte) this.tileX, (byte) this.tileY, level);
				// deathMode decides what happens to the body: 1 or 3 removes the actor, and 0 leaves
				// the tile blocked.
				if ((this.deathMode == 1) || (this.deathMode == 3))
					GameState.removeActor(this);
				else if (this.deathMode == 0)
					GameState.setPassable(this.tileX, this.tileY, false);

				ItemData drop;
				// The drop roll happens after the death mode is applied. A dropped item is shown
				// as a Highlight actor on the enemy's tile.
				if ((drop = GameState.rollDrop(this.dropItemIds, this.dropChances)) != null)
				{
					GameState.addActor(new Highlight(this.tileX, this.tileY, drop));
				}
			}
			break;
		}
	}

	protected final boolean takeHit( BattleUnit attacker, int dir, Skill skill, boolean knockback )
	{
		// If the base class does not count the hit, no animation starts.
		if (!super.takeHit(attacker, dir, skill, knockback))
			return false;
		if (this.hp <= 0)
		{
			this.animState = 12;
			this.frame = this.frames[8];
			this.frameIndex = 0;
		}
		else
		{
			this.animState = 8;
			// hp is above 0 here, so the level is 0–3 and the slot is 4–7.
			this.frame = this.frames[4 + getHpLevel()];
			this.frameIndex = 0;
		}
		return true;
	}
}

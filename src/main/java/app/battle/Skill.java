/*
 * Reads skill definitions from the resource /skill_rpg.dat into the static byId table, keyed by
 * boxed Short id. loadAll must run before find, and find returns null for id 0 or for an id not in
 * the table. loadSprite loads each skill's sprite on demand, and tick steps it every 150 ms.
 * isInRange tests whether a target's screen point falls inside the current frame's bounds.
 * describe and describeShort build display text from the loaded values.
 */
package app.battle;

import app.sprite.Log;
import app.sprite.Sprite;
import app.util.StringUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class Skill {
    short id;
    String name;
    private String description;
    byte targetType;
    byte healFlag;
    short mpCost;
    Sprite sprite;
    short spriteIndex;
    private byte lastFrame;
    byte tier;
    short upgradeCost;
    byte rangeLevel;
    byte damagePercent;
    short power;
    byte hitBonus;
    byte rank;
    long delayMs;
    private long lastTick;
    short upgradeSkillId;
    static Hashtable byId;
    private static Hashtable cache;

    /**
     * Field order must match the file layout exactly; the byte after rangeLevel is damagePercent.
     */
    private Skill(DataInputStream stream) throws IOException {
        this.id = stream.readShort();
        this.name = stream.readUTF();
        this.description = stream.readUTF();
        this.targetType = stream.readByte();
        this.healFlag = stream.readByte();
        this.hitBonus = stream.readByte();
        this.mpCost = stream.readShort();
        this.spriteIndex = stream.readByte();
        this.lastFrame = stream.readByte();
        this.rangeLevel = stream.readByte();
        this.damagePercent = stream.readByte();
        this.power = stream.readShort();
        this.rank = stream.readByte();
        // Stored as whole seconds in one byte, so 3 gives 3000 ms.
        this.delayMs = stream.readByte() * 1000;
        this.tier = stream.readByte();
        this.upgradeCost = stream.readShort();
        this.upgradeSkillId = stream.readShort();
    }

    final String describeShort() {
        String text = this.description + "\n";
        text = text + "Nội lực tiêu hao:" + this.mpCost;
        return text;
    }

    final String describe() {
        String text = this.name + "\n" + this.description + "\n";
        text = text + "Nội lực tiêu hao:" + this.mpCost + "\n";
        // targetType 0 gets the single-target lines and any other value the group lines; healFlag
        // 1 shows power as healing, and a single-target damage skill with power 0 leaves out the
        // number.
        if (this.targetType == 0) {
            if (this.healFlag == 1) {
                text = text + "Đơn thể chữa bệnh HP+" + this.power + "\n";
            } else if (this.power == 0) {
                text = text + "Đơn thể tổn thương \n";
            } else {
                text = text + "Đơn thể tổn thương mức:" + this.power + "\n";
            }
        } else if (this.healFlag == 1) {
            text = text + "Quần thể chữa bệnh HP+" + this.power + "\n";
        } else {
            text = text + "Quần thể tổn thương:" + this.power + "\n";
        }

        if (this.upgradeCost == 0) {
            text = text + "Không thể thăng cấp";
        } else {
            text = text + "Thăng cấp cần ma thạch:" + this.upgradeCost;
        }

        return text;
    }

    final void tick() {
        long now = System.currentTimeMillis();
        // The first call only sets the clock, so the first frame advance waits 150 ms.
        if (this.lastTick == 0L) {
            this.lastTick = now;
        }

        int animInterval = 150;
        if (now - this.lastTick >= animInterval) {
            this.lastTick = now;
            this.sprite.advanceFrame();
        }

    }

    final void loadSprite() {
        if (cache == null) {
            cache = new Hashtable();
        }

        String file = "skill" + this.spriteIndex;
        // An index of 0 or below loads nothing and leaves sprite as it was.
        if (this.spriteIndex >= 1) {
            Sprite.load(file, cache, false);
            this.sprite = (Sprite) cache.get(file);
        }

        // A stored lastFrame of -1 becomes the sprite's last frame index, so frameCount 6 gives 5.
        if (this.lastFrame == -1 && this.sprite != null) {
            this.lastFrame = (byte) (this.sprite.frameCount - 1);
        }

        System.out.println("get sprite: " + file + (this.sprite != null ? " ok!" : " false!"));
        // The shared cache is emptied after each load; the loaded sprite stays reachable through
        // this.sprite.
        cache.clear();
    }

    static void loadAll() {
        if (byId == null) {
            byId = new Hashtable();
        } else {
            byId.clear();
        }

        try {
            // getClass on byId is used only to reach getResourceAsStream; the leading slash makes
            // the path absolute from the classpath root.
            DataInputStream input = new DataInputStream(byId.getClass().getResourceAsStream("/skill_rpg.dat"));
            // The count is one unsigned byte, so the file holds at most 255 skills; an exception
            // prints its trace and keeps the skills read so far.
            int count = StringUtil.toUnsigned(input.readByte());
            Log.info("Số kỹ năng :" + count);

            for (int i = 0; i < count; i++) {
                Skill skill = new Skill(input);
                byId.put(new Short(skill.id), skill);
            }
            input.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    final boolean isInRange(int centerScreenX, int centerScreenY, BattleUnit target) {
        // The target's screen point must lie in the frame box, shifted by the centre point plus
        // half a tile across and a full tile down; the test is inclusive on the left and top and
        // exclusive on the right and bottom.
        if (this.sprite.getLeft(this.sprite.frame) + centerScreenX + GameState.halfTileWidth <= target.getScreenX()
                && this.sprite.getRight(this.sprite.frame) + centerScreenX + GameState.halfTileWidth > target.getScreenX()
                && this.sprite.getTop(this.sprite.frame) + centerScreenY + GameState.tileHeight <= target.getScreenY()
                && this.sprite.getBottom(this.sprite.frame) + centerScreenY + GameState.tileHeight > target.getScreenY()) {
            return true;
        }

        return false;
    }

    static Skill find(short skillId) {
        if (skillId == 0) {
            return null;
        }

        // The key is boxed as a Short so it matches the keys that loadAll puts in the table.
        Short key = new Short(skillId);
        return (Skill) byId.get(key);
    }
}

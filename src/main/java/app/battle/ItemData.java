/*
 * Holds one item's record, read field by field from a binary resource and kept in a static table
 * keyed by id. loadAll reads a count byte and then that many records through the private
 * constructor. The constructor also finishes the description text by filling its %code% slots with
 * the item's own numbers. Callers look items up with get and read stat bonuses, the use check and
 * the slot from the stored fields. The table starts empty, so get and count return nothing useful
 * until loadAll has run.
 */
package app.battle;

import app.sprite.Log;
import app.util.StringUtil;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public final class ItemData
{
    
    /**
     * Fields are read in the exact order and width of a record. Records follow one another with no
     * separator, so one byte too many or too few shifts every later field and record.
     */
    private ItemData(DataInputStream datainputstream)
        throws IOException
    {
        id = datainputstream.readShort();
        name = datainputstream.readUTF();
        type = datainputstream.readByte();
        // An unused byte of the record; it is still read so that the next field starts at the
        // right offset.
        datainputstream.readByte();
        level = datainputstream.readShort();
        minLevel = datainputstream.readByte();
        reqLevel = datainputstream.readByte();
        description = datainputstream.readUTF();
        count = datainputstream.readShort();
        maxCount = datainputstream.readShort();
        defenseValue = datainputstream.readShort();
        speedValue = datainputstream.readShort();
        critValue = datainputstream.readShort();
        // Read as a short but narrowed to a byte first, so the stored value lies in -128 to 127.
        damageValue = (byte)datainputstream.readShort();
        magic = datainputstream.readShort();
        agility = datainputstream.readShort();
        critRate = datainputstream.readShort();
        rarity = datainputstream.readShort();
        auxValue = datainputstream.readShort();
        datainputstream.readByte();
        targetKind = datainputstream.readByte();
        datainputstream.readByte();
        // A non-zero reqLevel adds a fixed label, the level and a second label to the raw text
        // before formatting.
        if(reqLevel != 0)
            description = (new StringBuffer(String.valueOf(description))).append("Y\u00eau c\u1ea7u c\u1ea5p:").append(reqLevel).append("C\u1ea5p").toString();
        formatDescription();
    }

    // replaces the %n% placeholders in the description with the item's values
    private void formatDescription()
    {
        // Splits the text at every '%', so text and codes alternate. "Heals %8% HP" gives "Heals
        // ", "8" and " HP"; a leading '%' gives an empty first part, which keeps every code at an
        // odd index.
        Vector vector = new Vector();
        String s1;
        int j;
        for(s1 = description; s1.length() > 0; s1 = s1.substring(j + 1))
            if((j = s1.indexOf('%')) != -1)
                vector.addElement(s1.substring(0, j));
            else
            {
                vector.addElement(s1);
                break;
            }

        String parts[] = new String[vector.size()];
        for(int k = 0; k < parts.length; k++)
            parts[k] = (String)vector.elementAt(k);

        s1 = "";
        // Each odd part is parsed and replaced by a field, so with count 50 the example reads
        // "Heals 50 HP". A code without a case adds nothing, and a part that is not a number
        // throws NumberFormatException, which ends loadAll.
        for(int l = 0; l < parts.length; l++)
            if(l % 2 != 0)
                switch(Integer.parseInt(parts[l]))
                {
                case 8:
                    // A value of exactly 9999 is shown as a fixed word instead of the number; the
                    // same holds for maxCount below.
                    if(count == 9999)
                        s1 = (new StringBuffer(String.valueOf(s1))).append("To\u00e0n b\u1ed9").toString();
                    else
                        s1 = (new StringBuffer(String.valueOf(s1))).append(count).toString();
                    break;

                case 9:
                    if(maxCount == 9999)
                        s1 = (new StringBuffer(String.valueOf(s1))).append("To\u00e0n b\u1ed9").toString();
                    else
                        s1 = (new StringBuffer(String.valueOf(s1))).append(maxCount).toString();
                    break;

                case 10:
                    s1 = (new StringBuffer(String.valueOf(s1))).append(defenseValue).toString();
                    break;

                case 11:
                    s1 = (new StringBuffer(String.valueOf(s1))).append(speedValue).toString();
                    break;

                case 12:
                    s1 = (new StringBuffer(String.valueOf(s1))).append(critValue).toString();
                    break;

                case 13:
                    s1 = (new StringBuffer(String.valueOf(s1))).append(damageValue).toString();
                    break;

                case 15:
                    s1 = (new StringBuffer(String.valueOf(s1))).append(agility).toString();
                    break;

                case 17:
                    s1 = (new StringBuffer(String.valueOf(s1))).append(rarity).toString();
                    break;
                }
            else
                s1 = (new StringBuffer(String.valueOf(s1))).append(parts[l]).toString();

        description = s1;
    }

    /**
     * Type 0 gives 0 when count is non-zero and 1 when it is zero, type 8 gives 3, and any other
     * type gives 2.
     */
    final byte getEquipSlot()
    {
        switch(type)
        {
        case 0:
            if(count != 0)
                return 0;
            else
                return 1;

        case 8:
            return 3;
        }
        return 2;
    }

    /**
     * Ids 16 to 20 and 71 need side 0, 21 to 24 side 1, 25 to 28 side 2. Every item also needs the
     * unit's level to reach reqLevel and, unless minLevel is -1, a unitType equal to minLevel.
     */
    final boolean canUse(BattleUnit p)
    {
        boolean flag = false;
        if(id > 15 && id < 21 || id == 71)
        {
            if(p.side != 0)
                return false;
        } else
        if(id > 20 && id < 25)
        {
            if(p.side != 1)
                return false;
        } else
        if(id > 24 && id < 29)
        {
            if(p.side != 2)
                return false;
        }
        if(p.level >= reqLevel && (minLevel == -1 || minLevel == p.unitType))
            flag = true;
        return flag;
    }

    final short getCountValue()
    {
        return count;
    }

    final short getHpBonus()
    {
        // Each bonus adds a stat multiple, for example critRate 3 gives maxCount + 15 here; the
        // sum is cut to a short.
        return (short)(maxCount + critRate * 5);
    }

    final short getDefenseBonus()
    {
        // Adds magic twice, so defenseValue 10 with magic 4 gives 18.
        return (short)(defenseValue + (magic << 1));
    }

    final short getSpeedBonus()
    {
        return (short)(speedValue + critRate);
    }

    final short getDamageBonus()
    {
        // critRate counts eight times, so damageValue 2 with critRate 3 gives 26.
        return (short)(damageValue + (critRate << 3));
    }

    final short getCritBonus()
    {
        // Agility counts eight times, so critValue 5 with agility 2 gives 21.
        return (short)(critValue + (agility << 3));
    }

    final short getPrice()
    {
        return rarity;
    }

    final String getDescription()
    {
        return description;
    }

    public static void loadAll()
    {
        DataInputStream datainputstream = new DataInputStream("".getClass().getResourceAsStream("/item.dat"));
        try
        {
            // The first byte, passed through StringUtil.toUnsigned, is the number of records that
            // follow.
            short total = (short)StringUtil.toUnsigned(datainputstream.readByte());
            Log.info((new StringBuffer("S\u1ed1 l\u01b0\u1ee3ng:")).append(total).toString());
            for(int i = 0; i < total; i++)
            {
                ItemData item = new ItemData(datainputstream);
                // Records with id 0 are still read, which keeps the stream aligned, but they are
                // not stored; a repeated id replaces the earlier entry.
                if(item.id != 0)
                    items.put(new Short(item.id), item);
            }

            datainputstream.close();
            System.gc();
        }
        catch(Exception exception)
        {
            // Any exception stops the loop, and items read before it stay in the table.
            exception.printStackTrace();
        }
    }

    public static ItemData get(int i)
    {
        // The id is narrowed to a short to match the keys; an absent id gives null.
        return (ItemData)items.get(new Short((short)i));
    }

    public static int count()
    {
        return items.size();
    }

    public short id;
    String name;
    private String description;
    short level;
    private byte minLevel;
    private byte reqLevel;
    byte type;
    private short rarity;
    short agility;
    private short defenseValue;
    private short critValue;
    public short count;
    public short maxCount;
    byte targetKind;
    /**
     * Shared by every ItemData; it maps a Short id to its record and is filled only by loadAll.
     */
    private static Hashtable items = new Hashtable();
    short auxValue;
    short critRate;
    short magic;
    private short speedValue;
    private short damageValue;

}

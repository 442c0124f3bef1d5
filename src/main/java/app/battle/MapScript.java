package app.battle;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Runs a map's script, /map/<id>.i, through GameState's static commands.
 *
 * File (big-endian, read with DataInputStream):
 * <pre>
 * u2 eventCount
 * eventCount x Event:
 *     u1 trigger      0 = map entry, 1 = action key, 2 = idle poll
 *     u1 condCount    condCount x Command, all must hold, tested in order up to the first that fails
 *     u2 actionCount  actionCount x Command, run in order
 * Command:
 *     u1 opcode       bit 7 set in a condition negates it (ignored in an action)
 *     arguments in the order of the GameState method, each by its code:
 *         b = byte (readByte)  s = short (readShort)  i = int (readInt)
 *         z = boolean (readBoolean)  t = string (readUTF: u2 length, modified UTF-8)
 * </pre>
 * A missing file is an empty script; a file with an unknown opcode or cut short is read as empty.
 *
 * Opcodes (name, argument codes, GameState parameters; conditions are 0-13, actions 20-56):
 * <pre>
 *  0 isActorAt         bbb        id, x, y
 *  1 isActorLeftOf     bb         id, x        (tileX < x)
 *  2 isActorRightOf    bb         id, x        (tileX > x)
 *  3 isActorAbove      bb         id, y        (tileY < y)
 *  4 isActorBelow      bb         id, y        (tileY > y)
 *  5 talkToActor       b          id           NPC (Boss) ids only; turns it to the leader
 *  6 isFlagEqual       bb         flag, value
 *  7 isFlagLess        bb         flag, value
 *  8 isFlagGreater     bb         flag, value
 *  9 hasItem           si         itemId, amount
 * 10 hasEquipped       bs         memberId, itemId
 * 11 hasSkill          bs         id, skill
 * 12 isActorNear       b          id           adds id to the recruited list when true
 * 13 isActorDead       b          id           true when missing too
 * 20 setFlag           bb         flag, value
 * 21 addFlag           bb         flag, value
 * 22 giveItem          si         itemId, amount (item 209 = money)
 * 23 addTradeItem      s          itemId
 * 24 openTrade         -
 * 25 addChest          bbsi       x, y, itemId, amount
 * 26 addNpc            bbbbbbbt   id, sprite (-1 invisible), weight, x, y, dir, speed, name
 * 27 addArrow          bbbb       id, x, y, dir
 * 28 addMonster        bbbbbbbtz  id, template, level, x, y, dir, mode, name, wander
 * 29 addCreature       bbbbbt     id, template, x, y, mode, name
 * 30 addEnemy          bbbbbt     id, template, x, y, mode, name
 * 31 removeActorById   b          id
 * 32 placeActor        bbbb       id, x, y, dir
 * 33 setActorInfo      bbtz       id, mode, name, wander
 * 34 walkActor         bzbbb      id, follow, x, y, speed  (a path walk to tile x, y)
 * 35 jumpActor         bzbbb      id, follow, dir, steps, speed
 * 36 faceActor         bb         id, dir
 * 37 actorSpecial      btb        id, anim, repeat
 * 38 setActorFace      bb         id, faceId
 * 39 say               bbbtb      id, style, dir, text, seconds (0 waits for the key)
 * 40 showText          t          text
 * 41 showChoice        bbtt       flag, base, title, options split by '#'; flag = base + 1 + index
 * 42 showMapName       t          name
 * 43 moveScreenToActor bb         id, speed (0 = at once)
 * 44 moveScreenToTile  bbb        x, y, speed
 * 45 playMusic         tb         name, loops
 * 46 stopMusic         -
 * 47 sleep             i          millis
 * 48 joinParty         b          id
 * 49 leaveParty        b          id
 * 50 changeSkill       bbs        memberId, action (0 learn, else remove), skill
 * 51 registerSkill     stt        id, name, description
 * 52 unregisterSkill   s          id
 * 53 jumpToMap         bbbb       map, col, row, dir
 * 54 startWar          s          warId
 * 55 enableCheat       -
 * 56 systemMessage     t          text
 * </pre>
 * Any opcode may stand in either list. A command that returns true makes the event wait: it goes
 * on next frame once no EventBus lock is held. The game's own lock holders release them.
 *
 * Running: after every load, start(0) runs each map-entry event whose conditions hold, in file
 * order. Once they are done the script is idle; then each frame start(2) starts the first idle
 * event that holds, and the action key starts the first action-key event that holds. An event's
 * actions run from the next frame's advance(). Idle events fire again while their conditions
 * hold, so they are guarded by flags. Put talkToActor and isActorNear last in a condition list, as
 * they act when they hold. startWar and jumpToMap end the event: the map and its script reload.
 */
public final class MapScript {

    // 0 map-entry events left to run, 1 an event is running, 2 idle
    static byte state;
    // 1 while an action-key event is being started or runs
    static byte mode;

    // Argument codes of each opcode; null for an unused opcode
    private static final String[] ARGS = {
            "bbb", "bb", "bb", "bb", "bb", "b", "bb", "bb", "bb", "si",
            "bs", "bs", "b", "b", null, null, null, null, null, null,
            "bb", "bb", "si", "s", "", "bbsi", "bbbbbbbt", "bbbb", "bbbbbbbtz", "bbbbbt",
            "bbbbbt", "b", "bbbb", "bbtz", "bzbbb", "bzbbb", "bb", "btb", "bb", "bbbtb",
            "t", "bbtt", "t", "bb", "bbb", "tb", "", "i", "b", "b",
            "bbs", "stt", "s", "bbbb", "s", "", "t"};

    /**
     * Number of events read. It stays 0 for a missing or unreadable file, so start finds nothing
     * to run.
     */
    private static int count;
    private static byte[] triggers;
    // Event e's conditions are commands eventStarts[e] up to actionStarts[e], its actions up to
    // eventStarts[e + 1].
    private static int[] eventStarts;
    private static int[] actionStarts;
    // Per command: the opcode at 0, then the arguments at 1 on; strings sit at their position in
    // texts, numbers and booleans (1 or 0) in nums.
    private static int[][] nums;
    private static String[][] texts;

    // The next map-entry event to test
    private static int next;
    // The running event and its next action
    private static int current = -1;
    /**
     * Index into nums of the current event's next action.
     */
    private static int pc;

    static void setMode(byte value) {
        mode = value;
    }

    // Reads a script and clears the wait locks, whose holders are gone with the old map
    static void load(String path) {
        // The old map's talk state and locks are cleared even when the new file turns out to be
        // missing.
        GameState.endTalk();
        EventBus.reset();
        state = 0;
        next = 0;
        current = -1;
        // count is zeroed before reading and the arrays are replaced only after the whole file is
        // read, so a failed read leaves an empty script, not a half-filled one.
        count = 0;
        InputStream stream;
        // A missing resource leaves count at 0, and the next start(0) sets state 2.
        if ((stream = "".getClass().getResourceAsStream(path)) == null) {
            return;
        }
        try {
            DataInputStream in = new DataInputStream(stream);
            // Unsigned, so up to 65535 events. Conditions per event fit 255 and actions fit 65535.
            int total = in.readUnsignedShort();
            byte[] eventTriggers = new byte[total];
            // One extra slot: starts[total] closes the last event's action range.
            int[] starts = new int[total + 1];
            int[] actions = new int[total];
            Vector numList = new Vector();
            Vector textList = new Vector();
            for (int e = 0; e < total; e++) {
                eventTriggers[e] = in.readByte();
                // Conditions and actions share one flat command list, and these indices mark where
                // each part begins.
                starts[e] = numList.size();
                readCommands(in, in.readUnsignedByte(), numList, textList);
                actions[e] = numList.size();
                readCommands(in, in.readUnsignedShort(), numList, textList);
            }
            starts[total] = numList.size();
            in.close();
            nums = new int[numList.size()][];
            numList.copyInto(nums);
            texts = new String[textList.size()][];
            textList.copyInto(texts);
            triggers = eventTriggers;
            eventStarts = starts;
            actionStarts = actions;
            count = total;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void readCommands(DataInputStream in, int amount, Vector numList, Vector textList) throws IOException {
        for (int i = 0; i < amount; i++) {
            int op = in.readUnsignedByte();
            // Bit 7 only marks negation, so 0x86 reads as opcode 6. An opcode with a null entry or
            // one past the table throws, and load catches it.
            String args = ARGS[op & 0x7F];
            // num and text have the same length, so argument k sits at index k in both. text is
            // null except at 't' positions.
            int[] num = new int[args.length() + 1];
            String[] text = new String[args.length() + 1];
            num[0] = op;
            for (int k = 1; k <= args.length(); k++) {
                switch (args.charAt(k - 1)) {
                    case 'b':
                        // Signed, so bytes read as -128 to 127, which is how a sprite of -1 is
                        // written.
                        num[k] = in.readByte();
                        break;
                    case 's':
                        num[k] = in.readShort();
                        break;
                    case 'i':
                        num[k] = in.readInt();
                        break;
                    case 'z':
                        num[k] = in.readBoolean() ? 1 : 0;
                        break;
                    default:
                        text[k] = in.readUTF();
                        break;
                }
            }
            numList.addElement(num);
            textList.addElement(text);
        }
    }

    /**
     * Starts the events of a trigger; true when one was begun. Trigger 0 runs the map-entry
     * events that hold until one waits, then leaves the script idle. Triggers 1 (action key) and
     * 2 (idle poll) only pick the first event that holds while the script is idle and no lock is
     * held; its actions run from the next advance(), as the action key is offered from inside
     * GameState.notifyActors.
     */
    static boolean start(byte trigger) {
        // next persists across calls, so a start(0) after a waiting event resumes with the event
        // after it.
        if (trigger == 0) {
            boolean begun = false;
            while (next < count) {
                int e = next++;
                // Conditions are tested once, so an entry event that fails now is not tried again
                // on this load.
                if (triggers[e] == 0 && test(e)) {
                    begin(e);
                    begun = true;
                    advance();
                    // advance leaves state 1 only when an action waits. An event that finished set
                    // state back to 0, so the loop moves on.
                    if (state == 1) {
                        return true;
                    }
                }
            }
            state = 2;
            return begun;
        }
        // No action-key or idle event starts while entry events remain, while an event runs or
        // while a lock is held.
        if (state != 2 || EventBus.isBlocked()) {
            return false;
        }
        // File order decides: the first event that holds wins, and only one starts per call.
        for (int e = 0; e < count; e++) {
            if (triggers[e] == trigger && test(e)) {
                begin(e);
                return true;
            }
        }
        return false;
    }

    // Runs the current event's actions until one waits or the event ends
    static void advance() {
        // Stops at eventStarts[current + 1], the first command of the next event or the end of the
        // list.
        while (pc < eventStarts[current + 1]) {
            // pc moves past the command before it runs, so a waiting command is not run again. The
            // next advance goes on with the action after it.
            if (run(pc++)) {
                return;
            }
        }
        // The NPC spoken to turns back and the action key is free again.
        GameState.endTalk();
        mode = 0;
        // An entry event returns to state 0 so start(0) continues with the remaining entry events.
        // Any other event leaves the script idle.
        state = triggers[current] == 0 ? (byte) 0 : (byte) 2;
        current = -1;
    }

    // False while a lock is held: the event waits and the leader gets no key
    static boolean isActive() {
        return !EventBus.isBlocked();
    }

    // True while map-entry events are left or an event runs, which is also whenever a lock is
    // held, since every command that takes a lock makes its event wait for it
    static boolean isRunning() {
        return state != 2;
    }

    private static void begin(int e) {
        current = e;
        pc = actionStarts[e];
        state = 1;
    }

    private static boolean test(int e) {
        for (int c = eventStarts[e]; c < actionStarts[e]; c++) {
            // A condition fails when its result equals its negation bit: plain and false, or
            // negated and true. With 0x86, a negated isFlagEqual, it fails when the flag equals
            // the value. Conditions after the first failure are not run.
            if (run(c) == ((nums[c][0] & 0x80) != 0)) {
                // talkToActor may have turned an NPC already
                GameState.endTalk();
                return false;
            }
        }
        return true;
    }

    private static boolean run(int c) {
        int[] n = nums[c];
        String[] s = texts[c];
        // Bit 7 is masked off here too, so a negated opcode in an action runs as the plain
        // command.
        switch (n[0] & 0x7F) {
            case 0:
                // Arguments were widened from byte, short or int when read, so narrowing them back
                // gives the file's values.
                return GameState.isActorAt((byte) n[1], (byte) n[2], (byte) n[3]);
            case 1:
                return GameState.isActorLeftOf((byte) n[1], (byte) n[2]);
            case 2:
                return GameState.isActorRightOf((byte) n[1], (byte) n[2]);
            case 3:
                return GameState.isActorAbove((byte) n[1], (byte) n[2]);
            case 4:
                return GameState.isActorBelow((byte) n[1], (byte) n[2]);
            case 5:
                return GameState.talkToActor((byte) n[1]);
            case 6:
                return GameState.isFlagEqual((byte) n[1], (byte) n[2]);
            case 7:
                return GameState.isFlagLess((byte) n[1], (byte) n[2]);
            case 8:
                return GameState.isFlagGreater((byte) n[1], (byte) n[2]);
            case 9:
                return GameState.hasItem((short) n[1], n[2]);
            case 10:
                return GameState.hasEquipped((byte) n[1], (short) n[2]);
            case 11:
                return GameState.hasSkill((byte) n[1], (short) n[2]);
            case 12:
                return GameState.isActorNear((byte) n[1]);
            case 13:
                return GameState.isActorDead((byte) n[1]);
            case 20:
                return GameState.setFlag((byte) n[1], (byte) n[2]);
            case 21:
                return GameState.addFlag((byte) n[1], (byte) n[2]);
            case 22:
                return GameState.giveItem((short) n[1], n[2]);
            case 23:
                return GameState.addTradeItem((short) n[1]);
            case 24:
                return GameState.openTrade();
            case 25:
                return GameState.addChest((byte) n[1], (byte) n[2], (short) n[3], n[4]);
            case 26:
                // The name is a string, so it comes from texts at its argument position 8.
                return GameState.addNpc((byte) n[1], (byte) n[2], (byte) n[3], (byte) n[4], (byte) n[5], (byte) n[6], (byte) n[7], s[8]);
            case 27:
                return GameState.addArrow((byte) n[1], (byte) n[2], (byte) n[3], (byte) n[4]);
            case 28:
                return GameState.addMonster((byte) n[1], (byte) n[2], (byte) n[3], (byte) n[4], (byte) n[5], (byte) n[6], (byte) n[7], s[8], n[9] != 0);
            case 29:
                return GameState.addCreature((byte) n[1], (byte) n[2], (byte) n[3], (byte) n[4], (byte) n[5], s[6]);
            case 30:
                return GameState.addEnemy((byte) n[1], (byte) n[2], (byte) n[3], (byte) n[4], (byte) n[5], s[6]);
            case 31:
                return GameState.removeActorById((byte) n[1]);
            case 32:
                return GameState.placeActor((byte) n[1], (byte) n[2], (byte) n[3], (byte) n[4]);
            case 33:
                return GameState.setActorInfo((byte) n[1], (byte) n[2], s[3], n[4] != 0);
            case 34:
                return GameState.walkActor((byte) n[1], n[2] != 0, (byte) n[3], (byte) n[4], (byte) n[5]);
            case 35:
                return GameState.jumpActor((byte) n[1], n[2] != 0, (byte) n[3], (byte) n[4], (byte) n[5]);
            case 36:
                return GameState.faceActor((byte) n[1], (byte) n[2]);
            case 37:
                return GameState.actorSpecial((byte) n[1], s[2], (byte) n[3]);
            case 38:
                return GameState.setActorFace((byte) n[1], (byte) n[2]);
            case 39:
                return GameState.say((byte) n[1], (byte) n[2], (byte) n[3], s[4], (byte) n[5]);
            case 40:
                return GameState.showText(s[1]);
            case 41:
                return GameState.showChoice((byte) n[1], (byte) n[2], s[3], s[4]);
            case 42:
                return GameState.showMapName(s[1]);
            case 43:
                return GameState.moveScreenToActor((byte) n[1], (byte) n[2]);
            case 44:
                return GameState.moveScreenToTile((byte) n[1], (byte) n[2], (byte) n[3]);
            case 45:
                return GameState.playMusic(s[1], (byte) n[2]);
            case 46:
                return GameState.stopMusic();
            case 47:
                // Widened to long for sleep. The millis come from a signed int.
                return GameState.sleep((long) n[1]);
            case 48:
                return GameState.joinParty((byte) n[1]);
            case 49:
                return GameState.leaveParty((byte) n[1]);
            case 50:
                return GameState.changeSkill((byte) n[1], (byte) n[2], (short) n[3]);
            case 51:
                return GameState.registerSkill((short) n[1], s[2], s[3]);
            case 52:
                return GameState.unregisterSkill((short) n[1]);
            case 53:
                return GameState.jumpToMap((byte) n[1], (byte) n[2], (byte) n[3], (byte) n[4]);
            case 54:
                return GameState.startWar((short) n[1]);
            case 55:
                return GameState.enableCheat();
            case 56:
                return GameState.systemMessage(s[1]);
        }
        // A command that matched no case does not make the event wait.
        return false;
    }
}

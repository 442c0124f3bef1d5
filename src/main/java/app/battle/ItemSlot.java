/*
 * Holds a kind code, a name and a count that starts at zero.
 */
package app.battle;

public final class ItemSlot {
	byte kind;
	String name;
	int count;

	ItemSlot(byte kind, String name) {
		this.kind = kind;
		this.name = name;
	}
}

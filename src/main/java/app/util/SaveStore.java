/*
 * Keeps one shared RMS record store open at a time and reads and writes whole records in it by
 * record ID. Each open method closes any other open store before opening the named one, creating
 * it if needed. Some of them seed blank one-byte records so that later writes can overwrite fixed
 * IDs. Every method catches and prints its own exceptions, so a failure shows only as nothing
 * written or a null read.
 */
package app.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

public final class SaveStore
{
	/**
	 * Shared by all the methods; null means no store is open.
	 */
	public static RecordStore store;

	public static void open(String name)
	{
		try
		{
			// Reopens only when no store or a different store is open, so repeated calls keep the
			// same handle.
			if ((store == null) || (!store.getName().equals(name))) {
				close();
				store = RecordStore.openRecordStore(name, true);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static void openWithRecords(String name, int slots, byte[][] dummy)
	{
		try
		{
			if ((store == null) || (!store.getName().equals(name))) {
				close();
				store = RecordStore.openRecordStore(name, true);
				// An empty store is seeded with slots one-byte records, so that setRecord can
				// later target them by ID.
				if (store.getNumRecords() == 0) {
					byte[] data = { 0 };
					for (int i = 0; i < slots; i++) {
						store.addRecord(data, 0, data.length);
					}
				}
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static void close()
	{
		try
		{
			if (store == null) {
				return;
			}
			store.closeRecordStore();
			// Cleared so that the next open call finds no store and opens afresh.
			store = null;
			System.gc();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static void saveData(byte[] data, int slot)
	{
		try
		{
			if (store == null) {
				return;
			}
			// With records present, the record at the slot ID is overwritten. In an empty store
			// the data is added as a new record instead, and the slot is ignored.
			if (store.getNumRecords() > 0) {
				store.setRecord(slot, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static byte[] readRecord(int index)
	{
		byte[] data;
		try
		{
			// Returns null when there is no store or no records; an ID that getRecord rejects
			// throws, which also yields null.
			if ((store == null) || (store.getNumRecords() <= 0)) {
				return null;
			}
			data = store.getRecord(index);

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		return data;
	}

	public static DataInputStream readFirstStream(int startIndex)
	{
		try
		{
			// A null result makes the stream constructor throw, which is caught and returns null.
			byte[] data = readRecord(startIndex);
			
			return new DataInputStream(new ByteArrayInputStream(data));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
	}

	public static void writeRecord(byte[] data, int index)
	{
		try
		{
			if (store == null) {
				return;
			}
			if (store.getNumRecords() > 0) {
				store.setRecord(index, data, 0, data.length);
			} else
				store.addRecord(data, 0, data.length);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	public static DataInputStream readStream(int index)
	{
		try
		{
			byte[] data = readRecordBytes(index);
			return new DataInputStream(new ByteArrayInputStream(data));
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
	
	private static byte[] readRecordBytes(int index)
	{
		byte[] data;
		try
		{
			if ((store == null) || (store.getNumRecords() <= 0)) {
				return null;
			}
			data = store.getRecord(index);

		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			return null;
		}
		return data;
	}

	public static void openWithSlots(String name, int slots)
	{
		try
		{
			// Returns early, without resetting anything, when the named store is already open.
			if ((store != null) && (store.getName().equals(name))) {
				return;
			}
			close();
			store = RecordStore.openRecordStore(name, true);

			// always resets five records, whatever slots says
			byte[] data = {0};
			if (store.getNumRecords() == 0) {
				for (int i = 0; i < 5; i++)
					store.addRecord(data, 0, data.length);
			} else
				for (int i = 0; i < 5; i++)
					if (1 + i <= store.getNumRecords())
						store.setRecord(1 + i, data, 0, data.length);
					else
						store.addRecord(data, 0, data.length);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/** Copies every record of the first store into the second, which stays open. */
	public static void moveStore(String sourceName, String targetName)
	{
		try
		{
			if ((store == null) || (!store.getName().equals(sourceName))) {
				close();
				store = RecordStore.openRecordStore(sourceName, true);
			}
			
			// Reads IDs 1 through the record count, one array entry per ID.
			byte[][] data = new byte[store.getNumRecords()][];
			for (int i = 0; i < data.length; i++) {
				data[i] = store.getRecord(i + 1);
			}
			// The source is closed before the target opens, leaving store pointing at the target.
			store.closeRecordStore();
			store = RecordStore.openRecordStore(targetName, true);
			if (store.getNumRecords() == 0) {
				for (int i = 0; i < data.length; i++) {
					store.addRecord(data[i], 0, data[i].length);
				}
			} else {
				// An existing target has its first records overwritten in order and any extra ones
				// added. Target records beyond the source's count are left as they were.
				for (int i = 0; i < data.length; i++)
					if (i < store.getNumRecords())
						store.setRecord(i + 1, data[i], 0, data[i].length);
					else
						store.addRecord(data[i], 0, data[i].length);
			}
		}
		catch (Exception error)
		{
			error.printStackTrace();
		}
	}
}

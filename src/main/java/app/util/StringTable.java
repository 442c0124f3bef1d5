package app.util;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Table of string arrays loaded from a resource and looked up by key
 */
public final class StringTable
{
	/** hashtable for access to strings */
	private Hashtable table = new Hashtable();

	/**
	 * Creates the string table
	 * 
	 * @param strFile resource name
	 * @throws IOException if the resource cannot be read
	 */
	public StringTable(String strFile) throws IOException
	{
		load(new DataInputStream(getClass().getResourceAsStream(strFile)));
	}

	/**
	 * Loads the strings
	 * 
	 * @param in data input stream
	 * @throws IOException if reading fails
	 */
	private void load(DataInputStream in) throws IOException
	{
		// Counts are signed bytes, so at most 127 keys and 127 strings per key.
		int keyCount = in.readByte();
		for(int i = 0; i < keyCount; i++)
		{
			String key = in.readUTF();
			String[] strings = new String[in.readByte()];
			for(int j = 0; j < strings.length; j++)
			{
				strings[j] = in.readUTF();
			}
			table.put(key, strings);
		}
		in.close();
	}

	/**
	 * Returns a string with a given key and index
	 * 
	 * @param key hashtable key for indexer
	 * @param i index
	 * @return string for a given key and index
	 */
	public final String getString(String key, int i)
	{
		// An unknown key throws a NullPointerException; an index out of range throws too.
		return ((String[])table.get(key))[i];
	}

	/**
	 * Returns all strings for a given key
	 * 
	 * @param key hashtable key
	 * @return string array for the given key
	 */
	public final String[] getStrings(String key)
	{
		// Returns null for an unknown key; the array is shared, so changing it changes the table.
		return (String[])table.get(key);
	}
}

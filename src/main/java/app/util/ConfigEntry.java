/*
 * Holds one entry's text fields and show rate, writes and reads them in a fixed binary order
 * through Data streams, and orders entries by label ignoring case.
 */
package app.util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.Serializable;

public class ConfigEntry implements Serializable, Comparable
{
	public String version;
	public String label = "", appType = "", description = "", packageName = "", iconPath = "";
	public String clickUrl = "", showType = "";
	public int showRate = 0;
	
	public ConfigEntry()
	{
		
	}
	
	public void writeTo(DataOutputStream os) throws IOException
	{
		os.writeUTF(label);
		os.writeUTF(appType);
		os.writeUTF(description);
		os.writeUTF(packageName);
		os.writeUTF(iconPath);
		
		os.writeUTF(clickUrl);
		os.writeUTF(showType);
		
		os.writeInt(showRate);
	}

	public int compareTo(Object another) {
		
		ConfigEntry entry = (ConfigEntry)another;
		return this.label.compareToIgnoreCase(entry.label);
	}
	
	public String toString(){ return label; }
	
	/**
	 * Reads fields in the same order writeTo writes them, so the two must change together; version
	 * is neither written nor read.
	 */
	public void readFrom(DataInputStream is) throws IOException
	{
		label = is.readUTF();
		appType = is.readUTF();
		description = is.readUTF();
		packageName = is.readUTF();
		iconPath = is.readUTF();
		
		clickUrl = is.readUTF();
		showType = is.readUTF();
		
		showRate = is.readInt();
	}
}

/*
 * Record of a name, path and timestamp that sorts newest first by timestamp, or by name ignoring
 * case when its own timestamp is 0.
 */
package app.util;

import java.io.Serializable;

public class TimedRecord implements Serializable, Comparable
{
	public String name = "";
	public String path = "";
	public long timestamp = 0;
	
	public int compareTo(Object another) {
		TimedRecord rec = (TimedRecord)another;
		if (rec == null)
			return 1;
		if (timestamp == 0)
			return name.compareToIgnoreCase(rec.name);
		// Difference divided by 1000: timestamps 5000 and 8000 give 3, so the older record sorts
		// after; records less than 1000 apart compare equal.
		return (int)((rec.timestamp - timestamp) / 1000);
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	public TimedRecord(String filePath, long time)
	{
		path = filePath;
		timestamp = time;
	}

	public TimedRecord() { }
}

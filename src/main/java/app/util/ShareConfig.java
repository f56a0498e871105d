/*
 * Parses a dash-separated share config of at least seven fields, resets the stored per-category
 * share counters once enough days have passed since the last reset, loads three counts into
 * shareCounts, and saves the raw string. The stored counters live in preferences under shareKeys,
 * one for each entry in shareCounts.
 */
package app.util;

import app.trace.DebugTrace;

public class ShareConfig {

	public static ShareConfig instance;
	
	public static String shareKeys[] = {"Shared_Bestie", "Shared_Brushes", "Shared_Others"};
	public static int shareCounts[] = {0, 0, 0};
	
	public static String configKeyName = "AppShare_Config", 
						 installTimeKey = "AppShare_InstallTime",
						 resetTimeKey = "AppShare_ResetTime";
	public static int shareIndex = 0;
	/**
	 * Returns the stored counter for idx, or 0 for an index outside shareCounts.
	 */
	public static int getShareCount(int idx)
	{
		if (idx < 0 || idx >= shareCounts.length) return 0;
		return PrefsHelper.getIntPref(shareKeys[idx], 0);
	}
	
	public static void setShareConfig(String cfg)
	{
		DebugTrace.b("# setShareConfig cfg = ", cfg);
		try
		{
			String parts[] = cfg.split("-");
			if (parts == null || parts.length < 7) return;
			
			String message = "Share cfg: ";
			for (int i = 0; i < parts.length; i++)
				message  += String.format("m%d = %s, ", i, parts[i]);
			
			int shareMode = AppUtils.parseIntSafe(parts[0]);
		
			//Check reset count time
			int curDays = 0;
			try
			{
				long installTime = PrefsHelper.getLongPref(resetTimeKey, 0L);
				if (installTime > 0)
				{
					long curTime = System.currentTimeMillis();
					long installDuration = curTime - installTime;
					// Whole days since the last reset, truncated, so 36 hours gives 1.
					curDays = (int)(installDuration / (1000*60*60*24));
				}
			} catch(Exception e2){ e2.printStackTrace(); }
			
			// Counters reset only when more days than field 1 have passed, and the reset time then
			// restarts from now.
			if (curDays > AppUtils.parseIntSafe(parts[1]))
			{
				for (int i = 0; i < shareCounts.length; i++)
					PrefsHelper.setIntPref(shareKeys[i], 0);
				
				PrefsHelper.setLongPref(resetTimeKey, System.currentTimeMillis());
			}
			
			int shareTarget = AppUtils.parseIntSafe(parts[2]);
			int shareInterval = AppUtils.parseIntSafe(parts[3]);
			
			shareCounts[0] = AppUtils.parseIntSafe(parts[4]);
			shareCounts[1] = AppUtils.parseIntSafe(parts[5]);
			shareCounts[2] = AppUtils.parseIntSafe(parts[6]);
		
			PrefsHelper.setStringPref(configKeyName, cfg);
		}
		catch(Exception e){ e.printStackTrace(); }
	}
	
}

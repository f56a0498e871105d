/*
 * Saves a dash-separated ads config string to preferences under "Ads_Config" once it splits into
 * at least four fields.
 */
package app.util;

public class AdsConfig {

	public static AdsConfig instance;
	
	public static void saveAdsConfig(String cfg)
	{
		try
		{
			String parts[] = cfg.split("-");
        	// With fewer than four fields nothing is saved, and any earlier stored config stays in
        	// place.
        	if (parts == null || parts.length < 4) return;
        	
        	String _dbg = String.format("## ADS days=%s, b=%s, r=%s, c=%s... ", 
        					parts[0], parts[1], parts[2], parts[3]);
        	
        	int day = AppUtils.parseIntSafe(parts[0]);
        	int bestieId = AppUtils.parseIntSafe(parts[1]);
        	int bottomAtOne = AppUtils.parseIntSafe(parts[2]);
        	int brushPack = AppUtils.parseIntSafe(parts[3]);
        	
    		PrefsHelper.setStringPref("Ads_Config", cfg);
		}
		catch(Exception e){ e.printStackTrace(); }
	}
	
}

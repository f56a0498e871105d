/*
 * Keeps three rotating lists of promo entries, news, feed and popup, filled from a local cache
 * file or from the server. init sets the data directory, creates the lists and loads the cache;
 * fetchNewsConfig later downloads a fresh list on a background thread, rewrites the cache and
 * reloads the lists. The next* methods walk their list round-robin and return an entry only when a
 * random draw falls under its showRate. init, the next* methods and the reload after a fetch hold
 * the NewsManager class lock while touching this shared static state.
 */
package app.util;

import android.net.Uri;
import android.text.format.DateUtils;

import app.trace.DebugTrace;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class NewsManager
{
	public static NewsManager instance;
	
	/**
	 * Directory holding the newspromo cache file and the downloaded icons.
	 */
	public static String dataDir = "";
	public static List<ConfigEntry> newsItems;
	public static List<ConfigEntry> feedItems;
	public static List<ConfigEntry> popupItems;
	/**
	 * Current position in each list; -1 means nothing has been picked since the last load.
	 */
	public static int newsIndex;
	public static int feedIndex;
	public static int popupIndex;
	
	
	/**
	 * Must run before any other method, because the lists are created here and stay null until
	 * then.
	 */
	public static void init(String dataDirectory)
	{
		synchronized (NewsManager.class) {
			try {
				dataDir = dataDirectory;
				newsItems = new ArrayList<ConfigEntry>();
				feedItems = new ArrayList<ConfigEntry>();
				popupItems = new ArrayList<ConfigEntry>();
				loadNewsConfig(null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Replaces all three lists from list, or from the cache file when list is null, sorting each
	 * entry by the prefix of its appType; entries with any other prefix are dropped. Resetting the
	 * indexes to -1 makes the next call of each next* method start at position 0. Both callers
	 * here hold the class lock; the method itself takes none.
	 */
	public static void loadNewsConfig(List<ConfigEntry> list)
	{
		try {
			newsItems.clear();
			feedItems.clear();
			popupItems.clear();
			popupIndex = -1;
			feedIndex = -1;
			newsIndex = -1;
			if (list == null) {
				list = new ArrayList<ConfigEntry>();
				loadCachedList("newspromo", list);
			}
			for (int k = 0; k < list.size(); k++) {
				ConfigEntry item = list.get(k);
				if (item.appType.startsWith("NEWS")) {
					newsItems.add(item);
				} else if (item.appType.startsWith("FEED")) {
					feedItems.add(item);
				} else if (item.appType.startsWith("POPUP")) {
					popupItems.add(item);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Advances to the next news entry, wrapping at the end, and returns it with showRate percent
	 * chance, else null. The index moves even when the draw fails, so a skipped entry waits a full
	 * round. With one entry the wrap lands back on the old index and null is returned, so that
	 * entry is returned at most once per load.
	 */
	public static ConfigEntry nextNews()
	{
		synchronized (NewsManager.class) {
			if (newsItems.size() > 0) {
				int oldIndex = newsIndex;
				newsIndex++;
				if (newsIndex >= newsItems.size())
					newsIndex = 0;
				if (newsIndex == oldIndex)
					return null;
				ConfigEntry out = newsItems.get(newsIndex);
				// nextInt(100) yields 0 to 99, so showRate 30 passes 30 times in 100, 100 or more
				// always passes and 0 or less never does.
				int randVal = new Random().nextInt(100);
				if (randVal < out.showRate) {
					return out;
				}
			}
			return null;
		}
	}
	
	public static ConfigEntry nextFeed()
	{
		synchronized (NewsManager.class) {
			if (feedItems.size() > 0) {
				int oldIndex = feedIndex;
				feedIndex++;
				if (feedIndex >= feedItems.size())
					feedIndex = 0;
				if (feedIndex == oldIndex)
					return null;
				ConfigEntry out = feedItems.get(feedIndex);
				int randVal = new Random().nextInt(100);
				if (randVal < out.showRate) {
					return out;
				}
			}
			return null;
		}
	}
	
	/**
	 * Same rotation as nextNews; ignoreRandom returns the picked entry without the showRate draw.
	 */
	public static ConfigEntry nextPopup(final boolean ignoreRandom)
	{
		synchronized (NewsManager.class) {
			if (popupItems.size() > 0) {
				int oldIndex = popupIndex;
				popupIndex++;
				if (popupIndex >= popupItems.size())
					popupIndex = 0;
				if (popupIndex == oldIndex)
					return null;
				ConfigEntry out = popupItems.get(popupIndex);
				if (ignoreRandom)
					return out;
				int randVal = new Random().nextInt(100);
				if (randVal < out.showRate) {
					return out;
				}
			}
			return null;
		}
	}

	/**
	 * Returns at once when there is no network; otherwise a thread checks the refresh interval and
	 * fetches, so the caller never waits for the request.
	 */
	public static void fetchNewsConfig(final int refreshHours)
	{
		synchronized (NewsManager.class) {
			if (!AppUtils.isNetworkAvailable())
				return;
			Thread th = new Thread()
			{
				public void run()
				{
					long currTime = System.currentTimeMillis();
					// The default of 0 makes the elapsed time huge when no reload was ever stored,
					// so the first call always fetches.
					long lastTime = PrefsHelper.getLongPref("Promo_ReloadTime", 0);
					// Whole hours by integer division: 5.9 hours elapsed counts as 5, so with
					// refreshHours 6 no request is made.
					long elapsed = (currTime - lastTime) / DateUtils.HOUR_IN_MILLIS; // hours
					if (elapsed < refreshHours) {
						return;
					}
					List<ConfigEntry> arrayList = new ArrayList<ConfigEntry>();
					ConfigEntry tmpInfo = null;
					
					String localDataDir = NewsManager.dataDir;
					String url = String.format("%s/%s?cmd=getlist&type=newspromo&app=%s", ApiClient.apiHost, "api/appcli.php", ApiClient.appName);
					// Stays -1 unless a non-empty reply parses completely; then it holds the entry
					// count, which may be 0.
					int retCode = -1;
					DebugTrace.logPair("## doGetNewsPromo() url = ", url);
					try {
						Uri.Builder postParams = new Uri.Builder();
						postParams.appendQueryParameter("dev_uid", AppUtils.getOrCreateInstallId());
						postParams.appendQueryParameter("dev_lang", AppUtils.getLocaleTag());
						postParams.appendQueryParameter("ver_code", String.valueOf(AppUtils.versionCode));
						postParams.appendQueryParameter("ver_name", String.valueOf(AppUtils.versionName));
						String query = postParams.build().getEncodedQuery();
						HttpURLConnection conn = ApiClient.openPostConnection(url, null);
						String jsonStr = ApiClient.postAndRead(conn, query);
						if (!jsonStr.equals("")) {
							JSONArray ja = new JSONArray(jsonStr);
							for (int i = 0; i < ja.length(); i++) {
								JSONObject jo = ja.getJSONObject(i);
								tmpInfo = new ConfigEntry();
								tmpInfo.label  = jo.getString("AppName");
								tmpInfo.appType = jo.getString("AppType");
								tmpInfo.description = jo.getString("AppDesc");
								tmpInfo.version = jo.getString("Version");
								tmpInfo.packageName = jo.getString("Package");
								tmpInfo.showType = jo.getString("ShowType");
								tmpInfo.showRate = jo.getInt("ShowRate");
								tmpInfo.iconPath = jo.getString("IconUrl");
								tmpInfo.clickUrl = jo.getString("AppUrl");

								try {
									// A remote icon is saved in the data directory under the URL's
									// last path segment and downloaded only if that file is
									// missing; iconPath switches to the local path whether or not
									// the download succeeds.
									if (tmpInfo.iconPath.startsWith("http")) 
									{
										int pos = tmpInfo.iconPath.lastIndexOf('/');
										String saveName = tmpInfo.iconPath.substring(pos + 1);
										String saveToPath = localDataDir + saveName;
										File file = new File(saveToPath);
										if (!file.exists()) {
											ApiClient.downloadFile(tmpInfo.iconPath, saveToPath);
										}
										tmpInfo.iconPath = saveToPath;
									}
								} catch (Exception e) {
									e.printStackTrace();
								}
									
								arrayList.add(tmpInfo);
							}
							retCode = arrayList.size();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Only a fully parsed reply updates the reload time, cache and lists; after a
					// failure the old lists stay and the next call may try again.
					if (retCode >= 0) {
						PrefsHelper.setLongPref("Promo_ReloadTime", currTime);
						try {
							DataOutputStream dos = new DataOutputStream(new FileOutputStream(NewsManager.dataDir + "/" + "newspromo"));
							// Cache layout: an int header of 102, the entry count, then each entry
							// as ConfigEntry.writeTo writes it; loadCachedList reads it back in
							// the same order.
							dos.writeInt(102);
							dos.writeInt(arrayList.size());
							for (int k = 0; k < arrayList.size(); k++) {
								tmpInfo = arrayList.get(k);
								tmpInfo.writeTo(dos);
							}
							dos.flush();
							dos.close();
						} catch (final Exception ex) {
							ex.printStackTrace();
						}
						synchronized (NewsManager.class) {
							loadNewsConfig(arrayList);
						}
					}
				}
			};
			th.start();
		}
	}
	
	/**
	 * Appends the entries of a cache file in dataDir to list and returns true; returns false if
	 * the file is missing or reading fails, and entries read before a failure stay in list.
	 */
	public static boolean loadCachedList(final String fileName, List<ConfigEntry> list)
	{
		try {
			String loadPath = dataDir + "/" + fileName;
			File file = new File(loadPath);
			if (!file.exists())
				return false;
			DataInputStream dis = new DataInputStream(new FileInputStream(loadPath));
			int magic = dis.readInt();
			int count = dis.readInt();
			for (int i = 0; i < count; i++) {
				ConfigEntry tmpInfo = new ConfigEntry();
				tmpInfo.readFrom(dis);
				list.add(tmpInfo);
			}
			dis.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
}

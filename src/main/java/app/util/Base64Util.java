package app.util;

import android.util.Base64;

/**
 * Base64 for the HTTP Basic header of ApiClient.
 */
public class Base64Util {

	public static String encode(byte[] data) {
		// NO_WRAP keeps the output on one line. A line break inside an HTTP header value would
		// split the header.
		return Base64.encodeToString(data, Base64.NO_WRAP);
	}
}

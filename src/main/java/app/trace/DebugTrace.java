package app.trace;

/**
 * String building for trace and key strings: a(x, y) is x + y in that order, a(x) and log(x) start
 * a StringBuilder with x.
 */
public final class DebugTrace {

	public static String a(String first, String second) {
		return first + second;
	}

	public static StringBuilder a(String start) {
		return new StringBuilder(start);
	}

	/**
	 * Same concatenation as a(first, second). Java string concatenation turns a null argument into
	 * the text "null".
	 */
	public static String b(String first, String second) {
		return first + second;
	}

	public static StringBuilder log(String start) {
		return new StringBuilder(start);
	}

	public static String logPair(String first, String second) {
		return first + second;
	}
}

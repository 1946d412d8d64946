/*
 * String helpers: stripPrefix returns null when the prefix is absent, and split cuts on a single
 * character, keeping empty fields.
 */
package one.transport.ut2.utils;

public final class StringUtils {

	private static final String[] EMPTY_STRING_LIST = new String[0];

	private StringUtils() {
	}

	public static String stripPrefix(String prefix, String s) {
		if (s.startsWith(prefix)) {
			return s.substring(prefix.length());
		}
		else {
			return null;
		}
	}

	/**
	 * Delimiters are counted first to size the array. Every delimiter adds a field, so "a,," gives
	 * a and two empty strings.
	 */
	public static String[] split(String input, char delimiter) {
		if (input == null || input.isEmpty()) {
			return EMPTY_STRING_LIST;
		}

		int parts = 1;
		int start = 0;

		for (;;) {
			int index = input.indexOf(delimiter, start);
			if (index == -1) {
				break;
			}
			parts++;
			start = index + 1;
		}

		String[] ret = new String[parts];

		int j = 0;
		start = 0;

		for (;;) {
			int index = input.indexOf(delimiter, start);
			if (index == -1) {
				break;
			}
			ret[j++] = input.substring(start, index);
			start = index + 1;
		}

		ret[j] = input.substring(start);
		return ret;
	}

}

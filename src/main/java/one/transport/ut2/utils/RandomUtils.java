/*
 * Static helpers for random bytes, numbers, strings and picks. Each draws from a per-thread
 * java.util.Random created on first use, so threads never share a generator.
 */
package one.transport.ut2.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Random;

public final class RandomUtils {

	private static final ThreadLocal<Random> RANDOM = new ThreadLocal<Random>() {
		@Override
		protected Random initialValue() {
			return new Random();
		}
	};

	public static Random current() {
		return RANDOM.get();
	}

	public static byte[] nextBytes(int length) {
		byte[] data = new byte[length];
		current().nextBytes(data);
		return data;
	}

	public static void fill(byte[] buffer) {
		current().nextBytes(buffer);
	}

	public static byte[] nextBits(int bits) {
		// Only whole bytes are allowed. With assertions on, a count that is not a multiple of 8
		// fails; with them off, it is rounded up to whole bytes.
		assert (bits & 0x7) == 0;
		return nextBytes((bits + 7) / 8);
	}

	public static long nextLong() {
		return RANDOM.get().nextLong();
	}

	public static long nextLongAbs() {
		return nextLong() & Long.MAX_VALUE;
	}

	public static String nextString(int len) {
		Random random = RANDOM.get();
		char[] chars = new char[len];
		int value = 0;
		int remaining = 0;
		for (int index = 0; index < len; ++index) {
			if (remaining == 0) {
				// 62^5: one draw yields five base-62 digits
				value = random.nextInt(916132832);
				remaining = 5;
			}
			// Takes base-62 digits from the low end: 0-9 become digits, 10-35 uppercase and 36-61
			// lowercase, so 61 gives 'z'.
			int digit = value % 62;
			value /= 62;
			--remaining;
			if (digit < 10) {
				chars[index] = (char) ('0' + digit);
			}
			else if (digit < 36) {
				chars[index] = (char) ('A' + digit - 10);
			}
			else {
				chars[index] = (char) ('a' + digit - 10 - 26);
			}
		}
		return new String(chars);
	}

	public static int nextInt() {
		return current().nextInt();
	}

	public static int nextInt(int bound) {
		return current().nextInt(bound);
	}

	/**
	 * The result lies in [from, to), and an empty or reversed range throws.
	 */
	public static int nextInt(int from, int to) {
		int delta = to - from;
		if (delta > 0) {
			return nextInt(delta) + from;
		}
		throw new IllegalArgumentException();
	}

	public static long nextLong(long bound) {
		if (bound <= 0) {
			throw new IllegalArgumentException("bound must be positive");
		}
		Random random = current();
		if (bound <= Integer.MAX_VALUE) {
			return random.nextInt((int) bound);
		}
		// For bounds beyond the int range, u - r + m overflows negative exactly when u falls in
		// the last partial block of bound values. Those draws are retried so every remainder stays
		// equally likely.
		long m = bound - 1;
		long r;
		for (long u;;) {
			r = (u = random.nextLong() & Long.MAX_VALUE) % bound;
			if (u - r + m >= 0)
				break;
		}
		return r;
	}

	public static double nextDouble() {
		return current().nextDouble();
	}

	public static boolean nextBoolean(double probability) {
		return nextDouble() < probability;
	}

	public static <T> T nextItem(Collection<T> collection) {
		int size = collection.size();
		// Walks to the chosen index in iteration order. An empty collection makes nextInt throw
		// IllegalArgumentException.
		int index = nextInt(size);
		for (T item : collection) {
			if (index == 0) {
				return item;
			}
			index -= 1;
		}
		throw  new RuntimeException();
	}

	public static <T> T nextItem(T[] array) {
		return array[nextInt(array.length)];
	}

	public static <T> List<T> selectRandom(T[] items, int amount) {
		return selectRandom(Arrays.asList(items), amount);
	}

	/**
	 * A partial Fisher-Yates shuffle on a copy: after i steps the first i slots hold a uniform
	 * selection. The amount is capped at the collection size.
	 */
	public static <T> List<T> selectRandom(Collection<T> items, int amount) {
		Object[] array = items.toArray();
		int n = array.length;
		if (amount > n) amount = n;
		Random random = current();
		for (int i = 0; i < amount; ++i) {
			int idx = i + random.nextInt(n - i);
			Object temp = array[idx];
			array[idx] = array[i];
			array[i] = temp;
		}
		array = Arrays.copyOf(array, amount);
		return (List<T>) (List) Arrays.asList(array);
	}

}

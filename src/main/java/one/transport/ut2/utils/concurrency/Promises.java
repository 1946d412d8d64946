/*
 * A factory that returns a new promise which has not yet been completed.
 */
package one.transport.ut2.utils.concurrency;

public class Promises {

	public static <T> Promise<T> create() {
		return new PromiseImpl<T>();
	}

}

/*
 * Immutable name and value of one AHttp header, as returned by a response head.
 */
package one.transport.ut2.ahttp2;

public class AHttpHeader {
	private final String name;
	private final String value;

	public AHttpHeader(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
}

/*
 * A byte range: dataLength bytes of data starting at dataOffset.
 */
package one.transport.ut2.ahttp2;

public class DataBlock {
	public byte[] data;
	public int dataOffset;
	public int dataLength;
}

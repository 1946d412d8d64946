/*
 * Builds the reply the client reads: a head message with #CODE and #STATUS then the added headers,
 * the length-prefixed body, and a 0 byte marking that no parts follow.
 */
package one.transport.ut2.ahttp2;

import one.transport.ut2.utils.io.MemoryOutputStream;
import one.transport.ut2.utils.message.MessageWriter;
import one.transport.ut2.utils2.Varint;

public class AHttpResponse {
	private final MessageWriter headerBlock = new MessageWriter();

	private int code;
	private String statusLine;
	private byte[] content;

	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}

	public String getStatusLine() {
		return statusLine;
	}

	public void setStatusLine(String statusLine) {
		this.statusLine = statusLine;
	}

	public void addHeader(String name, String value) {
		headerBlock.putString(name, value);
	}

	public void setContent(byte[] content) {
		this.content = content;
	}

	public byte[] toByteArray() {
		try {
			// This local writer shadows the field; the field's headers are appended after the
			// reserved keys.
			MessageWriter headerBlock = new MessageWriter();
			headerBlock.putInt(AHttp.CODE, code);
			headerBlock.putString(AHttp.STATUS, statusLine);
			this.headerBlock.writeTo(headerBlock);
			MemoryOutputStream buffer = new MemoryOutputStream();

			Varint.writeUInt(headerBlock.size(), buffer);
			headerBlock.writeTo(buffer);

			// A null body is sent as length 0.
			if (content != null) {
				Varint.writeUInt(content.length, buffer);
				buffer.write(content);
			} else {
				Varint.writeUInt(0, buffer);
			}

			buffer.writeByte(0);
			return buffer.toByteArray();
		} catch (Exception e) {
			// Exceptions from the writers are rethrown unchecked.
			throw new RuntimeException(e);
		}
	}
}

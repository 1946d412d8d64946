/*
 * Parses a run of parts, each introduced by a flag byte with the MORE_CHUNK bit set; the first
 * byte without that bit ends the list. getParts returns a read-only view.
 */
package one.transport.ut2.ahttp2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import one.transport.ut2.utils.io.MemoryInputStream;

public class AHttpMsg {
	private final List<AHttpPart> parts = new ArrayList<>();

	public AHttpMsg(MemoryInputStream input) throws IOException {
		while (true) {
			int flag = 0xff & input.readByte();
			if ((flag & AHttp.MORE_CHUNK) == 0)
				break;

			AHttpPart part = new AHttpPart(input);
			parts.add(part);
		}
	}

	public List<AHttpPart> getParts() {
		return Collections.unmodifiableList(parts);
	}
}

/*
 * Reserved argument keys that share the head messages with ordinary headers; they start with "#",
 * which is how header listings skip them. MORE_CHUNK is the flag bit announcing another part.
 */
package one.transport.ut2.ahttp2;

import one.transport.ut2.utils.message.MessageBuf;

final class AHttp {
	static final MessageBuf SCHEMA = new MessageBuf("#SCHEMA");
	static final MessageBuf HOST = new MessageBuf("#HOST");
	static final MessageBuf METHOD = new MessageBuf("#METHOD");
	static final MessageBuf URI = new MessageBuf("#URI");
	static final MessageBuf CODE = new MessageBuf("#CODE");
	static final MessageBuf STATUS = new MessageBuf("#STATUS");
	static final MessageBuf PART_NAME = new MessageBuf("#NAME");
	static final MessageBuf PART_FILENAME = new MessageBuf("#FILENAME");

	static final int MORE_CHUNK = 1;
}

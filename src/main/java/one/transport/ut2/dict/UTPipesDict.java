/*
 * Wraps protocol names in MessageBuf constants created once at class load, so every user shares
 * the same instances. The top-level constants hold the op key, operation codes and two further
 * keys. Nested classes group names by area: each DIR is a path, and its sibling fields are key
 * names.
 */
package one.transport.ut2.dict;

import one.transport.ut2.utils.message.MessageBuf;

public class UTPipesDict {
    public static final MessageBuf OP = new MessageBuf("op");
    public static final MessageBuf OP_UPD = new MessageBuf("UPD");
    public static final MessageBuf OP_PSH = new MessageBuf("PSH");
    public static final MessageBuf OP_ACK = new MessageBuf("ACK");

    public static final MessageBuf VOL = new MessageBuf("VOL");
    public static final MessageBuf CNT = new MessageBuf("CNT");

    /**
     * Field names of a push message; unlike most groups it has no DIR path.
     */
    public static class Push {
        public static final MessageBuf HANDLER = new MessageBuf("handler");
        public static final MessageBuf TAG = new MessageBuf("tag");
        public static final MessageBuf SIGNAL = new MessageBuf("signal");
        public static final MessageBuf BODY = new MessageBuf("body");
    }

    public static class Auth {
        public static final MessageBuf DIR = new MessageBuf("/conf/auth");
        public static final MessageBuf SESSION_KEY = new MessageBuf("session_key");
        public static final MessageBuf APPLICATION_KEY = new MessageBuf("application_key");
    }

    public static class User {
        public static final MessageBuf DIR = new MessageBuf("/conf/user");
        public static final MessageBuf USER_AGENT = new MessageBuf("user_agent");
    }

    public static class Principal {
        public static final MessageBuf DIR = new MessageBuf("/sys/principal");
        public static final MessageBuf AUTH_INITIALS = new MessageBuf("auth_initials");
        public static final MessageBuf USER_ID = new MessageBuf("user_id");
        public static final MessageBuf DEVICE_ID = new MessageBuf("device_id");
        public static final MessageBuf APP_VERSION = new MessageBuf("app_version");
    }

    /**
     * Unlike the other groups, these are complete paths with no separate DIR, such as
     * "/sys/endpoint_id".
     */
    public static class Sys {
        public static final MessageBuf REMOTE_IP = new MessageBuf("/sys/net/remote_ip");
        public static final MessageBuf ENDPOINT_ID = new MessageBuf("/sys/endpoint_id");
    }

    /**
     * Mech1 and Mech2 each pair one path, "/conf/mech1" or "/conf/mech2", with a single key.
     */
    public static class Mech1 {
        public static final MessageBuf DIR = new MessageBuf("/conf/mech1");
        public static final MessageBuf SUBSCRIPTION_ARGS = new MessageBuf("subscription_args");
    }

    public static class Mech2 {
        public static final MessageBuf DIR = new MessageBuf("/conf/mech2");
        public static final MessageBuf HANDLERS = new MessageBuf("handlers");
    }
}

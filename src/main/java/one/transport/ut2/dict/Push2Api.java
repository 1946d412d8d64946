/*
 * Defines the short names of a compact push protocol. METHOD is the key for a method code, ARG_
 * names are argument keys, PROP_ names are dotted property names, and SIGNAL_ values name signal
 * kinds.
 */
package one.transport.ut2.dict;

public final class Push2Api {
    public static final String METHOD = "m";
    public static final String METHOD_ASSIGN = "a";
    /**
     * A reply code is the request code with '!' appended: "a" gives "a!", "s+" gives "s+!", and
     * the same rule turns the ping "." into the pong ".!".
     */
    public static final String METHOD_ASSIGN_RET = METHOD_ASSIGN + '!';

    public static final String METHOD_SUBSCRIBE = "s+";
    public static final String METHOD_SUBSCRIBE_RET = METHOD_SUBSCRIBE + '!';
    public static final String METHOD_UNSUBSCRIBE = "s-";
    public static final String METHOD_UNSUBSCRIBE_RET = METHOD_UNSUBSCRIBE + '!';

    public static final String METHOD_UPDATE_PROPS = "p";
    public static final String METHOD_UPDATE_PROPS_RET = METHOD_UPDATE_PROPS + '!';

    public static final String METHOD_MESSAGE = "g";

    public static final String METHOD_PING = ".";
    public static final String METHOD_PONG = METHOD_PING + '!';

    public static final String ARG_SESSION_KEY = "sk";
    public static final String ARG_APPLICATION_KEY = "ak";

    /**
     * The two error keys share the '!' prefix: "!c" for the code and "!m" for the message.
     */
    public static final String ARG_PROPS_SET = "#";
    public static final String ARG_SUCCESS = "?";
    public static final String ARG_ERROR_CODE = "!c";
    public static final String ARG_ERROR_MESSAGE = "!m";

    public static final String ARG_USER_ID = "@";
    public static final String ARG_PAYLOAD = "L";
    public static final String ARG_PAYLOAD_LABEL = "LL";
    public static final String ARG_ENDPOINT_ID = "e";
    public static final String ARG_TIMESTAMP = "t";

    public static final String ARG_SIGNAL = "sig";

    /**
     * These properties share the "sys." prefix, while the notification-feed etag below sits under
     * "cookie.".
     */
    public static final String PROP_ENDPOINT_ID = "sys.endpoint.id";
    public static final String PROP_USER_ID = "sys.user.id";
    public static final String PROP_DEVICE_ID = "sys.device.id";
    public static final String PROP_DEVICE_GROUP = "sys.device.group";
    public static final String PROP_APP_VERSION = "sys.app.version";

    public static final String PROP_ETAG_NOTIFICATION_FEED = "cookie.etag.notification_feed";

    public static final String SIGNAL_RESET = "reset";
    public static final String SIGNAL_NOTIFICATION_FEED = "notification_feed";
    public static final String SIGNAL_DISCUSSIONS_EVENT = "discussion_event";

    public static final String LABEL_EVENTS_GET = "eventsGet";
}

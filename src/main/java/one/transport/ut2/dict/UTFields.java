/*
 * Holds field names for an action-based message format: the action key with its values set, unset,
 * push and ping, plus keys grouped under the auth., sys. and user. prefixes. Prefixed keys are
 * joined at compile time, so AUTH_USER_ID is "auth.uid". The private constructor blocks
 * instantiation.
 */
package one.transport.ut2.dict;

public final class UTFields {
    public static final String ACTION = "action";
    public static final String ACTION_SET = "set";
    public static final String ACTION_UNSET = "unset";
    public static final String ACTION_PUSH = "push";
    public static final String ACTION_PING = "ping";

    public static final String REF = "ref";
    public static final String PROPS = "props";
    public static final String DATA = "data";

    public static final String AUTH_PREFIX = "auth.";
    public static final String AUTH_USER_ID = AUTH_PREFIX + "uid";
    public static final String AUTH_SESSION_KEY = AUTH_PREFIX + "session_key";
    public static final String AUTH_APPLICATION_KEY = AUTH_PREFIX + "application_key";

    public static final String SYS_PREFIX = "sys.";
    public static final String SYS_REMOTE_IP = SYS_PREFIX + "remote_ip";

    public static final String USER_PREFIX = "user.";
    public static final String USER_AGENT = USER_PREFIX + "agent";
    public static final String USER_SUBSCRIPTION_ARGS = USER_PREFIX + "subscription_args";

    private UTFields() {
    }
}

/*
 * Holds the string keys and fixed values of a message format. These are the ACTION key with its
 * action names, keys for data, result code and reason, login fields for token authentication, and
 * dotted user keys. The private constructor keeps the class from being instantiated, and every
 * member is a compile-time constant.
 */
package one.transport.ut2.dict;

public final class PFields {
    public static final String ACTION = "ACTION";
    public static final String ACTION_LOGIN = "login";
    public static final String ACTION_LOGOUT = "logout";
    public static final String ACTION_ENABLE = "enable";
    public static final String ACTION_DISABLE = "disable";
    public static final String ACTION_UPDATE_PROPS = "props";
    public static final String ACTION_PUSH = "push";
    public static final String ACTION_CONFIRMED = "confirmed";

    public static final String DATA = "DATA";
    public static final String CODE = "CODE";
    public static final String REASON = "REASON";

    public static final String AUTH_METHOD = "METHOD";
    public static final String AUTH_METHOD_TOKEN = "loginByToken";
    public static final String AUTH_TOKEN = "TOKEN";
    public static final String AUTH_APP_KEY = "APPLICATION_KEY";
    public static final String AUTH_VERIFICATION_SUPPORTED = "VERIFICATION_SUPPORTED";

    public static final String USER_AGENT = "user.agent";
    public static final String USER_SUBSCRIPTION_ARGS = "user.subscription_args";

    private PFields() {
    }
}

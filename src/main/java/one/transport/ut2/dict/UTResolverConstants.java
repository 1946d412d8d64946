/*
 * Names the messages and argument keys of a cluster lookup. Request and response names come in
 * three forms: deprecated bare ones, ".request"/".response" suffixes and short ".req"/".res"
 * suffixes. The ARG_ keys are single characters such as "i" and "d".
 */
package one.transport.ut2.dict;

public final class UTResolverConstants {
    @Deprecated
    public static final String CLUSTER_REQUEST = "getCluster";
    @Deprecated
    public static final String CLUSTER_RESPONSE = "cluster";

    public static final String GET_CLUSTER_REQUEST = "getCluster.request";
    public static final String GET_CLUSTER_RESPONSE = "getCluster.response";

    public static final String GET_CLUSTER_REQ = "getCluster.req";
    public static final String GET_CLUSTER_RES = "getCluster.res";

    public static final String ARG_ID = "i";
    public static final String ARG_DATA = "d";
    public static final String ARG_VERSION = "v";
    public static final String ARG_CLUSTER_STATUS = "s";
    public static final String ARG_REQ_ID = "#";
    public static final String ARG_CDN_AFFINITY = "f";

    private UTResolverConstants() {
    }
}

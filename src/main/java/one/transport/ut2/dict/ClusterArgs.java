/*
 * Holds string keys for cluster settings: an enabled switch and a fallback flag.
 */
package one.transport.ut2.dict;

public class ClusterArgs {
    public static final String ARG_ENABLED = "enabled";

    public static final String AGR_FLAG_USE_FALLBACK = "flag.use-fallback";
}

/*
 * Lists the host states; resolve compares a name exactly with each constant's name and returns
 * undefined for unknown or null input.
 */
package one.transport.ut2.cluster;

public enum ClusterHostStatus {
    starting,
    running,
    suspended,
    stopping,
    stopped,
    error,
    unreachable,
    undefined;

    public static ClusterHostStatus resolve(String name) {
        for (ClusterHostStatus item : values()) {
            if (item.toString().equals(name)) {
                return item;
            }
        }
        return undefined;
    }
}

/* Stand-in for the host platform: the metadata store. */
package kd.bos.metadata.dao;

public final class MetadataDao {

    private MetadataDao() {
    }

    /** The stand-in keeps no app cache: every read sees the last save. */
    public static void cleanAllPortalAppCache() {
    }
}

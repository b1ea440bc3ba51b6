/* Stand-in for the host platform: the metadata change log service. */
package kd.bos.service.metadata;

public interface MetadataLogService {
    void addAppMetaLog(String appId, int logType, long logId, int metaType);

    void addMetaLog(String formId, String formNumber, int logType, long logId, int metaType);
}

/* Stand-in for the host platform: hands out host services; the metadata log writes to the program's log. */
package kd.bos.service;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.metadata.MetadataLogService;

public final class ServiceFactory {

    private static final Log LOG = LogFactory.getLog(ServiceFactory.class);

    private ServiceFactory() {
    }

    public static Object getService(Class<?> type) {
        if (type == MetadataLogService.class) {
            return new MetadataLogService() {
                @Override
                public void addAppMetaLog(String appId, int logType, long logId, int metaType) {
                    LOG.info("metadata log {}: app {} type {}", logId, appId, logType);
                }

                @Override
                public void addMetaLog(String formId, String formNumber, int logType, long logId, int metaType) {
                    LOG.info("metadata log {}: form {} ({}) type {}", logId, formNumber, formId, logType);
                }
            };
        }
        throw new IllegalArgumentException("no service " + type.getName());
    }
}

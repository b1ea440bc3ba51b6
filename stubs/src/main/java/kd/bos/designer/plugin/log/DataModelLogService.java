/* Stand-in for the host platform's designer: the submit history of data models. */
package kd.bos.designer.plugin.log;

public interface DataModelLogService {

    void addDataModelLog(String modelId, String mdlCode, String submitter, String description);
}

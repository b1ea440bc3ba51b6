/*
 * Stand-in for the host platform: one operation type of the catalogue (id, name, order, the model
 * types it applies to, its service class). The stand-in catalogue carries no descriptions and no
 * parameter setting forms.
 */
package kd.bos.entity.operate;

import kd.bos.dataentity.entity.LocaleString;

public class OperationType {

    private final String id;
    private final LocaleString name;
    private final long seq;
    private final String modelType;
    private final String opServiceClass;

    public OperationType(String id, LocaleString name, long seq, String modelType, String opServiceClass) {
        this.id = id;
        this.name = name;
        this.seq = seq;
        this.modelType = modelType;
        this.opServiceClass = opServiceClass;
    }

    public String getId() { return id; }
    public LocaleString getName() { return name; }
    public LocaleString getDesc() { return null; }
    public long getSeq() { return seq; }
    public String getModelType() { return modelType; }
    public String getOpServiceClass() { return opServiceClass; }
    public String getSettingFormId() { return null; }
}

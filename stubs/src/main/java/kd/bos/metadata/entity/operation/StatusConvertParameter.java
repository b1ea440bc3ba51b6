/* Stand-in for the host platform: the parameter of status convert operations. */
package kd.bos.metadata.entity.operation;

public class StatusConvertParameter extends OperationParameter {

    private static final long serialVersionUID = 1L;

    private boolean fullBillOperate;
    private String statusFieldId;
    private String value;

    public boolean isFullBillOperate() { return fullBillOperate; }
    public void setFullBillOperate(boolean fullBillOperate) { this.fullBillOperate = fullBillOperate; }
    public String getStatusFieldId() { return statusFieldId; }
    public void setStatusFieldId(String statusFieldId) { this.statusFieldId = statusFieldId; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}

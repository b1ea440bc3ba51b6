/* Stand-in for the host platform: the parameter of valid operations. */
package kd.bos.metadata.entity.operation;

public class ValidParameter extends OperationParameter {

    private static final long serialVersionUID = 1L;

    private boolean keepLink;
    private String statusFieldId;
    private String value;

    public boolean isKeepLink() { return keepLink; }
    public void setKeepLink(boolean keepLink) { this.keepLink = keepLink; }
    public String getStatusFieldId() { return statusFieldId; }
    public void setStatusFieldId(String statusFieldId) { this.statusFieldId = statusFieldId; }
    public String getValue() { return value; }
    public void setValue(String value) { this.value = value; }
}

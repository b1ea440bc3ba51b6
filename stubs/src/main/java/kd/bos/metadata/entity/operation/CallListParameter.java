/* Stand-in for the host platform: the parameter of call list operations. */
package kd.bos.metadata.entity.operation;

public class CallListParameter extends OperationParameter {

    private static final long serialVersionUID = 1L;

    private String showType;

    public String getShowType() { return showType; }
    public void setShowType(String showType) { this.showType = showType; }
}

/* Stand-in for the host platform: the parameter of export operations. */
package kd.bos.metadata.entity.operation;

public class ExportParameter extends OperationParameter {

    private static final long serialVersionUID = 1L;

    private Object byList;

    public Object getByList() { return byList; }
    public void setByList(Object byList) { this.byList = byList; }
}

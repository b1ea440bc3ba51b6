/* Stand-in for the host platform: the parameter of copy operations. */
package kd.bos.metadata.entity.operation;

public class CopyParameter extends OperationParameter {

    private static final long serialVersionUID = 1L;

    private boolean checkDisabled;
    private boolean copyEmptyRow;
    private Object isCopyRelateEntity;

    public boolean isCheckDisabled() { return checkDisabled; }
    public void setCheckDisabled(boolean checkDisabled) { this.checkDisabled = checkDisabled; }
    public boolean isCopyEmptyRow() { return copyEmptyRow; }
    public void setCopyEmptyRow(boolean copyEmptyRow) { this.copyEmptyRow = copyEmptyRow; }
    public Object getIsCopyRelateEntity() { return isCopyRelateEntity; }
    public void setIsCopyRelateEntity(Object isCopyRelateEntity) { this.isCopyRelateEntity = isCopyRelateEntity; }
}

/* Stand-in for the host platform: the parameter of copy entry operations. */
package kd.bos.metadata.entity.operation;

public class CopyEntryParameter extends EntryOpParameter {

    private static final long serialVersionUID = 1L;

    private boolean checkDisabled;
    private String copyEntryPos;
    private Object isCopyRelateEntity;

    public boolean isCheckDisabled() { return checkDisabled; }
    public void setCheckDisabled(boolean checkDisabled) { this.checkDisabled = checkDisabled; }
    public String getCopyEntryPos() { return copyEntryPos; }
    public void setCopyEntryPos(String copyEntryPos) { this.copyEntryPos = copyEntryPos; }
    public Object getIsCopyRelateEntity() { return isCopyRelateEntity; }
    public void setIsCopyRelateEntity(Object isCopyRelateEntity) { this.isCopyRelateEntity = isCopyRelateEntity; }
}

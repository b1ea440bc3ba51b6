/* Stand-in for the host platform: the parameter of operations on an entry grid. */
package kd.bos.metadata.entity.operation;

public class EntryOpParameter extends OperationParameter {

    private static final long serialVersionUID = 1L;

    private String afterDelRowFocus;
    private Object entryId;

    public String getAfterDelRowFocus() { return afterDelRowFocus; }
    public void setAfterDelRowFocus(String afterDelRowFocus) { this.afterDelRowFocus = afterDelRowFocus; }
    public Object getEntryId() { return entryId; }
    public void setEntryId(Object entryId) { this.entryId = entryId; }
}

/* Stand-in for the host platform: the parameter of export entry operations. */
package kd.bos.metadata.entity.operation;

public class ExportEntryParam extends OperationParameter {

    private static final long serialVersionUID = 1L;

    private Object entryId;
    private String plugins;

    public Object getEntryId() { return entryId; }
    public void setEntryId(Object entryId) { this.entryId = entryId; }
    public String getPlugins() { return plugins; }
    public void setPlugins(String plugins) { this.plugins = plugins; }
}

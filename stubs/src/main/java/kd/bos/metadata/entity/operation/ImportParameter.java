/* Stand-in for the host platform: the parameter of import operations. */
package kd.bos.metadata.entity.operation;

public class ImportParameter extends OperationParameter {

    private static final long serialVersionUID = 1L;

    private String plugins;

    public String getPlugins() { return plugins; }
    public void setPlugins(String plugins) { this.plugins = plugins; }
}

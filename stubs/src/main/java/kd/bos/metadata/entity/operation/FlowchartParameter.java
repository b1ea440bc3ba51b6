/* Stand-in for the host platform: the parameter of flowchart operations. */
package kd.bos.metadata.entity.operation;

public class FlowchartParameter extends OperationParameter {

    private static final long serialVersionUID = 1L;

    private String billIdField;
    private String entityName;

    public String getBillIdField() { return billIdField; }
    public void setBillIdField(String billIdField) { this.billIdField = billIdField; }
    public String getEntityName() { return entityName; }
    public void setEntityName(String entityName) { this.entityName = entityName; }
}

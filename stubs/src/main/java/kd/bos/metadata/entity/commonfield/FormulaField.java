/* Stand-in for the host platform: the formula field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class FormulaField extends Field<Object> {

    private static final long serialVersionUID = 1L;

    private String formula;

    public String getFormula() { return formula; }
    public void setFormula(String formula) { this.formula = formula; }
}

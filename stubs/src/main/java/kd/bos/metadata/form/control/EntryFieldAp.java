/* Stand-in for the host platform: the layout column that shows a field in an entry grid. */
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {

    private static final long serialVersionUID = 1L;

    private int summaryType;

    public int getSummaryType() { return summaryType; }
    public void setSummaryType(int summaryType) { this.summaryType = summaryType; }
}

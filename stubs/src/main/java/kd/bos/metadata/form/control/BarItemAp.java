/* Stand-in for the host platform: the bar item control of a form layout. */
package kd.bos.metadata.form.control;

public class BarItemAp extends ButtonAp {

    private static final long serialVersionUID = 1L;

    private String moreButtonModel;
    private int operationStyle;

    public void setMoreButtonModel(String moreButtonModel) { this.moreButtonModel = moreButtonModel; }
    public void setOperationStyle(int operationStyle) { this.operationStyle = operationStyle; }
}

/* Stand-in for the host platform: the style of a control (margin, padding, border). */
package kd.bos.metadata.form;

public class Style extends AbstractStyle {

    private static final long serialVersionUID = 1L;

    private Border border;
    private Margin margin;
    private Padding padding;

    public Border getBorder() { return border; }
    public void setBorder(Border border) { this.border = border; }
    public Margin getMargin() { return margin; }
    public void setMargin(Margin margin) { this.margin = margin; }
    public Padding getPadding() { return padding; }
    public void setPadding(Padding padding) { this.padding = padding; }
}

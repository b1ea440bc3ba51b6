/*
 * Stand-in for the host platform: the display style a field-format rule action applies to a field.
 */
package kd.bos.metadata.form.rule;

import java.io.Serializable;

public class DisplayStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    private String backgroundColor;
    private int degree;
    private int fontSize;
    private String foreColor;
    private String id;

    public void setBackgroundColor(String backgroundColor) { this.backgroundColor = backgroundColor; }
    public void setDegree(int degree) { this.degree = degree; }
    public void setFontSize(int fontSize) { this.fontSize = fontSize; }
    public void setForeColor(String foreColor) { this.foreColor = foreColor; }
    public void setId(String id) { this.id = id; }
}

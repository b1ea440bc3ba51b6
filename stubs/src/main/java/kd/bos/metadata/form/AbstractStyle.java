/* Stand-in for the host platform: the four sides (top, right, bottom, left) of a style part. */
package kd.bos.metadata.form;

import java.io.Serializable;

public abstract class AbstractStyle implements Serializable {

    private static final long serialVersionUID = 1L;

    private String bottom;
    private String left;
    private String right;
    private String top;

    public void setBottom(String bottom) { this.bottom = bottom; }
    public void setLeft(String left) { this.left = left; }
    public void setRight(String right) { this.right = right; }
    public void setTop(String top) { this.top = top; }
}

/* Stand-in for the host platform: the decimal field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class DecimalField extends Field<Object> {

    private static final long serialVersionUID = 1L;

    private int scale;

    public void setScale(int scale) { this.scale = scale; }
}

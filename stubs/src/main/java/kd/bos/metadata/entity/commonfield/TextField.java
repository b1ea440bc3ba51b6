/* Stand-in for the host platform: the text field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class TextField extends Field<Object> {

    private static final long serialVersionUID = 1L;

    private int maxLength;

    public void setMaxLength(int maxLength) { this.maxLength = maxLength; }
}

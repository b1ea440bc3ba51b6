/* Stand-in for the host platform: the check box field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class CheckBoxField extends Field<Object> {

    private static final long serialVersionUID = 1L;
}

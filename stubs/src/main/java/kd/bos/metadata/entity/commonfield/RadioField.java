/* Stand-in for the host platform: the radio field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class RadioField extends Field<Object> {

    private static final long serialVersionUID = 1L;
}

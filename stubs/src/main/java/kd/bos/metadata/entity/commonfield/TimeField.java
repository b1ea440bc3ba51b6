/* Stand-in for the host platform: the time field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class TimeField extends Field<Object> {

    private static final long serialVersionUID = 1L;
}

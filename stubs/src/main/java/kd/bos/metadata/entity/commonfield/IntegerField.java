/* Stand-in for the host platform: the integer field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class IntegerField extends Field<Object> {

    private static final long serialVersionUID = 1L;
}

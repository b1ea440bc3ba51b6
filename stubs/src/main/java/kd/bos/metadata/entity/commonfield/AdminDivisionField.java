/* Stand-in for the host platform: the admin division field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class AdminDivisionField extends Field<Object> {

    private static final long serialVersionUID = 1L;
}

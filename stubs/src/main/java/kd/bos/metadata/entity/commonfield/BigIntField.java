/* Stand-in for the host platform: the big int field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class BigIntField extends Field<Object> {

    private static final long serialVersionUID = 1L;
}

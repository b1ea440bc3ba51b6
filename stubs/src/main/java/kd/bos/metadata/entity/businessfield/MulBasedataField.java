/* Stand-in for the host platform: the mul basedata field of an entity. */
package kd.bos.metadata.entity.businessfield;

public class MulBasedataField extends AbstractBasedataField<Object> {

    private static final long serialVersionUID = 1L;
}

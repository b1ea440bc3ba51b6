/* Stand-in for the host platform: the unit field of an entity. */
package kd.bos.metadata.entity.businessfield;

public class UnitField extends BasedataField {

    private static final long serialVersionUID = 1L;
}

/* Stand-in for the host platform: the base unitqty field of an entity. */
package kd.bos.metadata.entity.businessfield;

public class BaseUnitqtyField extends QtyField {

    private static final long serialVersionUID = 1L;
}

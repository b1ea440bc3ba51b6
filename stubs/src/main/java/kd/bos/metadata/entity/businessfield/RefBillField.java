/* Stand-in for the host platform: the ref bill field of an entity. */
package kd.bos.metadata.entity.businessfield;

public class RefBillField extends AbstractRefBillField<Object> {

    private static final long serialVersionUID = 1L;
}

/* Stand-in for the host platform: the qty field of an entity. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.DecimalField;

public class QtyField extends DecimalField {

    private static final long serialVersionUID = 1L;
}

/* Stand-in for the host platform: the amount field of an entity. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.DecimalField;

public class AmountField extends DecimalField {

    private static final long serialVersionUID = 1L;
}

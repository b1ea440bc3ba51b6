/* Stand-in for the host platform: the bill no field of an entity. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.TextField;

public class BillNoField extends TextField {

    private static final long serialVersionUID = 1L;
}

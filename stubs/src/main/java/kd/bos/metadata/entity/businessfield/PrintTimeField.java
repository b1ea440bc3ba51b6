/* Stand-in for the host platform: the print time field of an entity. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.DateTimeField;

public class PrintTimeField extends DateTimeField {

    private static final long serialVersionUID = 1L;
}

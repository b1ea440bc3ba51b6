/* Stand-in for the host platform: the print count field of an entity. */
package kd.bos.metadata.entity.businessfield;

import kd.bos.metadata.entity.commonfield.IntegerField;

public class PrintCountField extends IntegerField {

    private static final long serialVersionUID = 1L;
}

/* Stand-in for the host platform: the print user field of an entity. */
package kd.bos.metadata.entity.businessfield;

public class PrintUserField extends UserField {

    private static final long serialVersionUID = 1L;
}

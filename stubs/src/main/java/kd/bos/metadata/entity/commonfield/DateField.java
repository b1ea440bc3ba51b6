/* Stand-in for the host platform: the date field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class DateField extends DateTimeField {

    private static final long serialVersionUID = 1L;
}

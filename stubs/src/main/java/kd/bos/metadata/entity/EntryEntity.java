/* Stand-in for the host platform: an entry (detail grid) entity. */
package kd.bos.metadata.entity;

public class EntryEntity extends Entity<Object, Object> {

    private static final long serialVersionUID = 1L;
}

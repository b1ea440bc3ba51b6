/* Stand-in for the host platform: a sub-entry entity, nested in an entry. */
package kd.bos.metadata.entity;

public class SubEntryEntity extends EntryEntity {

    private static final long serialVersionUID = 1L;

    private String parentEntryId;

    public void setParentEntryId(String parentEntryId) { this.parentEntryId = parentEntryId; }
}

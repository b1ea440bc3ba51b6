/* Stand-in for the host platform: a tree entry entity. */
package kd.bos.metadata.entity;

public class TreeEntryEntity extends EntryEntity {

    private static final long serialVersionUID = 1L;
}

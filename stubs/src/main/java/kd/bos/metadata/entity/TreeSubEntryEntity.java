/* Stand-in for the host platform: a tree sub-entry entity. */
package kd.bos.metadata.entity;

public class TreeSubEntryEntity extends SubEntryEntity {

    private static final long serialVersionUID = 1L;
}

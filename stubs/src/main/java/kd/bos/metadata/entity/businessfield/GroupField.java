/* Stand-in for the host platform: the group field of an entity. */
package kd.bos.metadata.entity.businessfield;

public class GroupField extends BasedataField {

    private static final long serialVersionUID = 1L;
}

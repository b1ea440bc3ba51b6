/* Stand-in for the host platform: the user field of an entity. */
package kd.bos.metadata.entity.businessfield;

public class UserField extends BasedataField {

    private static final long serialVersionUID = 1L;
}

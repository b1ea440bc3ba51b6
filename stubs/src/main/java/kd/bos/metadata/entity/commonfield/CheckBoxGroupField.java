/* Stand-in for the host platform: the check box group field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class CheckBoxGroupField extends ComboField {

    private static final long serialVersionUID = 1L;
}

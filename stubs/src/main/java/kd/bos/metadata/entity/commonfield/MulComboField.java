/* Stand-in for the host platform: the mul combo field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class MulComboField extends ComboField {

    private static final long serialVersionUID = 1L;
}

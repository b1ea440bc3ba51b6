/* Stand-in for the host platform: the radio group field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class RadioGroupField extends ComboField {

    private static final long serialVersionUID = 1L;
}

/* Stand-in for the host platform: the radio opt group field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class RadioOptGroupField extends ComboField {

    private static final long serialVersionUID = 1L;
}

/* Stand-in for the host platform: the color picker field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class ColorPickerField extends Field<Object> {

    private static final long serialVersionUID = 1L;
}

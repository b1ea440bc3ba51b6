/* Stand-in for the host platform: the picture field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class PictureField extends Field<Object> {

    private static final long serialVersionUID = 1L;
}

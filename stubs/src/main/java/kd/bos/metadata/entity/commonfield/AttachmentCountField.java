/* Stand-in for the host platform: the attachment count field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class AttachmentCountField extends Field<Object> {

    private static final long serialVersionUID = 1L;
}

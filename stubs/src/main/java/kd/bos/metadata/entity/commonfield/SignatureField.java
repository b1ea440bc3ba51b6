/* Stand-in for the host platform: the signature field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class SignatureField extends Field<Object> {

    private static final long serialVersionUID = 1L;
}

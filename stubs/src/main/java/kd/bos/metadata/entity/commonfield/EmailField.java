/* Stand-in for the host platform: the email field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class EmailField extends TextField {

    private static final long serialVersionUID = 1L;
}

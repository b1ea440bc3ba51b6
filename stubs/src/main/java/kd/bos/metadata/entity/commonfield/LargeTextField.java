/* Stand-in for the host platform: the large text field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class LargeTextField extends TextField {

    private static final long serialVersionUID = 1L;
}

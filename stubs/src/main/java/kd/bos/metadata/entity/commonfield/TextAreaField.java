/* Stand-in for the host platform: the text area field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class TextAreaField extends TextField {

    private static final long serialVersionUID = 1L;
}

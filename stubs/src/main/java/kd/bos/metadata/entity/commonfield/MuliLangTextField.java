/* Stand-in for the host platform: the muli lang text field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class MuliLangTextField extends TextField {

    private static final long serialVersionUID = 1L;
}

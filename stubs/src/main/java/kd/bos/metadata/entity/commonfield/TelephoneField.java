/* Stand-in for the host platform: the telephone field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class TelephoneField extends TextField {

    private static final long serialVersionUID = 1L;
}

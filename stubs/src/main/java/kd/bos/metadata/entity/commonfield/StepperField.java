/* Stand-in for the host platform: the stepper field of an entity. */
package kd.bos.metadata.entity.commonfield;

public class StepperField extends DecimalField {

    private static final long serialVersionUID = 1L;
}

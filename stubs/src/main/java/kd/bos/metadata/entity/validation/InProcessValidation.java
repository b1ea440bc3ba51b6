/* Stand-in for the host platform: the in process validation of an operation. */
package kd.bos.metadata.entity.validation;

public class InProcessValidation extends Validation {

    private static final long serialVersionUID = 1L;
}

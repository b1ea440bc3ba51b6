/* Stand-in for the host platform: the must input validation of an operation. */
package kd.bos.metadata.entity.validation;

public class MustInputValidation extends Validation {

    private static final long serialVersionUID = 1L;
}

/* Stand-in for the host platform: the dynamic validation of an operation. */
package kd.bos.metadata.entity.validation;

public class DynamicValidation extends Validation {

    private static final long serialVersionUID = 1L;
}

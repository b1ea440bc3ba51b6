/* Stand-in for the host platform: the ref other op validation of an operation. */
package kd.bos.metadata.entity.validation;

public class RefOtherOpValidation extends Validation {

    private static final long serialVersionUID = 1L;
}

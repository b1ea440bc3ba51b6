/* Stand-in for the host platform: the cust validation of an operation. */
package kd.bos.metadata.entity.validation;

public class CustValidation extends Validation {

    private static final long serialVersionUID = 1L;
}

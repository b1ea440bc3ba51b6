/* Stand-in for the host platform: the condition validation of an operation. */
package kd.bos.metadata.entity.validation;

import kd.bos.dataentity.entity.LocaleString;

public class ConditionValidation extends Validation {

    private static final long serialVersionUID = 1L;

    private LocaleString message;

    public LocaleString getMessage() { return message; }
    public void setMessage(LocaleString message) { this.message = message; }
}

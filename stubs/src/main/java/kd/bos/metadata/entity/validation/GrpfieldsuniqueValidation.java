/* Stand-in for the host platform: the grpfieldsunique validation of an operation. */
package kd.bos.metadata.entity.validation;

import kd.bos.dataentity.entity.LocaleString;

public class GrpfieldsuniqueValidation extends Validation {

    private static final long serialVersionUID = 1L;

    private LocaleString customPromp;

    public LocaleString getCustomPromp() { return customPromp; }
    public void setCustomPromp(LocaleString customPromp) { this.customPromp = customPromp; }
}

/* Stand-in for the host platform: a validation attached to an operation. */
package kd.bos.metadata.entity.validation;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

public abstract class Validation implements Serializable {

    private static final long serialVersionUID = 1L;

    private LocaleString description;

    public LocaleString getDescription() { return description; }
    public void setDescription(LocaleString description) { this.description = description; }
}

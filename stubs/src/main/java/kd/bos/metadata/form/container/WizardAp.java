/* Stand-in for the host platform: the wizard control of a form layout. */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class WizardAp extends ContainerAp<Object> {

    private static final long serialVersionUID = 1L;

    private String wizardType;

    public void setWizardType(String wizardType) { this.wizardType = wizardType; }
}

/* Stand-in for the host platform: a variable declared on a form. */
package kd.bos.metadata.form.front;

import java.io.Serializable;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Setters only here; the platform class also has getters for these.
 */
public class FormVariable implements Serializable {

    private static final long serialVersionUID = 1L;

    private String desc;
    private LocaleString name;
    private String number;
    private String type;
    private String value;

    public void setDesc(String desc) { this.desc = desc; }
    public void setName(LocaleString name) { this.name = name; }
    public void setNumber(String number) { this.number = number; }
    public void setType(String type) { this.type = type; }
    public void setValue(String value) { this.value = value; }
}

/* Stand-in for the host platform: the list grid view control of a form layout. */
package kd.bos.metadata.list;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.rule.FormRule;

public class ListGridViewAp extends ContainerAp<Object> {

    private static final long serialVersionUID = 1L;

    private List<FormRule> clientRules = new ArrayList<>();

    public List<FormRule> getClientRules() { return clientRules; }
}

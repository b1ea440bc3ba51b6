/* Stand-in for the host platform: the card entry row control of a form layout. */
package kd.bos.metadata.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.rule.FormRule;

public class CardEntryRowAp extends ContainerAp<Object> {

    private static final long serialVersionUID = 1L;

    private List<FormRule> clientRules = new ArrayList<>();

    public List<FormRule> getClientRules() { return clientRules; }
}

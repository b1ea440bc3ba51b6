/*
 * Stand-in for the host platform: the root control of a form layout (plug-ins, rules, variables).
 */
package kd.bos.metadata.form;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.Plugin;
import kd.bos.metadata.TabLayout;
import kd.bos.metadata.form.front.FormVariable;
import kd.bos.metadata.form.rule.FormRule;

public class FormAp extends ContainerAp<Object> {

    private static final long serialVersionUID = 1L;

    private List<FormVariable> formVariables = new ArrayList<>();
    private List<Plugin> jsPlugins = new ArrayList<>();
    private String listOpenLayoutBill;
    private String listUserOption;
    private BigDecimal opacity;
    private List<Plugin> plugins = new ArrayList<>();
    private List<FormRule> rules = new ArrayList<>();
    private TabLayout tabLayout;

    public void setFormVariables(List<FormVariable> formVariables) { this.formVariables = formVariables; }
    public void setJsPlugins(List<Plugin> jsPlugins) { this.jsPlugins = jsPlugins; }
    public void setListOpenLayoutBill(String listOpenLayoutBill) { this.listOpenLayoutBill = listOpenLayoutBill; }
    public String getListUserOption() { return listUserOption; }
    public void setListUserOption(String listUserOption) { this.listUserOption = listUserOption; }
    public void setOpacity(BigDecimal opacity) { this.opacity = opacity; }
    public List<Plugin> getPlugins() { return plugins; }
    public List<FormRule> getRules() { return rules; }
    public TabLayout getTabLayout() { return tabLayout; }
    public void setTabLayout(TabLayout tabLayout) { this.tabLayout = tabLayout; }
}

/* Stand-in for the host platform: the tab control of a form layout. */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class TabAp extends ContainerAp<Object> {

    private static final long serialVersionUID = 1L;

    private boolean canCloseAll;
    private boolean canFull;
    private boolean canSlide;
    private String defaultActivePage;
    private boolean hideNavigation;
    private int tabStyle;

    public void setCanCloseAll(boolean canCloseAll) { this.canCloseAll = canCloseAll; }
    public void setCanFull(boolean canFull) { this.canFull = canFull; }
    public void setCanSlide(boolean canSlide) { this.canSlide = canSlide; }
    public void setDefaultActivePage(String defaultActivePage) { this.defaultActivePage = defaultActivePage; }
    public void setHideNavigation(boolean hideNavigation) { this.hideNavigation = hideNavigation; }
    public void setTabStyle(int tabStyle) { this.tabStyle = tabStyle; }
}

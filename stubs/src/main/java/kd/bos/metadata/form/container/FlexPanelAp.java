/* Stand-in for the host platform: the flex panel control of a form layout. */
package kd.bos.metadata.form.container;

import kd.bos.metadata.form.ContainerAp;

public class FlexPanelAp extends ContainerAp<Object> {

    private static final long serialVersionUID = 1L;

    private String direction;
    private boolean hideTitle;
    private boolean lazyLoad;
    private boolean maximize;
    private boolean wrap;

    public void setDirection(String direction) { this.direction = direction; }
    public void setHideTitle(boolean hideTitle) { this.hideTitle = hideTitle; }
    public void setLazyLoad(boolean lazyLoad) { this.lazyLoad = lazyLoad; }
    public void setMaximize(boolean maximize) { this.maximize = maximize; }
    public void setWrap(boolean wrap) { this.wrap = wrap; }
}

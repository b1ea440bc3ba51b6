/*
 * Broad kind of a control type, which ControlApFactory.getCategory looks up, with WIDGET as the
 * fallback.
 */
package kd.bos.designer.ai.copilot.engine.handler;

public enum ControlCategory {
    CONTAINER,   // 容器类控件(FlexPanelAp, GridContainerAp等)
    WIDGET,      // 普通控件(未登记类别时的默认值)
    BUTTON,      // 按钮类控件(BarItemAp, ButtonAp等)
    TAB,         // 页签类控件(TabAp, TabPageAp)
    FILTER_COLUMN // FilterColumnAp等过滤条件列
}

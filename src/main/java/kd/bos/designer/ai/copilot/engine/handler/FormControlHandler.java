/*
 * Applies add, property-change, remove and move operations for widgets, containers, buttons and
 * tabs to a FormMetadata, whose items list is one flat list of ControlAp objects linked to each
 * other through parentId. applyAddControl turns an op into a factory type, validates widgets,
 * builds the ControlAp through ControlApFactory, fills common and then type-specific properties,
 * picks a parent by category, appends the control to the items and then places it by index. The
 * property-change methods find the target by key and map one path string onto one setter. When
 * path is null and the value is a Map, they recurse once per entry. Removal deletes the matched
 * item and then, recursively, every item whose parentId chain leads back to it. A move detaches
 * the control from its old parent's child list and reinserts it under the destination.
 */
package kd.bos.designer.ai.copilot.engine.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.ai.copilot.model.MetaOp;
import kd.bos.designer.ai.copilot.model.MetaTarget;
import kd.bos.designer.ai.copilot.model.MetaTarget.ElementType;
import kd.bos.metadata.filter.FilterContainerAp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.cardentry.CardEntryAp;
import kd.bos.metadata.form.cardentry.SubCardEntryAp;
import kd.bos.metadata.form.chart.ChartAp;
import kd.bos.metadata.form.container.AdvConChildPanelAp;
import kd.bos.metadata.form.container.FieldgroupPanelAp;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.SplitContainerAp;
import kd.bos.metadata.form.container.TabAp;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.container.WizardAp;
import kd.bos.metadata.form.control.AttachmentPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.CarouselFigureAp;
import kd.bos.metadata.form.control.CodeEditAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.FilterGridAp;
import kd.bos.metadata.form.control.FloatButtonAp;
import kd.bos.metadata.form.control.FloatMenuItemAp;
import kd.bos.metadata.form.control.HtmlAp;
import kd.bos.metadata.form.control.HyperlinkAp;
import kd.bos.metadata.form.control.ImageAp;
import kd.bos.metadata.form.control.ImageListAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.ProgressBarAp;
import kd.bos.metadata.form.control.QRCodeAp;
import kd.bos.metadata.form.control.RateAp;
import kd.bos.metadata.form.control.RichTextEditorAp;
import kd.bos.metadata.form.control.TimelineAp;
import kd.bos.metadata.form.control.ToolbarAp;
import kd.bos.metadata.form.control.TransferContainerAp;
import kd.bos.metadata.form.control.TreeViewAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.metadata.form.control.grid.DataGridAp;
import kd.bos.metadata.form.mcontrol.SearchAp;
import kd.bos.metadata.form.mcontrol.mobtable.MobTableAp;
import kd.bos.metadata.form.spread.SpreadAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 表单控件操作处理器，处理 widget/container/tab 的增删改。
 */
public class FormControlHandler {

    /**
     * java.util.logging logger. Warnings mark operations that were skipped or could not be
     * resolved; info lines record changes that were applied.
     */
    private static final Logger log = Logger.getLogger(FormControlHandler.class.getName());

    /**
     * Same text as the project argument passed literally to ResManager.loadKDString in
     * applyAddControl.
     */
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    private final ObjectMapper objectMapper;

    /**
     * The mapper is stored as given. The handler keeps no other per-instance state, and every
     * method works only on the FormMetadata passed to it.
     */
    public FormControlHandler(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    // ===== 新增控件 =====

    public void applyAddControl(FormMetadata formMeta, MetaOp op) {
        // The order of steps matters here: properties are set before the parent is resolved, and
        // the control is appended to formMeta items before handleControlIndex runs, so index
        // placement sees the new control in the list. A null or empty value map is only logged and
        // ignored, while a missing controlType or a failed widget validation throws a
        // RuntimeException back to the caller.
        MetaTarget target = op.getTarget();
        @SuppressWarnings("unchecked")
        Map<String, Object> value = (Map<String, Object>) op.getValue();
        if (value == null || value.isEmpty()) {
            log.warning("[FormControlHandler] applyAddControl: value is null/empty");
            return;
        }

        // The target value serves as the control key, and also as its fallback display name
        // further down.
        String key = target.getValue();
        // The element type decides which map entry names the type; for example, a button op with
        // no buttonType resolves to "BarItem" and is then normalised.
        String controlType = resolveControlType(value, target.getElementType());

        if (controlType == null || controlType.isEmpty()) {
            // The localised message comes from resource id FormControlHandler_2, and the %1$s
            // placeholder receives the key, so the error names the control that could not be
            // typed.
            throw new RuntimeException(String.format(ResManager.loadKDString("applyAddControl 缺少 controlType，key=%1$s", "FormControlHandler_2", "bos-designer-ai", new Object[0]), key));
        }

        // The category drives every later branch: widget validation, whether a default name is
        // set, how the parent is chosen, container and tab default styles, and whether the index
        // is only set or the control is inserted into the parent list.
        ControlCategory category = ControlApFactory.getCategory(controlType);

        // 校验：仅 WIDGET 类别走 ControlValidation
        if (category == ControlCategory.WIDGET) {
            // Validation uses target parentScope, the same key that resolveParentForCategory uses
            // for WIDGET, so the parent that was checked is the parent the widget is placed under.
            String parentKeyForValidation = target.getParentScope();
            ControlValidation.ValidationResult validationResult = ControlValidation.validate(
                    formMeta, parentKeyForValidation, controlType);
            if (!validationResult.isAllowed()) {
                log.warning("[FormControlHandler] applyAddWidget validation failed: " + validationResult.getReason());
                // A rejected widget throws before any id is generated or item added, so formMeta
                // is left untouched.
                throw new RuntimeException(String.format(ResManager.loadKDString("控件校验失败: %1$s", "FormControlHandler_3", "bos-designer-ai", new Object[0]), validationResult.getReason()));
            }
        }

        // If the factory yields null, the method returns after logging, and nothing has been added
        // to formMeta yet.
        ControlAp<?> controlAp = ControlApFactory.create(controlType);
        if (controlAp == null) {
            log.warning("[FormControlHandler] applyAddControl: ControlApFactory returned null for " + controlType);
            return;
        }

        // 设置基本属性
        String id = DBServiceHelper.genStringId();
        // A fresh id from DBServiceHelper. Children reference it through parentId, and
        // applyRemoveContainer and applyRemoveTab cascade through it.
        controlAp.setId(id);
        controlAp.setKey(key);

        // An explicit name may be a plain value or a locale-to-text map, which toLocaleString
        // handles. Without one, every category except TAB gets the key as its name, and tabs get
        // no name set here.
        if (value.containsKey("name")) {
            controlAp.setName(toLocaleString(value.get("name")));
        } else if (category != ControlCategory.TAB) {
            controlAp.setName(new LocaleString(key));
        }

        // 公共 UI / 布局属性
        applyCommonUIProperties(controlAp, value);

        // 按 controlType 应用特定属性
        applySpecificProperties(controlAp, controlType, value);

        // 确定 parentId
        String parentId = resolveParentForCategory(formMeta, op, category, controlType);
        // The parentId may be null when no parent resolves; it is stored as is and handed on to
        // index handling.
        controlAp.setParentId(parentId);

        // 容器默认样式
        if (category == ControlCategory.CONTAINER) {
            // This runs after applyCommonUIProperties, and applyContainerDefaultStyles only fills
            // backColor, grow and shrink when the value map lacks them, so values the caller
            // supplied are kept.
            applyContainerDefaultStyles(controlAp, value);
        }

        // Tab 默认背景色
        if (category == ControlCategory.TAB && controlAp instanceof ContainerAp) {
            // Tabs take backColor from the value map when present and otherwise "#ffffff". The
            // cast to String means a non-string backColor fails here.
            if (value.containsKey("backColor")) {
                ((ContainerAp<?>) controlAp).setBackColor((String) value.get("backColor"));
            } else {
                ((ContainerAp<?>) controlAp).setBackColor("#ffffff");
            }
        }

        // 添加到 items
        formMeta.getItems().add(controlAp);

        // 处理 index 和 parent 关联
        handleControlIndex(formMeta, controlAp, op, category, parentId);

        // The logged index is whatever handleControlIndex left on the control.
        log.info("[FormControlHandler] applyAddControl: added " + controlType + " '" + key
                + "', parentId=" + parentId + ", index=" + controlAp.getIndex());
    }

    // ===== 工具方法 =====

    private String resolveControlType(Map<String, Object> value, ElementType elementType) {
        // A widget must carry controlType, with no default. Control and tab ops read
        // containerType, defaulting to "ContainerAp" and "TabAp". Button and listbutton ops read
        // buttonType, defaulting to "BarItem". Any other element type leaves raw null, which the
        // caller turns into an exception.
        String raw = null;

        if (elementType == ElementType.widget) {
            raw = (String) value.get("controlType");
        } else if (elementType == ElementType.control) {
            raw = (String) value.getOrDefault("containerType", "ContainerAp");
        } else if (elementType == ElementType.button) {
            raw = (String) value.getOrDefault("buttonType", "BarItem");
        } else if (elementType == ElementType.listbutton) {
            raw = (String) value.getOrDefault("buttonType", "BarItem");
        } else if (elementType == ElementType.tab) {
            raw = (String) value.getOrDefault("containerType", "TabAp");
        }

        // The raw name is mapped onto a name ControlApFactory accepts, so "BarItem" becomes
        // "BarItemAp" when that form is supported.
        return normalizeToFactoryType(raw);
    }

    /**
     * The exact name is tried first, then the name with "Ap" appended; for example "Label" yields
     * "LabelAp" if the factory supports it. A name supported in neither form is returned unchanged
     * and reaches ControlApFactory.create as given. Null stays null.
     */
    private String normalizeToFactoryType(String raw) {
        if (raw == null) return null;
        if (ControlApFactory.isSupported(raw)) return raw;
        String withAp = raw + "Ap";
        if (ControlApFactory.isSupported(withAp)) return withAp;
        return raw;
    }

    /**
     * A Map is copied entry by entry as locale to text, skipping entries with a null key or value;
     * for example {"zh_CN":"A","en_US":null} yields a LocaleString holding only zh_CN. Any other
     * non-null value becomes a single-text LocaleString through String.valueOf, and null returns
     * null.
     */
    private static LocaleString toLocaleString(Object val) {
        if (val == null) return null;
        if (val instanceof Map) {
            LocaleString ls = new LocaleString();
            Map<?, ?> m = (Map<?, ?>) val;
            for (Map.Entry<?, ?> e : m.entrySet()) {
                if (e.getKey() != null && e.getValue() != null) {
                    ls.put(String.valueOf(e.getKey()), String.valueOf(e.getValue()));
                }
            }
            return ls;
        }
        return new LocaleString(String.valueOf(val));
    }

    /**
     * Only keys present in the map are applied. visible and lock are stored as their
     * String.valueOf text, so Boolean false becomes "false".
     */
    private void applyCommonUIProperties(ControlAp<?> controlAp, Map<String, Object> value) {
        if (value.containsKey("visible")) {
            controlAp.setVisible(String.valueOf(value.get("visible")));
        }
        if (value.containsKey("lock")) {
            controlAp.setLock(String.valueOf(value.get("lock")));
        }
        // width and height must arrive as strings, because the cast throws ClassCastException for
        // any other type.
        if (value.containsKey("width")) {
            controlAp.setWidth(new LocaleString((String) value.get("width")));
        }
        if (value.containsKey("height")) {
            controlAp.setHeight(new LocaleString((String) value.get("height")));
        }
        if (value.containsKey("grow")) {
            // grow and shrink go through MetaOpsUtils.parseInt with 0 as the second argument.
            controlAp.setGrow(MetaOpsUtils.parseInt(value.get("grow"), 0));
        }
        if (value.containsKey("shrink")) {
            controlAp.setShrink(MetaOpsUtils.parseInt(value.get("shrink"), 0));
        }
    }

    // ===== 按类别解析 parentId =====

    private String resolveParentForCategory(FormMetadata formMeta, MetaOp op,
            ControlCategory category, String controlType) {

        // The category selects where the parent key comes from. CONTAINER and TAB prefer
        // extra.parentKey over target parentScope. WIDGET and any other category use parentScope
        // only. BUTTON has its own rules. The chosen key is turned into an id by
        // MetaOpsUtils.resolveFormParentId.
        MetaTarget target = op.getTarget();
        Map<String, Object> extra = op.getExtra();

        switch (category) {
            case CONTAINER: {
                String parentKey = null;
                if (extra != null) {
                    // extra.parentKey is cast to String, so it must be a string when present.
                    parentKey = (String) extra.get("parentKey");
                }
                if (parentKey == null) {
                    parentKey = target.getParentScope();
                }
                return MetaOpsUtils.resolveFormParentId(formMeta, parentKey);
            }

            case WIDGET:
                return MetaOpsUtils.resolveFormParentId(formMeta, target.getParentScope());

            case BUTTON:
                // Buttons resolve by their concrete controlType rather than by one key, because
                // floating buttons, menu items, plain buttons and toolbar items each hang under a
                // different kind of parent.
                return resolveButtonParent(formMeta, op, controlType);

            case TAB: {
                String parentKey = null;
                if (extra != null) {
                    parentKey = (String) extra.get("parentKey");
                }
                if (parentKey == null) {
                    parentKey = target.getParentScope();
                }
                return MetaOpsUtils.resolveFormParentId(formMeta, parentKey);
            }

            default:
                return MetaOpsUtils.resolveFormParentId(formMeta, target.getParentScope());
        }
    }

    private String resolveButtonParent(FormMetadata formMeta, MetaOp op, String controlType) {
        // extra.parentKey and target parentScope are both read up front; each branch below uses
        // only the ones it needs.
        Map<String, Object> extra = op.getExtra();
        String parentKey = (extra != null) ? (String) extra.get("parentKey") : null;
        String toolbarKey = op.getTarget().getParentScope();

        // A FloatButtonAp is always parented to the id of the first item in formMeta items when
        // that item is a ContainerAp. parentKey and parentScope are ignored, and an empty list or
        // a non-container first item gives null.
        if ("FloatButtonAp".equals(controlType)) {
            if (formMeta.getItems() != null && !formMeta.getItems().isEmpty()) {
                Object firstItem = formMeta.getItems().get(0);
                if (firstItem instanceof kd.bos.metadata.form.ContainerAp) {
                    return ((kd.bos.metadata.form.ContainerAp<?>) firstItem).getId();
                }
            }
            return null;
        } else if ("FloatMenuItemAp".equals(controlType)) {
            if (parentKey != null) {
                String parentId = MetaOpsUtils.findButtonIdByKey(formMeta, parentKey, kd.bos.metadata.form.control.FloatButtonAp.class);
                if (parentId != null) {
                    return parentId;
                }
                log.warning("[FormControlHandler] applyAddToolbarButton: 未找到 FloatButtonAp parentKey=" + parentKey);
            }
            return null;
        } else if ("ButtonAp".equals(controlType) || "LabelAp".equals(controlType)) {
            String resolvedParentKey = (parentKey != null) ? parentKey : toolbarKey;
            if (resolvedParentKey != null) {
                String parentId = MetaOpsUtils.findContainerIdByKey(formMeta, resolvedParentKey);
                if (parentId != null) {
                    return parentId;
                }
                log.warning("[FormControlHandler] applyAddToolbarButton: 未找到容器 key=" + resolvedParentKey);
            } else {
                return MetaOpsUtils.findContainerIdByKey(formMeta, "contentpanel");
            }
            return null;
        } else {
            // All other button types, such as BarItemAp, are looked up as a toolbar by
            // parentScope, which may be null when passed to MetaOpsUtils.findToolbarId.
            String toolbarId = MetaOpsUtils.findToolbarId(formMeta, toolbarKey);
            if (toolbarId != null) {
                return toolbarId;
            }
            log.warning("[FormControlHandler] applyAddToolbarButton: 未找到 ToolbarAp"
                    + (toolbarKey != null ? " (parentScope=" + toolbarKey + ")" : "")
                    + ", button may not display correctly");
            return null;
        }
    }

    // ===== 容器默认样式 =====

    private void applyContainerDefaultStyles(ControlAp<?> controlAp, Map<String, Object> value) {
        // Only ContainerAp instances get these defaults; any other control returned by the factory
        // for a container type is left as is.
        if (!(controlAp instanceof kd.bos.metadata.form.ContainerAp)) {
            return;
        }
        kd.bos.metadata.form.ContainerAp<?> container = (kd.bos.metadata.form.ContainerAp<?>) controlAp;

        // Each default applies only when the key is absent. A present key was already applied by
        // applyCommonUIProperties, or, for backColor, is applied here from the value map.
        if (value == null || !value.containsKey("backColor")) {
            container.setBackColor("#ffffff");
        } else {
            container.setBackColor((String) value.get("backColor"));
        }
        if (value == null || !value.containsKey("grow")) {
            container.setGrow(0);
        }
        if (value == null || !value.containsKey("shrink")) {
            container.setShrink(0);
        }

        // An existing Style and Margin are reused so their other settings survive, while new ones
        // are created only when missing.
        kd.bos.metadata.form.Style containerStyle = container.getStyle();
        if (containerStyle == null) {
            containerStyle = new kd.bos.metadata.form.Style();
        }
        kd.bos.metadata.form.Margin containerMargin = containerStyle.getMargin();
        if (containerMargin == null) {
            containerMargin = new kd.bos.metadata.form.Margin();
        }
        // The top margin is always forced to 10px on every new container, overwriting any top
        // margin already on the style; other margin sides keep their values.
        containerMargin.setTop("10px");
        containerStyle.setMargin(containerMargin);
        // Setting the style back is what attaches a freshly created Style and Margin; without it
        // the default margin would be lost.
        container.setStyle(containerStyle);
    }

    // ===== Index 处理 =====

    private void handleControlIndex(FormMetadata formMeta, ControlAp<?> controlAp,
            MetaOp op, ControlCategory category, String parentId) {

        // Buttons get only an index value computed by MetaOpsUtils.resolveButtonIndex from extra
        // and the parent id, and are not inserted into a parent child list here. Every other
        // category is inserted through MetaOpsUtils.insertIntoParentAtIndex.
        Map<String, Object> extra = op.getExtra();

        if (category == ControlCategory.BUTTON) {
            int buttonIndex = MetaOpsUtils.resolveButtonIndex(formMeta, extra, parentId);
            controlAp.setIndex(buttonIndex);
        } else {
            // -1 is passed when extra has no index, or as the parse fallback when the index cannot
            // be read.
            int specifiedIndex = -1;
            if (extra != null && extra.containsKey("index")) {
                specifiedIndex = MetaOpsUtils.parseInt(extra.get("index"), -1);
            }
            MetaOpsUtils.insertIntoParentAtIndex(formMeta, parentId, controlAp, specifiedIndex);
        }
    }

    // ===== 控件特定属性应用 =====

    private void applySpecificProperties(ControlAp<?> controlAp, String controlType,
            Map<String, Object> value) {
        // Shared ButtonAp properties are applied first to any control that is a ButtonAp,
        // including subclasses such as LabelAp, FloatButtonAp, FloatMenuItemAp and BarItemAp,
        // before the type-specific switch adds their own fields.
        if (controlAp instanceof kd.bos.metadata.form.control.ButtonAp) {
            kd.bos.metadata.form.control.ButtonAp b = (kd.bos.metadata.form.control.ButtonAp) controlAp;
            if (value.containsKey("operationKey")) b.setOperationKey(String.valueOf(value.get("operationKey")));
            // buttonStyle is parsed with 0 as the fallback argument; operationKey, imageKey and
            // fontClass are stored as their String.valueOf text.
            if (value.containsKey("buttonStyle")) b.setButtonStyle(MetaOpsUtils.parseInt(value.get("buttonStyle"), 0));
            if (value.containsKey("imageKey")) b.setImageKey(String.valueOf(value.get("imageKey")));
            if (value.containsKey("commitValidate")) b.setCommitValidate(MetaOpsUtils.parseBoolean(value.get("commitValidate"), false));
            if (value.containsKey("fontClass")) b.setfontClass(String.valueOf(value.get("fontClass")));
        }

        // The switch keys on the factory type name, and each case casts only after an instanceof
        // check, so a factory instance of some other class skips the case without error. Only keys
        // present in the value map are applied, leaving the factory defaults in place otherwise.
        switch (controlType) {
            case "VectorAp":
                if (controlAp instanceof kd.bos.metadata.form.control.VectorAp) {
                    kd.bos.metadata.form.control.VectorAp v = (kd.bos.metadata.form.control.VectorAp) controlAp;
                    if (value.containsKey("fontClass")) v.setfontClass(String.valueOf(value.get("fontClass")));
                    if (value.containsKey("clickable")) v.setClickable(MetaOpsUtils.parseBoolean(value.get("clickable"), false));
                }
                break;
            case "HyperlinkAp":
                if (controlAp instanceof kd.bos.metadata.form.control.HyperlinkAp) {
                    kd.bos.metadata.form.control.HyperlinkAp h = (kd.bos.metadata.form.control.HyperlinkAp) controlAp;
                    if (value.containsKey("linkUrl")) h.setLinkUrl(String.valueOf(value.get("linkUrl")));
                    if (value.containsKey("showUnderline")) h.setShowUnderline(MetaOpsUtils.parseBoolean(value.get("showUnderline"), false));
                }
                break;
            case "SearchAp":
                if (controlAp instanceof kd.bos.metadata.form.mcontrol.SearchAp) {
                    kd.bos.metadata.form.mcontrol.SearchAp s = (kd.bos.metadata.form.mcontrol.SearchAp) controlAp;
                    // searchEmptyText is always wrapped as a single-text LocaleString, unlike
                    // name, which also accepts a locale map.
                    if (value.containsKey("searchEmptyText")) s.setSearchEmptyText(new LocaleString(String.valueOf(value.get("searchEmptyText"))));
                    if (value.containsKey("showModel")) s.setShowModel(MetaOpsUtils.parseInt(value.get("showModel"), 0));
                }
                break;
            case "TreeViewAp":
                if (controlAp instanceof kd.bos.metadata.form.control.TreeViewAp) {
                    kd.bos.metadata.form.control.TreeViewAp t = (kd.bos.metadata.form.control.TreeViewAp) controlAp;
                    if (value.containsKey("rootVisible")) t.setRootVisible(MetaOpsUtils.parseBoolean(value.get("rootVisible"), false));
                    // The input key multiCheck maps onto setMulti.
                    if (value.containsKey("multiCheck")) t.setMulti(MetaOpsUtils.parseBoolean(value.get("multiCheck"), false));
                    if (value.containsKey("dragEnable")) t.setDragEnable(MetaOpsUtils.parseBoolean(value.get("dragEnable"), false));
                }
                break;
            case "QRCodeAp":
                if (controlAp instanceof kd.bos.metadata.form.control.QRCodeAp) {
                    kd.bos.metadata.form.control.QRCodeAp q = (kd.bos.metadata.form.control.QRCodeAp) controlAp;
                    if (value.containsKey("qrCodeShowStyle")) q.setQrCodeShowStyle(MetaOpsUtils.parseInt(value.get("qrCodeShowStyle"), 0));
                    if (value.containsKey("showBarCodeValue")) q.setShowBarCodeValue(MetaOpsUtils.parseBoolean(value.get("showBarCodeValue"), false));
                }
                break;
            case "CodeEditAp":
                if (controlAp instanceof kd.bos.metadata.form.control.CodeEditAp) {
                    kd.bos.metadata.form.control.CodeEditAp c = (kd.bos.metadata.form.control.CodeEditAp) controlAp;
                    if (value.containsKey("fileType")) c.setFileType(String.valueOf(value.get("fileType")));
                    if (value.containsKey("codeEditTheme")) c.setCodeEditTheme(String.valueOf(value.get("codeEditTheme")));
                    if (value.containsKey("showLineNumber")) c.setShowLineNumber(MetaOpsUtils.parseBoolean(value.get("showLineNumber"), false));
                }
                break;
            case "ProgressBarAp":
                if (controlAp instanceof kd.bos.metadata.form.control.ProgressBarAp) {
                    kd.bos.metadata.form.control.ProgressBarAp p = (kd.bos.metadata.form.control.ProgressBarAp) controlAp;
                    if (value.containsKey("intervalTime")) p.setIntervalTime(MetaOpsUtils.parseInt(value.get("intervalTime"), 0));
                    if (value.containsKey("progressBarStyle")) p.setProgressBarStyle(MetaOpsUtils.parseInt(value.get("progressBarStyle"), 0));
                }
                break;
            case "RateAp":
                if (controlAp instanceof kd.bos.metadata.form.control.RateAp) {
                    kd.bos.metadata.form.control.RateAp r = (kd.bos.metadata.form.control.RateAp) controlAp;
                    if (value.containsKey("rateType")) r.setRateType(String.valueOf(value.get("rateType")));
                    // totalScore goes through new BigDecimal on its text form, so a non-numeric
                    // value throws NumberFormatException. That aborts the whole add before the
                    // control joins formMeta items.
                    if (value.containsKey("totalScore")) r.setTotalScore(new BigDecimal(String.valueOf(value.get("totalScore"))));
                    if (value.containsKey("allowHalf")) r.setAllowHalf(MetaOpsUtils.parseBoolean(value.get("allowHalf"), false));
                }
                break;
            case "TimelineAp":
                if (controlAp instanceof kd.bos.metadata.form.control.TimelineAp) {
                    kd.bos.metadata.form.control.TimelineAp tl = (kd.bos.metadata.form.control.TimelineAp) controlAp;
                    if (value.containsKey("layoutType")) tl.setLayoutType(String.valueOf(value.get("layoutType")));
                    if (value.containsKey("axisPosition")) tl.setAxisPosition(String.valueOf(value.get("axisPosition")));
                }
                break;
            case "HtmlAp":
                if (controlAp instanceof kd.bos.metadata.form.control.HtmlAp) {
                    kd.bos.metadata.form.control.HtmlAp html = (kd.bos.metadata.form.control.HtmlAp) controlAp;
                    if (value.containsKey("htmlContent")) html.setHtmlContent(String.valueOf(value.get("htmlContent")));
                }
                break;
            case "SpreadAp":
                if (controlAp instanceof kd.bos.metadata.form.spread.SpreadAp) {
                    kd.bos.metadata.form.spread.SpreadAp sp = (kd.bos.metadata.form.spread.SpreadAp) controlAp;
                    if (value.containsKey("showEditToolBar")) sp.setShowEditToolBar(MetaOpsUtils.parseBoolean(value.get("showEditToolBar"), false));
                }
                break;
            case "CarouselFigureAp":
                if (controlAp instanceof kd.bos.metadata.form.control.CarouselFigureAp) {
                    kd.bos.metadata.form.control.CarouselFigureAp cf = (kd.bos.metadata.form.control.CarouselFigureAp) controlAp;
                    if (value.containsKey("carouselTime")) cf.setCarouselTime(String.valueOf(value.get("carouselTime")));
                }
                break;
            case "WizardAp":
                if (controlAp instanceof kd.bos.metadata.form.container.WizardAp) {
                    kd.bos.metadata.form.container.WizardAp w = (kd.bos.metadata.form.container.WizardAp) controlAp;
                    if (value.containsKey("wizardType")) w.setWizardType(String.valueOf(value.get("wizardType")));
                }
                break;
            case "SplitContainerAp":
                if (controlAp instanceof kd.bos.metadata.form.container.SplitContainerAp) {
                    kd.bos.metadata.form.container.SplitContainerAp sc = (kd.bos.metadata.form.container.SplitContainerAp) controlAp;
                    if (value.containsKey("splitStyle")) sc.setSplitStyle(MetaOpsUtils.parseInt(value.get("splitStyle"), 0));
                    if (value.containsKey("splitPosition")) sc.setSplitPosition(String.valueOf(value.get("splitPosition")));
                }
                break;
            case "ImageAp":
                if (controlAp instanceof kd.bos.metadata.form.control.ImageAp) {
                    kd.bos.metadata.form.control.ImageAp img = (kd.bos.metadata.form.control.ImageAp) controlAp;
                    if (value.containsKey("imageKey")) img.setImageKey(String.valueOf(value.get("imageKey")));
                    if (value.containsKey("imageHoverKey")) img.setImageHoverKey(String.valueOf(value.get("imageHoverKey")));
                    if (value.containsKey("clickable")) img.setClickable(MetaOpsUtils.parseBoolean(value.get("clickable"), false));
                    if (value.containsKey("imageZoom")) img.setImageZoom(MetaOpsUtils.parseBoolean(value.get("imageZoom"), false));
                    if (value.containsKey("sectionMagnifier")) img.setSectionMagnifier(MetaOpsUtils.parseBoolean(value.get("sectionMagnifier"), false));
                }
                break;
            case "ImageListAp":
                if (controlAp instanceof kd.bos.metadata.form.control.ImageListAp) {
                    kd.bos.metadata.form.control.ImageListAp il = (kd.bos.metadata.form.control.ImageListAp) controlAp;
                    if (value.containsKey("displayTitle")) il.setDisplayTitle(MetaOpsUtils.parseBoolean(value.get("displayTitle"), false));
                    if (value.containsKey("multiImg")) il.setMultiImg(MetaOpsUtils.parseBoolean(value.get("multiImg"), false));
                    if (value.containsKey("uploadImg")) il.setUploadImg(MetaOpsUtils.parseBoolean(value.get("uploadImg"), false));
                    if (value.containsKey("maxImgSize")) il.setMaxImgSize(MetaOpsUtils.parseInt(value.get("maxImgSize"), 0));
                    if (value.containsKey("imgSource")) il.setImgSource(MetaOpsUtils.parseInt(value.get("imgSource"), 0));
                    if (value.containsKey("showName")) il.setShowName(MetaOpsUtils.parseBoolean(value.get("showName"), false));
                    if (value.containsKey("colNum")) il.setColNum(MetaOpsUtils.parseInt(value.get("colNum"), 0));
                }
                break;
            case "AttachmentPanelAp":
                if (controlAp instanceof kd.bos.metadata.form.control.AttachmentPanelAp) {
                    kd.bos.metadata.form.control.AttachmentPanelAp ap = (kd.bos.metadata.form.control.AttachmentPanelAp) controlAp;
                    if (value.containsKey("collapsible")) ap.setCollapsible(MetaOpsUtils.parseBoolean(value.get("collapsible"), false));
                    if (value.containsKey("defaultCollapse")) ap.setDefaultCollapse(MetaOpsUtils.parseBoolean(value.get("defaultCollapse"), false));
                    // showTitle falls back to true here, while most booleans in this switch fall
                    // back to false.
                    if (value.containsKey("showTitle")) ap.setShowTitle(MetaOpsUtils.parseBoolean(value.get("showTitle"), true));
                    if (value.containsKey("showAttachmentTips")) ap.setShowAttachmentTips(MetaOpsUtils.parseBoolean(value.get("showAttachmentTips"), false));
                    if (value.containsKey("expandMore")) ap.setExpandMore(MetaOpsUtils.parseBoolean(value.get("expandMore"), false));
                    if (value.containsKey("uploadProgressBar")) ap.setUploadProgressBar(MetaOpsUtils.parseBoolean(value.get("uploadProgressBar"), false));
                }
                break;
            case "FloatButtonAp":
                if (controlAp instanceof kd.bos.metadata.form.control.FloatButtonAp) {
                    kd.bos.metadata.form.control.FloatButtonAp fb = (kd.bos.metadata.form.control.FloatButtonAp) controlAp;
                    // floatPos is parsed with 7 as the fallback argument; the offsets are stored
                    // as text.
                    if (value.containsKey("floatPos")) fb.setFloatPos(MetaOpsUtils.parseInt(value.get("floatPos"), 7));
                    if (value.containsKey("pinned")) fb.setPinned(MetaOpsUtils.parseBoolean(value.get("pinned"), false));
                    if (value.containsKey("offsetV")) fb.setOffsetV(String.valueOf(value.get("offsetV")));
                    if (value.containsKey("offsetH")) fb.setOffsetH(String.valueOf(value.get("offsetH")));
                }
                break;
            case "TransferContainerAp":
                if (controlAp instanceof kd.bos.metadata.form.control.TransferContainerAp) {
                    kd.bos.metadata.form.control.TransferContainerAp tc = (kd.bos.metadata.form.control.TransferContainerAp) controlAp;
                    if (value.containsKey("transferContainerStyle")) tc.setTransferContainerStyle(MetaOpsUtils.parseInt(value.get("transferContainerStyle"), 0));
                }
                break;
            case "FieldgroupPanelAp":
                if (controlAp instanceof kd.bos.metadata.form.container.FieldgroupPanelAp) {
                    kd.bos.metadata.form.container.FieldgroupPanelAp fp = (kd.bos.metadata.form.container.FieldgroupPanelAp) controlAp;
                    if (value.containsKey("showTitle")) fp.setShowTitle(MetaOpsUtils.parseBoolean(value.get("showTitle"), false));
                }
                break;
            case "LabelAp":
                if (controlAp instanceof kd.bos.metadata.form.control.LabelAp) {
                    kd.bos.metadata.form.control.LabelAp label = (kd.bos.metadata.form.control.LabelAp) controlAp;
                    if (value.containsKey("clickable")) label.setClickable(MetaOpsUtils.parseBoolean(value.get("clickable"), false));
                    if (value.containsKey("autoTextWrap")) label.setAutoTextWrap(MetaOpsUtils.parseBoolean(value.get("autoTextWrap"), false));
                    if (value.containsKey("labelStyle")) label.setLabelStyle(String.valueOf(value.get("labelStyle")));
                }
                break;
            case "FloatMenuItemAp":
                if (controlAp instanceof kd.bos.metadata.form.control.FloatMenuItemAp) {
                    kd.bos.metadata.form.control.FloatMenuItemAp fmi = (kd.bos.metadata.form.control.FloatMenuItemAp) controlAp;
                    if (value.containsKey("imageHoverKey")) fmi.setImageHoverKey(String.valueOf(value.get("imageHoverKey")));
                }
                break;
            case "BarItemAp":
                if (controlAp instanceof kd.bos.metadata.form.control.BarItemAp) {
                    kd.bos.metadata.form.control.BarItemAp barItem = (kd.bos.metadata.form.control.BarItemAp) controlAp;
                    if (value.containsKey("operationStyle")) barItem.setOperationStyle(MetaOpsUtils.parseInt(value.get("operationStyle"), 0));
                    if (value.containsKey("moreButtonModel")) barItem.setMoreButtonModel(String.valueOf(value.get("moreButtonModel")));
                }
                break;
            case "DataGridAp":
                if (controlAp instanceof kd.bos.metadata.form.control.grid.DataGridAp) {
                    kd.bos.metadata.form.control.grid.DataGridAp grid = (kd.bos.metadata.form.control.grid.DataGridAp) controlAp;
                    if (value.containsKey("showSeq")) grid.setShowSeq(MetaOpsUtils.parseBoolean(value.get("showSeq"), false));
                    // multi and showSelCheckbox fall back to true; showSelCheckbox is written
                    // through setShowSelChexkbox.
                    if (value.containsKey("showSelCheckbox")) grid.setShowSelChexkbox(MetaOpsUtils.parseBoolean(value.get("showSelCheckbox"), true));
                    if (value.containsKey("multi")) grid.setMulti(MetaOpsUtils.parseBoolean(value.get("multi"), true));
                }
                break;
            case "FlexPanelAp":
                if (controlAp instanceof kd.bos.metadata.form.container.FlexPanelAp) {
                    kd.bos.metadata.form.container.FlexPanelAp flex = (kd.bos.metadata.form.container.FlexPanelAp) controlAp;
                    if (value.containsKey("direction")) flex.setDirection(String.valueOf(value.get("direction")));
                    if (value.containsKey("wrap")) flex.setWrap(MetaOpsUtils.parseBoolean(value.get("wrap"), true));
                    if (value.containsKey("lazyLoad")) flex.setLazyLoad(MetaOpsUtils.parseBoolean(value.get("lazyLoad"), true));
                    if (value.containsKey("maximize")) flex.setMaximize(MetaOpsUtils.parseBoolean(value.get("maximize"), false));
                    if (value.containsKey("hideTitle")) flex.setHideTitle(MetaOpsUtils.parseBoolean(value.get("hideTitle"), false));
                }
                break;
            case "TabAp":
                if (controlAp instanceof kd.bos.metadata.form.container.TabAp) {
                    kd.bos.metadata.form.container.TabAp tab = (kd.bos.metadata.form.container.TabAp) controlAp;
                    if (value.containsKey("hideNavigation")) tab.setHideNavigation(MetaOpsUtils.parseBoolean(value.get("hideNavigation"), false));
                    if (value.containsKey("canSlide")) tab.setCanSlide(MetaOpsUtils.parseBoolean(value.get("canSlide"), false));
                    if (value.containsKey("tabStyle")) tab.setTabStyle(MetaOpsUtils.parseInt(value.get("tabStyle"), 0));
                    if (value.containsKey("canCloseAll")) tab.setCanCloseAll(MetaOpsUtils.parseBoolean(value.get("canCloseAll"), false));
                    if (value.containsKey("defaultActivePage")) tab.setDefaultActivePage(String.valueOf(value.get("defaultActivePage")));
                    if (value.containsKey("canFull")) tab.setCanFull(MetaOpsUtils.parseBoolean(value.get("canFull"), false));
                }
                break;
            case "TabPageAp":
                if (controlAp instanceof kd.bos.metadata.form.container.TabPageAp) {
                    kd.bos.metadata.form.container.TabPageAp tabPage = (kd.bos.metadata.form.container.TabPageAp) controlAp;
                    if (value.containsKey("imageKey")) tabPage.setImageKey(String.valueOf(value.get("imageKey")));
                }
                break;
            case "ToolbarAp":
                if (controlAp instanceof kd.bos.metadata.form.control.ToolbarAp) {
                    kd.bos.metadata.form.control.ToolbarAp toolbar = (kd.bos.metadata.form.control.ToolbarAp) controlAp;
                    if (value.containsKey("moreButtonVisible")) toolbar.setMoreButtonVisible(MetaOpsUtils.parseBoolean(value.get("moreButtonVisible"), false));
                }
                break;
            case "RichTextEditorAp":
                if (controlAp instanceof kd.bos.metadata.form.control.RichTextEditorAp) {
                    kd.bos.metadata.form.control.RichTextEditorAp rte = (kd.bos.metadata.form.control.RichTextEditorAp) controlAp;
                    if (value.containsKey("richTextEditorStyle")) rte.setRichTextEditorStyle(MetaOpsUtils.parseInt(value.get("richTextEditorStyle"), 0));
                    if (value.containsKey("autoSave")) rte.setAutoSave(MetaOpsUtils.parseBoolean(value.get("autoSave"), false));
                    if (value.containsKey("contentEncode")) rte.setContentEncode(MetaOpsUtils.parseBoolean(value.get("contentEncode"), false));
                    // maxRichTextLength is parsed with 20971520 as the fallback argument.
                    if (value.containsKey("maxRichTextLength")) rte.setMaxRichTextLength(MetaOpsUtils.parseInt(value.get("maxRichTextLength"), 20971520));
                }
                break;
            case "BarChartAp":
            // All four chart type names share the ChartAp handling, as long as the factory
            // instance is a ChartAp.
            case "PieChartAp":
            case "HistogramChartAp":
            case "PointLineChartAp":
                if (controlAp instanceof kd.bos.metadata.form.chart.ChartAp) {
                    kd.bos.metadata.form.chart.ChartAp<?> chart = (kd.bos.metadata.form.chart.ChartAp<?>) controlAp;
                    if (value.containsKey("showTitle")) chart.setShowTitle(MetaOpsUtils.parseBoolean(value.get("showTitle"), true));
                    if (value.containsKey("titleAlign")) chart.setTitleAlign(String.valueOf(value.get("titleAlign")));
                    if (value.containsKey("showLegend")) chart.setShowLegend(MetaOpsUtils.parseBoolean(value.get("showLegend"), false));
                    if (value.containsKey("legendAlign")) chart.setLegendAlign(String.valueOf(value.get("legendAlign")));
                }
                break;
            case "BillListAp":
                if (controlAp instanceof kd.bos.metadata.list.BillListAp) {
                    kd.bos.metadata.list.BillListAp list = (kd.bos.metadata.list.BillListAp) controlAp;
                    // pageRow is parsed with 20 as the fallback argument; defaultOrder falls back
                    // to true.
                    if (value.containsKey("pageRow")) list.setPageRow(MetaOpsUtils.parseInt(value.get("pageRow"), 20));
                    if (value.containsKey("multi")) list.setMulti(MetaOpsUtils.parseBoolean(value.get("multi"), false));
                    if (value.containsKey("defaultOrder")) list.setDefaultOrder(MetaOpsUtils.parseBoolean(value.get("defaultOrder"), true));
                    if (value.containsKey("multiOrder")) list.setMultiOrder(MetaOpsUtils.parseBoolean(value.get("multiOrder"), false));
                }
                break;
            case "FieldsetPanelAp":
                if (controlAp instanceof kd.bos.metadata.form.container.FieldsetPanelAp) {
                    kd.bos.metadata.form.container.FieldsetPanelAp fs = (kd.bos.metadata.form.container.FieldsetPanelAp) controlAp;
                    if (value.containsKey("direction")) fs.setDirection(String.valueOf(value.get("direction")));
                    // The FieldsetPanelAp keys mirror those of FlexPanelAp, with the same
                    // fallbacks: wrap and lazyLoad true, and maximize and hideTitle false.
                    if (value.containsKey("wrap")) fs.setWrap(MetaOpsUtils.parseBoolean(value.get("wrap"), true));
                    if (value.containsKey("lazyLoad")) fs.setLazyLoad(MetaOpsUtils.parseBoolean(value.get("lazyLoad"), true));
                    if (value.containsKey("maximize")) fs.setMaximize(MetaOpsUtils.parseBoolean(value.get("maximize"), false));
                    if (value.containsKey("hideTitle")) fs.setHideTitle(MetaOpsUtils.parseBoolean(value.get("hideTitle"), false));
                }
                break;
            case "AdvConChildPanelAp":
                if (controlAp instanceof kd.bos.metadata.form.container.AdvConChildPanelAp) {
                    kd.bos.metadata.form.container.AdvConChildPanelAp acp = (kd.bos.metadata.form.container.AdvConChildPanelAp) controlAp;
                    if (value.containsKey("direction")) acp.setDirection(String.valueOf(value.get("direction")));
                    // wrap here uses Boolean.parseBoolean on the text form, so only a
                    // case-insensitive "true" gives true and anything else gives false, rather
                    // than going through MetaOpsUtils.parseBoolean.
                    if (value.containsKey("wrap")) acp.setWrap(Boolean.parseBoolean(String.valueOf(value.get("wrap"))));
                }
                break;
            case "FilterContainerAp":
                if (controlAp instanceof FilterContainerAp) {
                    FilterContainerAp fc = (FilterContainerAp) controlAp;
                    if (value.containsKey("defCollapse")) fc.setDefCollapse(MetaOpsUtils.parseBoolean(value.get("defCollapse"), true));
                    if (value.containsKey("quickSearchAll")) fc.setQuickSearchAll(MetaOpsUtils.parseBoolean(value.get("quickSearchAll"), true));
                    // entityId is stored as its String.valueOf text; defCollapse and
                    // quickSearchAll fall back to true.
                    if (value.containsKey("entityId")) fc.setEntityId(String.valueOf(value.get("entityId")));
                }
                break;
            case "EntryAp":
                if (controlAp instanceof kd.bos.metadata.form.control.EntryAp) {
                    kd.bos.metadata.form.control.EntryAp entry = (kd.bos.metadata.form.control.EntryAp) controlAp;
                    if (value.containsKey("entryId")) entry.setEntryId(String.valueOf(value.get("entryId")));
                    // showSeq is read through Boolean.parseBoolean on the text form, the same way
                    // as AdvConChildPanelAp wrap.
                    if (value.containsKey("showSeq")) entry.setShowSeq(Boolean.parseBoolean(String.valueOf(value.get("showSeq"))));
                }
                break;
            case "FilterGridAp":
                if (controlAp instanceof kd.bos.metadata.form.control.FilterGridAp) {
                    kd.bos.metadata.form.control.FilterGridAp fg = (kd.bos.metadata.form.control.FilterGridAp) controlAp;
                    if (value.containsKey("valueMode")) fg.setValueMode(MetaOpsUtils.parseInt(value.get("valueMode"), 0));
                }
                break;
            case "MobTableAp":
                if (controlAp instanceof MobTableAp) {
                    MobTableAp mt = (MobTableAp) controlAp;
                    if (value.containsKey("mobTableType")) mt.setMobTableType(String.valueOf(value.get("mobTableType")));
                    if (value.containsKey("showSeq")) mt.setShowSeq(MetaOpsUtils.parseBoolean(value.get("showSeq"), false));
                    if (value.containsKey("multi")) mt.setMulti(MetaOpsUtils.parseBoolean(value.get("multi"), false));
                    if (value.containsKey("showSelCheckbox")) mt.setShowSelChexkbox(MetaOpsUtils.parseBoolean(value.get("showSelCheckbox"), false));
                    if (value.containsKey("landscapeDisplay")) mt.setLandscapeDisplay(MetaOpsUtils.parseBoolean(value.get("landscapeDisplay"), false));
                    if (value.containsKey("verticalRoll")) mt.setVerticalRoll(MetaOpsUtils.parseBoolean(value.get("verticalRoll"), false));
                    if (value.containsKey("autoRowHeight")) mt.setAutoRowHeight(MetaOpsUtils.parseBoolean(value.get("autoRowHeight"), false));
                    if (value.containsKey("maxRowHeight")) mt.setMaxRowHeight(String.valueOf(value.get("maxRowHeight")));
                    if (value.containsKey("selectType")) mt.setSelectType(String.valueOf(value.get("selectType")));
                }
                break;
            case "CardEntryAp":
                if (controlAp instanceof CardEntryAp) {
                    CardEntryAp ce = (CardEntryAp) controlAp;
                    if (value.containsKey("showHeaderLine")) ce.setShowHeaderLine(MetaOpsUtils.parseBoolean(value.get("showHeaderLine"), false));
                    if (value.containsKey("totalLineNumber")) ce.setTotalLineNumber(MetaOpsUtils.parseBoolean(value.get("totalLineNumber"), false));
                }
                break;
            case "SubCardEntryAp":
                if (controlAp instanceof SubCardEntryAp) {
                    SubCardEntryAp sce = (SubCardEntryAp) controlAp;
                    if (value.containsKey("showHeaderLine")) sce.setShowHeaderLine(MetaOpsUtils.parseBoolean(value.get("showHeaderLine"), false));
                    if (value.containsKey("totalLineNumber")) sce.setTotalLineNumber(MetaOpsUtils.parseBoolean(value.get("totalLineNumber"), false));
                }
                break;
            // These types have no type-specific properties here; they receive only the common UI
            // properties and, for ButtonAp subclasses, the shared button properties set above.
            case "IFrameAp":
            case "EmbedFormAp":
            case "ButtonAp":
            case "AdvConBarItemAp":
            case "AdvConAp":
            case "AdvConSummaryPanelAp":
            case "ContainerAp":
            case "AdvFilterGridAp":
            case "ListboxAp":
            case "VideoAp":
            case "AudioAp":
            case "MapControlAp":
            case "MarkdownAp":
            case "CustomControlAp":
            case "GridContainerAp":
            case "CardListColumnAp":
            case "MobileBillFormAp":
            case "MobileFormAp":
            case "MobileUserGuideFormAp":
            case "MobileListFormAp":
            case "MobileListAp":
            case "MobileTreeListAp":
            case "MobF7SelectedListAp":
            case "OrgListAp":
            case "AmountMobTableColumnAp":
            case "AttachmentMobTableColumnAp":
            case "DateMobTableColumnAp":
            case "DecimalMobTableColumnAp":
            case "IntegerMobTableColumnAp":
            case "PictureMobTableColumnAp":
            case "TextMobTableColumnAp":
            case "TimeMobTableColumnAp":
            case "MobAdvFilterPanelAp":
            case "MobFilterPanelAp":
            case "MobFilterSortAp":
            case "MobSortPanelAp":
            case "MobSortColumnAp":
            case "MobCommonFilterColumnAp":
            case "MobCommonBaseDataFilterColumnAp":
            case "MobCommonCheckBoxFilterColumnAp":
            case "MobCommonDateFilterColumnAp":
            case "CardEntryFieldAp":
            case "CardEntryFixRowAp":
            case "CardEntryRowAp":
            case "CardEntryViewAp":
            default:
                break;
        }
    }

    // ===== 按钮属性变更 =====

    public void applyFormButtonPropertyChange(FormMetadata formMeta, String buttonKey,
            String path, Object newValue) {
        // A null path or null value is logged and ignored, so this method has no Map batch form,
        // unlike the control and tab variants.
        if (path == null || newValue == null) {
            log.warning("[FormControlHandler] applyFormButtonPropertyChange: path 或 newValue 为 null，跳过");
            return;
        }

        // A linear scan picks the first ButtonAp whose key equals buttonKey; controls of other
        // types with the same key are never matched. buttonKey is the receiver of equals, so it
        // must be non-null whenever a ButtonAp is present.
        ButtonAp targetButton = null;
        List<?> items = formMeta.getItems();
        if (items != null) {
            for (Object item : items) {
                if (item instanceof ButtonAp) {
                    ButtonAp btn = (ButtonAp) item;
                    if (buttonKey.equals(btn.getKey())) {
                        targetButton = btn;
                        break;
                    }
                }
            }
        }

        if (targetButton == null) {
            log.warning("[FormControlHandler] applyFormButtonPropertyChange: 未找到按钮 key=" + buttonKey);
            return;
        }

        // The text form feeds the string setters and the logs; for example, Boolean.TRUE becomes
        // "true".
        String strVal = String.valueOf(newValue);
        switch (path) {
            // name accepts either plain text or a locale-to-text map through toLocaleString.
            case "name":
                targetButton.setName(toLocaleString(newValue));
                log.info("[FormControlHandler] 按钮属性已修改: key=" + buttonKey + ", path=name, value=" + strVal);
                break;
            case "operationKey":
                targetButton.setOperationKey(strVal);
                log.info("[FormControlHandler] 按钮属性已修改: key=" + buttonKey + ", path=operationKey, value=" + strVal);
                break;
            case "visible":
                targetButton.setVisible(strVal);
                log.info("[FormControlHandler] 按钮属性已修改: key=" + buttonKey + ", path=visible, value=" + strVal);
                break;
            case "buttonStyle":
                targetButton.setButtonStyle(MetaOpsUtils.parseInt(newValue, 0));
                log.info("[FormControlHandler] 按钮属性已修改: key=" + buttonKey + ", path=buttonStyle, value=" + strVal);
                break;
            case "imageKey":
                targetButton.setImageKey(strVal);
                log.info("[FormControlHandler] 按钮属性已修改: key=" + buttonKey + ", path=imageKey, value=" + strVal);
                break;
            case "commitValidate":
                targetButton.setCommitValidate(MetaOpsUtils.parseBoolean(newValue, false));
                log.info("[FormControlHandler] 按钮属性已修改: key=" + buttonKey + ", path=commitValidate, value=" + strVal);
                break;
            case "index":
                // The index is written onto the button alone, and the sibling indexes are left as
                // they are.
                targetButton.setIndex(MetaOpsUtils.parseInt(newValue, 0));
                log.info("[FormControlHandler] 按钮属性已修改: key=" + buttonKey + ", path=index, value=" + strVal);
                break;
            case "fontClass":
                targetButton.setfontClass(strVal);
                log.info("[FormControlHandler] 按钮属性已修改: key=" + buttonKey + ", path=fontClass, value=" + strVal);
                break;
            // invisible and hidden are aliases, and both are parsed with Boolean.parseBoolean on
            // the text form.
            case "invisible":
            case "hidden":
                targetButton.setInvisible(Boolean.parseBoolean(strVal));
                break;
            case "lock":
                targetButton.setLock(strVal);
                log.info("[FormControlHandler] 按钮属性已修改: key=" + buttonKey + ", path=lock, value=" + strVal);
                break;
            // Subtype paths are tried in this order: LabelAp, FloatButtonAp, FloatMenuItemAp,
            // BarItemAp. A matched path returns at once, so only a path no subtype knows reaches
            // the final warning.
            default:
                if (targetButton instanceof LabelAp) {
                    LabelAp label = (LabelAp) targetButton;
                    switch (path) {
                        case "clickable":
                            label.setClickable(MetaOpsUtils.parseBoolean(newValue, false));
                            log.info("[FormControlHandler] 按钮属性已修改: key=" + buttonKey + ", path=clickable, value=" + strVal);
                            return;
                        case "autoTextWrap":
                            label.setAutoTextWrap(MetaOpsUtils.parseBoolean(newValue, false));
                            log.info("[FormControlHandler] 按钮属性已修改: key=" + buttonKey + ", path=autoTextWrap, value=" + strVal);
                            return;
                        case "labelStyle":
                            label.setLabelStyle(strVal);
                            log.info("[FormControlHandler] 按钮属性已修改: key=" + buttonKey + ", path=labelStyle, value=" + strVal);
                            return;
                        default:
                            break;
                    }
                }

                if (targetButton instanceof FloatButtonAp) {
                    FloatButtonAp fab = (FloatButtonAp) targetButton;
                    switch (path) {
                        case "floatPos":
                            // floatPos is parsed with 7 as the fallback argument, and pinned falls
                            // back to true here.
                            fab.setFloatPos(MetaOpsUtils.parseInt(newValue, 7));
                            log.info("[FormControlHandler] 按钮属性已修改: key=" + buttonKey + ", path=floatPos, value=" + strVal);
                            return;
                        case "pinned":
                            fab.setPinned(MetaOpsUtils.parseBoolean(newValue, true));
                            log.info("[FormControlHandler] 按钮属性已修改: key=" + buttonKey + ", path=pinned, value=" + strVal);
                            return;
                        case "offsetV":
                            fab.setOffsetV(strVal);
                            log.info("[FormControlHandler] 按钮属性已修改: key=" + buttonKey + ", path=offsetV, value=" + strVal);
                            return;
                        case "offsetH":
                            fab.setOffsetH(strVal);
                            log.info("[FormControlHandler] 按钮属性已修改: key=" + buttonKey + ", path=offsetH, value=" + strVal);
                            return;
                        default:
                            break;
                    }
                }

                if (targetButton instanceof FloatMenuItemAp) {
                    FloatMenuItemAp fmi = (FloatMenuItemAp) targetButton;
                    switch (path) {
                        case "imageHoverKey":
                            fmi.setImageHoverKey(strVal);
                            log.info("[FormControlHandler] 按钮属性已修改: key=" + buttonKey + ", path=imageHoverKey, value=" + strVal);
                            return;
                        default:
                            break;
                    }
                }

                if (targetButton instanceof BarItemAp) {
                    BarItemAp barItem = (BarItemAp) targetButton;
                    switch (path) {
                        case "operationStyle":
                            barItem.setOperationStyle(MetaOpsUtils.parseInt(newValue, 0));
                            log.info("[FormControlHandler] 按钮属性已修改: key=" + buttonKey + ", path=operationStyle, value=" + strVal);
                            return;
                        case "moreButtonModel":
                            barItem.setMoreButtonModel(strVal);
                            log.info("[FormControlHandler] 按钮属性已修改: key=" + buttonKey + ", path=moreButtonModel, value=" + strVal);
                            return;
                        default:
                            break;
                    }
                }

                // This is reached when the path matches neither the common button paths nor any
                // path of the button's concrete subtype.
                log.warning("[FormControlHandler] 不支持的按钮属性 path: " + path + "，按钮 key=" + buttonKey);
                break;
        }
    }

    // ===== 控件属性变更 =====

    public void applyFormControlPropertyChange(FormMetadata formMeta, String controlKey,
            String path, Object newValue) {
        // createIndex(true) runs before the key lookup on every call, including each recursive
        // per-entry call in the Map form. Any ControlAp type can be the target here.
        formMeta.createIndex(true);
        ControlAp<?> ap = formMeta.getItemByKey(controlKey);
        if (ap == null) {
            log.warning("[FormControlHandler] applyFormControlPropertyChange: control not found: " + controlKey);
            return;
        }

        // Batch form: with a null path and a Map value, each entry is applied as its own path. For
        // example {"visible":"false","name":{"zh_CN":"A"}} makes two recursive calls, and the
        // nested map becomes a LocaleString.
        if (path == null && newValue instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> props = (Map<String, Object>) newValue;
            for (Map.Entry<String, Object> entry : props.entrySet()) {
                applyFormControlPropertyChange(formMeta, controlKey, entry.getKey(), entry.getValue());
            }
            return;
        }

        // A null path with a non-Map value cannot be routed to any setter, so it is logged and
        // dropped.
        if (path == null) {
            log.warning("[FormControlHandler] applyFormControlPropertyChange: path 为 null 且 value 非 Map，无法更新控件 '"
                    + controlKey + "'");
            return;
        }

        // String.valueOf turns a null newValue into the text "null", which is what the string
        // setters receive.
        String strVal = String.valueOf(newValue);
        switch (path) {
            case "name":
                ap.setName(toLocaleString(newValue));
                break;
            case "visible":
                ap.setVisible(strVal);
                break;
            case "lock":
                ap.setLock(strVal);
                break;
            case "invisible":
                ap.setInvisible(Boolean.parseBoolean(strVal));
                break;
            // hidden is an alias of invisible, and both are parsed with Boolean.parseBoolean.
            case "hidden":
                ap.setInvisible(Boolean.parseBoolean(strVal));
                break;
            case "direction":
                // The layout paths direction, wrap, lazyLoad, maximize and hideTitle only apply to
                // FlexPanelAp or FieldsetPanelAp; for any other control they change nothing and
                // log no warning.
                if (ap instanceof kd.bos.metadata.form.container.FlexPanelAp) {
                    ((kd.bos.metadata.form.container.FlexPanelAp) ap).setDirection(strVal);
                } else if (ap instanceof kd.bos.metadata.form.container.FieldsetPanelAp) {
                    ((kd.bos.metadata.form.container.FieldsetPanelAp) ap).setDirection(strVal);
                }
                break;
            case "wrap":
                if (ap instanceof kd.bos.metadata.form.container.FlexPanelAp) {
                    ((kd.bos.metadata.form.container.FlexPanelAp) ap).setWrap(Boolean.parseBoolean(strVal));
                } else if (ap instanceof kd.bos.metadata.form.container.FieldsetPanelAp) {
                    ((kd.bos.metadata.form.container.FieldsetPanelAp) ap).setWrap(Boolean.parseBoolean(strVal));
                }
                break;
            case "lazyLoad":
                if (ap instanceof kd.bos.metadata.form.container.FlexPanelAp) {
                    ((kd.bos.metadata.form.container.FlexPanelAp) ap).setLazyLoad(Boolean.parseBoolean(strVal));
                } else if (ap instanceof kd.bos.metadata.form.container.FieldsetPanelAp) {
                    ((kd.bos.metadata.form.container.FieldsetPanelAp) ap).setLazyLoad(Boolean.parseBoolean(strVal));
                }
                break;
            case "maximize":
                if (ap instanceof kd.bos.metadata.form.container.FlexPanelAp) {
                    ((kd.bos.metadata.form.container.FlexPanelAp) ap).setMaximize(Boolean.parseBoolean(strVal));
                } else if (ap instanceof kd.bos.metadata.form.container.FieldsetPanelAp) {
                    ((kd.bos.metadata.form.container.FieldsetPanelAp) ap).setMaximize(Boolean.parseBoolean(strVal));
                }
                break;
            case "hideTitle":
                if (ap instanceof kd.bos.metadata.form.container.FlexPanelAp) {
                    ((kd.bos.metadata.form.container.FlexPanelAp) ap).setHideTitle(Boolean.parseBoolean(strVal));
                } else if (ap instanceof kd.bos.metadata.form.container.FieldsetPanelAp) {
                    ((kd.bos.metadata.form.container.FieldsetPanelAp) ap).setHideTitle(Boolean.parseBoolean(strVal));
                }
                break;
            default:
                log.warning("[FormControlHandler] applyFormControlPropertyChange: unsupported path '"
                        + path + "' for control '" + controlKey + "'");
                break;
        }
    }

    // ===== Tab 属性变更 =====

    public void applyFormTabPropertyChange(FormMetadata formMeta, String tabKey,
            String path, Object newValue) {
        // The same batch-by-recursion scheme as applyFormControlPropertyChange is used, with
        // createIndex(true) re-run for each entry.
        formMeta.createIndex(true);
        if (path == null && newValue instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, Object> props = (Map<String, Object>) newValue;
            for (Map.Entry<String, Object> entry : props.entrySet()) {
                applyFormTabPropertyChange(formMeta, tabKey, entry.getKey(), entry.getValue());
            }
            return;
        }
        if (path == null) {
            log.warning("[FormControlHandler] applyFormTabPropertyChange: path 为 null 且 value 非 Map，无法更新 '"
                    + tabKey + "'");
            return;
        }

        // Items are scanned in list order, and for each item TabAp is checked before TabPageAp.
        // The first key match is updated and the method returns, so a later item with the same key
        // is never touched.
        List<?> items = formMeta.getItems();
        for (Object item : items) {
            if (item instanceof TabAp && tabKey.equals(((TabAp) item).getKey())) {
                TabAp tab = (TabAp) item;
                String strVal = String.valueOf(newValue);
                switch (path) {
                    case "name":
                        tab.setName(toLocaleString(newValue));
                        break;
                    case "hideNavigation":
                        tab.setHideNavigation(Boolean.parseBoolean(strVal));
                        break;
                    case "canSlide":
                        tab.setCanSlide(Boolean.parseBoolean(strVal));
                        break;
                    case "tabStyle":
                        // tabStyle is parsed with 0 as the fallback argument, while the boolean
                        // tab paths use Boolean.parseBoolean on the text form.
                        tab.setTabStyle(MetaOpsUtils.parseInt(newValue, 0));
                        break;
                    case "canCloseAll":
                        tab.setCanCloseAll(Boolean.parseBoolean(strVal));
                        break;
                    case "defaultActivePage":
                        tab.setDefaultActivePage(strVal);
                        break;
                    case "visible":
                        tab.setVisible(strVal);
                        break;
                    case "lock":
                        tab.setLock(strVal);
                        break;
                    case "invisible":
                        tab.setInvisible(Boolean.parseBoolean(strVal));
                        break;
                    case "hidden":
                        tab.setInvisible(Boolean.parseBoolean(strVal));
                        break;
                    default:
                        log.warning("[FormControlHandler] applyFormTabPropertyChange: unsupported path '"
                                + path + "' for Tab '" + tabKey + "'");
                        break;
                }
                // This info line is logged even when the path was unsupported and only the warning
                // above fired.
                log.info("[FormControlHandler] applyFormTabPropertyChange: Tab key=" + tabKey + ", path=" + path);
                return;
            }
            if (item instanceof TabPageAp && tabKey.equals(((TabPageAp) item).getKey())) {
                TabPageAp tabPage = (TabPageAp) item;
                String strVal = String.valueOf(newValue);
                switch (path) {
                    case "name":
                        tabPage.setName(toLocaleString(newValue));
                        break;
                    case "imageKey":
                        tabPage.setImageKey(strVal);
                        break;
                    case "visible":
                        tabPage.setVisible(strVal);
                        break;
                    case "lock":
                        tabPage.setLock(strVal);
                        break;
                    case "invisible":
                    case "hidden":
                        // For a TabPageAp, invisible and hidden share one setter call.
                        tabPage.setInvisible(Boolean.parseBoolean(strVal));
                        break;
                    default:
                        log.warning("[FormControlHandler] applyFormTabPropertyChange: unsupported path '"
                                + path + "' for TabPage '" + tabKey + "'");
                        break;
                }
                log.info("[FormControlHandler] applyFormTabPropertyChange: TabPage key=" + tabKey + ", path=" + path);
                return;
            }
        }

        // Reached only when no TabAp or TabPageAp in the list carries this key.
        log.warning("[FormControlHandler] applyFormTabPropertyChange: 未找到 Tab/TabPage key=" + tabKey);
    }

    // ===== 删除 =====

    public void applyRemoveButton(MetaOp op, FormMetadata formMeta) {
        // Removes only the button items themselves; no child cascade runs, unlike container and
        // tab removal.
        String buttonKey = op.getTarget().getValue();
        List<?> items = formMeta.getItems();
        if (items == null) {
            log.warning("[FormControlHandler] applyRemoveButton: formMeta.getItems() 为 null");
            return;
        }
        // removeIf drops every ButtonAp with a matching key, not just the first, and leaves
        // controls of other types alone.
        boolean removed = items.removeIf(item -> {
            if (item instanceof kd.bos.metadata.form.control.ButtonAp) {
                return buttonKey.equals(((kd.bos.metadata.form.control.ButtonAp) item).getKey());
            }
            return false;
        });
        if (removed) {
            log.info("[FormControlHandler] applyRemoveButton 成功: key=" + buttonKey);
        } else {
            log.warning("[FormControlHandler] applyRemoveButton: 未找到按钮 key=" + buttonKey);
        }
    }

    public void applyRemoveContainer(MetaOp op, FormMetadata formMeta) {
        // The first ControlAp of any type with a matching key is removed, not only containers, and
        // then its descendants are removed through its id.
        String containerKey = op.getTarget().getValue();
        formMeta.createIndex(true);
        String containerId = null;
        List<?> items = formMeta.getItems();
        Iterator<?> it = items.iterator();
        while (it.hasNext()) {
            Object item = it.next();
            if (!(item instanceof ControlAp)) {
                continue;
            }
            String itemKey = ((ControlAp<?>) item).getKey();
            if (containerKey.equals(itemKey)) {
                containerId = ((ControlAp<?>) item).getId();
                // Removing through the iterator and breaking at once keeps the loop clear of
                // ConcurrentModificationException and stops after one match.
                it.remove();
                break;
            }
        }
        if (containerId == null) {
            log.warning("[FormControlHandler] applyRemoveContainer: container not found: " + containerKey);
            return;
        }
        // The cascade follows parentId links in formMeta items, so every nested control under the
        // removed one goes with it.
        removeFormChildrenByParentId(formMeta, containerId);
        log.info("[FormControlHandler] applyRemoveContainer: removed container key="
                + containerKey + " and its children");
    }

    public void applyRemoveTab(MetaOp op, FormMetadata formMeta) {
        // Only TabAp or TabPageAp items can match, so a control of another type with the same key
        // is left alone.
        String tabKey = op.getTarget().getValue();
        formMeta.createIndex(true);
        String tabId = null;
        List<?> items = formMeta.getItems();
        Iterator<?> it = items.iterator();
        while (it.hasNext()) {
            Object item = it.next();
            if (!(item instanceof TabAp) && !(item instanceof TabPageAp)) {
                continue;
            }
            // This instanceof ContainerAp check guards the cast below, which reads the key and id
            // through ContainerAp.
            if (!(item instanceof ContainerAp)) {
                continue;
            }
            String itemKey = ((ContainerAp<?>) item).getKey();
            if (tabKey.equals(itemKey)) {
                tabId = ((ContainerAp<?>) item).getId();
                it.remove();
                break;
            }
        }
        if (tabId == null) {
            log.warning("[FormControlHandler] applyRemoveTab: Tab/TabPage not found: " + tabKey);
            return;
        }
        // Removing a TabAp also removes its TabPageAps and everything inside them, through the
        // recursive parentId cascade.
        removeFormChildrenByParentId(formMeta, tabId);
        log.info("[FormControlHandler] applyRemoveTab: removed Tab/TabPage key="
                + tabKey + " and its children");
    }

    /**
     * Works in two phases. One iterator pass removes every direct child of targetId and collects
     * their ids, then each collected id is processed recursively. For example, removing container
     * C with panel P holding field F: the pass for C removes P, and the recursion on P removes F.
     * Each level rescans the whole list, and items that are not ControlAp are never removed.
     */
    static void removeFormChildrenByParentId(FormMetadata formMeta, String targetId) {
        List<String> childIds = new ArrayList<>();
        List<?> items = formMeta.getItems();
        Iterator<?> it = items.iterator();
        while (it.hasNext()) {
            Object item = it.next();
            if (item instanceof ControlAp) {
                ControlAp<?> cap = (ControlAp<?>) item;
                if (targetId.equals(cap.getParentId())) {
                    childIds.add(cap.getId());
                    it.remove();
                }
            }
        }
        for (String childId : childIds) {
            removeFormChildrenByParentId(formMeta, childId);
        }
    }

    // ===== 移动 =====

    public void applyMoveContainer(MetaOp op, FormMetadata formMeta) {
        // The source is found by key among all controls, while extra.destination names the new
        // parent. A missing destination or source throws instead of only logging.
        String sourceKey = op.getTarget().getValue();
        Map<String, Object> extra = op.getExtra();
        String destKey = (extra != null) ? (String) extra.get("destination") : null;

        if (destKey == null || destKey.isEmpty()) {
            throw new RuntimeException("[FormControlHandler] applyMoveContainer: extra.destination is required");
        }

        // createIndex(true) runs before getItemByKey, as in applyFormControlPropertyChange.
        formMeta.createIndex(true);

        ControlAp<?> sourceAp = formMeta.getItemByKey(sourceKey);
        if (sourceAp == null) {
            throw new RuntimeException("[FormControlHandler] applyMoveContainer: source not found: " + sourceKey);
        }

        // The destination key is turned into a parent id the same way applyAddControl does for
        // containers.
        String newParentId = MetaOpsUtils.resolveFormParentId(formMeta, destKey);
        String oldParentId = sourceAp.getParentId();

        // The control stays in formMeta items; only its entry in the old parent's own child list
        // is removed, and the remaining siblings are renumbered through
        // MetaOpsUtils.renumberContainerItems. When there is no old parent, or no container is
        // found for it, this step is skipped.
        if (oldParentId != null) {
            ContainerAp<?> oldParent = MetaOpsUtils.findContainerByPanelId(formMeta, oldParentId);
            if (oldParent != null) {
                oldParent.getItems().remove(sourceAp);
                MetaOpsUtils.renumberContainerItems(oldParent.getItems());
            }
        }

        // parentId is updated before insertion so the control already points at its new parent
        // when insertIntoParentAtIndex runs.
        sourceAp.setParentId(newParentId);

        // As when adding, -1 is passed when extra gives no index or the index cannot be parsed.
        int specifiedIndex = -1;
        if (extra != null && extra.containsKey("index")) {
            specifiedIndex = MetaOpsUtils.parseInt(extra.get("index"), -1);
        }
        MetaOpsUtils.insertIntoParentAtIndex(formMeta, newParentId, sourceAp, specifiedIndex);

        log.info("[FormControlHandler] moveContainer: key=" + sourceKey
                + ", from=" + oldParentId + ", to=" + newParentId);
    }
}

/*
 * Applies style settings and frozen-column lists to one control inside a form's layout metadata
 * and then saves the metadata. Both public entry points run the same steps in order: validate the
 * inputs, load the form context, check that the form may be edited, build the key index, look up
 * the control by key, change it, and save through MetaPropertyService.saveMetadata. Style changes
 * touch only the keys present in the props map, and border, padding and margin are merged into the
 * control's Style object by the private helpers. Frozen-column changes always replace the whole
 * list, after a cascade pass enforces a contiguous left-frozen head and right-frozen tail. Every
 * failure, including a thrown exception, comes back as a PropertyResult failure rather than an
 * exception.
 */
package kd.bos.designer.property.setting;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.metadata.form.AbstractStyle;
import kd.bos.metadata.form.Border;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.Margin;
import kd.bos.metadata.form.Padding;
import kd.bos.metadata.form.Style;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.container.LayoutFlexAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.ButtonAp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldContainerAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.LabelAp;
import kd.bos.metadata.form.control.VectorAp;
import kd.bos.metadata.form.mcontrol.mobtable.MobTableAp;
import kd.bos.metadata.list.ListColumnAp;

/**
 * 复杂属性处理服务：复杂属性（如样式、冻结列）的修改和校验。
 */
public final class ComplexPropertyService {

    /**
     * 设置样式属性。
     * <p>
     * props 为 null 或空时整体清空 style；否则仅写入 props 中出现的字段。
     * <p>
     * props 支持的字段：
     * - fontSize (int)
     * - fontWeight (String)
     * - foreColor (String): 颜色值，如 "#ff0000"
     * - backColor (String): 颜色值
     * - radius (String): 圆角，如 "5px"
     * - grow (int): 弹性缩放比例
     * - shrink (int): 弹性收缩比例
     * - alignSelf (String): 自身对齐方式
     * - zIndex (int): 堆叠层级
     * - customeStyles (String): 自定义 CSS 样式
     * - tableHeaderCellBackColor (String): 表头单元格背景颜色
     * - textAlign (String): 文本对齐方式
     * - width / height (String): 宽度 / 高度
     * - overflow (String): 溢出方式 (ContainerAp)
     * - alignContent (String): 多行对齐方式 (ContainerAp)
     * - justifyContent (String): 主轴对齐方式 (ContainerAp)
     * - alignItems (String): 交叉轴对齐方式 (ContainerAp)
     * - backgroundImg (String): 背景图 (ContainerAp)
     * - bkRepeat (String): 背景图平铺方式 (ContainerAp)
     * - bkFull (Boolean): 背景图是否铺满 (ContainerAp)
     * - shadow (Boolean): 是否有阴影 (ContainerAp)
     * - direction (String): 布局方向 (FlexPanelAp/FieldsetPanelAp/LayoutFlexAp/EntryFieldContainerAp)
     * - wrap (Boolean): 是否换行 (FlexPanelAp/FieldsetPanelAp/LayoutFlexAp/EntryFieldContainerAp)
     * - border (Object): 边框样式，嵌套结构:
     *     { "top"?: "solid 1px #ff0000", "left"?: "dashed 2px #009900", "right"?: "solid 1px #ccc", "bottom"?: "solid 1px #ccc" }
     *     不传则跳过。传空 Map {} 或 null 则清空。
     * - padding (Object): 内边距，嵌套结构: { "top"?: "10px", "left"?: "5px", "right"?: "5px", "bottom"?: "10px" }
     *     不传则跳过。传空 Map {} 或 null 则清空。
     * - margin (Object): 外边距，嵌套结构: { "top"?: "5px", "left"?: "0", "right"?: "0", "bottom"?: "5px" }
     *     不传则跳过。传空 Map {} 或 null 则清空。
     * - opacity (String): 不透明度，按数字解析 (FormAp)
     * - labelWidth (String): 标签宽度 (FieldAp)
     * - labelDirection (String): 标签方向 (FieldAp)
     * - showTitle (Boolean): 是否显示标题 (FieldAp)
     * - fieldStyle (int): 字段样式 (FieldAp)
     */
    public static PropertyResult setStyle(String formNumber, String elementKey,
                                          Map<String, Object> props) {
        // Both blank checks run before any metadata is loaded, so a bad argument never causes a
        // load or an edit check.
        if (StringUtils.isBlank(formNumber)) {
            return PropertyResult.fail(ResManager.loadKDString("formNumber 不能为空。", "ComplexPropertyService_style_4", "bos-designer-ai", new Object[0]));
        }
        if (StringUtils.isBlank(elementKey)) {
            return PropertyResult.fail(ResManager.loadKDString("elementKey 不能为空。", "ComplexPropertyService_style_5", "bos-designer-ai", new Object[0]));
        }

        // Any exception from loading, editing or saving is caught below and reported as a failure
        // with the message text. In that case saveMetadata is not reached, so nothing written to
        // the control in memory is persisted.
        try {
            // A null context means no form matches formNumber. The editable check must pass before
            // any control is changed.
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai", new Object[0]), formNumber));
            }

            String editableError = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (editableError != null) {
                return PropertyResult.fail(editableError);
            }

            // The index is rebuilt before the lookup so that getItemByKey can find the control for
            // elementKey.
            ctx.formMetadata.createIndex();
            ControlAp<?> controlAp = ctx.formMetadata.getItemByKey(elementKey);
            if (controlAp == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("未找到控件: %1$s。", "ComplexPropertyService_style_0", "bos-designer-ai", new Object[0]), elementKey));
            }

            // 整体重置: props 为 null 或空时清空 style
            if (props == null || props.isEmpty()) {
                // A full reset drops the control's Style object and saves straight away. None of
                // the type-specific branches below run on this path.
                controlAp.setStyle(null);
                return MetaPropertyService.saveMetadata(ctx);
            }


            // Each flat setter runs only when its key is present, so a key whose value is null is
            // still passed on through toInt, toStr or toBool, while an absent key leaves that
            // setting unchanged. For example, {"fontSize": 14} changes only the font size.
            if (props.containsKey("fontSize")) {
                controlAp.setFontSize(toInt(props.get("fontSize")));
            }
            if (props.containsKey("fontWeight")) {
                controlAp.setFontWeight(toStr(props.get("fontWeight")));
            }
            if (props.containsKey("foreColor")) {
                controlAp.setForeColor(toStr(props.get("foreColor")));
            }
            if (props.containsKey("backColor")) {
                controlAp.setBackColor(toStr(props.get("backColor")));
            }
            if (props.containsKey("radius")) {
                controlAp.setRadius(toStr(props.get("radius")));
            }
            if (props.containsKey("grow")) {
                controlAp.setGrow(toInt(props.get("grow")));
            }
            if (props.containsKey("shrink")) {
                controlAp.setShrink(toInt(props.get("shrink")));
            }
            if (props.containsKey("alignSelf")) {
                controlAp.setAlignSelf(toStr(props.get("alignSelf")));
            }
            if (props.containsKey("zIndex")) {
                controlAp.setZIndex(toInt(props.get("zIndex")));
            }
            if (props.containsKey("customeStyles")) {
                controlAp.setCustomeStyles(toStr(props.get("customeStyles")));
            }
            if (props.containsKey("tableHeaderCellBackColor")) {
                controlAp.setTableHeaderCellBackColor(toStr(props.get("tableHeaderCellBackColor")));
            }
            if (props.containsKey("textAlign")) {
                controlAp.setTextAlign(toStr(props.get("textAlign")));
            }
            // Width and height are wrapped in a LocaleString built from the string form of the
            // value.
            if (props.containsKey("width"))
                controlAp.setWidth(new LocaleString(toStr(props.get("width"))));
            if (props.containsKey("height"))
                controlAp.setHeight(new LocaleString(toStr(props.get("height"))));
            // 组合属性 border/padding/margin
            applyStyleComposite(controlAp, props);




            // ContainerAp 特有属性
            if (controlAp instanceof ContainerAp) {
                // Container-only keys are silently ignored when the control is not a ContainerAp,
                // and no failure is reported for them.
                ContainerAp<?> container = (ContainerAp<?>) controlAp;
                if (props.containsKey("overflow")) container.setOverflow(toStr(props.get("overflow")));
                if (props.containsKey("alignContent")) container.setAlignContent(toStr(props.get("alignContent")));
                if (props.containsKey("justifyContent")) container.setJustifyContent(toStr(props.get("justifyContent")));
                if (props.containsKey("alignItems")) container.setAlignItems(toStr(props.get("alignItems")));
                if (props.containsKey("backgroundImg")) container.setBackgroundImg(toStr(props.get("backgroundImg")));
                if (props.containsKey("bkRepeat")) container.setBKRepeat(toStr(props.get("bkRepeat")));
                if (props.containsKey("bkFull")) container.setBKFull(toBool(props.get("bkFull")));
                if (props.containsKey("shadow")) container.setShadow(toBool(props.get("shadow")));

                // 流式布局容器特有属性
                if (controlAp instanceof FlexPanelAp) {
                    // Only the first matching flex-like type gets direction and wrap. These
                    // branches sit inside the ContainerAp check, so the keys have no effect on
                    // controls outside it.
                    FlexPanelAp flex = (FlexPanelAp) controlAp;
                    if (props.containsKey("direction")) flex.setDirection(toStr(props.get("direction")));
                    if (props.containsKey("wrap")) flex.setWrap(toBool(props.get("wrap")));
                } else if (controlAp instanceof FieldsetPanelAp) {
                    FieldsetPanelAp fsp = (FieldsetPanelAp) controlAp;
                    if (props.containsKey("direction")) fsp.setDirection(toStr(props.get("direction")));
                    if (props.containsKey("wrap")) fsp.setWrap(toBool(props.get("wrap")));
                } else if (controlAp instanceof LayoutFlexAp) {
                    LayoutFlexAp lfa = (LayoutFlexAp) controlAp;
                    if (props.containsKey("direction")) lfa.setDirection(toStr(props.get("direction")));
                    if (props.containsKey("wrap")) lfa.setWrap(toBool(props.get("wrap")));
                } else if (controlAp instanceof EntryFieldContainerAp) {
                    EntryFieldContainerAp efc = (EntryFieldContainerAp) controlAp;
                    if (props.containsKey("direction")) efc.setDirection(toStr(props.get("direction")));
                    if (props.containsKey("wrap")) efc.setWrap(toBool(props.get("wrap")));
                }
            }

            // FormAp specific
            if (controlAp instanceof FormAp) {
                FormAp formAp = (FormAp) controlAp;
                // Opacity is parsed by BigDecimal from its string form. A non-numeric value throws
                // NumberFormatException, which the outer catch turns into a failure before
                // anything is saved.
                if (props.containsKey("opacity"))
                    formAp.setOpacity(new BigDecimal(toStr(props.get("opacity"))));
            }

            // FieldAp specific
            if (controlAp instanceof FieldAp) {
                // Field-only keys apply only when the control is a FieldAp. For any other control
                // they are ignored without error.
                FieldAp fieldAp = (FieldAp) controlAp;
                if (props.containsKey("labelWidth"))
                    fieldAp.setLabelWidth(new LocaleString(toStr(props.get("labelWidth"))));
                if (props.containsKey("labelDirection"))
                    fieldAp.setLabelDirection(toStr(props.get("labelDirection")));
                if (props.containsKey("showTitle"))
                    fieldAp.setShowTitle(toBool(props.get("showTitle")));
                if (props.containsKey("fieldStyle"))
                    fieldAp.setFieldStyle(toInt(props.get("fieldStyle")));
            }

            // Per-key updates are saved only once, here, after every applicable branch has run.
            return MetaPropertyService.saveMetadata(ctx);

        } catch (Exception e) {
            // The failure message names "Style" as the property that failed and appends the
            // exception message.
            return PropertyResult.fail(String.format(ResManager.loadKDString("设置%1$s异常: %2$s。", "ComplexPropertyService_11", "bos-designer-ai", new Object[0]), "Style", e.getMessage()));
        }
    }

    // ======================== 样式组合属性逻辑 ========================

    /**
     * 样式组合属性逻辑 (border/padding/margin)
     * <p>
     * 仅在 props 包含 border/padding/margin 时才进入此逻辑。
     * 值为 null / 空 Map → 该属性清空；不传 → 跳过。
     * 传值 Map → 仅写入传入的字段。
     */
    private static void applyStyleComposite(ControlAp<?> controlAp, Map<String, Object> props) {
        // 仅当 props 包含至少一个组合键时才进入复合逻辑
        boolean hasBorder = props.containsKey("border");
        // Presence is tested with containsKey rather than the value, so {"border": null} counts as
        // a request to clear the border.
        boolean hasPadding = props.containsKey("padding");
        boolean hasMargin = props.containsKey("margin");
        // If none of the three composite keys is present, the method returns before touching the
        // control's Style. An existing Style is left as it is and no empty one is created.
        if (!hasBorder && !hasPadding && !hasMargin) {
            return;
        }

        // A missing Style is created and attached before any branch runs. A call that only clears
        // values therefore still leaves an empty Style on the control.
        Style style = controlAp.getStyle();
        if (style == null) {
            style = new Style();
            controlAp.setStyle(style);
        }

        // border
        if (hasBorder) {
            // Three cases: a null value or an empty map clears the border, a non-empty map merges
            // its sides, and any other value type is ignored.
            Object borderObj = props.get("border");
            // For example, {"border": {}} sets the border to null, whereas {"border": {"top":
            // "solid 1px #ccc"}} changes only the top side and keeps left, right and bottom.
            if (borderObj == null || (borderObj instanceof Map && ((Map<?, ?>) borderObj).isEmpty())) {
                // props 包含该 key 但传 null / 空 Map：清空
                style.setBorder(null);
            } else if (borderObj instanceof Map) {
                // 仅写入传入的字段
                Border border = style.getBorder();
                // An existing Border is reused so that sides not named in the map keep their
                // values.
                if (border == null) {
                    border = new Border();
                    style.setBorder(border);
                }
                // The cast is unchecked, so the map's keys are treated as strings when top, left,
                // right and bottom are looked up.
                applyAbstractStyle(border, (Map<String, Object>) borderObj);
            }
        }

        // padding
        if (hasPadding) {
            Object paddingObj = props.get("padding");
            // Padding follows the same rules as border: null or an empty map clears it, a
            // non-empty map merges only the sides it contains, and a non-map value is ignored.
            if (paddingObj == null || (paddingObj instanceof Map && ((Map<?, ?>) paddingObj).isEmpty())) {
                // 清空
                style.setPadding(null);
            } else if (paddingObj instanceof Map) {
                // 仅写入传入的字段
                Padding padding = style.getPadding();
                if (padding == null) {
                    padding = new Padding();
                    style.setPadding(padding);
                }
                applyAbstractStyle(padding, (Map<String, Object>) paddingObj);
            }
        }

        // margin
        if (hasMargin) {
            Object marginObj = props.get("margin");
            // Margin follows the same rules. A value such as {"left": "0"} merges into any
            // existing Margin instead of replacing it.
            if (marginObj == null || (marginObj instanceof Map && ((Map<?, ?>) marginObj).isEmpty())) {
                // 清空
                style.setMargin(null);
            } else if (marginObj instanceof Map) {
                // 仅写入传入的字段
                Margin margin = style.getMargin();
                if (margin == null) {
                    margin = new Margin();
                    style.setMargin(margin);
                }
                applyAbstractStyle(margin, (Map<String, Object>) marginObj);
            }
        }
    }

    /**
     * 通用的 AbstractStyle（Border/Padding/Margin）属性应用。
     * 仅覆盖用户显式传入的字段，不影响其他已存在的值。
     *
     * @param target   目标对象（Border/Padding/Margin）
     * @param styleMap 属性 Map，可能包含 top/left/right/bottom 中的部分键
     */
    private static void applyAbstractStyle(AbstractStyle target, Map<String, Object> styleMap) {
        // Each side is written only when its key is present, even if the value is null, so {"top":
        // null} hands null to setTop while the other sides stay untouched.
        if (styleMap.containsKey("top")) target.setTop(toStr(styleMap.get("top")));
        if (styleMap.containsKey("left")) target.setLeft(toStr(styleMap.get("left")));
        if (styleMap.containsKey("right")) target.setRight(toStr(styleMap.get("right")));
        if (styleMap.containsKey("bottom")) target.setBottom(toStr(styleMap.get("bottom")));
    }

    /**
     * Reports true for ButtonAp, LabelAp, VectorAp and BarItemAp. Because instanceof is used,
     * their subclasses match as well.
     */
    private static boolean isShowIconConfigurable(ControlAp<?> controlAp) {
        return controlAp instanceof ButtonAp || controlAp instanceof LabelAp
                || controlAp instanceof VectorAp
                || controlAp instanceof BarItemAp;
    }

    // ======================== 冻结列 ========================

    /**
     * 冻结列设置（仅 EntryAp/MobTableAp 支持）。
     * 整体重置：传入的 freezeItems 整体替换原有冻结列表，空列表或不传清空。
     * freezeItems 每一项为 Map，包含字段：
     * - freezelistkey (String): 字段标识，必填
     * - listname (String): 字段显示名，选填
     * - isfreeze (String): 是否左冻结: "true"/"false"，默认 false
     * - isfreezer (String): 是否右冻结: "true"/"false"，默认 false
     */
    public static PropertyResult setFreezeList(String formNumber, String elementKey,
                                               List<Map<String, Object>> freezeItems) {
        // All steps are wrapped so that any exception becomes a failure labelled "FreezeList".
        try {
            // The form is loaded and checked for editability before elementKey is validated, so an
            // unknown form is reported ahead of a blank key.
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai", new Object[0]), formNumber));
            }

            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) return PropertyResult.fail(err);

            if (StringUtils.isBlank(elementKey)) {
                return PropertyResult.fail(ResManager.loadKDString("elementKey 不能为空。", "ComplexPropertyService_FL_0", "bos-designer-ai", new Object[0]));
            }

            // The index must be built before getItemByKey can find the target control.
            ctx.formMetadata.createIndex();
            ControlAp<?> controlAp = ctx.formMetadata.getItemByKey(elementKey);
            if (controlAp == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("未找到控件: %1$s。", "ComplexPropertyService_FL_1", "bos-designer-ai", new Object[0]), elementKey));
            }

            // Only entry grids and mobile tables hold a freeze list. Every other control type is
            // rejected before anything is changed.
            if (!(controlAp instanceof EntryAp) && !(controlAp instanceof MobTableAp)) {
                return PropertyResult.fail(ResManager.loadKDString("目标控件不是单据体或移动表格，无法设置冻结列。",
                        "ComplexPropertyService_FL_2", "bos-designer-ai", new Object[0]));
            }

            // 构建 字段标识→显示名 映射表，供后续自动补全 listname 使用
            // 同时存储子控件的 key 和 ListColumnAp 的 listFieldId
            Map<String, String> keyToName = new HashMap<>();
            // The key-to-name map is filled only from the control's direct children, and it is
            // built only when the control is also a ContainerAp.
            if (controlAp instanceof ContainerAp) {
                List<ControlAp<?>> childItems = ((ContainerAp<?>) controlAp).getItems();
                if (childItems != null) {
                    for (ControlAp<?> child : childItems) {
                        String childKey = child.getKey();
                        // A child is listed under its own key and, for a list column with a
                        // non-blank list field id, also under that id. A later child whose key
                        // matches replaces the earlier name.
                        String childName = String.valueOf(child.getName());
                        keyToName.put(childKey, childName);
                        if (child instanceof ListColumnAp) {
                            String listFieldId = ((ListColumnAp) child).getListFieldId();
                            if (StringUtils.isNotBlank(listFieldId)) {
                                keyToName.put(listFieldId, childName);
                            }
                        }
                    }
                }
            }

            // 构建冻结列列表
            List<Map<String, String>> freezeList = new ArrayList<>();
            // A null or empty freezeItems skips the build, so an empty list is stored and every
            // frozen column is cleared.
            if (freezeItems != null && !freezeItems.isEmpty()) {
                Set<String> keySet = new HashSet<>();
                // The loop stops at the first bad item and returns a failure. Because the control
                // is not changed until after validation, no partial list is ever applied.
                for (int i = 0; i < freezeItems.size(); i++) {
                    Map<String, Object> item = freezeItems.get(i);
                    // The failure message gives a 1-based position, so a blank key in the third
                    // item reports "3".
                    String key = toStr(item.get("freezelistkey"));
                    if (StringUtils.isBlank(key)) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString("第 %1$s 个冻结列的 freezelistkey 不能为空。",
                                        "ComplexPropertyService_FL_3", "bos-designer-ai", new Object[0]),
                                String.valueOf(i + 1)));
                    }
                    // 校验重复 key
                    if (!keySet.add(key)) {
                        // keySet.add returns false for a key that was already seen, so the second
                        // occurrence of a key causes the failure.
                        return PropertyResult.fail(String.format(ResManager.loadKDString("冻结列标识 '%1$s' 重复。",
                                "ComplexPropertyService_FL_4", "bos-designer-ai", new Object[0]), key));
                    }
                    // Each stored entry holds exactly four string fields, with no other fields
                    // from the input item carried over.
                    Map<String, String> freezeItem = new HashMap<>(4);
                    freezeItem.put("freezelistkey", key);
                    // listname：优先使用传入值，否则从子控件自动查找
                    String listname = item.containsKey("listname")
                            ? toStr(item.get("listname")) : "";
                    // A blank or missing listname is filled from the children map. A key with no
                    // matching child gets an empty name.
                    if (StringUtils.isBlank(listname)) {
                        listname = keyToName.getOrDefault(key, "");
                    }
                    freezeItem.put("listname", listname);
                    // A missing flag defaults to "false". A flag that is present is stored as its
                    // string form and later compared to "true" ignoring case, so "TRUE" counts as
                    // frozen and other text does not.
                    freezeItem.put("isfreeze", item.containsKey("isfreeze") ? toStr(item.get("isfreeze")) : "false");
                    freezeItem.put("isfreezer", item.containsKey("isfreezer") ? toStr(item.get("isfreezer")) : "false");
                    freezeList.add(freezeItem);
                }

                // 冻结联动：左冻结必须按顺序从头依次冻结（中间不能空），右冻结必须从尾部联动
                applyFreezeCascade(freezeList);

                // 校验同一项不可同时为左冻结和右冻结
                for (Map<String, String> fi : freezeList) {
                    // This check runs after the cascade, so it catches overlaps the cascade
                    // creates. With flags A(left=false), B(right=true), C(left=true), the cascade
                    // makes A, B and C left-frozen and B and C right-frozen, and B fails.
                    if ("true".equalsIgnoreCase(fi.get("isfreeze"))
                            && "true".equalsIgnoreCase(fi.get("isfreezer"))) {
                        return PropertyResult.fail(String.format(ResManager.loadKDString("列 '%1$s' 不能同时设置左冻结和右冻结。", "ComplexPropertyService_FL_5", "bos-designer-ai", new Object[0]),
                                fi.get("freezelistkey")));
                    }
                }
            }
            // The whole list replaces the old one, and the type check above guarantees that the
            // else branch is a MobTableAp.
            if (controlAp instanceof EntryAp) {
                ((EntryAp) controlAp).setFreezeList(freezeList);
            } else {
                ((MobTableAp) controlAp).setFreezeList(freezeList);
            }
            // Saving happens only after every item has passed validation.
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            // The message labels the failure "FreezeList" and carries the exception text.
            return PropertyResult.fail(String.format(ResManager.loadKDString("设置%1$s异常: %2$s。", "ComplexPropertyService_11", "bos-designer-ai", new Object[0]), "FreezeList", e.getMessage()));
        }
    }

    /**
     * 冻结联动：确保左冻结从头依次不间断、右冻结从尾部联动。
     * 若存在左冻结项，则找到最后一个左冻结项，在此之前（含）的所有项强制 isfreeze=true，
     * 之后的所有项强制 isfreeze=false（中间不能有空项）。
     * 若存在右冻结项，则从左向右找到第一个右冻结项，在此之后（含）的所有项强制 isfreezer=true，
     * 之前的所有项强制 isfreezer=false（从尾部开始联动）。
     */
    private static void applyFreezeCascade(List<Map<String, String>> freezeList) {
        // An empty list has nothing to cascade. The map entries are changed in place, so the
        // caller's list reflects every rewrite.
        if (freezeList == null || freezeList.isEmpty()) {
            return;
        }
        // 左冻结：找到最后一个 isfreeze=true 的项，之前全部 true，之后全部 false
        int lastLeftFreezeIdx = -1;
        // The scan runs backwards to find the last left-frozen index. Only "true", ignoring case,
        // counts.
        for (int i = freezeList.size() - 1; i >= 0; i--) {
            if ("true".equalsIgnoreCase(freezeList.get(i).get("isfreeze"))) {
                lastLeftFreezeIdx = i;
                break;
            }
        }
        // Everything up to that index becomes left-frozen and everything after it does not. For
        // example, flags false,true,false,false become true,true,false,false. If no item is
        // left-frozen, the flags are left exactly as given.
        if (lastLeftFreezeIdx >= 0) {
            for (int i = 0; i <= lastLeftFreezeIdx; i++) {
                freezeList.get(i).put("isfreeze", "true");
            }
            for (int i = lastLeftFreezeIdx + 1; i < freezeList.size(); i++) {
                freezeList.get(i).put("isfreeze", "false");
            }
        }
        // 右冻结：找到第一个 isfreezer=true 的项，之后全部 true，之前全部 false
        int firstRightFreezeIdx = -1;
        // The scan runs forwards to find the first right-frozen index, which mirrors the left
        // pass.
        for (int i = 0; i < freezeList.size(); i++) {
            if ("true".equalsIgnoreCase(freezeList.get(i).get("isfreezer"))) {
                firstRightFreezeIdx = i;
                break;
            }
        }
        // Everything from that index to the end becomes right-frozen. For example, flags
        // false,false,true,false become false,false,true,true.
        if (firstRightFreezeIdx >= 0) {
            for (int i = firstRightFreezeIdx; i < freezeList.size(); i++) {
                freezeList.get(i).put("isfreezer", "true");
            }
            // Items before the first right-frozen index are forced to "false", which also
            // normalises any non-"true" text there to "false".
            for (int i = 0; i < firstRightFreezeIdx; i++) {
                freezeList.get(i).put("isfreezer", "false");
            }
        }
    }

}

/*
 * Applies two kinds of designer edits to a form's saved metadata: removing drop-down menu items
 * from a button, and setting or clearing the help tips on a control. Both public entry points
 * follow the same sequence: load the form context, check that it may be edited, index the layout,
 * find the control by key, validate the input, change the control and then save the context.
 * Validation failures come back as a failed PropertyResult with a localized message, and any
 * exception is caught and turned into one as well. The two private helpers give key-collection and
 * lock checks for drop-down items.
 */
package kd.bos.designer.property.setting;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.devportal.common.util.DesignerUtils;
import kd.bos.entity.TipLinkTitle;
import kd.bos.entity.Tips;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.commonfield.DropdownItem;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.TabPageAp;
import kd.bos.metadata.form.control.ButtonAp;

public final class ComplexPropertyService {

    /**
     * Used only to record, at debug level, failures of the drop-down lock check; those failures do
     * not stop the removal.
     */
    private static final Log logger = LogFactory.getLog(ComplexPropertyService.class);

    /** 有效的 Tips place 值 */
    private static final Set<String> VALID_PLACES;

    /** 数字正则 */
    private static final Pattern NUMERIC_PATTERN;

    /**
     * Removes the drop-down entries of one button whose keys appear in keysToRemove, then saves
     * the form. Each entry may be a plain key string or a map with a "Key" value; other entries
     * are ignored. For example, ["a", {"Key":"b"}, 5, {"Name":"x"}] yields the removal set {a, b}.
     * If the set ends up empty, the call succeeds with an empty message and nothing is saved.
     */
    public static PropertyResult removeDropdownItems(String formNumber, String elementKey,
                                                      List<?> keysToRemove) {
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString(
                        "表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai", new Object[0]), formNumber));
            }
            // The edit check runs before any lookup, so a form that may not be edited is refused
            // even when the key does not exist.
            String editableError = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (editableError != null) {
                return PropertyResult.fail(editableError);
            }
            // The layout is indexed before getItemByKey so the key lookup runs against the current
            // items.
            ctx.formMetadata.createIndex();
            ControlAp<?> controlAp = ctx.formMetadata.getItemByKey(elementKey);
            if (controlAp == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString(
                        "未找到控件: %1$s。", "ComplexPropertyService_DDI_0", "bos-designer-ai", new Object[0]), elementKey));
            }
            // Only ButtonAp controls carry drop-down items here; any other control type is refused
            // before the input list is read.
            if (!(controlAp instanceof ButtonAp)) {
                return PropertyResult.fail(String.format(ResManager.loadKDString(
                        "控件 %1$s 不是按钮类型，不支持设置下拉菜单。", "ComplexPropertyService_DDI_1", "bos-designer-ai", new Object[0]), elementKey));
            }
            ButtonAp buttonAp = (ButtonAp) controlAp;

            // 构建需要删除的 key 集合
            Set<String> removeKeys = new HashSet<String>();
            if (keysToRemove != null) {
                for (Object item : keysToRemove) {
                    if (item instanceof String) {
                        removeKeys.add((String) item);
                    } else if (item instanceof Map) {
                        Object keyVal = ((Map<?, ?>) item).get("Key");
                        if (keyVal != null) {
                            removeKeys.add(toStr(keyVal));
                        }
                    }
                }
            }

            // Returning here skips the lock check and the save, so an empty or unusable key list
            // changes nothing.
            if (removeKeys.isEmpty()) {
                return PropertyResult.success("");
            }

            List<DropdownItem> existingItems = buttonAp.getDropdownItems();

            // Pre-validation: check extensibility lock for items being removed
            try {
                // The lock check applies only when the control's ISV is in DesignerUtils.ISV_LIST
                // and differs from the form entity's ISV, which means the button belongs to
                // another ISV. Without entity metadata the check is skipped entirely.
                if (ctx.entityMetadata != null) {
                    String controlIsv = controlAp.getIsv();
                    List<String> isvList = DesignerUtils.ISV_LIST;
                    if (isvList.contains(controlIsv)
                            && !StringUtils.equals(controlIsv, ctx.entityMetadata.getIsv())) {
                        ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(
                                ctx.entityMetadata, "Field",
                                ctx.entityMetadata.getModelType(),
                                controlAp.getId(), "DropdownItems");
                        // A full lock refuses any removal at all. A special lock refuses only the
                        // requested items that themselves belong to a listed ISV other than the
                        // form's own.
                        if (ExtLockTypeEnum.lock.equals(lockType)) {
                            return PropertyResult.fail(ResManager.loadKDString(
                                    "下拉菜单已被可扩展性锁定（lock），不允许修改。",
                                    "ComplexPropertyService_DDI_6", "bos-designer-ai", new Object[0]));
                        } else if (ExtLockTypeEnum.speciallock.equals(lockType)) {
                            List<String> locked = new ArrayList<String>();
                            for (DropdownItem di : existingItems) {
                                if (removeKeys.contains(di.getKey())
                                        && isvList.contains(di.getIsv())
                                        && !StringUtils.equals(di.getIsv(),
                                                ctx.entityMetadata.getIsv())) {
                                    locked.add(di.getKey());
                                }
                            }
                            // All blocked keys are collected first, so one failure message lists
                            // every one of them rather than only the first.
                            if (!locked.isEmpty()) {
                                return PropertyResult.fail(String.format(ResManager.loadKDString(
                                        "以下下拉菜单项因可扩展性锁定无法删除: %1$s",
                                        "ComplexPropertyService_DDI_7", "bos-designer-ai", new Object[0]), locked));
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                logger.debug("Failed to check DropdownItems extensibility lock, skipping: {}", ex.getMessage());
            }

            // Entries are matched by key only. Keys that match no entry are ignored without error,
            // and if several entries share a requested key, all of them are removed.
            existingItems.removeIf(di -> removeKeys.contains(di.getKey()));

            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            return PropertyResult.fail(String.format(ResManager.loadKDString(
                    "设置%1$s异常: %2$s。", "ComplexPropertyService_11", "bos-designer-ai", new Object[0]), "DropdownItems", e.getMessage()));
        }
    }

    /**
     * Adds to keys every non-blank control key in the layout, plus the drop-down item keys of
     * buttons and the operation item keys of tab pages. The control whose Id equals
     * excludeControlId adds its own key but not its items. A null layout leaves the set unchanged,
     * and because keys is a set, a key that appears twice is stored once.
     */
    private static void collectControlKeysFromLayout(FormMetadata layoutMeta,
                                                      String excludeControlId, Set<String> keys) {
        if (layoutMeta == null) {
            return;
        }
        layoutMeta.createIndex();
        for (ControlAp<?> item : layoutMeta.getItems()) {
            if (StringUtils.isNotBlank(item.getKey())) {
                keys.add(item.getKey());
            }
            if (item instanceof ButtonAp && !StringUtils.equals(item.getId(), excludeControlId)) {
                for (DropdownItem di : ((ButtonAp) item).getDropdownItems()) {
                    if (StringUtils.isNotBlank(di.getKey())) {
                        keys.add(di.getKey());
                    }
                }
            }
            if (item instanceof TabPageAp && !StringUtils.equals(item.getId(), excludeControlId)) {
                for (DropdownItem di : ((TabPageAp) item).getTabPageOperationItems()) {
                    if (StringUtils.isNotBlank(di.getKey())) {
                        keys.add(di.getKey());
                    }
                }
            }
        }
    }

    /**
     * Compares a replacement drop-down list with the existing one and returns an error message, or
     * null when the change is allowed. Existing items whose ISV is listed and differs from formIsv
     * are treated as locked and matched by Id. Every locked Id must still appear in newItems, and
     * with the same key.
     */
    private static String checkDropdownItemsSpecialLock(List<DropdownItem> existingItems,
            List<Map<String, Object>> newItems, List<String> isvList, String formIsv) {
        Map<String, DropdownItem> lockedItemsById = new java.util.LinkedHashMap<String, DropdownItem>();
        for (DropdownItem existing : existingItems) {
            if (isvList.contains(existing.getIsv()) && !StringUtils.equals(existing.getIsv(), formIsv)) {
                lockedItemsById.put(existing.getId(), existing);
            }
        }
        // When nothing is locked, any replacement list is accepted without reading newItems.
        if (lockedItemsById.isEmpty()) {
            return null;
        }

        // New items with a blank Id are skipped, so they can never stand in for a locked item. If
        // two new items share an Id, the later one's key wins.
        Map<String, String> newIdToKey = new java.util.LinkedHashMap<String, String>();
        for (Map<String, Object> m : newItems) {
            String id = toStr(m.get("Id"));
            if (StringUtils.isNotBlank(id)) {
                newIdToKey.put(id, toStr(m.get("Key")));
            }
        }

        List<String> missingKeys = new ArrayList<String>();
        for (Map.Entry<String, DropdownItem> entry : lockedItemsById.entrySet()) {
            // For example, if locked item Id "i1" has key "btnA" and no new item carries Id "i1",
            // the message names "btnA". Missing items are reported before any renamed ones.
            if (!newIdToKey.containsKey(entry.getKey())) {
                missingKeys.add(entry.getValue().getKey());
            }
        }
        if (!missingKeys.isEmpty()) {
            return String.format(ResManager.loadKDString(
                    "以下下拉菜单项因可扩展性锁定无法删除: %1$s", "ComplexPropertyService_DDI_7", "bos-designer-ai", new Object[0]),
                    missingKeys.toString());
        }

        for (Map.Entry<String, DropdownItem> entry : lockedItemsById.entrySet()) {
            String newKey = newIdToKey.get(entry.getKey());
            // If a new item keeps Id "i1" but has key "btnB", the rename is refused and the
            // message names the old key "btnA". Only the first renamed locked item is reported.
            if (newKey != null && !StringUtils.equals(newKey, entry.getValue().getKey())) {
                return String.format(ResManager.loadKDString(
                        "被锁定的菜单项 '%1$s' 的标识不允许修改。",
                        "ComplexPropertyService_DDI_8", "bos-designer-ai", new Object[0]),
                        entry.getValue().getKey());
            }
        }
        return null;
    }

    /**
     * Builds a Tips object from tipsData and applies it to the control found by elementKey, then
     * saves the form. A null or empty map clears the tips instead. Type "text" needs Content and
     * may carry links; type "bill" needs a form number that MetadataDao.checkNumber accepts. Any
     * invalid field fails the whole call, and the control is changed only after every check has
     * passed.
     */
    public static PropertyResult setTipsSetting(String formNumber, String elementKey,
                                                  Map<String, Object> tipsData) {
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString(
                        "表单不存在: %1$s。", "ComplexPropertyService_8", "bos-designer-ai", new Object[0]), formNumber));
            }
            String editableError = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (editableError != null) {
                return PropertyResult.fail(editableError);
            }
            ctx.formMetadata.createIndex();
            ControlAp<?> controlAp = ctx.formMetadata.getItemByKey(elementKey);
            if (controlAp == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString(
                        "未找到控件: %1$s。", "ComplexPropertyService_tipsSetting_0", "bos-designer-ai", new Object[0]), elementKey));
            }
            // Pre-validate control supports CtlTips via reflection
            Method setCtlTipsMethod;
            try {
                // getMethod finds only a public setCtlTips(Tips) on the control's runtime class or
                // its supertypes. This lets tips be set on any control type that offers that
                // method without a cast, and other control types are refused here.
                setCtlTipsMethod = controlAp.getClass().getMethod("setCtlTips", Tips.class);
            } catch (NoSuchMethodException e) {
                return PropertyResult.fail(String.format(ResManager.loadKDString(
                        "控件 %1$s 不支持设置帮助文本。", "ComplexPropertyService_tipsSetting_11", "bos-designer-ai", new Object[0]), elementKey));
            }

            // tipsData 为空/null 表示清除帮助文本
            if (tipsData == null || tipsData.isEmpty()) {
                // Passing null clears the tips; the cast picks the single-argument form of invoke
                // rather than an empty argument array.
                setCtlTipsMethod.invoke(controlAp, (Tips) null);
                return MetaPropertyService.saveMetadata(ctx);
            }

            // 校验 Type
            String type = toStr(tipsData.get("Type"));
            if (!"text".equals(type) && !"bill".equals(type)) {
                return PropertyResult.fail(ResManager.loadKDString(
                        "Type 必须为 \"text\" 或 \"bill\"。",
                        "ComplexPropertyService_tipsSetting_1", "bos-designer-ai", new Object[0]));
            }

            Tips tips = new Tips();
            tips.setType(type);

            // 共有属性: Place
            String place = toStr(tipsData.get("Place"));
            if (StringUtils.isBlank(place)) {
                place = "0";
            }
            // A blank Place has already become "0" at this point, so only a value the caller
            // actually supplied can fail here.
            if (!VALID_PLACES.contains(place)) {
                return PropertyResult.fail(String.format(ResManager.loadKDString(
                        "Place 值无效: %1$s，仅支持 \"0\"(自适应)、\"top\"、\"bottom\"、\"left\"、\"right\"。",
                        "ComplexPropertyService_tipsSetting_2", "bos-designer-ai", new Object[0]), place));
            }
            // "0" 是默认值，不调用 setPlace
            if (!"0".equals(place)) {
                tips.setPlace(place);
            }

            // 共有属性: ShowIcon
            // 只有可配置图标显示的控件才允许自定义 ShowIcon，否则使用默认值 true
            boolean canModifyShowIcon = isShowIconConfigurable(controlAp);
            boolean showIcon;
            // A ShowIcon value sent for a control whose icon is not configurable is ignored, and
            // the icon stays shown.
            if (canModifyShowIcon) {
                showIcon = tipsData.containsKey("ShowIcon") ? toBool(tipsData.get("ShowIcon")) : true;
            } else {
                showIcon = true; // 默认值，不修改
            }
            tips.setShowIcon(showIcon);

            // 共有属性: IconClassName
            String iconClassName = toStr(tipsData.get("IconClassName"));
            if (StringUtils.isNotBlank(iconClassName)) {
                tips.setIconClassName(iconClassName);
            }

            if ("text".equals(type)) {
                // 类型1: 说明文案 (text)
                String title = toStr(tipsData.get("Title"));
                String content = toStr(tipsData.get("Content"));
                if (StringUtils.isBlank(content)) {
                    return PropertyResult.fail(ResManager.loadKDString(
                            "请填写要求的内容。", "ComplexPropertyService_tipsSetting_3", "bos-designer-ai", new Object[0]));
                }

                tips.setTitle(new LocaleString(title));
                tips.setContent(new LocaleString(content));

                // 先确定 IsConfirm
                boolean isConfirm = tipsData.containsKey("IsConfirm") ? toBool(tipsData.get("IsConfirm")) : false;
                tips.setIsConfirm(isConfirm);

                // TriggerType：有文字确认（IsConfirm=true）固定为 click；无文字确认使用传入值
                String triggerType;
                // A text confirmation forces click. For example, IsConfirm=true with
                // TriggerType="hover" stores "click", while IsConfirm=false with no TriggerType
                // stores "hover".
                if (isConfirm) {
                    triggerType = "click";
                } else {
                    triggerType = tipsData.containsKey("TriggerType") ? toStr(tipsData.get("TriggerType")) : "hover";
                }
                // An explicitly sent null or empty TriggerType fails this check, because the
                // default applies only when the key is absent.
                if (!"hover".equals(triggerType) && !"click".equals(triggerType)) {
                    return PropertyResult.fail(String.format(ResManager.loadKDString(
                            "TriggerType 值无效: %1$s，仅支持 \"hover\" 或 \"click\"。",
                            "ComplexPropertyService_tipsSetting_4", "bos-designer-ai", new Object[0]), triggerType));
                }
                tips.setTriggerType(triggerType);

                boolean link = tipsData.containsKey("Link") ? toBool(tipsData.get("Link")) : false;
                tips.setLink(link);

                // When Link is true, LinkData must be a non-empty list. Each entry needs an index
                // and a code, and null entries are skipped.
                if (link) {
                    Object linkDataObj = tipsData.get("LinkData");
                    if (!(linkDataObj instanceof List) || ((List<?>) linkDataObj).isEmpty()) {
                        return PropertyResult.fail(ResManager.loadKDString(
                                "链接配置数据不能为空。",
                                "ComplexPropertyService_tipsSetting_5", "bos-designer-ai", new Object[0]));
                    }
                    List<Map<String, Object>> linkDataList = (List<Map<String, Object>>) linkDataObj;
                    List<Map<String, Object>> validatedLinkData = new ArrayList<Map<String, Object>>(linkDataList.size());
                    List<TipLinkTitle> linkTitles = new ArrayList<TipLinkTitle>(linkDataList.size());
                    // The loop position i is used for error messages even when null entries are
                    // skipped. If the second entry is null and the third has no code, the message
                    // reports link 3.
                    for (int i = 0; i < linkDataList.size(); i++) {
                        Map<String, Object> linkItem = linkDataList.get(i);
                        if (linkItem == null) {
                            continue;
                        }
                        Object indexObj = linkItem.get("index");
                        String code = toStr(linkItem.get("code"));
                        if (indexObj == null || StringUtils.isBlank(String.valueOf(indexObj))) {
                            return PropertyResult.fail(String.format(ResManager.loadKDString(
                                    "第 %1$d 个链接的 index 不能为空。",
                                    "ComplexPropertyService_tipsSetting_6", "bos-designer-ai", new Object[0]), i + 1));
                        }
                        String indexStr = String.valueOf(indexObj);
                        if (!NUMERIC_PATTERN.matcher(indexStr).matches()) {
                            return PropertyResult.fail(ResManager.loadKDString(
                                    "【索引】只能是数字。",
                                    "ComplexPropertyService_tipsSetting_7", "bos-designer-ai", new Object[0]));
                        }
                        if (StringUtils.isBlank(code)) {
                            return PropertyResult.fail(String.format(ResManager.loadKDString(
                                    "第 %1$d 个链接的 code 不能为空。",
                                    "ComplexPropertyService_tipsSetting_8", "bos-designer-ai", new Object[0]), i + 1));
                        }
                        Map<String, Object> validItem = new HashMap<String, Object>();
                        // A value that matches the pattern but is too large for an int makes
                        // parseInt throw. The outer catch reports that as a general tips failure,
                        // not as an index error.
                        validItem.put("index", Integer.parseInt(indexStr));
                        validItem.put("code", code);
                        validatedLinkData.add(validItem);
                    }
                    tips.setOriLinkData(validatedLinkData);
                    Object linkTitlesObj = tipsData.get("LinkTitles");
                    // LinkTitles are optional and are not checked against LinkData. A title index
                    // is stored as text, and a displayName given as a map is read as a
                    // multi-language LocaleString, while any other value is used as a single
                    // string.
                    if (linkTitlesObj instanceof List && !((List<?>) linkTitlesObj).isEmpty()) {
                        List<Map<String, Object>> linkTitlesList = (List<Map<String, Object>>) linkTitlesObj;
                        for (Map<String, Object> titleItem : linkTitlesList) {
                            if (titleItem == null) {
                                continue;
                            }
                            TipLinkTitle tipLinkTitle = new TipLinkTitle();
                            tipLinkTitle.setIndex(toStr(titleItem.get("index")));
                            Object displayNameObj = titleItem.get("displayName");
                            if (displayNameObj instanceof Map) {
                                tipLinkTitle.setDisplayName(LocaleString.fromMap((Map<String, Object>) displayNameObj));
                            } else {
                                tipLinkTitle.setDisplayName(new LocaleString(toStr(displayNameObj)));
                            }
                            linkTitles.add(tipLinkTitle);
                        }
                    }
                    // An empty title list is still set when no titles are given, so link tips
                    // always carry a title list.
                    tips.setLinkTitles(linkTitles);
                }
            } else {
                // 类型2: 具体表单 (bill)
                String billno = toStr(tipsData.get("Billno"));
                if (StringUtils.isBlank(billno)) {
                    return PropertyResult.fail(ResManager.loadKDString(
                            "表单号不能为空。", "ComplexPropertyService_tipsSetting_9", "bos-designer-ai", new Object[0]));
                }
                // The form number must pass MetadataDao.checkNumber before it is stored; a blank
                // value is refused earlier with its own message.
                boolean checked = MetadataDao.checkNumber(billno);
                if (!checked) {
                    return PropertyResult.fail(ResManager.loadKDString(
                            "请填入有效的表单号。", "ComplexPropertyService_tipsSetting_10", "bos-designer-ai", new Object[0]));
                }
                tips.setBillno(billno);

                // 弹窗形式：默认点击
                String triggerType = tipsData.containsKey("TriggerType") ? toStr(tipsData.get("TriggerType")) : "click";
                if (!"hover".equals(triggerType) && !"click".equals(triggerType)) {
                    return PropertyResult.fail(String.format(ResManager.loadKDString(
                            "TriggerType 值无效: %1$s，仅支持 \"hover\" 或 \"click\"。",
                            "ComplexPropertyService_tipsSetting_4", "bos-designer-ai", new Object[0]), triggerType));
                }
                tips.setTriggerType(triggerType);
            }

            // 应用 Tips 到控件
            setCtlTipsMethod.invoke(controlAp, tips);

            // The metadata is saved only after the control has been updated, so a failed check
            // leaves the saved form unchanged.
            return MetaPropertyService.saveMetadata(ctx);
        } catch (Exception e) {
            // Reflection errors from invoke, errors from loading or saving, and errors from
            // parsing all end here with the "TipsSetting" label and the exception message.
            return PropertyResult.fail(String.format(ResManager.loadKDString(
                    "设置%1$s异常: %2$s。", "ComplexPropertyService_11", "bos-designer-ai", new Object[0]), "TipsSetting", e.getMessage()));
        }
    }

}

/*
 * Validates and applies two kinds of designer property edits: an entity's split tables and a
 * form's form variables. setSplitTables runs inside withEntity with a callback that returns an
 * error message to reject the edit, or null after replacing the entity's split table list.
 * setFormVariable loads the metadata context itself, checks it is editable, validates every row,
 * and then saves the whole variable list through MetaPropertyService.saveMetadata. Both methods
 * replace the stored list as a whole rather than merging rows, so callers must always send the
 * complete list.
 */
package kd.bos.designer.property.setting;
import java.util.ArrayList;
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
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.SplitTable;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.extensible.ExtLockTypeEnum;
import kd.bos.metadata.extensible.ExtensibleDao;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.front.FormVariable;

public final class ComplexPropertyService {

    /**
     * Used only to record, at debug level, a failed extensibility lock lookup while split tables
     * are being set.
     */
    private static final Log logger = LogFactory.getLog(ComplexPropertyService.class);


    /**
     * 设置拆分表
     */
    public static PropertyResult setSplitTables(String formNumber, String entityKey, List<Map<String, Object>> splitTables) {
        // The callback's String result decides the outcome: the first failing check returns its
        // message and nothing is written, while null means entity.setSplitTables has already run.
        return withEntity(formNumber, entityKey, "SplitTables", (ctx, entity) -> {
            // 校验新拆分表数据，并收集后缀
            Set<String> suffixSet = new HashSet<>();
            if (splitTables != null && !splitTables.isEmpty()) {
                // Row numbers in messages are 1-based (i + 1). Checks run in a fixed order, so a
                // row with two faults reports only the first; for example an empty description and
                // a suffix of "l" reports the description.
                for (int i = 0; i < splitTables.size(); i++) {
                    // 收集新数据
                    Map<String, Object> m = splitTables.get(i);
                    String suffix = toStr(m.get("Suffix"));
                    String description = toStr(m.get("Description"));

                    // 校验 suffix 不为空
                    if (StringUtils.isBlank(suffix)) {
                        return String.format(ResManager.loadKDString(
                                "第 %1$s 个拆分表的后缀不能为空。",
                                "ComplexPropertyService_ST_0",
                                "bos-designer-ai"), String.valueOf(i + 1));
                    }
                    // 校验 suffix 长度不大于一
                    if (suffix.length() > 1) {
                        return String.format(ResManager.loadKDString(
                                "第 %1$s 个拆分表的后缀长度不能大于一。",
                                "ComplexPropertyService_ST_1",
                                "bos-designer-ai"), String.valueOf(i + 1));
                    }
                    if (StringUtils.isBlank(description)) {
                        return String.format(ResManager.loadKDString(
                                "第 %1$s 个拆分表的描述不能为空。",
                                "ComplexPropertyService_ST_2",
                                "bos-designer-ai"), String.valueOf(i + 1));
                    }
                    if ("L".equalsIgnoreCase(suffix)) {
                        return String.format(ResManager.loadKDString(
                                "第 %1$s 个拆分表的后缀不能为L，与多语言表冲突。",
                                "ComplexPropertyService_ST_3",
                                "bos-designer-ai"), String.valueOf(i + 1));
                    }
                    // Duplicates are found case-insensitively because upper-cased suffixes are
                    // stored, so "a" and "A" clash. The set gets the suffix before the letter
                    // check runs, which doesn't matter because any failure ends the call.
                    if (!suffixSet.add(suffix.toUpperCase())) {
                        return String.format(ResManager.loadKDString("第 %1$s 个拆分表的后缀 '%2$s' 已存在。",
                                        "ComplexPropertyService_ST_4",
                                        "bos-designer-ai"),
                                String.valueOf(i + 1), suffix);
                    }
                    if (!suffix.matches("[A-Za-z]")) {
                        return String.format(ResManager.loadKDString("第 %1$s 个拆分表的后缀必须为字母。",
                                "ComplexPropertyService_ST_5",
                                "bos-designer-ai"), String.valueOf(i + 1));
                    }
                }
            }
            // 引用字段校验：已被字段引用的原有拆分表不可删除
            Set<String> newSuffixes = suffixSet;
            List<SplitTable> existingTables = entity.getSplitTables();

            if (existingTables != null && !existingTables.isEmpty()) {
                // 收集 entity 中所有字段的 suffix
                Set<String> referencedSuffixes = new HashSet<>();
                // Collects the suffixes used by Field items on the entity, upper-cased so the
                // comparison with newSuffixes ignores case.
                for (EntityItem<?> item : entity.getItems()) {
                    if ((Object) item instanceof Field) {
                        String fieldSuffix = ((Field) (Object) item).getSuffix();
                        if (StringUtils.isNotBlank(fieldSuffix)) {
                            referencedSuffixes.add(fieldSuffix.toUpperCase());
                        }
                    }
                }
                // 检查已保存但未在新数据中声明的拆分表 — 这些是被删除的
                for (SplitTable existing : existingTables) {
                    String existSuffix = existing.getSuffix();
                    if (StringUtils.isNotBlank(existSuffix)
                            && !newSuffixes.contains(existSuffix.toUpperCase())
                            && referencedSuffixes.contains(existSuffix.toUpperCase())) {
                        return String.format(ResManager.loadKDString(
                                "拆分表后缀 '%1$s' 已被字段引用，无法删除。",
                                "ComplexPropertyService_ST_6",
                                "bos-designer-ai"), existSuffix);
                    }
                }
            }
            // 可扩展性检查，检查失败时跳过
            try {
                EntityMetadata entityMetadata = ctx.entityMetadata;
                ExtLockTypeEnum lockType = ExtensibleDao.getExtLockType(entityMetadata,
                        "Field", entityMetadata.getModelType(), entity.getId(), "SplitTables");

                // Under lock, any difference at all, including reordering rows, is rejected;
                // isSplitTablesEqual decides this.
                if (ExtLockTypeEnum.lock.equals(lockType)) {
                    // lock 锁定：SplitTables 不可更改
                    if (!isSplitTablesEqual(existingTables, splitTables)) {
                        return ResManager.loadKDString(
                                "拆分表属性已被可扩展性锁定（lock），不允许修改。",
                                "ComplexPropertyService_ST_7",
                                "bos-designer-ai");
                    }
                } else if (ExtLockTypeEnum.speciallock.equals(lockType)) {
                    // speciallock：属于其他ISV的拆分表不可修改，也不可删除
                    if (existingTables != null && !existingTables.isEmpty()) {
                        List<String> isvList = DesignerUtils.ISV_LIST;
                        String currentIsv = entityMetadata.getIsv();

                        for (SplitTable existing : existingTables) {
                            String stIsv = existing.getIsv();
                            if (isvList.contains(stIsv) && !stIsv.equals(currentIsv)) {
                                // 该拆分表属于其他ISV，按 Id 在新数据中查找
                                String existId = existing.getId();
                                boolean retained = false;
                                if (splitTables != null) {
                                    for (Map<String, Object> m : splitTables) {
                                        if (existId.equals(toStr(m.get("Id")))) {
                                            retained = true;

                                            // speciallock: 检查 suffix 和 description 是否与持久数据一致
                                            String newSuffix = toStr(m.get("Suffix"));
                                            String newDesc = toStr(m.get("Description"));
                                            if (!StringUtils.equals(existing.getSuffix(), newSuffix)
                                                    || !StringUtils.equals(existing.getDescription(), newDesc)) {
                                                return String.format(ResManager.loadKDString(
                                                                "拆分表（后缀: %1$s）因可扩展性锁定（speciallock）不可修改。",
                                                                "ComplexPropertyService_ST_9",
                                                                "bos-designer-ai"),
                                                        existing.getSuffix());
                                            }
                                            break;
                                        }
                                    }
                                }
                                if (!retained) {
                                    return String.format(ResManager.loadKDString(
                                                    "拆分表（后缀: %1$s）因可扩展性锁定（speciallock）无法删除。",
                                                    "ComplexPropertyService_ST_8",
                                                    "bos-designer-ai"),
                                            existing.getSuffix());
                                }
                            }
                        }
                    }
                }
            } catch (Exception ex) {
                logger.debug("Failed to check SplitTables extensibility lock, skipping: {}", ex.getMessage());
            }

            // Builds fresh SplitTable objects instead of updating existing ones. Keys absent from
            // a row leave the object's default value in place, and a null splitTables clears the
            // entity's list.
            List<SplitTable> tables = new ArrayList<>();
            if (splitTables != null) {
                for (Map<String, Object> m : splitTables) {
                    SplitTable st = new SplitTable();
                    // 无值不设
                    if (m.containsKey("Suffix")) {
                        st.setSuffix(toStr(m.get("Suffix")));
                    }
                    if (m.containsKey("Description")) {
                        st.setDescription(toStr(m.get("Description")));
                    }
                    if (m.containsKey("Id")) {
                        st.setId(toStr(m.get("Id")));
                    }
                    tables.add(st);
                }
            }
            entity.setSplitTables(tables);
            return null;
        });
    }


    /**
     * 比较现有拆分表与新拆分表列表是否完全一致（用于 lock 锁定判断）
     */
    private static boolean isSplitTablesEqual(List<SplitTable> existing, List<Map<String, Object>> newTables) {
        int existSize = existing == null ? 0 : existing.size();
        int newSize = newTables == null ? 0 : newTables.size();
        if (existSize != newSize)
            return false;
        if (existSize == 0)
            return true;
        for (int i = 0; i < existSize; i++) {
            SplitTable st = existing.get(i);
            Map<String, Object> m = newTables.get(i);
            if (!StringUtils.equals(st.getSuffix(), toStr(m.get("Suffix"))))
                return false;
            if (!StringUtils.equals(st.getDescription(), toStr(m.get("Description"))))
                return false;
            if (m.containsKey("Id")) {
                if (!StringUtils.equals(st.getId(), toStr(m.get("Id"))))
                    return false;
            }
        }
        return true;
    }

    /**
     * 设置表单参数（FormVariable）。
     *
     * @param formNumber 表单编码
     * @param variables  表单参数列表（每项含 Number、Name、Value、Desc、Type）
     */
    public static PropertyResult setFormVariable(String formNumber, List<Map<String, Object>> variables) {
        try {
            MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
            if (ctx == null) {
                return PropertyResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。",
                        "ComplexPropertyService_8", "bos-designer-ai"), formNumber));
            }
            // A non-null message from MetadataUtil.checkEditable blocks the edit before any
            // validation runs.
            String err = MetadataUtil.checkEditable(ctx.formId, formNumber, ctx.formMetadata);
            if (err != null) {
                return PropertyResult.fail(err);
            }
            FormAp rootAp = ctx.formMetadata.getRootAp();
            if (rootAp == null) {
                return PropertyResult.fail(
                        ResManager.loadKDString("表单元数据rootAp为空。",
                                "ComplexPropertyService_FormVar_1", "bos-designer-ai"));
            }
            // A null or empty list clears every form variable and saves at once, skipping row
            // validation.
            if (variables == null || variables.isEmpty()) {
                rootAp.setFormVariables(new ArrayList<>());
                return MetaPropertyService.saveMetadata(ctx);
            }

            List<FormVariable> newVariables = new ArrayList<>(variables.size());
            // 重复编码校验：key=number, value=该编号出现的行号List
            Map<String, List<Integer>> numberRowMap = new LinkedHashMap<>();
            for (int i = 0; i < variables.size(); i++) {
                Map<String, Object> row = variables.get(i);
                // Row numbers in messages are 1-based. Every rule except the duplicate check
                // returns on the first failing row.
                int rowIndex = i + 1;
                String number = toStr(row.get("Number"));
                String name = toStr(row.get("Name"));
                String value = toStr(row.get("Value"));
                String desc = toStr(row.get("Desc"));
                String type = toStr(row.get("Type"));
                // A blank type defaults to "0", so rows that omit Type are treated as strings.
                if (StringUtils.isBlank(type)) {
                    type = "0";
                }

                // 编码为空校验
                if (StringUtils.isBlank(number)) {
                    return PropertyResult.fail(String.format(
                            ResManager.loadKDString("第%1$s行（编码）不能为空，请检查。",
                                    "ComplexPropertyService_FormVar_2", "bos-designer-ai"), rowIndex));
                }
                // 编码校验：必须由字母、数字或下划线组成
                if (!Pattern.matches("[a-z0-9A-Z_]+", number)) {
                    return PropertyResult.fail(String.format(
                            ResManager.loadKDString("第%1$s行（编码）必须由字母、数字或下划线构成。",
                                    "ComplexPropertyService_FormVar_3", "bos-designer-ai"), rowIndex));
                }
                // 编码不能以下划线开头或结尾
                if (number.startsWith("_") || number.endsWith("_")) {
                    return PropertyResult.fail(String.format(
                            ResManager.loadKDString("第%1$s行（编码）不能以下划线开头或结尾。",
                                    "ComplexPropertyService_FormVar_4", "bos-designer-ai"), rowIndex));
                }
                // 编码首字符不能是数字
                if (Character.isDigit(number.charAt(0))) {
                    return PropertyResult.fail(String.format(
                            ResManager.loadKDString("第%1$s行（编码）必须以字母开头。",
                                    "ComplexPropertyService_FormVar_5", "bos-designer-ai"), rowIndex));
                }
                // 名称为空校验
                if (StringUtils.isBlank(name)) {
                    return PropertyResult.fail(String.format(
                            ResManager.loadKDString("第%1$s行（名称）不能为空，请检查。",
                                    "ComplexPropertyService_FormVar_6", "bos-designer-ai"), rowIndex));
                }
                // Type=1 时校验 Value 必须为数字
                if ("1".equals(type) && StringUtils.isNotBlank(value)) {
                    try {
                        Integer.parseInt(value);
                    } catch (NumberFormatException e) {
                        try {
                            Double.parseDouble(value);
                        } catch (NumberFormatException e2) {
                            return PropertyResult.fail(String.format(
                                    ResManager.loadKDString("第%1$s行输入的数值不是有效的数值格式，请确认。",
                                            "ComplexPropertyService_FormVar_7", "bos-designer-ai"), rowIndex));
                        }
                    }
                }
                // Type 只能是 0（字符串）或 1（数字）
                if (!"0".equals(type) && !"1".equals(type)) {
                    return PropertyResult.fail(String.format(
                            ResManager.loadKDString("第%1$s行（数据类型）无效: %2$s，仅支持 \"0\"（字符串）或 \"1\"（数字）。",
                                    "ComplexPropertyService_FormVar_8", "bos-designer-ai"), rowIndex, type));
                }

                // 记录编码 -> 行号映射，用于重复校验
                numberRowMap.computeIfAbsent(number, k -> new ArrayList<>()).add(rowIndex);

                FormVariable fv = new FormVariable();
                fv.setNumber(number);
                // The name is wrapped in a LocaleString, and the value, description and type are
                // stored as the strings given.
                fv.setName(new LocaleString(name));
                fv.setValue(value);
                fv.setDesc(desc);
                fv.setType(type);
                newVariables.add(fv);
            }

            // 重复编码校验
            StringBuilder dupTips = new StringBuilder();
            // Example: numbers x, y, x in rows 1 to 3 give x -> [1, 3]. The row list becomes "1、3"
            // after the trailing separator is dropped, producing "第1、3行（编码）重复；".
            for (List<Integer> rowIndices : numberRowMap.values()) {
                if (rowIndices.size() > 1) {
                    StringBuilder indexStr = new StringBuilder();
                    for (Integer idx : rowIndices) {
                        indexStr.append(idx).append("、");
                    }
                    dupTips.append(String.format(
                            ResManager.loadKDString("第%1$s行（编码）重复", "ComplexPropertyService_FormVar_10",
                                    "bos-designer-ai"), indexStr.substring(0, indexStr.length() - 1)))
                            .append("；");
                }
            }
            if (StringUtils.isNotBlank(dupTips)) {
                // Every duplicate entry ends with "；". The last one is replaced with "。", so all
                // duplicate groups are reported together in one message.
                String error = dupTips.replace(dupTips.length() - 1, dupTips.length(), "。").toString();
                return PropertyResult.fail(error);
            }
            // The validated list replaces the root layout's variables only after all rows pass, so
            // a rejected call leaves the stored variables unchanged.
            rootAp.setFormVariables(newVariables);
            return MetaPropertyService.saveMetadata(ctx);

        } catch (Exception e) {
            return PropertyResult.fail(String.format(
                    ResManager.loadKDString("设置%1$s异常: %2$s。", "ComplexPropertyService_11", "bos-designer-ai"),
                    "FormVariable", e.getMessage()));
        }
    }
}

/*
 * Lists the expression functions known to FunctionTypes, grouped by function group and optionally
 * narrowed to one group and to functions matching a keyword. listFunctions fetches the registry
 * and passes it to buildResult. buildResult first builds an ordered map of the visible, selected
 * groups. It then walks all functions in seq order, adds each to its group and counts it, and
 * finally drops any group left empty. Any exception along the way is logged and turned into a
 * failure result with a localized message.
 */
package kd.bos.designer.property.rule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.function.FunctionGroup;
import kd.bos.entity.function.FunctionType;
import kd.bos.entity.function.FunctionTypes;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class FunctionService {

    private static final Log log = LogFactory.getLog(FunctionService.class);
    private static final String RES_MODULE = "bos-designer-ai";

    /**
     * 查询可用函数列表（按分组组织，支持筛选和搜索）
     */
    public static FunctionListResult listFunctions(FunctionListParam param) {
        try {
            FunctionTypes functionTypes = FunctionTypes.get();
            return buildResult(functionTypes, param);
        } catch (Exception e) {
            log.error("Failed to query function list", e);
            return FunctionListResult.fail(String.format(ResManager.loadKDString("查询函数列表失败: %1$s。", "FunctionService_0", RES_MODULE), e.getMessage()));
        }
    }

    /**
     * 构建结果：按分组组织 FunctionInfo
     */
    private static FunctionListResult buildResult(FunctionTypes functionTypes, FunctionListParam param) {
        // A null param is allowed and behaves like an empty filter.
        String filterGroupId = param != null ? param.getGroupId() : null;
        String keyword = param != null ? param.getKeyword() : null;

        // 1. 获取所有函数分组，按 seq 排序并可选过滤
        List<FunctionGroup> groups = new ArrayList<>(functionTypes.getFunctionGroups());
        // Sorts a copy, so the registry's own list is left unchanged. Groups are ordered by
        // ascending seq, and the LinkedHashMap carries that order into the result.
        groups.sort((a, b) -> a.getSeq() - b.getSeq());

        // Keyed by group ID. A later group with a duplicate ID replaces the earlier value but
        // keeps the earlier position.
        Map<String, FunctionGroupInfo> groupMap = new LinkedHashMap<>(groups.size());
        for (FunctionGroup fg : groups) {
            if (!fg.isVisible()) {
                continue;
            }
            // 分组过滤
            if (StringUtils.isNotBlank(filterGroupId) && !StringUtils.equals(filterGroupId, fg.getId())) {
                continue;
            }
            FunctionGroupInfo gi = new FunctionGroupInfo();
            gi.setGroupId(fg.getId());
            gi.setGroupName(fg.getName() != null ? fg.getName().toString() : "");
            gi.setSeq(fg.getSeq());
            gi.setFunctions(new ArrayList<>());
            groupMap.put(fg.getId(), gi);
        }

        // 2. 获取所有函数，按 seq 排序并归入分组
        List<FunctionType> funcList = new ArrayList<>(functionTypes.getFunctionTypes());
        funcList.sort((a, b) -> a.getSeq() - b.getSeq());

        int totalCount = 0;
        for (FunctionType ft : funcList) {
            // Functions with no group, or whose group was hidden or filtered out, are skipped
            // here. This is how the group filter reaches the functions.
            if (StringUtils.isBlank(ft.getGroupId())) {
                continue;
            }
            FunctionGroupInfo gi = groupMap.get(ft.getGroupId());
            if (gi == null) {
                continue;
            }
            // 关键字过滤
            if (StringUtils.isNotBlank(keyword)) {
                if (!matchKeyword(ft, keyword)) {
                    continue;
                }
            }
            FunctionInfo fi = toFunctionInfo(ft);
            gi.getFunctions().add(fi);
            // Only functions that were actually added are counted, so totalCount equals the total
            // size of the function lists in the returned groups.
            totalCount++;
        }

        // 3. 清理空分组（过滤后没有函数的分组）
        List<FunctionGroupInfo> resultGroups = new ArrayList<>();
        // Groups with no functions left are dropped. For example, the keyword "ROUND" returns only
        // groups that contain a matching function.
        for (FunctionGroupInfo gi : groupMap.values()) {
            if (!gi.getFunctions().isEmpty()) {
                resultGroups.add(gi);
            }
        }

        return FunctionListResult.success(resultGroups, totalCount);
    }

    /**
     * 关键字匹配：名称、标识、定义、描述模糊匹配
     */
    private static boolean matchKeyword(FunctionType ft, String keyword) {
        // The keyword and each field are lower-cased, which makes matching a case-insensitive
        // substring test. Fields are checked in the order ID, name, definition, description, and
        // the first hit returns true.
        String kw = keyword.toLowerCase();
        if (ft.getId() != null && ft.getId().toLowerCase().contains(kw)) {
            return true;
        }
        if (ft.getName() != null && ft.getName().toString().toLowerCase().contains(kw)) {
            return true;
        }
        if (ft.getDef() != null && ft.getDef().toLowerCase().contains(kw)) {
            return true;
        }
        // Both the description object and its locale value are null-checked before use.
        if (ft.getDesc() != null && ft.getDesc().getLocaleValue() != null
                && ft.getDesc().getLocaleValue().toLowerCase().contains(kw)) {
            return true;
        }
        return false;
    }

    /**
     * 转换单个 FunctionType 为 FunctionInfo
     */
    private static FunctionInfo toFunctionInfo(FunctionType ft) {
        FunctionInfo fi = new FunctionInfo();
        fi.setId(ft.getId());
        fi.setName(ft.getName() != null ? ft.getName().toString() : "");
        fi.setDef(ft.getDef());
        fi.setReturnType(ft.getReturnType());
        fi.setGroupId(ft.getGroupId());
        // 添加描述字段（包含函数描述、格式、参数、举例）
        fi.setDescription(ft.getDesc() != null ? ft.getDesc().getLocaleValue() : "");
        // 是否有参数配置表单：settingFormId 不为空则表示有额外参数配置
        fi.setSettingFormId(ft.getSettingFormId());
        // Derived from the setting form ID instead of read from the definition, so it is true
        // exactly when that ID is not blank.
        fi.setHasSettingForm(StringUtils.isNotBlank(ft.getSettingFormId()));
        fi.setSeq(ft.getSeq());
        return fi;
    }
}

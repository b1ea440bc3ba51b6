/*
 * Outcome of a batch rule addition, built through static factories that fill in the counts, a
 * localized summary message and the ID and error lists. success() covers the case where every rule
 * was added, partial() covers mixed results and derives the success flag from the failure count,
 * and fail() covers an early abort with no per-rule detail. The lists start empty, so a result
 * carries a null list only if a setter passes null.
 */
package kd.bos.designer.property.rule;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

@ApiModel
public class BatchRuleResult implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Resource module name that ResManager.loadKDString uses to look up the localized message
     * text.
     */
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    @ApiParam("是否整体成功（全部规则添加成功且保存成功）")
    private boolean success;

    @ApiParam("结果消息")
    private String message;

    @ApiParam("规则总数")
    private int total;

    @ApiParam("成功添加的规则数")
    private int successCount;

    @ApiParam("添加失败的规则数")
    private int failedCount;

    @ApiParam("成功添加的规则ID列表")
    private List<String> addedIds = new ArrayList<>();

    @ApiParam("每条失败规则的错误信息")
    private List<String> errors = new ArrayList<>();

    /**
     * failedCount is derived as total minus successCount. For example, total 10 and successCount
     * 10 give 0. The success flag is set to true whatever the counts are, and the caller must keep
     * successCount within total.
     */
    public static BatchRuleResult success(int total, int successCount, List<String> addedIds) {
        BatchRuleResult r = new BatchRuleResult();
        r.success = true;
        r.message = String.format(ResManager.loadKDString("批量添加完成，共 %1$d 条，成功 %2$d 条。", "BatchRuleResult_1", BOS_DESIGNER_AI), total, successCount);
        r.total = total;
        r.successCount = successCount;
        r.failedCount = total - successCount;
        r.addedIds = addedIds != null ? addedIds : new ArrayList<>();
        return r;
    }

    /**
     * success is true only when failedCount is zero, so partial(5, 5, 0, ids, null) reports
     * success with an empty error list. The counts are stored as given and are not checked to add
     * up to total.
     */
    public static BatchRuleResult partial(int total, int successCount, int failedCount, List<String> addedIds, List<String> errors) {
        BatchRuleResult r = new BatchRuleResult();
        r.success = failedCount == 0;
        r.message = String.format(ResManager.loadKDString("批量添加完成，共 %1$d 条，成功 %2$d 条，失败 %3$d 条。", "BatchRuleResult_2", BOS_DESIGNER_AI), total, successCount, failedCount);
        r.total = total;
        r.successCount = successCount;
        r.failedCount = failedCount;
        r.addedIds = addedIds != null ? addedIds : new ArrayList<>();
        r.errors = errors != null ? errors : new ArrayList<>();
        return r;
    }

    /**
     * Leaves total and all counts at zero, for a rejection where no rule count is known. The ID
     * and error lists stay empty.
     */
    public static BatchRuleResult fail(String message) {
        BatchRuleResult r = new BatchRuleResult();
        r.success = false;
        r.message = message;
        return r;
    }

    /**
     * Marks every rule as failed. For example, fail("msg", 3) yields total 3, failedCount 3,
     * successCount 0 and empty ID and error lists.
     */
    public static BatchRuleResult fail(String message, int total) {
        BatchRuleResult r = new BatchRuleResult();
        r.success = false;
        r.message = message;
        r.total = total;
        r.failedCount = total;
        return r;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getSuccessCount() {
        return successCount;
    }

    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public void setFailedCount(int failedCount) {
        this.failedCount = failedCount;
    }

    public List<String> getAddedIds() {
        return addedIds;
    }

    public void setAddedIds(List<String> addedIds) {
        this.addedIds = addedIds;
    }

    public List<String> getErrors() {
        return errors;
    }

    public void setErrors(List<String> errors) {
        this.errors = errors;
    }
}

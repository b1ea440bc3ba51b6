/*
 * Carries the outcome of registering, updating or deleting a plugin: a success flag, a message,
 * how many plugins were registered or skipped as already present, and one detail line per plugin
 * touched, such as "Registered: [BillForm] kd.xx.MyPlugin". Built through the static factories;
 * the counts stay 0 and the details empty unless the service sets them.
 */
package kd.bos.designer.property.plugin;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 插件注册/修改/删除结果
 */
@ApiModel
public class PluginRegistrationResult implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("是否成功")
    private boolean success;

    @ApiParam("结果消息")
    private String message;

    @ApiParam("注册成功的插件数")
    private int registeredCount;

    @ApiParam("已存在而跳过的插件数")
    private int skippedCount;

    @ApiParam("处理明细")
    private List<String> details = new ArrayList<>();

    public static PluginRegistrationResult success(String message) {
        PluginRegistrationResult result = new PluginRegistrationResult();
        result.success = true;
        result.message = message;
        return result;
    }

    public static PluginRegistrationResult fail(String message) {
        PluginRegistrationResult result = new PluginRegistrationResult();
        result.success = false;
        result.message = message;
        return result;
    }

    /**
     * Appends one line to the details, in the order the service handled the plugins.
     */
    public void addDetail(String detail) {
        details.add(detail);
    }

    public boolean isSuccess() { return success; }
    public String getMessage() { return message; }
    public int getRegisteredCount() { return registeredCount; }
    public void setRegisteredCount(int registeredCount) { this.registeredCount = registeredCount; }
    public int getSkippedCount() { return skippedCount; }
    public void setSkippedCount(int skippedCount) { this.skippedCount = skippedCount; }
    public List<String> getDetails() { return details; }
}

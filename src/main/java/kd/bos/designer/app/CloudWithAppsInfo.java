/*
 * Holds one business cloud's id, number, current-language name and description together with the
 * list of its applications. The class is serializable and described for the open API through
 * ApiModel and ApiParam.
 */
package kd.bos.designer.app;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 业务云列表查询结果实体。
 * <p>
 * 每个云包含其下的应用列表。
 *
 */
@ApiModel
public class CloudWithAppsInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    @ApiParam("业务云ID")
    private String cloudId;

    @ApiParam("业务云编码")
    private String cloudNumber;

    @ApiParam("业务云名称（当前语种）")
    private String cloudName;

    @ApiParam("业务云描述（当前语种）")
    private String cloudDescription;

    /**
     * Starts as an empty list, so a cloud without applications yields an empty collection rather
     * than null, unless setApps is given null.
     */
    @ApiParam("云下应用集合")
    private List<SimpleAppInfo> apps = new ArrayList<>();

    public String getCloudId() {
        return cloudId;
    }

    public void setCloudId(String cloudId) {
        this.cloudId = cloudId;
    }

    public String getCloudNumber() {
        return cloudNumber;
    }

    public void setCloudNumber(String cloudNumber) {
        this.cloudNumber = cloudNumber;
    }

    public String getCloudName() {
        return cloudName;
    }

    public void setCloudName(String cloudName) {
        this.cloudName = cloudName;
    }

    public String getCloudDescription() {
        return cloudDescription;
    }

    public void setCloudDescription(String cloudDescription) {
        this.cloudDescription = cloudDescription;
    }

    public List<SimpleAppInfo> getApps() {
        return apps;
    }

    /**
     * Stores the given list reference itself, so later changes by the caller show through getApps.
     */
    public void setApps(List<SimpleAppInfo> apps) {
        this.apps = apps;
    }
}

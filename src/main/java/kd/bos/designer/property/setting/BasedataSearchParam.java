/*
 * Carries the keyword of a base data search. Both the search and the base data type listing read
 * it, and both send a missing keyword on as an empty string.
 */
package kd.bos.designer.property.setting;

import java.io.Serializable;

import kd.bos.openapi.common.custom.annotation.ApiModel;
import kd.bos.openapi.common.custom.annotation.ApiParam;

/**
 * 基础资料搜索请求参数
 */
@ApiModel
public class BasedataSearchParam implements Serializable {
    private static final long serialVersionUID = 1L;

    @ApiParam(value = "关键词，可为空", example = "物料")
    private String keyword;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }
}

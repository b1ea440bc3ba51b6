/*
 * Offers three lookup endpoints under /ai-meta that return runtime metadata as strings: an
 * entity's type, its operations, and the ISV that owns a form. The first two forward the call by
 * app id to a metadata service through DispatchServiceHelper and pick the cached or uncached
 * method from a flag. The third reads the meta database directly with a parameterized query.
 */
package kd.bos.designer.ai.webapi;

import com.alibaba.fastjson.JSON;

import java.io.Serializable;
import java.sql.ResultSet;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.web.DispatchServiceHelper;

@ApiController(value = "devportal", desc = "运行时元数据API")
@ApiMapping("/ai-meta")
public class GetEntityTypeApiService implements Serializable {

    private static final long serialVersionUID = 1L;
    private static final String METADATA_SERVICE = "MetadataService";
    private static final String DEBUG_METADATA_SERVICE = "DebugMetadataService";

    @ApiGetMapping(value = "/getEntityType", desc = "获取实体类型元数据")
    public CustomApiResult<@ApiResponseBody("实体类型元数据") String> getEntityType(
            @ApiParam(value = "实体ID", required = true) String entityId,
            @ApiParam(value = "是否从缓存读取") Boolean cache,
            @ApiParam(value = "应用ID") String appId) {
        // Only the length is checked: a null entityId passes and is forwarded unchanged, while ids
        // longer than 36 characters return PARAM_ERROR.
        if (entityId != null && entityId.length() > 36) {
            return CustomApiResult.fail("PARAM_ERROR",
                    ResManager.loadKDString("entityId不能超过36个字符。", "GetEntityTypeApiService_0", "bos-designer-ai"));
        }
        // A missing cache flag means reading from cache, and a null or empty app id routes the
        // call to bos.
        if (cache == null) {
            cache = true;
        }
        String actualAppId = StringUtils.isNotEmpty(appId) ? appId : "bos";
        String result;
        if (Boolean.TRUE.equals(cache)) {
            result = DispatchServiceHelper.invokeBOSServiceByAppId(actualAppId, METADATA_SERVICE, "loadEntityMetaFromCache", new Object[]{entityId});
        } else {
            result = DispatchServiceHelper.invokeBOSServiceByAppId(actualAppId, METADATA_SERVICE, "loadEntityMeta", new Object[]{entityId});
        }
        return CustomApiResult.success(result);
    }

    @ApiGetMapping(value = "/getEntityOperate", desc = "获取实体操作元数据")
    public CustomApiResult<@ApiResponseBody("实体操作元数据") String> getEntityOperate(
            @ApiParam(value = "实体ID", required = true) String entityId,
            @ApiParam(value = "操作键") String operKey,
            @ApiParam(value = "是否从缓存读取") Boolean cache,
            @ApiParam(value = "应用ID") String appId) {
        // Applies the same 36-character limit as getEntityType, with the same message key, and
        // also lets a null entityId through.
        if (entityId != null && entityId.length() > 36) {
            return CustomApiResult.fail("PARAM_ERROR",
                    ResManager.loadKDString("entityId不能超过36个字符。", "GetEntityTypeApiService_0", "bos-designer-ai"));
        }
        if (cache == null) {
            cache = true;
        }
        // Uses the same defaults as getEntityType: cache on, and app id bos when none is given.
        String actualAppId = StringUtils.isNotEmpty(appId) ? appId : "bos";
        String result;
        // With cache on, the debug service is called even when operKey is blank and receives it
        // unchanged; with cache off, a non-blank key loads one operation and a blank key loads all
        // operations, and that result is serialized to JSON here.
        if (Boolean.TRUE.equals(cache)) {
            result = DispatchServiceHelper.invokeBOSServiceByAppId(actualAppId, DEBUG_METADATA_SERVICE, "getEntityOperateFromCache", new Object[]{entityId, operKey});
        } else if (StringUtils.isNotBlank(operKey)) {
            result = DispatchServiceHelper.invokeBOSServiceByAppId(actualAppId, METADATA_SERVICE, "loadEntityOperationMeta", new Object[]{entityId, operKey});
        } else {
            result = JSON.toJSONString(DispatchServiceHelper.invokeBOSServiceByAppId(actualAppId, METADATA_SERVICE, "loadEntityAllOperationMeta", new Object[]{entityId}));
        }
        return CustomApiResult.success(result);
    }

    @ApiGetMapping(value = "/getIsv", desc = "获取元数据所属ISV")
    public CustomApiResult<@ApiResponseBody("ISV标识") String> getIsv(
            @ApiParam(value = "表单编号", required = true) String formNumber) {
        if (StringUtils.isBlank(formNumber)) {
            return CustomApiResult.fail("PARAM_ERROR",
                    ResManager.loadKDString("表单编号不能为空。", "GetEntityTypeApiService_1", "bos-designer-ai"));
        }
        // Looks up the form's isv column by number; the handler returns the first row's value, or
        // null when no form matches, and null is still sent as success.
        String sql = "select fisv from t_meta_formdesign where fnumber = ?";
        SqlParameter[] params = new SqlParameter[1];
        params[0] = new SqlParameter("FNUMBER", java.sql.Types.VARCHAR, formNumber);
        String isv = DB.query(DBRoute.meta, sql, params, new ResultSetHandler<String>() {
            @Override
            public String handle(ResultSet resultSet) throws Exception {
                if (resultSet.next()) {
                    return resultSet.getString("fisv");
                }
                return null;
            }
        });
        return CustomApiResult.success(isv);
    }
}

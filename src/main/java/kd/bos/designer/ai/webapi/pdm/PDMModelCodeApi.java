/*
 * Exposes a GET endpoint that lists every PDM data model whose business app ID matches the given
 * appId. It reads the table behind the PDMEntityDesignMeta entity on the meta database route. It
 * returns the models as a list of id/code/name maps plus a count. An unmatched appId yields a 404
 * result, and any exception yields a 500 result instead of propagating.
 */
package kd.bos.designer.ai.webapi.pdm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.datamodel.metadata.pdm.PDMEntityDesignMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * PDM模型编码查询接口
 * 提供根据appId获取模型编码的功能
 */
@ApiController(value = "devportal", desc = "PDM模型编码查询")
@ApiMapping("/ai-meta/pdm")
public class PDMModelCodeApi {

    private static final Log log = LogFactory.getLog(PDMModelCodeApi.class);
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    /**
     * 根据应用ID查询模型编码列表
     * 当一个appId对应多个模型编码时，全部返回
     *
     * @param appId 应用ID
     * @return 模型编码列表
     */
    @ApiGetMapping(value = "/modelCode", desc = "根据AppID查询模型编码（可能返回多个）")
    public CustomApiResult<Map<String, Object>> getModelCode(
            @ApiParam(value = "应用ID", required = true) String appId) {

        // The catch below also covers a null appId: replace throws NullPointerException, which
        // comes back as a 500 result rather than an error.
        try {
            // 将参数中的空格还原为+号
            String decodedAppId = appId.replace(" ", "+");
            // 获取实体表名
            String tableName = OrmUtils.getDataEntityType(PDMEntityDesignMeta.class).getAlias();
            // The table name comes from the ORM alias and is formatted into the SQL; the appId
            // itself is only ever bound as a parameter.
            String sql = String.format("select FID, FNUMBER, FNAME from %s where FBIZAPPID = ?", tableName);

            SqlParameter[] params = new SqlParameter[]{
                    new SqlParameter(":fbizappid", java.sql.Types.VARCHAR, decodedAppId)
            };

            // The result handler runs while the result set is open and builds the whole API
            // result, so DB.query's return value is the response.
            return DB.query(DBRoute.meta, sql, params, rs -> {
                List<Map<String, Object>> models = new ArrayList<>(16);
                while (rs.next()) {
                    Map<String, Object> model = new HashMap<>(4);
                    model.put("modelId", rs.getString("FID"));
                    model.put("mdlCode", rs.getString("FNUMBER"));
                    model.put("mdlName", rs.getString("FNAME"));
                    models.add(model);
                }

                // No matching rows is reported as a 404 failure rather than as a success with an
                // empty list.
                if (models.isEmpty()) {
                    return CustomApiResult.fail("404",
                            String.format(ResManager.loadKDString("未找到 appId=%1$s 对应的数据模型。",
                                    "PDMModelCodeApi_0", BOS_DESIGNER_AI), decodedAppId));
                }

                Map<String, Object> data = new HashMap<>(4);
                data.put("models", models);
                // count always equals the number of entries in models.
                data.put("count", models.size());

                return CustomApiResult.success(data);
            });

        } catch (Exception e) {
            log.error("Failed to query model code", e);
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("查询模型编码失败：%1$s。", "PDMModelCodeApi_1", BOS_DESIGNER_AI), e.getMessage()));
        }
    }
}

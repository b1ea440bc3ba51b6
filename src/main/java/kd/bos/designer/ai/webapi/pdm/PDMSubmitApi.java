/*
 * Implements the submit step of the PDM workflow: it takes a model's pending D-table data, maps it
 * to M-table design metadata and saves it. It also builds deploy files and an incremental DDL diff
 * for the caller. Validation, environment check and loading all return early with a failure
 * result. Saving the M records and deleting the D records share one new transaction. Log writing
 * and DDL generation are best effort, so their failures are only logged. Any other exception
 * becomes a 500 result.
 */
package kd.bos.designer.ai.webapi.pdm;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.datamodel.metadata.DataModelDesignMeta;
import kd.bos.datamodel.metadata.pdm.DeployPDMMetadataDao;
import kd.bos.datamodel.metadata.pdm.IPDMDesignMetaReader;
import kd.bos.datamodel.metadata.pdm.IPDMDesignMetaWriter;
import kd.bos.datamodel.metadata.pdm.PDMDesignMetaVisitFactory;
import kd.bos.datamodel.metadata.pdm.PDMEntityMetadata;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.designer.plugin.PDMModelCompare;
import kd.bos.designer.plugin.log.DataModelLogService;
import kd.bos.designer.plugin.log.DataModelLogServiceImpl;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.designer.utils.DataModelUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiPostMapping;
import kd.bos.openapi.common.result.CustomApiResult;

/**
 * PDM提交接口（AI层）
 * 将D表数据提交到M表并生成部署文件
 */
@ApiController(value = "devportal", desc = "PDM提交接口")
@ApiMapping("/ai-meta/pdm")
public class PDMSubmitApi {

    private static final Log log = LogFactory.getLog(PDMSubmitApi.class);
    /**
     * Name of the new transaction opened around the save-and-delete step; it is not used anywhere
     * else in this class.
     */
    private static final String TX_NAME = "PDMSubmitApi_submit";
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    public PDMSubmitApi() {
    }

    /**
     * 提交接口
     * 将D表数据提交到M表并生成部署文件，返回部署文件列表
     *
     * @param modelId     模型ID
     * @param mdlCode     模型编码
     * @param submitter   提交人
     * @param description 提交备注
     * @return 提交结果（含DeployFile列表）
     */
    @SuppressWarnings("deprecation")
    @ApiPostMapping(value = "/submit", desc = "提交D表到M表并生成部署文件")
    public CustomApiResult<Map<String, Object>> submit(
            @ApiParam(value = "模型ID", required = true) String modelId,
            @ApiParam(value = "模型编码", required = true) String mdlCode,
            @ApiParam(value = "提交人", required = true) String submitter,
            @ApiParam(value = "提交备注", required = true) String description) {

        try {
            // 1. 参数校验
            if (StringUtils.isBlank(modelId)) {
                // Only modelId, submitter and description are checked for blank; mdlCode is passed
                // on to the submit log as received.
                return CustomApiResult.fail("400",
                        ResManager.loadKDString("参数 modelId 不能为空。", "PDMSubmitApi_3", BOS_DESIGNER_AI));
            }
            if (StringUtils.isBlank(submitter)) {
                return CustomApiResult.fail("400",
                        ResManager.loadKDString("参数 submitter（提交人）不能为空。", "PDMSubmitApi_4", BOS_DESIGNER_AI));
            }
            if (StringUtils.isBlank(description)) {
                return CustomApiResult.fail("400",
                        ResManager.loadKDString("参数 description（提交备注）不能为空。", "PDMSubmitApi_5", BOS_DESIGNER_AI));
            }

            // 2. 校验环境是否允许操作
            String envError = MetadataUtil.checkEnv();
            // checkEnv returns null when the environment allows the operation, otherwise the
            // message that is returned to the caller.
            if (envError != null) {
                return CustomApiResult.fail("ENV_NOT_ALLOWED", envError);
            }

            // 3. 获取模型元数据（从D表）
            IPDMDesignMetaReader reader = PDMDesignMetaVisitFactory.getPDMDesignMetaReader();
            PDMEntityMetadata pdmMetadata = reader.loadPDMMetadata(modelId);
            // A null result means no D-table data exists for this id, for example when the model
            // was never saved or was already submitted, since a successful submit deletes the D
            // rows.
            if (pdmMetadata == null) {
                return CustomApiResult.fail("404",
                        String.format(ResManager.loadKDString("未找到数据模型，modelId=%1$s。请确认已先调用暂存接口（/pdm/save）保存变更。",
                                "PDMSubmitApi_0", BOS_DESIGNER_AI), modelId));
            }

            // 4. D→M映射
            IPDMDesignMetaWriter writer = PDMDesignMetaVisitFactory.getPDMDesignMetaWriter();
            List<DataModelDesignMeta> designMetas = writer.convertToMDesignMeta(pdmMetadata);

            // 获取实体主元数据和图元数据
            DataModelDesignMeta entityDesignMeta = designMetas.get(0);
            DataModelDesignMeta diagramDesignMeta = designMetas.size() > 1 ? designMetas.get(1) : null;

            // 5. 部署文件生成（handlerDesignMeta + getDataModelMetadata）
            PDMLogicHelper.handlerDesignMeta(entityDesignMeta);
            PDMLogicHelper.handlerDesignMeta(diagramDesignMeta);
            // Deploy files are built from the converted metadata before anything is persisted, so
            // they are in the response even though they come from the pre-save objects.
            List<DeployFile> currentDeployFiles = DeployPDMMetadataDao.getDataModelMetadata(entityDesignMeta, diagramDesignMeta);

            // 6. DDL增量差异生成
            Map<String, Map<String, String>> sqlMap = null;
            // A DDL diff failure does not stop the submit; sqlMap then stays null and is handed to
            // buildSubmitResponse as null.
            try {
                PDMModelCompare pdmCompare = new PDMModelCompare();
                sqlMap = pdmCompare.comparePDModel(pdmMetadata);
            } catch (Exception e) {
                log.warn("Failed to generate incremental DDL, continue submitting", e);
            }

            // 7. 主事务（把“保存M表”和“删除D表”合并在一个事务中，确保原子性）
            try (TXHandle tx = TX.requiresNew(TX_NAME)) {
                try {
                    // 持久化M表
                    writer.save(designMetas);
                    // 删除D表记录
                    writer.deleteDeltaData(pdmMetadata.getId());
                } catch (Exception e) {
                    // Marking rollback before returning discards a save that succeeded when the
                    // delete then fails, so the M and D tables are never left half-updated.
                    tx.markRollback();
                    log.error("PDM submit failed", e);
                    return CustomApiResult.fail("500",
                            String.format(ResManager.loadKDString("提交失败：%1$s。", "PDMSubmitApi_1", BOS_DESIGNER_AI), e.getMessage()));
                }
            }

            // 8. 记录日志（失败不阻塞提交）
            try {
                // 记录提交日志
                DataModelLogService logService = new DataModelLogServiceImpl();
                logService.addDataModelLog(modelId, mdlCode, submitter, description);
            } catch (Exception e) {
                log.warn("Failed to record submit log", e);
            }

            try {
                // 记录操作日志
                DataModelUtils.addLog("bos_dm_modellist",
                        ResManager.loadKDString("提交", "PDMSubmitApi_6", BOS_DESIGNER_AI),
                        String.format("PDM auto submit model [%s], submitter: %s", pdmMetadata.getNumber(), submitter));
            } catch (Exception e) {
                log.warn("Failed to record operation log", e);
            }

            // 9. 构建响应
            Map<String, Object> data = PDMLogicHelper.buildSubmitResponse(currentDeployFiles, sqlMap, pdmMetadata.getNumber());
            return CustomApiResult.success(data);

        } catch (Exception e) {
            log.error("PDM submit exception", e);
            return CustomApiResult.fail("500",
                    String.format(ResManager.loadKDString("提交异常：%1$s。", "PDMSubmitApi_2", BOS_DESIGNER_AI), e.getMessage()));
        }
    }


}

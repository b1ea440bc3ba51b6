/*
 * Creates, updates and deletes business cloud records of the bos_devportal_bizcloud entity, and
 * returns a CloudResult in every case rather than throwing. Each public method runs a series of
 * gates and returns the first failure it meets. The gates are developer-platform permission and
 * the environment check through checkEnv. Update and delete also run a verifyCloud permission
 * check on the resolved id and an ISV ownership check. Update and delete first turn a caller's id
 * or number into an id through resolveBizCloudId. After a successful save or delete, each method
 * clears permission and portal caches and writes an operation log entry. Any exception is logged
 * and converted into a failure result.
 */
package kd.bos.designer.app;

import java.util.Locale;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.devportal.common.DevportalCache;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalPermissionUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.DBVersion;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务云服务类。
 * <p>
 * 提供业务云的创建、修改、删除能力。
 *
 */
public class CloudService {

    private static final Log LOG = LogFactory.getLog(CloudService.class);

    /** 业务云实体标识 */
    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";

    /** 业务应用实体标识 */
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";

    /** 多语言bizId */
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    /** 插件bizId */
    private static final String BOS_DEVPORTAL_PLUGIN = "bos-devportal-plugin";

    /** 最大序列号 */
    private static final int MAX_SEQ = 30000;

    /** 编码格式正则：英文字母或数字或下划线 */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("[a-zA-Z0-9_]+");

    /**
     * 创建业务云
     * <p>
     * 1. 校验业务云名称、编码、类型
     * 2. 校验业务云编码唯一性
     * 3. 保存业务云
     *
     * @param param 业务云创建参数
     * @return 创建结果
     */
    public CloudResult createCloud(CloudCreateParam param) {
        // Every check below returns early with a failure result, and the record is built only
        // after all of them pass, so nothing is written for rejected input.
        try {
            // Permission is checked before the environment, so a user without platform access gets
            // NO_PERMISSION even where the environment would also be rejected.
            if (!DevportalPermissionUtils.isDevportalViewPermission("47150e89000000ac")) {
                return CloudResult.fail("NO_PERMISSION", ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "CloudService_0", BOS_DESIGNER_AI));
            }
            // 环境校验
            CloudResult envResult = checkEnv();
            if (envResult != null) {
                return envResult;
            }

            // 2. 名称验证
            if (StringUtils.isBlank(param.getName())) {
                return CloudResult.fail("PARAM_INVALID",
                        ResManager.loadKDString("名称不能为空。", "CloudService_1", BOS_DESIGNER_AI));
            }

            // 3. 编码验证
            String currentIsv = ISVService.getISVInfo().getId();
            // The ISV id decides both the prefix that a bare number is measured against and the
            // isv stored on the new record; a blank id means there is no prefix.
            boolean hasIsvPrefix = StringUtils.isNotBlank(currentIsv);
            String isvPrefix = hasIsvPrefix ? currentIsv.toLowerCase(Locale.ENGLISH) + "_" : "";
            // A number that is only the lower-cased ISV prefix counts as empty: with ISV id "ABC"
            // the prefix is "abc_", so a submitted number "abc_" fails here just like a blank one.
            boolean numberEmpty = StringUtils.isBlank(param.getNumber())
                    || (hasIsvPrefix && param.getNumber().equals(isvPrefix));
            // 校验编码
            if (numberEmpty) {
                return CloudResult.fail("PARAM_INVALID",
                        ResManager.loadKDString("编码不能为空。", "CloudService_2", BOS_DESIGNER_AI));
            }

            // 4. 业务云类型验证
            if (StringUtils.isBlank(param.getType())) {
                return CloudResult.fail("PARAM_INVALID",
                        ResManager.loadKDString("类型不能为空。", "CloudService_15", BOS_DESIGNER_AI));
            }

            // 5. 编码处理（补充ISV前缀）
            String number = param.getNumber();
            // Prefix completion runs before the format, uniqueness and length checks, so those
            // rules apply to the number that is finally stored, not to the text the caller sent.
            number = DevportalUtil.autoIsvNumber(number, currentIsv);

            // 6. 高级编码验证
            String numberError = validateCloudNumber(number);
            if (numberError != null) {
                return CloudResult.fail("PARAM_INVALID", numberError);
            }

            // 7. 编码唯一性验证
            QFilter q = new QFilter("number", "=", number);
            // Uniqueness is tested on the final number against every stored cloud, whatever its
            // ISV.
            if (QueryServiceHelper.exists(BOS_DEVPORTAL_BIZCLOUD, new QFilter[]{q})) {
                return CloudResult.fail("PARAM_INVALID",
                        ResManager.loadKDString("业务云编码已存在。", "CloudService_3", BOS_DESIGNER_AI));
            }

            // 8. 创建业务云DynamicObject
            DynamicObject cloudObject = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_BIZCLOUD);
            // The id is generated here instead of during the save, so the same value can be
            // returned in the success result.
            cloudObject.set("id", DBServiceHelper.genStringId());
            cloudObject.set("number", number);
            cloudObject.set("name", param.getName());

            // 9. 设置描述
            cloudObject.set("description",
                    StringUtils.isNotBlank(param.getDescription()) ? param.getDescription() : "");

            // 10. 设置isv
            cloudObject.set("isv", currentIsv);

            // 11. 设置序列号
            int seq;
            // An explicit sequence is used as given; otherwise it is one more than the highest
            // stored sequence, so a highest value of 12 gives 13 and an empty table gives 1.
            if (param.getSequence() != null) {
                seq = param.getSequence();
            } else {
                seq = getMaxCloudSeq() + 1;
            }
            // Either source is capped at MAX_SEQ: a requested 40000 and an automatic 30001
            // (highest stored value already 30000) both become 30000. Values at or below the cap
            // pass through unchanged.
            if (seq > MAX_SEQ) {
                seq = MAX_SEQ;
            }
            cloudObject.set("sequence", seq);

            // 12. 设置图标
            cloudObject.set("image",
                    StringUtils.isNotBlank(param.getImage()) ? param.getImage() : "images/pc/cardbackground/cloud_pingtai.png");

            // 13. 设置类型
            cloudObject.set("type", param.getType());

            // 14. 设置版本号
            String version = DBVersion.getVer();
            // The record keeps the DBVersion value read at the moment of creation.
            cloudObject.set("version", version);

            // 15. 保存
            SaveServiceHelper.save(new DynamicObject[]{cloudObject});

            // 16. 清除缓存
            kd.bos.devportal.common.DevportalCache.clearPermissionCloudUser(RequestContext.get().getCurrUserId());
            // Both caches are cleared only after the save has returned, so any reload they cause
            // already sees the saved record.
            MetadataDao.cleanAllPortalAppCache();

            MultiLangEnumBridge opName = new MultiLangEnumBridge(
                    "保存", "BizAppListPlugin_27", BOS_DEVPORTAL_PLUGIN);
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge(
                    "新增业务云", "BizAppListPlugin_28", BOS_DEVPORTAL_PLUGIN);
            // The operation log entry is written only after a successful save; an exception during
            // saving goes to the catch block and leaves no log entry.
            AppUtils.addOpLog(BOS_DEVPORTAL_BIZCLOUD, "save", BOS_DEVPORTAL_BIZCLOUD, "1", opName, opDesc);

            String cloudId = cloudObject.getString("id");
            // The result carries the generated id, the final number with any prefix, and the
            // caller's name.
            return CloudResult.success(cloudId, number, param.getName());

        } catch (Exception e) {
            // Any exception, whether from a helper or from the save, becomes CREATE_CLOUD_FAIL.
            // Its message is used when not blank, otherwise the exception's simple class name,
            // such as NullPointerException.
            LOG.error("Failed to create cloud", e);
            return CloudResult.fail("CREATE_CLOUD_FAIL",
                    StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    /**
     * 修改业务云（PATCH语义）
     * <p>
     * 1. 权限校验（开发平台权限、业务云权限verifyCloud、ISV权限）
     * 2. 业务云定位（bizCloudId和bizCloudNumber二选一）
     * 3. Null-check-set模式更新字段
     * 4. 编码字段不允许修改
     *
     * @param param 业务云更新参数
     * @return 更新结果
     */
    public CloudResult updateCloud(CloudUpdateParam param) {
        // Unlike createCloud, the cloud is located before the permission and environment checks,
        // so an unknown id or number yields CLOUD_NOT_FOUND even for a user without platform
        // access.
        try {
            // 2. 业务云定位 - ID或Number二选一
            if (StringUtils.isBlank(param.getBizCloudId()) && StringUtils.isBlank(param.getBizCloudNumber())) {
                return CloudResult.fail("PARAM_INVALID",
                        ResManager.loadKDString("业务云ID和业务云编码不能同时为空",
                                "CloudService_4", BOS_DESIGNER_AI));
            }

            // 3. 按ID或Number定位业务云
            String bizCloudId = resolveBizCloudId(param.getBizCloudId(), param.getBizCloudNumber());
            // A supplied id comes back without a lookup, so an id with no matching record passes
            // here and is caught when the record is loaded below.
            if (StringUtils.isBlank(bizCloudId)) {
                return CloudResult.fail("CLOUD_NOT_FOUND",
                        ResManager.loadKDString("业务云不存在", "CloudService_5", BOS_DESIGNER_AI));
            }
             // 4. 权限校验 - 开发平台校验权限
            if (!DevportalPermissionUtils.isDevportalViewPermission("47150e89000000ac")) {
                return CloudResult.fail("NO_PERMISSION", ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "CloudService_0", BOS_DESIGNER_AI));
            }
            // 5. 环境校验
            CloudResult envResult = checkEnv();
            if (envResult != null) {
                return envResult;
            }

            // 6. 业务云权限校验 - verifyCloud验证
            if (!DevVerifyServiceHelper.verifyPermission("", bizCloudId, "verifyCloud")) {
                return CloudResult.fail("NO_PERMISSION",
                        ResManager.loadKDString("抱歉，您没有开发平台上该业务云的权限，请联系管理员。",
                                "CloudService_6", BOS_DESIGNER_AI));
            }

            // 6. 加载业务云
            DynamicObject cloudObject = BusinessDataServiceHelper.loadSingle(bizCloudId, BOS_DEVPORTAL_BIZCLOUD);
            // This catches the case where the caller's id was taken as is and no record matches
            // it.
            if (cloudObject == null) {
                return CloudResult.fail("CLOUD_NOT_FOUND",
                        ResManager.loadKDString("业务云不存在", "CloudService_5", BOS_DESIGNER_AI));
            }

            // 7. ISV权限校验
            String cloudIsv = cloudObject.getString("isv");
            // Ownership is decided by DevportalUtil.checkIsvPermission on the stored isv, before
            // any field is touched.
            if (!DevportalUtil.checkIsvPermission(cloudIsv)) {
                return CloudResult.fail("NO_PERMISSION",
                        ResManager.loadKDString("非本开发商创建不可修改", "CloudService_7", BOS_DESIGNER_AI));
            }

            // 8. 字段更新 (Null-check-set模式，编码字段不允许修改)
            if (param.getName() != null) {
                // Null leaves the name unchanged, but a present blank name is rejected. Name is
                // applied first and nothing is saved until later, so this return leaves the stored
                // record as it was.
                if (StringUtils.isBlank(param.getName())) {
                    return CloudResult.fail("PARAM_INVALID",
                            ResManager.loadKDString("名称不能为空。", "CloudService_1", BOS_DESIGNER_AI));
                }
                cloudObject.set("name", param.getName());
            }
            // Description, sequence, image and type take any non-null value as given, so an empty
            // string is written rather than ignored.
            if (param.getDescription() != null) {
                cloudObject.set("description", param.getDescription());
            }
            if (param.getSequence() != null) {
                cloudObject.set("sequence", param.getSequence());
            }
            if (param.getImage() != null) {
                cloudObject.set("image", param.getImage());
            }
            if (param.getType() != null) {
                cloudObject.set("type", param.getType());
            }

            // 9. 设置ISV(覆盖)
            cloudObject.set("isv", ISVService.getISVInfo().getId());

            // 10. 保存
            SaveServiceHelper.save(new DynamicObject[]{cloudObject});

            // 11. 清除缓存
            kd.bos.devportal.common.DevportalCache.clearPermissionCloudUser(RequestContext.get().getCurrUserId());
            // As in createCloud, the caches are cleared only after the save succeeds; they belong
            // to the current user, not to the cloud's original creator.
            MetadataDao.cleanAllPortalAppCache();

            MultiLangEnumBridge opName = new MultiLangEnumBridge(
                    "保存", "BizAppListPlugin_27", BOS_DEVPORTAL_PLUGIN);
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge(
                    "修改业务云", "BizAppListPlugin_29", BOS_DEVPORTAL_PLUGIN);
            AppUtils.addOpLog(BOS_DEVPORTAL_BIZCLOUD, "save", BOS_DEVPORTAL_BIZCLOUD, "1", opName, opDesc);

            // The number is read from the loaded record because update never changes it, so the
            // result has a number even when the caller located the cloud by id only.
            String cloudNumber = cloudObject.getString("number");
            return CloudResult.success(bizCloudId, cloudNumber);

        } catch (Exception e) {
            // Failures map to UPDATE_CLOUD_FAIL, with the same message fallback as createCloud.
            LOG.error("Failed to update cloud", e);
            return CloudResult.fail("UPDATE_CLOUD_FAIL",
                    StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    /**
     * 删除业务云
     * <p>
     * 1. 权限校验（开发平台权限、verifyCloud、ISV权限）
     * 2. 业务检查（无关联业务应用，在Devportal平台Bizapp中，查询不到关联数据，即：没有业务应用才可删除）
     * 3. 按业务云ID或编码定位并删除
     *
     * @param param 业务云删除参数
     * @return 删除结果
     */
    public CloudResult deleteCloud(CloudDeleteParam param) {
        // Follows the same locate-then-check order as updateCloud, then refuses deletion while any
        // business application still references the cloud.
        try {
            // 1. 先校验业务云ID与编码不能同时为空
            if (StringUtils.isBlank(param.getBizCloudId()) && StringUtils.isBlank(param.getBizCloudNumber())) {
                return CloudResult.fail("PARAM_INVALID", ResManager.loadKDString("业务云ID和业务云编码不能同时为空",
                        "CloudService_4", BOS_DESIGNER_AI));
            }

            // 2. 解析业务云ID
            String bizCloudId = resolveBizCloudId(param.getBizCloudId(), param.getBizCloudNumber());
            if (StringUtils.isBlank(bizCloudId)) {
                return CloudResult.fail("CLOUD_NOT_FOUND", ResManager.loadKDString("业务云不存在", "CloudService_5", BOS_DESIGNER_AI));
            }

            // 3. 业务云权限校验-开发平台权限
            if (!DevportalPermissionUtils.isDevportalViewPermission("47150e89000000ac")) {
                return CloudResult.fail("NO_PERMISSION", ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "CloudService_0", BOS_DESIGNER_AI));
            }

            // 4. 环境校验
            CloudResult envResult = checkEnv();
            if (envResult != null) {
                return envResult;
            }

            // 5. 业务云权限校验-verifyCloud权限
            if (!DevVerifyServiceHelper.verifyPermission("", bizCloudId, "verifyCloud")) {
                return CloudResult.fail("NO_PERMISSION", ResManager.loadKDString("抱歉，您没有开发平台上该业务云的权限，请联系管理员。", "CloudService_6", BOS_DESIGNER_AI));
            }

            // 6. 加载云：isv用于权限校验，number用于返回结果
            DynamicObject cloud = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, BOS_DEVPORTAL_BIZCLOUD, "isv,number");
            // Only isv and number are loaded, from cache: isv for the ownership test and number
            // for the result, which is built after the record has been deleted.
            if (cloud == null) {
                return CloudResult.fail("CLOUD_NOT_FOUND", ResManager.loadKDString("业务云不存在", "CloudService_5", BOS_DESIGNER_AI));
            }

            // 6. ISV权限校验
            String cloudIsv = cloud.getString("isv");
            String acctIsv = ISVService.getISVInfo().getId();
            // Ownership here is a direct comparison of the account's ISV id with the stored isv,
            // not the DevportalUtil.checkIsvPermission call used by updateCloud.
            if (!StringUtils.equals(acctIsv, cloudIsv)) {
                return CloudResult.fail("NO_PERMISSION",
                        ResManager.loadKDString("当前开发商没有该资源权限。", "CloudService_8", BOS_DESIGNER_AI));
            }

            // 7. 业务检查 - 检查是否存在业务应用（有应用不允许删除）
            QFilter appFilter = new QFilter("bizcloud", "=", bizCloudId);
            // Any bos_devportal_bizapp row whose bizcloud equals this id blocks deletion with
            // CLOUD_NOT_DELETABLE, before any data is removed.
            if (QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, new QFilter[]{appFilter})) {
                return CloudResult.fail("CLOUD_NOT_DELETABLE",
                        ResManager.loadKDString("当前业务云已存在应用，不允许删除。",
                                "CloudService_9", BOS_DESIGNER_AI));
            }

            // 获取创建者，删除后清除其权限缓存
            Long creatorId = DevportalUtil.getUserByCloudId(bizCloudId);
            // The creator is looked up before the delete, and its permission cache is cleared
            // afterwards instead of the current user's, as create and update do.
            Object[] ids = new Object[]{bizCloudId};
            IDataEntityType type = EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_BIZCLOUD);
            // Deletion goes by entity type and an id array, here holding the single resolved id.
            DeleteServiceHelper.delete(type, ids);
            MetadataDao.cleanAllPortalAppCache();
                     // Permission cache clearing is skipped when no creator is found for the cloud.
                     if (creatorId != null) {
                DevportalCache.clearPermissionCloudUser(creatorId);
            }
            
            MultiLangEnumBridge opName = new MultiLangEnumBridge(
                    "删除", "BizAppListPlugin_35", BOS_DEVPORTAL_PLUGIN);
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge(
                    "删除业务云", "BizAppListPlugin_36", BOS_DEVPORTAL_PLUGIN);
            AppUtils.addOpLog(BOS_DEVPORTAL_BIZCLOUD, "delete", BOS_DEVPORTAL_BIZCLOUD, "1", opName, opDesc);
            // The number comes from the record loaded before deletion.
            String cloudNumber = cloud.getString("number");
            return CloudResult.success(bizCloudId, cloudNumber);

        } catch (Exception e) {
            // Failures map to DELETE_CLOUD_FAIL, with the same message fallback as the other
            // operations.
            LOG.error("Failed to delete cloud", e);
            return CloudResult.fail("DELETE_CLOUD_FAIL",
                    StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.getClass().getSimpleName());
        }
    }

    // ==================== Private Helpers ====================

    /**
     * 解析业务云ID：优先用bizCloudId，为空则通过bizCloudNumber查询。
     */
    private String resolveBizCloudId(String bizCloudId, String bizCloudNumber) {
        // A non-blank id wins even when a number is also given, and it is returned without
        // checking that it exists.
        if (StringUtils.isNotBlank(bizCloudId)) {
            return bizCloudId;
        }
        if (StringUtils.isNotBlank(bizCloudNumber)) {
            // The number lookup loads only the id field of the matching record; no match, or a
            // blank number, gives null, which callers report as CLOUD_NOT_FOUND.
            DynamicObject cloudObj = BusinessDataServiceHelper.loadSingle(BOS_DEVPORTAL_BIZCLOUD, "id",
                    new QFilter[]{new QFilter("number", "=", bizCloudNumber)});
            if (cloudObj != null) {
                return cloudObj.getString("id");
            }
        }
        return null;
    }

    /**
     * 环境校验。
     * <p>
     * 通过调用 MetadataUtil.checkEnv() 实现。
     *
     * @return 校验失败时返回 ENV_NOT_ALLOWED 错误结果；校验通过返回 null
     */
    private CloudResult checkEnv() {
        // A null from MetadataUtil.checkEnv means the environment is accepted; any message it
        // returns becomes an ENV_NOT_ALLOWED failure carrying that message unchanged.
        String envError = MetadataUtil.checkEnv();
        if (envError != null) {
            return CloudResult.fail("ENV_NOT_ALLOWED", envError);
        }
        return null;
    }

    /**
     * 高级编码验证
     * <p>
     * 1. 编码格式正则：英文字母或数字或下划线组成
     * 2. 不能以下划线开头或结尾
     * 3. 最大长度20字符
     *
     * @param number 编码
     * @return 错误消息，null表示通过
     */
    private String validateCloudNumber(String number) {
        // 格式校验
        if (!NUMBER_PATTERN.matcher(number).matches()) {
            // matches() requires the whole number to fit the pattern, so "a-b" fails here while
            // "a_b" passes.
            return ResManager.loadKDString("编码必须由字母、数字或下划线组成。",
                    "CloudService_12", BOS_DESIGNER_AI);
        }
        // 前后下划线校验
        if (number.startsWith("_") || number.endsWith("_")) {
            // The pattern allows underscores anywhere, so this separate test rejects "_ab" and
            // "ab_". The checks run in order, so "a-b_" reports the character error, not this one.
            return ResManager.loadKDString("编码不能以下划线开头或结尾。",
                    "CloudService_13", BOS_DESIGNER_AI);
        }
        // 长度校验
        if (number.length() > 20) {
            // Length counts the number exactly as passed in: 20 characters pass and 21 fail.
            return ResManager.loadKDString("编码长度不能超过20个字符。",
                    "CloudService_14", BOS_DESIGNER_AI);
        }
        return null;
    }

    /**
     * 获取最大业务云序列号
     * <p>
     * 用于createCloud时自动分配sequence
     *
     * @return 当前最大序列号
     */
    private int getMaxCloudSeq() {
        // Starting at 0 makes an empty cloud table give createCloud a first sequence of 1.
        int maxIndex = 0;
        // Sorting by sequence descending with a limit of 1 means the single returned row, if any,
        // holds the highest sequence.
        DataSet dataSet = QueryServiceHelper.queryDataSet(
                "CloudService_maxSeq", BOS_DEVPORTAL_BIZCLOUD,
                "id,sequence", null, "sequence desc", 1);
        try {
            if (dataSet.hasNext()) {
                Row row = dataSet.next();
                maxIndex = (Integer) row.get("sequence");
            }
        } finally {
            // Closing in finally releases the DataSet even when reading the row throws.
            dataSet.close();
        }
        return maxIndex;
    }
}

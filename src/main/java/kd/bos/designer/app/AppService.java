/*
 * Creates, updates, deletes, reads, extends and enables or disables business applications of the
 * bos_devportal_bizapp entity, lists the database shard instances, and lists every cloud with its
 * apps. Every public method returns a result rather than throwing: it runs its gates (developer
 * platform permission, the environment check, the app permission and the ISV ownership check) and
 * returns the first failure it meets, and any exception is logged and turned into the method's
 * failure code. After a successful write the portal caches are cleared and an operation log
 * entry is written, as CloudService does for clouds.
 */
package kd.bos.designer.app;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.common.util.LocaleContextUtil;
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
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 业务应用服务类。
 * <p>
 * 提供业务应用的新增、修改、删除、查询、扩展、启用/禁用能力。
 *
 */
public class AppService {

    /**
     * Every catch block in the class logs the full exception here before turning it into a result
     * code.
     */
    private static final Log LOG = LogFactory.getLog(AppService.class);

    /** 业务云实体标识 */
    private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";

    /** 业务应用实体标识 */
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";

    /** 多语言bizId */
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    /** 开发平台权限项 */
    private static final String DEVPORTAL_PERM_ITEM = "47150e89000000ac";

    /** 扩展应用的开发类型 */
    private static final String DEV_TYPE_EXTEND = "2";

    /** 启用、禁用状态 */
    private static final String DEPLOY_ENABLED = "2";
    /**
     * New apps from createApp and extendApp start with this status; publishApp switches between
     * this and DEPLOY_ENABLED according to the action.
     */
    private static final String DEPLOY_DISABLED = "1";

    /** 最大序列号 */
    private static final int MAX_SEQ = 30000;

    /** 编码格式正则：英文字母或数字或下划线 */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("[a-zA-Z0-9_]+");

    /** 默认应用图标 */
    private static final String DEFAULT_ICON = "images/pc/cardbackground/app_default.png";

    /** 功能分组服务：复用其应用定位逻辑 */
    private final AppUnitService unitService = new AppUnitService();

    /**
     * 新增应用
     * <p>
     * 编码已存在时不再新增，返回已有应用，actionTaken=existed。
     *
     * @param param 应用创建参数
     * @return 创建结果
     */
    public AppResult createApp(AppCreateParam param) {
        try {
            // Null is passed because no app exists yet, so only the developer platform permission
            // and the environment checks run; the app permission and ownership checks are skipped.
            AppResult gate = checkGates(null);
            if (gate != null) {
                return gate;
            }
            if (StringUtils.isBlank(param.getName())) {
                return AppResult.fail("PARAM_INVALID", ResManager.loadKDString("名称不能为空。", "AppService_1", BOS_DESIGNER_AI));
            }
            String currentIsv = ISVService.getISVInfo().getId();
            // The prefix is the ISV id in lower case plus an underscore, e.g. ISV id ABC gives
            // abc_; a blank ISV id gives an empty prefix.
            String isvPrefix = StringUtils.isNotBlank(currentIsv) ? currentIsv.toLowerCase(Locale.ENGLISH) + "_" : "";
            // A number equal to the bare prefix, such as abc_, counts as blank because it carries
            // nothing besides the prefix.
            if (StringUtils.isBlank(param.getNumber()) || param.getNumber().equals(isvPrefix)) {
                return AppResult.fail("PARAM_INVALID", ResManager.loadKDString("编码不能为空。", "AppService_2", BOS_DESIGNER_AI));
            }
            // At least one cloud key is needed; resolveBizCloudId then lets the id take precedence
            // over the number.
            if (StringUtils.isBlank(param.getBizCloudId()) && StringUtils.isBlank(param.getBizCloudNumber())) {
                return AppResult.fail("PARAM_INVALID",
                        ResManager.loadKDString("业务云ID和业务云编码不能同时为空。", "AppService_3", BOS_DESIGNER_AI));
            }
            String bizCloudId = resolveBizCloudId(param.getBizCloudId(), param.getBizCloudNumber());
            if (bizCloudId == null) {
                return AppResult.fail("CLOUD_NOT_FOUND", ResManager.loadKDString("业务云不存在。", "AppService_4", BOS_DESIGNER_AI));
            }
            // The ISV prefix is completed first, so the format, length and uniqueness rules apply to
            // the number that is finally stored.
            String number = DevportalUtil.autoIsvNumber(param.getNumber(), currentIsv);
            String numberError = validateAppNumber(number);
            if (numberError != null) {
                return AppResult.fail("PARAM_INVALID", numberError);
            }
            // The lookup by number is not limited to the current ISV; a hit returns the existing
            // app's id with actionTaken existed and writes nothing, so a repeated call with the
            // same number creates no second app.
            DynamicObject existing = BusinessDataServiceHelper.loadSingle(BOS_DEVPORTAL_BIZAPP, "id,number",
                    new QFilter[]{new QFilter("number", "=", number)});
            if (existing != null) {
                AppResult result = AppResult.success(existing.getString("id"), number);
                result.setActionTaken("existed");
                return result;
            }

            DynamicObject app = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_BIZAPP);
            // The generated id is also stored as masterid, so a created app is its own master;
            // extendApp later copies this masterid into its extensions.
            String appId = DBServiceHelper.genStringId();
            app.set("id", appId);
            app.set("number", number);
            app.set("name", param.getName());
            app.set("description", StringUtils.isNotBlank(param.getDescription()) ? param.getDescription() : "");
            app.set("bizcloud", bizCloudId);
            app.set("isv", currentIsv);
            // devtype 0 is what createApp stores, as against DEV_TYPE_EXTEND which extendApp
            // stores.
            app.set("devtype", "0");
            app.set("masterid", appId);
            app.set("deploystatus", DEPLOY_DISABLED);
            // Unset visibility, icon and version fall back to 1, DEFAULT_ICON and the current
            // DBVersion.
            app.set("visible", StringUtils.isNotBlank(param.getVisible()) ? param.getVisible() : "1");
            app.set("image", StringUtils.isNotBlank(param.getIconUrl()) ? param.getIconUrl() : DEFAULT_ICON);
            app.set("version", StringUtils.isNotBlank(param.getVersion()) ? param.getVersion() : DBVersion.getVer());
            // Open type defaults to 0, under which a given main form number is looked up and
            // stored as mainformid; fields the helpers set stay only on this unsaved object when
            // an error comes back.
            String error = applyOpenType(app, param.getOpenType() != null ? param.getOpenType() : "0",
                    param.getHomeURL(), param.getMainFormNumber());
            if (error == null) {
                // The db route is only checked once the open type passed, so the first error found
                // is the one returned.
                error = applyDbRoute(app, param.getDbroute());
            }
            if (error != null) {
                return AppResult.fail("PARAM_INVALID", error);
            }
            // saveNewApp assigns the sequence and timestamps before saving and reports actionTaken
            // created.
            return saveNewApp(app, new MultiLangEnumBridge("新增应用", "AppService_5", BOS_DESIGNER_AI), "created");
        } catch (Exception e) {
            LOG.error("Failed to create app", e);
            return AppResult.fail("CREATE_APP_FAIL", errorText(e));
        }
    }

    /**
     * 修改应用（PATCH语义：null表示不修改，编码不允许修改）
     *
     * @param param 应用修改参数
     * @return 修改结果
     */
    public AppResult updateApp(AppUpdateParam param) {
        try {
            // The app is located before the gates run, so a missing app is reported as
            // APP_NOT_FOUND or PARAM_INVALID even for a caller without permission.
            DynamicObject app = loadApp(param.getBizAppId(), param.getBizAppNumber(), null);
            AppResult located = locateFailure(param.getBizAppId(), param.getBizAppNumber(), app);
            if (located != null) {
                return located;
            }
            String appId = app.getString("id");
            // With an app id the gates also check the modifyapp permission and that the app
            // belongs to the current developer.
            AppResult gate = checkGates(appId);
            if (gate != null) {
                return gate;
            }
            // A null name keeps the stored one; an explicit blank name is rejected rather than
            // saved.
            if (param.getName() != null) {
                if (StringUtils.isBlank(param.getName())) {
                    return AppResult.fail("PARAM_INVALID", ResManager.loadKDString("名称不能为空。", "AppService_1", BOS_DESIGNER_AI));
                }
                app.set("name", param.getName());
            }
            // These fields follow PATCH rules through setIfPresent: null keeps the stored value,
            // while an empty string is written as given.
            setIfPresent(app, "description", param.getDescription());
            setIfPresent(app, "visible", param.getVisible());
            setIfPresent(app, "image", param.getIconUrl());
            setIfPresent(app, "backimage", param.getBackImage());
            setIfPresent(app, "simplenumber", param.getSimpleNumber());
            setIfPresent(app, "usertype", param.getUserType());
            setIfPresent(app, "orgfunc", param.getOrgFunc());
            setIfPresent(app, "alluserapp", param.getAllUserApp());
            setIfPresent(app, "mainformtype", param.getMainFormType());
            if (param.getSequence() != null) {
                // The sequence is capped at MAX_SEQ, e.g. 40000 is stored as 30000.
                app.set("sequence", Math.min(param.getSequence(), MAX_SEQ));
            }
            String error = null;
            // Open type is only re-applied when one of its three inputs is given; a missing
            // openType falls back to the stored one and a null homeURL keeps the stored link, e.g.
            // setting only openType 1 fails when the stored homeurl is blank.
            if (param.getOpenType() != null || param.getHomeURL() != null || param.getMainFormNumber() != null) {
                error = applyOpenType(app, param.getOpenType() != null ? param.getOpenType() : app.getString("opentype"),
                        param.getHomeURL(), param.getMainFormNumber());
            }
            // A null dbroute keeps the stored route; a blank one passes applyDbRoute without
            // changing it.
            if (error == null && param.getDbroute() != null) {
                error = applyDbRoute(app, param.getDbroute());
            }
            if (error != null) {
                return AppResult.fail("PARAM_INVALID", error);
            }
            // Only modifytime is refreshed here; createtime keeps the value saveNewApp wrote.
            app.set("modifytime", new Timestamp(System.currentTimeMillis()));
            SaveServiceHelper.save(new DynamicObject[]{app});
            afterWrite("save", new MultiLangEnumBridge("修改应用", "AppService_6", BOS_DESIGNER_AI));
            return AppResult.success(appId, app.getString("number"));
        } catch (Exception e) {
            LOG.error("Failed to update app", e);
            return AppResult.fail("UPDATE_APP_FAIL", errorText(e));
        }
    }

    /**
     * 删除应用
     * <p>
     * 应用下仍有页面、功能分组或扩展应用时不允许删除。
     *
     * @param param 应用删除参数
     * @return 删除结果
     */
    public AppResult deleteApp(AppDeleteParam param) {
        try {
            // Only id and number are loaded, which is all the delete and its result need.
            DynamicObject app = loadApp(param.getBizAppId(), param.getBizAppNumber(), "id,number");
            AppResult located = locateFailure(param.getBizAppId(), param.getBizAppNumber(), app);
            if (located != null) {
                return located;
            }
            String appId = app.getString("id");
            AppResult gate = checkGates(appId);
            if (gate != null) {
                return gate;
            }
            // The three blocking checks run in order, pages first, then function groups, then
            // extensions, and the first one that holds decides the message.
            if (QueryServiceHelper.exists("bos_devportal_unitrelform", new QFilter[]{new QFilter("bizapp", "=", appId)})) {
                return AppResult.fail("APP_NOT_DELETABLE",
                        ResManager.loadKDString("当前应用下存在页面，不允许删除。", "AppService_7", BOS_DESIGNER_AI));
            }
            // A missing metadata record is treated as having no function groups.
            AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(appId, false);
            if (metadata != null && !metadata.getAppFunctionPackets().isEmpty()) {
                return AppResult.fail("APP_NOT_DELETABLE",
                        ResManager.loadKDString("当前应用下存在功能分组，不允许删除。", "AppService_8", BOS_DESIGNER_AI));
            }
            // Any app whose parentid points at this one is an extension of it, as extendApp stores
            // it.
            if (QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, new QFilter[]{new QFilter("parentid", "=", appId)})) {
                return AppResult.fail("APP_NOT_DELETABLE",
                        ResManager.loadKDString("当前应用已被扩展，不允许删除。", "AppService_9", BOS_DESIGNER_AI));
            }
            // Deletion is by id through the entity's data type, after all blocking checks passed.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(BOS_DEVPORTAL_BIZAPP), new Object[]{appId});
            afterWrite("delete", new MultiLangEnumBridge("删除应用", "AppService_10", BOS_DESIGNER_AI));
            return AppResult.success(appId, app.getString("number"));
        } catch (Exception e) {
            LOG.error("Failed to delete app", e);
            return AppResult.fail("DELETE_APP_FAIL", errorText(e));
        }
    }

    /**
     * 查询应用详情
     *
     * @param param 应用查询参数
     * @return 应用详情
     */
    public AppDetailResult getApp(AppGetParam param) {
        try {
            // Reading needs only the developer platform permission; the environment, modifyapp and
            // ownership checks of checkGates are not applied here.
            if (!DevportalPermissionUtils.isDevportalViewPermission(DEVPORTAL_PERM_ITEM)) {
                return AppDetailResult.fail("NO_PERMISSION", ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "AppService_0", BOS_DESIGNER_AI));
            }
            DynamicObject app = loadApp(param.getBizAppId(), param.getBizAppNumber(), null);
            AppResult located = locateFailure(param.getBizAppId(), param.getBizAppNumber(), app);
            if (located != null) {
                // The locate failure is carried over into the detail result type with its code and
                // message unchanged.
                return AppDetailResult.fail(located.getErrorCode(), located.getMessage());
            }
            AppInfo info = new AppInfo();
            info.setId(app.getString("id"));
            info.setNumber(app.getString("number"));
            info.setName(app.getString("name"));
            info.setDescription(app.getString("description"));
            info.setBizCloudId(app.getString("bizcloud"));
            // Cloud and main form names each cost an extra query by id; a blank or unknown id
            // yields a null name.
            info.setBizCloudName(nameOf(BOS_DEVPORTAL_BIZCLOUD, app.getString("bizcloud")));
            info.setDevType(app.getString("devtype"));
            info.setDeploystatus(app.getString("deploystatus"));
            info.setVisible(app.getString("visible"));
            info.setOpenType(app.getString("opentype"));
            info.setHomeURL(app.getString("homeurl"));
            info.setMainFormId(app.getString("mainformid"));
            info.setMainFormName(nameOf("bos_formmeta", app.getString("mainformid")));
            info.setParentId(app.getString("parentid"));
            info.setMasterId(app.getString("masterid"));
            info.setIsv(app.getString("isv"));
            // Times come out as yyyy-MM-dd HH:mm:ss text, or null when the field holds no Date.
            info.setCreateTime(timeText(app.get("createtime")));
            info.setModifyTime(timeText(app.get("modifytime")));
            return AppDetailResult.success(info);
        } catch (Exception e) {
            LOG.error("Failed to get app", e);
            return AppDetailResult.fail("APP_NOT_FOUND", errorText(e));
        }
    }

    /**
     * 扩展应用
     * <p>
     * 当前开发商已扩展过原应用时返回已有扩展应用，actionTaken=ext_existed；否则新建扩展应用，
     * actionTaken=extended。
     *
     * @param param 应用扩展参数
     * @return 扩展结果
     */
    public AppResult extendApp(AppExtendParam param) {
        try {
            // The source is located before the gates, and the gates run with null, so only the
            // platform permission and environment are checked for extending.
            DynamicObject source = loadApp(param.getBizAppId(), param.getBizAppNumber(), null);
            AppResult located = locateFailure(param.getBizAppId(), param.getBizAppNumber(), source);
            if (located != null) {
                return located;
            }
            AppResult gate = checkGates(null);
            if (gate != null) {
                return gate;
            }
            String sourceId = source.getString("id");
            String currentIsv = ISVService.getISVInfo().getId();
            // An extension is matched by parent id and current ISV, so a repeat call by the same
            // ISV returns the existing extension before any cloud or number input is checked.
            DynamicObject extended = BusinessDataServiceHelper.loadSingle(BOS_DEVPORTAL_BIZAPP, "id,number",
                    new QFilter[]{new QFilter("parentid", "=", sourceId), new QFilter("isv", "=", currentIsv)});
            if (extended != null) {
                AppResult result = AppResult.success(extended.getString("id"), extended.getString("number"));
                result.setActionTaken("ext_existed");
                return result;
            }
            String bizCloudId = source.getString("bizcloud");
            // The extension stays in the source's cloud unless a cloud id or number is given, and
            // then an unresolvable cloud fails rather than falling back to the source's cloud.
            if (StringUtils.isNotBlank(param.getBizCloudId()) || StringUtils.isNotBlank(param.getBizCloudNumber())) {
                bizCloudId = resolveBizCloudId(param.getBizCloudId(), param.getBizCloudNumber());
                if (bizCloudId == null) {
                    return AppResult.fail("CLOUD_NOT_FOUND", ResManager.loadKDString("业务云不存在。", "AppService_4", BOS_DESIGNER_AI));
                }
            }
            // The default number is the source number plus _ext before the ISV prefix is
            // completed, e.g. source crm gives crm_ext; a long source number can push this past
            // the 20-character limit and fail validation.
            String number = DevportalUtil.autoIsvNumber(StringUtils.isNotBlank(param.getNumber()) ? param.getNumber()
                    : source.getString("number") + "_ext", currentIsv);
            String numberError = validateAppNumber(number);
            if (numberError != null) {
                return AppResult.fail("PARAM_INVALID", numberError);
            }
            // Unlike createApp, a number already in use is an error here rather than an
            // existing-app result.
            if (QueryServiceHelper.exists(BOS_DEVPORTAL_BIZAPP, new QFilter[]{new QFilter("number", "=", number)})) {
                return AppResult.fail("PARAM_INVALID", ResManager.loadKDString("应用编码已存在。", "AppService_11", BOS_DESIGNER_AI));
            }

            DynamicObject app = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_BIZAPP);
            String appId = DBServiceHelper.genStringId();
            app.set("id", appId);
            app.set("number", number);
            app.set("name", StringUtils.isNotBlank(param.getName()) ? param.getName() : source.getString("name") + "_ext");
            app.set("description", StringUtils.isNotBlank(param.getDescription()) ? param.getDescription() : "");
            app.set("bizcloud", bizCloudId);
            app.set("isv", currentIsv);
            app.set("devtype", DEV_TYPE_EXTEND);
            app.set("parentid", sourceId);
            // The master id comes from the source, or is the source id when the source has none,
            // so an extension shares the master of the app it extends.
            app.set("masterid", StringUtils.isNotBlank(source.getString("masterid")) ? source.getString("masterid") : sourceId);
            app.set("deploystatus", DEPLOY_DISABLED);
            // These settings are copied as stored on the source, without the open type and db
            // route checks that createApp runs.
            for (String copied : new String[]{"visible", "opentype", "homeurl", "mainformid", "image", "version", "dbroute"}) {
                app.set(copied, source.get(copied));
            }
            return saveNewApp(app, new MultiLangEnumBridge("扩展应用", "AppService_12", BOS_DESIGNER_AI), "extended");
        } catch (Exception e) {
            LOG.error("Failed to extend app", e);
            return AppResult.fail("EXTEND_APP_FAIL", errorText(e));
        }
    }

    /**
     * 启用/禁用应用
     *
     * @param param 启用/禁用参数，action 为 enable 或 disable
     * @return 操作结果
     */
    public AppResult publishApp(AppPublishParam param) {
        try {
            String action = param.getAction();
            // The action is checked before any lookup, so an invalid action fails even when the
            // app does not exist.
            if (!"enable".equals(action) && !"disable".equals(action)) {
                return AppResult.fail("PARAM_INVALID",
                        ResManager.loadKDString("操作只能为 enable 或 disable。", "AppService_13", BOS_DESIGNER_AI));
            }
            // Only the fields needed for the status change and the result are loaded.
            DynamicObject app = loadApp(param.getBizAppId(), param.getBizAppNumber(), "id,number,deploystatus");
            AppResult located = locateFailure(param.getBizAppId(), param.getBizAppNumber(), app);
            if (located != null) {
                return located;
            }
            AppResult gate = checkGates(app.getString("id"));
            if (gate != null) {
                return gate;
            }
            // enable stores DEPLOY_ENABLED and disable stores DEPLOY_DISABLED; asking for the
            // current state still saves and logs.
            app.set("deploystatus", "enable".equals(action) ? DEPLOY_ENABLED : DEPLOY_DISABLED);
            SaveServiceHelper.save(new DynamicObject[]{app});
            // The raw action string becomes the log's operation key, unlike the save or delete
            // keys used by the other writes.
            afterWrite(action, new MultiLangEnumBridge("启用/禁用应用", "AppService_14", BOS_DESIGNER_AI));
            return AppResult.success(app.getString("id"), app.getString("number"));
        } catch (Exception e) {
            LOG.error("Failed to publish app", e);
            return AppResult.fail("PUBLISH_APP_FAIL", errorText(e));
        }
    }

    /**
     * 查询可用的数据库分库实例
     *
     * @return success、data（每项含 number、name）、message
     */
    public Map<String, Object> listDbInstances() {
        // On success the map holds success TRUE and data; on failure it holds success FALSE and
        // message, with no data key.
        Map<String, Object> result = new HashMap<>();
        try {
            JSONArray instances = DevportalUtil.getDbInstanceList();
            List<Map<String, String>> data = new ArrayList<>();
            // A null instance list yields success with an empty data list.
            for (int i = 0; instances != null && i < instances.size(); i++) {
                JSONObject instance = instances.getJSONObject(i);
                Map<String, String> item = new LinkedHashMap<>();
                item.put("number", instance.getString("number"));
                item.put("name", instance.getString("name"));
                data.add(item);
            }
            result.put("success", Boolean.TRUE);
            result.put("data", data);
        } catch (Exception e) {
            LOG.error("Failed to list db instances", e);
            result.put("success", Boolean.FALSE);
            result.put("message", errorText(e));
        }
        return result;
    }

    /**
     * 查询所有云及云下应用
     *
     * @param locale  语种标识，为空时使用当前语种
     * @param isOwner 是否仅查询当前开发商的应用
     * @return 云-应用列表
     */
    public CloudAppListResult listAllCloudsAndApps(String locale, boolean isOwner) {
        try {
            // Names and descriptions are read in the requested language; the request context's
            // language is restored afterwards.
            return LocaleContextUtil.executeWithLocale(locale, () -> {
                // Clouds are keyed by id in query order, so they keep their sequence-then-number
                // order and apps can be attached by their bizcloud id.
                Map<String, CloudWithAppsInfo> clouds = new LinkedHashMap<>();
                for (DynamicObject row : QueryServiceHelper.query(BOS_DEVPORTAL_BIZCLOUD, "id,number,name,description",
                        null, "sequence asc,number asc")) {
                    CloudWithAppsInfo cloud = new CloudWithAppsInfo();
                    cloud.setCloudId(row.getString("id"));
                    cloud.setCloudNumber(row.getString("number"));
                    cloud.setCloudName(row.getString("name"));
                    cloud.setCloudDescription(row.getString("description"));
                    clouds.put(cloud.getCloudId(), cloud);
                }
                // With isOwner only the current ISV's apps are read; every cloud is still listed,
                // including clouds left without apps.
                QFilter[] filters = isOwner ? new QFilter[]{new QFilter("isv", "=", ISVService.getISVInfo().getId())} : null;
                DynamicObjectCollection apps = QueryServiceHelper.query(BOS_DEVPORTAL_BIZAPP,
                        "id,number,name,description,bizcloud,devtype,isv,deploystatus", filters, "sequence asc,number asc");
                for (DynamicObject row : apps) {
                    // Apps whose cloud is not among the loaded clouds are left out of the result.
                    CloudWithAppsInfo cloud = clouds.get(row.getString("bizcloud"));
                    if (cloud == null) {
                        continue;
                    }
                    SimpleAppInfo app = new SimpleAppInfo();
                    app.setAppId(row.getString("id"));
                    app.setAppNumber(row.getString("number"));
                    app.setAppName(row.getString("name"));
                    app.setAppDescription(row.getString("description"));
                    app.setDevType(row.getString("devtype"));
                    app.setIsv(row.getString("isv"));
                    app.setDeploystatus(row.getString("deploystatus"));
                    cloud.getApps().add(app);
                }
                return CloudAppListResult.success(new ArrayList<>(clouds.values()));
            });
        } catch (Exception e) {
            LOG.error("Failed to list clouds and apps", e);
            return CloudAppListResult.fail("LIST_CLOUD_APP_FAIL", errorText(e));
        }
    }

    // ==================== Private Helpers ====================

    /**
     * 权限与环境校验：开发平台权限、环境，给定应用时再校验应用权限与开发商归属。
     */
    private AppResult checkGates(String appId) {
        // Gates run in a fixed order, platform permission, environment, then app-level checks, and
        // the first failure is returned; null means all passed.
        if (!DevportalPermissionUtils.isDevportalViewPermission(DEVPORTAL_PERM_ITEM)) {
            return AppResult.fail("NO_PERMISSION", ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "AppService_0", BOS_DESIGNER_AI));
        }
        String envError = MetadataUtil.checkEnv();
        if (envError != null) {
            return AppResult.fail("ENV_NOT_ALLOWED", envError);
        }
        // Both app-level checks share one message, so failing either gives NO_PERMISSION.
        if (appId != null && (!DevVerifyServiceHelper.verifyPermission("modifyapp", appId)
                || !AppUtils.checkResourceBelongsToCurDeveloper(appId))) {
            return AppResult.fail("NO_PERMISSION", ResManager.loadKDString("当前开发商没有该资源权限。", "AppService_15", BOS_DESIGNER_AI));
        }
        return null;
    }

    /**
     * 按ID或编码加载应用（ID优先），未找到返回null。
     */
    private DynamicObject loadApp(String bizAppId, String bizAppNumber, String selectFields) {
        // Resolution of id and number is left to AppUnitService; a blank resolved id skips the
        // load entirely.
        String appId = unitService.resolveBizAppId(bizAppId, bizAppNumber);
        return StringUtils.isBlank(appId) ? null : BusinessDataServiceHelper.loadSingle(appId, BOS_DEVPORTAL_BIZAPP, selectFields);
    }

    /**
     * 应用定位失败原因：ID与编码均为空时为 PARAM_INVALID，未找到为 APP_NOT_FOUND；找到时返回null。
     */
    private AppResult locateFailure(String bizAppId, String bizAppNumber, DynamicObject app) {
        // The blank-keys case is checked first, so it is reported instead of APP_NOT_FOUND even
        // though loadApp also returns null then.
        if (StringUtils.isBlank(bizAppId) && StringUtils.isBlank(bizAppNumber)) {
            return AppResult.fail("PARAM_INVALID", ResManager.loadKDString("应用ID和应用编码不能同时为空。", "AppService_16", BOS_DESIGNER_AI));
        }
        if (app == null) {
            return AppResult.fail("APP_NOT_FOUND", ResManager.loadKDString("应用不存在。", "AppService_17", BOS_DESIGNER_AI));
        }
        return null;
    }

    /**
     * 解析业务云ID：优先用ID（须存在），否则按编码查询；未找到返回null。
     */
    private String resolveBizCloudId(String bizCloudId, String bizCloudNumber) {
        // A given id decides alone: an unknown id with a valid number still returns null, because
        // the number is only used when the id is blank.
        QFilter filter = StringUtils.isNotBlank(bizCloudId) ? new QFilter("id", "=", bizCloudId)
                : new QFilter("number", "=", bizCloudNumber);
        DynamicObject cloud = BusinessDataServiceHelper.loadSingle(BOS_DEVPORTAL_BIZCLOUD, "id", new QFilter[]{filter});
        return cloud == null ? null : cloud.getString("id");
    }

    /**
     * 打开方式：0 为首页表单（按编码查找表单），1 为外部链接。返回错误消息，null表示通过。
     */
    private String applyOpenType(DynamicObject app, String openType, String homeURL, String mainFormNumber) {
        // Fields are set before validation; every caller returns without saving on error, so such
        // changes are discarded.
        app.set("opentype", openType);
        if (homeURL != null) {
            app.set("homeurl", homeURL);
        }
        // The link check reads the object after the optional update, so a stored link satisfies it
        // when homeURL is null.
        if ("1".equals(openType) && StringUtils.isBlank(app.getString("homeurl"))) {
            return ResManager.loadKDString("打开方式为外部链接时，链接地址不能为空。", "AppService_18", BOS_DESIGNER_AI);
        }
        // The form is looked up by number only for open type 0; under other open types
        // mainFormNumber is ignored and mainformid is left as it was.
        if ("0".equals(openType) && StringUtils.isNotBlank(mainFormNumber)) {
            DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "id",
                    new QFilter[]{new QFilter("number", "=", mainFormNumber)});
            if (form == null) {
                return String.format(ResManager.loadKDString("首页表单不存在: %1$s。", "AppService_19", BOS_DESIGNER_AI), mainFormNumber);
            }
            app.set("mainformid", form.getString("id"));
        }
        return null;
    }

    /**
     * 分库须为可用分库实例之一。返回错误消息，null表示通过。
     */
    private String applyDbRoute(DynamicObject app, String dbroute) {
        // Blank means no change: the route field is neither checked nor cleared.
        if (StringUtils.isBlank(dbroute)) {
            return null;
        }
        JSONArray instances = DevportalUtil.getDbInstanceList();
        // Matching is by each instance's number field, the same key listDbInstances returns; the
        // route is stored only on a match.
        for (int i = 0; i < instances.size(); i++) {
            if (dbroute.equals(instances.getJSONObject(i).getString("number"))) {
                app.set("dbroute", dbroute);
                return null;
            }
        }
        return String.format(ResManager.loadKDString("分库不存在: %1$s。", "AppService_20", BOS_DESIGNER_AI), dbroute);
    }

    /**
     * 编码校验：字母、数字或下划线，不能以下划线开头或结尾，最长20字符。返回错误消息，null表示通过。
     */
    private String validateAppNumber(String number) {
        // The pattern needs at least one character, so an empty number fails here; checks run in
        // order, e.g. a-b fails the character rule, _app the underscore rule and a valid
        // 21-character number the length rule.
        if (!NUMBER_PATTERN.matcher(number).matches()) {
            return ResManager.loadKDString("编码必须由字母、数字或下划线组成。", "AppService_21", BOS_DESIGNER_AI);
        }
        if (number.startsWith("_") || number.endsWith("_")) {
            return ResManager.loadKDString("编码不能以下划线开头或结尾。", "AppService_22", BOS_DESIGNER_AI);
        }
        if (number.length() > 20) {
            return ResManager.loadKDString("编码长度不能超过20个字符。", "AppService_23", BOS_DESIGNER_AI);
        }
        return null;
    }

    /**
     * Null means keep the stored value; any non-null value, empty included, is written.
     */
    private static void setIfPresent(DynamicObject app, String property, String value) {
        if (value != null) {
            app.set(property, value);
        }
    }

    /**
     * Looks up the name column of the given entity by id; blank ids skip the query and unknown ids
     * give null.
     */
    private static String nameOf(String entity, String id) {
        if (StringUtils.isBlank(id)) {
            return null;
        }
        DynamicObject row = QueryServiceHelper.queryOne(entity, "name", new QFilter[]{new QFilter("id", "=", id)});
        return row == null ? null : row.getString("name");
    }

    /**
     * A new formatter is built on each call, so no formatter instance is shared between threads;
     * null or non-Date input gives null.
     */
    private static String timeText(Object time) {
        return time instanceof java.util.Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) time) : null;
    }

    /**
     * Reads every app's sequence in descending order and takes the first; with no apps it gives 0,
     * so the first app gets sequence 1.
     */
    private int getMaxAppSeq() {
        DynamicObjectCollection rows = QueryServiceHelper.query(BOS_DEVPORTAL_BIZAPP, "sequence", null, "sequence desc");
        return rows.isEmpty() ? 0 : rows.get(0).getInt("sequence");
    }

    /**
     * 保存新应用：排在最后，记录创建与修改时间，保存后清除缓存、记录日志，返回实际执行的动作。
     */
    private AppResult saveNewApp(DynamicObject app, MultiLangEnumBridge opDesc, String actionTaken) {
        // New apps go after the highest sequence, capped at MAX_SEQ, e.g. a highest of 12 gives
        // 13, while a highest of 30000 gives 30000 again, so apps at the cap share one sequence.
        app.set("sequence", Math.min(getMaxAppSeq() + 1, MAX_SEQ));
        Timestamp now = new Timestamp(System.currentTimeMillis());
        // Create and modify times share one timestamp, so a new app starts with both equal.
        app.set("createtime", now);
        app.set("modifytime", now);
        SaveServiceHelper.save(new DynamicObject[]{app});
        // New apps and extensions are both logged under the save key, told apart by their
        // description.
        afterWrite("save", opDesc);
        AppResult result = AppResult.success(app.getString("id"), app.getString("number"));
        result.setActionTaken(actionTaken);
        return result;
    }

    /**
     * 写入成功后清除缓存并记录操作日志。
     */
    private void afterWrite(String opKey, MultiLangEnumBridge opDesc) {
        // Clears the current user's cached cloud permissions and then all portal app caches, and
        // only then writes the log entry.
        DevportalCache.clearPermissionCloudUser(RequestContext.get().getCurrUserId());
        MetadataDao.cleanAllPortalAppCache();
        AppUtils.addOpLog(BOS_DEVPORTAL_BIZAPP, opKey, BOS_DEVPORTAL_BIZAPP, "1",
                new MultiLangEnumBridge("保存", "AppService_24", BOS_DESIGNER_AI), opDesc);
    }

    private static String errorText(Exception e) {
        // Falls back to the class's simple name when the message is blank, e.g. a
        // NullPointerException with no message gives NullPointerException.
        return StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.getClass().getSimpleName();
    }
}

/*
 * Exposes two read-only endpoints under /ai-meta: a page search over form metadata and an export
 * of one form's deployment files. The search queries forms, unit-to-form relations and apps, joins
 * them into rows, and filters each row by cloud, app, user permission and developer ISV. It builds
 * one JSON object per surviving page and fills blank names from a second load afterwards. The
 * export validates the form number, resolves form id, app id and app metadata in that order, then
 * Base64-encodes the matching deployment files. Both return their payload as a JSON string inside
 * CustomApiResult and turn failures into error codes instead of throwing.
 */
package kd.bos.designer.ai.webapi;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.Serializable;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.openapi.common.custom.annotation.ApiController;
import kd.bos.openapi.common.custom.annotation.ApiGetMapping;
import kd.bos.openapi.common.custom.annotation.ApiMapping;
import kd.bos.openapi.common.custom.annotation.ApiParam;
import kd.bos.openapi.common.custom.annotation.ApiResponseBody;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;
import kd.bos.servicehelper.portal.InitailVersionServiceHelper;

/**
 * AI 元数据 OpenAPI：开发门户页面列表搜索、元数据导出等。
 * 参数校验、Base64 与注解说明见各方法 Javadoc。
 */
@ApiController(value = "devportal", desc = "开发门户 OpenAPI")
@ApiMapping("/ai-meta")
public class DevportalApiService implements Serializable {

    private static final long serialVersionUID = 1L;

    /** 服务端日志，异常与排错信息写入此处 */
    private static final Log log = LogFactory.getLog(DevportalApiService.class);

    /** 编码字段名 */
    private static final String KEY_NUMBER = "number";

    /** 按名称升序排序语句 */
    private static final String NAME_ASC = "name asc";

    /** 开发门户应用实体编码 */
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";

    /** 应用所属云字段名 */
    private static final String BIZCLOUD = "bizcloud";

    /**
     * Form column holding an entity id; when it equals the row's own id, the page keeps its real
     * model type in the search result.
     */
    private static final String BASEDATAFIELD = "basedatafield";

    /**
     * Column and output key for the page's model type; it is also the filter column that drops
     * print pages when the initial version is 7.
     */
    private static final String MODELTYPE = "modeltype";

    /**
     * Relation column with the owning app id; rows without it are removed after the joins.
     */
    private static final String BIZAPP = "bizapp";

    /**
     * Relation column with the owning unit id; rows without it are removed after the joins, just
     * like rows without an app.
     */
    private static final String BIZUNIT = "bizunit";

    /**
     * Output keys of each search result object, holding the ids of the page's app, unit and cloud.
     */
    private static final String BIZAPPID = "bizappid";

    private static final String BIZUNITID = "bizunitid";

    private static final String BIZCLOUDID = "bizcloudid";
    /** 表单编码最大长度（入参校验） */
    private static final int FORM_NUMBER_MAX_LEN = 256;

    /**
     * 开发门户页面列表搜索（根据关键字匹配名称、编码或id）
     *
     * @param keyword 搜索关键字
     * @return 页面搜索命中列表 JSON 数组
     */
    @ApiGetMapping(value = "/searchPageData", desc = "开发门户 searchPageData（页面列表搜索）")
    public CustomApiResult<@ApiResponseBody("页面搜索命中列表 JSON 数组") String> searchPageData(
            @ApiParam(value = "搜索关键字", required = false) String keyword) {
        // A null keyword becomes empty, so the pattern is "%%" and every name or number matches;
        // for example " abc " trims to "abc" and becomes "%abc%".
        String kw = keyword == null ? "" : StringUtils.trim(keyword);
        String condition = "%".concat(kw).concat("%");
        try {
            String APPTYPE = "apptype";
            String BIZUNITNAME = "bizunitname";
            String APPISV = "isowner";
            String PAGEDEVEOPTYPE = "devtype";
            String ISMOBBILE = "ismobile";
            String BIZPAGEID = "bizpageid";
            JSONArray objarray = new JSONArray();
            // App ids the current user may work on; consulted only when permission checking is
            // enabled.
            Set<?> apps = DevVerifyServiceHelper.getPermissionAppByUser(RequestContext.get().getCurrUserId());
            boolean isSevenVersion = InitailVersionServiceHelper.isInitailVersion(7);
            boolean permission = DevportalUtil.isVerifyPermission();
            // Per-request map of app metadata keyed by app id, so that pages of the same app reuse
            // one loaded object.
            HashMap<String, AppMetadata> appMetadataMap = new HashMap<>();
            // ISV of the current developer, compared with each app's ISV while rows are filtered.
            String currentIsv = AppUtils.getDeveloperInfo();
            QFilter qName = new QFilter("name", "like", condition);
            QFilter qNumber = new QFilter("number", "like", condition);
            QFilter qFilter = qName.or(qNumber);
            // The pattern always carries two percent signs, so ids are also matched only when the
            // trimmed keyword has at least eight characters; an eight-character keyword gives a
            // ten-character pattern.
            if (condition != null && condition.length() >= 10) {
                QFilter qId = new QFilter("id", "like", condition);
                qFilter = qName.or(qNumber).or(qId);
            }
            if (isSevenVersion) {
                // 初始版本为 7 时，按模型类型（modeltype）过滤掉打印模板页面
                QFilter versionFilter = new QFilter(MODELTYPE, "!=", "PrintModel");
                qFilter = qFilter.and(versionFilter);
            }
            // Pages with a blank name, keyed by form id, whose names are filled after the loop;
            // the same JSONObject instances sit in objarray, so later puts show up in the result.
            HashMap<String, JSONObject> emptyNameDatas = new HashMap<>(10);
            QFilter[] qFilters = { qFilter };

            String selectFields = "id,number,name,modeltype,type,basedatafield";
            String unitrelForselectFields = "bizapp,bizunit,form";
            String BizAppselectFields = "id,name appname,bizcloud";

            // The three data sets are closed by try-with-resources in reverse order once the
            // joined set has been read.
            try (DataSet resultDataSetnumber = QueryServiceHelper.queryDataSet("bos_formmeta", "bos_formmeta",
                    selectFields, qFilters, "name asc")) {

                try (DataSet resultDataSetunitrelForm = QueryServiceHelper.queryDataSet("bos_devportal_unitrelform",
                        "bos_devportal_unitrelform", unitrelForselectFields, null, "form asc")) {

                    try (DataSet resultDataSetBizApp = QueryServiceHelper.queryDataSet(BOS_DEVPORTAL_BIZAPP,
                            BOS_DEVPORTAL_BIZAPP, BizAppselectFields, null, "name asc")) {

                        // Left join forms to their unit relations on id = form, then to apps on
                        // bizapp = id; the final filter keeps only pages attached to both an app
                        // and a unit, so unattached forms never appear.
                        try (DataSet dataSetpage = resultDataSetnumber.join(resultDataSetunitrelForm, JoinType.LEFT)
                                .on("id", "form").select(new String[] { "id", "number", "name", MODELTYPE, "type", BASEDATAFIELD }, new String[] { BIZAPP, BIZUNIT })
                                .finish().join(resultDataSetBizApp, JoinType.LEFT).on(BIZAPP, "id").select(
                                        new String[] { "id", "number", "name", MODELTYPE, "type", BASEDATAFIELD, BIZAPP, BIZUNIT },
                                        new String[] { "appname", BIZCLOUD })
                                .finish().filter("bizapp<>null and bizunit<>null")) {

                            Iterator<?> iter = dataSetpage.iterator();
                            while (iter.hasNext()) {
                                // Each row runs in its own try, so an exception on one row is
                                // logged and skips only that row without ending the search.
                                try {
                                    Row row = (Row) iter.next();
                                    // Rows carrying this cloud id, or the app id checked just
                                    // after, are left out of the results.
                                    if ("2HGKCE94QELW".equalsIgnoreCase(row.getString(BIZCLOUD))) {
                                        continue;
                                    }
                                    String bizAppId = row.getString(BIZAPP);
                                    if ("2HGKTA7HH43C".equalsIgnoreCase(bizAppId)) {
                                        continue;
                                    }
                                    String modelType = row.getString(MODELTYPE);
                                    String bizUnitId = row.getString(BIZUNIT);
                                    String entityId = row.getString(BASEDATAFIELD);
                                    JSONObject pageObject = new JSONObject();
                                    pageObject.put(BIZPAGEID, row.getString("id"));
                                    pageObject.put(KEY_NUMBER, row.getString(KEY_NUMBER));
                                    if (StringUtils.isBlank(row.getString("name"))) {
                                        emptyNameDatas.put(row.getString("id"), pageObject);
                                    } else {
                                        pageObject.put("name", row.getString("name"));
                                    }
                                    // The model type is reported unchanged for a page that is its
                                    // own entity (id equals basedatafield) or for print, mobile
                                    // bill and query list models; every other page is reported as
                                    // PCLayout.
                                    if (row.getString("id").equals(entityId) || "PrintModel".equals(modelType)
                                            || "MobileBillFormModel".equals(modelType)
                                            || "QueryListModel".equals(modelType)) {
                                        pageObject.put(MODELTYPE, modelType);
                                    } else {
                                        pageObject.put(MODELTYPE, "PCLayout");
                                    }
                                    pageObject.put(BIZAPPID, bizAppId);
                                    // The permission check comes after part of the object is
                                    // built, but a skipped object is never added to objarray.
                                    if (permission && !apps.contains(bizAppId)) {
                                        // 开启权限校验时，跳过当前用户无权限的应用
                                        continue;
                                    }
                                    pageObject.put(BIZUNITID, bizUnitId);
                                    pageObject.put("bizappname", row.getString("appname"));
                                    pageObject.put(BIZCLOUDID, row.getString(BIZCLOUD));

                                    // The map is checked before loading, and the loaded value,
                                    // even null, is stored under the app id.
                                    AppMetadata appMeta = appMetadataMap.get(bizAppId);
                                    if (appMeta == null) {
                                        appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
                                        appMetadataMap.put(bizAppId, appMeta);
                                    }
                                    // Pages whose app metadata cannot be loaded are dropped.
                                    if (appMeta == null) {
                                        continue;
                                    }
                                    List<AppFunctionPacketElement> functionPackets = appMeta.getAppFunctionPackets();
                                    String appIsv = AppMetaServiceHelper.getIsvByApp(appMeta);
                                    // A page passes when its app ISV is blank, the current ISV is
                                    // blank, or both are equal; isowner is then 1 only when the
                                    // two are equal.
                                    if (StringUtils.isNotBlank(appIsv) && StringUtils.isNotBlank(currentIsv)
                                            && !appIsv.equals(currentIsv)) { // isv 不相同的直接跳过
                                        continue;
                                    }
                                    pageObject.put(APPTYPE, appMeta.getDevType());
                                    pageObject.put(APPISV, currentIsv.equals(appIsv) ? 1 : 0);
                                    // ismobile is 1 for model types that start with Mob, such as
                                    // MobileBillFormModel, and 0 otherwise.
                                    pageObject.put(ISMOBBILE, modelType.startsWith("Mob") ? 1 : 0);

                                    // Unit name and page type are set only when the app has a
                                    // function packet whose id equals the row's unit id; otherwise
                                    // those keys are absent.
                                    for (AppFunctionPacketElement functionPacket : functionPackets) {
                                        if (functionPacket.getId().equals(bizUnitId)) {
                                            pageObject.put(BIZUNITNAME, functionPacket.getName().getLocaleValue());
                                            String pageType = row.getString("type");
                                            pageObject.put(PAGEDEVEOPTYPE, pageType);
                                            break;
                                        }
                                    }
                                    objarray.add(pageObject);
                                } catch (Exception rowEx) {
                                    log.error(rowEx);
                                }
                            }
                        }
                    }
                }
            }

            // A single load by id covers all blank-named pages; a name that is still null after it
            // becomes an empty string.
            if (!emptyNameDatas.isEmpty()) {
                DynamicObject[] objs = BusinessDataServiceHelper.load("bos_formmeta", "id,name",
                        new QFilter[] { new QFilter("id", "in", new ArrayList<>(emptyNameDatas.keySet())) });
                for (DynamicObject obj : objs) {
                    String pk = obj.getString("id");
                    String name = obj.getString("name");
                    JSONObject jsonObject = emptyNameDatas.get(pk);
                    if (jsonObject != null) {
                        jsonObject.put("name", name == null ? "" : name);
                    }
                }
            }
            return CustomApiResult.success(objarray.toJSONString());
        } catch (Exception ex) {
            // Reports the wrapped cause's message when there is one, falls back to its class name
            // when the message is null, and always uses code 500.
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            String msg = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
            return CustomApiResult.fail("500", msg);
        }
    }

    /**
     * 通过 {@link MetadataDao#getFormDeployFile(String)} 取表单的部署文件，仅返回其中的 .dym 与 zh_CN.dymx。
     * <p>
     * 导出路径<strong>声明</strong>格式：
     * {@code datamodel/{版本号}/main/{应用编码}/metadata}，
     * 其中「版本号」为 {@link AppMetadata#getAppElement()} 的版本原始字符串。
     * 此处<strong>不</strong>实际落盘；客户端可将 {@code files[].contentBase64} 解码后自行写入。
     * </p>
     *
     * @param formNumber 表单编码（`bos_formmeta` 的 number）
     * @param appId 应用 id（预留，暂不使用）
     * @return JSON：formNumber、path（声明的包内目录）、files[{name, contentBase64}]
     */
    @ApiGetMapping(value = "/getMetadataExportFiles", desc = "按表单标识返回 path、files[name、contentBase64]（MetadataDao.getFormDeployFile）")
    public CustomApiResult<@ApiResponseBody("JSON：formNumber、path、files[{name,contentBase64}]") String> getMetadataExportFiles(
            @ApiParam(value = "表单编码（表单 number）", required = true) String formNumber,
            @ApiParam("应用 id（暂未使用，预留）") String appId) {
        try {
            // Invalid input throws IllegalArgumentException, which is caught below and returned as
            // code 400 with its message.
            String form = validateFormNumber(formNumber);
            // 根据表单编码查询表单 id，表单不存在时直接返回 404
            String formId = MetadataDao.getIdByNumber(form, MetaCategory.Form);
            if (StringUtils.isBlank(formId)) {
                return CustomApiResult.fail("404",
                        String.format(ResManager.loadKDString("表单不存在：%1$s。", "DevportalApiService_0",
                                "bos-designer-ai"), form));
            }
            // 根据表单 id 关联查询应用 id
            String bizAppId = MetadataDao.getAppIdByFormId(formId);
            if (StringUtils.isBlank(bizAppId)) {
                return CustomApiResult.fail("404",
                        String.format(ResManager.loadKDString("表单未关联应用：%1$s。", "DevportalApiService_1",
                                "bos-designer-ai"), form));
            }
            // 按应用 id 加载应用元数据（取缓存）
            AppMetadata appMeta = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            if (appMeta == null) {
                return CustomApiResult.fail("404",
                        String.format(ResManager.loadKDString("应用元数据未找到，bizAppId=%1$s。", "DevportalApiService_2",
                                "bos-designer-ai"), bizAppId));
            }
            // 应用编码，用于构造导出文件放置的建议路径
            String bizAppNumber = appMeta.getNumber();
            // 应用版本，保留应用对象提供的原始字符串
            String appVersion = appMeta.getAppElement().getVersion();
            // 导出文件放置的建议路径，格式：datamodel/{版本号}/main/{应用编码}/metadata（仅声明，不落盘）
            String pathDeclared = "datamodel/" + appVersion + "/main/" + bizAppNumber + "/metadata";

            List<DeployFile> deployFiles = MetadataDao.getFormDeployFile(formId);
            // A null or empty deployment list is reported as 503, not 404, because the form and
            // its app were already found.
            if (deployFiles == null || deployFiles.isEmpty()) {
                return CustomApiResult.fail("503",
                        String.format(ResManager.loadKDString(
                                "MetadataDao.getFormDeployFile 未返回可用内容，formId=%1$s。", "DevportalApiService_3",
                                "bos-designer-ai"), formId));
            }
            JSONArray files = new JSONArray();
            // 遍历获取到的所有部署文件，仅筛选出 .dym 和 zh_CN.dymx 文件
            for (DeployFile df : deployFiles) {
                String fileName = df.getFileName();
                String content = df.getFileContent();
                if (StringUtils.isBlank(fileName) || StringUtils.isBlank(content)) {
                    continue;
                }
                // The suffix test keeps x.dym and x.zh_CN.dymx but drops x.en_US.dymx and every
                // other file.
                if (!(fileName.endsWith(".dym") || fileName.endsWith("zh_CN.dymx"))) {
                    continue;
                }
                addFileEntry(files, fileName, content);
            }
            // Every file may be skipped for a blank name, blank content or wrong suffix; that case
            // is also reported as 503.
            if (files.isEmpty()) {
                return CustomApiResult.fail("503", ResManager.loadKDString(
                        "DeployFile 列表中无 .dym / zh_CN.dymx 文件。", "DevportalApiService_4", "bos-designer-ai"));
            }
            JSONObject out = new JSONObject();
            out.put("formNumber", form);
            out.put("path", pathDeclared);
            out.put("files", files);
            return CustomApiResult.success(out.toJSONString());
        } catch (IllegalArgumentException iae) {
            return CustomApiResult.fail("400", iae.getMessage());
        } catch (Exception ex) {
            // Uses the same message fallback as the search, but here the full exception is also
            // logged.
            Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
            String msg = cause.getMessage() != null ? cause.getMessage() : cause.getClass().getName();
            log.error("getMetadataExportFiles failed", ex);
            return CustomApiResult.fail("500", msg);
        }
    }

    /**
     * 为指定文件追加一条“文件名 + 内容的Base64编码”记录到目标数组
     * 仅追加非空内容，Base64编码前按UTF-8取字节
     *
     * @param files    目标数组，存储多个文件信息
     * @param fileName 文件名（含后缀名）
     * @param payload  文件内容（原始文本）
     */
    private static void addFileEntry(JSONArray files, String fileName, String payload) {
        // A blank payload adds no entry and leaves the array unchanged.
        if (StringUtils.isBlank(payload)) {
            return;
        }
        JSONObject one = new JSONObject();
        one.put("name", fileName);
        // Encodes the UTF-8 bytes with the standard Base64 alphabet and padding; for example, the
        // text ab becomes YWI=.
        one.put("contentBase64", Base64.getEncoder().encodeToString(payload.getBytes(StandardCharsets.UTF_8)));
        files.add(one);
    }

    /**
     * Trims and URL-decodes the raw form number, throwing IllegalArgumentException when it is
     * null, cannot be decoded, is blank after decoding, is longer than 256 characters, or holds a
     * slash, a backslash or two dots; otherwise it returns the decoded value.
     */
    private static String validateFormNumber(String raw) {
        if (raw == null) {
            throw new IllegalArgumentException("formNumber is required");
        }
        String decoded;
        try {
            // Decoding happens before the later checks, so encoded separators are caught too:
            // a%2Fb decodes to a/b and is rejected, and a plus sign decodes to a space.
            decoded = URLDecoder.decode(StringUtils.trim(raw), StandardCharsets.UTF_8.name());
        } catch (Exception e) {
            // A malformed escape such as %zz makes decode throw; it is rethrown with a fixed
            // message.
            throw new IllegalArgumentException("formNumber URL decode failed");
        }
        if (StringUtils.isBlank(decoded)) {
            throw new IllegalArgumentException("formNumber is empty");
        }
        // Length is measured after decoding, so the encoded value sent by the client may be longer
        // than 256 characters.
        if (decoded.length() > FORM_NUMBER_MAX_LEN) {
            throw new IllegalArgumentException("formNumber exceeds max length " + FORM_NUMBER_MAX_LEN);
        }
        if (decoded.indexOf('/') >= 0 || decoded.indexOf('\\') >= 0) {
            throw new IllegalArgumentException("formNumber must not contain path separators");
        }
        if (decoded.contains("..")) {
            throw new IllegalArgumentException("formNumber must not contain '..'");
        }
        return decoded;
    }
}

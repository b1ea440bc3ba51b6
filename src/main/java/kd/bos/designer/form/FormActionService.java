/*
 * Runs the form designer's actions on one form: which actions are available, export to a zip and
 * import from one, the view hierarchy, the extend pre-check and extend, inherit, enable/disable,
 * copy, the groups a form can move to and the move, and a new layout on the form's entity. Every
 * method returns a result and never throws: it checks its input and gates first and returns the
 * first failure, and any exception is logged and turned into the method's failure code. New forms
 * are built by DesignerData from the form they come from, saved through it, and placed in the
 * target function group by a bos_devportal_unitrelform row.
 */
package kd.bos.designer.form;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.dao.DesignerData;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalPermissionUtils;
import kd.bos.devportal.util.DevportalUtil;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileBillFormAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 表单操作服务
 *
 */
public class FormActionService {

    private static final Log LOG = LogFactory.getLog(FormActionService.class);

    /**
     * Resource project passed to every ResManager.loadKDString call, so each user message is
     * looked up under it with its own key.
     */
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";
    private static final String BOS_FORMMETA = "bos_formmeta";
    private static final String BOS_DEVPORTAL_BIZAPP = "bos_devportal_bizapp";
    private static final String BOS_DEVPORTAL_UNITRELFORM = "bos_devportal_unitrelform";
    /**
     * Columns loadForm and viewForm's queries read from bos_formmeta: isOwn, isLayout,
     * notExtendable, viewNode and the export and extend steps read their values from these fields.
     */
    private static final String FORM_FIELDS = "id,number,name,modeltype,type,masterid,parentid,inheritpath,bizapp,isv,entity,enabled";
    /**
     * Permission item that gate passes to the developer portal view check; every write that goes
     * through gate needs it.
     */
    private static final String DEVPORTAL_PERM_ITEM = "47150e89000000ac";

    /** 扩展表单与扩展应用的开发类型 */
    private static final String DEV_TYPE_EXTEND = "2";

    /** 编码格式：字母、数字或下划线 */
    private static final Pattern NUMBER_PATTERN = Pattern.compile("[a-zA-Z0-9_]+");
    /**
     * Checked in newForm against the number after autoIsvNumber has adjusted it, so whatever that
     * call adds counts toward the 36 characters.
     */
    private static final int MAX_NUMBER_LENGTH = 36;
    private static final int MAX_LAYOUT_NUMBER_LENGTH = 25;

    /** 导入、导出文件的保留时间（秒） */
    private static final int TEMP_FILE_TIMEOUT = 3600;

    /**
     * 查询表单可用的操作
     */
    public FormActionAvailableResult getAvailableActions(FormActionAvailableParam param) {
        // Answers seven actions even when most are refused: each entry is either available or
        // unavailable with a reason, so callers read the reason instead of a failure. Only a
        // missing form or app, or an exception, fails the whole call.
        try {
            DynamicObject form = loadForm(param.getFormId());
            if (form == null) {
                return FormActionAvailableResult.fail("FORM_NOT_FOUND", formNotFound(param.getFormId()));
            }
            // The app is only looked up here; unlike gate, no permission or ownership check is
            // made before answering.
            if (loadApp(param.getBizAppId()) == null) {
                return FormActionAvailableResult.fail("APP_NOT_FOUND", appNotFound(param.getBizAppId()));
            }
            boolean own = isOwn(form);
            boolean extension = DEV_TYPE_EXTEND.equals(form.getString("type"));
            boolean layout = isLayout(form);
            // Null when the environment check passes; otherwise its text becomes the reason on
            // every action below built through availableUnless.
            String envError = MetadataUtil.checkEnv();
            // A LinkedHashMap keeps insertion order, so the answer lists the actions in the order
            // they are put here.
            Map<String, ActionAvailability> actions = new LinkedHashMap<>();
            actions.put("view", ActionAvailability.available());
            // Own forms, extension forms and layout pages cannot be extended; for example an own
            // base form gets the refusal here while inherit and copy stay open.
            actions.put("extend", own || extension || layout
                    ? ActionAvailability.unavailable(ResManager.loadKDString("只能扩展其他开发商的非扩展表单。", "FormActionService_1", BOS_DESIGNER_AI))
                    : availableUnless(envError));
            // One reason shared by inherit and copy, null for a base form.
            String notBase = extension || layout
                    ? ResManager.loadKDString("扩展表单和布局页面不能作为来源。", "FormActionService_2", BOS_DESIGNER_AI) : null;
            actions.put("inherit", notBase != null ? ActionAvailability.unavailable(notBase) : availableUnless(envError));
            // Shared by enableDisable and export; export ignores the environment check, so it
            // stays available for own forms when envError is set.
            String notOwn = own ? null : formNotOwn();
            actions.put("enableDisable", notOwn != null ? ActionAvailability.unavailable(notOwn) : availableUnless(envError));
            actions.put("copy", notBase != null ? ActionAvailability.unavailable(notBase) : availableUnless(envError));
            actions.put("export", notOwn != null ? ActionAvailability.unavailable(notOwn) : ActionAvailability.available());
            // Import depends on the target app belonging to the current developer, not on the
            // form.
            actions.put("import", AppUtils.checkResourceBelongsToCurDeveloper(param.getBizAppId()) ? availableUnless(envError)
                    : ActionAvailability.unavailable(ResManager.loadKDString("应用不属于当前开发商。", "FormActionService_4", BOS_DESIGNER_AI)));
            return FormActionAvailableResult.success(actions);
        } catch (Exception e) {
            LOG.error("Failed to get available actions", e);
            return FormActionAvailableResult.fail("QUERY_FAIL", errorText(e));
        }
    }

    /**
     * 导出表单：表单（及可选的布局页面）的元数据文件打包为 zip，存入临时文件服务。
     */
    public FormExportResult exportForm(FormExportParam param) {
        try {
            DynamicObject form = loadForm(param.getFormId());
            if (form == null) {
                return FormExportResult.fail("FORM_NOT_FOUND", formNotFound(param.getFormId()));
            }
            // Only the current developer's forms are exported; the check runs before any metadata
            // file is read.
            if (!isOwn(form)) {
                return FormExportResult.fail("NO_PERMISSION", formNotOwn());
            }
            String number = form.getString("number");
            // Copied into a new list so the layout pages' files can be appended without changing
            // the list MetadataDao returned.
            List<DeployFile> files = new ArrayList<>(MetadataDao.getFormDeployFile(param.getFormId()));
            // includeLayouts may be null, which means no layouts.
            if (Boolean.TRUE.equals(param.getIncludeLayouts())) {
                // Layout pages are the forms whose basedatafield is this form's entity, the form
                // itself excluded; viewForm finds them with the same filters.
                for (DynamicObject layout : BusinessDataServiceHelper.load(BOS_FORMMETA, "id", new QFilter[]{
                        new QFilter("basedatafield", "=", form.getString("entity")), new QFilter("id", "!=", param.getFormId())})) {
                    files.addAll(MetadataDao.getFormDeployFile(layout.getString("id")));
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Closing the stream in try-with-resources writes the archive's directory; reading
            // bytes before the block ends would give an incomplete zip.
            try (ZipOutputStream zip = new ZipOutputStream(bytes, StandardCharsets.UTF_8)) {
                for (DeployFile file : files) {
                    // Each file becomes one entry named by its file name; two files with the same
                    // name make ZipOutputStream throw, which ends in EXPORT_FAIL.
                    zip.putNextEntry(new ZipEntry(file.getFileName()));
                    zip.write(file.getFileContent().getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
            }
            String fileName = number + ".zip";
            // The archive is held in memory and stored in the temporary file cache for
            // TEMP_FILE_TIMEOUT seconds.
            String url = tempFiles().saveAsUrl(fileName, new ByteArrayInputStream(bytes.toByteArray()), TEMP_FILE_TIMEOUT);
            return FormExportResult.success(param.getFormId(), number, url, fileName);
        } catch (Exception e) {
            LOG.error("Failed to export form", e);
            return FormExportResult.fail("EXPORT_FAIL", errorText(e));
        }
    }

    /**
     * 导入表单：读取上传的 zip，保存其中的表单及布局页面的元数据并放入目标功能分组。编码已存在时更新该表单，
     * 已存在的表单须属于当前开发商。
     */
    public FormImportResult importForm(FormImportParam param) {
        try {
            // All gates run before the file is opened, so a refused import reads nothing.
            FormImportResult gate = gate(param.getBizAppId(), param.getBizUnitId(), FormImportResult::fail);
            if (gate != null) {
                return gate;
            }
            // A null stream means the file is no longer in the temporary cache, for example after
            // its timeout.
            InputStream in = tempFiles().getInputStream(param.getFileUrl());
            if (in == null) {
                return FormImportResult.fail("IMPORT_FAIL", ResManager.loadKDString("导入文件不存在或已过期。", "FormActionService_5", BOS_DESIGNER_AI));
            }
            // The form's files come first, then those of its layout pages.
            List<AbstractMetadata[]> pages = new ArrayList<>();
            try (ZipInputStream zip = new ZipInputStream(in, StandardCharsets.UTF_8)) {
                for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                    // Only .dym entries are read; any other entry is skipped. Each one is parsed
                    // into a metadata array whose first element must be the form.
                    if (entry.getName().endsWith(".dym")) {
                        // readAllBytes on a ZipInputStream stops at the end of the current entry,
                        // so each call yields exactly one file.
                        pages.add(MetadataDao.readDeployFile(new String(zip.readAllBytes(), StandardCharsets.UTF_8)));
                    }
                }
            } catch (Exception e) {
                LOG.warn("Cannot read import file: " + param.getFileUrl(), e);
                return FormImportResult.fail("IMPORT_FAIL", errorText(e));
            }
            // An archive with no .dym entry, or with any entry whose first element is not a form,
            // is refused as a whole.
            if (pages.isEmpty() || pages.stream().anyMatch(page -> !(page[0] instanceof FormMetadata))) {
                return FormImportResult.fail("IMPORT_FAIL", ResManager.loadKDString("导入文件中没有表单元数据。", "FormActionService_6", BOS_DESIGNER_AI));
            }
            // Every page is checked before the first save, so a number clash or a foreign form
            // anywhere in the archive stops the import with nothing written.
            for (AbstractMetadata[] page : pages) {
                FormMetadata pageForm = (FormMetadata) page[0];
                String existingId = MetadataUtil.getFormIdByNumber(pageForm.getKey());
                // A number held by the same id means the import updates that form; a number held
                // by a different id is a clash.
                if (existingId != null && !existingId.equals(pageForm.getId())) {
                    return FormImportResult.fail("IMPORT_FAIL", String.format(ResManager.loadKDString("编码 %1$s 已被其他表单使用。",
                            "FormActionService_7", BOS_DESIGNER_AI), pageForm.getKey()));
                }
                // Ownership matters only when the form already exists; a new number passes.
                DynamicObject existing = existingId == null ? null : loadForm(existingId);
                if (existing != null && !isOwn(existing)) {
                    return FormImportResult.fail("NO_PERMISSION", formNotOwn());
                }
            }
            FormMetadata form = (FormMetadata) pages.get(0)[0];
            for (int i = 0; i < pages.size(); i++) {
                FormMetadata pageForm = (FormMetadata) pages.get(i)[0];
                // A layout page lies on the form's entity, which is saved with the form.
                EntityMetadata entity = i == 0 ? (EntityMetadata) pages.get(i)[1] : null;
                // Each page is moved into the target app whatever app the file named; the entity
                // of the first page follows.
                pageForm.setBizappId(param.getBizAppId());
                if (entity != null) {
                    entity.setBizappId(param.getBizAppId());
                }
                // If a later page fails to save, pages saved and placed in earlier rounds stay as
                // they are.
                Map<String, Object> saved = MetadataUtil.saveAndLog(pageForm.getKey(), pageForm, entity);
                if (!Boolean.TRUE.equals(saved.get("success"))) {
                    return FormImportResult.fail("IMPORT_FAIL", String.valueOf(saved.get("message")));
                }
                // Each page, layouts included, is placed in the same target group.
                placeInUnit(pageForm.getId(), param.getBizAppId(), param.getBizUnitId());
            }
            FormImportResult result = FormImportResult.success(form.getId(), form.getKey(), param.getBizAppId(), param.getBizUnitId());
            // A failed rebuild does not undo the import: the result stays successful and carries
            // the error text in runtimeError.
            try {
                MetadataDao.rebuildRuntimeMetaById(form.getId());
            } catch (Exception e) {
                LOG.warn("Failed to rebuild runtime metadata of form " + form.getId(), e);
                result.setRuntimeError(errorText(e));
            }
            return result;
        } catch (Exception e) {
            LOG.error("Failed to import form", e);
            return FormImportResult.fail("IMPORT_FAIL", errorText(e));
        }
    }

    /**
     * 查询表单视图：表单本身、继承路径上的上级表单、扩展表单和布局页面。
     */
    public FormActionViewResult viewForm(FormActionViewParam param) {
        try {
            DynamicObject form = loadForm(param.getFormId());
            if (form == null) {
                return FormActionViewResult.fail("FORM_NOT_FOUND", formNotFound(param.getFormId()));
            }
            List<FormActionViewResult.ViewNode> nodes = new ArrayList<>();
            // Nodes come out in a fixed order: the form itself, then its parents, then its
            // extensions, then its layout pages.
            nodes.add(viewNode("self", form));
            String path = form.getString("inheritpath");
            if (StringUtils.isNotBlank(path)) {
                // Blank pieces, such as the empty one before a leading slash, and ids that load no
                // form are skipped; for example "/a/b" yields "", "a" and "b", and only a and b
                // are loaded.
                for (String parentId : path.split("/")) {
                    DynamicObject parent = StringUtils.isBlank(parentId) ? null : loadForm(parentId);
                    if (parent != null) {
                        nodes.add(viewNode("parent", parent));
                    }
                }
            }
            // Extensions share the form's masterid and have type "2"; the form itself is left out,
            // which matters when it is an extension.
            for (DynamicObject ext : BusinessDataServiceHelper.load(BOS_FORMMETA, FORM_FIELDS, new QFilter[]{
                    new QFilter("masterid", "=", form.getString("masterid")), new QFilter("type", "=", DEV_TYPE_EXTEND),
                    new QFilter("id", "!=", param.getFormId())})) {
                nodes.add(viewNode("extension", ext));
            }
            // A layout page has no layouts: the pages on its entity are its base form's.
            if (!isLayout(form)) {
                for (DynamicObject layout : BusinessDataServiceHelper.load(BOS_FORMMETA, FORM_FIELDS, new QFilter[]{
                        new QFilter("basedatafield", "=", form.getString("entity")), new QFilter("id", "!=", param.getFormId())})) {
                    nodes.add(viewNode("layout", layout));
                }
            }
            return FormActionViewResult.success(param.getFormId(), nodes);
        } catch (Exception e) {
            LOG.error("Failed to view form", e);
            return FormActionViewResult.fail("VIEW_FAIL", errorText(e));
        }
    }

    /**
     * 扩展预检：表单能否扩展，以及当前开发商可用于扩展的应用。
     */
    public ExtendFormPreCheckResult preCheckExtend(ExtendFormPreCheckParam param) {
        try {
            DynamicObject form = loadForm(param.getFormId());
            if (form == null) {
                return ExtendFormPreCheckResult.fail("FORM_NOT_FOUND", formNotFound(param.getFormId()));
            }
            // A refusal here is its own outcome, formNotExtendable, rather than a plain failure.
            String notExtendable = notExtendable(form);
            if (notExtendable != null) {
                return ExtendFormPreCheckResult.formNotExtendable("EXTEND_NOT_ALLOWED", notExtendable);
            }
            String sourceAppId = form.getString("bizapp");
            String unitId = unitOf(param.getFormId());
            // The group is looked up in the source app; unitName ends up null when the form has no
            // relation row, the group is missing or it has no name.
            AppFunctionPacketElement unit = StringUtils.isBlank(unitId) ? null
                    : AppMetaServiceHelper.getFunctionPacketById(unitId, sourceAppId, false);
            String unitName = unit != null && unit.getName() != null ? unit.getName().getLocaleValue() : null;
            DynamicObject app = loadApp(param.getBizAppId());
            // When the requested app already extends the source app it is answered at once; a
            // blank bizAppId loads no app and falls through to the search.
            if (app != null && isExtensionOf(app, sourceAppId)) {
                return ExtendFormPreCheckResult.appUsable(app.getString("id"), app.getString("name"), unitId, unitName);
            }
            List<ExtendFormPreCheckResult.ExtAppInfo> extApps = new ArrayList<>();
            // Otherwise the current developer's extension apps of the source app are listed, and
            // the first one loaded is offered as the default.
            for (DynamicObject ext : BusinessDataServiceHelper.load(BOS_DEVPORTAL_BIZAPP, "id,number,name,isv", new QFilter[]{
                    new QFilter("parentid", "=", sourceAppId), new QFilter("devtype", "=", DEV_TYPE_EXTEND),
                    new QFilter("isv", "=", MetadataUtil.getCurrentIsv())})) {
                extApps.add(new ExtendFormPreCheckResult.ExtAppInfo(ext.getString("id"), ext.getString("number"),
                        ext.getString("name"), ext.getString("isv")));
            }
            if (extApps.isEmpty()) {
                return ExtendFormPreCheckResult.needExtendApp(sourceAppId, unitId, unitName);
            }
            return ExtendFormPreCheckResult.hasAvailableExtApps(extApps, extApps.get(0).getAppId(), extApps.get(0).getAppName(),
                    unitId, unitName);
        } catch (Exception e) {
            LOG.error("Failed to pre-check extend", e);
            return ExtendFormPreCheckResult.fail("EXTEND_FAIL", errorText(e));
        }
    }

    /**
     * 扩展表单：在源表单所属应用的扩展应用中新建扩展表单。
     */
    public FormActionResult extendForm(FormActionExtendParam param) {
        try {
            DynamicObject form = loadForm(param.getFormId());
            if (form == null) {
                return FormActionResult.fail("FORM_NOT_FOUND", formNotFound(param.getFormId()));
            }
            // Checks run in this order: extendable form, gate, target app extends the source app,
            // no extension of this form in that app yet, free number; the first failure is
            // answered.
            String notExtendable = notExtendable(form);
            if (notExtendable != null) {
                return FormActionResult.fail("EXTEND_NOT_ALLOWED", notExtendable);
            }
            FormActionResult gate = gate(param.getBizAppId(), param.getBizUnitId(), FormActionResult::fail);
            if (gate != null) {
                return gate;
            }
            // Reloaded here because gate only confirmed the app exists; this check needs its
            // devtype and parentid.
            if (!isExtensionOf(loadApp(param.getBizAppId()), form.getString("bizapp"))) {
                return FormActionResult.fail("EXTEND_APP_REQUIRED",
                        ResManager.loadKDString("目标应用不是源表单所属应用的扩展应用，请先扩展应用。", "FormActionService_8", BOS_DESIGNER_AI));
            }
            // One extension per form per app: any form with the same masterid and type "2" in the
            // target app blocks another.
            if (QueryServiceHelper.exists(BOS_FORMMETA, new QFilter[]{new QFilter("masterid", "=", form.getString("masterid")),
                    new QFilter("type", "=", DEV_TYPE_EXTEND), new QFilter("bizapp", "=", param.getBizAppId())})) {
                return FormActionResult.fail("EXTEND_DUPLICATE",
                        ResManager.loadKDString("该表单在目标应用中已有扩展。", "FormActionService_9", BOS_DESIGNER_AI));
            }
            // The number is the source number plus "_ext" passed through autoIsvNumber; for
            // example sal_order becomes sal_order_ext before that call. It is only checked for
            // being in use, not against checkNumber's format or length rules.
            String number = DevportalUtil.autoIsvNumber(form.getString("number") + "_ext", MetadataUtil.getCurrentIsv());
            if (MetadataUtil.getFormIdByNumber(number) != null) {
                return FormActionResult.fail("EXTEND_DUPLICATE", numberUsed(number));
            }
            // Keeps the source name, uses dev type "2" and has the source form as parent.
            return createForm(form, param.getBizAppId(), param.getBizUnitId(), number, form.getString("name"), DEV_TYPE_EXTEND, false);
        } catch (Exception e) {
            LOG.error("Failed to extend form", e);
            return FormActionResult.fail("EXTEND_FAIL", errorText(e));
        }
    }

    /**
     * 继承表单：以模板或其他表单为父表单新建表单。
     */
    public FormActionResult inheritForm(FormActionInheritParam param) {
        // The parent form is the source; copy false makes the new form its child.
        return newForm(param.getParentFormId(), param.getBizAppId(), param.getBizUnitId(), param.getNumber(), param.getName(), false);
    }

    /**
     * 启用/禁用表单
     */
    public FormActionEnableDisableResult enableDisableForm(FormActionEnableDisableParam param) {
        try {
            DynamicObject form = loadForm(param.getFormId());
            if (form == null) {
                return FormActionEnableDisableResult.fail("FORM_NOT_FOUND", formNotFound(param.getFormId()));
            }
            // Environment is checked before ownership; this action does not go through gate, so no
            // platform permission or app check is made.
            String envError = MetadataUtil.checkEnv();
            if (envError != null) {
                return FormActionEnableDisableResult.fail("ENV_NOT_ALLOWED", envError);
            }
            if (!isOwn(form)) {
                return FormActionEnableDisableResult.fail("NO_PERMISSION", formNotOwn());
            }
            // A null flag counts as false, so a request without enabled disables the form.
            boolean enabled = Boolean.TRUE.equals(param.getEnabled());
            // Stored as the text "1" or "0"; the whole row loaded with FORM_FIELDS is saved back.
            form.set("enabled", enabled ? "1" : "0");
            SaveServiceHelper.save(new DynamicObject[]{form});
            return FormActionEnableDisableResult.success(param.getFormId(), enabled);
        } catch (Exception e) {
            LOG.error("Failed to enable or disable form", e);
            return FormActionEnableDisableResult.fail("ENABLE_DISABLE_FAIL", errorText(e));
        }
    }

    /**
     * 复制表单：新表单与源表单内容相同、继承关系相同，但与源表单无关联。
     */
    public FormActionResult copyForm(FormActionCopyParam param) {
        // Same path as inherit with copy true, so the new form takes the source's parent rather
        // than the source.
        return newForm(param.getFormId(), param.getBizAppId(), param.getBizUnitId(), param.getNumber(), param.getName(), true);
    }

    /**
     * 查询应用中可移入表单的功能分组（叶子分组）
     */
    public FormActionMoveableUnitsResult getMoveableUnits(FormActionMoveableUnitsParam param) {
        try {
            // Read through the cached app metadata; no gate runs here, so neither permission nor
            // environment is checked.
            AppMetadata app = AppMetaServiceHelper.loadAppMetadataFromCacheById(param.getBizAppId(), false);
            if (app == null) {
                return FormActionMoveableUnitsResult.fail("APP_NOT_FOUND", appNotFound(param.getBizAppId()));
            }
            List<FormActionMoveableUnitsResult.UnitItem> units = new ArrayList<>();
            for (AppFunctionPacketElement unit : app.getAppFunctionPackets()) {
                if (isLeaf(app, unit.getId())) {
                    units.add(new FormActionMoveableUnitsResult.UnitItem(unit.getId(), unit.getNumber(),
                            unit.getName() == null ? null : unit.getName().getLocaleValue(), unit.getParentId()));
                }
            }
            return FormActionMoveableUnitsResult.success(param.getBizAppId(), units);
        } catch (Exception e) {
            LOG.error("Failed to list moveable units", e);
            return FormActionMoveableUnitsResult.fail("QUERY_FAIL", errorText(e));
        }
    }

    /**
     * 移动表单到应用内的另一个功能分组
     */
    public FormActionMoveResult moveForm(FormActionMoveParam param) {
        try {
            DynamicObject form = loadForm(param.getFormId());
            if (form == null) {
                return FormActionMoveResult.fail("FORM_NOT_FOUND", formNotFound(param.getFormId()));
            }
            // The gate is run on the target group, so it must exist in this app.
            FormActionMoveResult gate = gate(param.getBizAppId(), param.getTargetBizUnitId(), FormActionMoveResult::fail);
            if (gate != null) {
                return gate;
            }
            // The relation row must tie the form to this very app; a form grouped in another app
            // cannot be moved here.
            DynamicObject rel = BusinessDataServiceHelper.loadSingle(BOS_DEVPORTAL_UNITRELFORM, "id,bizapp,bizunit",
                    new QFilter[]{new QFilter("form", "=", param.getFormId()), new QFilter("bizapp", "=", param.getBizAppId())});
            if (rel == null) {
                return FormActionMoveResult.fail("MOVE_NOT_ALLOWED",
                        ResManager.loadKDString("表单不在该应用的功能分组中。", "FormActionService_12", BOS_DESIGNER_AI));
            }
            String source = rel.getString("bizunit");
            AppMetadata app = AppMetaServiceHelper.loadAppMetadataById(param.getBizAppId(), false);
            // Refuses staying in place and non-leaf targets; for example with groups A and B under
            // A, moving into A fails because B names A as parent.
            if (param.getTargetBizUnitId().equals(source) || !isLeaf(app, param.getTargetBizUnitId())) {
                return FormActionMoveResult.fail("MOVE_NOT_ALLOWED",
                        ResManager.loadKDString("只能移动到其他叶子功能分组。", "FormActionService_13", BOS_DESIGNER_AI));
            }
            rel.set("bizunit", param.getTargetBizUnitId());
            SaveServiceHelper.save(new DynamicObject[]{rel});
            return FormActionMoveResult.success(param.getFormId(), form.getString("number"), source, param.getTargetBizUnitId());
        } catch (Exception e) {
            LOG.error("Failed to move form", e);
            return FormActionMoveResult.fail("MOVE_FAIL", errorText(e));
        }
    }

    /**
     * 新建布局页面：基于表单的实体新建一个 PC 或移动端页面，空白或继承表单的布局。
     */
    public FormActionResult layoutForm(FormActionLayoutParam param) {
        try {
            DynamicObject form = loadForm(param.getFormId());
            if (form == null) {
                return FormActionResult.fail("FORM_NOT_FOUND", formNotFound(param.getFormId()));
            }
            boolean mobile = "Mobile".equals(param.getDeviceType());
            // && binds tighter than ||, so this fails when the device is neither PC nor Mobile or
            // when the page type is neither Empty nor Inherit; the match is exact, so "pc" is
            // refused.
            if (!mobile && !"PC".equals(param.getDeviceType())
                    || !"Empty".equals(param.getPageType()) && !"Inherit".equals(param.getPageType())) {
                return FormActionResult.fail("PARAM_INVALID",
                        ResManager.loadKDString("设备类型只能为 PC 或 Mobile，页面类型只能为 Empty 或 Inherit。", "FormActionService_14", BOS_DESIGNER_AI));
            }
            if (DEV_TYPE_EXTEND.equals(form.getString("type")) || isLayout(form)) {
                return FormActionResult.fail("LAYOUT_NOT_ALLOWED",
                        ResManager.loadKDString("扩展表单和布局页面不能再新建布局。", "FormActionService_15", BOS_DESIGNER_AI));
            }
            String number = param.getNumber();
            // A null number throws here and ends in the LAYOUT_FAIL catch; for example order_mob
            // is refused.
            if (number.endsWith("_devportal") || number.endsWith("_mob")) {
                return FormActionResult.fail("PARAM_INVALID",
                        ResManager.loadKDString("编码不能以 _devportal 或 _mob 结尾。", "FormActionService_16", BOS_DESIGNER_AI));
            }
            // Checked as given with the 25 character limit; unlike newForm the number is not
            // passed through autoIsvNumber.
            FormActionResult numberError = checkNumber(number, MAX_LAYOUT_NUMBER_LENGTH);
            if (numberError != null) {
                return numberError;
            }
            // Parameter and number checks come before the gate, so a bad number is reported even
            // when the user lacks permission.
            FormActionResult gate = gate(param.getBizAppId(), param.getBizUnitId(), FormActionResult::fail);
            if (gate != null) {
                return gate;
            }
            // A mobile page is always blank.
            boolean inherit = !mobile && "Inherit".equals(param.getPageType());
            // The source supplies the entity for every page and the model type for a blank PC
            // page.
            FormMetadata source = MetadataUtil.readFormMetadata(param.getFormId());
            // Only the blank branch uses this id; an inherited page gets the id the designer gives
            // it.
            String layoutId = DBServiceHelper.genStringId();
            FormMetadata layout;
            if (inherit) {
                Map<String, Object> bizInfo = bizInfo(param.getFormId(), number, param.getName(), param.getBizAppId());
                // Built by the designer with this form as parentId; only the FORM part of the
                // built model is used.
                layout = (FormMetadata) new DesignerData().createBlankModel(bizInfo).get(DesignerData.FORM);
            } else {
                layout = new FormMetadata();
                // The root element carries the same id, key and name as the page itself.
                FormAp root = mobile ? new MobileBillFormAp() : new FormAp();
                root.setId(layoutId);
                root.setKey(number);
                root.setName(new LocaleString(param.getName()));
                layout.getItems().add(root);
                layout.setId(layoutId);
                layout.setKey(number);
                layout.setName(new LocaleString(param.getName()));
                // A mobile page always uses MobileBillFormModel; a PC page copies the source's
                // model type.
                layout.setModelType(mobile ? "MobileBillFormModel" : source.getModelType());
                layout.setBizappId(param.getBizAppId());
                layout.setIsv(MetadataUtil.getCurrentIsv());
                layout.setDevType("0");
            }
            // The page is laid out on the source form's entity.
            layout.setEntityId(source.getEntityId());
            // Saved without an entity argument, since the page reuses the source's entity.
            Map<String, Object> saved = MetadataUtil.saveAndLog(number, layout);
            if (!Boolean.TRUE.equals(saved.get("success"))) {
                return FormActionResult.fail("LAYOUT_FAIL", String.valueOf(saved.get("message")));
            }
            placeInUnit(layout.getId(), param.getBizAppId(), param.getBizUnitId());
            return FormActionResult.success(layout.getId(), number, param.getName(), param.getBizAppId(), param.getBizUnitId());
        } catch (Exception e) {
            LOG.error("Failed to lay out form", e);
            return FormActionResult.fail("LAYOUT_FAIL", errorText(e));
        }
    }

    // ==================== Private Helpers ====================

    /**
     * Inherit (copy false) or copy: checks the source (no extension or layout page), the target and
     * the new number, then creates the form.
     */
    private FormActionResult newForm(String sourceId, String bizAppId, String bizUnitId, String number, String name, boolean copy) {
        try {
            DynamicObject source = loadForm(sourceId);
            if (source == null) {
                return FormActionResult.fail("FORM_NOT_FOUND", formNotFound(sourceId));
            }
            // The refusal code tells the two callers apart: COPY_NOT_SUPPORTED for copy,
            // INHERIT_NOT_ALLOWED for inherit.
            if (DEV_TYPE_EXTEND.equals(source.getString("type")) || isLayout(source)) {
                return copy ? FormActionResult.fail("COPY_NOT_SUPPORTED",
                        ResManager.loadKDString("扩展表单和布局页面不支持复制。", "FormActionService_11", BOS_DESIGNER_AI))
                        : FormActionResult.fail("INHERIT_NOT_ALLOWED",
                        ResManager.loadKDString("扩展表单和布局页面不能被继承。", "FormActionService_10", BOS_DESIGNER_AI));
            }
            FormActionResult gate = gate(bizAppId, bizUnitId, FormActionResult::fail);
            if (gate != null) {
                return gate;
            }
            // The number gets the developer's adjustment first and the rules are checked on the
            // result.
            String isvNumber = DevportalUtil.autoIsvNumber(number, MetadataUtil.getCurrentIsv());
            FormActionResult numberError = checkNumber(isvNumber, MAX_NUMBER_LENGTH);
            if (numberError != null) {
                return numberError;
            }
            return createForm(source, bizAppId, bizUnitId, isvNumber, name, "0", copy);
        } catch (Exception e) {
            LOG.error(copy ? "Failed to copy form" : "Failed to inherit form", e);
            return FormActionResult.fail(copy ? "COPY_FAIL" : "INHERIT_FAIL", errorText(e));
        }
    }

    /**
     * Builds a form from the source (its layout and entity copied under a new id and number), saves
     * it and places it in the group. A copy keeps the source's own parent; an inherit or extension
     * has the source as parent.
     */
    private FormActionResult createForm(DynamicObject source, String bizAppId, String bizUnitId, String number, String name,
            String devType, boolean copy) {
        DesignerData designer = new DesignerData();
        // bizInfo puts the new number under "id" and the source id under "parentId"; the designer
        // builds a form and an entity from that.
        Map<String, Object> content = designer.createBlankModel(bizInfo(source.getString("id"), number, name, bizAppId));
        // Form and entity get the same dev type and, for a copy, the same parent. For example, if
        // B inherits A, a copy of B gets parent A while an inherit of B gets parent B.
        for (String key : new String[]{DesignerData.FORM, DesignerData.ENTITY}) {
            AbstractMetadata meta = (AbstractMetadata) content.get(key);
            meta.setDevType(devType);
            if (copy) {
                meta.setParentId(source.getString("parentid"));
            }
        }
        Map<String, Object> saved = designer.save(content, true);
        if (!Boolean.TRUE.equals(saved.get("success"))) {
            // Failure code by caller: copy gives COPY_FAIL, dev type "2" gives EXTEND_FAIL,
            // anything else INHERIT_FAIL.
            return FormActionResult.fail(copy ? "COPY_FAIL" : DEV_TYPE_EXTEND.equals(devType) ? "EXTEND_FAIL" : "INHERIT_FAIL",
                    String.valueOf(saved.get("message")));
        }
        // The new form's id is read from the content map under "id" after the save.
        String formId = (String) content.get("id");
        // Placement follows only a successful save, so a failed save leaves no relation row.
        placeInUnit(formId, bizAppId, bizUnitId);
        return FormActionResult.success(formId, number, name, bizAppId, bizUnitId);
    }

    /**
     * Key "id" holds the new number, not a database id; "parentId" is the form to build from.
     */
    private static Map<String, Object> bizInfo(String parentId, String number, String name, String bizAppId) {
        Map<String, Object> bizInfo = new HashMap<>();
        bizInfo.put("id", number);
        bizInfo.put("name", name);
        bizInfo.put("bizappid", bizAppId);
        bizInfo.put("parentId", parentId);
        return bizInfo;
    }

    /**
     * Puts the form into the group: its one unit relation row is created or moved there.
     */
    private static void placeInUnit(String formId, String bizAppId, String bizUnitId) {
        // The row is looked up by form alone, in any app, so a form already grouped elsewhere is
        // moved into this app and group rather than given a second row.
        DynamicObject rel = BusinessDataServiceHelper.loadSingle(BOS_DEVPORTAL_UNITRELFORM, "id,form,bizapp,bizunit",
                new QFilter[]{new QFilter("form", "=", formId)});
        if (rel == null) {
            rel = BusinessDataServiceHelper.newDynamicObject(BOS_DEVPORTAL_UNITRELFORM);
            rel.set("id", DBServiceHelper.genStringId());
            rel.set("form", formId);
        }
        rel.set("bizapp", bizAppId);
        rel.set("bizunit", bizUnitId);
        SaveServiceHelper.save(new DynamicObject[]{rel});
    }

    /**
     * Gates of a write into an app's group: platform permission, environment, the app (found and
     * the current developer's) and the group (in that app). Null when all pass.
     */
    private <R> R gate(String bizAppId, String bizUnitId, java.util.function.BiFunction<String, String, R> fail) {
        // Checks run in this order and the first failure is returned through the caller's own fail
        // factory; for example with permission granted but the environment refused, the answer is
        // ENV_NOT_ALLOWED and the app is not looked up.
        if (!DevportalPermissionUtils.isDevportalViewPermission(DEVPORTAL_PERM_ITEM)) {
            return fail.apply("NO_PERMISSION", ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "FormActionService_17", BOS_DESIGNER_AI));
        }
        String envError = MetadataUtil.checkEnv();
        if (envError != null) {
            return fail.apply("ENV_NOT_ALLOWED", envError);
        }
        if (loadApp(bizAppId) == null) {
            return fail.apply("APP_NOT_FOUND", appNotFound(bizAppId));
        }
        if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
            return fail.apply("NO_PERMISSION", ResManager.loadKDString("应用不属于当前开发商。", "FormActionService_4", BOS_DESIGNER_AI));
        }
        // The group is looked up within the given app; a null answer is reported as PARAM_INVALID.
        if (AppMetaServiceHelper.getFunctionPacketById(bizUnitId, bizAppId, false) == null) {
            return fail.apply("PARAM_INVALID", String.format(ResManager.loadKDString("功能分组不存在: %1$s。", "FormActionService_18",
                    BOS_DESIGNER_AI), bizUnitId));
        }
        return null;
    }

    /**
     * Number rules: letters, digits or underscores, no leading or trailing underscore, at most
     * maxLength characters, and not used by another form.
     */
    private static FormActionResult checkNumber(String number, int maxLength) {
        // Examples: "_abc" and "a-b" fail the format, an empty string fails because the pattern
        // needs one character, and 26 characters fail a limit of 25.
        if (!NUMBER_PATTERN.matcher(number).matches() || number.startsWith("_") || number.endsWith("_")
                || number.length() > maxLength) {
            return FormActionResult.fail("PARAM_INVALID", String.format(ResManager.loadKDString(
                    "编码须由字母、数字或下划线组成，不能以下划线开头或结尾，长度不超过%1$s。", "FormActionService_19", BOS_DESIGNER_AI), maxLength));
        }
        if (MetadataUtil.getFormIdByNumber(number) != null) {
            return FormActionResult.fail("NUMBER_DUPLICATE", numberUsed(number));
        }
        return null;
    }

    private static String notExtendable(DynamicObject form) {
        // Extension and layout are tested before ownership, so an own extension gets this message;
        // null means the form can be extended.
        if (DEV_TYPE_EXTEND.equals(form.getString("type")) || isLayout(form)) {
            return ResManager.loadKDString("扩展表单和布局页面不能再扩展。", "FormActionService_20", BOS_DESIGNER_AI);
        }
        if (isOwn(form)) {
            return ResManager.loadKDString("当前开发商的表单可直接修改，无需扩展。", "FormActionService_21", BOS_DESIGNER_AI);
        }
        return null;
    }

    private static boolean isExtensionOf(DynamicObject app, String sourceAppId) {
        // A null app gives false; the app must have dev type "2" and the source app as parent,
        // compared null-safely.
        return app != null && DEV_TYPE_EXTEND.equals(app.getString("devtype")) && StringUtils.equals(app.getString("parentid"), sourceAppId);
    }

    private static boolean isOwn(DynamicObject form) {
        // A blank isv is never own, even when the current developer's isv is blank too.
        return StringUtils.isNotBlank(form.getString("isv")) && form.getString("isv").equals(MetadataUtil.getCurrentIsv());
    }

    /** A layout page lies on another form's entity. */
    private static boolean isLayout(DynamicObject form) {
        // For example form X with entity X is a base form, form Y with entity X is a layout page,
        // and a form with no entity is not a layout.
        return StringUtils.isNotBlank(form.getString("entity")) && !form.getString("entity").equals(form.getString("id"));
    }

    private static boolean isLeaf(AppMetadata app, String unitId) {
        // Returns false as soon as any group names unitId as parent, otherwise true only if unitId
        // is one of the groups. With groups A and B under A: A is false, B true, an unknown C
        // false.
        boolean found = false;
        for (AppFunctionPacketElement unit : app.getAppFunctionPackets()) {
            if (unitId.equals(unit.getParentId())) {
                return false;
            }
            found |= unitId.equals(unit.getId());
        }
        return found;
    }

    private static String unitOf(String formId) {
        // Reads the form's relation row in any app; null when the form has no row.
        DynamicObject rel = BusinessDataServiceHelper.loadSingle(BOS_DEVPORTAL_UNITRELFORM, "bizunit",
                new QFilter[]{new QFilter("form", "=", formId)});
        return rel == null ? null : rel.getString("bizunit");
    }

    private static FormActionViewResult.ViewNode viewNode(String relation, DynamicObject form) {
        return new FormActionViewResult.ViewNode(relation, form.getString("id"), form.getString("number"), form.getString("name"),
                form.getString("type"), form.getString("modeltype"), form.getString("bizapp"), form.getString("isv"));
    }

    private static ActionAvailability availableUnless(String reason) {
        return reason == null ? ActionAvailability.available() : ActionAvailability.unavailable(reason);
    }

    private static DynamicObject loadForm(String formId) {
        // A blank id gives null without a query.
        return StringUtils.isBlank(formId) ? null : BusinessDataServiceHelper.loadSingle(formId, BOS_FORMMETA, FORM_FIELDS);
    }

    private static DynamicObject loadApp(String appId) {
        // Loads the fields isExtensionOf and preCheckExtend read; a blank id gives null without a
        // query.
        return StringUtils.isBlank(appId) ? null
                : BusinessDataServiceHelper.loadSingle(appId, BOS_DEVPORTAL_BIZAPP, "id,number,name,devtype,parentid,isv");
    }

    private static TempFileCache tempFiles() {
        return CacheFactory.getCommonCacheFactory().getTempFileCache();
    }

    private static String formNotFound(String formId) {
        return String.format(ResManager.loadKDString("表单不存在: %1$s。", "FormActionService_22", BOS_DESIGNER_AI), formId);
    }

    private static String formNotOwn() {
        return ResManager.loadKDString("表单不属于当前开发商。", "FormActionService_3", BOS_DESIGNER_AI);
    }

    private static String appNotFound(String appId) {
        return String.format(ResManager.loadKDString("应用不存在: %1$s。", "FormActionService_23", BOS_DESIGNER_AI), appId);
    }

    private static String numberUsed(String number) {
        return String.format(ResManager.loadKDString("编码已存在: %1$s。", "FormActionService_24", BOS_DESIGNER_AI), number);
    }

    private static String errorText(Exception e) {
        // Falls back to the exception's class name, so a NullPointerException without a message
        // reports "NullPointerException".
        return StringUtils.isNotBlank(e.getMessage()) ? e.getMessage() : e.getClass().getSimpleName();
    }
}

/*
 * Creates a new script record bound to a form and app, and returns a ScriptCreationResult instead
 * of throwing. createScript validates the parameters and resolves the form, its metadata, its
 * editability and the app. It then derives a module and path from the app's cloud and number, and
 * rejects a path that is already taken. Next it picks a script type and, when no content is given,
 * a template with a generated header. Finally it fills and saves one ide_pluginscript object. The
 * private helpers are stateless lookups, so all state lives in the parameter and the saved record.
 */
package kd.bos.designer.property.plugin;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid8;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.devportal.common.kingscript.KingScriptPluginType;
import kd.bos.isv.ISVService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 脚本创建服务
 */
public class ScriptCreationService {

	private static final Log logger = LogFactory.getLog(ScriptCreationService.class);

	private static final String IDE_PLUGINSCRIPT = "ide_pluginscript";
	private static final String BOS_DEVPORTAL_BIZCLOUD = "bos_devportal_bizcloud";
	private static final String SUFFIX = ".ts";
	/**
	 * Whole-string match of one or more ASCII letters, digits or underscores; "my_plugin1" passes
	 * and "my-plugin" is rejected.
	 */
	private static final Pattern SCRIPT_NUMBER_PATTERN = Pattern.compile("[a-z0-9A-Z_]+");

	// 脚本模板ID
	private static final String BILLTS = "rnry3Wse";
	private static final String LISTTS = "ZMJMZ50L";
	private static final String FORMTS = "p1MEoP47";
	private static final String OPERATIONTS = "npsEzBqI";
	private static final String MOBILE_FORM = "J1oZDEE4";
	private static final String MOBILE_BILL = "H0j7Vznm";
	private static final String MOBILE_BILL_LIST = "RIe5s2q5";
	private static final String BASEDATA_CONTROLLERTS = "LYZdiIcI";

	private ScriptCreationService() {
	}

	/**
	 * Every failure path, including unexpected exceptions, ends as a fail result, so callers only
	 * need to inspect isSuccess and the message.
	 */
	public static ScriptCreationResult createScript(ScriptCreationParam param) {
		ScriptCreationResult validateResult = validateParam(param);
		if (validateResult != null) {
			return validateResult;
		}

		try {
			String formId = MetadataUtil.getFormIdByNumber(param.getFormNumber());
			if (StringUtils.isBlank(formId)) {
				return ScriptCreationResult.fail(String.format(ResManager.loadKDString("表单不存在: %1$s。",
						"MetaPluginRegistrationService_14", "bos-designer-ai"), param.getFormNumber()));
			}

			FormMetadata formMetadata = MetadataUtil.readFormMetadata(formId);
			if (formMetadata == null) {
				return ScriptCreationResult.fail(String.format(ResManager.loadKDString("读取表单元数据失败: %1$s。",
						"MetaPluginRegistrationService_15", "bos-designer-ai"), param.getFormNumber()));
			}

			// A non-null return is a ready-made error message and is passed through unchanged.
			String editableError = MetadataUtil.checkEditable(formId, param.getFormNumber(), formMetadata);
			if (editableError != null) {
				return ScriptCreationResult.fail(editableError);
			}

			AppMetadata appInfo = AppMetaServiceHelper.loadAppMetadataFromCacheById(param.getBizAppId(), false);
			if (appInfo == null) {
				return ScriptCreationResult.fail(ResManager.loadKDString("无法获取应用元数据信息。",
						"ScriptCreationService_0", "bos-designer-ai"));
			}

			String module = buildModule(appInfo);
			if (StringUtils.isBlank(module)) {
				return ScriptCreationResult.fail(ResManager.loadKDString("无法获取应用所属云的信息。",
						"ScriptCreationService_4", "bos-designer-ai"));
			}
			String bodyPart = buildClassName(appInfo, param.getScriptNumber());
			// For example, a module "@cosmic/fi", app number "AR_App" and script number "MyPlugin"
			// give "@cosmic/fi/ar_app/myplugin.ts"; only the app and script part is lowercased.
			String className = module + "/" + bodyPart + SUFFIX;

			QFilter qClassName = new QFilter("classname", "=", className);
			// The duplicate-path failure carries an error code so callers can distinguish it from
			// other failures.
			if (QueryServiceHelper.exists(IDE_PLUGINSCRIPT, new QFilter[] { qClassName })) {
				return ScriptCreationResult.fail("SCRIPT_EXISTS",
						String.format(ResManager.loadKDString("脚本路径已存在: %1$s。",
								"ScriptCreationService_1", "bos-designer-ai"), className));
			}

			String fpk = Uuid8.generateShortUuid();
			String bizUnitId = getBizunit(formId);
			String modelType = formMetadata.getModelType();
			String scriptType = resolveScriptType(modelType, param.getTargetType());

			// Caller-supplied content is stored as given, without the generated author header;
			// only template content gets the header prepended.
			String fullContent;
			if (StringUtils.isNotBlank(param.getScriptContent())) {
				fullContent = param.getScriptContent();
			} else {
				String templateId = resolveTemplateId(modelType, param.getTargetType());
				String rawContent = loadTemplateContent(templateId);
				fullContent = initTitleContent() + rawContent;
			}

			boolean compiled = false;
			String compiledScript = "";
			String sourceMap = "";

			// The new object's id is the generated fpk, which the success result hands back for
			// later registration calls.
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(IDE_PLUGINSCRIPT);
			dynamicObject.set("id", fpk);
			dynamicObject.set("enginetype", "1");
			dynamicObject.set("classname", className);
			dynamicObject.set("scriptmodule", module);
			dynamicObject.set("txt_scriptname", param.getScriptName());
			dynamicObject.set("txt_scriptnumber", param.getScriptNumber());
			dynamicObject.set("description", param.getDescription() != null ? param.getDescription() : "");
			dynamicObject.set("cbox_script_type", scriptType);
			dynamicObject.set("bizappid", param.getBizAppId());
			dynamicObject.set("bizunitid", bizUnitId);
			String isv = ISVService.getISVInfo().getId();
			dynamicObject.set("isv", isv);
			// Throws if the request user id is not numeric; the catch below turns that into a fail
			// result.
			long userId = Long.parseLong(RequestContext.get().getUserId());
			dynamicObject.set("creater", userId);
			dynamicObject.set("modifier", userId);
			Date now = new Date();
			Timestamp timestamp = new Timestamp(now.getTime());
			dynamicObject.set("createdate", timestamp);
			dynamicObject.set("modifydate", timestamp);
			dynamicObject.set("txt_scriptcontent_tag", fullContent);
			dynamicObject.set("txt_scriptcontent", " ");
			dynamicObject.set("txt_scriptcompile_tag", compiledScript);
			dynamicObject.set("txt_scriptsrcmap_tag", sourceMap);
			SaveServiceHelper.save(new DynamicObject[] { dynamicObject });

			return ScriptCreationResult.success(ResManager.loadKDString("脚本创建成功。",
					"ScriptCreationService_2", "bos-designer-ai"), fpk, className, compiled);
		} catch (Exception e) {
			// The exception is logged with its stack, but the caller only receives its message
			// inside the localized text, and no error code.
			logger.error("Script creation error", e);
			return ScriptCreationResult.fail(String.format(ResManager.loadKDString("脚本创建异常: %1$s。",
					"ScriptCreationService_3", "bos-designer-ai"), e.getMessage()));
		}
	}

	/**
	 * Returns null when every check passes, otherwise the first failure found. The blank check on
	 * scriptNumber runs before the pattern check, so the matcher never sees null.
	 */
	private static ScriptCreationResult validateParam(ScriptCreationParam param) {
		if (param == null) {
			return ScriptCreationResult.fail(ResManager.loadKDString("参数不能为空。",
					"ScriptCreationService_v0", "bos-designer-ai"));
		}
		if (StringUtils.isBlank(param.getBizAppId())) {
			return ScriptCreationResult.fail(ResManager.loadKDString("bizAppId不能为空。",
					"ScriptCreationService_v1", "bos-designer-ai"));
		}
		if (StringUtils.isBlank(param.getFormNumber())) {
			return ScriptCreationResult.fail(ResManager.loadKDString("formNumber不能为空。",
					"ScriptCreationService_v2", "bos-designer-ai"));
		}
		if (StringUtils.isBlank(param.getScriptNumber())) {
			return ScriptCreationResult.fail(ResManager.loadKDString("scriptNumber不能为空。",
					"ScriptCreationService_v3", "bos-designer-ai"));
		}
		if (StringUtils.isBlank(param.getScriptName())) {
			return ScriptCreationResult.fail(ResManager.loadKDString("scriptName不能为空。",
					"ScriptCreationService_v4", "bos-designer-ai"));
		}
		if (param.getTargetType() == null) {
			return ScriptCreationResult.fail(ResManager.loadKDString("targetType不能为空。",
					"ScriptCreationService_v5", "bos-designer-ai"));
		}
		if (!SCRIPT_NUMBER_PATTERN.matcher(param.getScriptNumber()).matches()) {
			return ScriptCreationResult.fail(ResManager.loadKDString(
					"scriptNumber格式不正确，仅允许字母、数字、下划线。", "ScriptCreationService_v6", "bos-designer-ai"));
		}
		return null;
	}

	private static String buildModule(AppMetadata appInfo) {
		String bizCloudId = appInfo.getBizCloudID();
		if (StringUtils.isBlank(bizCloudId)) {
			return "";
		}
		DynamicObject cloudObj = BusinessDataServiceHelper.loadSingleFromCache(bizCloudId, BOS_DEVPORTAL_BIZCLOUD,
				"number");
		if (cloudObj == null) {
			return "";
		}
		String bizCloudNumber = cloudObj.getString("number");
		if (StringUtils.isBlank(bizCloudNumber)) {
			return "";
		}
		// The JVM system property can override the product prefix; "cosmic" applies when it is
		// unset.
		String productPrefix = System.getProperty("kingscript.product.module", "cosmic");
		return "@" + productPrefix + "/" + bizCloudNumber;
	}

	/**
	 * The app number and script number are joined and lowercased together, so "AR_App" and
	 * "MyPlugin" become "ar_app/myplugin".
	 */
	private static String buildClassName(AppMetadata appInfo, String scriptNumber) {
		String bizAppNumber = appInfo.getNumber();
		return (bizAppNumber + "/" + scriptNumber).toLowerCase();
	}

	/**
	 * Looks up the first form-to-unit relation row for the form. It returns an empty string when
	 * there is none, so the record is still saved without a business unit.
	 */
	private static String getBizunit(String formId) {
		if (StringUtils.isBlank(formId)) {
			return "";
		}
		QFilter qFormId = new QFilter("form", "=", formId);
		DynamicObject pageRelInfo = QueryServiceHelper.queryOne("bos_devportal_unitrelform", "bizunit,bizapp",
				new QFilter[] { qFormId });
		if (pageRelInfo == null) {
			return "";
		}
		return pageRelInfo.getString("bizunit");
	}

	/**
	 * The target type wins over the form's model type. For example, LIST_FORM on a
	 * DynamicFormModel form yields the list plugin type. Only the remaining targets fall back to
	 * form plugin for dynamic or mobile form models, and to bill plugin otherwise.
	 */
	private static String resolveScriptType(String modelType, PluginRegistrationParam.TargetType targetType) {
		if (targetType == PluginRegistrationParam.TargetType.OPERATION) {
			return KingScriptPluginType.OPERATE_PLUGIN.getValue();
		}
		if (targetType == PluginRegistrationParam.TargetType.BASEDATA_CONTROLLER) {
			return KingScriptPluginType.BASE_DATA_CONTROLLER.getValue();
		}
		if (targetType == PluginRegistrationParam.TargetType.LIST_FORM
				|| targetType == PluginRegistrationParam.TargetType.MOBILE_LIST_FORM) {
			return KingScriptPluginType.LIST_PLUGIN.getValue();
		}
		if ("DynamicFormModel".equals(modelType) || "MobileFormModel".equals(modelType)) {
			return KingScriptPluginType.FORM_PLUGIN.getValue();
		}
		return KingScriptPluginType.BILL_PLUGIN.getValue();
	}

	/**
	 * Mirrors resolveScriptType, but mobile list targets get their own template. Model type is
	 * checked before MOBILE_BILL_FORM, so a MobileFormModel form with that target gets
	 * MOBILE_FORM.
	 */
	private static String resolveTemplateId(String modelType, PluginRegistrationParam.TargetType targetType) {
		if (targetType == PluginRegistrationParam.TargetType.OPERATION) {
			return OPERATIONTS;
		}
		if (targetType == PluginRegistrationParam.TargetType.BASEDATA_CONTROLLER) {
			return BASEDATA_CONTROLLERTS;
		}
		if (targetType == PluginRegistrationParam.TargetType.LIST_FORM) {
			return LISTTS;
		}
		if (targetType == PluginRegistrationParam.TargetType.MOBILE_LIST_FORM) {
			return MOBILE_BILL_LIST;
		}
		if ("DynamicFormModel".equals(modelType)) {
			return FORMTS;
		}
		if ("MobileFormModel".equals(modelType)) {
			return MOBILE_FORM;
		}
		if (targetType == PluginRegistrationParam.TargetType.MOBILE_BILL_FORM) {
			return MOBILE_BILL;
		}
		return BILLTS;
	}

	/**
	 * A missing template or empty text yields an empty string, so the new script then holds only
	 * the generated header.
	 */
	private static String loadTemplateContent(String templateId) {
		if (StringUtils.isBlank(templateId)) {
			return "";
		}
		DynamicObject scriptObj = BusinessDataServiceHelper.loadSingle(templateId, IDE_PLUGINSCRIPT);
		if (scriptObj == null) {
			return "";
		}
		String content = scriptObj.getString("txt_scriptcontent_tag");
		return content != null ? content : "";
	}

	private static String initTitleContent() {
		String userName = RequestContext.get().getUserName();
		String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
		return "/**\n * @author " + userName + "\n * @date " + date + "\n */\n";
	}
}

/*
 * Turns an operation-type key and a loosely typed value map into a concrete operation parameter
 * object. create picks one private builder per operation family, and several keys share a builder.
 * Each builder creates its parameter class and copies chosen map entries through getString and
 * getBoolean, which convert the values and fill in defaults. A blank or unknown key gives a
 * NoneParameter, and so does a report export whose class cannot be loaded by reflection. The class
 * holds no state except the logger, so calls need no particular order.
 */
package kd.bos.designer.property.operation;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.operation.AuditParameter;
import kd.bos.metadata.entity.operation.CallListParameter;
import kd.bos.metadata.entity.operation.CopyEntryParameter;
import kd.bos.metadata.entity.operation.CopyParameter;
import kd.bos.metadata.entity.operation.DelParameter;
import kd.bos.metadata.entity.operation.EntryOpParameter;
import kd.bos.metadata.entity.operation.ExportEntryParam;
import kd.bos.metadata.entity.operation.ExportParameter;
import kd.bos.metadata.entity.operation.FlowchartParameter;
import kd.bos.metadata.entity.operation.ImportParameter;
import kd.bos.metadata.entity.operation.NewEntryParameter;
import kd.bos.metadata.entity.operation.NoneParameter;
import kd.bos.metadata.entity.operation.OpenFormParameter;
import kd.bos.metadata.entity.operation.OperationParameter;
import kd.bos.metadata.entity.operation.PushAndSaveParameter;
import kd.bos.metadata.entity.operation.SaveParameter;
import kd.bos.metadata.entity.operation.StatusConvertParameter;
import kd.bos.metadata.entity.operation.UnAuditParameter;
import kd.bos.metadata.entity.operation.ValidParameter;

/**
 * Factory that creates typed {@link OperationParameter} instances from a generic key-value map.
 *
 * <p>Usage:</p>
 * <pre>
 *   Map&lt;String, Object&gt; values = new HashMap&lt;&gt;();
 *   values.put("statusFieldId", "ss_status");
 *   values.put("value", "C");
 *   values.put("checkDataVersion", true);
 *   OperationParameter param = OperationParameterBuilder.create("submit", values);
 * </pre>
 */
public final class OperationParameterBuilder {

    /**
     * Used only for info-level messages: one when the key is unknown and one when the reflective
     * report-export path falls back.
     */
    private static final Log logger = LogFactory.getLog(OperationParameterBuilder.class);

    /**
     * The private constructor blocks instantiation, so everything goes through the static create
     * method.
     */
    private OperationParameterBuilder() {
    }

    /**
     * Create a typed {@link OperationParameter} from operation type key and a value map.
     *
     * @param opType      operation type key (e.g. "submit", "audit", "save")
     * @param paramValues flat key-value map of field values; may be null
     * @return the typed OperationParameter instance; NoneParameter if not applicable
     */
    public static OperationParameter create(String opType, Map<String, Object> paramValues) {
        // Switching on a null String throws NullPointerException, so this guard also keeps null
        // keys out of the switch below. A blank key returns NoneParameter even when values are
        // supplied.
        if (StringUtils.isBlank(opType)) {
            return new NoneParameter();
        }
        // A null map becomes an empty one so that no builder needs a null check, and every field
        // then takes its null or default value. Example: create("copy", null) yields a
        // CopyParameter with copyEmptyRow false and checkDisabled true.
        Map<String, Object> p = paramValues != null ? paramValues : new HashMap<>();

        // Labels match exactly and are case-sensitive, so "Save" or " save" falls through to the
        // default branch.
        switch (opType) {
            case "save":
                // withStatus is false here, so any "value" entry is ignored for a plain save.
                return buildSaveParameter(p, false);
            case "submit":
                return buildSubmitParameter(p);
            case "unsubmit":
            case "draft":
                // unsubmit and draft reuse the save builder with withStatus true, so unlike save
                // they also copy "value".
                return buildSaveParameter(p, true);
            case "enable":
            case "disable":
                // Enable and disable yield a SaveParameter holding only the status field id and
                // value, with no afterOperation or version check.
                return buildEnableDisableParameter(p);
            case "audit":
                return buildAuditParameter(p);
            case "unaudit":
                return buildUnAuditParameter(p);
            case "copy":
                return buildCopyParameter(p);
            case "delete":
                return buildDelParameter(p);
            case "statusconvert":
                return buildStatusConvertParameter(p);
            case "newentry":
                return buildNewEntryParameter(p);
            case "deleteentry":
                return buildDeleteEntryParameter(p);
            case "insertentry":
            case "firstentry":
            case "nextentry":
            case "previousentry":
            case "lastentry":
            case "moveentrydown":
            case "moveentryup":
            case "batchfillentry":
            case "configuregrid":
            case "switchentryview":
                // All ten entry navigation and grid keys share one builder that copies only
                // entryId.
                return buildEntryOpParameter(p);
            case "batchcopyentry":
            case "copyentryrow":
                return buildCopyEntryParameter(p);
            case "openform":
                return buildOpenFormParameter(p);
            case "calllist":
                return buildCallListParameter(p);
            case "importdata":
                return buildImportParameter(p);
            case "exportentry":
                return buildExportEntryParameter(p);
            case "exportlist":
                return buildExportParameter(p);
            case "valid":
            case "invalid":
                return buildValidParameter(p);
            case "viewflowchart":
                return buildFlowchartParameter(p);
            case "exportexcel":
            case "syncexportexcel":
            case "exportreport":
                // These three keys go through the reflective builder, which may return
                // NoneParameter instead of a report-export parameter.
                return buildReportExportParameter(p);
            case "push":
            case "pushandsave":
                return buildPushAndSaveParameter(p);
            default:
                // An unknown key is logged rather than thrown, so callers get the same
                // NoneParameter they would get for a blank key.
                logger.info("Unknown operation type '{}', returning NoneParameter", opType);
                return new NoneParameter();
        }
    }

    // ---- per-type builders ----

    private static SaveParameter buildSaveParameter(Map<String, Object> p, boolean withStatus) {
        SaveParameter param = new SaveParameter();
        param.setAfterOperation(getString(p, "afterOperation"));
        param.setStatusFieldId(getString(p, "statusFieldId"));
        param.setCheckDataVersion(getBoolean(p, "checkDataVersion", false));
        if (withStatus) {
            param.setValue(getString(p, "value"));
        }
        return param;
    }

    /**
     * Same fields as the save builder with value, plus an optional save-operation setting taken
     * from saveOpKey and isSave.
     */
    private static SaveParameter buildSubmitParameter(Map<String, Object> p) {
        SaveParameter param = new SaveParameter();
        param.setStatusFieldId(getString(p, "statusFieldId"));
        param.setValue(getString(p, "value"));
        param.setAfterOperation(getString(p, "afterOperation"));
        param.setCheckDataVersion(getBoolean(p, "checkDataVersion", false));
        String saveOpKey = getString(p, "saveOpKey");
        // If saveOpKey is missing or blank, setSaveOpSetting is never called and any isSave entry
        // is ignored. Example: {saveOpKey:"save", isSave:"true"} produces {key:"save",
        // isSave:true}.
        if (StringUtils.isNotBlank(saveOpKey)) {
            // A fresh map is built on each call. Its "isSave" entry holds a Boolean, never the raw
            // string.
            Map<String, Object> saveOp = new HashMap<>();
            saveOp.put("key", saveOpKey);
            saveOp.put("isSave", getBoolean(p, "isSave", false));
            param.setSaveOpSetting(saveOp);
        }
        return param;
    }

    private static SaveParameter buildEnableDisableParameter(Map<String, Object> p) {
        SaveParameter param = new SaveParameter();
        param.setStatusFieldId(getString(p, "statusFieldId"));
        param.setValue(getString(p, "value"));
        return param;
    }

    private static AuditParameter buildAuditParameter(Map<String, Object> p) {
        AuditParameter param = new AuditParameter();
        param.setStatusFieldId(getString(p, "statusFieldId"));
        param.setValue(getString(p, "value"));
        param.setCommentFieldId(getString(p, "commentFieldId"));
        // Audit copies checkDataVersion with a false default, while the unaudit builder below
        // leaves it out.
        param.setCheckDataVersion(getBoolean(p, "checkDataVersion", false));
        return param;
    }

    private static UnAuditParameter buildUnAuditParameter(Map<String, Object> p) {
        UnAuditParameter param = new UnAuditParameter();
        param.setStatusFieldId(getString(p, "statusFieldId"));
        param.setValue(getString(p, "value"));
        param.setCommentFieldId(getString(p, "commentFieldId"));
        return param;
    }

    private static CopyParameter buildCopyParameter(Map<String, Object> p) {
        CopyParameter param = new CopyParameter();
        // Passed through unconverted, so the setter receives whatever object the caller put in the
        // map, or null.
        param.setIsCopyRelateEntity(p.get("isCopyRelateEntity"));
        param.setCopyEmptyRow(getBoolean(p, "copyEmptyRow", false));
        // Unlike most flags here, checkDisabled defaults to true when absent.
        param.setCheckDisabled(getBoolean(p, "checkDisabled", true));
        return param;
    }

    private static DelParameter buildDelParameter(Map<String, Object> p) {
        DelParameter param = new DelParameter();
        // The map key "afterDelCtrlField" feeds setOperationKey, so callers must supply it under
        // that name and not under "operationKey".
        param.setOperationKey(getString(p, "afterDelCtrlField"));
        param.setListDelScope(p.get("listDelScope"));
        // All three trash-related flags default to false when absent.
        param.setEnableTrashData(getBoolean(p, "enableTrashData", false));
        param.setEnableTrashView(getBoolean(p, "enableTrashView", false));
        param.setEnableRestoreData(getBoolean(p, "enableRestoreData", false));
        return param;
    }

    private static StatusConvertParameter buildStatusConvertParameter(Map<String, Object> p) {
        StatusConvertParameter param = new StatusConvertParameter();
        param.setStatusFieldId(getString(p, "statusFieldId"));
        param.setValue(getString(p, "value"));
        // The map key is "isFullBillOperate", while the setter drops the "is" prefix.
        param.setFullBillOperate(getBoolean(p, "isFullBillOperate", false));
        return param;
    }

    private static NewEntryParameter buildNewEntryParameter(Map<String, Object> p) {
        NewEntryParameter param = new NewEntryParameter();
        // entryId is handed over as a raw object with no string conversion.
        param.setEntryId(p.get("entryId"));
        return param;
    }

    private static EntryOpParameter buildDeleteEntryParameter(Map<String, Object> p) {
        EntryOpParameter param = new EntryOpParameter();
        param.setEntryId(p.get("entryId"));
        String afterDelRowFocus = getString(p, "afterDelRowFocus");
        // Only the exact, case-sensitive string "lostFocus" is applied. Any other value leaves the
        // parameter's own default in place.
        if ("lostFocus".equals(afterDelRowFocus)) {
            param.setAfterDelRowFocus("lostFocus");
        }
        return param;
    }

    private static EntryOpParameter buildEntryOpParameter(Map<String, Object> p) {
        EntryOpParameter param = new EntryOpParameter();
        param.setEntryId(p.get("entryId"));
        return param;
    }

    private static CopyEntryParameter buildCopyEntryParameter(Map<String, Object> p) {
        CopyEntryParameter param = new CopyEntryParameter();
        param.setEntryId(p.get("entryId"));
        param.setIsCopyRelateEntity(p.get("isCopyRelateEntity"));
        // Defaults to true, matching the whole-bill copy builder.
        param.setCheckDisabled(getBoolean(p, "checkDisabled", true));
        String copyEntryPos = getString(p, "copyEntryPos");
        // Only "next" is honored, and any other position leaves the default untouched.
        if ("next".equals(copyEntryPos)) {
            param.setCopyEntryPos("next");
        }
        return param;
    }

    private static OpenFormParameter buildOpenFormParameter(Map<String, Object> p) {
        OpenFormParameter param = new OpenFormParameter();
        // All five values are copied as strings, and a missing key gives null.
        param.setForm(getString(p, "form"));
        param.setModelType(getString(p, "modelType"));
        param.setShowType(getString(p, "showType"));
        param.setTargetKey(getString(p, "targetKey"));
        param.setMobileBillNumber(getString(p, "mobileBillNumber"));
        return param;
    }

    private static CallListParameter buildCallListParameter(Map<String, Object> p) {
        CallListParameter param = new CallListParameter();
        param.setShowType(getString(p, "showType"));
        return param;
    }

    private static ImportParameter buildImportParameter(Map<String, Object> p) {
        ImportParameter param = new ImportParameter();
        param.setPlugins(getString(p, "plugins"));
        return param;
    }

    private static ExportEntryParam buildExportEntryParameter(Map<String, Object> p) {
        ExportEntryParam param = new ExportEntryParam();
        param.setPlugins(getString(p, "plugins"));
        // This combines a string plugins value with a raw, unconverted entryId.
        param.setEntryId(p.get("entryId"));
        return param;
    }

    private static ExportParameter buildExportParameter(Map<String, Object> p) {
        ExportParameter param = new ExportParameter();
        // byList is passed through as a raw object.
        param.setByList(p.get("byList"));
        return param;
    }

    private static ValidParameter buildValidParameter(Map<String, Object> p) {
        ValidParameter param = new ValidParameter();
        param.setStatusFieldId(getString(p, "statusFieldId"));
        param.setValue(getString(p, "value"));
        // valid and invalid share this builder, so both receive the same status field, value and
        // keepLink, which defaults to false.
        param.setKeepLink(getBoolean(p, "keepLink", false));
        return param;
    }

    private static FlowchartParameter buildFlowchartParameter(Map<String, Object> p) {
        FlowchartParameter param = new FlowchartParameter();
        // The map keys "entityKey" and "idField" map onto setEntityName and setBillIdField.
        param.setEntityName(getString(p, "entityKey"));
        param.setBillIdField(getString(p, "idField"));
        return param;
    }

    private static OperationParameter buildReportExportParameter(Map<String, Object> p) {
        // ReportExportParameter is optional; fallback to NoneParameter if not on classpath
        try {
            // The class is looked up by name at run time, so this builder still compiles and runs
            // when the class is absent.
            Class<?> clazz = Class.forName("kd.bos.metadata.entity.operation.ReportExportParameter");
            // This needs a public or accessible no-argument constructor and a result assignable to
            // OperationParameter.
            OperationParameter param = (OperationParameter) clazz.getDeclaredConstructor().newInstance();
            // The flag is resolved before the reflective call because the lookup names the
            // primitive boolean type, which takes the unboxed value.
            boolean exportSum = getBoolean(p, "exportSum", false);
            clazz.getMethod("setExportSum", boolean.class).invoke(param, exportSum);
            return param;
        } catch (Exception e) {
            logger.info("ReportExportParameter not available, using NoneParameter as fallback");
            return new NoneParameter();
        }
    }

    private static PushAndSaveParameter buildPushAndSaveParameter(Map<String, Object> p) {
        PushAndSaveParameter param = new PushAndSaveParameter();
        // push and pushandsave share this builder. Both copy targetBill and ruleId as strings,
        // which are null when absent.
        param.setTargetBill(getString(p, "targetBill"));
        param.setRuleId(getString(p, "ruleId"));
        return param;
    }

    // ---- helpers ----

    private static String getString(Map<String, Object> map, String key) {
        // Null stays null. Any other value goes through toString, so 42 becomes "42" and an empty
        // string stays empty.
        Object v = map.get(key);
        return v == null ? null : v.toString();
    }

    /**
     * Null gives the default. A Boolean is unboxed. Anything else goes through parseBoolean, which
     * is true only for "true" in any letter case. Example: "TRUE" gives true, while "yes" and 1
     * give false, even for checkDisabled whose default is true.
     */
    private static boolean getBoolean(Map<String, Object> map, String key, boolean defaultValue) {
        Object v = map.get(key);
        if (v == null) {
            return defaultValue;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return Boolean.parseBoolean(v.toString());
    }
}

/*
 * Immutable bundle of the values a field creator needs to build one field: ids, key, names,
 * display label, required flag and parent entity. FieldCreatorRegistry builds its fallback
 * TextField directly from these fields. For bare fields it passes creators a minimal instance with
 * empty strings, mustInput false, and null parentId and rf.
 */
package kd.bos.designer.ai.service;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.designer.ai.model.dto.RequirementField;

/**
 * 字段构建上下文
 */
public final class FieldBuildContext {

    /** 字段key */
    public final String fieldKey;
    /** 字段名 */
    public final String fName;
    /** 字段名 id */
    public final String fNameId;
    /** 字段id */
    public final String fieldId;
    /** 显示名称 */
    public final LocaleString displayName;
    /** 必录标识 */
    public final boolean mustInput;
    /** 父实体id */
    public final String parentId;
    /** 原始字段定义(可null) */
    public final RequirementField rf;

    public FieldBuildContext(String fieldKey, String fName, String fNameId,
                             String fieldId, LocaleString displayName, boolean mustInput,
                             String parentId, RequirementField rf) {
        this.fieldKey = fieldKey;
        this.fName = fName;
        this.fNameId = fNameId;
        this.fieldId = fieldId;
        this.displayName = displayName;
        this.mustInput = mustInput;
        this.parentId = parentId;
        this.rf = rf;
    }
}

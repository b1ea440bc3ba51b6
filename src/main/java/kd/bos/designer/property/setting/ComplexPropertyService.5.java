/*
 * Applies complex designer properties to a single field of a form's entity metadata. These are
 * conditional filter rules, referenced properties, display and edit-search properties, list
 * layouts and organization functions. Each setter passes a callback to withField, which supplies
 * the resolved context and field. The callback returns null on success or a localized message
 * explaining why the value was refused. The two listing methods feed the same checks the setters
 * apply: setRefLayout accepts only layouts that listRefLayouts would return, and setOrgFuncs
 * accepts only keys that listOrgFuncs would return. Both listing methods log failures and return
 * an empty or partial list instead of throwing.
 */
package kd.bos.designer.property.setting;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.property.org.OrgViewSchemeProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.designer.DesignerMetaDao;
import kd.bos.metadata.entity.businessfield.AbstractBasedataField;
import kd.bos.metadata.entity.businessfield.CityField;
import kd.bos.metadata.entity.businessfield.MulBasedataField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.businessfield.UserField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 复杂属性服务：高级过滤条件、引用属性、编辑显示属性、列表布局、组织职能。
 *
 * 部分写入采用反射；方法不存在时明确告知。
 */
public final class ComplexPropertyService {

	/**
	 * Used only by the listing methods, which log failures instead of reporting them to the
	 * caller.
	 */
	private static final Log logger = LogFactory.getLog(ComplexPropertyService.class);

	/**
	 * The whole rule list replaces the field's rules, so a null or empty input sets an empty list
	 * and clears them. Rules are built through reflection, so a missing rule class or setter
	 * produces the "not released" message instead of a linkage failure.
	 */
	public static PropertyResult setConditionalFilterRule(String formNumber, String elementKey,
			List<Map<String, Object>> rules) {
		return withField(formNumber, elementKey, "ConditionalFilterRule", (ctx, field) -> {
			if (!(field instanceof AbstractBasedataField)) {
				return ResManager.loadKDString("该字段不支持设置高级过滤条件。",
						"ComplexPropertyService_CFR_0", "bos-designer-ai");
			}
			try {
				Class<?> ruleClass = Class.forName("kd.bos.entity.filter.ConditionalFilterRule");
				List<Object> ruleList = new ArrayList<>();
				if (rules != null) {
					// Each map yields one rule; any key it lacks leaves that property at the
					// rule's constructor default.
					for (int i = 0; i < rules.size(); i++) {
						Map<String, Object> ruleMap = rules.get(i);
						// The rule class must offer a public no-argument constructor; otherwise
						// NoSuchMethodException sends the call to the "not released" branch.
						Object rule = ruleClass.getDeclaredConstructor().newInstance();

						// Id
						if (ruleMap.containsKey("Id") && !StringUtils.isBlank(ruleMap.get("Id"))) {
							ruleClass.getMethod("setId", String.class)
									.invoke(rule, toStr(ruleMap.get("Id")));
						}
						// PreCondition
						if (ruleMap.containsKey("PreCondition")) {
							ruleClass.getMethod("setPreCondition", String.class)
									.invoke(rule, toStr(ruleMap.get("PreCondition")));
						}
						// PreDescription
						if (ruleMap.containsKey("PreDescription")) {
							ruleClass.getMethod("setPreDescription", String.class)
									.invoke(rule, toStr(ruleMap.get("PreDescription")));
						}
						// Description
						if (ruleMap.containsKey("Description")) {
							ruleClass.getMethod("setDescription", String.class)
									.invoke(rule, toStr(ruleMap.get("Description")));
						}
						// Enabled
						if (ruleMap.containsKey("Enabled")) {
							ruleClass.getMethod("setEnabled", boolean.class)
									.invoke(rule, toBool(ruleMap.get("Enabled")));
						}
						// Seq (int)
						if (ruleMap.containsKey("Seq")) {
							ruleClass.getMethod("setSeq", int.class)
									.invoke(rule, toInt(ruleMap.get("Seq")));
						} else {
							// Without an explicit Seq the list position is used, so the third map
							// without Seq gets sequence 2.
							ruleClass.getMethod("setSeq", int.class).invoke(rule, i);
						}
						// TrueFilterCondition
						if (ruleMap.containsKey("TrueFilterCondition")) {
							Object trueObj = ruleMap.get("TrueFilterCondition");
							// A value that is not a map, null included, is silently ignored and
							// the condition stays unset.
							if (trueObj instanceof Map) {
								FilterCondition trueFC = buildFilterCondition((Map<String, Object>) trueObj);
								ruleClass.getMethod("setTrueFilterCondition", FilterCondition.class)
										.invoke(rule, trueFC);
							}
						}
						// FalseFilterCondition
						if (ruleMap.containsKey("FalseFilterCondition")) {
							Object falseObj = ruleMap.get("FalseFilterCondition");
							if (falseObj instanceof Map) {
								FilterCondition falseFC = buildFilterCondition((Map<String, Object>) falseObj);
								ruleClass.getMethod("setFalseFilterCondition", FilterCondition.class)
										.invoke(rule, falseFC);
							}
						}
						ruleList.add(rule);
					}
				}
				// The setter is looked up on the field's runtime class; its absence is reported
				// the same way as a missing rule class.
				field.getClass().getMethod("setConditionalFilterRules", List.class).invoke(field, ruleList);
				return null;
			} catch (ClassNotFoundException e) {
				return ResManager.loadKDString("高级过滤条件功能尚未发布，暂不支持设置。",
						"ComplexPropertyService_CFR_1", "bos-designer-ai");
			} catch (NoSuchMethodException e) {
				return ResManager.loadKDString("高级过滤条件功能尚未发布，暂不支持设置。",
						"ComplexPropertyService_CFR_1", "bos-designer-ai");
			} catch (Exception e) {
				return String.format(ResManager.loadKDString("设置高级过滤条件异常: %1$s。",
						"ComplexPropertyService_CFR_2", "bos-designer-ai"), e.getMessage());
			}
		});
	}

	/**
	 * Copies only the recognized keys into a new FilterCondition and ignores the rest. FilterRow
	 * must be a list of maps, and Value and BaseDataIds must be lists. Any other shape fails with
	 * a runtime exception that the caller's generic catch turns into a message.
	 */
	private static FilterCondition buildFilterCondition(Map<String, Object> fcMap) {
		FilterCondition fc = new FilterCondition();
		if (fcMap.containsKey("Filter")) {
			fc.setFilter(toStr(fcMap.get("Filter")));
		}
		if (fcMap.containsKey("ForList")) {
			fc.setForList(toBool(fcMap.get("ForList")));
		}
		if (fcMap.containsKey("FilterRow")) {
			List<Map<String, Object>> rows = (List<Map<String, Object>>) fcMap.get("FilterRow");
			for (Map<String, Object> row : rows) {
				SimpleFilterRow sfr = new SimpleFilterRow();
				if (row.containsKey("FieldName")) {
					sfr.setFieldName(toStr(row.get("FieldName")));
				}
				if (row.containsKey("CompareType")) {
					sfr.setCompareType(toStr(row.get("CompareType")));
				}
				if (row.containsKey("CompareTypeDesc")) {
					sfr.setCompareTypeDesc(toStr(row.get("CompareTypeDesc")));
				}
				if (row.containsKey("Logic")) {
					sfr.setLogic(toStr(row.get("Logic")));
				}
				if (row.containsKey("LeftBracket")) {
					sfr.setLeftBracket(toStr(row.get("LeftBracket")));
				}
				if (row.containsKey("RightBracket")) {
					sfr.setRightBracket(toStr(row.get("RightBracket")));
				}
				if (row.containsKey("Lock")) {
					sfr.setLock(toBool(row.get("Lock")));
				}
				if (row.containsKey("Fixed")) {
					sfr.setFixed(toBool(row.get("Fixed")));
				}
				if (row.containsKey("Value")) {
					// Each raw element is wrapped in its own FilterValue, keeping input order; no
					// type conversion is done on the element.
					List<Object> values = (List<Object>) row.get("Value");
					List<FilterValue> fvList = new ArrayList<>(values.size());
					for (Object v : values) {
						FilterValue fv = new FilterValue();
						fv.setValue(v);
						fvList.add(fv);
					}
					sfr.setValue(fvList);
				}
				if (row.containsKey("BaseDataIds")) {
					List<Object> ids = (List<Object>) row.get("BaseDataIds");
					List<FilterValue> idList = new ArrayList<>(ids.size());
					for (Object id : ids) {
						FilterValue fv = new FilterValue();
						fv.setValue(id);
						idList.add(fv);
					}
					sfr.setBaseDataIds(idList);
				}
				// Rows are appended in input order, which keeps the brackets and logic operators
				// of consecutive rows aligned.
				fc.addFilterRow(sfr);
			}
		}
		return fc;
	}

	/**
	 * Parses the names first, so a malformed JSON array is reported before the field is touched.
	 * The list returned by getRefProps is then cleared and refilled in place; an empty name list
	 * therefore just clears it.
	 */
	public static PropertyResult setRefProps(String formNumber, String elementKey, String refProps) {
		return withField(formNumber, elementKey, "RefProps", (ctx, field) -> {
			List<String> propNames;
			try {
				propNames = parseRefPropNames(refProps);
			} catch (IllegalArgumentException e) {
				return e.getMessage();
			}
			try {
				Method getter = field.getClass().getMethod("getRefProps");
				List<Object> refPropList = (List<Object>) getter.invoke(field);
				// A null list is treated as the field not supporting referenced properties.
				if (refPropList == null) {
					return ResManager.loadKDString("该字段不支持设置引用属性。",
							"ComplexPropertyService_3", "bos-designer-ai");
				}
				refPropList.clear();
				if (!propNames.isEmpty()) {
					// RefProp is loaded by name and built through its String constructor, one
					// instance per parsed name.
					Class<?> refPropClass = Class.forName("kd.bos.entity.property.RefProp");
					Constructor<?> ctor = refPropClass.getConstructor(String.class);
					for (String propName : propNames) {
						refPropList.add(ctor.newInstance(propName));
					}
				}
				return null;
			} catch (NoSuchMethodException e) {
				return ResManager.loadKDString("该字段不支持设置引用属性。",
						"ComplexPropertyService_3", "bos-designer-ai");
			}
		});
	}

	/**
	 * Accepts either a JSON array or a comma-separated string. For example, " a, ,b " gives [a,
	 * b], and [{"Name":"a"},"b",3] gives [a, b] because the number is dropped. Null or blank input
	 * gives an empty list. A JSON parse failure becomes an IllegalArgumentException carrying a
	 * localized message, which setRefProps returns as its result.
	 */
	private static List<String> parseRefPropNames(String input) {
		List<String> result = new ArrayList<>();
		if (input == null) {
			return result;
		}
		String trimmed = input.trim();
		if (trimmed.isEmpty()) {
			return result;
		}
		// A leading bracket is the only signal for JSON, so a comma list whose first name starts
		// with "[" would be parsed as JSON.
		if (trimmed.startsWith("[")) {
			List<?> list;
			try {
				list = SerializationUtils.fromJsonString(trimmed, List.class);
			} catch (Exception e) {
				throw new IllegalArgumentException(String.format(
						ResManager.loadKDString("引用属性 JSON 格式解析失败：%1$s。",
								"ComplexPropertyService_RP_JSON", "bos-designer-ai"),
						e.getMessage()));
			}
			if (list == null) {
				return result;
			}
			for (Object raw : list) {
				String name = extractRefPropName(raw);
				if (name != null && !name.isEmpty()) {
					result.add(name);
				}
			}
			return result;
		}
		for (String propName : trimmed.split(",")) {
			String name = propName.trim();
			if (!name.isEmpty()) {
				result.add(name);
			}
		}
		return result;
	}

	/**
	 * Takes the "Name" key, falling back to "name", or a plain string. It returns the trimmed
	 * name, or null for blanks and other types so the caller can skip them.
	 */
	private static String extractRefPropName(Object raw) {
		if (raw == null) {
			return null;
		}
		if (raw instanceof Map) {
			Map<?, ?> item = (Map<?, ?>) raw;
			Object v = item.get("Name");
			if (v == null) {
				v = item.get("name");
			}
			return v != null && !StringUtils.isBlank(v.toString()) ? v.toString().trim() : null;
		}
		if (raw instanceof String) {
			String s = ((String) raw).trim();
			return s.isEmpty() ? null : s;
		}
		return null;
	}

	public static PropertyResult setDisplayProp(String formNumber, String elementKey, String displayProp) {
		return withField(formNumber, elementKey, "DisplayProp", (ctx, field) -> {
			if (!(field instanceof AbstractBasedataField)) {
				return ResManager.loadKDString("该字段不支持设置显示属性。",
						"ComplexPropertyService_4", "bos-designer-ai");
			}
			// validateDisplayPropValue returns a message when the value is not acceptable for this
			// basedata field; the value is stored untrimmed only after it passes.
			String err = validateDisplayPropValue(displayProp, (AbstractBasedataField<?>) field, ctx);
			if (err != null) {
				return err;
			}
			((AbstractBasedataField<?>) field).setDisplayProp(displayProp);
			return null;
		});
	}

	public static PropertyResult setEditSearchProp(String formNumber, String elementKey,
			String editSearchProp) {
		return withField(formNumber, elementKey, "EditSearchProp", (ctx, field) -> {
			if (!(field instanceof AbstractBasedataField)) {
				return ResManager.loadKDString("该字段不支持设置编辑显示属性。",
						"ComplexPropertyService_ESP_0", "bos-designer-ai");
			}
			// Edit-search differs from display by also rejecting CityField, even though it passes
			// the basedata check.
			if (field instanceof CityField) {
				return ResManager.loadKDString("CityField 不支持设置编辑显示属性。",
						"ComplexPropertyService_ESP_CITY", "bos-designer-ai");
			}
			String err = validateDisplayPropValue(editSearchProp, (AbstractBasedataField<?>) field, ctx);
			if (err != null) {
				return err;
			}
			((AbstractBasedataField<?>) field).setEditSearchProp(editSearchProp);
			return null;
		});
	}

	/**
	 * 查询指定字段可选的列表布局（BaseFormModel 类型单据，basedatafield = 字段的基础资料对象 id）
	 *
	 * @param formNumber  表单编码
	 * @param elementKey  字段标识
	 * @return 列表布局列表（id、number、name）；出错或未找到时返回空列表
	 */
	public static List<Map<String, String>> listRefLayouts(String formNumber, String elementKey) {
		// Any failure along the way leaves the list as it stands, so callers cannot tell "nothing
		// found" from "lookup failed" except by the log.
		List<Map<String, String>> result = new ArrayList<>();
		try {
			MetaPropertyService.MetaContext ctx = loadCtx(formNumber);
			if (ctx == null || ctx.entityMetadata == null) {
				return result;
			}
			Field<?> field = ctx.entityMetadata.getFieldByKey(elementKey);
			if (field == null) {
				return result;
			}
			String baseEntityId = resolveBaseEntityIdForRefLayout(field);
			if (StringUtils.isBlank(baseEntityId)) {
				return result;
			}
			// Candidate layouts must point to the same basedata entity, must not be that entity's
			// own form, must be BaseFormModel forms, and must have a type other than "2".
			String modelType = "BaseFormModel";
			QFilter[] filters = new QFilter[] {
					new QFilter("basedatafield", "=", baseEntityId),
					new QFilter("id", "!=", baseEntityId),
					new QFilter("modeltype", "=", modelType),
					new QFilter("type", "!=", "2")
			};
			DynamicObject[] formMetas = new DesignerMetaDao().getFormDesignMeta("id,name,number", filters);
			if (formMetas != null) {
				for (DynamicObject formMeta : formMetas) {
					Map<String, String> item = new HashMap<>(4);
					item.put("id", String.valueOf(formMeta.get("id")));
					item.put("number", String.valueOf(formMeta.get("number")));
					Object nameObj = formMeta.get("name");
					// A missing name becomes an empty string, so every item always carries all
					// three keys.
					item.put("name", nameObj != null ? String.valueOf(nameObj) : "");
					result.add(item);
				}
			}
		} catch (Exception e) {
			// Inputs pass through sanitizeLogParam before logging; items collected before an
			// exception are still returned.
			logger.error("listRefLayouts error, formNumber={}, elementKey={}",
					sanitizeLogParam(formNumber), sanitizeLogParam(elementKey), e);
		}
		return result;
	}

	/**
	 * 设置字段的列表布局（引用布局）
	 *
	 * @param formNumber      表单编码
	 * @param elementKey      字段标识
	 * @param refLayoutNumber 列表布局编码（清空时传空字符串或 null）
	 */
	public static PropertyResult setRefLayout(String formNumber, String elementKey, String refLayoutNumber) {
		// Accepts both single and multi basedata fields, then rejects specific subtypes. A blank
		// number clears the layout to an empty string rather than null.
		return withField(formNumber, elementKey, "RefLayout", (ctx, field) -> {
			boolean isAbstractBd = field instanceof AbstractBasedataField;
			boolean isMulBd = field instanceof MulBasedataField;
			if (!isAbstractBd && !isMulBd) {
				return ResManager.loadKDString("该字段不支持设置列表布局。",
						"ComplexPropertyService_RL_0", "bos-designer-ai");
			}
			String unsupportedErr = checkRefLayoutFieldSupport(field);
			if (unsupportedErr != null) {
				return unsupportedErr;
			}
			if (StringUtils.isBlank(refLayoutNumber)) {
				if (isAbstractBd) {
					((AbstractBasedataField<?>) field).setLayoutId("");
				} else {
					((MulBasedataField) field).setLayoutId("");
				}
				return null;
			}
			String baseEntityId = resolveBaseEntityIdForRefLayout(field);
			if (StringUtils.isBlank(baseEntityId)) {
				return ResManager.loadKDString("字段未设置基础资料类型，无法设置列表布局。",
						"ComplexPropertyService_RL_1", "bos-designer-ai");
			}
			String modelType = "BaseFormModel";
			// Uses the same filters as listRefLayouts plus the trimmed number, so only a layout
			// that listing would offer is accepted.
			QFilter[] filters = new QFilter[] {
					new QFilter("basedatafield", "=", baseEntityId),
					new QFilter("id", "!=", baseEntityId),
					new QFilter("modeltype", "=", modelType),
					new QFilter("type", "!=", "2"),
					new QFilter("number", "=", refLayoutNumber.trim())
			};
			DynamicObject[] results = new DesignerMetaDao().getFormDesignMeta("id,number", filters);
			if (results == null || results.length == 0) {
				// The message echoes the caller's original, untrimmed input.
				return String.format(
						ResManager.loadKDString("布局编码 '%1$s' 不是有效的可选列表布局。请确认该布局属于同一基础资料实体、模型类型为 BaseFormModel、非扩展单。",
								"ComplexPropertyService_RL_2", "bos-designer-ai"),
						refLayoutNumber);
			}
			// The layout number, not the form id, is what gets stored through setLayoutId.
			String layoutNumber = refLayoutNumber.trim();
			if (isAbstractBd) {
				((AbstractBasedataField<?>) field).setLayoutId(layoutNumber);
			} else {
				((MulBasedataField) field).setLayoutId(layoutNumber);
			}
			return null;
		});
	}

	/**
	 * UserField and OrgField are tested first and return fixed entity ids, so they take precedence
	 * over the generic branches for any field that matches more than one check. Other field types
	 * return null, which callers treat as "no basedata type".
	 */
	private static String resolveBaseEntityIdForRefLayout(Field<?> field) {
		if (field instanceof UserField) {
			return "68bde9ca00000eac";
		}
		if (field instanceof OrgField) {
			return "73f9bf0200001dac";
		}
		if (field instanceof AbstractBasedataField) {
			return ((AbstractBasedataField<?>) field).getBaseEntityId();
		}
		if (field instanceof MulBasedataField) {
			return ((MulBasedataField) field).getBaseEntityId();
		}
		return null;
	}

	/**
	 * GroupField, AssistantField and PeriodField are matched by exact simple class name, so a
	 * subclass with a different name is not rejected here; CityField is matched with instanceof
	 * and so covers subclasses.
	 */
	private static String checkRefLayoutFieldSupport(Field<?> field) {
		String simpleName = field.getClass().getSimpleName();
		if ("GroupField".equals(simpleName)) {
			return ResManager.loadKDString("GroupField 不支持设置列表布局。",
					"ComplexPropertyService_RL_GF", "bos-designer-ai");
		} else if (field instanceof CityField) {
			return ResManager.loadKDString("CityField 不支持设置列表布局。",
					"ComplexPropertyService_RL_CF", "bos-designer-ai");
		} else if ("AssistantField".equals(simpleName)) {
			return ResManager.loadKDString("AssistantField 不支持设置列表布局。",
					"ComplexPropertyService_RL_AF", "bos-designer-ai");
		} else if ("PeriodField".equals(simpleName)) {
			return ResManager.loadKDString("PeriodField 不支持设置列表布局。",
					"ComplexPropertyService_RL_PF", "bos-designer-ai");
		}
		return null;
	}

	/**
	 * 查询可用的组织职能列表
	 *
	 * @return 组织职能列表（每项含 key、name）；出错时返回空列表
	 */
	public static List<Map<String, String>> listOrgFuncs() {
		// Each map from the service may hold several entries, and each entry becomes one key/name
		// item. For example, [{a=X, b=Y}] yields two items.
		List<Map<String, String>> result = new ArrayList<>();
		try {
			List<Map<String, String>> listMap = OrgUnitServiceHelper.getOrgBizSelectorList();
			if (listMap != null) {
				for (Map<String, String> map : listMap) {
					for (Map.Entry<String, String> entry : map.entrySet()) {
						Map<String, String> item = new HashMap<>(4);
						item.put("key", entry.getKey());
						item.put("name", entry.getValue());
						result.add(item);
					}
				}
			}
		} catch (Exception e) {
			logger.error("listOrgFuncs error", e);
		}
		return result;
	}

	/**
	 * 设置组织字段的组织职能（OrgFuncs）
	 * 只有 OrgField 支持此属性
	 *
	 * 业务规则：
	 * 如果改变了职能，会重置该字段的过滤方案（OrgViewSchemeProp）
	 *
	 * @param formNumber    表单编码
	 * @param elementKey    字段标识
	 * @param orgFuncsKey   组织职能编码
	 */
	public static PropertyResult setOrgFuncs(String formNumber, String elementKey, String orgFuncsKey) {
		// Only OrgField is accepted. A blank key clears the functions to null and leaves the view
		// scheme untouched.
		return withField(formNumber, elementKey, "OrgFuncs", (ctx, field) -> {
			if (!(field instanceof OrgField)) {
				return ResManager.loadKDString("该字段不是组织字段，无法设置组织职能。",
						"ComplexPropertyService_OF_0", "bos-designer-ai");
			}

			OrgField orgField = (OrgField) field;

			// 清空操作
			if (StringUtils.isBlank(orgFuncsKey)) {
				orgField.setOrgFuncs(null);
				return null;
			}

			String newKey = orgFuncsKey.trim();

			// 校验组织职能是否存在
			List<Map<String, String>> allFuncs = OrgUnitServiceHelper.getOrgBizSelectorList();
			boolean found = false;
			if (allFuncs != null) {
				for (Map<String, String> map : allFuncs) {
					// Existence is checked by exact, case-sensitive key match against the trimmed
					// input.
					if (map.containsKey(newKey)) {
						found = true;
						break;
					}
				}
			}
			if (!found) {
				return String.format(
						ResManager.loadKDString("组织职能编码 '%1$s' 不存在于可选的组织职能列表中。",
								"ComplexPropertyService_OF_1", "bos-designer-ai"),
						orgFuncsKey);
			}

			// 如果改变了职能，重置过滤方案
			String oldKey = orgField.getOrgFuncs();
			// Change detection is case-insensitive and null-tolerant. A field with no previous key
			// always gets a fresh view scheme, while changing "ab" to "AB" keeps the existing one.
			if (!newKey.equalsIgnoreCase(oldKey)) {
				orgField.setOrgViewScheme(new OrgViewSchemeProp());
			}

			// 设置新的职能
			orgField.setOrgFuncs(newKey);
			return null;
		});
	}

}

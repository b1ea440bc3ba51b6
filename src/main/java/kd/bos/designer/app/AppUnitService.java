/*
 * Creates, lists, reads, updates and deletes feature groups (function packets) stored in an app's
 * metadata. Each method returns a result object with an error code and a localized message instead
 * of throwing. Every public method resolves the app id from an id or a number, checks the portal
 * view permission, loads the app metadata and then works on its function packet list. Add, update
 * and delete also check the environment, the addnewunit permission and developer ownership before
 * touching data. Add and update save the whole metadata object, then write a metadata log and an
 * operation log. The helper checks return null on success and a failed result otherwise, so
 * callers return the first non-null result.
 */
package kd.bos.designer.app;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalPermissionUtils;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;

/**
 * Holds only static constants; every method works from its parameter object and the metadata it
 * loads.
 */
public class AppUnitService {

    /**
     * Receives the warnings from writeMetaLog and the errors caught by each public method.
     */
    private static final Log LOG = LogFactory.getLog(AppUnitService.class);
    /**
     * Project name passed with every resource key to ResManager.loadKDString and
     * MultiLangEnumBridge, so localized messages are looked up under that project.
     */
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    /**
     * Resolve bizAppId from bizAppId or bizAppNumber.
     */
    String resolveBizAppId(String bizAppId, String bizAppNumber) {
        // An explicit id takes precedence, and the number is looked up only when the id is blank.
        // When both are blank this returns null, which each public caller turns into
        // APP_NOT_FOUND.
        if (StringUtils.isNotBlank(bizAppId)) {
            return bizAppId;
        }
        if (StringUtils.isNotBlank(bizAppNumber)) {
            return AppReader.getAppIdByNumber(bizAppNumber);
        }
        return null;
    }

    /**
     * Check environment is allowed for operations.
     */
    AppUnitResult checkEnv() {
        // Returns null when the environment allows changes; otherwise it wraps the returned
        // message in an ENV_NOT_ALLOWED failure that callers return as is.
        String envError = MetadataUtil.checkEnv();
        if (envError != null) {
            return AppUnitResult.fail("ENV_NOT_ALLOWED", envError);
        }
        return null;
    }

    /**
     * Check number format: must be alphanumeric + underscore, cannot start or end with underscore.
     */
    AppUnitResult checkNumberFormat(String number) {
        // Pattern.matches must match the whole string, so one bad character anywhere fails, and
        // the + also rejects an empty string. Example: "ab-c" fails here with AppUnitService_2,
        // while "_abc" passes the regex and fails the next check. Callers pass a non-null number,
        // since a null would throw here.
        String regex = "[a-zA-Z0-9_]+";
        if (!Pattern.matches(regex, number)) {
            return AppUnitResult.fail("PARAM_INVALID",
                    ResManager.loadKDString("编码必须由字母、数字或下划线组成。", "AppUnitService_2", BOS_DESIGNER_AI));
        }
        if (number.startsWith("_") || number.endsWith("_")) {
            return AppUnitResult.fail("PARAM_INVALID",
                    ResManager.loadKDString("编码不能以下划线开头或结尾。", "AppUnitService_3", BOS_DESIGNER_AI));
        }
        return null;
    }

    /**
     * Check number uniqueness within the given app.
     *
     * @param bizAppId      the app id to check in
     * @param number        the number to check
     * @param excludeUnitId the unit id to exclude (for update), null for add
     * @return true if unique
     */
    boolean checkNumberUnique(String bizAppId, String number, String excludeUnitId) {
        // Use getFunctionPacketByNumber to check if number exists in the app
        AppFunctionPacketElement existing = AppMetaServiceHelper.getFunctionPacketByNumber(number, bizAppId, false);
        // No packet with this number in the given app means the number is free.
        if (existing == null) {
            return true;
        }
        // On update, the unit's own current number does not count as a clash. On add,
        // excludeUnitId is null, so any existing match fails. Example: unit U1 already numbered
        // "abc" and updated with "abc" and exclude U1 returns true.
        if (excludeUnitId != null && excludeUnitId.equals(existing.getId())) {
            return true;
        }
        return false;
    }

    /**
     * Write metadata log; failures are only logged.
     */
    private void writeMetaLog(String appId) {
        try {
            // A fresh global id for each log entry.
            long logId = DB.genGlobalLongId();
            MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
            logService.addAppMetaLog(appId, MetaLogType.AppFunctionSave.getValue(), logId, MetaType.App.getValue());
        } catch (Exception e) {
            LOG.warn("Failed to write meta log for appId: " + appId, e);
        }
    }

    /**
     * Add unit (Feature Group).
     */
    public AppUnitResult addUnit(AppUnitAddParam param) {
        // Checks run in a fixed order and the first failure returns: app resolved, view
        // permission, environment, addnewunit permission, developer ownership, then parameter
        // rules. Nothing is written until all of them pass.
        try {
            // Resolve bizAppId
            String bizAppId = resolveBizAppId(param.getBizAppId(), param.getBizAppNumber());
            if (StringUtils.isBlank(bizAppId)) {
                return AppUnitResult.fail("APP_NOT_FOUND",
                        ResManager.loadKDString("应用不存在", "AppUnitService_4", BOS_DESIGNER_AI));
            }

            // Check devportal view permission
            if (!DevportalPermissionUtils.isDevportalViewPermission("47150e89000000ac")) {
                return AppUnitResult.fail("NO_PERMISSION",
                        ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "AppUnitService_5", BOS_DESIGNER_AI));
            }

            // Check environment
            AppUnitResult envResult = checkEnv();
            if (envResult != null) {
                return envResult;
            }

            // Check app permission: addnewunit
            if (!DevVerifyServiceHelper.verifyPermission("addnewunit", bizAppId)) {
                return AppUnitResult.fail("NO_PERMISSION",
                        ResManager.loadKDString("抱歉，您没有该应用的权限，请联系管理员。", "AppUnitService_6", BOS_DESIGNER_AI));
            }

            // Check resource belongs to current developer
            if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
                return AppUnitResult.fail("NO_PERMISSION",
                        ResManager.loadKDString("当前开发商没有该资源权限。", "AppUnitService_7", BOS_DESIGNER_AI));
            }

            // Validate params
            if (StringUtils.isBlank(param.getName())) {
                return AppUnitResult.fail("PARAM_INVALID",
                        ResManager.loadKDString("名称不能为空。", "AppUnitService_8", BOS_DESIGNER_AI));
            }
            if (StringUtils.isBlank(param.getNumber())) {
                return AppUnitResult.fail("PARAM_INVALID",
                        ResManager.loadKDString("编码不能为空。", "AppUnitService_9", BOS_DESIGNER_AI));
            }
            // The null check must come before the range check, which unboxes seq and would throw
            // on null.
            if (param.getSeq() == null) {
                return AppUnitResult.fail("PARAM_INVALID",
                        ResManager.loadKDString("序号不能为空。", "AppUnitService_10", BOS_DESIGNER_AI));
            }
            // Accepts 0 through 999. The bound also keeps the later shortValue conversion
            // lossless; for example, 999 stays 999, whereas 70000 would become 4464.
            if (param.getSeq() < 0 || param.getSeq() >= 1000) {
                return AppUnitResult.fail("PARAM_INVALID",
                        ResManager.loadKDString("序号取值范围为[0, 1000)。", "AppUnitService_22", BOS_DESIGNER_AI));
            }
            if (StringUtils.isBlank(param.getDescription())) {
                return AppUnitResult.fail("PARAM_INVALID",
                        ResManager.loadKDString("描述不能为空。", "AppUnitService_20", BOS_DESIGNER_AI));
            }

            // Check number format
            AppUnitResult formatResult = checkNumberFormat(param.getNumber());
            if (formatResult != null) {
                return formatResult;
            }

            // Check number uniqueness (including parent App for extend app)
            AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
            if (metadata == null) {
                return AppUnitResult.fail("APP_NOT_FOUND",
                        ResManager.loadKDString("应用不存在", "AppUnitService_4", BOS_DESIGNER_AI));
            }
            String appType = metadata.getDevType();
            // For devType "2", the number must be free in both this app and its parent app
            // (getParentId); other types check only this app. Passing null as excludeUnitId makes
            // any existing match a clash.
            if ("2".equals(appType)) {
                // Extend app: check uniqueness with both child app and parent app
                String appParentId = metadata.getParentId();
                if (!checkNumberUnique(bizAppId, param.getNumber(), null)
                        || !checkNumberUnique(appParentId, param.getNumber(), null)) {
                    return AppUnitResult.fail("PARAM_INVALID",
                            ResManager.loadKDString("编码已存在，请重新输入。", "AppUnitService_11", BOS_DESIGNER_AI));
                }
            } else {
                if (!checkNumberUnique(bizAppId, param.getNumber(), null)) {
                    return AppUnitResult.fail("PARAM_INVALID",
                            ResManager.loadKDString("编码已存在，请重新输入。", "AppUnitService_11", BOS_DESIGNER_AI));
                }
            }

            // Create the function packet element
            AppFunctionPacketElement functionPacket = AppMetaServiceHelper.CreateBlankAppFunctionPacketElement();
            // The id is generated here so it can be set on the packet and returned to the caller.
            String unitId = Uuid16.create().toString();
            functionPacket.setId(unitId);
            // Seq was range-checked above, so narrowing it to short keeps its value.
            functionPacket.setSeq(param.getSeq().shortValue());
            functionPacket.setName(new LocaleString(param.getName()));
            functionPacket.setNumber(param.getNumber());
            functionPacket.setDescription(new LocaleString(param.getDescription() != null ? param.getDescription() : ""));
            // A blank isLeaf becomes the string "true"; any other value is stored as given.
            functionPacket.setLeaf(StringUtils.isNotBlank(param.getIsLeaf()) ? param.getIsLeaf() : "true");

            // Set parent ID
            if (StringUtils.isBlank(param.getParentUnitId())) {
                functionPacket.setParentId(" ");
            } else {
                functionPacket.setParentId(param.getParentUnitId());
            }

            // Set parent name if parentUnitId is provided
            if (StringUtils.isNotBlank(param.getParentUnitId())) {
                // The parent is looked up in the same app only to copy its localized name. If it
                // is not found, the parent id is still stored and parentName stays unset.
                AppFunctionPacketElement parentPacket =
                        AppMetaServiceHelper.getFunctionPacketById(param.getParentUnitId(), bizAppId, false);
                if (parentPacket != null && parentPacket.getName() != null) {
                    functionPacket.setParentName(parentPacket.getName().getLocaleValue());
                }
            }

            // Add to metadata and save
            metadata.getAppFunctionPackets().add(functionPacket);
            AppMetaServiceHelper.save(metadata);

            // Write meta log
            writeMetaLog(bizAppId);

            // Add operation log
            MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "AppUnitService_12", BOS_DESIGNER_AI);
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("保存功能分组", "AppUnitService_13", BOS_DESIGNER_AI);
            AppUtils.addOpLog("bos_devportal_bizunit", "save", "bos_devportal_bizunit", "1", opName, opDesc,
                    new String[0]);

            // Returns the generated id and the submitted number.
            return AppUnitResult.success(unitId, param.getNumber());

        } catch (Exception e) {
            // Any exception from the lookups, the save or the logs ends here as ADD_UNIT_FAIL with
            // a generic message; the cause goes only to the log.
            LOG.error("Failed to add unit", e);
            return AppUnitResult.fail("ADD_UNIT_FAIL",
                    ResManager.loadKDString("新增功能分组失败，请稍后重试。", "AppUnitService_23", BOS_DESIGNER_AI));
        }
    }

    /**
     * List units (Feature Groups).
     */
    public AppUnitListResult listUnits(AppUnitListParam param) {
        // Read path: it needs only the view permission, with no environment, app-permission or
        // ownership check.
        try {
            // Resolve bizAppId
            String bizAppId = resolveBizAppId(param.getBizAppId(), param.getBizAppNumber());
            if (StringUtils.isBlank(bizAppId)) {
                return AppUnitListResult.fail("APP_NOT_FOUND",
                        ResManager.loadKDString("应用不存在", "AppUnitService_4", BOS_DESIGNER_AI));
            }

            // Check devportal view permission
            if (!DevportalPermissionUtils.isDevportalViewPermission("47150e89000000ac")) {
                return AppUnitListResult.fail("NO_PERMISSION",
                        ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "AppUnitService_5", BOS_DESIGNER_AI));
            }

            // Load metadata from cache
            AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            if (metadata == null) {
                return AppUnitListResult.fail("APP_NOT_FOUND",
                        ResManager.loadKDString("应用不存在", "AppUnitService_4", BOS_DESIGNER_AI));
            }

            List<AppFunctionPacketElement> appFunctionPackets = metadata.getAppFunctionPackets();
            // A null packet list is treated as empty, which gives a success with an empty tree.
            if (appFunctionPackets == null) {
                appFunctionPackets = Collections.emptyList();
            }

            // Collect all units as flat list
            List<AppUnitInfo> allUnits = new ArrayList<>(appFunctionPackets.size());
            for (AppFunctionPacketElement funcPacket : appFunctionPackets) {
                // Each packet is copied into a new AppUnitInfo. Its children list starts empty, so
                // buildTree can append to it and leaves return an empty list rather than null.
                AppUnitInfo info = new AppUnitInfo();
                info.setId(funcPacket.getId());
                info.setSeq(funcPacket.getSeq());
                info.setNumber(funcPacket.getNumber());
                // Name and description come from LocaleString.toString(), as in getUnit, while
                // parentName in add and update uses getLocaleValue().
                info.setName(funcPacket.getName() != null ? funcPacket.getName().toString() : "");
                info.setDescription(funcPacket.getDescription() != null ? funcPacket.getDescription().toString() : "");
                info.setBizAppId(bizAppId);
                info.setParentId(funcPacket.getParentId());
                info.setUnitType(funcPacket.getType());
                info.setIsLeaf(funcPacket.getLeaf());
                info.setChildren(new ArrayList<>());
                allUnits.add(info);
            }

            // Build tree structure: parentId empty/null = root node
            List<AppUnitInfo> tree = buildTree(allUnits);

            return AppUnitListResult.success(bizAppId, tree);

        } catch (Exception e) {
            LOG.error("Failed to list units", e);
            return AppUnitListResult.fail("LIST_UNIT_FAIL",
                    ResManager.loadKDString("查询功能分组列表失败，请稍后重试。", "AppUnitService_27", BOS_DESIGNER_AI));
        }
    }

    /**
     * Build tree from flat list. parentId empty/null or parent not found = root node.
     */
    private List<AppUnitInfo> buildTree(List<AppUnitInfo> allUnits) {
        // Build id -> unit map
        Map<String, AppUnitInfo> unitMap = new HashMap<>(allUnits.size());
        for (AppUnitInfo unit : allUnits) {
            unitMap.put(unit.getId(), unit);
        }

        // Assign children and identify roots
        List<AppUnitInfo> roots = new ArrayList<>();
        for (AppUnitInfo unit : allUnits) {
            String parentId = unit.getParentId();
            // A blank parent id, such as the single space stored for roots, or one that points
            // outside this list makes the unit a root. Example: A(" "), B(A), C(B) and D("X") give
            // roots A and D, with C under B under A.
            if (StringUtils.isBlank(parentId) || !unitMap.containsKey(parentId)) {
                // No parent or parent not found -> root node
                roots.add(unit);
            } else {
                AppUnitInfo parent = unitMap.get(parentId);
                // Guards units built without a children list; listUnits already sets one.
                if (parent.getChildren() == null) {
                    parent.setChildren(new ArrayList<>());
                }
                parent.getChildren().add(unit);
            }
        }

        return roots;
    }

    /**
     * Update unit (Feature Group).
     */
    public AppUnitResult updateUnit(AppUnitUpdateParam param) {
        // Same check chain as addUnit, with addnewunit also gating updates.
        try {
            // Resolve bizAppId
            String bizAppId = resolveBizAppId(param.getBizAppId(), param.getBizAppNumber());
            if (StringUtils.isBlank(bizAppId)) {
                return AppUnitResult.fail("APP_NOT_FOUND",
                        ResManager.loadKDString("应用不存在", "AppUnitService_4", BOS_DESIGNER_AI));
            }

            // Check devportal view permission
            if (!DevportalPermissionUtils.isDevportalViewPermission("47150e89000000ac")) {
                return AppUnitResult.fail("NO_PERMISSION",
                        ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "AppUnitService_5", BOS_DESIGNER_AI));
            }

            // Check environment
            AppUnitResult envResult = checkEnv();
            if (envResult != null) {
                return envResult;
            }

            // Check app permission: addnewunit (same as add)
            if (!DevVerifyServiceHelper.verifyPermission("addnewunit", bizAppId)) {
                return AppUnitResult.fail("NO_PERMISSION",
                        ResManager.loadKDString("抱歉，您没有该应用的权限，请联系管理员。", "AppUnitService_6", BOS_DESIGNER_AI));
            }

            // Check resource belongs to current developer
            if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
                return AppUnitResult.fail("NO_PERMISSION",
                        ResManager.loadKDString("当前开发商没有该资源权限。", "AppUnitService_7", BOS_DESIGNER_AI));
            }

            // Load metadata
            AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataById(bizAppId, false);
            if (metadata == null) {
                return AppUnitResult.fail("APP_NOT_FOUND",
                        ResManager.loadKDString("应用不存在", "AppUnitService_4", BOS_DESIGNER_AI));
            }

            // Validate unitId
            if (StringUtils.isBlank(param.getUnitId())) {
                return AppUnitResult.fail("PARAM_INVALID",
                        ResManager.loadKDString("功能分组ID不能为空。", "AppUnitService_21", BOS_DESIGNER_AI));
            }

            // Find the function packet element
            List<AppFunctionPacketElement> functionPackets = metadata.getAppFunctionPackets();
            AppFunctionPacketElement target = null;
            // Linear search by id; the first match is the one updated.
            for (AppFunctionPacketElement fp : functionPackets) {
                if (param.getUnitId().equals(fp.getId())) {
                    target = fp;
                    break;
                }
            }
            if (target == null) {
                return AppUnitResult.fail("UNIT_NOT_FOUND",
                        ResManager.loadKDString("功能分组不存在", "AppUnitService_14", BOS_DESIGNER_AI));
            }

            // If number changed, check format and uniqueness
            if (param.getNumber() != null && !param.getNumber().equals(target.getNumber())) {
                AppUnitResult formatResult = checkNumberFormat(param.getNumber());
                if (formatResult != null) {
                    return formatResult;
                }
                String appType = metadata.getDevType();
                if ("2".equals(appType)) {
                    String appParentId = metadata.getParentId();
                    if (!checkNumberUnique(bizAppId, param.getNumber(), param.getUnitId())
                            || !checkNumberUnique(appParentId, param.getNumber(), param.getUnitId())) {
                        return AppUnitResult.fail("PARAM_INVALID",
                                ResManager.loadKDString("编码已存在，请重新输入。", "AppUnitService_11", BOS_DESIGNER_AI));
                    }
                } else {
                    if (!checkNumberUnique(bizAppId, param.getNumber(), param.getUnitId())) {
                        return AppUnitResult.fail("PARAM_INVALID",
                                ResManager.loadKDString("编码已存在，请重新输入。", "AppUnitService_11", BOS_DESIGNER_AI));
                    }
                }
            }

            // Update fields (only provided fields)
            if (param.getSeq() != null) {
                if (param.getSeq() < 0 || param.getSeq() >= 1000) {
                    return AppUnitResult.fail("PARAM_INVALID",
                            ResManager.loadKDString("序号取值范围为[0, 1000)。", "AppUnitService_22", BOS_DESIGNER_AI));
                }
                target.setSeq(param.getSeq().shortValue());
            }
            if (param.getName() != null) {
                // A non-null blank name is rejected, whereas description accepts any non-null
                // value, including blank.
                if (StringUtils.isBlank(param.getName())) {
                    return AppUnitResult.fail("PARAM_INVALID",
                            ResManager.loadKDString("名称不能为空。", "AppUnitService_8", BOS_DESIGNER_AI));
                }
                target.setName(new LocaleString(param.getName()));
            }
            // Set even when unchanged, which is then a no-op.
            if (param.getNumber() != null) {
                target.setNumber(param.getNumber());
            }
            if (param.getDescription() != null) {
                target.setDescription(new LocaleString(param.getDescription()));
            }
            // Stored as given, with no "true" default here, unlike addUnit.
            if (param.getIsLeaf() != null) {
                target.setLeaf(param.getIsLeaf());
            }

            // Handle parent change
            if (param.getParentUnitId() != null) {
                if (StringUtils.isBlank(param.getParentUnitId())) {
                    // Empty string: move to root
                    target.setParentId(" ");
                    target.setParentName("");
                } else {
                    // Rejects moving a group under itself or its own subtree. That move would form
                    // a loop in which no member reaches a root, so buildTree would leave the whole
                    // loop out of the listed tree.
                    if (isSelfOrDescendant(functionPackets, target.getId(), param.getParentUnitId())) {
                        return AppUnitResult.fail("PARAM_INVALID",
                                ResManager.loadKDString("上级功能分组不能是当前功能分组或其下级。", "AppUnitService_28", BOS_DESIGNER_AI));
                    }
                    // An id not present in this app passes the cycle check and is stored, and
                    // buildTree then shows the unit as a root.
                    target.setParentId(param.getParentUnitId());
                    // Set parent name
                    AppFunctionPacketElement parentPacket =
                            AppMetaServiceHelper.getFunctionPacketById(param.getParentUnitId(), bizAppId, false);
                    if (parentPacket != null && parentPacket.getName() != null) {
                        target.setParentName(parentPacket.getName().getLocaleValue());
                    }
                }
            }

            // Save metadata
            AppMetaServiceHelper.save(metadata);

            // Write meta log
            writeMetaLog(bizAppId);

            // Add operation log
            MultiLangEnumBridge opName = new MultiLangEnumBridge("保存", "AppUnitService_12", BOS_DESIGNER_AI);
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("保存功能分组", "AppUnitService_13", BOS_DESIGNER_AI);
            AppUtils.addOpLog("bos_devportal_bizunit", "save", "bos_devportal_bizunit", "1", opName, opDesc,
                    new String[0]);

            // Returns the stored number: the new one if given, otherwise the old one.
            return AppUnitResult.success(param.getUnitId(), target.getNumber());

        } catch (Exception e) {
            LOG.error("Failed to update unit", e);
            return AppUnitResult.fail("UPDATE_UNIT_FAIL",
                    ResManager.loadKDString("修改功能分组失败，请稍后重试。", "AppUnitService_24", BOS_DESIGNER_AI));
        }
    }

    /**
     * Whether candidateId is unitId itself or one of its descendants.
     */
    private boolean isSelfOrDescendant(List<AppFunctionPacketElement> packets, String unitId, String candidateId) {
        // Maps each id to its parentId, then walks upward from candidateId; reaching unitId means
        // the candidate is unitId itself or lies beneath it. Example: with A at the root, B under
        // A and C under B, moving A under C walks C, B, A and returns true. Moving C under A walks
        // A, then " " maps to null, so it returns false.
        Map<String, String> parentMap = new HashMap<>(packets.size());
        for (AppFunctionPacketElement fp : packets) {
            parentMap.put(fp.getId(), fp.getParentId());
        }
        String current = candidateId;
        // The walk stops after packets.size()+1 steps, so it ends even if the stored parent links
        // already form a loop. An unknown id ends it at once through a null lookup.
        for (int i = 0; current != null && i <= packets.size(); i++) {
            if (current.equals(unitId)) {
                return true;
            }
            current = parentMap.get(current);
        }
        return false;
    }

    /**
     * Delete unit (Feature Group).
     */
    public AppUnitResult deleteUnit(AppUnitDeleteParam param) {
        // Same check chain as add and update.
        try {
            // Resolve bizAppId
            String bizAppId = resolveBizAppId(param.getBizAppId(), param.getBizAppNumber());
            if (StringUtils.isBlank(bizAppId)) {
                return AppUnitResult.fail("APP_NOT_FOUND",
                        ResManager.loadKDString("应用不存在", "AppUnitService_4", BOS_DESIGNER_AI));
            }

            // Check devportal view permission
            if (!DevportalPermissionUtils.isDevportalViewPermission("47150e89000000ac")) {
                return AppUnitResult.fail("NO_PERMISSION",
                        ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "AppUnitService_5", BOS_DESIGNER_AI));
            }

            // Check environment
            AppUnitResult envResult = checkEnv();
            if (envResult != null) {
                return envResult;
            }

            // Check app permission: addnewunit (same as add and update)
            if (!DevVerifyServiceHelper.verifyPermission("addnewunit", bizAppId)) {
                return AppUnitResult.fail("NO_PERMISSION",
                        ResManager.loadKDString("抱歉，您没有该应用的权限，请联系管理员。", "AppUnitService_6", BOS_DESIGNER_AI));
            }

            // Check resource belongs to current developer
            if (!AppUtils.checkResourceBelongsToCurDeveloper(bizAppId)) {
                return AppUnitResult.fail("NO_PERMISSION",
                        ResManager.loadKDString("当前开发商没有该资源权限。", "AppUnitService_7", BOS_DESIGNER_AI));
            }

            // Load metadata
            AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            if (metadata == null) {
                return AppUnitResult.fail("APP_NOT_FOUND",
                        ResManager.loadKDString("应用不存在", "AppUnitService_4", BOS_DESIGNER_AI));
            }

            // Validate unitId
            String unitId = param.getUnitId();
            if (StringUtils.isBlank(unitId)) {
                return AppUnitResult.fail("PARAM_INVALID",
                        ResManager.loadKDString("功能分组ID不能为空。", "AppUnitService_21", BOS_DESIGNER_AI));
            }

            // Check unit exists
            List<AppFunctionPacketElement> functionPackets = metadata.getAppFunctionPackets();
            boolean found = false;
            for (AppFunctionPacketElement fp : functionPackets) {
                if (unitId.equals(fp.getId())) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                return AppUnitResult.fail("UNIT_NOT_FOUND",
                        ResManager.loadKDString("功能分组不存在", "AppUnitService_14", BOS_DESIGNER_AI));
            }

            // Check for child nodes
            for (AppFunctionPacketElement fp : functionPackets) {
                String parentId = fp.getParentId();
                if (parentId != null && parentId.equals(unitId)) {
                    return AppUnitResult.fail("DELETE_UNIT_FAIL",
                            ResManager.loadKDString("当前功能分组包含子节点，不能删除。", "AppUnitService_15", BOS_DESIGNER_AI));
                }
            }

            // Check if unit has pages via QueryServiceHelper.exists
            QFilter pageFilter = new QFilter("bizunit", "=", unitId);
            // Pages linked to the group through the bizunit field of bos_devportal_unitrelform
            // block the delete.
            if (QueryServiceHelper.exists("bos_devportal_unitrelform", new QFilter[]{pageFilter})) {
                return AppUnitResult.fail("DELETE_UNIT_FAIL",
                        ResManager.loadKDString("当前功能分组包含页面，不能删除。", "AppUnitService_16", BOS_DESIGNER_AI));
            }

            // Check if unit has scripts via QueryServiceHelper.exists
            QFilter scriptFilter = new QFilter("bizunitid", "=", unitId);
            // Scripts in ide_pluginscript whose bizunitid is this group also block the delete.
            if (QueryServiceHelper.exists("ide_pluginscript", new QFilter[]{scriptFilter})) {
                return AppUnitResult.fail("DELETE_UNIT_FAIL",
                        ResManager.loadKDString("当前功能分组包含脚本，不能删除。", "AppUnitService_17", BOS_DESIGNER_AI));
            }

            // All checks pass, delete the unit
            AppMetaServiceHelper.deleteFunctionPacketById(unitId, bizAppId);

            // Add operation log
            MultiLangEnumBridge opName = new MultiLangEnumBridge("删除", "AppUnitService_18", BOS_DESIGNER_AI);
            MultiLangEnumBridge opDesc = new MultiLangEnumBridge("删除功能分组", "AppUnitService_19", BOS_DESIGNER_AI);
            AppUtils.addOpLog("bos_devportal_bizunit", "delete", "bos_devportal_bizunit", "1", opName, opDesc,
                    new String[0]);

            // A delete returns the id with no number.
            return AppUnitResult.success(unitId, null);

        } catch (Exception e) {
            LOG.error("Failed to delete unit", e);
            return AppUnitResult.fail("DELETE_UNIT_FAIL",
                    ResManager.loadKDString("删除功能分组失败，请稍后重试。", "AppUnitService_25", BOS_DESIGNER_AI));
        }
    }

    /**
     * Get unit info (Feature Group).
     */
    public AppUnitDetailResult getUnit(AppUnitGetParam param) {
        // Same read path as listUnits, needing only the view permission.
        try {
            // Resolve bizAppId
            String bizAppId = resolveBizAppId(param.getBizAppId(), param.getBizAppNumber());
            if (StringUtils.isBlank(bizAppId)) {
                return AppUnitDetailResult.fail("APP_NOT_FOUND",
                        ResManager.loadKDString("应用不存在", "AppUnitService_4", BOS_DESIGNER_AI));
            }

            // Check devportal view permission
            if (!DevportalPermissionUtils.isDevportalViewPermission("47150e89000000ac")) {
                return AppUnitDetailResult.fail("NO_PERMISSION",
                        ResManager.loadKDString("当前用户没有开发平台权限，请联系管理员。", "AppUnitService_5", BOS_DESIGNER_AI));
            }

            // Load metadata from cache
            AppMetadata metadata = AppMetaServiceHelper.loadAppMetadataFromCacheById(bizAppId, false);
            // Loading the metadata confirms the app exists; the unit itself is fetched by
            // getFunctionPacketById, not taken from this object.
            if (metadata == null) {
                return AppUnitDetailResult.fail("APP_NOT_FOUND",
                        ResManager.loadKDString("应用不存在", "AppUnitService_4", BOS_DESIGNER_AI));
            }

            // Validate unitId
            if (StringUtils.isBlank(param.getUnitId())) {
                return AppUnitDetailResult.fail("PARAM_INVALID",
                        ResManager.loadKDString("功能分组ID不能为空。", "AppUnitService_21", BOS_DESIGNER_AI));
            }

            // Find the function packet element
            AppFunctionPacketElement funcPacket =
                    AppMetaServiceHelper.getFunctionPacketById(param.getUnitId(), bizAppId, false);
            if (funcPacket == null) {
                return AppUnitDetailResult.fail("UNIT_NOT_FOUND",
                        ResManager.loadKDString("功能分组不存在", "AppUnitService_14", BOS_DESIGNER_AI));
            }

            // Build AppUnitInfo
            AppUnitInfo info = new AppUnitInfo();
            // Same field mapping as listUnits, but no children are filled, since a single unit is
            // returned without its subtree.
            info.setId(funcPacket.getId());
            info.setSeq(funcPacket.getSeq());
            info.setNumber(funcPacket.getNumber());
            info.setName(funcPacket.getName() != null ? funcPacket.getName().toString() : "");
            info.setDescription(funcPacket.getDescription() != null ? funcPacket.getDescription().toString() : "");
            info.setBizAppId(bizAppId);
            info.setParentId(funcPacket.getParentId());
            info.setUnitType(funcPacket.getType());
            info.setIsLeaf(funcPacket.getLeaf());

            return AppUnitDetailResult.success(info);

        } catch (Exception e) {
            LOG.error("Failed to get unit", e);
            return AppUnitDetailResult.fail("GET_UNIT_FAIL",
                    ResManager.loadKDString("查询功能分组失败，请稍后重试。", "AppUnitService_26", BOS_DESIGNER_AI));
        }
    }
}

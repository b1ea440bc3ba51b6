/*
 * Lists the plugins on a form and its main entity that the current ISV may edit, reading them
 * straight from the metadata. Both public entry points fetch the current ISV first and, once a
 * form id is known, hand off to the private queryEditablePluginsById. That method appends
 * form-level plugins through extractFormPlugins and then entity-level ones through
 * extractEntityPlugins, all into one shared result list. Every plugin passes through
 * collectEditablePlugins, which applies the ISV check and builds a DymEditablePluginInfo. Entries
 * come out in a fixed order: root form, list, mobile bill, mobile list, each operation in turn,
 * then base data controllers.
 */
package kd.bos.designer.property.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.Plugin;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;

/**
 * 动态表单可编辑插件查询服务（基于元数据）
 * 遍历表单元数据和实体元数据获取插件，返回ISV与当前ISV一致或无法获取ISV的插件
 */
public class DymEditablePluginQueryByMetaService {

    private static final Log logger = LogFactory.getLog(DymEditablePluginQueryByMetaService.class);

    /**
     * 根据表单编码查询所有可编辑的插件（包含表单层和实体层）
     *
     * @param formNumber 表单编码
     * @return 可编辑插件列表
     */
    public List<DymEditablePluginInfo> queryEditablePlugins(String formNumber) {
        // A blank number stops before the ISV and form lookups; a blank current ISV or an unknown
        // form number also gives an empty list.
        if (StringUtils.isBlank(formNumber)) {
            logger.warn("formNumber is blank");
            return Collections.emptyList();
        }

        try {
            //1. 获取当前ISV
            String currentIsv = MetadataUtil.getCurrentIsv();
            if (StringUtils.isBlank(currentIsv)) {
                logger.warn("Failed to get current ISV");
                return Collections.emptyList();
            }

            //2. 获取表单ID
            String formId = MetadataUtil.getFormIdByNumber(formNumber);
            if (StringUtils.isBlank(formId)) {
                logger.warn("Form not found: {}", formNumber.replaceAll("[\\r\\n\\t]", "_"));
                return Collections.emptyList();
            }

            // Errors inside the delegated read are caught below, so a failure partway through
            // drops everything collected so far and returns an empty list.
            return queryEditablePluginsById(formId, currentIsv);

        } catch (Exception e) {
            logger.error("Failed to query editable plugins, formNumber={}",
                    formNumber.replaceAll("[\\r\\n\\t]", "_"), e);
            return Collections.emptyList();
        }
    }

    /**
     * 根据表单ID查询所有可编辑的插件（包含表单层和实体层）
     *
     * @param formId 表单ID
     * @return 可编辑插件列表
     */
    public List<DymEditablePluginInfo> queryEditablePluginsById(String formId) {
        // Same flow as queryEditablePlugins without the number lookup: after the blank and ISV
        // checks, the id goes straight to the metadata read.
        if (StringUtils.isBlank(formId)) {
            logger.warn("formId is blank");
            return Collections.emptyList();
        }

        try {
            //1. 获取当前ISV
            String currentIsv = MetadataUtil.getCurrentIsv();
            if (StringUtils.isBlank(currentIsv)) {
                logger.warn("Failed to get current ISV");
                return Collections.emptyList();
            }

            return queryEditablePluginsById(formId, currentIsv);

        } catch (Exception e) {
            logger.error("Failed to query editable plugins, formId={}",
                    formId.replaceAll("[\\r\\n\\t]", "_"), e);
            return Collections.emptyList();
        }
    }

    /**
     * Catches nothing itself, so its exceptions reach the public caller's catch. A form whose
     * entity id is blank yields form-level plugins only.
     */
    private List<DymEditablePluginInfo> queryEditablePluginsById(String formId, String currentIsv) {
        List<DymEditablePluginInfo> result = new ArrayList<>();

        FormMetadata formMetadata = MetadataUtil.readFormMetadata(formId);
        if (formMetadata == null) {
            logger.warn("Failed to read form metadata, formId={}", formId.replaceAll("[\\r\\n\\t]", "_"));
            return Collections.emptyList();
        }

        // 表单层插件
        extractFormPlugins(formMetadata, currentIsv, result);

        // 实体层插件（Operation和BaseEntity）
        String entityId = formMetadata.getEntityId();
        if (StringUtils.isNotBlank(entityId)) {
            extractEntityPlugins(entityId, currentIsv, result);
        }

        return result;
    }

    /**
     * 从FormMetadata中提取表单层插件
     */
    private void extractFormPlugins(FormMetadata formMetadata, String currentIsv,
                                    List<DymEditablePluginInfo> result) {
        // The root's own plugins are always tagged BILL_FORM, whatever kind of root it is. The
        // list and mobile layouts are read only when the root is a BillFormAp, and each is skipped
        // if its metadata or root is missing.
        FormAp rootAp = formMetadata.getRootAp();
        if (rootAp == null) {
            return;
        }

        // 根AP的插件
        collectEditablePlugins(rootAp.getPlugins(), currentIsv,
                DymEditablePluginInfo.PluginLocation.BILL_FORM, null, null, result);

        if (rootAp instanceof BillFormAp) {
            BillFormAp billAp = (BillFormAp) rootAp;

            // 列表元数据的插件
            FormMetadata listMeta = billAp.getListMeta();
            if (listMeta != null && listMeta.getRootAp() != null) {
                collectEditablePlugins(listMeta.getRootAp().getPlugins(), currentIsv,
                        DymEditablePluginInfo.PluginLocation.LIST_FORM, null, null, result);
            }

            // 移动单据元数据的插件
            FormMetadata mobMeta = billAp.getMobMeta();
            if (mobMeta != null && mobMeta.getRootAp() != null) {
                collectEditablePlugins(mobMeta.getRootAp().getPlugins(), currentIsv,
                        DymEditablePluginInfo.PluginLocation.MOBILE_BILL_FORM, null, null, result);
            }

            // 移动列表元数据的插件
            FormMetadata mobListMeta = billAp.getMobListMeta();
            if (mobListMeta != null && mobListMeta.getRootAp() != null) {
                collectEditablePlugins(mobListMeta.getRootAp().getPlugins(), currentIsv,
                        DymEditablePluginInfo.PluginLocation.MOBILE_LIST_FORM, null, null, result);
            }
        }
    }

    /**
     * 从EntityMetadata中提取实体层插件
     */
    private void extractEntityPlugins(String entityId, String currentIsv,
                                      List<DymEditablePluginInfo> result) {
        // Only the first entry of the entity items is examined, and it must be a MainEntity or
        // nothing is collected.
        EntityMetadata entityMetadata = MetadataUtil.readEntityMetadata(entityId);
        if (entityMetadata == null || entityMetadata.getItems() == null
                || entityMetadata.getItems().isEmpty()) {
            return;
        }

        Object firstItem = entityMetadata.getItems().get(0);
        if (!(firstItem instanceof MainEntity)) {
            return;
        }

        MainEntity mainEntity = (MainEntity) firstItem;

        // 操作(Operation)插件
        List<Operation> operations = mainEntity.getOperations();
        if (operations != null) {
            // Each operation contributes its own plugins together with its key and its name
            // converted to a string, or a null name when it has none.
            for (Operation op : operations) {
                collectEditablePlugins(op.getPlugins(), currentIsv,
                        DymEditablePluginInfo.PluginLocation.OPERATION,
                        op.getKey(), op.getName() != null ? op.getName().toString() : null, result);
            }
        }

        // 基础资料控制器插件
        if (firstItem instanceof BaseEntity) {
            // Base data controllers are read from the same first item, so they are added only when
            // that item also passed the MainEntity check above.
            BaseEntity baseEntity = (BaseEntity) firstItem;
            collectEditablePlugins(baseEntity.getBasedataControllers(), currentIsv,
                    DymEditablePluginInfo.PluginLocation.BASEDATA_CONTROLLER, null, null, result);
        }
    }

    /**
     * 将Plugin列表转换为DymEditablePluginInfo并按ISV过滤
     */
    private void collectEditablePlugins(List<Plugin> plugins, String currentIsv,
                                        DymEditablePluginInfo.PluginLocation location,
                                        String operationKey, String operationName,
                                        List<DymEditablePluginInfo> result) {
        // A null list is ignored; entries are appended to result in the list's order, with no
        // de-duplication.
        if (plugins == null) {
            return;
        }

        for (Plugin plugin : plugins) {
            // ISV过滤：插件ISV与当前ISV不一致时跳过，无法获取ISV时视为可编辑
            String pluginIsv = null;
            // The ISV is read by reflection through a getIsv method. If that method is missing,
            // throws, or returns a non-String, the exception is caught and the ISV stays null,
            // which keeps the plugin. With current ISV isvA, a plugin reporting isvB is skipped,
            // while one reporting isvA or null is kept.
            try {
                pluginIsv = (String) plugin.getClass().getMethod("getIsv").invoke(plugin);
            } catch (Exception e) {
                logger.debug("Plugin.getIsv() not available, treating as editable: {}",
                        plugin.getClassName());
            }
            if (pluginIsv != null && !StringUtils.equals(currentIsv, pluginIsv)) {
                continue;
            }

            DymEditablePluginInfo info = new DymEditablePluginInfo();
            info.setLocation(location);
            info.setClassName(plugin.getClassName());
            info.setDescription(plugin.getDescription());
            info.setEnabled(plugin.isEnabled());
            info.setBizAppId(plugin.getBizAppId());
            // Type code 1 maps to JAVASCRIPT, 4 to KINGSCRIPT, and every other code to JAVA.
            switch (plugin.getType()) {
                case 1:
                    info.setPluginType("JAVASCRIPT");
                    break;
                case 4:
                    info.setPluginType("KINGSCRIPT");
                    break;
                default:
                    info.setPluginType("JAVA");
                    break;
            }
            info.setFpk(plugin.getFpk());

            // Form-level and controller entries pass a null key, so their operation fields stay
            // null.
            if (operationKey != null) {
                info.setOperationKey(operationKey);
                info.setOperationName(operationName);
            }

            result.add(info);
        }
    }
}

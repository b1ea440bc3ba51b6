/*
 * Stand-in for the host designer's page data: builds a new form (layout and entity metadata) from
 * a template or parent form, or blank by model type (a bill with bare list and mobile layouts), and
 * saves it through MetadataWriter. The content map carries the new form's "id" and its two
 * metadata objects.
 */
package kd.bos.designer.dao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.isv.ISVService;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.dao.MetadataWriter;
import kd.bos.metadata.entity.BaseEntity;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.exception.ErrorInfo;
import kd.bos.metadata.form.BasedataFormAp;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileBillFormAp;
import kd.bos.servicehelper.DBServiceHelper;

public class DesignerData {

    public static final String FORM = "formMeta";
    public static final String ENTITY = "entityMeta";

    /**
     * bizInfo: modelType, id (the new form's number), name, bizappid, and parentId (the form it
     * inherits) or none for a blank form.
     */
    public Map<String, Object> createBlankModel(Map<String, Object> bizInfo) {
        String number = (String) bizInfo.get("id");
        String parentId = (String) bizInfo.get("parentId");
        String formId = DBServiceHelper.genStringId();
        FormMetadata form;
        EntityMetadata entity;
        if (parentId != null && !parentId.trim().isEmpty()) {
            form = (FormMetadata) MetadataDao.readMeta(parentId, MetaCategory.Form);
            if (form == null) {
                throw new IllegalArgumentException("no form " + parentId + " to inherit");
            }
            entity = (EntityMetadata) MetadataDao.readMeta(form.getEntityId(), MetaCategory.Entity);
            rekey(form, entity, formId, number);
        } else {
            form = new FormMetadata();
            entity = new EntityMetadata();
            blank(form, entity, (String) bizInfo.get("modelType"), formId, number);
        }
        LocaleString name = new LocaleString((String) bizInfo.get("name"));
        for (AbstractMetadata meta : new AbstractMetadata[]{form, entity}) {
            meta.setId(formId);
            meta.setKey(number);
            meta.setName(name);
            meta.setBizappId((String) bizInfo.get("bizappid"));
            meta.setIsv(ISVService.getISVInfo().getId());
            meta.setParentId(parentId);
            meta.setDevType("0");
        }
        form.getRootAp().setName(name);
        entity.getRootEntity().setName(name);
        form.setEntityId(formId);
        Map<String, Object> content = new HashMap<>();
        content.put("id", formId);
        content.put(FORM, form);
        content.put(ENTITY, entity);
        return content;
    }

    /** Saves the content's form and entity; answers {success, message, errors}. */
    public Map<String, Object> save(Map<String, Object> content, boolean verify) {
        Map<String, Object> result = new MetadataWriter().save(new AbstractMetadata[]{
                (AbstractMetadata) content.get(FORM), (AbstractMetadata) content.get(ENTITY)});
        List<ErrorInfo> errors = new ArrayList<>();
        if (!Boolean.TRUE.equals(result.get("success"))) {
            ErrorInfo error = new ErrorInfo();
            error.setError(String.valueOf(result.get("message")));
            errors.add(error);
        }
        result.put("errors", errors);
        return result;
    }

    // The inherited layout and entity keep their elements; their roots take the new id and number.
    private static void rekey(FormMetadata form, EntityMetadata entity, String formId, String number) {
        FormAp root = form.getRootAp();
        String oldRoot = root.getId();
        for (ControlAp<?> item : form.getItems()) {
            if (oldRoot.equals(item.getParentId())) {
                item.setParentId(formId);
            }
        }
        root.setId(formId);
        root.setKey(number);
        MainEntity rootEntity = entity.getRootEntity();
        String oldEntity = rootEntity.getId();
        for (EntityItem<?> item : entity.getItems()) {
            if (oldEntity.equals(item.getParentId())) {
                item.setParentId(formId);
            }
        }
        rootEntity.setId(formId);
        rootEntity.setKey(number);
        rootEntity.setTableName("tk_" + number);
        form.createIndex();
        entity.createIndex(true);
    }

    private static void blank(FormMetadata form, EntityMetadata entity, String modelType, String formId, String number) {
        boolean base = "BaseFormModel".equals(modelType);
        boolean bill = base || modelType == null || modelType.startsWith("Bill");
        FormAp root = base ? new BasedataFormAp() : bill ? new BillFormAp() : new FormAp();
        MainEntity rootEntity = base ? new BaseEntity() : bill ? new BillEntity() : new MainEntity();
        root.setId(formId);
        root.setKey(number);
        rootEntity.setId(formId);
        rootEntity.setKey(number);
        rootEntity.setTableName("tk_" + number);
        form.setModelType(modelType);
        entity.setModelType(modelType);
        form.getItems().add(root);
        entity.getItems().add(rootEntity);
        if (root instanceof BillFormAp) {
            // A bill or base data form carries its list, mobile and mobile list layouts, each a
            // bare layout of its own; forms inheriting it copy them.
            BillFormAp billAp = (BillFormAp) root;
            billAp.setListMeta(layout(new FormAp(), formId + "_list", number));
            billAp.setMobMeta(layout(new MobileBillFormAp(), formId + "_mob", number));
            billAp.setMobListMeta(layout(new FormAp(), formId + "_moblist", number));
        }
    }

    private static FormMetadata layout(FormAp root, String id, String number) {
        FormMetadata layout = new FormMetadata();
        root.setId(id);
        root.setKey(number);
        layout.setId(id);
        layout.setKey(number);
        layout.getItems().add(root);
        return layout;
    }
}

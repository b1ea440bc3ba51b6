/*
 * Stand-in for the host platform's own seed data, written on the database's first use: a platform
 * cloud and the template app (id 0a1f79d7000024ac, at the platform version), both of the
 * platform's own developer "bos", holding the template forms bos_billtpl (id
 * 0A1F79D7BILL01; a bill: bill number, status, an org, a currency, a combo, an assistant and a
 * formula field, toolbar, save and submit, mobile form and list layouts) and bos_basetpl (id
 * 0A1F79D7BASE01; base data: number, name, save), their fields in a field set (fs_baseinfo) of
 * the content panel (contentpanelflex), bos_billorgtpl (id 0A1F79D7BORG01; built as bos_billtpl,
 * with its org field), each with a list layout (list toolbar, filter
 * views, a list column per field), and the base data forms bd_currency, bd_unit,
 * bd_customer, bd_material and bd_supplier built on bos_basetpl, and the parameter forms
 * bos_billparameter and bos_useroption (blank). Their ids are fixed.
 */
package kd.bos.metadata.dao;

import java.sql.ResultSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.dao.DesignerData;
import kd.bos.entity.DBVersion;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.MainEntity;
import kd.bos.metadata.entity.businessfield.AssistantField;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.businessfield.BillNoField;
import kd.bos.metadata.entity.businessfield.BillStatusField;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.FormulaField;
import kd.bos.metadata.entity.commonfield.MuliLangTextField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.entity.operation.Operation;
import kd.bos.metadata.filter.FilterContainerAp;
import kd.bos.metadata.filter.FilterGridViewAp;
import kd.bos.metadata.filter.SchemeFilterViewAp;
import kd.bos.metadata.form.BillFormAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.MobileBillFormAp;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.form.control.BarItemAp;
import kd.bos.metadata.form.control.FieldAp;
import kd.bos.metadata.form.control.ToolbarAp;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.metadata.list.MobileListFormAp;
import kd.bos.orm.EntityTables;

public final class HostSeed {

    static final String TEMPLATE_APP = "0a1f79d7000024ac";
    private static final String PLATFORM_CLOUD = "0a1f79d7000010ac";
    /** The platform's own developer, whose cloud, app and forms no other developer may change. */
    private static final String PLATFORM_ISV = "bos";

    private HostSeed() {
    }

    /** Writes the seed data unless the template app is already there. */
    public static void seed() {
        if (DB.query(DBRoute.meta, "SELECT 1 FROM t_meta_bizapp WHERE fid = ?", new Object[]{TEMPLATE_APP}, ResultSet::next)) {
            return;
        }
        DB.update(DBRoute.meta, "INSERT INTO t_meta_bizcloud (fid, fnumber, fisv, fsequence, ftype) VALUES (?, 'bos_platform', ?, 0, '0')",
                new Object[]{PLATFORM_CLOUD, PLATFORM_ISV});
        names("t_meta_bizcloud_l", PLATFORM_CLOUD, "平台", "Platform");
        DB.update(DBRoute.meta, "INSERT INTO t_meta_bizapp (fid, fnumber, fbizcloudid, fisv, fdevtype, fmasterid, fdeploystatus, "
                + "fvisible, fsequence, fversion) VALUES (?, 'bos_template', ?, ?, '0', ?, '2', '0', 0, ?)",
                new Object[]{TEMPLATE_APP, PLATFORM_CLOUD, PLATFORM_ISV, TEMPLATE_APP, DBVersion.getVer()});
        names("t_meta_bizapp_l", TEMPLATE_APP, "模板应用", "Templates");
        String billTpl = form("0A1F79D7BILL01", "bos_billtpl", "单据模板|Bill template", "BillFormModel", null);
        String billOrgTpl = form("0A1F79D7BORG01", "bos_billorgtpl", "组织单据模板|Bill template with org", "BillFormModel", null);
        String baseTpl = form("0A1F79D7BASE01", "bos_basetpl", "基础资料模板|Base data template", "BaseFormModel", null);
        form("0A1F79D7CURR01", "bd_currency", "币别|Currency", null, baseTpl);
        form("0A1F79D7UNIT01", "bd_unit", "计量单位|Unit", null, baseTpl);
        form("0A1F79D7CUST01", "bd_customer", "客户|Customer", null, baseTpl);
        form("0A1F79D7MATL01", "bd_material", "物料|Material", null, baseTpl);
        form("0A1F79D7SUPP01", "bd_supplier", "供应商|Supplier", null, baseTpl);
        form("0A1F79D7PBIL01", "bos_billparameter", "单据参数|Bill parameters", "ParameterFormModel_bill", null);
        form("0A1F79D7POPT01", "bos_useroption", "用户选项|User options", "ParameterFormModel_option", null);
        DB.update(DBRoute.meta, "UPDATE t_meta_formdesign SET fisinherit = TRUE, fistemplate = '1' WHERE fid IN (?, ?, ?)",
                new Object[]{billTpl, billOrgTpl, baseTpl});
        DB.update(DBRoute.meta, "UPDATE t_meta_entitydesign SET fistemplate = '1' WHERE fid IN (?, ?, ?)", new Object[]{billTpl, billOrgTpl, baseTpl});
    }

    private static void names(String table, String id, String zh, String en) {
        for (String[] t : new String[][]{{"zh_CN", zh}, {"en_US", en}}) {
            Map<String, Object> cols = new LinkedHashMap<>();
            cols.put("fname", t[1]);
            EntityTables.upsert(table, id, t[0], cols, false);
        }
    }

    // names: the Chinese and the English name, separated by "|".
    private static String form(String id, String number, String names, String modelType, String parentId) {
        String name = names.split("\\|")[0];
        Map<String, Object> bizInfo = new HashMap<>();
        bizInfo.put("id", number);
        bizInfo.put("name", name);
        bizInfo.put("modelType", modelType);
        bizInfo.put("bizappid", TEMPLATE_APP);
        bizInfo.put("parentId", parentId);
        DesignerData designer = new DesignerData();
        Map<String, Object> content = designer.createBlankModel(bizInfo);
        FormMetadata form = (FormMetadata) content.get(DesignerData.FORM);
        EntityMetadata entity = (EntityMetadata) content.get(DesignerData.ENTITY);
        // The platform's own forms have fixed ids.
        String newId = (String) content.put("id", id);
        for (ControlAp<?> item : form.getItems()) {
            item.setId(newId.equals(item.getId()) ? id : item.getId());
            item.setParentId(newId.equals(item.getParentId()) ? id : item.getParentId());
        }
        for (EntityItem<?> item : entity.getItems()) {
            item.setId(newId.equals(item.getId()) ? id : item.getId());
            item.setParentId(newId.equals(item.getParentId()) ? id : item.getParentId());
        }
        form.setId(id);
        form.setEntityId(id);
        entity.setId(id);
        for (LocaleString text : new LocaleString[]{form.getName(), entity.getName()}) {
            text.put("zh_CN", name);
            text.put("en_US", names.split("\\|")[1]);
        }
        form.setIsv(PLATFORM_ISV);
        entity.setIsv(PLATFORM_ISV);
        form.setDevType("1");
        entity.setDevType("1");
        if (parentId == null && !modelType.startsWith("ParameterFormModel")) {
            MainEntity root = entity.getRootEntity();
            boolean bill = "BillFormModel".equals(modelType);
            // The content panel holds the header field set, where the fields are laid out.
            control(new FlexPanelAp(), number + "_content", "contentpanelflex", form.getId(), form);
            control(new FieldsetPanelAp(), number + "_baseinfo", "fs_baseinfo", number + "_content", form);
            field(form, entity, bill ? new BillNoField() : new TextField(), bill ? "billno" : "number",
                    bill ? "单据编号" : "编码", bill ? "fbillno" : "fnumber", 1);
            field(form, entity, bill ? new BillStatusField() : new MuliLangTextField(), bill ? "billstatus" : "name",
                    bill ? "单据状态" : "名称", bill ? "fbillstatus" : "fname", 2);
            if (bill) {
                // The kinds of field the property settings work on, and the bill's mobile layouts.
                field(form, entity, new OrgField(), "org", "组织", "forgid", 3);
                BasedataField currency = new BasedataField();
                currency.setBaseEntityId("0A1F79D7CURR01");
                field(form, entity, currency, "currency", "币别", "fcurrencyid", 4);
                field(form, entity, new ComboField(), "priority", "优先级", "fpriority", 5);
                field(form, entity, new AssistantField(), "region", "地区", "fregionid", 6);
                field(form, entity, new FormulaField(), "total", "合计", "ftotal", 7);
            }
            ToolbarAp toolbar = new ToolbarAp();
            toolbar.setId(number + "_tbmain");
            toolbar.setKey("tbmain");
            toolbar.setParentId(form.getId());
            form.getItems().add(toolbar);
            String[][] ops = bill ? new String[][]{{"save", "保存"}, {"submit", "提交"}} : new String[][]{{"save", "保存"}};
            for (String[] op : ops) {
                Operation operation = new Operation();
                operation.setId(number + "_op_" + op[0]);
                operation.setKey(op[0]);
                operation.setOperationType(op[0]);
                operation.setName(new LocaleString(op[1]));
                root.getOperations().add(operation);
                BarItemAp bar = new BarItemAp();
                bar.setId(number + "_bar_" + op[0]);
                bar.setKey("bar_" + op[0]);
                bar.setName(new LocaleString(op[1]));
                bar.setParentId(toolbar.getId());
                form.getItems().add(bar);
            }
            if (bill) {
                ((BillFormAp) form.getRootAp()).setMobMeta(mobileLayout(form, new MobileBillFormAp(), number + "_mob"));
                ((BillFormAp) form.getRootAp()).setMobListMeta(mobileLayout(form, new MobileListFormAp(), number + "_mobl"));
            }
            form.createIndex();
            entity.createIndex(true);
            ((BillFormAp) form.getRootAp()).setListMeta(listMeta(id, number, bill ? "billno" : "number", bill ? "billstatus" : "name"));
        }
        Map<String, Object> saved = designer.save(content, false);
        if (!Boolean.TRUE.equals(saved.get("success"))) {
            throw new IllegalStateException("cannot seed " + number + ": " + saved.get("message"));
        }
        return form.getId();
    }

    /** A mobile layout nested in the bill: its root and a copy of each control of the form. */
    private static FormMetadata mobileLayout(FormMetadata form, FormAp root, String id) {
        FormMetadata layout = new FormMetadata();
        layout.setId(id);
        layout.setKey(id);
        layout.setEntityId(form.getEntityId());
        Map<String, String> ids = new HashMap<>();
        form.getItems().forEach(item -> ids.put(item.getId(), item instanceof FormAp ? id : id + "_" + item.getKey()));
        root.setId(id);
        root.setKey(id);
        layout.getItems().add(root);
        for (ControlAp<?> item : form.getItems()) {
            if (!(item instanceof FormAp)) {
                ControlAp<?> copy = (ControlAp<?>) MetadataDao.fromText(MetadataDao.toText(item));
                copy.setId(ids.get(item.getId()));
                copy.setParentId(ids.get(item.getParentId()));
                layout.getItems().add(copy);
            }
        }
        layout.createIndex();
        return layout;
    }

    // The template's list layout: the list toolbar, the filter container with the common and the
    // scheme filter views, and the list with its grid view holding a column per seeded field.
    private static FormMetadata listMeta(String formId, String number, String... fields) {
        FormMetadata list = new FormMetadata();
        String root = formId + "_LIST";
        list.setId(root);
        list.setKey(number + "_list");
        control(new FormAp(), root, number + "_list", null, list);
        control(new ToolbarAp(), root + "_TB", "toolbarap", root, list);
        control(new FilterContainerAp(), root + "_FC", "filtercontainerap", root, list);
        control(new FilterGridViewAp(), root + "_FG", "filtergridviewap", root + "_FC", list);
        control(new SchemeFilterViewAp(), root + "_FS", "schemefilterviewap", root + "_FC", list);
        control(new BillListAp(), root + "_BL", "billlistap", root, list);
        control(new ListGridViewAp(), root + "_GV", "gridview", root + "_BL", list);
        for (String field : fields) {
            control(new ListColumnAp(), root + "_" + field, field, root + "_GV", list).setListFieldId(field);
        }
        list.createIndex();
        return list;
    }

    private static <T extends ControlAp<?>> T control(T ap, String id, String key, String parentId, FormMetadata layout) {
        ap.setId(id);
        ap.setKey(key);
        ap.setName(new LocaleString(key));
        ap.setParentId(parentId);
        ap.setIndex(layout.getItems().size());
        layout.getItems().add(ap);
        return ap;
    }

    private static void field(FormMetadata form, EntityMetadata entity, Field<?> field, String key, String name, String column, int index) {
        field.setId(form.getId() + "_" + key);
        field.setKey(key);
        field.setName(new LocaleString(name));
        field.setFieldName(column);
        field.setParentId(entity.getRootEntity().getId());
        entity.getItems().add(field);
        FieldAp ap = new FieldAp();
        ap.setId(field.getId());
        ap.setKey(key);
        ap.setName(new LocaleString(name));
        ap.setFieldId(field.getId());
        ap.setParentId(form.getKey() + "_baseinfo");
        ap.setIndex(index);
        form.getItems().add(ap);
    }
}

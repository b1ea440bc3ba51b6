/*
 * Tests the form endpoints under /ai-meta/form: templates, view, available, copy, move,
 * enableDisable, inherit, layout, export, upload, import, extend and delete. Each test instance
 * builds its own Fixtures app, whose two groups are unitId and otherUnitId, and makes its bill
 * forms with fx.billForm. action posts to /ai-meta/form/action/<name>, and the statically imported
 * data unwraps each successful answer. Several tests depend on call order: layouts are made on an
 * existing form, an export URL is read before the form is deleted, and a form is deleted only
 * after the layouts that use it.
 */
package kd.bos.designer.form;

import static kd.bos.designer.Fixtures.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.cache.CacheFactory;
import kd.bos.designer.Fixtures;
import kd.bos.designer.GatewayCall;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.deploy.DeployFile;

/** The form actions, templates and delete, through the gateway. */
class FormActionApiTest {

    private final Fixtures fx = new Fixtures();

    private JSONObject action(String name, String body) {
        return GatewayCall.post("/ai-meta/form/action/" + name, body);
    }

    @Test
    void publicTemplatesOfferTheBillTemplateAndABlankPage() {
        // Public bill templates come in this order, ending with blankPage; the fixture app offers
        // no business templates of its own.
        JSONArray templates = data(GatewayCall.post("/ai-meta/form/template/public", "{\"modelType\":\"BillFormModel\"}")).getJSONArray("templates");
        assertEquals(List.of("bos_billorgtpl", "bos_billtpl", "blankPage"), templates.stream()
                .map(template -> ((JSONObject) template).getString("number")).collect(Collectors.toList()));
        assertTrue(data(GatewayCall.post("/ai-meta/form/template/biz", "{\"bizAppId\":\"" + fx.appId + "\",\"modelType\":\"BillFormModel\"}"))
                .getJSONArray("templates").isEmpty());
    }

    @Test
    void inheritedFormIsViewedCopiedMovedAndDisabled() {
        String formId = fx.billForm("f" + fx.tag).getString("formId");
        JSONArray nodes = data(action("view", "{\"formId\":\"" + formId + "\"}")).getJSONArray("nodes");
        // Node 1 of the view is the bill template the form inherits from.
        assertEquals("bos_billtpl", nodes.getJSONObject(1).getString("number"));
        assertTrue(data(action("available", "{\"formId\":\"" + formId + "\",\"bizAppId\":\"" + fx.appId + "\"}"))
                .getJSONObject("actions").getJSONObject("copy").getBooleanValue("available"));
        data(action("copy", "{\"formId\":\"" + formId + "\",\"bizAppId\":\"" + fx.appId + "\",\"bizUnitId\":\"" + fx.unitId
                + "\",\"number\":\"g" + fx.tag + "\",\"name\":\"copy\"}"));
        // Two groups are moveable, among them otherUnitId, the target of the move below.
        assertEquals(2, data(action("moveableUnits", "{\"bizAppId\":\"" + fx.appId + "\"}")).getJSONArray("units").size());
        assertEquals(fx.otherUnitId, data(action("move", "{\"formId\":\"" + formId + "\",\"bizAppId\":\"" + fx.appId
                + "\",\"targetBizUnitId\":\"" + fx.otherUnitId + "\"}")).getString("targetBizUnitId"));
        // Disabling answers enabled false.
        assertFalse(data(action("enableDisable", "{\"formId\":\"" + formId + "\",\"enabled\":false}")).getBooleanValue("enabled"));
        // Inheriting again under the number "f"+tag, already used by the form, is refused with
        // NUMBER_DUPLICATE.
        assertEquals("NUMBER_DUPLICATE", action("inherit", "{\"parentFormId\":\"" + Fixtures.BILL_TEMPLATE + "\",\"bizAppId\":\""
                + fx.appId + "\",\"bizUnitId\":\"" + fx.unitId + "\",\"number\":\"f" + fx.tag + "\",\"name\":\"x\"}").getString("errorCode"));
        assertEquals("FORM_NOT_FOUND", action("view", "{\"formId\":\"nope\"}").getString("errorCode"));
    }

    @Test
    void exportedZipWithLayoutsIsUploadedAndImportedIntoAnotherGroup() throws Exception {
        JSONObject form = fx.billForm("f" + fx.tag);
        String formId = form.getString("formId");
        // One PC layout and one Mobile layout, each with pageType Empty, so the export below has
        // layouts to include.
        for (String device : new String[]{"PC", "Mobile"}) {
            data(action("layout", "{\"formId\":\"" + formId + "\",\"bizAppId\":\"" + fx.appId + "\",\"bizUnitId\":\"" + fx.unitId
                    + "\",\"number\":\"l" + device + fx.tag + "\",\"name\":\"l\",\"deviceType\":\"" + device + "\",\"pageType\":\"Empty\"}"));
        }
        String url = data(action("export", "{\"formId\":\"" + formId + "\",\"bizAppId\":\"" + fx.appId + "\",\"bizUnitId\":\""
                + fx.unitId + "\",\"includeLayouts\":true}")).getString("fileUrl");
        byte[] zip;
        // export returns a temp-file URL, and the zip bytes are read through the common cache
        // factory before the forms are deleted.
        try (InputStream in = CacheFactory.getCommonCacheFactory().getTempFileCache().getInputStream(url)) {
            zip = in.readAllBytes();
        }
        JSONArray nodes = data(action("view", "{\"formId\":\"" + formId + "\"}")).getJSONArray("nodes");
        // Nodes are deleted from last to first so the layouts go before the form they use;
        // "parent" nodes are skipped because the template is not this app's form.
        for (int i = nodes.size() - 1; i >= 0; i--) {
            if (!"parent".equals(nodes.getJSONObject(i).getString("relation"))) {
                data(GatewayCall.post("/ai-meta/form/delete", "{\"formId\":\"" + nodes.getJSONObject(i).getString("formId") + "\",\"bizAppId\":\"" + fx.appId + "\"}"));
            }
        }
        // The zip is imported into otherUnitId, a different group from the one it was exported
        // from.
        JSONObject imported = data(action("import", "{\"fileUrl\":\"" + upload(zip) + "\",\"bizAppId\":\"" + fx.appId
                + "\",\"bizUnitId\":\"" + fx.otherUnitId + "\"}"));
        assertEquals(form.getString("number"), imported.getString("number"));
        // The view after import must equal the one taken before delete, so the import restores the
        // same form ids.
        assertEquals(nodes.toJSONString(), data(action("view", "{\"formId\":\"" + formId + "\"}")).getJSONArray("nodes").toJSONString());
        String layoutId = nodes.getJSONObject(nodes.size() - 1).getString("formId");
        // The last node is a layout, and viewing it shows only itself.
        assertEquals(List.of("self"), data(action("view", "{\"formId\":\"" + layoutId + "\"}")).getJSONArray("nodes").stream()
                .map(node -> ((JSONObject) node).getString("relation")).collect(Collectors.toList()));
        // A file name ending in .txt is refused with PARAM_INVALID.
        assertEquals("PARAM_INVALID", action("upload", "{\"fileName\":\"x.txt\",\"fileContent\":\"aGk=\"}").getString("errorCode"));
    }

    @Test
    void anotherDevelopersFormIsNeitherExportedNorImportedOver() throws Exception {
        // The bill template belongs to another developer, so export is refused; the test then
        // builds a zip from the template's deploy files by hand and checks that import is refused
        // too.
        assertEquals("NO_PERMISSION", action("export", "{\"formId\":\"" + Fixtures.BILL_TEMPLATE + "\",\"bizAppId\":\""
                + fx.appId + "\",\"bizUnitId\":\"" + fx.unitId + "\"}").getString("errorCode"));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (DeployFile file : MetadataDao.getFormDeployFile(Fixtures.BILL_TEMPLATE)) {
                zip.putNextEntry(new ZipEntry(file.getFileName()));
                zip.write(file.getFileContent().getBytes(StandardCharsets.UTF_8));
            }
        }
        assertEquals("NO_PERMISSION", action("import", "{\"fileUrl\":\"" + upload(bytes.toByteArray()) + "\",\"bizAppId\":\""
                + fx.appId + "\",\"bizUnitId\":\"" + fx.unitId + "\"}").getString("errorCode"));
    }

    /**
     * upload sends the bytes Base64-encoded in the JSON body under the name f.zip and returns the
     * fileUrl that import takes.
     */
    private String upload(byte[] zip) {
        return data(action("upload", "{\"fileName\":\"f.zip\",\"fileContent\":\"" + Base64.getEncoder().encodeToString(zip)
                + "\"}")).getString("fileUrl");
    }

    @Test
    void anotherDevelopersFormIsExtendedOnceInAnExtensionApp() {
        // An extension app of bos_template is made and given a group so the extend calls have a
        // target.
        String ext = data(GatewayCall.post("/ai-meta/app/extend", "{\"bizAppNumber\":\"bos_template\",\"number\":\"x" + fx.tag + "\"}")).getString("appId");
        String unit = data(GatewayCall.post("/ai-meta/app/unit/add", "{\"bizAppId\":\"" + ext + "\",\"name\":\"e\",\"number\":\"e\",\"seq\":1,\"description\":\"d\"}")).getString("unitId");
        assertTrue(data(action("extendPreCheck", "{\"formId\":\"0A1F79D7BASE01\",\"bizAppId\":\"" + ext + "\"}")).getBooleanValue("appUsable"));
        String body = "{\"formId\":\"0A1F79D7BASE01\",\"bizAppId\":\"" + ext + "\",\"bizUnitId\":\"" + unit + "\"}";
        data(action("extend", body));
        // Extending the same form into the same app a second time is refused with
        // EXTEND_DUPLICATE.
        assertEquals("EXTEND_DUPLICATE", action("extend", body).getString("errorCode"));
        String own = fx.billForm("f" + fx.tag).getString("formId");
        // The developer's own form cannot be extended, giving EXTEND_NOT_ALLOWED.
        assertEquals("EXTEND_NOT_ALLOWED", action("extend", "{\"formId\":\"" + own + "\",\"bizAppId\":\"" + ext + "\",\"bizUnitId\":\"" + unit + "\"}").getString("errorCode"));
    }

    @Test
    void aFormInUseOrPresetIsNotDeleted() {
        String formId = fx.billForm("f" + fx.tag).getString("formId");
        // A layout with pageType Inherit makes the form in use, so deleting the form is refused
        // until the layout is gone.
        String layout = data(action("layout", "{\"formId\":\"" + formId + "\",\"bizAppId\":\"" + fx.appId + "\",\"bizUnitId\":\"" + fx.unitId
                + "\",\"number\":\"l" + fx.tag + "\",\"name\":\"l\",\"deviceType\":\"PC\",\"pageType\":\"Inherit\"}")).getString("formId");
        String delete = "{\"formId\":\"" + formId + "\",\"bizAppId\":\"" + fx.appId + "\"}";
        assertEquals("FORM_IN_USE", GatewayCall.post("/ai-meta/form/delete", delete).getString("errorCode"));
        data(GatewayCall.post("/ai-meta/form/delete", "{\"formId\":\"" + layout + "\",\"bizAppId\":\"" + fx.appId + "\"}"));
        data(GatewayCall.post("/ai-meta/form/delete", delete));
        assertEquals("FORM_NOT_FOUND", action("view", "{\"formId\":\"" + formId + "\"}").getString("errorCode"));
        String deleteTemplate = "{\"formId\":\"" + Fixtures.BILL_TEMPLATE + "\",\"bizAppId\":\"0a1f79d7000024ac\"}";
        // Deleting the template as the current developer is refused with NO_PERMISSION.
        assertEquals("NO_PERMISSION", GatewayCall.post("/ai-meta/form/delete", deleteTemplate).getString("errorCode"));
        // not even the platform's own developer deletes a preset form
        System.setProperty("context.isv", "bos");
        try {
            assertEquals("FORM_NOT_DELETABLE", GatewayCall.post("/ai-meta/form/delete", deleteTemplate).getString("errorCode"));
        } finally {
            System.clearProperty("context.isv");
        }
    }
}

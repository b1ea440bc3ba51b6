/*
 * Runs the accelerator's services from AcceleratorContext.get() with queued LLM replies. A
 * document goes through requirement analysis into a stored artifact, which chat and AI patches
 * revise, and approval lets the plan and bill modeling build real forms in the fixture's app and
 * unit. Pushed records what each analysis call last reported. The second test checks the error
 * messages and that a job fails before approval. The last test builds one field of every
 * FieldDataType directly through FieldCreatorRegistry.
 */
package kd.bos.designer.ai.service;

import static kd.bos.designer.Fixtures.data;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.designer.Fixtures;
import kd.bos.designer.GatewayCall;
import kd.bos.designer.ai.LlmReplies;
import kd.bos.designer.ai.context.AcceleratorContext;
import kd.bos.designer.ai.context.StreamBuffer;
import kd.bos.designer.ai.model.dto.RequirementField;
import kd.bos.designer.ai.model.enums.FieldDataType;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.Field;

/** The accelerator's jobs from AcceleratorContext.get(), against the LLM stand-in. */
class AcceleratorJobTest {

    @TempDir
    Path replies;

    /**
     * A new Fixtures per test, so entity keys built from fx.tag differ between tests and runs.
     */
    private final Fixtures fx = new Fixtures();

    /** What a run pushed last. */
    static final class Pushed implements RequirementAnalysisService.ChunkPusher {
        String done;
        String error;
        int entities;

        public void pushStatus(String message) { }
        public void pushProgress(double percent, int total) { }
        public void pushToken(String token) { }
        public void pushDone(String json, int entityCount, int fieldCount, int pendingCount) {
            done = json;
            entities = entityCount;
        }
        public void pushError(String message) { error = message; }
    }

    /** Two bills, the first with an entry; the arrival's pieces field still pending. */
    private String artifact(String status, int version) {
        return "{\"requirementId\":\"REQ\",\"status\":\"" + status + "\",\"version\":" + version + ",\"entities\":["
                + "{\"id\":\"E1\",\"entityKey\":\"o" + fx.tag + "\",\"displayName\":\"订单\",\"type\":\"BillEntity\",\"fields\":["
                + "{\"id\":\"E1F1\",\"fieldKey\":\"odate\",\"displayName\":\"日期\",\"dataType\":\"DateField\",\"mustInput\":true},"
                + "{\"id\":\"E1F2\",\"fieldKey\":\"osupplier\",\"displayName\":\"供应商\",\"dataType\":\"BasedataField\",\"basedataNumber\":\"bd_supplier\"},"
                + "{\"id\":\"E1F3\",\"fieldKey\":\"opay\",\"displayName\":\"付款\",\"dataType\":\"ComboField\","
                + "\"comboValues\":[{\"value\":\"cash\",\"label\":\"现金\"},\"bank:转账\"]}]},"
                + "{\"id\":\"E2\",\"entityKey\":\"oentry\",\"type\":\"EntryEntity\",\"parentEntityId\":\"E1\",\"fields\":["
                + "{\"id\":\"E2F1\",\"fieldKey\":\"amount\",\"displayName\":\"金额\",\"dataType\":\"AmountField\"}]},"
                + "{\"id\":\"E3\",\"entityKey\":\"r" + fx.tag + "\",\"displayName\":\"到货单\",\"type\":\"BillEntity\",\"fields\":["
                + "{\"id\":\"E3F1\",\"fieldKey\":\"phone\",\"displayName\":\"电话\",\"dataType\":\"TelephoneField\"},"
                + "{\"id\":\"E3F2\",\"fieldKey\":\"pieces\",\"displayName\":\"件数\",\"dataType\":\"IntegerField\",\"status\":\"PENDING\"}]}]}";
    }

    @Test
    @SuppressWarnings("unchecked")
    void approvedRequirementsBecomeBillsInTheAppsGroup() throws Exception {
        // Replies in order: the artifact wrapped in prose and a fence for the analysis, a bare
        // approved artifact for the chat, and one changed field for the patch.
        try (LlmReplies llm = new LlmReplies(replies, "识别结果：\n```json\n" + artifact("REVIEW_PENDING", 0) + "\n```",
                artifact("APPROVED", 1), "{\"id\":\"E3F1\",\"fieldKey\":\"phone\",\"displayName\":\"送货人电话\","
                        + "\"dataType\":\"TelephoneField\",\"mustInput\":true}")) {
            AcceleratorContext ctx = AcceleratorContext.get();
            long project = ctx.getProjectDAO().createProject("p" + fx.tag, "1001");
            DocumentParseService.ParseResult doc = ctx.getDocService().parse(
                    "订单（含明细）与到货单".getBytes(StandardCharsets.UTF_8), "req.txt");
            Pushed pushed = new Pushed();
            ctx.getAnalysisService().analyzeDocument(project, doc.getText(), doc.getFilename(), pushed);
            // E1, E2 and E3 are all counted, the entry as well as the two bills.
            assertEquals(3, pushed.entities, pushed.error);
            // The reply said version 0, but the stored artifact is version 1. The chat then stores
            // version 2 and the patch version 3, which the plan reads below.
            assertTrue(pushed.done.contains("\"version\":1,"), pushed.done);
            ctx.getAnalysisService().continueChat(project, "确认通过", pushed);
            ctx.getAnalysisService().patchWithAi(project, "E3F1", "field", "E3", "改名并必填", pushed);
            // The patch replaces field E3F1 inside entity E3 with the reply's field, new name and
            // must-input included.
            assertTrue(pushed.done.contains("送货人电话"), pushed.done);
            // each stored artifact carries the version it is stored as
            assertEquals(3, ctx.getPlanService().generatePlan(project).getArtifactVersion());

            // Creates the job row first; executeJob then runs it, writing progress and the result
            // into the project's stream buffer.
            String job = ctx.getBillModelingService().createJob(project, "bos_billtpl", fx.appId, fx.unitId);
            StreamBuffer buf = ctx.createStreamBuffer(project);
            ctx.getBillModelingService().executeJob(job, project, fx.appId, fx.unitId, "bos_billtpl", buf);
            // The job's stored status is checked, with the buffer's error shown if it fails.
            assertEquals("SUCCESS", ctx.getProjectDAO().getModelingJob(job).get("fstatus"), buf.getError());
            // Only the two bills come back as results, first the order and then the arrival. The
            // entry E2 is built inside the order rather than as a form of its own.
            List<Map<String, Object>> bills = (List<Map<String, Object>>) ((Map<String, Object>) buf.getDoneResult().get("data")).get("entityResults");
            String orderId = (String) bills.get(0).get("formId");
            assertEquals("bos_billtpl", data(GatewayCall.post("/ai-meta/form/action/view", "{\"formId\":\"" + orderId + "\"}"))
                    .getJSONArray("nodes").getJSONObject(1).getString("number"));
            EntityMetadata order = (EntityMetadata) MetadataDao.readMeta(orderId, MetaCategory.Entity);
            assertEquals("demo_o" + fx.tag, order.getKey());
            assertEquals(2, ((ComboField) order.getFieldByKey("opay")).getItems().size());
            // The basedata field points at the form id found for the number bd_supplier.
            assertEquals(MetadataDao.getIdByNumber("bd_supplier", MetaCategory.Form),
                    ((BasedataField) order.getFieldByKey("osupplier")).getBaseEntityId());
            // The amount field sits in an EntryEntity inside the order, not on the header.
            assertTrue(order.getItemById(order.getFieldByKey("amount").getParentId()) instanceof EntryEntity);
            EntityMetadata arrival = (EntityMetadata) MetadataDao.readMeta((String) bills.get(1).get("formId"), MetaCategory.Entity);
            assertTrue(arrival.getFieldByKey("phone").isMustInput());
            // The arrival keeps the patched must-input on phone, and its pending pieces field is
            // not built.
            assertNull(arrival.getFieldByKey("pieces"));
        }
    }

    @Test
    void mistakesAreReportedAndNothingUnapprovedIsBuilt() throws Exception {
        // Replies: prose with no artifact, a review-pending artifact, then plain chat text; later
        // calls find no reply left.
        try (LlmReplies llm = new LlmReplies(replies, "文档里没有单据。", artifact("REVIEW_PENDING", 0), "您好，请补充需求。")) {
            AcceleratorContext ctx = AcceleratorContext.get();
            RequirementAnalysisService analysis = ctx.getAnalysisService();
            long project = ctx.getProjectDAO().createProject("m" + fx.tag, "1001");
            Pushed pushed = new Pushed();
            analysis.analyzeDocument(project, "需求", "a.txt", pushed);
            // With no artifact in the reply, analysis pushes an error instead of done.
            assertEquals("文档分析未返回有效结果。", pushed.error);
            analysis.patchWithAi(project, "E1", "entity", null, "x", pushed);
            assertTrue(pushed.error.startsWith("找不到项目产物"), pushed.error);
            // The plan needs a stored artifact, and none exists yet.
            assertThrows(IllegalStateException.class, () -> ctx.getPlanService().generatePlan(project));

            analysis.analyzeDocument(project, "需求", "a.txt", pushed);
            analysis.continueChat(project, "你好", pushed);
            // A chat reply with no artifact is pushed as done text with zero entities.
            assertEquals("您好，请补充需求。", pushed.done.trim());
            assertEquals(0, pushed.entities);
            analysis.continueChat(project, "再来", pushed);
            // The queue is empty now; the server's HTTP 503 reaches the pusher and replaces the
            // earlier error.
            assertTrue(pushed.error.contains("HTTP 503"), pushed.error);
            // The artifact exists now, but it has no node E9.
            analysis.patchWithAi(project, "E9", "entity", null, "x", pushed);
            assertEquals("找不到节点：E9。", pushed.error);
            assertTrue(assertThrows(IllegalStateException.class, () -> ctx.getPlanService().generatePlan(project))
                    .getMessage().contains("REVIEW_PENDING"));
            String job = ctx.getBillModelingService().createJob(project, "bos_billtpl", fx.appId, fx.unitId);
            StreamBuffer buf = ctx.createStreamBuffer(project);
            ctx.getBillModelingService().executeJob(job, project, fx.appId, fx.unitId, "bos_billtpl", buf);
            assertEquals("FAILED", ctx.getProjectDAO().getModelingJob(job).get("fstatus"));
            // Building needs an APPROVED artifact, so the job is marked FAILED and the buffer
            // carries why.
            assertTrue(buf.getError().contains("APPROVED"), buf.getError());
        }
    }

    @Test
    void everyFieldTypeIsBuiltWithItsIdentity() {
        RequirementField rf = new RequirementField();
        // Gives basedata-type creators a basedata number to use.
        rf.setBasedataNumber("bd_customer");
        for (FieldDataType type : FieldDataType.values()) {
            // The same context goes to every type. The asserts tie "k" to the key, "p" to the
            // parent id and true to must-input, and each assert names the type that failed.
            Field<?> field = FieldCreatorRegistry.create(type, new FieldBuildContext("k", "fk", "fkid", "id1",
                    FieldCreatorRegistry.ls("名"), true, "p", rf));
            assertEquals("k", field.getKey(), type.name());
            assertEquals("p", field.getParentId(), type.name());
            assertTrue(field.isMustInput(), type.name());
        }
    }
}

/*
 * Drives the copilot's modify session end to end on a bill form made through the API with
 * Fixtures, while LlmReplies queues the model's answers, one consumed per processMessage call in
 * order. Each test starts a session and sends messages. It confirms or rejects the proposed change
 * groups, then reads the stored metadata back to see what was applied. One test also calls the
 * engine, lock manager and snapshot service directly for locking, logging and rollback, and one
 * races two users for a form's lock.
 */
package kd.bos.designer.ai.copilot;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.designer.Fixtures;
import kd.bos.designer.ai.LlmReplies;
import kd.bos.designer.ai.context.AcceleratorContext;
import kd.bos.designer.ai.copilot.context.CopilotContext;
import kd.bos.designer.ai.copilot.engine.handler.MetaOpsUtils;
import kd.bos.designer.ai.copilot.model.MetaOp;
import kd.bos.designer.ai.copilot.model.MetaOpsResult;
import kd.bos.designer.ai.copilot.model.OperationLog;
import kd.bos.designer.ai.copilot.model.SessionContext;
import kd.bos.designer.ai.copilot.service.LockManager;
import kd.bos.designer.ai.service.ModifySessionService;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;

/** The copilot's modify session on a bill made through the API, against the LLM stand-in. */
class CopilotSessionTest {

    @TempDir
    Path replies;

    /**
     * JUnit makes a new test instance per test method by default, so each test gets its own cloud,
     * app and units under a fresh tag.
     */
    private final Fixtures fx = new Fixtures();

    /**
     * Builds one op that locates its target by key. The rest is pasted raw after the target
     * object, so it must be empty or start with a comma. For example, op("remove", "form",
     * "button", "bar_print", "") gives an op with no value.
     */
    private static String op(String op, String tree, String type, String key, String rest) {
        return "{\"op\":\"" + op + "\",\"target\":{\"treeType\":\"" + tree + "\",\"elementType\":\"" + type
                + "\",\"locateBy\":\"key\",\"value\":\"" + key + "\"}" + rest + "}";
    }

    /**
     * Wraps the ops in an {"ops":[...]} object inside a json code fence, the shape every ops reply
     * in these tests takes.
     */
    private static String ops(String... ops) {
        return "```json\n{\"ops\":[" + String.join(",", ops) + "]}\n```";
    }

    /**
     * Reads the form back from storage on each call, so assertions see what was saved rather than
     * an object held from before.
     */
    private static FormMetadata form(String formId) {
        return (FormMetadata) MetadataDao.readMeta(formId, MetaCategory.Form);
    }

    @Test
    @SuppressWarnings("unchecked")
    void fieldAndButtonAreAddedChangedAndRolledBack() throws Exception {
        // The form number is put together from the fixture's tag, so reruns never collide with a
        // form made earlier.
        String formNumber = fx.billForm("c" + fx.tag).getString("number");
        String addButton = "{\"op\":\"add\",\"target\":{\"treeType\":\"form\",\"elementType\":\"button\",\"locateBy\":\"key\","
                + "\"value\":\"bar_print\",\"parentScope\":\"tbmain\"},\"value\":{\"name\":\"打印\",\"operationKey\":\"print\"}}";
        // Three replies, one per message below: a help answer, then adding the remark field and
        // the print button, then renaming the field and removing the button.
        try (LlmReplies llm = new LlmReplies(replies, "{\"type\":\"help\",\"content\":\"可以加字段\"}",
                ops(op("add", "entity", "field", "remark", ",\"value\":{\"name\":\"备注\",\"fieldType\":\"TextField\"}"), addButton),
                ops(op("modify", "entity", "field", "remark", ",\"path\":\"name\",\"value\":\"说明\""),
                        op("remove", "form", "button", "bar_print", "")))) {
            ModifySessionService service = AcceleratorContext.get().getModifySessionService();
            Map<String, Object> started = service.startSession(formNumber, 0);
            String sessionId = (String) started.get("sessionId");
            String formId = (String) started.get("formId");
            // The first message gets the help reply, whose content the service passes straight
            // back.
            assertEquals("可以加字段", service.processMessage(sessionId, "能做什么").get("content"));

            // the second message's request carries the first message and its reply
            PrintStream out = System.out;
            ByteArrayOutputStream received = new ByteArrayOutputStream();
            // The request sent to the model is expected on standard output, so it is captured here
            // and the original stream is put back in finally even if the call throws.
            System.setOut(new PrintStream(received, true, StandardCharsets.UTF_8));
            List<Map<String, Object>> groups;
            try {
                groups = (List<Map<String, Object>>) service.processMessage(sessionId, "加备注和打印").get("groups");
            } finally {
                System.setOut(out);
            }
            // Checks that the history is written as "User: ..." and "Assistant(MetaOps): ..."
            // turns joined by blank lines.
            assertTrue(received.toString(StandardCharsets.UTF_8).contains("User: 能做什么\n\nAssistant(MetaOps): {\"type\":\"help\",\"content\":\"可以加字段\"}"),
                    received.toString(StandardCharsets.UTF_8));
            // Two add ops give two groups.
            assertEquals(2, groups.size());
            assertEquals("已跳过该组变更。", service.confirmModify(sessionId, (String) groups.get(0).get("groupId"), "reject").get("message"));
            // A rejected group can still be confirmed afterwards.
            assertEquals(true, service.confirmModify(sessionId, (String) groups.get(0).get("groupId"), "confirm").get("success"));
            // confirming all then applies the group still pending, and nothing is left after it
            assertEquals(true, service.confirmModify(sessionId, null, "confirm").get("success"));
            // Group 1 was applied by the confirm-all call, so confirming it again reports no
            // success.
            assertEquals(false, service.confirmModify(sessionId, (String) groups.get(1).get("groupId"), "confirm").get("success"));
            FormMetadata form = form(formId);
            String toolbarId = form.getItemByKey("tbmain").getId();
            assertEquals(toolbarId, form.getItemByKey("bar_print").getParentId());
            // The button lands under the toolbar named in parentScope. The field, given no parent,
            // goes to the header panel that MetaOpsUtils finds.
            assertEquals(MetaOpsUtils.findHeaderPanelId(form), form.getItemByKey("remark").getParentId());

            // modify and remove through the engine under the form's lock, logged, then rolled back
            service.processMessage(sessionId, "改名并删除打印");
            // The third message only leaves its ops pending in the session, and the test applies
            // them itself below.
            CopilotContext copilot = CopilotContext.get();
            SessionContext session = copilot.getSession(sessionId);
            List<MetaOp> ops = session.getPendingOps();
            assertTrue(copilot.getLockManager().acquireLock(formId, "1001").isAcquired());
            // While user 1001 holds the lock, user 1002 is refused.
            assertFalse(copilot.getLockManager().acquireLock(formId, "1002").isAcquired());
            MetaOpsResult.ApplyResult applied = copilot.getEngine().apply(ops, session);
            copilot.getSnapshotService().saveLog(session, ops, applied);
            // Releasing with the holder's id frees the form for later tests' sessions.
            copilot.getLockManager().releaseLock(formId, "1001");
            assertNull(form(formId).getItemByKey("bar_print"));
            // Rolling back to index 0 undoes the logged modify and remove: the button comes back
            // under the same toolbar, and the field gets its old name back.
            copilot.getSnapshotService().rollbackTo(session, 0, copilot.getEngine());
            assertEquals(OperationLog.Status.rolled_back, copilot.getSnapshotService().getHistory(formId).get(0).getStatus());
            assertEquals(toolbarId, form(formId).getItemByKey("bar_print").getParentId());
            EntityMetadata entity = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
            assertEquals("备注", entity.getFieldByKey("remark").getName().toString());
        }
    }

    @Test
    void twoUsersAskingForAFreeFormAtOnceGetOneLock() throws Exception {
        // A fresh LockManager, with forty rounds each on a new form id so that no round sees
        // another's lock.
        LockManager locks = new LockManager();
        // Two threads are needed: with one, the first task would wait at the barrier forever.
        ExecutorService pool = Executors.newFixedThreadPool(2);
        try {
            for (int i = 0; i < 40; i++) {
                String formId = "lock" + fx.tag + i;
                // Odd rounds race for a lock that has expired; even rounds race for a form never
                // locked.
                if (i % 2 == 1) {
                    // a lock of a third user that has run out
                    locks.acquireLock(formId, "1003");
                    DB.update(DBRoute.of("sys"), "UPDATE meta_copilot_lock SET fexpire_at = 0 WHERE fform_id = ?", new Object[]{formId});
                }
                // Both tasks wait at the barrier until both have started, so their acquireLock
                // calls overlap.
                CyclicBarrier start = new CyclicBarrier(2);
                List<Future<Boolean>> asks = new ArrayList<>();
                for (String user : new String[]{"1001", "1002"}) {
                    asks.add(pool.submit(() -> {
                        start.await();
                        return locks.acquireLock(formId, user).isAcquired();
                    }));
                }
                // Exclusive or: exactly one of the two users must win each round, and the form id
                // names the failing round.
                assertTrue(asks.get(0).get() ^ asks.get(1).get(), formId);
            }
        } finally {
            pool.shutdown();
        }
    }

    @Test
    @SuppressWarnings("unchecked")
    void previewFindsWhatTheApplierEditsAndRefusesTheRest() throws Exception {
        // Four replies below: a change to a field the template lacks, a removal of the primary
        // key, then four list and button edits.
        String formNumber = fx.billForm("d" + fx.tag).getString("number");
        try (LlmReplies llm = new LlmReplies(replies,
                ops(op("modify", "entity", "field", "approver", ",\"path\":\"mustInput\",\"value\":true")),
                ops(op("remove", "entity", "field", "FID", "")),
                ops(op("modify", "form", "button", "bar_save", ",\"path\":\"name\",\"value\":\"暂存\""),
                        op("modify", "form", "listcolumn", "billno", ",\"path\":\"name\",\"value\":\"编号\""),
                        "{\"op\":\"modify\",\"target\":{\"treeType\":\"form\",\"elementType\":\"listconfig\"},\"path\":\"pageRow\",\"value\":50}",
                        op("add", "form", "listcolumn", "billstatus2", ",\"value\":{\"listFieldId\":\"billstatus\"},\"extra\":{\"index\":0}")))) {
            ModifySessionService service = AcceleratorContext.get().getModifySessionService();
            Map<String, Object> started = service.startSession(formNumber, 0);
            String sessionId = (String) started.get("sessionId");
            List<String> errors = (List<String>) service.processMessage(sessionId, "审批人必填").get("errors");
            // The error names the missing key, and nothing applicable is left, so the confirm that
            // follows fails.
            assertTrue(errors.get(0).startsWith("Target element not found: approver"), errors.toString());
            assertEquals(false, service.confirmModify(sessionId, null, "confirm").get("success"));
            errors = (List<String>) service.processMessage(sessionId, "删主键").get("errors");
            // Removing FID is refused during preview rather than at apply.
            assertTrue(errors.contains("Cannot delete primary key field: FID"), errors.toString());

            Map<String, Object> preview = service.processMessage(sessionId, "改按钮、列表列和分页");
            assertNull(preview.get("errors"));
            assertEquals(true, service.confirmModify(sessionId, null, "confirm").get("success"));
            // List columns live in the list metadata that MetaOpsUtils derives from the form, not
            // in the form's own items.
            FormMetadata list = MetaOpsUtils.getListMeta(form((String) started.get("formId")));
            assertEquals("编号", MetaOpsUtils.findListColumnByKey(list, "billno").getName().toString());
            assertEquals(0, list.getItemByKey("billstatus2").getIndex());
            assertEquals("暂存", form((String) started.get("formId")).getItemByKey("bar_save").getName().toString());
        }
    }

    @Test
    void removingAnEntryTakesItsPanelAndRowOperationsWithIt() throws Exception {
        String formNumber = fx.billForm("e" + fx.tag).getString("number");
        // The same add reply is queued twice, for the first and third messages.
        String addLines = ops(op("add", "entity", "entity", "lines", ",\"value\":{\"name\":\"明细\",\"tableName\":\"t_lines\"}"));
        try (LlmReplies llm = new LlmReplies(replies, addLines, ops(op("remove", "entity", "entity", "lines", "")), addLines)) {
            ModifySessionService service = AcceleratorContext.get().getModifySessionService();
            Map<String, Object> started = service.startSession(formNumber, 0);
            String sessionId = (String) started.get("sessionId");
            String formId = (String) started.get("formId");
            // The item count before any change, to compare against after the entry is removed
            // again.
            int controls = form(formId).getItems().size();
            for (String message : new String[]{"加明细", "删明细", "再加明细"}) {
                service.processMessage(sessionId, message);
                assertEquals(true, service.confirmModify(sessionId, null, "confirm").get("success"), message);
                if (message.equals("删明细")) {
                    // After adding and then removing the entry, the form has as many items as at
                    // the start, so the entry's panel went with it.
                    assertEquals(controls, form(formId).getItems().size());
                }
            }
            EntityMetadata entity = (EntityMetadata) MetadataDao.readMeta(formId, MetaCategory.Entity);
            // The entry was added twice. Exactly one newentry_lines operation shows that removing
            // the entry also removed its row operation, or there would be two.
            assertEquals(1, entity.getRootEntity().getOperations().stream().filter(o -> o.getKey().equals("newentry_lines")).count());
        }
    }
}

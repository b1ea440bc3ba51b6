/*
 * Stand-in for the host designer page's AI panel: it takes the panel's steps as lines (from a file
 * named as the first argument, or standard input), calls the services reached from
 * AcceleratorContext.get() and CopilotContext.get() on each line's arguments, and prints what they
 * return. Progress of a streamed step goes through a ChunkPusher that prints; a modeling job's
 * StreamBuffer is read once the job is done. Steps:
 *   project NAME | analyze FILE | chat TEXT | patch entity|field NODE_ID PARENT_ID|- TEXT | plan
 *   job APP_ID UNIT_ID [TEMPLATE] | start FORM_NUMBER | message TEXT | confirm N|all [DECISION]
 *   apply N|all | layout | history | rollback SEQ
 * N counts the groups of the last preview from 1, "all" takes every pending operation; "apply" runs
 * them through the copilot engine under the form's lock and records their undo log, which
 * "history" lists and "rollback" replays; "layout" prints the form and list layout trees.
 */
package designerpage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.context.RequestContext;
import kd.bos.designer.ai.context.AcceleratorContext;
import kd.bos.designer.ai.context.StreamBuffer;
import kd.bos.designer.ai.copilot.context.CopilotContext;
import kd.bos.designer.ai.copilot.model.MetaOp;
import kd.bos.designer.ai.copilot.model.MetaOpsResult;
import kd.bos.designer.ai.copilot.model.SessionContext;
import kd.bos.designer.ai.service.DocumentParseService;
import kd.bos.designer.ai.service.RequirementAnalysisService;

public final class AiDesignerPage {

    private long projectId;
    private String sessionId;
    private List<String> groupIds = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        BufferedReader in = args.length > 0 ? Files.newBufferedReader(Path.of(args[0]), StandardCharsets.UTF_8)
                : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        AiDesignerPage page = new AiDesignerPage();
        for (String line; (line = in.readLine()) != null; ) {
            if (line.isBlank() || line.startsWith("#")) continue;
            System.out.println("\n>>> " + line);
            try {
                page.step(line.trim().split("\\s+", 2)[0], line.trim().contains(" ") ? line.trim().split("\\s+", 2)[1] : "");
            } catch (Exception e) {
                System.out.println("!!! " + e);
            }
        }
        System.exit(0);
    }

    private void step(String command, String rest) throws Exception {
        AcceleratorContext ctx = AcceleratorContext.get();
        String[] a = rest.split("\\s+");
        switch (command) {
            case "project":
                projectId = ctx.getProjectDAO().createProject(rest, RequestContext.get().getUserId());
                print(ctx.getProjectDAO().getProject(projectId));
                break;
            case "analyze":
                Path file = Path.of(rest);
                DocumentParseService.ParseResult doc = ctx.getDocService().parse(Files.readAllBytes(file), file.getFileName().toString());
                System.out.println("parsed " + doc.getFilename() + ": " + doc.getText().length() + " characters, "
                        + doc.getImageCount() + " images: " + doc.getText().strip().split("\n")[0]);
                ctx.getProjectDAO().saveDocument(projectId, doc.getFilename());
                ctx.getAnalysisService().analyzeDocument(projectId, doc.getText(), doc.getFilename(), pusher());
                break;
            case "chat":
                ctx.getAnalysisService().continueChat(projectId, rest, pusher());
                break;
            case "patch":
                String[] p = rest.split("\\s+", 4);
                ctx.getAnalysisService().patchWithAi(projectId, p[1], p[0], "-".equals(p[2]) ? null : p[2], p[3], pusher());
                break;
            case "plan":
                print(ctx.getPlanService().generatePlan(projectId));
                break;
            case "job":
                String jobId = ctx.getBillModelingService().createJob(projectId, a.length > 2 ? a[2] : null, a[0], a[1]);
                StreamBuffer buf = ctx.createStreamBuffer(projectId);
                ctx.getBillModelingService().executeJob(jobId, projectId, a[0], a[1], a.length > 2 ? a[2] : null, buf);
                System.out.println("status: " + buf.getStatusMessage() + ", progress " + buf.getProgressCurrent() + "/" + buf.getProgressTotal());
                print(buf.getError() != null ? buf.getError() : buf.getDoneResult());
                print(ctx.getProjectDAO().getModelingJob(jobId));
                ctx.removeStreamBuffer(projectId);
                break;
            case "start":
                Map<String, Object> started = ctx.getModifySessionService().startSession(rest, projectId);
                sessionId = (String) started.get("sessionId");
                print(started);
                break;
            case "message":
                Map<String, Object> preview = ctx.getModifySessionService().processMessage(sessionId, rest);
                groupIds = new ArrayList<>();
                if (preview.get("groups") != null) {
                    for (Object g : (List<?>) preview.get("groups")) groupIds.add((String) ((Map<?, ?>) g).get("groupId"));
                }
                print(preview);
                break;
            case "confirm":
                // "all" confirms every pending operation of the last preview at once (no group id).
                String group = "all".equals(a[0]) ? null : groupIds.get(Integer.parseInt(a[0]) - 1);
                print(ctx.getModifySessionService().confirmModify(sessionId, group, a.length > 1 ? a[1] : "confirm"));
                break;
            case "apply":
                CopilotContext copilot = CopilotContext.get();
                SessionContext session = copilot.getSession(sessionId);
                String user = RequestContext.get().getUserId();
                List<MetaOp> ops = "all".equals(a[0]) ? session.getPendingOps()
                        : session.getOpsByGroupId(groupIds.get(Integer.parseInt(a[0]) - 1));
                MetaOpsResult.LockResult lock = copilot.getLockManager().acquireLock(session.getFormId(), user);
                print(lock);
                if (!lock.isAcquired()) break;
                MetaOpsResult.ApplyResult result = copilot.getEngine().apply(ops, session);
                if (result.isSuccess()) copilot.getSnapshotService().saveLog(session, ops, result);
                copilot.getLockManager().releaseLock(session.getFormId(), user);
                print(result.isSuccess() ? "applied, " + result.getReverseOps().size() + " undo ops logged" : result.getError());
                break;
            case "layout":
                String formId = CopilotContext.get().getSession(sessionId).getFormId();
                print(CopilotContext.get().getSchemaBuilder().buildFormLayoutTree(formId));
                print(CopilotContext.get().getSchemaBuilder().buildListLayoutTree(formId));
                break;
            case "history":
                SessionContext s = CopilotContext.get().getSession(sessionId);
                CopilotContext.get().getSnapshotService().getHistory(s.getFormId()).forEach(log ->
                        System.out.println("seq " + log.getSeq() + " " + log.getStatus() + ": " + log.getSummary()));
                break;
            case "rollback":
                CopilotContext cc = CopilotContext.get();
                cc.getSnapshotService().rollbackTo(cc.getSession(sessionId), Integer.parseInt(rest), cc.getEngine());
                print(cc.getSchemaBuilder().buildModelTree(cc.getSession(sessionId).getFormId()));
                break;
            default:
                System.out.println("unknown step: " + command);
        }
    }

    private static RequirementAnalysisService.ChunkPusher pusher() {
        return new RequirementAnalysisService.ChunkPusher() {
            public void pushStatus(String message) { System.out.println("status: " + message); }
            public void pushProgress(double percent, int total) { System.out.println("progress: " + percent + "/" + total); }
            public void pushToken(String token) { }
            public void pushDone(String artifactJson, int entities, int fields, int pending) {
                System.out.println("done: " + entities + " entities, " + fields + " fields, " + pending + " pending");
                System.out.println(artifactJson);
            }
            public void pushError(String message) { System.out.println("error: " + message); }
        };
    }

    private static void print(Object value) {
        System.out.println(value instanceof String ? value : JSON.toJSONString(value, SerializerFeature.PrettyFormat));
    }
}

/*
 * Stores AI modeling projects and their child records (artifact versions, chat messages, document
 * entries, modeling jobs and modify sessions) through parameterized SQL on the "sys" route, and
 * reads form, app and cloud metadata from the meta route and the query service. Every write stamps
 * the current time, and most inserts also take a generated long id. Reads turn each row into an
 * insertion-ordered map keyed by column name, with long ids rendered as strings.
 * saveArtifactVersion keeps a project's fcur_version in step with its t_ai_artifact_version rows
 * by reading the current number, inserting the next one and then updating the project. The
 * project, message, document, job and session methods all call ensureTables first; the metadata
 * queries do not.
 */
package kd.bos.designer.ai.dao;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.id.ID;
import kd.bos.lang.Lang;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Holds no instance fields, so every method builds its own SQL text, parameter array and row
 * handler per call, and results do not depend on earlier calls on the same instance.
 */
public class AiProjectDAO {

    /**
     * Used only by queryBizApps, for its warning, summary and failure messages.
     */
    private static final Logger LOG = Logger.getLogger(AiProjectDAO.class.getName());
    /**
     * Every t_ai_* table is read and written through this route, while form, app and cloud
     * metadata queries use DBRoute.meta instead.
     */
    private static final DBRoute ROUTE = DBRoute.of("sys");

    private static volatile boolean tablesChecked = false;

    /**
     * Called at the start of every project, message, document, job and session method below, so
     * any table preparation added here runs before each of their statements.
     */
    public void ensureTables() {
        if (tablesChecked) return;
        synchronized (AiProjectDAO.class) {
            if (tablesChecked) return;
            // IF NOT EXISTS keeps existing tables and rows; the columns are those the statements
            // below use.
            String[] ddl = {
                "CREATE TABLE IF NOT EXISTS t_ai_project (fid BIGINT PRIMARY KEY, fname VARCHAR(255), fmode VARCHAR(32), fstatus VARCHAR(32), fsource_doc VARCHAR(255), freq_id VARCHAR(128), fcur_version INT, fcreated_by VARCHAR(64), fcreated_at TIMESTAMP, fupdated_at TIMESTAMP)",
                "CREATE TABLE IF NOT EXISTS t_ai_artifact_version (fid BIGINT PRIMARY KEY, fproject_id BIGINT NOT NULL, fversion INT NOT NULL, fartifact TEXT, fcreated_at TIMESTAMP)",
                "CREATE TABLE IF NOT EXISTS t_ai_message (fid BIGINT PRIMARY KEY, fproject_id BIGINT NOT NULL, frole VARCHAR(32), fcontent TEXT, fcreated_at TIMESTAMP, ffilename VARCHAR(255), fartifact_version INT, fentity_count INT, ffield_count INT, fpending_count INT)",
                "CREATE TABLE IF NOT EXISTS t_ai_document (fid BIGINT PRIMARY KEY, fproject_id BIGINT NOT NULL, fdocname VARCHAR(255), fcreated_at TIMESTAMP)",
                "CREATE TABLE IF NOT EXISTS t_ai_modeling_job (fid VARCHAR(32) PRIMARY KEY, fproject_id BIGINT, fform_number VARCHAR(128), fform_id VARCHAR(64), ftemplate_number VARCHAR(128), fbiz_app_id VARCHAR(64), fbiz_unit_id VARCHAR(64), fstatus VARCHAR(32), fplan_json TEXT, ferror_msg VARCHAR(2000), fresult_json TEXT, fcreated_at TIMESTAMP, fupdated_at TIMESTAMP)",
                "CREATE TABLE IF NOT EXISTS t_ai_modify_session (fsession_id VARCHAR(64) PRIMARY KEY, fform_id VARCHAR(64), fform_number VARCHAR(128), fproject_id BIGINT, fschema_context TEXT, fcreated_at TIMESTAMP)"
            };
            for (String sql : ddl) {
                DB.execute(ROUTE, "/*dialect*/" + sql);
            }
            tablesChecked = true;
        }
    }

    // ======== Project CRUD ========

    public long createProject(String name, String createdBy) {
        // A new project starts in mode STANDARD with status CREATED and version 0, and its created
        // and updated times are the same instant. Source document and requirement id stay unset
        // until updateProjectMeta runs. The returned id is the fproject_id that the child tables
        // use.
        ensureTables();
        long id = ID.genLongId();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        DB.execute(ROUTE,
                "INSERT INTO t_ai_project(fid,fname,fmode,fstatus,fcreated_by,fcreated_at,fupdated_at,fcur_version) VALUES(?,?,?,?,?,?,?,?)",
                new Object[]{id, name, "STANDARD", "CREATED", createdBy, now, now, 0});
        return id;
    }

    /**
     * Returns every project, newest first, or an empty list when the table has none. fcur_version
     * is read with getInt, so a null column comes back as 0.
     */
    public List<Map<String, Object>> listProjects() {
        ensureTables();
        return DB.query(ROUTE,
                "SELECT fid,fname,fmode,fstatus,fsource_doc,freq_id,fcur_version,fcreated_by,fcreated_at,fupdated_at FROM t_ai_project ORDER BY fcreated_at DESC",
                (Object[]) null, new ResultSetHandler<List<Map<String, Object>>>() {
                    @Override
                    public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                        while (rs.next()) {
                            Map<String, Object> map = new LinkedHashMap<String, Object>();
                            // fid is handed out as a string, like every long id in this class, so
                            // callers get the same form from every list and single-row read.
                            map.put("fid", String.valueOf(rs.getLong("fid")));
                            map.put("fname", rs.getString("fname"));
                            map.put("fmode", rs.getString("fmode"));
                            map.put("fstatus", rs.getString("fstatus"));
                            map.put("fsource_doc", rs.getString("fsource_doc"));
                            map.put("freq_id", rs.getString("freq_id"));
                            map.put("fcur_version", rs.getInt("fcur_version"));
                            map.put("fcreated_by", rs.getString("fcreated_by"));
                            map.put("fcreated_at", rs.getTimestamp("fcreated_at"));
                            map.put("fupdated_at", rs.getTimestamp("fupdated_at"));
                            list.add(map);
                        }
                        return list;
                    }
                });
    }

    /**
     * Reads only the first matching row and returns null when no project has this id, so callers
     * must check for null before reading the map.
     */
    public Map<String, Object> getProject(long projectId) {
        ensureTables();
        return DB.query(ROUTE,
                "SELECT fid,fname,fmode,fstatus,fsource_doc,freq_id,fcur_version,fcreated_by,fcreated_at,fupdated_at FROM t_ai_project WHERE fid=?",
                new Object[]{projectId}, new ResultSetHandler<Map<String, Object>>() {
                    @Override
                    public Map<String, Object> handle(ResultSet rs) throws Exception {
                        if (rs.next()) {
                            Map<String, Object> map = new LinkedHashMap<String, Object>();
                            map.put("fid", String.valueOf(rs.getLong("fid")));
                            map.put("fname", rs.getString("fname"));
                            map.put("fmode", rs.getString("fmode"));
                            map.put("fstatus", rs.getString("fstatus"));
                            map.put("fsource_doc", rs.getString("fsource_doc"));
                            map.put("freq_id", rs.getString("freq_id"));
                            map.put("fcur_version", rs.getInt("fcur_version"));
                            map.put("fcreated_by", rs.getString("fcreated_by"));
                            map.put("fcreated_at", rs.getTimestamp("fcreated_at"));
                            map.put("fupdated_at", rs.getTimestamp("fupdated_at"));
                            return map;
                        }
                        return null;
                    }
                });
    }

    /**
     * Child rows are removed before the project row. Each DELETE is a separate execute call, so if
     * one throws, the later ones do not run and the project row stays in place.
     */
    public void deleteProject(long projectId) {
        ensureTables();
        DB.execute(ROUTE, "DELETE FROM t_ai_document WHERE fproject_id=?", new Object[]{projectId});
        DB.execute(ROUTE, "DELETE FROM t_ai_message WHERE fproject_id=?", new Object[]{projectId});
        DB.execute(ROUTE, "DELETE FROM t_ai_artifact_version WHERE fproject_id=?", new Object[]{projectId});
        DB.execute(ROUTE, "DELETE FROM t_ai_modeling_job WHERE fproject_id=?", new Object[]{projectId});
        DB.execute(ROUTE, "DELETE FROM t_ai_modify_session WHERE fproject_id=?", new Object[]{projectId});
        DB.execute(ROUTE, "DELETE FROM t_ai_project WHERE fid=?", new Object[]{projectId});
    }

    /**
     * Also advances fupdated_at, so a status change alone moves the project's updated time.
     */
    public void updateProjectStatus(long projectId, String status) {
        ensureTables();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        DB.execute(ROUTE,
                "UPDATE t_ai_project SET fstatus=?,fupdated_at=? WHERE fid=?",
                new Object[]{status, now, projectId});
    }

    /**
     * All five columns are overwritten together, so a null argument clears that column.
     * fcur_version is set straight from the argument, and saveArtifactVersion builds the next
     * number from this column: passing 5 here makes the next saved artifact version 6, whatever
     * rows already exist.
     */
    public void updateProjectMeta(long projectId, String sourceDoc, String reqId, int version, String status) {
        ensureTables();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        DB.execute(ROUTE,
                "UPDATE t_ai_project SET fsource_doc=?,freq_id=?,fcur_version=?,fstatus=?,fupdated_at=? WHERE fid=?",
                new Object[]{sourceDoc, reqId, version, status, now, projectId});
    }

    // ======== Artifact Version ========

    public int getCurrentVersion(long projectId) {
        // Returns 0 both for an unknown project and for a null column (getInt maps SQL NULL to 0),
        // so the first artifact saved for any project becomes version 1.
        ensureTables();
        return DB.query(ROUTE,
                "SELECT fcur_version FROM t_ai_project WHERE fid=?",
                new Object[]{projectId}, new ResultSetHandler<Integer>() {
                    @Override
                    public Integer handle(ResultSet rs) throws Exception {
                        if (rs.next()) {
                            return rs.getInt("fcur_version");
                        }
                        return 0;
                    }
                });
    }

    /**
     * Reads the current number, then issues an INSERT and an UPDATE as two separate statements.
     * Example: with fcur_version 2 it inserts a row with fversion 3, sets the project to 3 and
     * returns 3. For an unknown project id it still inserts version 1, and the UPDATE matches no
     * row.
     */
    public int saveArtifactVersion(long projectId, String artifactJson) {
        ensureTables();
        int newVersion = getCurrentVersion(projectId) + 1;
        long id = ID.genLongId();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        DB.execute(ROUTE,
                "INSERT INTO t_ai_artifact_version(fid,fproject_id,fversion,fartifact,fcreated_at) VALUES(?,?,?,?,?)",
                new Object[]{id, projectId, newVersion, artifactJson, now});
        DB.execute(ROUTE,
                "UPDATE t_ai_project SET fcur_version=?,fupdated_at=? WHERE fid=?",
                new Object[]{newVersion, now, projectId});
        return newVersion;
    }

    /**
     * Picks the row with the highest fversion rather than the one named by the project's
     * fcur_version, so the two can differ after updateProjectMeta sets a version directly. Returns
     * null when the project has no saved artifacts.
     */
    public String getCurrentArtifactJson(long projectId) {
        ensureTables();
        return DB.query(ROUTE,
                "SELECT top 1 fartifact FROM t_ai_artifact_version WHERE fproject_id=? ORDER BY fversion DESC ",
                new Object[]{projectId}, new ResultSetHandler<String>() {
                    @Override
                    public String handle(ResultSet rs) throws Exception {
                        if (rs.next()) {
                            return rs.getString("fartifact");
                        }
                        return null;
                    }
                });
    }

    /**
     * Leaves out the fartifact body, so the list carries only version numbers and times, highest
     * version first. Use getArtifactJsonByVersion to load one body.
     */
    public List<Map<String, Object>> listVersions(long projectId) {
        ensureTables();
        return DB.query(ROUTE,
                "SELECT fid,fproject_id,fversion,fcreated_at FROM t_ai_artifact_version WHERE fproject_id=? ORDER BY fversion DESC",
                new Object[]{projectId}, new ResultSetHandler<List<Map<String, Object>>>() {
                    @Override
                    public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                        while (rs.next()) {
                            Map<String, Object> map = new LinkedHashMap<String, Object>();
                            map.put("fid", String.valueOf(rs.getLong("fid")));
                            map.put("fproject_id", String.valueOf(rs.getLong("fproject_id")));
                            map.put("fversion", rs.getInt("fversion"));
                            map.put("fcreated_at", rs.getTimestamp("fcreated_at"));
                            list.add(map);
                        }
                        return list;
                    }
                });
    }

    /**
     * Matches the exact version number and returns null when that version was never saved for this
     * project.
     */
    public String getArtifactJsonByVersion(long projectId, int version) {
        ensureTables();
        return DB.query(ROUTE,
                "SELECT fartifact FROM t_ai_artifact_version WHERE fproject_id=? AND fversion=?",
                new Object[]{projectId, version}, new ResultSetHandler<String>() {
                    @Override
                    public String handle(ResultSet rs) throws Exception {
                        if (rs.next()) {
                            return rs.getString("fartifact");
                        }
                        return null;
                    }
                });
    }

    // ======== Messages ========

    public void saveMessage(long projectId, String role, String content) {
        // Leaves ffilename and the four count columns unset. listMessages reads those columns with
        // getObject, so for these messages they come back as null rather than 0.
        ensureTables();
        long id = ID.genLongId();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        DB.execute(ROUTE,
                "INSERT INTO t_ai_message(fid,fproject_id,frole,fcontent,fcreated_at) VALUES(?,?,?,?,?)",
                new Object[]{id, projectId, role, content, now});
    }

    /**
     * Same insert as the short form, but also records the uploaded file name, the artifact version
     * this message refers to, and entity, field and pending counts. The value order in the array
     * must match the column list.
     */
    public void saveMessage(long projectId, String role, String content, String filename, int artifactVersion, int entityCount, int fieldCount, int pendingCount) {
        ensureTables();
        long id = ID.genLongId();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        DB.execute(ROUTE,
                "INSERT INTO t_ai_message(fid,fproject_id,frole,fcontent,fcreated_at,ffilename,fartifact_version,fentity_count,ffield_count,fpending_count) VALUES(?,?,?,?,?,?,?,?,?,?)",
                new Object[]{id, projectId, role, content, now, filename, artifactVersion, entityCount, fieldCount, pendingCount});
    }

    /**
     * Messages come back oldest first, so the list reads in conversation order. An empty list
     * means the project has no messages.
     */
    public List<Map<String, Object>> listMessages(long projectId) {
        ensureTables();
        return DB.query(ROUTE,
                "SELECT fid,fproject_id,frole,fcontent,fcreated_at,ffilename,fartifact_version,fentity_count,ffield_count,fpending_count FROM t_ai_message WHERE fproject_id=? ORDER BY fcreated_at ASC",
                new Object[]{projectId}, new ResultSetHandler<List<Map<String, Object>>>() {
                    @Override
                    public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                        while (rs.next()) {
                            Map<String, Object> map = new LinkedHashMap<String, Object>();
                            map.put("fid", String.valueOf(rs.getLong("fid")));
                            map.put("fproject_id", String.valueOf(rs.getLong("fproject_id")));
                            map.put("frole", rs.getString("frole"));
                            map.put("fcontent", rs.getString("fcontent"));
                            map.put("fcreated_at", rs.getTimestamp("fcreated_at"));
                            map.put("ffilename", rs.getString("ffilename"));
                            // getObject rather than getInt, so rows written by the short
                            // saveMessage keep null here instead of an ambiguous 0.
                            map.put("fartifact_version", rs.getObject("fartifact_version"));
                            map.put("fentity_count", rs.getObject("fentity_count"));
                            map.put("ffield_count", rs.getObject("ffield_count"));
                            map.put("fpending_count", rs.getObject("fpending_count"));
                            list.add(map);
                        }
                        return list;
                    }
                });
    }

    // ======== Documents ========

    public String saveDocument(long projectId, String docname) {
        // Records only the document name and its project link, not any file content. The id is
        // returned as a string to match the fid values that listDocuments hands out.
        ensureTables();
        long id = ID.genLongId();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        DB.execute(ROUTE,
                "INSERT INTO t_ai_document(fid,fproject_id,fdocname,fcreated_at) VALUES(?,?,?,?)",
                new Object[]{id, projectId, docname, now});
        return String.valueOf(id);
    }

    /**
     * Documents come back in upload order, oldest first, and an empty list means none were
     * recorded.
     */
    public List<Map<String, Object>> listDocuments(long projectId) {
        ensureTables();
        return DB.query(ROUTE,
                "SELECT fid,fproject_id,fdocname,fcreated_at FROM t_ai_document WHERE fproject_id=? ORDER BY fcreated_at ASC",
                new Object[]{projectId}, new ResultSetHandler<List<Map<String, Object>>>() {
                    @Override
                    public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                        while (rs.next()) {
                            Map<String, Object> map = new LinkedHashMap<String, Object>();
                            map.put("fid", String.valueOf(rs.getLong("fid")));
                            map.put("fproject_id", String.valueOf(rs.getLong("fproject_id")));
                            map.put("fdocname", rs.getString("fdocname"));
                            map.put("fcreated_at", rs.getTimestamp("fcreated_at"));
                            list.add(map);
                        }
                        return list;
                    }
                });
    }

    /**
     * Deletes by the document's own id without checking which project it belongs to.
     */
    public void deleteDocument(long docId) {
        ensureTables();
        DB.execute(ROUTE, "DELETE FROM t_ai_document WHERE fid=?", new Object[]{docId});
    }

    // ======== Modeling Job ========

    public String createModelingJob(long projectId, String formNumber, String templateNumber,
                                    String bizAppId, String bizUnitId, String planJson) {
        // Job ids are strings, not generated longs: a random UUID with dashes removed gives 32 hex
        // characters, and the first 16 are kept. The job starts as PENDING, and fform_id,
        // ferror_msg and fresult_json stay unset until updateModelingJobStatus runs.
        ensureTables();
        String id = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        Timestamp now = new Timestamp(System.currentTimeMillis());
        DB.execute(ROUTE,
                "INSERT INTO t_ai_modeling_job(fid,fproject_id,fform_number,ftemplate_number,fbiz_app_id,fbiz_unit_id,fstatus,fplan_json,fcreated_at,fupdated_at) VALUES(?,?,?,?,?,?,?,?,?,?)",
                new Object[]{id, projectId, formNumber, templateNumber, bizAppId, bizUnitId, "PENDING", planJson, now, now});
        return id;
    }

    /**
     * All three of form id, error message and result are written on every call, so passing null
     * for any of them clears a value stored earlier.
     */
    public void updateModelingJobStatus(String jobId, String status, String formId, String errorMsg, String resultJson) {
        ensureTables();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        DB.execute(ROUTE,
                "UPDATE t_ai_modeling_job SET fstatus=?,fform_id=?,ferror_msg=?,fresult_json=?,fupdated_at=? WHERE fid=?",
                new Object[]{status, formId, errorMsg, resultJson, now, jobId});
    }

    /**
     * Returns null when no job has this id. fid is read with getString because job ids are the
     * 16-character strings made by createModelingJob, while fproject_id is a long turned into a
     * string.
     */
    public Map<String, Object> getModelingJob(String jobId) {
        ensureTables();
        return DB.query(ROUTE,
                "SELECT fid,fproject_id,fform_number,fform_id,ftemplate_number,fbiz_app_id,fbiz_unit_id,fstatus,fplan_json,ferror_msg,fresult_json,fcreated_at,fupdated_at FROM t_ai_modeling_job WHERE fid=?",
                new Object[]{jobId}, new ResultSetHandler<Map<String, Object>>() {
                    @Override
                    public Map<String, Object> handle(ResultSet rs) throws Exception {
                        if (rs.next()) {
                            Map<String, Object> map = new LinkedHashMap<String, Object>();
                            map.put("fid", rs.getString("fid"));
                            map.put("fproject_id", String.valueOf(rs.getLong("fproject_id")));
                            map.put("fform_number", rs.getString("fform_number"));
                            map.put("fform_id", rs.getString("fform_id"));
                            map.put("ftemplate_number", rs.getString("ftemplate_number"));
                            map.put("fbiz_app_id", rs.getString("fbiz_app_id"));
                            map.put("fbiz_unit_id", rs.getString("fbiz_unit_id"));
                            map.put("fstatus", rs.getString("fstatus"));
                            map.put("fplan_json", rs.getString("fplan_json"));
                            map.put("ferror_msg", rs.getString("ferror_msg"));
                            map.put("fresult_json", rs.getString("fresult_json"));
                            map.put("fcreated_at", rs.getTimestamp("fcreated_at"));
                            map.put("fupdated_at", rs.getTimestamp("fupdated_at"));
                            return map;
                        }
                        return null;
                    }
                });
    }

    // ======== Modify Session ========

    public void saveModifySession(String sessionId, String formId, String formNumber,
                                  long projectId, String schemaContext) {
        // Upsert keyed by fsession_id, in INSERT ... ON CONFLICT ... DO UPDATE form. On a repeat
        // session id only the form id, schema context and created time are replaced, while
        // fform_number and fproject_id keep their first values. The array repeats formId,
        // schemaContext and now because the DO UPDATE clause has its own three placeholders,
        // filled in the order they appear.
        ensureTables();
        Timestamp now = new Timestamp(System.currentTimeMillis());
        DB.execute(ROUTE,
                "INSERT INTO t_ai_modify_session(fsession_id,fform_id,fform_number,fproject_id,fschema_context,fcreated_at) VALUES(?,?,?,?,?,?) "
                        + "ON CONFLICT(fsession_id) DO UPDATE SET fform_id=?,fschema_context=?,fcreated_at=?",
                new Object[]{sessionId, formId, formNumber, projectId, schemaContext, now,
                        formId, schemaContext, now});
    }

    /**
     * Returns null for an unknown session id, and otherwise the session's stored values with
     * fproject_id rendered as a string.
     */
    public Map<String, Object> getModifySession(String sessionId) {
        ensureTables();
        return DB.query(ROUTE,
                "SELECT fsession_id,fform_id,fform_number,fproject_id,fschema_context,fcreated_at FROM t_ai_modify_session WHERE fsession_id=?",
                new Object[]{sessionId}, new ResultSetHandler<Map<String, Object>>() {
                    @Override
                    public Map<String, Object> handle(ResultSet rs) throws Exception {
                        if (rs.next()) {
                            Map<String, Object> map = new LinkedHashMap<String, Object>();
                            map.put("fsession_id", rs.getString("fsession_id"));
                            map.put("fform_id", rs.getString("fform_id"));
                            map.put("fform_number", rs.getString("fform_number"));
                            map.put("fproject_id", String.valueOf(rs.getLong("fproject_id")));
                            map.put("fschema_context", rs.getString("fschema_context"));
                            map.put("fcreated_at", rs.getTimestamp("fcreated_at"));
                            return map;
                        }
                        return null;
                    }
                });
    }

    // ======== Metadata Query ========

    /**
     * 查询元数据库中的基础数据单据列表（BaseFormModel）。
     *
     * @return 单据列表，每个元素包含 FNUMBER / FNAME
     */
    public List<Map<String, Object>> queryBaseFormModelList() {
        // The current language's string form is matched against FLOCALEID. Because of the inner
        // join, a form with no name row for that locale is left out of the list entirely. Only
        // forms whose model type is BaseFormModel are returned, ordered by number.
        String locale = Lang.get().toString();
        String sql = "SELECT f.FNUMBER, fl.FNAME " +
                "FROM T_META_FORMDESIGN f " +
                "INNER JOIN T_META_FORMDESIGN_L fl ON f.FID = fl.FID AND fl.FLOCALEID = ? " +
                "WHERE f.FMODELTYPE = 'BaseFormModel' " +
                "ORDER BY f.FNUMBER";
        return DB.query(DBRoute.meta, sql, new Object[]{locale},
                new ResultSetHandler<List<Map<String, Object>>>() {
                    @Override
                    public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                        while (rs.next()) {
                            Map<String, Object> map = new LinkedHashMap<String, Object>();
                            map.put("FNUMBER", rs.getString("FNUMBER"));
                            map.put("FNAME", rs.getString("FNAME"));
                            list.add(map);
                        }
                        return list;
                    }
                });
    }


    /**
     * 查询表单列表。
     * <p>
     * 支持按表单名称或编号模糊搜索，返回前 200 条记录，按表单名称升序排列。
     * </p>
     *
     * @param keyword 搜索关键字，为空时返回全部
     * @return 表单列表，每个元素包含 formId, formNumber, formName, modelType, appId, appNumber, appName, cloudId, cloudNumber, cloudName
     */
    public List<Map<String, Object>> queryForms(String keyword) {
        // A keyword counts only when it is non-blank after trimming, and the trimmed text is
        // wrapped in % signs. Example: " sale " becomes "%sale%", matching any name or number
        // containing "sale". LIKE wildcards inside the keyword are passed through as typed.
        String locale = Lang.get().toString();
        boolean hasKeyword = keyword != null && !keyword.trim().isEmpty();
        String likePattern = hasKeyword ? "%" + keyword.trim() + "%" : null;

        StringBuilder sql = new StringBuilder()
                .append("SELECT top 200 f.FID, f.FNUMBER, fl.FNAME, f.FMODELTYPE, ")
                .append("       app.FID AS APP_ID, app.FNUMBER AS APP_NUMBER, app_l.FNAME AS APP_NAME, ")
                .append("       cloud.FID AS CLOUD_ID, cloud.FNUMBER AS CLOUD_NUMBER, cloud_l.FNAME AS CLOUD_NAME ")
                .append("FROM T_META_FORMDESIGN f ")
                .append("INNER JOIN T_META_FORMDESIGN_L fl ")
                .append("   ON f.FID = fl.FID AND fl.FLOCALEID = ? ")
                .append("LEFT  JOIN T_META_BIZAPP app ")
                .append("         ON f.FBIZAPPID = app.FID ")
                .append("LEFT  JOIN T_META_BIZAPP_L app_l ")
                .append("     ON app.FID = app_l.FID AND app_l.FLOCALEID = ? ")
                .append("LEFT  JOIN T_META_BIZCLOUD cloud ")
                .append("      ON app.FBIZCLOUDID = cloud.FID ")
                .append("LEFT  JOIN T_META_BIZCLOUD_L cloud_l ")
                .append("  ON cloud.FID = cloud_l.FID AND cloud_l.FLOCALEID = ? ");

        // The locale is added three times because each localized join (form, app, cloud) has its
        // own FLOCALEID placeholder. The keyword values must come after these, since the WHERE
        // clause follows the joins in the SQL text.
        List<Object> params = new ArrayList<>();
        params.add(locale);
        params.add(locale);
        params.add(locale);

        // Without a keyword, no WHERE clause is added and the query returns all forms that have a
        // name in the current locale, still capped at 200 by top.
        if (hasKeyword) {
            sql.append("WHERE (fl.FNAME LIKE ? OR f.FNUMBER LIKE ?) ");
            params.add(likePattern);
            params.add(likePattern);
        }

        // Sorted by localized form name. Rows whose app or cloud has no match keep null in those
        // columns because of the left joins.
        sql.append("ORDER BY fl.FNAME ASC ");

        return DB.query(DBRoute.meta, sql.toString(), params.toArray(), formRowHandler());
    }

    /**
     * 按应用编码、云编码和关键字查询表单列表，并关联表单所属业务单元。
     *
     * @param appNumber   应用编码（精确匹配，为空时忽略）
     * @param cloudNumber 云编码（精确匹配，为空时忽略）
     * @param keyword     搜索关键字，匹配表单名称或编号（为空时忽略）
     * @param currentIsv  当前开发者的 ISV，用于权限过滤（应用所属 ISV 为空或等于当前 ISV）
     * @return 表单列表，每个元素包含 formId, formNumber, formName, modelType, appId, appNumber, appName, cloudId, cloudNumber, cloudName, bizunitId
     */
    public List<Map<String, Object>> queryFormsByApp(String appNumber, String cloudNumber, String keyword, String currentIsv) {
        // Unlike queryForms there is no row cap, and the keyword is neither trimmed nor left raw
        // but escaped. The left join to t_meta_bizunitrelform yields one row per linked business
        // unit, so a form tied to two units appears twice, with a different bizunitId in each.
        String locale = Lang.get().toString();

        StringBuilder sql = new StringBuilder()
                .append("SELECT f.FID, f.FNUMBER, fl.FNAME, f.FMODELTYPE, ")
                .append("       app.FID AS APP_ID, app.FNUMBER AS APP_NUMBER, app_l.FNAME AS APP_NAME, ")
                .append("       cloud.FID AS CLOUD_ID, cloud.FNUMBER AS CLOUD_NUMBER, cloud_l.FNAME AS CLOUD_NAME, ")
                .append("       burf.FBIZUNITID AS BIZUNIT_ID ")
                .append("FROM T_META_FORMDESIGN f ")
                .append("INNER JOIN T_META_FORMDESIGN_L fl ")
                .append("   ON f.FID = fl.FID AND fl.FLOCALEID = ? ")
                .append("LEFT  JOIN T_META_BIZAPP app ")
                .append("         ON f.FBIZAPPID = app.FID ")
                .append("LEFT  JOIN T_META_BIZAPP_L app_l ")
                .append("     ON app.FID = app_l.FID AND app_l.FLOCALEID = ? ")
                .append("LEFT  JOIN T_META_BIZCLOUD cloud ")
                .append("      ON app.FBIZCLOUDID = cloud.FID ")
                .append("LEFT  JOIN T_META_BIZCLOUD_L cloud_l ")
                .append("  ON cloud.FID = cloud_l.FID AND cloud_l.FLOCALEID = ? ")
                .append("LEFT  JOIN t_meta_bizunitrelform burf ")
                .append("  ON f.FID = burf.FFORMID ");

        List<Object> params = new ArrayList<>();
        params.add(locale);
        params.add(locale);
        params.add(locale);

        // Conditions are collected separately and joined with AND, and each placeholder value is
        // pushed to params in the same order the conditions are added.
        List<String> conditions = new ArrayList<>();

        // ISV 权限过滤：应用 ISV 为空或等于当前 ISV
        conditions.add("(app.FISV IS NULL OR app.FISV = '' OR app.FISV = ?)");
        // Always added. A form with no app passes because app.FISV is then NULL. With a null
        // currentIsv the equality never holds, so only apps whose ISV is null or empty remain.
        params.add(currentIsv);

        // An empty or null app number or cloud number adds no condition, so that filter is skipped
        // rather than matching blanks.
        if (appNumber != null && !appNumber.isEmpty()) {
            conditions.add("app.FNUMBER = ?");
            params.add(appNumber);
        }
        if (cloudNumber != null && !cloudNumber.isEmpty()) {
            conditions.add("cloud.FNUMBER = ?");
            params.add(cloudNumber);
        }
        if (keyword != null && !keyword.isEmpty()) {
            // escape _ 和 % 等 LIKE 通配符
            String escaped = escapeLike(keyword);
            String like = "%" + escaped + "%";
            conditions.add("(fl.FNAME LIKE ? OR f.FNUMBER LIKE ?)");
            params.add(like);
            params.add(like);
        }
        if (!conditions.isEmpty()) {
            sql.append("WHERE ").append(String.join(" AND ", conditions)).append(" ");
        }

        sql.append("ORDER BY fl.FNAME ASC ");

        return DB.query(DBRoute.meta, sql.toString(), params.toArray(), formWithBizunitRowHandler());
    }

    /**
     * 转义 LIKE 模式中的通配符 _ % [ 等特殊字符，防止用户输入干扰搜索
     */
    private static String escapeLike(final String input) {
        // "[" must be replaced first. Otherwise the brackets added by the later replacements would
        // be escaped again: "%" would become "[%]" and then "[[]%]".
        return input
                .replace("[", "[[]")
                .replace("%", "[%]")
                .replace("_", "[_]");
    }

    /**
     * Reads columns by the aliases in queryForms' SELECT (APP_ID, CLOUD_NAME and so on) and
     * exposes them under camelCase keys, so renaming an alias in that SQL means changing the key
     * read here.
     */
    private static ResultSetHandler<List<Map<String, Object>>> formRowHandler() {
        return new ResultSetHandler<List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                while (rs.next()) {
                    Map<String, Object> map = new LinkedHashMap<String, Object>();
                    map.put("formId", rs.getString("FID"));
                    map.put("formNumber", rs.getString("FNUMBER"));
                    map.put("formName", rs.getString("FNAME"));
                    map.put("modelType", rs.getString("FMODELTYPE"));
                    map.put("appId", rs.getString("APP_ID"));
                    map.put("appNumber", rs.getString("APP_NUMBER"));
                    map.put("appName", rs.getString("APP_NAME"));
                    map.put("cloudId", rs.getString("CLOUD_ID"));
                    map.put("cloudNumber", rs.getString("CLOUD_NUMBER"));
                    map.put("cloudName", rs.getString("CLOUD_NAME"));
                    list.add(map);
                }
                return list;
            }
        };
    }

    /**
     * Same mapping as formRowHandler plus bizunitId. It needs the BIZUNIT_ID alias that only
     * queryFormsByApp selects, so it cannot serve queryForms.
     */
    private static ResultSetHandler<List<Map<String, Object>>> formWithBizunitRowHandler() {
        return new ResultSetHandler<List<Map<String, Object>>>() {
            @Override
            public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                while (rs.next()) {
                    Map<String, Object> map = new LinkedHashMap<String, Object>();
                    map.put("formId", rs.getString("FID"));
                    map.put("formNumber", rs.getString("FNUMBER"));
                    map.put("formName", rs.getString("FNAME"));
                    map.put("modelType", rs.getString("FMODELTYPE"));
                    map.put("appId", rs.getString("APP_ID"));
                    map.put("appNumber", rs.getString("APP_NUMBER"));
                    map.put("appName", rs.getString("APP_NAME"));
                    map.put("cloudId", rs.getString("CLOUD_ID"));
                    map.put("cloudNumber", rs.getString("CLOUD_NUMBER"));
                    map.put("cloudName", rs.getString("CLOUD_NAME"));
                    map.put("bizunitId", rs.getString("BIZUNIT_ID"));
                    list.add(map);
                }
                return list;
            }
        };
    }

    /**
     * 分页查询表单列表。
     *
     * @param offset 分页计数偏移量
     * @param limit  每页数量上限
     * @return 表单列表，每个元素包含 formId, formNumber, formName, modelType
     */
    public List<Map<String, Object>> queryBaseDataForms(int offset, int limit) {
        // Returns every form that has a name in the current locale, with no model-type filter,
        // ordered by number. The array order (locale, limit, offset) follows the placeholder
        // order. Example: offset 40, limit 20 returns the 41st through 60th forms.
        String locale = Lang.get().toString();
        String sql = "SELECT f.FID, f.FNUMBER, fl.FNAME, f.FMODELTYPE " +
                "FROM T_META_FORMDESIGN f " +
                "INNER JOIN T_META_FORMDESIGN_L fl ON f.FID = fl.FID AND fl.FLOCALEID = ? " +
                "ORDER BY f.FNUMBER ASC " +
                "LIMIT ? OFFSET ?";
        return DB.query(DBRoute.meta, sql, new Object[]{locale, limit, offset},
                new ResultSetHandler<List<Map<String, Object>>>() {
                    @Override
                    public List<Map<String, Object>> handle(ResultSet rs) throws Exception {
                        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
                        while (rs.next()) {
                            Map<String, Object> map = new LinkedHashMap<String, Object>();
                            map.put("formId", rs.getString("FID"));
                            map.put("formNumber", rs.getString("FNUMBER"));
                            map.put("formName", rs.getString("FNAME"));
                            map.put("modelType", rs.getString("FMODELTYPE"));
                            list.add(map);
                        }
                        return list;
                    }
                });
    }

    /**
     * 查询所有云及其下的应用（不做名称过滤）。
     *
     * @return 云列表，每个元素包含 id / name / number / apps
     */
    public List<Map<String, Object>> queryBizApps() {
        // Null for both keywords means no filtering: every cloud with a non-blank id is returned,
        // including clouds that have no apps.
        return queryBizApps(null, null);
    }

    /**
     * 查询云及其下的应用，支持按云和应用的名称或编码模糊过滤。
     *
     * @param cloudName 云名称关键字（为空时不过滤）
     * @param appName   应用名称关键字（为空时不过滤）
     * @return 云列表，每个元素包含 id / name / number / apps，apps 中每个应用包含 id / name / number / bizUnits
     */
    public List<Map<String, Object>> queryBizApps(String cloudName, String appName) {
        // Null and blank keywords are treated alike. Each keyword is lowercased once here, so
        // containsIgnoreCase only has to lowercase the source text.
        String cloudKw = cloudName != null ? cloudName.trim() : "";
        String appKw = appName != null ? appName.trim() : "";
        boolean cloudKwOn = !cloudKw.isEmpty();
        boolean appKwOn = !appKw.isEmpty();
        String cloudKwLower = cloudKw.toLowerCase();
        String appKwLower = appKw.toLowerCase();

        // cloudMap finds a cloud by id when attaching apps, and cloudList fixes the output order.
        // Both hold the same map objects, so an app added through cloudMap shows up in cloudList.
        // allCloudIds records every cloud, even those dropped by the keyword, which tells a
        // filtered cloud apart from a missing one.
        Map<String, Map<String, Object>> cloudMap = new LinkedHashMap<String, Map<String, Object>>();
        List<Map<String, Object>> cloudList = new ArrayList<Map<String, Object>>();
        Set<String> allCloudIds = new HashSet<String>();

        // Any exception is logged and the list built so far is still returned, so a failure
        // partway through can yield a partial or empty result rather than an error.
        try {
            DynamicObjectCollection cloudRows = QueryServiceHelper.query(
                    "bos_devportal_bizcloud",
                    "id,number,name",
                    null);
            if (cloudRows != null) {
                for (DynamicObject cloudRow : cloudRows) {
                    String cId = cloudRow.getString("id");
                    String cName = cloudRow.getString("name");
                    String cNumber = cloudRow.getString("number");
                    // Clouds with a blank id are skipped before being recorded in allCloudIds, so
                    // apps pointing at them are later reported as referencing a missing cloud.
                    if (cId == null || cId.trim().isEmpty()) {
                        continue;
                    }
                    allCloudIds.add(cId);
                    if (cloudKwOn) {
                        if (!containsIgnoreCase(cName, cloudKwLower) && !containsIgnoreCase(cNumber, cloudKwLower)) {
                            continue;
                        }
                    }
                    Map<String, Object> cloud = new LinkedHashMap<String, Object>();
                    cloud.put("id", cId);
                    // Falls back to the number when the name is null or empty, so the display name
                    // is blank only when both are.
                    cloud.put("name", cName != null && !cName.isEmpty() ? cName : cNumber);
                    cloud.put("number", cNumber);
                    cloud.put("apps", new ArrayList<Map<String, Object>>());
                    cloudMap.put(cId, cloud);
                    cloudList.add(cloud);
                }
            }

            // Apps are loaded in a second query and attached to clouds by the id of their bizcloud
            // reference.
            DynamicObjectCollection appRows = QueryServiceHelper.query(
                    "bos_devportal_bizapp",
                    "id,number,name,bizcloud.id",
                    null);
            int appCount = 0;
            int dirtyCount = 0;
            if (appRows != null) {
                for (DynamicObject appRow : appRows) {
                    String cId = appRow.getString("bizcloud.id");
                    String aId = appRow.getString("id");
                    String aName = appRow.getString("name");
                    String aNumber = appRow.getString("number");
                    // Apps with no cloud reference are dropped silently and are not counted as
                    // dirty.
                    if (cId == null || cId.trim().isEmpty()) {
                        continue;
                    }
                    if (appKwOn) {
                        if (!containsIgnoreCase(aName, appKwLower) && !containsIgnoreCase(aNumber, appKwLower)) {
                            continue;
                        }
                    }
                    // A missing map entry has two causes. If the cloud exists but was filtered out
                    // by the cloud keyword, the app is skipped quietly. If no cloud has that id at
                    // all, the app is counted and a warning is logged. Example: an app pointing at
                    // cloud id X that is absent from the first query adds 1 to dirtyCount.
                    Map<String, Object> cloud = cloudMap.get(cId);
                    if (cloud == null) {
                        if (!allCloudIds.contains(cId)) {
                            dirtyCount++;
                            LOG.log(Level.WARNING, "[AiProjectDAO] App " + aNumber + " references missing bizcloud " + cId + ", skipped.");
                        }
                        continue;
                    }
                    Map<String, Object> appInfo = new LinkedHashMap<String, Object>();
                    appInfo.put("id", aId);
                    appInfo.put("name", aName != null && !aName.isEmpty() ? aName : aNumber);
                    appInfo.put("number", aNumber);
                    // bizUnits is always left empty here; no query in this method fills it.
                    appInfo.put("bizUnits", new ArrayList<Map<String, Object>>());
                    ((List<Map<String, Object>>) cloud.get("apps")).add(appInfo);
                    // Counts only apps that were actually attached to a returned cloud, for the
                    // summary log.
                    appCount++;
                }
            }

            // 双重过滤：有应用名关键字时，去掉没有应用的云
            if (appKwOn) {
                Iterator<Map<String, Object>> it = cloudList.iterator();
                while (it.hasNext()) {
                    Map<String, Object> cloud = it.next();
                    List<?> apps = (List<?>) cloud.get("apps");
                    if (apps == null || apps.isEmpty()) {
                        it.remove();
                    }
                }
            }
            // Logs the keywords, the counts and, only when some apps pointed at unknown clouds,
            // the dirty count.
            LOG.info("[AiProjectDAO] queryBizApps: cloudName=" + cloudName + ", appName=" + appName
                    + ", cloudCount=" + cloudList.size() + ", appCount=" + appCount
                    + (dirtyCount > 0 ? ", dirtyApp=" + dirtyCount : ""));
        } catch (Exception e) {
            // Failures are swallowed after logging, so callers cannot tell a failed query from a
            // genuinely empty result.
            LOG.log(Level.SEVERE, "[AiProjectDAO] queryBizApps failed", e);
        }
        return cloudList;
    }

    /**
     * Null source text never matches. kwLower must already be lowercase, because only the source
     * is lowercased here.
     */
    private static boolean containsIgnoreCase(String src, String kwLower) {
        return src != null && src.toLowerCase().contains(kwLower);
    }
}

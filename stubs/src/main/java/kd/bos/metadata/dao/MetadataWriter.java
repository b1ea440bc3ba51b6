/*
 * Stand-in for the host platform's metadata writer: stores FormMetadata and EntityMetadata whole
 * in t_meta_formdesign / t_meta_entitydesign and keeps their index columns (number, model type,
 * app, ISV, type, parent, master, inherit path, entity) and _l names in step, so SQL, the ORM and
 * MetadataDao.readMeta see the same forms.
 */
package kd.bos.metadata.dao;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.orm.EntityTables;

public class MetadataWriter {

    public MetadataWriter() {
    }

    /** A writer for the given model type; every type is stored the same way here. */
    public MetadataWriter(String modelType) {
    }

    /** As save(metas); the stand-in runs no extra verification. */
    public Map<String, Object> save(Boolean verify, AbstractMetadata[] metas) {
        return save(metas);
    }

    /** Saves the metadata in one transaction; answers {success, message}. */
    public Map<String, Object> save(AbstractMetadata[] metas) {
        Map<String, Object> result = new HashMap<>();
        try (TXHandle tx = TX.required("MetadataWriter.save")) {
            try {
                for (AbstractMetadata meta : metas) {
                    if (meta != null) {
                        write(meta);
                    }
                }
            } catch (RuntimeException e) {
                tx.markRollback();
                throw e;
            }
            result.put("success", Boolean.TRUE);
        } catch (RuntimeException e) {
            result.put("success", Boolean.FALSE);
            result.put("message", e.getMessage());
        }
        return result;
    }

    private void write(AbstractMetadata meta) {
        if (meta.getId() == null || meta.getKey() == null) {
            throw new IllegalArgumentException("metadata needs an id and a number");
        }
        boolean form = meta instanceof FormMetadata;
        MetaCategory category = form ? MetaCategory.Form : MetaCategory.Entity;
        String table = MetadataDao.table(category);
        String other = DB.query(DBRoute.meta, "SELECT fid FROM " + table + " WHERE fnumber = ? AND fid <> ?",
                new Object[]{meta.getKey(), meta.getId()}, rs -> rs.next() ? rs.getString(1) : null);
        if (other != null) {
            throw new IllegalArgumentException("number " + meta.getKey() + " is used by another form");
        }
        boolean exists = DB.query(DBRoute.meta, "SELECT 1 FROM " + table + " WHERE fid = ?", new Object[]{meta.getId()}, ResultSet::next);
        String parentId = blankToNull(meta.getParentId());
        Map<String, Object> cols = new LinkedHashMap<>();
        cols.put("fnumber", meta.getKey());
        cols.put("fmodeltype", meta.getModelType());
        cols.put("fbizappid", meta.getBizappId());
        cols.put("fisv", meta.getIsv());
        cols.put("ftype", meta.getDevType() == null ? "0" : meta.getDevType());
        cols.put("fparentid", parentId);
        cols.put("finheritpath", parentId == null ? "" : nullToEmpty(inheritPath(parentId)) + "/" + parentId);
        cols.put("fdata", MetadataDao.toText(meta));
        if (form) {
            String entityId = ((FormMetadata) meta).getEntityId();
            cols.put("fentityid", entityId);
            cols.put("fbasedatafieldid", entityId);
            cols.put("fname", meta.getName() == null ? null : meta.getName().getLocaleValue());
            cols.put("fmodifytime", new Timestamp(System.currentTimeMillis()));
            if (!exists) {
                cols.put("fcreatetime", cols.get("fmodifytime"));
            }
        }
        if (!exists) {
            // An extension keeps the master of the form it extends; any other form is its own master.
            String master = "2".equals(meta.getDevType()) && parentId != null ? MetadataDao.getMasterId(parentId) : null;
            cols.put("fmasterid", master != null ? master : "2".equals(meta.getDevType()) ? parentId : meta.getId());
        }
        EntityTables.upsert(table, meta.getId(), null, cols, exists);
        DB.update(DBRoute.meta, "DELETE FROM " + table + "_l WHERE fid = ?", new Object[]{meta.getId()});
        LocaleString name = meta.getName();
        if (name != null) {
            for (Map.Entry<String, String> text : name.entrySet()) {
                DB.update(DBRoute.meta, "INSERT INTO " + table + "_l (fid, flocaleid, fname" + (form ? "" : ", fnumber")
                        + ") VALUES (?, ?, ?" + (form ? "" : ", ?") + ")", form
                        ? new Object[]{meta.getId(), text.getKey(), text.getValue()}
                        : new Object[]{meta.getId(), text.getKey(), text.getValue(), meta.getKey()});
            }
        }
    }

    private static String inheritPath(String formId) {
        return DB.query(DBRoute.meta, "SELECT finheritpath FROM t_meta_formdesign WHERE fid = ?", new Object[]{formId},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /** Whether another form inherits, extends or is laid out on this one. */
    public boolean isExistFormRefs(String formId) {
        return DB.query(DBRoute.meta, "SELECT 1 FROM t_meta_formdesign WHERE fid <> ? AND (finheritpath LIKE ? OR fbasedatafieldid = ?)",
                new Object[]{formId, "%" + formId + "%", formId}, ResultSet::next);
    }

    private static String blankToNull(String s) {
        return s == null || s.trim().isEmpty() ? null : s;
    }

    private static String nullToEmpty(String s) {
        return s == null ? "" : s;
    }
}

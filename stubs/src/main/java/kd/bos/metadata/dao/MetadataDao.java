/*
 * Stand-in for the host platform's metadata store. A form's FormMetadata lies whole (Java
 * serialization, Base64) in t_meta_formdesign.fdata and its EntityMetadata in
 * t_meta_entitydesign.fdata, beside the index columns MetadataWriter keeps in step. readMeta gives
 * a fresh copy each call; there is no cache, so a save is seen by the next read.
 */
package kd.bos.metadata.dao;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.metadata.AbstractMetadata;
import kd.bos.metadata.deploy.DeployFile;

public final class MetadataDao {

    private MetadataDao() {
    }

    static String table(MetaCategory category) {
        return category == MetaCategory.Entity ? "t_meta_entitydesign" : "t_meta_formdesign";
    }

    public static AbstractMetadata readMeta(String id, MetaCategory category) {
        String data = DB.query(DBRoute.meta, "SELECT fdata FROM " + table(category) + " WHERE fid = ?", new Object[]{id},
                rs -> rs.next() ? rs.getString(1) : null);
        return data == null ? null : (AbstractMetadata) fromText(data);
    }

    public static String getIdByNumber(String number, MetaCategory category) {
        return DB.query(DBRoute.meta, "SELECT fid FROM " + table(category) + " WHERE fnumber = ?", new Object[]{number},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    public static String getNumberById(String id) {
        return column(id, "fnumber");
    }

    public static String getAppIdByFormId(String formId) {
        return column(formId, "fbizappid");
    }

    public static String getMasterId(String id) {
        return column(id, "fmasterid");
    }

    /** Whether a form with this number exists. */
    public static boolean checkNumber(String number) {
        return getIdByNumber(number, MetaCategory.Form) != null;
    }

    private static String column(String formId, String column) {
        return DB.query(DBRoute.meta, "SELECT " + column + " FROM t_meta_formdesign WHERE fid = ?", new Object[]{formId},
                rs -> rs.next() ? rs.getString(1) : null);
    }

    /**
     * The form's deploy files: {number}.dym, a JSON text with the form's number, model type and
     * its stored layout and entity metadata, and {number}.zh_CN.dymx with its Chinese name.
     */
    public static List<DeployFile> getFormDeployFile(String formId) {
        List<DeployFile> files = new ArrayList<>();
        Map<String, Object> dym = DB.query(DBRoute.meta, "SELECT f.fnumber, f.fmodeltype, f.fdata, e.fdata, l.fname "
                + "FROM t_meta_formdesign f LEFT JOIN t_meta_entitydesign e ON e.fid = f.fentityid "
                + "LEFT JOIN t_meta_formdesign_l l ON l.fid = f.fid AND l.flocaleid = 'zh_CN' WHERE f.fid = ?", new Object[]{formId}, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    Map<String, Object> m = new LinkedHashMap<>();
                    m.put("number", rs.getString(1));
                    m.put("modelType", rs.getString(2));
                    m.put("form", rs.getString(3));
                    m.put("entity", rs.getString(4));
                    m.put("name", rs.getString(5));
                    return m;
                });
        if (dym != null) {
            Map<String, Object> dymx = new LinkedHashMap<>();
            dymx.put("number", dym.get("number"));
            dymx.put("name", dym.remove("name"));
            files.add(new DeployFile(dym.get("number") + ".dym", JSON.toJSONString(dym)));
            files.add(new DeployFile(dym.get("number") + ".zh_CN.dymx", JSON.toJSONString(dymx)));
        }
        return files;
    }

    /** The layout and entity metadata a .dym deploy file holds (the entity may be null). */
    public static AbstractMetadata[] readDeployFile(String dymContent) {
        Map<String, Object> dym = JSON.parseObject(dymContent);
        Object entity = dym.get("entity");
        return new AbstractMetadata[]{(AbstractMetadata) fromText((String) dym.get("form")),
                entity == null ? null : (AbstractMetadata) fromText((String) entity)};
    }

    /** The runtime metadata is read from the design store directly, so there is nothing to rebuild. */
    public static void rebuildRuntimeMetaById(String formId) {
        if (readMeta(formId, MetaCategory.Form) == null) {
            throw new IllegalArgumentException("no form " + formId);
        }
    }

    /** The stand-in keeps no app cache: every read sees the last save. */
    public static void cleanAllPortalAppCache() {
    }

    static String toText(Serializable value) {
        try (ByteArrayOutputStream bytes = new ByteArrayOutputStream(); ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
            out.flush();
            return Base64.getEncoder().encodeToString(bytes.toByteArray());
        } catch (IOException e) {
            throw new IllegalStateException("cannot store metadata: " + e, e);
        }
    }

    static Object fromText(String text) {
        try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            throw new IllegalStateException("cannot read metadata: " + e, e);
        }
    }
}

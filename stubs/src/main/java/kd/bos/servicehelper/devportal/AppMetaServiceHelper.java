/*
 * Stand-in for the host platform: app metadata over the t_meta_bizapp row (index columns and _l
 * names), the app's function groups in t_meta_bizunit(_l) and its menus as JSON in the row's fdata, with
 * the runtime menu rows (t_meta_menuruntime: menu id, app number, number of the form a page menu
 * opens) kept in step. There is no cache: every read, "from cache" or not, sees the last save.
 */
package kd.bos.servicehelper.devportal;

import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.devportal.AppFunctionPacketElement;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.orm.EntityTables;

public final class AppMetaServiceHelper {

    private AppMetaServiceHelper() {
    }

    public static AppMetadata loadAppMetadataById(String appId, boolean withParent) {
        if (appId == null) {
            return null;
        }
        AppMetadata meta = DB.query(DBRoute.meta, "SELECT fid, fnumber, fdevtype, fparentid, fmasterid, fbizcloudid, "
                + "finheritpath, fisv, fversion, fdata FROM t_meta_bizapp WHERE fid = ?", new Object[]{appId}, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    AppMetadata m = new AppMetadata();
                    m.setId(rs.getString(1));
                    m.setNumber(rs.getString(2));
                    m.setDevType(rs.getString(3));
                    m.setParentId(rs.getString(4));
                    m.setMasterId(rs.getString(5));
                    m.setBizCloudID(rs.getString(6));
                    m.setInheritPath(rs.getString(7));
                    m.setIsv(rs.getString(8));
                    m.getAppElement().setVersion(rs.getString(9));
                    if (rs.getString(10) != null) {
                        m.getAppMenus().addAll(JSON.parseArray(rs.getString(10), AppMenuElement.class));
                    }
                    return m;
                });
        if (meta == null) {
            return null;
        }
        meta.setName(names("t_meta_bizapp_l", appId, "fname"));
        DB.query(DBRoute.meta, "SELECT fid, fnumber, fparentid, fseq, fleaf, ftype FROM t_meta_bizunit WHERE fbizappid = ? "
                + "ORDER BY fseq, fnumber", new Object[]{appId}, rs -> {
                    while (rs.next()) {
                        AppFunctionPacketElement p = new AppFunctionPacketElement();
                        p.setId(rs.getString(1));
                        p.setNumber(rs.getString(2));
                        p.setParentId(rs.getString(3));
                        p.setSeq(rs.getShort(4));
                        p.setLeaf(rs.getString(5));
                        p.setType(rs.getString(6));
                        meta.getAppFunctionPackets().add(p);
                    }
                    return null;
                });
        for (AppFunctionPacketElement p : meta.getAppFunctionPackets()) {
            p.setName(names("t_meta_bizunit_l", p.getId(), "fname"));
            p.setDescription(names("t_meta_bizunit_l", p.getId(), "fdescription"));
        }
        return meta;
    }

    public static AppMetadata loadAppMetadataFromCacheById(String appId, boolean withParent) {
        return loadAppMetadataById(appId, withParent);
    }

    private static LocaleString names(String table, String id, String column) {
        return DB.query(DBRoute.meta, "SELECT flocaleid, " + column + " FROM " + table + " WHERE fid = ?", new Object[]{id}, rs -> {
            LocaleString ls = new LocaleString();
            while (rs.next()) {
                if (rs.getString(2) != null) {
                    ls.put(rs.getString(1), rs.getString(2));
                }
            }
            return ls;
        });
    }

    /** Writes the app's index columns, names and menus, and replaces its function groups and runtime menu rows. */
    public static void save(AppMetadata meta) {
        Map<String, Object> cols = new LinkedHashMap<>();
        cols.put("fnumber", meta.getNumber());
        cols.put("fdevtype", meta.getDevType());
        cols.put("fparentid", meta.getParentId());
        cols.put("fmasterid", meta.getMasterId());
        cols.put("fbizcloudid", meta.getBizCloudID());
        cols.put("finheritpath", meta.getInheritPath());
        cols.put("fisv", meta.getIsv());
        cols.put("fversion", meta.getAppElement().getVersion());
        cols.put("fdata", JSON.toJSONString(meta.getAppMenus()));
        boolean exists = DB.query(DBRoute.meta, "SELECT 1 FROM t_meta_bizapp WHERE fid = ?", new Object[]{meta.getId()}, ResultSet::next);
        EntityTables.upsert("t_meta_bizapp", meta.getId(), null, cols, exists);
        saveNames("t_meta_bizapp_l", meta.getId(), "fname", meta.getName());
        for (String table : new String[]{"t_meta_bizunit_l", "t_meta_bizunit"}) {
            DB.update(DBRoute.meta, "DELETE FROM " + table + " WHERE fid IN (SELECT fid FROM t_meta_bizunit WHERE fbizappid = ?)",
                    new Object[]{meta.getId()});
        }
        for (AppFunctionPacketElement p : meta.getAppFunctionPackets()) {
            DB.update(DBRoute.meta, "INSERT INTO t_meta_bizunit (fid, fbizappid, fnumber, fparentid, fseq, fleaf, ftype) "
                    + "VALUES (?, ?, ?, ?, ?, ?, ?)", new Object[]{p.getId(), meta.getId(), p.getNumber(), p.getParentId(),
                    p.getSeq(), p.getLeaf(), p.getType()});
            saveNames("t_meta_bizunit_l", p.getId(), "fname", p.getName());
            saveNames("t_meta_bizunit_l", p.getId(), "fdescription", p.getDescription());
        }
        DB.update(DBRoute.meta, "DELETE FROM t_meta_menuruntime WHERE fappid = ?", new Object[]{meta.getNumber()});
        for (AppMenuElement m : meta.getAppMenus()) {
            String formNumber = m.getFormId() == null ? null : MetadataDao.getNumberById(m.getFormId());
            if (formNumber != null) {
                DB.update(DBRoute.meta, "INSERT INTO t_meta_menuruntime (fid, fappid, fformid) VALUES (?, ?, ?)",
                        new Object[]{m.getId(), meta.getNumber(), formNumber});
            }
        }
    }

    // Writes one text column of an _l table, one row per language, leaving its other columns alone.
    private static void saveNames(String table, String id, String column, LocaleString texts) {
        if (texts == null) {
            return;
        }
        for (Map.Entry<String, String> t : texts.entrySet()) {
            boolean exists = DB.query(DBRoute.meta, "SELECT 1 FROM " + table + " WHERE fid = ? AND flocaleid = ?",
                    new Object[]{id, t.getKey()}, ResultSet::next);
            Map<String, Object> cols = new LinkedHashMap<>();
            cols.put(column, t.getValue());
            EntityTables.upsert(table, id, t.getKey(), cols, exists);
        }
    }

    public static AppFunctionPacketElement CreateBlankAppFunctionPacketElement() {
        AppFunctionPacketElement p = new AppFunctionPacketElement();
        p.setType("0");
        return p;
    }

    public static AppFunctionPacketElement getFunctionPacketById(String unitId, String appId, boolean withParent) {
        AppMetadata meta = loadAppMetadataById(appId, withParent);
        if (meta != null) {
            for (AppFunctionPacketElement p : meta.getAppFunctionPackets()) {
                if (p.getId().equals(unitId)) {
                    return p;
                }
            }
        }
        return null;
    }

    public static AppFunctionPacketElement getFunctionPacketByNumber(String number, String appId, boolean withParent) {
        AppMetadata meta = loadAppMetadataById(appId, withParent);
        if (meta != null) {
            for (AppFunctionPacketElement p : meta.getAppFunctionPackets()) {
                if (p.getNumber().equals(number)) {
                    return p;
                }
            }
        }
        return null;
    }

    public static void deleteFunctionPacketById(String unitId, String appId) {
        AppMetadata meta = loadAppMetadataById(appId, false);
        meta.getAppFunctionPackets().removeIf(p -> p.getId().equals(unitId));
        save(meta);
    }

    public static String getIsvByApp(AppMetadata meta) {
        return meta.getIsv();
    }
}

/*
 * Stand-in for the host platform: the data-model design-meta reader and writer, over two tables of
 * the one database. t_dm_pdmmodel (M) holds one row per committed model with its packages and tables
 * as JSON in FDATA; t_dm_pdmmodel_d (D) holds per model the staged tables (new or changed), which
 * loadPDMMetadata lays over M by table id.
 */
package kd.bos.datamodel.metadata.pdm;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.utils.OrmUtils;
import kd.bos.datamodel.meta.element.DMPackageAp;
import kd.bos.datamodel.meta.element.pdm.TableAp;
import kd.bos.datamodel.metadata.DMMetaCategory;
import kd.bos.datamodel.metadata.DataModelDesignMeta;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

public final class PDMDesignMetaVisitFactory {

    private static final Store STORE = new Store();

    private PDMDesignMetaVisitFactory() {
    }

    public static IPDMDesignMetaReader getPDMDesignMetaReader() {
        return STORE;
    }

    public static IPDMDesignMetaWriter getPDMDesignMetaWriter() {
        return STORE;
    }

    private static final class Store implements IPDMDesignMetaReader, IPDMDesignMetaWriter {

        private static final String M = OrmUtils.getDataEntityType(PDMEntityDesignMeta.class).getAlias();
        private static final String D = M + "_d";

        private static PDMEntityDesignMeta readM(String id) {
            return DB.query(DBRoute.meta, "select FID, FNUMBER, FNAME, FBIZAPPID, FMASTERID, FPRODUCT, FTYPE, FDESCRIPTION, "
                    + "FPRODUCTVER, FDATA from " + M + " where FID = ?", new Object[]{id}, rs -> {
                        if (!rs.next()) {
                            return null;
                        }
                        PDMEntityDesignMeta m = new PDMEntityDesignMeta();
                        m.setId(rs.getString(1));
                        m.setNumber(rs.getString(2));
                        m.setName(rs.getString(3));
                        m.setBizAppId(rs.getString(4));
                        m.setMasterId(rs.getString(5));
                        m.setProduct(rs.getString(6));
                        m.setType(rs.getString(7));
                        m.setDescription(rs.getString(8));
                        m.setProductVer(rs.getString(9));
                        m.setData(rs.getString(10));
                        return m;
                    });
        }

        private static List<DMPackageAp> packages(String json) {
            List<DMPackageAp> list = json == null ? null : JSON.parseArray(json, DMPackageAp.class);
            return list == null ? new ArrayList<>() : list;
        }

        @Override
        public Object loadBaseMeta(String id, DMMetaCategory category) {
            PDMEntityDesignMeta row = readM(id);
            if (row == null) {
                return null;
            }
            PDMEntityMetadata meta = new PDMEntityMetadata();
            meta.setId(row.getId());
            meta.setNumber(row.getNumber());
            meta.setName(row.getName());
            meta.setPackageAps(packages(row.getData()));
            return meta;
        }

        @Override
        public PDMEntityMetadata loadPDMMetadata(String id) {
            PDMEntityMetadata meta = (PDMEntityMetadata) loadBaseMeta(id, DMMetaCategory.MDataModel);
            String staged = meta == null ? null : DB.query(DBRoute.meta, "select FDATA from " + D + " where FMODELID = ?",
                    new Object[]{id}, rs -> rs.next() ? rs.getString(1) : null);
            for (DMPackageAp stagedPkg : packages(staged)) {
                DMPackageAp pkg = meta.getPackageAps().stream().filter(p -> p.getId().equals(stagedPkg.getId()))
                        .findFirst().orElse(null);
                if (pkg == null) {
                    meta.getPackageAps().add(stagedPkg);
                    pkg = stagedPkg;
                    pkg.setTableAps(new ArrayList<>());
                }
                for (TableAp t : stagedPkg.getTableAps()) {
                    t.setModified(true);
                    pkg.getTableAps().removeIf(old -> old.getId().equals(t.getId()));
                    pkg.getTableAps().add(t);
                }
            }
            return meta;
        }

        @Override
        public List<DataModelDesignMeta> convertToDeltaDesignMeta(PDMEntityMetadata metadata) {
            PDMEntityMetadata base = (PDMEntityMetadata) loadBaseMeta(metadata.getId(), DMMetaCategory.MDataModel);
            Set<String> committed = new HashSet<>();
            if (base != null) {
                base.getPackageAps().forEach(p -> p.getTableAps().forEach(t -> committed.add(t.getId())));
            }
            List<DMPackageAp> delta = new ArrayList<>();
            for (DMPackageAp pkg : metadata.getPackageAps()) {
                DMPackageAp d = new DMPackageAp();
                d.setId(pkg.getId());
                pkg.getTableAps().stream().filter(t -> t.isModified() || !committed.contains(t.getId()))
                        .forEach(d.getTableAps()::add);
                if (!d.getTableAps().isEmpty()) {
                    delta.add(d);
                }
            }
            DataModelDesignMeta row = new DataModelDesignMeta();
            row.setId(metadata.getId());
            row.setData(JSON.toJSONString(delta));
            List<DataModelDesignMeta> rows = new ArrayList<>();
            rows.add(row);
            return rows;
        }

        @Override
        public List<DataModelDesignMeta> convertToMDesignMeta(PDMEntityMetadata metadata) {
            PDMEntityDesignMeta row = readM(metadata.getId());
            if (row == null) {
                row = new PDMEntityDesignMeta();
                row.setId(metadata.getId());
            }
            row.setNumber(metadata.getNumber());
            row.setName(metadata.getName());
            row.setData(JSON.toJSONString(metadata.getPackageAps()));
            List<DataModelDesignMeta> rows = new ArrayList<>();
            rows.add(row);
            return rows;
        }

        @Override
        public void save(List<DataModelDesignMeta> metas) {
            Timestamp now = new Timestamp(System.currentTimeMillis());
            for (DataModelDesignMeta meta : metas) {
                if (meta instanceof PDMEntityDesignMeta) {
                    PDMEntityDesignMeta m = (PDMEntityDesignMeta) meta;
                    DB.update(DBRoute.meta, "merge into " + M + " (FID, FNUMBER, FNAME, FBIZAPPID, FMASTERID, FPRODUCT, FTYPE, "
                            + "FDESCRIPTION, FPRODUCTVER, FDATA, FMODIFYTIME) key (FID) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                            new Object[]{m.getId(), m.getNumber(), m.getName(), m.getBizAppId(), m.getMasterId(), m.getProduct(),
                                m.getType(), m.getDescription(), m.getProductVer(), m.getData(), now});
                } else {
                    DB.update(DBRoute.meta, "merge into " + D + " (FMODELID, FDATA, FMODIFYTIME) key (FMODELID) values (?, ?, ?)",
                            new Object[]{meta.getId(), meta.getData(), now});
                }
            }
        }

        @Override
        public void deleteDeltaData(String modelId) {
            DB.update(DBRoute.meta, "delete from " + D + " where FMODELID = ?", new Object[]{modelId});
        }
    }
}

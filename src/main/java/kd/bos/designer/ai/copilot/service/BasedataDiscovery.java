/*
 * Looks up base-data forms in the system database. search runs a LIKE query on form names, limited
 * to the BaseDataFormAp model type. getEntityIdByNumber turns a chosen form number into its
 * metadata id. Both methods log errors and swallow them, returning an empty list or null, so a
 * caller sees a failure the same way as no match.
 */
package kd.bos.designer.ai.copilot.service;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;

/**
 * 基础资料表单发现服务
 * <p>
 * 通过 SQL 查询，从 t_meta_formdesign 查找 BaseDataFormAp 类型的表单。
 */
public class BasedataDiscovery {

    private static final Logger LOG = Logger.getLogger(BasedataDiscovery.class.getName());

    /**
     * All queries go through the "sys" route, which is where t_meta_formdesign is read.
     */
    private static final DBRoute ROUTE = DBRoute.of("sys");

    /**
     * 在 t_meta_formdesign 中按名称模糊搜索基础资料表单
     *
     * @param keyword 中文关键词（如"物料"）
     * @return 匹配的候选表单列表，每项含 number 和 name
     */
    public List<Map<String, String>> search(String keyword) {
        try {
            // The keyword is bound as a parameter with % on both sides, so it matches anywhere in
            // fname. A null keyword becomes the pattern "%null%". Rows are ordered by fnumber.
            return DB.query(ROUTE,
                "SELECT t.fnumber, t.fname FROM t_meta_formdesign t "
                    + "WHERE t.fmodeltype = 'BaseDataFormAp' AND t.fname LIKE ? "
                    + "ORDER BY t.fnumber",
                new Object[]{"%" + keyword + "%"},
                new ResultSetHandler<List<Map<String, String>>>() {
                    @Override
                    public List<Map<String, String>> handle(ResultSet rs) throws Exception {
                        List<Map<String, String>> candidates = new ArrayList<Map<String, String>>();
                        while (rs.next()) {
                            // Each row becomes a map with the keys "number" and "name"; a value is
                            // null when its column is null.
                            Map<String, String> item = new HashMap<String, String>();
                            item.put("number", rs.getString("fnumber"));
                            item.put("name", rs.getString("fname"));
                            candidates.add(item);
                        }
                        return candidates;
                    }
                });
        } catch (Exception e) {
            LOG.log(Level.WARNING,
                    "[BasedataDiscovery] search failed for: " + keyword, e);
            // A fresh mutable list, so an error looks the same as finding no results.
            return new ArrayList<Map<String, String>>();
        }
    }

    /**
     * 按表单编码查找表单 ID
     */
    public String getEntityIdByNumber(String formNumber) {
        try {
            // Searches Form-category metadata only; any exception leads to null.
            return MetadataDao.getIdByNumber(formNumber, MetaCategory.Form);
        } catch (Exception e) {
            LOG.log(Level.WARNING,
                    "[BasedataDiscovery] getEntityIdByNumber failed: " + formNumber, e);
            return null;
        }
    }
}

/*
 * Checks KSQL text and a target database name, then converts the text into that database's SQL
 * through TransUtil, reporting every outcome as a KsqlTransResult. The fixed list of supported
 * names drives both the check in translate and the entries returned by listDbTypes. A name added
 * to it is therefore both listed and accepted, and must also be known to DbType.getValue. The
 * class keeps only static constants.
 */
package kd.bos.designer.ksql;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.ksql.DbType;
import kd.bos.ksql.TransUtil;
import kd.bos.ksql.exception.SqlTranslateException;
import kd.bos.ksql.formater.FormatOptions;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * KSQL 翻译服务（封装 {@link TransUtil#translate(String, int, FormatOptions)}）。
 * <p>
 * 支持的 dbType 字面量：
 * Oracle、SQLServer、PostgreSQL、MySQL、DM、GaussDB、KingBase、Vastbase、
 * TDSQL、Gbase、TiDB、YasDB、OceanBase_Oracle、GoldenDB。
 * <p>
 * 默认 dbType = Oracle。
 */
public class KsqlTransService {

    private static final Log log = LogFactory.getLog(KsqlTransService.class);

    /**
     * Resource project used when loading the localized failure message.
     */
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    /** 支持的数据库类型字面量（固定 14 种）。 */
    static final List<String> SUPPORTED_DB_TYPES;

    /** 默认数据库类型（listDbTypes 中标记为默认）。 */
    static final String DEFAULT_DB_TYPE = "Oracle";

    static {
        // The list is unmodifiable, so code using this package-visible constant cannot change it.
        // Its order is the order listDbTypes returns.
        SUPPORTED_DB_TYPES = Collections.unmodifiableList(Arrays.asList(
                "Oracle", "SQLServer", "PostgreSQL", "MySQL", "DM",
                "GaussDB", "KingBase", "Vastbase", "TDSQL", "Gbase",
                "TiDB", "YasDB", "OceanBase_Oracle", "GoldenDB"));
    }

    /**
     * 列出支持的数据库类型。
     */
    public List<DbTypeInfo> listDbTypes() {
        // Each name becomes one DbTypeInfo, and only "Oracle" is flagged as default: 14 entries
        // with just the first flagged.
        List<DbTypeInfo> list = new ArrayList<>(SUPPORTED_DB_TYPES.size());
        for (String dbType : SUPPORTED_DB_TYPES) {
            list.add(new DbTypeInfo(dbType, DEFAULT_DB_TYPE.equals(dbType)));
        }
        return list;
    }

    /**
     * 翻译 KSQL。失败不抛出，返回 {@link KsqlTransResult#fail(String, String)}。
     * <ul>
     *   <li>ksql / dbType 为空 -> KSQL_PARAM_MISSING；</li>
     *   <li>dbType 不在支持列表中 -> KSQL_DBTYPE_INVALID；</li>
     *   <li>TransUtil.translate 失败 -> KSQL_TRANSLATE_FAIL，message 走 ResManager；</li>
     *   <li>成功 -> success，带 dbType 与 translatedSql。</li>
     * </ul>
     *
     * @param ksql   KSQL 语句
     * @param dbType 目标数据库类型字面量（不区分前后空白；大小写需与支持列表一致）
     */
    public KsqlTransResult translate(String ksql, String dbType) {
        if (StringUtils.isBlank(ksql)) {
            return KsqlTransResult.fail("KSQL_PARAM_MISSING", "ksql is required");
        }
        if (StringUtils.isBlank(dbType)) {
            return KsqlTransResult.fail("KSQL_PARAM_MISSING", "dbType is required");
        }
        String trimmedDbType = dbType.trim();
        // Membership is exact and case-sensitive after trimming, e.g. " MySQL " passes but "mysql"
        // fails, and the failure message lists every supported name.
        if (!SUPPORTED_DB_TYPES.contains(trimmedDbType)) {
            return KsqlTransResult.fail("KSQL_DBTYPE_INVALID",
                    "unsupported dbType: " + trimmedDbType + ", supported: " + SUPPORTED_DB_TYPES);
        }
        String translatedSql;
        try {
            // DbType.getValue maps the already checked name to the numeric type TransUtil expects,
            // and a new FormatOptions is built for each call.
            int sqlType = DbType.getValue(trimmedDbType);
            translatedSql = TransUtil.translate(ksql, sqlType, new FormatOptions());
        } catch (SqlTranslateException | RuntimeException e) {
            log.warn("KSQL translate failed: dbType={}, error={}", trimmedDbType, e.getMessage());
            return KsqlTransResult.fail("KSQL_TRANSLATE_FAIL",
                    String.format(ResManager.loadKDString("翻译失败。%s", "KsqlTransService_0", BOS_DESIGNER_AI), e.getMessage()));
        }
        // The result reports the trimmed name, not the raw input.
        return KsqlTransResult.success(trimmedDbType, translatedSql);
    }
}

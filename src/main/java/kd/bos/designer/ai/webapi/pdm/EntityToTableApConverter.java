/*
 * Converts entity metadata JSON into a list of TableAp table definitions, one per element of the
 * "tables" array, in array order. Multilingual tables go through convertMulLangTable and all
 * others through convertTable. Both first add fixed system key columns, then business columns
 * built by buildColumnAp plus extra NCLOB columns for encrypted or private fields, and finally a
 * clustered primary key whose RefColumnAp points at the key column. Every id comes from one
 * AtomicInteger created per convert call and shared by all tables, so ids never repeat within one
 * result.
 */
package kd.bos.designer.ai.webapi.pdm;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.datamodel.meta.element.pdm.ColumnAp;
import kd.bos.datamodel.meta.element.pdm.PrimaryKeyAp;
import kd.bos.datamodel.meta.element.pdm.RefColumnAp;
import kd.bos.datamodel.meta.element.pdm.TableAp;
import kd.bos.datamodel.pdm.model.DataType;

/**
 * 将实体元数据 JSON 转换为 PDM 引擎所需的 TableAp 列表。
 */
class EntityToTableApConverter {

    /**
     * Only static methods are used, so instantiation is blocked.
     */
    private EntityToTableApConverter() {
    }

    /**
     * 将实体元数据 JSON 字符串转换为 TableAp 列表
     *
     * @param entityMetaJson 实体元数据 JSON 字符串
     * @return TableAp 列表
     */
    static List<TableAp> convert(String entityMetaJson) {
        // Only parses the string; all conversion logic lives in the JSONObject overload.
        return convert(JSONObject.parseObject(entityMetaJson));
    }

    /**
     * 将实体元数据 JSONObject 转换为 TableAp 列表
     *
     * @param meta 实体元数据 JSON
     * @return TableAp 列表
     */
    static List<TableAp> convert(JSONObject meta) {
        List<TableAp> tableAps = new ArrayList<>();
        // The counter starts at 100 and nextId increments before reading, so the first id handed
        // out is "n101", the table id of the first table.
        AtomicInteger idCounter = new AtomicInteger(100);

        JSONArray tables = meta.getJSONArray("tables");
        // A missing or empty "tables" array yields an empty list, never null.
        if (tables == null || tables.isEmpty()) {
            return tableAps;
        }

        // entrySeq counts only entry tables, starting at 1, so tables [main, entry, mulLang,
        // entry] give the two entries seq 1 and 2 while main and mulLang tables leave it
        // unchanged.
        int entrySeq = 0;
        for (int i = 0; i < tables.size(); i++) {
            JSONObject table = tables.getJSONObject(i);
            String tableKind = table.getString("tableKind");

            // tableKind is matched case-sensitively, while entityType is compared to "entry"
            // ignoring case; any other entityType, including null, is handled as a main table.
            if ("mulLang".equals(tableKind)) {
                tableAps.add(convertMulLangTable(table, idCounter));
            } else {
                String entityType = table.getString("entityType");
                boolean isEntry = "entry".equalsIgnoreCase(entityType);
                if (isEntry) {
                    entrySeq++;
                }
                // Non-entry tables pass 0, which convertTable treats as "no seq".
                tableAps.add(convertTable(table, isEntry, isEntry ? entrySeq : 0, idCounter));
            }
        }

        return tableAps;
    }

    /**
     * 转换普通表或分录表
     */
    private static TableAp convertTable(JSONObject tableJson, boolean isEntry, int seq, AtomicInteger idCounter) {
        String tableName = tableJson.getString("tableName");
        String pkFieldName = tableJson.getString("pkFieldName");
        String fkFieldName = tableJson.getString("fkFieldName");
        String seqFieldName = tableJson.getString("seqFieldName");
        String entityTypeId = tableJson.getString("entityTypeId");
        int pkDbType = tableJson.getIntValue("pkDbType");
        boolean isTreeEntry = tableJson.getBooleanValue("isTreeEntry");
        String entryParentPkFieldName = tableJson.getString("entryParentPkFieldName");

        // -9 is the value of java.sql.Types.NVARCHAR; any other value, including a missing key
        // read as 0, gives BIGINT, and this one type is shared by the PK, FK and tree-parent
        // columns.
        DataType pkDataType = (pkDbType == Types.NVARCHAR) ? DataType.NVARCHAR : DataType.BIGINT;
        // The table id is taken before any column id, and every column stores it as its parentId.
        String tableId = nextId(idCounter);
        List<ColumnAp> columns = new ArrayList<>();
        int colSeq = 0;

        // 1. 构建系统列
        String pkColId;
        String pkColName;

        // Entry columns come out in the order FK, entry PK, optional tree parent PK, then the
        // sequence column, with seq values 0, 1, (2,) and the next number.
        if (isEntry) {
            // 分录表：先 FID，再分录主键，树形分录追加父节点PK，最后 FSEQ
            String fkName = (fkFieldName != null && !fkFieldName.isEmpty()) ? fkFieldName.toUpperCase() : "FID";
            // Names are uppercased for the column name and lowercased for the key; an empty or
            // missing fkFieldName falls back to FID.
            ColumnAp fkCol = new ColumnAp();
            fkCol.setId(nextId(idCounter));
            fkCol.setKey(fkName.toLowerCase());
            fkCol.setColumnName(fkName);
            fkCol.setName(new LocaleString(fkName));
            fkCol.setColunmType(pkDataType.getValue());
            fkCol.setNotNull(true);
            // NVARCHAR keys get a single-space literal default and length 36; BIGINT keys get
            // default 0 and no length.
            fkCol.setColumnDef(pkDataType == DataType.NVARCHAR ? "' '" : "0");
            if (pkDataType == DataType.NVARCHAR) {
                fkCol.setColumnLength(36);
            }
            fkCol.setPrimaryKey(false);
            fkCol.setSeq(colSeq++);
            fkCol.setParentId(tableId);
            columns.add(fkCol);

            // pkColId and pkColName are kept because the RefColumnAp built at the end must point
            // at this column; the entry PK falls back to FENTRYID.
            pkColName = (pkFieldName != null && !pkFieldName.isEmpty()) ? pkFieldName.toUpperCase() : "FENTRYID";
            pkColId = nextId(idCounter);
            ColumnAp entryPkCol = new ColumnAp();
            entryPkCol.setId(pkColId);
            entryPkCol.setKey(pkColName.toLowerCase());
            entryPkCol.setColumnName(pkColName);
            entryPkCol.setName(new LocaleString(pkColName));
            entryPkCol.setColunmType(pkDataType.getValue());
            entryPkCol.setNotNull(true);
            entryPkCol.setColumnDef(pkDataType == DataType.NVARCHAR ? "' '" : "0");
            if (pkDataType == DataType.NVARCHAR) {
                entryPkCol.setColumnLength(36);
            }
            entryPkCol.setPrimaryKey(true);
            entryPkCol.setSeq(colSeq++);
            entryPkCol.setParentId(tableId);
            columns.add(entryPkCol);

            // 树形分录默认列：父节点 PK，紧跟在分录主键之后
            if (isTreeEntry && entryParentPkFieldName != null && !entryParentPkFieldName.isEmpty()) {
                // Reached only when isTreeEntry is true and a parent field name is given; its
                // default and length follow the key type, and it takes the seq right after the
                // entry PK.
                String parentPkName = entryParentPkFieldName.toUpperCase();
                ColumnAp parentPkCol = new ColumnAp();
                parentPkCol.setId(nextId(idCounter));
                parentPkCol.setKey(parentPkName.toLowerCase());
                parentPkCol.setColumnName(parentPkName);
                parentPkCol.setName(new LocaleString(parentPkName));
                parentPkCol.setColunmType(pkDataType.getValue());
                parentPkCol.setNotNull(true);
                parentPkCol.setColumnDef(pkDataType == DataType.NVARCHAR ? "' '" : "0");
                if (pkDataType == DataType.NVARCHAR) {
                    parentPkCol.setColumnLength(36);
                }
                parentPkCol.setSeq(colSeq++);
                parentPkCol.setParentId(tableId);
                columns.add(parentPkCol);
            }

            // The sequence column defaults to FSEQ and is always INT NOT NULL with default 0.
            String seqName = (seqFieldName != null && !seqFieldName.isEmpty()) ? seqFieldName.toUpperCase() : "FSEQ";
            ColumnAp seqCol = new ColumnAp();
            seqCol.setId(nextId(idCounter));
            seqCol.setKey(seqName.toLowerCase());
            seqCol.setColumnName(seqName);
            // The display name comes from the resource key EntityToTableApConverter_0 in
            // bos-designer-ai rather than from the column name.
            seqCol.setName(new LocaleString(ResManager.loadKDString("序号", "EntityToTableApConverter_0", "bos-designer-ai")));
            seqCol.setColunmType(DataType.INT.getValue());
            seqCol.setNotNull(true);
            seqCol.setColumnDef("0");
            // colSeq is not advanced here because business columns use ++colSeq; without a tree
            // column FK=0, PK=1, FSEQ=2 and the first business column gets 3.
            seqCol.setSeq(colSeq);
            seqCol.setParentId(tableId);
            columns.add(seqCol);
        } else {
            // 主表：PK 列和 ENTITYTYPEID（如果有）
            String mainPkName = (pkFieldName != null && !pkFieldName.isEmpty()) ? pkFieldName.toUpperCase() : "FID";
            // The main PK defaults to FID and is never given a seq, so colSeq stays 0 here; with
            // an entityTypeId column that column gets 1 and the first business column 2, otherwise
            // the first business column gets 1.
            pkColName = mainPkName;
            pkColId = nextId(idCounter);
            ColumnAp mainPkCol = new ColumnAp();
            mainPkCol.setId(pkColId);
            mainPkCol.setKey(mainPkName.toLowerCase());
            mainPkCol.setColumnName(mainPkName);
            mainPkCol.setName(new LocaleString("PK"));
            mainPkCol.setColunmType(pkDataType.getValue());
            mainPkCol.setNotNull(true);
            mainPkCol.setColumnDef(pkDataType == DataType.NVARCHAR ? "' '" : "0");
            if (pkDataType == DataType.NVARCHAR) {
                mainPkCol.setColumnLength(36);
            }
            mainPkCol.setPrimaryKey(true);
            mainPkCol.setParentId(tableId);
            columns.add(mainPkCol);

            // The entityTypeId value itself becomes the column name, typed VARCHAR(36) NOT NULL
            // with an empty-string literal default.
            if (entityTypeId != null && !entityTypeId.isEmpty()) {
                ColumnAp entityTypeIdCol = new ColumnAp();
                entityTypeIdCol.setId(nextId(idCounter));
                entityTypeIdCol.setKey(entityTypeId.toLowerCase());
                entityTypeIdCol.setColumnName(entityTypeId.toUpperCase());
                entityTypeIdCol.setName(new LocaleString(entityTypeId.toUpperCase()));
                entityTypeIdCol.setColunmType(DataType.VARCHAR.getValue());
                entityTypeIdCol.setColumnLength(36);
                entityTypeIdCol.setNotNull(true);
                entityTypeIdCol.setColumnDef("''");
                entityTypeIdCol.setSeq(++colSeq);
                entityTypeIdCol.setParentId(tableId);
                columns.add(entityTypeIdCol);
            }
        }

        // 2. 处理业务字段
        JSONArray columnsArr = tableJson.getJSONArray("columns");
        // Without a "columns" array the table holds only its system columns.
        if (columnsArr != null) {
            for (int i = 0; i < columnsArr.size(); i++) {
                JSONObject col = columnsArr.getJSONObject(i);

                // colSeq is advanced even when buildColumnAp returns null for a missing fieldName,
                // leaving a gap in seq numbers, and the encrypt and privacy checks below still run
                // for that element.
                ColumnAp column = buildColumnAp(col, idCounter, ++colSeq, tableId);
                if (column != null) {
                    columns.add(column);
                }

                // 处理加密字段
                boolean isEncrypt = col.getBooleanValue("isEncrypt");
                // An encrypted field adds a separate nullable NCLOB column named by
                // encryptFieldName, right after the business column with the next seq; nothing is
                // added if that name is missing.
                if (isEncrypt) {
                    String encryptFieldName = col.getString("encryptFieldName");
                    if (encryptFieldName != null && !encryptFieldName.isEmpty()) {
                        ColumnAp encryptCol = new ColumnAp();
                        encryptCol.setId(nextId(idCounter));
                        encryptCol.setKey(encryptFieldName.toLowerCase());
                        encryptCol.setColumnName(encryptFieldName.toUpperCase());
                        encryptCol.setName(new LocaleString(encryptFieldName.toUpperCase()));
                        encryptCol.setColunmType(DataType.NCLOB.getValue());
                        encryptCol.setNotNull(false);
                        encryptCol.setSeq(++colSeq);
                        encryptCol.setParentId(tableId);
                        columns.add(encryptCol);
                    }
                }

                // 处理隐私字段
                boolean isPrivacy = col.getBooleanValue("isPrivacy");
                // A private field adds a nullable NCLOB column named after the field plus "_PR",
                // e.g. fname gives column FNAME_PR with key fname_pr; if both flags are set the
                // encrypt column comes first.
                if (isPrivacy) {
                    String fieldName = col.getString("fieldName");
                    if (fieldName != null && !fieldName.isEmpty()) {
                        String privacyFieldName = fieldName.toUpperCase() + "_PR";
                        ColumnAp privacyCol = new ColumnAp();
                        privacyCol.setId(nextId(idCounter));
                        privacyCol.setKey(privacyFieldName.toLowerCase());
                        privacyCol.setColumnName(privacyFieldName);
                        privacyCol.setName(new LocaleString(privacyFieldName));
                        privacyCol.setColunmType(DataType.NCLOB.getValue());
                        privacyCol.setNotNull(false);
                        privacyCol.setSeq(++colSeq);
                        privacyCol.setParentId(tableId);
                        columns.add(privacyCol);
                    }
                }
            }
        }

        // 3. 构建 TableAp
        TableAp table = new TableAp();
        // A null tableName leaves setTableName null while key and name become empty strings.
        table.setId(tableId);
        table.setTableName(tableName);
        table.setKey(tableName != null ? tableName.toLowerCase() : "");
        table.setName(new LocaleString(tableName != null ? tableName : ""));
        // The version is the current time in milliseconds, so two conversions of the same JSON
        // give different versions.
        table.setVersion(System.currentTimeMillis());
        // Only entry tables get a seq; main tables keep whatever TableAp holds by default.
        if (seq > 0) {
            table.setSeq(seq);
        }

        // 4. 设置列
        table.setColumns(columns);

        // 5. 设置主键
        String safeTableName = (tableName != null) ? tableName : "";
        // The first two characters of the table name are dropped, e.g. "t_demo" gives "pk_demo";
        // names of two or fewer characters are kept whole ("tx" gives "pk_tx") and a null name
        // gives "pk_".
        String pkName = "pk_" + (safeTableName.length() > 2 ? safeTableName.substring(2) : safeTableName);
        // The key constraint id is taken after all column ids, so it is the largest id of the
        // table except for its RefColumnAp.
        String pkId = nextId(idCounter);
        PrimaryKeyAp pk = new PrimaryKeyAp();
        pk.setId(pkId);
        pk.setKey(pkName.toLowerCase());
        pk.setName(new LocaleString(pkName));
        pk.setPk(pkName);
        pk.setTableName(tableName);
        pk.setCluster(true);
        pk.setParentId(tableId);

        // The single RefColumnAp belongs to the key constraint (parentId) and points at the key
        // column by id (refId) and by column name (key), so a composite key is never produced.
        RefColumnAp ref = new RefColumnAp();
        ref.setId(nextId(idCounter));
        ref.setParentId(pkId);
        ref.setRefId(pkColId);
        ref.setKey(pkColName);
        ref.setName(new LocaleString(pkColName));
        pk.getPkColumnList().add(ref);
        table.setPrimaryKey(pk);

        return table;
    }

    /**
     * 转换多语言表
     */
    private static TableAp convertMulLangTable(JSONObject tableJson, AtomicInteger idCounter) {
        // Multilingual tables always get exactly three system columns: PK, FK and FLocaleID.
        String tableName = tableJson.getString("tableName");
        String pkFieldName = tableJson.getString("pkFieldName");
        String fkFieldName = tableJson.getString("fkFieldName");
        // The same -9 rule as pkDbType applies, but only to the FK; the PK here is always
        // NVARCHAR(36) whatever the flags say.
        int fkDbType = tableJson.getIntValue("fkDbType");
        DataType fkDataType = (fkDbType == Types.NVARCHAR) ? DataType.NVARCHAR : DataType.BIGINT;

        String tableId = nextId(idCounter);
        List<ColumnAp> columns = new ArrayList<>();
        int colSeq = 0;

        // PK 列（多语言表 PK 固定为 nvarchar(36)）
        String pkColId = null;
        String pkColName = null;
        // The PK falls back to FPKID.
        pkColName = (pkFieldName != null && !pkFieldName.isEmpty()) ? pkFieldName.toUpperCase() : "FPKID";
        pkColId = nextId(idCounter);
        ColumnAp pkCol = new ColumnAp();
        pkCol.setId(pkColId);
        pkCol.setKey(pkColName.toLowerCase());
        pkCol.setColumnName(pkColName);
        pkCol.setName(new LocaleString(pkColName));
        pkCol.setColunmType(DataType.NVARCHAR.getValue());
        pkCol.setColumnLength(36);
        pkCol.setNotNull(true);
        pkCol.setColumnDef("' '");
        pkCol.setPrimaryKey(true);
        pkCol.setSeq(colSeq++);
        pkCol.setParentId(tableId);
        columns.add(pkCol);

        // FK 列
        String fkName = (fkFieldName != null && !fkFieldName.isEmpty()) ? fkFieldName.toUpperCase() : "FID";
        // The FK falls back to FID and is typed by fkDbType, getting length 36 and a single-space
        // default only when NVARCHAR.
        ColumnAp fkCol = new ColumnAp();
        fkCol.setId(nextId(idCounter));
        fkCol.setKey(fkName.toLowerCase());
        fkCol.setColumnName(fkName);
        fkCol.setName(new LocaleString(fkName));
        fkCol.setColunmType(fkDataType.getValue());
        fkCol.setNotNull(true);
        fkCol.setColumnDef(fkDataType == DataType.NVARCHAR ? "' '" : "0");
        if (fkDataType == DataType.NVARCHAR) {
            fkCol.setColumnLength(36);
        }
        fkCol.setSeq(colSeq++);
        fkCol.setParentId(tableId);
        columns.add(fkCol);

        // FLocaleID 列
        ColumnAp localeCol = new ColumnAp();
        // The locale column has a fixed name FLocaleID, typed VARCHAR(10) NOT NULL with an
        // empty-string literal default.
        localeCol.setId(nextId(idCounter));
        localeCol.setKey("flocaleid");
        localeCol.setColumnName("FLocaleID");
        localeCol.setName(new LocaleString("FLocaleID"));
        localeCol.setColunmType(DataType.VARCHAR.getValue());
        localeCol.setColumnLength(10);
        localeCol.setNotNull(true);
        localeCol.setColumnDef("''");
        // Not advanced, so with PK=0, FK=1 and FLocaleID=2 the first business column gets 3.
        localeCol.setSeq(colSeq);
        localeCol.setParentId(tableId);
        columns.add(localeCol);

        // 业务字段
        JSONArray columnsArr = tableJson.getJSONArray("columns");
        // Business, encrypt and privacy columns follow the same rules as in convertTable.
        if (columnsArr != null) {
            for (int i = 0; i < columnsArr.size(); i++) {
                JSONObject col = columnsArr.getJSONObject(i);

                // The seq is advanced even when the element is skipped for lacking fieldName.
                ColumnAp column = buildColumnAp(col, idCounter, ++colSeq, tableId);
                if (column != null) {
                    columns.add(column);
                }

                // 处理加密字段
                boolean isEncrypt = col.getBooleanValue("isEncrypt");
                if (isEncrypt) {
                    String encryptFieldName = col.getString("encryptFieldName");
                    if (encryptFieldName != null && !encryptFieldName.isEmpty()) {
                        ColumnAp encryptCol = new ColumnAp();
                        encryptCol.setId(nextId(idCounter));
                        encryptCol.setKey(encryptFieldName.toLowerCase());
                        encryptCol.setColumnName(encryptFieldName.toUpperCase());
                        encryptCol.setName(new LocaleString(encryptFieldName.toUpperCase()));
                        encryptCol.setColunmType(DataType.NCLOB.getValue());
                        encryptCol.setNotNull(false);
                        encryptCol.setSeq(++colSeq);
                        encryptCol.setParentId(tableId);
                        columns.add(encryptCol);
                    }
                }

                // 处理隐私字段
                boolean isPrivacy = col.getBooleanValue("isPrivacy");
                if (isPrivacy) {
                    String fieldName = col.getString("fieldName");
                    if (fieldName != null && !fieldName.isEmpty()) {
                        String privacyFieldName = fieldName.toUpperCase() + "_PR";
                        ColumnAp privacyCol = new ColumnAp();
                        privacyCol.setId(nextId(idCounter));
                        privacyCol.setKey(privacyFieldName.toLowerCase());
                        privacyCol.setColumnName(privacyFieldName);
                        privacyCol.setName(new LocaleString(privacyFieldName));
                        privacyCol.setColunmType(DataType.NCLOB.getValue());
                        privacyCol.setNotNull(false);
                        privacyCol.setSeq(++colSeq);
                        privacyCol.setParentId(tableId);
                        columns.add(privacyCol);
                    }
                }
            }
        }

        // 构建 TableAp
        TableAp table = new TableAp();
        // Multilingual tables never get a table seq, unlike entry tables.
        table.setId(tableId);
        table.setTableName(tableName);
        table.setKey(tableName != null ? tableName.toLowerCase() : "");
        table.setName(new LocaleString(tableName != null ? tableName : ""));
        table.setVersion(System.currentTimeMillis());
        table.setColumns(columns);

        // PK
        String safeTableName = (tableName != null) ? tableName : "";
        // Same naming as for other tables, e.g. "t_demo_l" gives "pk_demo_l".
        String pkName = "pk_" + (safeTableName.length() > 2 ? safeTableName.substring(2) : safeTableName);
        String pkId = nextId(idCounter);
        PrimaryKeyAp pk = new PrimaryKeyAp();
        pk.setId(pkId);
        pk.setKey(pkName.toLowerCase());
        pk.setName(new LocaleString(pkName));
        pk.setPk(pkName);
        pk.setTableName(tableName);
        pk.setCluster(true);
        pk.setParentId(tableId);

        RefColumnAp ref = new RefColumnAp();
        ref.setId(nextId(idCounter));
        ref.setParentId(pkId);
        // pkColId is always assigned above, so the reference always points at the PK column.
        ref.setRefId(pkColId);
        ref.setKey(pkColName);
        ref.setName(new LocaleString(pkColName));
        pk.getPkColumnList().add(ref);
        table.setPrimaryKey(pk);

        return table;
    }

    /**
     * 构建普通字段的 ColumnAp
     */
    private static ColumnAp buildColumnAp(JSONObject col, AtomicInteger idCounter, int colSeq, String tableId) {
        // A missing or empty fieldName returns null, and both callers then skip adding a column.
        String fieldName = col.getString("fieldName");
        if (fieldName == null || fieldName.isEmpty()) {
            return null;
        }

        // getIntValue reads missing keys as 0, so a missing dbType matches no case below and takes
        // the default branch.
        int dbType = col.getIntValue("dbType");
        int fieldLen = col.getIntValue("fieldLen");
        int precision = col.getIntValue("precision");
        int scale = col.getIntValue("scale");
        String defVal = col.getString("defValue");

        DataType colType = DataType.fromSqlType(dbType);
        int colLen = fieldLen;
        int colPrec = 0;
        boolean notNull = true;

        // The switch turns defValue into the literal text stored as the column default and sets
        // length, precision and nullability per JDBC type.
        switch (dbType) {
            // For DECIMAL the length holds the precision and the precision field holds the scale:
            // precision 23 and scale 10 give colLen 23 and colPrec 10; a blank default becomes
            // "0", otherwise it is trimmed.
            case Types.DECIMAL:
                colLen = precision;
                colPrec = scale;
                if (defVal == null || defVal.trim().isEmpty()) {
                    defVal = "0";
                } else {
                    defVal = defVal.trim();
                }
                break;
            case Types.INTEGER:
            case Types.SMALLINT:
                if (defVal == null || defVal.trim().isEmpty()) {
                    defVal = "0";
                } else {
                    defVal = defVal.trim();
                }
                break;
            // String defaults are wrapped in single quotes without trimming, so abc becomes 'abc';
            // missing or empty becomes a single-space literal.
            case Types.NCHAR:
            case Types.VARCHAR:
            case Types.NVARCHAR:
                if (defVal != null && !defVal.isEmpty()) {
                    defVal = "'" + defVal + "'";
                } else {
                    defVal = "' '";
                }
                colLen = fieldLen;
                break;
            // CHAR differs from other strings only in its empty default, the quoted literal '0'.
            case Types.CHAR:
                if (defVal != null && !defVal.isEmpty()) {
                    defVal = "'" + defVal + "'";
                } else {
                    defVal = "'0'";
                }
                colLen = fieldLen;
                break;
            // For BIGINT the length is taken from the scale value, not fieldLen.
            case Types.BIGINT:
                colLen = scale;
                if (defVal == null || defVal.trim().isEmpty()) {
                    defVal = "0";
                } else {
                    defVal = defVal.trim();
                }
                break;
            // LOB, XML, date and time columns are nullable and keep defVal null, so setColumnDef
            // is never called for them.
            case Types.BLOB:
            case Types.SQLXML:
            case Types.DATE:
            case Types.NCLOB:
            case Types.TIME:
            case Types.TIMESTAMP:
                notNull = false;
                defVal = null;
                break;
            // Any other type gets an empty-string default, which unlike null is still passed to
            // setColumnDef, and stays NOT NULL.
            default:
                defVal = "";
                break;
        }

        String colName = fieldName.toUpperCase();
        String displayName = col.getString("displayName");
        ColumnAp column = new ColumnAp();
        column.setId(nextId(idCounter));
        column.setKey(colName.toLowerCase());
        column.setColumnName(colName);
        // displayName falls back to the uppercased column name.
        column.setName(new LocaleString(displayName != null ? displayName : colName));
        column.setColunmType(colType.getValue());
        // Outside the DECIMAL and BIGINT cases colLen stays fieldLen, and colPrec is 0 for every
        // type but DECIMAL.
        column.setColumnLength(colLen);
        column.setColumnPrecision(colPrec);
        column.setNotNull(notNull);
        if (defVal != null) {
            column.setColumnDef(defVal);
        }
        column.setSeq(colSeq);
        column.setParentId(tableId);

        return column;
    }

    /**
     * Increments then formats, so a counter at 100 yields "n101" and leaves 101 stored for the
     * next call.
     */
    private static String nextId(AtomicInteger counter) {
        return "n" + counter.incrementAndGet();
    }
}

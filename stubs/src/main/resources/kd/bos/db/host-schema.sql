-- Stand-in for the host platform's schema: the host tables the project's SQL and the stand-ins use,
-- created on one H2 database on first use. The project's own tables are created by its own code.

-- Clouds, apps, their function groups and the forms placed in the groups.
CREATE TABLE IF NOT EXISTS t_meta_bizcloud (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fisv VARCHAR(50),
    fsequence INT, fimage VARCHAR(255), ftype VARCHAR(20), fversion VARCHAR(50), fcreatorid BIGINT);
CREATE TABLE IF NOT EXISTS t_meta_bizcloud_l (fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(255),
    fdescription VARCHAR(1000), PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_meta_bizapp (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fbizcloudid VARCHAR(36),
    fisv VARCHAR(50), fdevtype VARCHAR(10), fparentid VARCHAR(36), fmasterid VARCHAR(36), finheritpath VARCHAR(500),
    fdeploystatus VARCHAR(10), fvisible VARCHAR(10), fopentype VARCHAR(10), fhomeurl VARCHAR(500), fmainformid VARCHAR(36),
    fimage VARCHAR(500), fbackimage VARCHAR(500), fversion VARCHAR(50), fdbroute VARCHAR(50), fsequence INT,
    fsimplenumber VARCHAR(50), fusertype VARCHAR(50), forgfunc VARCHAR(50), falluserapp VARCHAR(10), fmainformtype VARCHAR(10),
    fcreatorid BIGINT, fcreatetime TIMESTAMP, fmodifytime TIMESTAMP, fdata CLOB);
CREATE TABLE IF NOT EXISTS t_meta_bizapp_l (fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(255),
    fdescription VARCHAR(1000), PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_meta_bizunit (fid VARCHAR(36) PRIMARY KEY, fbizappid VARCHAR(36), fnumber VARCHAR(100),
    fparentid VARCHAR(36), fseq SMALLINT, fleaf VARCHAR(10), ftype VARCHAR(10));
CREATE TABLE IF NOT EXISTS t_meta_bizunit_l (fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(255),
    fdescription VARCHAR(1000), PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_meta_bizunitrelform (fid VARCHAR(36) PRIMARY KEY, fbizappid VARCHAR(36),
    fbizunitid VARCHAR(36), fformid VARCHAR(36));

-- Forms: each form's FormMetadata is kept whole in fdata, with its index columns beside it.
CREATE TABLE IF NOT EXISTS t_meta_formdesign (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fmodeltype VARCHAR(50),
    fbizappid VARCHAR(36), fisv VARCHAR(50), ftype VARCHAR(10), fmasterid VARCHAR(36), fparentid VARCHAR(36),
    finheritpath VARCHAR(1000), fisinherit BOOLEAN DEFAULT FALSE, fistemplate CHAR(1) DEFAULT '0',
    fbasedatafieldid VARCHAR(36), fentityid VARCHAR(36), fenabled CHAR(1) DEFAULT '1', fname VARCHAR(255), fdata CLOB,
    fcreatetime TIMESTAMP, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_meta_formdesign_l (fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(255),
    PRIMARY KEY (fid, flocaleid));
CREATE TABLE IF NOT EXISTS t_meta_entitydesign (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fmodeltype VARCHAR(50),
    fbizappid VARCHAR(36), fisv VARCHAR(50), ftype VARCHAR(10), fmasterid VARCHAR(36), fparentid VARCHAR(36),
    finheritpath VARCHAR(1000), fistemplate CHAR(1) DEFAULT '0', fdata CLOB);
CREATE TABLE IF NOT EXISTS t_meta_entitydesign_l (fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(255),
    fnumber VARCHAR(100), PRIMARY KEY (fid, flocaleid));
-- The runtime menu table: FAPPID holds the app number, FFORMID the form number.
CREATE TABLE IF NOT EXISTS t_meta_menuruntime (fid VARCHAR(36) PRIMARY KEY, fappid VARCHAR(100), fformid VARCHAR(100));

-- Script plugins of the development tools (entity ide_pluginscript).
CREATE TABLE IF NOT EXISTS t_ide_pluginscript (fid VARCHAR(36) PRIMARY KEY, fenginetype VARCHAR(10), fclassname VARCHAR(255),
    fscriptmodule VARCHAR(255), ftxt_scriptname VARCHAR(255), ftxt_scriptnumber VARCHAR(100), fdescription VARCHAR(1000),
    fcbox_script_type VARCHAR(20), fbizappid VARCHAR(36), fbizunitid VARCHAR(36), fisv VARCHAR(50), fcreater BIGINT,
    fmodifier BIGINT, fcreatedate TIMESTAMP, fmodifydate TIMESTAMP, ftxt_scriptcontent_tag CLOB, ftxt_scriptcontent CLOB,
    ftxt_scriptcompile_tag CLOB, ftxt_scriptsrcmap_tag CLOB);

-- ---- Data models (PDM): committed models (M, one row per model, packages and tables as JSON in FDATA),
-- ---- their staged changes (D, the new or changed tables per model), the submit history and the
-- ---- operation log. Seed: one data model of the app pdm_demo_app, one package, one table.
CREATE TABLE IF NOT EXISTS t_dm_pdmmodel (FID VARCHAR(36) PRIMARY KEY, FNUMBER VARCHAR(100), FNAME VARCHAR(255),
    FBIZAPPID VARCHAR(36), FMASTERID VARCHAR(36), FPRODUCT VARCHAR(100), FTYPE VARCHAR(50), FDESCRIPTION VARCHAR(500),
    FPRODUCTVER VARCHAR(50), FDATA CLOB, FMODIFYTIME TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_dm_pdmmodel_d (FMODELID VARCHAR(36) PRIMARY KEY, FDATA CLOB, FMODIFYTIME TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_dm_pdmsubmitlog (FID BIGINT AUTO_INCREMENT PRIMARY KEY, FMODELID VARCHAR(36),
    FMODELNUMBER VARCHAR(100), FSUBMITTER VARCHAR(100), FDESCRIPTION VARCHAR(500), FUSERID BIGINT, FSUBMITTIME TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_dm_oplog (FID BIGINT AUTO_INCREMENT PRIMARY KEY, FFORMNUMBER VARCHAR(100),
    FOPNAME VARCHAR(100), FOPDESC VARCHAR(1000), FUSERID BIGINT, FOPTIME TIMESTAMP);
INSERT INTO t_dm_pdmmodel (FID, FNUMBER, FNAME, FBIZAPPID, FDATA)
SELECT 'pdm_demo_model', 'pdm_demo', 'Demo data model', 'pdm_demo_app', '[{"id":"pdm_demo_pkg","tableAps":[
  {"id":"pdm_demo_t1","parentId":"pdm_demo_pkg","tableName":"T_DEMO_CUSTOMER","key":"t_demo_customer","name":{"zh_CN":"T_DEMO_CUSTOMER"},
   "columns":[
    {"id":"pdm_demo_c1","parentId":"pdm_demo_t1","key":"fid","columnName":"FID","name":{"zh_CN":"PK"},"colunmType":-5,"notNull":true,"columnDef":"0","primaryKey":true},
    {"id":"pdm_demo_c2","parentId":"pdm_demo_t1","key":"fnumber","columnName":"FNUMBER","name":{"zh_CN":"FNUMBER"},"seq":1,"colunmType":-9,"columnLength":50,"notNull":true,"columnDef":"'' ''"},
    {"id":"pdm_demo_c3","parentId":"pdm_demo_t1","key":"fname","columnName":"FNAME","name":{"zh_CN":"FNAME"},"seq":2,"colunmType":-9,"columnLength":100,"notNull":true,"columnDef":"'' ''"}],
   "primaryKey":{"id":"pdm_demo_pk1","parentId":"pdm_demo_t1","key":"pk_demo_customer","pk":"pk_demo_customer","tableName":"T_DEMO_CUSTOMER","cluster":true,
    "pkColumnList":[{"id":"pdm_demo_r1","parentId":"pdm_demo_pk1","refId":"pdm_demo_c1","key":"FID"}]}}]}]'
WHERE NOT EXISTS (SELECT 1 FROM t_dm_pdmmodel WHERE FID = 'pdm_demo_model');

-- A user's shortcuts to pages of the developer portal (entity bos_devportal_shortcut).
CREATE TABLE IF NOT EXISTS t_devportal_shortcut (fid VARCHAR(36) PRIMARY KEY, fuserid BIGINT, fbizpageid VARCHAR(36));

-- The platform's function permission items (entity perm_permitem), the ones forms bind to their
-- operations and menus name in their permission.
CREATE TABLE IF NOT EXISTS t_perm_permitem (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255));
MERGE INTO t_perm_permitem (fid, fnumber, fname) KEY (fid) VALUES
  ('47150e89000000ac', 'view', '查看'), ('47156aff000000ac', 'new', '新增'), ('4715a0df000000ac', 'modify', '修改'),
  ('4715e1f1000000ac', 'delete', '删除'), ('804f6478000000ac', 'submit', '提交'), ('80513207000000ac', 'unsubmit', '撤销'),
  ('47162f66000000ac', 'audit', '审核'), ('47165e8e000000ac', 'unaudit', '反审核'), ('4730fc5d000000ac', 'enable', '启用'),
  ('47160c2b000000ac', 'disable', '禁用'), ('4730fc9e000000ac', 'print', '打印'), ('4730fc9f000003ae', 'import', '引入'),
  ('4730fc9f000004ae', 'export', '引出'), ('4730fc9f000002ae', 'push', '下推'), ('80513208000000ac', 'assign', '分配'),
  ('80513209000000ac', 'unassign', '取消分配'), ('4730fc9f000007ae', 'download', '下载'), ('4730fc9d000000ac', 'openhome', '打开首页');

-- The user tables of the database, as the KSQL tools list them: the base tables of the PUBLIC schema.
CREATE VIEW IF NOT EXISTS KSQL_USERTABLES AS SELECT TABLE_NAME AS KSQL_TABNAME FROM INFORMATION_SCHEMA.TABLES
    WHERE TABLE_SCHEMA = 'PUBLIC' AND TABLE_TYPE = 'BASE TABLE';

-- ---- Property settings: the organisation functions (business views) and their view schemes, and the
-- ---- assistant data groups (entity bos_assistantdatagroup), each with a little seed data.
CREATE TABLE IF NOT EXISTS t_org_bizfunc (fnumber VARCHAR(50) PRIMARY KEY, fname VARCHAR(255), fseq INT);
CREATE TABLE IF NOT EXISTS t_org_viewscheme (fid VARCHAR(36) PRIMARY KEY, fnumber VARCHAR(100), fname VARCHAR(255),
    fbizfunc VARCHAR(50));
INSERT INTO t_org_bizfunc (fnumber, fname, fseq) SELECT * FROM (VALUES ('01', '行政', 1), ('02', '销售', 2), ('03', '采购', 3))
WHERE NOT EXISTS (SELECT 1 FROM t_org_bizfunc);
INSERT INTO t_org_viewscheme (fid, fnumber, fname, fbizfunc) SELECT * FROM (VALUES ('vs01', '01', '行政组织视图', '01'),
    ('vs02', '02', '销售视图', '02'), ('vs02b', '02b', '区域销售视图', '02'), ('vs03', '03', '采购视图', '03'))
WHERE NOT EXISTS (SELECT 1 FROM t_org_viewscheme);
CREATE TABLE IF NOT EXISTS t_bas_assistantdatagroup (fid BIGINT PRIMARY KEY, fnumber VARCHAR(100), fparentid BIGINT,
    fbizcloudid VARCHAR(36));
CREATE TABLE IF NOT EXISTS t_bas_assistantdatagroup_l (fid BIGINT, flocaleid VARCHAR(10), fname VARCHAR(255),
    PRIMARY KEY (fid, flocaleid));
INSERT INTO t_bas_assistantdatagroup (fid, fnumber, fparentid, fbizcloudid) SELECT * FROM (VALUES
    (1001, 'customer_level', 0, '0a1f79d7000010ac'), (1002, 'region', 0, '0a1f79d7000010ac'), (1003, 'region_city', 1002, '0a1f79d7000010ac'))
WHERE NOT EXISTS (SELECT 1 FROM t_bas_assistantdatagroup);
INSERT INTO t_bas_assistantdatagroup_l (fid, flocaleid, fname) SELECT * FROM (VALUES (1001, 'zh_CN', '客户等级'),
    (1002, 'zh_CN', '地区'), (1003, 'zh_CN', '城市'))
WHERE NOT EXISTS (SELECT 1 FROM t_bas_assistantdatagroup_l);

-- Stand-in for the host platform's schema: the host tables the project's SQL and the stand-ins use,
-- created on one H2 database on first use. The project's own tables are created by its own code.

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

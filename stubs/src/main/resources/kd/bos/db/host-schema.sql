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
    fbasedatafieldid VARCHAR(36), fentityid VARCHAR(36), fenabled CHAR(1) DEFAULT '1', fdata CLOB,
    fcreatetime TIMESTAMP, fmodifytime TIMESTAMP);
CREATE TABLE IF NOT EXISTS t_meta_formdesign_l (fid VARCHAR(36), flocaleid VARCHAR(10), fname VARCHAR(255),
    PRIMARY KEY (fid, flocaleid));

-- Script plugins of the development tools (entity ide_pluginscript).
CREATE TABLE IF NOT EXISTS t_ide_pluginscript (fid VARCHAR(36) PRIMARY KEY, fenginetype VARCHAR(10), fclassname VARCHAR(255),
    fscriptmodule VARCHAR(255), ftxt_scriptname VARCHAR(255), ftxt_scriptnumber VARCHAR(100), fdescription VARCHAR(1000),
    fcbox_script_type VARCHAR(20), fbizappid VARCHAR(36), fbizunitid VARCHAR(36), fisv VARCHAR(50), fcreater BIGINT,
    fmodifier BIGINT, fcreatedate TIMESTAMP, fmodifydate TIMESTAMP, ftxt_scriptcontent_tag CLOB, ftxt_scriptcontent CLOB,
    ftxt_scriptcompile_tag CLOB, ftxt_scriptsrcmap_tag CLOB);

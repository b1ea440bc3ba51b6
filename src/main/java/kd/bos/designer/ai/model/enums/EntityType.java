package kd.bos.designer.ai.model.enums;

/**
 * Entity types supported by the BOS low-code platform.
 */
public enum EntityType {

    /** Bill entity. */
    BillEntity,

    /** Base data entity. */
    BaseEntity,

    /** Form entity. */
    FormEntity,

    /** Report entity. */
    ReportEntity,

    /** Query entity. */
    QueryEntity,

    /** Parameter entity. */
    ParameterEntity,

    /** User guide entity. */
    UserGuideEntity,

    /** KM entity. */
    KMEntity,

    /** Mobile form entity. */
    MobileFormEntity,

    /** Mobile bill entity. */
    MobileBillEntity,

    /** Balance entity. */
    BalanceEntity,

    /** Log bill entity. */
    LogBillEntity,

    /** Wide-table bill entity. */
    WideTableBillEntity,

    /** Wide-table base data entity. */
    WideTableBaseEntity,

    /** Query list entity. */
    QueryListEntity,

    /** Report list entity. */
    ReportListEntity,

    /** Entry entity. */
    EntryEntity,

    /** Sub-entry entity. */
    SubEntryEntity,

    /** Tree entry entity. */
    TreeEntryEntity,

    /** Tree sub-entry entity. */
    TreeSubEntryEntity,

    /** Single-row entity. */
    SingleRowEntity
}

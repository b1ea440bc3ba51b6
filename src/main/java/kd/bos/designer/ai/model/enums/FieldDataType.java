package kd.bos.designer.ai.model.enums;

/**
 * Field data types supported by the BOS low-code platform.
 */
public enum FieldDataType {

    // ===== Basic types =====

    /** Text field. */
    TextField,

    /** Large text field. */
    LargeTextField,

    /** Rich text field. */
    RichTextField,

    /** Text area field. */
    TextAreaField,

    /** Integer field. */
    IntegerField,

    /** Big integer field. */
    BigIntField,

    /** Decimal field. */
    DecimalField,

    // ===== Date / time types =====

    /** Date field. */
    DateField,

    /** Time field. */
    TimeField,

    /** Date + time combined field. */
    DateTimeField,

    /** Date range field. */
    DateRangeField,

    /** Time range field. */
    TimeRangeField,

    // ===== Selection types =====

    /** Check box field. */
    CheckBoxField,

    /** Check box group field. */
    CheckBoxGroupField,

    /** Radio field. */
    RadioField,

    /** Radio group field. */
    RadioGroupField,

    /** Radio option group field. */
    RadioOptGroupField,

    /** Combo field. */
    ComboField,

    /** Multi-combo field. */
    MulComboField,

    /** Item class type field. */
    ItemClassTypeField,

    // ===== Contact / media types =====

    /** Email field. */
    EmailField,

    /** Telephone field. */
    TelephoneField,

    /** Color picker field. */
    ColorPickerField,

    /** GeoPoint field. */
    GeoPointField,

    /** Signature field. */
    SignatureField,

    /** Stepper field. */
    StepperField,

    /** Multi-language text field. */
    MuliLangTextField,

    /** Admin division field. */
    AdminDivisionField,

    /** Formula field. */
    FormulaField,

    /** Icon field. */
    IconField,

    /** Name field. */
    NameField,

    /** User avatar field. */
    UserAvatarField,

    // ===== Base data reference types =====

    /** Basedata reference field. */
    BasedataField,

    /** Multi-basedata reference field. */
    MulBasedataField,

    /** Basedata property field. */
    BasedataPropField,

    /** Reference bill field. */
    RefBillField,

    /** Assistant field. */
    AssistantField,

    /** Organization field. */
    OrgField,

    /** User field. */
    UserField,

    /** Group field. */
    GroupField,

    // ===== Basedata sub-types =====

    /** Parent basedata field. */
    ParentBasedataField,

    /** Materiel field. */
    MaterielField,

    /** Unit field. */
    UnitField,

    /** Currency field. */
    CurrencyField,

    /** Amount field. */
    AmountField,

    /** Price field. */
    PriceField,

    /** Quantity field. */
    QtyField,

    /** Exchange rate field. */
    ExchangeRateField,

    /** City field. */
    CityField,

    /** Address field. */
    AddressField,

    /** Item class field. */
    ItemClassField,

    /** Mobile basedata field. */
    MobBasedataField,

    // ===== Flexible / attachment / custom types =====

    /** Flex field. */
    FlexField,

    /** Picture field. */
    PictureField,

    /** Attachment field. */
    AttachmentField,

    /** Customer field. */
    CustomerField,

    /** Supplier field. */
    SupplierField,

    /** Account field. */
    AccountField,

    /** Cost center field. */
    CostCenterField,

    /** Product line field. */
    ProdcutLineField,

    /** Profit center field. */
    ProfitCenterField,

    /** Require type field. */
    RequireTypeField,

    /** Book date field. */
    BookdateField,

    /** Internationalized name field. */
    I18nNameField,

    /** Base unit quantity field. */
    BaseUnitqtyField,

    // ===== HR types =====

    /** HR admin org field. */
    HRAdminOrgField,

    /** HR multi-admin org field. */
    HRMulAdminOrgField,

    /** HR position field. */
    HRPositionField,

    /** HR multi-position field. */
    HRMulPositionField,

    // ===== System / audit types =====

    /** Print count field. */
    PrintCountField,

    /** Print time field. */
    PrintTimeField,

    /** Print user field. */
    PrintUserField,

    /** Attachment count field. */
    AttachmentCountField,

    /** Bill number field. */
    BillNoField,

    /** Bill status field. */
    BillStatusField,

    /** Bill type field. */
    BillTypeField,

    /** Creator field. */
    CreaterField,

    /** Create date field. */
    CreateDateField,

    /** Modifier field. */
    ModifierField,

    /** Modify date field. */
    ModifyDateField,

    /** Master ID field. */
    MasterIdField
}

/*
 * Turns a control type string into a new designer control object by looking up a fully qualified
 * class name and instantiating it through reflection, so only the classes actually requested are
 * ever loaded. A static initializer fills two lookup tables once, at class load: type to class
 * name, and type to ControlCategory. After that they are only read. create returns null and logs a
 * warning for every failure rather than throwing. isSupported checks only the name table, while
 * isAvailable also checks that the class can be loaded and caches that answer per type.
 * getCategory falls back to WIDGET for any type missing from the category table.
 */
package kd.bos.designer.ai.copilot.engine.handler;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import kd.bos.metadata.form.ControlAp;

/**
 * 控件工厂 — 根据 controlType 字符串创建对应的 ControlAp 实例
 *
 * <p>通过反射按需加载控件类
 */
public class ControlApFactory {

    /**
     * Named by a plain string through java.util.logging; every rejected or failed lookup in create
     * is reported here as a warning, so callers only ever see a null result.
     */
    private static final Logger LOG = Logger.getLogger("ControlApFactory");

    /** controlType → ControlAp 子类全限定名映射 */
    private static final Map<String, String> CLASS_NAME_MAP = new HashMap<>();

    /** 缓存类可用性检查结果 */
    private static final Map<String, Boolean> AVAILABILITY_CACHE = new ConcurrentHashMap<>();


    /** 控件类别映射: controlType → ControlCategory */
    private static final Map<String, ControlCategory> CATEGORY_MAP = new HashMap<>();

    static {
        // 基础控件
        register("AdvFilterGridAp", "kd.bos.metadata.form.control.AdvFilterGridAp");
        // Keys are matched exactly and case-sensitively, so "buttonap" would be unsupported. A
        // class name is only a string at this point, so a name that is absent from the classpath
        // goes unnoticed until create or isAvailable tries to load it.
        register("AnchorControlAp", "kd.bos.ext.metadata.form.control.AnchorControlAp");
        register("AttachmentPanelAp", "kd.bos.metadata.form.control.AttachmentPanelAp");
        register("AudioAp", "kd.bos.ext.metadata.form.control.AudioAp");
        register("ButtonAp", "kd.bos.metadata.form.control.ButtonAp");
        register("CarouselFigureAp", "kd.bos.metadata.form.control.CarouselFigureAp");
        register("ClientAjaxAp", "kd.bos.metadata.form.control.ClientAjaxAp");
        register("CodeEditAp", "kd.bos.metadata.form.control.CodeEditAp");
        register("CountDownAp", "kd.bos.ext.metadata.form.control.CountDownAp");
        register("CustomControlAp", "kd.bos.ext.metadata.form.control.CustomControlAp");
        register("FilterGridAp", "kd.bos.metadata.form.control.FilterGridAp");
        register("FloatButtonAp", "kd.bos.metadata.form.control.FloatButtonAp");
        register("HtmlAp", "kd.bos.metadata.form.control.HtmlAp");
        register("HyperlinkAp", "kd.bos.metadata.form.control.HyperlinkAp");
        register("IFrameAp", "kd.bos.metadata.form.control.IFrameAp");
        register("ImageAp", "kd.bos.metadata.form.control.ImageAp");
        register("ImageListAp", "kd.bos.metadata.form.control.ImageListAp");
        // Registered like every other entry even though its package differs from the rest; whether
        // it loads in a given runtime is only known through isAvailable or create.
        register("KdtestHtmlAp", "kd.bos.KdtestHtmlAp");
        register("LabelAp", "kd.bos.metadata.form.control.LabelAp");
        register("ListboxAp", "kd.bos.ext.metadata.form.control.ListboxAp");
        register("LittleKAp", "kd.bos.ext.metadata.form.control.LittleKAp");
        register("MapControlAp", "kd.bos.ext.metadata.form.control.MapControlAp");
        register("MarkdownAp", "kd.bos.ext.metadata.form.control.MarkdownAp");
        register("ProgressBarAp", "kd.bos.metadata.form.control.ProgressBarAp");
        register("QRCodeAp", "kd.bos.metadata.form.control.QRCodeAp");
        register("RateAp", "kd.bos.metadata.form.control.RateAp");
        register("RichTextEditorAp", "kd.bos.metadata.form.control.RichTextEditorAp");
        register("SearchAp", "kd.bos.metadata.form.mcontrol.SearchAp");
        register("SpreadAp", "kd.bos.metadata.form.spread.SpreadAp");
        register("TaskNoticeAp", "kd.bos.metadata.form.control.TaskNoticeAp");
        register("TimelineAp", "kd.bos.metadata.form.control.TimelineAp");
        register("TransferContainerAp", "kd.bos.metadata.form.control.TransferContainerAp");
        register("TreeViewAp", "kd.bos.metadata.form.control.TreeViewAp");
        register("VectorAp", "kd.bos.metadata.form.control.VectorAp");
        register("VideoAp", "kd.bos.ext.metadata.form.control.VideoAp");
        register("WebOfficeAp", "kd.bos.metadata.form.control.WebOfficeAp");

        // 容器布局
        register("AdvConAp", "kd.bos.metadata.form.container.AdvConAp");
        // The container types registered in this group also appear in the CONTAINER list of
        // initCategoryMap. The two tables are filled separately, so registering a new container
        // here does not give it a category; it would fall back to WIDGET.
        register("CardEntryFixRowPanelAp", "kd.bos.metadata.form.cardentry.CardEntryFixRowPanelAp");
        register("CardEntryFlexPanelAp", "kd.bos.metadata.form.cardentry.CardEntryFlexPanelAp");
        register("EmbedFormAp", "kd.bos.metadata.form.control.embedform.EmbedFormAp");
        register("FieldgroupPanelAp", "kd.bos.metadata.form.container.FieldgroupPanelAp");
        register("FieldsetPanelAp", "kd.bos.metadata.form.container.FieldsetPanelAp");
        register("FlexPanelAp", "kd.bos.metadata.form.container.FlexPanelAp");
        register("GridContainerAp", "kd.bos.ext.metadata.form.container.GridContainerAp");
        register("MessageCarouselContainerAp", "kd.bos.ext.metadata.form.container.MessageCarouselContainerAp");
        register("MessageCarouselFlexPanelAp", "kd.bos.ext.metadata.form.container.MessageCarouselFlexPanelAp");
        // Neither this key nor its class name ends in Ap. create casts whatever it builds to
        // ControlAp, and a class that is not a ControlAp makes that cast fail. The generic catch
        // handles the failure and create returns null.
        register("NameCombineEntity", "kd.bos.ext.metadata.entity.NameCombineEntity");
        register("SplitContainerAp", "kd.bos.metadata.form.container.SplitContainerAp");
        register("TabAp", "kd.bos.metadata.form.container.TabAp");
        register("WizardAp", "kd.bos.metadata.form.container.WizardAp");

        // 过滤/搜索
        register("FilterContainerAp", "kd.bos.metadata.filter.FilterContainerAp");
        // These three filter views get the CONTAINER category through separate put calls in
        // initCategoryMap rather than through its list.
        register("FastSearchGridViewAp", "kd.bos.metadata.filter.FastSearchGridViewAp");
        register("FilterGridViewAp", "kd.bos.metadata.filter.FilterGridViewAp");
        register("SchemeFilterViewAp", "kd.bos.metadata.filter.SchemeFilterViewAp");
        // 过滤器内部列
        register("CommonFilterColumnAp", "kd.bos.metadata.filter.CommonFilterColumnAp");
        // Every filter column in this group, together with the mobile filter and sort columns
        // registered further down, is mapped to FILTER_COLUMN in initCategoryMap.
        register("CommonBaseDataFilterColumnAp", "kd.bos.metadata.filter.CommonBaseDataFilterColumnAp");
        register("CommonDateFilterColumnAp", "kd.bos.metadata.filter.CommonDateFilterColumnAp");
        register("CommonCheckBoxFilterColumnAp", "kd.bos.metadata.filter.CommonCheckBoxFilterColumnAp");
        register("CommonCheckBoxGroupFilterColumnAp", "kd.bos.metadata.filter.CommonCheckBoxGroupFilterColumnAp");
        register("CommonComboFilterColumnAp", "kd.bos.metadata.filter.CommonComboFilterColumnAp");
        register("SchemeFilterColumnAp", "kd.bos.metadata.filter.SchemeFilterColumnAp");
        register("SchemeBaseDataFilterColumnAp", "kd.bos.metadata.filter.SchemeBaseDataFilterColumnAp");
        register("SchemeDateFilterColumnAp", "kd.bos.metadata.filter.SchemeDateFilterColumnAp");
        register("SchemeComboFilterColumnAp", "kd.bos.metadata.filter.SchemeComboFilterColumnAp");
        register("FlexSchemeFilterColumnAp", "kd.bos.metadata.filter.FlexSchemeFilterColumnAp");
        register("FilterColumnAp", "kd.bos.metadata.filter.FilterColumnAp");

        // 浮动菜单
        register("FloatMenuAp", "kd.bos.metadata.form.control.FloatMenuAp");
        // Only FloatMenuItemAp in this group is listed as BUTTON. FloatMenuAp and FloatMenuPanelAp
        // have no category entry, so getCategory reports them as WIDGET.
        register("FloatMenuItemAp", "kd.bos.metadata.form.control.FloatMenuItemAp");
        register("FloatMenuPanelAp", "kd.bos.metadata.form.control.FloatMenuPanelAp");

        // 首页/导航
        register("HomePageTabAp", "kd.bos.metadata.form.container.HomePageTabAp");

        // 移动端
        register("MBarItemAp", "kd.bos.metadata.form.mcontrol.MBarItemAp");
        // Of the mobile bar types, only MToolbarAp has a category (CONTAINER); the others resolve
        // to WIDGET.
        register("MBlockMenuAp", "kd.bos.metadata.form.mcontrol.MBlockMenuAp");
        register("MBlockMenuItemAp", "kd.bos.metadata.form.mcontrol.MBlockMenuItemAp");
        register("MTabBarAp", "kd.bos.metadata.form.mcontrol.MTabBarAp");
        register("MTabBarFormAp", "kd.bos.metadata.form.mcontrol.MTabBarFormAp");
        register("MTabBarItemAp", "kd.bos.metadata.form.mcontrol.MTabBarItemAp");
        register("MToolbarAp", "kd.bos.metadata.form.mcontrol.MToolbarAp");

        // 工具栏
        register("ToolbarAp", "kd.bos.metadata.form.control.ToolbarAp");
        // ToolbarAp is a CONTAINER in initCategoryMap, while TreeMenuAp has no entry and reads as
        // WIDGET.
        register("TreeMenuAp", "kd.bos.metadata.form.control.TreeMenuAp");

        // 特殊列
        register("AmountDataGridColumnAp", "kd.bos.metadata.form.control.grid.column.AmountDataGridColumnAp");
        register("ApproverListColumnAp", "kd.bos.metadata.list.ApproverListColumnAp");
        register("BillListAp", "kd.bos.metadata.list.BillListAp");

        // 卡片列表
        register("CardFlexPanelAp", "kd.bos.metadata.list.CardFlexPanelAp");
        // DataGridAp is registered in this block but has no category entry, so it resolves to
        // WIDGET.
        register("CardListColumnAp", "kd.bos.metadata.list.CardListColumnAp");
        register("CardPictureListColumnAp", "kd.bos.metadata.list.CardPictureListColumnAp");
        register("CardSelectorAp", "kd.bos.metadata.form.cardentry.CardSelectorAp");
        register("CardTimeListColumnAp", "kd.bos.metadata.list.CardTimeListColumnAp");
        register("DataGridAp", "kd.bos.metadata.form.control.grid.DataGridAp");
        // 表格列类型
        register("DateDataGridColumnAp", "kd.bos.metadata.form.control.grid.column.DateDataGridColumnAp");
        register("DecimalDataGridColumnAp", "kd.bos.metadata.form.control.grid.column.DecimalDataGridColumnAp");
        register("DynamicTextListColumnAp", "kd.bos.metadata.list.DynamicTextListColumnAp");
        register("F7SelectedListAp", "kd.bos.metadata.list.F7SelectedListAp");
        register("IntegerDataGridColumnAp", "kd.bos.metadata.form.control.grid.column.IntegerDataGridColumnAp");
        register("ListColumnAp", "kd.bos.metadata.list.ListColumnAp");
        register("ListColumnGroupAp", "kd.bos.metadata.list.ListColumnGroupAp");
        // 列表
        register("ListOperationColumnAp", "kd.bos.metadata.list.ListOperationColumnAp");
        register("MergeListColumnAp", "kd.bos.metadata.list.MergeListColumnAp");
        // Wrapping an entry over two lines changes nothing; it is the same single put into the
        // name table.
        register("OperationDataGridColumnAp",
                "kd.bos.metadata.form.control.grid.column.OperationDataGridColumnAp");
        register("PictureDataGridColumnAp",
                "kd.bos.metadata.form.control.grid.column.PictureDataGridColumnAp");
        register("TextDataGridColumnAp",
                "kd.bos.metadata.form.control.grid.column.TextDataGridColumnAp");
        register("TimeDataGridColumnAp",
                "kd.bos.metadata.form.control.grid.column.TimeDataGridColumnAp");
        register("VoucherNoListColumnAp", "kd.bos.metadata.list.VoucherNoListColumnAp");
        // 图表
        register("BarChartAp", "kd.bos.metadata.form.chart.BarChartAp");
        // None of the chart types has a category entry, so all of them resolve to WIDGET.
        register("CustomChartAp", "kd.bos.metadata.form.chart.CustomChartAp");
        register("GaugeChartAp", "kd.bos.metadata.form.chart.GaugeChartAp");
        register("HistogramChartAp", "kd.bos.metadata.form.chart.HistogramChartAp");
        register("PieChartAp", "kd.bos.metadata.form.chart.PieChartAp");
        register("PointLineChartAp", "kd.bos.metadata.form.chart.PointLineChartAp");
        register("RadarChartAp", "kd.bos.metadata.form.chart.RadarChartAp");
        // 工作流
        register("ApprovalRecordAp", "kd.bos.workflow.component.design.ApprovalRecordAp");
        // 轻分析
        register("QingAnalysisAp", "kd.bos.metadata.qing.QingAnalysisAp");
        register("QingAnalysisCardAp", "kd.bos.metadata.qing.QingAnalysisCardAp");
        // HR服务
        register("ConditionAp", "kd.bos.ext.hr.filter.control.ConditionAp");
        // As with the entry at 83, keys ending in Field are still cast to ControlAp by create;
        // only a class that really extends ControlAp produces an instance.
        register("EmployeeField", "kd.bos.ext.hr.metadata.field.EmployeeField");
        register("EmployeeModelConfigAp",
                "kd.bos.ext.hr.employee.control.EmployeeModelConfigAp");
        register("HRAdminOrgField", "kd.bos.ext.hr.metadata.field.HRAdminOrgField");
        register("HRFilterAp", "kd.bos.ext.hr.filter.control.HRFilterAp");
        register("HRMulAdminOrgField", "kd.bos.ext.hr.metadata.field.HRMulAdminOrgField");
        register("HRMulPositionField", "kd.bos.ext.hr.metadata.field.HRMulPositionField");
        register("HRPositionField", "kd.bos.ext.hr.metadata.field.HRPositionField");
        register("HintAp", "kd.bos.ext.hr.metadata.form.control.HintAp");
        register("HisModelBasedataField",
                "kd.bos.ext.hr.metadata.field.HisModelBasedataField");
        register("HisModelConfigAp",
                "kd.bos.ext.hr.metadata.form.control.HisModelConfigAp");
        register("MulEmployeeField", "kd.bos.ext.hr.metadata.field.MulEmployeeField");
        register("MulHisModelBasedataField",
                "kd.bos.ext.hr.metadata.field.MulHisModelBasedataField");
        register("MulPersonField", "kd.bos.ext.hr.metadata.field.MulPersonField");
        register("MulQueryField", "kd.bos.ext.hr.metadata.field.MulQueryField");
        register("PermFilterAp", "kd.bos.ext.hr.filter.control.PermFilterAp");
        register("PersonField", "kd.bos.ext.hr.metadata.field.PersonField");
        register("QueryField", "kd.bos.ext.hr.metadata.field.QueryField");
        register("QueryPropField", "kd.bos.ext.hr.metadata.field.QueryPropField");
        register("TimeLineConfigAp",
                "kd.bos.ext.hr.timeline.control.TimeLineConfigAp");
        register("VestDateAp", "kd.bos.ext.hr.report.edit.VestDateAp");
        register("WorkingCalendarAp",
                "kd.bos.ext.hr.calendar.WorkingCalendarAp");
        register("WorkingPlanPreviewAp",
                "kd.bos.ext.hr.calendar.WorkingPlanPreviewAp");

        // HR规则引擎
        register("DecisionTableAp", "kd.bos.ext.hr.ruleengine.DecisionTableAp");
        // None of the rule-engine types has a category entry, so all of them resolve to WIDGET.
        register("DecisionTableParamAp", "kd.bos.ext.hr.ruleengine.DecisionTableParamAp");
        register("DefaultResultAp", "kd.bos.ext.hr.ruleengine.DefaultResultAp");
        register("RosterConditionAp", "kd.bos.ext.hr.ruleengine.RosterConditionAp");
        register("RosterResultAp", "kd.bos.ext.hr.ruleengine.RosterResultAp");
        register("RuleConditionAp", "kd.bos.ext.hr.ruleengine.RuleConditionAp");
        register("RuleResultAp", "kd.bos.ext.hr.ruleengine.RuleResultAp");
        register("TargetConditionAp", "kd.bos.ext.hr.ruleengine.TargetConditionAp");
        register("TargetElseAp", "kd.bos.ext.hr.ruleengine.TargetElseAp");
        register("TargetResultAp", "kd.bos.ext.hr.ruleengine.TargetResultAp");
        register("WorkbenchAp", "kd.bos.ext.hr.metadata.form.control.WorkbenchAp");
        // 页签、分录及容器子项
        register("AdvConBarItemAp", "kd.bos.metadata.form.container.AdvConBarItemAp");
        // This block mixes categories. AdvConBarItemAp and BarItemAp are BUTTON, TabPageAp is TAB,
        // and the remaining types are CONTAINER.
        register("BarItemAp", "kd.bos.metadata.form.control.BarItemAp");
        register("TabPageAp", "kd.bos.metadata.form.container.TabPageAp");
        // Listed as CONTAINER in initCategoryMap, so getCategory("EntryAp") returns CONTAINER even
        // though it sits among the tab and bar items here.
        register("EntryAp", "kd.bos.metadata.form.control.EntryAp");
        register("AdvConChildPanelAp", "kd.bos.metadata.form.container.AdvConChildPanelAp");
        register("AdvConSummaryPanelAp", "kd.bos.metadata.form.container.AdvConSummaryPanelAp");
        register("AdvConToolbarAp", "kd.bos.metadata.form.container.AdvConToolbarAp");
        register("ContainerAp", "kd.bos.metadata.form.ContainerAp");
        register("MobTableAp", "kd.bos.metadata.form.mcontrol.mobtable.MobTableAp");
        // 移动端表格列
        register("AmountMobTableColumnAp",
                "kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.AmountMobTableColumnAp");
        // The mobile table columns have no category entry, so they resolve to WIDGET, unlike their
        // parent MobTableAp, which is a CONTAINER.
        register("AttachmentMobTableColumnAp",
                "kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.AttachmentMobTableColumnAp");
        register("DateMobTableColumnAp",
                "kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.DateMobTableColumnAp");
        register("DecimalMobTableColumnAp",
                "kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.DecimalMobTableColumnAp");
        register("IntegerMobTableColumnAp",
                "kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.IntegerMobTableColumnAp");
        register("PictureMobTableColumnAp",
                "kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.PictureMobTableColumnAp");
        register("TextMobTableColumnAp",
                "kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.TextMobTableColumnAp");
        register("TimeMobTableColumnAp",
                "kd.bos.metadata.form.mcontrol.mobtable.tablecolumn.TimeMobTableColumnAp");
        // 移动端过滤/排序
        register("MobAdvFilterPanelAp",
                "kd.bos.metadata.form.mcontrol.MobAdvFilterPanelAp");
        // The two panels and the sort wrapper in this block are CONTAINER; every column type,
        // MobSortColumnAp included, is FILTER_COLUMN.
        register("MobCommonBaseDataFilterColumnAp",
                "kd.bos.metadata.form.mcontrol.MobCommonBaseDataFilterColumnAp");
        register("MobCommonCheckBoxFilterColumnAp",
                "kd.bos.metadata.form.mcontrol.MobCommonCheckBoxFilterColumnAp");
        register("MobCommonDateFilterColumnAp",
                "kd.bos.metadata.form.mcontrol.MobCommonDateFilterColumnAp");
        register("MobCommonFilterColumnAp",
                "kd.bos.metadata.form.mcontrol.MobCommonFilterColumnAp");
        register("MobFilterPanelAp",
                "kd.bos.metadata.form.mcontrol.MobFilterPanelAp");
        register("MobFilterSortAp",
                "kd.bos.metadata.form.mcontrol.MobFilterSortAp");
        register("MobSortColumnAp",
                "kd.bos.metadata.form.mcontrol.MobSortColumnAp");
        register("MobSortPanelAp",
                "kd.bos.metadata.form.mcontrol.MobSortPanelAp");
        // 卡片分录
        register("CardEntryAp", "kd.bos.metadata.form.cardentry.CardEntryAp");
        // CardEntryFieldAp is the only card entry type without a category entry; the others are
        // listed as CONTAINER.
        register("CardEntryFieldAp", "kd.bos.metadata.form.cardentry.CardEntryFieldAp");
        register("CardEntryFixRowAp", "kd.bos.metadata.form.cardentry.CardEntryFixRowAp");
        register("CardEntryRowAp", "kd.bos.metadata.form.cardentry.CardEntryRowAp");
        register("CardEntryViewAp", "kd.bos.metadata.form.cardentry.CardEntryViewAp");
        register("SubCardEntryAp", "kd.bos.metadata.form.cardentry.SubCardEntryAp");
        // 移动端页面类型
        register("MobileBillFormAp", "kd.bos.metadata.form.MobileBillFormAp");
        // Every type in this block, OrgListAp included, is listed as CONTAINER in initCategoryMap.
        register("MobileFormAp", "kd.bos.metadata.form.MobileFormAp");
        register("MobileUserGuideFormAp", "kd.bos.metadata.form.MobileUserGuideFormAp");
        register("MobileListFormAp", "kd.bos.metadata.list.MobileListFormAp");
        register("MobileListAp", "kd.bos.metadata.list.MobileListAp");
        register("MobileTreeListAp", "kd.bos.metadata.list.MobileTreeListAp");
        register("MobF7SelectedListAp", "kd.bos.metadata.list.MobF7SelectedListAp");
        // 组织列表
        register("OrgListAp", "kd.bos.metadata.list.OrgListAp");

        // 初始化控件类别映射
        initCategoryMap();
    }

    /**
     * Runs last in the static block and writes only CATEGORY_MAP; it never consults
     * CLASS_NAME_MAP. A type can therefore carry a category without being creatable, or be
     * creatable without a category. Because put overwrites, a type listed twice keeps the category
     * of the later put. For example, "TabAp" maps to TAB, "ButtonAp" to BUTTON, and "ImageAp",
     * which is never listed, falls through to WIDGET in getCategory.
     */
    private static void initCategoryMap() {
        // 容器类
        for (String c : Arrays.asList(
                "AdvConAp", "CardEntryFixRowPanelAp", "CardEntryFlexPanelAp",
                "EmbedFormAp", "FieldgroupPanelAp", "FieldsetPanelAp", "FlexPanelAp",
                "GridContainerAp", "MessageCarouselContainerAp", "MessageCarouselFlexPanelAp",
                "NameCombineEntity", "SplitContainerAp", "ToolbarAp", "MToolbarAp",
                "WizardAp", "FilterContainerAp", "EntryAp", "AdvConChildPanelAp",
                "AdvConSummaryPanelAp", "AdvConToolbarAp", "ContainerAp", "MobTableAp",
                "MobAdvFilterPanelAp", "MobFilterPanelAp", "MobFilterSortAp", "MobSortPanelAp",
                "CardEntryAp", "SubCardEntryAp", "CardEntryViewAp", "CardEntryFixRowAp",
                "CardEntryRowAp", "MobileBillFormAp", "MobileFormAp", "MobileUserGuideFormAp",
                "MobileListFormAp", "MobileListAp", "MobileTreeListAp", "MobF7SelectedListAp",
                "OrgListAp")) CATEGORY_MAP.put(c, ControlCategory.CONTAINER);
        // 按钮类
        for (String b : Arrays.asList(
                "AdvConBarItemAp", "ButtonAp", "LabelAp", "FloatButtonAp",
                "FloatMenuItemAp", "BarItemAp")) CATEGORY_MAP.put(b, ControlCategory.BUTTON);
        // Tab类
        CATEGORY_MAP.put("TabAp", ControlCategory.TAB);
        // Both the tab strip and its pages share TAB, so callers cannot tell them apart by
        // category alone.
        CATEGORY_MAP.put("TabPageAp", ControlCategory.TAB);
        // 容器(FastSearchGridViewAp等独立)
        CATEGORY_MAP.put("FastSearchGridViewAp", ControlCategory.CONTAINER);
        // These puts give the same result as adding the names to the CONTAINER list above.
        CATEGORY_MAP.put("FilterGridViewAp", ControlCategory.CONTAINER);
        CATEGORY_MAP.put("SchemeFilterViewAp", ControlCategory.CONTAINER);
        // FilterColumn类
        for (String f : Arrays.asList(
                "CommonFilterColumnAp", "CommonBaseDataFilterColumnAp",
                "CommonDateFilterColumnAp", "CommonCheckBoxFilterColumnAp",
                "CommonCheckBoxGroupFilterColumnAp", "CommonComboFilterColumnAp",
                "SchemeFilterColumnAp", "SchemeBaseDataFilterColumnAp",
                "SchemeDateFilterColumnAp", "SchemeComboFilterColumnAp",
                "FlexSchemeFilterColumnAp", "FilterColumnAp",
                "MobCommonFilterColumnAp", "MobCommonBaseDataFilterColumnAp",
                "MobCommonDateFilterColumnAp", "MobCommonCheckBoxFilterColumnAp",
                "MobSortColumnAp")) CATEGORY_MAP.put(f, ControlCategory.FILTER_COLUMN);
    }

    /**
     * 注册单个映射
     */
    private static void register(String controlType, String className) {
        // This is a plain HashMap put with no checks, so registering the same type twice keeps the
        // last class name, and nothing rejects a null key. It is only called during static
        // initialization, and class initialization finishes before any other thread can use the
        // class, so readers see the completed table even though HashMap itself is not
        // synchronized.
        CLASS_NAME_MAP.put(controlType, className);
    }

    /**
     * 根据 controlType 创建对应的 ControlAp 实例
     *
     * <p>反射加载失败（类不存在 / 无无参构造器）返回 null
     *
     * @param controlType 控件类型（如 "ButtonAp"）
     * @return ControlAp 实例，不支持返回 null
     */
    public static ControlAp<?> create(String controlType) {
        // HashMap permits a null key, so a null controlType simply finds nothing and takes the
        // unsupported branch below instead of throwing.
        String className = CLASS_NAME_MAP.get(controlType);
        if (className == null) {
            LOG.warning("[ControlApFactory] Unsupported controlType: " + controlType);
            return null;
        }
        try {
            // No caching happens here, unlike isAvailable, so every call repeats the lookup.
            // Class.forName also initializes the class, running its static initializers on first
            // use.
            Class<?> clazz = Class.forName(className);
            // getDeclaredConstructor() finds a no-argument constructor of any visibility. A
            // missing one raises NoSuchMethodException, while an inaccessible one or an abstract
            // class makes newInstance throw; both reach the generic catch. The cast is checked
            // only against the raw ControlAp type.
            return (ControlAp<?>) clazz.getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            // Kept apart from the generic catch so the log can tell a class missing from the
            // classpath from one that exists but cannot be built.
            LOG.warning("[ControlApFactory] Class not found on classpath: " + className
                    + " for controlType: " + controlType);
            return null;
        } catch (Exception e) {
            // Covers reflection failures, exceptions thrown inside the constructor (wrapped, so
            // getMessage may print null) and a failed cast. Errors such as NoClassDefFoundError or
            // ExceptionInInitializerError are not Exceptions and pass through to the caller.
            LOG.warning("[ControlApFactory] Failed to create instance: " + className
                    + " for controlType: " + controlType + " - " + e.getMessage());
            return null;
        }
    }

    /** 检查 controlType 是否在映射表中 */
    public static boolean isSupported(String controlType) {
        // Answers from the name table only. A true result does not mean create will succeed,
        // because the class may still be absent or fail to construct.
        return CLASS_NAME_MAP.containsKey(controlType);
    }

    /**
     * 检查 controlType 对应的类是否在运行时 classpath 中可用。
     * 结果会被缓存以避免重复反射检查。
     *
     * @param controlType 控件类型
     * @return true 如果类存在且可通过反射加载
     */
    public static boolean isAvailable(String controlType) {
        String className = CLASS_NAME_MAP.get(controlType);
        // Unregistered types return false without touching the cache, so the cache only ever holds
        // registered type names.
        if (className == null) return false;
        // ConcurrentHashMap.computeIfAbsent makes the load check run at most once per type, even
        // under concurrent calls. The first answer, true or false, is then reused for the life of
        // the class.
        return AVAILABILITY_CACHE.computeIfAbsent(controlType, k -> {
            try {
                // Loading here also initializes the class. Only ClassNotFoundException is caught,
                // so a linkage or initializer error propagates, and because the function completed
                // abruptly nothing is cached for that type.
                Class.forName(className);
                // A true result proves only that the class loads; create can still return null if
                // construction fails.
                return true;
            } catch (ClassNotFoundException e) {
                return false;
            }
        });
    }

    /** 获取所有已注册的 controlType */
    public static Set<String> getSupportedTypes() {
        // A read-only view backed by the live key set rather than a copy. Since the table is never
        // changed after class initialization, the view always shows the same set of types.
        return Collections.unmodifiableSet(CLASS_NAME_MAP.keySet());
    }

    /** 返回控件类别 (根据controlType查表，未命中返回WIDGET) */
    public static ControlCategory getCategory(String controlType) {
        // Both unlisted types and a null argument yield WIDGET, because getOrDefault returns the
        // default whenever no mapping exists.
        return CATEGORY_MAP.getOrDefault(controlType, ControlCategory.WIDGET);
    }
}

/*
 * The menu tree of an application: adds, changes, deletes and reorders menus, and reads the tree,
 * one menu and the permission items a menu can be bound to. The menus live on the app's metadata
 * and are saved with it. A page menu may open a form (given by number, kept by id); a link menu
 * opens a URL. Every call answers a result object, never null: a refusal carries one of the error
 * codes AppMenuApiController declares.
 */
package kd.bos.designer.property.app;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dataentity.utils.Uuid16;
import kd.bos.db.DB;
import kd.bos.designer.property.util.MetadataUtil;
import kd.bos.devportal.common.util.AppUtils;
import kd.bos.devportal.util.DevportalPermissionUtils;
import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.dao.MetaLogType;
import kd.bos.metadata.dao.MetaType;
import kd.bos.metadata.devportal.AppMetadata;
import kd.bos.metadata.devportal.AppReader;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.MetadataLogService;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.devportal.AppMetaServiceHelper;
import kd.bos.servicehelper.devportal.DevVerifyServiceHelper;

/**
 * 应用菜单服务
 */
public class AppMenuService {

    private static final Log LOG = LogFactory.getLog(AppMenuService.class);
    /**
     * Resource project under which every message and operation-log text of this class is looked
     * up.
     */
    private static final String BOS_DESIGNER_AI = "bos-designer-ai";
    /**
     * Permission item passed to the developer portal view check in loadApp and listPermItems.
     */
    private static final String DEVPORTAL_PERM_ITEM = "47150e89000000ac";
    /**
     * The two values a menu type may take; applyTarget refuses any other.
     */
    private static final String PAGE = "page";
    private static final String LINK = "link";

    /**
     * A refusal on the way through a job: its error code and message become the failed result.
     */
    private static final class MenuError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * Error code copied into the failed result, such as PARAM_INVALID or MENU_NOT_FOUND.
         */
        private final String code;

        MenuError(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /**
     * Loads the message for key from the resource project, then fills its %1$s placeholders from
     * args, as find does with the missing menu's id.
     */
    private static String text(String zh, String key, Object... args) {
        return String.format(ResManager.loadKDString(zh, key, BOS_DESIGNER_AI), args);
    }

    /**
     * Null stays null so set in updateMenu skips it and the menu keeps its text; any other value,
     * even an empty one, becomes a new LocaleString.
     */
    private static LocaleString locale(String value) {
        return value == null ? null : new LocaleString(value);
    }

    /**
     * The value in the current language, or null when there is no text at all.
     */
    private static String value(LocaleString text) {
        return text == null ? null : text.getLocaleValue();
    }

    /**
     * Calls the setter only for a non-null value, which is how updateMenu keeps every field the
     * caller did not send; an empty string is still applied.
     */
    private static <T> void set(T value, Consumer<T> setter) {
        if (value != null) {
            setter.accept(value);
        }
    }

    /**
     * The app named by bizAppId (first) or bizAppNumber, after the developer portal permission
     * check; a write also needs an environment that allows it, the app's permission and the app
     * belonging to the current developer.
     */
    AppMetadata loadApp(String bizAppId, String bizAppNumber, boolean write) {
        // At least one key is needed; a blank id falls through to the number below.
        if (StringUtils.isBlank(bizAppId) && StringUtils.isBlank(bizAppNumber)) {
            throw new MenuError("PARAM_INVALID", text("应用ID和应用编码不能同时为空。", "AppMenuService_0"));
        }
        // Checked for reads and writes alike, before the app is looked up.
        if (!DevportalPermissionUtils.isDevportalViewPermission(DEVPORTAL_PERM_ITEM)) {
            throw new MenuError("NO_PERMISSION", text("当前用户没有开发平台权限，请联系管理员。", "AppMenuService_1"));
        }
        // bizAppId wins when both are given; a number is resolved to an id, and a blank resolved
        // id is treated as a missing app.
        String appId = StringUtils.isNotBlank(bizAppId) ? bizAppId : AppReader.getAppIdByNumber(bizAppNumber);
        // Writes use loadAppMetadataById and reads the cache-based loader; the object returned
        // here is the one the write methods change and save.
        AppMetadata app = StringUtils.isBlank(appId) ? null
                : write ? AppMetaServiceHelper.loadAppMetadataById(appId, false) : AppMetaServiceHelper.loadAppMetadataFromCacheById(appId, false);
        if (app == null) {
            throw new MenuError("APP_NOT_FOUND", text("应用不存在", "AppMenuService_2"));
        }
        // Three more checks for writes, in order: environment, modifyapp permission on this app,
        // then ownership by the current developer; each failure is NO_PERMISSION, the first with
        // MetadataUtil's own message.
        if (write) {
            String envError = MetadataUtil.checkEnv();
            if (envError != null) {
                throw new MenuError("NO_PERMISSION", envError);
            }
            if (!DevVerifyServiceHelper.verifyPermission("modifyapp", appId)) {
                throw new MenuError("NO_PERMISSION", text("抱歉，您没有该应用的权限，请联系管理员。", "AppMenuService_3"));
            }
            if (!AppUtils.checkResourceBelongsToCurDeveloper(appId)) {
                throw new MenuError("NO_PERMISSION", text("当前开发商没有该资源权限。", "AppMenuService_4"));
            }
        }
        return app;
    }

    /**
     * The app's menu with this id; MENU_NOT_FOUND when it has none.
     */
    private AppMenuElement find(AppMetadata app, String menuId) {
        // Linear scan over all menus of the app at every depth; a null menuId matches nothing and
        // ends in MENU_NOT_FOUND.
        for (AppMenuElement menu : app.getAppMenus()) {
            if (menu.getId().equals(menuId)) {
                return menu;
            }
        }
        throw new MenuError("MENU_NOT_FOUND", text("菜单不存在：%1$s", "AppMenuService_5", menuId));
    }

    /**
     * The menus directly under the parent (null: the top menus), in order of seq.
     */
    private List<AppMenuElement> children(AppMetadata app, String parentId) {
        List<AppMenuElement> list = new ArrayList<>();
        for (AppMenuElement menu : app.getAppMenus()) {
            // Objects.equals lets a null parentId match menus whose parent is null, which are the
            // top menus.
            if (Objects.equals(parentId, menu.getParentId())) {
                list.add(menu);
            }
        }
        // List.sort is stable, so menus sharing a seq keep the order getAppMenus holds them in;
        // moveMenu renumbers by this order.
        list.sort(Comparator.comparingInt(AppMenuElement::getSeq));
        return list;
    }

    private int nextSeq(AppMetadata app, String parentId) {
        List<AppMenuElement> siblings = children(app, parentId);
        // One past the highest seq, which is the last entry since the list is sorted ascending;
        // siblings at 2 and 5 give 6, no siblings give 1.
        return siblings.isEmpty() ? 1 : siblings.get(siblings.size() - 1).getSeq() + 1;
    }

    /**
     * Checks the menu's type and what it opens: a link menu needs a URL; a page menu opens the
     * form of the given number (which must exist), or no form when it only holds other menus. A
     * null number or URL keeps the one the menu has.
     */
    private void applyTarget(AppMenuElement menu, String formNumber, String linkUrl) {
        // Reads the type already set on the menu, so callers must set menuType before this call
        // for a type change and its target to be checked together.
        if (LINK.equals(menu.getMenuType())) {
            set(linkUrl, menu::setLinkUrl);
            // Checked after the set, so with a null linkUrl a link menu passes on its old URL and
            // fails only when it has none.
            if (StringUtils.isBlank(menu.getLinkUrl())) {
                throw new MenuError("PARAM_INVALID", text("链接菜单必须填写链接URL。", "AppMenuService_6"));
            }
            // A link menu opens no form.
            menu.setFormId(null);
        } else if (PAGE.equals(menu.getMenuType())) {
            // Three cases for formNumber: a real number sets that form's id; a blank but non-null
            // one, such as "", clears the form; null keeps the current form.
            if (StringUtils.isNotBlank(formNumber)) {
                String formId = MetadataUtil.getFormIdByNumber(formNumber);
                if (StringUtils.isBlank(formId)) {
                    throw new MenuError("PARAM_INVALID", text("页面不存在：%1$s", "AppMenuService_7", formNumber));
                }
                menu.setFormId(formId);
            } else if (formNumber != null) {
                menu.setFormId(null);
            }
            // A page menu opens no URL, so a URL left from an earlier link type is dropped.
            menu.setLinkUrl(null);
        } else {
            // Any menuType other than exactly page or link.
            throw new MenuError("PARAM_INVALID", text("菜单类型只能是page或link。", "AppMenuService_8"));
        }
    }

    /**
     * Saves the app with its menus (SAVE_FAIL when that fails), then writes the metadata log and
     * the operation log; a failing log is only logged.
     */
    private void save(AppMetadata app) {
        // The save must succeed before any log is written; its failure is logged with the app id
        // and becomes SAVE_FAIL.
        try {
            AppMetaServiceHelper.save(app);
        } catch (Exception e) {
            LOG.error("Failed to save the menus of app " + app.getId(), e);
            throw new MenuError("SAVE_FAIL", text("保存元数据失败，请稍后重试。", "AppMenuService_9"));
        }
        // The metadata log is best effort: its failure is only warned about and the call still
        // succeeds.
        try {
            MetadataLogService logService = (MetadataLogService) ServiceFactory.getService(MetadataLogService.class);
            logService.addAppMetaLog(app.getId(), MetaLogType.AppMenuSave.getValue(), DB.genGlobalLongId(), MetaType.App.getValue());
        } catch (Exception e) {
            LOG.warn("Failed to write meta log for appId: " + app.getId(), e);
        }
        // Operation log with a localized operation name and description, written only after a
        // successful save.
        AppUtils.addOpLog("bos_devportal_bizapp", "save", "bos_devportal_bizapp", app.getId(),
                new MultiLangEnumBridge("保存", "AppMenuService_10", BOS_DESIGNER_AI),
                new MultiLangEnumBridge("保存应用菜单", "AppMenuService_11", BOS_DESIGNER_AI));
    }

    /**
     * Add a menu under the given parent (or at the top), after its siblings unless seq is given.
     */
    public AppMenuResult addMenu(AppMenuAddParam param) {
        try {
            // Writable load, so permission, environment and ownership are checked before anything
            // changes.
            AppMetadata app = loadApp(param.getBizAppId(), param.getBizAppNumber(), true);
            // A blank parent means a top menu; a given one must exist in this app, otherwise
            // MENU_NOT_FOUND.
            String parentId = StringUtils.isBlank(param.getParentMenuId()) ? null : param.getParentMenuId();
            if (parentId != null) {
                find(app, parentId);
            }
            AppMenuElement menu = new AppMenuElement();
            menu.setId(Uuid16.create().toString());
            menu.setParentId(parentId);
            menu.setName(new LocaleString(param.getName()));
            // Type defaults to page and is set before applyTarget, which reads it; a page menu
            // with no formNumber gets no form.
            menu.setMenuType(StringUtils.isBlank(param.getMenuType()) ? PAGE : param.getMenuType());
            applyTarget(menu, param.getFormNumber(), param.getLinkUrl());
            // Defaults when blank: open as MainNewTabPage, visible "1".
            menu.setOpenType(StringUtils.isBlank(param.getOpenType()) ? "MainNewTabPage" : param.getOpenType());
            menu.setVisible(StringUtils.isBlank(param.getVisible()) ? "1" : param.getVisible());
            menu.setDescription(locale(param.getDescription()));
            menu.setCaption(locale(param.getCaption()));
            menu.setParameter(param.getParameter());
            menu.setParameterType(param.getParameterType());
            menu.setPermission(param.getPermission());
            menu.setVectorImage(param.getVectorImage());
            menu.setIconShortcut(param.getIconShortcut());
            menu.setBillTypeId(param.getBillTypeId());
            menu.setBillTypeIds(param.getBillTypeIds());
            // A given seq is taken as is, even when a sibling has it; otherwise nextSeq runs
            // before the menu joins the list, so it is not counted among its own siblings.
            menu.setSeq(param.getSeq() != null ? param.getSeq() : nextSeq(app, parentId));
            // The menu joins the app only after every check above has passed.
            app.getAppMenus().add(menu);
            save(app);
            return AppMenuResult.success(app.getId(), app.getNumber(), menu.getId());
        } catch (MenuError e) {
            // Refusals keep their own code; any other exception is logged and reported as
            // ADD_MENU_FAIL.
            return AppMenuResult.fail(e.code, e.getMessage());
        } catch (Exception e) {
            LOG.error("Failed to add menu", e);
            return AppMenuResult.fail("ADD_MENU_FAIL", text("新增菜单失败，请稍后重试。", "AppMenuService_12"));
        }
    }

    /**
     * Update the given fields of a menu; a new parent (blank: the top) puts it after its new
     * siblings unless seq is given, and may not be the menu itself or one of its descendants.
     */
    public AppMenuResult updateMenu(AppMenuUpdateParam param) {
        try {
            AppMetadata app = loadApp(param.getBizAppId(), param.getBizAppNumber(), true);
            // An unknown menu ends in MENU_NOT_FOUND before any field changes.
            AppMenuElement menu = find(app, param.getMenuId());
            // Null keeps the name; a blank name is refused rather than cleared.
            if (param.getName() != null) {
                if (StringUtils.isBlank(param.getName())) {
                    throw new MenuError("PARAM_INVALID", text("菜单名称不能为空。", "AppMenuService_13"));
                }
                menu.setName(new LocaleString(param.getName()));
            }
            set(param.getMenuType(), menu::setMenuType);
            // Runs on every update after the new type is set, so switching to link without a URL
            // fails when the menu had none, while null formNumber and linkUrl leave a page menu's
            // form alone.
            applyTarget(menu, param.getFormNumber(), param.getLinkUrl());
            set(param.getOpenType(), menu::setOpenType);
            set(param.getVisible(), menu::setVisible);
            set(locale(param.getDescription()), menu::setDescription);
            set(locale(param.getCaption()), menu::setCaption);
            set(param.getParameter(), menu::setParameter);
            set(param.getParameterType(), menu::setParameterType);
            set(param.getPermission(), menu::setPermission);
            set(param.getVectorImage(), menu::setVectorImage);
            set(param.getIconShortcut(), menu::setIconShortcut);
            set(param.getBillTypeId(), menu::setBillTypeId);
            set(param.getBillTypeIds(), menu::setBillTypeIds);
            // A null parentMenuId keeps the parent, a blank one moves the menu to the top, a
            // different id moves it under that menu.
            String parentId = StringUtils.isBlank(param.getParentMenuId()) ? null : param.getParentMenuId();
            if (param.getParentMenuId() != null && !Objects.equals(parentId, menu.getParentId())) {
                // Walks from the new parent up to the top; meeting the menu's own id means the
                // target is the menu or a descendant, e.g. moving A under C where C sits under B
                // and B under A reaches A and is refused. An unknown parent id fails in find with
                // MENU_NOT_FOUND.
                for (String p = parentId; p != null; p = find(app, p).getParentId()) {
                    if (p.equals(menu.getId())) {
                        throw new MenuError("PARAM_INVALID", text("不能把菜单移到它自己或它的下级菜单之下。", "AppMenuService_14"));
                    }
                }
                // nextSeq runs while the menu still has its old parent, so the menu is not counted
                // among its new siblings; setting the parent first would count it.
                menu.setSeq(nextSeq(app, parentId));
                menu.setParentId(parentId);
            }
            set(param.getSeq(), seq -> menu.setSeq(seq));
            save(app);
            return AppMenuResult.success(app.getId(), app.getNumber(), menu.getId());
        } catch (MenuError e) {
            return AppMenuResult.fail(e.code, e.getMessage());
        } catch (Exception e) {
            LOG.error("Failed to update menu", e);
            return AppMenuResult.fail("UPDATE_MENU_FAIL", text("修改菜单失败，请稍后重试。", "AppMenuService_15"));
        }
    }

    /**
     * Delete a menu that has no menus under it.
     */
    public AppMenuResult deleteMenu(AppMenuDeleteParam param) {
        try {
            AppMetadata app = loadApp(param.getBizAppId(), param.getBizAppNumber(), true);
            AppMenuElement menu = find(app, param.getMenuId());
            // Only a menu with no children may be deleted, so no remaining menu is left pointing
            // at a missing parent.
            if (!children(app, menu.getId()).isEmpty()) {
                throw new MenuError("DELETE_MENU_FAIL", text("当前菜单包含下级菜单，不能删除。", "AppMenuService_16"));
            }
            app.getAppMenus().remove(menu);
            save(app);
            return AppMenuResult.success(app.getId(), app.getNumber(), menu.getId());
        } catch (MenuError e) {
            return AppMenuResult.fail(e.code, e.getMessage());
        } catch (Exception e) {
            LOG.error("Failed to delete menu", e);
            return AppMenuResult.fail("DELETE_MENU_FAIL", text("删除菜单失败，请稍后重试。", "AppMenuService_17"));
        }
    }

    /**
     * Move a menu one place up or down among its siblings by trading seq with its neighbour;
     * siblings that share a seq are numbered 1..n in their new order.
     */
    public AppMenuResult moveMenu(AppMenuMoveParam param) {
        try {
            // Direction is checked before the app is loaded, case-insensitively, so "UP" and
            // "Down" both pass.
            boolean up = "up".equalsIgnoreCase(param.getDirection());
            if (!up && !"down".equalsIgnoreCase(param.getDirection())) {
                throw new MenuError("PARAM_INVALID", text("移动方向只能是up或down。", "AppMenuService_18"));
            }
            AppMetadata app = loadApp(param.getBizAppId(), param.getBizAppNumber(), true);
            AppMenuElement menu = find(app, param.getMenuId());
            // The menu is among its own parent's children, so indexOf finds it.
            List<AppMenuElement> siblings = children(app, menu.getParentId());
            int from = siblings.indexOf(menu);
            int to = up ? from - 1 : from + 1;
            // The first menu cannot move up and the last cannot move down; both are
            // MOVE_MENU_FAIL.
            if (to < 0 || to >= siblings.size()) {
                throw new MenuError("MOVE_MENU_FAIL", up ? text("已经是第一个菜单，不能上移。", "AppMenuService_19")
                        : text("已经是最后一个菜单，不能下移。", "AppMenuService_20"));
            }
            AppMenuElement other = siblings.get(to);
            // Trading equal seqs would change nothing, so the two trade places in the list and
            // every sibling is renumbered; seqs 1,2,2,3 with the second 2 moved up become the
            // order 1,moved,other,3 numbered 1,2,3,4.
            if (other.getSeq() == menu.getSeq()) {
                siblings.set(to, menu);
                siblings.set(from, other);
                for (int i = 0; i < siblings.size(); i++) {
                    siblings.get(i).setSeq(i + 1);
                }
            } else {
                // Distinct seqs are simply traded: 3 and 7 become 7 and 3, and no other sibling
                // changes.
                int seq = menu.getSeq();
                menu.setSeq(other.getSeq());
                other.setSeq(seq);
            }
            save(app);
            return AppMenuResult.success(app.getId(), app.getNumber(), menu.getId());
        } catch (MenuError e) {
            return AppMenuResult.fail(e.code, e.getMessage());
        } catch (Exception e) {
            LOG.error("Failed to move menu", e);
            return AppMenuResult.fail("MOVE_MENU_FAIL", text("移动菜单失败，请稍后重试。", "AppMenuService_21"));
        }
    }

    /**
     * The menus under the given parent (blank: the whole tree), with all their descendants or,
     * when includeChildren is false, only the menus directly under it.
     */
    public AppMenuTreeResult queryMenuTree(AppMenuQueryParam param) {
        try {
            // Read-only load: only the portal permission is checked, not environment or ownership.
            AppMetadata app = loadApp(param.getBizAppId(), param.getBizAppNumber(), false);
            String parentId = StringUtils.isBlank(param.getParentMenuId()) ? null : param.getParentMenuId();
            if (parentId != null) {
                find(app, parentId);
            }
            // The app's number and its name in the current language head the tree.
            return AppMenuTreeResult.success(app.getNumber(), value(app.getName()), tree(app, parentId, param.isIncludeChildren()));
        } catch (MenuError e) {
            return AppMenuTreeResult.fail(e.code, e.getMessage());
        } catch (Exception e) {
            LOG.error("Failed to query menu tree", e);
            return AppMenuTreeResult.fail("QUERY_MENU_FAIL", text("查询菜单失败，请稍后重试。", "AppMenuService_22"));
        }
    }

    /**
     * Recursive: each level is the sorted children of parentId; when deep is false every node gets
     * an empty, non-null children list.
     */
    private List<AppMenuNodeInfo> tree(AppMetadata app, String parentId, boolean deep) {
        List<AppMenuNodeInfo> nodes = new ArrayList<>();
        for (AppMenuElement menu : children(app, parentId)) {
            AppMenuNodeInfo node = toNode(menu);
            node.setChildren(deep ? tree(app, menu.getId(), true) : new ArrayList<>());
            nodes.add(node);
        }
        return nodes;
    }

    /**
     * One menu with all its settings.
     */
    public AppMenuDetailResult getMenu(AppMenuGetParam param) {
        try {
            AppMetadata app = loadApp(param.getBizAppId(), param.getBizAppNumber(), false);
            // A single menu, its children left null as toNode builds it.
            return AppMenuDetailResult.success(app.getNumber(), toNode(find(app, param.getMenuId())));
        } catch (MenuError e) {
            return AppMenuDetailResult.fail(e.code, e.getMessage());
        } catch (Exception e) {
            LOG.error("Failed to get menu", e);
            return AppMenuDetailResult.fail("QUERY_MENU_FAIL", text("查询菜单失败，请稍后重试。", "AppMenuService_22"));
        }
    }

    private AppMenuNodeInfo toNode(AppMenuElement menu) {
        AppMenuNodeInfo node = new AppMenuNodeInfo();
        node.setMenuId(menu.getId());
        node.setParentMenuId(menu.getParentId());
        node.setName(value(menu.getName()));
        node.setMenuType(menu.getMenuType());
        // Form number and name are looked up in bos_formmeta by id, one query per menu with a
        // form; a form that is gone leaves them null while formId stays set.
        if (menu.getFormId() != null) {
            DynamicObject form = QueryServiceHelper.queryOne("bos_formmeta", "number,name",
                    new QFilter[]{new QFilter("id", "=", menu.getFormId())});
            node.setFormId(menu.getFormId());
            node.setFormNumber(form == null ? null : form.getString("number"));
            node.setFormName(form == null ? null : form.getString("name"));
        }
        node.setLinkUrl(menu.getLinkUrl());
        node.setOpenType(menu.getOpenType());
        node.setVisible(menu.getVisible());
        node.setDescription(value(menu.getDescription()));
        node.setCaption(value(menu.getCaption()));
        node.setParameter(menu.getParameter());
        node.setParameterType(menu.getParameterType());
        node.setPermission(menu.getPermission());
        node.setVectorImage(menu.getVectorImage());
        node.setIconShortcut(menu.getIconShortcut());
        node.setBillTypeId(menu.getBillTypeId());
        node.setBillTypeIds(menu.getBillTypeIds());
        node.setSeq(menu.getSeq());
        return node;
    }

    /**
     * The platform's permission items, the values a menu's permission takes.
     */
    public AppMenuPermItemResult listPermItems() {
        try {
            // Same portal check as loadApp, answered here directly since this method catches no
            // MenuError.
            if (!DevportalPermissionUtils.isDevportalViewPermission(DEVPORTAL_PERM_ITEM)) {
                return AppMenuPermItemResult.fail("NO_PERMISSION", text("当前用户没有开发平台权限，请联系管理员。", "AppMenuService_1"));
            }
            List<AppMenuPermItemResult.PermItem> items = new ArrayList<>();
            // Every permission item, with no filter, ordered by number.
            for (DynamicObject row : QueryServiceHelper.query("perm_permitem", "id,number,name", null, "number")) {
                items.add(new AppMenuPermItemResult.PermItem(row.getString("id"), row.getString("number"), row.getString("name")));
            }
            return AppMenuPermItemResult.success(items);
        } catch (Exception e) {
            LOG.error("Failed to list permission items", e);
            return AppMenuPermItemResult.fail("QUERY_PERM_ITEM_FAIL", text("查询权限项失败，请稍后重试。", "AppMenuService_23"));
        }
    }
}

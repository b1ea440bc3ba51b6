/*
 * Applies list-layout edits to a form's list metadata, obtained through MetaOpsUtils.getListMeta:
 * adding, changing, removing and moving ListColumnAp columns under the list's ListGridViewAp, and
 * changing properties of the list itself (BillListAp) and of its grid view. Each public method
 * resolves the list metadata first and throws if there is none, and every throw comes before the
 * list metadata is changed. Column positions follow extra.afterField or extra.index, and columns
 * are renumbered after every add, remove and move.
 */
package kd.bos.designer.ai.copilot.engine.handler;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.designer.ai.copilot.model.MetaOp;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.list.BillListAp;
import kd.bos.metadata.list.ListColumnAp;
import kd.bos.metadata.list.ListGridViewAp;
import kd.bos.servicehelper.DBServiceHelper;

/**
 * 列表列操作 Handler：列表列的增删改移，以及列表（BillListAp）和列表视图（ListGridViewAp）属性修改。
 */
public class ListColumnHandler {

    /**
     * Warnings mark skipped or unsupported properties. Info lines record added columns.
     */
    private static final Logger log = Logger.getLogger(ListColumnHandler.class.getName());

    private static final String BOS_DESIGNER_AI = "bos-designer-ai";

    private final ObjectMapper objectMapper;

    public ListColumnHandler(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    /**
     * 新增列表列：key 为 target.value；value：{listFieldId | fieldKey, name, width, visible}，
     * listFieldId 缺省时取列 key。
     */
    @SuppressWarnings("unchecked")
    public void applyAddListColumn(FormMetadata formMeta, MetaOp op) {
        // All three checks (list metadata, grid view, duplicate key) throw before the column is
        // created, so a failed add changes nothing.
        FormMetadata listMeta = requireListMeta(formMeta);
        String gridViewId = MetaOpsUtils.findListGridViewId(listMeta);
        if (gridViewId == null) {
            throw new RuntimeException(ResManager.loadKDString("列表元数据中没有列表视图（ListGridViewAp）",
                    "ListColumnHandler_1", BOS_DESIGNER_AI));
        }
        String key = op.getTarget().getValue();
        if (MetaOpsUtils.findListColumnByKey(listMeta, key) != null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("列表列 key '%1$s' 已存在",
                    "ListColumnHandler_2", BOS_DESIGNER_AI), key));
        }
        Map<String, Object> value = op.getValue() instanceof Map
                ? (Map<String, Object>) op.getValue() : Collections.<String, Object>emptyMap();
        // listFieldId takes priority over fieldKey. If neither is given, the column binds to its
        // own key.
        String fieldKey = MetaOpsUtils.optStr(value, "listFieldId");
        if (fieldKey == null) fieldKey = MetaOpsUtils.optStr(value, "fieldKey");
        ListColumnAp column = new ListColumnAp();
        column.setId(DBServiceHelper.genStringId());
        column.setKey(key);
        column.setListFieldId(fieldKey != null ? fieldKey : key);
        column.setName(new LocaleString(value.containsKey("name") ? String.valueOf(value.get("name")) : key));
        column.setParentId(gridViewId);
        // The remaining entries go through setColumnProperty. width, visible and lock are applied.
        // Any other key, such as id, is only logged.
        for (Map.Entry<String, Object> e : value.entrySet()) {
            if (!"name".equals(e.getKey()) && !"listFieldId".equals(e.getKey()) && !"fieldKey".equals(e.getKey())) {
                setColumnProperty(column, e.getKey(), e.getValue());
            }
        }
        // The position is computed before the column joins the item list. With afterField it lands
        // after the named column, otherwise at extra.index, and -1 means the end.
        int index = placement(listMeta, op.getExtra(), gridViewId, column);
        // The column must be in the list metadata's items before insertIntoParentAtIndex places it
        // under the grid view. reindexListColumns then renumbers the columns.
        listMeta.getItems().add(column);
        MetaOpsUtils.insertIntoParentAtIndex(listMeta, gridViewId, column, index);
        MetaOpsUtils.reindexListColumns(listMeta);
        log.info("[ListColumnHandler] applyAddListColumn: key=" + key + ", listFieldId=" + column.getListFieldId());
    }

    /**
     * 修改列表列属性：name、listFieldId、width、visible、lock。path 为 null 且 value 为 Map 时批量修改。
     */
    @SuppressWarnings("unchecked")
    public void applyListColumnPropertyChange(FormMetadata formMeta, String key, String path, Object value) {
        // Both lookups throw when missing, before any property is set. A null path with a map
        // value sets each entry as a separate property.
        ListColumnAp column = requireColumn(requireListMeta(formMeta), key);
        if (path == null && value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                setColumnProperty(column, e.getKey(), e.getValue());
            }
        } else {
            setColumnProperty(column, path, value);
        }
    }

    /**
     * 修改列表（BillListAp）属性：pageRow、multi、defaultOrder、multiOrder。
     */
    public void applyListConfigPropertyChange(FormMetadata formMeta, String path, Object value) {
        // The BillListAp is required. A missing list control throws before the switch.
        BillListAp list = MetaOpsUtils.findBillListAp(requireListMeta(formMeta));
        if (list == null) {
            throw new RuntimeException(ResManager.loadKDString("列表元数据中没有列表控件（BillListAp）",
                    "ListColumnHandler_3", BOS_DESIGNER_AI));
        }
        // Unknown or null paths are logged and skipped. Boolean flags fall back to false and
        // pageRow falls back to 0.
        switch (path == null ? "" : path) {
            case "pageRow": list.setPageRow(MetaOpsUtils.parseInt(value, 0)); break;
            case "multi": list.setMulti(MetaOpsUtils.parseBoolean(value, false)); break;
            case "defaultOrder": list.setDefaultOrder(MetaOpsUtils.parseBoolean(value, false)); break;
            case "multiOrder": list.setMultiOrder(MetaOpsUtils.parseBoolean(value, false)); break;
            default:
                log.warning("[ListColumnHandler] applyListConfigPropertyChange: 不支持的属性 '" + path + "'");
        }
    }

    /**
     * 修改列表视图（ListGridViewAp）属性：name、visible、width、height、backColor。
     */
    public void applyListGridViewPropertyChange(FormMetadata formMeta, String path, Object value) {
        FormMetadata listMeta = requireListMeta(formMeta);
        ListGridViewAp view = null;
        // Only the first ListGridViewAp in the list items is edited.
        for (ControlAp<?> item : listMeta.getItems()) {
            if (item instanceof ListGridViewAp) {
                view = (ListGridViewAp) item;
                break;
            }
        }
        if (view == null) {
            throw new RuntimeException(ResManager.loadKDString("列表元数据中没有列表视图（ListGridViewAp）",
                    "ListColumnHandler_1", BOS_DESIGNER_AI));
        }
        String text = value != null ? String.valueOf(value) : null;
        switch (path == null ? "" : path) {
            case "name": view.setName(new LocaleString(text)); break;
            case "visible": view.setVisible(text); break;
            case "width": view.setWidth(new LocaleString(text)); break;
            case "height": view.setHeight(new LocaleString(text)); break;
            case "backColor": view.setBackColor(text); break;
            default:
                log.warning("[ListColumnHandler] applyListGridViewPropertyChange: 不支持的属性 '" + path + "'");
        }
    }

    /**
     * 删除列表列（按 key）。
     */
    public void applyRemoveListColumn(MetaOp op, FormMetadata formMeta) {
        FormMetadata listMeta = requireListMeta(formMeta);
        // requireColumn throws for an unknown key, so nothing is removed in that case. The
        // remaining columns are renumbered.
        listMeta.getItems().remove(requireColumn(listMeta, op.getTarget().getValue()));
        MetaOpsUtils.reindexListColumns(listMeta);
    }

    /**
     * 移动列表列：extra.afterField 之后或 extra.index 处。
     */
    public void applyMoveListColumn(FormMetadata formMeta, MetaOp op) {
        FormMetadata listMeta = requireListMeta(formMeta);
        ListColumnAp column = requireColumn(listMeta, op.getTarget().getValue());
        // The column stays under its current parent. placement leaves it out of the siblings, so
        // for columns [A, C, B] with C moving after B, the siblings are [A, B] and C goes to index
        // 2.
        MetaOpsUtils.insertIntoParentAtIndex(listMeta, column.getParentId(), column,
                placement(listMeta, op.getExtra(), column.getParentId(), column));
        MetaOpsUtils.reindexListColumns(listMeta);
    }

    // ==================== 辅助方法 ====================

    private static FormMetadata requireListMeta(FormMetadata formMeta) {
        // Shared by every public method, so each one fails here before touching the list when the
        // form has no list metadata.
        FormMetadata listMeta = MetaOpsUtils.getListMeta(formMeta);
        if (listMeta == null) {
            throw new RuntimeException(ResManager.loadKDString(
                    "无法获取列表元数据（listMeta），当前表单可能不是单据或基础资料类型",
                    "ListColumnHandler_0", BOS_DESIGNER_AI));
        }
        return listMeta;
    }

    private static ListColumnAp requireColumn(FormMetadata listMeta, String key) {
        // Looks up a column by key and throws when none exists. It never returns null.
        ListColumnAp column = MetaOpsUtils.findListColumnByKey(listMeta, key);
        if (column == null) {
            throw new RuntimeException(String.format(ResManager.loadKDString("未找到列表列 key=%1$s",
                    "ListColumnHandler_4", BOS_DESIGNER_AI), key));
        }
        return column;
    }

    private static void setColumnProperty(ListColumnAp column, String path, Object value) {
        // A null value is passed on as null text. An unknown or null path only logs a warning.
        String text = value != null ? String.valueOf(value) : null;
        switch (path == null ? "" : path) {
            case "name": column.setName(new LocaleString(text)); break;
            case "listFieldId": column.setListFieldId(text); break;
            case "width": column.setWidth(new LocaleString(text)); break;
            case "visible": column.setVisible(text); break;
            case "lock": column.setLock(text); break;
            default:
                log.warning("[ListColumnHandler] 不支持的列表列属性 '" + path + "'，key=" + column.getKey());
        }
    }

    /**
     * 列在列表视图内的插入下标：extra.afterField 对应的列之后，否则 extra.index，否则 -1（末尾）；
     * 按除 moving 之外的兄弟控件计算。
     */
    private static int placement(FormMetadata listMeta, Map<String, Object> extra, String parentId, ControlAp<?> moving) {
        // Same rule as for field controls: afterField first, counted without the moving column,
        // then extra.index, and finally -1 for the end.
        String afterKey = MetaOpsUtils.resolveAfterKey(extra);
        ContainerAp<?> parent = MetaOpsUtils.findContainerByPanelId(listMeta, parentId);
        if (afterKey != null && parent != null) {
            listMeta.createIndex(true);
            List<ControlAp<?>> siblings = new ArrayList<>(parent.getItems());
            siblings.remove(moving);
            for (int i = 0; i < siblings.size(); i++) {
                if (afterKey.equals(siblings.get(i).getKey())) return i + 1;
            }
        }
        return extra != null ? MetaOpsUtils.parseInt(extra.get("index"), -1) : -1;
    }
}

/* Stand-in for the host platform: the search control of a form layout. */
package kd.bos.metadata.form.mcontrol;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.SearchItem;
import kd.bos.metadata.form.ControlAp;

/**
 * Setters only here; the platform class also has getters for these values.
 */
public class SearchAp extends ControlAp<Object> {

    private static final long serialVersionUID = 1L;

    private LocaleString searchEmptyText;
    private List<SearchItem> searchFieldItems = new ArrayList<>();
    private int showModel;

    public void setSearchEmptyText(LocaleString searchEmptyText) { this.searchEmptyText = searchEmptyText; }
    public void setSearchFieldItems(List<SearchItem> searchFieldItems) { this.searchFieldItems = searchFieldItems; }
    public void setShowModel(int showModel) { this.showModel = showModel; }
}

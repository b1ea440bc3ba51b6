/* Stand-in for the host platform: the entry grid control of a form layout. */
package kd.bos.metadata.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.grid.InstantSync;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.form.ContainerAp;
import kd.bos.metadata.form.rule.FormRule;

public class EntryAp extends ContainerAp<Object> {

    private static final long serialVersionUID = 1L;

    private EntryEntity entry;
    private String entryId;
    private List<Map<String, String>> freezeList = new ArrayList<>();
    private List<Map<String, String>> initField = new ArrayList<>();
    private InstantSync instantSync;
    private List<FormRule> rules = new ArrayList<>();
    private boolean showSelChexkbox;
    private boolean showSeq;

    public void setEntry(EntryEntity entry) { this.entry = entry; }
    public String getEntryId() { return entryId; }
    public void setEntryId(String entryId) { this.entryId = entryId; }
    public void setFreezeList(List<Map<String, String>> freezeList) { this.freezeList = freezeList; }
    public void setInitField(List<Map<String, String>> initField) { this.initField = initField; }
    public void setInstantSync(InstantSync instantSync) { this.instantSync = instantSync; }
    public List<FormRule> getRules() { return rules; }
    public void setShowSelChexkbox(boolean showSelChexkbox) { this.showSelChexkbox = showSelChexkbox; }
    public void setShowSeq(boolean showSeq) { this.showSeq = showSeq; }
}

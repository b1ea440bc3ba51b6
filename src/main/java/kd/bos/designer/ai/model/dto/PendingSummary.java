/*
 * The questions the model left open in an artifact: their declared total and the items
 * themselves, kept as whatever JSON values the model wrote.
 */
package kd.bos.designer.ai.model.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Pending summary.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PendingSummary {

    private int totalPending;
    private List<Object> items;

    public int getTotalPending() { return totalPending; }
    public void setTotalPending(int totalPending) { this.totalPending = totalPending; }

    public List<Object> getItems() { return items; }
    public void setItems(List<Object> items) { this.items = items; }
}

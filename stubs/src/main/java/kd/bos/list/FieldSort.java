/* Stand-in for the host platform: one field of a list's default sort order. */
package kd.bos.list;

import java.io.Serializable;

import kd.bos.entity.filter.SortType;

public class FieldSort implements Serializable {

    private static final long serialVersionUID = 1L;

    private String fieldName;
    private SortType sortType;

    public FieldSort(String fieldName, SortType sortType) {
        this.fieldName = fieldName;
        this.sortType = sortType;
    }
}

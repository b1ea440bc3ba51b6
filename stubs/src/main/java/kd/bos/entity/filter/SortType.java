/* Stand-in for the host platform: sort direction. */
package kd.bos.entity.filter;

public enum SortType {
    ASC,
    DESC
}

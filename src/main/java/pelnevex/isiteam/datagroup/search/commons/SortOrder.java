/*
 * Sort direction; reverse swaps asc and desc.
 */
package pelnevex.isiteam.datagroup.search.commons;

public enum SortOrder {
    desc, asc;

    public SortOrder reverse() {
        return this == asc ? desc : asc;
    }
}

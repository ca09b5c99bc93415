/*
 * Immutable pair of two ints, a section and an index, set once in the constructor.
 */
package com.app.intelligent.snapsell.misc;

public class SectionedIndex {
    public final int section;
    public final int index;

    public SectionedIndex(int section, int index) {
        this.section = section;
        this.index = index;
    }
}

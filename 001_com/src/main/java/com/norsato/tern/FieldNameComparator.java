/*
 * Orders FieldDef values by name ignoring case, so "Id" equals "id".
 */
package com.norsato.tern;

import java.util.Comparator;

final class FieldNameComparator implements Comparator {
    public final int compare(Object o1, Object o2) {
        return ((FieldDef) o1).name.compareToIgnoreCase(((FieldDef) o2).name);
    }
}

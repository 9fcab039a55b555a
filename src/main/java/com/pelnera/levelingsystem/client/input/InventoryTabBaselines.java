/*
 * Remembers the first relative x passed for each widget object, matched by identity, so later
 * calls return that original value even if the widget has moved. Entries hold widgets weakly, and
 * collected ones are dropped while the list is scanned.
 */
package com.pelnera.levelingsystem.client.input;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Remembers the first relative x seen for each widget; widgets are held weakly.
 */
final class InventoryTabBaselines {
    private final List<Entry> entries = new ArrayList<Entry>();

    int getOrRemember(Object widget, int relativeX) {
        for (Iterator<Entry> iterator = entries.iterator(); iterator.hasNext();) {
            Entry entry = iterator.next();
            Object existing = entry.widget.get();
            // Pruning only reaches entries before a match, because the loop returns on the first
            // hit.
            if (existing == null) {
                iterator.remove();
                continue;
            }
            if (existing == widget) {
                return entry.relativeX;
            }
        }

        entries.add(new Entry(widget, relativeX));
        return relativeX;
    }

    private static final class Entry {
        private final WeakReference<Object> widget;
        private final int relativeX;

        private Entry(Object widget, int relativeX) {
            this.widget = new WeakReference<Object>(widget);
            this.relativeX = relativeX;
        }
    }
}

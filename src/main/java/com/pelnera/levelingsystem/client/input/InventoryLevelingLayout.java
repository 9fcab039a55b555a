/*
 * Computes screen rectangles for a new tab-sized slot beside an inventory panel's existing tabs,
 * and the x shift that makes room for it. find picks a preferred spot: for creative mode, above
 * the given first tab or inside the panel's right edge; otherwise one pitch to the right of the
 * given first tab or of the leftmost native top-row tab. The pitch is measured from the passed tab
 * list and falls back to 28. offset moves an already found rect. prioritizedTabX and stablePitch
 * are plain arithmetic on x values relative to the panel. Every rect the class returns keeps a 2
 * px margin inside the screen, or is replaced by null.
 */
package com.pelnera.levelingsystem.client.input;

import java.util.List;

/**
 * Shared native-inventory panel geometry.
 */
public final class InventoryLevelingLayout {
    private InventoryLevelingLayout() {
    }

    /**
     * Returns a 20x18 rect in creative mode and a 26x28 rect otherwise, or null when the preferred
     * spot would leave the screen margin.
     */
    public static Rect find(boolean creative, int left, int top, int width, int screenWidth, int screenHeight,
            List<Rect> tabs, Rect firstTab) {
        Rect preferred;
        if (creative) {
            // With no first tab, the creative slot goes 24 px in from the panel's right edge and
            // 90 px below its top; otherwise it sits 21 px above the first tab.
            preferred = firstTab == null
                    ? new Rect(left + width - 24, top + 90, 20, 18)
                    : new Rect(firstTab.x, firstTab.y - 21, 20, 18);
        } else {
            int y = firstTab == null ? top - 28 : firstTab.y;
            // Passing firstTab as the excluded rect keeps it from being picked as the native first
            // tab itself.
            Rect nativeFirst = firstNativeTab(left, top, width, tabs, firstTab);
            int pitch = 28;
            if (firstTab == null) {
                int nativeX = left + 28;
                int nativeY = y;
                if (nativeFirst != null) {
                    nativeY = nativeFirst.y;
                    // Uses the native tab's own width as the fallback pitch. Example: native first
                    // at x=100 (width 28) and another row tab at x=156 gives delta 56, slot 2
                    // gives pitch 28, so the slot goes at x=128.
                    pitch = detectPitch(nativeFirst, tabs, firstTab, nativeFirst.width);
                    // Zero means no row tab matched, so the native tab's width becomes the
                    // spacing.
                    if (pitch == 0) {
                        pitch = nativeFirst.width;
                    }
                    nativeX = nativeFirst.x + pitch;
                }
                preferred = new Rect(nativeX, nativeY, 26, 28);
            } else {
                if (nativeFirst != null) {
                    // The measured gap is trusted only in the range 22..36. Example:
                    // firstTab.x=130 and native first at 100 gives 30, so the slot lands at x=160;
                    // a gap of 50 keeps the default of 28.
                    int detected = firstTab.x - nativeFirst.x;
                    if (detected >= 22 && detected <= 36) {
                        pitch = detected;
                    }
                }
                preferred = new Rect(firstTab.x + pitch, y, 26, 28);
            }
        }

        return onScreen(preferred, screenWidth, screenHeight) ? preferred : null;
    }

    public static Rect offset(Rect source, int deltaX, int deltaY, int screenWidth, int screenHeight) {
        if (source == null) {
            return null;
        }
        Rect shifted = new Rect(source.x + deltaX, source.y + deltaY, source.width, source.height);
        return onScreen(shifted, screenWidth, screenHeight) ? shifted : null;
    }

    /**
     * Moves a tab right by priorityReservations pitches only when it lies a whole number of
     * pitches (at least one) right of the first tab, within 4 px. Example: first 0, original 58,
     * pitch 28 gives slot round(2.07)=2 and error 2, so with 1 reservation the result is left+86.
     * The first tab itself (slot 0) and off-grid tabs keep their x.
     */
    public static int prioritizedTabX(int left, int originalRelativeX, int firstRelativeX, int pitch,
            int priorityReservations) {
        if (pitch < 22 || pitch > 36 || priorityReservations <= 0) {
            return left + originalRelativeX;
        }
        int offset = originalRelativeX - firstRelativeX;
        int slot = Math.round((float) offset / pitch);
        if (slot < 1 || Math.abs(offset - slot * pitch) > 4) {
            return left + originalRelativeX;
        }
        return left + originalRelativeX + priorityReservations * pitch;
    }

    /**
     * Among gaps from the first tab in the range 22..36, picks the one closest to the reference,
     * and the smaller gap on a tie. Example: relative xs {0, 26, 31} with first 0 and reference 28
     * skips 0 and picks 26. It returns the reference when no gap qualifies.
     */
    public static int stablePitch(List<Integer> relativeXs, int firstRelativeX, int measuredFirstWidth) {
        int reference = measuredFirstWidth >= 22 && measuredFirstWidth <= 36 ? measuredFirstWidth : 28;
        int best = 0;
        for (int relativeX : relativeXs) {
            int distance = relativeX - firstRelativeX;
            if (distance < 22 || distance > 36) {
                continue;
            }
            if (best == 0
                    || Math.abs(distance - reference) < Math.abs(best - reference)
                    || Math.abs(distance - reference) == Math.abs(best - reference) && distance < best) {
                best = distance;
            }
        }
        return best == 0 ? reference : best;
    }

    /**
     * Returns the leftmost tab that passes isNativeTab and is not the excluded rect, or null when
     * none does.
     */
    private static Rect firstNativeTab(int left, int top, int width, List<Rect> tabs, Rect excluded) {
        Rect best = null;
        for (Rect tab : tabs) {
            if (sameBounds(tab, excluded) || !isNativeTab(tab, left, top, width)) {
                continue;
            }
            if (best == null || tab.x < best.x) {
                best = tab;
            }
        }
        return best;
    }

    /**
     * For each same-row, tab-sized tab at least 22 px to the right, this tries splitting the gap
     * into 1 to 8 slots. It keeps pitches in 22..36 that fit within 2 px, preferring the one
     * nearest the fallback. Example: delta 84 yields 28 at slot 3, while 42 and 21 are out of
     * range. It returns 0 if nothing fits.
     */
    private static int detectPitch(Rect first, List<Rect> tabs, Rect excluded, int fallback) {
        int best = 0;
        for (Rect tab : tabs) {
            if (sameBounds(tab, excluded)) {
                continue;
            }
            int delta = tab.x - first.x;
            if (Math.abs(tab.y - first.y) > 2 || tab.width < 22 || tab.width > 32
                    || tab.height < 28 || tab.height > 36 || delta < 22) {
                continue;
            }
            for (int slot = 1; slot <= 8; slot++) {
                int pitch = Math.round((float) delta / slot);
                if (pitch < 22 || pitch > 36 || Math.abs(delta - pitch * slot) > 2) {
                    continue;
                }
                if (best == 0
                        || Math.abs(pitch - fallback) < Math.abs(best - fallback)
                        || Math.abs(pitch - fallback) == Math.abs(best - fallback) && pitch < best) {
                    best = pitch;
                }
            }
        }
        return best;
    }

    /**
     * A native tab is 22..32 wide and 28..36 tall, with its top 24..36 px above the panel top and
     * its left edge within 12 px right of the panel's left.
     */
    private static boolean isNativeTab(Rect tab, int left, int top, int width) {
        return tab.width >= 22 && tab.width <= 32
                && tab.height >= 28 && tab.height <= 36
                && tab.y >= top - 36 && tab.y <= top - 24
                && tab.x >= left && tab.x <= left + 12;
    }

    /**
     * Compares by value, not identity; a null on either side is never equal, so a null exclusion
     * excludes nothing.
     */
    private static boolean sameBounds(Rect first, Rect second) {
        return first != null && second != null
                && first.x == second.x
                && first.y == second.y
                && first.width == second.width
                && first.height == second.height;
    }

    private static boolean onScreen(Rect rect, int screenWidth, int screenHeight) {
        return rect.x >= 2
                && rect.y >= 2
                && rect.x + rect.width <= screenWidth - 2
                && rect.y + rect.height <= screenHeight - 2;
    }

    public static final class Rect {
        public final int x;
        public final int y;
        public final int width;
        public final int height;

        public Rect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }

        /**
         * Uses strict comparisons, so rects that only share an edge do not intersect.
         */
        public boolean intersects(Rect other) {
            return x < other.x + other.width
                    && x + width > other.x
                    && y < other.y + other.height
                    && y + height > other.y;
        }
    }
}

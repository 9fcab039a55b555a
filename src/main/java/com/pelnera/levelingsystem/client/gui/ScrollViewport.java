/*
 * Shifts a row up by the scroll offset, cuts it to the view's vertical band, and hit-tests the
 * mouse against that same clipped rectangle.
 */
package com.pelnera.levelingsystem.client.gui;

/** Maps scrolled content rows to their visible, clipped rectangle inside a viewport. */
final class ScrollViewport {
    private ScrollViewport() {
    }

    static Rect clip(int contentX, int logicalY, int width, int height,
                     int scrollY, int viewTop, int viewBottom) {
        if (width <= 0 || height <= 0 || viewBottom <= viewTop) return null;
        // A negative scroll counts as zero: logicalY 50 with scrollY 30 gives rowTop 20.
        int rowTop = logicalY - Math.max(0, scrollY);
        int y1 = Math.max(viewTop, rowTop);
        int y2 = Math.min(viewBottom, rowTop + height);
        // Null means the row is wholly outside the band; only height is clipped, while x and width
        // pass through unchanged.
        return y2 <= y1 ? null : new Rect(contentX, y1, width, y2 - y1);
    }

    static boolean contains(int contentX, int logicalY, int width, int height,
                            int scrollY, int viewTop, int viewBottom,
                            double mouseX, double mouseY) {
        Rect clipped = clip(contentX, logicalY, width, height, scrollY, viewTop, viewBottom);
        // The right and bottom edges are exclusive.
        return clipped != null
                && mouseX >= clipped.x && mouseX < clipped.x + clipped.width
                && mouseY >= clipped.y && mouseY < clipped.y + clipped.height;
    }

    static final class Rect {
        final int x, y, width, height;

        Rect(int x, int y, int width, int height) {
            this.x = x;
            this.y = y;
            this.width = width;
            this.height = height;
        }
    }
}

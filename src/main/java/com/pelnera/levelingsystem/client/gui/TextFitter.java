package com.pelnera.levelingsystem.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;

/**
 * Cuts and wraps plain strings to a pixel width measured with {@link Font#width(String)}.
 */
public final class TextFitter {
    private TextFitter() {
    }

    /**
     * Text that fits is returned unchanged. Otherwise characters are trimmed from the end one at a
     * time until the rest plus "..." fits; if nothing fits, the result is just "...". Null counts
     * as empty text.
     */
    public static String fit(Font font, String text, int maxWidth) {
        String value = text == null ? "" : text;
        if (font.width(value) <= maxWidth) return value;
        String result = value;
        while (!result.isEmpty() && font.width(result + "...") > maxWidth) {
            result = result.substring(0, result.length() - 1);
        }
        return result + "...";
    }

    /**
     * Greedy word wrap. Every returned line is a substring of the text, in order, so callers can
     * find each line again with indexOf. A '\n' always ends a line, the spaces a line is broken at
     * are dropped, and a word wider than maxWidth is cut at the last character that fits. Null or
     * empty text gives one empty line.
     */
    public static List<String> wrap(Font font, String text, int maxWidth) {
        String value = text == null ? "" : text;
        List<String> lines = new ArrayList<>();
        int start = 0;
        while (true) {
            int newline = value.indexOf('\n', start);
            int end = newline < 0 ? value.length() : newline;
            int linesBefore = lines.size();
            // Each pass takes one line from start, leaving start just past what it consumed.
            while (start < end && font.width(value.substring(start, end)) > maxWidth) {
                // Grows the line one character at a time while it still fits. At least one
                // character is always taken, so even a maxWidth of 0 makes progress.
                int cut = start + 1;
                while (cut < end && font.width(value.substring(start, cut + 1)) <= maxWidth) {
                    cut++;
                }
                // Breaks at the last space inside the fitting part, or right after it, as long
                // as something other than spaces stays on the line; otherwise the word is cut.
                int breakAt = cut;
                int space = value.lastIndexOf(' ', cut);
                if (space > start && !value.substring(start, space).trim().isEmpty()) {
                    breakAt = space;
                }
                int lineEnd = breakAt;
                while (lineEnd > start + 1 && value.charAt(lineEnd - 1) == ' ') {
                    lineEnd--;
                }
                // Only leading spaces too wide to keep can make a blank line here; they are
                // skipped.
                if (!value.substring(start, lineEnd).trim().isEmpty()) {
                    lines.add(value.substring(start, lineEnd));
                }
                start = breakAt;
                while (start < end && value.charAt(start) == ' ') {
                    start++;
                }
            }
            // The rest of the paragraph fits; its trailing spaces are dropped too. A paragraph that
            // gave no line yet (empty or only spaces) still adds an empty line, so blank lines
            // survive, but spaces left after the last break add nothing.
            if (start < end || lines.size() == linesBefore) {
                int lineEnd = end;
                while (lineEnd > start && value.charAt(lineEnd - 1) == ' ') {
                    lineEnd--;
                }
                lines.add(value.substring(start, lineEnd));
            }
            if (newline < 0) return lines;
            start = newline + 1;
        }
    }
}

package com.pelnera.levelingsystem.client;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Reads what a `screen` or `hud` action printed: the drawn texts and where to click them. */
final class Drawn {
    private static final Pattern AT = Pattern.compile("^\\s*\\w+ (\\d+),(\\d+) ");

    private Drawn() {
    }

    /** The texts drawn, in drawing order. */
    static List<String> strings(List<String> frame) {
        return frame.stream().filter(line -> line.startsWith("  text "))
                .map(line -> line.substring(line.indexOf('"') + 1, line.length() - 1)).toList();
    }

    /** The printed lines that draw exactly this text, in drawing order. */
    static List<String> texts(List<String> frame, String text) {
        return frame.stream().filter(line -> line.startsWith("  text ") && line.endsWith(" \"" + text + "\"")).toList();
    }

    /** The last printed line that draws exactly this text (a modal's button is drawn after the footer's). */
    static String text(List<String> frame, String text) {
        List<String> found = texts(frame, text);
        if (found.isEmpty()) {
            throw new AssertionError("\"" + text + "\" is not drawn in " + frame);
        }
        return found.get(found.size() - 1);
    }

    /** A click 2 px inside the element a printed line draws. */
    static String clickOn(String line) {
        Matcher at = AT.matcher(line);
        if (!at.find()) {
            throw new AssertionError("No position in " + line);
        }
        return "click " + (Integer.parseInt(at.group(1)) + 2) + " " + (Integer.parseInt(at.group(2)) + 2);
    }

    /** A click on the last drawn text. */
    static String click(List<String> frame, String text) {
        return clickOn(text(frame, text));
    }
}

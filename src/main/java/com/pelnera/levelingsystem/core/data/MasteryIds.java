/*
 * Fixed namespaced ids for the three mastery tracks, with ALL listing them as a read-only list in
 * the order STR, WEAP, RANGE.
 */
package com.pelnera.levelingsystem.core.data;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public final class MasteryIds {
    public static final String STR = "solslevelingsystem:str";
    public static final String WEAP = "solslevelingsystem:weapon";
    public static final String RANGE = "solslevelingsystem:range";
    public static final List<String> ALL =
            Collections.unmodifiableList(Arrays.asList(STR, WEAP, RANGE));

    private MasteryIds() {}
}

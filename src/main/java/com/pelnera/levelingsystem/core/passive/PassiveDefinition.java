/*
 * Describes one passive as an immutable value: its ID, owning mastery, canonical unlock level,
 * enabled flag, choice row and slot. Unlocking compares a mastery level against the canonical
 * level converted for a given cap by MasteryRules.milestoneLevel.
 */
package com.pelnera.levelingsystem.core.passive;

import com.pelnera.levelingsystem.core.mastery.MasteryRules;

import java.util.Objects;

public final class PassiveDefinition {
    /** Structural location inside a mastery passive track. */
    public enum Slot { CHOICE_A, CHOICE_B, CAPSTONE, TRACK }

    private final String id;
    private final String masteryId;
    private final int canonicalLevel;
    private final boolean enabled;
    private final int row;
    private final Slot slot;

    public PassiveDefinition(String id, String masteryId, int canonicalLevel, boolean enabled) {
        // Derives row and slot from the level: 30 or more gives a capstone on row 5, while
        // anything lower, such as 20, gives a track passive on row -1.
        this(id, masteryId, canonicalLevel, enabled,
                canonicalLevel >= 30
                        ? 5 : -1,
                canonicalLevel >= 30
                        ? Slot.CAPSTONE : Slot.TRACK);
    }

    public PassiveDefinition(String id, String masteryId, int canonicalLevel, boolean enabled,
                             int row, Slot slot) {
        // id, masteryId and slot must be non-null; row and canonicalLevel are stored unchecked.
        this.id = Objects.requireNonNull(id, "id");
        this.masteryId = Objects.requireNonNull(masteryId, "masteryId");
        this.canonicalLevel = canonicalLevel;
        this.enabled = enabled;
        this.row = row;
        this.slot = Objects.requireNonNull(slot, "slot");
    }

    public String getId() { return id; }
    public String getMasteryId() { return masteryId; }
    public int getCanonicalLevel() { return canonicalLevel; }
    public boolean isEnabled() { return enabled; }
    public int getRow() { return row; }
    public Slot getSlot() { return slot; }
    public boolean isChoice() { return slot == Slot.CHOICE_A || slot == Slot.CHOICE_B; }
    public boolean isCapstone() { return slot == Slot.CAPSTONE; }
    public boolean isTrack() { return slot == Slot.TRACK; }

    /**
     * Only choice slots have a key, such as "solslevelingsystem:str#2"; other slots return an
     * empty string.
     */
    public String rowKey() {
        return isChoice() ? masteryId + "#" + row : "";
    }

    public int resolvedLevel(int cap) {
        return MasteryRules.milestoneLevel(canonicalLevel, cap);
    }

    /**
     * Unlocked once masteryLevel reaches the resolved level; an equal value counts.
     */
    public boolean isUnlocked(int masteryLevel, int cap) {
        return masteryLevel >= resolvedLevel(cap);
    }
}

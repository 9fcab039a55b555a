/*
 * Callback for player-level, mastery-level and aptitude changes; every method has an empty
 * default, so an implementer overrides only the ones it needs.
 */
package com.pelnera.levelingsystem.api.change;

public interface LevelingChangeListener {

    default void onPlayerLevelChanged(PlayerLevelChange change) {
    }

    default void onMasteryLevelChanged(MasteryLevelChange change) {
    }

    default void onAptitudeChanged(AptitudeChange change) {
    }
}

// Stand-in for the title mod's class of this name (solstitlesystem), for the leveling mod's reflection; not the real one.
package com.pelnera.titlesystem.capability;

/** A player's title data: the id of the equipped title, or -1 when none is. */
public interface IPlayerTitleData {
    int getEquippedTitleId();

    void setEquippedTitleId(int id);
}

package com.pelnera.levelingsystem.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelnera.levelingsystem.api.event.MasteryLevelChangedEvent;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.neoforged.neoforge.common.NeoForge;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MasteryExperienceTest {
    private static final String STR = "solslevelingsystem:str";
    private static final String WEAPON = "solslevelingsystem:weapon";
    private static final String RANGE = "solslevelingsystem:range";

    /** J3: a sword hit on a zombie pays weapon mastery, a tenth a point of damage dealt. */
    @Test
    void aSwordHitPaysWeaponMastery(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Fencer");
        session.run("hold diamond_sword", "attack " + session.spawn("zombie"));
        assertEquals(70L, session.data().getMasteryExperienceTenths(WEAPON));
    }

    /** The held item picks the track: bare hands pay str; a bow swung in melee pays no track. */
    @Test
    void theHeldItemPicksTheMasteryTrack(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Fencer");
        session.run("hold air", "attack " + session.spawn("zombie") + " 2");
        session.run("hold bow", "attack " + session.spawn("zombie") + " 2");
        PlayerProgressData data = session.data();
        assertEquals(Map.of(STR, 20L, WEAPON, 0L, RANGE, 0L), Map.of(STR, data.getMasteryExperienceTenths(STR),
                WEAPON, data.getMasteryExperienceTenths(WEAPON), RANGE, data.getMasteryExperienceTenths(RANGE)));
    }

    /** The hit that kills is credited too: three sword hits (7, 7, 6 left) pay the zombie's 20 health. */
    @Test
    void theKillingBlowIsCredited(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Fencer");
        session.run("hold diamond_sword", "attack " + session.spawn("zombie") + " 3");
        assertEquals(200L, session.data().getMasteryExperienceTenths(WEAPON));
    }

    /** J3: bow shots that kill a wither (300 health) pay range mastery past level 2, and the event is posted. */
    @Test
    void bowShotsPayRangeMasteryAndALevelUpPostsTheEvent(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Archer");
        List<String> events = new ArrayList<>();
        NeoForge.EVENT_BUS.addListener(MasteryLevelChangedEvent.class, event -> events.add(
                event.getMasteryId() + " " + event.getOldLevel() + ">" + event.getNewLevel()));
        String wither = session.spawn("wither");
        assertEquals(List.of("No bow is held"), session.run("shoot " + wither));
        session.run("hold bow");
        // A full-strength arrow does 6 to 10, so 60 shots kill it; the shots after its death find no target.
        session.run(Collections.nCopies(60, "shoot " + wither).toArray(String[]::new));
        assertEquals(2, session.data().masteryLevel(RANGE, 30));
        assertEquals(List.of(RANGE + " 1>2"), events);
    }

    /** Command-spawned mobs and passive animals train nothing. */
    @Test
    void ineligibleTargetsPayNoMastery(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Fencer");
        session.run("hold diamond_sword", "attack " + session.spawn("zombie command") + " 5",
                "attack " + session.spawn("cow") + " 5");
        assertEquals(0L, session.data().getMasteryExperienceTenths(WEAPON));
    }

    /** Each zombie life costs one of the type's 20 mastery tokens; the 21st life pays nothing. */
    @Test
    void repeatedTargetsOfOneTypeStopPaying(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, "Fencer");
        session.run("hold diamond_sword");
        long paid = 0L;
        for (int life = 0; life < 20; life++) {
            paid = session.data().getMasteryExperienceTenths(WEAPON);
            session.run("attack " + session.spawn("zombie") + " 5");
        }
        long afterTwenty = session.data().getMasteryExperienceTenths(WEAPON);
        assertTrue(afterTwenty > paid);
        session.run("attack " + session.spawn("zombie") + " 5");
        assertEquals(afterTwenty, session.data().getMasteryExperienceTenths(WEAPON));
    }
}

/*
 * Checks that player progress is saved in the player file under the "neoforge:attachments" tag and
 * read back correctly. Tests that need a given save build the NBT by hand with progress and
 * attachmentSave, write it with writePlayerFile before the GameSession is created so the server
 * loads it on join, and read the result back with savedProgress after a relog has written the
 * file. Both paths rest on uuid() matching the id the server gives the offline player NAME.
 */
package com.pelnera.levelingsystem.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PersistenceTest {
    private static final String NAME = "Keeper";
    /**
     * Mastery id of the weapon track; its experience is kept in tenths.
     */
    private static final String WEAPON = "solslevelingsystem:weapon";
    private static final String ATTACHMENT = "solslevelingsystem:player_progress";

    /** J5: progress survives logging out and in, and death. */
    @Test
    void progressSurvivesRelogAndDeath(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, NAME);
        // A kill with a diamond sword pays both player XP and weapon mastery, so the checks below
        // have non-zero values to compare.
        session.run("hold diamond_sword", "attack " + session.spawn("zombie") + " 5");
        long experience = session.data().getPlayerExperience();
        long mastery = session.data().getMasteryExperienceTenths(WEAPON);
        assertTrue(experience > 0L && mastery > 0L);
        session.run("relog");
        assertEquals(experience, session.data().getPlayerExperience());
        // 1000 damage is fatal; the death message confirms the respawn before the values are
        // compared.
        assertTrue(session.run("hurt 1000").contains(NAME + " died and respawned"));
        assertEquals(experience, session.data().getPlayerExperience());
        assertEquals(mastery, session.data().getMasteryExperienceTenths(WEAPON));
    }

    /** A mastery at the default cap's top level 30 is still level 30 after the save is loaded. */
    @Test
    void aMasteryAtTheCapSurvivesTheSave(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, NAME);
        session.run("/sol leveling admin setmastery " + NAME + " str 30", "relog");
        assertEquals(30, session.data().masteryLevel("solslevelingsystem:str", 30));
    }

    /** The player file holds the progress as the attachment, at schema 9. */
    @Test
    void theSaveHoldsTheAttachmentAtSchemaNine(@TempDir Path run) throws Exception {
        GameSession session = new GameSession(run, NAME);
        // The relog writes the player file, so savedProgress reads what was just saved.
        session.run("hold diamond_sword", "attack " + session.spawn("zombie") + " 5", "relog");
        CompoundTag saved = savedProgress(run);
        assertEquals(9, saved.getInt("schema_version"));
        assertEquals(session.data().getPlayerExperience(), saved.getLong("player_experience"));
    }

    /**
     * A schema 8 save of 140 XP (level 3 and half of it on the previous curve, 25 × L^1.3) becomes
     * level 3 and half of it on the current one: 180 + 90 = 270; the old tag is kept as a backup.
     */
    @Test
    void anOlderSchemaIsMigrated(@TempDir Path run) throws Exception {
        // Written before the session starts, so the join loads this schema 8 tag.
        writePlayerFile(run, attachmentSave(progress(8, 140L)));
        GameSession session = new GameSession(run, NAME);
        assertEquals(270L, session.data().getPlayerExperience());
        session.run("relog");
        CompoundTag saved = savedProgress(run);
        assertEquals(9, saved.getInt("schema_version"));
        assertEquals(270L, saved.getLong("player_experience"));
        // The backup holds the old tag as a byte array; a non-empty array shows it was kept.
        assertTrue(saved.getByteArray("schema_migration_backup").length > 0);
    }

    /** A save from a newer schema is left unread: no awards land, and it is written back unchanged. */
    @Test
    void aNewerSchemaIsQuarantined(@TempDir Path run) throws Exception {
        // Schema 10 is above the current 9; the unknown key checks that fields this code does not
        // know also survive.
        CompoundTag future = progress(10, 500L);
        future.putString("future_field", "kept");
        writePlayerFile(run, attachmentSave(future));
        GameSession session = new GameSession(run, NAME);
        session.run("hold diamond_sword", "attack " + session.spawn("zombie") + " 5");
        assertTrue(session.data().isFutureSchemaQuarantined());
        // Neither the stored 500 nor the kill's award shows: a quarantined save reads as zero.
        assertEquals(0L, session.data().getPlayerExperience());
        session.run("relog");
        // Equality of the whole tag shows the save was written back as loaded, extra key included.
        assertEquals(future, savedProgress(run));
    }

    /** Progress stored by the older Forge capability is imported on load and saved as the attachment. */
    @Test
    void legacyForgeProgressIsImported(@TempDir Path run) throws Exception {
        // Legacy layout: the progress sits under "ForgeCaps" with the same key, instead of under
        // "neoforge:attachments".
        CompoundTag root = new CompoundTag();
        root.putUUID("UUID", uuid());
        CompoundTag caps = new CompoundTag();
        caps.put(ATTACHMENT, progress(9, 500L));
        root.put("ForgeCaps", caps);
        writePlayerFile(run, root);
        GameSession session = new GameSession(run, NAME);
        assertEquals(500L, session.data().getPlayerExperience());
        session.run("relog");
        // After the relog the value is read from the attachment tag, so the import was saved in
        // the new place.
        assertEquals(500L, savedProgress(run).getLong("player_experience"));
    }

    private static CompoundTag progress(int schema, long experience) {
        CompoundTag progress = new CompoundTag();
        progress.putInt("schema_version", schema);
        progress.putLong("player_experience", experience);
        return progress;
    }

    private static CompoundTag attachmentSave(CompoundTag progress) {
        CompoundTag root = new CompoundTag();
        root.putUUID("UUID", uuid());
        CompoundTag attachments = new CompoundTag();
        attachments.put(ATTACHMENT, progress);
        root.put("neoforge:attachments", attachments);
        return root;
    }

    /**
     * Offline-mode players get a name-based UUID from "OfflinePlayer:" plus the name, so files
     * written under it are the ones the server loads for NAME.
     */
    private static UUID uuid() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + NAME).getBytes(StandardCharsets.UTF_8));
    }

    private static Path playerFile(Path run) {
        return run.resolve("world").resolve("playerdata").resolve(uuid() + ".dat");
    }

    private static void writePlayerFile(Path run, CompoundTag root) throws Exception {
        Files.createDirectories(playerFile(run).getParent());
        // Player files are gzip-compressed NBT, the form readCompressed expects.
        NbtIo.writeCompressed(root, playerFile(run));
    }

    private static CompoundTag savedProgress(Path run) throws Exception {
        // A missing tag reads as an empty compound, so a lost attachment shows up as failed value
        // checks rather than an exception.
        return NbtIo.readCompressed(playerFile(run), NbtAccounter.unlimitedHeap())
                .getCompound("neoforge:attachments").getCompound(ATTACHMENT);
    }
}

/*
 * Applies vitality passives on the server side. Heal events are scaled and capped at missing
 * health, and surplus healing becomes timed absorption. Damage events can be cancelled, reduced,
 * or clamped so the player survives, while each end-of-tick re-arms the last-reserves trigger,
 * reconciles absorption and stretches breath. Every absorption grant is recorded in a per-player
 * ledger held in a concurrent map and mirrored to the player's persistent NBT, so consumed or
 * expired grants can be taken back exactly. reconcileAbsorption runs before the ledger is read or
 * extended, because it first charges absorption lost since the last observation to the grants.
 */
package com.pelnera.levelingsystem.forge1165.event;

import com.pelnera.levelingsystem.core.data.AptitudeAllocation;
import com.pelnera.levelingsystem.core.data.PlayerProgressData;
import com.pelnera.levelingsystem.core.passive.VitalityPassiveRules;
import com.pelnera.levelingsystem.forge1165.config.LevelingCommonConfig;
import com.pelnera.levelingsystem.forge1165.passive.LastResortSurgeTracker;
import com.pelnera.levelingsystem.forge1165.progression.LevelingService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.entity.player.ServerPlayerEntity;
import net.minecraft.nbt.CompoundNBT;
import net.minecraft.nbt.ListNBT;
import net.minecraft.potion.Effects;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.DamageSource;
import net.minecraft.util.SoundCategory;
import net.minecraft.util.SoundEvents;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public final class VitalityPassiveHandler {
    /**
     * saveLedger writes the grant list under this key and ledger() reads it back; the key is
     * removed whenever the ledger empties.
     */
    private static final String ABSORPTION_LEDGER_NBT = "solslevelingsystem_passive_absorption";
    /**
     * Past this many grants, addAbsorption merges or refuses the new one, and ledger() stops
     * loading entries at this count.
     */
    private static final int MAX_ABSORPTION_GRANTS = 32;

    /**
     * The ordinal is saved as a byte, so reordering the constants would reassign saved grants to
     * the other kind.
     */
    private enum GrantKind { VITAL_OVERFLOW, LAST_RESORT }

    /**
     * remaining shrinks as absorption is consumed. The grant is dropped at zero, or at expiry,
     * when its leftover is subtracted from the player.
     */
    private static final class TimedGrant {
        float remaining;
        long expiresAtMillis;
        final GrantKind kind;
        final int passiveLevel;
        TimedGrant(float remaining,long expiresAtMillis,GrantKind kind,int passiveLevel) { this.remaining=remaining; this.expiresAtMillis=expiresAtMillis; this.kind=kind; this.passiveLevel=passiveLevel; }
    }

    /**
     * lastObserved is the absorption value after the ledger's last change; a lower current value
     * means the difference was consumed since then.
     */
    private static final class AbsorptionLedger {
        final List<TimedGrant> grants=new ArrayList<>();
        float lastObserved;
        AbsorptionLedger(float lastObserved) { this.lastObserved=lastObserved; }
    }

    /**
     * lastAir detects a drop in air, accumulator carries fractional refunds between ticks, and
     * airEmptySinceMillis stays zero unless air has been empty since that moment.
     */
    private static final class BreathState {
        int lastAir=300;
        double accumulator;
        long airEmptySinceMillis;
    }

    /**
     * Keyed by player UUID; clear removes both entries.
     */
    private static final Map<UUID,BreathState> BREATH = new ConcurrentHashMap<>();
    private static final Map<UUID,AbsorptionLedger> ABSORPTION = new ConcurrentHashMap<>();

    private VitalityPassiveHandler() {}

    /**
     * Low priority means the amount read here already includes changes made by normal-priority
     * handlers.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void heal(LivingHealEvent event) {
        if (!(event.getEntityLiving() instanceof ServerPlayerEntity) || event.isCanceled() || event.getAmount() <= 0f) return;
        ServerPlayerEntity player=(ServerPlayerEntity)event.getEntityLiving();
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            int recup=activeLevel(player,data,"solslevelingsystem:vitality/recuperation");
            double amount=event.getAmount();
            if(recup>0) amount*=1D+VitalityPassiveRules.recuperationBonus(recup);
            // Clamped at zero so a player above the compared value gets a zero heal rather than a
            // negative one.
            double missing=Math.max(0D,player.func_110138_aP()-player.func_110143_aJ());
            // The Float.MAX_VALUE bound keeps the float cast from producing infinity for a huge
            // boosted amount.
            event.setAmount((float)Math.min(missing,Math.min(Float.MAX_VALUE,amount)));
            int lifestream=activeLevel(player,data,"solslevelingsystem:vitality/vital_overflow");
            // Only healing beyond missing health feeds the overflow; the comparison uses the
            // boosted amount, not the capped one.
            if(lifestream<=0||amount<=missing) return;
            // Reconciling first drops consumed and expired grants, so they no longer count against
            // the cap below.
            reconcileAbsorption(player);
            double excess=(amount-missing)*VitalityPassiveRules.overflowConversion(lifestream);
            double cap=player.func_110138_aP()*VitalityPassiveRules.overflowAbsorptionCap(lifestream);
            // Example with rule values conversion 0.5 and cap fraction 0.25: amount 9, missing 4,
            // so excess is 2.5; max 20 gives cap 5, and with 3 already tracked the grant is min(2,
            // 2.5) = 2.
            float grant=(float)Math.min(Math.max(0D,cap-trackedAmount(player,GrantKind.VITAL_OVERFLOW)),excess);
            if(grant>0f) addAbsorption(player,grant,System.currentTimeMillis()+VitalityPassiveRules.overflowDurationSeconds()*1000L,GrantKind.VITAL_OVERFLOW,lifestream);
        });
    }

    @SubscribeEvent(priority = EventPriority.LOW)
    public static void damage(LivingDamageEvent event) {
        if (!(event.getEntityLiving() instanceof ServerPlayerEntity) || event.isCanceled() || event.getAmount() <= 0f) return;
        ServerPlayerEntity player=(ServerPlayerEntity)event.getEntityLiving();
        LevelingService.INSTANCE.data(player).ifPresent(data -> {
            DamageSource source=event.getSource();
            int breath=activeLevel(player,data,"solslevelingsystem:vitality/enduring_breath");
            BreathState breathState=BREATH.get(player.func_110124_au());
            // Cancels the hit when the source is this constant, breath is at its maximum level,
            // and tickPlayer stamped empty air less than 2000 ms ago.
            if(source==DamageSource.field_76369_e&&breath>=VitalityPassiveRules.maxLevel("solslevelingsystem:vitality/enduring_breath")&&breathState!=null&&breathState.airEmptySinceMillis>0L&&System.currentTimeMillis()-breathState.airEmptySinceMillis<2000L) { event.setCanceled(true); return; }
            int adaptive=activeLevel(player,data,"solslevelingsystem:vitality/adaptive_physique");
            // The reductions multiply. For example, adaptive 0.2 and then surge 0.25 turn 10
            // damage into 8 and then 6.
            if(adaptive>0&&isEnvironmentalAilment(player,source)) event.setAmount((float)(event.getAmount()*(1D-VitalityPassiveRules.adaptiveReduction(adaptive))));
            long now=System.currentTimeMillis();
            // Zero when the tracker has no surge running for this player at now.
            int surgeLevel=LastResortSurgeTracker.INSTANCE.activeLevel(player.func_110124_au(),now);
            if(surgeLevel>0) {
                double surgeReduction=VitalityPassiveRules.lastResortDamageReduction(surgeLevel);
                if(surgeReduction>0D) event.setAmount((float)(event.getAmount()*(1D-surgeReduction)));
            }
            int resort=activeLevel(player,data,"solslevelingsystem:vitality/last_reserves");
            // Last reserves needs the passive active, an allowed source, the armed flag, and the
            // cooldown timestamp reached; any failure leaves the damage as already adjusted.
            if(resort<=0||!validLastReservesSource(source)||!data.isLastReservesArmed()||now<data.getLastReservesNextAvailableEpochMillis()) return;
            // max is floored at 1 so the ratios below never divide by zero.
            float max=Math.max(1f,player.func_110138_aP()); float before=player.func_110143_aJ(); float after=Math.max(0f,before-event.getAmount());
            // With threshold 0.3 and max 20, health 8 (0.4) taking 3 leaves 5 (0.25), which counts
            // as crossed. A hit that starts below the threshold only triggers if it is fatal.
            boolean fatal=event.getAmount()>=before; boolean crossed=before/max>=(float)VitalityPassiveRules.lastResortHealthThreshold()&&after/max<(float)VitalityPassiveRules.lastResortHealthThreshold();
            if(!fatal&&!crossed) return;
            // A fatal hit is clamped to leave one point: health 5 taking 12 becomes 4. At health 1
            // or below the damage becomes 0.
            if(fatal) event.setAmount(Math.max(0f,before-1f));
            triggerLastResort(player,data,resort);
        });
    }

    @SubscribeEvent
    public static void playerTick(TickEvent.PlayerTickEvent event) {
        // Only the END phase on server players is handled, so each player's state advances once
        // per tick.
        if (event.phase!=TickEvent.Phase.END||!(event.player instanceof ServerPlayerEntity)) return;
        ServerPlayerEntity player=(ServerPlayerEntity)event.player;
        LevelingService.INSTANCE.data(player).ifPresent(data -> tickPlayer(player,data));
    }

    private static void tickPlayer(ServerPlayerEntity player, PlayerProgressData data) {
        // Re-arms once the health ratio rises above 0.40. The revision, dirty mark and sync
        // persist the flag and push it to the client.
        if(player.func_110138_aP()>0f&&player.func_110143_aJ()/player.func_110138_aP()>0.40f&&!data.isLastReservesArmed()) {
            data.setLastReservesArmed(true); data.incrementRevision(); LevelingService.INSTANCE.markDirty(player); LevelingService.INSTANCE.forceSync(player);
        }
        reconcileAbsorption(player);
        // Overflow absorption is taken back as soon as the passive is no longer active.
        if(activeLevel(player,data,"solslevelingsystem:vitality/vital_overflow")<=0) removeGrants(player,GrantKind.VITAL_OVERFLOW);
        int configuredSurgeLevel=activeLevel(player,data,"solslevelingsystem:vitality/last_reserves");
        // tick is called every tick, even when the passive is inactive. A live surge above the
        // allowed level, for example after ranks are lost, is cleared together with its
        // absorption.
        int liveSurgeLevel=LastResortSurgeTracker.INSTANCE.tick(player,System.currentTimeMillis());
        if(configuredSurgeLevel<=0||liveSurgeLevel>configuredSurgeLevel) {
            removeGrants(player,GrantKind.LAST_RESORT);
            LastResortSurgeTracker.INSTANCE.clear(player);
        }
        int breathLevel=activeLevel(player,data,"solslevelingsystem:vitality/enduring_breath");
        BreathState state=BREATH.computeIfAbsent(player.func_110124_au(),ignored->new BreathState());
        int air=player.func_70086_ai();
        // Breath logic runs only when all four conditions hold. Otherwise the else branch resets
        // lastAir, the accumulator and the empty stamp.
        boolean immuneWater=player.func_208600_a(FluidTags.field_206959_a)&&!player.func_70644_a(Effects.field_76427_o)&&!player.func_184812_l_()&&!player.func_175149_v();
        if(immuneWater&&breathLevel>0) {
            if(air<state.lastAir&&air>0) {
                double bonus=VitalityPassiveRules.breathCapacityBonus(breathLevel);
                // With bonus 1.0, each air drop adds 0.5, so every second drop refunds one unit
                // and net air loss is halved.
                state.accumulator+=bonus/(1D+bonus);
                if(state.accumulator>=1D) {
                    int refund=(int)Math.floor(state.accumulator);
                    // The refund is capped at the upper value read here, and air is re-read so
                    // lastAir records the refunded value.
                    player.func_70050_g(Math.min(player.func_205010_bg(),air+refund));
                    state.accumulator-=refund; air=player.func_70086_ai();
                }
            }
            // Stamps only the first tick at zero air, so damage() measures its 2000 ms window from
            // when air ran out.
            if(air<=0) { if(state.airEmptySinceMillis==0L) state.airEmptySinceMillis=System.currentTimeMillis(); } else state.airEmptySinceMillis=0L;
            state.lastAir=air;
        } else { state.lastAir=air; state.accumulator=0D; state.airEmptySinceMillis=0L; }
    }

    /**
     * Disarms and sets the cooldown before granting absorption and starting the surge, so the
     * forceSync at the end sends the updated data.
     */
    private static void triggerLastResort(ServerPlayerEntity player, PlayerProgressData data, int level) {
        long now=System.currentTimeMillis(); float absorption=(float)VitalityPassiveRules.lastResortAbsorption(level); int duration=VitalityPassiveRules.lastResortDurationSeconds(level);
        data.setLastReservesArmed(false); data.setLastReservesNextAvailableEpochMillis(now+VitalityPassiveRules.lastResortCooldownSeconds(level)*1000L); data.incrementRevision(); LevelingService.INSTANCE.markDirty(player);
        player.field_70170_p.func_184133_a(null,player.func_233580_cy_(),SoundEvents.field_191263_gW, SoundCategory.PLAYERS,0.65f,1.15f);
        addAbsorption(player,absorption,now+duration*1000L,GrantKind.LAST_RESORT,level); LastResortSurgeTracker.INSTANCE.start(player,level,duration*1000L); LevelingService.INSTANCE.forceSync(player);
    }

    /**
     * Example: lastObserved 10, current 6, grants [3, 5]. The consumed 4 empties the first grant
     * and leaves 4 on the second; if the second has expired, current becomes 2.
     */
    private static void reconcileAbsorption(ServerPlayerEntity player) {
        AbsorptionLedger ledger=ledger(player); if(ledger==null) return; float current=player.func_110139_bj();
        if(current<ledger.lastObserved) { float consumed=ledger.lastObserved-current; for(TimedGrant grant:ledger.grants) { if(consumed<=0f) break; float use=Math.min(grant.remaining,consumed); grant.remaining-=use; consumed-=use; } }
        long now=System.currentTimeMillis(); Iterator<TimedGrant> iterator=ledger.grants.iterator();
        while(iterator.hasNext()) { TimedGrant grant=iterator.next(); if(grant.remaining<=0f) { iterator.remove(); continue; } if(now>=grant.expiresAtMillis) { current=Math.max(0f,current-grant.remaining); iterator.remove(); } }
        // The value is written back even when unchanged, so lastObserved always matches what the
        // player holds.
        player.func_110149_m(current); ledger.lastObserved=current;
        if(ledger.grants.isEmpty()) { ABSORPTION.remove(player.func_110124_au(),ledger); player.getPersistentData().func_82580_o(ABSORPTION_LEDGER_NBT); } else saveLedger(player,ledger);
    }

    /**
     * Reconciling first brings lastObserved up to date before the new amount is added on top.
     */
    private static void addAbsorption(ServerPlayerEntity player,float amount,long expires,GrantKind kind,int level) {
        reconcileAbsorption(player);
        AbsorptionLedger ledger=ABSORPTION.computeIfAbsent(player.func_110124_au(),ignored->new AbsorptionLedger(player.func_110139_bj()));
        player.func_110149_m(player.func_110139_bj()+amount);
        // When the ledger is full, merge into the newest grant of the same kind,
        // or take the added absorption back if there is none.
        if(ledger.grants.size()>=MAX_ABSORPTION_GRANTS) {
            TimedGrant same=null;
            // Searches from the newest grant. The merge keeps the earlier expiry, so the added
            // amount leaves together with the existing grant.
            for(int index=ledger.grants.size()-1;index>=0;index--) if(ledger.grants.get(index).kind==kind) { same=ledger.grants.get(index); break; }
            if(same==null) player.func_110149_m(Math.max(0f,player.func_110139_bj()-amount));
            else { same.remaining+=amount; same.expiresAtMillis=Math.min(same.expiresAtMillis,expires); }
        }
        else ledger.grants.add(new TimedGrant(amount,expires,kind,level));
        // lastObserved is set after the add or take-back, so the new absorption is never read as
        // consumed.
        ledger.lastObserved=player.func_110139_bj(); saveLedger(player,ledger);
    }

    /**
     * Sums the unconsumed remainder of one kind. This is stale unless reconcileAbsorption ran
     * first, as heal() does.
     */
    private static float trackedAmount(ServerPlayerEntity player,GrantKind kind){ AbsorptionLedger ledger=ledger(player); if(ledger==null) return 0f; float total=0f; for(TimedGrant grant:ledger.grants) if(grant.kind==kind) total+=grant.remaining; return total; }
    /**
     * Subtracts the summed remainder from the player, never below zero, then deletes the ledger
     * and NBT key if nothing is left.
     */
    private static void removeGrants(ServerPlayerEntity player,GrantKind kind){ AbsorptionLedger ledger=ledger(player); if(ledger==null) return; float total=0f; Iterator<TimedGrant> iterator=ledger.grants.iterator(); while(iterator.hasNext()){ TimedGrant grant=iterator.next(); if(grant.kind==kind){ total+=grant.remaining; iterator.remove(); } } if(total>0f){ player.func_110149_m(Math.max(0f,player.func_110139_bj()-total)); ledger.lastObserved=player.func_110139_bj(); } if(ledger.grants.isEmpty()){ ABSORPTION.remove(player.func_110124_au(),ledger); player.getPersistentData().func_82580_o(ABSORPTION_LEDGER_NBT); } else saveLedger(player,ledger); }

    /**
     * Returns the chosen level only when passives are enabled globally and for this id, the chosen
     * level is positive, the player level meets its requirement, and the effective hp rank reaches
     * the required rank; otherwise it returns 0.
     */
    private static int activeLevel(ServerPlayerEntity player,PlayerProgressData data,String id) {
        if(!LevelingCommonConfig.PASSIVES_ENABLED.get()||!data.isAptitudePassiveEnabled(id)) return 0;
        AptitudeAllocation effective=AptitudeAllocation.effective(data.getAllocation(),LevelingCommonConfig.aptitudeCap(),data.getEarnedEntitlement());
        int chosen=data.getAptitudePassiveLevel(id); if(chosen<=0) return 0;
        if(data.playerLevel(LevelingCommonConfig.playerCap())<LevelingCommonConfig.aptitudePassiveRequiredPlayerLevel(id,chosen)) return 0;
        return effective.rank("solslevelingsystem:hp")>=VitalityPassiveRules.requiredAptitudeRank(id,chosen)?chosen:0;
    }

    /**
     * Fixed sources match first. One source counts only when AilmentDamageContext reports a poison
     * tick, and the rest match by substring of the lower-cased name.
     */
    private static boolean isEnvironmentalAilment(ServerPlayerEntity player,DamageSource source) {
        String name=source.func_76355_l().toLowerCase(Locale.ROOT);
        if(source==DamageSource.field_76369_e||source==DamageSource.field_82727_n||source.func_76347_k()) return true;
        if(source==DamageSource.field_76376_m&&AilmentDamageContext.isPoisonTick(player)) return true;
        return name.contains("poison")||name.contains("wither")||name.contains("burn")||name.contains("fire")||name.contains("lava")||name.contains("freeze")||name.contains("frost")||name.contains("cold")||name.contains("bleed")||name.contains("hemorrhage");
    }
    /**
     * Rejects one fixed source, names containing outofworld or void, and the exact names kill and
     * generickill.
     */
    private static boolean validLastReservesSource(DamageSource source) { String id=source.func_76355_l().toLowerCase(Locale.ROOT); return source!=DamageSource.field_76380_i&&!id.contains("outofworld")&&!id.contains("void")&&!id.equals("kill")&&!id.equals("generickill"); }

    /**
     * Reconciling first means only the unconsumed remainder is subtracted. The NBT key is removed
     * even when no ledger was loaded.
     */
    public static void clear(ServerPlayerEntity player) {
        if(player==null) return; UUID id=player.func_110124_au(); LastResortSurgeTracker.INSTANCE.clear(player); BREATH.remove(id); reconcileAbsorption(player); AbsorptionLedger ledger=ABSORPTION.remove(id); if(ledger!=null){ float total=0f; for(TimedGrant grant:ledger.grants) total+=grant.remaining; player.func_110149_m(Math.max(0f,player.func_110139_bj()-total)); } player.getPersistentData().func_82580_o(ABSORPTION_LEDGER_NBT);
    }

    /**
     * A live map entry wins; otherwise the ledger is rebuilt from NBT, where 9 and 10 are the
     * standard list and compound tag types.
     */
    private static AbsorptionLedger ledger(ServerPlayerEntity player) {
        AbsorptionLedger live=ABSORPTION.get(player.func_110124_au()); if(live!=null) return live;
        CompoundNBT root=player.getPersistentData().func_74775_l(ABSORPTION_LEDGER_NBT); if(!root.func_150297_b("grants",9)) return null;
        AbsorptionLedger loaded=new AbsorptionLedger(Math.max(0f,root.func_74760_g("last_observed")));
        // Entries with no remaining amount or an out-of-range kind byte are skipped; negative
        // expiry and level values are clamped to zero.
        ListNBT list=root.func_150295_c("grants",10); for(int index=0;index<Math.min(MAX_ABSORPTION_GRANTS,list.size());index++){ CompoundNBT tag=list.func_150305_b(index); float remaining=Math.max(0f,tag.func_74760_g("remaining")); long expires=Math.max(0L,tag.func_74763_f("expires")); int kindIndex=tag.func_74771_c("kind"); if(remaining<=0f||kindIndex<0||kindIndex>=GrantKind.values().length) continue; loaded.grants.add(new TimedGrant(remaining,expires,GrantKind.values()[kindIndex],Math.max(0,tag.func_74762_e("level"))));}
        if(loaded.grants.isEmpty()){ player.getPersistentData().func_82580_o(ABSORPTION_LEDGER_NBT); return null; }
        // putIfAbsent returns any ledger stored in the meantime, so every caller shares one
        // instance.
        AbsorptionLedger raced=ABSORPTION.putIfAbsent(player.func_110124_au(),loaded); return raced==null?loaded:raced;
    }

    /**
     * Replaces the whole tag on each save, leaving out spent grants.
     */
    private static void saveLedger(ServerPlayerEntity player,AbsorptionLedger ledger){
        CompoundNBT root=new CompoundNBT(); root.func_74776_a("last_observed",Math.max(0f,ledger.lastObserved)); ListNBT grants=new ListNBT();
        for(TimedGrant grant:ledger.grants){ if(grant.remaining<=0f) continue; CompoundNBT entry=new CompoundNBT(); entry.func_74776_a("remaining",grant.remaining); entry.func_74772_a("expires",grant.expiresAtMillis); entry.func_74774_a("kind",(byte)grant.kind.ordinal()); entry.func_74768_a("level",grant.passiveLevel); grants.add(entry);} root.func_218657_a("grants",grants); player.getPersistentData().func_218657_a(ABSORPTION_LEDGER_NBT,root);
    }
}

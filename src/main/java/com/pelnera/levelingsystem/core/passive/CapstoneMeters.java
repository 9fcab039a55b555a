/*
 * Timing meters for capstone passives, each guarding its state with synchronized methods and
 * taking the current time in milliseconds from the caller. ComboMeter and EdgeMeter count hits and
 * report when a threshold fires, resetting after an idle gap. DeadeyeFocus builds up over steady
 * aiming ticks and releases one shot per cooldown. ExposeTracker counts hits per target UUID and
 * marks a target exposed with a damage bonus. UndyingWindow accumulates prevented damage over a
 * timed window, then reports absorption, a rally heal and a surge duration. Negative times are
 * clamped to zero, and a last-hit time of zero means no hit has been recorded yet.
 */
package com.pelnera.levelingsystem.core.passive;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

public final class CapstoneMeters {
   private CapstoneMeters() {
   }

   /**
    * Counts hits that arrive at most WINDOW_MILLIS apart. Hits at 1000, 2000, 3000, 4000 and 5000
    * return false with stacks 1 to 5. The hit at 6000 reaches MAX_COMBO, returns true and restarts
    * at 0. A gap over 2000 ms resets the count first, so that hit counts as 1.
    */
   public static final class ComboMeter {
      public static final int MAX_COMBO = 6;
      public static final long WINDOW_MILLIS = 2000L;
      private int stacks;
      private long lastHitMillis;

      public synchronized boolean recordHit(long now) {
         now = Math.max(0L, now);
         if (this.lastHitMillis > 0L && now - this.lastHitMillis > WINDOW_MILLIS) {
            this.stacks = 0;
         }

         this.lastHitMillis = now;
         this.stacks++;
         if (this.stacks >= MAX_COMBO) {
            this.stacks = 0;
            return true;
         } else {
            return false;
         }
      }

      /**
       * Reading also clears expired stacks, so a display drops to 0 once the window passes, even
       * with no new hit.
       */
      public synchronized int getStacks(long now) {
         now = Math.max(0L, now);
         if (this.stacks > 0 && this.lastHitMillis > 0L && now - this.lastHitMillis > WINDOW_MILLIS) {
            this.stacks = 0;
         }

         return this.stacks;
      }

      public synchronized void clear() {
         this.stacks = 0;
         this.lastHitMillis = 0L;
      }
   }

   /**
    * Unlike ComboMeter, reaching MAX_EDGE does not fire. Five charged hits fill the meter and
    * isReady turns true. The sixth charged hit within DECAY_MILLIS spends it, returning true and
    * dropping to 0. A gap over 4000 ms empties the meter before the hit is counted.
    */
   public static final class EdgeMeter {
      public static final int MAX_EDGE = 5;
      public static final long DECAY_MILLIS = 4000L;
      private int stacks;
      private long lastHitMillis;

      public synchronized boolean recordChargedHit(long now) {
         now = Math.max(0L, now);
         if (this.stacks > 0 && this.lastHitMillis > 0L && now - this.lastHitMillis > DECAY_MILLIS) {
            this.stacks = 0;
         }

         this.lastHitMillis = now;
         if (this.stacks >= MAX_EDGE) {
            this.stacks = 0;
            return true;
         } else {
            this.stacks = Math.min(MAX_EDGE, this.stacks + 1);
            return false;
         }
      }

      public synchronized int getStacks(long now) {
         now = Math.max(0L, now);
         if (this.stacks > 0 && this.lastHitMillis > 0L && now - this.lastHitMillis > DECAY_MILLIS) {
            this.stacks = 0;
         }

         return this.stacks;
      }

      public synchronized boolean isReady(long now) {
         return this.getStacks(now) >= MAX_EDGE;
      }

      public synchronized void clear() {
         this.stacks = 0;
         this.lastHitMillis = 0L;
      }
   }

   public static final class DeadeyeFocus {
      public static final int REQUIRED_TICKS = 30;
      public static final long COOLDOWN_MILLIS = 8000L;
      private int focusTicks;
      private long cooldownUntilMillis;

      /**
       * Focus grows by one per call while aiming fully, standing still and off cooldown, and any
       * other call drops it to 0. Only the call that reaches REQUIRED_TICKS returns true. Later
       * calls hold at 30 and return false until consumeIfReady spends the focus.
       */
      public synchronized boolean tick(boolean aimingFull, boolean still, long now) {
         now = Math.max(0L, now);
         if (aimingFull && still && now >= this.cooldownUntilMillis) {
            if (this.focusTicks >= REQUIRED_TICKS) {
               return false;
            } else {
               this.focusTicks++;
               return this.focusTicks == REQUIRED_TICKS;
            }
         } else {
            this.focusTicks = 0;
            return false;
         }
      }

      /**
       * Spending starts an 8000 ms cooldown. During it, tick keeps resetting focus to 0, so focus
       * only builds again after the cooldown ends.
       */
      public synchronized boolean consumeIfReady(long now) {
         now = Math.max(0L, now);
         if (this.focusTicks >= REQUIRED_TICKS && now >= this.cooldownUntilMillis) {
            this.focusTicks = 0;
            this.cooldownUntilMillis = now + COOLDOWN_MILLIS;
            return true;
         } else {
            return false;
         }
      }

      public synchronized int getFocusTicks() {
         return this.focusTicks;
      }

      public synchronized boolean isReady(long now) {
         return this.focusTicks >= REQUIRED_TICKS && Math.max(0L, now) >= this.cooldownUntilMillis;
      }

      public synchronized long cooldownRemainingMillis(long now) {
         return Math.max(0L, this.cooldownUntilMillis - Math.max(0L, now));
      }

      /**
       * Leaves the cooldown in place, so clearing never allows a new shot before the cooldown
       * ends.
       */
      public synchronized void clear() {
         this.focusTicks = 0;
      }
   }

   public static final class ExposeTracker {
      /**
       * When a new target arrives and the map is full, every entry is dropped at once rather than
       * evicting a single one.
       */
      private static final int MAX_TRACKED_TARGETS = 64;
      private final Map<UUID, CapstoneMeters.ExposeTracker.Entry> entries = new HashMap<>();

      public synchronized boolean recordHit(
         UUID targetId, long now, int hitsRequired, long hitWindowMillis, long exposeDurationMillis, long cooldownMillis, double damageBonus
      ) {
         if (targetId != null && hitsRequired > 0) {
            now = Math.max(0L, now);
            // Stale entries are pruned first so they do not count toward the size cap.
            this.cleanup(now);
            CapstoneMeters.ExposeTracker.Entry entry = this.entries.get(targetId);
            if (entry == null) {
               if (this.entries.size() >= MAX_TRACKED_TARGETS) {
                  this.entries.clear();
               }

               entry = new CapstoneMeters.ExposeTracker.Entry();
               this.entries.put(targetId, entry);
            }

            // While a target is exposed, hits don't count toward the next expose, but a larger
            // bonus passed in raises the active one.
            if (entry.exposedUntilMillis > now) {
               if (damageBonus > entry.damageBonus) {
                  entry.damageBonus = damageBonus;
               }

               return false;
            } else if (entry.cooldownUntilMillis > now) {
               return false;
            } else if (entry.lastHitMillis > 0L && now - entry.lastHitMillis < 250L) {
               // hits closer than 250 ms apart don't count
               return false;
            } else {
               // With hitsRequired 3 and a 1500 ms window, hits at 1000, 2000 and 3000 trigger the
               // expose at 3000. A gap over 1500 ms restarts the count at this hit.
               if (entry.lastHitMillis > 0L && now - entry.lastHitMillis > hitWindowMillis) {
                  entry.hits = 0;
               }

               entry.lastHitMillis = now;
               entry.hits++;
               if (entry.hits >= hitsRequired) {
                  entry.hits = 0;
                  entry.exposedUntilMillis = now + Math.max(0L, exposeDurationMillis);
                  // The cooldown starts when exposure ends, not when it begins, so the target
                  // can't be re-exposed until duration plus cooldown has passed.
                  entry.cooldownUntilMillis = entry.exposedUntilMillis + Math.max(0L, cooldownMillis);
                  entry.damageBonus = Math.max(0.0, damageBonus);
                  return true;
               } else {
                  return false;
               }
            }
         } else {
            return false;
         }
      }

      public synchronized double activeExposeBonus(UUID targetId, long now) {
         if (targetId == null) {
            return 0.0;
         } else {
            CapstoneMeters.ExposeTracker.Entry entry = this.entries.get(targetId);
            return entry != null && entry.exposedUntilMillis > Math.max(0L, now) ? entry.damageBonus : 0.0;
         }
      }

      public synchronized boolean isExposed(UUID targetId, long now) {
         return this.activeExposeBonus(targetId, now) > 0.0;
      }

      /**
       * Reports 0 while the target is exposed or after the hit window lapses, matching the reset
       * recordHit would apply on the next hit.
       */
      public synchronized int currentHits(UUID targetId, long now, long hitWindowMillis) {
         if (targetId == null) {
            return 0;
         } else {
            CapstoneMeters.ExposeTracker.Entry entry = this.entries.get(targetId);
            now = Math.max(0L, now);
            return entry != null && entry.exposedUntilMillis <= now && (entry.lastHitMillis <= 0L || now - entry.lastHitMillis <= hitWindowMillis)
               ? entry.hits
               : 0;
         }
      }

      public synchronized void remove(UUID targetId) {
         if (targetId != null) {
            this.entries.remove(targetId);
         }
      }

      public synchronized void cleanup(long now) {
         now = Math.max(0L, now);
         Iterator<Map.Entry<UUID, CapstoneMeters.ExposeTracker.Entry>> it = this.entries.entrySet().iterator();

         while (it.hasNext()) {
            CapstoneMeters.ExposeTracker.Entry e = it.next().getValue();
            // An entry is removed only when both timers have ended and its last hit is more than
            // 30 seconds old.
            if (e.cooldownUntilMillis <= now && e.exposedUntilMillis <= now && now - e.lastHitMillis > 30000L) {
               it.remove();
            }
         }
      }

      private static final class Entry {
         int hits;
         long lastHitMillis;
         long exposedUntilMillis;
         long cooldownUntilMillis;
         double damageBonus;
      }
   }

   public static final class UndyingWindow {
      private long undyingUntilMillis;
      private double preventedDamage;
      private double rallyFraction;
      private double pendingAbsorption;
      private int surgeDurationSeconds;
      private boolean active;

      public synchronized void start(long now, int undyingTicks, double rallyFraction, double pendingAbsorption, int surgeDurationSeconds) {
         now = Math.max(0L, now);
         // one game tick is 50 ms
         this.undyingUntilMillis = now + Math.max(0, undyingTicks) * 50L;
         this.preventedDamage = 0.0;
         this.rallyFraction = Math.max(0.0, rallyFraction);
         this.pendingAbsorption = Math.max(0.0, pendingAbsorption);
         this.surgeDurationSeconds = Math.max(0, surgeDurationSeconds);
         this.active = true;
      }

      public synchronized boolean isUndying(long now) {
         return this.active && Math.max(0L, now) < this.undyingUntilMillis;
      }

      public synchronized void recordPrevented(double amount) {
         // Only positive finite amounts count, and the total is capped at 10000, so NaN or huge
         // values cannot inflate the rally heal.
         if (this.active && Double.isFinite(amount) && !(amount <= 0.0)) {
            this.preventedDamage = Math.min(10000.0, this.preventedDamage + amount);
         }
      }

      /**
       * Completes at most once per start: clearing active makes later calls return null. For
       * example, 40 prevented damage with a rallyFraction of 0.25 gives a rally heal of 10.
       */
      public synchronized CapstoneMeters.UndyingWindow.Completion finishIfExpired(long now) {
         if (this.active && Math.max(0L, now) >= this.undyingUntilMillis) {
            this.active = false;
            double rallyHeal = this.preventedDamage * this.rallyFraction;
            CapstoneMeters.UndyingWindow.Completion result = new CapstoneMeters.UndyingWindow.Completion(
               this.pendingAbsorption, rallyHeal, this.surgeDurationSeconds
            );
            this.preventedDamage = 0.0;
            this.pendingAbsorption = 0.0;
            return result;
         } else {
            return null;
         }
      }

      /**
       * rallyFraction and surgeDurationSeconds are left as they are, and start() overwrites them
       * before the next use.
       */
      public synchronized void clear() {
         this.active = false;
         this.undyingUntilMillis = 0L;
         this.preventedDamage = 0.0;
         this.pendingAbsorption = 0.0;
      }

      public static final class Completion {
         public final double absorptionAmount;
         public final double rallyHealAmount;
         public final int surgeDurationSeconds;

         public Completion(double absorptionAmount, double rallyHealAmount, int surgeDurationSeconds) {
            this.absorptionAmount = absorptionAmount;
            this.rallyHealAmount = rallyHealAmount;
            this.surgeDurationSeconds = surgeDurationSeconds;
         }
      }
   }
}

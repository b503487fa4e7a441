/*
 * Unlocks once a fixed sequence of ints is entered in order, with each entry after the first
 * arriving within maxDelay ms of the one before. A wrong or late entry restarts the sequence, and
 * once unlocked, every later call returns false.
 */
package org.velvevex.wisdom.facilities.cheats;

import org.velvevex.wisdom.utils.Debug;

public class CheatLock {
   public CheatLock(int[] referenceAttempts, long maxDelay)
   {
      this.attempts = referenceAttempts;
      this.maxDelay = maxDelay;
      nextAttemptIndex = 0;
      locked = true;
      lastAttemptTime = 0;
   }

   /**
    * Returns true only on the call that completes the sequence. With an empty reference array it
    * never unlocks.
    */
   public boolean attempt(int attempt)
   {
      if (!locked || nextAttemptIndex >= attempts.length)
         return false;
      long now = System.currentTimeMillis();
      long delay = now - lastAttemptTime;
      lastAttemptTime = now;
      // Only the first entry skips the delay check, so the starting lastAttemptTime of 0 never
      // matters. A late entry resets the sequence without its value being checked.
      if (nextAttemptIndex > 0) {
         if (delay > maxDelay) {
            Debug.info("CHEATS", "delay too long");
            nextAttemptIndex = 0;
            return false;
         }
      }
      // A mismatching entry is not counted as a new first entry. For example, if 1 is expected and
      // 3 arrives, the sequence resets and 3 must be entered again.
      if (attempt != attempts[nextAttemptIndex])
      {
         Debug.info("CHEATS", "Expecting " + attempts[nextAttemptIndex] + " got " + attempt);
         nextAttemptIndex = 0;
         return false;
      }
      ++nextAttemptIndex;
      Debug.info("CHEATS", "Unlock attempt " + nextAttemptIndex);
      if (nextAttemptIndex >= attempts.length) {
         locked = false;
         nextAttemptIndex = 0;
      }
      return !locked;
   }

   private final int[] attempts;
   private final long maxDelay;
   private int nextAttemptIndex;
   private boolean locked;
   private long lastAttemptTime;
}

/*
 * Runs one scored round in which the player plays entries from a set of slots, earns points from a
 * timed payout and from matching colored tokens, and may spend color or item power-ups. load
 * either resumes the finished play or resets every counter for a new round. Each frame, tickState
 * advances the timers, the payout, the message stack and the end-of-round state machine, handleKey
 * starts plays and stops the slider minigame, and the draw methods render from the same fields.
 * The nested Sequence owns eleven token slots: selectSlot marks tokens in the last four and
 * collectResults claims them. Points collect in pending or delta and updateScore folds them into
 * score; progress comes from score or from pickSlot. setup must run before load, since load uses
 * the Sequence that setup creates.
 */
package unnamed;

public final class BattleController {
   public BattleController.Sequence sequence;
   /**
    * Index into menu.slots chosen by load; it also picks the dialog ids and, at 2, the fixed token
    * opening in Sequence.
    */
   public int stage;
   /**
    * Set by load to 0, 64 or 128. At 128 target is multiplied by 100 and progress follows score;
    * otherwise pickSlot raises progress for tokens whose color is in the stage mask.
    */
   public int goalType;
   public boolean resuming;
   /**
    * Round mode: 0 while a dialog bubble shows, 1 before the first play, 2 after a play, 3 during
    * the slider minigame, 4 while the power-up menu is open, 5 after that menu is closed or used.
    */
   public int playMode;
   /**
    * Mode to return to when a dialog ends; switchTo and the power-up menu store playMode here.
    */
   public int previousMode;
   public int playedCount;
   public int slotCount;
   /**
    * One flag per slot, set to 1 once that slot has been played; handleKey only starts a play on a
    * slot whose flag is 0.
    */
   public byte[] slotPlayed = new byte[12];
   /**
    * Payout clock in ms for the current play, capped at capacityLimit on the tick that crosses it;
    * lastElapsed is the clock at the last paid step and starts at -1.
    */
   public int elapsed;
   public int lastElapsed;
   public int period;
   public int unitValue;
   public int capacity;
   public int capacityLimit;
   /**
    * Band of each of the four parts of the selected entry, compared against token colors when
    * marking and claiming.
    */
   public int[] partColors = new int[4];
   /**
    * Cursor of the power-up menu, 0 to 8: entries 0 to 5 are bits of colorPowerUps and 6 to 8 map
    * to save.counters[4] to [6].
    */
   public int powerUpIndex;
   public byte colorPowerUps;
   public int progress;
   public int target;
   public int startX;
   public int startY;
   public int limitX;
   public int limitY;
   public int bonus;
   /**
    * String id of the scrolling ticker line, or 0 when none runs; actionArg is the number
    * formatted into it.
    */
   public int tickerText;
   public int actionArg;
   /**
    * Shared countdown in ms that moves toward zero from either sign each tick; draw turns it into
    * a ticker position (divided by 25), a message slide (divided by 12) or a prompt offset
    * (divided by 2), and reaching zero ends that animation.
    */
   public int offsetTimer;
   public int anchor;
   /**
    * Alternates between 1 and 16 through the XOR with 17; its current value is copied into
    * pauseTimer, which the minigame only tests for non-zero.
    */
   public int toggle;
   /**
    * Message ids used as a stack: draw shows the most recently queued one and tickState drops one
    * every two seconds; queued is the count.
    */
   public int[] queue = new int[40];
   public int queued;
   public int subTimer;
   /**
    * End-of-round state: 0 running, 2 goal just reached, 3 goal reached with slots left, 4 slots
    * used up short of the goal, 5 finished.
    */
   public int endState;
   public int powerUpCount;
   public int arrowX;
   public int menuArrowX;
   /**
    * True while a payout is running and for up to a second after it, which keeps the out-of-slots
    * ending from firing mid-payout.
    */
   public boolean payingOut;
   /**
    * Non-zero when pending holds points that updateScore must move into score on the next tick.
    */
   public int changed;
   public int delta;
   public int score;
   /**
    * lastValue follows score at once; prevValue copies lastValue only after holdTimer has counted
    * 250 ms, so it trails each change.
    */
   public int lastValue;
   public int prevValue;
   public int holdTimer;
   public int pending;
   public int total;
   /**
    * How often each bonus kind was awarded, indexed like bonusPoints.
    */
   public int[] counts = new int[10];
   public int[] bonusPoints = new int[10];
   public int pauseTimer;
   public boolean noPowerUps;
   public int lastSlot;
   /**
    * True when the last drawHud call placed the HUD at x 0; handleKey requires it before starting
    * a play.
    */
   public boolean hudInPlace;
   public int sum;
   public int matchCount;
   public int hitCount;
   /**
    * Token colors claimed by the last collectResults, matchCount of them; hitCount counts those
    * consumed by pickSlot.
    */
   public int[] picks = new int[4];
   public int musicRestartTimer;
   /**
    * Dialog ids per round: [0] shown at the start, [2] when the goal is reached, [1] when slots
    * run out first.
    */
   public int[] dialogIds = new int[3];
   public int[] weights = new int[6];
   public int aux;
   public int idleTimer;

   /**
    * Builds the token track and fills the bonus point table; must run before load.
    */
   public final void setup(Display2 canvas) {
      this.sequence = new BattleController.Sequence();
      this.weights[0] = 200;
      this.weights[1] = 300;
      this.weights[2] = 200;
      this.weights[3] = 300;
      this.weights[4] = 300;
      this.weights[5] = 200;
      // bonusPoints is indexed by bonus kind, and message 237 plus the kind announces it: 0 to 2
      // for two, three or four claims of one color, 3 for four different colors, 4 to 6 for two,
      // three or four claims in all, 7 to 9 for two, three or four maxed attributes.
      this.bonusPoints[0] = 100;
      this.bonusPoints[1] = 250;
      this.bonusPoints[2] = 1000;
      this.bonusPoints[3] = 500;
      this.bonusPoints[4] = 50;
      this.bonusPoints[5] = 100;
      this.bonusPoints[6] = 250;
      this.bonusPoints[7] = 50;
      this.bonusPoints[8] = 200;
      this.bonusPoints[9] = 500;
      this.resuming = false;
   }

   /**
    * Enters the round for slot phase, either resuming the finished play when resuming is set or
    * resetting every counter for a new round.
    */
   public final void load(BattleMenu menu, Display2 canvas, SaveState save, int phase) {
      this.sequence.enter(canvas);
      this.stage = phase;
      // Flag bit 1 forces a color goal and rewrites the slot's own flags, swapping bit 128 for bit
      // 64 so the choice persists; otherwise bit 128 alone decides between a score goal and goal
      // type 0.
      if((menu.slots[this.stage].flags & 1) == 1) {
         this.goalType = 64;
         menu.slots[this.stage].flags &= -129;
         menu.slots[this.stage].flags |= 64;
      } else {
         this.goalType = menu.slots[this.stage].flags & 128;
      }

      // Each stage has its own three dialog ids, with separate ones for color goals; stages 9 and
      // 10 use one set whatever the goal type.
      switch(this.stage) {
      case 2:
      case 3:
         this.dialogIds[0] = this.goalType != 64?535:596;
         this.dialogIds[2] = this.goalType != 64?537:598;
         this.dialogIds[1] = this.goalType != 64?542:599;
         break;
      case 4:
         this.dialogIds[0] = this.goalType != 64?544:600;
         this.dialogIds[2] = this.goalType != 64?547:602;
         this.dialogIds[1] = this.goalType != 64?550:603;
         break;
      case 5:
         this.dialogIds[0] = this.goalType != 64?552:604;
         this.dialogIds[2] = this.goalType != 64?554:606;
         this.dialogIds[1] = this.goalType != 64?556:607;
         break;
      case 6:
         this.dialogIds[0] = this.goalType != 64?558:608;
         this.dialogIds[2] = this.goalType != 64?560:610;
         this.dialogIds[1] = this.goalType != 64?562:611;
         break;
      case 7:
         this.dialogIds[0] = this.goalType != 64?564:612;
         this.dialogIds[2] = this.goalType != 64?572:614;
         this.dialogIds[1] = this.goalType != 64?574:615;
         break;
      case 8:
         this.dialogIds[0] = this.goalType != 64?577:616;
         this.dialogIds[2] = this.goalType != 64?579:617;
         this.dialogIds[1] = this.goalType != 64?581:618;
         break;
      case 9:
         this.dialogIds[0] = 583;
         this.dialogIds[2] = 584;
         this.dialogIds[1] = 587;
         break;
      case 10:
         this.dialogIds[0] = 589;
         this.dialogIds[2] = 593;
         this.dialogIds[1] = 595;
      }

      // Everything loaded here is freed again by unload.
      canvas.loadResource(this.dialogIds[0]);
      canvas.loadResource(this.dialogIds[2]);
      canvas.loadResource(this.dialogIds[1]);
      canvas.loadResource(184);
      canvas.loadResource(222);
      canvas.loadResource(75);
      canvas.loadResource(96);
      if(this.resuming) {
         // resuming: report the picks and rating of the finished round
         if(this.playMode == 2) {
            menu.writeMidi(true);
         }

         this.resuming = false;

         // Replays to menu.fonts the picks that pickSlot had consumed before the round was left.
         for(int i = 0; i < this.hitCount; ++i) {
            menu.fonts.push(this.picks[i]);
         }

         // Share of the goal reached, capped at 100, in thirds: progress 20 of target 30 gives 66
         // percent and cheer level 2, and a met goal gives 3.
         int percent = Display2.min(this.progress, this.target) * 100 / this.target;
         menu.fonts.startCheer(percent / 33);
         this.musicRestartTimer = 0;
         this.hudInPlace = false;
      } else {
         this.playMode = 1;
         this.playedCount = 0;
         this.slotCount = save.activeCount;

         for(int i = 0; i < 12; ++i) {
            this.slotPlayed[i] = 0;
         }

         for(int i = 0; i < 10; ++i) {
            this.counts[i] = 0;
         }

         // Color power-ups come from the save; advance with step 0 then moves the menu cursor to
         // the first usable entry from index 0.
         this.colorPowerUps = save.unlockedColors;
         this.powerUpCount = this.countPowerUps(save);
         this.powerUpIndex = 0;
         this.advance(canvas, save, 0);
         this.payingOut = false;
         this.changed = 0;
         this.total = 0;
         this.prevValue = 0;
         this.lastValue = 0;
         this.score = 0;
         this.pauseTimer = 0;
         this.toggle = 1;
         this.pending = 0;
         this.target = menu.slots[this.stage].goal;
         // A score goal is stored in hundreds, so a slot goal of 50 becomes a target of 5000
         // points.
         if(this.goalType == 128) {
            this.target *= 100;
         }

         this.progress = 0;
         this.sum = 0;
         // -1 matches no slot, so drawOverlay shows still bars until a slot is played.
         this.lastSlot = -1;
         this.endState = 0;
         this.arrowX = 0;
         this.aux = 0;
         this.matchCount = 0;
         this.hitCount = 0;
         this.queued = 0;
         this.subTimer = 0;
         this.offsetTimer = 0;
         this.tickerText = 0;
         this.idleTimer = 0;
         this.hudInPlace = false;
         this.musicRestartTimer = 0;
         menu.fonts.startCheer(0);
         // Fills the token supply from the stage's color and bonus counts.
         this.sequence.begin(canvas, this.stage, menu.slots[this.stage].colorCounts, menu.slots[this.stage].bonusCounts);
         // Shows the opening dialog; switchTo records mode 1 as previousMode, so the round
         // continues in mode 1 once the dialog closes.
         this.switchTo(menu, 0);
      }

   }

   /**
    * Releases what load loaded, and through Sequence.release what Sequence.enter loaded, and stops
    * the music.
    */
   public final void unload(BattleMenu menu, Display2 canvas) {
      canvas.setOption(130, 0);
      this.sequence.release(canvas);
      menu.stopMusic();
      canvas.resources.release();
      canvas.freeResource(222);
      canvas.freeResource(184);
      canvas.freeResource(this.dialogIds[1]);
      canvas.freeResource(this.dialogIds[2]);
      canvas.freeResource(this.dialogIds[0]);
      canvas.freeResource(75);
      canvas.freeResource(96);
   }

   /**
    * Advances one frame by dt ms; returns false only once the end state reaches 5 with its
    * animation done, so the caller can leave the round.
    */
   public final boolean tickState(BattleMenu menu, Display2 canvas, SaveState save, int dt) {
      // The side arrows slide to -10 while the power-up menu is open and back to 0 otherwise.
      int shakeTarget = this.playMode == 4?-10:0;
      if(this.arrowX != shakeTarget) {
         this.arrowX = menu.clampToward(this.arrowX, shakeTarget, 25);
      }

      // idleTimer is armed by draw while the slot prompt shows; when it runs out the ticker
      // starts.
      if(this.idleTimer > 0) {
         this.idleTimer = Display2.max(this.idleTimer - dt, 0);
         if(this.idleTimer == 0) {
            this.showText(canvas);
         }
      }

      if(this.offsetTimer != 0) {
         if(this.offsetTimer > 0) {
            this.offsetTimer = Display2.max(this.offsetTimer - dt, 0);
         } else {
            this.offsetTimer = Display2.min(this.offsetTimer + dt, 0);
         }

         // At zero the power-up menu restarts its name scroll from the right edge, while a running
         // ticker moves on to its next line.
         if(this.offsetTimer == 0) {
            if(this.playMode == 4) {
               this.offsetTimer = 25 * (canvas.width - this.anchor);
            } else if(this.tickerText != 0) {
               this.showText(canvas);
            }
         }
      }

      // One queued message is dropped per 2000 ms of accumulated time, and the slide-in restarts
      // for the one below it.
      if(this.queued > 0) {
         this.subTimer += dt;
         if(this.subTimer > 2000) {
            --this.queued;
            this.subTimer = 0;
            this.offsetTimer = 240;
         }
      }

      // This key combination completes the goal and marks every slot played, except on stage 2.
      if(canvas.isKeyPressed(menu.debugKeyMask & 0x4000) && this.stage != 2) {
         this.progress = this.target;
         this.sum += this.target;
         this.playedCount = this.slotCount;
         menu.fonts.startCheer(5);
      }

      // Slider minigame: both sliders advance 1 per ms until one hits its random limit.
      if(this.playMode == 3) {
         if(this.pauseTimer == 0) {
            this.startX = Display2.min(this.startX + dt, this.limitX);
            this.startY = Display2.min(this.startY + dt, this.limitY);
            // A slider hitting its limit ends the minigame with no bonus, scoring the play as it
            // stands and queuing message 230.
            if(this.startX == this.limitX || this.startY == this.limitY) {
               menu.stopMusic();
               canvas.playSound(canvas.randomRange(991, 992));
               this.pauseTimer = this.toggle;
               this.toggle ^= 17;
               this.collectResults(menu, canvas, save, menu.selectedSong);
               this.musicRestartTimer = 1000;
               this.queueMessage(canvas, 230);
            }
         } else if(menu.songClock > 250) {
            this.powerUpCount = this.countPowerUps(save);
            this.playMode = 2;
         }
      } else {
         if(this.playMode == 4) {
            // Menu keys: the two direction keys move the cursor and restart the name scroll from
            // the screen centre, 8194 leaves without using anything, 1040 uses the entry.
            if(canvas.isKeyPressed(520)) {
               this.advance(canvas, save, -1);
               this.anchor = -canvas.textWidth(canvas.strings[256 + this.powerUpIndex], 0);
               this.offsetTimer = 25 * (canvas.width / 2 - this.anchor);
            } else if(canvas.isKeyPressed(2052)) {
               this.advance(canvas, save, 1);
               this.anchor = -canvas.textWidth(canvas.strings[256 + this.powerUpIndex], 0);
               this.offsetTimer = 25 * (canvas.width / 2 - this.anchor);
            } else if(canvas.isKeyPressed(8194)) {
               this.playMode = 5;
               this.offsetTimer = 2 * menu.renderer.frameTime;
            } else if(canvas.isKeyPressed(1040)) {
               this.sequence.clearHigh();
               if(this.powerUpIndex < 6) {
                  // the first six entries are color bits of the mask
                  int bit = 1 << this.powerUpIndex;
                  this.colorPowerUps ^= bit;

                  int color;
                  for(color = 0; bit != 1; bit >>= 1) {
                     ++color;
                  }

                  this.queueMessage(canvas, color + 247);
                  // Mode 0 falls to the default case of assign, which recolors up to three other
                  // tokens to this color.
                  this.sequence.assign(canvas, color, 0);
                  menu.stopMusic();
                  canvas.playSound(color + 996);
                  if(this.previousMode == 2) {
                     this.musicRestartTimer = 1000;
                  }
               } else {
                  // Entries 6, 7 and 8 spend save.counters[4], [5] and [6]: 4 shuffles the track,
                  // 5 converts one other color to the stage target color, 6 turns on the wildcard
                  // and re-marks the selected slot so it applies at once.
                  int item = 4 + (this.powerUpIndex - 6);
                  save.counters[item]--;
                  this.queueMessage(canvas, item - 4 + 253);
                  if(item == 4) {
                     this.sequence.shuffle(canvas);
                  } else {
                     this.sequence.assign(canvas, menu.slots[this.stage].targetColor, item);
                     if(item == 6) {
                        this.selectSlot(menu, save, menu.selectedSlot, 0);
                     }
                  }

                  menu.stopMusic();
                  canvas.playSound(canvas.randomRange(988, 990));
                  if(this.previousMode == 2) {
                     this.musicRestartTimer = 1000;
                  }
               }

               // Blocks reopening the menu until countPowerUps runs again; advance with step 0
               // moves the cursor off an entry that may now be empty.
               this.noPowerUps = true;
               this.advance(canvas, save, 0);
               this.playMode = 5;
               this.offsetTimer = 2 * menu.renderer.frameTime;
            }
         } else if(this.playMode != 5 && this.playMode != 0 && this.playMode != 3 && !this.noPowerUps && menu.exitRequested && this.queued == 0 && canvas.isKeyPressed(129)) {
            this.previousMode = this.playMode;
            this.playMode = 4;
            this.anchor = -canvas.textWidth(canvas.strings[256 + this.powerUpIndex], 0);
            this.offsetTimer = 25 * (canvas.width / 2 - this.anchor);
            this.tickerText = 0;
            this.idleTimer = 0;
         }

         // End-state steps run only when no message is queued and no dialog shows, so each message
         // and dialog finishes before the next step.
         if(this.queued == 0 && this.playMode != 0) {
            if(this.endState == 0) {
               if(this.progress >= this.target) {
                  this.endState = 2;
                  this.switchTo(menu, 2);
               } else if(this.playedCount == this.slotCount && !this.payingOut) {
                  this.endState = 4;
                  this.queueMessage(canvas, 235);
               }
            } else if(this.endState == 2) {
               if(this.playedCount < this.slotCount) {
                  this.endState = 3;
                  this.queueMessage(canvas, 236);
               } else {
                  this.endState = 5;
                  this.queueMessage(canvas, 234);
               }
            } else if(this.endState == 3) {
               if(this.playedCount == this.slotCount) {
                  this.endState = 5;
                  this.queueMessage(canvas, 234);
               }
            } else if(this.endState == 4) {
               this.endState = 5;
               this.switchTo(menu, 1);
               menu.stopMusic();
            } else if(this.endState == 5 && this.offsetTimer == 0) {
               return false;
            }
         }
      }

      if(this.playMode == 2) {
         this.elapsed += dt;
         if(this.lastElapsed < this.capacityLimit && this.elapsed >= this.capacityLimit) {
            this.elapsed = this.capacityLimit;
         }

         if(this.elapsed <= this.capacityLimit && this.capacityLimit > 0) {
            // payout steps are densest around the middle of the filling time
            int step = Display2.abs(this.capacityLimit / 2 - this.elapsed) * 1000 / (this.capacityLimit / 2);
            if(this.elapsed - this.lastElapsed >= step || this.elapsed == this.capacityLimit) {
               int rate = this.unitValue * (1000 - step) / 1000;
               // Each product is truncated separately before subtracting, and the result is never
               // negative.
               this.delta = Display2.max(this.elapsed * rate / 1000 - this.lastElapsed * rate / 1000, 0);
               this.lastElapsed = this.elapsed;
               this.changed = 1;
            }

            this.payingOut = true;
            this.playMode = 2;
         } else if((this.elapsed - this.capacityLimit) / 1000 != (this.lastElapsed - this.capacityLimit) / 1000) {
            this.payingOut = false;
            this.lastElapsed = this.elapsed;
         }
      }

      // Folds this frame's points into score before the track is stepped.
      this.updateScore(canvas, dt);
      // When the track has just come to rest, the selected slot is re-marked against the new token
      // layout.
      if(menu.selectedSlot != -1 && this.sequence.tick(canvas, dt)) {
         this.selectSlot(menu, save, menu.selectedSlot, 0);
      }

      // Music stopped for a sound effect restarts once this delay runs out.
      if(this.musicRestartTimer > 0) {
         this.musicRestartTimer -= dt;
         if(this.musicRestartTimer <= 0) {
            menu.writeMidi(true);
            this.musicRestartTimer = 0;
         }
      }

      return true;
   }

   /**
    * Selects slot, looks up its entry and, only while the slot is unplayed, marks up to one row
    * token per part; clearHigh first drops older marks. delayFactor scales the prompt slide-in,
    * and 0 gives none.
    */
   public final void selectSlot(BattleMenu menu, SaveState save, int slot, int delayFactor) {
      menu.selectedSlot = slot;
      menu.selectedSong = save.activeSlots[menu.selectedSlot];
      this.offsetTimer = 2 * menu.renderer.frameTime * delayFactor;
      this.tickerText = 0;
      this.idleTimer = 0;
      this.sequence.clearHigh();

      for(int i = 0; i < 4; ++i) {
         this.partColors[i] = menu.bandIndexOf(save.entries[menu.selectedSong].groups[i]);
         if(this.slotPlayed[menu.selectedSlot] == 0) {
            this.sequence.markSlot(this.partColors[i], save.entries[menu.selectedSong].attributes[i]);
         }
      }

   }

   /**
    * Sets up the payout for entry: the per-second rate is score divided by the 30-step period, and
    * the duration is stat percent of 30 s in whole seconds, capped at 3 s. Stat 5 gives capacity 1
    * and 1000 ms; stat 3 gives 0, which skips the payout.
    */
   public final void configure(Display2 canvas, SaveState save, int entry) {
      this.elapsed = 0;
      this.lastElapsed = -1;
      this.period = 30;
      this.unitValue = save.entries[entry].score / this.period;
      this.capacity = save.entries[entry].stat * this.period / 100;
      this.capacityLimit = this.capacity * 1000;
      this.capacityLimit = Display2.min(this.capacityLimit, 3000);
   }

   /**
    * Scores the current play of entry: claims one marked row token per part, awards bonus kinds
    * for maxed attributes, the claim count, repeated colors and four different colors, and adds
    * the points to pending for updateScore.
    */
   public final void collectResults(BattleMenu menu, Display2 canvas, SaveState save, int entry) {
      int[] colorHits = new int[6];

      for(int i = 0; i < 6; ++i) {
         colorHits[i] = 0;
      }

      // playedCount has already been raised for this play, so this reports the slots remaining,
      // using 233 when exactly one is left.
      if(this.playedCount < this.slotCount) {
         this.queueMessage(canvas, this.playedCount == this.slotCount - 1?233:232);
      }

      int picked = 0;
      int maxed = 0;

      for(int i = 0; i < 4; ++i) {
         // Attribute values of 255 or more count as maxed.
         if(save.entries[entry].attributes[i] >= 255) {
            ++maxed;
         }

         int band = this.partColors[i];

         // Scans the row from slot 10 down and stops at the first token claim accepts for this
         // part's band, so each part claims at most one token.
         for(int slot = 10; slot >= 7; --slot) {
            int color;
            if((color = this.sequence.claim(slot, band)) != -1) {
               this.picks[picked++] = color;
               ++colorHits[color];
               break;
            }
         }
      }

      // maxed 2, 3 and 4 give kinds 7, 8 and 9; picked 2 to 4 give kinds 4 to 6 plus the flat
      // save.counters[2].
      if(maxed >= 2) {
         this.pending += this.awardBonus(canvas, 7 + maxed - 2);
      }

      if(picked >= 2) {
         this.pending += this.awardBonus(canvas, 4 + picked - 2);
         this.pending += save.counters[2];
      }

      int singles = 0;

      // Two, three or four claims of one color give kinds 0, 1 and 2: colors 1, 1, 1, 4 give kind
      // 1 for the triple and no four-color bonus, since only one color is single.
      for(int color = 0; color < 6; ++color) {
         if(colorHits[color] >= 2) {
            this.pending += this.awardBonus(canvas, colorHits[color] - 2);
         } else if(colorHits[color] == 1) {
            ++singles;
         }
      }

      // Four singles means all four claims had different colors.
      if(singles == 4) {
         this.pending += this.awardBonus(canvas, 3);
      }

      // A random draw under 10 out of 100 adds save.counters[1] as well.
      if(canvas.nextRandom(100) < 10) {
         this.pending += save.counters[1];
      }

      if(this.pending > 0) {
         this.total += this.pending;
         this.changed = 1;
      }

      this.matchCount = picked;
      this.hitCount = 0;
      if(this.matchCount == 0) {
         menu.songClock = 0;
      }

   }

   /**
    * Counts and announces one bonus of kind; the caller adds the returned points to pending.
    */
   public final int awardBonus(Display2 canvas, int kind) {
      ++this.counts[kind];
      this.queueMessage(canvas, kind + 237);
      return this.bonusPoints[kind];
   }

   /**
    * Moves flagged pending points and this frame's payout delta into score, then advances the
    * lagging display copies.
    */
   public final void updateScore(Display2 canvas, int dt) {
      if(this.changed != 0) {
         this.score += this.pending;
         this.pending = 0;
         this.changed = 0;
      }

      this.score += this.delta;
      this.delta = 0;
      // Progress only rises, so under a score goal it keeps the highest score seen.
      if(this.goalType == 128 && this.progress < this.score) {
         this.progress = this.score;
      }

      // A change shows in two steps: lastValue takes the new score, then prevValue follows 250 ms
      // later; changes during that hold wait until prevValue catches up.
      if(this.lastValue != this.prevValue) {
         if(this.holdTimer >= 250) {
            this.prevValue = this.lastValue;
         } else {
            this.holdTimer = Display2.min(this.holdTimer + dt, 250);
         }
      } else if(this.lastValue != this.score) {
         this.lastValue = this.score;
         this.holdTimer = 0;
      }

   }

   /**
    * Draws the message strip at y: the power-up name while the menu is open, else the top queued
    * message, else the minigame label, ticker or slot prompt with side arrows.
    */
   public final void draw(BattleMenu menu, Display2 canvas, SaveState save, int x, int y) {
      int textX;
      if(this.playMode == 4) {
         canvas.selectFont(132);
         // offsetTimer counts down at one pixel per 25 ms, so the text moves left from its start
         // until it ends at anchor, fully past the left edge.
         textX = this.anchor + this.offsetTimer / 25;
         canvas.drawText(256 + this.powerUpIndex, textX, y + 8, 16777215, 10);
      } else if(this.queued > 0) {
         canvas.selectFont(133);
         int text;
         // Ids 237 to 246 are bonus messages filled with the points of kind id minus 237; 228 is
         // filled with the minigame bonus and becomes 229 for a perfect 100; 232 and 233 get the
         // number of slots left; other ids are drawn as they are.
         if((text = this.queue[this.queued - 1]) >= 237 && text < 247) {
            canvas.painter.formatNumber(canvas.strings[974], canvas.strings[text], this.bonusPoints[text - 237]);
            text = 974;
         } else if(text != 232 && text != 233) {
            if(text == 228) {
               if(this.bonus == 100) {
                  text = 229;
               }

               canvas.painter.formatNumber(canvas.strings[974], canvas.strings[text], this.bonus);
               text = 974;
            }
         } else {
            canvas.painter.formatNumber(canvas.strings[974], canvas.strings[text], this.slotCount - this.playedCount);
            text = 974;
         }

         // The message starts 20 px low (240 divided by 12) and rises into place as offsetTimer
         // runs out.
         y += 8 + this.offsetTimer / 12;
         canvas.drawText(text, canvas.width / 2, y, 16777215, 18);
      } else if(y < canvas.height && menu.selectedSlot != -1) {
         if(this.playMode == 3) {
            canvas.selectFont(131);
            canvas.drawText(227, canvas.width / 2, y + 8, 16777215, 18);
         } else if(this.tickerText != 0) {
            canvas.selectFont(132);
            textX = this.anchor + this.offsetTimer / 25;
            canvas.painter.formatNumber(canvas.strings[974], canvas.strings[this.tickerText], this.actionArg);
            canvas.drawText(974, textX, y + 8, 16777215, 10);
         } else if(this.endState != 5) {
            // Arms the idle countdown that tickState uses to replace this prompt with the ticker
            // after 5 s.
            if(this.idleTimer == 0 && this.playMode != 0) {
               this.idleTimer = 5000;
            }

            canvas.selectFont(132);
            // Text 225 for an unplayed slot, 226 once it has been played.
            int text = this.slotPlayed[menu.selectedSlot] == 0?225:226;
            canvas.painter.formatString(canvas.strings[974], canvas.strings[text], save.getEntryName(menu.selectedSong));
            canvas.drawText(974, canvas.width / 2 + this.offsetTimer / 2, y + 8, 16777215, 18);
         }

         if(this.playedCount < this.slotCount && this.playMode != 0) {
            canvas.drawFrame(72, 2, 6, this.arrowX, y + 8, 10);
            canvas.drawFrame(72, 3, 6, canvas.width - this.arrowX, y + 8, 34);
         }
      }

   }

   /**
    * Draws progress over target and the token bonus icons; hudInPlace records whether the HUD was
    * drawn at x 0, which handleKey waits for.
    */
   public final void drawHud(Display2 canvas, int x, int y) {
      canvas.selectFont(132);
      canvas.painter.formatPair(canvas.strings[974], canvas.strings[224], this.progress, this.target);
      if(this.goalType == 128) {
         canvas.drawText(974, x + 64, 12, 16777215, 18);
      } else {
         canvas.drawText(974, x + 32, 12, 16777215, 18);
      }

      this.sequence.drawIcons(canvas, x, y);
      this.hudInPlace = x == 0;
   }

   public final void drawOverlay(BattleMenu menu, Display2 canvas, SaveState save, int x, int y) {
      int centerX;
      int centerY;
      int percentX;
      if(y < canvas.height && menu.selectedSlot != -1) {
         // beat is the ms per beat at the entry's tempo, and pulse falls from 10 to 1 across each
         // beat: at tempo 120 the beat is 500 ms, and 250 ms into it pulse is 5.
         int beat = 60000 / menu.tempos[save.entries[menu.selectedSong].level];
         int offsetY = 10;
         int pulse = 10 - menu.songClock % beat * 10 / beat;
         int barHeight = canvas.imageHeight(75) - 10;
         int barX = x + (canvas.imageWidth(123) / 2 - 16);
         // Until the selected slot is the one just played, and throughout the minigame, the bars
         // are drawn taller with a fixed pulse and no offset.
         if(menu.selectedSlot != this.lastSlot || this.playMode == 3) {
            barHeight += 10;
            pulse = 5;
            offsetY = 0;
         }

         for(int i = 0; i < 4; ++i) {
            // Each bar's height is its attribute percent of barHeight; the clip shows the bar from
            // its top edge down to the base, and played slots use frame 6 instead of the part's
            // color frame.
            int level = save.entries[menu.selectedSong].attributes[i] * barHeight / 100;
            int frameWidth = canvas.imageWidth(75 + i) / 7;
            int top = barHeight - (level + pulse);
            canvas.setClip(barX, y + 19 + offsetY + top, frameWidth, barHeight - top);
            canvas.drawFrame(75 + i, this.slotPlayed[menu.selectedSlot] == 0?this.partColors[i]:6, 7, barX, y + 18, 9);
            barX += frameWidth;
         }

         canvas.setClip(0, 0, 0, 0);
      }

      // Slider minigame: the upper marker moves right from centerX - 50 and the lower one left
      // from centerX + 50 by their percentages, so they line up when percentX + percentY is 100,
      // which is what handleKey scores.
      if(this.playMode == 3) {
         centerX = canvas.width / 2;
         centerY = canvas.height / 2 - 40;
         percentX = 100 * this.startX / this.limitX;
         int percentY = 100 * this.startY / this.limitY;
         canvas.drawImage(96, centerX, centerY, 18);
         canvas.setClip(centerX - 50, 0, percentX, 0);
         canvas.drawImage(97, centerX, centerY - 3, 18);
         canvas.setClip(centerX - 50, 0, 100 - percentY, 0);
         canvas.drawImage(97, centerX, centerY + 3, 18);
         canvas.setClip(0, 0, 0, 0);
         canvas.drawImage(98, centerX - 50 + percentX, centerY - 3, 18);
         canvas.drawImage(98, centerX + 50 - percentY, centerY + 3, 18);
      }

   }

   /**
    * Key 1 advances dialogs, starts a play on the selected slot or stops the slider minigame; key
    * 2 only plays a sound.
    */
   public final void handleKey(BattleMenu menu, Display2 canvas, SaveState save, int key) {
      if(key == 1) {
         if(this.playMode == 0) {
            // Once the bubble is finished, the mode saved by switchTo is restored.
            if(menu.tutorialPart == 0 && menu.advanceBubble()) {
               this.playMode = this.previousMode;
            }

            return;
         }

         if(this.playMode != 1 && this.playMode != 2) {
            if(this.playMode == 3) {
               if(this.pauseTimer != 0) {
                  return;
               }

               // distance between the two sliders decides the bonus
               int miss = Display2.abs(100 * this.startX / this.limitX - 50 - (50 - 100 * this.startY / this.limitY));
               this.bonus = 0;
               if(miss == 0) {
                  this.bonus = 100;
               } else if(miss < 5) {
                  this.bonus = 50;
               } else if(miss < 10) {
                  this.bonus = 25;
               }

               // The bonus goes into pending before collectResults, so both are folded into score
               // on the same tick.
               this.pending += this.bonus;
               this.changed = 1;
               this.collectResults(menu, canvas, save, menu.selectedSong);
               menu.stopMusic();
               canvas.playSound(canvas.randomRange(991, 992));
               this.pauseTimer = this.toggle;
               this.toggle ^= 17;
               this.musicRestartTimer = 1000;
               if(this.bonus <= 0) {
                  this.queueMessage(canvas, 230);
               } else {
                  this.queueMessage(canvas, 228);
               }

               return;
            }
         } else {
            // In the goal state, with progress under target or no slots left, key 1 moves to
            // screen 25 instead of playing.
            if(this.endState == 2 && (this.progress < this.target || this.playedCount == this.slotCount)) {
               menu.battlefield.changeScreen(25);
               return;
            }

            // A play needs an unplayed slot and the HUD in place.
            if(this.slotPlayed[menu.selectedSlot] == 0 && this.hudInPlace) {
               this.pauseTimer = 0;
               menu.selectedSong = save.activeSlots[menu.selectedSlot];
               save.copyGroupIds(menu.selectedSong, menu.songLoops);
               menu.tempoIndex = save.entries[menu.selectedSong].level;
               this.slotPlayed[menu.selectedSlot] = 1;
               ++this.playedCount;
               this.lastSlot = menu.selectedSlot;
               // configure runs before either branch so the payout in mode 2 uses this entry.
               this.configure(canvas, save, menu.selectedSong);
               // The first play of a round scores at once and starts music with songClock at
               // -1000; later plays go through the slider minigame with each limit drawn by
               // randomRange(2000, 3000).
               if(this.playMode == 1) {
                  this.collectResults(menu, canvas, save, menu.selectedSong);
                  this.pauseTimer = this.toggle;
                  this.toggle ^= 17;
                  this.powerUpCount = this.countPowerUps(save);
                  menu.writeMidi(true);
                  menu.songClock = -1000;
                  this.playMode = 2;
               } else {
                  this.startY = this.startX = 0;
                  this.limitX = canvas.randomRange(2000, 3000);
                  this.limitY = canvas.randomRange(2000, 3000);
                  this.playMode = 3;
                  this.tickerText = 0;
                  this.idleTimer = 0;
               }

               return;
            }
         }
      } else if(key == 2) {
         canvas.playSound(995);
      }

   }

   /**
    * Consumes claimed pick number pick: counts it in hitCount and, unless the goal is score-based,
    * raises progress when its color bit is in the stage colorMask; returns the color.
    */
   public final int pickSlot(BattleMenu menu, int pick) {
      ++this.hitCount;
      if(this.goalType != 128) {
         int bit = 1 << this.picks[pick];
         if((menu.slots[this.stage].colorMask & bit) == bit) {
            ++this.progress;
         }
      }

      return this.picks[pick];
   }

   /**
    * Totals the usable power-ups as set color bits plus save.counters[4] to [6], and sets
    * noPowerUps, which gates the menu.
    */
   public final int countPowerUps(SaveState save) {
      int count = 0;

      for(int i = 0; i < 9; ++i) {
         if(i < 6) {
            if((this.colorPowerUps & 1 << i) != 0) {
               ++count;
            }
         } else {
            count += save.counters[4 + (i - 6)];
         }
      }

      this.noPowerUps = count == 0;
      return count;
   }

   public final boolean clearWildcard() {
      return this.sequence.clearWildcard();
   }

   /**
    * Moves powerUpIndex by step, wrapping within 0 to 8, until it sits on an enabled color bit or
    * an item with a non-zero counter; step 0 first checks the current index, then searches
    * forward. With only colors 0 and 2 enabled and no items, index 0 with step 1 stops at 2. With
    * no colors and no active counter the index is left as it is.
    */
   public final void advance(Display2 canvas, SaveState save, int step) {
      // moves to the next enabled color or available item, wrapping around
      while(this.colorPowerUps != 0 || save.hasActiveCounter()) {
         this.powerUpIndex += step;
         if(step == 0) {
            step = 1;
         }

         if(this.powerUpIndex < 0) {
            this.powerUpIndex = 8;
         }

         if(this.powerUpIndex >= 9) {
            this.powerUpIndex = 0;
         }

         if(this.powerUpIndex < 6) {
            int bit = 1 << this.powerUpIndex;
            if((this.colorPowerUps & bit) != 0) {
               return;
            }

            continue;
         }

         int item = 4 + (this.powerUpIndex - 6);
         if(save.counters[item] != 0) {
            break;
         }
      }
   }

   /**
    * Shows dialog track and pauses the round in mode 0, remembering the current mode for handleKey
    * to restore.
    */
   public final void switchTo(BattleMenu menu, int track) {
      menu.startBubble(this.dialogIds[track], -1);
      this.previousMode = this.playMode;
      this.playMode = 0;
      this.tickerText = 0;
      this.idleTimer = 0;
   }

   /**
    * Pushes text on the message stack and restarts its slide-in.
    */
   public final void queueMessage(Display2 canvas, int text) {
      this.queue[this.queued++] = text;
      this.offsetTimer = 240;
   }

   /**
    * Picks the next ticker line in the cycle score (231), goal (184 and up), slots left (232 or
    * 233), formats it and starts it scrolling in from the right edge.
    */
   public final void showText(Display2 canvas) {
      int text = this.tickerText;
      if(text == 0) {
         text = 231;
      } else if(text == 231) {
         text = 184;
      } else if(text >= 184 && text <= 191) {
         text = 232;
      } else if(text == 232 || text == 233) {
         text = 231;
      }

      // Lines that do not apply are skipped: the score line before the first play, the goal line
      // once the end state has moved on, and the slots line when none are left.
      if(text == 231 && this.playMode == 1) {
         text = 184;
      }

      if(text == 184 && this.endState != 0) {
         text = 232;
      }

      if(text == 232 && this.playedCount == this.slotCount) {
         text = 231;
      }

      this.actionArg = 0;
      this.tickerText = text;
      if(this.tickerText == 231) {
         this.actionArg = this.score;
      } else if(this.tickerText == 184) {
         // Goal line id: 185 for a score goal, 184 + stage - 1 for a color goal (stage 4 gives
         // 187), and 184 for goal type 0.
         if(this.goalType == 128) {
            ++this.tickerText;
         } else if(this.goalType == 64) {
            this.tickerText += this.stage - 2 + 1;
         }

         this.actionArg = this.target;
      } else if(this.tickerText == 232) {
         if(this.playedCount == this.slotCount - 1) {
            this.tickerText = 233;
         }

         this.actionArg = this.slotCount - this.playedCount;
      }

      canvas.painter.formatNumber(canvas.strings[974], canvas.strings[this.tickerText], this.actionArg);
      // Starting offsetTimer at 25 times (width - anchor) places the text at the right edge: width
      // 176 and text width 60 give 5900 ms to scroll out to -60.
      this.anchor = -canvas.textWidth(canvas.strings[974], 0);
      this.offsetTimer = 25 * (canvas.width - this.anchor);
   }

   /**
    * Track of eleven token slots: slots 0 to 6 form a column and 7 to 10 a row. Tokens enter at
    * slot 0, shift forward once the previous token has reached its place, and in the row are
    * marked, claimed, raised and cleared.
    */
   public static final class Sequence {
      /**
       * slotA holds each slot's resting position, slotB each token's current drawn position, and
       * slotC a raise offset whose y grows once the token is claimed.
       */
      public Offset[] slotA;
      /**
       * Track time in ms; -1 until the first begin, which tells enter to create the anchors.
       */
      public int clock;
      public Offset[] slotB;
      /**
       * Bonus tokens left of kind 0 and kind 1; weightSum is their total.
       */
      public int[] pairWeights;
      public boolean dirtyFlag;
      /**
       * Token color per slot, -1 for empty; slotBonus holds the bonus kind or -1.
       */
      public int[] slotColor;
      public Offset[] slotC;
      public int cursorPos;
      public boolean wildcard;
      /**
       * Slots changed on this tick (countA) and on the previous tick (countB); a drop to zero
       * signals that the track has come to rest.
       */
      public int countA;
      public int sizeHint;
      public int countB;
      public int weightSum;
      /**
       * Tokens of each of the six colors still to be dealt.
       */
      public int[] usageCount;
      /**
       * pendingCount counts tokens to deal before the next bonus, rate is tokens per bonus, and
       * remain is the tokens left in the current window after its bonus.
       */
      public int pendingCount;
      public int remain;
      public int rate;
      public int actual;
      /**
       * Row marking: 0 none, 1 marked for the selected entry, 2 claimed and playing the five-frame
       * mark animation; slotAlt holds when that began and slotMark its frame.
       */
      public int[] slotMarkState;
      public int[] slotAlt;
      public int[] slotMark;
      public int counter;
      public int[] slotBonus;
      /**
       * Staged colors (slotPrev) and bonuses (slotNext) that tick copies into the track one slot
       * per tick while dirtyFlag is set.
       */
      public int[] slotPrev;
      public int[] slotNext;

      public Sequence() {
         this.clock = -1;
         this.usageCount = new int[6];
         this.pairWeights = new int[2];
         this.slotColor = new int[11];
         this.slotBonus = new int[11];
         this.slotA = new Offset[11];
         this.slotB = new Offset[11];
         this.slotC = new Offset[11];
         this.slotMarkState = new int[11];
         this.slotAlt = new int[11];
         this.slotMark = new int[11];
         this.slotPrev = new int[11];
         this.slotNext = new int[11];
      }

      public final void enter(Display2 canvas) {
         if(this.clock == -1) {
            for(int i = 0; i < 11; ++i) {
               this.slotA[i] = canvas.painter.createAnchor();
               this.slotB[i] = canvas.painter.createAnchor();
               this.slotC[i] = canvas.painter.createAnchor();
            }
         }

         canvas.loadResource(80);
         canvas.loadResource(99);
         canvas.loadResource(100);
      }

      /**
       * Loads a new supply and resets every slot. With 30 tokens and 3 bonuses rate is 10; a first
       * draw of 4 puts the bonus on the fifth token and leaves remain 5, and each later gap is
       * remain plus a new draw, so one bonus falls in every run of 10 tokens.
       */
      public final void begin(Display2 canvas, int stage, byte[] colors, byte[] bonuses) {
         int next = 0;
         this.actual = stage;
         this.counter = 0;

         for(int i = 0; i < 6; ++i) {
            this.usageCount[i] = colors[i];
         }

         this.pairWeights[0] = bonuses[0];
         this.pairWeights[1] = bonuses[1];
         this.weightSum = this.pairWeights[0] + this.pairWeights[1];
         if(this.weightSum > 0) {
            this.rate = this.countUsed() / this.weightSum;
            this.pendingCount = canvas.nextRandom(this.rate);
            this.remain = this.rate - this.pendingCount - 1;
         }

         int iconWidth = canvas.imageWidth(80);
         int rowHeight = canvas.imageHeight(86);
         // seven slots stacked in a column, then four side by side in a row
         int[] positions = new int[]{3, 179, 3, 179 - (rowHeight + 3) * 1, 3, 179 - (rowHeight + 3) * 2, 3, 179 - (rowHeight + 3) * 3, 3, 179 - (rowHeight + 3) * 4, 3, 179 - (rowHeight + 3) * 5, 3, 179 - (rowHeight + 3) * 6, 39, 81, 39 + (iconWidth + 2) * 1, 81, 39 + (iconWidth + 2) * 2, 81, 39 + (iconWidth + 2) * 3, 81};
         this.clock = 0;
         this.cursorPos = 0;
         this.dirtyFlag = false;
         this.wildcard = false;
         this.sizeHint = canvas.imageHeight(80);

         for(int i = 0; i < 11; ++i) {
            this.slotColor[i] = -1;
            this.slotBonus[i] = -1;
            this.slotA[i].x = positions[next++];
            this.slotA[i].y = canvas.height - positions[next++];
            this.slotC[i].y = 0;
            this.slotC[i].x = 0;
            this.slotMarkState[i] = 0;
         }

      }

      /**
       * Deals the next token into slot; with no tokens left the slot stays empty.
       */
      public final void advanceSlot(Display2 canvas, int slot) {
         this.slotColor[slot] = -1;
         this.slotBonus[slot] = -1;
         if(!this.isEmpty()) {
            if(this.actual == 2 && this.counter < 8) {
               // fixed opening sequence for stage 2
               int color = this.counter < 4?0:((this.counter & 1) == 1?0:1);
               --this.usageCount[color];
               this.slotColor[slot] = color;
               ++this.counter;
            } else {
               int color;
               // Redraws until the color still has tokens, so each dealt color is drawn from the
               // colors not yet used up.
               do {
                  color = canvas.nextRandom(6);
               } while(this.usageCount[color] == 0);

               --this.usageCount[color];
               this.slotColor[slot] = color;
               // pendingCount is tested and then decremented; at zero this token gets a bonus kind
               // chosen in proportion to the kind counts left.
               if(this.weightSum > 0 && this.pendingCount-- == 0) {
                  int kind = canvas.nextRandom(this.weightSum) < this.pairWeights[0]?0:1;
                  this.slotBonus[slot] = kind;
                  --this.pairWeights[kind];
                  --this.weightSum;
                  this.pendingCount = canvas.nextRandom(this.rate) + this.remain;
                  this.remain = this.rate - (this.pendingCount - this.remain) - 1;
               }
            }

         }
      }

      public final int countUsed() {
         int total = 0;

         for(int i = 0; i < 6; ++i) {
            total += this.usageCount[i];
         }

         return total;
      }

      public final boolean isEmpty() {
         return this.countUsed() == 0;
      }

      public final boolean clearWildcard() {
         this.wildcard = false;
         return true;
      }

      /**
       * Steps the track by dt ms and returns true on the tick on which everything stops moving.
       */
      public final boolean tick(Display2 canvas, int dt) {
         int previous = this.clock;
         this.clock += dt;
         // Tokens move one pixel per 4 ms, and the row cursor frame changes every 62 ms.
         int step = this.clock / 4 - previous / 4;
         this.cursorPos = this.clock / 62 % 4;
         this.countB = this.countA;
         this.countA = 0;
         // Staged changes from assign or shuffle are applied one slot per tick with no movement in
         // between; when none differ, countB is set to 11 so this tick can report rest.
         if(this.dirtyFlag) {
            // apply one pending slot change per tick
            for(int i = 0; i < 11; ++i) {
               if(this.slotColor[i] != this.slotPrev[i] || this.slotBonus[i] != this.slotNext[i]) {
                  this.slotColor[i] = this.slotPrev[i];
                  this.slotBonus[i] = this.slotNext[i];
                  return false;
               }
            }

            this.dirtyFlag = false;
            this.countB = 11;
         }

         // Walks from the last slot back, so a token moved forward this tick is not moved again in
         // the same pass.
         for(int slot = 10; slot >= 0; --slot) {
            if(this.slotColor[slot] == -1) {
               int prev;
               // An empty slot 0 deals a new token that slides in from x -12.
               if((prev = slot - 1) == -1) {
                  this.advanceSlot(canvas, slot);
                  this.slotB[slot].x = -12;
                  this.slotB[slot].y = this.slotA[0].y;
                  if(this.slotColor[slot] >= 0) {
                     ++this.countA;
                  }
               } else if(this.slotColor[prev] >= 0 && this.slotB[prev].x == this.slotA[prev].x && this.slotB[prev].y == this.slotA[prev].y) {
                  this.slotColor[slot] = this.slotColor[prev];
                  this.slotBonus[slot] = this.slotBonus[prev];
                  this.slotB[slot].x = this.slotB[prev].x;
                  this.slotB[slot].y = this.slotB[prev].y;
                  this.slotColor[prev] = -1;
                  this.slotBonus[prev] = -1;
                  ++this.countA;
               }
            } else {
               // Positions only increase, so tokens move right and down.
               if(this.slotB[slot].x < this.slotA[slot].x) {
                  this.slotB[slot].x = Display2.min(this.slotB[slot].x + step, this.slotA[slot].x);
                  ++this.countA;
               }

               if(this.slotB[slot].y < this.slotA[slot].y) {
                  this.slotB[slot].y = Display2.min(this.slotB[slot].y + step, this.slotA[slot].y);
                  ++this.countA;
               }

               // A claimed token rises at half speed to sizeHint, then plays its mark animation
               // and after frame 5 leaves the slot empty for the chain to refill.
               if(this.slotC[slot].y != 0) {
                  if(this.slotC[slot].y < this.sizeHint) {
                     this.slotC[slot].y = Display2.min(this.slotC[slot].y + step / 2, this.sizeHint);
                  } else if(this.slotMarkState[slot] == 1) {
                     this.slotMarkState[slot] = 2;
                     this.slotMark[slot] = 0;
                     this.slotAlt[slot] = this.clock;
                  } else {
                     this.slotMark[slot] = (this.clock - this.slotAlt[slot]) / 62;
                     if(this.slotMark[slot] >= 5) {
                        this.slotColor[slot] = -1;
                        this.slotBonus[slot] = -1;
                        this.slotC[slot].y = 0;
                        this.slotC[slot].x = 0;
                        this.slotMarkState[slot] = 0;
                     }
                  }
               }
            }
         }

         if(this.countB > 0 && this.countA == 0) {
            return true;
         } else {
            return false;
         }
      }

      /**
       * Draws the two track backgrounds and each token not yet in its mark animation: column image
       * 86 + color, row image 80 + color, shifted by the raise offset.
       */
      public final void drawSlots(Display2 canvas, int x, int y) {
         canvas.fillRect(x + this.slotA[0].x, y + this.slotA[0].y, 12, 109, 2171970, 2171970);
         canvas.fillRect(x + this.slotA[7].x, y + this.slotA[7].y, 90, 21, 2171970, 2171970);

         for(int slot = 0; slot < 11; ++slot) {
            if(this.slotColor[slot] >= 0) {
               int slotX = x + this.slotB[slot].x + this.slotC[slot].x;
               int slotY = this.slotB[slot].y - this.slotC[slot].y;
               if(this.slotMarkState[slot] < 2) {
                  if(slot < 7) {
                     canvas.drawImage(this.slotColor[slot] + 86, slotX, slotY, 9);
                  } else {
                     canvas.drawImage(this.slotColor[slot] + 80, slotX, slotY, 9);
                  }
               }
            }
         }

      }

      /**
       * Draws bonus icons on unraised tokens and, for marked row tokens, the cycling cursor and
       * the mark animation frame.
       */
      public final void drawIcons(Display2 canvas, int x, int y) {
         int iconWidth = canvas.imageWidth(86);

         for(int slot = 0; slot < 11; ++slot) {
            if(this.slotColor[slot] >= 0) {
               int slotX = x + this.slotB[slot].x + this.slotC[slot].x;
               int slotY = this.slotB[slot].y - this.slotC[slot].y;
               if(this.slotBonus[slot] != -1 && this.slotC[slot].y == 0) {
                  if(slot < 7) {
                     canvas.drawImage(94 + this.slotBonus[slot], slotX + iconWidth + 5, slotY, 9);
                  } else {
                     canvas.drawImage(92 + this.slotBonus[slot], slotX, slotY - 3, 12);
                  }
               }

               if(slot >= 7 && this.slotMarkState[slot] > 0) {
                  canvas.drawFrame(99, this.cursorPos, 4, slotX, slotY, 9);
                  if(this.slotMarkState[slot] == 2) {
                     canvas.drawFrame(100, this.slotMark[slot], 5, slotX + 10, slotY + 5, 18);
                  }
               }
            }
         }

      }

      public final void clearHigh() {
         for(int slot = 7; slot < 11; ++slot) {
            this.slotMarkState[slot] = 0;
         }

      }

      /**
       * Marks one row token for a part of color and level: kind-1 bonus tokens first, needing
       * level 85, then kind-0 bonus tokens, needing 45, then plain tokens, each pass scanning from
       * slot 10 down. With the wildcard on, the first unmarked row slot is marked whatever it
       * holds. Level 50 skips kind 1 but can mark a kind-0 token.
       */
      public final void markSlot(int color, int level) {
         for(int kind = 1; kind >= -1; --kind) {
            for(int slot = 10; slot >= 7; --slot) {
               if(this.wildcard) {
                  if(this.slotMarkState[slot] == 0) {
                     this.slotMarkState[slot] = 1;
                     return;
                  }
               } else if(this.slotColor[slot] == color && this.slotMarkState[slot] == 0 && this.slotBonus[slot] == kind && (kind == -1 || level >= (kind == 0?45:85))) {
                  this.slotMarkState[slot] = 1;
                  return;
               }
            }
         }

      }

      /**
       * Starts raising a marked, unraised row token of color, or of any color with the wildcard,
       * and returns its color; otherwise -1.
       */
      public final int claim(int slot, int color) {
         if((this.slotColor[slot] == color || this.wildcard) && this.slotC[slot].y == 0 && this.slotMarkState[slot] == 1) {
            this.slotC[slot].x = 0;
            this.slotC[slot].y = 1;
            return this.slotColor[slot];
         } else {
            return -1;
         }
      }

      /**
       * Stages a recolor for tick to apply: mode 5 turns every token of one randomly chosen other
       * color into color, mode 6 only enables the wildcard, any other mode recolors up to three
       * random tokens of other colors.
       */
      public final void assign(Display2 canvas, int color, int mode) {
         int others = 0;
         int slot;
         int replaced;
         switch(mode) {
         case 5:
            for(slot = 0; slot < 11; ++slot) {
               this.slotPrev[slot] = this.slotColor[slot];
               this.slotNext[slot] = this.slotBonus[slot];
               if(this.slotPrev[slot] != color && this.slotPrev[slot] != -1) {
                  ++others;
               }
            }

            // turn every slot of one random other color into the given color
            if(others > 0) {
               // Picking a random slot chooses each other color in proportion to how many tokens
               // it has.
               do {
                  slot = canvas.nextRandom(11);
               } while((replaced = this.slotPrev[slot]) == color || replaced == -1);

               for(int i = 0; i < 11; ++i) {
                  if(this.slotPrev[i] == replaced) {
                     this.slotPrev[i] = color;
                  }
               }
            }
            break;
         case 6:
            this.wildcard = true;
            return;
         default:
            for(slot = 0; slot < 11; ++slot) {
               this.slotPrev[slot] = this.slotColor[slot];
               this.slotNext[slot] = this.slotBonus[slot];
               if(this.slotPrev[slot] != -1 && this.slotPrev[slot] != color) {
                  ++others;
               }
            }

            // recolor up to three random slots
            for(others = Display2.min(others, 3); others > 0; --others) {
               // Each recolored slot then holds color and cannot be picked again, so the loop ends
               // after min(others, 3) picks.
               do {
                  slot = canvas.nextRandom(11);
               } while(this.slotPrev[slot] == -1 || this.slotPrev[slot] == color);

               this.slotPrev[slot] = color;
            }
         }

         this.dirtyFlag = true;
      }

      /**
       * Stages a random permutation of the slots' tokens and bonuses; -2 marks a free destination,
       * distinct from -1 for empty, so empty slots are moved too.
       */
      public final void shuffle(Display2 canvas) {
         for(int i = 0; i < 11; ++i) {
            this.slotPrev[i] = -2;
         }

         for(int i = 0; i < 11; ++i) {
            int slot;
            do {
               slot = canvas.nextRandom(11);
            } while(this.slotPrev[slot] != -2);

            this.slotPrev[slot] = this.slotColor[i];
            this.slotNext[slot] = this.slotBonus[i];
         }

         this.dirtyFlag = true;
      }

      /**
       * Frees the images loaded by enter; the anchors are kept for the next round.
       */
      public final void release(Display2 canvas) {
         canvas.freeResource(80);
         canvas.freeResource(99);
         canvas.freeResource(100);
      }
   }
}

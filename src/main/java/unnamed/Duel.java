/*
 * Runs a four-slot timed-press round: startRound resets the slots and loads the first card, then
 * update is called each frame and moves through phase 1 (card angle and drift move in), phase 2
 * (presses graded against the event queue) and phase 3 (card moves back, then the next slot
 * starts, or false is returned after the fourth). scanEvents must run each frame during play; it
 * sets hitGrade, eventCursor and the held-note flags that update's phase 2 reads. applyHit and
 * computeScore turn grades into the 0..300 meter and per-slot scores. drawSlot, drawSegments and
 * drawHud render from the same fields, and drawSlot also advances queueHead past expired events.
 */
package unnamed;

public final class Duel
{

	/**
	 * meter is clamped to 0..300 wherever it changes; phase is 1, 2 or 3 in update.
	 */
	public int meter, phase, slot, nextSlot, colorIndex;
	public boolean struck;
	/**
	 * A struck event has its time negated so scanning skips it; a zero time is stored as -1
	 * because negating zero leaves no mark.
	 */
	public int[] eventTimes = new int[200];
	public int[] eventTypes = new int[200];
	/**
	 * Events from queueHead up to queueTail are live; eventCursor is the event scanEvents examined
	 * last, and hitGrade runs from 294 to 297.
	 */
	public int queueTail, queueHead, eventCursor, hitGrade;
	/**
	 * Per-slot bar heights in pixels, 0..61, derived from the meter.
	 */
	public int[] gauges = new int[4];
	public int[] slotTimes = new int[4];
	public int[] slotScores = new int[4];
	public int totalTime, scoreTotal, averageScore;
	public boolean skipReset;
	public boolean onHeldNote, heldNoteStarted;
	public int drift, driftAccumulator, angle, offsetX, offsetY;
	public Offset[] anchors = new Offset[4];
	public int[] frameSteps = new int[4];
	public int[] trackLengths = new int[4];
	public int[] radii = new int[4];
	public int[] phaseOffsets = new int[4];
	public int[] dips = new int[4];
	public int[] cutoffs = new int[4];
	public int[] limits = new int[4];
	public int[] fillColors = new int[6];
	/**
	 * Entries 0..3 are meter changes indexed by grade minus 293; entry 4 is also the streak
	 * multiplier, kept within 1..5 by applyHit.
	 */
	public int[] scoreDeltas = new int[5];
	public int[] bonusTable = new int[5];
	public int streak, doneMask, resultTimer, resultIndex, flashTimer, flashLevel;
	public int originX, originY;

	// --- initialization ---

	public final void initialize(Display2 canvas)
	{
		// Pairs of x,y offsets added to the track centre 70,107.
		int[] anchorOffsets = { 30, -1, 38, 9, 44, 18, 55, 24 };
		int[] stepPercents = { 80, 80, 110, 130 };
		int[] trackLengthTable = { 88, 132, 176, 220 };
		int[] radiusTable = { 30, 40, 48, 59 };
		int[] phaseTable = { -5, 15, 15, 15 };
		int[] cutoffTable = { -10, -3, -10, -40 };
		int[] limitTable = { -1500, -2500, -3500, -4500 };
		int[] dipTable = { 3, 5, 4, 5 };

		for (int k = 0; k < 4; k++)
		{
			anchors[k] = canvas.painter.createAnchor();
			anchors[k].x = 70 + anchorOffsets[2 * k];
			anchors[k].y = 107 + anchorOffsets[2 * k + 1];
			// Equals stepPercents[k], since 100 * p / 100 = p; e.g. 110 for slot 2.
			frameSteps[k] = 100 * stepPercents[k] / 100;
			trackLengths[k] = trackLengthTable[k];
			radii[k] = radiusTable[k];
			phaseOffsets[k] = phaseTable[k];
			dips[k] = dipTable[k];
			cutoffs[k] = cutoffTable[k];
			limits[k] = limitTable[k];
		}

		fillColors[0] = 0x45000E;
		fillColors[1] = 0x6E0062;
		fillColors[2] = 0x460061;
		fillColors[3] = 0x664000;
		fillColors[4] = 0x15677F;
		fillColors[5] = 0x015300;
		// Entries alternate, so scoreDeltas becomes {-15,-15,2,5,5} and bonusTable {5,8,11,13,18}.
		int[] bonusInit = { -15, 5, -15, 8, 2, 11, 5, 13, 5, 18 };
		int k = 0;

		for (int idx = 0; idx < 5; idx++)
		{
			scoreDeltas[idx] = bonusInit[k++];
			bonusTable[idx] = bonusInit[k++];
		}

		skipReset = false;
	}

	// --- round management ---

	public final void startRound(BattleMenu menu, Display2 canvas)
	{
		canvas.loadResource(723);
		canvas.loadResource(28);
		canvas.loadImagePair(113, false);

		// When set, slot progress and scores from before are kept; the flag is cleared so only
		// this one call skips the reset.
		if (skipReset)
		{
			skipReset = false;
		}
		else
		{
			doneMask = 0;
			meter = 0;
			totalTime = 0;

			for (int idx = 0; idx < 4; idx++)
			{
				if (idx == 0)
				{
					// Only slot 0 gets its loop now; phase 3 assigns each later slot's loop when
					// it starts.
					menu.songLoops[idx] = menu.chosenLoops[idx];
				}
				else
				{
					menu.songLoops[idx] = -1;
				}

				menu.browsedIndex[idx] = menu.chosenIndex[idx];
				int band = menu.bandValues[idx][menu.chosenLoops[idx]] - 1;
				// A band value of 3 gives band 2 and a slot time of 200.
				slotTimes[idx] = band * 50 + 100;
				slotScores[idx] = 0;
				totalTime += slotTimes[idx];
				gauges[idx] = 0;
			}

			averageScore = 0;
			nextSlot = slot = 0;

			if (menu.player.counters[3] > 0)
			{
				// Overwrites the default -15 miss penalties; e.g. counter 40 gives -15 * 40 / 100
				// = -6.
				scoreDeltas[0] = -15 * menu.player.counters[3] / 100;
				scoreDeltas[1] = -15 * menu.player.counters[3] / 100;
			}
		}

		struck = false;
		onHeldNote = false;
		heldNoteStarted = false;
		drift = 0;
		driftAccumulator = 0;
		angle = 0;
		streak = 0;
		resultTimer = 0;
		flashTimer = 0;
		flashLevel = 0;
		// With zero elapsed the angle stays put, but the card offsets are recomputed.
		moveAngle(menu, 0, 128);
		phase = 1;
		menu.writeMidi(false);
		loadCard(menu, canvas, slot);
	}

	public final void endRound(Display2 canvas)
	{
		updateAverages();
		canvas.effects.stopAll();
		canvas.freeResource(723);
		canvas.freeResource(28);
		canvas.freeResource(113);
		canvas.freeResource(115);
	}

	public final void updateAverages()
	{
		averageScore = 0;
		scoreTotal = 0;

		for (int i = 0; i < 4; i++)
		{
			averageScore += slotScores[i];
			// Each score is weighted by its slot time; time 200 and score 80 add 160.
			scoreTotal += slotTimes[i] * slotScores[i] / 100;
		}

		averageScore /= 4;
	}

	// --- main update ---

	public final boolean update(BattleMenu menu, Display2 canvas, int elapsed)
	{
		resultTimer = Display2.max(resultTimer - elapsed, 0);
		flashTimer = Display2.max(flashTimer - elapsed, 0);

		switch (phase)
		{
			case 1:
				// Short-circuit means drift only starts once the angle has reached 192.
				if (moveAngle(menu, elapsed, 192) && stepDrift(elapsed, 2))
				{
					meter = 0;
					doneMask |= 1 << slot;
					phase = 2;
					// The clock starts negative, e.g. -1500 for slot 0, giving a lead-in before
					// events fall due.
					menu.songClock = limits[slot];
					scoreDeltas[4] = 5;
					canvas.effects.stopAll();
				}
				break;

			case 2:
				if (canvas.isKeyPressed(1040))
				{
					menu.pendingHit = hitGrade;
					// 294 is the grade left when no event was in range; a press then only counts
					// if the song has started, otherwise the pending hit is cleared.
					if (menu.pendingHit == 294)
					{
						if (menu.songPlaying && menu.songClock >= 0)
						{
							canvas.vibrate(200);
							playSound(menu, canvas, 0);
							canvas.effects.play(originX + anchors[slot].x, originY + anchors[slot].y, 1, 50, 1);
						}
						else
						{
							menu.pendingHit = 0;
						}
					}
					else
					{
						if (onHeldNote && !heldNoteStarted)
							menu.pendingHit = 295;

						struck = true;
						// Marks the event scanEvents picked so it is not graded again and stops
						// being drawn as a live note.
						eventTimes[eventCursor] *= -1;
						if (eventTimes[eventCursor] == 0)
							eventTimes[eventCursor] = -1;

						canvas.effects.play(originX + anchors[slot].x, originY + anchors[slot].y, 0, 50, 1);
						canvas.effects.play(originX + anchors[slot].x, originY + anchors[slot].y, 2, 50, 1);
					}
				}

				// The slot ends once the song has stopped and the clock passed 1000.
				if (menu.songClock > 1000 && !menu.songPlaying)
				{
					computeScore(canvas, menu.player.counters[0]);
					menu.stopMusic();
					nextSlot = slot + 1;
					phase = 3;
				}
				else if (onHeldNote)
				{
					if (struck)
					{
						if (hitGrade >= 296)
						{
							// While the key stays down on a held note, each event reaching grade
							// 296 or better scores 295 and is marked so it counts once.
							applyHit(menu, 295);
							eventTimes[eventCursor] *= -1;
							canvas.effects.play(originX + anchors[slot].x, originY + anchors[slot].y, 0, 25, 1);
						}
					}
					else
					{
						// Releasing during a held note applies a miss each frame until the note
						// passes.
						applyHit(menu, 0);
						canvas.vibrate(50);
						canvas.effects.play(originX + anchors[slot].x, originY + anchors[slot].y, 1, 50, 1);
					}
				}
				else if (canvas.isKeyPressed(menu.debugKeyMask & 0x4000))
				{
					streak = 0;
					doneMask |= 1 << slot;
					meter = canvas.randomRange(0, 300);
					computeScore(canvas, menu.player.counters[0]);
					menu.stopMusic();
					nextSlot = slot + 1;
					phase = 3;
					menu.songClock = 0;
				}

				// Reaching 255 ends the slot early, but only after any running flash has finished.
				if (menu.songPlaying && meter >= 255 && flashTimer == 0)
				{
					computeScore(canvas, menu.player.counters[0]);
					menu.stopMusic();
					nextSlot = slot + 1;
					phase = 3;
				}
				break;

			case 3:
				// Phase 3 order is drift back to 0, then angle back to 128, then wait for the
				// clock to pass 1000.
				if (stepDrift(elapsed, 0) && moveAngle(menu, elapsed, 128) && menu.songClock > 1000)
				{
					// False tells the caller all four slots are done.
					if (nextSlot == 4)
						return false;

					slot = nextSlot;
					loadCard(menu, canvas, slot);
					phase = 1;
					menu.songLoops[slot] = menu.chosenLoops[slot];
					menu.writeMidi(false);
				}
				break;

			default:
				break;
		}

		return true;
	}

	// --- hit handling ---

	public final void applyHit(BattleMenu menu, int hit)
	{
		int prevMeter = meter;

		if (hit == 0)
		{
			// A hit of 0 is a release miss: scoreDeltas[2] is subtracted and it is then treated as
			// grade 293.
			meter = Display2.min(Display2.max(meter - scoreDeltas[2], 0), 300);
			hit = 293;
		}
		else
		{
			// Grade 297 indexes entry 4, so a perfect adds the current multiplier.
			meter = Display2.min(Display2.max(meter + scoreDeltas[hit - 293], 0), 300);
		}

		if (hit == 297)
			streak++;

		// A streak is settled on reaching five perfects or on any grade of 294 or lower, which
		// also lowers the multiplier by one.
		if (streak == 5 || hit <= 294)
		{
			if (hit <= 294)
				scoreDeltas[4] = Display2.max(scoreDeltas[4] - 1, 1);

			if (streak >= 2)
			{
				resultTimer = 2000;
				resultIndex = streak - 2;
				// With multiplier 5 and streak 5 the bonus is 2 * 5 * 5 / 3 = 16.
				int bonus = 2 * scoreDeltas[4] * streak / 3;

				if (slot == 2 && menu.songLoops[slot] == 25)
					bonus *= 3;

				meter = Display2.min(Display2.max(meter + bonus, 0), 300);
				scoreDeltas[4] = Display2.min(scoreDeltas[4] + streak, 5);
			}

			streak = 0;
		}

		// Only an upward crossing of 255 or 135 starts the 2000 ms flash; falling below 67 resets
		// the level and below 195 demotes level 2 to 1.
		if (prevMeter < 255 && meter >= 255 && flashLevel <= 1)
		{
			flashLevel = 2;
			flashTimer = 2000;
		}
		else if (prevMeter < 135 && meter >= 135 && flashLevel == 0)
		{
			flashLevel = 1;
			flashTimer = 2000;
		}
		else if (meter < 67)
		{
			flashLevel = 0;
		}
		else if (meter < 195 && flashLevel == 2)
		{
			flashLevel = 1;
		}
	}

	public final void computeScore(Display2 canvas, int bonus)
	{
		if (streak >= 2)
			meter = Display2.min(Display2.max(meter + bonusTable[streak - 2], 0), 300);

		streak = 0;
		// Meter 270 gives 90 plus the bonus, capped at 100.
		int score = meter * 100 / 300 + bonus;
		if (score > 100)
			score = 100;
		slotScores[slot] = score;
		// Scales the meter to the 61-pixel bar; meter 150 gives 30.
		int px = meter * 61 / 300;
		gauges[slot] = Display2.max(Display2.min(px, 61), 0);
	}

	// --- event scanning ---

	public final void scanEvents(BattleMenu menu, Display2 canvas, int elapsed)
	{
		int px = meter * 61 / 300;
		// During play the bar keeps at least 2 pixels.
		gauges[slot] = Display2.max(Display2.min(px, 61), 2);

		hitGrade = 294;
		onHeldNote = false;
		int i = queueHead;

		// Walks live events, skipping struck ones, and stops at the first within five steps of 20
		// from the clock or still in the future.
		for (int tail = queueTail; i < tail; )
		{
			eventCursor = i++;

			if (eventTimes[eventCursor] < 0)
				continue;

			boolean crit = eventTypes[eventCursor] >= 2;
			// True only for the first held-type event after a non-held one.
			heldNoteStarted = !onHeldNote && crit;
			onHeldNote = crit;
			// Integer division truncates toward zero; 70 units early or late both give 3, a 297.
			int dist = Display2.abs((eventTimes[eventCursor] - menu.songClock) / 20);

			if (dist <= 3)
			{
				hitGrade = 297;
				break;
			}
			else if (dist <= 4)
			{
				hitGrade = 296;
				break;
			}
			else if (dist <= 5)
			{
				hitGrade = 295;
				break;
			}
			else if (eventTimes[eventCursor] > menu.songClock)
			{
				hitGrade = 294;
				break;
			}
			else if (eventTypes[eventCursor] != 2)
			{
				// An overdue non-type-2 event still within five steps of the previous clock
				// reading has just left the window, so a miss (293) is queued.
				dist = (eventTimes[eventCursor] - menu.lastSongClock) / 20 + 5;
				if (dist >= 0)
					menu.pendingHit = 293;
			}
		}

		// The strike only persists while the key is held over a held note.
		if (!canvas.isHeld(1040) || !onHeldNote)
			struck = false;

		canvas.effects.advance(elapsed);
	}

	// --- rendering ---

	public final void drawMemberName(BattleMenu menu, Display2 canvas, SaveState save, int ox, int oy)
	{
		if (phase == 2)
		{
			canvas.selectFont(132);
			int member = save.groupMembers[slot][menu.browsedIndex[slot]];
			// Names are laid out four per member, one per slot, from string 723.
			int nameIndex = member * 4 + slot;
			canvas.painter.formatString(canvas.strings[974], canvas.strings[883], canvas.strings[723 + nameIndex]);
			canvas.drawText(974, canvas.width / 2 - 17, oy + 14, 0xFFFFFF, 18);
		}
	}

	public final void drawSlot(BattleMenu menu, Display2 canvas, int ox, int oy)
	{
		// Stored for update's effect positions and drawHud's flash frame.
		originX = ox;
		originY = oy;

		if (phase != 2)
		{
			canvas.drawFrame(104, 0, 2, ox + 70 - 70, oy + 107 - 60, 9);
			canvas.fillRect(ox + offsetX + 39, oy + offsetY + 35, 46, 46, fillColors[colorIndex], fillColors[colorIndex]);
			canvas.drawImage(103, ox + offsetX, oy + offsetY, 9);
			canvas.drawFrame(106, drift, 3, ox + 70 + 36, oy + 107 - 69, 9);
			canvas.drawImage(105, ox + 70 - 29, oy + 107 + 23, 9);
			return;
		}

		int startX = 0, endX = 0, endY = 0;
		canvas.fillRect(ox + offsetX + 39, oy + offsetY + 35, 46, 46, fillColors[colorIndex], fillColors[colorIndex]);
		// Frame alternates 0 and 1 every frameSteps[slot] clock units.
		int frame = Display2.abs(menu.songClock) / frameSteps[slot] % 2;
		canvas.drawImage(103, ox + offsetX, oy + offsetY, 9);
		canvas.drawFrame(104, frame, 2, ox + 70 - 70, oy + 107 - 60, 9);

		int startY = 147;
		int trackLength = trackLengths[slot];
		int radius = radii[slot];
		int dip = dips[slot];
		int phaseOff = phaseOffsets[slot];
		int lifeCutoff = cutoffs[slot];
		int i = queueHead;
		int tail = queueTail;
		int pairCount = 0;
		int noteTime = 0;

		// held notes: a start/end pair is joined by a drawn segment
		while (i < tail)
		{
			// Track position in steps of 20 clock units, offset by 20 so that 20 means now.
			int pos = 20 + (Display2.abs(eventTimes[i++]) - menu.songClock) / 20;

			if (pos < trackLength)
			{
				if (pos - 20 < 0 || eventTimes[i - 1] <= 0)
					continue;

				if (eventTypes[i - 1] >= 2)
				{
					// An even count means no open segment; the event before a held-type event is
					// its start.
					if ((pairCount & 1) == 0)
					{
						noteTime = eventTimes[i - 2];
						int startPos = 20 + (Display2.abs(noteTime) - menu.songClock) / 20;
						startPos -= 20;
						int span = trackLength - 20;
						int half = span / 2;
						// Maps 0..span onto 192 of the 256 table steps, shifted by phaseOff and
						// wrapped; slot 0 with span 68 and position 34 gives 96 + 5 = 101.
						int theta = startPos * 192 / span - phaseOff & 0xff;
						// The radius shrinks toward mid-track by up to 5 here, while end points
						// use the slot's dip.
						int r = radius - (half - Display2.abs(startPos - half)) * 5 / half;

						// A start already past now is pinned to the slot anchor.
						if (startPos >= 0)
						{
							startX = 70 + (menu.cosineTable[theta] * r >> 16);
							startY = 107 - (menu.sineTable[theta] * r >> 16);
						}
						else
						{
							startX = anchors[slot].x;
							startY = anchors[slot].y;
						}

						pairCount++;
					}

					int endPos = 20 + (Display2.abs(eventTimes[i - 1]) - menu.songClock) / 20;
					endPos -= 20;
					int span = trackLength - 20;
					int half = span / 2;
					int theta = endPos * 192 / span - phaseOff & 0xff;
					int r = radius - (half - Display2.abs(endPos - half)) * dip / half;
					endX = 70 + (menu.cosineTable[theta] * r >> 16);
					endY = 107 - (menu.sineTable[theta] * r >> 16);
					continue;
				}

				// A plain event after an open pair closes it and draws the segment.
				if ((pairCount & 1) == 1)
				{
					drawSegments(canvas, startX, startY, endX, endY, ox, oy, radius, onHeldNote && struck && noteTime - menu.songClock <= 200);
					pairCount++;
				}
				continue;
			}

			// A held event beyond the track pins the end to the bottom of the circle, opening a
			// pair if needed, and scanning stops.
			if (eventTypes[i - 1] >= 2)
			{
				endX = 70;
				endY = 107 + radius;

				if ((pairCount & 1) == 0 && i - 1 != queueHead)
				{
					noteTime = eventTimes[i - 2];
					int startPos = 20 + (Display2.abs(noteTime) - menu.songClock) / 20;
					startPos -= 20;
					int span = trackLength - 20;
					int half = span / 2;
					int theta = startPos * 192 / span - phaseOff & 0xff;
					int r = radius - (half - Display2.abs(startPos - half)) * 5 / half;

					if (startPos >= 0)
					{
						startX = 70 + (menu.cosineTable[theta] * r >> 16);
						startY = 107 - (menu.sineTable[theta] * r >> 16);
					}
					else
					{
						startX = anchors[slot].x;
						startY = anchors[slot].y;
					}

					pairCount++;
				}
			}
			break;
		}

		// Draws any pair still open when the loop ends.
		if ((pairCount & 1) == 1)
		{
			drawSegments(canvas, startX, startY, endX, endY, ox, oy, radius, onHeldNote && struck && noteTime - menu.songClock <= 200);
		}

		canvas.setClip(0, 0, 0, 0);
		i = queueHead;

		while (i < tail)
		{
			int time = eventTimes[i++];
			int pos = 20 + (Display2.abs(time) - menu.songClock) / 20;

			if (pos >= trackLength)
				break;
			if (pos < lifeCutoff)
			{
				// Drawing trims the queue: events below the slot's cutoff are dropped for good.
				queueHead++;
				continue;
			}

			if (eventTimes[i - 1] >= 0 && eventTypes[i - 1] != 2)
			{
				pos -= 20;
				int span = trackLength - 20;
				int half = span / 2;
				int theta = pos * 192 / span - phaseOff & 0xff;
				int r = radius - (half - Display2.abs(pos - half)) * dip / half;
				// Tone 1 marks events more than five steps past now.
				int tone = pos >= -5 && time >= 0 ? 0 : 1;
				int noteX = 70 + (menu.cosineTable[theta] * r >> 16);
				int noteY = 107 - (menu.sineTable[theta] * r >> 16);
				canvas.drawPaletteFrame(113 + tone, colorIndex, 6, ox + noteX, oy + noteY, tone, 18);
			}
		}

		canvas.effects.draw(canvas);
		canvas.drawImage(105, ox + 70 - 29, oy + 107 + 23, 9);
		canvas.drawFrame(106, drift, 3, ox + 70 + 36, oy + 107 - 69, 9);
		// Twelve anchor frames, each lasting 100 clock units.
		canvas.drawFrame(112, Display2.abs(menu.songClock) / 100 % 12, 12, ox + anchors[slot].x, oy + anchors[slot].y, 18);
		canvas.setClip(0, 0, 0, 0);
	}

	public final void drawSegments(Display2 canvas, int x0, int y0, int x1, int y1, int ox, int oy, int radius, boolean held)
	{
		int[] pw = { 0, 2, 3, 4 };
		// quadrant of each end point around the track centre
		int from = x0 > 70 ? (y0 > 107 ? 0 : 1) : (y0 < 107 ? 2 : 3);
		int to = x1 > 70 ? (y1 > 107 ? 0 : 1) : (y1 < 107 ? 2 : 3);

		// An end quadrant before the start quadrant runs the arc through to quadrant 3.
		if (to < from)
			to = 3;

		for (int i = from; i <= to; i++)
		{
			int px = x1;
			int py = y1;

			// Each quadrant but the last aims at the axis point that ends it, so the arc is
			// revealed piece by piece.
			if (i < to)
			{
				px = i == 0 ? 70 + radius : i == 2 ? 70 - radius : 70;
				py = i == 1 ? 107 - radius : i == 3 ? 107 + radius : 107;
			}

			// Clips a box spanning the two points with a 3 px margin, so only that part of the
			// full-circle overlay shows.
			canvas.setClip(ox + (Display2.min(x0, px) - 3), oy + (Display2.min(y0, py) - 3),
			          Display2.abs(px - x0) + 6, Display2.abs(py - y0) + 6 + pw[2]);

			if (!held)
				canvas.drawOverlay(115, ox + 70, oy + 107 + pw[2], 229, 18);
			else
				canvas.drawOverlay(116, ox + 70, oy + 107 + pw[2], 229, 18);

			x0 = px;
			y0 = py;
		}
	}

	public final void drawHud(BattleMenu menu, Display2 canvas, int ox, int oy)
	{
		int barY = oy + 9;

		if (nextSlot < 4)
		{
			int frame = 6;
			// Blinks by showing the flash frame in even 200 ms windows.
			if (flashTimer > 0 && (flashTimer / 200 & 1) == 0)
				frame = 6 + flashLevel;

			canvas.drawFrame(108, frame, 9, ox + 6 + nextSlot * 6, barY, 9);
		}

		int beat = 60000 / menu.tempos[menu.tempoIndex];
		// Counts the pulse down from 10 across each beat; tempo 120 gives a 500 beat, and clock
		// 250 gives 10 - 5 = 5.
		int pulse = menu.songClock % beat * 10 / beat;
		pulse = 10 - pulse;

		for (int i = 0; i < 4; i++)
		{
			if (phase != 2)
				pulse = 10;

			int h = gauges[i];
			// The bar shows gauge plus pulse rows from the bottom via the clip.
			int ty = 61 - (h + pulse);

			if (61 - ty > 0)
			{
				int colorIndex = menu.bandIndexOf(menu.chosenLoops[i]);
				int barImage = 107 + (i == nextSlot ? 1 : 0);
				canvas.setClip(0, barY + 10 + ty, canvas.width, 61 - ty);
				canvas.drawFrame(barImage, colorIndex, 9, ox + 6 + i * 6, barY, 9);
			}
		}

		canvas.setClip(0, 0, 0, 0);

		if (streak >= 2)
		{
			canvas.selectFont(132);
			canvas.drawText(299 + streak - 2, ox + 17, oy + 108, 0xFFFFFF, 18);
		}

		if (resultTimer > 0)
		{
			// The result text slides from y 100 up to 70 as the timer runs out.
			int fy = 70 + 30 * resultTimer / 2000;
			canvas.selectFont(130);
			canvas.drawText(299 + resultIndex, ox + 17, oy + fy, 0xFFFFFF, 18);
		}

		if (flashTimer > 0 && (flashTimer / 200 & 1) == 0)
			canvas.drawFrame(28, flashLevel, 3, originX + 70, originY + 107 + 2, 18);
	}

	// --- animation ---

	public final boolean moveAngle(BattleMenu menu, int elapsed, int target)
	{
		if (target == 128)
			angle = Display2.max(angle - elapsed, 0);
		else
			angle = Display2.min(angle + elapsed, 500);

		// Angle 0..500 maps a onto 128..192; a is 128 for any angle below 8 and reaches 192 only
		// at 500.
		int a = 64 * angle / 500 + 128;
		offsetX = 8 + (menu.cosineTable[a] * 169 >> 16);
		offsetY = menu.renderer.imageHeight(102) + (menu.sineTable[a] * 169 >> 16);

		if (a == target)
			return true;

		return false;
	}

	public final boolean stepDrift(int dt, int target)
	{
		if (drift == target)
		{
			driftAccumulator = 0;
			return true;
		}

		driftAccumulator += dt;
		// One step per 100 of accumulated time, with the rest carried over; two calls of 60 give
		// 120, one step and 20 left.
		if (driftAccumulator > 100)
		{
			driftAccumulator -= 100;
			if (drift < target)
				drift++;
			else
				drift--;
		}

		return false;
	}

	// --- utilities ---

	public final void loadCard(BattleMenu menu, Display2 canvas, int slotIndex)
	{
		colorIndex = menu.bandIndexOf(menu.chosenLoops[slotIndex]);
		// Resource 115 is freed so it can be reloaded with this slot's tint.
		canvas.freeResource(115);
		byte[] patColor = new byte[3];
		byte[] table = { 1, 0, 0, 1, 0, 1, 2, 0, 1, 1, 1, 0, 8, 1, 1, 8, 1, 0 };
		for (int i = 0; i < 3; i++)
			patColor[i] = table[colorIndex * 3 + i];
		canvas.loadTinted(115, 1, 15, patColor, false);
		canvas.loadTinted(116, 1, 15, patColor, false);
	}

	public final void playSound(BattleMenu menu, Display2 canvas, int index)
	{
		// Plays nothing when sound is disabled.
		if (canvas.soundEnabled)
			canvas.playVoice(menu.dialogStack[index].content, menu.dialogStack[index].length, 1);
	}
}

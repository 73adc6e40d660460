package unnamed;

public final class Duel
{

	public int meter, phase, slot, nextSlot, imageIndex;
	public boolean struck;
	public int[] eventTimes = new int[200];
	public int[] eventTypes = new int[200];
	public int queueTail, queueHead, eventCursor, lastEvent;
	public int[] gauges = new int[4];
	public int[] slotTimes = new int[4];
	public int[] slotScores = new int[4];
	public int totalTime, scoreTotal, averageScore;
	public boolean skipReset;
	public boolean critical, prevCritical;
	public int drift, driftAccumulator, angle, offsetX, offsetY;
	public Offset[] anchors = new Offset[4];
	public int[] frameSteps = new int[4];
	public int[] cardIds = new int[4];
	public int[] radii = new int[4];
	public int[] phaseOffsets = new int[4];
	public int[] speedFactors = new int[4];
	public int[] cutoffs = new int[4];
	public int[] limits = new int[4];
	public int[] rotationTable = new int[6];
	public int[] scoreDeltas = new int[5];
	public int[] bonusTable = new int[5];
	public int streak, doneMask, resultTimer, resultIndex, flashTimer, flashLevel;
	public int originX, originY;

	// --- initialization ---

	public final void initialize(Display2 g)
	{
		int[] anchorOffsets = { 30, -1, 38, 9, 44, 18, 55, 24 };
		int[] stepPercents = { 80, 80, 110, 130 };
		int[] cardIdTable = { 88, 132, 176, 220 };
		int[] radiusTable = { 30, 40, 48, 59 };
		int[] phaseTable = { -5, 15, 15, 15 };
		int[] cutoffTable = { -10, -3, -10, -40 };
		int[] limitTable = { -1500, -2500, -3500, -4500 };
		int[] speedTable = { 3, 5, 4, 5 };

		for (int k = 0; k < 4; k++)
		{
			anchors[k] = g.painter.createAnchor();
			anchors[k].x = 70 + anchorOffsets[2 * k];
			anchors[k].y = 107 + anchorOffsets[2 * k + 1];
			frameSteps[k] = 100 * stepPercents[k] / 100;
			cardIds[k] = cardIdTable[k];
			radii[k] = radiusTable[k];
			phaseOffsets[k] = phaseTable[k];
			speedFactors[k] = speedTable[k];
			cutoffs[k] = cutoffTable[k];
			limits[k] = limitTable[k];
		}

		rotationTable[0] = 0x45000E;
		rotationTable[1] = 0x6E0062;
		rotationTable[2] = 0x460061;
		rotationTable[3] = 0x664000;
		rotationTable[4] = 0x15677F;
		rotationTable[5] = 0x015300;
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

	public final void startRound(BattleMenu gg, Display2 g)
	{
		g.loadResource(723);
		g.loadResource(28);
		g.loadFrames(113, false);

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
					gg.candidate[idx] = gg.ids[idx];
				}
				else
				{
					gg.candidate[idx] = -1;
				}

				gg.colCounts[idx] = gg.savedRegs[idx];
				int band = gg.bandValues[idx][gg.ids[idx]] - 1;
				slotTimes[idx] = band * 50 + 100;
				slotScores[idx] = 0;
				totalTime += slotTimes[idx];
				gauges[idx] = 0;
			}

			averageScore = 0;
			nextSlot = slot = 0;

			if (gg.player.counters[3] > 0)
			{
				scoreDeltas[0] = -15 * gg.player.counters[3] / 100;
				scoreDeltas[1] = -15 * gg.player.counters[3] / 100;
			}
		}

		struck = false;
		critical = false;
		prevCritical = false;
		drift = 0;
		driftAccumulator = 0;
		angle = 0;
		streak = 0;
		resultTimer = 0;
		flashTimer = 0;
		flashLevel = 0;
		moveAngle(gg, 0, 128);
		phase = 1;
		gg.writeMidi(false);
		loadCard(gg, g, slot);
	}

	public final void endRound(Display2 g)
	{
		updateAverages();
		g.effects.stopAll();
		g.freeResource(723);
		g.freeResource(28);
		g.freeResource(113);
		g.freeResource(115);
	}

	public final void updateAverages()
	{
		averageScore = 0;
		scoreTotal = 0;

		for (int i = 0; i < 4; i++)
		{
			averageScore += slotScores[i];
			scoreTotal += slotTimes[i] * slotScores[i] / 100;
		}

		averageScore /= 4;
	}

	// --- main update ---

	public final boolean update(BattleMenu gg, Display2 g, int elapsed)
	{
		resultTimer = Display2.max(resultTimer - elapsed, 0);
		flashTimer = Display2.max(flashTimer - elapsed, 0);

		switch (phase)
		{
			case 1:
				if (moveAngle(gg, elapsed, 192) && tickMeter(elapsed, 2))
				{
					meter = 0;
					doneMask |= 1 << slot;
					phase = 2;
					gg.cooldown = limits[slot];
					scoreDeltas[4] = 5;
					g.effects.stopAll();
				}
				break;

			case 2:
				if (g.isKeyPressed(1040))
				{
					gg.baseTick = lastEvent;
					if (gg.baseTick == 294)
					{
						if (gg.paused && gg.cooldown >= 0)
						{
							g.vibrate(200);
							playSound(gg, g, 0);
							g.effects.play(originX + anchors[slot].x, originY + anchors[slot].y, 1, 50, 1);
						}
						else
						{
							gg.baseTick = 0;
						}
					}
					else
					{
						if (critical && !prevCritical)
							gg.baseTick = 295;

						struck = true;
						eventTimes[eventCursor] *= -1;
						if (eventTimes[eventCursor] == 0)
							eventTimes[eventCursor] = -1;

						g.effects.play(originX + anchors[slot].x, originY + anchors[slot].y, 0, 50, 1);
						g.effects.play(originX + anchors[slot].x, originY + anchors[slot].y, 2, 50, 1);
					}
				}

				if (gg.cooldown > 1000 && !gg.paused)
				{
					computeScore(g, gg.player.counters[0]);
					gg.reset2();
					nextSlot = slot + 1;
					phase = 3;
				}
				else if (critical)
				{
					if (struck)
					{
						if (lastEvent >= 296)
						{
							applyHit(gg, 295);
							eventTimes[eventCursor] *= -1;
							g.effects.play(originX + anchors[slot].x, originY + anchors[slot].y, 0, 25, 1);
						}
					}
					else
					{
						applyHit(gg, 0);
						g.vibrate(50);
						g.effects.play(originX + anchors[slot].x, originY + anchors[slot].y, 1, 50, 1);
					}
				}
				else if (g.isKeyPressed(gg.pageEnd & 0x4000))
				{
					streak = 0;
					doneMask |= 1 << slot;
					meter = g.randomRange(0, 300);
					computeScore(g, gg.player.counters[0]);
					gg.reset2();
					nextSlot = slot + 1;
					phase = 3;
					gg.cooldown = 0;
				}

				if (gg.paused && meter >= 255 && flashTimer == 0)
				{
					computeScore(g, gg.player.counters[0]);
					gg.reset2();
					nextSlot = slot + 1;
					phase = 3;
				}
				break;

			case 3:
				if (tickMeter(elapsed, 0) && moveAngle(gg, elapsed, 128) && gg.cooldown > 1000)
				{
					if (nextSlot == 4)
						return false;

					slot = nextSlot;
					loadCard(gg, g, slot);
					phase = 1;
					gg.candidate[slot] = gg.ids[slot];
					gg.writeMidi(false);
				}
				break;

			default:
				break;
		}

		return true;
	}

	// --- hit handling ---

	public final void applyHit(BattleMenu gg, int hit)
	{
		int prevMeter = meter;

		if (hit == 0)
		{
			meter = Display2.min(Display2.max(meter - scoreDeltas[2], 0), 300);
			hit = 293;
		}
		else
		{
			meter = Display2.min(Display2.max(meter + scoreDeltas[hit - 293], 0), 300);
		}

		if (hit == 297)
			streak++;

		if (streak == 5 || hit <= 294)
		{
			if (hit <= 294)
				scoreDeltas[4] = Display2.max(scoreDeltas[4] - 1, 1);

			if (streak >= 2)
			{
				resultTimer = 2000;
				resultIndex = streak - 2;
				int bonus = 2 * scoreDeltas[4] * streak / 3;

				if (slot == 2 && gg.candidate[slot] == 25)
					bonus *= 3;

				meter = Display2.min(Display2.max(meter + bonus, 0), 300);
				scoreDeltas[4] = Display2.min(scoreDeltas[4] + streak, 5);
			}

			streak = 0;
		}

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

	public final void computeScore(Display2 g, int bonus)
	{
		if (streak >= 2)
			meter = Display2.min(Display2.max(meter + bonusTable[streak - 2], 0), 300);

		streak = 0;
		int score = meter * 100 / 300 + bonus;
		if (score > 100)
			score = 100;
		slotScores[slot] = score;
		int px = meter * 61 / 300;
		gauges[slot] = Display2.max(Display2.min(px, 61), 0);
	}

	// --- event scanning ---

	public final void scanEvents(BattleMenu gg, Display2 g, int target)
	{
		int px = meter * 61 / 300;
		gauges[slot] = Display2.max(Display2.min(px, 61), 2);

		lastEvent = 294;
		critical = false;
		int i = queueHead;

		for (int q = queueTail; i < q; )
		{
			eventCursor = i++;

			if (eventTimes[eventCursor] < 0)
				continue;

			boolean crit = eventTypes[eventCursor] >= 2;
			prevCritical = !critical && crit;
			critical = crit;
			int dist = Display2.abs((eventTimes[eventCursor] - gg.cooldown) / 20);

			if (dist <= 3)
			{
				lastEvent = 297;
				break;
			}
			else if (dist <= 4)
			{
				lastEvent = 296;
				break;
			}
			else if (dist <= 5)
			{
				lastEvent = 295;
				break;
			}
			else if (eventTimes[eventCursor] > gg.cooldown)
			{
				lastEvent = 294;
				break;
			}
			else if (eventTypes[eventCursor] != 2)
			{
				dist = (eventTimes[eventCursor] - gg.lastElapsed) / 20 + 5;
				if (dist >= 0)
					gg.baseTick = 293;
			}
		}

		if (!g.isHeld(1040) || !critical)
			struck = false;

		g.effects.advance(target);
	}

	// --- rendering ---

	public final void drawResult(BattleMenu gg, Display2 g, SaveState fs, int ox, int oy)
	{
		if (phase == 2)
		{
			int i = slot;
			g.selectFont(132);
			int col = fs.groupMembers[i][gg.colCounts[i]];
			int tile = col * 4 + i;
			g.painter.formatString(g.strings[974], g.strings[883], g.strings[723 + tile]);
			g.drawText(974, g.width / 2 - 17, oy + 14, 0xFFFFFF, 18);
		}
	}

	public final void drawSlot(BattleMenu gg, Display2 g, int ox, int oy)
	{
		originX = ox;
		originY = oy;

		if (phase != 2)
		{
			g.drawFrame(104, 0, 2, ox + 70 - 70, oy + 107 - 60, 9);
			g.fillRect(ox + offsetX + 39, oy + offsetY + 35, 46, 46, rotationTable[imageIndex], rotationTable[imageIndex]);
			g.drawImage(103, ox + offsetX, oy + offsetY, 9);
			g.drawFrame(106, drift, 3, ox + 70 + 36, oy + 107 - 69, 9);
			g.drawImage(105, ox + 70 - 29, oy + 107 + 23, 9);
			return;
		}

		int px = 0, lx = 0, ly = 0;
		g.fillRect(ox + offsetX + 39, oy + offsetY + 35, 46, 46, rotationTable[imageIndex], rotationTable[imageIndex]);
		int frame = Display2.abs(gg.cooldown) / frameSteps[slot] % 2;
		g.drawImage(103, ox + offsetX, oy + offsetY, 9);
		g.drawFrame(104, frame, 2, ox + 70 - 70, oy + 107 - 60, 9);

		int cy = 147;
		int trackW = cardIds[slot];
		int radius = radii[slot];
		int yOff = speedFactors[slot];
		int phaseOff = phaseOffsets[slot];
		int lifeCutoff = cutoffs[slot];
		int i = queueHead;
		int q = queueTail;
		int pairCount = 0;
		int noteTime = 0;

		// held notes: a start/end pair is joined by a drawn segment
		while (i < q)
		{
			int pg = 20 + (Display2.abs(eventTimes[i++]) - gg.cooldown) / 20;

			if (pg < trackW)
			{
				if (pg - 20 < 0 || eventTimes[i - 1] <= 0)
					continue;

				if (eventTypes[i - 1] >= 2)
				{
					if ((pairCount & 1) == 0)
					{
						noteTime = eventTimes[i - 2];
						int sp = 20 + (Display2.abs(noteTime) - gg.cooldown) / 20;
						sp -= 20;
						int span = trackW - 20;
						int half = span / 2;
						int lp = sp * 192 / span - phaseOff & 0xff;
						int rp = radius - (half - Display2.abs(sp - half)) * 5 / half;

						if (sp >= 0)
						{
							px = 70 + (gg.blendTable[lp] * rp >> 16);
							cy = 107 - (gg.cosTable[lp] * rp >> 16);
						}
						else
						{
							px = anchors[slot].x;
							cy = anchors[slot].y;
						}

						pairCount++;
					}

					int ep = 20 + (Display2.abs(eventTimes[i - 1]) - gg.cooldown) / 20;
					ep -= 20;
					int span = trackW - 20;
					int half = span / 2;
					int lp = ep * 192 / span - phaseOff & 0xff;
					int rp = radius - (half - Display2.abs(ep - half)) * yOff / half;
					lx = 70 + (gg.blendTable[lp] * rp >> 16);
					ly = 107 - (gg.cosTable[lp] * rp >> 16);
					continue;
				}

				if ((pairCount & 1) == 1)
				{
					drawSegments(g, px, cy, lx, ly, ox, oy, radius, critical && struck && noteTime - gg.cooldown <= 200);
					pairCount++;
				}
				continue;
			}

			if (eventTypes[i - 1] >= 2)
			{
				lx = 70;
				ly = 107 + radius;

				if ((pairCount & 1) == 0 && i - 1 != queueHead)
				{
					noteTime = eventTimes[i - 2];
					int sp = 20 + (Display2.abs(noteTime) - gg.cooldown) / 20;
					sp -= 20;
					int span = trackW - 20;
					int half = span / 2;
					int lp = sp * 192 / span - phaseOff & 0xff;
					int rp = radius - (half - Display2.abs(sp - half)) * 5 / half;

					if (sp >= 0)
					{
						px = 70 + (gg.blendTable[lp] * rp >> 16);
						cy = 107 - (gg.cosTable[lp] * rp >> 16);
					}
					else
					{
						px = anchors[slot].x;
						cy = anchors[slot].y;
					}

					pairCount++;
				}
			}
			break;
		}

		if ((pairCount & 1) == 1)
		{
			drawSegments(g, px, cy, lx, ly, ox, oy, radius, critical && struck && noteTime - gg.cooldown <= 200);
		}

		g.setClip(0, 0, 0, 0);
		i = queueHead;

		while (i < q)
		{
			int time = eventTimes[i++];
			int pg = 20 + (Display2.abs(time) - gg.cooldown) / 20;

			if (pg >= trackW)
				break;
			if (pg < lifeCutoff)
			{
				queueHead++;
				continue;
			}

			if (eventTimes[i - 1] >= 0 && eventTypes[i - 1] != 2)
			{
				pg -= 20;
				int span = trackW - 20;
				int half = span / 2;
				int lp = pg * 192 / span - phaseOff & 0xff;
				int rp = radius - (half - Display2.abs(pg - half)) * yOff / half;
				int tone = pg >= -5 && time >= 0 ? 0 : 1;
				int br = 70 + (gg.blendTable[lp] * rp >> 16);
				int bsy = 107 - (gg.cosTable[lp] * rp >> 16);
				g.drawPaletteFrame(113 + tone, imageIndex, 6, ox + br, oy + bsy, tone, 18);
			}
		}

		g.effects.draw(g);
		g.drawImage(105, ox + 70 - 29, oy + 107 + 23, 9);
		g.drawFrame(106, drift, 3, ox + 70 + 36, oy + 107 - 69, 9);
		g.drawFrame(112, Display2.abs(gg.cooldown) / 100 % 12, 12, ox + anchors[slot].x, oy + anchors[slot].y, 18);
		g.setClip(0, 0, 0, 0);
	}

	public final void drawSegments(Display2 g, int x0, int y0, int x1, int y1, int ox, int oy, int radius, boolean flagged)
	{
		int[] pw = { 0, 2, 3, 4 };
		// quadrant of each end point around the track centre
		int pg = x0 > 70 ? (y0 > 107 ? 0 : 1) : (y0 < 107 ? 2 : 3);
		int m = x1 > 70 ? (y1 > 107 ? 0 : 1) : (y1 < 107 ? 2 : 3);

		if (m < pg)
			m = 3;

		for (int i = pg; i <= m; i++)
		{
			int px = x1;
			int py = y1;

			if (i < m)
			{
				px = i == 0 ? 70 + radius : i == 2 ? 70 - radius : 70;
				py = i == 1 ? 107 - radius : i == 3 ? 107 + radius : 107;
			}

			g.setClip(ox + (Display2.min(x0, px) - 3), oy + (Display2.min(y0, py) - 3),
			          Display2.abs(px - x0) + 6, Display2.abs(py - y0) + 6 + pw[2]);

			if (!flagged)
				g.drawOverlay(115, ox + 70, oy + 107 + pw[2], 229, 18);
			else
				g.drawOverlay(116, ox + 70, oy + 107 + pw[2], 229, 18);

			x0 = px;
			y0 = py;
		}
	}

	public final void drawHud(BattleMenu gg, Display2 g, int ox, int oy)
	{
		int barY = oy + 9;

		if (nextSlot < 4)
		{
			int frame = 6;
			if (flashTimer > 0 && (flashTimer / 200 & 1) == 0)
				frame = 6 + flashLevel;

			g.drawFrame(108, frame, 9, ox + 6 + nextSlot * 6, barY, 9);
		}

		int q = 60000 / gg.lengths[gg.cursorY2];
		int r = gg.cooldown % q * 10 / q;
		r = 10 - r;

		for (int i = 0; i < 4; i++)
		{
			if (phase != 2)
				r = 10;

			int h = gauges[i];
			int ty = 61 - (h + r);

			if (61 - ty > 0)
			{
				int tone = gg.bandIndexOf(gg.ids[i]);
				int tc = 107 + (i == nextSlot ? 1 : 0);
				g.setClip(0, barY + 10 + ty, g.width, 61 - ty);
				g.drawFrame(tc, tone, 9, ox + 6 + i * 6, barY, 9);
			}
		}

		g.setClip(0, 0, 0, 0);

		if (streak >= 2)
		{
			g.selectFont(132);
			g.drawText(299 + streak - 2, ox + 17, oy + 108, 0xFFFFFF, 18);
		}

		if (resultTimer > 0)
		{
			int fy = 70 + 30 * resultTimer / 2000;
			g.selectFont(130);
			g.drawText(299 + resultIndex, ox + 17, oy + fy, 0xFFFFFF, 18);
		}

		if (flashTimer > 0 && (flashTimer / 200 & 1) == 0)
			g.drawFrame(28, flashLevel, 3, originX + 70, originY + 107 + 2, 18);
	}

	// --- animation ---

	public final boolean moveAngle(BattleMenu gg, int acc, int target)
	{
		if (target == 128)
			angle = Display2.max(angle - acc, 0);
		else
			angle = Display2.min(angle + acc, 500);

		int a = 64 * angle / 500 + 128;
		offsetX = 8 + (gg.blendTable[a] * 169 >> 16);
		offsetY = gg.renderer.imageHeight(102) + (gg.cosTable[a] * 169 >> 16);

		if (a == target)
			return true;

		return false;
	}

	public final boolean tickMeter(int dt, int target)
	{
		if (drift == target)
		{
			driftAccumulator = 0;
			return true;
		}

		driftAccumulator += dt;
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

	public final void loadCard(BattleMenu gg, Display2 g, int target)
	{
		imageIndex = gg.bandIndexOf(gg.ids[target]);
		g.freeResource(115);
		byte[] patColor = new byte[3];
		byte[] table = { 1, 0, 0, 1, 0, 1, 2, 0, 1, 1, 1, 0, 8, 1, 1, 8, 1, 0 };
		for (int i = 0; i < 3; i++)
			patColor[i] = table[imageIndex * 3 + i];
		g.loadTinted(115, 1, 15, patColor, false);
		g.loadTinted(116, 1, 15, patColor, false);
	}

	public final void playSound(BattleMenu gg, Display2 g, int target)
	{
		if (g.soundEnabled)
			g.playVoice(gg.dialogStack[target].content, gg.dialogStack[target].length, 1);
	}
}

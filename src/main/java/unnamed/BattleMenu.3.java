package unnamed;

public final class BattleMenu {

    // ── Constants ──────────────────────────────────────────────────────────────
    private static final int MAX_SLOTS      = 10;
    private static final int STAGE_ACTIVE   = 4;
    private static final int STAGE_STATS    = 8;
    private static final int STAGE_SUMMARY  = 14;
    private static final int MESSAGE_START  = 4;
    private static final int OVERFLOW_PAD   = 18;
    private static final int DISP_W         = 132;
    private static final int DISP_H         = 9;
    private static final int STATS_BG_RIGHT = 30;

    // ── Shared-state fields ────────────────────────────────────────────────────
    public AnimationRenderer  renderer;
    public Battlefield future;
    public SaveState player;
    public IconDrawer iconDrawer;

    public Duel input;
    public BattleController config;
    public int[]             settings  = new int[17];

    public boolean paused;
    public boolean enabled;
    public boolean visible;
    public int[] startValues = new int[4];
    public int[] endValues = new int[4];

    public int            baseTick;

    public int[] totals = new int[4];
    public Slot[] slots = new Slot[11];
    public Slot[] savedSlots = new Slot[11];
    public Slot[] labels = new Slot[6];

    // ── Misc ───────────────────────────────────────────────────────────────────

    public int    combo2;
    public int    anchorX;
    public int    anchorY2;
    public int    cursorY3;

    public int    delay;
    public int    bank;
    public int    bankCount;
    public int    rowSpacing;
    public boolean overflow;

    public int    chain;
    public int    cursorX;

    public int[]   flags2 = new int[10];
    public Brush   brush;

    public byte    buttonMask;
    public int    summaryX;
    public int    anchorY;
    public int     index;     // result-display cursor
    public int[]  counters = new int[10];
    public int[]  codes = new int[40];
    public int    bonus;

    public int[]  keySequence = new int[4];

    // ── Accessors ─────────────────────────────────────────────────────────────

    public boolean isActive() { return true; }

    // ── Logic ─────────────────────────────────────────────────────────────────

    /**
     * Starts the stepper at the given entry; an endIndex of -1 derives the end
     * from the renderer.
     */
    public void start(int startIndex, int endIndex) {
        renderer.enable(172);
        anchorX = startIndex;
        if (endIndex == 0xFFFFFFFF) {
            anchorY2 = anchorX + renderer.countFrames(anchorX);
        } else {
            anchorY2 = endIndex;
        }
        cursorY3        = 0;
        delay   = 0;
        chain         = 0;
        bank = 104;
        bankCount  = (renderer.measure(DISP_W) / 1) * 4;
        int startGlyph    = resolveSprite(anchorX);
        rowSpacing      = renderer.layout(startGlyph, 0, 0, DISP_W, DISP_H, bank);
        overflow   = rowSpacing > bankCount;
        future.blocked = true;
    }

    /**
     * Advances to the next entry in the stepper.
     *
     * @return true when the stepper has finished all entries
     */
    public boolean advance() {
        if (overflow) {
            delay = bankCount - rowSpacing;
            return false;
        }

        if (!paused && future.scene != STAGE_SUMMARY) {
            renderer.nextFrame();
        }

        if (anchorX + 1 >= anchorY2) {
            anchorX       = anchorY2;
            chain = -1;
            future.blocked    = false;
            renderer.disable(172);
            return true;
        }

        anchorX++;
        cursorY3        = 0;
        delay   = 0;
        chain         = 0;
        int glyphIdx    = resolveSprite(anchorX);
        rowSpacing      = renderer.layout(glyphIdx, 0, 0, DISP_W, DISP_H, bank);
        overflow   = rowSpacing > bankCount;
        return false;
    }

    // ── matchKeys ──────────────────────────────────────────────────────────────

    /**
     * Checks the next key of the key sequence.
     * Returns true while the keys keep matching.
     * On the 4th match, switches to mode 29.
     */
    public boolean matchKeys() {
        if (renderer.isSet(keySequence[bonus++])) {
            if (bonus == 4) {
                bonus = 0;
                future.setMode(29);
            }
            return true;
        }
        bonus = 0;
        return false;
    }


    /**
     * Handles the result-summary screen: on open it tallies the counters and
     * updates the slots, on update it scrolls the rows in, on draw it paints
     * the stats.
     */
    public void handleMessage(int source, int slotIndex, int event) {
        Widget o = future.widgets[slotIndex];
        if (event == MESSAGE_START) {
            future.menuOpen = true;
            renderer.enable(723);
            renderer.enable(326);
            renderer.enable(184);
            renderer.beginGroup(29);
            iconDrawer.show(renderer, settings[7], settings[8], settings[9]);

            // Counters 0..6 start at zero, the rest at -1.
            for (int step = 0; step < MAX_SLOTS; step++) {
                counters[step] = (step <= 6) ? 0 : -1;
            }
            for (int step = 0; step < MAX_SLOTS; step++) {
                if (step >= 4 && step <= 6) {
                    counters[3] += config.counts[step];
                }
                switch (step) {
                    case 9:
                        for (int i=0; i < config.counts[step]; i++) {
                            if (player.addRandomMember(this, -1)) {
                                codes[counters[4]++] = player.lastChosen;
                            }
                        }
                        break;
                    case 1:
                    case 2:
                    case 3:
                        for (int i=0; i < config.counts[step]; i++) {
                            if (player.addRandomMember(this, 10)) {
                                codes[counters[4]++] = player.lastChosen;
                            }
                        }
                        break;
                    case 6:
                        for (int i=0; i < config.counts[step]; i++) {
                            if (player.addRandomMember(this, 5)) {
                                codes[counters[4]++] = player.lastChosen;
                            }
                        }
                        break;
                }
            }
            player.seedA   += config.accumulated;
            player.seedB   += config.accumulated;
            counters[0]  = config.target;
            counters[1]  = player.counterA;
            counters[5]  = config.accumulated;
            counters[6]  = player.seedA;
            int mode = settings[10];
            if (config.progress >= config.target) {
                if (mode == 4) {
                    markBands(40, 1);
                }
                if (mode == 5) {
                    markBands(4, 1);
                }
                if (mode == 6) {
                    markBands(16, 1);
                }
                if (mode == 10) {
                    markBands(63, 3);
                }
                player.counterA = (byte) AnimationRenderer.wrap(player.counterA + slots[mode].count, 9);
                slots[mode].count = 0;
                if ((slots[mode].flags & 3) == 0) {
                    if (mode == 2) {
                        slots[mode].flags |=  2;
                        settings[10]++;
                    } else if (mode == 9 || mode == 10) {
                        slots[mode].flags |= 2;
                        slots[mode].flags |= 16;
                    } else {
                        if ((slots[mode].flags & 32) == 0) {
                            if (mode == 7 || mode == 8) {
                                if (player.counterA == 7) {
                                    slots[mode].flags |= 16;
                                } else {
                                    settings[10] ^= 0xF;
                                }
                                slots[mode].flags |= 1;
                            } else if (mode == 5 || mode == 6) {
                                if (player.counterA < 5) {
                                    slots[mode].flags |= 2;
                                } else {
                                    for (int t = 3; t <= 6; t++) {
                                        slots[t].flags &= ~2;
                                        slots[t].flags |= 1;
                                    }
                                }
                                slots[mode].flags |= 16;
                            } else {
                                slots[mode].flags |=  16;
                                slots[mode].flags |= 2;
                            }
                        }
                        int labelIndex = mode - 3;
                        slots[mode].kind      = labels[labelIndex].kind;
                        slots[mode].code      = labels[labelIndex].code;
                        slots[mode].count     = labels[labelIndex].count;
                        for (int k = 0; k < 6; k++) {
                            slots[mode].values[k] = labels[labelIndex].values[k];
                        }
                        slots[mode].extra[0] = labels[labelIndex].extra[0];
                        slots[mode].extra[1] = labels[labelIndex].extra[1];
                        slots[mode].level      = labels[labelIndex].level;
                        counters[2]  = slots[mode].index + 1;
                    }
                }
            }
            for (int j = 3; j <= 8; j++) {
                if ((slots[j].flags & 3) != 0) {
                    player.flagD |= 1 << slots[j].index;
                }
            }
            player.saveHeader(renderer, slots);
            buttonMask = 0;
            brush.x = renderer.width + 10;
            brush.y = 40;
            counters[1] = player.counterA - counters[1];
            index = -1;
            summaryX = STATS_BG_RIGHT;
            anchorY = renderer.height - OVERFLOW_PAD;
        } else if (event == 16) {
            future.menuOpen = false;
            iconDrawer.hide(renderer);
            renderer.draw(29);
            renderer.disable(184);
            renderer.disable(723);
            renderer.disable(326);
        } else if (event == 256) {
            if (o.type == 1 && settings[10] == 10 && config.progress >= config.target) {
                o.result = 27;
            }
        } else if (event == 8) {
            if (future.stage == STAGE_ACTIVE) {
                if (index < 0) {
                    if (config.progress >= config.target) {
                        renderer.playEffect(1003);
                    } else {
                        renderer.playEffect(1002);
                    }
                    index = 0;
                }
                int half = renderer.width / 2;
                if (brush.x > half) {
                    brush.x = clampToward(brush.x, half, 3);
                } else {
                    nextRow: {
                        do {
                            if (index >= 10) {
                                break nextRow;
                            }
                            index++;
                        } while (index >= 10 || counters[index] <= 0);
                        brush.x = renderer.width + 10;
                    }
                }
                if (cursorX == 0) {
                    int pressed = renderer.readKey(8323, future.elapsed);
                    if ((buttonMask & 1) == 1 && (pressed == 1 || pressed == 128)) {
                        brush.y += renderer.step;
                    }
                    if ((buttonMask & 2) == 2 && (pressed == 2 || pressed == 8192)) {
                        brush.y -= renderer.step;
                    }
                }
            }
        } else if (event == 1) {
            if (o.type == 10) {
                if (future.stage == STAGE_ACTIVE) {
                    o.flags &= ~4;
                }
            } else if (o.id == 8) {
                o.value = AnimationRenderer.wrap(o.value + future.elapsed, 1000);
            } else if (o.id == 17) {
                if (buttonMask == 0) {
                    o.flags |= 4;
                } else {
                    if ((o.flags & 4) == 4) {
                        o.flags &= ~4;
                        o.timer = 0;
                    }
                    if (buttonMask == 2) {
                        o.state = 1;
                    } else if (buttonMask == 1) {
                        o.state = 2;
                    } else {
                        o.state = 0;
                    }
                }
            }
        } else if (event == 2
                && o.id == 8) {
            iconDrawer.draw(renderer, 8, 107, 8);
            if (future.stage == STAGE_ACTIVE || future.stage == STAGE_STATS) {
                drawStats(brush.x, brush.y, renderer.width / 2);
            }
            if (player.counterA > 0 && o.drawX == o.posX) {
                int i = (9 - player.counterA) * 7 + 5;
                int clipY = (i - 68) * o.value / 1000 + 68;
                int clipX = 0;
                renderer.setClip(clipX, o.drawY + clipY, 0, 0);
                renderer.drawSprite(9, o.drawX + 13, o.drawY + 6, 9);
            }
            future.redrawNeeded = true;
        }
    }

    /**
     * Handles the mini-game screen: 4 opens, 16 closes, 8 updates,
     * 1024 and 2 draw, 1 updates the widgets.
     */
    public void handleInput(int source, int slotIndex, int event) {
        Widget o = future.widgets[slotIndex];
        if (event == MESSAGE_START) {
            future.menuOpen = true;
            input.startRound(this, renderer);
            baseTick = 0;
        } else if (event == 16) {
            future.menuOpen = false;
            reset2();
            input.endRound(renderer);
        } else if (event == 8) {
            if (!input.update(this, renderer, future.elapsed)) {
                future.setMode(15);
            }
        } else if (event == 1024) {
            if (o.id == 102) {
                renderer.fillRect(8, o.drawY, renderer.width - 16, renderer.lookupSize(102), 0, 0);
            }
        } else if (event == 2) {
            if (o.id == 102) {
                input.drawSlot(this, renderer, o.drawX, o.drawY);
            } else if (o.id == 109) {
                input.drawHud(this, renderer, o.drawX, o.drawY);
            } else if (o.id == 111) {
                input.drawResult(this, renderer, player, o.drawX, o.drawY);
            }
        } else if (event == 1) {
            if (o.id == 305) {
                switch (input.phase) {
                    case 1:
                        return;
                    default:
                        o.substate = 0;
                        o.flags |= 4;
                        return;
                }
            }
            if (o.id == 287) {
                switch (input.phase) {
                    case 1:
                        if (o.state != (305 + input.slot) - o.id) {
                            o.state = (byte) ((305 + input.slot) - o.id);
                            o.timer = 0;
                            o.flags &= ~4;
                            o.flags |= 0x10;
                            return;
                        }
                        break;
                    case 2:
                        if (baseTick != 0) {
                            o.state = (byte) (baseTick - o.id);
                            input.applyHit(this, baseTick);
                            o.substate = 0;
                            o.timer = 500;
                            o.flags &= ~4;
                            o.flags |= 0x10;
                            baseTick = 0;
                            return;
                        }
                        if (o.timer != 0 && o.substate == 0) {
                            o.timer -= future.elapsed;
                            if (o.timer <= 0) {
                                o.timer = 0;
                                o.flags |= 4;
                                return;
                            }
                        }
                        break;
                    case 3:
                        if (o.state >= 293 - o.id) {
                            o.state = (byte) (((input.meter * 100) / 300) / 17);
                            o.substate = 4;
                            o.timer = 0;
                            o.flags &= ~4;
                            o.flags |= 0x10;
                            return;
                        }
                        break;
                    default:
                        o.state = 0;
                        o.flags |= 4;
                        return;
                }
            } else if (o.type == 1) {
                if (input.phase == 1 && input.doneMask == 15) {
                    o.flags &= ~4;
                    return;
                }
                o.flags |= 4;
            }
        }
    }

    /**
     * Handles the option picker: 4 opens, 16 closes and saves the settings,
     * 8 reads them back, 256/1024/2 draw, and 64 cycles the chosen option
     * or restores the previous values.
     */
    public void handleCommand(int source, int slotIndex, int event) {
        Widget o = future.widgets[slotIndex];
        if (event == MESSAGE_START) {
            future.menuOpen = true;
            if (settings[7] == -1) {
                settings[7] = 0;
            }
            flags2[0] = settings[7];
            flags2[1] = settings[8];
            flags2[2] = settings[9];
            iconDrawer.show(renderer, settings[7], settings[8], settings[9]);
            renderer.enable(335);
        } else if (event == 16) {
            future.menuOpen = false;
            iconDrawer.hide(renderer);
            renderer.disable(335);
            renderer.writeSettings(settings, 13);
        } else if (event == 8) {
            if (renderer.isSet(65536)) {
                settings[7] = renderer.readBits(6);
                settings[8] = renderer.readBits(4);
                settings[9] = renderer.readBits(4);
                iconDrawer.change(renderer, settings[7], settings[8], settings[9]);
            }
        } else if (event == 256) {
            if (o.id == 973) {
                renderer.graphics.drawText(renderer.fonts[973], player.nameBytes);
            }
        } else if (event == 1) {
            if (o.id == 124) {
                future.focus = 0;
            }
        } else if (event == 1024) {
            if (o.id == 124) {
                renderer.setClip(0, 0, 0, 0);
                o.posX = (short) (renderer.width - 103);
                o.drawX = o.posX;
                renderer.drawSprite(127, renderer.width - 8, o.drawY + 3, 33);
                renderer.drawSprite(128, o.drawX + 12, o.drawY + 17, 9);
                renderer.setClip(o.drawX, o.drawY, o.offsetX, o.offsetY);
            }
        } else if (event == 2) {
            if (o.id == 125) {
                iconDrawer.draw(renderer, o.drawX + 3, o.drawY + 86, 8);
            } else if (o.id == 334) {
                if (future.stage == STAGE_ACTIVE) {
                    int color = settings[7];
                    int character = renderer.width - 53;
                    int line = o.drawY + renderer.step - 3;
                    int font = 335 + (color / 3);
                    int charNum = color % 3;
                    renderer.prepare(DISP_W);
                    renderer.graphics.drawText(renderer.fonts[974], renderer.fonts[font], charNum + 1);
                    renderer.drawSprite(974, character, line, 16777215, 17);
                }
            } else if (o.id == 337) {
                if (future.stage == STAGE_ACTIVE) {
                    int character = renderer.width - 53 - 7;
                    int line = o.drawY + renderer.step - 3;
                    renderer.fillRect(character, line, 15, 15, iconDrawer.currentColor(), 8421504);
                }
            } else if (o.id == 338) {
                if (future.stage == STAGE_ACTIVE) {
                    int character = renderer.width - 53 - 7;
                    int line = o.drawY + renderer.step - 3;
                    renderer.fillRect(character, line, 15, 15, iconDrawer.bottomColor(), 8421504);
                }
            }
        } else if (event == 64) {
            if (o.id != 334 && o.id != 337 && o.id != 338) {
                if (o.type == 2) {
                    settings[7] = flags2[0];
                    settings[8] = flags2[1];
                    settings[9] = flags2[2];
                }
            } else if (renderer.isSet(2572)) {
                int direction = (renderer.isSet(2052)) ? 1 : -1;
                int settingIndex = (o.id == 334) ? 7 : (o.id == 337) ? 8 : 9;
                int limit = (o.id == 334) ? 6 : (o.id == 337) ? 4 : 4;
                settings[settingIndex] += direction;
                if (settings[settingIndex] >= limit) {
                    settings[settingIndex] = 0;
                }
                if (settings[settingIndex] < 0) {
                    settings[settingIndex] = limit - 1;
                }
                iconDrawer.change(renderer, settings[7], settings[8], settings[9]);
            }
        }
    }

    /**
     * Simpler variant of {@link #handleMessage}: opens the summary screen,
     * scrolls its rows in and draws the stats.
     */
    public void handleCommandAlt(int source, int slotIndex, int event) {
        Widget o = future.widgets[slotIndex];
        if (event == MESSAGE_START) {
            future.menuOpen = true;
            renderer.enable(310);
            renderer.enable(184);
            renderer.beginGroup(29);
            iconDrawer.show(renderer, settings[7], settings[8], settings[9]);
            for (int step = 0; step < 10; step++) {
                counters[step] = (step <= 6) ? 0 : -1;
            }
            counters[0]  = config.target;
            counters[5]  = config.accumulated;
            counters[6]  = player.seedA + counters[5];
            buttonMask = 0;
            brush.x = renderer.width + 10;
            brush.y = 40;
            index = 0;
            summaryX = STATS_BG_RIGHT;
            anchorY = renderer.height - OVERFLOW_PAD;
        } else if (event == 16) {
            future.menuOpen = false;
            iconDrawer.hide(renderer);
            renderer.draw(29);
            renderer.disable(184);
            renderer.disable(310);
        } else if (event == 8) {
            if (future.stage == STAGE_ACTIVE) {
                int half = renderer.width / 2;
                if (brush.x > half) {
                    brush.x = clampToward(brush.x, half, 3);
                } else {
                    nextRow: {
                        do {
                            if (index >= MAX_SLOTS) {
                                break nextRow;
                            }
                            index++;
                        } while (index >= MAX_SLOTS || counters[index] <= 0);
                        brush.x = renderer.width + 10;
                    }
                }
            }
            int pressed = renderer.readKey(8323, future.elapsed);
            if ((buttonMask & 1) == 1 && (pressed == 1 || pressed == 128)) {
                brush.y += renderer.step;
            }
            if ((buttonMask & 2) == 2 && (pressed == 2 || pressed == 0x2000)) {
                brush.y -= renderer.step;
            }
        } else if (event == 1) {
            if (o.type == 10) {
                if (future.stage == STAGE_ACTIVE) {
                    o.flags &= ~4;
                }
            }
        } else if (event == 2) {
            if (o.id == 8) {
                iconDrawer.draw(renderer, 8, 107, 8);
                if (future.stage == STAGE_ACTIVE || future.stage == STAGE_STATS) {
                    drawStats(brush.x, brush.y, renderer.width / 2);
                }
                if (player.counterA > 0) {
                    int rowOffset = (9 - player.counterA) * 7 + 5;
                    renderer.setClip(0, o.drawY + rowOffset, 0, 0);
                    renderer.drawSprite(9, o.drawX + 13, o.drawY + 6, 9);
                }
                future.redrawNeeded = true;
            }
        }
    }

}

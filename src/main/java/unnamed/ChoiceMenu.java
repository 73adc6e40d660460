/*
 * Runs a four-row picker in which each row browses the members of one save group, and each row can
 * hold one chosen member that feeds menu.songLoops. update handles the keys, the shared scroll and
 * marker animations, and the random "rolling" picks. draw renders each row's visible strip, marker
 * and label from the same state. BattleMenu holds the per-row browsedIndex, chosenIndex and
 * chosenLoops arrays, and this class changes them directly. Whenever a selection changes,
 * selectionPending is set, and menu.writeMidi(true) runs once every marker has finished sliding.
 */
package unnamed;

public final class ChoiceMenu {
    /**
     * Per-row index that a roll moves browsedIndex toward; -1 keeps that row out of the roll.
     */
    public int[] targetIndex = new int[4];
    public boolean rolling;
    /**
     * update does nothing unless this is 0; draw hides highlights, labels and the cursor when it
     * is 7; initialize treats 7 as a resume that keeps the current layout.
     */
    public int state;
    /**
     * Y of the cursor frame. draw slides it toward the cursor row's y (row * 52 + 1), so 1 is row
     * 0 and 157 is row 3.
     */
    public int highlightY;
    public int cursor;
    public boolean selectionPending;
    /**
     * Bit i is set when row i has a chosen member; 15 means all four rows are chosen.
     */
    public int activeMask;
    /**
     * Marker x positions: -60 is off-screen to the left and 27 is the shown position. currentX
     * steps toward targetX by 3 each update.
     */
    public int[] targetX = new int[4];
    public int[] colorIndex = new int[4];
    /**
     * Short sideways slide for the cursor row after browsing, set to ±250, decayed by dt, and
     * drawn as an offset of scrollOffset / 25 pixels.
     */
    public int scrollOffset;
    public int[] currentX = new int[4];

    public final void clearState(Display2 canvas) {
        this.state = 0;
    }

    /**
     * Loads four resource ids, and release frees the same ids. A fresh entry rebuilds the markers
     * and activeMask from menu.chosenLoops.
     */
    public final void initialize(BattleMenu menu, Display2 canvas) {
        canvas.loadResource(723);
        canvas.loadResource(326);
        canvas.loadResource(1);
        canvas.loadResource(33);
        // Resuming from state 7 keeps cursor, browse and marker positions, and only re-arms the
        // MIDI write if something is chosen.
        if (this.state == 7) {
            this.state = 0;
            this.selectionPending = this.activeMask != 0;
        } else {
            this.cursor = 0;
            this.activeMask = 0;
            this.highlightY = 1;
            this.scrollOffset = 0;
            this.rolling = false;
            for (int i = 0; i < 4; ++i) {
                this.targetX[i] = -60;
                this.currentX[i] = -60;
                // songLoops starts as a copy of chosenLoops; a chosen row's marker slides in from
                // -60 to 27.
                menu.songLoops[i] = menu.chosenLoops[i];
                if (menu.chosenLoops[i] != -1) {
                    this.activeMask |= 1 << i;
                    this.targetX[i] = 27;
                    this.colorIndex[i] = menu.bandIndexOf(menu.chosenLoops[i]);
                }
            }
            this.selectionPending = this.activeMask != 0;
        }
    }

    public final void release(Display2 canvas) {
        canvas.freeResource(723);
        canvas.freeResource(326);
        canvas.freeResource(1);
        canvas.freeResource(33);
        this.state = 0;
    }

    /**
     * Per-frame logic: it decays the scroll, advances the markers, handles navigation, then at
     * most one action key in priority order, and finally flushes a pending selection.
     */
    public final void update(BattleMenu menu, Display2 canvas, SaveState save, int dt) {
        if (this.state != 0) {
            return;
        }
        // Example: a scrollOffset of 250 with a dt of 40 becomes 210, and it is clamped so it
        // never crosses 0.
        if (this.scrollOffset != 0) {
            if (this.scrollOffset > 0) {
                this.scrollOffset = Display2.max(this.scrollOffset - dt, 0);
            } else {
                this.scrollOffset = Display2.min(this.scrollOffset + dt, 0);
            }
        }
        for (int i = 0; i < 4; ++i) {
            if (this.currentX[i] == this.targetX[i]) continue;
            this.currentX[i] = menu.clampToward(this.currentX[i], this.targetX[i], 3);
        }
        int key = canvas.pollKeys(10895, dt);
        // Navigation is ignored while a roll is animating.
        if (this.rolling || this.state == 7) {
            key = 0;
        }
        int tmp = this.cursor;
        if (key == Display2.KEY_DOWN || key == 8192) {
            ++tmp;
        }
        if (key == Display2.KEY_UP || key == 128) {
            --tmp;
        }
        if (tmp != this.cursor) {
            // Wrapping snaps highlightY straight to the new row, so the cursor frame does not
            // slide across the whole list; ordinary moves leave it to slide in draw.
            if (tmp >= 4) {
                tmp = 0;
                this.highlightY = 1;
            } else if (tmp < 0) {
                tmp = 3;
                this.highlightY = 157;
            }
            this.cursor = tmp;
            this.scrollOffset = 0;
        }
        tmp = menu.browsedIndex[this.cursor];
        if (key == Display2.KEY_RIGHT || key == 2048) {
            ++tmp;
        }
        if (key == Display2.KEY_LEFT || key == 512) {
            --tmp;
        }
        // The browse index is clamped to [0, groupSize - 1] and does not wrap. A change starts a
        // scroll of 250 when moving right and -250 when moving left.
        if (tmp >= save.groupSizes[this.cursor]) {
            tmp = save.groupSizes[this.cursor] - 1;
        }
        if (tmp < 0) {
            tmp = 0;
        }
        if (tmp != menu.browsedIndex[this.cursor]) {
            this.scrollOffset = tmp < menu.browsedIndex[this.cursor] ? -250 : 250;
            menu.browsedIndex[this.cursor] = tmp;
        }
        // Each rolling row steps its browsedIndex toward targetIndex. When it arrives, a row not
        // yet in activeMask becomes chosen and its marker re-enters from the left. The roll ends,
        // and syncSelection runs, once no row is still moving.
        if (this.rolling) {
            boolean allDone = true;
            for (int i = 0; i < 4; ++i) {
                if (this.targetIndex[i] == -1) continue;
                menu.browsedIndex[i] = menu.clampToward(menu.browsedIndex[i], this.targetIndex[i], 3);
                if (menu.browsedIndex[i] == this.targetIndex[i]) {
                    if ((this.activeMask & 1 << i) != 0) continue;
                    menu.chosenIndex[i] = menu.browsedIndex[i];
                    menu.chosenLoops[i] = save.groupMembers[i][menu.chosenIndex[i]];
                    this.colorIndex[i] = menu.bandIndexOf(menu.chosenLoops[i]);
                    this.activeMask |= 1 << i;
                    this.currentX[i] = -60;
                    this.targetX[i] = 27;
                    continue;
                }
                allDone = false;
            }
            if (allDone) {
                this.syncSelection(menu, canvas);
                this.rolling = false;
            }
        } else if (canvas.isKeyPressed(menu.debugKeyMask & 0x40) || canvas.isKeyPressed(Display2.KEY_POUND)) {
            this.rolling = true;
            for (int i = 0; i < 4; ++i) {
                menu.chosenIndex[i] = -1;
                menu.chosenLoops[i] = -1;
                while ((tmp = canvas.nextRandom(save.groupSizes[i])) == menu.browsedIndex[i]) {
                }
                this.targetIndex[i] = tmp;
            }
            this.activeMask = 0;
        } else if (canvas.isKeyPressed(menu.debugKeyMask & 0x80)) {
            this.rolling = true;
            for (int i = 0; i < 4; ++i) {
                if (i == this.cursor) {
                    menu.chosenIndex[i] = -1;
                    menu.chosenLoops[i] = -1;
                    while ((tmp = canvas.nextRandom(save.groupSizes[i])) == menu.browsedIndex[i]) {
                    }
                    this.targetIndex[i] = tmp;
                    this.activeMask &= ~(1 << i);
                    continue;
                }
                if ((this.activeMask & 1 << i) != 0) {
                    this.targetIndex[i] = menu.browsedIndex[i];
                    continue;
                }
                this.targetIndex[i] = -1;
            }
        } else if (canvas.isKeyPressed(menu.debugKeyMask & 0x100)) {
            this.rolling = true;
            // Bit 0x100 sends every row to the index of the member whose id matches the cursor
            // row's current member. The last match wins, and a row with no match keeps its
            // previous targetIndex.
            byte targetID = save.groupMembers[this.cursor][menu.browsedIndex[this.cursor]];
            for (int i = 0; i < 4; ++i) {
                menu.chosenIndex[i] = -1;
                menu.chosenLoops[i] = -1;
                for (int j = 0; j < save.groupSizes[i]; ++j) {
                    if (save.groupMembers[i][j] != targetID) continue;
                    this.targetIndex[i] = j;
                }
            }
            this.activeMask = 0;
        } else if (canvas.isKeyPressed(menu.debugKeyMask & 0x400)) {
            this.rolling = true;
            for (int i = 0; i < 4; ++i) {
                if (i == this.cursor) {
                    if ((this.activeMask & 1 << i) != 0) {
                        this.targetIndex[i] = menu.browsedIndex[i];
                        continue;
                    }
                    this.targetIndex[i] = -1;
                    continue;
                }
                menu.chosenIndex[i] = -1;
                menu.chosenLoops[i] = -1;
                while ((tmp = canvas.nextRandom(save.groupSizes[i])) == menu.browsedIndex[i]) {
                }
                this.targetIndex[i] = tmp;
                this.activeMask &= ~(1 << i);
            }
        } else if (canvas.isKeyPressed(menu.debugKeyMask & 0x800)) {
            // Bit 0x800 toggles everything. If the cursor row is chosen, all rows are cleared;
            // otherwise every row chooses its browsed member.
            boolean clearAll = menu.chosenLoops[this.cursor] != -1;
            for (int i = 0; i < 4; ++i) {
                if (clearAll) {
                    menu.chosenIndex[i] = -1;
                    menu.chosenLoops[i] = -1;
                    menu.songLoops[i] = -1;
                    this.targetX[i] = -60;
                    continue;
                }
                menu.chosenIndex[i] = menu.browsedIndex[i];
                menu.chosenLoops[i] = save.groupMembers[i][menu.chosenIndex[i]];
                menu.songLoops[i] = menu.chosenLoops[i];
                this.colorIndex[i] = menu.bandIndexOf(menu.chosenLoops[i]);
                this.targetX[i] = 27;
            }
            this.activeMask = clearAll ? 0 : 15;
            this.selectionPending = true;
        } else if (canvas.isKeyPressed(menu.debugKeyMask & 0x4000)) {
            if (this.activeMask == 15) {
                for (int i = 0; i < 4; ++i) {
                    // Bit 0x4000 works only with all four rows chosen. The scores are
                    // randomRange(0, 300) scaled by 100/300, so 150 gives 50, before the switch to
                    // screen 15.
                    menu.duel.slotScores[i] = canvas.randomRange(0, 300) * 100 / 300;
                }
                menu.duel.updateAverages();
                menu.battlefield.changeScreen(15);
            }
        } else if (canvas.isKeyPressed(1040) && this.state == 0) {
            tmp = this.cursor;
            if (menu.chosenIndex[tmp] != menu.browsedIndex[tmp]) {
                menu.chosenIndex[tmp] = menu.browsedIndex[tmp];
                menu.chosenLoops[tmp] = save.groupMembers[tmp][menu.chosenIndex[tmp]];
                this.colorIndex[tmp] = menu.bandIndexOf(menu.chosenLoops[tmp]);
                this.targetX[tmp] = 27;
                this.currentX[tmp] = -60;
            } else {
                menu.chosenIndex[tmp] = -1;
                menu.chosenLoops[tmp] = -1;
                this.targetX[tmp] = -60;
            }
            this.syncSelection(menu, canvas);
        }
        if (this.selectionPending) {
            // report the selection once every marker has reached its target
            boolean done = true;
            // The loop stops at the first marker still moving; a moving marker leaves the flag set
            // for the next frame.
            for (int i = 0; i < 4 && done; ++i) {
                done = this.currentX[i] == this.targetX[i];
            }
            if (done) {
                menu.writeMidi(true);
                this.selectionPending = false;
            } else {
                this.selectionPending = true;
            }
        }
    }

    public final void draw(BattleMenu menu, Display2 canvas, SaveState save, int bx, int by) {
        // Row i is drawn at y = i * 52 + 1. The strip area is image 79's width minus 62, and
        // images 34 and 36 are split into six equal cells.
        int cursorRowY = this.cursor * 52 + 1;
        int selectorAreaWidth = canvas.imageWidth(79) - 62;
        int selectorBoxWidth = canvas.imageWidth(34) / 6;
        int selectorBoxLeft = selectorAreaWidth / 2 - selectorBoxWidth / 2;
        int spriteCellWidth = canvas.imageWidth(36) / 6;
        for (int i = 0; i < 4; ++i) {
            // A row is lit if it is chosen, if it is the cursor row with the cursor frame settled
            // on it, or if it takes part in a roll.
            boolean highlight = menu.chosenLoops[i] != -1 || i == this.cursor && this.highlightY == cursorRowY || this.rolling && this.targetIndex[i] != -1;
            int drawY = i * 52 + 1;
            if (this.state == 7) {
                highlight = false;
            }
            if (highlight) {
                canvas.drawImage(33, bx, by + drawY, 9);
            }
            int lit = highlight ? 1 : 0;
            // Only members within 7 of the browsed index are drawn. Left neighbours sit at
            // negative multiples of the cell width before the centre box, and right ones after it;
            // both are shifted by the cursor row's scroll.
            for (int j = 0; j < save.groupSizes[i]; ++j) {
                int d = j - menu.browsedIndex[i];
                if (d < -7) continue;
                if (d > 7) break;
                canvas.setClip(bx + 56, by + drawY, selectorAreaWidth, 52);
                int memberColor = menu.bandIndexOf(save.groupMembers[i][j]);
                if (d < 0) {
                    canvas.drawFrame(36 + lit, memberColor, 6, bx + 56 + selectorBoxLeft - spriteCellWidth + d * spriteCellWidth + (i == this.cursor ? this.scrollOffset / 25 : 0), by + drawY + 5, 9);
                } else if (d == 0) {
                    canvas.drawFrame(34 + lit, memberColor, 6, bx + 56 + selectorBoxLeft, by + drawY + 5, 9);
                    if (save.groupFlags[i][j] == 1) {
                        canvas.drawFrame(43, lit, 2, bx + 56 + selectorBoxLeft, by + drawY + 5, 9);
                    }
                } else {
                    canvas.drawFrame(38 + lit, memberColor, 6, bx + 56 + selectorBoxLeft + selectorBoxWidth + d * spriteCellWidth + (i == this.cursor ? this.scrollOffset / 25 : 0), by + drawY + 5, 9);
                }
                if (d == 0) {
                    canvas.setClip(bx, 0, 0, 0);
                    // bandValues sets how many pips are drawn, right-aligned at 6-pixel steps; the
                    // clip is cleared first so pips outside the strip still show.
                    int pips = menu.bandValues[i][save.groupMembers[i][j]];
                    while (pips-- > 0) {
                        canvas.drawFrame(42, lit, 2, bx + 56 + selectorAreaWidth - pips * 6, by + drawY + 36, 33);
                    }
                    // The marker shows while it slides, or while the row is lit and chosen. It
                    // animates only when settled and not rolling: for example, clock 200 gives 200
                    // % 333 / 83 = 2.
                    if (this.currentX[i] != this.targetX[i] || highlight && menu.chosenIndex[i] != -1) {
                        int cursorFrame = 0;
                        if (this.currentX[i] == this.targetX[i] && !this.rolling) {
                            cursorFrame = menu.clock % 333 / 83;
                        }
                        int[] colors = new int[]{0xff0000, 16711935, 8388736, 8421376, 65535, 28672};
                        canvas.fillRect(bx + this.currentX[i] - 6, by + drawY + 25 - 6, 12, 12, colors[this.colorIndex[i]], colors[this.colorIndex[i]]);
                        canvas.drawFrame(40, cursorFrame, 4, bx + this.currentX[i], by + drawY + 25, 18);
                    }
                }
                canvas.setClip(0, 0, 0, 0);
            }
            if (this.state == 7) continue;
            canvas.selectFont(highlight ? 132 : 135);
            // Label string offsets: the name index is member * 4 + row, and the colour name is
            // indexed by bandIndexOf.
            int nameIndex = save.groupMembers[i][menu.browsedIndex[i]] * 4 + i;
            int memberColor = menu.bandIndexOf(save.groupMembers[i][menu.browsedIndex[i]]);
            canvas.painter.formatString(canvas.strings[973], canvas.strings[883], canvas.strings[723 + nameIndex]);
            canvas.painter.formatStrings(canvas.strings[974], canvas.strings[332], canvas.strings[973], canvas.strings[326 + memberColor]);
            canvas.drawText(974, bx + 56, by + drawY + 41, 0xFFFFFF, 10);
        }
        if (this.state != 7) {
            int cursorY = this.cursor * 52 + 1;
            // The left and right arrows show only once the cursor frame has reached the cursor
            // row, and only if the browse index can still move that way.
            if (menu.browsedIndex[this.cursor] > 0 && this.highlightY == cursorY) {
                canvas.drawFrame(41, 0, 2, bx + 56 + selectorBoxLeft, by + cursorY + 18, 34);
            }
            if (menu.browsedIndex[this.cursor] < save.groupSizes[this.cursor] - 1 && this.highlightY == cursorY) {
                canvas.drawFrame(41, 1, 2, bx + 56 + selectorBoxLeft + selectorBoxWidth, by + cursorY + 18, 10);
            }
            // Moving highlightY here means the cursor frame's slide runs at draw rate, by 3 per
            // draw.
            this.highlightY = menu.clampToward(this.highlightY, cursorY, 3);
            canvas.drawFrame(1, this.cursor, 4, bx, by + this.highlightY, 9);
        }
    }

    /**
     * Copies chosenLoops into songLoops, rebuilds activeMask from the rows that are chosen, and
     * re-arms the deferred writeMidi.
     */
    public final void syncSelection(BattleMenu menu, Display2 canvas) {
        this.activeMask = 0;
        for (int i = 0; i < 4; ++i) {
            menu.songLoops[i] = menu.chosenLoops[i];
            if (menu.chosenLoops[i] != -1) {
                this.activeMask |= 1 << i;
            }
        }
        this.selectionPending = true;
    }
}

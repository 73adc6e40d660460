package unnamed;

public final class ChoiceMenu {
    public int[] targetIndex = new int[4];
    public boolean awaitingInput;
    public int state;
    public int highlightY;
    public int cursor;
    public boolean needsRedraw;
    public int activeMask;
    public int[] targetX = new int[4];
    public int[] colorIndex = new int[4];
    public int scrollOffset;
    public int[] currentX = new int[4];

    public final void clearState(Display2 ctx) {
        this.state = 0;
    }

    public final void initialize(BattleMenu menu, Display2 ctx) {
        ctx.loadResource(723);
        ctx.loadResource(326);
        ctx.loadResource(1);
        ctx.loadResource(33);
        if (this.state == 7) {
            this.state = 0;
            this.needsRedraw = this.activeMask != 0;
        } else {
            this.cursor = 0;
            this.activeMask = 0;
            this.highlightY = 1;
            this.scrollOffset = 0;
            this.awaitingInput = false;
            for (int i = 0; i < 4; ++i) {
                this.targetX[i] = -60;
                this.currentX[i] = -60;
                menu.candidate[i] = menu.ids[i];
                if (menu.ids[i] != -1) {
                    this.activeMask |= 1 << i;
                    this.targetX[i] = 27;
                    this.colorIndex[i] = menu.bandIndexOf(menu.ids[i]);
                }
            }
            this.needsRedraw = this.activeMask != 0;
        }
    }

    public final void sendReset(Display2 ctx) {
        ctx.freeResource(723);
        ctx.freeResource(326);
        ctx.freeResource(1);
        ctx.freeResource(33);
        this.state = 0;
    }

    public final void update(BattleMenu menu, Display2 ctx, SaveState data, int dt) {
        if (this.state != 0) {
            return;
        }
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
        int mask = ctx.pollKeys(10895, dt);
        if (this.awaitingInput || this.state == 7) {
            mask = 0;
        }
        int tmp = this.cursor;
        if (mask == 2 || mask == 8192) {
            ++tmp;
        }
        if (mask == 1 || mask == 128) {
            --tmp;
        }
        if (tmp != this.cursor) {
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
        tmp = menu.colCounts[this.cursor];
        if (mask == 4 || mask == 2048) {
            ++tmp;
        }
        if (mask == 8 || mask == 512) {
            --tmp;
        }
        if (tmp >= data.groupSizes[this.cursor]) {
            tmp = data.groupSizes[this.cursor] - 1;
        }
        if (tmp < 0) {
            tmp = 0;
        }
        if (tmp != menu.colCounts[this.cursor]) {
            this.scrollOffset = tmp < menu.colCounts[this.cursor] ? -250 : 250;
            menu.colCounts[this.cursor] = tmp;
        }
        if (this.awaitingInput) {
            boolean allDone = true;
            for (int i = 0; i < 4; ++i) {
                if (this.targetIndex[i] == -1) continue;
                menu.colCounts[i] = menu.clampToward(menu.colCounts[i], this.targetIndex[i], 3);
                if (menu.colCounts[i] == this.targetIndex[i]) {
                    if ((this.activeMask & 1 << i) != 0) continue;
                    menu.savedRegs[i] = menu.colCounts[i];
                    menu.ids[i] = data.groupMembers[i][menu.savedRegs[i]];
                    this.colorIndex[i] = menu.bandIndexOf(menu.ids[i]);
                    this.activeMask |= 1 << i;
                    this.currentX[i] = -60;
                    this.targetX[i] = 27;
                    continue;
                }
                allDone = false;
            }
            if (allDone) {
                this.syncSelection(menu, ctx);
                this.awaitingInput = false;
            }
        } else if (ctx.isKeyPressed(menu.pageEnd & 0x40) || ctx.isKeyPressed(65536)) {
            this.awaitingInput = true;
            for (int i = 0; i < 4; ++i) {
                menu.savedRegs[i] = -1;
                menu.ids[i] = -1;
                while ((tmp = ctx.nextRandom(data.groupSizes[i])) == menu.colCounts[i]) {
                }
                this.targetIndex[i] = tmp;
            }
            this.activeMask = 0;
        } else if (ctx.isKeyPressed(menu.pageEnd & 0x80)) {
            this.awaitingInput = true;
            for (int i = 0; i < 4; ++i) {
                if (i == this.cursor) {
                    menu.savedRegs[i] = -1;
                    menu.ids[i] = -1;
                    while ((tmp = ctx.nextRandom(data.groupSizes[i])) == menu.colCounts[i]) {
                    }
                    this.targetIndex[i] = tmp;
                    this.activeMask &= ~(1 << i);
                    continue;
                }
                if ((this.activeMask & 1 << i) != 0) {
                    this.targetIndex[i] = menu.colCounts[i];
                    continue;
                }
                this.targetIndex[i] = -1;
            }
        } else if (ctx.isKeyPressed(menu.pageEnd & 0x100)) {
            this.awaitingInput = true;
            byte targetID = data.groupMembers[this.cursor][menu.colCounts[this.cursor]];
            for (int i = 0; i < 4; ++i) {
                menu.savedRegs[i] = -1;
                menu.ids[i] = -1;
                for (int j = 0; j < data.groupSizes[i]; ++j) {
                    if (data.groupMembers[i][j] != targetID) continue;
                    this.targetIndex[i] = j;
                }
            }
            this.activeMask = 0;
        } else if (ctx.isKeyPressed(menu.pageEnd & 0x400)) {
            this.awaitingInput = true;
            for (int i = 0; i < 4; ++i) {
                if (i == this.cursor) {
                    if ((this.activeMask & 1 << i) != 0) {
                        this.targetIndex[i] = menu.colCounts[i];
                        continue;
                    }
                    this.targetIndex[i] = -1;
                    continue;
                }
                menu.savedRegs[i] = -1;
                menu.ids[i] = -1;
                while ((tmp = ctx.nextRandom(data.groupSizes[i])) == menu.colCounts[i]) {
                }
                this.targetIndex[i] = tmp;
                this.activeMask &= ~(1 << i);
            }
        } else if (ctx.isKeyPressed(menu.pageEnd & 0x800)) {
            boolean roster = menu.ids[this.cursor] != -1;
            for (int i = 0; i < 4; ++i) {
                if (roster) {
                    menu.savedRegs[i] = -1;
                    menu.ids[i] = -1;
                    menu.candidate[i] = -1;
                    this.targetX[i] = -60;
                    continue;
                }
                menu.savedRegs[i] = menu.colCounts[i];
                menu.ids[i] = data.groupMembers[i][menu.savedRegs[i]];
                menu.candidate[i] = menu.ids[i];
                this.colorIndex[i] = menu.bandIndexOf(menu.ids[i]);
                this.targetX[i] = 27;
            }
            this.activeMask = roster ? 0 : 15;
            this.needsRedraw = true;
        } else if (ctx.isKeyPressed(menu.pageEnd & 0x4000)) {
            if (this.activeMask == 15) {
                for (int i = 0; i < 4; ++i) {
                    tmp = ctx.randomRange(0, 300) * 100 / 300;
                    menu.input.slotScores[i] = tmp;
                }
                menu.input.updateAverages();
                menu.battlefield.changeScreen(15);
            }
        } else if (ctx.isKeyPressed(1040) && this.state == 0) {
            tmp = this.cursor;
            if (menu.savedRegs[tmp] != menu.colCounts[tmp]) {
                menu.savedRegs[tmp] = menu.colCounts[tmp];
                menu.ids[tmp] = data.groupMembers[tmp][menu.savedRegs[tmp]];
                this.colorIndex[tmp] = menu.bandIndexOf(menu.ids[tmp]);
                this.targetX[tmp] = 27;
                this.currentX[tmp] = -60;
            } else {
                menu.savedRegs[tmp] = -1;
                menu.ids[tmp] = -1;
                this.targetX[tmp] = -60;
            }
            this.syncSelection(menu, ctx);
        }
        if (this.needsRedraw) {
            // report the selection once every marker has reached its target
            boolean done = true;
            for (int i = 0; i < 4 && done; ++i) {
                done = this.currentX[i] == this.targetX[i];
            }
            if (done) {
                menu.writeMidi(true);
                this.needsRedraw = false;
            } else {
                this.needsRedraw = true;
            }
        }
    }

    public final void draw(BattleMenu menu, Display2 ctx, SaveState data, int bx, int by) {
        int legendTop = this.cursor * 52 + 1;
        int selectorAreaWidth = ctx.imageWidth(79) - 62;
        int selectorBoxWidth = ctx.imageWidth(34) / 6;
        int selectorBoxLeft = selectorAreaWidth / 2 - selectorBoxWidth / 2;
        int spriteCellWidth = ctx.imageWidth(36) / 6;
        for (int i = 0; i < 4; ++i) {
            boolean highlight = menu.ids[i] != -1 || i == this.cursor && this.highlightY == legendTop || this.awaitingInput && this.targetIndex[i] != -1;
            int drawY = i * 52 + 1;
            if (this.state == 7) {
                highlight = false;
            }
            if (highlight) {
                ctx.drawImage(33, bx, by + drawY, 9);
            }
            int hoplite = highlight ? 1 : 0;
            for (int j = 0; j < data.groupSizes[i]; ++j) {
                int d = j - menu.colCounts[i];
                if (d < -7) continue;
                if (d > 7) break;
                ctx.setClip(bx + 56, by + drawY, selectorAreaWidth, 52);
                int hopliteColorOffset = menu.bandIndexOf(data.groupMembers[i][j]);
                if (d < 0) {
                    ctx.drawFrame(36 + hoplite, hopliteColorOffset, 6, bx + 56 + selectorBoxLeft - spriteCellWidth + d * spriteCellWidth + (i == this.cursor ? this.scrollOffset / 25 : 0), by + drawY + 5, 9);
                } else if (d == 0) {
                    ctx.drawFrame(34 + hoplite, hopliteColorOffset, 6, bx + 56 + selectorBoxLeft, by + drawY + 5, 9);
                    if (data.groupFlags[i][j] == 1) {
                        ctx.drawFrame(43, hoplite, 2, bx + 56 + selectorBoxLeft, by + drawY + 5, 9);
                    }
                } else {
                    ctx.drawFrame(38 + hoplite, hopliteColorOffset, 6, bx + 56 + selectorBoxLeft + selectorBoxWidth + d * spriteCellWidth + (i == this.cursor ? this.scrollOffset / 25 : 0), by + drawY + 5, 9);
                }
                if (d == 0) {
                    ctx.setClip(bx, 0, 0, 0);
                    int loop = menu.bandValues[i][data.groupMembers[i][j]];
                    while (loop-- > 0) {
                        ctx.drawFrame(42, hoplite, 2, bx + 56 + selectorAreaWidth - loop * 6, by + drawY + 36, 33);
                    }
                    if (this.currentX[i] != this.targetX[i] || highlight && menu.savedRegs[i] != -1) {
                        int cursorFrame = 0;
                        if (this.currentX[i] == this.targetX[i] && !this.awaitingInput) {
                            cursorFrame = menu.idleTicks2 % 333 / 83;
                        }
                        int[] colors = new int[]{0xff0000, 16711935, 8388736, 8421376, 65535, 28672};
                        ctx.fillRect(bx + this.currentX[i] - 6, by + drawY + 25 - 6, 12, 12, colors[this.colorIndex[i]], colors[this.colorIndex[i]]);
                        ctx.drawFrame(40, cursorFrame, 4, bx + this.currentX[i], by + drawY + 25, 18);
                    }
                }
                ctx.setClip(0, 0, 0, 0);
            }
            if (this.state == 7) continue;
            ctx.selectFont(highlight != false ? 132 : 135);
            int portraitFont = data.groupMembers[i][menu.colCounts[i]] * 4 + i;
            int portraitColOffset = menu.bandIndexOf(data.groupMembers[i][menu.colCounts[i]]);
            ctx.painter.formatString(ctx.strings[973], ctx.strings[883], ctx.strings[723 + portraitFont]);
            ctx.painter.formatStrings(ctx.strings[974], ctx.strings[332], ctx.strings[973], ctx.strings[326 + portraitColOffset]);
            ctx.drawText(974, bx + 56, by + drawY + 41, 0xFFFFFF, 10);
        }
        if (this.state != 7) {
            int cursorY = this.cursor * 52 + 1;
            if (menu.colCounts[this.cursor] > 0 && this.highlightY == cursorY) {
                ctx.drawFrame(41, 0, 2, bx + 56 + selectorBoxLeft, by + cursorY + 18, 34);
            }
            if (menu.colCounts[this.cursor] < data.groupSizes[this.cursor] - 1 && this.highlightY == cursorY) {
                ctx.drawFrame(41, 1, 2, bx + 56 + selectorBoxLeft + selectorBoxWidth, by + cursorY + 18, 10);
            }
            this.highlightY = menu.clampToward(this.highlightY, cursorY, 3);
            ctx.drawFrame(1, this.cursor, 4, bx, by + this.highlightY, 9);
        }
    }

    public final void syncSelection(BattleMenu menu, Display2 ctx) {
        this.activeMask = 0;
        for (int i = 0; i < 4; ++i) {
            menu.candidate[i] = menu.ids[i];
            if (menu.ids[i] != -1) {
                this.activeMask |= 1 << i;
            }
        }
        this.needsRedraw = true;
    }
}

package unnamed;

public final class BattleMenu {

    public Canvas2 renderer;
    public Battlefield battlefield;
    public SaveState player;
    public Drawer iconDrawer;
    public BattleController config;
    public int[] settings = new int[17];
    public boolean paused;
    public boolean changed;
    public int[] buffer3 = new int[4];
    public int cursorY2;
    public Slot[] slots = new Slot[11];
    public Slot[] backSlots = new Slot[11];
    public int dragCount;
    public byte[] buffer = new byte[13];
    public byte[] checksumBytes = new byte[13];
    public int[] indices = new int[13];
    public int combo2;
    public int count;
    public int anchor;
    public int lineEnd;
    public int caseMode;
    public int lastFlags;
    public int lastChar;
    public int idleTicks;
    public Bounds area;
    public int anchorX;
    public int anchorY2;
    public int cursorY3;
    public int delay;
    public int bank;
    public int bankCount;
    public int rowSpacing;
    public boolean overflow;
    public int countdown;
    public int drawY;
    public int lastSide;
    public int combo;
    public int chain;
    public int cursorX;
    public int cursorY;
    public byte buttonMask;
    public int clipTop;
    public int anchorY;
    public int index;
    public int[] counters = new int[10];
    public int[] codes = new int[40];

    // Moves the scroll offset while keys are held and notes whether more text lies below.
    public final void tick() {
        if (renderer.isHeld(129)) {
            if (delay < 0)
                delay += renderer.keyValue(132);
        } else if (renderer.isHeld(8194) && overflow)
            delay -= renderer.keyValue(132);
        overflow = (delay + rowSpacing) > bankCount;
        if (chain == 1) chain = -1;
    }

    // Text ids that need a value are formatted into text 973, which is returned instead.
    public final int resolveSprite(int id) {
        if (id == 468 ||
                id == 538 ||
                id == 539 ||
                id == 625 ||
                id == 544 ||
                id == 549 ||
                id == 633 ||
                id == 552 ||
                id == 556 ||
                id == 558 ||
                id == 561 ||
                id == 673 ||
                id == 675 ||
                id == 646 ||
                id == 577 ||
                id == 582 ||
                id == 659 ||
                id == 586 ||
                id == 702 ||
                id == 596) {
            renderer.textWriter.formatString(renderer.spriteTable[973], renderer.spriteTable[id], player.nameBytes);
            id = 973;
        }
        if (id == 536 ||
                id == 597 ||
                id == 601 ||
                id == 545 ||
                id == 609 ||
                id == 559 ||
                id == 553 ||
                id == 605 ||
                id == 570 ||
                id == 613 ||
                id == 578 ||
                id == 616 ||
                id == 583 ||
                id == 592) {
            int slot = settings[10];
            if ((slots[slot].flags & 0x80) == 128) {
                renderer.textWriter.formatNumber(renderer.spriteTable[973], renderer.spriteTable[id], slots[slot].value * 100);
            } else
                renderer.textWriter.formatNumber(renderer.spriteTable[973], renderer.spriteTable[id], slots[slot].value);
            id = 973;
        }
        return id;
    }

    public final void drawRow(int rowIndex, int y, int selected) {
        if (anchorX == anchorY2) return;
        int side = renderer.spriteTable[anchorX][0] - 11;
        combo = renderer.spriteTable[anchorX][1] - 11;
        int icon = side + 172;
        renderer.setColor(131);
        if (side == 0) {
            renderer.textWriter.copy(renderer.spriteTable[973], player.nameBytes);
            icon = 973;
        }
        renderer.setClip(rowIndex, 0, 160, 0);
        renderer.drawText(icon,
                rowIndex + 6,
                y + 9,
                16776960, 10);
        renderer.setClip(0, 0, 0, 0);
        if (rowIndex != selected || side != lastSide) {
            if (side == 0) {
                countdown = -renderer.spriteWidth(13);
                drawY = renderer.width + renderer.spriteWidth(13);
            } else {
                countdown = renderer.width;
                drawY = -renderer.spriteWidth(13);
            }
            lastSide = side;
        }
        if (rowIndex == selected) {
            int sprite = resolveSprite(anchorX);
            if (chain == 0) chain = 1;
            y += 20;
            renderer.setColor(131);
            if (side == 0) {
                rowIndex += 5;
                renderer.drawText(183,
                        rowIndex + 10,
                        y + 71,
                        16776960, 10);
            } else {
                rowIndex += 47;
                renderer.drawText(183,
                        rowIndex + 25,
                        y + 71,
                        16776960, 10);
            }
            if (side == 0) {
                drawY =
                        clampToward(drawY, selected + renderer.spriteWidth(12) - 33, 3);
                iconDrawer.draw(renderer, drawY, y + 76, 16);
            } else {
                drawY =
                        clampToward(drawY, selected + 3, 3);
                renderer.drawFrame(14, side - 1, 10, drawY, y + 76, 12);
            }
            countdown = clampToward(countdown, rowIndex, 1);
            cursorY3 = clampToward(cursorY3, delay, 6);
            renderer.drawSprite(13, countdown, y, 9);
            renderer.setColor(132);
            renderer.setClip(countdown + (side == 0 ? 6 : 8),
                    y + 3,
                    bank,
                    bankCount);
            renderer.drawTextWrapped(sprite,
                    countdown + (side == 0 ? 6 : 8),
                    y + 3 + cursorY3,
                    16777215, 255, 9, bank);
            renderer.setClip(0, 0, 0, 0);
            if (cursorY3 < 0) renderer.drawFrame(15, 0, 2, countdown + 121, y + 5, 33);
            if (overflow)
                renderer.drawFrame(15,
                        1, 2,
                        countdown + 121,
                        y + 5 + bankCount, 36);
        }
    }

    public final void setCursor(int x, int y) {
        cursorX = x;
        cursorY = y;
        settings[3] = cursorX;
        settings[4] = cursorY;
        renderer.sendSettings(settings, 13);
    }

    public final void drawStats(int rightX, int y, int leftX) {
        int rowY = y;
        renderer.setClip(0, clipTop, 0, anchorY - clipTop);
        byte flags = 0;
        if (y < clipTop) flags = 1;
        for (int row = 0; row <= index && row != 10; row++) {
            if (counters[row] < 0 || (counters[row] == 0 && row <= 6)) continue;
            int x = row == index ? rightX : leftX;
            renderer.drawSprite(29, x, rowY, 18);
            if (row < index) {
                if (row == 0 && config.progress < counters[row]) {
                    renderer.drawSprite(31, x, rowY, 18);
                } else
                    renderer.drawSprite(30, x + 2,
                            rowY - 4, 18);
            }
            x += 10;
            int half =
                    renderer.width / 2;
            int maxWidth = x < half ? half - x : renderer.width - leftX - 10 - 8;
            switch (row) {
                case 0 -> {
                    int iconId = 184;
                    if ((slots[config.phase].flags & 0x80) == 128) {
                        iconId++;
                    } else if ((slots[config.phase].flags & 0x40) == 64)
                        iconId =
                                184 + (config.phase - 2 + 1);
                    renderer.setColor(132);
                    renderer.textWriter.formatNumber(renderer.spriteTable[973], renderer.spriteTable[iconId], counters[row]);
                    rowY = renderer.drawTextWrapped(973,
                            x,
                            rowY, 16777215, 255, 10, maxWidth);
                }
                case 1 -> {
                    renderer.setColor(133);
                    renderer.textWriter.formatNumber(renderer.spriteTable[973], renderer.spriteTable[311], counters[row]);
                    rowY =
                            renderer.drawTextWrapped(973, x,
                                    rowY, 65280, 255, 10, maxWidth);
                }
                case 2 -> {
                    renderer.setColor(133);
                    int nextX = renderer.drawTextWrapped(312, x, rowY, 65280, 255, 10, maxWidth);
                    renderer.setColor(132);
                    rowY = renderer.drawTextWrapped(312 + counters[row], x, nextX, 16777215, 255, 10, maxWidth);
                }
                case 3 -> {
                    renderer.setColor(133);
                    rowY = renderer.drawTextWrapped(319, x, rowY, 65280, 255, 10, maxWidth);
                    renderer.setColor(132);
                    for (int band = 4; band <= 6; band++) {
                        if (config.counts[band] <= 0) continue;
                        rowY =
                                renderer.drawTextWrapped(319 + band - 4 + 1,
                                        x,
                                        rowY, 16777215, 255, 10, maxWidth);
                    }
                }
                case 4 -> {
                    renderer.setColor(133);
                    rowY = renderer.drawTextWrapped(323, x, rowY, 65280, 255, 10, maxWidth);
                    renderer.setColor(132);
                    for (int k = 0; k < counters[row]; k++) {
                        int group = codes[k] / 40;
                        int pos;
                        int spriteId =
                                (pos = codes[k] % 40) * 4 + group;
                        int band = bandIndexOf(pos);
                        renderer.textWriter.formatString(renderer.spriteTable[973], renderer.spriteTable[883], renderer.spriteTable[723 + spriteId]);
                        renderer.textWriter.formatStrings(renderer.spriteTable[974], renderer.spriteTable[332], renderer.spriteTable[973], renderer.spriteTable[326 + band]);
                        rowY = renderer.drawTextWrapped(974,
                                x,
                                rowY, 16777215, 255, 10, maxWidth);
                    }
                }
                case 5 -> {
                    renderer.setColor(132);
                    renderer.textWriter.formatNumber(renderer.spriteTable[973], renderer.spriteTable[324], counters[row]);
                    rowY = renderer.drawTextWrapped(973,
                            x,
                            rowY, 16777215, 255, 10, maxWidth);
                }
                case 6 -> {
                    renderer.setColor(132);
                    renderer.textWriter.formatNumber(renderer.spriteTable[973], renderer.spriteTable[325], counters[row]);
                    rowY = renderer.drawTextWrapped(973,
                            x,
                            rowY, 16777215, 255, 10, maxWidth);
                }
                case 7 -> {
                    renderer.setColor(131);
                    renderer.textWriter.formatNumber(renderer.spriteTable[973], renderer.spriteTable[153], counters[row]);
                    rowY = renderer.drawText(973,
                            x,
                            rowY, 16776960, 10);
                }
                case 8 -> {
                    renderer.setColor(131);
                    int nextX = renderer.drawText(154, x, rowY, 16776960, 10);
                    int fill;
                    int band = (fill =
                            player.entries[counters[row]].score) < 45 ? 0 : (fill < 85 ? 1 : 2);
                    renderer.drawFrame(25, band, 3, x, nextX, 10);
                    int textX =
                            x + (renderer.spriteWidth(25) / 3 + 5);
                    renderer.setColor(132);
                    renderer.textWriter.formatString(renderer.spriteTable[973], renderer.spriteTable[883], player.getEntryBytes(counters[row]));
                    rowY = renderer.drawText(973,
                            textX,
                            nextX, 16777215, 10);
                }
                case 9 -> {
                    renderer.setColor(131);
                    int nextX = renderer.drawText(155, x, rowY, 16776960, 10);
                    renderer.setColor(132);
                    for (int k = 0; k < counters[row]; k++) {
                        int group = codes[k] / 40;
                        int pos;
                        int spriteId =
                                (pos = codes[k] % 40) * 4 + group;
                        int band = bandIndexOf(pos);
                        renderer.drawFrame(26, band, 6, x, nextX, 10);
                        renderer.textWriter.formatString(renderer.spriteTable[973], renderer.spriteTable[883], renderer.spriteTable[723 + spriteId]);
                        renderer.drawText(973,
                                x + renderer.spriteWidth(26) / 6 + 5,
                                nextX, 16777215, 10);
                        nextX += renderer.spriteHeight(26) + 2;
                    }
                    rowY = nextX - (renderer.spriteHeight(26) + 2);
                }
            }
            if (rowY > anchorY) flags |= 2;
            rowY += renderer.lineHeight;
        }
        buttonMask = flags;
        battlefield.redrawNeeded = true;
    }

    public final void reset(int x, int y, int w, int h, int color) {
        for (int i = 0; i < 13; i++) buffer[i] = 0;
        for (int i = 0;
             i < renderer.textWriter.measure(checksumBytes); i++) {
            byte ch = checksumBytes[i];
            buffer[i] = ch;
            indices[i] = renderer.charWidth(ch, color) + (i > 0 ? 1 : 0);
        }
        this.combo2 = color;
        count = 0;
        anchor = 0;
        lineEnd = 0;
        caseMode = 0;
        lastFlags = 0;
        lastChar = 0;
        idleTicks = 0;
        area.x = x;
        area.y = y;
        area.width = w;
        area.height = h;
    }

    // Text entry: a pending character stays replaceable until another key or a timeout commits it.
    public final void handleKey(int elapsed) {
        if (renderer.hasInput(-1)) {
            int advanced;
            if ((advanced =
                    (lastFlags !=
                            renderer.key && anchor != lineEnd ? 1 : 0)) != 0) {
                count++;
                lastFlags = 0;
                anchor = lineEnd;
            }
            if ((renderer.key >= 32 && renderer.key <= 16384) || renderer.key == 65536) {
                byte code;
                if ((code = (byte) mapKeyCode(renderer.key)) == 0) return;
                if (count < 12) {
                    if (count < renderer.textWriter.measure(buffer) && anchor == lineEnd) {
                        for (int i = 11;
                             i > count; i--) {
                            buffer[i] = buffer[i - 1];
                            indices[i] = indices[i - 1];
                        }
                    }
                    if (caseMode != 3 && renderer.key >= 128 && renderer.key <= 16384) {
                        buffer[count] = code;
                        int width =
                                renderer.charWidth(code, combo2) + (count > 0 ? 1 : 0);
                        indices[count] = width;
                        lineEnd = anchor + width;
                    } else {
                        buffer[count] = code;
                        int width =
                                renderer.charWidth(code, combo2) + (count > 0 ? 1 : 0);
                        indices[count++] = width;
                        lineEnd = anchor + width;
                        anchor = lineEnd;
                        lastFlags = 0;
                    }
                }
                lastChar = code;
            } else if (renderer.key == 32768) {
                caseMode++;
                caseMode %= 4;
            } else if (renderer.key == 2) {
                if (count > 0) {
                    lineEnd -= indices[--count];
                    anchor = lineEnd;
                    lastFlags = 0;
                }
            } else if (renderer.key == 4 || renderer.key == 1) {
                if (count < renderer.textWriter.measure(buffer)) {
                    lineEnd += indices[count++];
                    anchor = lineEnd;
                    lastFlags = 0;
                } else if (count < 12 && advanced == 0 && (count == 0 || buffer[count - 1] != 32)) {
                    int spaceWidth = 0;
                    buffer[count] = 32;
                    int width =
                            renderer.charWidth((byte) 32, combo2);
                    indices[count++] = width;
                    lineEnd = anchor + width;
                    anchor = lineEnd;
                    lastFlags = 0;
                }
            } else if (renderer.key == 16777216 || renderer.key == 8) {
                if (count > 0) {
                    lineEnd -= indices[--count];
                    anchor = lineEnd;
                    lastFlags = 0;
                }
                for (int j = count; j < 12; j++) {
                    buffer[j] = buffer[j + 1];
                    indices[j] = indices[j + 1];
                }
            }
            idleTicks = 0;
            lastFlags = renderer.key;
            if (renderer.key >= 128 && renderer.key <= 16384) renderer.key = 0;
        }
        idleTicks += elapsed;
        if (idleTicks >= 2000 && anchor != lineEnd) {
            count++;
            lastFlags = 0;
            anchor = lineEnd;
        }
    }

    public final void drawCaret() {
        renderer.setColor(combo2);
        int x = area.x + 3, y = area.y + 1;
        renderer.setClip(x,
                y,
                area.width - 6,
                area.height -
                        2);
        for (; (x + lineEnd) >= (area.x + 3 + area.width - 6); x -= area.width / 2) ;
        int textY =
                y + (area.height - 2 -
                        renderer.lineHeight) / 2;
        renderer.textWriter.copy(renderer.spriteTable[973], buffer);
        renderer.drawText(973, x, textY, 16776960, 9);
        if (((idleTicks / 500) &
                (1)) == 0) {
            renderer.fillRect(x + anchor,
                    textY,
                    x + lineEnd, textY + renderer.lineHeight, 16777215);
        }
        battlefield.redrawNeeded = true;
    }
}

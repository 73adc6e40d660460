package unnamed;

// Event handling for the battle menu modes, where each mode runs through a sequence of steps
// that react to event codes.
public final class BattleMenu {

    public Canvas2 canvas2;
    public Battlefield battlefield;
    public SaveState saveState;

    public ChoiceMenu header;
    public Duel deck;
    public BattleController controller;

    public int[] settings = new int[17];
    public int offset;
    public boolean visible;
    public int[] candidate = new int[4];
    public int[] values = new int[4];
    public int[] temp = new int[4];
    public int selection;

    public Slot[] slots = new Slot[11];

    public int bonusPoints;
    public int activeChannel;
    public int level;
    public int focusRecord;
    public int selectedRecord;
    public byte[] buffer = new byte[13];
    public byte[] inputBuffer = new byte[13];
    public int rowCount;
    public int columnCount;
    public int caseMode;
    public Bounds area;
    public int messageId;
    public int nextMessageId;
    public int cursor;
    public int scroll;
    public int mode;
    public int step;
    public int waitTicks;

    public final boolean handleEvent2(int event, int code, int param) {

        // Ignore the event if we're not active.
        if (mode == 0) {
            return false;
        }

        if ((event == 8) && (param == 8) && canvas2.isPressed(-1) && matchKeys()) {
            return true;
        }

        // Get the record.
        Record record = battlefield.records[code];

        switch (mode) {
            case 1:
                if (event != 8) {
                    return false;
                }

                if (step == 0) {
                    if (param == 4) {
                        inputBuffer[0] = 0;
                        initTables();

                        canvas2.hideSprite   ( 446);
                        canvas2.hideSprite   ( 465);

                        slots[2].threshold = 1;
                        return false;
                    }
                    if (param == 256) {
                        if ((record.type != 1) && (record.type != 2)) {
                            if (record.kind == 171) {
                                record.flags &= 0xFFFFFFFB;
                            } else if (record.type == 3) {
                                int slotIndex = record.slotIndex;

                                if (saveState.counterA < slots[slotIndex].threshold) {
                                    record.kind = 158;
                                } else if ((slots[slotIndex].flags & 2) == 2) {
                                    record.kind = 157;
                                }
                            }
                        } else {
                            record.flags |= 0x0004;
                        }
                    } else if (param == 8) {

                        // Update the current team slot.
                        Record record2 = battlefield.records[battlefield.selected];
                        settings[10] = record2.slotIndex;
                        step++;
                    } else if ((param == 1024) && (record.kind == 171)) {
                        int i = canvas2.textWidth(record.labelId) / 2;
                        canvas2.fillRect(0, record.top - i - 5, canvas2.screenWidth, i * 4 + 11, 0, 0);
                    }

                    return true;
                }
                if (step == 1) {
                    if (param == 1) {
                        if (record.kind == 171) {
                            record.flags |= 0x0004;
                        } else if (record.kind == 12) {
                            if ((record.flags & 0x0004) == 4) {

                                start(465, 467);

                                record.flags &= 0xFFFFFFFB;
                            } else if (canvas2.isPressed(1040)) {
                                if (advance()) {
                                    start(467, 468);
                                    showTextBox(record.left + 34 + 25, record.top + 25 + canvas2.textWidth(131) * 2, 100, 20, 131);

                                    // Move to the next step.
                                    step++;
                                }
                            } else {
                                tick();
                            }
                        }
                    } else if (param == 8) {

                        // Update the current team slot.
                        Record record2 = battlefield.records[battlefield.selected];
                        settings[10] = record2.slotIndex;
                    } else if ((param == 2) && (record.kind == 12)) {
                        drawRow(record.left, record.top, record.value);
                    }

                    return true;
                }
                if (step == 2) {
                    if (param == 1) {
                        if (record.kind == 12) {

                            handleKey(battlefield.lastKey);
                            if (canvas2.isPressed(1040)) {
                                if ((canvas2.storage.read(buffer) > 0) && advance()) {

                                    canvas2.storage.write(saveState.nameBytes, buffer);
                                    saveState.saveHeader(canvas2, slots);

                                    // Move to the next step.
                                    step++;
                                    start(468, 471);
                                }
                            } else {
                                tick();
                            }
                        }
                    } else if (param == 8) {

                        // Update the current team slot.
                        Record record2 = battlefield.records[battlefield.selected];
                        settings[10] = record2.slotIndex;
                    } else if ((param == 2) && (record.kind == 12)) {
                        drawRow(record.left, record.top, record.value);

                        canvas2.drawText(446 + caseMode, area.left + area.width, area.top, 0xFFFF00, 36);
                        canvas2.fillRect(area.left, area.top, area.width, area.height, 0, 0xFFFFFF);

                        drawCaret();
                    }

                    return true;
                }
                if (step == 3) {
                    if (param == 1) {
                        if (record.kind == 12) {
                            if (canvas2.isPressed(1040)) {
                                if (advance()) {

                                    // Move to the next step.
                                    step++;

                                    battlefield.setMode(7);
                                }
                            } else {
                                tick();
                            }
                        }
                    } else if (param == 8) {

                        // Update the current team slot.
                        Record record2 = battlefield.records[battlefield.selected];
                        settings[10] = record2.slotIndex;
                    } else if ((param == 2) && (record.kind == 12)) {
                        drawRow(record.left, record.top, record.value);
                    }

                    return true;
                }
                if (step == 4) {
                    if (param == 16) {
                        canvas2.showSprite   ( 446);
                        canvas2.showSprite   ( 465);

                        step++;
                        setCursor(mode, step);
                        return false;
                    }
                    break;
                }
                if (step == 5) {
                    if (param == 4) {
                        canvas2.hideSprite   ( 446);
                        canvas2.hideSprite   ( 465);
                        return false;
                    }
                    if (param == 256) {
                        if ((record.type != 1) && (record.type != 2)) {
                            if (record.type == 3) {
                                int slotIndex = record.slotIndex;

                                if (saveState.counterA < slots[slotIndex].threshold) {
                                    record.kind = 158;
                                } else if ((slots[slotIndex].flags & 2) == 2) {
                                    record.kind = 157;
                                }
                            }
                        } else {
                            record.flags |= 0x0004;
                        }
                    } else if (param == 8) {

                        // Update the current team slot.
                        Record record2 = battlefield.records[battlefield.selected];
                        settings[10] = record2.slotIndex;
                    } else if (param == 1) {
                        if (record.kind == 12) {
                            if ((record.flags & 0x0004) == 4) {

                                start(471, 474);

                                record.flags &= 0xFFFFFFFB;
                            } else if (canvas2.isPressed(1040)) {
                                if (advance()) {

                                    start(474, -1);
                                    // Move to the next step.
                                    step++;
                                }
                            } else {
                                tick();
                            }
                        }
                    } else if ((param == 2) && (record.kind == 12)) {
                        drawRow(record.left, record.top, record.value);
                    }

                    return true;
                }
                if (step == 6) {
                    if (param == 16) {
                        canvas2.showSprite   ( 446);
                        canvas2.showSprite   ( 465);
                        return false;
                    }
                    if (param == 8) {

                        // Update the current team slot.
                        Record record2 = battlefield.records[battlefield.selected];
                        settings[10] = record2.slotIndex;
                    } else if (param == 1) {
                        if (record.kind == 12) {
                            if (canvas2.isPressed(1040)) {
                                if (advance()) {
                                    record.flags |= 0x0004;

                                    // Move to the next step.
                                    step++;

                                    setCursor(mode, step);
                                }
                            } else {
                                tick();
                            }
                        }
                    } else if ((param == 2) && (record.kind == 12)) {
                        drawRow(record.left, record.top, record.value);
                    }

                    return true;
                }
                if (step == 7) {
                    if (param == 16) {
                        canvas2.showSprite   ( 446);
                        canvas2.showSprite   ( 465);

                        if (battlefield.stage == 11) {
                            setCursor(2, 0);
                        }
                        break;
                    }
                    if (param == 1) {
                        if (record.type == 2) {
                            record.flags &= 0xFFFFFFFB;
                        }
                        break;
                    }
                    if ((param == 64) && (record.type == 1)) {
                        selectedRecord = battlefield.selected;
                        focusRecord = battlefield.focus;

                        if (settings[10] == 0) {
                            record.sprite = 11;
                        } else if (settings[10] == 1) {
                            record.sprite = 17;
                        }

                        return true;
                    }
                }
                break;
            case 2:
                if (event != 11) {
                    if (event == 8) {
                        setCursor(1, 7);
                    }
                    return false;
                }
                if (param == 4) {
                    canvas2.hideSprite   ( 475);

                    if (step == 0) {
                        reset();
                    }
                    switch (step) {
                        case 1:
                            step = 0;
                            reset();
                            break;
                        case 3:
                            step = 2;

                            // Clear the stored keys.
                            for (int i = 0; i < 4; i++) {
                                temp[i] = -1;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (param == 16) {
                    canvas2.showSprite   ( 475);

                    if (battlefield.stage == 14) {
                        setCursor(3, 0);
                    }
                    break;
                }
                if (param == 8) {
                    if (step != 2) {
                        canvas2.refresh();
                    }
                    break;
                }
                if (param == 1) {
                    if ((record.type != 1) && (record.type != 2)) {
                        if (record.kind == 12) {
                            if ((record.flags & 0x0004) == 4) {
                                if (step == 0) {

                                    start(475, 477);

                                    record.flags &= 0xFFFFFFFB;
                                    break;
                                }
                                if ((step == 2) && (header.activeMask == 15)) {
                                    boolean flag = false;

                                    // Stops at the first key that equals the stored one.
                                    for (int i = 0; (i < 4) && (!flag); i++) {
                                        flag = candidate[i] == temp[i];
                                    }
                                    if (!flag) {

                                        // Store the current keys.
                                        for (int k = 0; k < 4; k++) {
                                            temp[k] = candidate[k];
                                        }

                                        record.flags &= 0xFFFFFFFB;

                                        if (nextMessageId != 484) {
                                            messageId = 489;
                                        }
                                        start(messageId, -1);
                                        record.holdTime = 0;

                                        step++;
                                    }
                                }
                                break;
                            }
                            if (canvas2.isPressed(1040)) {
                                if (advance()) {
                                    if (nextMessageId == 477) {
                                        header.update(this, canvas2, saveState, battlefield.lastKey);

                                        start(477, 478);

                                        // Move to the next step.
                                        step++;
                                        break;
                                    }
                                    if (nextMessageId == 478) {
                                        start(478, 484);
                                        break;
                                    }
                                    if (messageId == 484) {

                                        // Clear the stored keys.
                                        for (int i = 0; i < 4; i++) {
                                            temp[i] = -1;
                                        }

                                        record.flags |= 0x0004;

                                        canvas2.refresh();

                                        // Move to the next step.
                                        step++;
                                        break;
                                    }

                                    record.flags |= 0x0004;

                                    canvas2.refresh();

                                    step--;
                                }
                                break;
                            }
                            tick();
                        }
                        break;
                    }
                    if (step != 2) {
                        record.flags |= 0x0004;
                        return true;
                    }
                    if (record.type == 2) {
                        record.flags &= 0xFFFFFFFB;
                    }
                    break;
                }
                if ((param == 2) && (record.kind == 12)) {
                    drawRow(record.left, record.top, record.value);
                }
                break;
            case 3:
                if ((event != 14) && (event != 16)) {
                    if (event == 8) {
                        if (step == 3) {
                            setCursor(4, 0);
                        } else {
                            setCursor(1, 7);
                        }
                    }
                    return false;
                }
                if (param == 4) {
                    canvas2.hideSprite   ( 490);
                    switch (step) {
                        case 1:
                            step = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (param == 16) {
                    canvas2.showSprite   ( 490);

                    if (step == 3) {
                        setCursor(4, 0);
                    }
                    break;
                }
                if (param == 8) {
                    if (step == 0) {
                        return true;
                    }
                    if ((step == 1) && (deck.doneMask != 0) && (offset > -2000)) {
                        offset = -2000;
                        battlefield.needsRedraw = true;

                        return true;
                    }
                    break;
                }
                if (param == 1) {
                    if ((record.type != 1) && (record.type != 2)) {
                        if (record.kind == 12) {
                            if ((record.flags & 0x0004) == 4) {
                                if (step == 0) {

                                    start(490, 493);

                                    record.flags &= 0xFFFFFFFB;
                                    break;
                                }
                                if (step == 1) {
                                    if (battlefield.needsRedraw) {
                                        record.flags &= 0xFFFFFFFB;

                                        start(493, 502);
                                        record.holdTime = 0;
                                    }
                                    break;
                                }
                                if ((step == 2) && (event == 16)) {
                                    record.flags &= 0xFFFFFFFB;

                                    start(504, -1);
                                }
                                break;
                            }
                            if (canvas2.isPressed(1040)) {
                                if (advance()) {
                                    record.flags |= 0x0004;

                                    if (step == 1) {
                                        deck.phase = 1;
                                        writeMidi(false);
                                    }

                                    step++;
                                    if (step == 3) {
                                        setCursor(mode, step);
                                    }
                                }
                                break;
                            }
                            tick();
                        }
                        break;
                    }
                    if (battlefield.needsRedraw) {
                        record.flags |= 0x0004;
                    } else {
                        if (step >= 2) {
                            record.flags &= 0xFFFFFFFB;
                        }

                        if ((event == 16) && (record.type == 1) && ((battlefield.selected == 8) || (battlefield.selected == 9))) {
                            record.flags |= 0x0004;
                        }
                    }

                    return true;
                }
                if (param == 2) {
                    if (record.kind == 12) {
                        drawRow(record.left, record.top, record.value);
                    }
                    break;
                }
                if ((param == 64) && (event == 16) && (record.type == 3) && ((battlefield.selected == 8) || (battlefield.selected == 9))) {
                    record.sprite = 0;
                    return true;
                }
                break;
            case 4:
                if ((event != 8) && (event != 10) && (event != 25)) {
                    if (event == 16) {
                        setCursor(3, 3);
                    }
                    return false;
                }
                if (param == 4) {
                    if (event == 8) {
                        if (step == 8) {

                            // Return to the menu.
                            setCursor(0, 0);
                            return false;
                        }

                        step = 0;

                        slots[2].threshold = 0;
                    } else if (event == 10) {
                        switch (step) {
                            case 3:
                                step = 2;
                                break;
                            case 5:
                                if (messageId < 523) {
                                    messageId = 519;

                                    battlefield.needsRedraw = true;
                                }

                                controller.playMode = 2;
                                break;
                            case 6:

                                // Restore the stored keys.
                                for (int h = 0; h < 4; h++) {
                                    candidate[h] = temp[h];
                                }

                                controller.playMode = 2;
                                break;
                            case 7:
                                controller.playMode = 2;
                                break;
                            default:
                                break;
                        }
                    }

                    if (event == 8) {
                        canvas2.hideSprite   ( 506);
                        break;
                    }
                    if (event == 10) {
                        canvas2.hideSprite   ( 508);
                        break;
                    }
                    canvas2.hideSprite   ( 532);
                    break;
                }
                if (param == 16) {
                    if (event == 8) {
                        canvas2.showSprite   ( 506);
                        break;
                    }
                    if (event == 10) {
                        canvas2.showSprite   ( 508);
                        break;
                    }
                    canvas2.showSprite   ( 532);
                    break;
                }
                if (step == 0) {
                    if ((param == 64) && (record.type == 1) && (settings[10] == 2)) {
                        step++;
                        return true;
                    }
                    break;
                }
                if (step == 1) {
                    if (param == 1) {
                        if ((record.type == 1) || (record.type == 2)) {
                            record.flags |= 0x0004;
                            return true;
                        }
                        if (record.kind == 12) {
                            if ((record.flags & 0x0004) == 4) {

                                start(506, 508);

                                record.flags &= 0xFFFFFFFB;
                            } else if (canvas2.isPressed(1040)) {
                                if (advance()) {
                                    record.flags |= 0x0004;

                                    // Move to the next step.
                                    step++;

                                    battlefield.setMode(10);
                                    return true;
                                }
                            } else {
                                tick();
                            }
                        }
                    } else if (param == 2) {
                        if (record.kind == 12) {
                            drawRow(record.left, record.top, record.value);
                        }
                    } else if (param == 8) {

                        // Update the current team slot.
                        Record record2 = battlefield.records[battlefield.selected];
                        settings[10] = record2.slotIndex;
                    }

                    return true;
                }
                if (step == 2) {
                    if (param == 1) {
                        if ((record.type != 1) && (record.type != 2)) {
                            if (record.kind == 12) {
                                if ((record.flags & 0x0004) == 4) {

                                    start(508, 515);

                                    controller.playMode = 0;
                                    controller.action = 0;
                                    controller.idleTimer = 0;

                                    record.flags &= 0xFFFFFFFB;
                                    break;
                                }
                                if (canvas2.isPressed(1040)) {
                                    if (advance()) {
                                        record.flags |= 0x0004;

                                        // Move to the next step.
                                        step++;

                                        controller.playMode = 1;

                                        battlefield.needsRedraw = true;
                                    }
                                    break;
                                }
                                tick();
                            }
                            break;
                        }
                        record.flags |= 0x0004;
                        return true;
                    }
                    if ((param == 2) && (record.kind == 12)) {
                        drawRow(record.left, record.top, record.value);
                    }
                    break;
                }
                if (step == 3) {
                    if (param == 1) {
                        if ((record.type != 1) && (record.type != 2)) {
                            if (record.kind == 12) {
                                if ((record.flags & 0x0004) == 4) {
                                    if (controller.dirty) {
                                        record.holdTime = 0;
                                        start(515, 518);

                                        controller.playMode = 0;
                                        controller.action = 0;
                                        controller.idleTimer = 0;

                                        record.flags &= 0xFFFFFFFB;
                                    }
                                    break;
                                }
                                if (canvas2.isPressed(1040)) {
                                    if (advance()) {
                                        record.flags |= 0x0004;

                                        // Move to the next step.
                                        step++;

                                        controller.playMode = 1;

                                        canvas2.refresh();

                                        return true;
                                    }
                                    break;
                                }
                                tick();
                            }
                            break;
                        }
                        record.flags |= 0x0004;
                        return true;
                    }
                    if ((param == 2) && (record.kind == 12)) {
                        drawRow(record.left, record.top, record.value);
                    }
                    break;
                }
                if (step == 4) {
                    if (param == 1) {
                        if ((record.type != 1) && (record.type != 2)) {
                            if (record.kind == 12) {
                                if ((record.flags & 0x0004) == 4) {
                                    if (battlefield.needsRedraw && controller.dirty) {
                                        record.holdTime = 0;
                                        start(518, 519);

                                        controller.playMode = 0;
                                        controller.action = 0;
                                        controller.idleTimer = 0;

                                        record.flags &= 0xFFFFFFFB;
                                    }
                                    break;
                                }
                                if (canvas2.isPressed(1040)) {
                                    if (advance()) {
                                        record.flags |= 0x0004;

                                        controller.playMode = 1;

                                        canvas2.refresh();

                                        return true;
                                    }
                                    break;
                                }
                                tick();
                            }
                            break;
                        }
                        if (battlefield.needsRedraw) {
                            record.flags |= 0x0004;
                            break;
                        }
                        record.flags &= 0xFFFFFFFB;
                        break;
                    }
                    if (param == 2) {
                        if (record.kind == 12) {
                            drawRow(record.left, record.top, record.value);
                        }
                        break;
                    }
                    if ((param == 64) && (record.type == 1)) {

                        battlefield.needsRedraw = true;

                        activeChannel = saveState.slots[bonusPoints];
                        saveState.copyGroupIds(activeChannel, candidate);

                        // Stay on this step while any key has a nonzero band.
                        for (int h = 0; h < 4; h++) {
                            if (bandIndexOf(candidate[h]) != 0) {
                                return true;
                            }
                        }

                        // Store the keys.
                        for (int h = 0; h < 4; h++) {
                            temp[h] = candidate[h];
                        }

                        step++;
                    }
                    break;
                }
                if (step == 5) {
                    if (param == 1) {
                        if ((record.type != 1) && (record.type != 2)) {
                            if (record.kind == 12) {
                                if ((record.flags & 0x0004) == 4) {
                                    if (battlefield.needsRedraw && controller.dirty) {
                                        if ((messageId <= 519) && (controller.queued > 0)) {
                                            return false;
                                        }
                                        if (messageId <= 519) {
                                            start(519, 523);
                                        } else {
                                            start(523, 524);
                                        }

                                        cursor = 0;
                                        scroll = 0;

                                        record.holdTime = 0;

                                        controller.playMode = 0;
                                        controller.action = 0;
                                        controller.idleTimer = 0;

                                        record.flags &= 0xFFFFFFFB;
                                    }
                                    break;
                                }
                                if (canvas2.isPressed(1040)) {
                                    if (advance()) {
                                        if (nextMessageId == 524) {
                                            nextMessageId = 523;
                                        }
                                        start(nextMessageId, -1);

                                        battlefield.needsRedraw = false;

                                        record.flags |= 0x0004;

                                        controller.playMode = 2;

                                        canvas2.refresh();

                                        return true;
                                    }
                                    break;
                                }
                                tick();
                            }
                            break;
                        }
                        if (battlefield.needsRedraw) {
                            record.flags |= 0x0004;
                            break;
                        }
                        record.flags &= 0xFFFFFFFB;
                        break;
                    }
                    if (param == 2) {
                        if (record.kind == 12) {
                            drawRow(record.left, record.top, record.value);
                        }
                        break;
                    }
                    if ((param == 64) && (record.type == 1) && (controller.slotStates[bonusPoints] == 0)) {
                        int zeroBands = 2;
                        int oneBands = 2;

                        battlefield.needsRedraw = true;

                        activeChannel = saveState.slots[bonusPoints];
                        saveState.copyGroupIds(activeChannel, candidate);

                        // Advance once two keys are in band 0 and two in band 1.
                        for (int h = 0; h < 4; h++) {
                            int band;
                            if ((band = bandIndexOf(candidate[h])) == 0) {
                                zeroBands--;
                            }
                            if (band == 1) {
                                oneBands--;
                            }
                        }
                        if ((zeroBands == 0) && (oneBands == 0)) {
                            step++;
                        }
                        return true;
                    }
                    break;
                }
                if (step == 6) {
                    if (param == 1) {
                        if (record.kind == 12) {
                            if ((record.flags & 0x0004) == 4) {
                                if (controller.dirty) {

                                    start(524, 527);
                                    record.holdTime = 0;

                                    controller.playMode = 0;
                                    controller.tick = 1;

                                    controller.action = 0;
                                    controller.idleTimer = 0;

                                    record.flags &= 0xFFFFFFFB;
                                }
                                break;
                            }
                            if (canvas2.isPressed(1040)) {
                                if (advance()) {
                                    step++;

                                    record.flags |= 0x0004;

                                    controller.playMode = 2;

                                    controller.handleKey(this, canvas2, saveState, 1);
                                }
                                break;
                            }
                            tick();
                        }
                        break;
                    }
                    if ((param == 2) && (record.kind == 12)) {
                        drawRow(record.left, record.top, record.value);
                    }
                    break;
                }
                if (step == 7) {
                    if (param == 1) {
                        if (record.kind == 12) {
                            if ((record.flags & 0x0004) == 4) {
                                if ((controller.playMode == 2) && (controller.queued == 0) && controller.dirty) {

                                    start(528, 532);
                                    record.holdTime = 0;

                                    controller.playMode = 0;
                                    controller.tick = 2;

                                    controller.action = 0;
                                    controller.idleTimer = 0;

                                    record.flags &= 0xFFFFFFFB;
                                }
                                break;
                            }
                            if (canvas2.isPressed(1040)) {
                                if (advance()) {
                                    step++;

                                    setCursor(mode, step);

                                    record.flags |= 0x0004;

                                    controller.playMode = 2;
                                }
                                break;
                            }
                            tick();
                        }
                        break;
                    }
                    if ((param == 2) && (record.kind == 12)) {
                        drawRow(record.left, record.top, record.value);
                    }
                    break;
                }
                if ((step == 8) && (event == 25)) {
                    if (param == 1) {
                        if (record.kind == 12) {

                            battlefield.needsRedraw = true;

                            if ((record.flags & 0x0004) == 4) {
                                if (waitTicks == 10) {
                                    start(532, -1);

                                    record.flags &= 0xFFFFFFFB;
                                }

                                setCursor(mode, step);
                                break;
                            }
                            if (canvas2.isPressed(1040)) {
                                if (advance()) {
                                    record.flags |= 0x0004;

                                    // Return to the menu.
                                    setCursor(0, 0);
                                }
                                break;
                            }
                            tick();
                        }
                        break;
                    }
                    if ((param == 2) && (record.kind == 12)) {
                        drawRow(record.left, record.top, record.value);
                    }
                }
                break;
            default:
                break;
        }

        return false;
    }
}

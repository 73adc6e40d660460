package unnamed;

public final class SaveState {
    public BattleMenu.Record[] entries = new BattleMenu.Record[40];
    public byte[] groupSizes = new byte[4];
    public byte[][] groupMembers = new byte[4][40];
    public byte[][] groupFlags = new byte[4][40];

    public int entryCount;

    public int primaryTotal;
    public byte mode;

    public byte[] ownerName = new byte[13];
    public byte maxActive;

    public byte activeCount;

    public byte flags;

    public byte bandMask;

    public byte[] counters = new byte[7];

    public byte[] activeSlots = new byte[12];

    public int secondaryTotal;
    public int lastAdded;

    public final void initEntries(Display2 core) {
        for (int i2 = 0; i2 < 40; i2++) {
            this.entries[i2] = new BattleMenu.Record();
        }
    }


    public final boolean loadHeader(Display2 core, Slot[] sections) {
        if (!core.reader.open(core.strings[898])) {
            return false;
        }
        for (int i2 = 0; i2 < 13; i2++) {
            this.ownerName[i2] = core.reader.readByte();
        }
        this.primaryTotal = core.reader.readInt();
        this.secondaryTotal = core.reader.readInt();
        this.mode = core.reader.readByte();
        this.maxActive = core.reader.readByte();
        this.activeCount = core.reader.readByte();
        this.flags = core.reader.readByte();
        this.bandMask = core.reader.readByte();
        for (int i3 = 0; i3 < 12; i3++) {
            this.activeSlots[i3] = core.reader.readByte();
        }
        for (int i4 = 0; i4 < 7; i4++) {
            this.counters[i4] = core.reader.readByte();
        }
        for (int i5 = 0; i5 < 11; i5++) {
            sections[i5].goal = core.reader.readByte();
            sections[i5].requiredLevel = core.reader.readByte();
            sections[i5].levelReward = core.reader.readByte();
            sections[i5].cost = core.reader.readByte();
            for (int i6 = 0; i6 < 6; i6++) {
                sections[i5].colorCounts[i6] = core.reader.readByte();
            }
            sections[i5].bonusCounts[0] = core.reader.readByte();
            sections[i5].bonusCounts[1] = core.reader.readByte();
            sections[i5].colorMask = core.reader.readByte();
            sections[i5].flags = core.reader.readByte();
        }
        for (int i7 = 0; i7 < 4; i7++) {
            this.groupSizes[i7] = core.reader.readByte();
            for (int i8 = 0; i8 < this.groupSizes[i7]; i8++) {
                this.groupMembers[i7][i8] = core.reader.readByte();
                this.groupFlags[i7][i8] = core.reader.readByte();
            }
        }
        core.reader.close();
        return true;
    }

    public final void saveHeader(Display2 core, Slot[] sections) {
        if (!core.writer.open(core.strings[898])) {
            return;
        }
        byte[] buffer = new byte[529];
        int i2 = 0;
        for (int i3 = 0; i3 < 13; i3++) {
            int i4 = i2;
            i2++;
            buffer[i4] = this.ownerName[i3];
        }
        int offset = i2 + core.writer.putInt(buffer, i2, this.primaryTotal);
        int i5 = offset + core.writer.putInt(buffer, offset, this.secondaryTotal);
        int i6 = i5 + 1;
        buffer[i5] = this.mode;
        int i7 = i6 + 1;
        buffer[i6] = this.maxActive;
        int i8 = i7 + 1;
        buffer[i7] = this.activeCount;
        int i9 = i8 + 1;
        buffer[i8] = this.flags;
        int i10 = i9 + 1;
        buffer[i9] = this.bandMask;
        for (int i11 = 0; i11 < 12; i11++) {
            int i12 = i10;
            i10++;
            buffer[i12] = this.activeSlots[i11];
        }
        for (int i13 = 0; i13 < 7; i13++) {
            int i14 = i10;
            i10++;
            buffer[i14] = this.counters[i13];
        }
        for (int i15 = 0; i15 < 11; i15++) {
            int i16 = i10;
            i10++;
            buffer[i16] = sections[i15].goal;
            int i17 = i10;
            i10++;
            buffer[i17] = sections[i15].requiredLevel;
            int i18 = i10;
            i10++;
            buffer[i18] = sections[i15].levelReward;
            int i19 = i10;
            i10++;
            buffer[i19] = sections[i15].cost;
            for (int i20 = 0; i20 < 6; i20++) {
                int i21 = i10;
                i10++;
                buffer[i21] = sections[i15].colorCounts[i20];
            }
            int i22 = i10;
            i10++;
            buffer[i22] = sections[i15].bonusCounts[0];
            int i23 = i10;
            i10++;
            buffer[i23] = sections[i15].bonusCounts[1];
            int i24 = i10;
            i10++;
            buffer[i24] = sections[i15].colorMask;
            int i25 = i10;
            i10++;
            buffer[i25] = sections[i15].flags;
        }
        for (int i26 = 0; i26 < 4; i26++) {
            int i27 = i10;
            i10++;
            buffer[i27] = this.groupSizes[i26];
            for (int i28 = 0; i28 < this.groupSizes[i26]; i28++) {
                int i29 = i10;
                i10++;
                buffer[i29] = this.groupMembers[i26][i28];
                int i30 = i10;
                i10++;
                buffer[i30] = this.groupFlags[i26][i28];
            }
        }
        core.writer.write(buffer, i10);
        core.writer.close();
    }

    public final int loadEntries(Display2 core, int dataId) {
        if (!core.reader.open(core.strings[dataId])) {
            return -1;
        }
        this.entryCount = core.reader.readByte();
        for (int i2 = 0; i2 < this.entryCount; i2++) {
            this.entries[i2].nameLength = core.reader.readByte();
            core.reader.readBytes(this.entries[i2].name, this.entries[i2].nameLength);
            core.reader.readBytes(this.entries[i2].groups, 4);
            this.entries[i2].level = core.reader.readByte();
            this.entries[i2].stat = core.reader.readInt();
            this.entries[i2].score = core.reader.readInt();
            core.reader.readBytes(this.entries[i2].attributes, 4);
        }
        core.reader.close();
        return this.entryCount;
    }

    public final void saveEntries(Display2 core) {
        if (!core.writer.open(core.strings[895])) {
            return;
        }
        byte[] buffer = new byte[1 + (31 * this.entryCount)];
        int i2 = 0 + 1;
        buffer[0] = (byte) this.entryCount;
        for (int i3 = 0; i3 < this.entryCount; i3++) {
            int i4 = i2;
            i2++;
            buffer[i4] = this.entries[i3].nameLength;
            for (int i5 = 0; i5 < this.entries[i3].nameLength; i5++) {
                int i6 = i2;
                i2++;
                buffer[i6] = this.entries[i3].name[i5];
            }
            for (int i7 = 0; i7 < 4; i7++) {
                int i8 = i2;
                i2++;
                buffer[i8] = this.entries[i3].groups[i7];
            }
            int i9 = i2;
            i2++;
            buffer[i9] = this.entries[i3].level;
            int offset = i2 + core.writer.putInt(buffer, i2, this.entries[i3].stat);
            i2 = offset + core.writer.putInt(buffer, offset, this.entries[i3].score);
            for (int i10 = 0; i10 < 4; i10++) {
                int i11 = i2;
                i2++;
                buffer[i11] = this.entries[i3].attributes[i10];
            }
        }
        core.writer.write(buffer, i2);
        core.writer.close();
    }

    public final byte[] getEntryBytes(int i2) {
        return this.entries[i2].name;
    }

    public final int indexOfHighestScore() {
        int i2 = 0;
        int i3 = -1;
        for (int i4 = 0; i4 < this.entryCount; i4++) {
            if (this.entries[i4].score > i3) {
                i2 = i4;
                i3 = this.entries[i4].score;
            }
        }
        return i2;
    }

    // Writes the (up to) three most frequent slot*40+group ids into out, most frequent first.
    public final int collectTopIds(int[] out) {
        int[][] counts = new int[4][40];
        for (int i2 = 0; i2 < 4; i2++) {
            for (int i3 = 0; i3 < 40; i3++) {
                counts[i2][i3] = 0;
            }
        }
        for (int i4 = 0; i4 < this.entryCount; i4++) {
            for (int i5 = 0; i5 < 4; i5++) {
                counts[i5][this.entries[i4].groups[i5]]++;
            }
        }
        int best = 0;
        int second = 0;
        int third = 0;
        int i7 = 0;
        for (int i8 = 0; i8 < 4; i8++) {
            for (int i9 = 0; i9 < 40; i9++) {
                if (counts[i8][i9] > best) {
                    third = second;
                    second = best;
                    best = counts[i8][i9];
                    out[2] = out[1];
                    out[1] = out[0];
                    out[0] = (i8 * 40) + i9;
                    i7++;
                } else if (counts[i8][i9] > second) {
                    third = second;
                    second = counts[i8][i9];
                    out[2] = out[1];
                    out[1] = (i8 * 40) + i9;
                    i7++;
                } else if (counts[i8][i9] > third) {
                    third = counts[i8][i9];
                    out[2] = (i8 * 40) + i9;
                    i7++;
                }
            }
        }
        if (i7 > 3) {
            i7 = 3;
        }
        return i7;
    }

    public final void copyGroupIds(int entryIndex, int[] out) {
        for (int i2 = 0; i2 < 4; i2++) {
            out[i2] = this.entries[entryIndex].groups[i2];
        }
    }

    public final boolean isAllowed(BattleMenu state, int slot, int groupId) {
        if (((1 << state.bandIndexOf(groupId)) & this.bandMask) == 0) {
            return false;
        }
        for (int i2 = 0; i2 < this.groupSizes[slot]; i2++) {
            if (this.groupMembers[slot][i2] == groupId) {
                return false;
            }
        }
        return true;
    }

    public final void insertSorted(BattleMenu state, int slot, int groupId) {
        if (!isAllowed(state, slot, groupId)) {
            return;
        }
        byte[] sizes = this.groupSizes;
        byte b2 = sizes[slot];
        sizes[slot] = (byte) (b2 + 1);
        this.groupMembers[slot][b2] = (byte) groupId;
        this.groupFlags[slot][b2] = 1;
        this.lastAdded = groupId + (slot * 40);
        // Bubble sort the slot's members by band value, then by group id
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            byte b3 = this.groupMembers[slot][0];
            byte b4 = this.groupFlags[slot][0];
            int i2 = state.bandValues[slot][b3];
            for (int i3 = 1; i3 < this.groupSizes[slot]; i3++) {
                byte b5 = this.groupMembers[slot][i3];
                byte b6 = this.groupFlags[slot][i3];
                int i4 = state.bandValues[slot][b5];
                if (i2 > i4 || (i2 == i4 && b3 > b5)) {
                    this.groupMembers[slot][i3] = (byte) b3;
                    this.groupMembers[slot][i3 - 1] = (byte) b5;
                    this.groupFlags[slot][i3] = (byte) b4;
                    this.groupFlags[slot][i3 - 1] = (byte) b6;
                    swapped = true;
                }
                b3 = b5;
                b4 = b6;
                i2 = i4;
            }
        }
    }

    public final boolean addRandomMember(BattleMenu state, int slotMask) {
        int i2 = 0;
        int i3 = 0;
        for (int i4 = 0; i4 < 4; i4++) {
            if ((slotMask & (1 << i4)) != 0 && this.groupSizes[i4] < 40) {
                i3 |= 1 << i4;
            }
        }
        if (i3 == 0) {
            return false;
        }
        int[] candidates = new int[160];
        for (int i5 = 0; i5 < 4; i5++) {
            if ((i3 & (1 << i5)) != 0) {
                for (int i6 = 0; i6 < 40; i6++) {
                    if (isAllowed(state, i5, i6)) {
                        int i7 = i2;
                        i2++;
                        candidates[i7] = i6 + (i5 * 40);
                    }
                }
            }
        }
        if (i2 == 0) {
            return false;
        }
        int nextRandom = state.renderer.nextRandom(i2);
        insertSorted(state, candidates[nextRandom] / 40, candidates[nextRandom] % 40);
        return true;
    }

    public final int indexOfGroupMember(int entryIndex, int slot) {
        byte b2 = this.entries[entryIndex].groups[slot];
        for (int i2 = 0; i2 < this.groupSizes[slot]; i2++) {
            if (this.groupMembers[slot][i2] == b2) {
                return i2;
            }
        }
        return 0;
    }

    public final void resetState() {
        this.ownerName[0] = 0;
        this.primaryTotal = 0;
        this.mode = 0;
        this.secondaryTotal = 0;
        this.activeCount = 0;
        this.maxActive = 6;
        this.flags = 0;
        this.bandMask = 0;
        for (int i2 = 0; i2 < 12; i2++) {
            this.activeSlots[i2] = -1;
        }
        for (int i3 = 0; i3 < 7; i3++) {
            this.counters[i3] = 0;
        }
        for (int i4 = 0; i4 < 4; i4++) {
            this.groupSizes[i4] = 0;
        }
    }

    public final void setDefaultCounter(int counterIndex) {
        switch (counterIndex) {
            case 0:
                this.counters[counterIndex] = 5;
                return;
            case 1:
                this.counters[counterIndex] = -6;
                return;
            case 2:
                this.counters[counterIndex] = 100;
                return;
            case 3:
                this.counters[counterIndex] = 50;
                return;
            case 4:
                this.counters[counterIndex] = 1;
                return;
            case 5:
                this.counters[counterIndex] = 1;
                return;
            case 6:
                this.counters[counterIndex] = 1;
                return;
            default:
                return;
        }
    }

    public final boolean hasActiveCounter() {
        for (int i2 = 4; i2 < 7; i2++) {
            if (this.counters[i2] != 0) {
                return true;
            }
        }
        return false;
    }

    public final void removeSlot(int slot) {
        if (this.activeCount > 0) {
            this.activeCount = (byte) (this.activeCount - 1);
        }
        for (int i2 = slot; i2 < this.activeCount; i2++) {
            this.activeSlots[i2] = this.activeSlots[i2 + 1];
        }
        this.activeSlots[this.activeCount] = -1;
    }

    public final void clearGroupFlags() {
        for (int i2 = 0; i2 < 4; i2++) {
            for (int i3 = 0; i3 < 40; i3++) {
                this.groupFlags[i2][i3] = 0;
            }
        }
    }

    public final void readEntryBytes(Display2 core, int entryIndex, byte[] scratch) {
        core.painter.copy(this.entries[entryIndex].name, scratch);
        this.entries[entryIndex].nameLength = (byte) (core.painter.lengthOf(scratch) + 1);
    }

    public final void initDefaults(Display2 core) {
        byte[] buffer = new byte[50];
        core.loadResource(457);
        this.activeCount = this.maxActive;
        for (int i2 = 0; i2 < 12; i2++) {
            this.activeSlots[i2] = -1;
        }
        this.entryCount = 40;
        for (int i3 = 0; i3 < this.entryCount; i3++) {
            core.painter.formatNumber(buffer, core.strings[457], i3 + 1);
            this.entries[i3].nameLength = (byte) (core.painter.lengthOf(buffer) + 1);
            for (int i4 = 0; i4 < this.entries[i3].nameLength; i4++) {
                this.entries[i3].name[i4] = buffer[i4];
            }
            for (int i5 = 0; i5 < 4; i5++) {
                this.entries[i3].groups[i5] = (byte) core.nextRandom(40);
            }
            this.entries[i3].level = 2;
            this.entries[i3].stat = 100;
            this.entries[i3].score = 400;
            for (int i6 = 0; i6 < 4; i6++) {
                this.entries[i3].attributes[i6] = 100;
            }
            if (i3 < this.activeCount) {
                this.activeSlots[i3] = (byte) i3;
            }
        }
        core.freeResource(457);
    }
}

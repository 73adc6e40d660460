/*
 * Holds a player's saved progress and reads and writes it through the canvas reader and writer.
 * The header (owner, money, level, counters, active slots, per-section data and the four group
 * member lists) is kept apart from a list of up to 40 entry records. In each file the read order
 * must match the write order exactly, field for field. The group lists use a slot index of 0..3
 * and a group id of 0..39, often packed as slot*40+group. The methods that add members keep each
 * slot's list sorted.
 */
package unnamed;

public final class SaveState {
    public BattleMenu.Record[] entries = new BattleMenu.Record[40];
    public byte[] groupSizes = new byte[4];
    /**
     * groupMembers and groupFlags are parallel: the flag at [slot][i] belongs to the member at
     * [slot][i], and only the first groupSizes[slot] positions of each row count.
     */
    public byte[][] groupMembers = new byte[4][40];
    public byte[][] groupFlags = new byte[4][40];

    public int entryCount;

    public int money;
    public byte playerLevel;

    public byte[] ownerName = new byte[13];
    public byte maxActive;

    public byte activeCount;

    public byte unlockedColors;

    public byte bandMask;

    public byte[] counters = new byte[7];

    /**
     * Indexes of active entries; -1 marks an empty place, and activeCount places are in use from
     * the front.
     */
    public byte[] activeSlots = new byte[12];

    public int totalEarned;
    /**
     * Packed as slot*40+groupId of the member most recently added by insertSorted.
     */
    public int lastAdded;

    public final void initEntries(Display2 canvas) {
        for (int i = 0; i < 40; i++) {
            this.entries[i] = new BattleMenu.Record();
        }
    }


    /**
     * Returns false and changes nothing if the file cannot be opened. Each groupSizes value that
     * is read bounds the member loop, so a stored size above 40 would run past the rows.
     */
    public final boolean loadHeader(Display2 canvas, Slot[] sections) {
        if (!canvas.reader.open(canvas.strings[898])) {
            return false;
        }
        for (int i = 0; i < 13; i++) {
            this.ownerName[i] = canvas.reader.readByte();
        }
        this.money = canvas.reader.readInt();
        this.totalEarned = canvas.reader.readInt();
        this.playerLevel = canvas.reader.readByte();
        this.maxActive = canvas.reader.readByte();
        this.activeCount = canvas.reader.readByte();
        this.unlockedColors = canvas.reader.readByte();
        this.bandMask = canvas.reader.readByte();
        for (int i = 0; i < 12; i++) {
            this.activeSlots[i] = canvas.reader.readByte();
        }
        for (int i = 0; i < 7; i++) {
            this.counters[i] = canvas.reader.readByte();
        }
        for (int i = 0; i < 11; i++) {
            sections[i].goal = canvas.reader.readByte();
            sections[i].requiredLevel = canvas.reader.readByte();
            sections[i].levelReward = canvas.reader.readByte();
            sections[i].cost = canvas.reader.readByte();
            for (int j = 0; j < 6; j++) {
                sections[i].colorCounts[j] = canvas.reader.readByte();
            }
            sections[i].bonusCounts[0] = canvas.reader.readByte();
            sections[i].bonusCounts[1] = canvas.reader.readByte();
            sections[i].colorMask = canvas.reader.readByte();
            sections[i].flags = canvas.reader.readByte();
        }
        for (int i = 0; i < 4; i++) {
            this.groupSizes[i] = canvas.reader.readByte();
            for (int j = 0; j < this.groupSizes[i]; j++) {
                this.groupMembers[i][j] = canvas.reader.readByte();
                this.groupFlags[i][j] = canvas.reader.readByte();
            }
        }
        canvas.reader.close();
        return true;
    }

    public final void saveHeader(Display2 canvas, Slot[] sections) {
        if (!canvas.writer.open(canvas.strings[898])) {
            return;
        }
        // Fixed part: 13+4+4+5+12+7 = 45 bytes, plus 11 sections of 14 bytes, which gives 199.
        // Each group adds 1 + 2*size, so four full groups bring the total to 523, within 529.
        byte[] buffer = new byte[529];
        int pos = 0;
        for (int i = 0; i < 13; i++) {
            buffer[pos++] = this.ownerName[i];
        }
        // putInt returns how many bytes it wrote, and that count advances pos.
        pos += canvas.writer.putInt(buffer, pos, this.money);
        pos += canvas.writer.putInt(buffer, pos, this.totalEarned);
        buffer[pos++] = this.playerLevel;
        buffer[pos++] = this.maxActive;
        buffer[pos++] = this.activeCount;
        buffer[pos++] = this.unlockedColors;
        buffer[pos++] = this.bandMask;
        for (int i = 0; i < 12; i++) {
            buffer[pos++] = this.activeSlots[i];
        }
        for (int i = 0; i < 7; i++) {
            buffer[pos++] = this.counters[i];
        }
        for (int i = 0; i < 11; i++) {
            buffer[pos++] = sections[i].goal;
            buffer[pos++] = sections[i].requiredLevel;
            buffer[pos++] = sections[i].levelReward;
            buffer[pos++] = sections[i].cost;
            for (int j = 0; j < 6; j++) {
                buffer[pos++] = sections[i].colorCounts[j];
            }
            buffer[pos++] = sections[i].bonusCounts[0];
            buffer[pos++] = sections[i].bonusCounts[1];
            buffer[pos++] = sections[i].colorMask;
            buffer[pos++] = sections[i].flags;
        }
        for (int i = 0; i < 4; i++) {
            buffer[pos++] = this.groupSizes[i];
            for (int j = 0; j < this.groupSizes[i]; j++) {
                buffer[pos++] = this.groupMembers[i][j];
                buffer[pos++] = this.groupFlags[i][j];
            }
        }
        canvas.writer.write(buffer, pos);
        canvas.writer.close();
    }

    /**
     * Returns -1 if the file cannot be opened, otherwise the number of records read. Each record
     * is read as a name length, the name bytes, 4 group ids, the level, two ints and 4 attribute
     * bytes.
     */
    public final int loadEntries(Display2 canvas, int dataId) {
        if (!canvas.reader.open(canvas.strings[dataId])) {
            return -1;
        }
        this.entryCount = canvas.reader.readByte();
        for (int i = 0; i < this.entryCount; i++) {
            this.entries[i].nameLength = canvas.reader.readByte();
            canvas.reader.readBytes(this.entries[i].name, this.entries[i].nameLength);
            canvas.reader.readBytes(this.entries[i].groups, 4);
            this.entries[i].level = canvas.reader.readByte();
            this.entries[i].stat = canvas.reader.readInt();
            this.entries[i].score = canvas.reader.readInt();
            canvas.reader.readBytes(this.entries[i].attributes, 4);
        }
        canvas.reader.close();
        return this.entryCount;
    }

    public final void saveEntries(Display2 canvas) {
        if (!canvas.writer.open(canvas.strings[895])) {
            return;
        }
        // Each record takes 18 bytes plus its name length, so 31 bytes per record holds only while
        // names are at most 13 bytes long.
        byte[] buffer = new byte[1 + (31 * this.entryCount)];
        int pos = 1;
        buffer[0] = (byte) this.entryCount;
        for (int i = 0; i < this.entryCount; i++) {
            buffer[pos++] = this.entries[i].nameLength;
            for (int j = 0; j < this.entries[i].nameLength; j++) {
                buffer[pos++] = this.entries[i].name[j];
            }
            for (int j = 0; j < 4; j++) {
                buffer[pos++] = this.entries[i].groups[j];
            }
            buffer[pos++] = this.entries[i].level;
            pos += canvas.writer.putInt(buffer, pos, this.entries[i].stat);
            pos += canvas.writer.putInt(buffer, pos, this.entries[i].score);
            for (int j = 0; j < 4; j++) {
                buffer[pos++] = this.entries[i].attributes[j];
            }
        }
        canvas.writer.write(buffer, pos);
        canvas.writer.close();
    }

    public final byte[] getEntryName(int index) {
        return this.entries[index].name;
    }

    /**
     * Ties keep the earliest index, because the comparison is strict. With no entries, or if no
     * score is above -1, the result is 0.
     */
    public final int indexOfHighestScore() {
        int best = 0;
        int bestScore = -1;
        for (int i = 0; i < this.entryCount; i++) {
            if (this.entries[i].score > bestScore) {
                best = i;
                bestScore = this.entries[i].score;
            }
        }
        return best;
    }

    // Writes the (up to) three most frequent slot*40+group ids into out, most frequent first.
    public final int collectTopIds(int[] out) {
        int[][] counts = new int[4][40];
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 40; j++) {
                counts[i][j] = 0;
            }
        }
        for (int i = 0; i < this.entryCount; i++) {
            for (int j = 0; j < 4; j++) {
                // Each stored group id is used directly as an array index, so it must be between 0
                // and 39.
                counts[j][this.entries[i].groups[j]]++;
            }
        }
        int best = 0;
        int second = 0;
        int third = 0;
        int found = 0;
        for (int slot = 0; slot < 4; slot++) {
            for (int group = 0; group < 40; group++) {
                // Strict comparisons push a tying count down a place. If slot 0 group 5 and slot 1
                // group 2 both have count 3, id 5 stays first and id 42 becomes second. Groups
                // with a count of 0 are never listed.
                if (counts[slot][group] > best) {
                    third = second;
                    second = best;
                    best = counts[slot][group];
                    out[2] = out[1];
                    out[1] = out[0];
                    out[0] = (slot * 40) + group;
                    found++;
                } else if (counts[slot][group] > second) {
                    third = second;
                    second = counts[slot][group];
                    out[2] = out[1];
                    out[1] = (slot * 40) + group;
                    found++;
                } else if (counts[slot][group] > third) {
                    third = counts[slot][group];
                    out[2] = (slot * 40) + group;
                    found++;
                }
            }
        }
        // found counts promotions and can exceed the three places, so it is capped. Places beyond
        // found keep whatever the caller left in out.
        if (found > 3) {
            found = 3;
        }
        return found;
    }

    public final void copyGroupIds(int entryIndex, int[] out) {
        for (int i = 0; i < 4; i++) {
            out[i] = this.entries[entryIndex].groups[i];
        }
    }

    /**
     * A group is rejected if the bit for its band is missing from bandMask or if it is already in
     * the slot's member list.
     */
    public final boolean isAllowed(BattleMenu menu, int slot, int groupId) {
        if (((1 << menu.bandIndexOf(groupId)) & this.bandMask) == 0) {
            return false;
        }
        for (int i = 0; i < this.groupSizes[slot]; i++) {
            if (this.groupMembers[slot][i] == groupId) {
                return false;
            }
        }
        return true;
    }

    /**
     * Appends the group with flag 1 and then restores the order: ascending band value from
     * menu.bandValues, with the lower group id first on a tie. The append does not check the row's
     * size, so the slot must already have fewer than 40 members; addRandomMember checks this
     * before calling.
     */
    public final void insertSorted(BattleMenu menu, int slot, int groupId) {
        if (!isAllowed(menu, slot, groupId)) {
            return;
        }
        byte index = this.groupSizes[slot];
        this.groupSizes[slot] = (byte) (index + 1);
        this.groupMembers[slot][index] = (byte) groupId;
        this.groupFlags[slot][index] = 1;
        this.lastAdded = groupId + (slot * 40);
        // Bubble sort the slot's members by band value, then by group id
        boolean swapped = true;
        while (swapped) {
            swapped = false;
            // One pass compares neighbours carried in prev*. After a swap the carried values are
            // the larger pair, so a large value keeps moving right within the same pass.
            byte prevMember = this.groupMembers[slot][0];
            byte prevFlag = this.groupFlags[slot][0];
            int prevValue = menu.bandValues[slot][prevMember];
            for (int i = 1; i < this.groupSizes[slot]; i++) {
                byte member = this.groupMembers[slot][i];
                byte flag = this.groupFlags[slot][i];
                int value = menu.bandValues[slot][member];
                if (prevValue > value || (prevValue == value && prevMember > member)) {
                    this.groupMembers[slot][i] = prevMember;
                    this.groupMembers[slot][i - 1] = member;
                    // Flags are swapped together with members so each flag stays with its member.
                    this.groupFlags[slot][i] = prevFlag;
                    this.groupFlags[slot][i - 1] = flag;
                    swapped = true;
                }
                prevMember = member;
                prevFlag = flag;
                prevValue = value;
            }
        }
    }

    public final boolean addRandomMember(BattleMenu menu, int slotMask) {
        int count = 0;
        int openSlots = 0;
        for (int i = 0; i < 4; i++) {
            // A slot is open only if the caller's mask selects it and its list has room. If none
            // are open the method returns false before building candidates.
            if ((slotMask & (1 << i)) != 0 && this.groupSizes[i] < 40) {
                openSlots |= 1 << i;
            }
        }
        if (openSlots == 0) {
            return false;
        }
        int[] candidates = new int[160];
        for (int slot = 0; slot < 4; slot++) {
            if ((openSlots & (1 << slot)) != 0) {
                for (int groupId = 0; groupId < 40; groupId++) {
                    if (isAllowed(menu, slot, groupId)) {
                        candidates[count++] = groupId + (slot * 40);
                    }
                }
            }
        }
        if (count == 0) {
            return false;
        }
        int pick = menu.renderer.nextRandom(count);
        // Decodes the packed candidate: 87 becomes slot 87/40 = 2 and group 87%40 = 7.
        insertSorted(menu, candidates[pick] / 40, candidates[pick] % 40);
        return true;
    }

    /**
     * Returns the position of the entry's group within the slot's sorted list. A missing group
     * also returns 0, the same result as a match in the first position.
     */
    public final int indexOfGroupMember(int entryIndex, int slot) {
        byte groupId = this.entries[entryIndex].groups[slot];
        for (int i = 0; i < this.groupSizes[slot]; i++) {
            if (this.groupMembers[slot][i] == groupId) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Entries and entryCount are left untouched. Setting the group sizes to 0 hides old members
     * without clearing them, and -1 marks every active place empty.
     */
    public final void resetState() {
        this.ownerName[0] = 0;
        this.money = 0;
        this.playerLevel = 0;
        this.totalEarned = 0;
        this.activeCount = 0;
        this.maxActive = 6;
        this.unlockedColors = 0;
        this.bandMask = 0;
        for (int i = 0; i < 12; i++) {
            this.activeSlots[i] = -1;
        }
        for (int i = 0; i < 7; i++) {
            this.counters[i] = 0;
        }
        for (int i = 0; i < 4; i++) {
            this.groupSizes[i] = 0;
        }
    }

    /**
     * Each counter index from 0 to 6 gets its own fixed value, and any other index does nothing.
     */
    public final void grantUpgrade(int counterIndex) {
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

    /**
     * Only counters 4 to 6 are checked; counters 0 to 3 are ignored.
     */
    public final boolean hasActiveCounter() {
        for (int i = 4; i < 7; i++) {
            if (this.counters[i] != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shifts later places left and marks the freed last place -1. For example, count 3 with
     * [4,7,9], removing place 0, gives count 2 and [7,9,-1]. With count 0, place 0 is set to -1
     * again.
     */
    public final void removeSlot(int slot) {
        if (this.activeCount > 0) {
            this.activeCount = (byte) (this.activeCount - 1);
        }
        for (int i = slot; i < this.activeCount; i++) {
            this.activeSlots[i] = this.activeSlots[i + 1];
        }
        this.activeSlots[this.activeCount] = -1;
    }

    /**
     * Clears all 40 flags in every slot, including positions beyond the current group sizes.
     */
    public final void clearGroupFlags() {
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 40; j++) {
                this.groupFlags[i][j] = 0;
            }
        }
    }

    public final void setEntryName(Display2 canvas, int entryIndex, byte[] name) {
        canvas.painter.copy(this.entries[entryIndex].name, name);
        // The stored length is one more than lengthOf reports, the same rule initDefaults uses.
        this.entries[entryIndex].nameLength = (byte) (canvas.painter.lengthOf(name) + 1);
    }

    /**
     * Needs initEntries to have run first so all 40 records exist. It fills every record from the
     * format string in resource 457 (numbered 1 to 40), random group ids in 0..39 and fixed stats.
     * It then frees the resource.
     */
    public final void initDefaults(Display2 canvas) {
        byte[] buffer = new byte[50];
        canvas.loadResource(457);
        // activeCount takes maxActive, so the first maxActive entries fill active places 0 onward;
        // this requires maxActive to be at most 12.
        this.activeCount = this.maxActive;
        for (int i = 0; i < 12; i++) {
            this.activeSlots[i] = -1;
        }
        this.entryCount = 40;
        for (int i = 0; i < this.entryCount; i++) {
            canvas.painter.formatNumber(buffer, canvas.strings[457], i + 1);
            this.entries[i].nameLength = (byte) (canvas.painter.lengthOf(buffer) + 1);
            for (int j = 0; j < this.entries[i].nameLength; j++) {
                this.entries[i].name[j] = buffer[j];
            }
            for (int j = 0; j < 4; j++) {
                this.entries[i].groups[j] = (byte) canvas.nextRandom(40);
            }
            this.entries[i].level = 2;
            this.entries[i].stat = 100;
            this.entries[i].score = 400;
            for (int j = 0; j < 4; j++) {
                this.entries[i].attributes[j] = 100;
            }
            if (i < this.activeCount) {
                this.activeSlots[i] = (byte) i;
            }
        }
        canvas.freeResource(457);
    }
}

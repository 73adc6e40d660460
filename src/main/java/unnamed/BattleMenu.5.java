package unnamed;

public final class BattleMenu {
    public Canvas2 renderer;
    public SaveState player;
    public ShopMenu inputHandler;
    public Duel input;
    public int playTime;
    public boolean paused;
    public boolean changed;
    public boolean dirty;
    public int[] candidate = new int[4];
    public int bonusPoints;
    public int cursorY2;
    public int[] lengths = new int[4];
    public Slot[] slots = new Slot[11];
    public Slot[] backSlots = new Slot[11];
    public int baseTick;
    public int cursor;
    public int activeChannel;
    public int combo2;
    public int focusedId;
    public int[] bandLimits = new int[6];
    public int[][] bandValues = new int[4][40];
    public byte[] buffer = new byte[13];
    public byte[] checksumBytes = new byte[13];
    public int selection;
    public int count;
    public int direction;
    public int lastFlags;
    public int lastChar;
    public int idleTicks2 = 0;
    public int frameCount = 0;
    public int deadline;
    public boolean singleTrack;
    public int[] activeIds = new int[256];
    public int bitPos;

    public final void initTables() {
        this.player.loadEntries(this.renderer, 896);
        this.player.entries[0].tracks[0] = (byte) this.pickLeastUsedSlot(0, 0, -1);
        this.player.entries[0].tracks[1] = (byte) this.pickLeastUsedSlot(0, 1, -1);
        this.player.entries[0].tracks[2] = (byte) this.pickLeastUsedSlot(0, 2, -1);
        this.player.entries[0].tracks[3] = (byte) this.pickLeastUsedSlot(0, 3, -1);
        this.player.entries[1].tracks[0] = (byte) this.pickLeastUsedSlot(1, 0, -1);
        this.player.entries[1].tracks[1] = (byte) this.pickLeastUsedSlot(0, 1, this.player.entries[0].tracks[1]);
        this.player.entries[1].tracks[2] = (byte) this.pickLeastUsedSlot(1, 2, -1);
        this.player.entries[1].tracks[3] = (byte) this.pickLeastUsedSlot(0, 3, this.player.entries[0].tracks[3]);
        this.player.clearGroupFlags();
    }

    public final void encodeStream() {
        this.player.resetState();
        this.copyStateTable();
        this.markBands(3, 1);
        this.initTables();
        this.player.clearGroupFlags();
        for (int i = 0; i < this.player.count; i++) {
            this.player.slots[i] = (byte) i;
        }
        this.player.counterC = (byte) this.player.count;
        this.player.saveHeader(this.renderer, this.slots);
        this.player.saveEntries(this.renderer);
    }

    public final void markBands(int bandMask, int limit) {
        this.player.flagE |= bandMask;
        for (int band = 0; band < 6; band++) {
            if ((1 << band & bandMask) == 0) continue;
            for (int ch = 0; ch < 4; ch++) {
                for (int idx = band > 0 ? this.bandLimits[band - 1] : 0; idx < this.bandLimits[band]; idx++) {
                    if (this.bandValues[ch][idx] > limit) continue;
                    this.player.insertSorted(this, ch, idx);
                }
            }
        }
    }

    public final void copyStateTable() {
        for (int i = 0; i < 11; i++) {
            this.slots[i].kind = this.backSlots[i].kind;
            this.slots[i].level = this.backSlots[i].level;
            this.slots[i].value = this.backSlots[i].value;
            for (int j = 0; j < 6; j++) {
                this.slots[i].stats[j] = this.backSlots[i].stats[j];
            }
            this.slots[i].range[0] = this.backSlots[i].range[0];
            this.slots[i].range[1] = this.backSlots[i].range[1];
            this.slots[i].flags = this.backSlots[i].flags;
            this.slots[i].mark = (byte) (i != 4 && i != 7 ? 0 : 128);
        }
    }

    public final void saveTrackState(int track) {
        for (int ch = 0; ch < 4; ch++) {
            this.player.entries[track].tracks[ch] = (byte) this.candidate[ch];
            this.player.entries[track].scores[ch] = (byte) this.input.slotScores[ch];
        }
        this.player.entries[track].tempo = (byte) this.cursorY2;
        this.player.entries[track].averageScore = this.input.averageScore;
        this.player.entries[track].scoreTotal = this.input.scoreTotal;
        this.player.saveEntries(this.renderer);
        this.player.saveHeader(this.renderer, this.slots);
    }

    public final void removeTrack(int track) {
        int idx;
        if ((idx = this.indexOfId(this.activeChannel)) != -1) {
            this.player.removeSlot(idx);
        }
        for (int i = 0; i < this.player.counterC; i++) {
            if (this.player.slots[i] <= track) continue;
            int n = i;
            this.player.slots[n] = (byte) (this.player.slots[n] - 1);
        }
        for (int i = track + 1; i < this.player.count; i++) {
            this.player.entries[i - 1].kind = this.player.entries[i].kind;
            this.player.entries[i - 1].tempo = this.player.entries[i].tempo;
            this.player.entries[i - 1].averageScore = this.player.entries[i].averageScore;
            this.player.entries[i - 1].scoreTotal = this.player.entries[i].scoreTotal;
            this.player.entries[i - 1].mode = this.player.entries[i].mode;
            for (int k = 0; k < 4; k++) {
                this.player.entries[i - 1].tracks[k] = this.player.entries[i].tracks[k];
                this.player.entries[i - 1].scores[k] = this.player.entries[i].scores[k];
            }
            for (int k = 0; k < 13; k++) {
                this.player.entries[i - 1].name[k] = this.player.entries[i].name[k];
            }
        }
        --this.player.count;
    }

    public final void reset2() {
        this.renderer.stopSound();
        this.paused = false;
        this.playTime = 0;
    }

    public final void loadTrackState(int track) {
        for (int ch = 0; ch < 4; ch++) {
            this.candidate[ch] = this.player.entries[track].tracks[ch];
        }
        this.cursorY2 = this.player.entries[track].tempo;
        this.writeMidi(true);
    }

    public final void writeMidi(boolean single) {
        int offset = 0;
        int tracks = 0;
        int notes = 0;
        int mask = 0;
        byte[] out = this.renderer.midiBuffer;
        this.paused = false;
        this.deadline = 0;
        this.singleTrack = single;
        // header chunk "MThd"
        out[0] = 77;
        out[1] = 84;
        out[2] = 104;
        out[3] = 100;
        this.writeBigEndian(out, 4, 6, 4);
        this.writeBigEndian(out, 8, 1, 2);
        this.writeBigEndian(out, 10, 0, 2);
        this.writeBigEndian(out, 12, 100, 2);
        offset += 14;
        int tempo = 60000000 / this.lengths[this.cursorY2];
        this.dirty = true;
        ++tracks;
        for (int ch = 0; ch < 4; ch++) {
            int len;
            if (this.candidate[ch] == -1 || (len = this.writeTrack(1004 + ch * 40 + this.candidate[ch], out, offset, ch, tempo, single)) <= 0) continue;
            offset += len;
            ++tracks;
        }
        // patch the real track count into the header
        this.writeBigEndian(out, 10, tracks, 2);
        if (tracks > 1) {
            if (this.renderer.audioReady) {
                this.changed = this.renderer.playMidi(out, offset, this.singleTrack, 1);
            } else {
                this.paused = true;
            }
        } else {
            this.reset2();
        }
        this.playTime = 0;
    }

    public final int readUInt(byte[] data, int offset, int length) {
        int value = 0;
        int index = 0;
        while (length-- > 0) {
            value |= (data[offset + index++] & 0xFF) << 8 * length;
        }
        return value;
    }

    public final int writeBigEndian(byte[] data, int offset, int value, int count) {
        int index = 0;
        while (count-- > 0) {
            data[offset + index++] = (byte) (value >> 8 * count & 0xFF);
        }
        return index;
    }

    public final int writeVarLength(byte[] data, int offset, int value) {
        int count = 0;
        int enc = value & 0x7F;
        while ((value >>= 7) != 0) {
            enc = enc << 8 | ((value & 0x7F) | 0x80);
        }
        while (true) {
            data[offset + count++] = (byte) (enc & 0xFF);
            if ((enc & 0x80) != 0) {
                enc >>= 8;
                continue;
            }
            break;
        }
        return count;
    }

    public final int readVarLength(byte[] data, int offset, int[] result) {
        byte b;
        int count = 0;
        result[0] = data[offset + count++] & 0xFF;
        if ((result[0] & 0x80) != 0) {
            result[0] = result[0] & 0x7F;
            do {
                result[0] = (result[0] << 7) + ((b = data[offset + count++]) & 0x7F);
            } while ((b & 0x80) != 0);
        }
        return count;
    }

    public final int writeTrack(int id, byte[] out, int outPos, int track, int tempo, boolean single) {
        int written = 0;
        int start = outPos;
        if (this.renderer.loadResource(id)) {
            int pos = 0;
            int format = this.readUInt(this.renderer.resourceData, 10, 2);
            int division = this.readUInt(this.renderer.resourceData, 12, 2);
            if (format != 3) {
                return 0;
            }
            pos += 14;
            int end = pos + this.readUInt(this.renderer.resourceData, pos + 4, 4) + 8;
            if (this.dirty) {
                while (pos < end) {
                    out[outPos++] = this.renderer.resourceData[pos++];
                }
                this.dirty = false;
            } else {
                pos = end;
            }
            this.activeIds[0] = 0;
            this.bitPos = 20;
            int trackChunk = this.scanTrack(pos, division, track, tempo, true);
            if (track == this.input.slot) {
                this.computeSplitPoints(trackChunk, division, tempo);
            }
            int rewritten = this.rewriteTrack(trackChunk, division, out, outPos, track, tempo, single);
            // chunk length excludes the 8-byte chunk header
            this.writeBigEndian(out, outPos + 4, rewritten - outPos - 8, 4);
            written = rewritten - start;
        }
        return written;
    }

    public final int parseDecimal(byte[] data, int offset) {
        int value = 0;
        while (data[offset] >= 48 && data[offset] <= 57) {
            value = value * 10 + (data[offset] - 48);
            ++offset;
        }
        return value;
    }

    public final int scanTrack(int chunk, int division, int track, int tempo, boolean parseMeta) {
        int runningStatus = 0;
        int spare6 = 0;
        int spare7 = 0;
        int pos = chunk;
        int end = pos + this.readUInt(this.renderer.resourceData, pos + 4, 4) + 8;
        pos += 8;
        int[] lenBuf = new int[1];
        while (pos < end) {
            pos += this.readVarLength(this.renderer.resourceData, pos, lenBuf);
            int skip1 = 0;
            int skip2 = 0;
            int skip3 = 0;
            int skip4 = 0;
            int skip5 = 0;
            int n = this.readUInt(this.renderer.resourceData, pos++, 1);
            if (n == 255) {
                int meta = this.readUInt(this.renderer.resourceData, pos++, 1);
                int dataStart = pos + this.readVarLength(this.renderer.resourceData, pos, lenBuf);
                // text meta event carries the ignored ids and the minimum gap
                if (meta == 1 && parseMeta) {
                    int spare16 = 0;
                    int nameStart = this.renderer.textHelper.indexOf(this.renderer.resourceData, dataStart, this.renderer.texts[902]);
                    int idx = nameStart + this.renderer.textHelper.lengthOf(this.renderer.texts[902]);
                    this.activeIds[0] = this.parseDecimal(this.renderer.resourceData, idx);
                    for (int k = 0; k < this.activeIds[0]; ++k) {
                        while (this.renderer.resourceData[idx] != 44) {
                            ++idx;
                        }
                        int id = this.parseDecimal(this.renderer.resourceData, ++idx);
                        if (!this.containsActiveId(id)) {
                            this.activeIds[k + 1] = id;
                        }
                    }
                    int bitStart = this.renderer.textHelper.indexOf(this.renderer.resourceData, dataStart, this.renderer.texts[903]);
                    int k = bitStart + this.renderer.textHelper.lengthOf(this.renderer.texts[903]);
                    this.bitPos = this.parseDecimal(this.renderer.resourceData, k);
                }
                pos = dataStart + lenBuf[0];
                continue;
            }
            if (n >= 240) {
                pos = pos + this.readVarLength(this.renderer.resourceData, pos, lenBuf) + lenBuf[0];
                runningStatus = 0;
                continue;
            }
            if (n >= 128) {
                runningStatus = n;
                ++pos;
            }
            if (runningStatus >= 192 && runningStatus < 224 || runningStatus == 0) continue;
            lenBuf[0] = this.readUInt(this.renderer.resourceData, pos++, 1);
        }
        return end;
    }

    public final void computeSplitPoints(int chunk, int division, int tempo) {
        int runningStatus = 0;
        int skipA = 0;
        int acc = 0;
        int pendingNote = -1;
        int lastSplit = 0;
        int lastCut = -10000;
        this.input.queueTail = 0;
        this.input.queueHead = 0;
        int pos = chunk;
        int end = pos + this.readUInt(this.renderer.resourceData, pos + 4, 4) + 8;
        pos += 8;
        int[] lenBuf = new int[1];
        while (pos < end) {
            int scaled;
            pos += this.readVarLength(this.renderer.resourceData, pos, lenBuf);
            acc += lenBuf[0];
            // elapsed ticks converted to milliseconds at the given tempo
            int ms = (scaled = acc * 100 / division) / 400 * 4 * tempo + scaled / 100 % 4 * tempo + scaled % 100 * tempo / 100;
            ms /= 1000;
            int n = this.readUInt(this.renderer.resourceData, pos++, 1);
            if (n == 255) {
                ++pos;
                pos = pos + this.readVarLength(this.renderer.resourceData, pos, lenBuf) + lenBuf[0];
                continue;
            }
            if (n >= 240) {
                pos = pos + this.readVarLength(this.renderer.resourceData, pos, lenBuf) + lenBuf[0];
                runningStatus = 0;
                continue;
            }
            int note = n;
            if (n >= 128) {
                runningStatus = n;
                note = this.readUInt(this.renderer.resourceData, pos++, 1);
            }
            if (runningStatus >= 192 && runningStatus < 224 || runningStatus == 0) continue;
            lenBuf[0] = this.readUInt(this.renderer.resourceData, pos++, 1);
            if ((runningStatus & 0xF0) == 144 && lenBuf[0] > 0 && !this.containsActiveId(note)) {
                if (pendingNote != -1) {
                    pendingNote = -1;
                    if (ms - lastSplit >= 600) {
                        int tail = this.input.queueTail;
                        this.input.eventTypes[tail - 1] = 1;
                        for (lastSplit = this.input.eventTimes[tail - 1] + 200; lastSplit < ms - 200 && this.input.queueTail < 200; lastSplit += 200) {
                            this.input.eventTimes[tail] = lastSplit;
                            this.input.eventTypes[tail++] = 2;
                            ++this.input.queueTail;
                        }
                        this.input.eventTypes[tail - 1] = 3;
                        lastCut = ms - 200;
                        if (this.input.queueTail >= 200) {
                            return;
                        }
                    }
                }
                int before;
                int after = before = this.input.queueTail;
                if (ms - lastCut >= this.bitPos) {
                    if (ms - lastCut > 50) {
                        this.input.eventTimes[after] = ms;
                        this.input.eventTypes[after++] = 0;
                        lastCut = ms;
                    }
                    if (pendingNote == -1) {
                        pendingNote = note;
                        lastSplit = lastCut;
                    }
                }
                if (before != after) {
                    ++this.input.queueTail;
                    if (this.input.queueTail >= 200) {
                        return;
                    }
                }
                continue;
            }
            if (((runningStatus & 0xF0) != 144 || lenBuf[0] != 0) && (runningStatus & 0xF0) != 128 || this.containsActiveId(note) || note != pendingNote) continue;
            pendingNote = -1;
            if (ms - lastSplit < 600) continue;
            int tail = this.input.queueTail;
            this.input.eventTypes[tail - 1] = 1;
            for (lastSplit = this.input.eventTimes[tail - 1] + 200; lastSplit < ms - 200 && this.input.queueTail < 200; lastSplit += 200) {
                this.input.eventTimes[tail] = lastSplit;
                this.input.eventTypes[tail++] = 2;
                ++this.input.queueTail;
            }
            this.input.eventTypes[tail - 1] = 3;
            lastCut = lastSplit - 200;
            if (this.input.queueTail >= 200) {
                break;
            }
        }
    }

    public final int rewriteTrack(int chunk, int division, byte[] out, int outPos, int track, int tempo, boolean single) {
        int pos = chunk;
        int end = pos + this.readUInt(this.renderer.resourceData, pos + 4, 4) + 8;
        int dst = outPos;
        int k = 0;
        while (k++ < 8) {
            out[dst++] = this.renderer.resourceData[pos++];
        }
        int runningStatus = 0;
        int skip1 = 0;
        int skip2 = 0;
        int acc = 0;
        int prevScaled = 0;
        int[] lenBuf = new int[1];
        while (pos < end) {
            pos += this.readVarLength(this.renderer.resourceData, pos, lenBuf);
            int scaled;
            acc += lenBuf[0];
            int ms = (scaled = acc * 100 / division) / 400 * 4 * tempo + scaled / 100 % 4 * tempo + scaled % 100 * tempo / 100;
            if ((ms /= 1000) > this.deadline) {
                this.deadline = ms;
            }
            dst += this.writeVarLength(out, dst, scaled - prevScaled);
            prevScaled = scaled;
            int n = this.readUInt(this.renderer.resourceData, pos, 1);
            out[dst++] = this.renderer.resourceData[pos++];
            if (n == 255) {
                int meta = this.readUInt(this.renderer.resourceData, pos, 1);
                out[dst++] = this.renderer.resourceData[pos++];
                int remaining = this.readVarLength(this.renderer.resourceData, pos, lenBuf) + lenBuf[0];
                // Set Tempo meta event: replace with the selected tempo
                if (meta == 81) {
                    while (remaining-- > 0) {
                        ++pos;
                    }
                    int newTempo = 60000000 / this.lengths[this.cursorY2];
                    out[dst++] = 3;
                    dst += this.writeBigEndian(out, dst, newTempo, 3);
                } else {
                    while (remaining-- > 0) {
                        out[dst++] = this.renderer.resourceData[pos++];
                    }
                }
                runningStatus = 0;
                continue;
            }
            if (n >= 240) {
                int remaining = this.readVarLength(this.renderer.resourceData, pos, lenBuf) + lenBuf[0];
                while (remaining-- > 0) {
                    out[dst++] = this.renderer.resourceData[pos++];
                }
                runningStatus = 0;
                continue;
            }
            if (n >= 128) {
                runningStatus = n;
                out[dst++] = this.renderer.resourceData[pos++];
            }
            if (runningStatus >= 192 && runningStatus < 224 || runningStatus == 0) continue;
            lenBuf[0] = this.readUInt(this.renderer.resourceData, pos++, 1);
            if ((runningStatus & 0xF0) == 144 && lenBuf[0] > 0) {
                if (single || track == this.input.slot) {
                    lenBuf[0] = 127;
                } else {
                    lenBuf[0] = lenBuf[0] * 80 / 127;
                }
            }
            dst += this.writeBigEndian(out, dst, lenBuf[0], 1);
        }
        // End of track meta event
        out[dst++] = 0;
        out[dst++] = -1;
        out[dst++] = 47;
        out[dst++] = 0;
        return dst;
    }

    public final int clampToward(int value, int target, int scale) {
        int divisor = Canvas2.max(scale, 1);
        int step = this.idleTicks2 / divisor - this.frameCount / divisor;
        if (value < target) {
            value = Canvas2.min(value + step, target);
        } else if (value > target) {
            value = Canvas2.max(value - step, target);
        }
        return value;
    }

    public final int bandIndexOf(int value) {
        for (int band = 0; band < 6; band++) {
            if (value >= this.bandLimits[band]) continue;
            return band;
        }
        return 5;
    }

    public final int mapKeyCode(int key) {
        int digit = 0;
        int lo = 0;
        int hi = 0;
        int result = 0;
        if ((key & 0x20) == 32) {
            return 48;
        }
        if ((key & 0x40) == 64) {
            return 49;
        }
        if ((key & 0x80) == 128) {
            digit = 50;
            lo = 97;
            hi = 99;
        } else if ((key & 0x100) == 256) {
            digit = 51;
            lo = 100;
            hi = 102;
        } else if ((key & 0x200) == 512) {
            digit = 52;
            lo = 103;
            hi = 105;
        } else if ((key & 0x400) == 1024) {
            digit = 53;
            lo = 106;
            hi = 108;
        } else if ((key & 0x800) == 2048) {
            digit = 54;
            lo = 109;
            hi = 111;
        } else if ((key & 0x1000) == 4096) {
            digit = 55;
            lo = 112;
            hi = 115;
        } else if ((key & 0x2000) == 8192) {
            digit = 56;
            lo = 116;
            hi = 118;
        } else if ((key & 0x4000) == 16384) {
            digit = 57;
            lo = 119;
            hi = 122;
        } else if ((key & 0x10000) == 65536) {
            return 32;
        }
        if (digit != 0) {
            if (this.direction == 3) {
                return digit;
            }
            int ch = this.lastChar <= 57 ? this.lastChar : this.lastChar | 0x20;
            int matched = key == this.lastFlags ? 1 : 0;
            // repeated presses of the same key cycle through its letters, then the digit
            result = matched != 0 && ch == hi ? digit : (matched != 0 && ch != digit ? ch + 1 : lo);
            if (result != digit && (this.direction == 2 || this.direction == 0 && (this.count == 0 || this.buffer[this.count - 1] == 32))) {
                result -= 32;
            }
        }
        return result;
    }
}

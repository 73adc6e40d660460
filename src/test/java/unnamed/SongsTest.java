package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;
import org.junit.After;
import org.junit.Test;

/** Songs: compose (11), name (24), library (16), options (12), kept in the record store, heard through writeMidi. */
public class SongsTest {
    GameRunner r;

    @After
    public void stop() throws Exception {
        // Null when the test fails before starting a runner.
        if (r != null)
            r.stop();
    }

    /**
     * Bytes up to the first 0, or the whole array when there is none.
     */
    static String name(BattleMenu game, int entry) {
        byte[] b = game.player.entries[entry].name;
        int n = 0;
        while (n < b.length && b[n] != 0)
            n++;
        return new String(b, 0, n);
    }

    /**
     * Index of the first record with that text id, or -1.
     */
    static int row(GameRunner r, int textId) {
        Widget[] rec = r.midlet.game.battlefield.records;
        for (int i = 0; i < r.midlet.game.battlefield.recordCount; i++)
            if (rec[i].textId == textId)
                return i;
        return -1;
    }

    /** Moves the cursor down to the record with textId and activates it. */
    static void pick(GameRunner r, int textId) throws Exception {
        int target = row(r, textId);
        assertTrue("no record " + textId, target >= 0);
        // 50 presses bound the search; the assert after it fails if the row is never reached.
        for (int n = 0; n < 50 && r.midlet.game.battlefield.selectedIndex != target; n++)
            r.key(-2);
        assertEquals(target, r.midlet.game.battlefield.selectedIndex);
        r.key(-5);
    }

    /** Moves the cursor to the library row of song i and activates it. */
    static void pickSong(GameRunner r, int song) throws Exception {
        Widget[] rec = r.midlet.game.battlefield.records;
        int target = -1;
        for (int i = 0; i < r.midlet.game.battlefield.recordCount; i++)
            if (rec[i].textId == 456 && rec[i].value == song && (rec[i].flags & 6) == 0)
                target = i;
        assertTrue("no row for song " + song, target >= 0);
        for (int n = 0; n < 50 && r.midlet.game.battlefield.selectedIndex != target; n++)
            r.key(-2);
        assertEquals(target, r.midlet.game.battlefield.selectedIndex);
        r.key(-5);
    }

    @Test
    public void composeNameKeepAndDeleteSongs() throws Exception {
        r = GameRunner.toMainMenu(true);
        BattleMenu g = r.midlet.game;
        r.key(-2, -5);                        // main menu: Songs
        r.waitScreen(16);
        assertEquals(2, g.player.entryCount); // the default songs
        pick(r, 273);                         // "new song"
        r.waitScreen(11);
        // One pass per part, 0 to 3, each taking the loop the composer shows.
        for (int part = 0; part < 4; part++) {
            for (int n = 0; n < 8 && g.choiceMenu.cursor != part; n++)
                r.key(-2);                    // down to the part (slow frames may auto-repeat a key)
            assertEquals(part, g.choiceMenu.cursor);
            r.key(-5);                        // take the loop shown for this part
            Thread.sleep(1500);
        }
        // One bit per part taken: 1 + 2 + 4 + 8.
        assertEquals(15, g.choiceMenu.activeMask);
        r.key(-7);                            // right soft key: the confirm menu
        r.tick(5);
        assertEquals(7, g.choiceMenu.state);
        pick(r, 932);                         // "name song"
        r.waitScreen(24);
        // Key 9 four times cycles w, x, y, z; the name's first letter is upper case.
        r.key(57, 57, 57, 57);                // w x y Z (first letter upper case)
        Thread.sleep(2200);
        r.tick(2);
        r.key(50);                            // a
        Thread.sleep(2200);
        r.tick(2);
        r.key(55);                            // p
        r.key(-6);                            // OK
        r.waitScreen(16);
        assertEquals(3, g.player.entryCount);
        assertEquals("Zap", name(g, 2));
        assertEquals(3, g.player.activeCount);            // a new song joins the set list while there is room
        assertEquals(2, g.player.activeSlots[2]);
        Thread.sleep(300);
        pickSong(r, 1);                                    // "Second Jam": its options
        r.waitScreen(12);
        assertEquals(1, g.selectedSong);
        pick(r, 218);                                      // delete
        r.waitScreen(16);
        assertEquals(2, g.player.entryCount);
        // Deleting entry 1 moves "Zap" from 2 to 1.
        assertEquals("Zap", name(g, 1));
        assertEquals(2, g.player.activeCount);
        // The set list keeps its songs, renumbered after the removal.
        assertEquals(0, g.player.activeSlots[0]);
        assertEquals(1, g.player.activeSlots[1]);
        r.key(-7);                                         // back: the library is saved
        r.waitScreen(6);
        r.stop();
        Thread.sleep(1000);
        r = GameRunner.start();                            // quit and start again
        g = r.midlet.game;
        // A fresh start asks the sound question (3) first, then shows screen 5, where key 53 leads
        // to the main menu (6).
        r.waitScreen(3);
        r.key(-5);
        r.waitScreen(5);
        Thread.sleep(1200);
        r.key(53);
        r.waitScreen(6);
        r.key(-2, -5);
        r.waitScreen(16);
        assertEquals(2, g.player.entryCount);
        assertEquals("First Jam", name(g, 0));
        assertEquals("Zap", name(g, 1));
        assertEquals(2, g.player.activeCount);
        assertEquals(1, g.player.activeSlots[1]);
    }

    /** The composer's rule for a finished mix (all four parts, activeMask 15) keeps an unfinished one from recording. */
    @Test
    public void anUnfinishedMixCannotGoOnToTheRecording() throws Exception {
        r = GameRunner.toMainMenu(true);
        BattleMenu g = r.midlet.game;
        r.key(-2, -5);
        r.waitScreen(16);
        pick(r, 273);                                      // new song: the drums only
        r.waitScreen(11);
        r.key(-5);
        Thread.sleep(1500);
        assertEquals(1, g.choiceMenu.activeMask);
        r.key(-7);                                         // the confirm menu
        r.tick(5);
        assertEquals(7, g.choiceMenu.state);
        for (int n = 0; n < 6; n++) {
            // Six downs pass every row but 931, so the cursor skips a row marked off.
            assertTrue(g.battlefield.selectedIndex != row(r, 931));   // "record" can't be chosen
            r.key(-2);
        }
        // Bit 4 marks "record" off while "name song" stays on.
        assertEquals(4, g.battlefield.records[row(r, 931)].flags & 4);
        assertEquals(0, g.battlefield.records[row(r, 932)].flags & 4);
    }

    /** Note numbers of the note-on events of a track, in order. */
    static List<Integer> notes(Track t) {
        List<Integer> n = new ArrayList<Integer>();
        for (int i = 0; i < t.size(); i++) {
            MidiEvent e = t.get(i);
            if (e.getMessage() instanceof ShortMessage) {
                ShortMessage m = (ShortMessage) e.getMessage();
                // A note-on with velocity 0 is a note-off in MIDI and is left out.
                if (m.getCommand() == ShortMessage.NOTE_ON && m.getData2() > 0)
                    n.add(m.getData1());
            }
        }
        return n;
    }

    static Sequence loop(int id) throws Exception {
        // Each loop is a standard MIDI file kept as /res/<id>.bin.
        return MidiSystem.getSequence(SongsTest.class.getResourceAsStream("/res/" + id + ".bin"));
    }

    @Test
    public void writeMidiJoinsTwoLoopsIntoOneValidFile() throws Exception {
        r = GameRunner.toMainMenu(true);
        BattleMenu g = r.midlet.game;
        g.songLoops[0] = 0;                  // drums loop 0 (resource 1004)
        g.songLoops[1] = 3;                  // bass loop 3 (resource 1047)
        // -1: no loop for parts 2 and 3.
        g.songLoops[2] = -1;
        g.songLoops[3] = -1;
        g.tempoIndex = 2;
        g.writeMidi(true);
        // The built bytes must parse with the JDK's MIDI reader.
        Sequence song = MidiSystem.getSequence(new ByteArrayInputStream(g.renderer.midiBuffer));
        Track[] tracks = song.getTracks();
        assertEquals(3, tracks.length);      // the first loop's conductor track, then one track per loop
        // 100 ticks per quarter note, whatever the loops' own resolution.
        assertEquals(100, song.getResolution());
        // In the loop files, track 2 holds the notes.
        List<Integer> drums = notes(loop(1004).getTracks()[2]);
        List<Integer> bass = notes(loop(1047).getTracks()[2]);
        assertTrue(drums.size() > 0 && bass.size() > 0);
        assertEquals(drums, notes(tracks[1]));
        assertEquals(bass, notes(tracks[2]));
        assertTrue("deadline " + g.songEndTime, g.songEndTime > 0);   // the song's length in ms
        for (int i = 0; i < tracks[1].size(); i++) {
            if (tracks[1].get(i).getMessage() instanceof ShortMessage) {
                ShortMessage m = (ShortMessage) tracks[1].get(i).getMessage();
                if (m.getCommand() == ShortMessage.NOTE_ON && m.getData2() > 0)
                    assertEquals(127, m.getData2());              // one part alone: full velocity
            }
        }
        // Loop length rescaled to 100 ticks per quarter, give or take 2: 1920 ticks at 480 become
        // 400.
        assertEquals(loop(1004).getTracks()[2].ticks() * 100 / loop(1004).getResolution(), tracks[1].ticks(), 2);
    }

    static String text(byte[] b) {
        int n = 0;
        while (n < b.length && b[n] != 0)
            n++;
        return new String(b, 0, n);
    }

    /** Pixels of the name row (screen 12) between the set-list mark and the loop columns. */
    static int[] nameRow() throws Exception {
        java.awt.image.BufferedImage img = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) GameRunner.screen).getImage();
        // A 66 x 30 block from x 31, y 0, row stride 66.
        return img.getRGB(31, 0, 66, 30, null, 0, 66);
    }

    /** Library -> options (12): rename (219) with the keypad, the name row scrolls when too wide, edit (270) in the composer. */
    @Test
    public void renameScrollAndEditASong() throws Exception {
        r = GameRunner.toMainMenu(true);
        BattleMenu g = r.midlet.game;
        r.key(-2, -5);
        r.waitScreen(16);
        pickSong(r, 1);                                    // "Second Jam"
        r.waitScreen(12);
        pick(r, 219);                                      // rename
        r.waitScreen(24);
        assertEquals("Second Jam", text(g.buffer));
        // "Second Jam" has 10 characters, so 10 presses put the caret after the last.
        for (int n = 0; n < 10; n++)
            r.key(-4);                                     // caret to the end
        r.key(35, 50, 50);                                 // '#' space, 2 2: B (upper case after a space)
        assertEquals("Second Jam B", text(g.buffer));
        r.key(42);                                         // '*': case mode 1 (abc)
        assertEquals(1, g.caseMode);
        // Record 446's frame follows the case mode.
        assertEquals(1, g.battlefield.records[row(r, 446)].frame);
        r.key(-3, 51, 51, 51, 51, 51);                     // clear the B; 3 3 3 3 3: d e f 3, then d again
        r.key(-6);                                         // OK
        r.waitScreen(16);
        assertEquals(2, g.player.entryCount);
        assertEquals("Second Jam d", name(g, 1));
        assertEquals(2, g.player.activeCount);             // a rename leaves the set list as it was
        pickSong(r, 1);
        r.waitScreen(12);
        Thread.sleep(1500);                                // the too wide name starts to scroll after 1 s
        r.tick(2);
        // Two samples 400 ms apart differ only if the row moves.
        int[] a = nameRow();
        Thread.sleep(400);
        r.tick(2);
        assertTrue("the name row does not scroll", !java.util.Arrays.equals(a, nameRow()));
        // A copy, so the song's loops before the edit stay as they were.
        byte[] loops = g.player.entries[1].groups.clone();
        pick(r, 270);                                      // edit
        r.waitScreen(11);
        Thread.sleep(1500);
        for (int n = 0; n < 4; n++)
            assertEquals(loops[n], g.chosenLoops[n]);              // the composer holds the song's loops
        assertEquals(15, g.choiceMenu.activeMask);
        r.key(-4);                                         // drums: the next owned loop
        r.key(-5);
        Thread.sleep(1500);
        // The loop now chosen for drums, taken from the owned loops at the browsed index.
        byte drums = g.player.groupMembers[0][g.browsedIndex[0]];
        assertEquals(drums, g.chosenLoops[0]);
        // Differs from before, so the asserts below show the edit was saved.
        assertTrue(drums != loops[0]);
        r.key(-7);                                         // the confirm menu
        r.tick(5);
        pick(r, 932);                                      // name song
        r.waitScreen(24);
        assertEquals("Second Jam d", text(g.buffer));      // the song's own name
        r.key(-6);
        r.waitScreen(16);
        assertEquals(2, g.player.entryCount);
        assertEquals("Second Jam d", name(g, 1));
        assertEquals(drums, g.player.entries[1].groups[0]);
        for (int n = 1; n < 4; n++)
            assertEquals(loops[n], g.player.entries[1].groups[n]);
    }

    /** Library (16): the set-list count, "new song" off at 40 songs, the unlock bubbles when slot 0's flags ask for them. */
    @Test
    public void libraryCountLimitAndUnlockBubbles() throws Exception {
        r = GameRunner.toMainMenu(true);
        BattleMenu g = r.midlet.game;
        r.key(-2, -5);
        r.waitScreen(16);
        assertEquals(8, g.battlefield.records[row(r, 214)].flags & 8);  // the count: a formatted label
        // 2 songs on a set list of at most 6.
        assertEquals("Songs 2/6", count(r));
        // Bit 2 clear: "new song" can be chosen.
        assertEquals(0, g.battlefield.records[row(r, 273)].flags & 2);
        r.key(-7);
        r.waitScreen(6);
        // Entries 2 to 39 get a one-letter name, so the library holds 40 songs.
        for (int i = 2; i < 40; i++) {                     // 40 songs
            g.player.entries[i].name[0] = (byte) 'S';
            g.player.entries[i].nameLength = 1;
        }
        g.player.entryCount = 40;
        g.slots[0].flags |= 4;                             // the band got better: the first bubble
        // Reopening the library rebuilds its rows from the new count and flags.
        pick(r, 917);
        r.waitScreen(16);
        assertEquals(2, g.battlefield.records[row(r, 273)].flags & 2);   // "new song" is off
        assertTrue(g.battlefield.selectedIndex != row(r, 273));
        Thread.sleep(300);
        r.tick(3);
        assertEquals(706, g.bubbleTextId);                      // bubble 706 shown
        for (int n = 0; n < 20 && (g.slots[0].flags & 4) != 0; n++)
            r.key(-5);
        // Bit 4 asked for the bubble; bit 8 now marks it seen.
        assertEquals(8, g.slots[0].flags & 0xc);           // seen: not asked again
        r.key(-7);
        r.waitScreen(6);
        g.slots[0].flags |= 0x10;                          // better again: the second bubble
        g.slots[10].flags |= 2;                            // the last venue won
        pick(r, 917);
        r.waitScreen(16);
        Thread.sleep(300);
        r.tick(3);
        assertEquals(718, g.bubbleTextId);
        // 0xa is bits 2 and 8: won, and its bubble seen.
        assertEquals(0xa, g.slots[10].flags & 0xe);        // its bubble seen, still won
        for (int n = 0; n < 20 && (g.slots[0].flags & 0x10) != 0; n++)
            r.key(-5);
        // Likewise 0x10 asks and 0x20 marks it seen.
        assertEquals(0x20, g.slots[0].flags & 0x30);
    }

    /** The set-list count as the library formats it for record 214 (event 128). */
    static String count(GameRunner r) throws Exception {
        BattleMenu g = r.midlet.game;
        byte[] out = new byte[40];
        // 40 bytes leave room for the formatted count.
        g.renderer.painter.formatPair(out, g.renderer.strings[214], g.player.activeCount, g.player.maxActive);
        return text(out);
    }

    /** Multi-tap (mapKeyCode) in the four case modes, and deleteSong keeping the set list on the same songs. */
    @Test
    public void multiTapCaseModesAndRemoveTrack() throws Exception {
        r = GameRunner.toMainMenu(true);
        BattleMenu g = r.midlet.game;
        g.caretIndex = 0;
        g.lastKey = 0;
        g.caseMode = 1;                                    // abc
        // Key masks as used here: 0x80 is key 2, 0x100 key 3, 0x200 key 4, 0x1000 key 7, 0x4000
        // key 9, 0x20 key 0, 0x40 key 1, 0x10000 '#'.
        assertEquals('a', g.mapKeyCode(0x80));
        g.lastKey = 0x80;
        g.lastChar = 'a';
        // Same key as last time: the letter after lastChar.
        assertEquals('b', g.mapKeyCode(0x80));
        g.lastChar = 'c';
        assertEquals('2', g.mapKeyCode(0x80));             // after the last letter: the digit
        g.lastChar = '2';
        assertEquals('a', g.mapKeyCode(0x80));             // then round again
        g.lastKey = 0x1000;
        g.lastChar = 'r';
        assertEquals('s', g.mapKeyCode(0x1000));           // 7: p q r s
        assertEquals('g', g.mapKeyCode(0x200));            // another key starts at its first letter ...
        g.lastKey = 0;
        assertEquals('w', g.mapKeyCode(0x4000));           // ... (9: w)
        assertEquals('0', g.mapKeyCode(0x20));
        assertEquals('1', g.mapKeyCode(0x40));
        assertEquals(' ', g.mapKeyCode(0x10000));          // '#'
        g.caseMode = 0;                                    // Abc: upper case at the start and after a space
        assertEquals('A', g.mapKeyCode(0x80));
        g.caretIndex = 1;
        g.buffer[0] = ' ';
        // With caretIndex 1 the character before the caret is buffer[0]: a space gives 'D', 'x'
        // gives 'd'.
        assertEquals('D', g.mapKeyCode(0x100));
        g.buffer[0] = 'x';
        assertEquals('d', g.mapKeyCode(0x100));
        g.caseMode = 2;                                    // ABC
        g.lastKey = 0x80;
        g.lastChar = 'A';
        assertEquals('B', g.mapKeyCode(0x80));
        g.caseMode = 3;                                    // 123
        // The 123 mode gives the digit at once.
        assertEquals('2', g.mapKeyCode(0x80));
        assertEquals("Abc abc ABC 123", text(g.renderer.strings[446]) + " " + text(g.renderer.strings[447]) + " "
                + text(g.renderer.strings[448]) + " " + text(g.renderer.strings[449]));

        SaveState p = g.player;                            // 4 songs, set list: 3 0 2
        for (int i = 0; i < 4; i++) {
            p.entries[i].name[0] = (byte) ('A' + i);
            p.entries[i].name[1] = 0;
            p.entries[i].nameLength = 1;
        }
        p.entryCount = 4;
        p.activeCount = 3;
        p.activeSlots[0] = 3;
        p.activeSlots[1] = 0;
        p.activeSlots[2] = 2;
        g.selectedSong = 1;                               // a song off the set list
        // Removes entry 1 ("B"): later entries shift down and set-list indices above 1 drop by
        // one, 3 0 2 becoming 2 0 1.
        g.deleteSong(1);
        assertEquals(3, p.entryCount);
        assertEquals("ACD", name(g, 0) + name(g, 1) + name(g, 2));
        assertEquals(3, p.activeCount);
        assertEquals("D A C", name(g, p.activeSlots[0]) + " " + name(g, p.activeSlots[1]) + " " + name(g, p.activeSlots[2]));
        g.selectedSong = 1;                               // a song on the set list ("C")
        // "C" was on the set list, so it leaves the set list as well as the library.
        g.deleteSong(1);
        assertEquals(2, p.entryCount);
        assertEquals(2, p.activeCount);
        assertEquals("D A", name(g, p.activeSlots[0]) + " " + name(g, p.activeSlots[1]));
    }
}

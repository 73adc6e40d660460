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
        if (r != null)
            r.stop();
    }

    static void waitScreen(GameRunner r, int screen) throws Exception {
        StartTest.waitScreen(r, screen);
    }

    /** First start through to the main menu (screen 6). */
    static GameRunner toMainMenu() throws Exception {
        GameRunner.wipe();
        GameRunner r = GameRunner.start();
        waitScreen(r, 1);
        r.key(-5);
        waitScreen(r, 3);
        r.key(-5);
        waitScreen(r, 4);
        waitScreen(r, 5);
        Thread.sleep(1200);
        r.key(53);
        waitScreen(r, 6);
        return r;
    }

    static String name(BattleMenu game, int entry) {
        byte[] b = game.player.entries[entry].name;
        int n = 0;
        while (n < b.length && b[n] != 0)
            n++;
        return new String(b, 0, n);
    }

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
        r = toMainMenu();
        BattleMenu g = r.midlet.game;
        r.key(-2, -5);                        // main menu: Songs
        waitScreen(r, 16);
        assertEquals(2, g.player.entryCount); // the default songs
        pick(r, 273);                         // "new song"
        waitScreen(r, 11);
        for (int part = 0; part < 4; part++) {
            for (int n = 0; n < 8 && g.hudPanel.cursor != part; n++)
                r.key(-2);                    // down to the part (slow frames may auto-repeat a key)
            assertEquals(part, g.hudPanel.cursor);
            r.key(-5);                        // take the loop shown for this part
            Thread.sleep(1500);
        }
        assertEquals(15, g.hudPanel.activeMask);
        r.key(-7);                            // right soft key: the confirm menu
        r.tick(5);
        assertEquals(7, g.hudPanel.state);
        pick(r, 932);                         // "name song"
        waitScreen(r, 24);
        r.key(57, 57, 57, 57);                // w x y Z (first letter upper case)
        Thread.sleep(2200);
        r.tick(2);
        r.key(50);                            // a
        Thread.sleep(2200);
        r.tick(2);
        r.key(55);                            // p
        r.key(-6);                            // OK
        waitScreen(r, 16);
        assertEquals(3, g.player.entryCount);
        assertEquals("Zap", name(g, 2));
        assertEquals(3, g.player.activeCount);            // a new song joins the set list while there is room
        assertEquals(2, g.player.activeSlots[2]);
        Thread.sleep(300);
        pickSong(r, 1);                                    // "Second Jam": its options
        waitScreen(r, 12);
        assertEquals(1, g.activeChannel);
        pick(r, 218);                                      // delete
        waitScreen(r, 16);
        assertEquals(2, g.player.entryCount);
        assertEquals("Zap", name(g, 1));
        assertEquals(2, g.player.activeCount);
        assertEquals(0, g.player.activeSlots[0]);
        assertEquals(1, g.player.activeSlots[1]);
        r.key(-7);                                         // back: the library is saved
        waitScreen(r, 6);
        r.stop();
        Thread.sleep(1000);
        r = GameRunner.start();                            // quit and start again
        g = r.midlet.game;
        waitScreen(r, 3);
        r.key(-5);
        waitScreen(r, 5);
        Thread.sleep(1200);
        r.key(53);
        waitScreen(r, 6);
        r.key(-2, -5);
        waitScreen(r, 16);
        assertEquals(2, g.player.entryCount);
        assertEquals("First Jam", name(g, 0));
        assertEquals("Zap", name(g, 1));
        assertEquals(2, g.player.activeCount);
        assertEquals(1, g.player.activeSlots[1]);
    }

    /** Note numbers of the note-on events of a track, in order. */
    static List<Integer> notes(Track t) {
        List<Integer> n = new ArrayList<Integer>();
        for (int i = 0; i < t.size(); i++) {
            MidiEvent e = t.get(i);
            if (e.getMessage() instanceof ShortMessage) {
                ShortMessage m = (ShortMessage) e.getMessage();
                if (m.getCommand() == ShortMessage.NOTE_ON && m.getData2() > 0)
                    n.add(m.getData1());
            }
        }
        return n;
    }

    static Sequence loop(int id) throws Exception {
        return MidiSystem.getSequence(SongsTest.class.getResourceAsStream("/res/" + id + ".bin"));
    }

    @Test
    public void writeMidiJoinsTwoLoopsIntoOneValidFile() throws Exception {
        r = toMainMenu();
        BattleMenu g = r.midlet.game;
        g.candidate[0] = 0;                  // drums loop 0 (resource 1004)
        g.candidate[1] = 3;                  // bass loop 3 (resource 1047)
        g.candidate[2] = -1;
        g.candidate[3] = -1;
        g.cursorY2 = 2;
        g.writeMidi(true);
        Sequence song = MidiSystem.getSequence(new ByteArrayInputStream(g.renderer.midiBuffer));
        Track[] tracks = song.getTracks();
        assertEquals(3, tracks.length);      // the first loop's conductor track, then one track per loop
        assertEquals(100, song.getResolution());
        List<Integer> drums = notes(loop(1004).getTracks()[2]);
        List<Integer> bass = notes(loop(1047).getTracks()[2]);
        assertTrue(drums.size() > 0 && bass.size() > 0);
        assertEquals(drums, notes(tracks[1]));
        assertEquals(bass, notes(tracks[2]));
        assertTrue("deadline " + g.deadline, g.deadline > 0);   // the song's length in ms
        for (int i = 0; i < tracks[1].size(); i++) {
            if (tracks[1].get(i).getMessage() instanceof ShortMessage) {
                ShortMessage m = (ShortMessage) tracks[1].get(i).getMessage();
                if (m.getCommand() == ShortMessage.NOTE_ON && m.getData2() > 0)
                    assertEquals(127, m.getData2());              // one part alone: full velocity
            }
        }
        assertEquals(loop(1004).getTracks()[2].ticks() * 100 / loop(1004).getResolution(), tracks[1].ticks(), 2);
    }
}

package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Song exchange: sending a song from the song options (12 -> 28) and taking it in from the exchange screen (22 -> 28). */
public class ExchangeTest {
    GameRunner r;

    @After
    public void stop() throws Exception {
        if (r != null)
            r.stop();
    }

    @Test
    public void sendASongThenTakeItInThenNothingIsLeft() throws Exception {
        // This test starts with sound on, and the song menu is reached through the main menu.
        r = GameRunner.toMainMenu(true);
        BattleMenu g = r.midlet.game;
        SongsTest.pick(r, 917);                   // main menu: Songs
        r.waitScreen(16);
        // Down, then fire, picks the first song.
        r.key(-2, -5);                    // the first song
        r.waitScreen(12);
        SongsTest.pick(r, 220);                   // song options: Upload
        r.waitScreen(28);
        assertTrue(g.uploadPending);
        r.key(-6);                        // OK sends it
        r.tick(2);
        assertFalse(g.uploadPending);
        // Once a song has been sent, loadSaved finds it.
        assertTrue(g.renderer.painter.loadSaved());
        r.key(-7);
        r.waitScreen(12);
        r.key(-7);
        r.waitScreen(16);
        r.key(-7);
        r.waitScreen(6);
        SongsTest.pick(r, 921);                   // main menu: Exchange
        r.waitScreen(22);
        r.key(-4);                        // the choice moves with left/right
        // settings[14] is 1 after one press of right, the Get choice.
        assertEquals(1, g.settings[14]);
        GameRunner.shot("/work/tmp/tutor-22.png");
        r.key(-6);                        // Get: a song is there
        r.waitScreen(28);
        assertTrue(g.downloadPending);
        // Frame 1 on the first record means a song is waiting.
        assertEquals(1, g.battlefield.records[0].frame);
        GameRunner.shot("/work/tmp/tutor-28.png");
        r.key(-6);                        // OK takes it in
        r.tick(2);
        // Taking the song in empties the exchange record.
        assertFalse(g.renderer.painter.loadSaved());
        r.key(-7);
        r.waitScreen(22);
        // With nothing to receive, Get keeps the exchange screen open and sets no download.
        r.key(-6);                        // nothing to receive: the screen stays
        Thread.sleep(500);
        r.tick(2);
        assertEquals(22, g.battlefield.state);
        assertFalse(g.downloadPending);
    }

    /** The exchange record keeps name, loop ids and rating; a restart of the game still finds it. */
    @Test
    public void theSentSongOutlivesARestart() throws Exception {
        GameRunner.wipe();
        r = GameRunner.start();
        Display2.Painter p = r.midlet.game.renderer.painter;
        assertFalse(p.loadSaved());
        // A 3-byte name, four loop ids and a rating of 3.
        p.submit("Abc".getBytes(), new int[] {1, 2, 3, 4}, 3);
        // Flushed before stop, so that the shared in-memory stores hold it for the next start.
        p.store.flush();
        r.stop();
        r = GameRunner.start();
        p = r.midlet.game.renderer.painter;
        assertTrue(p.loadSaved());
        assertEquals("Abc", new String(p.savedName, 0, 3));
        // The name is zero-padded after its three bytes.
        assertEquals(0, p.savedName[3]);
        assertEquals(4, p.savedIds[3]);
        assertEquals(3, p.savedRating);
        p.resetSaved();
        p.store.flush();
        assertFalse(p.loadSaved());
    }
}

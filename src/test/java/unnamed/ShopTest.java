package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The shop (screen 17, the career map's slot 1) and the avatar editor (screen 7, reached in the first career's tutorial). */
public class ShopTest {
    GameRunner r;

    @After
    public void stop() throws Exception {
        // Null when the test fails before starting a runner.
        if (r != null)
            r.stop();
    }

    /**
     * The first record of that kind, or null when the screen has none.
     */
    static Widget record(BattleMenu g, int kind) {
        for (int i = 0; i < g.battlefield.recordCount; i++)
            if (g.battlefield.records[i].kind == kind)
                return g.battlefield.records[i];
        return null;
    }

    /** Keys are not taken while the loop strip slides to the next loop for sale (200 ms). */
    void settle(ShopMenu shop) throws Exception {
        // Two seconds at most.
        long t = System.currentTimeMillis() + 2000;
        while (shop.scrolling && System.currentTimeMillis() < t)
            r.tick(1);
    }

    @Test
    public void shopSellsOneThingOfEachTabAndRefusesWithoutMoney() throws Exception {
        r = GameRunner.toMainMenu(false);
        BattleMenu g = r.midlet.game;
        SaveState p = g.player;
        ShopMenu shop = g.shopMenu;
        r.key(-5);
        r.waitScreen(8);       // career map
        // Down once, then fire: slot 1 of the career map.
        r.key(-2, -5);                    // slot 1: the shop
        r.waitScreen(17);

        // no money: the amp costs 500, OK is hidden and FIRE buys nothing
        assertEquals(0, p.money);
        assertEquals(0, shop.tab);
        assertEquals(500, shop.prices[shop.cursor]);
        assertFalse(shop.canAfford(p));
        assertEquals(4, record(g, 1).flags & 4);
        // Neither fire nor OK spends money while the price is out of reach.
        r.key(-5, -6);
        assertEquals(0, p.money);
        assertEquals(0, p.counters[0]);
        r.key(-7);
        r.waitScreen(8);

        // money through the cheat keys 1 3 9 7 on the map: "Rich"
        r.key(49, 51, 57, 55);
        r.waitScreen(29);
        r.key(-2, -2, -2, -5);
        assertEquals(1000000, p.money);
        r.key(-7);
        r.waitScreen(8);
        r.key(-5);                        // the cursor is still on the shop
        r.waitScreen(17);
        long t = System.currentTimeMillis() + 15000;
        // Bit 4 of slot 1 stays set while the welcome talk runs; key 53 turns its pages, 15
        // seconds at most.
        while ((g.slots[1].flags & 4) != 0 && System.currentTimeMillis() < t)
            r.key(53);                    // the manager's welcome, page by page
        assertEquals(0, g.slots[1].flags & 4);
        r.tick(3);
        int money = p.money;
        assertEquals(1000000, money);     // the key that ends the talk buys nothing

        // tab 0, gear: the amp
        assertEquals(0, shop.tab);
        // Price and index are read before buying, as a sold item's price drops to 0.
        int price = shop.prices[shop.cursor];
        int item = shop.cursor;
        r.key(-5);
        assertEquals(money - price, p.money);
        assertTrue(p.counters[item] != 0);
        assertEquals(0, shop.prices[item]);
        money = p.money;

        // tab 1, loops: the first loop for sale joins the owned loops
        settle(shop);
        // Down moves to the next tab here.
        r.key(-2);
        assertEquals(1, shop.tab);
        item = shop.cursor;
        price = shop.prices[item];
        // Index / 40 is the group and index % 40 the loop in it; a band value of 3 costs 2000.
        assertEquals((g.bandValues[item / 40][item % 40] - 1) * 1000, price);
        // Counted before the purchase, to show exactly one loop was added.
        int owned = p.groupSizes[item / 40];
        r.key(-5);
        assertEquals(money - price, p.money);
        assertEquals(owned + 1, p.groupSizes[item / 40]);
        assertFalse(p.isAllowed(g, item / 40, item % 40));
        money = p.money;

        // tab 2, upgrades: one more slot in the set list
        settle(shop);
        r.key(-2);
        assertEquals(2, shop.tab);
        assertEquals(6, p.maxActive);
        assertEquals(500, shop.prices[shop.cursor]);
        r.key(-5);
        assertEquals(money - 500, p.money);
        assertEquals(7, p.maxActive);
        money = p.money;

        // leaving saves: a new start of the phone reads it all back
        r.key(-7);
        r.waitScreen(8);
        r.stop();
        // A fresh runner sees only what the record store kept.
        r = GameRunner.start();
        r.waitScreen(3);       // the sound question of every start
        p = r.midlet.game.player;
        assertEquals(money, p.money);
        assertTrue(p.counters[0] != 0);
        assertEquals(7, p.maxActive);
        assertEquals(owned + 1, p.groupSizes[item / 40]);
    }

    @Test
    public void shopPricesAndMoneyRules() throws Exception {
        r = GameRunner.toMainMenu(false);
        BattleMenu g = r.midlet.game;
        SaveState p = g.player;
        // A separate menu for its prices and cursor, working on the game's own player.
        ShopMenu shop = new ShopMenu();

        // gear: fixed prices, a bought item is no longer for sale and the cursor skips it
        shop.setTab(g, p, 0);
        int[] gear = {500, 1500, 4000, 4000, 500, 500, 1500};
        for (int i = 0; i < 7; i++)
            assertEquals(gear[i], shop.prices[i]);
        // One short of the amp's 500: purchase leaves money and counters untouched.
        p.money = 499;
        assertFalse(shop.canAfford(p));
        shop.purchase(g, p);
        assertEquals(499, p.money);
        assertEquals(0, p.counters[0]);
        p.money = 500;
        assertTrue(shop.canAfford(p));
        shop.purchase(g, p);
        assertEquals(0, p.money);
        assertEquals(5, p.counters[0]);
        assertEquals(0, shop.prices[0]);
        // After the sale the cursor moves on to the next item for sale.
        assertEquals(1, shop.cursor);
        shop.moveCursor(-1);
        assertEquals(6, shop.cursor);      // wraps around, past the sold amp
        // Marks the other six gear items as owned, so the rebuilt tab has nothing left.
        for (int i = 1; i < 7; i++)
            p.grantUpgrade(i);
        shop.setTab(g, p, 0);
        assertTrue(shop.empty);
        p.money = 100000;
        assertFalse(shop.canAfford(p));   // sold out

        // loops: (band value - 1) * 1000, only loops not owned yet
        shop.setTab(g, p, 1);
        // 160 entries, four groups of 40; owned loops carry price 0.
        for (int i = 0; i < 160; i++)
            assertEquals(p.isAllowed(g, i / 40, i % 40) ? (g.bandValues[i / 40][i % 40] - 1) * 1000 : 0, shop.prices[i]);

        // upgrades: the price of n more slots adds up the steps 500, 1000, 2000, ...
        assertEquals(6, p.maxActive);
        shop.setTab(g, p, 2);
        // One row per slot still to buy: 12 - 6.
        assertEquals(6, shop.count);
        // Running sums of the steps 500, 1000, 2000, 3000, 4000, 5000.
        int[] sums = {500, 1500, 3500, 6500, 10500, 15500};
        for (int i = 0; i < 6; i++)
            assertEquals(sums[i], shop.prices[i]);
        p.money = 1500;
        // The second row: two slots for 500 + 1000 = 1500.
        shop.moveCursor(1);
        shop.purchase(g, p);
        assertEquals(0, p.money);
        assertEquals(8, p.maxActive);
        assertEquals(4, shop.count);
        // With 8 slots the first step left is the third, 2000.
        assertEquals(2000, shop.prices[0]);
        // At 12 slots the tab is flagged empty and a purchase changes nothing.
        p.maxActive = 12;
        shop.setTab(g, p, 2);
        assertEquals(1, shop.count);
        p.money = 100000;
        assertTrue(shop.empty);                // all slots bought: nothing for sale
        shop.purchase(g, p);
        assertEquals(12, p.maxActive);
    }

    static int centre(javax.microedition.lcdui.Image img) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, img.getWidth() / 2, img.getHeight() / 2, 1, 1);
        // Drops the alpha byte to compare plain 0xRRGGBB colours.
        return px[0] & 0xFFFFFF;
    }

    /** From a new game through the manager's talk and the name to the avatar editor. */
    void toAvatarEditor() throws Exception {
        r = GameRunner.toMainMenu(false);
        BattleMenu g = r.midlet.game;
        // Two rows down and fire on the main menu: new game.
        r.key(-2, -2, -5);
        r.waitScreen(13);      // new game
        r.key(-5);
        r.waitScreen(8);
        // Fire and a few frames per pass move through the manager's talk until the editor opens;
        // 20 seconds at most.
        long t = System.currentTimeMillis() + 20000;
        while (g.battlefield.state != 7 && System.currentTimeMillis() < t) {
            // Step 2 with an empty buffer is the name entry; key 50 types its first letter.
            if (g.tutorialStep == 2 && g.renderer.painter.lengthOf(g.buffer) == 0)
                r.key(50);                // name "A"
            r.key(-5);
            r.tick(5);
        }
        r.waitScreen(7);
    }

    @Test
    public void avatarEditorCancelsOnceKeepsOnceAndTheMapShowsIt() throws Exception {
        toAvatarEditor();
        BattleMenu g = r.midlet.game;
        BattleMenu.IconDrawer a = g.iconDrawer;
        // Settings 7, 8 and 9 hold body, hair and clothes colour, mirrored by the drawer's
        // tileIndex, variant and colorIndex.
        assertEquals(0, g.settings[7]);
        r.key(-4, -4);                    // body 2
        r.key(-2, -3);                    // hair: the last colour
        r.key(-2, -4);                    // clothes colour 1
        assertEquals(2, g.settings[7]);
        assertEquals(3, g.settings[8]);
        assertEquals(1, g.settings[9]);
        assertEquals(2, a.tileIndex);
        assertEquals(3, a.variant);
        assertEquals(1, a.colorIndex);
        // Editing changes the settings only, never the frames of the label rows.
        for (int i = 0; i < g.battlefield.recordCount; i++)
            assertEquals(0, g.battlefield.records[i].frame);   // the row labels stay
        r.key(-7);                        // cancel: all as it was
        r.waitScreen(8);
        assertEquals(0, g.settings[7]);
        assertEquals(0, g.settings[8]);
        assertEquals(0, g.settings[9]);
        assertEquals(0, a.tileIndex);

        // Opened straight from the map, on the avatar left by the cancel.
        g.battlefield.changeScreen(7);
        r.waitScreen(7);
        r.key(35).tick(2);                // '#': a random avatar
        assertEquals(g.settings[7], a.tileIndex);
        assertEquals(g.settings[8], a.variant);
        assertEquals(g.settings[9], a.colorIndex);
        r.key(-3);                        // body one back
        int body = g.settings[7], hair = g.settings[8], colour = g.settings[9];
        assertEquals(body, a.tileIndex);
        r.key(-6);                        // OK: kept and saved
        r.waitScreen(8);
        assertEquals(body, g.settings[7]);
        // Read back from the store, so the values were saved, not only held in memory.
        int[] stored = new int[13];
        g.renderer.loadSettings(stored, 13);
        assertEquals(body, stored[7]);
        assertEquals(hair, stored[8]);
        assertEquals(colour, stored[9]);
        // the map shows the same avatar, in the colours of its palette blobs
        assertEquals(body, a.tileIndex);
        assertEquals(hair, a.variant);
        assertEquals(colour, a.colorIndex);
        // The centre pixels of images 59 + body and 53 + body carry the drawer's current and
        // bottom colour.
        assertEquals(a.currentColor(), centre(g.renderer.image(59 + body)));
        assertEquals(a.bottomColor(), centre(g.renderer.image(53 + body)));
    }
}

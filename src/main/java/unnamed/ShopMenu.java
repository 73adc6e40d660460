/*
 * Drives a three-tab shop. Tab 0 sells up to seven counters, tab 1 sells entries from four groups
 * of 40 addressed as group * 40 + member, and tab 2 sells increases of save.maxActive. setTab
 * fills prices for the current tab, where zero means not for sale; the cursor moves only between
 * non-zero entries, and each tab remembers its cursor. handleInput switches tabs, moves the cursor
 * with a short slide and, on tab 1, plays a sound preview once the cursor settles; purchase
 * charges save.money, applies the item and rebuilds the list. enter loads the resources and leave
 * frees them.
 */
package unnamed;

public final class ShopMenu {
    /**
     * Last cursor position on each tab, restored by setTab.
     */
    public int counterIndex;
    public int loopIndex;
    public int upgradeIndex;
    public int cursor;
    public int tab;
    /**
     * Number of entries on the current tab: 7, 160, or max(12 - maxActive, 1).
     */
    public int count;
    /**
     * Sized for the largest tab; only the first count entries are filled for the current tab.
     */
    public int[] prices;
    public int forSaleCount;
    /**
     * True when no entry on the current tab is for sale; it guards moveCursor's search and
     * canAfford.
     */
    public boolean empty;
    public boolean previewPlayed;
    public boolean scrolling;
    /**
     * Slide offset that a cursor move sets to 200 or -200 and handleInput eases back to zero; draw
     * turns it into pixels.
     */
    public int scrollOffset;
    
    public ShopMenu() {
        prices = new int[160];
    }
    
    /**
     * Resets all remembered cursors and opens tab 0.
     */
    public final void enter(BattleMenu menu, Display2 canvas, SaveState save) {
        canvas.loadResource(161);
        canvas.loadResource(339);
        canvas.loadResource(723);
        previewPlayed = false;
        scrolling = false;
        
        upgradeIndex = 0;
        loopIndex = 0;
        counterIndex = 0;
        
        setTab(menu, save, 0);
    }
    
    public final void leave(Display2 canvas) {
        canvas.stopSound();
        
        canvas.freeResource(161);
        canvas.freeResource(339);
        canvas.freeResource(723);
        
    }
    
    public final boolean canAfford(SaveState save) {
        return (prices[cursor] <= save.money && prices[cursor] != 0 && !empty);
    }
    
    public final void handleInput(BattleMenu menu, Display2 canvas, SaveState save, int delta, int keys) {
        // Example: scrollOffset 200 and delta 30 give 170, and the slide ends once the offset
        // reaches zero; keys are discarded while sliding.
        if(scrolling) {
            if(scrollOffset > 0)
                scrollOffset = Display2.max(scrollOffset - delta, 0);
            else
                scrollOffset = Display2.min(scrollOffset + delta, 0);
            scrolling = scrollOffset != 0;
            keys = 0;
        }
        // Each direction also accepts a second key code; tabs wrap from 2 to 0 and from 0 to 2.
        if(keys == Display2.KEY_DOWN || keys == 8192) {
            tab++;
            if(tab == 3)
                tab = 0;
            setTab(menu, save, tab);
            canvas.playSound(993);
        } else if(keys == Display2.KEY_UP || keys == 128) {
            tab--;
            if(tab < 0)
                tab = 2;
            setTab(menu, save, tab);
            canvas.playSound(993);
        } else if(keys == Display2.KEY_LEFT || keys == 512) {
            moveCursor(-1);
            canvas.playSound(994);
        } else if(keys == Display2.KEY_RIGHT || keys == 2048) {
            moveCursor(1);
            canvas.playSound(994);
        }
        
        // Any input or an ongoing slide re-arms the preview, so it plays again after the cursor
        // settles.
        if(keys != 0 || scrolling) {
            previewPlayed = false;
            return;
        }
        // Preview the selected item's sound once the cursor has settled
        if(tab == 1 && !previewPlayed && !scrolling && !empty) {
            int x = cursor % 40;
            int y = cursor / 40;
            // The sound id is 1004 + cursor: cursor 85 is group 2, member 5, giving 1004 + 80 + 5
            // = 1089.
            canvas.playSound(1004 + y * 40 + x);
            previewPlayed = true;
        }
    }
    
    public final void draw(BattleMenu menu, Display2 canvas, SaveState save, int x, int y) {
        int hw = canvas.imageWidth(47) / 2;
        int hh = canvas.imageHeight(47) / 2;
        
        // Tab buttons are 24 pixels apart, starting 13 below y; the selected one uses image 47 and
        // font 131.
        for (int i = 0; i < 3; i++) {
            canvas.drawImage(i != tab ? 48 : 47, x, y + 13 + i * 24, 9);
            if(i != tab)
                canvas.selectFont(132);
            else
                canvas.selectFont(131);
            canvas.drawText(340 + i, x + hw, y + 13 + i * 24 + hh, 0xFFFFFF, 18);
        }
        
        int px = 49;
        int py = 30;
        int pw = canvas.imageWidth(44);
        
        // Horizontal centre of the item panel
        int cx = (pw + px) / 2;
        
        if(!empty) {
            canvas.setClip(px + 5, 0, pw - px - 5, 0);
            canvas.selectFont(132);
            
            if(tab == 0) {
                // Image 50 is a strip of count frames, so dividing its width gives one icon; the
                // text is moved up half a line when it is wider than the room left and will wrap.
                int iconWidth = canvas.imageWidth(50) / count;
                int maxWidth = pw - px - 20 - iconWidth;
                
                canvas.drawFrame(50, cursor, count, x + px + 5, y + py, 10);
                canvas.painter.formatString(canvas.strings[974], canvas.strings[343], canvas.strings[349 + cursor]);
                int offsetY = canvas.textWidth(canvas.strings[974], 0) > maxWidth ? -(canvas.lineHeight / 2) : 0;
                canvas.drawTextWrapped(974, x + px + 5 + iconWidth + 5, y + py + offsetY, 0xFFFFFF, 255, 10, maxWidth);
            } else if(tab == 1) {
                int i = 0;
                int drawX = cx;
                // A scrollOffset of 200 shifts by the full 25-pixel spacing, so after a move right
                // the new selection starts where it stood and slides to the centre; 100 gives 12
                // pixels.
                drawX += scrollOffset * 25 / 200;
                
                int l;

                // Up to three available items on each side of the selection
                for(l = cursor - 1; l >= 0 && i < 3; l--)
                    if(prices[l] != 0) {
                        canvas.drawFrame(52, menu.bandIndexOf(l % 40), 6, x + drawX - (i * 25 + 25), y + py, 18);
                        i++;
                    }
                canvas.drawFrame(51, menu.bandIndexOf(cursor % 40), 6, x + drawX, y + py, 18);

                l = cursor;
                i = 0;
                // l is raised after the test, so entries cursor + 1 through count - 1 are checked.
                while(l++ < count - 1 && i < 3)
                    if(prices[l] != 0) {
                        canvas.drawFrame(52, menu.bandIndexOf(l % 40), 6, x + drawX + (i * 25 + 25), y + py, 18);
                        i++;
                    }
            } else {
                // Shows the total after purchase, maxActive + cursor + 1.
                canvas.painter.formatNumber(canvas.strings[974], canvas.strings[375], save.maxActive + cursor + 1);
                canvas.drawText(974, x + cx, y + py, 0xFFFFFF, 18);
            }
            
            canvas.setClip(0, 0, 0, 0);
            
            // Arrows appear only when more than one entry is for sale.
            if(forSaleCount > 1) {
                canvas.drawFrame(49, 0, 2, x + px, y + py, 18);
                canvas.drawFrame(49, 1, 2, x + pw - 5, y + py, 18);
            }
            
            if(tab == 0) {
                int textHeight = canvas.measureText(356 + cursor, 0, 0, 132, 10, pw - px - 5);
                int lines = textHeight / canvas.lineHeight;
                // Centres the wrapped text on y 73: three lines give 73 - 2 * lineHeight / 2,
                // which is 73 - lineHeight.
                int textY = 73 - (lines - 1) * canvas.lineHeight / 2;
                canvas.drawTextWrapped(356 + cursor, x + px + 5, y + textY, 0xFFFFFF, 255, 10, pw - px - 5);
                
            } else if(tab == 1) {
                
                int member = cursor % 40;
                int group = cursor / 40;
                int color = menu.bandIndexOf(member);
                // The level index into strings from 345 is the entry's band value minus 2, and the
                // name is at 723 + member * 4 + group.
                int level = menu.bandValues[group][member] - 2;
                
                canvas.painter.formatStrings(canvas.strings[974], canvas.strings[345 + level], canvas.strings[723 + member * 4 + group], canvas.strings[363 + color], canvas.strings[369 + group]);
                canvas.drawText(974, x + px + 5, y + 73 - canvas.lineHeight / 2, 0xFFFFFF, 10);
                
            } else {
                canvas.painter.formatNumber(canvas.strings[974], canvas.strings[374], save.maxActive);
                canvas.drawText(974, x + px + 5, y + 73, 0xFFFFFF, 10);
            }
        // The price uses font 133 when it is affordable and font 134 otherwise.
        canvas.selectFont(canAfford(save) ? 133 : 134);
        canvas.painter.formatNumber(canvas.strings[974], canvas.strings[344], prices[cursor]);
        canvas.drawText(974, x + px + 5, y + 108, 0xFFFFFF, 10);
           
        }
        else
        {
			canvas.selectFont(131);
            canvas.drawText(348, x + cx, y + py, 0xFFFFFF, 18);
        }
    }

    /**
     * Nothing happens unless the current entry is affordable; setTab at the end rebuilds prices
     * from the updated save and moves the cursor off an entry that is no longer for sale.
     */
    public final void purchase(BattleMenu menu, SaveState save) {
        if(!canAfford(save))
            return;
        
        menu.renderer.playSound(994);
        save.money -= prices[cursor];
        switch(tab) {
                case 0:
                save.grantUpgrade(cursor);
                break;
                
                case 1:
                save.insertSorted(menu, cursor / 40, cursor % 40);
                // Stops the preview and re-arms it for the next selection.
                menu.renderer.stopSound();
                previewPlayed = false;
                break;
                
                case 2:
                // Entry i adds i + 1; the cursor goes back to the first entry because the list
                // shrinks.
                save.maxActive += cursor + 1;
                upgradeIndex = 0;
                break;
            } 
        setTab(menu, save, tab);
    }

    public final void setTab(BattleMenu menu, SaveState save, int tab) {
        this.tab = tab;
        int value;
        switch(this.tab) {
            case 0:
                forSaleCount = 0;
            empty = true;
            cursor = counterIndex;    
            count = 7;
            
            // Counter i is for sale at this price while save.counters[i] is zero.
            int[] defaultCounterPrice = {500, 1500, 4000, 4000, 500, 500, 1500};
            
            for(int i = 0; i < count; i++)
  				if(save.counters[i] == 0)
                {
					prices[i] = defaultCounterPrice[i];
					empty = false;
                    forSaleCount++;
                }
			else
				prices[i] = 0;

            break;
            
            case 1:
            forSaleCount = 0;
            empty = true;
            cursor = loopIndex;    
            count = 160;
            
            for(int i = 0; i < count; i++) {
                
                int y = i / 40;
                int x = i % 40;
                
                if(save.isAllowed(menu, y, x)) {
                    // The price grows by 1000 per band value above 1, so a value of 3 costs 2000.
                    prices[i] = (menu.bandValues[y][x] - 1) * 1000;
                    empty = false;
                    forSaleCount++;
                } else
                    prices[i] = 0;
            }
            
            break;
            
            case 2:
            forSaleCount = 0;
            empty = true;
            cursor = upgradeIndex;
            
            // Entries stop at maxActive 12; at 12 or more a single zero-priced entry remains and
            // the tab is empty.
            count = Display2.max(12 - save.maxActive, 1);
            
            // Prices accumulate over the upgrade steps
            value = 0;
            int[] upgradePrices = {500, 1000, 2000, 3000, 4000, 5000};
            
            for(int i = 0; i < count; i++) {
                
                // Example: maxActive 8 gives count 4 and steps 2 to 5, so the prices are 2000,
                // 5000, 9000 and 14000.
                int step = (save.maxActive - 6) + i;

                if(step < 6)
                    value += upgradePrices[step];
                else {
                    prices[i] = 0;
                    continue;
                }
                
                prices[i] = value;
                empty = false;
                forSaleCount++;
            } 
            
            break;
        }
        
        // If the remembered entry is no longer for sale, the cursor steps to the next one; on an
        // empty tab moveCursor returns at once and the cursor stays.
        if(prices[cursor] == 0)
            moveCursor(1);
    }
    
    /**
     * Steps in the given direction with wrap-around until it finds a non-zero price, and the empty
     * check ensures one exists. With a single entry for sale, the search returns to that entry and
     * no slide starts.
     */
    public final void moveCursor(int delta) {
        
        if(empty)
            return;
        int previous = cursor;
        // Skip entries that are not for sale, wrapping around
        do {
            if((cursor += delta) < 0)
                cursor = count - 1;
            else
                if(cursor >= count)
                    cursor = 0;
        }            
        while(prices[cursor] == 0);
        if(tab == 0)
            counterIndex = cursor;
        if(tab == 1)
            loopIndex = cursor;
        if(tab == 2)
            upgradeIndex = cursor;
        scrolling = cursor != previous;
        // A move right sets 200 and a move left sets -200.
        if(scrolling)
            scrollOffset = 200 * delta;
    }
}

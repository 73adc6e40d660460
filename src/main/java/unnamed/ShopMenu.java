package unnamed;

public final class ShopMenu {
    public int jobIndex;
    public int itemIndex;
    public int upgradeIndex;
    public int index;
    public int tab;
    public int count;
    public int[] prices;
    public int affordableCount;
    public boolean empty;
    public boolean dirty;
    public boolean scrolling;
    public int scrollOffset;
    
    public ShopMenu() {
        prices = new int[160];
    }
    
    public final void enter(BattleMenu game, Display2 display, SaveState save) {
        display.loadResource(161);
        display.loadResource(339);
        display.loadResource(723);
        dirty = false;
        scrolling = false;
        
        upgradeIndex = 0;
        itemIndex = 0;
        jobIndex = 0;
        
        setTab(game, save, 0);
    }
    
    public final void setupAssets(Display2 display) {
        display.stopSound();
        
        display.freeResource(161);
        display.freeResource(339);
        display.freeResource(723);
        
    }
    
    public final boolean canAfford(SaveState save) {
        return (prices[index] <= save.primaryTotal && prices[index] != 0 && !empty);
    }
    
    public final void handleInput(BattleMenu game, Display2 display, SaveState save, int delta, int keys) {
        if(scrolling) {
            if(scrollOffset > 0)
                scrollOffset = Display2.max(scrollOffset - delta, 0);
            else
                scrollOffset = Display2.min(scrollOffset + delta, 0);
            scrolling = scrollOffset != 0;
            keys = 0;
        }
        if(keys == 2 || keys == 8192) {
            tab++;
            if(tab == 3)
                tab = 0;
            setTab(game, save, tab);
            display.playSound(993);
        } else if(keys == 1 || keys == 128) {
            tab--;
            if(tab < 0)
                tab = 2;
            setTab(game, save, tab);
            display.playSound(993);
        } else if(keys == 8 || keys == 512) {
            moveCursor(-1);
            display.playSound(994);
        } else if(keys == 4 || keys == 2048) {
            moveCursor(1);
            display.playSound(994);
        }
        
        if(keys != 0 || scrolling) {
            dirty = false;
            return;
        }
        // Preview the selected item's sound once the cursor has settled
        if(tab == 1 && !dirty && !scrolling && !empty) {
            int x = index % 40;
            int y = index / 40;
            display.playSound(1004 + y * 40 + x);
            dirty = true;
        }
    }
    
    public final void draw(BattleMenu game, Display2 display, SaveState save, int x, int y) {
        int hw = display.imageWidth(47) / 2;
        int hh = display.imageHeight(47) / 2;
        
        for (int i = 0; i < 3; i++) {
            display.drawImage(i != tab ? 48 : 47, x, y + 13 + i * 24, 9);
            if(i != tab)
                display.selectFont(132);
            else
                display.selectFont(131);
            display.drawText(340 + i, x + hw, y + 13 + i * 24 + hh, 0xFFFFFF, 18);
        }
        
        int openFade = 0;
        int variantB = 0;
        int variantA = 0;
        int fadeB = 0;
        
        int px = 49;
        int py = 30;
        int pw = display.imageWidth(44);
        
        // Horizontal centre of the item panel
        int cx = (pw + px) / 2;
        
        if(!empty) {
            display.setClip(px + 5, 0, pw - px - 5, 0);
            display.selectFont(132);
            
            if(tab == 0) {
                int arrowMax = display.imageWidth(50) / count;
                int maxWidth = pw - px - 20 - arrowMax;
                
                display.drawFrame(50, index, count, x + px + 5, y + py, 10);
                display.painter.formatString(display.strings[974], display.strings[343], display.strings[349 + index]);
                int offsetY = display.textWidth(display.strings[974], 0) > maxWidth ? -(display.lineHeight / 2) : 0;
                display.drawTextWrapped(974, x + px + 5 + arrowMax + 5, y + py + offsetY, 0xFFFFFF, 255, 10, maxWidth);
            } else if(tab == 1) {
                int i = 0;
                int drawX = cx;
                drawX += scrollOffset * 25 / 200;
                
                int l;

                // Up to three available items on each side of the selection
                for(l = index - 1; l >= 0 && i < 3; l--)
                    if(prices[l] != 0) {
                        display.drawFrame(52, game.bandIndexOf(l % 40), 6, x + drawX - (i * 25 + 25), y + py, 18);
                        i++;
                    }
                display.drawFrame(51, game.bandIndexOf(index % 40), 6, x + drawX, y + py, 18);

                l = index;
                i = 0;
                while(l++ < count - 1 && i < 3)
                    if(prices[l] != 0) {
                        display.drawFrame(52, game.bandIndexOf(l % 40), 6, x + drawX + (i * 25 + 25), y + py, 18);
                        i++;
                    }
            } else {
                display.painter.formatNumber(display.strings[974], display.strings[375], save.maxActive + index + 1);
                display.drawText(974, x + cx, y + py, 0xFFFFFF, 18);
            }
            
            display.setClip(0, 0, 0, 0);
            
            if(affordableCount > 1) {
                display.drawFrame(49, 0, 2, x + px, y + py, 18);
                display.drawFrame(49, 1, 2, x + pw - 5, y + py, 18);
            }
            
            if(tab == 0) {
                int len = display.measureText(356 + index, 0, 0, 132, 10, pw - px - 5);
                int h = len / display.lineHeight;
                int py2 = 73 - (h - 1) * display.lineHeight / 2;
                display.drawTextWrapped(356 + index, x + px + 5, y + py2, 0xFFFFFF, 255, 10, pw - px - 5);
                
            } else if(tab == 1) {
                
                int w = index % 40;
                int yy = index / 40;
                int wind = game.bandIndexOf(w);
                int textureA = game.bandValues[yy][w] - 2;
                
                display.painter.formatStrings(display.strings[974], display.strings[345 + textureA], display.strings[723 + w * 4 + yy], display.strings[363 + wind], display.strings[369 + yy]);
                display.drawText(974, x + px + 5, y + 73 - display.lineHeight / 2, 0xFFFFFF, 10);
                
            } else {
                display.painter.formatNumber(display.strings[974], display.strings[374], save.maxActive);
                display.drawText(974, x + px + 5, y + 73, 0xFFFFFF, 10);
            }
        display.selectFont(canAfford(save) ? 133 : 134);
        display.painter.formatNumber(display.strings[974], display.strings[344], prices[index]);
        display.drawText(974, x + px + 5, y + 108, 0xFFFFFF, 10);
           
        }
        else
        {
			display.selectFont(131);
            display.drawText(348, x + cx, y + py + 0, 0xFFFFFF, 18);
        }
    }

    public final void purchase(BattleMenu game, SaveState save) {
        if(!canAfford(save))
            return;
        
        game.renderer.playSound(994);
        save.primaryTotal -= prices[index];
        switch(tab) {
                case 0:
                save.setDefaultCounter(index);
                break;
                
                case 1:
                save.insertSorted(game, index / 40, index % 40);
                game.renderer.stopSound();
                dirty = false;
                break;
                
                case 2:
                save.maxActive += index + 1;
                upgradeIndex = 0;
                break;
            } 
        setTab(game, save, tab);
    }

    public final void setTab(BattleMenu game, SaveState save, int tab) {
        this.tab = tab;
        int value;
        switch(this.tab) {
            case 0:
                affordableCount = 0;
            empty = true;
            index = jobIndex;    
            count = 7;
            
            int[] defaultCounterPrice = {500, 1500, 4000, 4000, 500, 500, 1500};
            
            for(int i = 0; i < count; i++)
  				if(save.counters[i] == 0)
                {
					value = defaultCounterPrice[i];
					prices[i] = value;
					empty = false;
                    affordableCount++;
                }
			else
				prices[i] = 0;

            break;
            
            case 1:
            affordableCount = 0;
            empty = true;
            index = itemIndex;    
            count = 160;
            
            for(int i = 0; i < count; i++) {
                
                int y = i / 40;
                int x = i % 40;
                
                if(save.isAllowed(game, y, x)) {
                    value = (game.bandValues[y][x] - 1) * 1000;
                    prices[i] = value;
                    empty = false;
                    affordableCount++;
                } else
                    prices[i] = 0;
            }
            
            break;
            
            case 2:
            affordableCount = 0;
            empty = true;
            index = upgradeIndex;
            
            count = Display2.max(12 - save.maxActive, 1);
            
            // Prices accumulate over the upgrade steps
            value = 0;
            int[] upgradePri = {500, 1000, 2000, 3000, 4000, 5000};
            
            for(int i = 0; i < count; i++) {
                
                int upgradeIndex = (save.maxActive - 6) + i;

                if(upgradeIndex < 6)
                    value += upgradePri[upgradeIndex];
                else {
                    prices[i] = 0;
                    continue;
                }
                
                prices[i] = value;
                empty = false;
                affordableCount++;
            } 
            
            break;
        }
        
        if(prices[index] == 0)
            moveCursor(1);
    }
    
    public final void moveCursor(int delta) {
        
        if(empty)
            return;
        int l = index;
        // Skip entries that are not for sale, wrapping around
        do {
            if((index += delta) < 0)
                index = count - 1;
            else
                if(index >= count)
                    index = 0;
        }            
        while(prices[index] == 0);
        if(tab == 0)
            jobIndex = index;
        if(tab == 1)
            itemIndex = index;
        if(tab == 2)
            upgradeIndex = index;
        scrolling = index != l;
        if(scrolling)
            scrollOffset = 200 * delta;
    }
}

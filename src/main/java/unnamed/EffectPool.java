/*
 * Keeps a fixed pool of 20 effect slots that play short sprite animations taken from four
 * preloaded sprite sets. init loads the sets and creates the slots on its first call, and
 * deactivates every slot on each call. play claims a free slot, advance moves the active slots
 * along and retires each after its last loop, and draw picks each slot's current frame from its
 * elapsed time. release returns the sprite sets to the canvas but keeps the slots.
 */
package unnamed;

public final class EffectPool {

    /**
     * Zero until init has run; init relies on that to load only once.
     */
    public int slotCount;
    public EffectSlot[] slots;
    public SpriteSet[] sprites;

    public EffectPool() {
        slotCount = 0;
        slots = new EffectSlot[20];
        sprites = new SpriteSet[4];
    }

    public final void init(Display2 canvas) {
       
        // Loading and slot creation happen once; later calls only reset the slots in the loop
        // below.
        if(slotCount == 0) {
           
            // Pairs of effect id and opacity in percent
            int[] effects = {136, 100, 137, 100, 138, 100, 139, 100};
           
            int offset = 0;
            for(int i = 0; i < 4; i++) {
                sprites[i] = null;
               
                // Converts percent to 0..255: 100 gives 100 * 255 / 100 = 255.
                int alpha = (effects[offset + 1] * 255) / 100;
               
                // The flag passed is true only for fully opaque effects; the sprite set is taken
                // from the canvas at the id minus 130, so id 136 maps to index 6, and it stays
                // null if loading fails.
                if(canvas.loadEffect(effects[offset], alpha == 255))
                    sprites[i] = canvas.spriteSets[effects[offset] - 130];
                
                if(sprites[i] != null)
                    sprites[i].alpha = alpha;
                
                offset += 2;
            }
            
            slotCount = 20;
            for(int i = 0; i < slotCount; i++) {
                slots[i] = new EffectSlot();
                // Each slot gets four anchors from the painter; play resets them, and draw
                // positions the sprite with the first.
                slots[i].anchor = canvas.painter.createAnchor();
                slots[i].anchorB = canvas.painter.createAnchor();
                slots[i].anchorC = canvas.painter.createAnchor();
                slots[i].anchorD = canvas.painter.createAnchor();
            }
       }
        
       for(int i = 0; i < slotCount; i++)
            slots[i].active = false;
       }
    
    /**
     * Example: frameCount 4 and frameTicks 50 make a 200-tick cycle, so elapsed 230 with loops 2
     * becomes loops 1 and elapsed 30. A loops value of zero or less never reaches zero here, so
     * such an effect keeps cycling until stopAll or init.
     */
    public final void advance(int dt) {
        for(int i = 0; i < slotCount; i++) {
            if(slots[i].active) {
                slots[i].elapsed += dt;
               
                // One loop finished; stop after the last one
                if(slots[i].elapsed >= slots[i].frameCount * slots[i].frameTicks) {
                    slots[i].loops--;
                    
                    if(slots[i].loops == 0)
                        slots[i].active = false;
                    else
                        slots[i].elapsed -= slots[i].frameCount * slots[i].frameTicks;
                    }
               }
           }
       }
    
    public final int countActive() {
        int count = 0;
        for(int i = 0; i < slotCount; i++)
            if(slots[i].active)
                count++;
        
        return count;
    }
    
    
   public final void draw(Display2 canvas) {
        for(int i = 0; i < slotCount; i++) {
            if(slots[i].active) {
                int sprite = slots[i].spriteIndex;
                // Example: elapsed 130 with frameTicks 50 and frameCount 4 gives frame 2; reversed
                // gives 4 - 1 - 2 = 1.
                int frame = slots[i].elapsed / slots[i].frameTicks % slots[i].frameCount;
                if(slots[i].reversed)
                    frame = slots[i].frameCount - 1 - frame;
                
                sprites[sprite].draw(slots[i].anchor.x, slots[i].anchor.y, frame, false, canvas);
            }
        }
    }
    /**
     * Returns the slot index used, or -1 when all slots are busy. frameTicks is how long each
     * frame shows, in the units advance receives; frameCount is copied from the chosen sprite set,
     * so spriteIndex must name one that init loaded.
     */
    public final int play(int x, int y, int spriteIndex, int frameTicks, int loops) {
        int index = -1;
        for(int i = 0; i < slotCount; i++) {
            if(!slots[i].active) {
                index = i;
                break;
            }
        }
        if(index == -1)
            return index;
        slots[index].anchor.x = x;
        slots[index].anchor.y = y;
        slots[index].anchorB.x = 0;
        slots[index].anchorB.y = 0;
        slots[index].anchorC.x = 0;
        slots[index].anchorC.y = 0;
        slots[index].anchorD.x = 0;
        slots[index].anchorD.y = 0;
        slots[index].elapsed = 0;
        slots[index].frameTicks = frameTicks;
        slots[index].loops = loops;
        slots[index].spriteIndex = spriteIndex;
        slots[index].frameCount = sprites[spriteIndex].frameCount;
        slots[index].reversed = false;
        slots[index].active = true;
        return index;
    }

    public final void stopAll() {
        for(int i = 0; i < slotCount; i++)
            slots[i].active = false;
    }

    /**
     * The slots and slotCount are left as they are, and init loads sprite sets only while
     * slotCount is zero.
     */
    public final void release(Display2 canvas) {
        for(int i = 0; i < 4; i++) {
            if(sprites[i] != null)
                sprites[i].release(canvas);
            sprites[i] = null;
        }
    }

    /**
     * Per-effect state: active marks a slot as in use, and elapsed counts time since play within
     * the current loop.
     */
    public static final class EffectSlot {

        public boolean active;
        public int elapsed;
        public int frameTicks;
        public int spriteIndex;
        public int frameCount;
        public int loops;
        public boolean reversed;
        public Offset anchor;
        public Offset anchorB;
        public Offset anchorC;
        public Offset anchorD;

        public EffectSlot() {
            active = false;
            elapsed = 0;
        }
    }
}

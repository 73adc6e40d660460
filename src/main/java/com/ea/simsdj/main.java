/*
 * Runs the application as a MIDlet: the first start builds a full-screen canvas and starts two
 * threads, and later starts resume. The high-priority game thread creates and loads the game. It
 * then loops, measuring elapsed milliseconds, updating the game and painting synchronously until
 * an update returns false, and it pauses or resumes whenever the canvas visibility flips. The
 * second thread polls every 100 ms and, while the game reports loading, steps a four-frame
 * animation that paint draws in place of the normal frame. The flags running, paused, loadState,
 * loadingShown and animFrame are shared by these threads and the canvas callbacks, and loadState 2
 * tells the animation thread to end.
 */
package com.ea.simsdj;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import unnamed.BattleMenu;

public final class main extends MIDlet
implements CommandListener {
    /**
     * Holds this instance once startApp has run; a null value marks the first start.
     */
    public main app;
    
    public Canvas gameCanvas;
    public Display display;
    public BattleMenu game;
    /**
     * Set only after a successful load, and cleared by destroyApp or by an update returning false;
     * the game loop, painting and key input all stop while it is false.
     */
    public boolean running;
    public boolean paused;
    /**
     * Set by the animation thread while the game reports loading and the animation has run past
     * two seconds; it makes paint draw the title frame instead of the normal frame.
     */
    public boolean loadingShown;
    /**
     * Zero while loading, one once the game has loaded, and two after the game loop has ended; the
     * animation thread stops at two.
     */
    public int loadState;
    public int animFrame;
    /**
     * Canvas visibility seen on the previous game-loop pass, so that only a change triggers a
     * pause or resume.
     */
    public boolean shown;
    
    /**
     * On the first start app is null, so the canvas and threads are created; later calls follow a
     * platform pause, so the current screen is shown again and the game is resumed.
     */
    public final void startApp() {
        if(app == null) {
            app = this;
            if(!initCanvas())
                quit();
        } else {
            display = Display.getDisplay(app);
            Displayable displayable;
            if((displayable = display.getCurrent()) != null)
                display.setCurrent(displayable);
            
            resume();
        }
    }
    
    /**
     * The paused guard means repeated calls from the platform and from the game loop notify the
     * game only once.
     */
    public final void pauseApp() {
        if(!paused) {
            paused = true;
            
            if(game != null)
                game.beginTransition();
        }
    }
    
    public final void resume() {
        if(paused) {
            if(game != null)
                game.endTransition();
            paused = false;
        }
    }
    
    /**
     * Clearing running makes the game loop leave its while on its next pass; the game is unloaded
     * and dropped here.
     */
    public final void destroyApp(boolean unconditional) {
        running = false;
        if(game != null) {
            game.unload();
            game = null;
        }        
    }
    
    public final void commandAction(Command command, Displayable displayable) {}
    
    public main() {
     gameCanvas = null;
     display = null;
     game = null;
     running = false;
     paused = false;
     loadingShown = false;
     loadState = 0;
     animFrame = 0;
     shown = false;
    }
    
    public final boolean initCanvas() {
        // Full-screen canvas that forwards keys to the game and paints through it; an off-screen
        // image is created only when the device lacks double buffering.
        gameCanvas = new Canvas() {
            public Image buffer = null;
            
            {
                setFullScreenMode(true);
                // Draw into an off-screen image when the device does not double buffer
                if(!isDoubleBuffered())
                    buffer = Image.createImage(getWidth(), getHeight());
                }
            
            // Nothing is drawn while stopped or paused. With a buffer, the game draws into the
            // image's graphics, and the image is then copied to the screen in one call.
            public final void paint(Graphics graphics) {
                if(!running || paused)
                    return;
                
                Graphics g = graphics;
                if(buffer != null)
                    g = buffer.getGraphics();
                
                if(game != null) {
                    // The game draws through this Graphics, so it must be set before each draw
                    // call.
                    game.renderer.painter.graphics = g;
                    // The loading animation frame replaces the normal draw while loadingShown is
                    // set.
                    if(loadingShown)
                        game.drawTitle(animFrame);
                        else
                            game.pause();
                        } else {
                            // Until the game thread has assigned game, the screen is filled black.
                            g.setColor(0x000000);
                            g.fillRect(0, 0, getWidth(), getHeight());
                        }
                        
                        if(buffer != null)
                            graphics.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                        }
            
            // Key presses and releases reach the game only while it runs unpaused; at other times
            // they are dropped, not queued.
            private void handleKey(int keyCode, boolean pressed) {
                
                if(!running || paused)
                    return;
                
                if(game != null)
                    game.setKey(keyCode, pressed);
                }
            
            public final void keyPressed(int keyCode) {
                handleKey(keyCode, true);
                }
            
            public final void keyReleased(int keyCode) {
                handleKey(keyCode, false);
                }
            };
        
        display = Display.getDisplay(app);
        display.setCurrent(gameCanvas);
        
        
        // Game thread body; loadState is reset to zero so that paint and the animation thread see
        // the loading stage.
        Runnable gameRunnable = new Runnable() {
            public final void run() {
                
                loadState = 0;
                int previousTime = (int)System.currentTimeMillis();
                
                try {
                    if(game == null) {
                        game = new BattleMenu();
                        // running becomes true only if load succeeds; on failure the loop below is
                        // skipped and the app quits.
                        if(game != null && game.load(app)) {
                            running = true;
                            loadState = 1;
                        }
                    }
                    
                    while(running) {
                        int currentTime;
                        int delta;
                        // The millisecond clock is truncated to int, and a negative difference,
                        // such as when the truncated value wraps, is treated as zero elapsed time.
                        if((delta = (currentTime = (int)System.currentTimeMillis()) - previousTime) < 0)
                            delta = 0;
                        previousTime = currentTime;
                        
                        // Pause or resume when the canvas gets hidden or shown again
                        boolean visible;
                        // shown starts false, so the first visible pass calls resume, which does
                        // nothing unless paused, and then records true; becoming hidden calls
                        // pauseApp.
                        if((visible = gameCanvas.isShown()) != shown) {
                            if(shown)
                                pauseApp();
                            else
                                resume();
                            
                            shown = visible;
                        }
                        
                        if(visible) {
                            // The result of the game's update decides whether the loop continues.
                            running = game.update(delta);
                            
                            if(running && !paused) {
                                if(game.renderer.painter.musicStarted != 0) {
                                    game.syncSongClock();
                                }
                                
                                gameCanvas.repaint();
                                // serviceRepaints blocks until paint has run, so each update is
                                // drawn before the next one begins.
                                gameCanvas.serviceRepaints();
                            }
                        }
                        
                        // Yielding rather than sleeping gives other threads a turn without capping
                        // the frame rate.
                        Thread.yield();
                    }
                } catch(Throwable t) {
                    t.printStackTrace();
                }
                
                // Tells the animation thread to stop; quit then runs whenever game was created,
                // including after a failed load.
                loadState = 2;
                if(game != null)
                    app.quit();
            }
            };
        
        Thread gameThread = new Thread(gameRunnable);
        // The game loop runs at maximum priority and the animation thread at normal priority.
        gameThread.setPriority(Thread.MAX_PRIORITY);
        gameThread.start();
        
        Runnable animationRunnable = new Runnable() {
            public final void run() {
                
                try {
                    int animTimer = 0;
                    int previousTime = (int)System.currentTimeMillis();
                    
                    // Polls until the game thread sets loadState to 2.
                    while(loadState != 2) {
                        if(game != null && running && !paused) {
                            int currentTime;
                            // previousTime advances only while the game runs unpaused, so the
                            // first dt after a pause can be large; the clamp below limits it to
                            // 100 ms.
                            int dt = (currentTime = (int)System.currentTimeMillis()) - previousTime;
                            previousTime = currentTime;
                            
                            if(game.battlefield.loading) {
                                if(dt < 0)
                                    dt = 0;
                                else if(dt > 100)
                                    dt = 100;
                                
                                // Cycle through four frames, starting after two seconds
                                animTimer += dt;
                                // Example: animTimer 2350 gives 2350 / 100 = 23, and 23 % 4 = 3; a
                                // new frame is painted only when this index changes.
                                int frame = animTimer / 100 % 4;
                                if(animTimer > 2000 && frame != animFrame) {
                                    animFrame = frame;
                                    if(gameCanvas.isShown()) {
                                        loadingShown = true;
                                        gameCanvas.repaint();
                                        gameCanvas.serviceRepaints();
                                    }
                                }
                            } else {
                                // Leaving the loading state hands painting back to the normal draw
                                // and restarts the two-second delay.
                                loadingShown = false;
                                animTimer = 0;
                            }
                        }
                        
                        // Each pass sleeps 100 ms and dt is capped at 100, so each pass advances
                        // the frame index by at most one.
                        Thread.sleep(100L);
                    }
                } catch(Throwable t) {
                    t.printStackTrace();
                }
            }
            };
        
        Thread animationThread = new Thread(animationRunnable);
        animationThread.setPriority(Thread.NORM_PRIORITY);
        animationThread.start();
        
        // Paints once right away; if game is still null, this fills the screen black.
        gameCanvas.repaint();
        gameCanvas.serviceRepaints();
        
        return true;
    }
    
    /**
     * Unloads the game through destroyApp before telling the platform that the MIDlet has ended.
     */
    public final void quit() {
        destroyApp(true);
        notifyDestroyed();
    }
    
    public final void exit() {
        quit();
    }
}

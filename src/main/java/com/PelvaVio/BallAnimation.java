/*
 * Plays the three ball frames once, then stops drawing until reset. A caller is expected to call
 * update once per tick and draw on every frame.
 */
package com.PelvaVio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Three-frame ball animation.
 * Plays once and then stops until it is reset.
 */
public class BallAnimation extends AnimatedSprite {
	private int tickCounter = 0;
	private int frameInterval;
	
	/**
	 * The base constructor ignores x and y, so the setX and setY calls at the end are what place
	 * the sprite. Each frame comes from loadBitmap already scaled to the screen.
	 */
	public BallAnimation(Context ctx, int x, int y, int speedOffset) {
		super(ctx, x, y);
		frameIndex = 0;
		frames = new Bitmap[3];
		frames[0] = loadBitmap(R.raw.palla_01);
		frames[1] = loadBitmap(R.raw.palla_02);
		frames[2] = loadBitmap(R.raw.palla_03);
		width = frames[0].getWidth();
		height = frames[0].getHeight();
		playing = true;
		drawn = false;
		// With baseSpeed 10 and speedOffset 4 the interval is 6, so frames change on ticks 6 and
		// 12 and the run ends on tick 18. An offset equal to baseSpeed gives 0, and the modulo in
		// update then throws ArithmeticException.
		frameInterval = baseSpeed - speedOffset;
		tickCounter = 0;
		setX(x); setY(y);
	}
	
    public void draw(Canvas c) {

            // Nothing is drawn once playing is false. Width and height follow the current frame,
            // so getBounds matches what was last drawn.
            if (playing) {
                    c.drawBitmap(frames[frameIndex], posX, posY, null);
        		drawn = true;
        		width = frames[frameIndex].getWidth();
        		height = frames[frameIndex].getHeight();
            }

    }
    
    public boolean isPlaying() {
    	return playing;
    }
    
    public boolean isPersistent() {
    	return false;
    }
    
    public void update() {
    	if (playing) {
    		tickCounter++;
			if (tickCounter % frameInterval == 0) {
				frameIndex++;
				// Reaching frames.length means the last frame has shown for a full interval, so
				// the state rewinds and stops here rather than looping.
				if (frameIndex == frames.length) {
					 frameIndex = 0;
					 tickCounter = 0;
					 playing = false;
				}
			}
    	}
    }
    
    public void reset() {
    	playing = true;
    	frameIndex = 0;
    	drawn = false;
    	// Clearing tickCounter gives frame 0 a full interval after every restart.
    	tickCounter = 0;
    }
}

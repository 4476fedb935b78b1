/*
 * Plays the six "s" lightning frames once, advancing on every frameInterval-th call to update, and
 * draws nothing after the last frame until reset. update and draw are expected once per tick.
 */
package com.PelvaVio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Six-frame lightning animation using the "s" frame set.
 * Plays once and then stops until it is reset.
 */
public class LightningAnimationS extends AnimatedSprite {
	private int tickCounter = 0;
	private int frameInterval;
	
	/**
	 * The base constructor does not keep x and y, so the trailing setX and setY calls place the
	 * sprite. All six frames are scaled by loadBitmap.
	 */
	public LightningAnimationS(Context ctx, int x, int y, int speedOffset) {
		super(ctx, x, y);
		frameIndex = 0;
		frames = new Bitmap[6];
		frames[0] = loadBitmap(R.raw.fulmine_01s);
		frames[1] = loadBitmap(R.raw.fulmine_02s);
		frames[2] = loadBitmap(R.raw.fulmine_03s);
		frames[3] = loadBitmap(R.raw.fulmine_04s);
		frames[4] = loadBitmap(R.raw.fulmine_05s);
		frames[5] = loadBitmap(R.raw.fulmine_06s);
		width = frames[0].getWidth();
		height = frames[0].getHeight();
		playing = true;
		drawn = false;
		// With baseSpeed 10 and speedOffset 2 the interval is 8: frame 1 appears on tick 8 and the
		// run ends on tick 48. An offset of 10 yields 0, and the modulo in update then throws
		// ArithmeticException.
		frameInterval = baseSpeed - speedOffset;
		tickCounter = 0;
		setX(x); setY(y);
	}
	
    public void draw(Canvas c) {

            // Nothing is painted once playing is false. Width and height are taken from the frame
            // just drawn so that getBounds matches it.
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
				// All six frames have shown for a full interval, so the state rewinds and stops.
				// The next run needs reset.
				if (frameIndex == frames.length) {
					 frameIndex = 0;
					 tickCounter = 0;
					 playing = false;
				}
			}
    	}
    }
    
    /**
     * Only playing, frameIndex and drawn are restored. A count left from an interrupted run
     * shortens frame 0 until the next multiple of frameInterval.
     */
    public void reset() {
    	playing = true;
    	frameIndex = 0;
    	drawn = false;
    }
}

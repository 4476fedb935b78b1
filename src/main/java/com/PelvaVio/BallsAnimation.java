/*
 * Runs five balls frames once at a pace set by speedOffset, then goes idle until reset. update
 * advances the frame and draw paints it, so both are expected once per tick.
 */
package com.PelvaVio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Five-frame balls animation.
 * Plays once and then stops until it is reset.
 */
public class BallsAnimation extends AnimatedSprite {
	private int tickCounter = 0;
	private int frameInterval;
	
	/**
	 * The x and y passed to super are not stored there, so setX and setY here set the position.
	 * Width and height start from frame 0 and change with each drawn frame.
	 */
	public BallsAnimation(Context ctx, int x, int y, int speedOffset) {
		super(ctx, x, y);
		frameIndex = 0;
		frames = new Bitmap[5];
		frames[0] = loadBitmap(R.raw.palle_01);
		frames[1] = loadBitmap(R.raw.palle_02);
		frames[2] = loadBitmap(R.raw.palle_03);
		frames[3] = loadBitmap(R.raw.palle_04);
		frames[4] = loadBitmap(R.raw.palle_05);
		width = frames[0].getWidth();
		height = frames[0].getHeight();
		playing = true;
		drawn = false;
		// The interval is baseSpeed minus speedOffset. With offset 2 it is 8, and the five frames
		// finish after 40 updates. An offset of exactly 10 makes it 0, and the modulo in update
		// throws ArithmeticException.
		frameInterval = baseSpeed - speedOffset;
		tickCounter = 0;
		setX(x); setY(y);
	}
	
    public void draw(Canvas c) {

            // Stopped sprites draw nothing. Refreshing width and height keeps getBounds in step
            // with the visible frame.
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
				// After the fifth frame's interval the index would run past the array, so it is
				// reset to 0 and playing turns false instead of wrapping.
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
    	// tickCounter is cleared too, so a restart mid-run still holds frame 0 for a full
    	// interval.
    	tickCounter = 0;
    	drawn = false;
    }
}

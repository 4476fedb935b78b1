/*
 * A five-frame one-shot animation shown in place. update advances one frame every stepDelay calls
 * and, past the last frame, wraps to frame 0 and sets playing to false, which stops draw. It
 * reports itself not persistent. reset rewinds the frame, counter and drawn flag so the same
 * object can run again.
 */
package com.PelvaVio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

public class ButterflySideSprite extends AnimatedSprite {

	private int stepDelay;
	private int frameCounter = 0;	

	public ButterflySideSprite(Context context, int x, int y, int speed) {
		super(context, x, y);
		frameIndex = 0;
		frames = new Bitmap[5];
		frames[0] = loadBitmap(R.raw.farfalla_01s);
		frames[1] = loadBitmap(R.raw.farfalla_02s);
		frames[2] = loadBitmap(R.raw.farfalla_03s);
		frames[3] = loadBitmap(R.raw.farfalla_04s);
		frames[4] = loadBitmap(R.raw.farfalla_05s);
		
		width = frames[0].getWidth();
		height = frames[0].getHeight();
		playing = true;
		drawn = false;
		// stepDelay is the modulus in update, so speed must not equal baseSpeed, or update throws
		// ArithmeticException.
		stepDelay = baseSpeed - speed; // step delay inversamente proporzionale alla velocita
		frameCounter = 0;
		setX(x);
		setY(y);
	}
	
	@Override
	public void draw (Canvas canvas) {
		if (playing) {
			canvas.drawBitmap(frames[frameIndex], posX, posY, null);
			drawn = true;
			width = frames[frameIndex].getWidth();
			height = frames[frameIndex].getHeight();
		}
	}
	
	@Override
	public boolean isPlaying() {
		return playing;
	}
	
	@Override
	public boolean isPersistent() {
		return false;
	}
	
	@Override
	public void update() {
		if (playing) {
			frameCounter ++;
			// disegnare soltanto ad intervalli stepDelay 
			if (frameCounter % stepDelay == 0) {
				frameIndex++;						
				// The fifth advance wraps and ends the run; e.g. stepDelay 3 gives 15 updates from
				// the first frame to the finish.
				if (frameIndex == frames.length) {
					frameIndex = 0;
					frameCounter = 0;
					playing = false;
				}
			}
		}
	}
	
	@Override
	public void reset() {
			playing = true;
			frameIndex = 0;
			drawn = false;
			// The counter is zeroed too, so a reset during a run starts the interval count afresh.
			frameCounter = 0;		
	}
}

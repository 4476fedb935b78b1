/*
 * A four-frame animation drawn in place that runs once. update advances one frame every stepDelay
 * calls; past the last frame it wraps to 0 and sets playing to false, which stops draw. It reports
 * itself not persistent, and reset lets it run again.
 */
package com.PelvaVio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

public class PongBallSprite extends AnimatedSprite {

	private int stepDelay;
	private int frameCounter = 0;
	
	public PongBallSprite(Context context, int x, int y, int speed) {
		super(context, x, y);
		frameIndex = 0;
		frames = new Bitmap[4];
		frames[0] = loadBitmap(R.raw.pongball1);
		frames[1] = loadBitmap(R.raw.pongball2);
		frames[2] = loadBitmap(R.raw.pongball3);
		frames[3] = loadBitmap(R.raw.pongball4);
		
		width = frames[0].getWidth();
		height = frames[0].getHeight();
		playing = true;
		drawn = false;
		// stepDelay is the modulus in update, so speed must not equal baseSpeed.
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
				// The fourth advance finishes the run, so it lasts 4 × stepDelay updates; e.g.
				// stepDelay 3 gives 12.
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
			// frameCounter is not reset: a finished run has zeroed it already, while a mid-run
			// reset keeps the partial count.
			playing = true;
			frameIndex = 0;
			drawn = false;
		
	}
}

/*
 * A four-frame twinkle that waits startFrame updates before it appears. It then advances one frame
 * every frameInterval updates and stops after the last frame, and draw shows nothing until the
 * wait has passed. spawnInRect places it at random inside a rectangle, and setFrameInterval
 * changes its pace. reset rewinds the counter and the frame, so both the wait and the twinkle
 * repeat.
 */
package com.PelvaVio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.Random;

public class StarGlowSprite extends AnimatedSprite {

	private int frameInterval;
	private int frameCounter = 0;
	private int startFrame = 0;
	
	public StarGlowSprite(Context context, int x, int y, int speed, int start) {
		super(context, x, y);		
		frameIndex = 0;	
		frames = new Bitmap[4];
		frames[0] = loadBitmap(R.raw.stella_brillo_01);
		frames[1] = loadBitmap(R.raw.stella_brillo_02);
		frames[2] = loadBitmap(R.raw.stella_brillo_03);
		frames[3] = loadBitmap(R.raw.stella_brillo_04);

		width = frames[0].getWidth();
		height = frames[0].getHeight();
		playing = true;
		drawn = false;
		// frameInterval is the modulus in update, so speed must differ from baseSpeed.
		frameInterval = baseSpeed - speed; // velocita inversamente proporzionale a frameinterval
		startFrame = start;
		frameCounter = 0;
		setX(x);
		setY(y);
	}
	
	/**
	 * Takes a speed, not an interval, and converts it as the constructor does; it must not equal
	 * baseSpeed.
	 */
	public void setFrameInterval(int speed) {
		frameInterval = baseSpeed - speed;
	}
	
	@Override
	public void draw (Canvas canvas) {
		// frameCounter only rises in update, so the star stays hidden for its first startFrame
		// updates; this test matches the one in update.
		if (frameCounter > startFrame) {
			if (playing) {
				canvas.drawBitmap(frames[frameIndex], posX, posY, null);
				drawn = true;
				width = frames[frameIndex].getWidth();
				height = frames[frameIndex].getHeight();
			}
		}
	}
	
	/**
	 * Rejection sampling on both axes keeps the whole bitmap strictly inside; the rectangle must
	 * be larger than the sprite in each direction, or no position qualifies.
	 */
	public void spawnInRect(Rect rect) {
		Random rand = new Random();
		int x = rand.nextInt((rect.width())) + rect.left;
		while (x <= rect.left || x > rect.right - this.width) {
			x = rand.nextInt((rect.width())) + rect.left;
		}	
		
		int y = rand.nextInt(rect.height()) + rect.top;
		while (y <= rect.top || y > rect.bottom - this.height) {
			y = rand.nextInt((rect.height())) + rect.top;
		}	
		setX(x);
		setY(y);
	}
	
	@Override
	public boolean isPlaying() {
		return playing;
	}
	
	@Override
	public void update() {
		if (playing) {
			frameCounter ++;
			// disegnare soltanto ad intervalli frameInterval 
			if (frameCounter > startFrame) {
				// Counting from startFrame sets the phase: with startFrame 10 and frameInterval 3,
				// frames advance at counts 13, 16, 19 and 22, and the fourth advance ends the run.
				if ((frameCounter - startFrame) % frameInterval == 0) {
					frameIndex++;						
					if (frameIndex == frames.length) {
						frameIndex = 0;
						frameCounter = 0;
						playing = false;
					}
				}
			}
		}
	}
	
	@Override
	public void reset() {
			// Zeroing frameCounter brings back the startFrame wait before the star shows again.
			playing = true;
			frameIndex = 0;
			drawn = false;
			frameCounter = 0;
	}
}

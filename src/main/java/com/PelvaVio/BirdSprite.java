/*
 * A two-frame bird that flies across an area 320 units wide, scaled to density, either left to
 * right or right to left. On each animation tick it jitters up or down by a fixed step, and it
 * stops playing once it leaves the far side. update acts only every stepDelay calls, so speed sets
 * the pace. spawnInRect places it at a random spot inside a rectangle, and reset restarts playing
 * without moving it.
 */
package com.PelvaVio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.Random;

public class BirdSprite extends AnimatedSprite {

	private int stepDelay;
	private int frameCounter = 0;
	private int direction = 0;
	
	public BirdSprite(Context context, int x, int y, int speed, int dir) {
		super(context, x, y);		
		frameIndex = 0;
		frames = new Bitmap[2];	
		frames[0] = loadBitmap(R.raw.ucello_01);
		frames[1] = loadBitmap(R.raw.ucello_02);

		width = frames[0].getWidth();
		height = frames[0].getHeight();
		playing = true;
		drawn = false;
		// stepDelay is the modulus in update, so speed must differ from baseSpeed or update throws
		// ArithmeticException.
		stepDelay = baseSpeed - speed; // step delay inversamente proporzionale alla velocita
		// Any value other than 0 makes the bird fly right to left.
		direction = dir; // 0 = left to right
		frameCounter = 0;
		setX(x);
		setY(y);
	}

	public void setDirection(int dir) {
		direction = dir;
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
	
	/**
	 * Rejection sampling: draws x in [left, right) and retries until left < x <= right - width,
	 * keeping the whole bitmap inside; e.g. left 0, right 100 and width 30 accept 1 to 70. The
	 * rectangle must be wider than the sprite, or no x qualifies.
	 */
	public void spawnInRect(Rect rect) {
		Random rand = new Random();
		int x = rand.nextInt((rect.width())) + rect.left;
		while (x <= rect.left || x > rect.right - this.width) {
			x = rand.nextInt((rect.width())) + rect.left;
		}	
		
		// Same rule vertically: the rectangle must be taller than the sprite.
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
	public boolean isPersistent() {
		return super.isPersistent();
	}
	
	@Override
	public void update() {
		if (playing) {
			frameCounter ++;
			// disegnare soltanto ad intervalli stepDelay 
			if (frameCounter % stepDelay == 0) {
				frameIndex++;						
				if (frameIndex == frames.length) {
					frameIndex = 0;
					frameCounter = 0;
				}
				
				if (direction == 0) {
					setX(getX() + scaleToDensity(4));
					
					// Math.round(Math.random()) is 0 or 1, doubled to 0 or 2, so each tick moves
					// down or up by 4 scaled units with roughly even odds.
					int rnd=(int)Math.round(Math.random()) * 2;
					if (rnd > 1) {
						setY(getY() + scaleToDensity(4));
					}
					else
					{
						setY(getY() - scaleToDensity(4));
					}
					// Ends the flight once the left edge passes x = 320 scaled units, at which
					// point the bitmap is fully off the right side.
					if (getX() > scaleToDensity(320)) {
						playing = false;
					}
				}
				else
				{
					setX(getX() - scaleToDensity(4));
					
					int rnd=(int)Math.round(Math.random()) * 2;
					if (rnd > 1) {
						setY(getY() + scaleToDensity(4));
					}
					else
					{
						setY(getY() - scaleToDensity(4));
					}
					// Going left, it ends only below -width, when the whole bitmap has left the
					// screen.
					if (getX() < -this.width) {
						playing = false;
					}
				}
			}
		}
	}
	
	@Override
	public void reset() {
			// Position and frameCounter are kept, so a new flight starts from wherever the sprite
			// is unless it is moved first.
			playing = true;
			frameIndex = 0;
			drawn = false;
	}

	public int getDirection() {
		return direction;
	}
}

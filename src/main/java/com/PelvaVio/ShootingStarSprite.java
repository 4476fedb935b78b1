/*
 * A single-frame streak that crosses an area 320 units wide, scaled to density, and speeds up as
 * it goes. Variant 0 enters from the right moving left; any other variant enters from the left
 * moving right. spawnInRect picks a random y inside a rectangle and a start x just outside the
 * matching edge. update moves by speedStep, grows it by one scaled unit and stops playing past the
 * far edge. reset restores the starting speed but not the position, so a new pass also needs a new
 * position.
 */
package com.PelvaVio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.util.Random;

public class ShootingStarSprite extends AnimatedSprite {

	private int speedStep = 4;
	private int startSpeed;
	public int variant;
	
	public ShootingStarSprite(Context context, int x, int y, int speed, int var) {
		super(context, x, y);
		frameIndex = 0;	
		frames = new Bitmap[1];
		if (var == 0) {
			frames[0] = loadBitmap(R.raw.stellafugace);
		} else {
			frames[0] = loadBitmap(R.raw.stellafugace1);
		}
		variant = var;
		width = frames[0].getWidth();
		height = frames[0].getHeight();
		playing = true;
		drawn = false;
		setX(x);
		setY(y);
		
		// speedStep grows on every update; startSpeed keeps the initial value for reset.
		speedStep = speed;
		startSpeed = speed;
	}

	/**
	 * Skips the reload when the variant is unchanged; the new bitmap replaces frame 0.
	 */
	public void setVariant(int var) {
		if (var != variant) {
			variant = var;
			if (variant == 0) {
				frames[0] = loadBitmap(R.raw.stellafugace);
			} else {
				frames[0] = loadBitmap(R.raw.stellafugace1);
			}
		}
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
	
	public void spawnInRect(Rect rect) {
		Random rand = new Random();
		// Retries until top < y <= bottom - height; the rectangle must be taller than the sprite,
		// or no y qualifies.
		int y = rand.nextInt(rect.height()) + rect.top;
		while (y <= rect.top || y > rect.bottom - this.height) {
			y = rand.nextInt((rect.height())) + rect.top;
		}	
		// Variant 0 starts at the right edge; other variants start one width left of 0, so the
		// bitmap begins fully off screen.
		if (variant == 0) {
			setX(scaleToDensity(320));
		} else {
			setX(-1 * width);
		}
		setY(y);
	}
	
	@Override
	public boolean isPlaying() {
		return playing;
	}
	
	@Override
	public void update() {
		if (playing) {
				if (variant == 0) {
					setX(getX() - speedStep);
				} else {
					setX(getX() + speedStep);
				}
				
				// accelerazione ad ogni passo
				speedStep += scaleToDensity(1);
	
				// With a single frame, this always sets frameIndex back to 0.
				frameIndex++;
				if (frameIndex == frames.length) {
					frameIndex = 0;
				}
				if (variant == 0) {
					// Going left, the pass ends only once x is 20 scaled units beyond the point
					// where the bitmap is fully off screen.
					if (getX() < -1 * (this.width + scaleToDensity(20))) {
						playing = false;
					}
				} else {
					// Going right, it ends once the left edge passes the right boundary.
					if (getX() > scaleToDensity(320)) {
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
		speedStep = startSpeed;
	}
}

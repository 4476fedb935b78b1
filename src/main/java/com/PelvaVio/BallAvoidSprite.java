/*
 * A sprite that cycles three frames on every update and moves horizontally by a density-scaled
 * step. It reverses direction near either edge of an area 320 units wide, scaled to density. It
 * reports itself persistent and never sets playing to false on its own, so it keeps moving until
 * something outside stops it.
 */
package com.PelvaVio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;

public class BallAvoidSprite extends AnimatedSprite {

	private int bounceSpeed = 16;
	private int stepDelay;
	private int frameCounter = 0;
	
	public BallAvoidSprite(Context context, int x, int y, int speed) {
		super(context, x, y);
		frameIndex = 0;	
		frames = new Bitmap[3];
		frames[0] = loadBitmap(R.raw.ball_avoid01);
		frames[1] = loadBitmap(R.raw.ball_avoid02);
		frames[2] = loadBitmap(R.raw.ball_avoid03);
		
		width = frames[0].getWidth();
		height = frames[0].getHeight();
		playing = true;
		drawn = false;
		stepDelay = baseSpeed - speed; // step delay inversamente proporzionale alla velocita
		bounceSpeed = speed;
		frameCounter = 0;
		setX(x);
		setY(y);
		
		// The speed argument becomes the per-update pixel step after density scaling; a positive
		// value starts it moving right.
		bounceSpeed = scaleToDensity(bounceSpeed);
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
		return true;
	}
	
	@Override
	public void update() {
		if (playing) {
			frameCounter ++;
			frameIndex++;
			if (frameIndex == frames.length) {
				frameIndex = 0;
				frameCounter = 0;
			}			
			setX(getX() + bounceSpeed);
			
			// rimbalza sui bordi finestra e cambia direzione
			if (getX() > scaleToDensity(320) - width - scaleToDensity(3)) {
				bounceSpeed = -bounceSpeed;
			}
			// Left bounce at 3 scaled units; both tests run after the move, so the sprite can
			// overshoot by up to one step before turning.
			if (getX() < scaleToDensity(3)) {
				bounceSpeed = bounceSpeed * -1;
			}	
		}
	}
	
	@Override
	public void reset() {
			playing = true;
			frameIndex = 0;
			drawn = false;
	}
}

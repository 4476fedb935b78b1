package com.PelvaVio;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for animated sprites.
 * Provides screen scaling, bitmap loading and common sprite state.
 */
public abstract class AnimatedSprite {
	private float scale;
	protected int screenWidth;
	protected int referenceHeight;
	protected int width, height, posX, posY;
	protected int frameIndex;
	protected Bitmap frames[];
	protected boolean playing = false;
	protected boolean drawn = false;
	protected Context context;
	protected Rect bounds;
	
	/**
	 * Subclass constructors read this once into their own interval, so changing it affects only
	 * sprites built afterwards.
	 */
	static int baseSpeed = 10; // base number of ticks per frame, reduced by each sprite's speed offset
	
	public boolean isPlaying() {
		return playing;
	}
	
	public boolean isPersistent() {
	    	return true;
	    }
	
	public AnimatedSprite(Context ctx, int x, int y) {
		context = ctx;
        final float sDensity = context.getResources().getDisplayMetrics().density;
        screenWidth = context.getResources().getDisplayMetrics().widthPixels;
        // Density cancels out, so scale is screenWidth / 320. A 480-pixel-wide screen gives 1.5,
        // making referenceHeight 720.
        scale = sDensity * (screenWidth / (320.0f * sDensity));
		referenceHeight = scaleToDensity(480);
		frameIndex = 0;
		drawn = false;
		bounds = new Rect();
	}
	
    public void draw(Canvas c) {

    }
    public void update() {
    	
    }
	
    public void setX(int x) { posX = x; }
    
    public void setY(int y) { posY = y; }
    
    public int getX( ) { return posX; }
    
    public int getY( ) { return posY; }
    
    public Rect getBounds( ) {
    	// The same Rect is reused on every call, so callers that keep it must copy it.
    	bounds.set(posX, posY, posX + width, posY + height);
    	return bounds;
    }

    // Scale the incoming int relative to a 320-pixel-wide reference screen
	protected int scaleToDensity(int number) {
		// The cast truncates: 33 at scale 1.5 gives 49, not 50.
		return (int)(number * scale);
	}
		
	public void reset() {
    	playing = true;
    	frameIndex = 0;
    	drawn = false;
    	}
    
	protected Bitmap loadBitmap(int id) {
		Bitmap loadedImage = null;
		Bitmap tmpImage = null;
		try {
			InputStream inputStream = context.getResources().openRawResource(id);
			InputStream modifiedStream;
			// These resources get the JPEG header (mode 1). Every other id gets the PNG header.
			if (id  == R.raw.sfondo01 || id  == R.raw.sfondo02
					|| id  == R.raw.sfondo03 || id  == R.raw.sfondo04 
					|| id  == R.raw.sfondo05 || id  == R.raw.sfondo06 
					 || id  == R.raw.sfondo07|| id  == R.raw.sfondo08 
					|| id  == R.raw.sfondo09 || id  == R.raw.sfondo10
					|| id  == R.raw.sfondo11 || id  == R.raw.sfondo12
					|| id  == R.raw.sfondo_sole || id  == R.raw.bg_game_over || id  == R.raw.credits || id  == R.raw.inizio || id  == R.raw.menu2
					|| id  == R.raw.backrect || id  == R.raw.foreground)
				modifiedStream = new HeaderPrependingInputStream(inputStream, 1);
			else 
				modifiedStream = new HeaderPrependingInputStream(inputStream, 0);
			tmpImage = BitmapFactory.decodeStream(modifiedStream);
			modifiedStream.close();
			// Scale the image to the screen width
			if (tmpImage == null) System.out.println("Failed LOADING on " + id);
			loadedImage = Bitmap.createScaledBitmap(tmpImage, scaleToDensity(tmpImage.getWidth()), scaleToDensity(tmpImage.getHeight()), true);
			
			// At scale 1.0 createScaledBitmap returns tmpImage itself, which must then stay.
			if (loadedImage != tmpImage) {
				tmpImage.recycle();
			}
		} catch (IOException e) {
			// closing the stream failed: fall back to the unscaled image
			loadedImage = tmpImage;
			e.printStackTrace();
		}

		return loadedImage;
	}
    
	/*
     * Call this when finished with the AnimatedSprite. Recycles the bitmaps
     * and marks the frames as null.
     */
    public void releaseFrames() {
    	// Entries are nulled after recycling, so a second call skips them.
    	for (int i = 0; i < frames.length; ++i) {
        	if (frames[i] != null) {
        		frames[i].recycle();
        		frames[i] = null;
        	}
    	}
    }
}

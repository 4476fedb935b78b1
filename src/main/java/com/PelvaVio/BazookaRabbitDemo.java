/*
 * Activity that hosts the game view and an ad banner in a full-screen portrait window, and ties
 * the game's run state to the lifecycle. onResume takes a screen-bright wake lock and resumes the
 * game; onPause releases the lock and pauses the game, so the lock is held only while the activity
 * is in the foreground. onCreate loads an ad and passes the ad view to the game view before either
 * is used.
 */
package com.PelvaVio;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.PowerManager;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

public class BazookaRabbitDemo extends Activity {
	private BazookaRabbitDemoView gameView;
	private AdView adView;
	private PowerManager.WakeLock wakeLock;

    /**
     * Creates a new lock on every call and overwrites wakeLock; since onResume calls it, the field
     * is set before onPause or onDestroy reads it.
     */
    public void acquireWakeLock(){
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Bazooka Rabbit Demo");
        wakeLock.acquire();
    }
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		setContentView(R.layout.main);

		// The layout must supply views with these ids and matching types, otherwise the calls that
		// follow fail.
		gameView = findViewById(R.id.lunar);

		// crea l'AdView
		adView = findViewById(R.id.ad);
		// Richiedi un annuncio generico
        AdRequest request = new AdRequest();
		adView.loadAd(request);
		gameView.setAdView(adView); 
		// full screen
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        // Only logs whether a saved state was passed; nothing is restored from it.
        if (savedInstanceState == null) { 
        	Log.w(this.getClass().getName(), "");
        } else {
        	Log.w(this.getClass().getName(), "SIS is nonnull");
        }
	}
	
	@Override
	protected void onDestroy() {
		// rilascia la memoria dell'adview prima della sua distruzione
		super.onDestroy();
		adView.destroy();
		// il wake lock e' gia' stato rilasciato in onPause
		if (wakeLock.isHeld()) {
			wakeLock.release();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		wakeLock.release();
		gameView.pauseGame();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		acquireWakeLock();
		gameView.resumeGame();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Adds one boolean entry; onCreate only tests the bundle for null and never reads this
		// key.
		outState.putBoolean("prova", true);
		super.onSaveInstanceState(outState);
	}
	
}

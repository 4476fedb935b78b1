/*
 * Runs the game under Robolectric and gives the tests a loop like a device's. The constructor
 * registers every raw WAV with the shadow media player, builds and starts the activity, and sizes
 * an off-screen bitmap to the display. frame draws the view into that bitmap when it is dirty and
 * moves the main looper and the wall clock on by 40 ms. Input helpers turn 320 x 480 design
 * coordinates into touch and key events, call and field reach the view's private members by
 * reflection, and killed, startedIntent and newAdRequests read what the app asked of the system.
 */
package com.PelvaVio;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.util.DataSource;

/**
 * The host's part under Robolectric, which has no screen, touch screen or speaker: it starts the
 * activity, stands in for the sound device, pumps frames like a device and feeds input.
 */
class Host {
	/**
	 * Frame length in ms: both the looper time per frame and the least real time between frames.
	 */
	static final int FRAME_MS = 40;
	final ActivityController<BazookaRabbitDemo> controller;
	final BazookaRabbitDemo activity;
	final BazookaRabbitDemoView view;
	final Bitmap frame;
	final float scale;
	private final Canvas canvas;
	private long lastFrame;
	private int adRequests;

	Host() {
		// Runs before the activity is built, so sounds created during setup already find their
		// media info.
		registerSounds();
		// A frame here lasts 40 ms; the choreographer must not add its own 15 ms to the clock.
		ShadowChoreographer.setFrameDelay(Duration.ZERO);
		controller = Robolectric.buildActivity(BazookaRabbitDemo.class).setup();
		activity = controller.get();
		view = activity.findViewById(R.id.lunar);
		int width = activity.getResources().getDisplayMetrics().widthPixels;
		// The design width is 320, so for example 480 pixels gives a scale of 1.5. The bitmap is
		// 480 design pixels high at that scale.
		scale = width / 320f;
		frame = Bitmap.createBitmap(width, Math.round(480 * scale), Bitmap.Config.ARGB_8888);
		canvas = new Canvas(frame);
	}

	/**
	 * MediaPlayer.create returns null for media Robolectric does not know, so every raw WAV is
	 * registered with its own length. The looping tracks get a very long one: Robolectric's player
	 * floods its queue each time a looping track completes.
	 */
	private static void registerSounds() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		for (Field field : R.raw.class.getFields()) {
			// field.getInt(null) reads each static R.raw id, which also keys the data source
			// below.
			try (InputStream in = res.openRawResource(field.getInt(null))) {
				byte[] data = in.readAllBytes();
				// Resources that do not start with RIFF are skipped.
				if (!new String(data, 0, 4, "US-ASCII").equals("RIFF")) {
					continue;
				}
				String name = field.getName();
				boolean looping = name.equals("menu") || name.startsWith("bg") || name.equals("tic");
				// The first 44 bytes count as the WAV header and the rest as 8000 bytes per
				// second, so an 8044-byte file lasts 1000 ms.
				int duration = looping ? 100000000 : (data.length - 44) * 1000 / 8000;
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.PelvaVio/" + field.getInt(null)),
						new ShadowMediaPlayer.MediaInfo(duration, 0));
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** One device frame: draw when the view asked for it, run the looper 40 ms, keep 40 ms real time. */
	void frame() {
		// Draws only after the view invalidated itself, otherwise the bitmap keeps the last
		// picture. The picture shows the state before this frame's looper work.
		if (view.isDirty()) {
			view.draw(canvas);
		}
		// Runs every posted message and choreographer callback due in the next 40 ms of the
		// looper's clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FRAME_MS));
		// The game also reads System.currentTimeMillis, as the clock test shows, so each frame
		// sleeps out the rest of 40 real ms.
		long wait = lastFrame + FRAME_MS - System.currentTimeMillis();
		if (wait > 0) {
			try {
				Thread.sleep(wait);
			} catch (InterruptedException e) {
				// Restores the interrupt flag instead of dropping it.
				Thread.currentThread().interrupt();
			}
		}
		lastFrame = System.currentTimeMillis();
	}

	void frames(int count) {
		// Stops once the process is killed, since a quit ends the frames.
		for (int index = 0; index < count && !killed(); index++) {
			frame();
		}
	}

	/** Runs frames until the screen state is reached, at most the given count; true if reached. */
	boolean until(int state, int maxFrames) {
		// Stops on a kill too; the result reads the state again, so false means the limit ran out
		// or the app quit.
		for (int index = 0; index < maxFrames && view.screenState != state && !killed(); index++) {
			frame();
		}
		return view.screenState == state;
	}

	/** From the start through the menus and the loading screen to level 1 in play. */
	void newGame() {
		// Main menu, New game, then New game again on screen 14 to reach loading and then play.
		until(6, 30);
		tap(70, 150);
		frame();
		tap(70, 150);
		until(99, 500);
		for (int index = 0; index < 200 && !view.playing; index++) {
			frame();
		}
	}

	/** Empties every cell the way the game does, and drops the points that counted. */
	void clearBoard() {
		// All 15 rows of 11 columns are emptied through setCell, rows below the bazooka included.
		for (int row = 0; row < 15; row++) {
			for (int col = 0; col < 11; col++) {
				call("setCell", col, row, 0);
			}
		}
		view.pendingPoints = 0;
	}

	/** Calls a method of the game view, private ones too. */
	Object call(String name, Object... args) {
		// Matches by name only and takes the first declared method of that name. Arguments are
		// unboxed for primitive parameters but never narrowed, so a byte parameter needs a Byte. A
		// game exception arrives as InvocationTargetException, which is wrapped in
		// RuntimeException. Void methods return null.
		for (Method method : BazookaRabbitDemoView.class.getDeclaredMethods()) {
			if (method.getName().equals(name)) {
				try {
					method.setAccessible(true);
					return method.invoke(view, args);
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
			}
		}
		// No declared method has that name.
		throw new IllegalArgumentException(name);
	}

	/** Reads or, with a value, writes a field of the game view, private ones too. */
	Object field(String name, Object... value) {
		try {
			// Only fields declared in BazookaRabbitDemoView itself are found, not inherited ones.
			Field field = BazookaRabbitDemoView.class.getDeclaredField(name);
			field.setAccessible(true);
			// With a value the field is set first, and the value read back is returned either way.
			if (value.length > 0) {
				field.set(view, value[0]);
			}
			return field.get(view);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}

	/** A touch down and up at a point in 320 x 480 design pixels. */
	void tap(int x, int y) {
		touch(MotionEvent.ACTION_DOWN, x, y);
		touch(MotionEvent.ACTION_UP, x, y);
	}

	/** Down on the scroller, a move to each x, then up after the drag. */
	void drag(int fromX, int toX) {
		// y 440 lies on the scroller.
		int y = 440;
		touch(MotionEvent.ACTION_DOWN, fromX, y);
		frame();
		// Five moves, each followed by a frame; for example, 160 to 200 passes 168, 176, 184, 192
		// and 200. Four more frames follow before the up.
		int steps = 5;
		for (int step = 1; step <= steps; step++) {
			touch(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / steps, y);
			frame();
		}
		frames(4);
		touch(MotionEvent.ACTION_UP, toX, y);
	}

	private void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		// Times use uptime, coordinates are scaled to pixels, and the meta state is 0.
		MotionEvent event = MotionEvent.obtain(now, now, action, x * scale, y * scale, 0);
		view.dispatchTouchEvent(event);
		// Returned to the pool right after dispatch.
		event.recycle();
	}

	void key(int keyCode) {
		// Down then up with no frame between, so the view sees one full press.
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	boolean killed() {
		return ShadowProcess.wasKilled(android.os.Process.myPid());
	}

	/**
	 * The next intent the app started, or null. A started activity, such as the store page, opens
	 * over the game, and the player comes back from it.
	 */
	Intent startedIntent() {
		// getNextStartedActivity removes the intent, so each started activity is reported once.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		if (intent != null) {
			// Pause and then resume play out the trip to the started activity and back.
			controller.pause();
			controller.resume();
		}
		return intent;
	}

	/** Ad requests the ad stand-in logged since the last call. */
	int newAdRequests() {
		// Counts every log line tagged AdView since start. fresh is the difference from the last
		// call, so the first call returns them all.
		int total = ShadowLog.getLogsForTag("AdView").size();
		int fresh = total - adRequests;
		adRequests = total;
		return fresh;
	}
}

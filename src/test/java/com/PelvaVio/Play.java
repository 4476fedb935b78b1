/*
 * Replays a script of player input against the game for trying it by hand. Each line is split on
 * whitespace and mapped to a Host call. After every command, and after each frame of a frames
 * command, report prints any change of screen state, ad requests and started activities. shot
 * saves the last drawn frame as PNG, and the script stops when the app kills its process.
 */
package com.PelvaVio;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the game under Robolectric and drives it with a script of input, one command a line:
 * frames N, tap X Y, drag X1 X2, key LEFT|RIGHT|CENTER|UP|DOWN|BACK|MENU, pause, resume, shot FILE.png.
 * Run: mvn -q test -Dtest=Play -Dplay=example.play
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	private Host host;
	/**
	 * -1 is never a screen state, so the first report always prints.
	 */
	private int lastState = -1;

	@Test
	public void play() throws Exception {
		List<String> lines = Files.readAllLines(new File(System.getProperty("play", "example.play")).toPath());
		host = new Host();
		report();
		for (String line : lines) {
			String[] word = line.trim().split("\\s+");
			// Blank lines and lines starting with # are skipped.
			if (word[0].isEmpty() || word[0].startsWith("#")) {
				continue;
			}
			switch (word[0]) {
			case "frames":
				// Counts down and stops at a quit, so no frames run after the process is killed.
				for (int index = Integer.parseInt(word[1]); index > 0 && !host.killed(); index--) {
					host.frame();
					report();
				}
				break;
			case "tap":
				host.tap(Integer.parseInt(word[1]), Integer.parseInt(word[2]));
				break;
			case "drag":
				host.drag(Integer.parseInt(word[1]), Integer.parseInt(word[2]));
				break;
			case "key":
				// CENTER maps to KEYCODE_DPAD_CENTER, BACK and MENU keep their names, and any
				// other word gets DPAD_, so LEFT gives KEYCODE_DPAD_LEFT.
				host.key(KeyEvent.keyCodeFromString("KEYCODE_" + (word[1].equals("CENTER") ? "DPAD_CENTER" : word[1].matches("BACK|MENU") ? word[1] : "DPAD_" + word[1])));
				break;
			case "pause":
				host.controller.pause();
				break;
			case "resume":
				host.controller.resume();
				break;
			case "shot":
				File file = new File(word[1]);
				// Creates the parent directories of the absolute path first.
				if (file.getAbsoluteFile().getParentFile() != null) {
					file.getAbsoluteFile().getParentFile().mkdirs();
				}
				try (FileOutputStream out = new FileOutputStream(file)) {
					// Writes the bitmap as frame last drew it; no new draw is made here.
					host.frame.compress(Bitmap.CompressFormat.PNG, 100, out);
				}
				System.out.println("saved " + file);
				break;
			default:
				throw new IllegalArgumentException("unknown command: " + line);
			}
			report();
			if (host.killed()) {
				System.out.println("the app killed its process (quit)");
				return;
			}
		}
	}

	/** Prints screen changes and what the app asked the host for. */
	private void report() {
		BazookaRabbitDemoView view = host.view;
		if (view.screenState != lastState) {
			lastState = view.screenState;
			// levelNumber is zero-based, so 1 is added for display.
			System.out.println("screen " + lastState + "  level " + (view.levelNumber + 1) + "  score " + view.score + "  lives " + view.livesLeft);
		}
		// Both newAdRequests and startedIntent use up what they report, and startedIntent also
		// pauses and resumes the activity.
		for (int ads = host.newAdRequests(); ads > 0; ads--) {
			System.out.println("ad requested");
		}
		Intent intent = host.startedIntent();
		if (intent != null) {
			System.out.println("app starts " + intent.getAction() + " " + intent.getData());
		}
	}
}

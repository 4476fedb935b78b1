/*
 * Drives the whole game through Host the way a player would, one scenario per test. Each test
 * builds a fresh Host and runs frames until a screen state number is reached. It then taps at 320
 * x 480 design coordinates or sends keys, and checks the view's fields, the drawn frame's pixels,
 * started intents, the music players and whether the process was killed. The tests show which
 * numbers the game reaches: 0 during the intro, 6 on the main menu, 13 for credits, 14 after New
 * game, 95 while loading, 99 in play, 97 for the pause menu and 96 after the app is left. They
 * also reach 10 after a cleared level, 3 and then 4 after a lost life, 2 at game over and 94 at
 * the end of the demo.
 */
package com.PelvaVio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.KeyEvent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * One test per job of the game, driven the way a player drives it: taps, keys and the
 * activity's life cycle, through BazookaRabbitDemo as the host starts it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameJobsTest {
	private Host host;

	@Before
	public void start() {
		host = new Host();
	}

	/** The screen buffer is RGB 565, so colours come back within a few steps. */
	private static void assertColour(int expected, int actual) {
		// Checks the blue, green and red bytes in turn (shifts 0, 8 and 16) and ignores alpha. RGB
		// 565 keeps only five or six bits of a channel, so a channel comes back somewhat lower:
		// for example, red 0x15 (21) keeps its top five bits and reads back about 5 lower.
		for (int shift = 0; shift < 24; shift += 8) {
			// The failure message is the actual colour in hex.
			assertTrue(Integer.toHexString(actual), Math.abs((expected >> shift & 0xFF) - (actual >> shift & 0xFF)) < 8);
		}
	}

	@Test
	public void startShowsTheIntroThenTheMainMenu() {
		// After five frames the intro is still running.
		host.frames(5);
		assertEquals(0, host.view.screenState);
		// the sun turns behind the intro frame
		assertNotEquals(Color.BLACK, host.frame.getPixel(160, 240));
		// The main menu must follow within 20 more frames without any input.
		assertTrue(host.until(6, 20));
		host.frame();
		// The pixel at 70,190 lies on the main menu and is compared with tolerance.
		assertColour(0x1565C0, host.frame.getPixel(70, 190));
	}

	@Test
	public void aTapSkipsTheIntro() {
		// One frame lets the intro start; a single tap anywhere then moves to state 6 on the next
		// frame instead of waiting for the intro to end.
		host.frame();
		host.tap(160, 240);
		host.frame();
		assertEquals(6, host.view.screenState);
	}

	@Test
	public void soundButtonSwitchesTheMenuMusicAndShowsTheState() {
		// The extra frame after reaching the menu lets it draw and start its music.
		host.until(6, 30);
		host.frame();
		assertTrue(host.view.menuPlayer.isPlaying());
		// The pixel under the sound button's state mark is kept so the drawn change can be seen.
		int soundOn = host.frame.getPixel(70, 283);
		// The button at 70,245 turns the private soundEnabled flag and the menu music off. Two
		// frames let the game handle the tap and redraw.
		host.tap(70, 245);
		host.frames(2);
		assertFalse((Boolean) host.field("soundEnabled"));
		assertFalse(host.view.menuPlayer.isPlaying());
		assertNotEquals(soundOn, host.frame.getPixel(70, 283));
		// A second tap restores both, so the button toggles.
		host.tap(70, 245);
		host.frames(2);
		assertTrue((Boolean) host.field("soundEnabled"));
		assertTrue(host.view.menuPlayer.isPlaying());
	}

	@Test
	public void creditsAndBackByButtonOrKey() {
		host.until(6, 30);
		// The button at 70,340 opens credits (13); both the tap at 160,420 and the Back key return
		// to 6.
		host.tap(70, 340);
		host.frame();
		assertEquals(13, host.view.screenState);
		host.tap(160, 420);
		host.frame();
		assertEquals(6, host.view.screenState);
		host.tap(70, 340);
		host.frame();
		host.key(KeyEvent.KEYCODE_BACK);
		host.frame();
		assertEquals(6, host.view.screenState);
	}

	@Test
	public void quitButtonKillsTheProcess() {
		host.until(6, 30);
		// The quit button is at 70,430; killed reads Robolectric's record that this process was
		// killed.
		host.tap(70, 430);
		host.frame();
		assertTrue(host.killed());
	}

	@Test
	public void backOnTheMainMenuQuits() {
		host.until(6, 30);
		// Back on the main menu acts like the quit button.
		host.key(KeyEvent.KEYCODE_BACK);
		host.frame();
		assertTrue(host.killed());
	}

	@Test
	public void buyOpensTheStoreFromTheMenus() {
		host.until(6, 30);
		host.frame();
		// The buy button at 220,370 starts a view intent for the store page while the menu stays
		// in state 6. startedIntent also pauses and resumes the activity, as if the player came
		// back.
		host.tap(220, 370);
		host.frame();
		Intent intent = host.startedIntent();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("market://details?id=com.BazookaRabbit", intent.getDataString());
		assertEquals(6, host.view.screenState);
		host.frames(2);
		// New game at 70,150 leads to state 14, which has its own buy button at the same point.
		host.tap(70, 150);
		host.frames(2);
		host.tap(220, 370);
		host.frame();
		assertNotNull(host.startedIntent());
		assertEquals(14, host.view.screenState);
	}

	@Test
	public void aTapBesideTheButtonsRepeatsNothingAndBuyCanBeRepeated() {
		host.until(6, 30);
		// Sound is turned off first, so a replayed sound tap would show as the flag turning back
		// on.
		host.tap(70, 245);
		host.frames(2);
		// The point 250,120 hits no button; the flag staying false shows that the earlier tap is
		// not replayed.
		host.tap(250, 120);
		host.frames(2);
		assertFalse((Boolean) host.field("soundEnabled"));
		// Six buys in a row each start a new intent, so buying can be repeated. The spare frame
		// follows the pause and resume done by startedIntent.
		for (int index = 0; index < 6; index++) {
			host.tap(220, 370);
			host.frame();
			assertNotNull(host.startedIntent());
			host.frame();
		}
		assertEquals(6, host.view.screenState);
		assertEquals(2, host.view.menuCount);
		host.tap(70, 150);
		host.frames(2);
		host.tap(220, 370);
		host.frame();
		assertNotNull(host.startedIntent());
		// On screen 14, a tap beside the buttons must not start the store again.
		host.tap(250, 120);
		host.frames(2);
		assertNull(host.startedIntent());
		assertEquals(14, host.view.screenState);
	}

	@Test
	public void withNoStoreAppBuyChangesNothing() {
		// With checkActivities on, Robolectric's startActivity throws when nothing resolves the
		// intent. The game must carry on unpaused on the menu.
		shadowOf(host.activity.getApplication()).checkActivities(true);
		host.until(6, 30);
		host.frame();
		host.tap(220, 370);
		host.frames(2);
		assertNull(host.startedIntent());
		assertFalse(host.view.paused);
		assertEquals(6, host.view.screenState);
	}

	@Test
	public void theDemoEndsOnTheBuyScreenAfterTheFifthLevel() {
		// levelNumber is zero-based, so 4 is the fifth level; clearing its board must end the demo
		// in state 94 within 20 frames.
		host.newGame();
		host.view.levelNumber = 4;
		host.clearBoard();
		assertTrue(host.until(94, 20));
		host.frame();
		// The button at 210,264 on the end screen opens the store and then returns to the main
		// menu.
		host.tap(210, 264);
		host.frame();
		assertEquals("market://details?id=com.BazookaRabbit", host.startedIntent().getDataString());
		assertEquals(6, host.view.screenState);
	}

	@Test
	public void newGameLoadsLevelOne() {
		host.until(6, 30);
		host.tap(70, 150);
		host.frame();
		assertEquals(14, host.view.screenState);
		// A second tap at 70,150 on screen 14 goes to the loading screen, whose colour is checked
		// at 160,100.
		host.tap(70, 150);
		host.frames(2);
		assertEquals(95, host.view.screenState);
		assertColour(0xFFF3C4, host.frame.getPixel(160, 100));
		// Loading may take up to 500 frames.
		assertTrue(host.until(99, 500));
		// A new game starts at level 0 with 4 lives, and the first board has value 1 in the top
		// left cell.
		assertEquals(0, host.view.levelNumber);
		assertEquals(4, host.view.livesLeft);
		assertEquals(1, host.view.grid[0][0]);
		// playing turns true some frames after state 99, so frames run until it does, at most 200.
		for (int index = 0; index < 200 && !host.view.playing; index++) {
			host.frame();
		}
		assertTrue(host.view.playing);
	}

	@Test
	public void aShotLandsAndThreeOfAColourScore() {
		host.newGame();
		// Left lowers aimIndex from its start by one to 37; 38 is straight up.
		host.key(KeyEvent.KEYCODE_DPAD_LEFT);
		host.frame();
		assertEquals(37, host.view.aimIndex);
		// A drag along the scroller from x 160 to 200 sets aimIndex to 50.
		host.drag(160, 200);
		assertEquals(50, host.view.aimIndex);
		host.frames(40);
		host.clearBoard();
		host.view.score = 0;
		// The colour-2 ball at 0,0 is not part of the match, so the board is not emptied by it.
		host.call("setCell", 0, 0, 2);
		// Two colour-1 balls leave a gap at column 5. pendingBall 0 is the ball for cell value 1,
		// and shot straight up (38) it lands between them.
		host.call("setCell", 4, 0, 1);
		host.call("setCell", 6, 0, 1);
		host.view.pendingBall = 0;
		host.view.aimIndex = 38;
		host.frame();
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.frame();
		assertTrue(host.view.ballFlying);
		host.frames(25);
		assertFalse(host.view.ballFlying);
		assertEquals(0, host.view.grid[4][0]);
		assertEquals(0, host.view.grid[6][0]);
		assertEquals(2, host.view.grid[0][0]);
		// Three balls at 5 points each make 15.
		assertEquals(15, host.view.score);
		// two steps right of straight up, the ball flies right from the start
		host.view.aimIndex = 40;
		host.frame();
		// ballX is taken before firing at aim 40; ten frames later the ball must be at least 8
		// further right.
		int x = host.view.ballX;
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.frames(10);
		assertTrue(host.view.ballX >= x + 8);
	}

	@Test
	public void aClearedLevelLeadsToTheNextLevel() {
		host.newGame();
		host.clearBoard();
		// An emptied board reaches state 10 within 20 frames. A tap then loads level index 1 and
		// starts the level music.
		assertTrue(host.until(10, 20));
		host.frames(2);
		host.tap(160, 240);
		host.frame();
		assertEquals(99, host.view.screenState);
		assertEquals(1, host.view.levelNumber);
		// board 2 has a grey ball at row 2, column 5
		assertEquals(8, host.view.grid[5][2]);
		assertTrue(host.view.musicPlayer.isPlaying());
	}

	@Test
	public void losingALifeGoesToTryAgainThenRestartsTheLevel() {
		host.newGame();
		// A ball at column 5, row 13 costs a life within one frame: state 3, and lives go from 4
		// to 3.
		host.call("setCell", 5, 13, 1);
		host.frame();
		assertEquals(3, host.view.screenState);
		assertEquals(3, host.view.livesLeft);
		// State 3 leads to 4 and back to play with the board reloaded: the added ball is gone and
		// the starting ball is back at 0,0.
		assertTrue(host.until(4, 20));
		assertTrue(host.until(99, 120));
		assertEquals(0, host.view.levelNumber);
		assertEquals(0, host.view.grid[5][13]);
		assertEquals(1, host.view.grid[0][0]);
	}

	@Test
	public void theLastLifeLostEndsInGameOverThenTheMainMenu() {
		host.newGame();
		// With one life left the same loss leads to game over (2) and then to the main menu.
		host.view.livesLeft = 1;
		host.call("setCell", 5, 13, 1);
		assertTrue(host.until(2, 30));
		assertTrue(host.until(6, 120));
	}

	@Test
	public void pauseMenuSavesResumesAndLeavesToTheMainMenu() {
		host.newGame();
		// Back opens the pause menu (97). Its item at 160,90 saves to savedc in the app's files
		// directory and resumes play.
		host.key(KeyEvent.KEYCODE_BACK);
		host.frame();
		assertEquals(97, host.view.screenState);
		host.tap(160, 90);
		host.frame();
		assertEquals(99, host.view.screenState);
		assertTrue(new File(host.activity.getFilesDir(), "savedc").exists());
		// Menu also opens the pause menu, and the item at 160,185 resumes.
		host.key(KeyEvent.KEYCODE_MENU);
		host.frame();
		assertEquals(97, host.view.screenState);
		host.tap(160, 185);
		host.frame();
		assertEquals(99, host.view.screenState);
		host.key(KeyEvent.KEYCODE_BACK);
		host.frame();
		// The item at 160,280 leaves to the main menu.
		host.tap(160, 280);
		host.frame();
		assertEquals(6, host.view.screenState);
	}

	@Test
	public void pauseMenuQuitKillsTheProcess() {
		host.newGame();
		host.key(KeyEvent.KEYCODE_MENU);
		host.frame();
		// The pause menu's item at 160,375 quits.
		host.tap(160, 375);
		host.frame();
		assertTrue(host.killed());
	}

	@Test
	public void aSavedGameLoadsBack() {
		host.newGame();
		// The state is set apart from a fresh level 1, so a load can be told from a new game.
		host.view.levelNumber = 2;
		host.view.score = 120;
		host.view.currentRow = 2;
		host.view.livesLeft = 3;
		host.call("setCell", 5, 6, 4);
		// Columns are copied now, because the new game started below overwrites the grid.
		byte[][] board = new byte[11][];
		for (int col = 0; col < 11; col++) {
			board[col] = host.view.grid[col].clone();
		}
		// The game is saved from the pause menu, then left to the main menu; New game is picked,
		// then the load item at 70,245 on screen 14.
		host.key(KeyEvent.KEYCODE_BACK);
		host.frame();
		host.tap(160, 90);
		host.frame();
		host.key(KeyEvent.KEYCODE_BACK);
		host.frame();
		host.tap(160, 280);
		host.frames(2);
		host.tap(70, 150);
		host.frames(2);
		host.tap(70, 245);
		host.frames(2);
		assertEquals(95, host.view.screenState);
		assertNotNull(host.field("saveDate"));
		// The save date is drawn on the loading screen, so some pixel in row 292 must have an RGB
		// value, alpha masked off, below 0x404040.
		boolean dateDrawn = false;
		for (int x = 0; x < 320; x++) {
			dateDrawn |= (host.frame.getPixel(x, 292) & 0xFFFFFF) < 0x404040;
		}
		assertTrue(dateDrawn);
		assertTrue(host.until(99, 500));
		assertEquals(2, host.view.levelNumber);
		assertEquals(120, host.view.score);
		assertEquals(2, host.view.currentRow);
		assertEquals(3, host.view.livesLeft);
		// Rows 0 to 11 of all 11 columns must match the copy.
		for (int col = 0; col < 11; col++) {
			for (int row = 0; row < 12; row++) {
				assertEquals(board[col][row], host.view.grid[col][row]);
			}
		}
		// a hazard in column 0 and the rows below 11 are saved and loaded too
		host.view.currentRow = 0;
		// An otherwise empty board gets a ball at 5,0, a colour-3 ball at row 12 and a hazard 17
		// in column 0.
		host.clearBoard();
		host.call("setCell", 5, 0, 1);
		host.call("setCell", 0, 12, 3);
		host.call("setCell", 0, 10, 17);
		// redrawBoard makes the game take up the cells set directly. After a frame the hazard's
		// cell reads 0, yet saveGame still writes it and loadGame puts 17 back at column 0, row
		// 10.
		host.field("redrawBoard", true);
		host.frame();
		assertEquals(0, host.view.grid[0][10]);
		host.call("saveGame");
		host.clearBoard();
		host.call("loadGame");
		assertEquals(3, host.view.grid[0][12]);
		assertEquals(17, host.view.grid[0][10]);
	}

	@Test
	public void loadIsDisabledWithoutASave() {
		host.until(6, 30);
		host.tap(70, 150);
		host.frames(2);
		// Without a save, the load item's mark at 70,283 is drawn in the disabled colour, and
		// tapping the item at 70,245 leaves the state at 14.
		assertColour(0x9E9E9E, host.frame.getPixel(70, 283));
		host.tap(70, 245);
		host.frames(2);
		assertEquals(14, host.view.screenState);
	}

	@Test
	public void leavingTheAppPausesAndResumeContinues() {
		host.newGame();
		// Pausing the activity, as when the player leaves, shows screen 96 and stops the level
		// music. After resume, a tap at 160,300 returns to play with the music on.
		host.controller.pause();
		host.frame();
		assertEquals(96, host.view.screenState);
		assertFalse(host.view.musicPlayer.isPlaying());
		host.controller.resume();
		host.frames(2);
		host.tap(160, 300);
		host.frame();
		assertEquals(99, host.view.screenState);
		assertTrue(host.view.musicPlayer.isPlaying());
	}

	@Test
	public void leavingTheAppDuringLoadingGoesOnToPlay() {
		host.until(6, 30);
		host.tap(70, 150);
		host.frame();
		host.tap(70, 150);
		host.frames(2);
		// A pause during the loading screen must not stop the load: after resume and the tap, play
		// is still reached and playing turns true.
		host.controller.pause();
		host.frames(10);
		host.controller.resume();
		host.frames(2);
		host.tap(160, 300);
		assertTrue(host.until(99, 500));
		for (int index = 0; index < 200 && !host.view.playing; index++) {
			host.frame();
		}
		assertTrue(host.view.playing);
	}

	@Test
	public void theLoadingScreenAsksForAnAd() {
		host.until(6, 30);
		// This first call only sets the count of ad requests logged so far; the loading screen
		// must then log exactly one.
		host.newAdRequests();
		host.tap(70, 150);
		host.frame();
		host.tap(70, 150);
		host.frames(2);
		assertEquals(95, host.view.screenState);
		assertEquals(1, host.newAdRequests());
	}
}

/*
 * Checks the rules below the menus by calling the view's methods, private ones included, through
 * Host.call and by reading its fields. play() starts level 1 and empties every cell, set writes
 * through the game's setCell, and cell reads grid[col][row]. Each test builds a small board and
 * triggers one rule, either directly or by running frames. The values used are the game's own: 1
 * to 5 colours, 9, 14, 15 and 16 special balls, and 17 a hazard.
 */
package com.PelvaVio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.KeyEvent;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The rules the jobs rest on: matching, falling, scoring, the next ball, row drops, special balls,
 * hazards, the level file and bitmap loading, each on a level in play.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameRulesTest {
	private Host host;

	@Before
	public void start() {
		host = new Host();
	}

	private void play() {
		host.newGame();
		host.clearBoard();
	}

	private void set(int col, int row, int value) {
		host.call("setCell", col, row, value);
	}

	private byte cell(int col, int row) {
		return host.view.grid[col][row];
	}

	@Test
	public void threeOrMoreOfAColourAreRemovedTwoAreNot() {
		play();
		set(2, 0, 1);
		set(3, 0, 1);
		set(4, 0, 1);
		// The value is passed as a byte because Method.invoke never narrows an Integer to a byte
		// parameter.
		host.call("resolveShot", 4, 0, (byte) 1);
		assertEquals(0, cell(2, 0) + cell(3, 0) + cell(4, 0));
		set(2, 0, 2);
		set(3, 0, 2);
		// With only two balls of colour 2, the shot removes nothing.
		host.call("resolveShot", 3, 0, (byte) 2);
		assertEquals(2, cell(2, 0));
		assertEquals(2, cell(3, 0));
	}

	@Test
	public void hexNeighboursDependOnTheRow() {
		play();
		// odd row 1 touches columns col and col + 1 of row 0; even row 2 touches col - 1 and col of row 1
		set(4, 0, 3);
		set(3, 1, 3);
		set(3, 2, 3);
		// 3,2 (even row) touches 3,1, and 3,1 (odd row) touches 4,0, so the three form one group
		// and are removed.
		host.call("resolveShot", 3, 2, (byte) 3);
		assertEquals(0, cell(4, 0) + cell(3, 1) + cell(3, 2));
		set(3, 0, 5);
		set(2, 0, 4);
		set(3, 1, 4);
		set(4, 2, 4);
		// 4,2 touches 3,1, but 3,1 touches 3,0 and 4,0 of row 0, not 2,0. With 3,0 in colour 5,
		// the colour-4 group is only two balls, and nothing goes.
		host.call("resolveShot", 4, 2, (byte) 4);
		assertEquals(4, cell(2, 0));
		assertEquals(4, cell(3, 1));
		assertEquals(4, cell(4, 2));
	}

	@Test
	public void ballsLeftHangingFallAfterAMatch() {
		play();
		set(5, 0, 1);
		set(6, 0, 1);
		set(5, 1, 2);
		set(5, 2, 2);
		set(0, 0, 3);
		set(7, 0, 1);
		// 5,0, 6,0 and 7,0 are removed. 5,1 touched only those two, so it and 5,2 below it fall,
		// while 0,0 stays in the top row. Three removed plus two fallen give at least five
		// particles.
		host.call("resolveShot", 7, 0, (byte) 1);
		assertEquals(0, cell(5, 1));
		assertEquals(0, cell(5, 2));
		assertEquals(3, cell(0, 0));
		assertTrue(host.view.particleCount >= 5);
	}

	@Test
	public void aCrackClearsItsRowAndBallsBelowFall() {
		play();
		// Colours 1, 2 and 3 repeat along row 0, so no match clears it on its own.
		for (int col = 0; col < 11; col++) {
			set(col, 0, 1 + col % 3);
		}
		set(4, 1, 2);
		set(10, 2, 3);
		// After 20 frames the crack has emptied all of row 0, and 4,1 and 10,2, left hanging, are
		// gone too.
		host.call("launchCracks", 5, -1);
		host.frames(20);
		for (int col = 0; col < 11; col++) {
			assertEquals(0, cell(col, 0));
		}
		assertEquals(0, cell(4, 1));
		assertEquals(0, cell(10, 2));
	}

	@Test
	public void scoreIsFivePerBallWithACappedComboBonus() {
		play();
		// pendingPoints counts balls, and a frame turns them into score at 5 each: 4 balls give 20
		// with no bonus.
		host.view.score = 0;
		host.view.pendingPoints = 4;
		host.frame();
		assertEquals(20, host.view.score);
		// 12 balls give 60 plus a 120 bonus, and a particle of type 302 shows the combo.
		host.view.pendingPoints = 12;
		host.frame();
		assertEquals(20 + 60 + 120, host.view.score);
		boolean comboShown = false;
		for (int type : host.view.particleType) {
			comboShown |= type == 302;
		}
		assertTrue(comboShown);
		host.view.score = 0;
		// 60 balls give 300 plus 2700, nine times the base. The same tenfold total appears in
		// aClearOfMostOfTheBoardDrawsEveryPiece.
		host.view.pendingPoints = 60;
		host.frame();
		assertEquals(300 + 300 * 9, host.view.score);
	}

	@Test
	public void theNextBallHasAColourStillOnTheBoard() {
		play();
		set(0, 0, 3);
		set(1, 0, 14);
		// With cells 3 and 14 on the board, only 2 and 13 may be drawn; a next ball's value is one
		// below its cell value.
		host.call("updateBlockedColors");
		for (int draw = 0; draw < 20; draw++) {
			host.call("pickNextBall");
			assertTrue(host.view.nextBall == 2 || host.view.nextBall == 13);
		}
		set(1, 0, 0);
		// With 14 gone only colour 3 is left, so the next ball is 2.
		host.call("updateBlockedColors");
		host.call("pickNextBall");
		host.call("pickNextBall");
		assertEquals(2, host.view.nextBall);
	}

	@Test
	public void theBoardDropsARowWhenTheTimeRunsOutAndLosesAtTheBazooka() {
		play();
		set(0, 0, 1);
		// At level 0, ticks of 500 make one frame drop the board a row; at level 10, 420 is
		// already enough.
		host.view.ticks = 500;
		host.frame();
		assertEquals(1, host.view.currentRow);
		host.view.levelNumber = 10;
		host.view.ticks = 420;
		host.frame();
		assertEquals(2, host.view.currentRow);
		set(3, 10, 2);
		// With currentRow 2 the bazooka's row is 11: a ball at 3,10 does not collide, but one at
		// 0,11 does.
		assertFalse((Boolean) host.call("isColliding"));
		// row 13 - currentRow is the bazooka's row; a ball elsewhere may touch the ball in the bazooka
		set(0, 11, 2);
		assertTrue((Boolean) host.call("isColliding"));
		set(0, 11, 0);
		set(5, 9, 2);
		// A ball at 5,9 then loses the level in one frame, with state 3 and loseReason 0.
		host.frame();
		assertEquals(3, host.view.screenState);
		assertEquals(0, host.view.loseReason);
	}

	@Test
	public void aGreyBallShotRemovesTheColourItHits() {
		play();
		set(4, 0, 1);
		set(5, 0, 2);
		set(6, 0, 1);
		set(9, 0, 2);
		set(9, 1, 2);
		// pendingBall 7 shot straight up hits colour 2 and removes every colour-2 ball, even 9,0
		// and 9,1, which touch none of the others. The colour-1 balls on either side stay.
		host.view.pendingBall = 7;
		host.view.aimIndex = 38;
		host.frame();
		host.key(KeyEvent.KEYCODE_DPAD_CENTER);
		host.frames(25);
		assertEquals(0, cell(5, 0) + cell(9, 0) + cell(9, 1));
		assertEquals(1, cell(4, 0));
		assertEquals(1, cell(6, 0));
	}

	@Test
	public void specialBallsNextToTheLandingCellFire() {
		play();
		// A full top row keeps the row-1 balls attached, so any removal comes from the special
		// ball.
		for (int col = 0; col < 11; col++) {
			set(col, 0, 1);
		}
		// glowing: cracks run along its own row
		set(2, 1, 2);
		set(5, 1, 9);
		set(8, 1, 3);
		// The glowing ball (9) at 5,1 clears its row within 20 frames, 2,1 and 8,1 included.
		host.call("triggerSpecial", 5, 1, 5, 2);
		host.frames(20);
		assertEquals(0, cell(2, 1) + cell(5, 1) + cell(8, 1));
		// random colour
		set(3, 1, 14);
		// 14 turns into a colour from 1 to 5 or is removed, and specialCount drops to 0.
		host.call("triggerSpecial", 3, 1, 3, 2);
		assertTrue(cell(3, 1) >= 1 && cell(3, 1) <= 5 || cell(3, 1) == 0);
		assertEquals(0, (int) (Integer) host.field("specialCount"));
		// shutter
		int row = host.view.currentRow;
		set(6, 1, 15);
		// 15 drops the board one row and is removed.
		host.call("triggerSpecial", 6, 1, 6, 2);
		assertEquals(row + 1, host.view.currentRow);
		assertEquals(0, cell(6, 1));
		// time ball: a ten second clock
		set(8, 1, 16);
		// 16 starts a clock; once 10 s have passed on System.currentTimeMillis, a frame stops it.
		host.call("triggerSpecial", 8, 1, 8, 2);
		assertTrue(host.view.clockActive);
		host.view.clockStartTime = System.currentTimeMillis() - 10001;
		host.frame();
		assertFalse(host.view.clockActive);
	}

	@Test
	public void aHazardFromCellValue17TouchingABallCostsALife() {
		play();
		int lives = host.view.livesLeft;
		set(0, 0, 1);
		set(4, 6, 2);
		// a second ball touched in the same frame costs no second life
		set(3, 5, 2);
		set(3, 6, 17);
		// The hazard at 3,6 touches 4,6. Within two frames its cell is 0, the level is lost with
		// loseReason 1, and exactly one life goes.
		host.field("redrawBoard", true);
		host.frames(2);
		assertEquals(0, cell(3, 6));
		assertEquals(3, host.view.screenState);
		assertEquals(1, host.view.loseReason);
		assertEquals(lives - 1, host.view.livesLeft);
	}

	@Test
	public void aHazardHittingTheBallInTheBazookaAddsEachExplosionOnce() {
		play();
		set(0, 0, 1);
		// row 11 runs through the ball in the bazooka, which the hazard reaches after ten frames
		set(0, 11, 17);
		host.field("redrawBoard", true);
		boolean exploded = false;
		// Over 60 frames, every non-null entry of sprites must still be playing, and spriteCount
		// must equal their number. An explosion is therefore neither kept after it ends nor
		// counted twice.
		for (int frame = 0; frame < 60; frame++) {
			host.frame();
			int live = 0;
			for (AnimatedSprite sprite : (AnimatedSprite[]) host.field("sprites")) {
				if (sprite != null) {
					exploded |= sprite instanceof ExplosionSprite;
					// a finished explosion is gone from the list, not added again
					assertTrue(sprite.isPlaying());
					live++;
				}
			}
			assertEquals(live, host.field("spriteCount"));
		}
		assertTrue(exploded);
	}

	@Test
	public void aClearOfMostOfTheBoardDrawsEveryPiece() {
		play();
		// Even rows hold 11 balls and odd rows 10, so rows 0 to 10 hold 6 × 11 + 5 × 10 = 116
		// balls of colour 1, all in one group.
		for (int row = 0; row < 11; row++) {
			for (int col = 0; col < 11 - row % 2; col++) {
				set(col, row, 1);
			}
		}
		host.call("resolveShot", 0, 0, (byte) 1);
		host.frames(3);
		// 116 balls × 5 = 580, made tenfold by the capped bonus, gives 5800. The bottom row is
		// emptied too.
		assertEquals(116 * 5 * 10, host.view.score);
		assertEquals(0, cell(5, 10));
	}

	@Test
	public void theLevelFileHoldsFiveBoardsThatWrap() {
		play();
		// Levels 0 to 5 are loaded and each board is copied.
		byte[][][] boards = new byte[6][11][];
		for (int level = 0; level < 6; level++) {
			host.call("loadLevel", level);
			for (int col = 0; col < 11; col++) {
				boards[level][col] = host.view.grid[col].clone();
			}
		}
		// The five boards all differ, level 5 repeats level 0, and level 4 holds a hazard 17 at
		// column 4, row 7.
		for (int level = 0; level < 5; level++) {
			for (int other = level + 1; other < 5; other++) {
				assertFalse(Arrays.deepEquals(boards[level], boards[other]));
			}
		}
		assertArrayEquals(boards[0], boards[5]);
		assertEquals(17, boards[4][4][7]);
	}

	@Test
	public void bitmapsLoadAtTheScreenScaleAt320Pixels() {
		// At 320 pixels wide, the ball bitmap is 29 pixels wide and frame 0 of BallsAnimation is
		// 150.
		host.frame();
		Bitmap ball = (Bitmap) host.call("loadBitmap", R.raw.ball01);
		assertFalse(ball.isRecycled());
		assertEquals(29, ball.getWidth());
		BallsAnimation sprite = new BallsAnimation(host.activity, 0, 0, 4);
		assertFalse(sprite.frames[0].isRecycled());
		assertEquals(150, sprite.frames[0].getWidth());
	}

	@Test
	@Config(qualifiers = "w480dp-h720dp")
	public void bitmapsLoadAtTheScreenScaleAt480Pixels() {
		host.newGame();
		// At 480 the widths scale by 1.5: 29 × 1.5 = 43.5 gives 44, and 150 × 1.5 = 225.
		Bitmap ball = (Bitmap) host.call("loadBitmap", R.raw.ball01);
		assertFalse(ball.isRecycled());
		assertEquals(44, ball.getWidth());
		assertEquals(225, new BallsAnimation(host.activity, 0, 0, 4).frames[0].getWidth());
	}
}

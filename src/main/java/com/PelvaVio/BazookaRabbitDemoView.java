/*
 * Runs the whole demo game inside one custom view, with the integer screenState driving a state
 * machine of intro, menus, loading, play, pause and end screens. Each onDraw calls updateState and
 * then render, and invalidates itself again unless paused, so the game advances one frame per
 * draw. Touch and key handlers only set flags such as firePressed and selectedButton, which the
 * update methods read and clear. The bubble board is an offset grid of 15 rows, even rows holding
 * 11 cells and odd rows 10, and setCell keeps it in step with the collision rects, the special
 * markers and the points still to score. During play, drawing goes to a board buffer and a screen
 * buffer, and only changed regions are restored from the board buffer each frame. The game bitmaps
 * load on a second thread, whose progress the UI thread reads through synchronized accessors.
 */
package com.PelvaVio;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.Random;

/**
 * Game view of the Bazooka Rabbit demo: loads the resources, runs the screen
 * state machine and draws every frame.
 */
public class BazookaRabbitDemoView extends View implements Runnable {
	/**
	 * Horizontal pixels per aim step, set in setup to (screenWidth - 2 * boardLeft) / 77 with
	 * integer division before the float store; at 320 px and boardLeft 6 that is 308 / 77 = 4. It
	 * turns a touch x into an aim index and slides the scroller under the rabbit. Being static, it
	 * is shared by every instance and rewritten by each setup.
	 */
	private static float rotationStepPx = 0.0F;
	/**
	 * Divides aimIndex to pick one of the 11 rabbit frames; with 7 and aimIndex kept between 2 and
	 * 74, the frame index runs from 0 to 10 (74 / 7 = 10.57, truncated to 10).
	 */
	private static float rabbitFrameDivisor = 0.0F;
	/**
	 * Degrees per aim step. Index 38 points straight up (90 degrees), so index 2 gives 90 + 36 * 2
	 * = 162 degrees and index 74 gives 90 - 36 * 2 = 18 degrees.
	 */
	private static float aimStepDeg = 0.0F;
	Bitmap comboBitmap;
	Bitmap[] ballFrames;
	Bitmap lostBallBitmap;
	Bitmap clockBallBitmap;
	Bitmap[] ballGlowFrames;
	Bitmap[] ballGreyFrames;
	Bitmap[] pongBallFrames;
	Bitmap[] ballMiaFrames;
	Bitmap livesIcon;
	Bitmap[] crackFrames;
	Bitmap[] rabbitFrames;
	Bitmap handBitmap;
	Bitmap clockFace;
	Bitmap whiteRect;
	Bitmap loadingBitmap;
	Bitmap loadingBackRect;
	Bitmap loadingForeground;
	/**
	 * Wall-clock millis when the time ball started its clock; updateTimer and drawClock measure
	 * the elapsed time from it.
	 */
	long clockStartTime;
	/**
	 * Zero means the ready/go sequence of the level has not started yet; updateGame sets it on the
	 * first frame that is not playing and clears it when play begins.
	 */
	long readyStartTime;
	/**
	 * Whole seconds of the clock already counted; drawClock moves the hand one step per tick.
	 */
	int clockTicks;
	SoundPool soundPool;
	Bitmap fasciaBitmap;
	Bitmap buyBitmap;
	Bitmap testoBitmap;
	/**
	 * Touch areas indexed by the button id that ends up in selectedButton: 0 to 3 on the main
	 * menu, 4, 5 and 7 on the new game menu, 8 to 11 on the pause menu (11 also on the buy screen)
	 * and 12 for the buy button. Entries 8 to 12 stay null until the screen that owns them draws
	 * once, so every hit test checks for null.
	 */
	Rect[] buttonRects;
	Rect backButtonRect;
	/**
	 * Area of the resume button on the paused screen, recomputed on every draw and reported as
	 * button 13.
	 */
	Rect pauseRect;
	Bitmap[] celebrateFrames;
	Bitmap[] scopataFrames;
	Bitmap youWin;
	Bitmap congratulationsText;
	Bitmap tryFaster;
	Bitmap tryAgainText;
	Bitmap tryAgainBitmap;
	Drawable eyeDrawable;
	Bitmap[] tearFrames;
	/**
	 * Step of the next level animation; drawNextLevel resets it to 0 when it loads the sun
	 * drawable and draws case 0 or case 1 from it.
	 */
	int nextStep;
	Bitmap okBitmap;
	Bitmap[] espressioneFrames;
	Bitmap pupazzoOk;
	Drawable bazookaDrawable;
	Bitmap pieceBitmap;
	Bitmap backgroundFrame;
	Bitmap background;
	Bitmap[] digitFrames;
	Bitmap[] digitFramesAlt;
	Bitmap dimBitmap;
	Paint overlayPaint;
	Bitmap resumeOff;
	Bitmap resumeOn;
	Bitmap pausedBitmap;
	Bitmap titleBg;
	Bitmap newGameBg;
	Bitmap creditsBg;
	/**
	 * Player of the tune on the next level, try again, game over and win screens. The update
	 * method of each of these screens uses null to spot its first frame, starts the tune then, and
	 * releases it when leaving.
	 */
	MediaPlayer jinglePlayer;
	/**
	 * Pixels per frame of the flying ball, copied from aimCos and aimSin at launch; ballVy is cut
	 * to a whole number, while ballVx keeps its fraction through ballXFraction.
	 */
	float ballVx;
	float ballVy;
	/** The part of ballX's sideways travel below one pixel, carried from frame to frame. */
	float ballXFraction;
	/**
	 * Index into aimCos and aimSin, from 0 to 76; input keeps it between 2 and 74 and 38 aims
	 * straight up.
	 */
	int aimIndex;
	/**
	 * Number of rows the board has dropped. Every board position on screen adds currentRow *
	 * rowStep, and isColliding checks grid row 13 - currentRow for a lost life.
	 */
	int currentRow;
	/**
	 * Type of the ball sitting in the bazooka, one less than the grid value it turns into when it
	 * sticks.
	 */
	int pendingBall;
	/**
	 * Launch velocity for each aim index, already multiplied by currentSpeed in computeAngles.
	 */
	float[] aimCos;
	float[] aimSin;
	/**
	 * Type of the ball shown in the preview slot, which pickNextBall moves into the bazooka.
	 */
	int nextBall;
	/**
	 * Indexed by ball type (grid value minus one); true when that type is on the board.
	 * pickNextBall only offers types marked here, apart from type 13 after level 19.
	 */
	boolean[] colorPresent;
	/**
	 * True when no ball of type 0 to 15 is left on the board; updateGame then ends the level and
	 * stops further shots.
	 */
	boolean boardClear;
	int score;
	/**
	 * Frames since the board last dropped a row; a drop comes once it passes timeLimit -
	 * levelNumber * 8.
	 */
	int ticks;
	/**
	 * Base frame count between row drops; for level index 10 the limit is 500 - 80 = 420 frames.
	 */
	int timeLimit;
	/**
	 * Balls taken off the board since the score was last updated. setCell raises it whenever it
	 * empties a filled cell, and updateGame turns it into points and a combo.
	 */
	int pendingPoints;
	/**
	 * Why the last life was lost: 0 when the board reached the bottom or touched the loaded ball,
	 * 1 when a hazard sprite touched a ball. drawTryAgain picks its image and eye animation from
	 * it.
	 */
	int loseReason;
	boolean spareFlag;
	/**
	 * Input flags set by handleKey and handleTouch; the update method of the current screen reads
	 * and clears them.
	 */
	boolean backPressed;
	boolean menuPressed;
	boolean leftPressed;
	boolean rightPressed;
	boolean firePressed;
	boolean downPressed;
	boolean upPressed;
	/**
	 * Set when a touch goes down on a button or anywhere during play, and turned into firePressed
	 * when the touch comes up.
	 */
	boolean buttonTouched;
	Bitmap pupazzoOkAll;
	Bitmap nextLevelText;
	Drawable sunDrawable;
	Bitmap readyBitmap;
	Bitmap goBitmap;
	Bitmap[] explosionFrames;
	/**
	 * Up to 10 short-lived sprites of the level; spriteCount follows the filled slots, and
	 * drawSprites empties a slot when its animation ends.
	 */
	AnimatedSprite[] sprites;
	/**
	 * Up to 10 looping background animations of the level scene, counted by effectCount and reset
	 * instead of removed when they finish.
	 */
	AnimatedSprite[] effects;
	/**
	 * Animations drawn behind the main and new game menus, filled from index 0 up to menuCount.
	 */
	AnimatedSprite[] menuSprites;
	Bitmap scrollerBitmap;
	/**
	 * Board contents indexed [col][row]: 0 is empty, otherwise the ball type plus one. Odd rows
	 * use columns 0 to 9 only; getCell and the flag helpers treat column 10 of an odd row as
	 * outside the board.
	 */
	byte[][] grid;
	/**
	 * Visit marks for the countMatches and markAnchored flood fills, cleared before each fill.
	 */
	byte[][] gridFlags;
	/**
	 * Screen rect of each ball, including the drop offset. The same Rect objects are put into
	 * blockedRects, so refreshing one here moves its collision area too.
	 */
	Rect[][] cellRects;
	/**
	 * Zero-based level index, shown as levelNumber + 1. Its remainder by 12 picks the scene, by 4
	 * the music, and a remainder of 4 by 5 ends the demo on the buy screen.
	 */
	int levelNumber;
	int startLevelNo;
	/**
	 * Lives including the one in play; a new game starts with 4 and drawLives shows livesLeft - 1
	 * icons.
	 */
	int livesLeft;
	boolean ballFlying;
	/**
	 * Top-left pixel of the loaded or flying ball.
	 */
	int ballX;
	int ballY;
	private int clickSound;
	private int launchSound;
	/**
	 * Incremented once per render; animations pick frames from it, and screens reset it on entry
	 * to time their own length.
	 */
	int frameCount;
	/**
	 * Keeps frameCount while drawGameBoard forces it to 0 so the animated balls show their first
	 * frame before play starts.
	 */
	int savedFrameCount;
	Paint drawPaint;
	/**
	 * Grid value that countMatches follows through the board.
	 */
	byte matchColor;
	boolean matchFound;
	/**
	 * Explosion built inside the collision loop of updateSprites and added only after the loop, so
	 * the sprites array is not changed while it is being scanned.
	 */
	ExplosionSprite explosion;
	/**
	 * While true, onDraw stops calling invalidate and the frame loop halts until resumeGame.
	 */
	boolean paused;
	private Random random;
	/**
	 * Ball speed in pixels per frame, taken from speedSoundOn or speedSoundOff in startLevel and
	 * used by computeAngles.
	 */
	private double currentSpeed;
	/**
	 * Multiplier that places the loaded ball at the bazooka muzzle along the aim direction; at
	 * scale 1 and sound on, straight up puts it 13 * 4.5 = 58 px above the pivot height.
	 */
	private double speedScale;
	/**
	 * Looping level music, created in loadNextLevel and released before each jingle or menu
	 * change.
	 */
	MediaPlayer musicPlayer;
	/**
	 * Aim index drawn last; drawGame redraws the bazooka and rabbit whenever it differs from
	 * aimIndex.
	 */
	private int lastAimIndex;
	/**
	 * Millis when the current jingle started; taps end the try again and game over screens only
	 * 1500 ms later. With sound off it stays 0, so any tap ends them.
	 */
	private long jingleStartTime;
	// markers of the special balls on the board
	private int[] specialValue;
	private int[] specialCol;
	private int[] specialRow;
	private int shutterSound;
	private int lostLifeSound;
	private int explosionSound;
	private int bubblesSound;
	private int starSound;
	private int firstTickSound;
	private int lastTickSound;
	/** The streams that play the tick samples, for stopSounds. */
	private int firstTickStream;
	private int lastTickStream;
	private int triangleSound;
	private Bitmap[] shutterFrames;
	/**
	 * Screen width divided by 320; every layout value and bitmap is multiplied by it.
	 */
	private float scaleFactor;
	private Bitmap[] timeBallFrames;
	MediaPlayer tickPlayer;
	private AdView adView;
	private int[] specialX;
	private int[] specialY;
	private int specialCount;
	/**
	 * Rects of every ball on the board, used by isColliding and by the sprite collision test.
	 * updateSprites adds ballRect for the length of its test and removes it after.
	 */
	private ArrayList<Rect> blockedRects;
	/**
	 * Regions to restore from the board buffer in the next flushDirty; dirtyCount holds how many
	 * are in use.
	 */
	private Rect[] dirtyRects;
	private int dirtyCount;
	/**
	 * Horizontal position and growing step of the slide-in on the next level screen; the step
	 * grows by 12 every frame, so the slide speeds up.
	 */
	private int slideX;
	private int slideStep;
	/**
	 * Position and time of the current touch; handleTouch compares later moves against them.
	 */
	private int touchX;
	private int touchY;
	private long touchDownTime;
	/**
	 * Previous touch action; a move that comes right after a down within 150 ms starts an aim
	 * drag.
	 */
	private int lastAction;
	private Context context;
	/**
	 * Loader progress in percent, written by the loader thread and read by the UI thread through
	 * the synchronized accessors; a value above 100 means the loader has finished.
	 */
	private int loadPercent;
	/**
	 * Set when Load is chosen, so loadNextLevel reads the save file instead of the next level
	 * board.
	 */
	private boolean loadSaved;
	/**
	 * Date read from the save, shown on the loading screen and cleared once loading ends.
	 */
	private String saveDate;
	MediaPlayer readyPlayer;
	MediaPlayer goPlayer;
	MediaPlayer menuPlayer;
	// particles: position, speed and type of each slot
	int[] particleX;
	int[] particleY;
	int[] particleVx;
	int[] particleVy;
	/**
	 * Kind of each particle slot: 0 free, 1 to 99 a falling ball holding its grid value, 100 to
	 * 114 an explosion frame counter, 200 a crack, and 300 to 339 a combo label.
	 */
	int[] particleType;
	/**
	 * Number of slots in use; drawParticles stops after reaching this many live particles.
	 */
	int particleCount;
	/**
	 * Explosions added but not yet on their first frame; the explosion sound plays only while
	 * fewer than 4 are pending.
	 */
	int explosionCount;
	/**
	 * Current screen: 0 intro, 6 main menu, 14 new game menu, 12 and 13 credits, 95 loading, 98
	 * level start, 99 playing, 97 pause menu, 96 paused, 10 and 11 next level, 8 win, 3 lost
	 * board, 4 try again, 2 game over, 94 buy screen.
	 */
	int screenState;
	/**
	 * Id of the button under the last touch, the same as its index in buttonRects, or 13 for
	 * resume on the paused screen; 199 means none.
	 */
	int selectedButton;
	Bitmap[] introFrames;
	Drawable backgroundSun;
	Rect drawRect;
	Bitmap gameOverBg;
	Bitmap gameOverText;
	Bitmap[] angelFrames;
	int angelX;
	int angelY;
	/**
	 * Ball speed and muzzle distance with sound on and off; scaleLayout scales the speeds to the
	 * screen but not the distance multipliers.
	 */
	private double speedSoundOn = 13.0;
	private double scaleSoundOn = 4.5;
	private double speedSoundOff = 12.0;
	private double scaleSoundOff = 4.9;
	/**
	 * Layout in 320 by 480 design pixels until setup and scaleLayout replace them with screen
	 * pixels.
	 */
	private int screenWidth = 320;
	private int screenHeight = 480;
	private int centerX = 160;
	private int centerY = 240;
	private final int spareConstant = 13;
	/**
	 * ballRadius is first taken from the unscaled size (29 / 2 = 14) and taken again from the
	 * scaled size in scaleLayout.
	 */
	private int ballSize = 29;
	private int ballRadius = ballSize / 2;
	/**
	 * Vertical distance between grid rows; rowStep is the larger distance the whole board moves
	 * per dropped row.
	 */
	private int rowHeight = 24;
	private int colWidth = 28;
	private final int spareLimit = 20;
	private int rowStep = 29;
	private int boardTop = 19;
	private int previewY = 401;
	private int previewX = 16;
	private int livesX = 258;
	private int livesSpacing = 19;
	private int livesY = 410;
	private int scrollY = 431;
	private int rabbitY = 302;
	private int rabbitX = 0;
	private int bazookaY = 310;
	/**
	 * Extra x of odd rows, so their balls sit between those of the rows above and below.
	 */
	private int rowOffset = 15;
	private int comboX = 53;
	private int comboY = 7;
	private int clockY = 403;
	private int handY = 410;
	private int readyY = 200;
	private int scoreY = 2;
	private int scoreX = 305;
	private int boardLeft = 6;
	private int levelY = 2;
	private int levelX = 62;
	/**
	 * Spawn points of the two floating sprites in scene 10, as x, y pairs scaled once in
	 * scaleLayout.
	 */
	private int[][] leftSpawnPoints = new int[][] { { 23, 320 }, { 12, 343 }, { -8, 360 } };
	private int[][] rightSpawnPoints = new int[][] { { 201, 319 }, { 216, 347 }, { 235, 363 } };
	boolean idleFlag = false;
	int pausedMusic = 0;
	/**
	 * Size of the particle arrays; free slots are found by linear search.
	 */
	private int maxParticles = 117;
	private int maxSpecials = 30;
	private final int spareDepth = 4;
	boolean clockActive = false;
	boolean playing = false;
	boolean showReady = false;
	boolean showGo = false;
	boolean spareState = false;
	/**
	 * Buffer holding the board without moving parts; drawBoard repaints it and flushDirty copies
	 * regions of it back over the screen.
	 */
	Canvas boardCanvas = null;
	Bitmap boardBitmap = null;
	int spareIndex = 0;
	Bitmap overlayBitmap = null;
	Bitmap[] playButtons = new Bitmap[2];
	Bitmap[] creditsButtons = new Bitmap[2];
	Bitmap[] quitButtons = new Bitmap[2];
	Bitmap[] soundOnButtons = new Bitmap[2];
	Bitmap[] soundOffButtons = new Bitmap[2];
	Bitmap[] newGameButtons = new Bitmap[2];
	Bitmap[] loadButtons = new Bitmap[3];
	Bitmap[] backButtons = new Bitmap[2];
	Bitmap[] quit1Buttons = new Bitmap[2];
	Bitmap[] saveButtons = new Bitmap[2];
	Bitmap[] resumeButtons = new Bitmap[2];
	Bitmap[] mainMenuButtons = new Bitmap[2];
	Bitmap[] buyButtons = new Bitmap[2];
	/**
	 * Set once the pressed button has been drawn on the pause, paused or buy screen, so the
	 * highlight is drawn once per selection.
	 */
	boolean selectionDrawn = false;
	int spriteCount = 0;
	int effectCount = 0;
	int menuCount = 0;
	/**
	 * Set when a sprite leaves its list, which forces drawGame to repaint the moving parts for one
	 * frame.
	 */
	boolean spritesChanged = false;
	int spareCount = 0;
	/**
	 * Scene sprites of the current level, built in loadNextLevel from the scene number and
	 * released by releaseSprites.
	 */
	private BirdSprite crossingSpriteB = null;
	private BirdSprite crossingSpriteA = null;
	private ButterflySideSprite scene0Left = null;
	private ButterflyDownSprite scene0Right = null;
	private WormSideSprite scene5Left = null;
	private WormDownSprite scene5Right = null;
	private RockEyesAnimationS scene7Left = null;
	private RockEyesAnimationD scene7Right = null;
	private PongBallSprite scene9Sprite = null;
	private PetrolAnimation scene2SpriteA = null;
	private PetrolAnimation scene2SpriteB = null;
	private FlagSprite scene4Sprite = null;
	private ShootingStarSprite flyingSprite = null;
	private StarGlowSprite floatingSpriteA = null;
	private StarGlowSprite floatingSpriteB = null;
	private GeyserAnimationS scene11Left = null;
	private GeyserAnimationD scene11Right = null;
	private LightsAnimationS scene1Left = null;
	private LightsAnimationD scene1Right = null;
	private LightningAnimationS scene3Left = null;
	private LightningAnimationD scene3Right = null;
	private LightningSprite bubbleSpriteA = null;
	private LightningSprite bubbleSpriteB = null;
	private SmokeAnimationS scene6Left = null;
	private SmokeAnimationD scene6Right = null;
	/**
	 * Area of the scroller with extra margins; a touch going down inside it starts an aim drag.
	 */
	Rect scrollRect = new Rect();
	/**
	 * Rect of the loaded or flying ball, also used by isColliding and the sprite collision test.
	 */
	Rect ballRect = new Rect();
	Rect spareRect = new Rect();
	int spareValue = 0;
	private boolean soundEnabled = true;
	private boolean spritesActive = false;
	private boolean effectsActive = false;
	/**
	 * Rect reused for every spawn area to avoid allocating one per spawn.
	 */
	private Rect spawnArea = new Rect();
	/**
	 * Forces drawGame to redraw the whole game screen on the next frame.
	 */
	private boolean redrawBoard = true;
	/**
	 * Every screen draws into this buffer and render copies it to the view. Game frames only
	 * repaint changed regions, so the rest of the last frame stays in it.
	 */
	Bitmap screenBitmap = null;
	Canvas screenCanvas = null;
	private boolean scoreDirty = false;
	private boolean previewDirty = false;
	private boolean showBoardBitmap = false;
	/**
	 * True while a combo label is on screen; drawGame repaints the moving parts while it is set.
	 */
	private boolean comboActive = false;
	private boolean particlesMoving = false;
	/**
	 * Scale of the growing figures on the intro, win and next level screens; zoomStep is the
	 * growth per frame.
	 */
	private double zoom = 0.5;
	private double zoomStep = 0.0;
	private boolean slideDone = false;
	private boolean tapped = false;
	private boolean dragging = false;
	/**
	 * Ball type used to draw every ball: 11 for the lost board after a lost life, 17 while the
	 * clock of the time ball runs.
	 */
	private int highlightType = 11;
	private Thread loaderThread = null;
	/**
	 * True when a savedc file exists; it enables the Load button.
	 */
	private boolean saveExists = false;
	/**
	 * Minimum horizontal move in pixels before a drag changes the aim; setup ends by setting it to
	 * rotationStepPx.
	 */
	private int dragThreshold = 0;

	public BazookaRabbitDemoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Focus is needed for the view to receive onKeyDown.
		setFocusable(true);
		setFocusableInTouchMode(true);
		// Loads the intro bitmaps, the click and launch samples and the menu music, and builds the
		// board arrays.
		setup(context);
	}

	private void clearEffects() {
		// Frees the frames of each effect and empties its slot, so the next scene can fill the
		// list from index 0.
		if (effects != null) {
			for (int index = 0; index < effects.length; index++) {
				if (effects[index] != null) {
					effects[index].releaseFrames();
					effects[index] = null;
				}
			}
		}
		effectCount = 0;
	}

	/**
	 * Releases the level bitmaps and sprites and restarts the menu music.
	 */
	private void resetToMenu() {
		// Each recycle call returns null, so the field is cleared together with the bitmap.
		background = recycle(background);
		clearEffects();
		recycleSprites();
		gameOverBg = recycle(gameOverBg);
		gameOverText = recycle(gameOverText);
		if (angelFrames != null) {
			angelFrames[0] = recycle(angelFrames[0]);
			angelFrames[1] = recycle(angelFrames[1]);
		}
		stopSounds();
		System.gc();
		if (menuSprites != null) {
			// createMenuSprites appends at menuCount, so the menu sprites still there are freed and
			// menuCount reset: the list is refilled, not appended to.
			for (int index = 0; index < menuCount; index++) {
				menuSprites[index].releaseFrames();
			}
			menuCount = 0;
			createMenuSprites(menuSprites);
		}
		if (soundEnabled) {
			// beginLevel releases the menu player when a level starts, so it is created again
			// here.
			if (menuPlayer == null) {
				menuPlayer = MediaPlayer.create(context, R.raw.menu);
			}
			menuPlayer.setVolume(0.7F, 0.7F);
			menuPlayer.setLooping(true);
			menuPlayer.start();
		}
		// Clears the tap that led here, so it does not also press a menu button on the next frame.
		tapped = false;
		firePressed = false;
		// Frees all particle slots so no explosion or falling ball is drawn over the menu.
		clearParticles();
	}

	/**
	 * Creates the sprite arrays and the two crossing sprites.
	 */
	private void initSprites() {
		// Fresh arrays of 10 slots each; the loader thread runs this once per loading.
		sprites = new AnimatedSprite[10];
		effects = new AnimatedSprite[10];
		spriteCount = 0;
		// The crossing sprites survive until releaseSprites, so they are only created when
		// missing.
		if (crossingSpriteA == null) {
			crossingSpriteA = new BirdSprite(context, 0, scaleInt(190), 7, random.nextInt(2));
		}
		if (crossingSpriteB == null) {
			crossingSpriteB = new BirdSprite(context, 0, scaleInt(190), 3, random.nextInt(2));
		}
	}

	/**
	 * Loads the in-game sound effects into the SoundPool.
	 */
	private void loadSounds() {
		// setup normally builds the pool with the click sample; a pool created here gets the
		// launch sample as well.
		if (soundPool == null) {
			// Up to 30 samples can play at once on the music stream.
			soundPool = new SoundPool(30, AudioManager.STREAM_MUSIC, 1);
			launchSound = soundPool.load(context, R.raw.bazzoka1, 1);
		}
		// The samples stay loaded in the pool from the first loading on.
		if (explosionSound != 0) {
			return;
		}
		explosionSound = soundPool.load(context, R.raw.explosion, 1);
		starSound = soundPool.load(context, R.raw.sndstellafugace, 1);
		shutterSound = soundPool.load(context, R.raw.shutter, 1);
		lostLifeSound = soundPool.load(context, R.raw.lostlife, 1);
		bubblesSound = soundPool.load(context, R.raw.bubbles, 1);
		firstTickSound = soundPool.load(context, R.raw.first_tic, 1);
		lastTickSound = soundPool.load(context, R.raw.last_tick, 1);
		triangleSound = soundPool.load(context, R.raw.triangle, 1);
	}

	/**
	 * Advances the clock of the time ball and ends it after ten seconds.
	 */
	private void updateTimer() {
		// Counts a tick once more than a second has passed since the last counted one. For
		// example, at 2300 ms with clockTicks 1, 2300 - 1000 = 1300 > 1000, so clockTicks becomes
		// 2. The first tick also starts the looping tick player.
		if (System.currentTimeMillis() - (clockStartTime + clockTicks * 1000) > 1000L) {
			if (soundEnabled && tickPlayer == null) {
				tickPlayer = MediaPlayer.create(context, R.raw.tic);
				tickPlayer.setVolume(0.7F, 0.7F);
				tickPlayer.setLooping(true);
				tickPlayer.start();
			}
			clockTicks++;
		}
		// After ten seconds the clock ends: the tick loop stops, the level music paused by
		// startClock starts again, the last tick plays and the clock bitmaps are freed.
		if (System.currentTimeMillis() - clockStartTime > 10000L) {
			clockActive = false;
			// The balls were drawn as clock balls, so the whole board is drawn again with their
			// real types.
			redrawBoard = true;
			clockTicks = 0;
			if (soundEnabled) {
				if (tickPlayer != null && tickPlayer.isPlaying()) {
					tickPlayer.stop();
					tickPlayer.release();
					tickPlayer = null;
					if (musicPlayer != null) {
						musicPlayer.start();
					}
				}
				lastTickStream = playSound(lastTickSound, 0.7F, 0);
			}
			dimBitmap = recycle(dimBitmap);
			whiteRect = recycle(whiteRect);
			handBitmap = recycle(handBitmap);
			clockFace = recycle(clockFace);
		}
	}

	private void resumeMusic() {
		// pausedMusic holds the code of the one player pauseMusic paused last (1 level music, 2
		// jingle, 3 menu), and only that player is restarted.
		if (soundEnabled) {
			if (musicPlayer != null && pausedMusic == 1) {
				musicPlayer.start();
			}
			if (jinglePlayer != null && pausedMusic == 2) {
				jinglePlayer.start();
			}
			if (menuPlayer != null && pausedMusic == 3) {
				menuPlayer.start();
			}
			pausedMusic = 0;
		}
	}

	/**
	 * Persists the level, score, row offset, lives, date and board to the
	 * encoded save file.
	 */
	private void saveGame() {
		try {
			// Format: level, score, drop count, lives and date, then the board lines from
			// buildSaveString ending with 'X'. The plain file is written first because
			// AesStreams.encrypt reads from a stream, and it is deleted once savedc has been
			// written.
			FileOutputStream fos = context.openFileOutput("saved", Context.MODE_PRIVATE);
			// Each value goes on its own line; the date uses the default locale and is shown later
			// on the loading screen.
			String text = levelNumber + "\n" + score + "\n" + currentRow + "\n"
					+ livesLeft + "\n" + Calendar.getInstance().getTime().toLocaleString() + "\n" + buildSaveString();
			fos.write(text.getBytes());
			fos.close();
			// encode the plain save into savedc
			FileInputStream fis = context.openFileInput("saved");
			InputStream in = AesStreams.encrypt(fis);
			FileOutputStream fos2 = context.openFileOutput("savedc", Context.MODE_PRIVATE);
			byte[] buffer = new byte[1024];
			int len;
			// Copies until read returns -1; a read of 0 bytes just loops again.
			while ((len = in.read(buffer)) >= 0) {
				fos2.write(buffer, 0, len);
			}
			in.close();
			fis.close();
			fos2.close();
			context.deleteFile("saved");
		} catch (FileNotFoundException fnfe) {
			fnfe.printStackTrace();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}

	private String buildSaveString() {
		String board = "";
		// Room for 10 hazards, one per slot of the sprites array.
		int[] hazardCols = new int[10];
		int[] hazardRows = new int[10];
		int count = 0;
		// Records the grid cell of each hazard sprite, since drawGrid emptied those cells when it
		// turned them into sprites.
		for (int index = 0; index < sprites.length; index++) {
			if (sprites[index] != null && sprites[index] instanceof BallAvoidSprite) {
				int x = sprites[index].getX();
				int y = sprites[index].getY();
				hazardCols[count] = toColumn(x, y);
				hazardRows[count] = toRow(x, y);
				count++;
			}
		}
		// One line per row, 11 characters for even rows and 10 for odd rows, matching what
		// loadBoard reads.
		for (int row = 0; row < 15; row++) {
			int odd = row & 1;
			for (int col = 0; col < 11 - odd; col++) {
				int value = getCell(col, row);
				for (int hazard = 0; hazard < count; hazard++) {
					if (hazardCols[hazard] == col && hazardRows[hazard] == row) {
						// Value 17 marks a hazard sprite's cell; after loading, drawGrid turns it
						// back into a BallAvoidSprite.
						value = 17;
					}
				}
				// Each cell becomes the character '0' plus its value, so an empty cell is '0',
				// value 3 is '3' and the hazard value 17 is 'A'.
				value = value + 48;
				board = board + (char) value;
			}
			board = board + '\n';
		}
		// The closing 'X' tells loadBoard where the board ends.
		return board + 'X';
	}

	private void releaseSprites() {
		// Frees every scene sprite and clears its field, so loadNextLevel builds the sprites of
		// the new scene from scratch.
		if (crossingSpriteB != null) {
			crossingSpriteB.releaseFrames();
		}
		crossingSpriteB = null;
		if (crossingSpriteA != null) {
			crossingSpriteA.releaseFrames();
		}
		crossingSpriteA = null;
		if (scene0Left != null) {
			scene0Left.releaseFrames();
		}
		scene0Left = null;
		if (scene0Right != null) {
			scene0Right.releaseFrames();
		}
		scene0Right = null;
		if (scene5Left != null) {
			scene5Left.releaseFrames();
		}
		scene5Left = null;
		if (scene5Right != null) {
			scene5Right.releaseFrames();
		}
		scene5Right = null;
		if (scene7Left != null) {
			scene7Left.releaseFrames();
		}
		scene7Left = null;
		if (scene7Right != null) {
			scene7Right.releaseFrames();
		}
		scene7Right = null;
		if (scene9Sprite != null) {
			scene9Sprite.releaseFrames();
		}
		scene9Sprite = null;
		if (scene2SpriteA != null) {
			scene2SpriteA.releaseFrames();
		}
		scene2SpriteA = null;
		if (scene2SpriteB != null) {
			scene2SpriteB.releaseFrames();
		}
		scene2SpriteB = null;
		if (scene4Sprite != null) {
			scene4Sprite.releaseFrames();
		}
		scene4Sprite = null;
		if (flyingSprite != null) {
			flyingSprite.releaseFrames();
		}
		flyingSprite = null;
		if (floatingSpriteA != null) {
			floatingSpriteA.releaseFrames();
		}
		floatingSpriteA = null;
		if (floatingSpriteB != null) {
			floatingSpriteB.releaseFrames();
		}
		floatingSpriteB = null;
		if (scene11Left != null) {
			scene11Left.releaseFrames();
		}
		scene11Left = null;
		if (scene11Right != null) {
			scene11Right.releaseFrames();
		}
		scene11Right = null;
		if (scene1Left != null) {
			scene1Left.releaseFrames();
		}
		scene1Left = null;
		if (scene1Right != null) {
			scene1Right.releaseFrames();
		}
		scene1Right = null;
		if (scene3Left != null) {
			scene3Left.releaseFrames();
		}
		scene3Left = null;
		if (scene3Right != null) {
			scene3Right.releaseFrames();
		}
		scene3Right = null;
		if (bubbleSpriteA != null) {
			bubbleSpriteA.releaseFrames();
		}
		bubbleSpriteA = null;
		if (bubbleSpriteB != null) {
			bubbleSpriteB.releaseFrames();
		}
		bubbleSpriteB = null;
		if (scene6Left != null) {
			scene6Left.releaseFrames();
		}
		scene6Left = null;
		if (scene6Right != null) {
			scene6Right.releaseFrames();
		}
		scene6Right = null;
		// The sprite and effect lists may still hold the scene sprites, so they are emptied too.
		recycleSprites();
		clearEffects();
		System.gc();
	}

	private boolean isPaused() {
		return paused;
	}

	private boolean loadGame() {
		// Returns false when there is no readable save; otherwise it sets the start level, score,
		// drop count, lives and date and fills the board.
		boolean loaded = true;
		String[] savegame = readSaveFile();
		if (savegame != null) {
			startLevelNo = Integer.valueOf(savegame[0]);
			levelNumber = startLevelNo;
			score = Integer.valueOf(savegame[1]);
			currentRow = Integer.valueOf(savegame[2]);
			livesLeft = Integer.valueOf(savegame[3]);
			saveDate = savegame[4];
			// Slot 0 tells loadBoard that the board starts at the first character of the string.
			loadBoard(savegame[5], 0);
		} else {
			loaded = false;
		}
		return loaded;
	}

	/**
	 * Reads and decodes the savedc file.
	 *
	 * @return null if the file is missing or unreadable, otherwise level,
	 *         score, row offset, lives, date and the board lines joined by
	 *         newlines
	 */
	private String[] readSaveFile() {
		try {
			// The file is read through AesStreams.decrypt, the reverse of the step saveGame
			// applies.
			FileInputStream fis = context.openFileInput("savedc");
			InputStream in = AesStreams.decrypt(fis);
			byte[] buffer = new byte[1024];
			String text = "";
			int len;
			while ((len = in.read(buffer)) >= 0) {
				// Chunks are turned into text one by one and appended.
				text += new String(buffer, 0, len);
			}
			in.close();
			fis.close();
			String[] lines = text.split("\n");
			return lines != null
					? new String[] { lines[0], lines[1], lines[2], lines[3], lines[4],
							lines[5] + "\n" + lines[6] + "\n" + lines[7] + "\n" + lines[8] + "\n" + lines[9] + "\n" + lines[10] + "\n"
									+ lines[11] + "\n" + lines[12] + "\n" + lines[13] + "\n" + lines[14] + "\n" + lines[15] + "\n"
									+ lines[16] + "\n" + lines[17] + "\n" + lines[18] + "\n" + lines[19] + "\n" + lines[20] }
					: null;
		} catch (FileNotFoundException fnfe) {
			// A missing file is the normal case when no game has been saved.
			fnfe.printStackTrace();
			return null;
		} catch (IOException ioe) {
			ioe.printStackTrace();
			return null;
		}
	}

	/**
	 * Checks whether a ball of the board touches the ball in the bazooka or
	 * the board has reached the bottom.
	 *
	 * @return true if the player loses a life.
	 */
	private boolean isColliding() {
		// First test: a ball of the board overlapping the loaded ball while it sits in the
		// bazooka.
		Iterator<Rect> iterator = blockedRects.iterator();
		while (iterator.hasNext()) {
			Rect rect = iterator.next();
			if (rect != null && !ballFlying
					&& ballsTouch(ballRect.left + ballRadius, ballRect.top + ballRadius, rect.left + ballRadius, rect.top + ballRadius)) {
				return true;
			}
		}
		// Second test: any ball in grid row 13 - currentRow. With 3 dropped rows that is row 10,
		// so each drop raises the lowest row a ball may sit in.
		for (int col = 0; col < 11; col++) {
			if (getCell(col, 13 - currentRow) > 0) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Moves the next ball into the bazooka and picks a new next ball among
	 * the colours on the board.
	 */
	private void pickNextBall() {
		// The preview ball moves into the bazooka before a new preview is drawn.
		ballFlying = false;
		pendingBall = nextBall;
		// Up to 200 random picks among types 0 to 13 before falling back.
		int counter = 200;
		boolean accepted = false;
		while (!accepted) {
			nextBall = random.nextInt(14);
			// ball 13 is only allowed after level 19
			accepted = nextBall == 13 && levelNumber > 19 ? true : colorPresent[nextBall];
			// force an exit after a certain point if no colour matched
			if (--counter == 0) {
				// Fallback: the highest of types 1 to 7 still on the board, or type 0. If types 2
				// and 5 are present, the later check wins and the next ball is type 5.
				nextBall = 0;
				if (colorPresent[1]) {
					nextBall = 1;
				}
				if (colorPresent[2]) {
					nextBall = 2;
				}
				if (colorPresent[3]) {
					nextBall = 3;
				}
				if (colorPresent[4]) {
					nextBall = 4;
				}
				if (colorPresent[5]) {
					nextBall = 5;
				}
				if (colorPresent[6]) {
					nextBall = 6;
				}
				if (colorPresent[7]) {
					nextBall = 7;
				}
				accepted = true;
			}
		}
		// Parks the ball at the muzzle: the horizontal centre plus the aim direction times
		// speedScale, and above the pivot at 365 design px by the same distance.
		ballX = (screenWidth - ballSize) / 2 + (int) (aimCos[aimIndex] * speedScale);
		ballY = scaleInt(365) - ballSize / 2 - (int) (Math.abs(aimSin[aimIndex]) * speedScale);
		ballRect.set(ballX, ballY, ballX + ballSize, ballY + ballSize);
		ballVx = 0.0F;
		ballVy = 0.0F;
		// The preview slot and the whole board are redrawn on the next frame.
		previewDirty = true;
		redrawBoard = true;
	}

	/**
	 * Redraws the board in its current state onto the board buffer.
	 */
	private void drawBoard() {
		// Repaints the board buffer that flushDirty later copies from, so it must run after any
		// change to the grid.
		drawBackground(boardCanvas);
		// While the clock runs, every ball is drawn as the clock ball (type 17) under a dim layer.
		drawGrid(boardCanvas, clockActive ? 17 : -1);
		if (clockActive) {
			drawDim(boardCanvas);
		}
		drawDropBars(boardCanvas);
		drawLives(boardCanvas);
	}

	private void clearSpecials() {
		// Empties every marker slot, not just the first specialCount, so no stale marker is left
		// behind.
		for (int index = 0; index < specialValue.length; index++) {
			specialValue[index] = 0;
			specialCol[index] = 0;
			specialRow[index] = 0;
			specialX[index] = 0;
			specialY[index] = 0;
		}
		specialCount = 0;
	}

	private void clearParticles() {
		// Only the types are cleared, since drawParticles ignores every slot whose type is 0.
		for (int index = 0; index < maxParticles; index++) {
			particleType[index] = 0;
		}
		particleCount = 0;
		explosionCount = 0;
		spritesActive = false;
		// Pending dirty rects are dropped, since they may point at particles that no longer exist.
		dirtyCount = 0;
	}

	/**
	 * Clears all the sprites of the sprite queue.
	 */
	private void recycleSprites() {
		// Frees each sprite's frames before dropping it; spriteCount goes back to 0.
		if (sprites != null) {
			for (int index = 0; index < sprites.length; index++) {
				if (sprites[index] != null) {
					sprites[index].releaseFrames();
					sprites[index] = null;
				}
			}
		}
		spriteCount = 0;
	}

	private void stopSounds() {
		// Stopping the sounds also ends the time ball clock, so no tick outlives a level.
		clockActive = false;
		clockTicks = 0;
		if (soundEnabled) {
			// Stream ids of 0 are left when the ticks never played.
			soundPool.stop(firstTickStream);
			soundPool.stop(lastTickStream);
			if (soundEnabled && tickPlayer != null) {
				tickPlayer.stop();
				tickPlayer.release();
			}
			tickPlayer = null;
		}
	}

	private void recycleBitmaps() {
		// Frees the bitmaps that run() loads; each bound matches the size of its array, and a new
		// loading pass must run before play can use them again.
		for (int index = 0; index <= 6; index++) {
			ballFrames[index] = recycle(ballFrames[index]);
		}
		lostBallBitmap = recycle(lostBallBitmap);
		clockBallBitmap = recycle(clockBallBitmap);
		overlayBitmap = recycle(overlayBitmap);
		for (int index = 0; index <= 3; index++) {
			ballGlowFrames[index] = recycle(ballGlowFrames[index]);
		}
		for (int index = 0; index <= 3; index++) {
			pongBallFrames[index] = recycle(pongBallFrames[index]);
		}
		for (int index = 0; index <= 5; index++) {
			ballMiaFrames[index] = recycle(ballMiaFrames[index]);
		}
		comboBitmap = recycle(comboBitmap);
		for (int index = 0; index <= 2; index++) {
			ballGreyFrames[index] = recycle(ballGreyFrames[index]);
		}
		for (int index = 0; index <= 3; index++) {
			shutterFrames[index] = recycle(shutterFrames[index]);
		}
		for (int index = 0; index <= 4; index++) {
			timeBallFrames[index] = recycle(timeBallFrames[index]);
		}
		if (crackFrames != null) {
			for (int index = 0; index <= 1; index++) {
				crackFrames[index] = recycle(crackFrames[index]);
			}
		}
		livesIcon = recycle(livesIcon);
		backgroundFrame = recycle(backgroundFrame);
		pieceBitmap = recycle(pieceBitmap);
		if (rabbitFrames != null) {
			for (int index = 0; index <= 10; index++) {
				rabbitFrames[index] = recycle(rabbitFrames[index]);
			}
		}
		scrollerBitmap = recycle(scrollerBitmap);
		if (explosionFrames != null) {
			for (int index = 0; index <= 4; index++) {
				explosionFrames[index] = recycle(explosionFrames[index]);
			}
		}
		if (digitFrames != null) {
			for (int index = 0; index <= 9; index++) {
				digitFrames[index] = recycle(digitFrames[index]);
			}
		}
		if (digitFramesAlt != null) {
			for (int index = 0; index <= 9; index++) {
				digitFramesAlt[index] = recycle(digitFramesAlt[index]);
			}
		}
		// Asks the runtime to collect the freed bitmaps now.
		System.gc();
	}

	/**
	 * Sets up the speed, the first level and the board buffer.
	 */
	private void startLevel() {
		// The background may have been freed when leaving the menu, so it is loaded again when
		// missing.
		if (background == null) {
			background = loadBitmap(R.raw.sfondo01);
		}
		// The ball speed and muzzle distance depend on whether sound is on.
		if (soundEnabled) {
			currentSpeed = speedSoundOn;
			speedScale = scaleSoundOn;
		} else {
			currentSpeed = speedSoundOff;
			speedScale = scaleSoundOff;
		}
		// Rebuilds the aim tables for the speed just chosen.
		computeAngles();
		ballFlying = false;
		// Index 38 points the bazooka straight up.
		aimIndex = 38;
		// loadNextLevel adds one before loading, so this keeps the chosen start level.
		// updateTryAgain uses the same step to reload the current level.
		levelNumber--;
		score = 0;
		loadNextLevel();
		scoreDirty = true;
		pendingPoints = 0;
		// pickNextBall runs after the level board is loaded, so the next ball is a type present on
		// it.
		pickNextBall();
		clearParticles();
		ticks = 0;
		scoreDirty = true;
		// One board buffer per level start, 16-bit with no alpha, matching the size of the screen
		// buffer.
		boardBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
		boardCanvas = new Canvas(boardBitmap);
		// Clears back and menu presses left from the menus, so the first game frame does not open
		// the pause menu.
		menuPressed = false;
		backPressed = false;
	}

	/**
	 * Builds the lookup tables of the 77 bazooka directions.
	 */
	private void computeAngles() {
		aimCos = new float[77];
		aimSin = new float[77];
		for (int index = 0; index < 77; index++) {
			// Index 38 gives 90 degrees, cos 0 and sin 1, so the ball flies straight up at
			// currentSpeed. Index 2 gives 162 degrees, so cos is negative and the ball goes left.
			float angle = 90.0F - (index - 38) * aimStepDeg;
			aimCos[index] = (float) (Math.cos(Math.toRadians(angle)) * currentSpeed);
			aimSin[index] = (float) (Math.sin(Math.toRadians(angle)) * currentSpeed);
		}
	}

	private void quitGame() {
		recycleBitmaps();
		// Ends the whole process right after freeing the game bitmaps.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Scales a non-integral value to the screen width.
	 */
	private double scale(double value) {
		// Used for values kept as doubles, such as the ball speeds.
		return scaleFactor * value;
	}

	/**
	 * Returns null so callers clear a field and free its bitmap in one statement.
	 */
	private Bitmap recycle(Bitmap bitmap) {
		if (bitmap != null) {
			bitmap.recycle();
		}
		return null;
	}

	private void showCombo(int combo) {
		int slot;
		// First free particle slot.
		for (slot = 0; slot < maxParticles && particleType[slot] > 0; slot++) {
		}
		if (slot < maxParticles && particleType[slot] == 0) {
			// drawParticles shows the digit type - 299, one more than combo, which is the whole
			// multiplier of the points: a combo of 2 adds twice the base points to the base, so
			// the label shows 3.
			particleType[slot] = combo + 300;
			particleX[slot] = comboX;
			particleY[slot] = comboY;
			// The label starts slowly and falls faster as drawParticles adds one to its speed each
			// frame.
			particleVy[slot] = 1;
			particleCount++;
		}
	}

	private int playSound(int soundId, float volume, int loop) {
		// Returns the stream id, or 0 when sound is off or the pool did not play the sample.
		int stream = 0;
		if (soundEnabled) {
			// retry a few times while the pool has not played the sample
			for (int attempt = 0; attempt < 3 && (stream = soundPool.play(soundId, volume, volume, 0, loop, 1.0F)) == 0; attempt++) {
			}
		}
		return stream;
	}

	private void addExplosion(int x, int y) {
		int slot;
		for (slot = 0; slot < maxParticles && particleType[slot] > 0; slot++) {
		}
		if (slot < maxParticles && particleType[slot] == 0) {
			// drawParticles counts the type up from 100 to 114, showing each of the 5 explosion
			// frames for 3 frames.
			particleType[slot] = 100;
			particleX[slot] = x;
			particleY[slot] = y;
			particleCount++;
			// The explosion sound plays on the first frame while fewer than 4 explosions are
			// pending, so a big match does not stack dozens of sounds.
			explosionCount++;
		}
	}

	/**
	 * Removes the group of equal balls around the cell if it has more than
	 * two balls and drops the balls left hanging.
	 */
	private void resolveShot(int col, int row, byte color) {
		// Starts a new search: flags are cleared and countMatches marks the group of the hit ball.
		matchFound = false;
		for (int y = 0; y < 15; y++) {
			for (int x = 0; x < 11; x++) {
				clearFlag(x, y);
			}
		}
		this.matchColor = color;
		// Groups of 3 or more balls of the same value are removed.
		if (countMatches(col, row) > 2) {
			for (int y = 0; y < 15; y++) {
				for (int x = 0; x < 11; x++) {
					// getFlag reports 1 for the missing last cell of odd rows, so that cell is
					// also emptied here; the column test keeps it from getting an explosion.
					if (getFlag(x, y) != 0) {
						setCell(x, y, 0);
						if (x < 11 - (y & 1)) {
							addExplosion(cellX(x, y), cellY(x, y));
						}
					}
				}
			}
		}
		// Drops every ball the removal left without a path to the top row.
		resolveMatches();
		// The colour list only needs refreshing when the hit ball joined a group, which always
		// includes the cell just set.
		if (matchFound) {
			updateBlockedColors();
		}
		drawBoard();
	}

	private void addFallingBall(int col, int row, int value) {
		int slot;
		for (slot = 0; slot < maxParticles && particleType[slot] > 0; slot++) {
		}
		if (slot < maxParticles && particleType[slot] == 0) {
			// The particle keeps the grid value, and drawParticles draws it as type value - 1.
			particleType[slot] = value;
			particleX[slot] = cellX(col, row);
			particleY[slot] = cellY(col, row);
			particleVy[slot] = 0;
			// Falling balls move 2 scaled px per frame away from the centre line while gravity
			// pulls them down.
			if (cellX(col, row) > centerX) {
				particleVx[slot] = scaleInt(2);
			} else {
				particleVx[slot] = -scaleInt(2);
			}
			particleCount++;
		}
	}

	private void addDirtyRect(int left, int top, int right, int bottom) {
		// Clamped to the screen, since sprites and particles may hang over its edges.
		int clippedBottom = bottom > screenHeight ? screenHeight : bottom;
		int clippedRight = right > screenWidth ? screenWidth : right;
		int clippedLeft = left < 0 ? 0 : left;
		int clippedTop = top < 0 ? 0 : top;
		// dirtyCount is not checked: dirtyRects holds the most rects that a frame adds between
		// two flushes.
		dirtyRects[dirtyCount].set(clippedLeft, clippedTop, clippedRight, clippedBottom);
		dirtyCount++;
	}

	private void addSpecial(int value, int x, int y, int col, int row) {
		// Appends at specialCount; removeSpecial frees a slot by matching value and cell.
		specialValue[specialCount] = value;
		specialX[specialCount] = x;
		specialY[specialCount] = y;
		specialCol[specialCount] = col;
		specialRow[specialCount] = row;
		specialCount++;
	}

	private void setup(Context context) {
		this.context = context;
		// scaleFactor reduces to the screen width over 320, so a 480 px wide screen gets 1.5 and a
		// height of 720.
		float density = getContext().getResources().getDisplayMetrics().density;
		screenWidth = context.getResources().getDisplayMetrics().widthPixels;
		scaleFactor = density * (screenWidth / (320.0F * density));
		screenHeight = scaleInt(480);
		dragThreshold = (int) (2.0F * scaleFactor + 0.5F);
		System.out.println("SCREEN W H Dscale" + screenWidth + " " + screenHeight + " " + scaleFactor);
		// scaleLayout needs screenWidth and scaleFactor, and it must run once only, since it
		// multiplies the fields in place.
		scaleLayout();
		particleX = new int[maxParticles];
		particleY = new int[maxParticles];
		particleVx = new int[maxParticles];
		particleVy = new int[maxParticles];
		particleType = new int[maxParticles];
		screenState = 0;
		selectedButton = 199;
		ballFrames = new Bitmap[7];
		tearFrames = new Bitmap[2];
		espressioneFrames = new Bitmap[2];
		ballGlowFrames = new Bitmap[4];
		ballGreyFrames = new Bitmap[3];
		pongBallFrames = new Bitmap[4];
		ballMiaFrames = new Bitmap[6];
		shutterFrames = new Bitmap[4];
		timeBallFrames = new Bitmap[5];
		introFrames = new Bitmap[2];
		// Allocated with 11 columns for every row; odd rows leave column 10 unused.
		grid = new byte[11][15];
		gridFlags = new byte[11][15];
		cellRects = new Rect[11][15];
		for (int col = 0; col < 11; col++) {
			for (int row = 0; row < 15; row++) {
				cellRects[col][row] = new Rect();
			}
		}
		startLevelNo = 0;
		aimIndex = 38;
		lastAimIndex = 0;
		colorPresent = new boolean[16];
		spareFlag = false;
		leftPressed = false;
		rightPressed = false;
		firePressed = false;
		downPressed = false;
		upPressed = false;
		menuPressed = false;
		backPressed = false;
		clockActive = false;
		frameCount = 0;
		random = new Random();
		drawPaint = new Paint();
		introFrames[0] = loadBitmap(R.raw.palle_cornice);
		introFrames[1] = loadBitmap(R.raw.pupazzo);
		// The pool starts with the menu click and the launch sample; loadSounds adds the game
		// samples later.
		soundPool = new SoundPool(30, AudioManager.STREAM_MUSIC, 1);
		clickSound = soundPool.load(this.context, R.raw.click, 1);
		launchSound = soundPool.load(this.context, R.raw.bazzoka1, 1);
		backButtonRect = new Rect();
		buttonRects = new Rect[13];
		buttonRects[0] = new Rect(scaleInt(22), scaleInt(102), scaleInt(118), scaleInt(200));
		buttonRects[1] = new Rect(scaleInt(22), scaleInt(198), scaleInt(118), scaleInt(296));
		buttonRects[2] = new Rect(scaleInt(22), scaleInt(290), scaleInt(118), scaleInt(388));
		buttonRects[3] = new Rect(scaleInt(22), scaleInt(382), scaleInt(118), scaleInt(480));
		buttonRects[4] = new Rect(scaleInt(22), scaleInt(102), scaleInt(118), scaleInt(200));
		buttonRects[5] = new Rect(scaleInt(22), scaleInt(198), scaleInt(118), scaleInt(296));
		// Entry 6 stays an empty rect that no touch can hit, and entries 8 to 12 are filled in by
		// the screens that show those buttons.
		buttonRects[6] = new Rect();
		buttonRects[7] = new Rect(scaleInt(22), scaleInt(382), scaleInt(118), scaleInt(480));
		buttonRects[9] = null;
		buttonRects[8] = null;
		buttonRects[10] = null;
		buttonRects[11] = null;
		buttonRects[12] = null;
		pauseRect = new Rect();
		backButtonRect = new Rect(scaleInt(112), scaleInt(380), scaleInt(208), scaleInt(478));
		blockedRects = new ArrayList<>();
		specialValue = new int[maxSpecials];
		specialCol = new int[maxSpecials];
		specialRow = new int[maxSpecials];
		specialX = new int[maxSpecials];
		specialY = new int[maxSpecials];
		specialCount = 0;
		// One rect per particle, special marker, sprite slot and effect slot (10 of each), plus
		// the ball, rabbit, scroller, preview and the scratch entry of restoreRect.
		dirtyRects = new Rect[maxParticles + maxSpecials + 25];
		dirtyCount = 0;
		for (int index = 0; index < dirtyRects.length; index++) {
			dirtyRects[index] = new Rect();
		}
		timeLimit = 500;
		screenState = 0;
		menuSprites = new AnimatedSprite[10];
		createMenuSprites(menuSprites);
		// Created here but started only when the intro ends.
		menuPlayer = MediaPlayer.create(this.context, R.raw.menu);
		menuPlayer.setVolume(0.7F, 0.7F);
		// The Load button of the new game menu is enabled only when a save exists.
		if (fileExists("savedc")) {
			saveExists = true;
		} else {
			saveExists = false;
		}
		// The threshold is set three times here; the value that stays is rotationStepPx truncated
		// to whole pixels.
		dragThreshold = 2;
		// 77 is the number of aim steps across the board width.
		rotationStepPx = (screenWidth - boardLeft * 2) / 77;
		dragThreshold = (int) rotationStepPx;
		rabbitFrameDivisor = 7.0F;
		aimStepDeg = 2.0F;
	}

	/**
	 * Draws the special markers, combos, explosions, falling balls and cracks.
	 */
	private void drawParticles(Canvas canvas) {
		if (specialCount > 0 && !clockActive) {
			drawSpecials(canvas);
		}
		// Particles keep board coordinates without the drop offset, which is added when they are
		// drawn.
		int boardOffset = currentRow * rowStep;
		particlesMoving = false;
		if (particleCount != 0) {
			// Keeps particles inside the board frame.
			canvas.clipRect(boardLeft, boardTop, screenWidth - boardLeft, scaleInt(475), Region.Op.REPLACE);
			boolean cracked = false;
			int drawn = 0;
			int slot = 0;
			// Visits slots in a circle until particleCount live particles are handled; a particle
			// that ends during this pass is not counted, and the loop goes on to the next.
			while (drawn < particleCount) {
				while (particleType[slot] == 0) {
					slot++;
					if (slot == maxParticles) {
						slot = 0;
					}
				}
				if (particleType[slot] >= 300 && particleType[slot] < 340) {
					comboActive = true;
					// Label digit, capped at 9 below; the label stays at least 65 scaled px from
					// the top while it falls.
					int combo = particleType[slot] - 299;
					int y = particleY[slot];
					if (y < scaleInt(65)) {
						y = scaleInt(65);
					}
					if (combo > 9) {
						combo = 9;
					}
					int width = comboBitmap.getWidth() + digitFramesAlt[combo].getWidth();
					int height = comboBitmap.getHeight();
					int x = (screenWidth - width) / 2;
					addDirtyRect(x, y, width + x, height + y);
					canvas.drawBitmap(comboBitmap, x, y, null);
					canvas.drawBitmap(digitFramesAlt[combo], comboBitmap.getWidth() + x, y, null);
					particleY[slot] += particleVy[slot];
					particleVy[slot]++;
					if (particleY[slot] > screenHeight) {
						particleType[slot] = 0;
						particleCount--;
						comboActive = false;
					}
				} else if (particleType[slot] >= 100 && particleType[slot] < 200) {
					// Frame (type - 100) / 3 runs from 0 to 4 as the type counts up to 114.
					int frame = (particleType[slot] - 100) / 3;
					int x = particleX[slot];
					int y = particleY[slot] + boardOffset;
					addDirtyRect(x, y, explosionFrames[frame].getWidth() + x, explosionFrames[frame].getHeight() + y);
					canvas.drawBitmap(explosionFrames[frame], particleX[slot], particleY[slot] + boardOffset, null);
					// The sound plays once, on the first frame of the explosion.
					if (particleType[slot] == 100) {
						if (explosionCount < 4) {
							playSound(explosionSound, 0.7F, 0);
						}
						explosionCount--;
					}
					particlesMoving = true;
					if (++particleType[slot] == 115) {
						particleType[slot] = 0;
						particleCount--;
					}
				} else if (particleType[slot] > 0 && particleType[slot] < 100) {
					particlesMoving = true;
					addDirtyRect(particleX[slot], particleY[slot] + boardOffset, particleX[slot] + ballSize,
							particleY[slot] + boardOffset + ballSize);
					drawBall(canvas, particleX[slot], particleY[slot] + boardOffset, particleType[slot] - 1);
					particleX[slot] += particleVx[slot];
					particleY[slot] += particleVy[slot];
					// Gravity adds one scaled pixel per frame to the falling speed.
					particleVy[slot] += scaleInt(1);
					if (particleY[slot] + boardOffset > screenHeight) {
						particleType[slot] = 0;
						particleCount--;
					}
				} else if (particleType[slot] == 200) {
					int frame;
					// The crack image faces the way the crack moves.
					if (particleVx[slot] < 0) {
						frame = 0;
					} else {
						frame = 1;
					}
					int x = particleX[slot];
					int y = particleY[slot];
					addDirtyRect(x, y + boardOffset, crackFrames[frame].getWidth() + x, y + boardOffset + crackFrames[frame].getHeight());
					canvas.drawBitmap(crackFrames[frame], x, y + boardOffset, null);
					particlesMoving = true;
					particleX[slot] += particleVx[slot];
					// The crack empties the ball it passes over, using its position before this
					// frame's move, with an explosion and a fresh board buffer.
					int col = toColumn(x, y);
					int row = toRow(x, y);
					if (getCell(col, row) > 0) {
						addExplosion(cellX(col, row), cellY(col, row));
						setCell(col, row, 0);
						cracked = true;
						drawBoard();
					}
					// The crack lives until it leaves the screen on either side.
					if (x < -ballSize || x > screenWidth) {
						particleType[slot] = 0;
						particleCount--;
					}
				}
				if (particleType[slot] != 0) {
					drawn++;
				}
				slot++;
				if (slot == maxParticles) {
					slot = 0;
				}
			}
			// Balls left hanging after a crack fall once all particles have moved.
			if (cracked) {
				resolveMatches();
				drawBoard();
			}
		}
	}

	private void drawLoading(Canvas canvas, int percent) {
		if (loadingBitmap == null) {
			loadingBitmap = loadBitmap(R.raw.loading);
			loadingBackRect = loadBitmap(R.raw.backrect);
			loadingForeground = loadBitmap(R.raw.foreground);
		}
		// Progress in pixels with integer division first: at scale 1, 228 / 100 = 2, so 50 percent
		// gives 100 px. The foreground is drawn at progress - 274 scaled px, so it slides in from
		// the left as loading goes on.
		int progress = scaleInt(228) / 100 * percent;
		canvas.drawBitmap(loadingBackRect, 0.0F, scaleInt(212), null);
		canvas.drawBitmap(loadingForeground, progress + scaleInt(-274), scaleInt(212), null);
		canvas.drawBitmap(loadingBitmap, 0.0F, 0.0F, null);
		if (fasciaBitmap == null) {
			fasciaBitmap = loadBitmap(R.raw.fascia);
		}
		canvas.drawBitmap(fasciaBitmap, screenWidth - fasciaBitmap.getWidth(), 0.0F, null);
		// The save date is shown only when a saved game is being loaded.
		if (saveDate != null) {
			drawPaint.setColor(Color.BLACK);
			drawCenteredText(canvas, saveDate, drawPaint, scaleInt(295));
		}
	}

	/**
	 * Draws a number with the digit bitmaps, right aligned at x.
	 */
	private void drawNumber(Canvas canvas, int value, float x, float y) {
		// Draws digits from the last one leftwards, 9 scaled px apart: 120 puts 0 at x, 2 at x - 9
		// and 1 at x - 18.
		String sb = String.valueOf(value);
		for (int index = sb.length() - 1; index >= 0; index--) {
			canvas.drawBitmap(digitFrames[sb.getBytes()[index] - 48], x - (sb.length() - 1 - index) * scaleInt(9), y, null);
		}
	}

	/**
	 * Draws a ball of a certain type at a screen position.
	 *
	 * @param type 0-6 are regular balls, the others are special
	 */
	private void drawBall(Canvas canvas, int x, int y, int type) {
		// Types 9, 10 and 16 match no branch and draw nothing.
		if (type < 7) {
			if (ballFrames[type] != null) {
				canvas.drawBitmap(ballFrames[type], x, y, null);
			}
		} else if (type == 7) {
			// Each animation frame lasts 2 renders; the pong ball frames last 4.
			int frame = frameCount / 2 % 3;
			if (ballGreyFrames[frame] != null) {
				canvas.drawBitmap(ballGreyFrames[frame], x, y, null);
			}
		} else if (type == 8) {
			int frame = frameCount / 2 % 4;
			if (ballGlowFrames[frame] != null) {
				canvas.drawBitmap(ballGlowFrames[frame], x, y, null);
			}
		} else if (type == 11) {
			if (lostBallBitmap != null) {
				canvas.drawBitmap(lostBallBitmap, x, y, null);
			}
		} else if (type == 17) {
			if (lostBallBitmap != null) {
				canvas.drawBitmap(clockBallBitmap, x, y, null);
			}
		} else if (type == 12) {
			int frame = frameCount / 4 % 4;
			if (pongBallFrames[frame] != null) {
				canvas.drawBitmap(pongBallFrames[frame], x, y, null);
			}
		} else if (type == 13) {
			int frame = frameCount / 2 % 6;
			if (ballMiaFrames[frame] != null) {
				canvas.drawBitmap(ballMiaFrames[frame], x, y, null);
			}
		} else if (type == 14) {
			int frame = frameCount / 2 % 4;
			if (shutterFrames[frame] != null) {
				canvas.drawBitmap(shutterFrames[frame], x, y, null);
			}
		} else if (type == 15) {
			int frame = frameCount / 2 % 5;
			if (timeBallFrames[frame] != null) {
				canvas.drawBitmap(timeBallFrames[frame], x, y, null);
			}
		}
	}

	/**
	 * Copies a region of the board buffer onto the canvas.
	 */
	private void restoreRect(Canvas canvas, int left, int top, int right, int bottom) {
		// Uses the slot at dirtyCount as scratch without counting it, so flushDirty never copies
		// it again.
		dirtyRects[dirtyCount].set(left, top, right, bottom);
		canvas.drawBitmap(boardBitmap, dirtyRects[dirtyCount], dirtyRects[dirtyCount], null);
	}

	private void drawCenteredText(Canvas canvas, String text, Paint paint, int y) {
		Rect bounds = new Rect();
		// Centres on the canvas width from the measured text bounds.
		paint.getTextBounds(text, 0, text.length(), bounds);
		int width = bounds.width();
		canvas.drawText(text, (canvas.getWidth() - width) / 2, y, paint);
	}

	/**
	 * Draws the whole game screen: board, bazooka, rabbit, next ball, lives,
	 * score and level.
	 */
	private void drawGameBoard(Canvas canvas, boolean highlight) {
		// Full redraw of the game screen, done whenever redrawBoard is set.
		canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
		drawBackground(canvas);
		drawDropBars(canvas);
		// The board buffer is refreshed too, so later dirty rects restore the current board.
		drawBoard();
		// Before play starts, frameCount is held at 0 so the animated balls show their first
		// frame, and restored at the end.
		if (!playing) {
			savedFrameCount = frameCount;
			frameCount = 0;
			if (effectCount > 0) {
				drawEffectsStatic(canvas);
			}
		}
		drawGrid(canvas, highlight ? highlightType : -1);
		if (!playing) {
			if (showReady) {
				drawReady(canvas);
			}
			if (showGo) {
				drawGo(canvas);
			}
		}
		if (clockActive) {
			// Sets the last drawn aim one below the real aim, so drawGame redraws the bazooka area
			// on the next frame.
			lastAimIndex = aimIndex - 1;
			drawBall(canvas, ballX, ballY, highlightType);
		} else {
			drawBall(canvas, ballX, ballY, pendingBall);
		}
		// The bazooka is loaded the first time it is drawn and centred horizontally; the rabbit is
		// centred to its first frame at the same time.
		if (bazookaDrawable == null) {
			bazookaDrawable = loadDrawable(R.raw.bazooka);
			int bazookaWidth = scaleInt(bazookaDrawable.getIntrinsicWidth());
			int bazookaHeight = scaleInt(bazookaDrawable.getIntrinsicHeight());
			bazookaDrawable.setBounds((screenWidth - bazookaWidth) / 2, bazookaY, bazookaWidth + (screenWidth - bazookaWidth) / 2,
					bazookaHeight + bazookaY);
			rabbitX = (screenWidth - rabbitFrames[0].getWidth()) / 2;
		}
		canvas.save();
		// Turns the bazooka by 2 degrees per aim step around the pivot at the screen centre and
		// 365 design px down.
		canvas.rotate((aimIndex - 38) * aimStepDeg, centerX, scaleInt(365));
		bazookaDrawable.draw(canvas);
		canvas.restore();
		canvas.drawBitmap(rabbitFrames[(int) (aimIndex / rabbitFrameDivisor)], rabbitX, rabbitY, null);
		if (scrollerBitmap != null) {
			// The scroller slides with the aim: at scale 1, index 74 moves it 36 * 4 = 144 px
			// right of centre.
			int x = (screenWidth - scrollerBitmap.getWidth()) / 2 + (int) ((aimIndex - 38) * rotationStepPx);
			canvas.drawBitmap(scrollerBitmap, x, scrollY, null);
			scrollRect.set(x - scaleInt(20), scrollY - scaleInt(120), x + scrollerBitmap.getWidth() + scaleInt(20),
					scrollY + scrollerBitmap.getHeight());
		}
		drawBall(canvas, previewX, previewY, nextBall);
		drawLives(canvas);
		drawNumber(canvas, score, scoreX, scoreY);
		drawNumber(canvas, levelNumber + 1, levelX, levelY);
		if (!playing) {
			frameCount = savedFrameCount;
		}
		if (clockActive) {
			drawDim(canvas);
			drawClock(canvas);
		}
	}

	private void drawSprites(Canvas canvas, AnimatedSprite[] list, boolean markDirty, boolean removeFinished) {
		for (int index = 0; index < list.length; index++) {
			if (list[index] != null) {
				list[index].draw(canvas);
				int x = list[index].getX();
				int y = list[index].getY();
				// Negative positions are clamped so the dirty rect stays on screen.
				if (x < 0) {
					x = 0;
				}
				if (y < 0) {
					y = 0;
				}
				// The dirty rect of a ShootingStarSprite of variant 1 is pulled back inside the 320 scaled
				// px width.
				if (list[index] instanceof ShootingStarSprite && ((ShootingStarSprite) list[index]).variant == 1 && list[index].width + x > scaleInt(320)) {
					x = scaleInt(320) - list[index].width;
				}
				if (markDirty) {
					addDirtyRect(x, y, list[index].width + x, list[index].height + y);
				}
				// Each sprite advances one step after being drawn.
				list[index].update();
				// A finished sprite is removed when removeFinished is set, otherwise restarted, so
				// looping lists never shrink.
				if (!list[index].isPlaying()) {
					if (removeFinished) {
						list[index] = null;
						spriteCount--;
						spritesChanged = true;
					} else {
						list[index].reset();
					}
				}
			}
		}
	}

	private void addSprite(AnimatedSprite sprite) {
		// Puts the sprite in the first empty slot.
		for (int index = 0; index < sprites.length; index++) {
			if (sprites[index] == null) {
				sprites[index] = sprite;
				break;
			}
		}
		spriteCount++;
	}

	/**
	 * Fills the board from a saved board string.
	 */
	private void loadBoard(String data, int slot) {
		// The slot picks how many 'X' separators to skip: slot % 50 % 5, so slot 7 skips 2 and
		// reads the third board, while slot 0 starts at the first character.
		int index = slot % 50;
		// Clears the board through setCell, so the rects and markers of the old board go too.
		for (int row = 0; row < 15; row++) {
			for (int col = 0; col < 11; col++) {
				setCell(col, row, 0);
			}
		}
		int skip = index % 5;
		byte current;
		try {
			boolean found = skip == 0;
			int position = 0;
			while (!found) {
				current = (byte) data.charAt(position);
				if (current == 'X' && --skip == 0) {
					found = true;
				}
				position++;
			}
			current = (byte) data.charAt(position);
			int row = 0;
			int col = 0;
			// Each digit character minus '0' becomes a cell value; line breaks are skipped, and
			// the row advances after 11 cells on even rows and 10 on odd ones.
			while (current != -1 && current != 'X') {
				if (current != '\r' && current != '\n') {
					byte value = (byte) (current - 48);
					setCell(col, row, value);
					col++;
					if (row / 2 * 2 == row && col == 11) {
						row++;
						col = 0;
					} else if (row / 2 * 2 != row && col == 10) {
						row++;
						col = 0;
					}
				}
				position++;
				current = (byte) data.charAt(position);
			}
		} catch (Exception e) {
		}
	}

	private void createMenuSprites(AnimatedSprite[] list) {
		BallsAnimation top = new BallsAnimation(context, scaleInt(150), scaleInt(28), 7);
		BallAnimation bottom = new BallAnimation(context, scaleInt(106), scaleInt(280), 5);
		// Appends at menuCount, so callers must free and reset the list first.
		list[menuCount] = top;
		menuCount++;
		list[menuCount] = bottom;
		menuCount++;
	}

	private boolean handleTouch(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();
		long eventTime = event.getEventTime();
		// During play, a move within 150 ms of the touch going down starts a drag; deltaX is
		// zeroed so that first move does not turn the bazooka.
		if (event.getAction() == MotionEvent.ACTION_MOVE) {
			int deltaX = x - touchX;
			if (playing) {
				if (lastAction == MotionEvent.ACTION_DOWN && eventTime - touchDownTime < 150L) {
					dragging = true;
					deltaX = 0;
				}
				if (dragging) {
					if (deltaX < -dragThreshold || deltaX > dragThreshold) {
						// Aims where the finger is: x / rotationStepPx, so x = 160 with a step of
						// 4 gives index 40.
						aimIndex = (int) (x / rotationStepPx);
						touchX = x;
						touchY = y;
						tapped = false;
					}
					// Clamped to the range the aim tables and rabbit frames allow.
					if (aimIndex < 2) {
						aimIndex = 2;
					}
					if (aimIndex > 74) {
						aimIndex = 74;
					}
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchX = x;
			touchY = y;
			touchDownTime = eventTime;
			tapped = false;
			// During play, any touch counts as a button, so lifting the finger fires; a touch on
			// the scroller also starts a drag.
			if (screenState == 99 && playing) {
				if (scrollRect.contains(touchX, touchY)) {
					dragging = true;
				}
				buttonTouched = true;
			} else if (screenState == 6) {
				for (int button = 0; button <= 3; button++) {
					if (buttonRects[button] != null && buttonRects[button].contains(x, y)) {
						selectedButton = button;
						buttonTouched = true;
						break;
					}
				}
				if (buttonRects[12] != null && buttonRects[12].contains(x, y)) {
					selectedButton = 12;
					buttonTouched = true;
				}
			} else if (screenState == 14) {
				if (buttonRects[4] != null && buttonRects[4].contains(x, y)) {
					selectedButton = 4;
					buttonTouched = true;
				}
				if (buttonRects[5] != null && buttonRects[5].contains(x, y) && saveExists) {
					selectedButton = 5;
					buttonTouched = true;
				}
				if (buttonRects[7] != null && buttonRects[7].contains(x, y)) {
					selectedButton = 7;
					buttonTouched = true;
				}
				if (buttonRects[12] != null && buttonRects[12].contains(x, y)) {
					selectedButton = 12;
					buttonTouched = true;
				}
			} else if (screenState == 94) {
				if (buttonRects[12] != null && buttonRects[12].contains(x, y)) {
					selectedButton = 12;
					buttonTouched = true;
				}
				if (buttonRects[11] != null && buttonRects[11].contains(x, y)) {
					selectedButton = 11;
					buttonTouched = true;
				}
			} else if (screenState != 12 && screenState != 13) {
				if (screenState == 97) {
					for (int button = 8; button < 12; button++) {
						if (buttonRects[button] != null && buttonRects[button].contains(x, y)) {
							selectedButton = button;
							buttonTouched = true;
							break;
						}
					}
				} else if (screenState == 96) {
					if (pauseRect != null && pauseRect.contains(x, y)) {
						selectedButton = 13;
						buttonTouched = true;
					}
				} else if (screenState == 10 || screenState == 11 || screenState == 3 || screenState == 8 || screenState == 4
						|| screenState == 2) {
					buttonTouched = true;
				}
			} else if (backButtonRect != null && backButtonRect.contains(x, y)) {
				selectedButton = 7;
				buttonTouched = true;
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			if (dragging) {
				dragging = false;
			}
			// A press started on a button fires on release.
			if (buttonTouched) {
				buttonTouched = false;
				firePressed = true;
			}
			touchX = 0;
			touchY = 0;
			// A touch shorter than 150 ms is a tap, which also fires and lets the end screens move
			// on.
			if (eventTime - touchDownTime < 150L) {
				tapped = true;
				firePressed = true;
			} else {
				tapped = false;
			}
		}
		if (lastAction != event.getAction()) {
			lastAction = event.getAction();
		}
		return true;
	}

	private boolean fileExists(String filename) {
		boolean fileexist;
		try {
			// Opening and closing the private file is the existence test.
			context.openFileInput(filename).close();
			fileexist = true;
		} catch (Exception e) {
			e.printStackTrace();
			fileexist = false;
		}
		return fileexist;
	}

	/**
	 * Scales a pixel value to the screen width.
	 */
	private int scaleInt(int value) {
		// Rounds to the nearest pixel: 29 at scale 1.5 is 43.5, which becomes 44.
		return Math.round(value * scaleFactor);
	}

	/**
	 * Checks whether the flying ball hits the top or a ball of the board and
	 * handles the hit.
	 *
	 * @param px x pixel of the ball centre
	 * @param py y pixel of the ball centre
	 */
	private void checkHit(int px, int py) {
		// Removes the drop offset, so grid row and column come from the board's own coordinates.
		int localY = py - currentRow * rowStep;
		int row = toRow(px, localY);
		int col = toColumn(px, localY);
		// Reaching the top: the ball sticks in row 0, or, for special bazooka balls, grey (7)
		// removes the colour of the cell under it and glow (8) sends cracks along row 0.
		if (localY < boardTop + ballRadius) {
			if (pendingBall >= 7 && pendingBall != 13) {
				if (pendingBall == 7) {
					removeColor(col, row);
				}
				if (pendingBall == 8) {
					launchCracks(col, -1);
				}
			} else {
				// Type 13 turns into a random plain type from 1 to 5 before it sticks.
				if (pendingBall == 13) {
					pendingBall = random.nextInt(5) + 1;
					playSound(triangleSound, 0.7F, 0);
				}
				// y = 0 maps to row 0 because the division in toRow truncates toward zero, for
				// example (0 - 19) / 24 = 0.
				setCell(toColumn(px, 0), toRow(px, 0), pendingBall + 1);
				resolveShot(toColumn(px, localY), toRow(px, localY), (byte) (pendingBall + 1));
			}
			// After this ball is placed, the next one loads.
			pickNextBall();
		} else if (!hitCell(col - 1, row - 1, px, localY) && !hitCell(col, row - 1, px, localY) && !hitCell(col + 1, row - 1, px, localY)
				&& !hitCell(col - 1, row, px, localY) && !hitCell(col + 1, row, px, localY) && !hitCell(col - 1, row + 1, px, localY)
				&& !hitCell(col, row + 1, px, localY) && !hitCell(col + 1, row + 1, px, localY)) {
			return;
		}
		// Diagonal neighbours sit one column right on odd rows and one column left on even rows,
		// the same neighbours that countMatches uses.
		int jiggle = (row & 1) * 2 - 1;
		// Sets off any special ball next to the cell where the shot landed.
		triggerSpecial(col + 1, row, col, row);
		triggerSpecial(col - 1, row, col, row);
		triggerSpecial(col, row + 1, col, row);
		triggerSpecial(col, row - 1, col, row);
		triggerSpecial(col + jiggle, row - 1, col, row);
		triggerSpecial(jiggle + col, row + 1, col, row);
	}

	private void addCrack(int col, int row, int direction) {
		int slot;
		// Searches from the highest slot down for a free one.
		for (slot = maxParticles - 1; slot > 0 && particleType[slot] > 0; slot--) {
		}
		if (slot < maxParticles && particleType[slot] == 0) {
			particleType[slot] = 200;
			particleX[slot] = cellX(col, row);
			// The crack runs one row below the given row, so callers pass row - 1 to sweep the row
			// of the special itself.
			particleY[slot] = cellY(col, row) + rowHeight;
			particleVx[slot] = scaleInt(10) * direction;
			particleCount++;
		}
	}

	private void drawSpecials(Canvas canvas) {
		boolean done = false;
		int boardOffset = currentRow * rowStep;
		int index = 0;
		int found = 0;
		// Scans marker slots until specialCount live ones are drawn, skipping freed slots.
		while (!done) {
			if (specialValue[index] > 0) {
				int x = specialX[index];
				int y = specialY[index];
				addDirtyRect(x, y + boardOffset, ballSize + x, y + boardOffset + ballSize);
				drawBall(canvas, x, y + boardOffset, specialValue[index] - 1);
				found++;
				if (found >= specialCount) {
					done = true;
				}
			}
			index++;
		}
	}

	/**
	 * Draws the balls of the board and turns hazard cells into sprites.
	 *
	 * @param highlight ball type to draw every ball with, -1 for the real ones
	 */
	private void drawGrid(Canvas canvas, int highlight) {
		// Board top plus the drop offset; columns are centred on the screen, which at 320 px gives
		// (320 - 308) / 2 = 6, the same as boardLeft.
		int top = boardTop + currentRow * rowStep;
		int left = (screenWidth - colWidth * 11) / 2;
		canvas.clipRect(boardLeft, 0.0F, screenWidth - boardLeft, screenHeight, Region.Op.REPLACE);
		int shift = 0;
		for (int row = 0; row < 15; row++) {
			for (int col = 0; col < 11; col++) {
				int value = getCell(col, row);
				if (value > 0) {
					// Cell value 17 (type 16) is not drawn as a ball. The cell is emptied and a
					// BallAvoidSprite takes its place.
					if (value - 1 == 16) {
						setCell(col, row, 0);
						addSprite(new BallAvoidSprite(context, cellX(col, row), cellY(col, row), 9));
						if (!spritesActive) {
							spritesActive = true;
							clearEffects();
						}
					}
					if (highlight == -1) {
						int x = shift + left + colWidth * col;
						int y = rowHeight * row + top;
						value--;
						drawBall(canvas, x, y, value);
					} else {
						drawBall(canvas, shift + left + colWidth * col, rowHeight * row + top, highlight);
					}
					// Refreshes the shared rect, so blockedRects follows the ball to its drawn
					// position.
					Rect rect = cellRects[col][row];
					if (rect != null) {
						rect.set(shift + left + colWidth * col, rowHeight * row + top, shift + left + colWidth * col + ballSize,
								rowHeight * row + top + ballSize);
					}
				}
			}
			// Alternates the row shift between 0 and rowOffset.
			shift = rowOffset - shift;
		}
		// In highlight mode the hazard sprites are covered by the highlight ball too.
		if (highlight != -1 && spriteCount > 0) {
			for (int index = 0; index < sprites.length; index++) {
				if (sprites[index] != null && sprites[index] instanceof BallAvoidSprite) {
					drawBall(canvas, sprites[index].getX(), sprites[index].getY(), highlight);
				}
			}
		}
	}

	private void drawEffects(Canvas canvas, AnimatedSprite[] list, boolean markDirty, boolean removeFinished) {
		// Same as drawSprites, but counts the effect list and its effectCount.
		for (int index = 0; index < list.length; index++) {
			if (list[index] != null) {
				list[index].draw(canvas);
				int x = list[index].getX();
				int y = list[index].getY();
				if (x < 0) {
					x = 0;
				}
				if (y < 0) {
					y = 0;
				}
				if (list[index] instanceof ShootingStarSprite && ((ShootingStarSprite) list[index]).variant == 1 && list[index].width + x > screenWidth) {
					x = scaleInt(320) - list[index].width;
				}
				if (markDirty) {
					addDirtyRect(x, y, list[index].width + x, list[index].height + y);
				}
				list[index].update();
				if (!list[index].isPlaying()) {
					if (removeFinished) {
						list[index] = null;
						effectCount--;
						spritesChanged = true;
					} else {
						list[index].reset();
					}
				}
			}
		}
	}

	private void addEffect(AnimatedSprite sprite) {
		// Puts the effect in the first empty slot.
		for (int index = 0; index < effects.length; index++) {
			if (effects[index] == null) {
				effects[index] = sprite;
				break;
			}
		}
		effectCount++;
	}

	/**
	 * Handles the flying ball touching the ball at (col, row).
	 *
	 * @return true if the ball was stopped there
	 */
	private boolean hitCell(int col, int row, int bx, int by) {
		boolean hit = false;
		// bx and by are the ball centre in board coordinates; the cell touches when the two
		// centres are closer than one ball size.
		if (getCell(col, row) > 0 && ballsTouch(cellX(col, row) + ballRadius, cellY(col, row) + ballRadius, bx, by)) {
			if (pendingBall >= 7 && pendingBall != 13) {
				if (pendingBall == 7) {
					removeColor(col, row);
				}
				if (pendingBall == 8) {
					launchCracks(col, row);
				}
			} else {
				if (pendingBall == 13) {
					pendingBall = random.nextInt(5) + 1;
					playSound(triangleSound, 0.7F, 0);
				}
				// A landing cell holding value 14 is refilled with a random plain colour and the
				// triangle sound plays.
				if (getCell(toColumn(bx, by), toRow(bx, by)) == 14) {
					setCell(toColumn(bx, by), toRow(bx, by), 0);
					setCell(toColumn(bx, by), toRow(bx, by), random.nextInt(5) + 1);
					playSound(triangleSound, 0.7F, 0);
				}
				// The ball sticks in the cell under its own centre, not in the cell it touched.
				setCell(toColumn(bx, by), toRow(bx, by), pendingBall + 1);
				resolveShot(toColumn(bx, by), toRow(bx, by), (byte) (pendingBall + 1));
			}
			pickNextBall();
			hit = true;
		}
		return hit;
	}

	/**
	 * Counts and marks the balls of the match colour connected to the cell.
	 *
	 * @param col grid column
	 * @param row grid row
	 * @return number of connected balls
	 */
	private int countMatches(int col, int row) {
		int count = 0;
		byte flag = getFlag(col, row);
		// Counts a cell only if it holds the match value and is not yet marked; getFlag returns 1
		// outside the board, so the fill stops at the edges.
		if (getCell(col, row) == matchColor && flag == 0) {
			setFlag(col, row);
			matchFound = true;
			count += countMatches(col - 1, row);
			count++;
			count += countMatches(col + 1, row);
			count += countMatches(col, row - 1);
			count += countMatches(col, row + 1);
			// Six neighbours: left, right, up and down plus two diagonals on the side the row is
			// shifted to.
			if ((row & 1) == 1) {
				count += countMatches(col + 1, row - 1);
				count += countMatches(col + 1, row + 1);
			} else {
				count += countMatches(col - 1, row - 1);
				count += countMatches(col - 1, row + 1);
			}
		}
		return count;
	}

	private void resolveMatches() {
		// unmark all cells
		for (int y = 0; y < 15; y++) {
			for (int x = 0; x < 11; x++) {
				clearFlag(x, y);
			}
		}
		// mark every ball hanging from the top row
		for (int col = 0; col < 11; col++) {
			if (getCell(col, 0) > 0) {
				markAnchored(col, 0);
			}
		}
		// drop all the balls that are not marked
		for (int y = 0; y < 15; y++) {
			for (int x = 0; x < 11; x++) {
				if (getFlag(x, y) == 0 && getCell(x, y) > 0) {
					// Each loose ball becomes a falling particle, and emptying its cell adds to
					// pendingPoints, so dropped balls score as well.
					addFallingBall(x, y, getCell(x, y));
					setCell(x, y, 0);
				}
			}
		}
	}

	private void loseLife(int reason) {
		// Moves to the lost board screen, which later goes to try again or game over from
		// livesLeft.
		livesLeft--;
		frameCount = 0;
		firePressed = false;
		this.loseReason = reason;
		playing = false;
		readyStartTime = 0L;
		screenState = 3;
		stopSounds();
	}

	/**
	 * Removes the marker of a special ball at the given cell.
	 */
	private void removeSpecial(int col, int row, int value) {
		for (int index = 0; index < specialValue.length; index++) {
			// Frees the first slot with the same value and cell.
			if (specialValue[index] == value && specialCol[index] == col && specialRow[index] == row) {
				specialValue[index] = 0;
				specialCol[index] = 0;
				specialRow[index] = 0;
				specialX[index] = 0;
				specialY[index] = 0;
				specialCount--;
				break;
			}
		}
	}

	/**
	 * Draws the current screen into the screen buffer and shows it.
	 */
	private void render(Canvas canvas) {
		// The frame counter advances before any screen draws.
		frameCount++;
		if (screenBitmap == null) {
			screenBitmap = Bitmap.createBitmap(screenWidth, screenHeight, Bitmap.Config.RGB_565);
			screenCanvas = new Canvas(screenBitmap);
		}
		// Exactly one screen draws into the screen buffer per frame; states with no draw method
		// keep the last image.
		if (screenState == 99) {
			drawGame(screenCanvas);
		} else if (screenState == 95) {
			drawLoading(screenCanvas, getLoadPercent());
		} else if (screenState == 97) {
			drawPauseMenu(screenCanvas);
		} else if (screenState == 96) {
			drawPaused(screenCanvas);
		} else if (screenState == 13) {
			drawCredits(screenCanvas);
		} else if (screenState == 0) {
			drawIntro(screenCanvas);
		} else if (screenState == 10) {
			drawNextLevel(screenCanvas);
		} else if (screenState == 8) {
			drawWinScreen(screenCanvas);
		} else if (screenState == 3) {
			drawLoseBoard(screenCanvas);
		} else if (screenState == 4) {
			drawTryAgain(screenCanvas);
		} else if (screenState == 2) {
			drawGameOver(screenCanvas);
		} else if (screenState == 14) {
			drawNewGameMenu(screenCanvas);
		} else if (screenState == 6) {
			drawMainMenu(screenCanvas);
		} else if (screenState == 94) {
			drawBuyScreen(screenCanvas);
		}
		// The finished buffer is copied to the view canvas in one step.
		if (showBoardBitmap) {
			canvas.drawBitmap(boardBitmap, 0.0F, 0.0F, null);
		} else {
			canvas.drawBitmap(screenBitmap, 0.0F, 0.0F, null);
		}
	}

	private void drawMenuSprites(Canvas canvas, AnimatedSprite[] list, boolean markDirty, boolean removeFinished) {
		// Same as drawSprites but with no count, since menuCount is kept by createMenuSprites.
		for (int index = 0; index < list.length; index++) {
			if (list[index] != null) {
				list[index].draw(canvas);
				int x = list[index].getX();
				int y = list[index].getY();
				if (x < 0) {
					x = 0;
				}
				if (y < 0) {
					y = 0;
				}
				if (list[index] instanceof ShootingStarSprite && ((ShootingStarSprite) list[index]).variant == 1 && list[index].width + x > scaleInt(320)) {
					x = scaleInt(320) - list[index].width;
				}
				if (markDirty) {
					addDirtyRect(x, y, list[index].width + x, list[index].height + y);
				}
				list[index].update();
				if (!list[index].isPlaying()) {
					if (removeFinished) {
						list[index] = null;
						spritesChanged = true;
					} else {
						list[index].reset();
					}
				}
			}
		}
	}

	private boolean ballsTouch(int x1, int y1, int x2, int y2) {
		// Compares squared distances to skip the square root: at size 29, centres less than 29 px
		// apart touch, a squared distance below 841.
		return (x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2) < ballSize * ballSize;
	}

	private void clearDirty() {
		dirtyCount = 0;
	}

	private void dropRows(int rows) {
		// Each dropped row plays the shutter sound and the board is drawn again with the new
		// offset.
		currentRow += rows;
		for (int index = 0; index < rows; index++) {
			playSound(shutterSound, 0.7F, 0);
		}
		redrawBoard = true;
	}

	/**
	 * Removes every ball with the colour of the ball at (col, row).
	 */
	private void removeColor(int col, int row) {
		byte cell = getCell(col, row);
		// The cell where the special landed always gets an explosion.
		addExplosion(cellX(col, row), cellY(col, row));
		// Empty cells and values 7 and 14 do not start a colour wipe.
		if (cell == 7 || cell == 14 || cell == 0) {
			return;
		}
		int count = 0;
		for (int gridY = 0; gridY < 15; gridY++) {
			for (int gridX = 0; gridX < 11; gridX++) {
				// Empties every ball with the same value anywhere on the board.
				if (getCell(gridX, gridY) == cell) {
					setCell(gridX, gridY, 0);
					addExplosion(cellX(gridX, gridY), cellY(gridX, gridY));
					count++;
				}
			}
		}
		if (count > 0) {
			drawBoard();
		}
		// Then drops the balls the wipe left hanging.
		resolveMatches();
	}

	/**
	 * Writes a cell of the board and keeps its collision rect, its special
	 * marker and the pending points up to date.
	 *
	 * @param value ball value, 0 is empty
	 */
	private void setCell(int col, int row, int value) {
		// Emptying a cell takes its rect out of the collision list.
		if (value == 0) {
			if (!cellRects[col][row].isEmpty()) {
				blockedRects.remove(cellRects[col][row]);
			}
			cellRects[col][row].setEmpty();
		} else {
			int x = cellX(col, row);
			int y = cellY(col, row);
			// A filled cell gets its screen rect, with the drop offset, and joins the collision
			// list; special types also get a marker.
			cellRects[col][row].set(x, currentRow * rowStep + y, ballSize + x, ballSize + y + currentRow * rowStep);
			blockedRects.add(cellRects[col][row]);
			if (isSpecial(value - 1)) {
				addSpecial(value, x, y, col, row);
			}
		}
		int odd = row & 1;
		// A ball placed past the end of an odd row is stored in that row's last cell, column 9,
		// since toColumn can return 10 there.
		if (odd > 0 && col == 10 && value != 0) {
			col--;
		}
		// Only emptying a filled cell on the board counts a point; a special being emptied also
		// loses its marker.
		if (col >= 0 && col < 11 - odd && row < 15 && row >= 0 && value == 0 && grid[col][row] > 0) {
			pendingPoints++;
			if (isSpecial(grid[col][row] - 1)) {
				removeSpecial(col, row, grid[col][row]);
			}
		}
		grid[col][row] = (byte) value;
	}

	/**
	 * Triggers the effect of a special ball next to the cell that was hit.
	 *
	 * @param col grid column of the special ball
	 * @param row grid row of the special ball
	 * @param hitCol grid column of the hit cell
	 * @param hitRow grid row of the hit cell
	 */
	private void triggerSpecial(int col, int row, int hitCol, int hitRow) {
		int type = getCell(col, row) - 1;
		// Only special types act; plain balls next to the hit are left alone.
		if (type >= 7) {
			// Grey (7) wipes the colour of the ball just placed and then goes off itself.
			if (type == 7) {
				removeColor(hitCol, hitRow);
				setCell(col, row, 0);
				addExplosion(cellX(col, row), cellY(col, row));
			}
			if (type == 8) {
				// Glow (8) sends cracks along its own row, since addCrack adds a row.
				launchCracks(col, row - 1);
			}
			// Type 13 turns into a random colour, type 14 drops the board one row, and type 15
			// starts the clock.
			if (type == 13) {
				randomizeCell(col, row);
			}
			if (type == 14) {
				shutterCell(col, row);
			}
			if (type == 15) {
				startClock(col, row);
			}
		}
	}

	private void drawBackground(Canvas canvas) {
		if (background == null) {
			background = loadBitmap(R.raw.sfondo01);
		}
		// Drawn one scaled pixel left of the board edge; the frame bitmap goes on top of it.
		canvas.drawBitmap(background, boardLeft - scaleInt(1), boardTop, null);
		if (backgroundFrame == null) {
			backgroundFrame = loadBitmap(R.raw.background_frame);
		}
		canvas.drawBitmap(backgroundFrame, 0.0F, 0.0F, null);
	}

	/**
	 * Finds the ball colours still on the board and whether it is empty.
	 */
	private void updateBlockedColors() {
		// Called every fourth tick and after each match.
		for (int index = 0; index < colorPresent.length; index++) {
			colorPresent[index] = false;
		}
		for (int gy = 0; gy < 15; gy++) {
			for (int gx = 0; gx < 11; gx++) {
				int cell = getCell(gx, gy);
				// Marks every type from 0 to 15 found on the board.
				if (cell > 0 && cell <= 15) {
					colorPresent[cell - 1] = true;
				}
			}
		}
		// Worked out before the types below are cleared, so balls of those types still keep the
		// level going.
		boardClear = true;
		for (int index = 0; index < colorPresent.length; index++) {
			if (colorPresent[index]) {
				boardClear = false;
			}
		}
		// these types are never picked as next ball
		colorPresent[6] = false;
		colorPresent[14] = false;
		colorPresent[15] = false;
	}

	/**
	 * Sends a crack to the left and one to the right of the cell.
	 */
	private void launchCracks(int col, int row) {
		// One crack goes left and one right from the same cell.
		addCrack(col, row, -1);
		addCrack(col, row, 1);
	}

	private void drawDim(Canvas canvas) {
		drawPaint.setColor(Color.BLACK);
		// Alpha 200 of 255 darkens the board while the clock runs.
		drawPaint.setAlpha(200);
		if (dimBitmap == null) {
			dimBitmap = loadBitmap(R.raw.nero_schermo);
		}
		canvas.drawBitmap(dimBitmap, boardLeft - scaleInt(2), boardTop - scaleInt(2), drawPaint);
	}

	private boolean isSpecial(int value) {
		// Types with an effect when hit or shot, and those that drawSpecials redraws every frame.
		return value == 7 || value == 8 || value == 12 || value == 13 || value == 14 || value == 15;
	}

	/**
	 * Scales the layout constants to the screen.
	 */
	private void scaleLayout() {
		// Each layout value is multiplied in place: at scale 1.5, ballSize 29 becomes 44 and
		// ballRadius 22.
		centerX = screenWidth / 2;
		centerY = screenHeight / 2;
		ballSize = scaleInt(ballSize);
		ballRadius = ballSize / 2;
		rowHeight = scaleInt(rowHeight);
		colWidth = scaleInt(colWidth);
		rowOffset = scaleInt(rowOffset);
		boardLeft = scaleInt(boardLeft);
		boardTop = scaleInt(boardTop);
		rowStep = scaleInt(rowStep);
		bazookaY = scaleInt(bazookaY);
		rabbitY = scaleInt(rabbitY);
		speedSoundOn = scale(speedSoundOn);
		speedSoundOff = scale(speedSoundOff);
		previewY = scaleInt(previewY);
		previewX = scaleInt(previewX);
		livesX = scaleInt(livesX);
		livesSpacing = scaleInt(livesSpacing);
		livesY = scaleInt(livesY);
		scrollY = scaleInt(scrollY);
		scoreX = scaleInt(scoreX);
		levelY = scaleInt(levelY);
		levelX = scaleInt(levelX);
		scoreY = scaleInt(scoreY);
		comboX = scaleInt(comboX);
		comboY = scaleInt(comboY);
		clockY = scaleInt(clockY);
		handY = scaleInt(handY);
		readyY = scaleInt(readyY);
		for (int point = 0; point < leftSpawnPoints.length; point++) {
			for (int axis = 0; axis < leftSpawnPoints[0].length; axis++) {
				leftSpawnPoints[point][axis] = scaleInt(leftSpawnPoints[point][axis]);
				rightSpawnPoints[point][axis] = scaleInt(rightSpawnPoints[point][axis]);
			}
		}
		zoom = 0.5;
	}

	/**
	 * Loads the board of a level from the level file.
	 */
	private void loadLevel(int level) {
		// Only five boards exist in the file: level % 60 % 5 separators are skipped, so level 7
		// skips 2 and loads the third board.
		int index = level % 60;
		for (int row = 0; row < 15; row++) {
			for (int col = 0; col < 11; col++) {
				// Emptying the old board raises pendingPoints through setCell; loadNextLevel resets
				// it after loading.
				setCell(col, row, 0);
				this.cellRects[col][row].setEmpty();
			}
		}
		for (int color = 0; color < colorPresent.length; color++) {
			colorPresent[color] = false;
		}
		int skip = index % 5;
		byte[] current = new byte[1];
		// The level file is read through AesStreams.decrypt one byte at a time.
		InputStream input = AesStreams.decrypt(context.getResources().openRawResource(R.raw.leveldemo));
		try {
			boolean found = skip == 0;
			while (!found) {
				input.read(current);
				if (current[0] == 'X' && --skip == 0) {
					found = true;
				}
			}
			input.read(current);
			int row = 0;
			int col = 0;
			// Same cell format as loadBoard: digits minus '0', line breaks skipped, 11 cells on
			// even rows and 10 on odd ones.
			while (current[0] != -1 && current[0] != 'X') {
				if (current[0] != '\r' && current[0] != '\n') {
					setCell(col, row, (byte) (current[0] - 48));
					col++;
					if (row / 2 * 2 == row && col == 11) {
						row++;
						col = 0;
					} else if (row / 2 * 2 != row && col == 10) {
						row++;
						col = 0;
					}
				}
				input.read(current);
			}
			input.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		boardClear = false;
		// A fresh board starts with no drops and a full drop timer.
		currentRow = 0;
		ticks = 0;
		// Finds which colours the new board holds before pickNextBall runs.
		updateBlockedColors();
	}

	private void randomizeCell(int col, int row) {
		// Replaces the ball with a random colour from 1 to 5 and resolves it as if it had just
		// been shot.
		int color = random.nextInt(5) + 1;
		setCell(col, row, 0);
		setCell(col, row, color);
		resolveShot(col, row, (byte) color);
		playSound(triangleSound, 0.7F, 0);
		resolveMatches();
	}

	/**
	 * Draws the screen offering the full game with its buy and main menu
	 * buttons.
	 */
	private void drawBuyScreen(Canvas canvas) {
		// The overlay is drawn only the first time, since the screen buffer keeps it; the button
		// rects are refreshed on every frame.
		canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
		if (overlayPaint == null) {
			overlayPaint = new Paint();
			overlayPaint.setAlpha(240);
		}
		if (overlayBitmap == null) {
			overlayBitmap = loadBitmap(R.raw.sfondo_alpha);
			canvas.drawBitmap(overlayBitmap, 0.0F, 0.0F, overlayPaint);
		}
		if (buyButtons[0] == null) {
			buyButtons[0] = loadBitmap(R.raw.buy_off);
			buyButtons[1] = loadBitmap(R.raw.buy_on);
			buttonRects[12] = new Rect();
		}
		buttonRects[12].set(scaleInt(130), scaleInt(224), scaleInt(130) + buyButtons[0].getWidth(), scaleInt(224) + buyButtons[0].getHeight());
		if (mainMenuButtons[0] == null) {
			mainMenuButtons[0] = loadBitmap(R.raw.mainmenu_off);
			mainMenuButtons[1] = loadBitmap(R.raw.mainmenu_on);
			buttonRects[11] = new Rect();
		}
		buttonRects[11].set(scaleInt(130), scaleInt(334), scaleInt(130) + mainMenuButtons[0].getWidth(),
				scaleInt(334) + mainMenuButtons[0].getHeight());
		if (testoBitmap == null) {
			testoBitmap = loadBitmap(R.raw.testo);
		}
		int textLeft = (screenWidth - testoBitmap.getWidth()) / 2;
		canvas.drawBitmap(testoBitmap, textLeft, scaleInt(88), null);
		canvas.drawBitmap(buyButtons[0], buttonRects[12].left, buttonRects[12].top, null);
		canvas.drawBitmap(mainMenuButtons[0], buttonRects[11].left, buttonRects[11].top, null);
		// A cleared selection allows the next pressed button to be highlighted.
		if (selectedButton == 199) {
			selectionDrawn = false;
		}
		// The pressed button is drawn with its index 1 image once.
		if (selectedButton != 199 && !selectionDrawn) {
			selectionDrawn = true;
			int selected = selectedButton == 12 ? 1 : 0;
			if (selected == 1) {
				canvas.drawBitmap(buyButtons[selected], buttonRects[12].left, buttonRects[12].top, null);
			}
			selected = selectedButton == 11 ? 1 : 0;
			if (selected == 1) {
				canvas.drawBitmap(mainMenuButtons[selected], buttonRects[11].left, buttonRects[11].top, null);
			}
		}
	}

	private Drawable loadDrawable(int resourceId) {
		Drawable drawable = null;
		try {
			InputStream in = context.getResources().openRawResource(resourceId);
			HeaderPrependingInputStream stream;
			// Uses the same list as loadBitmap, so a resource opens the same way through either
			// loader.
			if (resourceId != R.raw.sfondo01 && resourceId != R.raw.sfondo02 && resourceId != R.raw.sfondo03 && resourceId != R.raw.sfondo04
					&& resourceId != R.raw.sfondo05 && resourceId != R.raw.sfondo06 && resourceId != R.raw.sfondo07
					&& resourceId != R.raw.sfondo08 && resourceId != R.raw.sfondo09 && resourceId != R.raw.sfondo10
					&& resourceId != R.raw.sfondo11 && resourceId != R.raw.sfondo12 && resourceId != R.raw.sfondo_sole
					&& resourceId != R.raw.bg_game_over && resourceId != R.raw.credits && resourceId != R.raw.inizio
					&& resourceId != R.raw.menu2 && resourceId != R.raw.backrect && resourceId != R.raw.foreground) {
				stream = new HeaderPrependingInputStream(in, 0);
			} else {
				stream = new HeaderPrependingInputStream(in, 1);
			}
			drawable = Drawable.createFromStream(stream, null);
			stream.close();
			if (drawable == null) {
				System.out.println("Drawable loading error " + resourceId);
			}
			// Keeps the drawable's origin and scales its size by scaleFactor.
			Rect bounds = drawable.getBounds();
			drawable.setBounds(bounds.left, bounds.top, bounds.left + scaleInt(drawable.getIntrinsicWidth()),
					bounds.top + scaleInt(drawable.getIntrinsicHeight()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return drawable;
	}

	/**
	 * Runs the update step of the current screen.
	 */
	private void updateState() {
		// The game, pause and loading screens update here; the other screens in the second chain,
		// so a state set by the first chain is updated again in the same frame: when updateGame
		// ends a level with state 10, updateNextLevel runs at once.
		if (screenState == 99) {
			updateGame();
		} else if (screenState == 97) {
			updatePauseMenu();
		} else if (screenState == 95) {
			updateLoading();
		} else if (screenState == 96) {
			updatePaused();
		}
		if (screenState == 0) {
			updateIntro();
		} else if (screenState == 14) {
			updateNewGameMenu();
		} else if (screenState == 6) {
			updateMainMenu();
		} else if (screenState == 4 || screenState == 3) {
			updateTryAgain();
		} else if (screenState == 2) {
			updateGameOver();
		} else if (screenState == 12 || screenState == 13) {
			updateCredits();
		} else if (screenState == 10 || screenState == 11) {
			updateNextLevel();
		} else if (screenState == 94) {
			updateBuyScreen();
		} else if (screenState == 8) {
			updateWinScreen();
		} else if (screenState == 98) {
			// State 98 starts the level, then moves to 99.
			beginLevel();
		}
	}

	private void shutterCell(int col, int row) {
		// The shutter ball drops the board one row and takes itself off.
		dropRows(1);
		setCell(col, row, 0);
		addExplosion(cellX(col, row), cellY(col, row));
		resolveMatches();
	}

	private void drawCredits(Canvas canvas) {
		canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
		if (creditsBg == null) {
			creditsBg = loadBitmap(R.raw.credits);
		}
		if (backButtons[0] == null) {
			backButtons[0] = loadBitmap(R.raw.back_off);
			backButtons[1] = loadBitmap(R.raw.back_on);
		}
		canvas.drawBitmap(creditsBg, 0.0F, 0.0F, null);
		// The back button shows its index 1 image while pressed.
		int selected = selectedButton == 7 ? 1 : 0;
		if (fasciaBitmap == null) {
			fasciaBitmap = loadBitmap(R.raw.fascia);
		}
		canvas.drawBitmap(fasciaBitmap, screenWidth - fasciaBitmap.getWidth(), 0.0F, null);
		canvas.drawBitmap(backButtons[selected], backButtonRect.left, backButtonRect.top, null);
	}

	private void loadNextLevel() {
		// Frees the previous scene before the new board loads.
		background = recycle(background);
		clearEffects();
		recycleSprites();
		if (musicPlayer != null && musicPlayer.isPlaying()) {
			musicPlayer.stop();
			musicPlayer.release();
			musicPlayer = null;
		}
		clearSpecials();
		blockedRects.clear();
		System.gc();
		// A normal level change reads the next board; a load from the menu reads the save instead,
		// once.
		if (!loadSaved) {
			levelNumber++;
			loadLevel(levelNumber);
		} else {
			loadGame();
		}
		loadSaved = false;
		// Emptying the old board counted points through setCell, so they are discarded.
		pendingPoints = 0;
		effectsActive = false;
		releaseSprites();
		// Twelve scenes repeat by level; each builds its own sprites, and the scenes with looping
		// background animations put them in the effect list and set effectsActive.
		switch (levelNumber % 12) {
		case 0:
			background = loadBitmap(R.raw.sfondo01);
			if (crossingSpriteA == null) {
				crossingSpriteA = new BirdSprite(context, 0, scaleInt(190), 7, random.nextInt(2));
			}
			if (crossingSpriteB == null) {
				crossingSpriteB = new BirdSprite(context, 0, scaleInt(190), 3, random.nextInt(2));
			}
			if (scene0Left == null) {
				scene0Left = new ButterflySideSprite(context, scaleInt(53) + boardLeft, scaleInt(366) + boardTop, 1);
			}
			if (scene0Right == null) {
				scene0Right = new ButterflyDownSprite(context, scaleInt(184) + boardLeft, scaleInt(374) + boardTop, 1);
			}
			break;
		case 1:
			background = loadBitmap(R.raw.sfondo02);
			if (floatingSpriteA == null) {
				floatingSpriteA = new StarGlowSprite(context, scaleInt(200), scaleInt(220), 3, random.nextInt(10) + 10);
			}
			if (flyingSprite == null) {
				flyingSprite = new ShootingStarSprite(context, screenWidth, scaleInt(320), scaleInt(4), random.nextInt(2));
			}
			if (scene1Left == null) {
				scene1Left = new LightsAnimationS(context, scaleInt(32) + boardLeft, boardTop + scaleInt(250), 5);
			}
			if (scene1Right == null) {
				scene1Right = new LightsAnimationD(context, scaleInt(217) + boardLeft, boardTop + scaleInt(299), 5);
			}
			break;
		case 2:
			background = loadBitmap(R.raw.sfondo03);
			if (floatingSpriteA == null) {
				floatingSpriteA = new StarGlowSprite(context, scaleInt(200), scaleInt(220), 9, 4);
			}
			if (scene2SpriteA == null) {
				scene2SpriteA = new PetrolAnimation(context, scaleInt(186) + boardLeft, scaleInt(356) + boardTop, 5);
			}
			addEffect(scene2SpriteA);
			if (scene2SpriteB == null) {
				scene2SpriteB = new PetrolAnimation(context, scaleInt(98) + boardLeft, scaleInt(352) + boardTop, 5);
			}
			addEffect(scene2SpriteB);
			effectsActive = true;
			break;
		case 3:
			background = loadBitmap(R.raw.sfondo04);
			if (scene3Left == null) {
				scene3Left = new LightningAnimationS(context, boardLeft, scaleInt(252) + boardTop, 1);
			}
			if (scene3Right == null) {
				scene3Right = new LightningAnimationD(context, scaleInt(226) + boardLeft, scaleInt(254) + boardTop, 1);
			}
			break;
		case 4:
			background = loadBitmap(R.raw.sfondo05);
			if (crossingSpriteA == null) {
				crossingSpriteA = new BirdSprite(context, 0, scaleInt(190), 7, random.nextInt(2));
			}
			if (crossingSpriteB == null) {
				crossingSpriteB = new BirdSprite(context, 0, scaleInt(190), 3, random.nextInt(2));
			}
			if (scene4Sprite == null) {
				scene4Sprite = new FlagSprite(context, scaleInt(214) + boardLeft, scaleInt(308) + boardTop, 7);
			}
			addEffect(scene4Sprite);
			effectsActive = true;
			break;
		case 5:
			background = loadBitmap(R.raw.sfondo06);
			if (scene5Left == null) {
				scene5Left = new WormSideSprite(context, scaleInt(40) + boardLeft, scaleInt(242) + boardTop, 3);
			}
			if (scene5Right == null) {
				scene5Right = new WormDownSprite(context, scaleInt(232) + boardLeft, scaleInt(242) + boardTop, 3);
			}
			if (crossingSpriteA == null) {
				crossingSpriteA = new BirdSprite(context, 0, scaleInt(190), 7, random.nextInt(2));
			}
			break;
		case 6:
			background = loadBitmap(R.raw.sfondo07);
			if (crossingSpriteA == null) {
				crossingSpriteA = new BirdSprite(context, 0, scaleInt(190), 7, random.nextInt(2));
			}
			if (crossingSpriteB == null) {
				crossingSpriteB = new BirdSprite(context, 0, scaleInt(190), 3, random.nextInt(2));
			}
			if (scene6Left == null) {
				scene6Left = new SmokeAnimationS(context, scaleInt(32) + boardLeft, scaleInt(334) + boardTop, 1);
			}
			if (scene6Right == null) {
				scene6Right = new SmokeAnimationD(context, scaleInt(220) + boardLeft, scaleInt(334) + boardTop, 1);
			}
			break;
		case 7:
			background = loadBitmap(R.raw.sfondo08);
			if (floatingSpriteA == null) {
				floatingSpriteA = new StarGlowSprite(context, scaleInt(200), scaleInt(220), 9, 1);
			}
			if (flyingSprite == null) {
				flyingSprite = new ShootingStarSprite(context, screenWidth, scaleInt(320), scaleInt(4), random.nextInt(2));
			}
			if (scene7Left == null) {
				scene7Left = new RockEyesAnimationS(context, scaleInt(16) + boardLeft, scaleInt(326) + boardTop, 1);
			}
			if (scene7Right == null) {
				scene7Right = new RockEyesAnimationD(context, scaleInt(194) + boardLeft, scaleInt(316) + boardTop, 1);
			}
			addEffect(scene7Left);
			addEffect(scene7Right);
			effectsActive = true;
			break;
		case 8:
			background = loadBitmap(R.raw.sfondo09);
			if (bubbleSpriteA == null) {
				bubbleSpriteA = new LightningSprite(context, scaleInt(30), 0, 1);
			}
			if (bubbleSpriteB == null) {
				bubbleSpriteB = new LightningSprite(context, scaleInt(30), 0, 2);
			}
			break;
		case 9:
			background = loadBitmap(R.raw.sfondo10);
			if (floatingSpriteA == null) {
				floatingSpriteA = new StarGlowSprite(context, scaleInt(200), scaleInt(220), 9, 3);
			}
			if (flyingSprite == null) {
				flyingSprite = new ShootingStarSprite(context, screenWidth, scaleInt(320), 4, random.nextInt(2));
			}
			if (scene9Sprite == null) {
				scene9Sprite = new PongBallSprite(context, scaleInt(50) + boardLeft, scaleInt(310) + boardTop, 4);
			}
			addEffect(scene9Sprite);
			effectsActive = true;
			break;
		case 10:
			background = loadBitmap(R.raw.sfondo11);
			if (floatingSpriteA == null) {
				floatingSpriteA = new StarGlowSprite(context, scaleInt(200), scaleInt(220), 9, 2);
			}
			if (floatingSpriteB == null) {
				floatingSpriteB = new StarGlowSprite(context, scaleInt(200), scaleInt(220), 9, 2);
			}
			if (flyingSprite == null) {
				flyingSprite = new ShootingStarSprite(context, screenWidth, scaleInt(320), 4, random.nextInt(2));
			}
			break;
		case 11:
			background = loadBitmap(R.raw.sfondo12);
			if (scene11Left == null) {
				scene11Left = new GeyserAnimationS(context, scaleInt(32) + boardLeft, scaleInt(310) + boardTop, 5);
			}
			if (scene11Right == null) {
				scene11Right = new GeyserAnimationD(context, scaleInt(252) + boardLeft, scaleInt(314) + boardTop, 5);
			}
			addEffect(scene11Left);
			addEffect(scene11Right);
			effectsActive = true;
			break;
		default:
			System.out.println("level case error");
			break;
		}
		if (soundEnabled) {
			// Four music tracks repeat by level.
			switch (levelNumber % 4) {
			case 0:
				musicPlayer = MediaPlayer.create(context, R.raw.bg1);
				break;
			case 1:
				musicPlayer = MediaPlayer.create(context, R.raw.bg2);
				break;
			case 2:
				musicPlayer = MediaPlayer.create(context, R.raw.bg3);
				break;
			case 3:
				musicPlayer = MediaPlayer.create(context, R.raw.bg4);
				break;
			default:
				break;
			}
			musicPlayer.setLooping(true);
			musicPlayer.setVolume(0.7F, 0.7F);
			musicPlayer.start();
		}
		// Nothing from the last level stays in the sprite list.
		recycleSprites();
		spritesActive = false;
		// Loads the bazooka with a colour present on the new board.
		pickNextBall();
		clearParticles();
	}

	/**
	 * Loads a bitmap resource and scales it to the screen.
	 *
	 * @param resourceId the resource to load
	 * @return the scaled bitmap
	 */
	private Bitmap loadBitmap(int resourceId) {
		Bitmap bitmap = null;
		try {
			InputStream in = context.getResources().openRawResource(resourceId);
			HeaderPrependingInputStream stream;
			// The listed full-screen resources open with HeaderPrependingInputStream mode 1 and everything else
			// with mode 0. Keep this list the same as in loadDrawable so a resource opens the same
			// way through either loader.
			if (resourceId != R.raw.sfondo01 && resourceId != R.raw.sfondo02 && resourceId != R.raw.sfondo03 && resourceId != R.raw.sfondo04
					&& resourceId != R.raw.sfondo05 && resourceId != R.raw.sfondo06 && resourceId != R.raw.sfondo07
					&& resourceId != R.raw.sfondo08 && resourceId != R.raw.sfondo09 && resourceId != R.raw.sfondo10
					&& resourceId != R.raw.sfondo11 && resourceId != R.raw.sfondo12 && resourceId != R.raw.sfondo_sole
					&& resourceId != R.raw.bg_game_over && resourceId != R.raw.credits && resourceId != R.raw.inizio
					&& resourceId != R.raw.menu2 && resourceId != R.raw.backrect && resourceId != R.raw.foreground) {
				stream = new HeaderPrependingInputStream(in, 0);
			} else {
				stream = new HeaderPrependingInputStream(in, 1);
			}
			bitmap = BitmapFactory.decodeStream(stream);
			stream.close();
			if (bitmap == null) {
				System.out.println("Failed LOADING on " + resourceId);
			}
			// Scaled by scaleFactor. The decoded original is recycled so only the scaled copy
			// stays in memory.
			// At scale 1.0 createScaledBitmap returns the original itself, which is then kept.
			Bitmap bitmap2 = Bitmap.createScaledBitmap(bitmap, scaleInt(bitmap.getWidth()), scaleInt(bitmap.getHeight()), true);
			// createScaledBitmap returns the same object when the size does not change, and that
			// one must not be recycled.
			if (bitmap2 != bitmap) {
				bitmap.recycle();
			}
			bitmap = bitmap2;
			if (bitmap == null) {
				System.out.println("Failed Scaling on " + resourceId);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	private void updateBuyScreen() {
		// Any press plays the click; the buy button also opens the store page.
		if (firePressed && soundEnabled && selectedButton != 199) {
			playSound(clickSound, 0.7F, 0);
		}
		if (selectedButton != 199 && firePressed) {
			if (selectedButton == 12) {
				openMarket();
			}
			if (musicPlayer != null && soundEnabled && musicPlayer.isPlaying()) {
				musicPlayer.stop();
				musicPlayer.release();
				musicPlayer = null;
			}
			// Either choice frees the game and goes to the main menu.
			recycleBitmaps();
			resetToMenu();
			screenState = 6;
			firePressed = false;
			backPressed = false;
			buttonTouched = false;
			menuPressed = false;
			selectedButton = 199;
		}
	}

	/**
	 * Starts the ten second clock of the time ball.
	 */
	private void startClock(int col, int row) {
		clockActive = true;
		// Every ball is drawn as the clock ball until updateTimer ends the clock.
		highlightType = 17;
		clockStartTime = System.currentTimeMillis();
		clockTicks = 0;
		if (soundEnabled) {
			// The level music pauses while the clock ticks, and updateTimer restarts it.
			if (musicPlayer != null && musicPlayer.isPlaying()) {
				musicPlayer.pause();
			}
			firstTickStream = playSound(firstTickSound, 0.7F, 0);
		}
		// The time ball goes off itself and anything left hanging falls.
		setCell(col, row, 0);
		addExplosion(cellX(col, row), cellY(col, row));
		resolveMatches();
	}

	private void drawPauseMenu(Canvas canvas) {
		canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
		int buttonTop = scaleInt(50);
		int buttonGap = scaleInt(15);
		// Overlay and buttons are drawn only when the overlay is missing; updateGame clears it
		// before opening this screen, so they are drawn on the first frame and then kept in the
		// screen buffer.
		if (overlayBitmap == null) {
			overlayBitmap = loadBitmap(R.raw.sfondo_alpha);
			if (quit1Buttons[0] == null) {
				quit1Buttons[0] = loadBitmap(R.raw.quit1_off);
				quit1Buttons[1] = loadBitmap(R.raw.quit1_on);
				resumeButtons[0] = loadBitmap(R.raw.resume_off);
				resumeButtons[1] = loadBitmap(R.raw.resume_on);
				saveButtons[0] = loadBitmap(R.raw.save_off);
				saveButtons[1] = loadBitmap(R.raw.save_on);
				mainMenuButtons[0] = loadBitmap(R.raw.mainmenu_off);
				mainMenuButtons[1] = loadBitmap(R.raw.mainmenu_on);
			}
			Paint paint = new Paint();
			paint.setAlpha(240);
			canvas.drawBitmap(overlayBitmap, 0.0F, 0.0F, paint);
			// Buttons are stacked and centred from 50 scaled px down, 15 scaled px apart: save,
			// resume, main menu, quit.
			int px = (screenWidth - saveButtons[1].getWidth()) / 2;
			buttonRects[8] = new Rect(px, buttonTop, saveButtons[1].getWidth() + px, saveButtons[1].getHeight() + buttonTop);
			canvas.drawBitmap(saveButtons[1], buttonRects[8].left, buttonRects[8].top, null);
			int py = buttonTop + (saveButtons[1].getHeight() + buttonGap);
			px = (screenWidth - resumeButtons[1].getWidth()) / 2;
			buttonRects[10] = new Rect(px, py, resumeButtons[1].getWidth() + px, resumeButtons[1].getHeight() + py);
			canvas.drawBitmap(resumeButtons[1], buttonRects[10].left, buttonRects[10].top, null);
			py += resumeButtons[1].getHeight() + buttonGap;
			px = (screenWidth - mainMenuButtons[1].getWidth()) / 2;
			buttonRects[11] = new Rect(px, py, mainMenuButtons[1].getWidth() + px, mainMenuButtons[1].getHeight() + py);
			canvas.drawBitmap(mainMenuButtons[1], buttonRects[11].left, buttonRects[11].top, null);
			py += buttonGap + quit1Buttons[1].getHeight();
			px = (screenWidth - quit1Buttons[1].getWidth()) / 2;
			buttonRects[9] = new Rect(px, py, quit1Buttons[1].getWidth() + px, quit1Buttons[1].getHeight() + py);
			canvas.drawBitmap(quit1Buttons[1], buttonRects[9].left, buttonRects[9].top, null);
		}
		if (selectedButton == 199) {
			selectionDrawn = false;
		}
		// The pressed button is redrawn once with its index 0 image.
		if (selectedButton != 199 && !selectionDrawn) {
			selectionDrawn = true;
			int selected = selectedButton == 8 ? 0 : 1;
			if (selected == 0) {
				canvas.drawBitmap(saveButtons[selected], buttonRects[8].left, buttonRects[8].top, null);
			}
			selected = selectedButton == 10 ? 0 : 1;
			if (selected == 0) {
				canvas.drawBitmap(resumeButtons[selected], buttonRects[10].left, buttonRects[10].top, null);
			}
			selected = selectedButton == 11 ? 0 : 1;
			if (selected == 0) {
				canvas.drawBitmap(mainMenuButtons[selected], buttonRects[11].left, buttonRects[11].top, null);
			}
			selected = selectedButton == 9 ? 0 : 1;
			if (selected == 0) {
				canvas.drawBitmap(quit1Buttons[selected], buttonRects[9].left, buttonRects[9].top, null);
			}
		}
	}

	private void updatePauseMenu() {
		if (firePressed && soundEnabled && selectedButton != 199) {
			playSound(clickSound, 0.7F, 0);
		}
		if (selectedButton != 199 && firePressed) {
			// Quit ends the process; resume or back returns to play; save writes the game and
			// returns to play; main menu frees the game.
			if (selectedButton == 9) {
				quitGame();
			} else if (selectedButton != 10 && !backPressed) {
				if (selectedButton == 8) {
					saveGame();
					screenState = 99;
					redrawBoard = true;
					saveExists = true;
				} else if (selectedButton == 11) {
					if (soundEnabled && musicPlayer != null && musicPlayer.isPlaying()) {
						musicPlayer.stop();
						musicPlayer.release();
						musicPlayer = null;
					}
					recycleBitmaps();
					resetToMenu();
					screenState = 6;
				}
			} else {
				// Resuming frees the pause menu bitmaps and redraws the whole game.
				releaseMenuBitmaps();
				screenState = 99;
				redrawBoard = true;
			}
			firePressed = false;
			backPressed = false;
			buttonTouched = false;
			menuPressed = false;
			selectedButton = 199;
		}
	}

	/**
	 * Marks every ball connected to the cell, used to find the balls hanging
	 * from the top row.
	 */
	private void markAnchored(int col, int row) {
		// Marks a filled cell and spreads to its six neighbours; cells outside the board read as
		// marked, so the fill stops there.
		if (getFlag(col, row) <= 0 && getCell(col, row) != 0) {
			setFlag(col, row);
			markAnchored(col - 1, row);
			markAnchored(col + 1, row);
			markAnchored(col, row - 1);
			markAnchored(col, row + 1);
			if ((row & 1) == 1) {
				markAnchored(col + 1, row - 1);
				markAnchored(col + 1, row + 1);
			} else {
				markAnchored(col - 1, row - 1);
				markAnchored(col - 1, row + 1);
			}
		}
	}

	private void drawWinScreen(Canvas canvas) {
		canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
		if (youWin == null) {
			youWin = loadBitmap(R.raw.youwin);
		}
		if (scopataFrames[0] == null) {
			// Loading the frames resets frameCount, so the screen's timeline starts here.
			frameCount = 0;
			scopataFrames[0] = loadBitmap(R.raw.scopata1);
			scopataFrames[1] = loadBitmap(R.raw.scopata2);
		}
		if (congratulationsText == null) {
			congratulationsText = loadBitmap(R.raw.congratulations_text);
		}
		if (tryFaster == null) {
			tryFaster = loadBitmap(R.raw.tryfaster);
		}
		if (sunDrawable == null) {
			sunDrawable = loadDrawable(R.raw.sole_verde);
			int w = scaleInt(sunDrawable.getIntrinsicWidth());
			int h = scaleInt(sunDrawable.getIntrinsicHeight());
			sunDrawable.setBounds((screenWidth - w) / 2, (screenHeight - h) / 2, w + (screenWidth - w) / 2, h + (screenHeight - h) / 2);
		}
		canvas.save();
		// The sun turns 3 degrees per frame around the screen centre.
		canvas.rotate(frameCount * 3, centerX, centerY);
		sunDrawable.draw(canvas);
		canvas.restore();
		// Up to frame 85 the figure grows by 0.1 of its size per frame and then holds at full size
		// with the win text; then the congratulations text shows until frame 95, and the try
		// faster text after that.
		if (frameCount < 85) {
			int width = (int) (scopataFrames[0].getWidth() * zoom);
			int height = (int) (scopataFrames[0].getHeight() * zoom);
			int y = (screenHeight - height) / 2 + 30;
			Rect dstRect = new Rect((screenWidth - width) / 2, y, width + (screenWidth - width) / 2, height + y);
			int frame = frameCount / 2 % 2;
			canvas.drawBitmap(scopataFrames[frame], null, dstRect, null);
			zoomStep = 0.1;
			if (zoom < 0.9) {
				zoom += zoomStep;
			} else {
				zoom = 1.0;
				canvas.drawBitmap(youWin, scaleInt(50), scaleInt(50), null);
			}
		} else if (frameCount < 95) {
			canvas.drawBitmap(congratulationsText, (screenWidth - congratulationsText.getWidth()) / 2,
					(screenHeight - congratulationsText.getHeight()) / 2, null);
		} else {
			canvas.drawBitmap(tryFaster, (screenWidth - tryFaster.getWidth()) / 2, (screenHeight - tryFaster.getHeight()) / 2, null);
		}
	}

	private byte getCell(int col, int row) {
		// Cells outside the board, including column 10 of odd rows, read as empty.
		return col >= 0 && col < 11 - (row & 1) && row < 15 && row >= 0 ? grid[col][row] : (byte) 0;
	}

	private void updateWinScreen() {
		// No sprite stays over the win screen.
		recycleSprites();
		if (soundEnabled && jinglePlayer == null) {
			if (musicPlayer != null && musicPlayer.isPlaying()) {
				musicPlayer.stop();
				musicPlayer.release();
				musicPlayer = null;
			}
			jinglePlayer = MediaPlayer.create(context, R.raw.female);
			jinglePlayer.setVolume(0.7F, 0.7F);
			jinglePlayer.setLooping(true);
			jinglePlayer.start();
		}
		// The jingle loops, so the screen usually ends on a tap after frame 120, which then loads
		// the next level.
		if (soundEnabled && jinglePlayer != null && !jinglePlayer.isPlaying() || frameCount > 120 && firePressed && tapped) {
			if (jinglePlayer != null) {
				jinglePlayer.stop();
				jinglePlayer.release();
				jinglePlayer = null;
			}
			celebrateFrames[0] = recycle(celebrateFrames[0]);
			celebrateFrames[1] = recycle(celebrateFrames[1]);
			scopataFrames[0] = recycle(scopataFrames[0]);
			scopataFrames[1] = recycle(scopataFrames[1]);
			youWin = recycle(youWin);
			congratulationsText = recycle(congratulationsText);
			tryFaster = recycle(tryFaster);
			sunDrawable = null;
			zoom = 0.0;
			zoomStep = 0.1;
			screenState = 99;
			loadNextLevel();
			okBitmap = recycle(okBitmap);
			pupazzoOk = recycle(pupazzoOk);
			sunDrawable = null;
			System.gc();
			firePressed = false;
		}
	}

	/**
	 * Resets and draws the background effects, without the ones that must
	 * stay still.
	 */
	private void drawEffectsStatic(Canvas canvas) {
		for (int index = 0; index < effects.length; index++) {
			if (effects[index] != null && !(effects[index] instanceof WormSideSprite) && !(effects[index] instanceof WormDownSprite)
					&& !(effects[index] instanceof FlagSprite)) {
				effects[index].reset();
				effects[index].draw(canvas);
			}
		}
	}

	/**
	 * Returns the flag of a cell, 1 for cells outside the board.
	 */
	private byte getFlag(int col, int row) {
		// Cells outside the board read as marked, so flood fills never step off it.
		return col >= 0 && col < 11 - (row & 1) && row < 15 && row >= 0 ? gridFlags[col][row] : (byte) 1;
	}

	private void updateGameOver() {
		// The first frame shows the ad, stops the level music and plays the lost life tune once.
		if (soundEnabled && jinglePlayer == null) {
			jingleStartTime = System.currentTimeMillis();
			showAd();
			if (musicPlayer != null && musicPlayer.isPlaying()) {
				musicPlayer.stop();
				musicPlayer.release();
				musicPlayer = null;
			}
			jinglePlayer = MediaPlayer.create(context, R.raw.lostlife);
			jinglePlayer.setVolume(0.7F, 0.7F);
			jinglePlayer.start();
		}
		// Ends when the tune finishes, or on a tap at least 1500 ms after it started; then the
		// game bitmaps are freed and the main menu opens.
		if (soundEnabled && jinglePlayer != null && !jinglePlayer.isPlaying()
				|| firePressed && tapped && System.currentTimeMillis() - jingleStartTime > 1500L) {
			jingleStartTime = 0L;
			if (jinglePlayer != null) {
				jinglePlayer.stop();
				jinglePlayer.release();
				jinglePlayer = null;
			}
			tryAgainBitmap = recycle(tryAgainBitmap);
			gameOverBg = recycle(gameOverBg);
			gameOverText = recycle(gameOverText);
			angelFrames[0] = recycle(angelFrames[0]);
			angelFrames[1] = recycle(angelFrames[1]);
			recycleBitmaps();
			resetToMenu();
			screenState = 6;
		}
	}

	private void drawGameOver(Canvas canvas) {
		canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
		if (gameOverBg == null) {
			gameOverBg = loadBitmap(R.raw.bg_game_over);
			gameOverText = loadBitmap(R.raw.game_over);
			angelFrames[0] = loadBitmap(R.raw.angelo_01);
			angelFrames[1] = loadBitmap(R.raw.angelo_02);
			angelX = scaleInt(68);
			angelY = scaleInt(168);
		}
		canvas.drawBitmap(gameOverBg, 0.0F, 0.0F, null);
		// The angel rises 4 scaled px per frame, swaying one pixel each way, until it is off the
		// top; then the game over text shows.
		if (angelY + angelFrames[0].getHeight() > 0) {
			canvas.drawBitmap(angelFrames[frameCount % 2], angelX, angelY, null);
			angelY -= scaleInt(4);
			if (frameCount % 2 == 0) {
				angelX += scaleInt(1);
			} else {
				angelX -= scaleInt(1);
			}
		} else {
			canvas.drawBitmap(gameOverText, (screenWidth - gameOverText.getWidth()) / 2,
					(screenHeight - gameOverText.getHeight()) / 2 - scaleInt(70), null);
		}
	}

	private void updateCredits() {
		// Back, or the back button, returns to the main menu.
		if (firePressed && selectedButton == 7 || backPressed) {
			if (soundEnabled) {
				playSound(clickSound, 0.7F, 0);
			}
			screenState = 6;
			backPressed = false;
			firePressed = false;
			if (selectedButton != 199) {
				selectedButton = 199;
			}
			System.gc();
		}
	}

	private void clearFlag(int col, int row) {
		if (col >= 0 && col < 11 - (row & 1) && row < 15 && row >= 0) {
			gridFlags[col][row] = 0;
		}
	}

	private void drawGo(Canvas canvas) {
		if (goBitmap == null) {
			goBitmap = loadBitmap(R.raw.go);
		}
		canvas.drawBitmap(goBitmap, (screenWidth - goBitmap.getWidth()) / 2, readyY, null);
	}

	private void updateIntro() {
		// Leaves after 20 frames or at the first touch, starting the looping menu music.
		if (frameCount > 20 || buttonTouched || firePressed) {
			selectedButton = 199;
			screenState = 6;
			introFrames[0] = recycle(introFrames[0]);
			introFrames[1] = recycle(introFrames[1]);
			System.gc();
			firePressed = false;
			buttonTouched = false;
			zoom = 0.5;
			menuPlayer.setLooping(true);
			menuPlayer.start();
		}
	}

	private void setFlag(int col, int row) {
		if (col >= 0 && col < 11 - (row & 1) && row < 15 && row >= 0) {
			gridFlags[col][row] = 1;
		}
	}

	/**
	 * Turns every ball of the board into the lost ball and then moves to the
	 * try again or game over screen.
	 */
	private void drawLoseBoard(Canvas canvas) {
		// Every ball turns into the lost ball, and the bazooka ball too.
		for (int row = 0; row < 15; row++) {
			for (int col = 0; col < 11; col++) {
				if (getCell(col, row) > 0) {
					setCell(col, row, 11);
				}
			}
		}
		pendingBall = 11;
		highlightType = 11;
		drawGameBoard(canvas, true);
		drawDropBars(canvas);
		// After 10 frames or a tap, goes to try again while lives are left, otherwise to game
		// over.
		if (frameCount > 10 || firePressed) {
			if (livesLeft > 0) {
				screenState = 4;
			} else {
				screenState = 2;
			}
		}
		firePressed = false;
	}

	/**
	 * Gets the grid column of a screen position.
	 */
	private int toColumn(int px, int py) {
		int x = px - boardLeft;
		// Odd rows are shifted by rowOffset; at scale 1, x 50 in row 1 gives (44 - 15) / 28 = 1.
		return ((py - boardTop) / rowHeight & 1) == 1 ? (x - rowOffset) / colWidth : x / colWidth;
	}

	/**
	 * Starts the loader thread and moves on when it is done.
	 */
	private void updateLoading() {
		// The first frame frees the menu bitmaps and starts the loader thread on run().
		if (loaderThread == null) {
			showAd();
			introFrames[0] = recycle(introFrames[0]);
			introFrames[1] = recycle(introFrames[1]);
			backgroundSun = null;
			titleBg = recycle(titleBg);
			newGameBg = recycle(newGameBg);
			releaseMenuBitmaps();
			creditsBg = recycle(creditsBg);
			System.gc();
			loaderThread = new Thread(this);
			setLoadPercent(0);
			loaderThread.start();
		}
		// Done once the thread has ended and reported above 100 percent; the menu sprites and
		// loading bitmaps are freed and state 98 starts the level.
		if (!loaderThread.isAlive() && getLoadPercent() > 100) {
			if (menuSprites != null) {
				for (int index = 0; index < menuSprites.length; index++) {
					if (menuSprites[index] != null) {
						menuSprites[index].releaseFrames();
						menuSprites[index] = null;
					}
				}
				menuCount = 0;
			}
			loadingBitmap = recycle(loadingBitmap);
			loadingBackRect = recycle(loadingBackRect);
			loadingForeground = recycle(loadingForeground);
			loaderThread = null;
			setLoadPercent(0);
			System.gc();
			if (saveDate != null) {
				saveDate = null;
			}
			screenState = 98;
		}
	}

	private void drawIntro(Canvas canvas) {
		canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
		if (drawRect == null) {
			drawRect = new Rect();
		}
		if (introFrames[0] == null) {
			introFrames[0] = loadBitmap(R.raw.palle_cornice);
			introFrames[1] = loadBitmap(R.raw.pupazzo);
		}
		if (backgroundSun == null) {
			backgroundSun = loadDrawable(R.raw.sfondo_sole);
			int w = scaleInt(backgroundSun.getIntrinsicWidth());
			int h = scaleInt(backgroundSun.getIntrinsicHeight());
			backgroundSun.setBounds((screenWidth - w) / 2, (screenHeight - h) / 2, w + (screenWidth - w) / 2, h + (screenHeight - h) / 2);
		}
		canvas.save();
		canvas.rotate(frameCount * 3, scaleInt(160), scaleInt(225));
		backgroundSun.draw(canvas);
		canvas.restore();
		canvas.drawBitmap(introFrames[0], 0.0F, 0.0F, null);
		int bwidth = (int) (introFrames[1].getWidth() * zoom);
		int bheight = (int) (introFrames[1].getHeight() * zoom);
		// The figure grows from a fixed point while fading; zoomStep grows by 0.1 each frame, so
		// from 0.5 the zoom goes 0.5, 0.6, 0.8, 1.1 and then stops.
		int bx = (int) (scaleInt(194) * (zoom - 0.5));
		int by = (int) (scaleInt(255) * (zoom - 0.5));
		drawRect.set(scaleInt(164) - bx, scaleInt(283) - by, bwidth + (scaleInt(164) - bx), bheight + (scaleInt(283) - by));
		drawPaint.setAlpha(127 - (int) (127.0 * zoom));
		if (zoom < 1.0) {
			zoom += zoomStep;
		}
		zoomStep += 0.1;
		canvas.drawBitmap(introFrames[1], null, drawRect, drawPaint);
	}

	/**
	 * Gets the x pixel of a grid cell.
	 */
	private int cellX(int col, int row) {
		int x = boardLeft + colWidth * col;
		// Odd rows sit rowOffset further right: at scale 1, column 2 of row 1 is 6 + 56 + 15 = 77.
		return (row & 1) == 1 ? x + rowOffset : x;
	}

	private void releaseMenuBitmaps() {
		// Frees both images of every menu button, then the disabled Load image and the overlay.
		for (int index = 0; index < 2; index++) {
			playButtons[index] = recycle(playButtons[index]);
			creditsButtons[index] = recycle(creditsButtons[index]);
			quitButtons[index] = recycle(quitButtons[index]);
			soundOnButtons[index] = recycle(soundOnButtons[index]);
			soundOffButtons[index] = recycle(soundOffButtons[index]);
			newGameButtons[index] = recycle(newGameButtons[index]);
			loadButtons[index] = recycle(loadButtons[index]);
			backButtons[index] = recycle(backButtons[index]);
			quit1Buttons[index] = recycle(quit1Buttons[index]);
			saveButtons[index] = recycle(saveButtons[index]);
			resumeButtons[index] = recycle(resumeButtons[index]);
			mainMenuButtons[index] = recycle(mainMenuButtons[index]);
		}
		loadButtons[2] = recycle(loadButtons[2]);
		overlayBitmap = recycle(overlayBitmap);
	}

	/**
	 * Draws the try again screen shown after a lost life.
	 */
	private void drawTryAgain(Canvas canvas) {
		canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
		if (tryAgainBitmap == null) {
			// The lost board reason picks the picture; only reason 0 shows the turning eye.
			if (loseReason == 0) {
				tryAgainBitmap = loadBitmap(R.raw.tryagain);
			} else {
				tryAgainBitmap = loadBitmap(R.raw.tryagain1);
			}
			tryAgainText = loadBitmap(R.raw.tryagain_text);
			tearFrames[0] = loadBitmap(R.raw.tryagain_lacrime);
			tearFrames[1] = loadBitmap(R.raw.tryagain_lacrime1);
			eyeDrawable = loadDrawable(R.raw.tryagain_occhio);
			eyeDrawable.setBounds(scaleInt(123), scaleInt(223), scaleInt(eyeDrawable.getIntrinsicWidth() + 123),
					scaleInt(eyeDrawable.getIntrinsicHeight() + 223));
			playSound(lostLifeSound, 0.7F, 0);
		}
		if (backgroundSun == null) {
			backgroundSun = loadDrawable(R.raw.sole_rosa);
			int w = scaleInt(backgroundSun.getIntrinsicWidth());
			int h = scaleInt(backgroundSun.getIntrinsicHeight());
			backgroundSun.setBounds((screenWidth - w) / 2, (screenHeight - h) / 2, w + (screenWidth - w) / 2, h + (screenHeight - h) / 2);
		}
		canvas.save();
		// The sun turns back and forth over a 180 degree range.
		canvas.rotate(frameCount * 3 % 180, centerX, centerY);
		backgroundSun.draw(canvas);
		canvas.restore();
		canvas.drawBitmap(tryAgainText, (screenWidth - tryAgainText.getWidth()) / 2, scaleInt(77), null);
		canvas.drawBitmap(tryAgainBitmap, scaleInt(88), scaleInt(118), null);
		canvas.drawBitmap(tearFrames[frameCount % 2], scaleInt(60), scaleInt(168), null);
		if (loseReason == 0) {
			canvas.save();
			canvas.rotate(frameCount * 3, scaleInt(eyeDrawable.getIntrinsicWidth() / 2 + 123),
					scaleInt(eyeDrawable.getIntrinsicHeight() / 2 + 223));
			eyeDrawable.draw(canvas);
			canvas.restore();
		}
	}

	/**
	 * Gets the grid row of a screen position.
	 */
	private int toRow(int px, int py) {
		// Row from the distance below the board top; callers remove the drop offset first.
		return (py - boardTop) / rowHeight;
	}

	private void updateNewGameMenu() {
		// A press with no button under it is ignored.
		if (firePressed && selectedButton == 199) {
			firePressed = false;
		} else {
			if (firePressed && soundEnabled && selectedButton != 199) {
				playSound(clickSound, 0.7F, 0);
			}
			if (firePressed && selectedButton == 7 || backPressed) {
				screenState = 6;
				backPressed = false;
				firePressed = false;
				if (selectedButton != 199) {
					selectedButton = 199;
				}
			} else {
				// New game: level index 0, score 0 and 4 lives, then the loading screen.
				if (firePressed && selectedButton == 4) {
					loadSaved = false;
					saveDate = null;
					currentRow = 0;
					score = 0;
					startLevelNo = 0;
					livesLeft = 4;
					screenState = 95;
					levelNumber = startLevelNo;
					background = recycle(background);
					selectedButton = 199;
					firePressed = false;
					System.gc();
				}
				if (firePressed && selectedButton == 5) {
					loadSaved = true;
					// This read only checks that the save can be used. loadNextLevel reads the file
					// again after startLevel has reset the score, so level, score, drop count and
					// lives come from the file.
					if (!loadGame()) {
						saveExists = false;
					}
					score = 0;
					startLevelNo = 0;
					livesLeft = 4;
					screenState = 95;
					levelNumber = startLevelNo;
					background = recycle(background);
					selectedButton = 199;
					firePressed = false;
					System.gc();
				}
				if (firePressed && selectedButton == 12) {
					openMarket();
					if (musicPlayer != null && soundEnabled && musicPlayer.isPlaying()) {
						musicPlayer.stop();
						musicPlayer.release();
						musicPlayer = null;
					}
					recycleBitmaps();
					resetToMenu();
					screenState = 14;
					selectedButton = 199;
				}
			}
		}
	}

	private void drawLives(Canvas canvas) {
		if (livesIcon != null) {
			// One icon per life beyond the one in play.
			for (int index = 0; index < livesLeft - 1; index++) {
				canvas.drawBitmap(livesIcon, livesX + livesSpacing * index, livesY, null);
			}
		}
	}

	/**
	 * Gets the y pixel of a grid cell.
	 */
	private int cellY(int col, int row) {
		// The row alone decides y; odd rows only shift in x.
		return boardTop + rowHeight * row;
	}

	private void updateTryAgain() {
		// The first frame shows the ad, stops the level music and plays the lost life tune.
		if (soundEnabled && jinglePlayer == null) {
			jingleStartTime = System.currentTimeMillis();
			showAd();
			if (musicPlayer != null && musicPlayer.isPlaying()) {
				musicPlayer.stop();
				musicPlayer.release();
				musicPlayer = null;
			}
			jinglePlayer = MediaPlayer.create(context, R.raw.lostlife);
			jinglePlayer.setVolume(0.7F, 0.7F);
			jinglePlayer.start();
		}
		// Ends when the tune finishes, after 50 frames with sound off, or on a tap at least 1500
		// ms after the tune started.
		if (soundEnabled && jinglePlayer != null && !jinglePlayer.isPlaying() || !soundEnabled && frameCount > 50
				|| firePressed && tapped && System.currentTimeMillis() - jingleStartTime > 1500L) {
			jingleStartTime = 0L;
			if (jinglePlayer != null) {
				jinglePlayer.stop();
				jinglePlayer.release();
				jinglePlayer = null;
			}
			titleBg = recycle(titleBg);
			newGameBg = recycle(newGameBg);
			tryAgainBitmap = recycle(tryAgainBitmap);
			tryAgainText = recycle(tryAgainText);
			tearFrames[0] = recycle(tearFrames[0]);
			tearFrames[1] = recycle(tearFrames[1]);
			backgroundSun = null;
			eyeDrawable = null;
			// levelNumber-- followed by loadNextLevel reloads the level just lost.
			if (livesLeft > 0) {
				levelNumber--;
				loadNextLevel();
				screenState = 99;
			} else {
				screenState = 2;
			}
			firePressed = false;
			tapped = false;
			System.gc();
		}
	}

	private void drawMainMenu(Canvas canvas) {
		canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
		if (playButtons[0] == null) {
			playButtons[0] = loadBitmap(R.raw.play_off);
			playButtons[1] = loadBitmap(R.raw.play_on);
			creditsButtons[0] = loadBitmap(R.raw.credits_off);
			creditsButtons[1] = loadBitmap(R.raw.credits_on);
			quitButtons[0] = loadBitmap(R.raw.quit_off);
			quitButtons[1] = loadBitmap(R.raw.quit_on);
			soundOnButtons[0] = loadBitmap(R.raw.sounds_on_off);
			soundOnButtons[1] = loadBitmap(R.raw.sounds_on_on);
			soundOffButtons[0] = loadBitmap(R.raw.sounds_off_off);
			soundOffButtons[1] = loadBitmap(R.raw.sounds_off_on);
		}
		if (titleBg == null) {
			titleBg = loadBitmap(R.raw.inizio);
		}
		canvas.drawBitmap(titleBg, 0.0F, 0.0F, null);
		drawMenuSprites(canvas, menuSprites, false, false);
		if (fasciaBitmap == null) {
			fasciaBitmap = loadBitmap(R.raw.fascia);
		}
		if (buyBitmap == null) {
			buyBitmap = loadBitmap(R.raw.buy);
		}
		canvas.drawBitmap(fasciaBitmap, screenWidth - fasciaBitmap.getWidth(), 0.0F, null);
		canvas.drawBitmap(buyBitmap, scaleInt(158), scaleInt(350), null);
		buttonRects[12] = new Rect(scaleInt(158), scaleInt(350), scaleInt(158) + buyBitmap.getWidth(), scaleInt(350) + buyBitmap.getHeight());
		// Each button shows its index 1 image while pressed; the sound button shows the current
		// setting.
		int selected = selectedButton == 0 ? 1 : 0;
		canvas.drawBitmap(playButtons[selected], buttonRects[0].left, buttonRects[0].top, null);
		selected = selectedButton == 1 ? 1 : 0;
		canvas.drawBitmap(soundEnabled ? soundOnButtons[selected] : soundOffButtons[selected], buttonRects[1].left, buttonRects[1].top, null);
		selected = selectedButton == 2 ? 1 : 0;
		canvas.drawBitmap(creditsButtons[selected], buttonRects[2].left, buttonRects[2].top, null);
		selected = selectedButton == 3 ? 1 : 0;
		canvas.drawBitmap(quitButtons[selected], buttonRects[3].left, buttonRects[3].top, null);
	}

	private void updateMainMenu() {
		if (firePressed && selectedButton == 199) {
			firePressed = false;
		} else {
			if (firePressed && soundEnabled && selectedButton != 199) {
				playSound(clickSound, 0.7F, 0);
			}
			// Back on the main menu quits the game.
			if (firePressed && selectedButton == 3 || backPressed) {
				quitGame();
			}
			if (firePressed && selectedButton == 0) {
				startLevelNo = 0;
				firePressed = false;
				upPressed = false;
				downPressed = false;
				screenState = 14;
				selectedButton = 199;
			}
			if (firePressed && selectedButton == 1) {
				// Toggling sound also pauses or restarts the menu music at once.
				soundEnabled = !soundEnabled;
				if (soundEnabled) {
					if (menuPlayer != null && !menuPlayer.isPlaying()) {
						menuPlayer.start();
					}
				} else if (menuPlayer != null && menuPlayer.isPlaying()) {
					menuPlayer.pause();
				}
				buttonTouched = false;
				firePressed = false;
				selectedButton = 199;
			}
			if (firePressed && selectedButton == 2) {
				firePressed = false;
				screenState = 13;
				selectedButton = 199;
			}
			if (firePressed && selectedButton == 12) {
				openMarket();
				if (musicPlayer != null && soundEnabled && musicPlayer.isPlaying()) {
					musicPlayer.stop();
					musicPlayer.release();
					musicPlayer = null;
				}
				recycleBitmaps();
				resetToMenu();
				screenState = 6;
				selectedButton = 199;
			}
		}
	}

	private void drawNewGameMenu(Canvas canvas) {
		canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
		if (newGameButtons[0] == null) {
			newGameButtons[0] = loadBitmap(R.raw.newgame_off);
			newGameButtons[1] = loadBitmap(R.raw.newgame_on);
			loadButtons[0] = loadBitmap(R.raw.load_off);
			loadButtons[1] = loadBitmap(R.raw.load_on);
			loadButtons[2] = loadBitmap(R.raw.load_disabled);
			backButtons[0] = loadBitmap(R.raw.back_off);
			backButtons[1] = loadBitmap(R.raw.back_on);
		}
		if (newGameBg == null) {
			newGameBg = loadBitmap(R.raw.menu2);
		}
		canvas.drawBitmap(newGameBg, 0.0F, 0.0F, null);
		drawMenuSprites(canvas, menuSprites, false, false);
		if (fasciaBitmap == null) {
			fasciaBitmap = loadBitmap(R.raw.fascia);
		}
		if (buyBitmap == null) {
			buyBitmap = loadBitmap(R.raw.buy);
		}
		canvas.drawBitmap(fasciaBitmap, screenWidth - fasciaBitmap.getWidth(), 0.0F, null);
		canvas.drawBitmap(buyBitmap, scaleInt(158), scaleInt(350), null);
		buttonRects[12] = new Rect(scaleInt(158), scaleInt(350), scaleInt(158) + buyBitmap.getWidth(), scaleInt(350) + buyBitmap.getHeight());
		int selected = selectedButton == 4 ? 1 : 0;
		canvas.drawBitmap(newGameButtons[selected], buttonRects[4].left, buttonRects[4].top, null);
		// Without a save the Load button is drawn disabled, and handleTouch ignores touches on it.
		if (saveExists) {
			selected = selectedButton == 5 ? 1 : 0;
			canvas.drawBitmap(loadButtons[selected], buttonRects[5].left, buttonRects[5].top, null);
		} else {
			canvas.drawBitmap(loadButtons[2], buttonRects[5].left, buttonRects[5].top, null);
		}
		selected = selectedButton == 7 ? 1 : 0;
		canvas.drawBitmap(backButtons[selected], buttonRects[7].left, buttonRects[7].top, null);
	}

	private void drawPaused(Canvas canvas) {
		canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
		// Overlay and texts are drawn once when the overlay is missing; pauseGame clears it before
		// showing this screen.
		if (overlayBitmap == null) {
			overlayBitmap = loadBitmap(R.raw.sfondo_alpha);
			resumeOn = loadBitmap(R.raw.resume_on);
			resumeOff = loadBitmap(R.raw.resume_off);
			pausedBitmap = loadBitmap(R.raw.paused);
			Paint paint = new Paint();
			paint.setAlpha(240);
			canvas.drawBitmap(overlayBitmap, 0.0F, 0.0F, paint);
			canvas.drawBitmap(pausedBitmap, (screenWidth - pausedBitmap.getWidth()) / 2,
					(screenHeight - pausedBitmap.getHeight() - resumeOn.getHeight()) / 2, null);
			canvas.drawBitmap(resumeOn, (screenWidth - resumeOn.getWidth()) / 2,
					(screenHeight - pausedBitmap.getHeight() - resumeOn.getHeight()) / 2 + pausedBitmap.getHeight() + scaleInt(30), null);
		}
		pauseRect.set((screenWidth - resumeOn.getWidth()) / 2,
				(screenHeight - pausedBitmap.getHeight() - resumeOn.getHeight()) / 2 + pausedBitmap.getHeight() + scaleInt(30),
				(screenWidth - resumeOn.getWidth()) / 2 + resumeOn.getWidth(),
				(screenHeight - pausedBitmap.getHeight() - resumeOn.getHeight()) / 2 + pausedBitmap.getHeight() + scaleInt(30)
						+ resumeOn.getHeight());
		// The resume button is redrawn with its index 0 image once when pressed.
		if (selectedButton == 13 && !selectionDrawn) {
			selectionDrawn = true;
			canvas.drawBitmap(resumeOff, (screenWidth - resumeOn.getWidth()) / 2,
					(screenHeight - pausedBitmap.getHeight() - resumeOn.getHeight()) / 2 + pausedBitmap.getHeight() + scaleInt(30), null);
		}
		if (selectedButton == 199) {
			selectionDrawn = false;
		}
	}

	/**
	 * Opens the store page of the full game.
	 */
	private boolean openMarket() {
		// Opens the store page of the full game and pauses this one; returns false when no
		// activity can handle the link.
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("market://details?id=com.BazookaRabbit"));
		boolean resp = false;
		try {
			context.startActivity(intent);
			pauseGame();
			resp = true;
		} catch (ActivityNotFoundException anfe) {
		}
		return resp;
	}

	private void updatePaused() {
		if (firePressed && selectedButton != 199) {
			System.gc();
			// Only the resume button leaves the paused screen and restarts the music that was
			// paused.
			if (selectedButton == 13) {
				playSound(clickSound, 0.7F, 0);
				screenState = 99;
				redrawBoard = true;
				firePressed = false;
				resumeMusic();
				selectedButton = 199;
			}
			backPressed = false;
		}
	}

	/**
	 * Draws one game frame, redrawing only the regions that changed.
	 */
	private void drawGame(Canvas canvas) {
		// Moving parts need repainting every frame while any of these hold.
		boolean mustRedraw = comboActive || particlesMoving || spritesActive || effectsActive || isSpecial(pendingBall) || spritesChanged;
		if (redrawBoard) {
			clearDirty();
			drawGameBoard(canvas, clockActive);
			redrawBoard = false;
		}
		if (playing) {
			// A new aim, a press or moving parts mark the rabbit and bazooka area, the scroller
			// and the preview for restoring.
			if (!ballFlying && lastAimIndex != aimIndex || mustRedraw || firePressed) {
				addDirtyRect(scaleInt(84), rabbitY - scaleInt(10), scaleInt(235), rabbitY - scaleInt(10) + scaleInt(110));
				addDirtyRect(scrollRect.left, scrollRect.top, scrollRect.right, scrollRect.bottom);
				previewDirty = true;
			}
			if (previewDirty || isSpecial(nextBall) || mustRedraw) {
				addDirtyRect(previewX, previewY, previewX + ballSize, previewY + ballSize);
				previewDirty = true;
			}
			// Restores the marked regions from the board buffer before the moving parts are drawn
			// again, erasing their last positions.
			flushDirty(canvas);
			if (spritesChanged) {
				spritesChanged = false;
			}
			// Sprites neither move nor spawn while the clock runs.
			if (!clockActive && playing) {
				updateSprites(canvas);
			}
			drawDropBars(canvas);
			drawParticles(canvas);
			if (ballFlying) {
				// Marks the flying ball so the next frame erases it.
				addDirtyRect(ballX, ballY, ballX + ballSize, ballY + ballSize);
				drawBall(canvas, ballX, ballY, clockActive ? highlightType : pendingBall);
			}
			if (lastAimIndex != aimIndex || firePressed || mustRedraw) {
				drawBall(canvas, ballX, ballY, clockActive ? highlightType : pendingBall);
				if (bazookaDrawable == null) {
					bazookaDrawable = loadDrawable(R.raw.bazooka);
					int bazookaWidth = scaleInt(bazookaDrawable.getIntrinsicWidth());
					int bazookaHeight = scaleInt(bazookaDrawable.getIntrinsicHeight());
					bazookaDrawable.setBounds((screenWidth - bazookaWidth) / 2, bazookaY, bazookaWidth + (screenWidth - bazookaWidth) / 2,
							bazookaHeight + bazookaY);
					rabbitX = (screenWidth - rabbitFrames[0].getWidth()) / 2;
				}
				canvas.save();
				canvas.rotate((aimIndex - 38) * aimStepDeg, centerX, scaleInt(365));
				bazookaDrawable.draw(canvas);
				canvas.restore();
				canvas.drawBitmap(rabbitFrames[(int) (aimIndex / rabbitFrameDivisor)], rabbitX, rabbitY, null);
				if (scrollerBitmap != null) {
					int x = (screenWidth - scrollerBitmap.getWidth()) / 2 + (int) ((aimIndex - 38) * rotationStepPx);
					canvas.drawBitmap(scrollerBitmap, x, scrollY, null);
					scrollRect.set(x - scaleInt(20), scrollY - scaleInt(120), x + scrollerBitmap.getWidth() + scaleInt(20),
							scrollY + scrollerBitmap.getHeight());
				}
				lastAimIndex = aimIndex;
			}
			// A press is used up here unless a shot is in flight.
			if (firePressed && !ballFlying) {
				firePressed = false;
			}
			if (previewDirty) {
				drawBall(canvas, previewX, previewY, nextBall);
				previewDirty = false;
			}
			if (scoreDirty) {
				// The score area is cleared from the board buffer and redrawn, with the clip set
				// around it and then back to the board.
				canvas.clipRect(scoreX - scaleInt(70), scoreY, scoreX, scoreY + scaleInt(10), Region.Op.REPLACE);
				restoreRect(canvas, scoreX - scaleInt(70), scoreY, scoreX, scoreY + scaleInt(10));
				drawNumber(canvas, score, scoreX, scoreY);
				scoreDirty = false;
				canvas.clipRect(boardLeft, boardTop, screenWidth - boardLeft, screenHeight, Region.Op.REPLACE);
			}
			if (clockActive) {
				drawClock(canvas);
			}
		}
	}

	/**
	 * Game logic of one frame: ready/go sequence, aiming, ball flight,
	 * points, row drops and the end of the level.
	 */
	private void updateGame() {
		if (!backPressed && !menuPressed) {
			// Before play: ready shows until its sound ends (or 1200 ms with sound off), then go
			// until its sound ends (or 1800 ms), then play starts.
			if (!playing) {
				if (readyStartTime == 0L) {
					readyStartTime = System.currentTimeMillis();
					showReady = true;
					showGo = false;
					if (soundEnabled) {
						if (readyPlayer == null) {
							readyPlayer = MediaPlayer.create(context, R.raw.sndready);
							readyPlayer.setVolume(0.7F, 0.7F);
						}
						if (goPlayer == null) {
							goPlayer = MediaPlayer.create(context, R.raw.sndgo);
							goPlayer.setVolume(0.7F, 0.7F);
						}
						if (!readyPlayer.isPlaying()) {
							readyPlayer.start();
						}
					}
				} else {
					if (!showGo) {
						if (soundEnabled && readyPlayer != null && !readyPlayer.isPlaying()
								|| !soundEnabled && System.currentTimeMillis() - readyStartTime > 1200L) {
							showReady = false;
							showGo = true;
							if (soundEnabled) {
								readyPlayer.stop();
								readyPlayer.release();
								readyPlayer = null;
								if (goPlayer != null) {
									goPlayer.start();
								}
							}
						}
					} else if (soundEnabled && goPlayer != null && !goPlayer.isPlaying()
							|| !soundEnabled && System.currentTimeMillis() - readyStartTime > 1800L) {
						showReady = false;
						showGo = false;
						playing = true;
						readyStartTime = 0L;
						if (soundEnabled) {
							goPlayer.stop();
							goPlayer.release();
							goPlayer = null;
						}
					}
					redrawBoard = true;
				}
			} else {
				// Each key press moves the aim by one step, kept between 2 and 74.
				if (leftPressed) {
					if (--aimIndex < 2) {
						aimIndex = 2;
					}
					leftPressed = false;
				}
				if (rightPressed) {
					if (++aimIndex > 74) {
						aimIndex = 74;
					}
					rightPressed = false;
				}
				// Fires the loaded ball along the aim unless one is already flying or the board is
				// clear.
				if (firePressed && !ballFlying && !boardClear) {
					ballFlying = true;
					ballVx = aimCos[aimIndex];
					ballXFraction = 0.0F;
					ballVy = (int) -Math.abs(-aimSin[aimIndex]);
					playSound(launchSound, 0.7F, 0);
				}
				// A ball not in flight follows the aim at the muzzle.
				if (!ballFlying) {
					ballX = (screenWidth - ballSize) / 2 + (int) (aimCos[aimIndex] * speedScale);
					ballY = scaleInt(365) - ballSize / 2 - (int) (Math.abs(aimSin[aimIndex]) * speedScale);
				}
				ballRect.set(ballX, ballY, ballX + ballSize, ballY + ballSize);
				if (ballFlying) {
					// Tests the hit before moving, using the ball centre.
					checkHit(ballX + ballRadius, ballY + ballRadius);
					// bounce on the side walls
					if (ballX > screenWidth - boardLeft - ballSize) {
						ballX = screenWidth - boardLeft - ballSize;
						ballVx = -ballVx;
					}
					if (ballX <= boardLeft) {
						ballX = boardLeft;
						ballVx = -ballVx;
					}
					// Keeps the fraction of the sideways speed: with 2.6 px per frame the ball
					// moves 2, then 3 px, carrying 0.6 and then 0.2.
					ballXFraction += ballVx;
					ballX += (int) ballXFraction;
					ballXFraction -= (int) ballXFraction;
					ballY += ballVy;
				}
				ballRect.set(ballX, ballY, ballX + ballSize, ballY + ballSize);
				if (pendingPoints > 0) {
					// Each ball is worth 5 points, and every 5 balls add one more multiple, up to
					// 9. Twelve balls give 60, combo 2 adds 120, 180 in all.
					score += pendingPoints * 5;
					int combo = pendingPoints / 5;
					if (combo > 0) {
						if (combo > 9) {
							combo = 9;
						}
						score += pendingPoints * 5 * combo;
						showCombo(combo);
					}
					scoreDirty = true;
					pendingPoints = 0;
				}
				// drop a row when the level time runs out
				if (++ticks > timeLimit - levelNumber * 8 && !ballFlying) {
					ticks = 0;
					if (!boardClear) {
						dropRows(1);
					}
				}
				if (clockActive) {
					updateTimer();
				}
				// Every fourth tick the colours are counted again, and a clear board with no
				// particles left ends the level.
				if ((ticks & 3) == 0) {
					updateBlockedColors();
					if (boardClear && particleCount == 0 && screenState != 10) {
						// After the fifth level of each group of five, the demo goes to the buy
						// screen instead of the next level.
						if (levelNumber % 5 == 4) {
							if (soundEnabled && musicPlayer != null && musicPlayer.isPlaying()) {
								musicPlayer.stop();
								musicPlayer.release();
								musicPlayer = null;
							}
							resetToMenu();
							screenState = 94;
							overlayBitmap = null;
						} else {
							screenState = 10;
						}
						frameCount = 0;
						zoom = 0.1;
						stopSounds();
					}
				}
				// Loses a life when the board reaches the bottom or touches the loaded ball.
				if (isColliding()) {
					loseLife(0);
				}
			}
		} else {
			// Back or menu opens the pause menu, whose overlay is loaded again.
			overlayBitmap = null;
			screenState = 97;
			backPressed = false;
			menuPressed = false;
		}
	}

	/**
	 * Spawns the scene sprites of the level now and then, draws them and
	 * handles their collisions with the balls.
	 */
	private void updateSprites(Canvas canvas) {
		// When no sprite is active, a new wave starts on about one frame in 200; while sprites are
		// active the scene code runs but adds nothing.
		if (random.nextInt(200) == 25 && !spritesActive || spritesActive) {
			switch (levelNumber % 12) {
			case 0:
				if (!spritesActive) {
					if (Math.random() > 0.5) {
						scene0Left.reset();
						addSprite(scene0Left);
					}
					if (Math.random() > 0.5) {
						scene0Right.reset();
						addSprite(scene0Right);
					}
					// Crossing and floating sprites only spawn while fewer than 20 balls are on
					// the board.
					if (Math.random() > 0.5 && blockedRects.size() < 20) {
						spawnArea.set(boardLeft, currentRow * rowStep + boardTop + scaleInt(10), screenWidth, screenHeight - scaleInt(100));
						crossingSpriteA.reset();
						crossingSpriteA.spawnInRect(spawnArea);
						crossingSpriteA.setDirection(random.nextInt(2));
						if (crossingSpriteA.getDirection() == 0) {
							crossingSpriteA.setX(0);
						} else {
							crossingSpriteA.setX(screenWidth);
						}
						addSprite(crossingSpriteA);
					}
					if (Math.random() > 0.5 && blockedRects.size() < 20) {
						spawnArea.set(boardLeft, currentRow * rowStep + boardTop + scaleInt(10), screenWidth, screenHeight - scaleInt(100));
						crossingSpriteB.reset();
						crossingSpriteB.spawnInRect(spawnArea);
						crossingSpriteB.setDirection(random.nextInt(2));
						if (crossingSpriteB.getDirection() == 0) {
							crossingSpriteB.setX(0);
						} else {
							crossingSpriteB.setX(screenWidth);
						}
						addSprite(crossingSpriteB);
					}
				}
				break;
			case 1:
				if (!spritesActive) {
					if (Math.random() > 0.5 && blockedRects.size() < 20) {
						flyingSprite.setVariant(random.nextInt(2));
						flyingSprite.reset();
						spawnArea.set(boardLeft, currentRow * rowStep, screenWidth, screenHeight - scaleInt(100));
						flyingSprite.spawnInRect(spawnArea);
						addSprite(flyingSprite);
						playSound(starSound, 0.7F, 0);
					}
					if (Math.random() > 0.5 && blockedRects.size() < 20) {
						floatingSpriteA.reset();
						spawnArea.set(boardLeft, currentRow * rowStep + boardTop + scaleInt(10), screenWidth, screenHeight - scaleInt(100));
						floatingSpriteA.spawnInRect(spawnArea);
						addSprite(floatingSpriteA);
					}
					if (Math.random() > 0.5) {
						scene1Left.reset();
						addSprite(scene1Left);
					}
					if (Math.random() > 0.5) {
						scene1Right.reset();
						addSprite(scene1Right);
					}
				}
				break;
			case 2:
				if (!spritesActive && Math.random() > 0.5 && blockedRects.size() < 20) {
					floatingSpriteA.reset();
					spawnArea.set(boardLeft, currentRow * rowStep, screenWidth, screenHeight - scaleInt(100));
					floatingSpriteA.spawnInRect(spawnArea);
					addSprite(floatingSpriteA);
				}
				break;
			case 3:
				if (!spritesActive) {
					if (Math.random() > 0.5) {
						scene3Left.reset();
						addSprite(scene3Left);
					}
					if (Math.random() > 0.5) {
						scene3Right.reset();
						addSprite(scene3Right);
					}
				}
				break;
			case 4:
				if (!spritesActive) {
					if (Math.random() > 0.5 && blockedRects.size() < 20) {
						spawnArea.set(boardLeft, currentRow * rowStep + boardTop + scaleInt(10), screenWidth, screenHeight - scaleInt(100));
						crossingSpriteA.setDirection(random.nextInt(2));
						if (crossingSpriteA.getDirection() == 0) {
							crossingSpriteA.setX(0);
						} else {
							crossingSpriteA.setX(screenWidth);
						}
						addSprite(crossingSpriteA);
					}
					if (Math.random() > 0.5 && blockedRects.size() < 20) {
						spawnArea.set(boardLeft, currentRow * rowStep + boardTop + scaleInt(10), screenWidth, screenHeight - scaleInt(100));
						crossingSpriteB.reset();
						crossingSpriteB.spawnInRect(spawnArea);
						crossingSpriteB.setDirection(random.nextInt(2));
						if (crossingSpriteB.getDirection() == 0) {
							crossingSpriteB.setX(0);
						} else {
							crossingSpriteB.setX(screenWidth);
						}
						addSprite(crossingSpriteB);
					}
				}
				break;
			case 5:
				if (!spritesActive) {
					if (Math.random() > 0.5 && blockedRects.size() < 20) {
						crossingSpriteA.setDirection(random.nextInt(2));
						if (crossingSpriteA.getDirection() == 0) {
							crossingSpriteA.setX(0);
						} else {
							crossingSpriteA.setX(screenWidth);
						}
						addSprite(crossingSpriteA);
					}
					if (Math.random() > 0.5) {
						scene5Left.reset();
						addSprite(scene5Left);
					}
					if (Math.random() > 0.5) {
						scene5Right.reset();
						addSprite(scene5Right);
					}
				}
				break;
			case 6:
				if (!spritesActive) {
					if (Math.random() > 0.5 && blockedRects.size() < 20) {
						spawnArea.set(boardLeft, currentRow * rowStep + boardTop + scaleInt(10), screenWidth, screenHeight - scaleInt(100));
						crossingSpriteA.setDirection(random.nextInt(2));
						if (crossingSpriteA.getDirection() == 0) {
							crossingSpriteA.setX(0);
						} else {
							crossingSpriteA.setX(screenWidth);
						}
						addSprite(crossingSpriteA);
					}
					if (Math.random() > 0.5 && blockedRects.size() < 20) {
						spawnArea.set(boardLeft, currentRow * rowStep + boardTop + scaleInt(10), screenWidth, screenHeight - scaleInt(100));
						crossingSpriteB.reset();
						crossingSpriteB.spawnInRect(spawnArea);
						crossingSpriteB.setDirection(random.nextInt(2));
						if (crossingSpriteB.getDirection() == 0) {
							crossingSpriteB.setX(0);
						} else {
							crossingSpriteB.setX(screenWidth);
						}
						addSprite(crossingSpriteB);
					}
					if (Math.random() > 0.5) {
						scene6Left.reset();
						addSprite(scene6Left);
					}
					if (Math.random() > 0.5) {
						scene6Right.reset();
						addSprite(scene6Right);
					}
				}
				break;
			case 7:
				if (!spritesActive) {
					if (Math.random() > 0.5 && blockedRects.size() < 20) {
						floatingSpriteA.reset();
						floatingSpriteA.spawnInRect(new Rect(boardLeft, currentRow * rowStep, screenWidth, screenHeight - scaleInt(100)));
						addSprite(floatingSpriteA);
					}
					if (Math.random() > 0.5 && blockedRects.size() < 20) {
						flyingSprite.setVariant(random.nextInt(2));
						flyingSprite.reset();
						spawnArea.set(boardLeft, currentRow * rowStep, screenWidth, screenHeight - scaleInt(100));
						flyingSprite.spawnInRect(spawnArea);
						addSprite(flyingSprite);
						playSound(starSound, 0.7F, 0);
					}
				}
				break;
			case 8:
				if (!spritesActive) {
					if (Math.random() > 0.5) {
						bubbleSpriteA.setX(scaleInt(45));
						bubbleSpriteA.setY(scaleInt(314));
						bubbleSpriteA.reset();
						addSprite(bubbleSpriteA);
						playSound(bubblesSound, 0.7F, 0);
					}
					if (Math.random() > 0.5) {
						bubbleSpriteB.setX(scaleInt(263));
						bubbleSpriteB.setY(scaleInt(290));
						bubbleSpriteB.reset();
						addSprite(bubbleSpriteB);
						playSound(bubblesSound, 0.7F, 0);
					}
				}
				break;
			case 9:
				if (!spritesActive) {
					if (Math.random() > 0.5 && blockedRects.size() < 20) {
						floatingSpriteA.reset();
						spawnArea.set(boardLeft, currentRow * rowStep, screenWidth, screenHeight - scaleInt(100));
						floatingSpriteA.spawnInRect(spawnArea);
						addSprite(floatingSpriteA);
					}
					if (Math.random() > 0.5 && blockedRects.size() < 20) {
						flyingSprite.setVariant(random.nextInt(2));
						flyingSprite.reset();
						spawnArea.set(boardLeft, currentRow * rowStep, screenWidth, screenHeight - scaleInt(100));
						flyingSprite.spawnInRect(spawnArea);
						addSprite(flyingSprite);
						playSound(starSound, 0.7F, 0);
					}
				}
				break;
			case 10:
				if (!spritesActive) {
					if (Math.random() > 0.5 && blockedRects.size() < 20) {
						int spawn = random.nextInt(3);
						floatingSpriteA.reset();
						floatingSpriteA.setFrameInterval(7);
						floatingSpriteA.setX(leftSpawnPoints[spawn][0]);
						floatingSpriteA.setY(leftSpawnPoints[spawn][1]);
						addSprite(floatingSpriteA);
					}
					if (Math.random() > 0.5 && blockedRects.size() < 20) {
						int spawn = random.nextInt(3);
						floatingSpriteB.reset();
						floatingSpriteB.setFrameInterval(5);
						floatingSpriteB.setX(rightSpawnPoints[spawn][0]);
						floatingSpriteB.setY(rightSpawnPoints[spawn][1]);
						addSprite(floatingSpriteB);
					}
					if (Math.random() > 0.5 && blockedRects.size() < 20) {
						flyingSprite.setVariant(random.nextInt(2));
						flyingSprite.reset();
						spawnArea.set(boardLeft, currentRow * rowStep, screenWidth, screenHeight - scaleInt(100));
						flyingSprite.spawnInRect(spawnArea);
						addSprite(flyingSprite);
						playSound(starSound, 0.7F, 0);
					}
				}
				break;
			default:
				break;
			}
		}
		// Worked out before and after drawing, since drawSprites removes finished sprites.
		if (spriteCount == 0) {
			spritesActive = false;
		} else {
			spritesActive = true;
		}
		if (spritesActive) {
			drawSprites(canvas, sprites, true, true);
		}
		if (effectsActive) {
			drawEffects(canvas, effects, true, false);
		}
		if (spriteCount == 0) {
			spritesActive = false;
		} else {
			spritesActive = true;
		}
		// Collision test between each persistent sprite and every ball rect plus the bazooka ball.
		if (spriteCount != 0) {
			// the ball in the bazooka takes part in the collision test
			blockedRects.add(ballRect);
			collision: for (Rect rect : blockedRects) {
				if (rect != null) {
					for (int index = 0; index < sprites.length; index++) {
						if (sprites[index] != null) {
							AnimatedSprite sprite = sprites[index];
							if (sprite.isPersistent() && Rect.intersects(sprite.getBounds(), rect)) {
								int col = toColumn(rect.left, rect.top - currentRow * rowStep);
								int row = toRow(rect.left, rect.top - currentRow * rowStep);
								byte cell = getCell(col, row);
								if (cell > 0) {
									// A hazard sprite touching a ball of the board costs one life,
									// however many balls it touches.
									if (sprite instanceof BallAvoidSprite) {
										loseLife(1);
										break collision;
									}
									// Other sprites pass behind the balls, so the touched ball is
									// drawn again over them, as a clock ball while the clock runs.
									if (!clockActive) {
										drawBall(canvas, cellX(col, row), cellY(col, row) + currentRow * rowStep, cell - 1);
									} else {
										drawBall(canvas, cellX(col, row), cellY(col, row) + currentRow * rowStep, 16);
									}
								}
								// A hazard sprite hitting the bazooka ball destroys it with an
								// explosion and loads the next ball.
								if (sprite instanceof BallAvoidSprite && rect == ballRect) {
									redrawBoard = true;
									explosion = new ExplosionSprite(context, ballRect.left, ballRect.top, 6);
									playSound(explosionSound, 0.7F, 0);
									pickNextBall();
								}
							}
						}
					}
				}
			}
			if (explosion != null) {
				addSprite(explosion);
				explosion = null;
			}
			// The ball rect leaves the list again, so isColliding only sees board balls.
			blockedRects.remove(ballRect);
		}
	}

	private void beginLevel() {
		System.gc();
		// Builds the level first, then stops the menu music; play starts with the ready sequence,
		// since playing is false.
		startLevel();
		if (menuPlayer != null && menuPlayer.isPlaying()) {
			menuPlayer.stop();
			menuPlayer.release();
			menuPlayer = null;
		}
		screenState = 99;
		playing = false;
		readyStartTime = 0L;
		System.gc();
	}

	private void drawReady(Canvas canvas) {
		if (readyBitmap == null) {
			readyBitmap = loadBitmap(R.raw.ready);
		}
		canvas.drawBitmap(readyBitmap, (screenWidth - readyBitmap.getWidth()) / 2, readyY, null);
	}

	private void updateNextLevel() {
		// No sprite stays over the next level screen.
		recycleSprites();
		if (soundEnabled && jinglePlayer == null) {
			showAd();
			if (musicPlayer != null && musicPlayer.isPlaying()) {
				musicPlayer.stop();
				musicPlayer.release();
				musicPlayer = null;
			}
			jinglePlayer = MediaPlayer.create(context, R.raw.nextlevel);
			jinglePlayer.setVolume(0.7F, 0.7F);
			jinglePlayer.start();
		}
		// Ends when the tune finishes, after 65 frames with sound off, or on a tap; then the next
		// level loads and the screen bitmaps are freed.
		if (soundEnabled && jinglePlayer != null && !jinglePlayer.isPlaying() || !soundEnabled && frameCount > 65 || firePressed && tapped) {
			if (jinglePlayer != null) {
				jinglePlayer.stop();
				jinglePlayer.release();
				jinglePlayer = null;
			}
			zoom = 0.01;
			zoomStep = 0.1;
			screenState = 99;
			loadNextLevel();
			okBitmap = recycle(okBitmap);
			pupazzoOk = recycle(pupazzoOk);
			espressioneFrames[0] = recycle(espressioneFrames[0]);
			espressioneFrames[1] = recycle(espressioneFrames[1]);
			nextLevelText = recycle(nextLevelText);
			sunDrawable = null;
			System.gc();
			firePressed = false;
			tapped = false;
		}
	}

	/**
	 * Draws the bars of the rows the board has dropped.
	 */
	private void drawDropBars(Canvas canvas) {
		// One bar per dropped row, from the lowest upwards: with 2 drops, bars at boardTop +
		// rowStep and at boardTop.
		int last = currentRow - 1;
		int offset = rowStep * (currentRow - 1);
		if (pieceBitmap != null) {
			for (int index = 0; index <= last; index++) {
				canvas.drawBitmap(pieceBitmap, boardLeft, boardTop + offset, null);
				offset -= rowStep;
			}
		}
	}

	private void showAd() {
		// Loads a new ad each time; setAdView must have been called first.
		AdRequest adRequest = new AdRequest();
		adView.loadAd(adRequest);
		adView.setVisibility(View.VISIBLE);
		adView.setEnabled(true);
		adView.setClickable(true);
		adView.setFocusableInTouchMode(true);
	}

	private void drawNextLevel(Canvas canvas) {
		canvas.clipRect(0.0F, 0.0F, screenWidth, screenHeight, Region.Op.REPLACE);
		int jinglePosition;
		// The animation follows the play position of the jingle in milliseconds, or frameCount
		// when sound is off.
		if (soundEnabled) {
			jinglePosition = jinglePlayer.getCurrentPosition();
		} else {
			jinglePosition = 0;
		}
		if (okBitmap == null) {
			okBitmap = loadBitmap(R.raw.ok);
		}
		if (espressioneFrames[0] == null) {
			espressioneFrames[0] = loadBitmap(R.raw.espressione_01);
		}
		if (espressioneFrames[1] == null) {
			espressioneFrames[1] = loadBitmap(R.raw.espressione_02);
		}
		if (pupazzoOk == null) {
			pupazzoOk = loadBitmap(R.raw.pupazzo_ok);
		}
		if (pupazzoOkAll == null) {
			pupazzoOkAll = loadBitmap(R.raw.pupazzo_ok_all);
		}
		if (nextLevelText == null) {
			nextLevelText = loadBitmap(R.raw.nextlevel_text);
		}
		if (sunDrawable == null) {
			sunDrawable = loadDrawable(R.raw.sole_verde);
			int w = scaleInt(sunDrawable.getIntrinsicWidth());
			int h = scaleInt(sunDrawable.getIntrinsicHeight());
			sunDrawable.setBounds((screenWidth - w) / 2, (screenHeight - h) / 2, w + (screenWidth - w) / 2, h + (screenHeight - h) / 2);
			nextStep = 0;
			// The slide starts with the figure just off the left edge.
			slideX = -pupazzoOk.getWidth() + scaleInt(10);
			slideStep = 8;
			slideDone = false;
		}
		canvas.save();
		canvas.rotate(frameCount * 3, centerX, centerY);
		sunDrawable.draw(canvas);
		canvas.restore();
		// Until 4512 ms (35 frames) the figure shows; until 3104 ms (23 frames) it is the growing
		// full figure, then the normal one with its expression. Up to 5888 ms (50 frames) the ok
		// image shows, and after that the next level text.
		if (soundEnabled && jinglePosition < 4512 || !soundEnabled && frameCount < 35) {
			switch (nextStep) {
			case 0:
				if (soundEnabled && jinglePosition < 3104 || !soundEnabled && frameCount < 23) {
					int width = (int) (pupazzoOkAll.getWidth() * zoom);
					int height = (int) (pupazzoOkAll.getHeight() * zoom);
					int top = (screenHeight - height) / 2;
					if (drawRect == null) {
						drawRect = new Rect();
					}
					drawRect.set((screenWidth - width) / 2, top, width + (screenWidth - width) / 2, height + top);
					canvas.drawBitmap(pupazzoOkAll, null, drawRect, null);
				} else {
					int width = pupazzoOk.getWidth();
					int height = pupazzoOk.getHeight();
					int top = (screenHeight - height) / 2;
					drawRect.set((screenWidth - width) / 2, top, width + (screenWidth - width) / 2, height + top);
					canvas.drawBitmap(pupazzoOk, null, drawRect, null);
					canvas.drawBitmap(espressioneFrames[1], scaleInt(60) + drawRect.left, scaleInt(140) + drawRect.top, null);
				}
				zoomStep = 0.1;
				if (zoom < 0.9) {
					zoom += zoomStep;
					break;
				}
				zoom = 1.0;
				break;
			case 1:
				canvas.drawBitmap(pupazzoOk, slideX, (screenHeight - pupazzoOk.getHeight()) / 2, null);
				// Slides right with a growing step until the figure is centred, then stays there.
				if (slideX <= (screenWidth - pupazzoOk.getWidth()) / 2 && !slideDone) {
					slideX += slideStep;
					slideStep += 12;
					break;
				}
				slideX = (screenWidth - pupazzoOk.getWidth()) / 2;
				slideDone = true;
				break;
			default:
				break;
			}
		} else if (soundEnabled && jinglePosition < 5888 || !soundEnabled && frameCount < 50) {
			canvas.drawBitmap(okBitmap, (screenWidth - okBitmap.getWidth()) / 2, (screenHeight - okBitmap.getHeight()) / 2, null);
		} else {
			canvas.drawBitmap(nextLevelText, (screenWidth - nextLevelText.getWidth()) / 2, (screenHeight - nextLevelText.getHeight()) / 2,
					null);
		}
	}

	/**
	 * Draws the clock of the time ball and flashes it in the last quarter
	 * second.
	 */
	private void drawClock(Canvas canvas) {
		if (clockFace == null) {
			clockFace = loadBitmap(R.raw.orologgio);
		}
		if (handBitmap == null) {
			handBitmap = loadBitmap(R.raw.lancetta);
		}
		canvas.drawBitmap(clockFace, (screenWidth - clockFace.getWidth()) / 2, clockY, null);
		// The hand moves one tenth of the clock width per second, starting five steps left of
		// centre: with a 100 px face it starts 50 px left and ends 50 px right at tick 10.
		int xStep = clockFace.getWidth() / 10;
		int handLeft = (screenWidth - handBitmap.getWidth()) / 2 - xStep * 5;
		canvas.drawBitmap(handBitmap, xStep * clockTicks + handLeft, handY, null);
		long elapsed = System.currentTimeMillis() - clockStartTime;
		// In the last 250 ms a white flash fades in, its alpha growing by one per millisecond up
		// to 250.
		if (elapsed > 9750L) {
			drawPaint.setColor(Color.WHITE);
			drawPaint.setAlpha((int) (elapsed - 9750L));
			if (whiteRect == null) {
				whiteRect = loadBitmap(R.raw.whiterect);
			}
			canvas.drawBitmap(whiteRect, (screenWidth - clockFace.getWidth()) / 2, clockY, drawPaint);
		}
	}

	private void pauseMusic() {
		// Only the last player paused is recorded, and resumeMusic restarts just that one.
		if (soundEnabled) {
			if (musicPlayer != null && musicPlayer.isPlaying()) {
				musicPlayer.pause();
				pausedMusic = 1;
			}
			if (jinglePlayer != null && jinglePlayer.isPlaying()) {
				jinglePlayer.pause();
				pausedMusic = 2;
			}
			if (menuPlayer != null && menuPlayer.isPlaying()) {
				menuPlayer.pause();
				pausedMusic = 3;
			}
		}
	}

	/**
	 * Copies the dirty regions of the board buffer onto the canvas.
	 */
	private void flushDirty(Canvas canvas) {
		drawPaint.setColor(Color.GREEN);
		// Copies each marked region of the board buffer over the screen, then empties the list.
		for (int index = 0; index < dirtyCount; index++) {
			canvas.drawBitmap(boardBitmap, dirtyRects[index], dirtyRects[index], null);
		}
		dirtyCount = 0;
	}

	public void pauseGame() {
		pauseMusic();
		// The intro, menus, credits and loading screen keep their state; the loader thread ends
		// meanwhile and the loading goes on when the app comes back. Any other screen goes to the
		// paused screen, whose overlay is reloaded unless it is already showing.
		if (screenState != 0 && screenState != 6 && screenState != 14 && screenState != 13 && screenState != 12 && screenState != 95) {
			if (screenState != 96) {
				overlayBitmap = null;
			}
			screenState = 96;
		}
		paused = true;
	}

	/**
	 * Maps keys to input flags; returns false for other keys so the system handles them.
	 */
	boolean handleKey(int keyCode, KeyEvent msg) {
		boolean resp = true;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			backPressed = true;
			break;
		case KeyEvent.KEYCODE_DPAD_UP:
			upPressed = true;
			break;
		case KeyEvent.KEYCODE_DPAD_DOWN:
			downPressed = true;
			break;
		case KeyEvent.KEYCODE_DPAD_LEFT:
			leftPressed = true;
			break;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			rightPressed = true;
			break;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			firePressed = true;
			break;
		case KeyEvent.KEYCODE_MENU:
			menuPressed = true;
			break;
		default:
			resp = false;
			break;
		}
		return resp;
	}

	public void resumeGame() {
		// onDraw stopped calling invalidate while paused, so this call restarts the frame loop.
		paused = false;
		setFocusable(true);
		setFocusableInTouchMode(true);
		invalidate();
	}

	/**
	 * Read by the UI thread while the loader thread writes it.
	 */
	synchronized int getLoadPercent() {
		return loadPercent;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// One game step per draw: update first, then draw the current screen.
		updateState();
		render(canvas);
		if (!isPaused()) {
			invalidate();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {
		return handleKey(keyCode, msg);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return handleTouch(event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasWindowFocus) {
		super.onWindowFocusChanged(hasWindowFocus);
	}

	@Override
	public void run() {
		// Runs on the loader thread. It fills the game bitmaps while the UI thread draws the
		// loading screen, and the game only reads them after updateLoading sees the thread has
		// ended.
		setLoadPercent(0);
		ballFrames[0] = loadBitmap(R.raw.ball01);
		ballFrames[1] = loadBitmap(R.raw.ball02);
		ballFrames[2] = loadBitmap(R.raw.ball03);
		ballFrames[3] = loadBitmap(R.raw.ball04);
		ballFrames[4] = loadBitmap(R.raw.ball05);
		ballFrames[5] = loadBitmap(R.raw.ball06);
		ballFrames[6] = loadBitmap(R.raw.ball07);
		setLoadPercent(10);
		lostBallBitmap = loadBitmap(R.raw.ball08);
		clockBallBitmap = loadBitmap(R.raw.ball09);
		ballGlowFrames[0] = loadBitmap(R.raw.ball_brillo_01);
		ballGlowFrames[1] = loadBitmap(R.raw.ball_brillo_02);
		ballGlowFrames[2] = loadBitmap(R.raw.ball_brillo_03);
		ballGlowFrames[3] = loadBitmap(R.raw.ball_brillo_04);
		setLoadPercent(15);
		pongBallFrames[0] = loadBitmap(R.raw.pongball1);
		pongBallFrames[1] = loadBitmap(R.raw.pongball2);
		pongBallFrames[2] = loadBitmap(R.raw.pongball3);
		pongBallFrames[3] = loadBitmap(R.raw.pongball4);
		ballMiaFrames[0] = loadBitmap(R.raw.ballmia01);
		ballMiaFrames[1] = loadBitmap(R.raw.ballmia02);
		ballMiaFrames[2] = loadBitmap(R.raw.ballmia03);
		ballMiaFrames[3] = loadBitmap(R.raw.ballmia04);
		ballMiaFrames[4] = loadBitmap(R.raw.ballmia05);
		ballMiaFrames[5] = loadBitmap(R.raw.ballmia06);
		setLoadPercent(20);
		comboBitmap = loadBitmap(R.raw.combo);
		ballGreyFrames[0] = loadBitmap(R.raw.ball_grigia_01);
		ballGreyFrames[1] = loadBitmap(R.raw.ball_grigia_02);
		ballGreyFrames[2] = loadBitmap(R.raw.ball_grigia_03);
		shutterFrames[0] = loadBitmap(R.raw.ball_shutter_01);
		shutterFrames[1] = loadBitmap(R.raw.ball_shutter_02);
		shutterFrames[2] = loadBitmap(R.raw.ball_shutter_03);
		shutterFrames[3] = loadBitmap(R.raw.ball_shutter_04);
		setLoadPercent(30);
		timeBallFrames[0] = loadBitmap(R.raw.ball_time01);
		timeBallFrames[1] = loadBitmap(R.raw.ball_time02);
		timeBallFrames[2] = loadBitmap(R.raw.ball_time03);
		timeBallFrames[3] = loadBitmap(R.raw.ball_time04);
		// The last frame repeats the fourth image.
		timeBallFrames[4] = loadBitmap(R.raw.ball_time04);
		crackFrames = new Bitmap[2];
		crackFrames[0] = loadBitmap(R.raw.spaccalinea_sin1);
		crackFrames[1] = loadBitmap(R.raw.spaccalinea_des1);
		livesIcon = loadBitmap(R.raw.lives);
		backgroundFrame = loadBitmap(R.raw.background_frame);
		pieceBitmap = loadBitmap(R.raw.pezzo);
		rabbitFrames = new Bitmap[11];
		rabbitFrames[0] = loadBitmap(R.raw.rabbit01);
		rabbitFrames[1] = loadBitmap(R.raw.rabbit02);
		rabbitFrames[2] = loadBitmap(R.raw.rabbit03);
		rabbitFrames[3] = loadBitmap(R.raw.rabbit04);
		rabbitFrames[4] = loadBitmap(R.raw.rabbit05);
		rabbitFrames[5] = loadBitmap(R.raw.rabbit06);
		rabbitFrames[6] = loadBitmap(R.raw.rabbit07);
		rabbitFrames[7] = loadBitmap(R.raw.rabbit08);
		rabbitFrames[8] = loadBitmap(R.raw.rabbit09);
		rabbitFrames[9] = loadBitmap(R.raw.rabbit10);
		rabbitFrames[10] = loadBitmap(R.raw.rabbit11);
		setLoadPercent(50);
		celebrateFrames = new Bitmap[2];
		scopataFrames = new Bitmap[2];
		angelFrames = new Bitmap[2];
		scrollerBitmap = loadBitmap(R.raw.scroller);
		explosionFrames = new Bitmap[5];
		explosionFrames[0] = loadBitmap(R.raw.explosion01);
		explosionFrames[1] = loadBitmap(R.raw.explosion02);
		explosionFrames[2] = loadBitmap(R.raw.explosion03);
		explosionFrames[3] = loadBitmap(R.raw.explosion04);
		explosionFrames[4] = loadBitmap(R.raw.explosion05);
		setLoadPercent(60);
		digitFrames = new Bitmap[10];
		digitFrames[0] = loadBitmap(R.raw.num00);
		digitFrames[1] = loadBitmap(R.raw.num01);
		digitFrames[2] = loadBitmap(R.raw.num02);
		digitFrames[3] = loadBitmap(R.raw.num03);
		digitFrames[4] = loadBitmap(R.raw.num04);
		digitFrames[5] = loadBitmap(R.raw.num05);
		digitFrames[6] = loadBitmap(R.raw.num06);
		digitFrames[7] = loadBitmap(R.raw.num07);
		digitFrames[8] = loadBitmap(R.raw.num08);
		digitFrames[9] = loadBitmap(R.raw.num09);
		digitFramesAlt = new Bitmap[10];
		digitFramesAlt[0] = loadBitmap(R.raw.num00);
		digitFramesAlt[1] = loadBitmap(R.raw.num1a);
		digitFramesAlt[2] = loadBitmap(R.raw.num2a);
		digitFramesAlt[3] = loadBitmap(R.raw.num3a);
		digitFramesAlt[4] = loadBitmap(R.raw.num4a);
		digitFramesAlt[5] = loadBitmap(R.raw.num5a);
		digitFramesAlt[6] = loadBitmap(R.raw.num6a);
		digitFramesAlt[7] = loadBitmap(R.raw.num7a);
		digitFramesAlt[8] = loadBitmap(R.raw.num8a);
		digitFramesAlt[9] = loadBitmap(R.raw.num9a);
		setLoadPercent(70);
		setLoadPercent(75);
		setLoadPercent(80);
		if (soundEnabled) {
			loadSounds();
		}
		setLoadPercent(95);
		initSprites();
		// Any value above 100 tells updateLoading that loading is done.
		setLoadPercent(105);
		System.gc();
		setLoadPercent(105);
	}

	public void setAdView(AdView adView) {
		this.adView = adView;
	}

	public synchronized void setLoadPercent(int percent) {
		this.loadPercent = percent;
	}
}

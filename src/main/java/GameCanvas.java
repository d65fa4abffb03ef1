/*
 * Runs a four-lane arrow rhythm game on a MIDP canvas: a thread repaints at a fixed delay, and
 * paint both draws and advances play, dispatching on screenState (0-1 splashes, 2 and 9 menus, 3-7
 * sub-screens, 8 play, 10-12 level complete, game over and level failed). keyPressed routes keys
 * by the same state, and game keys score against arrowType, arrowActive and hitLaneX, which this
 * class only reads or clears. Almost all state is static and shared, and images load lazily and
 * are nulled between phases. A RecordStore keeps high scores in records 1-3 and the saved game in
 * record 4, and must be opened before use.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * The game canvas: splash screens, menus, the game itself and the high scores.
 */
public class GameCanvas extends Canvas implements Runnable, CommandListener {

	/**
	 * The owning game object, used to leave the program through exitGame and to switch the display
	 * between this canvas and the name entry box.
	 */
	private Game game = null;

	/**
	 * The repaint thread started by startThread; logMessage drops this reference when it exits,
	 * while the loop itself is governed by running.
	 */
	Thread gameThread = null;

	/**
	 * Loop condition of run(); startThread sets it to true before starting the thread.
	 */
	private boolean running = true;

	/**
	 * Graphics of offscreenImage, created together with it on the first call to paintGameScreen,
	 * so it stays null until the game screen has been painted once.
	 */
	private Graphics backGraphics; // the graphics used to do double buffering

	/**
	 * Wrapped lines for Help and About; both screens drop and rebuild it on every paint.
	 */
	private static String[] textLines = null; // the lines shown in Help and About, one line per element

	/**
	 * Top offset for the full-screen background images of levels 2 to 6, leaving the strip above
	 * them free.
	 */
	protected final int hudHeight;

	// Sound Players
	private Player introPlayer;
	/**
	 * Like the other players, created only by loadMusic and closed again by closeMusic, which
	 * playMusic calls first, so after playMusic at most the requested player is open.
	 */
	private Player levelCompletePlayer;
	private Player gameOverPlayer;
	private Player gameWinPlayer;
	private Player levelFailedPlayer;

	// Record Definitions
	private static RecordStore recordStore;
	/**
	 * The name entry box and its OK command, built by showNameEntry; commandAction compares
	 * against both to recognise the OK press, and leaving the high score screen sets them back to
	 * null.
	 */
	private static TextBox nameTextBox;
	private static Command okCommand;
	/**
	 * Level and score text of the high score record drawn last, kept in fields by drawHighScores.
	 */
	private static String recordLevelText;
	private static String recordScore;
	/**
	 * Level of the first, best high score record, parsed by drawHighScores.
	 */
	private static int recordLevel = 0;

	// Image Definitions
	private static Image offscreenImage = null;
	/**
	 * Shared by both splash screens; paint sets it to null when a splash ends so that
	 * loadLogoImage loads the next image and restarts the timer.
	 */
	private static Image logoImage = null;
	private static Image menuItemsImage = null;
	// shown over the selected menu item in the various screens
	private static Image selectedItemImage = null;
	private static Image inGameHudImage = null;
	private static Image fontImage = null;
	private static Image menuBackgroundImage = null;
	/**
	 * Level background, loaded per level by loadGameImages, setNewGame and resetLevel, all of
	 * which load it only when it is null.
	 */
	private static Image backgroundImage = null; // level background
	/**
	 * Per-level animation layers; levels 4 and 6 load the same files as levels 1 and 3 into their
	 * own fields, so two fields can hold copies of one picture.
	 */
	private static Image scene2Layer1 = null;
	private static Image scene3Layer1 = null;
	private static Image scene3Layer2 = null;
	private static Image scene3Layer3 = null;
	private static Image scene1Layer1 = null;
	private static Image scene3Layer4 = null;
	private static Image scene4Layer4 = null;
	private static Image scene4Layer3 = null;
	private static Image scene4Layer1 = null;
	private static Image scene4Layer2 = null;
	private static Image scene5Layer1 = null;
	private static Image scene6Layer1 = null;
	private static Image scene6Layer2 = null;
	private static Image scene6Layer3 = null;
	private static Image scene6Layer4 = null;
	private static Image scene6Base = null;
	private static Image gameOverImage = null;
	private static Image explosionImage = null;
	private static Image girlImage2 = null;
	private static Image girlImage = null;
	private static Image scrollCursorImage = null;
	/**
	 * Public so that other classes can draw arrows from the same sheet.
	 */
	public static Image arrowsImage = null;
	public static Image starsImage = null;

	/**
	 * Level being played, 1 to 6; drawLifeStatus treats any level above 5 as the last one, so
	 * finishing level 6 completes the game.
	 */
	public static byte currentLevel = 1;

	/**
	 * Starts at 5 in setNewGame; drops by one after 15 misses and when a level ends below the
	 * required hit rate.
	 */
	private static byte lives = 5;

	private static int statusY = 0; // Y of the score bar

	/**
	 * Which of the three bonus messages drawBonusMessage shows (1 to 3); randomInt picks it at
	 * each tenth consecutive hit.
	 */
	private static int bonusMessageType = 0;
	/**
	 * Menu row: 0 Continue (offered only for a paused game), 1 New Game, 2 Load Game, 3 Settings,
	 * 4 High Scores, 5 Help, 6 About, 7 Exit.
	 */
	private static int menuSelection = 1;
	/**
	 * Help page shown, kept between 1 and 3 by keyPressed.
	 */
	private static int helpPage = 1;
	/**
	 * Drives both paint and keyPressed; the numbering is listed where the class begins.
	 */
	private static int screenState = 0;
	/**
	 * Lane chosen for the next arrow, 1 to 4, drawn by spawnArrows.
	 */
	private static int randomSpawnType = 1;
	/**
	 * Misses the player may still make before losing a life; wrong keys and expired highlights
	 * each take one, and drawLifeStatus refills it to 15.
	 */
	private static int missesLeft = 15;
	/**
	 * Frames the hit explosion has been shown, counted by drawHitEffect.
	 */
	private static int effectTimer = 0;
	/**
	 * Current combo; any miss resets it to 0, and multiples of 5 and 10 trigger the bonuses in
	 * handleGameKey.
	 */
	private static int consecutiveHits = 0;
	/**
	 * Correct hits in this level; divided by arrowsSpawned to give the performance percentage.
	 */
	private static int totalHits = 0;
	/**
	 * Combo bonus shown rising above the lane that completed the combo.
	 */
	private static int bonusScore = 0;
	/**
	 * Frames the bonus message has been shown.
	 */
	private static int bonusTimer = 0;
	/**
	 * Negative per-frame arrow velocity, rewritten by drawLevelBackground on every game frame and
	 * used as a divisor and multiplier in spawnArrows and drawHitEffect.
	 */
	private static int arrowSpeed = 0;
	/**
	 * Frames counted once the last arrow of the level is gone; the verdict comes when it passes
	 * 15.
	 */
	private static int endTimer = 0;
	/**
	 * Frames the current arrow has stayed highlighted on the hit line.
	 */
	private static int pauseTimer = 0;
	/**
	 * Spacing between arrows, rewritten per frame by drawLevelBackground; larger values leave
	 * longer gaps.
	 */
	private static int spawnInterval = 0;
	/**
	 * Points for hitting a bonus arrow, set per level from 1000 (level 1) to 5000 (level 6).
	 */
	private static int bonusValue = 0;
	/**
	 * Frames the lost-life message has been shown.
	 */
	private static int lifeLostTimer = 0;
	private static int animTick = 0; // tick counter for the dancer animation
	private static int spare = 0;
	/**
	 * Pose index within the current dancer move; a key press restarts it at 1.
	 */
	private static int animFrame = 0; // advances every 4 ticks of animTick
	/**
	 * Each level has its own tick and frame pair so its background animation resumes where it
	 * stopped, paced like the dancer.
	 */
	private static int bgTick1 = 0;
	private static int bgFrame1 = 0;
	private static int bgTick5 = 0;
	private static int bgFrame5 = 0;
	private static int bgTick2 = 0;
	private static int bgFrame2 = 0;
	private static int bgTick3 = 0;
	private static int bgFrame3 = 0;
	private static int bgTick4 = 0;
	private static int bgFrame4 = 0;
	private static int bgTick6 = 0;
	private static int bgFrame6 = 0;
	/**
	 * Copy of hitLaneX taken when a hit scores, so the explosion stays at the hit lane even if
	 * hitLaneX changes meanwhile.
	 */
	private static int hitX = 0;
	/**
	 * Dancer move: 1 up, 2 left, 3 right, 4 down, 0 the idle dance; drawDancer returns it to 0
	 * when a move ends.
	 */
	private static int hitKey = 0;
	/**
	 * Screen position of the rising combo bonus; reset to screenHeight / 2 + 18 whenever a bonus
	 * starts or ends.
	 */
	private static int bonusScoreY = 0;
	private static int bonusScoreX = 0;
	/**
	 * Arrows spawned in this level; selects the speed band and the pauses in drawLevelBackground
	 * and ends spawning at levelArrowTarget.
	 */
	private static int arrowsSpawned = 0;
	/**
	 * Arrows a level spawns, from 100 (level 1) to 250 (level 6).
	 */
	private static int levelArrowTarget = 0;
	/**
	 * Minimum hit percentage needed to pass the level, from 55 to 80.
	 */
	private static int requiredPercent = 0;
	/**
	 * Frames since the last spawn, counted only while arrows remain to spawn.
	 */
	private static int spawnTimer = 0;

	// Positions & Graphical Constants
	protected static int screenWidth = 0;
	protected static int screenHeight = 0;

	/**
	 * Cleared when a player cannot be created; settings then show the sound as off.
	 */
	private static boolean musicAvailable = true;
	private static boolean soundOn = true; // decides if the sound is played in game

	// set to true if the player completes the last level
	private static boolean gameCompleted = false;
	// set to true after a game is paused and the menu is shown
	private static boolean fromPausedGame = false;
	// the player completed a level and may save the progress
	private static boolean levelUpPending = false;

	// Game Switches
	private static boolean explosionVisible = false; // the hit explosion is shown
	/**
	 * Set by the first correct key while an arrow is highlighted, so the arrow scores once;
	 * drawHitEffect clears it when the highlight ends.
	 */
	private static boolean hitRegistered = false;
	/**
	 * Whether the bonus message is shown; drawBonusMessage hides it after effectDuration frames.
	 */
	private static boolean hitBonusVisible = false;
	/**
	 * Whether the combo bonus score is rising on screen.
	 */
	private static boolean scoreVisible = false;
	/**
	 * Set at each tenth consecutive hit; the next arrow spawnArrows creates is a bonus arrow and
	 * the flag is cleared.
	 */
	private static boolean bonusArrowPending = false;
	/**
	 * drawLifeStatus runs on every game frame, so these two flags keep the win and loss tunes from
	 * restarting each frame.
	 */
	private static boolean endSoundPlayed = false;
	private static boolean loseSoundPlayed = false;
	/**
	 * Set by a wrong or idle key press and cleared by drawHitEffect on the next frame.
	 */
	private static boolean arrowMissed = false;
	/**
	 * True while an arrow is on the hit line; only then can a key score. This class never sets it
	 * to true, it only clears it when the highlight ends.
	 */
	protected static boolean arrowActive = false;
	/**
	 * Every direction key in play clears it; if it is still set when a highlight ends,
	 * drawHitEffect counts that arrow as missed.
	 */
	protected static boolean missFlag = false;

	// Timer Definitions
	private static long splashStartTime = 0L;
	private static long currentTime = 0L;

	// Score and Record Definitions
	private static long bestScore = 0L;
	/**
	 * Running score of the whole game; kept between levels and saved with the progress.
	 */
	private static long totalScore = 0L;

	private static Random random = new Random();

	/**
	 * Arrows moving in play and decorative arrows on menu screens, both holding Arrow objects that
	 * report when they are finished.
	 */
	protected Vector arrowSprites;
	protected Vector menuSprites;
	/**
	 * Loop variables kept as fields; each loop overwrites them, so they hold nothing meaningful
	 * between calls.
	 */
	protected Arrow currentArrow;
	protected Arrow currentSprite;

	/**
	 * Base length in frames of the hit explosion, the bonus message and the lost-life message.
	 */
	private static int effectDuration = 8;
	/**
	 * x of the highlighted arrow on the hit line, used to draw it and copied to hitX on a hit.
	 */
	public static int hitLaneX = 0;
	/**
	 * Type of the highlighted arrow: 11 to 14 are normal up, left, right and down arrows, 15 to 18
	 * the bonus arrows of the same directions.
	 */
	public static int arrowType = 0;
	// x offsets (from the right edge) of the 4 arrow lanes
	public static int lane1X = 220;
	public static int lane2X = 161;
	public static int lane3X = 100;
	public static int lane4X = 40;

	/**
	 * Instantiates a new game canvas.
	 * 
	 * @param gm
	 *            the game object
	 */
	GameCanvas(Game gm) {
		// hudHeight is final, so it must be assigned here even if the rest of the setup fails.
		hudHeight = 20;
		arrowSprites = null;
		menuSprites = null;
		try {
			// Full screen mode is set before getWidth so the width read next covers the whole
			// screen.
			setFullScreenMode(true);
			this.game = gm;
			screenWidth = getWidth();
			// The height is fixed at 299 instead of read from the canvas, so every layout position
			// below is computed from 299.
			screenHeight = 299;
			// With the height of 299, the combo bonus starts at 149 + 18 = 167.
			bonusScoreY = screenHeight / 2 + 18;
			arrowSprites = new Vector();
			menuSprites = new Vector();
			// The thread starts last, after the fields paint reads are set; any failure here is
			// silently ignored.
			startThread();
		} catch (Exception e) {
		}
	}

	/**
	 * Repaints the canvas until the thread is stopped.
	 */
	public void run() {
		try {
			while (running) {
				// repaint only queues a paint; because paint also advances the game, every timer
				// in this class counts paints, and the game speed follows Constants.frameDelay.
				repaint();
				Thread.sleep(Constants.frameDelay);
			}
		} catch (Exception e) {
			logMessage("Exeption in run()" + e, false);
		}
	}

	/**
	 * Begin game thread execution.
	 * 
	 * @return FALSE if problems occurred
	 */
	public boolean startThread() {
		// Returns true once the thread has been started; a failure is only logged.
		boolean status = false;
		try {
			running = true;
			gameThread = new Thread(this);
			gameThread.start();
			status = true;
		} catch (Exception e) {
			logMessage("Exception in startThread" + e.toString(), false);
		}
		return status;
	}

	/**
	 * Pauses a running game and shows the menu.
	 */
	protected void hideNotify() {
		try {
			// Only a running game (state 8) is paused; its images are swapped for menu images and
			// the menu opens on Continue, as the right soft key does in handleGameKey.
			if (screenState == 8) {
				unloadGameImages();
				loadMenuImages();
				screenState = 9;
				fromPausedGame = true;
				menuSelection = 0;
			}
		} catch (Exception e) {
			logMessage("Exception in hideNotify : " + e, false);
			// If swapping images fails, the player lands in the main menu instead of the paused
			// one.
			screenState = 2;
		}
		repaint();
	}

	/**
	 * Print a message and optionally exit the program.
	 * 
	 * @param errstr
	 *            The message to print
	 * @param exit
	 *            Terminate program if TRUE
	 */
	public void logMessage(String errstr, boolean exit) {
		// Messages go to standard output; with exit set the program also ends through the game
		// object.
		System.out.println(errstr);
		if (exit) {
			gameThread = null;
			game.exitGame();
		}
	}

	/**
	 * Load a splash image and note the time it was loaded.
	 * 
	 * @param imName
	 *            Name of the image
	 * @return TRUE if the splash image is loaded
	 */
	public boolean loadLogoImage(String imName) {
		boolean status = false;
		try {
			// Loaded only when no splash image is held, so the start time is taken once per splash
			// and not on every paint.
			if (logoImage == null) {
				splashStartTime = System.currentTimeMillis();
				logoImage = Image.createImage(imName);
			}
			// Returns true also when the image was already loaded.
			status = true;
		} catch (Exception e) {
			// On failure a 1x1 image is kept, so the next paint does not retry; the method returns
			// false and the caller falls back to text.
			logoImage = Image.createImage(1, 1);
			logMessage("Error in paintLogoSplash : " + e.toString(), false);
		}
		return status;
	}

	/**
	 * Load the menu images: font, menu items, background, scroll cursor and stars.
	 * 
	 * @return TRUE if images loaded
	 */
	public boolean loadMenuImages() {
		boolean status = false;
		try {
			// Each image is created only if missing, so repeated calls cost nothing; an exception
			// stops at the failing image and leaves the later ones null.
			if (fontImage == null) {
				fontImage = Image.createImage("/Font7x9_Green.png");
			}
			if (menuItemsImage == null) {
				menuItemsImage = Image.createImage("/menuText.png");
			}
			if (selectedItemImage == null) {
				selectedItemImage = Image.createImage("/menuTextSelected.png");
			}
			if (menuBackgroundImage == null) {
				menuBackgroundImage = Image.createImage("/menu.png");
			}
			if (scrollCursorImage == null) {
				scrollCursorImage = Image.createImage("/scrollcursor.png");
			}
			if (starsImage == null) {
				starsImage = Image.createImage("/stars-strip.png");
			}
			status = true;
		} catch (Exception e) {
			logMessage("Err in loadMenu : " + e, false);
		}
		return status;
	}

	/**
	 * Unload menu images.
	 * 
	 * @return TRUE if operation was successful
	 */
	public boolean unloadMenuImages() {
		boolean status = false;
		try {
			// Dropping the references is what lets the collector reclaim the images; nothing else
			// holds them in this class.
			fontImage = null;
			menuItemsImage = null;
			selectedItemImage = null;
			menuBackgroundImage = null;
			scrollCursorImage = null;
			starsImage = null;
			status = true;
		} catch (Exception e) {
			logMessage("Exception in unloadSplash" + e.toString(), false);
		}
		// The collector is asked to run even if clearing failed.
		System.gc();
		return status;
	}

	/**
	 * Load Game Images.
	 * 
	 * @return TRUE if operation was successful
	 */
	public boolean loadGameImages() {
		boolean status = false;
		try {
			if (inGameHudImage == null) {
				inGameHudImage = Image.createImage("/ingame.png");
			}
			// The level layers share the background's null check, so they are reloaded only
			// together with the background of the current level.
			if (backgroundImage == null) {
				switch (currentLevel) {
					case 1:
						backgroundImage = Image.createImage("/background4.png");
						scene1Layer1 = Image.createImage("/background4_1.png");
						break;
					case 2:
						backgroundImage = Image.createImage("/background2.png");
						scene2Layer1 = Image.createImage("/background2_1.png");
						break;
					case 3:
						backgroundImage = Image.createImage("/background3.png");
						scene3Layer1 = Image.createImage("/background3_1.png");
						scene3Layer2 = Image.createImage("/background3_2.png");
						scene3Layer3 = Image.createImage("/background3_3.png");
						scene3Layer4 = Image.createImage("/background3_4.png");
						break;
					case 4:
						// Level 4 reuses the level 1 ground strip in scene1Layer1 and loads the
						// level 3 layer files into its own fields.
						backgroundImage = Image.createImage("/background4.png");
						scene1Layer1 = Image.createImage("/background4_1.png");
						scene4Layer1 = Image.createImage("/background3_1.png");
						scene4Layer2 = Image.createImage("/background3_2.png");
						scene4Layer3 = Image.createImage("/background3_3.png");
						scene4Layer4 = Image.createImage("/background3_4.png");
						break;
					case 5:
						backgroundImage = Image.createImage("/background2.png");
						scene5Layer1 = Image.createImage("/background2_1.png");
						break;
					case 6:
						backgroundImage = Image.createImage("/background4.png");
						scene6Base = Image.createImage("/background4_1.png");
						scene6Layer1 = Image.createImage("/background3_1.png");
						scene6Layer2 = Image.createImage("/background3_2.png");
						scene6Layer3 = Image.createImage("/background3_3.png");
						scene6Layer4 = Image.createImage("/background3_4.png");
						break;
					default:
						backgroundImage = Image.createImage("/background4.png");
						break;
				}
			}
			// Arrows, dancer and explosion sheets are the same for every level.
			if (arrowsImage == null) {
				arrowsImage = Image.createImage("/arrows-mess.png");
			}
			if (girlImage == null) {
				girlImage = Image.createImage("/girlDance.png");
			}
			if (girlImage2 == null) {
				girlImage2 = Image.createImage("/girlDance2.png");
			}
			if (explosionImage == null) {
				explosionImage = Image.createImage("/explosion.png");
			}
			status = true;
		} catch (Exception e) {
			logMessage("Error IN LoadImages() : " + e.toString(), false);
		}
		return status;
	}

	/**
	 * Unload game images.
	 * 
	 * @return TRUE if operation was successful
	 */
	public boolean unloadGameImages() {
		boolean status = false;
		try {
			inGameHudImage = null;
			backgroundImage = null;
			// Which layers are freed depends on currentLevel, so this must run before currentLevel
			// changes to free the right set.
			switch (currentLevel) {
				case 1:
					scene1Layer1 = null;
					break;
				case 2:
					scene2Layer1 = null;
					break;
				case 3:
					scene3Layer1 = null;
					scene3Layer2 = null;
					scene3Layer3 = null;
					scene3Layer4 = null;
					break;
				case 4:
					scene1Layer1 = null;
					scene4Layer1 = null;
					scene4Layer2 = null;
					scene4Layer3 = null;
					scene4Layer4 = null;
					break;
				case 5:
					scene5Layer1 = null;
					break;
				case 6:
					scene6Base = null;
					scene6Layer1 = null;
					scene6Layer2 = null;
					scene6Layer3 = null;
					scene6Layer4 = null;
					break;
				default:
					break;
			}
			arrowsImage = null;
			girlImage = null;
			girlImage2 = null;
			explosionImage = null;
			// The font is freed too; paintGameScreen reloads it when play resumes.
			fontImage = null;
			status = true;
		} catch (Exception e) {
		}
		System.gc();
		return status;
	}

	/**
	 * Paint the current screen.
	 * 
	 * @param g
	 *            the graphics object
	 */
	public void paint(Graphics g) {
		// Painting and state changes both happen here; an unknown state falls out of the switch
		// and is turned into play at the end.
		switch (screenState) {
			case 0:
				g.setColor(255, 255, 255);
				g.fillRect(0, 0, screenWidth, screenHeight);
				// When the logo cannot be loaded, only textLines is filled; nothing is drawn from
				// it on this screen.
				if (!loadLogoImage("/logo.png")) {
					// text-only representation
					textLines = wrapText("Nimbus Studio Presents........", 0, 0);
				} else {
					g.drawImage(logoImage, screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
				}
				// Time to switch screens?
				currentTime = System.currentTimeMillis();
				// Elapsed milliseconds are divided by 1000 and must exceed 2, so 2999 ms gives 2
				// and stays, while 3000 ms gives 3 and moves on.
				if ((currentTime - splashStartTime) / 1000L > 2L) {
					screenState = 1;
					// Dropping the logo lets loadLogoImage load the title image and take a new
					// start time on the next paint.
					logoImage = null;
					splashStartTime = 0L;
					currentTime = 0L;
					// play intro music
					playMusic(0);
				}
				return;
			case 1:
				if (!loadLogoImage("/splashScreen.png")) {
					textLines = wrapText("Game Name........", 0, 0);
				} else {
					g.drawImage(logoImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				currentTime = System.currentTimeMillis();
				// The title splash also moves on once 3 whole seconds have passed.
				if ((currentTime - splashStartTime) / 1000L >= 3L) {
					screenState = 2;
					splashStartTime = 0L;
					currentTime = 0L;
					logoImage = null;
					// Menu images are loaded before state 2 is first painted, since the menu draws
					// them without checking.
					loadMenuImages();
				}
				return;
			case 2:
			// The paused menu (9) is the main menu with the Continue row, which drawMainMenu adds
			// when fromPausedGame is set.
			case 9:
				try {
					g.drawImage(menuBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					drawMainMenu(g);
					return;
				} catch (Exception e) {
					logMessage("Error  in Main Menu: " + e.toString(), false);
					return;
				}
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				try {
					g.drawImage(menuBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					// The sub-screens share the background and the drifting menu arrows;
					// populateMenuSprites tops the set up before drawing.
					populateMenuSprites();
					for (int i = 0; i < menuSprites.size(); i++) {
						currentSprite = (Arrow) menuSprites.elementAt(i);
						if (!currentSprite.finished) {
							currentSprite.draw(g);
						}
					}
					// the "Back" label
					drawImageClip(screenWidth - 41, screenHeight - 12, 39, 10, 52, 158, selectedItemImage, g);
					if (screenState == 3) {
						if (!drawSettingsScreen(g)) {
							logMessage("Exception in settingScreen", false);
						}
						return;
					}
					if (screenState == 4) {
						if (!drawHelpScreen(g)) {
							logMessage("Exception in helpScreen", false);
						}
						return;
					}
					if (screenState == 5) {
						if (!drawAboutScreen(g)) {
							logMessage("Exception in aboutScreen", false);
						}
						return;
					}
					// drawHighScores refreshes bestScore before the check below, so the Reset
					// label follows the records just drawn.
					if (screenState == 6) {
						if (!drawHighScores(g)) {
							logMessage("Exception in showHighScore", true);
						}
						if (bestScore > 0L) {
							drawImageClip(2, screenHeight - 12, 48, 10, 92, 158, selectedItemImage, g);
						}
						return;
					}
					if (screenState == 7) {
						drawNoGameMessage(g);
					}
					return;
				} catch (Exception e) {
					logMessage("Error  in Settings: " + e.toString(), false);
					// After an exception this break falls through to the end of the method, which
					// switches to the game state.
					break;
				}
			case 8:
			case 10:
			case 11:
			case 12:
				// States 8 and 10 to 12 all paint through the offscreen buffer.
				if (!paintGameScreen(g)) {
					logMessage("Exception in paintGame", true);
				}
				return;
			default:
				break;
		}
		// Reached only from an unknown state or after an exception in the sub-screen branch.
		screenState = 8;
	}

	/**
	 * Draw the "no game to load" message.
	 * 
	 * @param g
	 *            the graphics object
	 * @return a status variable
	 */
	public boolean drawNoGameMessage(Graphics g) {
		boolean status = false;
		try {
			// Shown when Load Game finds the default saved game, that is, nothing saved.
			drawCenteredText("NO GAME AVAILABLE", screenHeight / 2 - 10, g);
			drawCenteredText("TO LOAD.", screenHeight / 2 + 10, g);
			status = true;
		} catch (Exception e) {
			logMessage("Error in displayNotLoad : " + e, false);
		}
		return status;
	}

	/**
	 * Paint the game and the level up, game over and level failed screens through the offscreen buffer.
	 * 
	 * @param g
	 *            the graphics object
	 * @return a status variable
	 */
	public boolean paintGameScreen(Graphics g) {
		boolean status = false;
		// The buffer is created once with the fixed screen size and kept for the rest of the run,
		// across all game states.
		if (offscreenImage == null) {
			offscreenImage = Image.createImage(screenWidth, screenHeight);
			backGraphics = offscreenImage.getGraphics();
		}
		try {
			switch (screenState) {
				case 8:
					try {
						// unloadGameImages frees the font, so play reloads it here after every
						// return from a level end screen.
						if (fontImage == null) {
							fontImage = Image.createImage("/Font7x9_Green.png");
						}
						// clear the buffer first
						backGraphics.setColor(0, 0, 0);
						backGraphics.fillRect(0, 0, screenWidth, screenHeight);
						// drawLevelBackground must run first each frame: it sets spawnInterval,
						// arrowSpeed, levelArrowTarget and requiredPercent, which the spawn, hit
						// and level-end steps below read.
						status = drawLevelBackground(backGraphics);
						status = drawDancer(backGraphics);
						// the four hit-line arrows
						drawImageClip(16, 30, 29, 24, 0, 31, explosionImage, backGraphics);
						drawImageClip(75, 30, 29, 24, 40, 31, explosionImage, backGraphics);
						drawImageClip(135, 30, 29, 24, 79, 31, explosionImage, backGraphics);
						drawImageClip(195, 30, 29, 24, 119, 31, explosionImage, backGraphics);
						// the status bar
						backGraphics.drawImage(inGameHudImage, 0, screenHeight - 60, Graphics.TOP | Graphics.LEFT);
						// the combo bonus score rises until it leaves the screen
						if (scoreVisible && bonusScoreY > 0) {
							backGraphics.setColor(0);
							// A black box is painted under the digits so the background does not
							// show through the font.
							backGraphics.fillRect(bonusScoreX, bonusScoreY - 30, 61, 15);
							drawChars(backGraphics, ("" + bonusScore).toCharArray(), bonusScoreX, bonusScoreY - 30);
							bonusScoreY -= 4;
						} else {
							scoreVisible = false;
							bonusScoreY = screenHeight / 2 + 18;
							bonusScore = 0;
						}
						// spawnArrows draws into backGraphics directly rather than into the
						// graphics passed here.
						status = spawnArrows();
						status = drawHitEffect(backGraphics);
						status = drawBonusMessage(backGraphics);
						// drawLifeStatus may change screenState; the new screen is painted from
						// the next frame on.
						status = drawLifeStatus(backGraphics);
						drawChars(backGraphics, ("" + totalScore).toCharArray(), 74, screenHeight - 47);
						drawChars(backGraphics, ("" + lives).toCharArray(), 225, screenHeight - 47);
						break;
					} catch (Exception e) {
						break;
					}
				case 10:
					try {
						// This branch runs on every paint of the level complete screen; after the
						// first, the game images are already null, so only the collector call
						// repeats.
						unloadGameImages();
						if (menuBackgroundImage == null) {
							menuBackgroundImage = Image.createImage("/menu.png");
						}
						if (gameOverImage == null) {
							gameOverImage = Image.createImage("/GameOver&LevelUp.png");
						}
						if (fontImage == null) {
							fontImage = Image.createImage("/Font7x9_Green.png");
						}
						if (starsImage == null) {
							starsImage = Image.createImage("/stars-strip.png");
						}
						// Type 1 selects the level complete layout in drawLevelScreen.
						status = drawLevelScreen(backGraphics, currentLevel, (byte) 1);
						if (!status) {
							logMessage("Exception in levelScreens", false);
						}
						break;
					} catch (Exception e) {
						break;
					}
				case 11:
					try {
						unloadGameImages();
						if (menuBackgroundImage == null) {
							menuBackgroundImage = Image.createImage("/menu.png");
						}
						if (gameOverImage == null) {
							gameOverImage = Image.createImage("/GameOver&LevelUp.png");
						}
						if (fontImage == null) {
							fontImage = Image.createImage("/Font7x9_Green.png");
						}
						if (starsImage == null) {
							starsImage = Image.createImage("/stars-strip.png");
						}
						// Game completion and game over share state 11; gameCompleted picks the
						// layout.
						if (gameCompleted) {
							status = drawLevelScreen(backGraphics, currentLevel, (byte) 4);
						} else {
							status = drawLevelScreen(backGraphics, currentLevel, (byte) 3);
						}
						if (!status) {
							logMessage("Exception in levelScreens", false);
						}
						break;
					} catch (Exception e) {
						break;
					}
				case 12:
					try {
						unloadGameImages();
						if (menuBackgroundImage == null) {
							menuBackgroundImage = Image.createImage("/menu.png");
						}
						if (gameOverImage == null) {
							gameOverImage = Image.createImage("/GameOver&LevelUp.png");
						}
						if (fontImage == null) {
							fontImage = Image.createImage("/Font7x9_Green.png");
						}
						if (starsImage == null) {
							starsImage = Image.createImage("/stars-strip.png");
						}
						// The level failed screen has its own layout with the required rate and
						// the remaining lives.
						status = drawLevelOverScreen(backGraphics);
						if (!status) {
							logMessage("Exception in levelOverScreens", false);
						}
						break;
					} catch (Exception e) {
						break;
					}
				default:
					break;
			}
			status = true;
		} catch (Exception e) {
			logMessage("Error PaintGame : " + e, false);
		}
		// Draw the double buffer to the user
		g.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
		return status;
	}

	/**
	 * Draw the level end screens.
	 * 
	 * @param g
	 *            the graphics object to use
	 * @param levelNo
	 *            number of the level that ended
	 * @param levelType
	 *            1 = level completed, 3 = game over, 4 = game completed
	 * @return whether operation was successful
	 */
	public boolean drawLevelScreen(Graphics g, int levelNo, byte levelType) {
		boolean status = false;
		try {
			g.drawImage(menuBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			populateMenuSprites();
			for (int i = 0; i < menuSprites.size(); i++) {
				currentSprite = (Arrow) menuSprites.elementAt(i);
				if (!currentSprite.finished) {
					currentSprite.draw(g);
				}
			}
			// Level 1 has no game completed layout; every other level uses the default branch,
			// which adds it as type 4.
			switch (levelNo) {
				case 1:
					switch (levelType) {
						case 1:
							drawImageClip(32, 60, screenWidth, 43, 0, 76, gameOverImage, g);
							drawCenteredText("END OF LEVEL " + currentLevel, screenHeight / 2 - 20, g);
							drawCenteredText("TOTAL SCORE " + totalScore, screenHeight / 2, g);
							drawCenteredText("YOUR PERFORMANCE", screenHeight / 2 + 20, g);
							// Performance is integer percent: 60 hits of 100 arrows gives 60, and
							// 59 hits of 100 gives 59, since the division truncates.
							drawCenteredText("IS " + totalHits * 100 / arrowsSpawned, screenHeight / 2 + 40, g);
							// The percent sign is drawn as a separate glyph at a fixed distance
							// from the right edge, not appended to the centred text.
							drawChars(g, "%".toCharArray(), screenWidth - 90, screenHeight / 2 + 40);
							break;
						case 3:
							drawImageClip(32, 65, screenWidth, 76, 0, 0, gameOverImage, g);
							drawCenteredText("TOTAL SCORE " + totalScore, screenHeight / 2 + 16, g);
							break;
						default:
							break;
					}
					break;
				default:
					switch (levelType) {
						case 1:
							drawImageClip(32, 60, screenWidth, 43, 0, 76, gameOverImage, g);
							drawCenteredText("END OF LEVEL " + currentLevel, screenHeight / 2 - 20, g);
							drawCenteredText("TOTAL SCORE " + totalScore, screenHeight / 2, g);
							drawCenteredText("YOUR PERFORMANCE", screenHeight / 2 + 20, g);
							drawCenteredText("IS " + totalHits * 100 / arrowsSpawned, screenHeight / 2 + 40, g);
							drawChars(g, "%".toCharArray(), screenWidth - 90, screenHeight / 2 + 40);
							break;
						case 3:
							drawImageClip(32, 65, screenWidth, 76, 0, 0, gameOverImage, g);
							drawCenteredText("TOTAL SCORE " + totalScore, screenHeight / 2 + 16, g);
							break;
						case 4:
							drawImageClip(32, 70, screenWidth, 37, 0, 120, gameOverImage, g);
							drawCenteredText("TOTAL SCORE " + totalScore, screenHeight / 2 - 15, g);
							drawCenteredText("YOUR PERFORMANCE", screenHeight / 2 + 5, g);
							drawCenteredText("IS " + totalHits * 100 / arrowsSpawned, screenHeight / 2 + 25, g);
							drawChars(g, "%".toCharArray(), screenWidth - 90, screenHeight / 2 + 25);
							break;
						default:
							break;
					}
					break;
			}
			// the "Save" label while the progress can still be saved
			if (screenState == 10 && levelUpPending) {
				drawImageClip(2, screenHeight - 12, 38, 10, 21, 158, gameOverImage, g);
			}
			// the "OK" label
			drawImageClip(screenWidth - 23, screenHeight - 12, 20, 10, 0, 158, gameOverImage, g);
			status = true;
		} catch (Exception e) {
			logMessage("Exception in levelScreens" + e.toString(), false);
		}
		return status;
	}

	/**
	 * Draw the level failed screen with the performance and the remaining lives.
	 * 
	 * @param g
	 *            the graphics object
	 * @return the status
	 */
	public boolean drawLevelOverScreen(Graphics g) {
		boolean status = false;
		try {
			g.drawImage(menuBackgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			populateMenuSprites();
			for (int i = 0; i < menuSprites.size(); i++) {
				currentSprite = (Arrow) menuSprites.elementAt(i);
				if (!currentSprite.finished) {
					currentSprite.draw(g);
				}
			}
			// lives was already reduced by drawLifeStatus before this screen opened, so it shows
			// the lives left after the loss.
			if (lives <= 0) {
				drawCenteredText("YOUR PERFORMANCE", screenHeight / 2 - 50, g);
				drawCenteredText("IS " + totalHits * 100 / arrowsSpawned, screenHeight / 2 - 30, g);
				drawCenteredText("AND REQUIRED WAS " + requiredPercent, screenHeight / 2 - 10, g);
				drawChars(g, "%".toCharArray(), screenWidth - 90, screenHeight / 2 - 30);
				drawChars(g, "%".toCharArray(), screenWidth - 24, screenHeight / 2 - 10);
				drawCenteredText("YOU LOSE ONE LIFE ", screenHeight / 2 + 10, g);
				drawCenteredText("LIFE REMAINING 0", screenHeight / 2 + 30, g);
				// With no lives left only the OK label is drawn, and the right soft key leads to
				// the game over screen.
				drawImageClip(screenWidth - 23, screenHeight - 12, 20, 10, 0, 158, gameOverImage, g);
			} else {
				drawCenteredText("YOUR PERFORMANCE", screenHeight / 2 - 50, g);
				drawCenteredText("IS " + totalHits * 100 / arrowsSpawned, screenHeight / 2 - 30, g);
				drawCenteredText("AND REQUIRED WAS " + requiredPercent, screenHeight / 2 - 10, g);
				drawChars(g, "%".toCharArray(), screenWidth - 90, screenHeight / 2 - 30);
				drawChars(g, "%".toCharArray(), screenWidth - 24, screenHeight / 2 - 10);
				drawCenteredText("YOU LOSE ONE LIFE ", screenHeight / 2 + 10, g);
				drawCenteredText("LIFE REMAINING " + lives, screenHeight / 2 + 30, g);
				// With lives left, labels for both soft keys: left returns to the main menu, right
				// retries the level.
				drawImageClip(2, screenHeight - 12, 44, 10, 124, 158, gameOverImage, g);
				drawImageClip(screenWidth - 65, screenHeight - 12, 63, 10, 60, 158, gameOverImage, g);
			}
			status = true;
		} catch (Exception e) {
			logMessage("Exception in levelScreens" + e.toString(), false);
		}
		return status;
	}

	/**
	 * Key handler for the main menu.
	 * 
	 * @param keyCode
	 *            the key to process
	 * @return TRUE if key press was processed successfully
	 */
	public boolean selectMainMenuItem(int keyCode) {
		boolean status = false;
		try {
			switch (keyCode) {
				// select
				case -21:
				case -20:
				case 20:
				case 21:
				case KEY_NUM5:
					selectMenuOption();
					break;
				// down
				case -6:
				case 6:
				case KEY_NUM8:
					// The paused menu cycles through 0 to 7, the plain menu through 1 to 7; for
					// example Down from row 7 goes to 0 when paused and to 1 otherwise.
					menuSelection++;
					// "Continue" (0) is only offered for a paused game
					if (fromPausedGame && menuSelection >= 8) {
						menuSelection = 0;
						break;
					}
					if (!fromPausedGame && menuSelection >= 8) {
						menuSelection = 1;
					}
					break;
				// up
				case -1:
				case 1:
				case KEY_NUM2:
					menuSelection--;
					// Up from row 0 when paused, or from row 1 otherwise, wraps to Exit at row 7.
					if (fromPausedGame && menuSelection < 0) {
						menuSelection = 7;
						break;
					}
					if (!fromPausedGame && menuSelection < 1) {
						menuSelection = 7;
					}
					break;
				default:
					break;
			}
			status = true;
		} catch (Exception e) {
			logMessage("Exception in mainMenuSelect" + e.toString(), false);
		}
		return status;
	}

	/**
	 * Key handler for the Settings screen.
	 * 
	 * @param keyCode
	 *            the key to process
	 * @return TRUE if key press was processed successfully
	 */
	public boolean selectSettingsItem(int keyCode) {
		boolean status = false;
		try {
			switch (keyCode) {
				// back
				case -22:
				case 22:
					screenState = 2;
					break;
				// up or down toggles the sound
				case -6:
				case -1:
				case 1:
				case 6:
				case KEY_NUM2:
				case KEY_NUM8:
					soundOn = !soundOn;
					break;
				default:
					// Other keys are only logged; the screen stays as it is.
					logMessage("Improper key pressed", false);
					break;
			}
			status = true;
		} catch (Exception e) {
			logMessage("Exception in settingsSelect" + e.toString(), false);
		}
		return status;
	}

	/**
	 * Key handler for the menu shown over a paused game.
	 * 
	 * @param keyCode
	 *            the key to process
	 * @return TRUE if key press was processed successfully
	 */
	public boolean selectContinueItem(int keyCode) {
		boolean status = false;
		try {
			switch (keyCode) {
				case -21:
				case -20:
				case 20:
				case 21:
				case KEY_NUM5:
					selectMenuOption();
					break;
				case -6:
				case 6:
				case KEY_NUM8:
					// The paused menu always wraps over the full 0 to 7 range, Continue included.
					if (menuSelection >= 7) {
						menuSelection = 0;
						break;
					}
					menuSelection++;
					break;
				case -1:
				case 1:
				case KEY_NUM2:
					if (menuSelection <= 0) {
						menuSelection = 7;
						break;
					}
					menuSelection--;
					break;
				default:
					break;
			}
			status = true;
		} catch (Exception e) {
			logMessage("Exception in continueSelect" + e.toString(), false);
		}
		return status;
	}

	/**
	 * Handle the selected main menu option.
	 * 
	 * @return a status variable
	 */
	public boolean selectMenuOption() {
		boolean status = false;
		try {
			switch (menuSelection) {
				case 0:
					// Continue Game
					unloadMenuImages();
					loadGameImages();
					screenState = 8;
					repaint();
					break;
				case 1:
					// New Game
					if (introPlayer != null) {
						stopMusic(0);
					}
					// setNewGame loads the level 1 background and ground strip itself, so
					// loadGameImages below skips them and loads only the rest.
					status = setNewGame();
					// The end screen images are freed before the game images are loaded.
					gameOverImage = null;
					starsImage = null;
					System.gc();
					unloadMenuImages();
					loadGameImages();
					screenState = 8;
					repaint();
					break;
				case 2:
					// Load Game
					status = loadRecords();
					repaint();
					break;
				case 3:
					// Settings
					screenState = 3;
					repaint();
					break;
				case 4:
					// High Scores
					openRecordStore();
					screenState = 6;
					repaint();
					break;
				case 5:
					// Help
					screenState = 4;
					// Help always opens on its first page.
					helpPage = 1;
					repaint();
					break;
				case 6:
					// About
					screenState = 5;
					repaint();
					break;
				default:
					// Exit
					game.exitGame();
					break;
			}
			status = true;
		} catch (Exception e) {
			logMessage("Exception in menuOptions" + e.toString(), false);
		}
		return status;
	}

	/**
	 * Key press handler for the Canvas.
	 * 
	 * @param keyCode
	 *            the key to process
	 */
	protected void keyPressed(int keyCode) {
		try {
			switch (screenState) {
				case 2:
					// Each sub-handler returns false only when it caught an exception; the state
					// is then set back to the same screen.
					if (!selectMainMenuItem(keyCode)) {
						screenState = 2;
					}
					repaint();
					break;
				case 3:
					if (!selectSettingsItem(keyCode)) {
						screenState = 3;
					}
					repaint();
					break;
				case 4:
					// help pages
					switch (keyCode) {
						case -6:
						case 6:
						case KEY_NUM8:
							if (helpPage == 1) {
								helpPage = 2;
								break;
							}
							if (helpPage == 2) {
								helpPage = 3;
							}
							break;
						case -1:
						case 1:
						case KEY_NUM2:
							if (helpPage == 2) {
								helpPage = 1;
								break;
							}
							if (helpPage == 3) {
								helpPage = 2;
							}
							break;
						default:
							break;
					}
					// Codes 22 and -22, the right soft key elsewhere in this class, return to the
					// main menu.
					if (keyCode == 22 || keyCode == -22) {
						screenState = 2;
					}
					repaint();
					break;
				case 5:
					if (keyCode == 22 || keyCode == -22) {
						screenState = 2;
					}
					repaint();
					break;
				case 6:
					if (keyCode == 22 || keyCode == -22) {
						// close the record store and free the name entry objects
						recordStore.closeRecordStore();
						nameTextBox = null;
						okCommand = null;
						System.gc();
						screenState = 2;
					}
					if (keyCode == 21 || keyCode == -21) {
						// The left soft key resets the scores; the store must still be open, which
						// it is while this screen shows.
						resetHighScores();
					}
					repaint();
					break;
				case 7:
					// The no-game message leaves only on the right soft key; the repaint thread
					// redraws the menu.
					if (keyCode != 22 && keyCode != -22) {
						break;
					}
					screenState = 2;
					break;
				case 8:
				case 10:
				case 11:
				case 12:
					// A false result means an exception in the game key handler, after which play
					// is forced back.
					if (!handleGameKey(keyCode)) {
						screenState = 8;
					}
					repaint();
					break;
				case 9:
					// No repaint is requested here; the repaint thread draws the change on its
					// next pass.
					if (!selectContinueItem(keyCode)) {
						screenState = 9;
					}
					break;
				default:
					repaint();
					break;
			}
		} catch (Exception e) {
			logMessage("Exception in keyPressed" + e.toString(), false);
		}
	}

	/**
	 * Key handler for the game and the level end screens.
	 * 
	 * @param keyCode
	 *            the key to process
	 * @return TRUE if key press was processed successfully
	 */
	public boolean handleGameKey(int keyCode) {
		boolean status = false;
		try {
			switch (keyCode) {
				// right soft key
				case -22:
				case 22:
					switch (screenState) {
						// The right soft key during play pauses, the same way hideNotify does when
						// the canvas is hidden.
						case 8:
							// pause the game
							try {
								unloadGameImages();
								loadMenuImages();
								screenState = 9;
								fromPausedGame = true;
								menuSelection = 0;
								break;
							} catch (Exception e) {
								break;
							}
						case 10:
							// next level
							if (currentLevel <= 5) {
								currentLevel++;
								try {
									// End screen images are freed first, then loadGameImages loads
									// the set of the new, already incremented level.
									menuBackgroundImage = null;
									fontImage = null;
									gameOverImage = null;
									starsImage = null;
									System.gc();
									loadGameImages();
								} catch (Exception e) {
								}
								if (levelCompletePlayer != null) {
									stopMusic(1);
								}
								// resetLevel clears the level counters but keeps score and lives.
								status = resetLevel();
								screenState = 8;
								break;
							}
							screenState = 2;
							fromPausedGame = false;
							menuSelection = 1;
							break;
						case 11:
							// game over: ask for a name if the score is a high score
							try {
								unloadGameImages();
								menuBackgroundImage = null;
								fontImage = null;
								gameOverImage = null;
								starsImage = null;
								System.gc();
								if (gameOverPlayer != null) {
									stopMusic(2);
								}
								if (gameWinPlayer != null) {
									stopMusic(3);
								}
								// The store stays open when the name box is shown; saveHighScores
								// closes it after writing.
								if (openRecordStore()) {
									if (checkHighScore()) {
										showNameEntry();
									} else {
										recordStore.closeRecordStore();
										loadMenuImages();
										screenState = 2;
										fromPausedGame = false;
										menuSelection = 1;
									}
								}
								break;
							} catch (Exception e) {
								break;
							}
						case 12:
							// level failed: retry the level or end the game
							try {
								menuBackgroundImage = null;
								fontImage = null;
								gameOverImage = null;
								starsImage = null;
								System.gc();
								if (levelFailedPlayer != null) {
									stopMusic(13);
								}
								// With no lives left, the right soft key goes to the game over
								// screen with its images and tune ready.
								if (lives <= 0) {
									if (menuBackgroundImage == null) {
										menuBackgroundImage = Image.createImage("/menu.png");
									}
									if (gameOverImage == null) {
										gameOverImage = Image.createImage("/GameOver&LevelUp.png");
									}
									if (fontImage == null) {
										fontImage = Image.createImage("/Font7x9_Green.png");
									}
									if (starsImage == null) {
										starsImage = Image.createImage("/stars-strip.png");
									}
									playMusic(2);
									screenState = 11;
									break;
								}
								// The level failed screen freed the game images on every paint, so
								// they are reloaded before the level restarts with the same level,
								// score and lives.
								loadGameImages();
								status = resetLevel();
								screenState = 8;
								break;
							} catch (Exception e) {
								break;
							}
						default:
							break;
					}
					break;
				// left soft key
				case -21:
				case 21:
					switch (screenState) {
						case 10:
							// save the progress
							if (levelUpPending) {
								// The saved level is the next one, so Load Game resumes after the
								// completed level; for example finishing level 2 stores 3.
								saveRecord(currentLevel + 1, totalScore, lives);
								// Clearing the flag allows one save per completed level and hides
								// the Save label.
								levelUpPending = false;
								repaint();
							}
							break;
						case 12:
							// back to the main menu
							if (lives <= 0) {
								break;
							}
							try {
								menuBackgroundImage = null;
								fontImage = null;
								gameOverImage = null;
								starsImage = null;
								System.gc();
								loadMenuImages();
							} catch (Exception e) {
							}
							if (levelFailedPlayer != null) {
								stopMusic(13);
							}
							screenState = 2;
							fromPausedGame = false;
							menuSelection = 1;
							break;
						default:
							break;
					}
					break;
				// these keys are ignored
				case -20:
				case 20:
				case KEY_NUM1:
				case KEY_NUM3:
				case KEY_NUM5:
				case KEY_NUM7:
				case KEY_NUM9:
					break;
				// down arrow
				case -6:
				case 6:
				case KEY_NUM8:
					// Direction keys count only during play; on the end screens they are accepted
					// but change nothing.
					if (screenState == 8) {
						// Any direction key clears the miss flag, so a wrong key counts as one
						// miss here and the expiring highlight does not count it again.
						missFlag = false;
						// && binds tighter than ||, so this reads: the highlighted arrow is not a
						// down arrow, or no arrow is highlighted; either way the press is a miss.
						if (arrowType != 14 && arrowType != 18 || !arrowActive) {
							arrowMissed = true;
							missesLeft--;
							consecutiveHits = 0;
							break;
						}
						// Only the first correct press scores; further presses during the same
						// highlight only replay the dancer move.
						if (!hitRegistered) {
							if (arrowType == 18) {
								// Bonus arrows give the level's bonusValue instead of 100 points.
								totalScore += bonusValue;
							} else {
								totalScore += 100L;
							}
							hitRegistered = true;
							hitX = hitLaneX;
							explosionVisible = true;
							totalHits++;
							consecutiveHits++;
							// every five consecutive hits add a cubic bonus
							if (consecutiveHits % 5 == 0) {
								totalScore += consecutiveHits * consecutiveHits * consecutiveHits;
								bonusScore = consecutiveHits * consecutiveHits * consecutiveHits;
								scoreVisible = true;
								// Each lane shows the bonus above its own column; this one is
								// shifted 20 pixels further left than the other lanes' offsets.
								bonusScoreX = screenWidth - lane4X - 20;
								bonusScoreY = screenHeight / 2 + 18;
							}
							// every ten consecutive hits spawn a bonus arrow
							if (consecutiveHits % 10 == 0) {
								hitBonusVisible = true;
								bonusArrowPending = true;
								bonusMessageType = randomInt(1, 3);
							}
						}
						// Starts the matching dancer move from its first pose, even when the press
						// did not score.
						hitKey = 4;
						animFrame = 1;
					}
					break;
				// right arrow
				case -5:
				case 5:
				case KEY_NUM6:
					if (screenState == 8) {
						missFlag = false;
						// Same test for the right lane: types 13 and 17 score, anything else or no
						// highlighted arrow is a miss.
						if (arrowType != 13 && arrowType != 17 || !arrowActive) {
							arrowMissed = true;
							missesLeft--;
							consecutiveHits = 0;
							break;
						}
						if (!hitRegistered) {
							if (arrowType == 17) {
								totalScore += bonusValue;
							} else {
								totalScore += 100L;
							}
							hitRegistered = true;
							hitX = hitLaneX;
							explosionVisible = true;
							totalHits++;
							consecutiveHits++;
							if (consecutiveHits % 5 == 0) {
								totalScore += consecutiveHits * consecutiveHits * consecutiveHits;
								bonusScore = consecutiveHits * consecutiveHits * consecutiveHits;
								scoreVisible = true;
								// The bonus appears above the right-arrow lane.
								bonusScoreX = screenWidth - lane3X;
								bonusScoreY = screenHeight / 2 + 18;
							}
							if (consecutiveHits % 10 == 0) {
								hitBonusVisible = true;
								bonusArrowPending = true;
								bonusMessageType = randomInt(1, 3);
							}
						}
						hitKey = 3;
						animFrame = 1;
					}
					break;
				// left arrow
				case -2:
				case 2:
				case KEY_NUM4:
					if (screenState == 8) {
						missFlag = false;
						// Same test for the left lane, types 12 and 16.
						if (arrowType != 12 && arrowType != 16 || !arrowActive) {
							arrowMissed = true;
							missesLeft--;
							consecutiveHits = 0;
							break;
						}
						if (!hitRegistered) {
							if (arrowType == 16) {
								totalScore += bonusValue;
							} else {
								totalScore += 100L;
							}
							hitRegistered = true;
							hitX = hitLaneX;
							explosionVisible = true;
							totalHits++;
							consecutiveHits++;
							if (consecutiveHits % 5 == 0) {
								totalScore += consecutiveHits * consecutiveHits * consecutiveHits;
								bonusScore = consecutiveHits * consecutiveHits * consecutiveHits;
								scoreVisible = true;
								// The bonus appears above the left-arrow lane.
								bonusScoreX = screenWidth - lane2X;
								bonusScoreY = screenHeight / 2 + 18;
							}
							if (consecutiveHits % 10 == 0) {
								hitBonusVisible = true;
								bonusArrowPending = true;
								bonusMessageType = randomInt(1, 3);
							}
						}
						hitKey = 2;
						animFrame = 1;
					}
					break;
				// up arrow
				case -1:
				case 1:
				case KEY_NUM2:
					if (screenState == 8) {
						missFlag = false;
						// Same test for the up lane, types 11 and 15.
						if (arrowType != 11 && arrowType != 15 || !arrowActive) {
							arrowMissed = true;
							missesLeft--;
							consecutiveHits = 0;
							break;
						}
						if (!hitRegistered) {
							if (arrowType == 15) {
								totalScore += bonusValue;
							} else {
								totalScore += 100L;
							}
							hitRegistered = true;
							hitX = hitLaneX;
							explosionVisible = true;
							consecutiveHits++;
							totalHits++;
							if (consecutiveHits % 5 == 0) {
								totalScore += consecutiveHits * consecutiveHits * consecutiveHits;
								bonusScore = consecutiveHits * consecutiveHits * consecutiveHits;
								scoreVisible = true;
								// The bonus appears above the up-arrow lane.
								bonusScoreX = screenWidth - lane1X;
								bonusScoreY = screenHeight / 2 + 18;
							}
							if (consecutiveHits % 10 == 0) {
								hitBonusVisible = true;
								bonusArrowPending = true;
								bonusMessageType = randomInt(1, 3);
							}
						}
						hitKey = 1;
						animFrame = 1;
					}
					break;
				default:
					// Unlisted keys are logged and the method still reports success.
					logMessage("Error in game key", false);
					break;
			}
			status = true;
		} catch (Exception e) {
			logMessage("Exception in gameKey" + e.toString(), false);
		}
		return status;
	}

	/**
	 * Held keys are ignored, so each press counts once.
	 */
	public void keyRepeated(int keyCode) {
	}

	public void keyReleased(int keyCode) {
		// A release only requests a redraw.
		repaint();
	}

	/**
	 * Wrap text into lines that fit the screen, assuming 7 pixels per character. A word is never split; a '*'
	 * forces a line break.
	 * 
	 * @param text
	 *            the text to wrap
	 * @param start
	 *            index of the first character to use
	 * @param startX
	 *            the start x
	 * 
	 * @return the lines, unused elements are null
	 */
	protected String[] wrapText(String text, int start, int startX) {
		StringBuffer word = new StringBuffer();
		byte line = 0;
		int x = startX;
		// One slot per full screen width of 7-pixel characters plus four spare; with a width of
		// 240, 100 characters give 700 / 240 = 2, so 6 slots.
		String[] lines = new String[text.length() * 7 / screenWidth + 4];
		try {
			for (int i = start; i < text.length(); i++) {
				// '*' is a line break marker and never appears in the output.
				if (text.charAt(i) != '*') {
					word.append("" + text.charAt(i));
				}
				// Words are flushed only at a space or '*', so the text must end with one of them
				// or its last word is dropped.
				if (text.charAt(i) == ' ' || text.charAt(i) == '*') {
					// A word fits if the line still ends left of the screen edge; a '*' always
					// takes the else branch and opens a new line.
					if (x + word.toString().length() * 7 < screenWidth && text.charAt(i) != '*') {
						// the word fits in the current line
						x += word.toString().length() * 7;
						if (lines[line] != null && word != null) {
							lines[line] = lines[line] + word;
						} else {
							lines[line] = word.toString();
						}
					} else {
						// the word starts a new line
						x = word.toString().length() * 7;
						line++;
						if (lines[line] != null && word != null) {
							lines[line] = lines[line] + word.toString();
						} else {
							lines[line] = word.toString();
						}
					}
					// The word buffer is emptied for the next word.
					word.delete(0, word.length());
				}
			}
		} catch (Exception e) {
		}
		return lines;
	}

	/**
	 * Draw text horizontally centered with the bitmap font.
	 * 
	 * @param text
	 *            the string to display
	 * @param y
	 *            y coordinate of the text
	 * @param g
	 *            the graphics object to use
	 * @return TRUE if the call was successful
	 */
	public boolean drawCenteredText(String text, int y, Graphics g) {
		boolean status = false;
		try {
			// Centred using the 9-pixel advance of drawChars; with a width of 240, "TO LOAD." (8
			// characters) starts at (240 - 72) / 2 = 84.
			drawChars(g, text.toCharArray(), (screenWidth - text.length() * 9) / 2, y);
			status = true;
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * Draw characters using the font sprite image (13 glyphs of 9x11 per row, starting at ASCII 32).
	 * 
	 * @param g
	 *            the graphics object to use
	 * @param charsBuf
	 *            the set of characters to display
	 * @param x
	 *            x coordinate of the first character
	 * @param y
	 *            y coordinate of the first character
	 * @return TRUE if the call was successful
	 */
	public boolean drawChars(Graphics g, char[] charsBuf, int x, int y) {
		boolean status = false;
		try {
			int counter = 0;
			// counter is incremented in the test, so the body uses counter - 1 as the index.
			while (counter++ < charsBuf.length) {
				// The font starts at the space character: 'A' (65) gives glyph 33, column 33 % 13
				// = 7 at x 63 and row 33 / 13 = 2 at y 22.
				int glyph = charsBuf[counter - 1] - 32;
				int sheetX = glyph % 13 * 9;
				int sheetY = glyph / 13 * 11;
				try {
					// The clip limits drawing to one 9x11 cell, and the whole sheet is drawn
					// shifted so the chosen glyph lands in it.
					g.setClip(x, y, 9, 11);
					g.drawImage(fontImage, x - sheetX, y - sheetY, Graphics.TOP | Graphics.LEFT);
					// The clip is reset to the full screen so later drawing is not confined to the
					// last glyph.
					g.setClip(0, 0, screenWidth, screenHeight);
					status = true;
				} catch (Exception e) {
				}
				x += 9;
			}
			status = true;
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * Draw the main menu items over the background.
	 * 
	 * @param g
	 *            the graphics object to use
	 * @return a status variable
	 */
	private boolean drawMainMenu(Graphics g) {
		boolean status = false;
		try {
			// Items are placed from the right edge; with the fixed height, rows start at y 39 and
			// lie 30 pixels apart.
			int x = screenWidth - 171;
			int y = screenHeight - 260;
			int space = 30;
			// unselected items
			if (fromPausedGame && menuSelection != 0) {
				drawImageClip(x + 5, y, 90, 15, 5, 0, menuItemsImage, g);
			}
			// Each unselected row is drawn plain; the selected one is drawn highlighted by the
			// switch below.
			if (menuSelection != 1) {
				drawImageClip(x + 2, y + space, 95, 14, 2, 20, menuItemsImage, g);
			}
			if (menuSelection != 2) {
				drawImageClip(x, y + 2 * space, 100, 14, 0, 40, menuItemsImage, g);
			}
			if (menuSelection != 3) {
				drawImageClip(x + 5, y + 3 * space, 91, 14, 5, 60, menuItemsImage, g);
			}
			if (menuSelection != 4) {
				drawImageClip(x + 1, y + 4 * space, 96, 17, 2, 80, menuItemsImage, g);
			}
			if (menuSelection != 5) {
				drawImageClip(x + 28, y + 5 * space, 48, 14, 26, 100, menuItemsImage, g);
			}
			if (menuSelection != 6) {
				drawImageClip(x + 8, y + 6 * space, 89, 14, 6, 119, menuItemsImage, g);
			}
			if (menuSelection != 7) {
				drawImageClip(x + 29, y + 7 * space, 46, 14, 27, 140, menuItemsImage, g);
			}
			// the selected item between two markers
			switch (menuSelection) {
				case 0:
					// Continue
					drawImageClip(x - 28, y, 15, 15, 77, 142, selectedItemImage, g);
					drawImageClip(x + 114, y, 15, 15, 93, 142, selectedItemImage, g);
					drawImageClip(x - 11, y, 123, 17, 8, 0, selectedItemImage, g);
					break;
				case 1:
					// New Game
					drawImageClip(x - 32, y + space, 15, 15, 77, 142, selectedItemImage, g);
					drawImageClip(x + 118, y + space, 15, 15, 93, 142, selectedItemImage, g);
					drawImageClip(x - 14, y + space, 131, 17, 4, 20, selectedItemImage, g);
					break;
				case 2:
					// Load Game
					drawImageClip(x - 36, y + 2 * space, 15, 15, 77, 142, selectedItemImage, g);
					drawImageClip(x + 121, y + 2 * space, 15, 15, 93, 142, selectedItemImage, g);
					drawImageClip(x - 19, y + 2 * space, 138, 17, 0, 40, selectedItemImage, g);
					break;
				case 3:
					// Settings
					drawImageClip(x - 29, y + 3 * space, 15, 15, 77, 142, selectedItemImage, g);
					drawImageClip(x + 115, y + 3 * space, 15, 15, 93, 142, selectedItemImage, g);
					drawImageClip(x - 12, y + 3 * space, 125, 18, 7, 60, selectedItemImage, g);
					break;
				case 4:
					// High Scores
					drawImageClip(x - 33, y + 4 * space, 15, 15, 77, 142, selectedItemImage, g);
					drawImageClip(x + 118, y + 4 * space, 15, 15, 93, 142, selectedItemImage, g);
					drawImageClip(x - 15, y + 4 * space, 132, 20, 3, 80, selectedItemImage, g);
					break;
				case 5:
					// Help
					drawImageClip(x + 1, y + 5 * space, 15, 15, 77, 142, selectedItemImage, g);
					drawImageClip(x + 84, y + 5 * space, 15, 15, 93, 142, selectedItemImage, g);
					drawImageClip(x + 19, y + 5 * space, 64, 17, 37, 100, selectedItemImage, g);
					break;
				case 6:
					// About
					drawImageClip(x - 28, y + 6 * space, 15, 15, 77, 142, selectedItemImage, g);
					drawImageClip(x + 113, y + 6 * space, 15, 15, 93, 142, selectedItemImage, g);
					drawImageClip(x - 10, y + 6 * space, 122, 17, 8, 120, selectedItemImage, g);
					break;
				case 7:
					// Exit
					drawImageClip(x + 2, y + 7 * space, 15, 15, 77, 142, selectedItemImage, g);
					drawImageClip(x + 82, y + 7 * space, 15, 15, 93, 142, selectedItemImage, g);
					drawImageClip(x + 20, y + 7 * space, 61, 17, 13, 140, selectedItemImage, g);
					break;
				default:
					break;
			}
			// the "Select" label
			drawImageClip(2, screenHeight - 12, 51, 10, 0, 158, selectedItemImage, g);
			status = true;
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * Draw Settings screen.
	 * 
	 * @param g
	 *            the graphics object
	 * @return a status variable
	 */
	public boolean drawSettingsScreen(Graphics g) {
		boolean status = false;
		try {
			// The screen title is the highlighted Settings strip, placed as in the main menu.
			drawImageClip(screenWidth - 171 - 12, screenHeight / 6 - 15, 125, 18, 7, 60, selectedItemImage, g);
			int x = screenWidth / 2 - 8;
			int y = 110;
			int space = 26;
			// The marker sits at ON only if the sound is on and players could be created;
			// loadMusic clears both flags when creation fails.
			if (soundOn && musicAvailable) {
				drawChars(g, ">>".toCharArray(), x - 18, y);
				drawChars(g, "ON".toCharArray(), x, y);
				drawChars(g, "OFF".toCharArray(), x, y + space);
				drawChars(g, "SOUND ON".toCharArray(), x - 27, y + space * 3);
			} else {
				drawChars(g, ">>".toCharArray(), x - 18, y + space);
				drawChars(g, "ON".toCharArray(), x, y);
				drawChars(g, "OFF".toCharArray(), x, y + space);
				drawChars(g, "SOUND OFF".toCharArray(), x - 27, y + space * 3);
			}
			status = true;
		} catch (Exception e) {
			logMessage("Exception in settingScreen" + e.toString(), false);
		}
		return status;
	}

	/**
	 * Draw the current help page.
	 * 
	 * @param g
	 *            the graphics object
	 * @return a status variable
	 */
	public boolean drawHelpScreen(Graphics g) {
		boolean status = false;
		try {
			drawImageClip(screenWidth - 171 + 19, screenHeight / 6 - 15, 64, 17, 37, 100, selectedItemImage, g);
			int x = 11;
			int y = 70;
			int space = 22;
			g.setColor(143, 249, 43);
			if (textLines != null) {
				// The previous page is dropped and the collector asked to run before every rewrap,
				// which happens on every paint.
				textLines = null;
			}
			System.gc();
			Runtime.getRuntime().gc();
			switch (helpPage) {
				case 1:
					// The runs of spaces make each key name wrap onto its own line at screen
					// widths near 240; '*' starts each new key entry.
					textLines = wrapText("LEFT ARROW : PRESS 4 OR                        LEFTARROW *RIGHT ARROW: PRESS 6 OR                        RIGHTARROW *TOP ARROW  : PRESS 2 OR                        UPARROW *DOWN ARROW : PRESS 8 OR                        DOWNARROW ",
							0, 0);
					// Unused slots are null and skipped, so lines are packed 22 pixels apart.
					for (int i = 0; i < textLines.length; i++) {
						if (textLines[i] != null) {
							drawChars(g, textLines[i].toCharArray(), x, y);
							y += space;
						}
					}
					// scroll marker
					drawImageClip(screenWidth / 2, screenHeight - 42, 11, 9, 11, 0, scrollCursorImage, g);
					break;
				case 2:
					textLines = wrapText("YOU NEED TO HIT THE *ARROW WHEN IT IS *HIGHLIGHTED AT THE TOP *OF THE SCREEN. *HIT ON ARROWS : *             100 POINTS. *CONTINUOUS HIT ON *ARROWS : BONUS POINTS. ",
							0, 0);
					for (int i = 0; i < textLines.length; i++) {
						if (textLines[i] != null) {
							drawChars(g, textLines[i].toCharArray(), x, y);
							y += space;
						}
					}
					drawImageClip(screenWidth / 2 - 11, screenHeight - 42, 22, 9, 0, 0, scrollCursorImage, g);
					break;
				case 3:
					textLines = wrapText("HIT ON BLUE ARROWS : *BONUS POINTS OTHERWISE *100 POINTS REDUCED. *HITS THE WRONG ARROW 15 *TIMES OR NOT HIT THE *KEY : LOSES ONE LIFE. *TO COMPLETE THE LEVEL, *YOU NEED TO KEEP YOUR *PERFORMANCE RATE GOOD. ",
							0, 0);
					for (int i = 0; i < textLines.length; i++) {
						if (textLines[i] != null) {
							drawChars(g, textLines[i].toCharArray(), x, y);
							y += space;
						}
					}
					drawImageClip(screenWidth / 2, screenHeight - 42, 11, 9, 0, 0, scrollCursorImage, g);
					break;
				default:
					break;
			}
			status = true;
		} catch (Exception e) {
			logMessage("Exception in helpScreen" + e.toString(), false);
		}
		return status;
	}

	/**
	 * Draw about screen.
	 * 
	 * @param g
	 *            the graphics object
	 * @return the status
	 */
	public boolean drawAboutScreen(Graphics g) {
		boolean status = false;
		try {
			drawImageClip(screenWidth - 171 - 10, screenHeight / 6 - 15, 122, 17, 8, 120, selectedItemImage, g);
			int x = screenWidth / 2 - 8;
			int y = 70;
			int space = 28;
			g.setColor(255, 255, 255);
			if (textLines != null) {
				textLines = null;
			}
			System.gc();
			Runtime.getRuntime().gc();
			// Each line is centred separately; '*' marks where lines break.
			textLines = wrapText("NIMBUS STUDIO IS A *COMPANY DEDICATED *TO MAKING FUN GAMES. *FOR MORE DETAILS *LOG ON TO * WWW.NIMBUSSTUDIO.EXAMPLE. ",
					0, 0);
			for (int i = 0; i < textLines.length; i++) {
				if (textLines[i] != null) {
					drawCenteredText(textLines[i], y, g);
					y += space;
				}
			}
			status = true;
		} catch (Exception e) {
			logMessage("Exception in aboutScreen" + e.toString(), false);
		}
		return status;
	}

	/**
	 * Sets the default values for a new game.
	 * 
	 * @return TRUE if operation was successful
	 */
	public boolean setNewGame() {
		boolean status = false;
		try {
			// Everything a game needs starts over; levelUpPending and fromPausedGame are not
			// touched here.
			currentLevel = 1;
			explosionVisible = false;
			arrowMissed = false;
			hitBonusVisible = false;
			bonusArrowPending = false;
			scoreVisible = false;
			arrowActive = false;
			missFlag = false;
			hitRegistered = false;
			loseSoundPlayed = false;
			endSoundPlayed = false;
			bonusMessageType = 0;
			lifeLostTimer = 0;
			effectTimer = 0;
			consecutiveHits = 0;
			bonusTimer = 0;
			endTimer = 0;
			spawnTimer = 0;
			pauseTimer = 0;
			arrowSpeed = 0;
			missesLeft = 15;
			lives = 5;
			totalScore = 0L;
			arrowsSpawned = 0;
			totalHits = 0;
			bonusScoreY = screenHeight / 2 + 18;
			arrowSprites = null;
			arrowSprites = new Vector();
			gameCompleted = false;
			// The level 1 images are reloaded here, so loadGameImages finds them present and skips
			// them.
			if (backgroundImage != null) {
				backgroundImage = null;
			}
			if (scene1Layer1 != null) {
				scene1Layer1 = null;
			}
			System.gc();
			if (backgroundImage == null) {
				backgroundImage = Image.createImage("/background4.png");
			}
			if (scene1Layer1 == null) {
				scene1Layer1 = Image.createImage("/background4_1.png");
			}
			// statusY is derived from the fixed height for the score bar.
			statusY = screenHeight - 20;
			status = true;
		} catch (Exception e) {
			logMessage("Error in setNewGame : " + e, false);
		}
		return status;
	}

	/**
	 * Resets the level state and reloads the level images.
	 * 
	 * @return TRUE if operation was successful
	 */
	public boolean resetLevel() {
		boolean status = false;
		try {
			// The arrow list is replaced, so arrows of a failed or finished level disappear;
			// score, lives and currentLevel stay.
			arrowSprites = null;
			arrowSprites = new Vector();
			explosionVisible = false;
			arrowMissed = false;
			hitBonusVisible = false;
			bonusArrowPending = false;
			scoreVisible = false;
			arrowActive = false;
			missFlag = false;
			hitRegistered = false;
			loseSoundPlayed = false;
			endSoundPlayed = false;
			gameCompleted = false;
			bonusTimer = 0;
			endTimer = 0;
			bonusMessageType = 0;
			lifeLostTimer = 0;
			spawnTimer = 0;
			arrowSpeed = 0;
			pauseTimer = 0;
			effectTimer = 0;
			consecutiveHits = 0;
			arrowsSpawned = 0;
			totalHits = 0;
			missesLeft = 15;
			bonusScoreY = screenHeight / 2 + 18;
			// The background is always dropped and reloaded, so a level change never shows the old
			// level's picture.
			if (backgroundImage != null) {
				backgroundImage = null;
			}
			System.gc();
			switch (currentLevel) {
				case 1:
					if (scene1Layer1 != null) {
						scene1Layer1 = null;
					}
					System.gc();
					if (backgroundImage == null) {
						backgroundImage = Image.createImage("/background4.png");
					}
					if (scene1Layer1 == null) {
						scene1Layer1 = Image.createImage("/background4_1.png");
					}
					break;
				case 2:
					if (scene2Layer1 != null) {
						scene2Layer1 = null;
					}
					System.gc();
					if (backgroundImage == null) {
						backgroundImage = Image.createImage("/background2.png");
					}
					if (scene2Layer1 == null) {
						scene2Layer1 = Image.createImage("/background2_1.png");
					}
					break;
				case 3:
					if (scene3Layer1 != null) {
						scene3Layer1 = null;
					}
					if (scene3Layer2 != null) {
						scene3Layer2 = null;
					}
					if (scene3Layer3 != null) {
						scene3Layer3 = null;
					}
					if (scene3Layer4 != null) {
						scene3Layer4 = null;
					}
					System.gc();
					if (backgroundImage == null) {
						backgroundImage = Image.createImage("/background3.png");
					}
					if (scene3Layer1 == null) {
						scene3Layer1 = Image.createImage("/background3_1.png");
					}
					if (scene3Layer2 == null) {
						scene3Layer2 = Image.createImage("/background3_2.png");
					}
					if (scene3Layer3 == null) {
						scene3Layer3 = Image.createImage("/background3_3.png");
					}
					if (scene3Layer4 == null) {
						scene3Layer4 = Image.createImage("/background3_4.png");
					}
					break;
				// Level 4 frees and reloads the level 1 ground strip along with its own four
				// layers, matching loadGameImages.
				case 4:
					if (scene1Layer1 != null) {
						scene1Layer1 = null;
					}
					if (scene4Layer4 != null) {
						scene4Layer4 = null;
					}
					if (scene4Layer3 != null) {
						scene4Layer3 = null;
					}
					if (scene4Layer1 != null) {
						scene4Layer1 = null;
					}
					if (scene4Layer2 != null) {
						scene4Layer2 = null;
					}
					System.gc();
					if (backgroundImage == null) {
						backgroundImage = Image.createImage("/background4.png");
					}
					if (scene1Layer1 == null) {
						scene1Layer1 = Image.createImage("/background4_1.png");
					}
					if (scene4Layer4 == null) {
						scene4Layer4 = Image.createImage("/background3_4.png");
					}
					if (scene4Layer1 == null) {
						scene4Layer1 = Image.createImage("/background3_1.png");
					}
					if (scene4Layer2 == null) {
						scene4Layer2 = Image.createImage("/background3_2.png");
					}
					if (scene4Layer3 == null) {
						scene4Layer3 = Image.createImage("/background3_3.png");
					}
					break;
				case 5:
					if (scene5Layer1 != null) {
						scene5Layer1 = null;
					}
					System.gc();
					if (backgroundImage == null) {
						backgroundImage = Image.createImage("/background2.png");
					}
					if (scene5Layer1 == null) {
						scene5Layer1 = Image.createImage("/background2_1.png");
					}
					break;
				// Level 6 loads the same files as level 4 into its own fields.
				case 6:
					if (scene6Layer1 != null) {
						scene6Layer1 = null;
					}
					if (scene6Layer2 != null) {
						scene6Layer2 = null;
					}
					if (scene6Layer3 != null) {
						scene6Layer3 = null;
					}
					if (scene6Layer4 != null) {
						scene6Layer4 = null;
					}
					if (scene6Base != null) {
						scene6Base = null;
					}
					System.gc();
					if (backgroundImage == null) {
						backgroundImage = Image.createImage("/background4.png");
					}
					if (scene6Layer1 == null) {
						scene6Layer1 = Image.createImage("/background3_1.png");
					}
					if (scene6Layer2 == null) {
						scene6Layer2 = Image.createImage("/background3_2.png");
					}
					if (scene6Layer3 == null) {
						scene6Layer3 = Image.createImage("/background3_3.png");
					}
					if (scene6Layer4 == null) {
						scene6Layer4 = Image.createImage("/background3_4.png");
					}
					if (scene6Base == null) {
						scene6Base = Image.createImage("/background4_1.png");
					}
					break;
				// Levels outside 1 to 6 get only a background.
				default:
					if (backgroundImage == null) {
						backgroundImage = Image.createImage("/background4.png");
					}
					break;
			}
			status = true;
		} catch (Exception e) {
			logMessage("Error in resetLevel : " + e, false);
		}
		return status;
	}

	/**
	 * Random integer within an interval.
	 * 
	 * @param min
	 *            the lowest value, inclusive
	 * @param max
	 *            the highest value, inclusive
	 * 
	 * @return random integer between min and max
	 */
	public static int randomInt(int min, int max) {
		// >>> 1 makes the value non-negative, so the remainder lies in 0..max - min; randomInt(1,
		// 4) gives 1 plus 0 to 3.
		return min + Math.abs(random.nextInt() >>> 1) % (max - min + 1);
	}

	/**
	 * Draw a region of a sprite sheet by clipping.
	 * 
	 * @param x
	 *            x position to draw
	 * @param y
	 *            y position to draw
	 * @param regWidth
	 *            width of the region to copy
	 * @param regHeight
	 *            height of the region to copy
	 * @param anchorX
	 *            the x position of the region in the sprite sheet
	 * @param anchorY
	 *            the y position of the region in the sprite sheet
	 * @param spriteSheet
	 *            the sprite sheet to draw from
	 * @param g
	 *            the graphic object
	 * @return TRUE if the operation was successful
	 */
	public boolean drawImageClip(int x, int y, int regWidth, int regHeight, int anchorX, int anchorY, Image spriteSheet, Graphics g) {
		boolean status = false;
		try {
			// The clip is the destination rectangle, and the sheet is drawn shifted by the
			// region's position so only that region shows; for example drawing at (16, 30) from
			// (0, 31) places the sheet at (16, -1).
			g.setClip(x, y, regWidth, regHeight);
			// A null sheet draws nothing, but the clip is still reset.
			if (spriteSheet != null) {
				g.drawImage(spriteSheet, x - anchorX, y - anchorY, Graphics.TOP | Graphics.LEFT);
			}
			// The full-screen clip is restored for the next drawing call.
			g.setClip(0, 0, screenWidth, screenHeight);
			status = true;
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * Draw the dancer animation. hitKey selects the move (1 up, 2 left, 3 right, 4 down, otherwise the idle
	 * dance); a move ends by returning to the idle dance.
	 * 
	 * @param g
	 *            the graphics object to use for the double buffer
	 * @return TRUE if the operation was successful
	 */
	public boolean drawDancer(Graphics g) {
		boolean status = false;
		try {
			// Every move has 9 poses played forwards to 5 and back, so pose 1 matches 9, 2 matches
			// 8 and so on.
			switch (hitKey) {
				case 1:
					animTick++;
					// animFrame moves on when animTick passes 4, that is on every fifth paint; a
					// move from pose 1 lasts 8 steps of 5 paints plus 5 paints on pose 9, about 45
					// paints.
					if (animTick > 4) {
						animTick = 0;
						if (animFrame < 9) {
							animFrame++;
						} else {
							// After the last pose the dancer returns to the idle dance from its
							// first pose.
							animFrame = 1;
							hitKey = 0;
						}
					}
					switch (animFrame) {
						case 1:
						case 9:
							// Poses are drawn left of the right edge at y 155 (299 - 144); each
							// pose has its own x because the poses differ in width.
							drawImageClip(screenWidth - 102 - 22, screenHeight - 144, 37, 84, 70, 0, girlImage2, g);
							break;
						case 2:
						case 8:
							drawImageClip(screenWidth - 117 - 22, screenHeight - 144, 48, 84, 108, 0, girlImage2, g);
							break;
						case 3:
						case 7:
							drawImageClip(screenWidth - 117 - 22, screenHeight - 144, 44, 85, 0, 84, girlImage2, g);
							break;
						case 4:
						case 6:
							drawImageClip(screenWidth - 106 - 22, screenHeight - 144, 32, 85, 45, 84, girlImage2, g);
							break;
						case 5:
							drawImageClip(screenWidth - 92 - 22, screenHeight - 144, 31, 84, 78, 85, girlImage2, g);
							break;
						default:
							break;
					}
					break;
				case 2:
					animTick++;
					if (animTick > 4) {
						animTick = 0;
						if (animFrame < 9) {
							animFrame++;
						} else {
							animFrame = 1;
							hitKey = 0;
						}
					}
					switch (animFrame) {
						case 1:
						case 9:
							drawImageClip(screenWidth - 92 - 22, screenHeight - 144, 36, 84, 0, 0, girlImage, g);
							break;
						case 2:
						case 8:
							drawImageClip(screenWidth - 85 - 22, screenHeight - 144, 43, 84, 37, 0, girlImage, g);
							break;
						case 3:
						case 7:
							drawImageClip(screenWidth - 78 - 22, screenHeight - 144, 36, 84, 81, 0, girlImage, g);
							break;
						case 4:
						case 6:
							drawImageClip(screenWidth - 74 - 22, screenHeight - 144, 26, 84, 118, 0, girlImage, g);
							break;
						case 5:
							drawImageClip(screenWidth - 103 - 22, screenHeight - 144, 37, 83, 0, 84, girlImage, g);
							break;
						default:
							break;
					}
					break;
				case 3:
					animTick++;
					if (animTick > 4) {
						animTick = 0;
						if (animFrame < 9) {
							animFrame++;
						} else {
							animFrame = 1;
							hitKey = 0;
						}
					}
					switch (animFrame) {
						case 1:
						case 9:
							drawImageClip(screenWidth - 103 - 22, screenHeight - 144, 37, 83, 0, 84, girlImage, g);
							break;
						case 2:
						case 8:
							drawImageClip(screenWidth - 112 - 22, screenHeight - 144, 30, 83, 39, 84, girlImage, g);
							break;
						case 3:
						case 7:
							drawImageClip(screenWidth - 129 - 22, screenHeight - 144, 32, 83, 70, 84, girlImage, g);
							break;
						case 4:
						case 6:
							drawImageClip(screenWidth - 135 - 22, screenHeight - 144, 33, 83, 103, 84, girlImage, g);
							break;
						case 5:
							drawImageClip(screenWidth - 78 - 22, screenHeight - 144, 40, 84, 0, 0, girlImage2, g);
							break;
						default:
							break;
					}
					break;
				case 4:
					animTick++;
					if (animTick > 4) {
						animTick = 0;
						if (animFrame < 9) {
							animFrame++;
						} else {
							animFrame = 1;
							hitKey = 0;
						}
					}
					switch (animFrame) {
						case 1:
						case 9:
							drawImageClip(screenWidth - 86 - 22, screenHeight - 144, 46, 85, 110, 84, girlImage2, g);
							break;
						case 2:
						case 8:
							drawImageClip(screenWidth - 92 - 22, screenHeight - 144, 31, 84, 78, 85, girlImage2, g);
							break;
						case 3:
						case 7:
							drawImageClip(screenWidth - 106 - 22, screenHeight - 144, 32, 85, 45, 84, girlImage2, g);
							break;
						case 4:
						case 6:
							drawImageClip(screenWidth - 117 - 22, screenHeight - 144, 44, 85, 0, 84, girlImage2, g);
							break;
						case 5:
							drawImageClip(screenWidth - 117 - 22, screenHeight - 144, 48, 84, 108, 0, girlImage2, g);
							break;
						default:
							break;
					}
					break;
				// The idle dance runs 31 poses forwards to 16 and back, again advancing every
				// fifth paint.
				default:
					// idle dance
					animTick++;
					if (animTick > 4) {
						animTick = 0;
						if (animFrame < 31) {
							animFrame++;
						} else {
							animFrame = 1;
							hitKey = 0;
						}
					}
					switch (animFrame) {
						case 1:
						case 31:
							drawImageClip(screenWidth - 92 - 22, screenHeight - 144, 36, 84, 0, 0, girlImage, g);
							break;
						case 2:
						case 30:
							drawImageClip(screenWidth - 85 - 22, screenHeight - 144, 43, 84, 37, 0, girlImage, g);
							break;
						case 3:
						case 29:
							drawImageClip(screenWidth - 78 - 22, screenHeight - 144, 36, 84, 81, 0, girlImage, g);
							break;
						case 4:
						case 28:
							drawImageClip(screenWidth - 74 - 22, screenHeight - 144, 26, 84, 118, 0, girlImage, g);
							break;
						case 5:
						case 27:
							drawImageClip(screenWidth - 103 - 22, screenHeight - 144, 37, 83, 0, 84, girlImage, g);
							break;
						case 6:
						case 26:
							drawImageClip(screenWidth - 112 - 22, screenHeight - 144, 30, 83, 39, 84, girlImage, g);
							break;
						case 7:
						case 25:
							drawImageClip(screenWidth - 129 - 22, screenHeight - 144, 32, 83, 70, 84, girlImage, g);
							break;
						case 8:
						case 24:
							drawImageClip(screenWidth - 135 - 22, screenHeight - 144, 33, 83, 103, 84, girlImage, g);
							break;
						case 9:
						case 23:
							drawImageClip(screenWidth - 78 - 22, screenHeight - 144, 40, 84, 0, 0, girlImage2, g);
							break;
						case 10:
						case 22:
							drawImageClip(screenWidth - 90 - 22, screenHeight - 144, 28, 84, 41, 0, girlImage2, g);
							break;
						case 11:
						case 21:
							drawImageClip(screenWidth - 102 - 22, screenHeight - 144, 37, 84, 70, 0, girlImage2, g);
							break;
						case 12:
						case 20:
							drawImageClip(screenWidth - 117 - 22, screenHeight - 144, 48, 84, 108, 0, girlImage2, g);
							break;
						case 13:
						case 19:
							drawImageClip(screenWidth - 117 - 22, screenHeight - 144, 44, 85, 0, 84, girlImage2, g);
							break;
						case 14:
						case 18:
							drawImageClip(screenWidth - 106 - 22, screenHeight - 144, 32, 85, 45, 84, girlImage2, g);
							break;
						case 15:
						case 17:
							drawImageClip(screenWidth - 92 - 22, screenHeight - 144, 31, 84, 78, 85, girlImage2, g);
							break;
						case 16:
							drawImageClip(screenWidth - 86 - 22, screenHeight - 144, 46, 85, 110, 84, girlImage2, g);
							break;
						// animFrame starts at 0, which lands here and shows the first idle pose.
						default:
							drawImageClip(screenWidth - 92 - 22, screenHeight - 144, 36, 84, 0, 0, girlImage, g);
							break;
					}
					break;
			}
			status = true;
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * Remove finished menu sprites and add a new set when few are left.
	 * 
	 * @return TRUE if the operation was successful
	 */
	public boolean populateMenuSprites() {
		boolean status = false;
		try {
			// Removing while the index moves on means the element that slides into a removed slot
			// is checked on a later call instead.
			for (int i = 0; i < menuSprites.size(); i++) {
				currentSprite = (Arrow) menuSprites.elementAt(i);
				if (currentSprite.finished) {
					menuSprites.removeElement(currentSprite);
				}
			}
			// With fewer than four left, seven more are added, so the set grows back to between 7
			// and 10.
			if (menuSprites.size() < 4) {
				menuSprites.addElement(new Arrow(screenWidth - 220, screenHeight - 220, 9, 9, 0, false, screenWidth, screenHeight, 0, 0, (byte) 2, this));
				menuSprites.addElement(new Arrow(screenWidth - 225, screenHeight - 105, 9, 9, 0, false, screenWidth, screenHeight, 0, 0, (byte) 2, this));
				menuSprites.addElement(new Arrow(screenWidth - 130, screenHeight - 190, 9, 9, 0, false, screenWidth, screenHeight, 0, 0, (byte) 1, this));
				menuSprites.addElement(new Arrow(screenWidth - 125, screenHeight - 290, 9, 9, 0, false, screenWidth, screenHeight, 0, 0, (byte) 2, this));
				menuSprites.addElement(new Arrow(screenWidth - 37, screenHeight - 260, 9, 9, 0, false, screenWidth, screenHeight, 0, 0, (byte) 3, this));
				menuSprites.addElement(new Arrow(screenWidth - 49, screenHeight - 90, 9, 9, 0, false, screenWidth, screenHeight, 0, 0, (byte) 3, this));
				menuSprites.addElement(new Arrow(screenWidth - 36, screenHeight - 180, 9, 9, 0, false, screenWidth, screenHeight, 0, 0, (byte) 1, this));
			}
			status = true;
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * Set the level parameters and draw the animated level background.
	 *
	 * @param g the graphics object
	 *
	 * @return TRUE if the operation was successful
	 */
	public boolean drawLevelBackground(Graphics g) {
		boolean status = false;
		try {
			// Level parameters are set on every frame, so changes apply from the next spawn and
			// the next highlight.
			switch (currentLevel) {
				case 1:
					spawnInterval = 60;
					bonusValue = 1000;
					arrowSpeed = -2;
					levelArrowTarget = 100;
					requiredPercent = 55;
					// a longer pause at each fifth of the level
					if (arrowsSpawned == 21 || arrowsSpawned == 41 || arrowsSpawned == 61 || arrowsSpawned == 81) {
						spawnInterval = 120;
					} else {
						spawnInterval *= 1;
					}
					// Speed bands by arrows spawned: -2 up to 20, -3 to 40, -4 to 60, -2 to 80, -3
					// after that.
					if (arrowsSpawned <= 20) {
						arrowSpeed -= 0;
					} else if (arrowsSpawned <= 40) {
						arrowSpeed -= 1;
					} else if (arrowsSpawned <= 60) {
						arrowSpeed -= 2;
					} else if (arrowsSpawned <= 80) {
						arrowSpeed -= 0;
					} else {
						arrowSpeed -= 1;
					}
					// Background frames change on every fifth paint and cycle through 1 to 4.
					bgTick1++;
					if (bgTick1 > 4) {
						bgTick1 = 0;
						if (bgFrame1 < 4) {
							bgFrame1++;
						} else {
							bgFrame1 = 1;
						}
					}
					switch (bgFrame1) {
						case 1:
							// The 126x126 picture comes from a 2x2 grid on the sheet, at offsets 0
							// and 127, and the ground strip is 48 pixels tall at y 191.
							drawImageClip(56, 40, 126, 126, 0, 0, backgroundImage, g);
							drawImageClip(0, screenHeight - 108, screenWidth, 48, 0, 0, scene1Layer1, g);
							break;
						case 2:
							drawImageClip(56, 40, 126, 126, 127, 0, backgroundImage, g);
							drawImageClip(0, screenHeight - 108, screenWidth, 48, 0, 99, scene1Layer1, g);
							break;
						case 3:
							drawImageClip(56, 40, 126, 126, 0, 127, backgroundImage, g);
							drawImageClip(0, screenHeight - 108, screenWidth, 48, 0, 99, scene1Layer1, g);
							break;
						case 4:
							drawImageClip(56, 40, 126, 126, 127, 127, backgroundImage, g);
							drawImageClip(0, screenHeight - 108, screenWidth, 48, 0, 50, scene1Layer1, g);
							break;
						default:
							drawImageClip(56, 40, 126, 126, 0, 0, backgroundImage, g);
							drawImageClip(0, screenHeight - 108, screenWidth, 48, 0, 0, scene1Layer1, g);
							break;
					}
					break;
				// Level 2 alternates between two full-screen pictures below the top strip.
				case 2:
					spawnInterval = 60;
					bonusValue = 1500;
					arrowSpeed = -3;
					levelArrowTarget = 150;
					requiredPercent = 60;
					if (arrowsSpawned == 31 || arrowsSpawned == 61 || arrowsSpawned == 91 || arrowsSpawned == 121) {
						spawnInterval = 120;
					} else {
						spawnInterval *= 1;
					}
					// Same speed band pattern over 30-arrow fifths: -3, -4, -5, -3, -4.
					if (arrowsSpawned <= 30) {
						arrowSpeed -= 0;
					} else if (arrowsSpawned <= 60) {
						arrowSpeed -= 1;
					} else if (arrowsSpawned <= 90) {
						arrowSpeed -= 2;
					} else if (arrowsSpawned <= 120) {
						arrowSpeed -= 0;
					} else {
						arrowSpeed -= 1;
					}
					bgTick2++;
					if (bgTick2 > 4) {
						bgTick2 = 0;
						if (bgFrame2 < 2) {
							bgFrame2++;
						} else {
							bgFrame2 = 1;
						}
					}
					switch (bgFrame2) {
						case 1:
							g.drawImage(backgroundImage, 0, hudHeight, Graphics.TOP | Graphics.LEFT);
							break;
						case 2:
							g.drawImage(scene2Layer1, 0, hudHeight, Graphics.TOP | Graphics.LEFT);
							break;
						default:
							g.drawImage(backgroundImage, 0, hudHeight, Graphics.TOP | Graphics.LEFT);
							break;
					}
					break;
				// Level 3 spawns closer together: interval 40, speed -2 up to 30 arrows, so a
				// spawn comes when spawnTimer * 2 exceeds 40, after 21 frames.
				case 3:
					spawnInterval = 40;
					bonusValue = 2000;
					arrowSpeed = -1;
					levelArrowTarget = 150;
					requiredPercent = 65;
					// The plain background is drawn, then covered by one of the four layers each
					// frame.
					g.drawImage(backgroundImage, 0, hudHeight, Graphics.TOP | Graphics.LEFT);
					if (arrowsSpawned == 31 || arrowsSpawned == 61 || arrowsSpawned == 91 || arrowsSpawned == 121) {
						spawnInterval = 140;
					} else {
						spawnInterval *= 1;
					}
					if (arrowsSpawned <= 30) {
						arrowSpeed -= 1;
					} else if (arrowsSpawned <= 60) {
						arrowSpeed -= 2;
					} else if (arrowsSpawned <= 90) {
						arrowSpeed -= 3;
					} else if (arrowsSpawned <= 120) {
						arrowSpeed -= 1;
					} else {
						arrowSpeed -= 2;
					}
					bgTick3++;
					if (bgTick3 > 4) {
						bgTick3 = 0;
						if (bgFrame3 < 4) {
							bgFrame3++;
						} else {
							bgFrame3 = 1;
						}
					}
					switch (bgFrame3) {
						case 1:
							g.drawImage(scene3Layer1, 0, hudHeight, Graphics.TOP | Graphics.LEFT);
							break;
						case 2:
							g.drawImage(scene3Layer2, 0, hudHeight, Graphics.TOP | Graphics.LEFT);
							break;
						case 3:
							g.drawImage(scene3Layer3, 0, hudHeight, Graphics.TOP | Graphics.LEFT);
							break;
						case 4:
							g.drawImage(scene3Layer4, 0, hudHeight, Graphics.TOP | Graphics.LEFT);
							break;
						default:
							g.drawImage(backgroundImage, 0, hudHeight, Graphics.TOP | Graphics.LEFT);
							break;
					}
					break;
				// Level 4 draws a full layer and then the animated picture and ground strip of
				// level 1 over it.
				case 4:
					spawnInterval = 40;
					bonusValue = 2500;
					arrowSpeed = -2;
					levelArrowTarget = 200;
					requiredPercent = 70;
					if (arrowsSpawned == 41 || arrowsSpawned == 81 || arrowsSpawned == 121 || arrowsSpawned == 161) {
						spawnInterval = 140;
					} else {
						spawnInterval *= 1;
					}
					if (arrowsSpawned <= 40) {
						arrowSpeed -= 0;
					} else if (arrowsSpawned <= 80) {
						arrowSpeed -= 1;
					} else if (arrowsSpawned <= 120) {
						arrowSpeed -= 2;
					} else if (arrowsSpawned <= 160) {
						arrowSpeed -= 0;
					} else {
						arrowSpeed -= 1;
					}
					bgTick4++;
					if (bgTick4 > 4) {
						bgTick4 = 0;
						if (bgFrame4 < 4) {
							bgFrame4++;
						} else {
							bgFrame4 = 1;
						}
					}
					switch (bgFrame4) {
						case 1:
							g.drawImage(scene4Layer1, 0, hudHeight, Graphics.TOP | Graphics.LEFT);
							drawImageClip(56, 40, 126, 126, 0, 0, backgroundImage, g);
							drawImageClip(0, screenHeight - 108, screenWidth, 48, 0, 0, scene1Layer1, g);
							break;
						case 2:
							g.drawImage(scene4Layer2, 0, hudHeight, Graphics.TOP | Graphics.LEFT);
							drawImageClip(56, 40, 126, 126, 127, 0, backgroundImage, g);
							drawImageClip(0, screenHeight - 108, screenWidth, 48, 0, 99, scene1Layer1, g);
							break;
						case 3:
							g.drawImage(scene4Layer3, 0, hudHeight, Graphics.TOP | Graphics.LEFT);
							drawImageClip(56, 40, 126, 126, 0, 127, backgroundImage, g);
							drawImageClip(0, screenHeight - 108, screenWidth, 48, 0, 99, scene1Layer1, g);
							break;
						case 4:
							g.drawImage(scene4Layer4, 0, hudHeight, Graphics.TOP | Graphics.LEFT);
							drawImageClip(56, 40, 126, 126, 127, 127, backgroundImage, g);
							drawImageClip(0, screenHeight - 108, screenWidth, 48, 0, 50, scene1Layer1, g);
							break;
						default:
							g.drawImage(scene4Layer1, 0, hudHeight, Graphics.TOP | Graphics.LEFT);
							drawImageClip(56, 40, 126, 126, 0, 0, backgroundImage, g);
							drawImageClip(0, screenHeight - 108, screenWidth, 48, 0, 0, scene1Layer1, g);
							break;
					}
					break;
				// Level 5 alternates two pictures like level 2, with faster speeds and 200 arrows.
				case 5:
					spawnInterval = 40;
					bonusValue = 3000;
					arrowSpeed = -3;
					levelArrowTarget = 200;
					requiredPercent = 75;
					if (arrowsSpawned == 41 || arrowsSpawned == 81 || arrowsSpawned == 121 || arrowsSpawned == 161) {
						spawnInterval = 140;
					} else {
						spawnInterval *= 1;
					}
					if (arrowsSpawned <= 40) {
						arrowSpeed -= 0;
					} else if (arrowsSpawned <= 80) {
						arrowSpeed -= 1;
					} else if (arrowsSpawned <= 120) {
						arrowSpeed -= 2;
					} else if (arrowsSpawned <= 160) {
						arrowSpeed -= 0;
					} else {
						arrowSpeed -= 1;
					}
					bgTick5++;
					if (bgTick5 > 4) {
						bgTick5 = 0;
						if (bgFrame5 < 2) {
							bgFrame5++;
						} else {
							bgFrame5 = 1;
						}
					}
					switch (bgFrame5) {
						case 1:
							g.drawImage(backgroundImage, 0, hudHeight, Graphics.TOP | Graphics.LEFT);
							break;
						case 2:
							g.drawImage(scene5Layer1, 0, hudHeight, Graphics.TOP | Graphics.LEFT);
							break;
						default:
							g.drawImage(backgroundImage, 0, hudHeight, Graphics.TOP | Graphics.LEFT);
							break;
					}
					break;
				// The last level: shortest interval, 250 arrows, 80% required, and pauses of 180
				// after each 50 arrows.
				case 6:
					spawnInterval = 20;
					bonusValue = 5000;
					arrowSpeed = -1;
					levelArrowTarget = 250;
					requiredPercent = 80;
					if (arrowsSpawned == 51 || arrowsSpawned == 101 || arrowsSpawned == 151 || arrowsSpawned == 201) {
						spawnInterval = 180;
					} else {
						spawnInterval *= 1;
					}
					if (arrowsSpawned <= 50) {
						arrowSpeed -= 0;
					} else if (arrowsSpawned <= 100) {
						arrowSpeed -= 1;
					} else if (arrowsSpawned <= 150) {
						arrowSpeed -= 2;
					} else if (arrowsSpawned <= 200) {
						arrowSpeed -= 0;
					} else {
						arrowSpeed -= 1;
					}
					bgTick6++;
					if (bgTick6 > 4) {
						bgTick6 = 0;
						if (bgFrame6 < 4) {
							bgFrame6++;
						} else {
							bgFrame6 = 1;
						}
					}
					switch (bgFrame6) {
						case 1:
							g.drawImage(scene6Layer1, 0, hudHeight, Graphics.TOP | Graphics.LEFT);
							drawImageClip(56, 40, 126, 126, 0, 0, backgroundImage, g);
							drawImageClip(0, screenHeight - 108, screenWidth, 48, 0, 0, scene6Base, g);
							break;
						case 2:
							g.drawImage(scene6Layer2, 0, hudHeight, Graphics.TOP | Graphics.LEFT);
							drawImageClip(56, 40, 126, 126, 127, 0, backgroundImage, g);
							drawImageClip(0, screenHeight - 108, screenWidth, 48, 0, 99, scene6Base, g);
							break;
						case 3:
							g.drawImage(scene6Layer3, 0, hudHeight, Graphics.TOP | Graphics.LEFT);
							drawImageClip(56, 40, 126, 126, 0, 127, backgroundImage, g);
							drawImageClip(0, screenHeight - 108, screenWidth, 48, 0, 99, scene6Base, g);
							break;
						case 4:
							g.drawImage(scene6Layer4, 0, hudHeight, Graphics.TOP | Graphics.LEFT);
							drawImageClip(56, 40, 126, 126, 127, 127, backgroundImage, g);
							drawImageClip(0, screenHeight - 108, screenWidth, 48, 0, 50, scene6Base, g);
							break;
						default:
							g.drawImage(scene6Layer1, 0, hudHeight, Graphics.TOP | Graphics.LEFT);
							drawImageClip(56, 40, 126, 126, 0, 0, backgroundImage, g);
							drawImageClip(0, screenHeight - 108, screenWidth, 48, 0, 0, scene6Base, g);
							break;
					}
					break;
				// Levels outside 1 to 6 set only interval and speed; target and required rate keep
				// their previous values.
				default:
					spawnInterval = 40;
					arrowSpeed = -2;
					g.drawImage(backgroundImage, 0, hudHeight, Graphics.TOP | Graphics.LEFT);
					break;
			}
			status = true;
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * Draw and remove the moving arrows and spawn a new one when the spawn timer runs out.
	 * 
	 * @return TRUE if the operation was successful
	 */
	public boolean spawnArrows() {
		boolean status = false;
		try {
			// New arrows start at y 217 (299 - 82).
			int baseY = screenHeight - 82;
			for (int i = 0; i < arrowSprites.size(); i++) {
				currentArrow = (Arrow) arrowSprites.elementAt(i);
				// Finished arrows are skipped when drawing and removed in the next loop.
				if (!currentArrow.finished) {
					currentArrow.draw(backGraphics);
				}
			}
			// delete the arrows that finished their work
			for (int i = 0; i < arrowSprites.size(); i++) {
				currentArrow = (Arrow) arrowSprites.elementAt(i);
				if (currentArrow.finished) {
					arrowSprites.removeElement(currentArrow);
				}
			}
			// The timer stops once the level's arrows are all spawned, so no further arrows
			// appear.
			if (arrowsSpawned < levelArrowTarget) {
				spawnTimer++;
			}
			// Multiplying by the speed spaces arrows by roughly spawnInterval pixels: at speed -2
			// and interval 60 a spawn comes when spawnTimer exceeds 30, after 31 frames, 62 pixels
			// apart.
			if (spawnTimer * -arrowSpeed > spawnInterval) {
				randomSpawnType = randomInt(1, 4);
				spawnTimer = 0;
				// Counted at spawn, which feeds the speed bands, the pauses and the performance
				// percentage.
				arrowsSpawned++;
				// types 11-14 are normal arrows, 15-18 bonus arrows
				switch (randomSpawnType) {
					case 1:
						// A pending bonus turns the next arrow, in whichever lane is drawn, into
						// the bonus type of that lane.
						if (bonusArrowPending) {
							arrowSprites.addElement(new Arrow(screenWidth - lane1X, baseY, 20, 20, 0, false, screenWidth, screenHeight, 0, arrowSpeed, (byte) 15, this));
							bonusArrowPending = false;
							break;
						}
						arrowSprites.addElement(new Arrow(screenWidth - lane1X, baseY, 20, 20, 0, false, screenWidth, screenHeight, 0, arrowSpeed, (byte) 11, this));
						break;
					case 2:
						if (bonusArrowPending) {
							arrowSprites.addElement(new Arrow(screenWidth - lane2X, baseY, 20, 20, 0, false, screenWidth, screenHeight, 0, arrowSpeed, (byte) 16, this));
							bonusArrowPending = false;
							break;
						}
						arrowSprites.addElement(new Arrow(screenWidth - lane2X, baseY, 20, 20, 0, false, screenWidth, screenHeight, 0, arrowSpeed, (byte) 12, this));
						break;
					case 3:
						if (bonusArrowPending) {
							arrowSprites.addElement(new Arrow(screenWidth - lane3X, baseY, 20, 20, 0, false, screenWidth, screenHeight, 0, arrowSpeed, (byte) 17, this));
							bonusArrowPending = false;
							break;
						}
						arrowSprites.addElement(new Arrow(screenWidth - lane3X, baseY, 20, 20, 0, false, screenWidth, screenHeight, 0, arrowSpeed, (byte) 13, this));
						break;
					case 4:
						if (bonusArrowPending) {
							arrowSprites.addElement(new Arrow(screenWidth - lane4X, baseY, 20, 20, 0, false, screenWidth, screenHeight, 0, arrowSpeed, (byte) 18, this));
							bonusArrowPending = false;
							break;
						}
						arrowSprites.addElement(new Arrow(screenWidth - lane4X, baseY, 20, 20, 0, false, screenWidth, screenHeight, 0, arrowSpeed, (byte) 14, this));
						break;
					default:
						arrowSprites.addElement(new Arrow(screenWidth - lane2X, baseY, 20, 20, 0, false, screenWidth, screenHeight, 0, arrowSpeed, (byte) 12, this));
						break;
				}
			}
			status = true;
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * Draw the highlighted arrow on the hit line and the hit explosion.
	 * 
	 * @param g
	 *            the graphics object
	 * @return TRUE if the operation was successful
	 */
	public boolean drawHitEffect(Graphics g) {
		boolean status = false;
		try {
			// While an arrow is highlighted, pauseTimer counts towards the end of the highlight.
			if (arrowActive) {
				pauseTimer++;
				// The highlight lasts spawnInterval / -arrowSpeed frames, 60 / 2 = 30 on level 1;
				// arrowSpeed is always negative here because drawLevelBackground sets it earlier
				// in the frame.
				if (pauseTimer >= spawnInterval / -arrowSpeed) {
					// Clearing hitRegistered lets the next highlighted arrow score.
					hitRegistered = false;
					arrowActive = false;
					pauseTimer = 0;
					// No direction key since the highlight began leaves missFlag set, so the arrow
					// counts as missed and breaks the combo.
					if (missFlag) {
						missesLeft--;
						consecutiveHits = 0;
						// a missed bonus arrow costs points
						if (arrowType == 15 || arrowType == 16 || arrowType == 17 || arrowType == 18) {
							totalScore -= 100L;
						}
					}
				}
				// Normal and bonus arrows of the same direction share a 20x20 highlight at columns
				// 0, 21, 42 and 63 of the arrows sheet.
				switch (arrowType) {
					case 11:
					case 15:
						drawImageClip(hitLaneX, 32, 20, 20, 0, 0, arrowsImage, g);
						break;
					case 12:
					case 16:
						drawImageClip(hitLaneX, 32, 20, 20, 21, 0, arrowsImage, g);
						break;
					case 13:
					case 17:
						drawImageClip(hitLaneX, 32, 20, 20, 42, 0, arrowsImage, g);
						break;
					case 14:
					case 18:
						drawImageClip(hitLaneX, 32, 20, 20, 63, 0, arrowsImage, g);
						break;
					default:
						break;
				}
			}
			if (explosionVisible) {
				effectTimer++;
				// The explosion lasts until effectTimer exceeds 10 (effectDuration + 2), then is
				// hidden and its timer cleared.
				if (effectTimer > effectDuration + 2) {
					effectTimer = 0;
					explosionVisible = false;
				} else {
					int frameX = 0;
					int width = 0;
					int height = 0;
					int drawX = 0;
					int drawY = 0;
					// small explosion, bigger explosion, small explosion
					if (effectTimer <= effectDuration / 4 + 1) {
						frameX = 0;
						width = 15;
						height = 15;
						drawX = hitX + 3;
						drawY = 34;
					} else if (effectTimer < effectDuration / 2 + 3) {
						frameX = 16;
						width = 31;
						height = 31;
						drawX = hitX - 4;
						drawY = 28;
					} else if (effectTimer <= effectDuration + 2) {
						frameX = 0;
						width = 15;
						height = 15;
						drawX = hitX + 3;
						drawY = 34;
					}
					// Frame 10 picks the small burst but draws nothing, leaving one empty frame
					// before the explosion is hidden.
					if (effectTimer < effectDuration + 2) {
						drawImageClip(drawX, drawY, width, height, frameX, 0, explosionImage, g);
					}
				}
			}
			// The wrong-key flag lasts only until this frame.
			if (arrowMissed) {
				arrowMissed = false;
			}
			status = true;
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * Draw the bonus message shown after every ten consecutive hits.
	 * 
	 * @param g
	 *            the graphics object to use
	 * @return TRUE if the operation was successful
	 */
	public boolean drawBonusMessage(Graphics g) {
		boolean status = false;
		try {
			// Each message type shows for effectDuration frames: bonusTimer 1 to 8 draws it, and 9
			// hides it and clears the timer.
			if (hitBonusVisible && bonusMessageType == 1) {
				bonusTimer++;
				if (bonusTimer > effectDuration) {
					bonusTimer = 0;
					hitBonusVisible = false;
				} else {
					// The three messages are cut from rows 41, 58 and 96 of the arrows sheet.
					drawImageClip(screenWidth / 2 - 26, 80, 53, 16, 0, 41, arrowsImage, g);
				}
			}
			if (hitBonusVisible && bonusMessageType == 2) {
				bonusTimer++;
				if (bonusTimer > effectDuration) {
					bonusTimer = 0;
					hitBonusVisible = false;
				} else {
					drawImageClip(screenWidth / 2 - 32, 80, 62, 37, 0, 58, arrowsImage, g);
				}
			}
			if (hitBonusVisible && bonusMessageType == 3) {
				bonusTimer++;
				if (bonusTimer > effectDuration) {
					bonusTimer = 0;
					hitBonusVisible = false;
				} else {
					drawImageClip(screenWidth / 2 - 19, 80, 68, 16, 0, 96, arrowsImage, g);
				}
			}
			status = true;
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * Handle a lost life and the end of the level.
	 * 
	 * @param g
	 *            the graphics object to use
	 * @return TRUE if the operation was successful
	 */
	public boolean drawLifeStatus(Graphics g) {
		boolean status = false;
		try {
			// Once the misses run out, the lost-life message shows for 8 frames, and on the ninth
			// the life is taken and the misses refilled.
			if (missesLeft <= 0) {
				lifeLostTimer++;
				if (lifeLostTimer > effectDuration) {
					missesLeft = 15;
					lives--;
					lifeLostTimer = 0;
				} else {
					g.setColor(0);
					g.fillRect(0, screenHeight / 2 - 24, screenWidth, 11);
					drawCenteredText("YOU LOSE ONE LIFE", screenHeight / 2 - 24, g);
				}
				// Checked in the same frame as the life is taken, so losing the last life goes
				// straight to the game over screen.
				if (lives <= 0) {
					screenState = 11;
					// The flag keeps the game over tune from restarting on the frames before the
					// state change shows.
					if (!loseSoundPlayed) {
						playMusic(2);
						loseSoundPlayed = true;
					}
				}
			}
			// The level ends only when all its arrows have spawned, no explosion is showing and
			// every arrow has left the screen.
			if (arrowsSpawned >= levelArrowTarget && !explosionVisible && arrowSprites.size() == 0) {
				endTimer++;
				// After 16 frames the hit rate decides; on level 1, 55 hits of 100 arrows gives
				// 55, which passes the 55% requirement.
				if (totalHits * 100 / arrowsSpawned >= requiredPercent && endTimer > 15) {
					// Levels 1 to 5 lead to the level complete screen, where the progress may be
					// saved; passing level 6 completes the game.
					if (currentLevel <= 5) {
						screenState = 10;
						playMusic(1);
						levelUpPending = true;
					} else {
						if (!endSoundPlayed) {
							playMusic(3);
							endSoundPlayed = true;
						}
						screenState = 11;
						gameCompleted = true;
					}
				} else if (endTimer > 15) {
					// level failed
					lives--;
					playMusic(13);
					screenState = 12;
				}
			}
			status = true;
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * Save the game progress to record 4.
	 * 
	 * @param level
	 *            the level to continue from
	 * @param score
	 *            the score
	 * @param livesLeft
	 *            the remaining lives
	 * 
	 * @return TRUE if the operation was successful
	 */
	public boolean saveRecord(int level, long score, int livesLeft) {
		boolean status = false;
		try {
			// Opening also creates the default records on first use, so record 4 exists before it
			// is overwritten.
			openRecordStore();
			// The saved game reads level*score#lives; level 3, score 12500 and 4 lives give
			// "3*12500#4".
			String record = "" + level + "*" + score + '#' + livesLeft;
			byte[] recData = record.getBytes();
			try {
				recordStore.setRecord(4, recData, 0, recData.length);
				status = true;
			} catch (Exception e) {
			}
			// The store is closed whether the write succeeded or not.
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * Load the saved game progress from record 4 and start that level.
	 * 
	 * @return TRUE if operation was successful
	 */
	public boolean loadRecords() {
		boolean status = false;
		try {
			openRecordStore();
			String record = readRecord(4);
			try {
				// The store is closed right after reading; the parsing below works on the string
				// alone.
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
			// the record is "level*score#lives"
			int p1 = record.indexOf('*');
			int p2 = record.indexOf('#');
			String levelStr = record.substring(0, p1);
			String scoreStr = record.substring(p1 + 1, p2);
			String livesStr = record.substring(p2 + 1);
			byte level = Byte.parseByte(levelStr);
			// The score is parsed as an int and widened, so a stored score must fit in an int;
			// otherwise the exception ends the load with no state changed.
			long score = Integer.parseInt(scoreStr);
			byte savedLives = Byte.parseByte(livesStr);
			// Saves always store the next level, 2 or above, so level 1 means only the default
			// record exists.
			if (level == 1) {
				// no game to load
				screenState = 7;
				status = true;
			} else {
				currentLevel = level;
				totalScore = score;
				lives = savedLives;
				gameOverImage = null;
				starsImage = null;
				System.gc();
				unloadMenuImages();
				loadGameImages();
				// resetLevel clears the level counters and loads the level's backgrounds while
				// keeping the loaded score and lives.
				status = resetLevel();
				screenState = 8;
			}
			status = true;
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * Save the entered name with the high scores and show them.
	 * 
	 * @param command
	 *            the command to handle
	 * @param displayable
	 *            the displayable
	 */
	public void commandAction(Command command, Displayable displayable) {
		// Only the OK command of the name box acts, and only after the scores were written.
		if (command == okCommand && displayable == nameTextBox && saveHighScores(nameTextBox.getString())) {
			try {
				// saveHighScores closed the store, so it is reopened for the high score screen,
				// which reads it on every paint.
				recordStore = null;
				System.gc();
				openRecordStore();
				fromPausedGame = false;
				loadMenuImages();
			} catch (Exception e) {
			}
			screenState = 6;
			menuSelection = 1;
			// The display switches back from the name box to this canvas.
			game.display.setCurrent(this);
			repaint();
		}
	}

	/**
	 * Open the record store, creating the default records on first use.
	 * 
	 * @return TRUE if the operation was successful
	 */
	public boolean openRecordStore() {
		String defaultRecord = "Player*0:0";
		boolean status;
		try {
			// The store is created if it does not exist yet.
			recordStore = RecordStore.openRecordStore(Constants.recordStoreName, true);
			// On first use four records are added in order, so records 1 to 3 hold default high
			// scores and record 4 the default saved game at level 1.
			if (recordStore.getNumRecords() == 0) {
				// records 1-3 are the high scores, record 4 the saved game
				for (int i = 1; i <= 3; i++) {
					recordStore.addRecord(defaultRecord.getBytes(), 0, defaultRecord.length());
				}
				String defaultSavedGame = "1*1000#5";
				recordStore.addRecord(defaultSavedGame.getBytes(), 0, defaultSavedGame.length());
			}
			status = true;
		} catch (Exception e) {
			logMessage("Exception   in openHS" + e.toString(), false);
			status = false;
		}
		return status;
	}

	/**
	 * Insert the current score into the high scores, sorted by level then by score.
	 * 
	 * @param playerName
	 *            the player name to save with the highscores
	 * @return TRUE if the operation was successful
	 */
	public boolean saveHighScores(String playerName) {
		boolean status = false;
		// Only the first four slots are used: three stored records and the new one.
		int levels[] = new int[10];
		long scores[] = new long[10];
		String records[] = new String[10];
		// A blank name is stored as "Player".
		if (playerName.trim().length() == 0) {
			playerName = "Player";
		}
		// High score records read name*level:score; level and score are found from the last ':'
		// and the last '*'.
		String newRecord = playerName + "*" + currentLevel + ":" + totalScore;
		try {
			int i;
			for (i = 0; i < 3; i++) {
				// records are "name*level:score"
				String line = readRecord(i + 1);
				int p1 = line.lastIndexOf(':');
				int p2 = line.lastIndexOf('*');
				String scoreText = line.substring(p1 + 1);
				String levelText = line.substring(p2 + 1, p1);
				scores[i] = Integer.parseInt(scoreText);
				levels[i] = Integer.parseInt(levelText);
				records[i] = line;
			}
			// After the loop i is 3, so the new entry takes the fourth slot.
			scores[i] = totalScore;
			levels[i] = currentLevel;
			records[i] = newRecord;
			// level-wise sorting
			for (int x = 0; x < 4; x++) {
				for (int y = x + 1; y < 4; y++) {
					if (levels[x] <= levels[y]) {
						int t1 = levels[x];
						levels[x] = levels[y];
						levels[y] = t1;
						long t2 = scores[x];
						scores[x] = scores[y];
						scores[y] = t2;
						String t3 = records[x];
						records[x] = records[y];
						records[y] = t3;
					}
				}
			}
			// score-wise sorting within the same level
			for (int x = 0; x < 4; x++) {
				for (int y = x + 1; y < 4; y++) {
					if (scores[x] <= scores[y] && levels[x] == levels[y]) {
						int t1 = levels[x];
						levels[x] = levels[y];
						levels[y] = t1;
						long t2 = scores[x];
						scores[x] = scores[y];
						scores[y] = t2;
						String t3 = records[x];
						records[x] = records[y];
						records[y] = t3;
					}
				}
			}
			// keep the best three
			for (int k = 0; k < 3; k++) {
				byte[] recData = records[k].getBytes();
				recordStore.setRecord(k + 1, recData, 0, recData.length);
			}
			// The store was opened before the name box was shown and is closed here.
			recordStore.closeRecordStore();
			status = true;
		} catch (Exception e) {
			logMessage("Exception in Adding The record" + e.toString(), false);
		}
		return status;
	}

	/**
	 * Read a record as a string.
	 * 
	 * @param index
	 *            id of the record
	 * 
	 * @return the record, or 20 zero characters if it could not be read
	 */
	public static String readRecord(int index) {
		byte[] data = new byte[20];
		try {
			// If the record cannot be read, the 20-byte default array is turned into the string
			// instead, and the caller's parsing then fails inside its own catch.
			data = recordStore.getRecord(index);
		} catch (Exception e) {
		}
		return new String(data);
	}

	/**
	 * Reset the three high score records to their defaults.
	 * 
	 * @return TRUE if the operation was successful
	 */
	public boolean resetHighScores() {
		String defaultRecord = "Player*0:0";
		boolean status;
		try {
			// The high score screen has the store open already.
			for (int i = 1; i <= 3; i++) {
				recordStore.setRecord(i, defaultRecord.getBytes(), 0, defaultRecord.length());
			}
			status = true;
		} catch (Exception e) {
			status = false;
			logMessage("Exception   in ResetHS" + e.toString(), false);
		}
		return status;
	}

	/**
	 * Check whether the current score beats one of the stored high scores.
	 * 
	 * @return TRUE if the score is a high score
	 */
	public boolean checkHighScore() {
		boolean status = false;
		try {
			// True if the score beats any of the three stored scores; with stored scores 9000,
			// 5000 and 0, a score of 100 qualifies.
			for (int i = 1; i <= 3; i++) {
				String line = readRecord(i);
				int p1 = line.lastIndexOf('*');
				int p2 = line.lastIndexOf(':');
				String levelText = line.substring(p1 + 1, p2);
				String scoreText = line.substring(p2 + 1);
				// The level is parsed only so that a malformed record throws; it plays no part in
				// the comparison.
				Integer.parseInt(levelText);
				long storedScore = Integer.parseInt(scoreText);
				if (totalScore > storedScore) {
					status = true;
				}
			}
		} catch (Exception e) {
			status = false;
			logMessage("Exception   in checkHighScore" + e.toString(), false);
		}
		return status;
	}

	/**
	 * Show the text box for entering the player name.
	 * 
	 * @return TRUE if operation was successful
	 */
	public boolean showNameEntry() {
		boolean status = false;
		try {
			okCommand = new Command(Constants.okLabel, Command.OK, 1);
			// The box allows at most 6 characters of any kind, which bounds the stored names.
			nameTextBox = new TextBox(Constants.nameBoxTitle, Constants.nameBoxText, 6, 0);
			nameTextBox.addCommand(okCommand);
			nameTextBox.setCommandListener(this);
			// The display moves to the name box; the state stays 11 until commandAction returns to
			// the high score screen.
			game.display.setCurrent(nameTextBox);
			status = true;
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * Draw high scores.
	 * 
	 * @param g
	 *            the graphics object to use
	 * 
	 * @return TRUE, also when reading the records failed
	 */
	public boolean drawHighScores(Graphics g) {
		// Columns follow screenWidth / 7; with a width of 240, mx is 32, the level column starts
		// at 90 and the score column at 150.
		int mx = screenWidth / 7 - 2;
		// With the fixed height the headers sit at y 91 and the first row at y 128, rows 34 pixels
		// apart.
		int my = screenHeight / 6 + 5;
		drawImageClip(screenWidth - 171 - 15, screenHeight / 6 - 15, 132, 20, 3, 80, selectedItemImage, g);
		drawChars(g, "NAME".toCharArray(), mx, my + screenHeight / 8);
		drawChars(g, "LEVEL".toCharArray(), mx / 3 * 9, my + screenHeight / 8);
		drawChars(g, "SCORE".toCharArray(), mx * 9 / 2 + 6, my + screenHeight / 8);
		boolean status;
		try {
			for (int i = 1; i <= 3; i++) {
				byte[] bytes = recordStore.getRecord(i);
				String record = new String(bytes);
				int p1 = record.lastIndexOf('*');
				int p2 = record.lastIndexOf(':');
				String name = record.substring(0, p1);
				recordLevelText = record.substring(p1 + 1, p2);
				recordScore = record.substring(p2 + 1);
				// The first record is the best after sorting, so its level and score become the
				// stored best.
				if (i == 1) {
					recordLevel = Integer.parseInt(recordLevelText);
					bestScore = Integer.parseInt(recordScore);
				}
				drawChars(g, name.toCharArray(), mx, my + screenHeight / 4);
				drawChars(g, recordLevelText.toCharArray(), mx / 3 * 9 + 17, my + screenHeight / 4);
				drawChars(g, recordScore.toCharArray(), mx * 9 / 2 + 8, my + screenHeight / 4);
				my += screenHeight / 8 - 3;
			}
			status = true;
		} catch (Exception e) {
			// A failure also returns true, so paint does not take its exit path for this screen.
			status = true;
		}
		return status;
	}

	/**
	 * Create the MIDI player for a tune.
	 * 
	 * @param musicType
	 *            0 intro, 1 level complete, 2 game over, 3 game win, 13 level failed
	 * @return TRUE if operation was successful
	 */
	public boolean loadMusic(int musicType) {
		boolean status = false;
		// Availability is assumed again on every call; a failed creation below turns both music
		// availability and the sound off.
		musicAvailable = true;
		try {
			String mimeType = "audio/midi";
			switch (musicType) {
				case 0:
					// The player is only created here; playMusic starts it.
					introPlayer = Manager.createPlayer(getClass().getResourceAsStream("/Intro.mid"), mimeType);
					break;
				case 1:
					levelCompletePlayer = Manager.createPlayer(getClass().getResourceAsStream("/LevelComplete.mid"), mimeType);
					break;
				case 2:
					gameOverPlayer = Manager.createPlayer(getClass().getResourceAsStream("/GameOver.mid"), mimeType);
					break;
				case 3:
					gameWinPlayer = Manager.createPlayer(getClass().getResourceAsStream("/GameWin.mid"), mimeType);
					break;
				case 13:
					levelFailedPlayer = Manager.createPlayer(getClass().getResourceAsStream("/LevelFailed.mid"), mimeType);
					break;
				default:
					break;
			}
			status = true;
		} catch (Exception e) {
			// no media support
			musicAvailable = false;
			soundOn = false;
		}
		return status;
	}

	/**
	 * Play a tune if the sound is on.
	 * 
	 * @param musicType
	 *            the tune to play
	 * @return TRUE if the operation was successful
	 */
	public boolean playMusic(int musicType) {
		boolean status = false;
		if (soundOn) {
			try {
				// All players are closed first, so one tune plays at a time.
				closeMusic();
				loadMusic(musicType);
				switch (musicType) {
					case 1:
						if (levelCompletePlayer.getState() != Player.STARTED) {
							levelCompletePlayer.start();
						}
						break;
					case 2:
						if (gameOverPlayer.getState() != Player.STARTED) {
							gameOverPlayer.start();
						}
						break;
					case 3:
						if (gameWinPlayer.getState() != Player.STARTED) {
							gameWinPlayer.start();
						}
						break;
					case 13:
						if (levelFailedPlayer.getState() != Player.STARTED) {
							levelFailedPlayer.start();
						}
						break;
					default:
						// The default branch plays the intro, which covers type 0.
						if (introPlayer.getState() != Player.STARTED) {
							introPlayer.start();
						}
						break;
				}
				status = true;
			} catch (Exception e) {
				// On any failure every player is closed.
				closeMusic();
			}
		} else {
			// music won't play, but the program may continue
			status = true;
		}
		return status;
	}

	/**
	 * Stop music.
	 * 
	 * @param musicType
	 *            the tune to stop
	 * @return true if music was stopped
	 */
	public boolean stopMusic(int musicType) {
		boolean status = false;
		// A tune started before the sound was turned off is stopped too. Without media support no
		// player was created, so nothing needs stopping.
		if (musicAvailable) {
			try {
				// Type 0 and unknown types fall to the default branch, which stops the intro.
				switch (musicType) {
					case 1:
						if (levelCompletePlayer.getState() == Player.STARTED) {
							levelCompletePlayer.stop();
						}
						break;
					case 2:
						if (gameOverPlayer.getState() == Player.STARTED) {
							gameOverPlayer.stop();
						}
						break;
					case 3:
						if (gameWinPlayer.getState() == Player.STARTED) {
							gameWinPlayer.stop();
						}
						break;
					case 13:
						if (levelFailedPlayer.getState() == Player.STARTED) {
							levelFailedPlayer.stop();
						}
						break;
					default:
						if (introPlayer.getState() == Player.STARTED) {
							introPlayer.stop();
						}
						break;
				}
				status = true;
			} catch (Exception e) {
			}
		}
		return status;
	}

	/**
	 * Close the music players and free the memory.
	 * 
	 * @return TRUE if operation was successful
	 */
	public boolean closeMusic() {
		boolean status = false;
		try {
			// Each player is closed in its own try, so a player that was never created throws only
			// there and the others are still closed.
			try {
				introPlayer.close();
				introPlayer = null;
			} catch (Exception e) {
			}
			try {
				levelCompletePlayer.close();
				levelCompletePlayer = null;
			} catch (Exception e) {
			}
			try {
				gameOverPlayer.close();
				gameOverPlayer = null;
			} catch (Exception e) {
			}
			try {
				gameWinPlayer.close();
				gameWinPlayer = null;
			} catch (Exception e) {
			}
			try {
				levelFailedPlayer.close();
				levelFailedPlayer = null;
			} catch (Exception e) {
			}
			status = true;
		} catch (Exception e) {
			// Reached only if the outer block itself fails; all players are dropped.
			introPlayer = null;
			levelCompletePlayer = null;
			gameOverPlayer = null;
			gameWinPlayer = null;
			levelFailedPlayer = null;
		}
		return status;
	}
}

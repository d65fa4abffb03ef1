/*
 * Drives whole levels through the keypad and checks GameCanvas's counters after each step. lit()
 * waits for an arrow at the hit line, keyFor() picks its lane's key, and set() moves counters such
 * as arrowsSpawned or totalHits near a level's end, so one hit or none decides it. The screen
 * states checked are 8 playing, 9 pause, 10 level passed, 11 game over, 12 level failed, 6 high
 * scores and 2 the menu. Record 4 holds a save as level*score#lives; records 1 to 3 hold high
 * scores as name*level:score.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;

import org.junit.Test;

/**
 * The levels: arrows, scores, misses, lives, level ends, the high scores, pause and saved games. Counters are
 * set to bring a level near its end; the rest is played with keys.
 */
public class LevelTest extends Phone {

	@Test
	public void litArrowScoresOnceAndWrongOrNoKeyCostsAMiss() {
		open(1);
		assertEquals(8, num("screenState"));
		assertEquals(1, GameCanvas.currentLevel);
		int type = lit();
		key(keyFor(type));
		// The second press for the same lit arrow must add nothing: the score stays 100 and the
		// hits stay 1.
		key(keyFor(type));
		assertEquals(100, num("totalScore"));
		assertEquals(1, num("totalHits"));
		type = lit();
		// The key is UP, or LEFT when the lit type is 11; a wrong key costs one of the 15 misses
		// and ends the run of hits.
		key(keyFor(type == 11 ? 12 : 11));
		assertEquals(14, num("missesLeft"));
		assertEquals(0, num("consecutiveHits"));
		lit();
		// Pressing nothing lets the arrow pass when its window closes, which costs a miss but no
		// points.
		waitUntil("the window to close", 5000, () -> num("missesLeft") == 13);
		assertEquals(100, num("totalScore"));
	}

	@Test
	public void runsOfHitsAddCubesAndSendABlueArrow() {
		open(1);
		set("consecutiveHits", 4);
		key(keyFor(lit()));
		// The run set to 4 makes this the fifth hit in a row: 100 for the hit plus 125, which is
		// 5*5*5.
		assertEquals(100 + 125, num("totalScore"));
		set("consecutiveHits", 9);
		key(keyFor(lit()));
		// The tenth hit in a row adds 100 plus 1000, which is 10*10*10, and shows the hit bonus.
		assertEquals(225 + 100 + 1000, num("totalScore"));
		assertTrue((Boolean) get("hitBonusVisible"));
		// the arrows already rising are let through; the next one spawned is blue
		int type;
		while ((type = lit()) < 15) {
			// Each non-blue arrow is left to pass, and the loop waits for its window to close
			// before it looks for the next lit one.
			waitUntil("the window to close", 5000, () -> !GameCanvas.missFlag || !GameCanvas.arrowActive);
		}
		long score = num("totalScore");
		key(keyFor(type));
		// A hit blue arrow raises the score by 1000.
		assertEquals(score + 1000, num("totalScore"));
		// a blue arrow let through costs 100 and a miss
		set("bonusArrowPending", true);
		// The normal arrows lit before the blue one are hit, so they cost no misses.
		while ((type = lit()) < 15) {
			key(keyFor(type));
		}
		score = num("totalScore");
		long misses = num("missesLeft");
		// The loop waits only for arrowActive to clear, so the blue arrow leaves the hit line
		// unpressed.
		waitUntil("the window to close", 5000, () -> !GameCanvas.arrowActive);
		assertEquals(score - 100, num("totalScore"));
		assertEquals(misses - 1, num("missesLeft"));
	}

	@Test
	public void fifteenMissesCostALifeAndTheLastLifeEndsTheGame() {
		open(1);
		for (int i = 0; i < 15; i++) {
			// The test expects fifteen UP presses, made without waiting for a lit arrow, to use up
			// the 15 misses of a life.
			key(UP);
		}
		waitUntil("a life lost", 3000, () -> num("lives") == 4);
		assertEquals(15, num("missesLeft"));
		set("lives", (byte) 1);
		for (int i = 0; i < 15; i++) {
			key(LEFT);
		}
		waitState(11);
		assertFalse((Boolean) get("gameCompleted"));
		waitUntil("the tune", 3000, () -> playing("gameOverPlayer"));
		// a score of 0 beats no high score: back to the menu
		key(SOFT_RIGHT);
		assertEquals(2, num("screenState"));
		assertSame(canvas, display.getCurrent());
	}

	@Test
	public void passedLevelIsSavedOnceAndTheNextLevelPlays() {
		open(1);
		set("arrowsSpawned", 99);
		set("totalHits", 54);
		// The counter starts at 99 spawned, and 54 hits plus this one makes 55, enough to pass
		// level 1; with 54 the level fails, as the next test shows.
		key(keyFor(lit()));
		waitState(10);
		waitUntil("the tune", 3000, () -> playing("levelCompletePlayer"));
		key(SOFT_LEFT);
		assertEquals("2*100#5", record(4).trim());
		record(4, "1*1000#5");
		// The record was overwritten, so a second save press on the same screen must leave it
		// alone: one save per level end.
		key(SOFT_LEFT);
		assertEquals("1*1000#5", record(4).trim());
		// The right soft key starts level 2 with the score carried over and the spawn counter back
		// at 0.
		key(SOFT_RIGHT);
		assertEquals(8, num("screenState"));
		assertEquals(2, GameCanvas.currentLevel);
		assertEquals(100, num("totalScore"));
		assertEquals(0, num("arrowsSpawned"));
	}

	@Test
	public void failedLevelCostsALifeAndIsRetriedOrLeft() {
		open(1);
		set("arrowsSpawned", 99);
		set("totalHits", 53);
		// 53 hits plus this one makes 54, one short of a pass, so the level fails and a life goes.
		key(keyFor(lit()));
		waitState(12);
		assertEquals(4, num("lives"));
		waitUntil("the tune", 3000, () -> playing("levelFailedPlayer"));
		key(SOFT_RIGHT);
		assertEquals(8, num("screenState"));
		assertEquals(1, GameCanvas.currentLevel);
		assertEquals(0, num("arrowsSpawned"));
		set("arrowsSpawned", 100);
		// With the spawn counter at 100 and no hits, the retry fails and takes another life.
		waitState(12);
		assertEquals(3, num("lives"));
		key(SOFT_LEFT);
		assertEquals(2, num("screenState"));
		// with no lives left, only the right soft key leads on, to game over
		open(1);
		set("lives", (byte) 1);
		set("arrowsSpawned", 100);
		waitState(12);
		// With no lives left, the left soft key does nothing and the screen stays at level failed.
		key(SOFT_LEFT);
		assertEquals(12, num("screenState"));
		key(SOFT_RIGHT);
		assertEquals(11, num("screenState"));
		waitUntil("the tune", 3000, () -> playing("gameOverPlayer"));
	}

	@Test
	public void passingTheLastLevelCompletesTheGame() {
		record(4, "6*5000#3");
		open(2);
		assertEquals(6, GameCanvas.currentLevel);
		set("totalHits", 200);
		set("arrowsSpawned", 250);
		// 200 hits out of 250 spawned passes level 6, the last level; this leads to game over
		// flagged as completed, with the win tune.
		waitState(11);
		assertTrue((Boolean) get("gameCompleted"));
		waitUntil("the tune", 3000, () -> playing("gameWinPlayer"));
	}

	@Test
	public void highScoreAsksForANameAndStoresItSorted() {
		record(1, "Ann*3:900");
		record(2, "Bob*2:5000");
		record(3, "Cy*2:300");
		gameOver("2*1000#1");
		TextBox box = (TextBox) display.getCurrent();
		assertEquals(6, box.getMaxSize());
		box.setString("Dee");
		display.commandAction((javax.microedition.lcdui.Command) get("okCommand"), box);
		assertEquals(6, num("screenState"));
		waitUntil("the high scores", 3000, () -> display.getCurrent() == canvas);
		// The records are ordered by level, then by score. Ann at level 3 leads Bob's 5000 at
		// level 2, Dee's 1000 at level 2 comes after Bob, and Cy's 300 drops out.
		assertEquals("Ann*3:900 Bob*2:5000 Dee*2:1000", record(1).trim() + " " + record(2).trim() + " " + record(3).trim());
		key(SOFT_RIGHT);
		// a blank name is stored as Player
		gameOver("3*1000#1");
		box = (TextBox) display.getCurrent();
		box.setString(" ");
		display.commandAction((javax.microedition.lcdui.Command) get("okCommand"), box);
		// Level 3 with 1000 ties Ann's level and beats her 900, so it goes first; Bob moves to
		// third and Dee drops out.
		assertEquals("Player*3:1000 Ann*3:900 Bob*2:5000", record(1).trim() + " " + record(2).trim() + " " + record(3).trim());
	}

	/**
	 * Load a saved game, lose the last life with 15 misses and leave the game over screen.
	 */
	private void gameOver(String saved) {
		// Record 4 is written before Load Game is chosen, so loading reads the new save.
		record(4, saved);
		open(2);
		for (int i = 0; i < 15; i++) {
			key(RIGHT);
		}
		waitState(11);
		key(SOFT_RIGHT);
		waitUntil("the name entry", 3000, () -> display.getCurrent() instanceof TextBox);
	}

	@Test
	public void pauseAndHidingShowContinueWhichResumes() {
		open(1);
		key(keyFor(lit()));
		key(SOFT_RIGHT);
		assertEquals(9, num("screenState"));
		assertEquals(0, num("menuSelection"));
		key(SELECT);
		assertEquals(8, num("screenState"));
		assertEquals(100, num("totalScore"));
		// Showing another screen hides the canvas, which pauses the game.
		display.setCurrent(new Form("call"));
		waitState(9);
		display.setCurrent(canvas);
		key(SELECT);
		assertEquals(8, num("screenState"));
		assertEquals(1, GameCanvas.currentLevel);
		assertEquals(100, num("totalScore"));
		// The level, the score and the hits survive both pauses.
		assertEquals(1, num("totalHits"));
	}

	@Test
	public void loadGameStartsTheSavedLevel() {
		record(4, "3*4200#2");
		open(2);
		assertEquals(8, num("screenState"));
		assertEquals(3, GameCanvas.currentLevel);
		assertEquals(4200, num("totalScore"));
		assertEquals(2, num("lives"));
		waitUntil("arrows spawned", 5000, () -> num("arrowsSpawned") > 0);
	}

	@Test
	public void dancerAndBackgroundsAnimateOnEveryLevel() {
		for (int level = 1; level <= 6; level++) {
			if (level == 1) {
				open(1);
			} else {
				record(4, level + "*0#5");
				// During play, the right soft key opens the pause menu, and its Load Game reads
				// the record written just above.
				key(SOFT_RIGHT);
				// Continue, then down to Load Game
				key(DOWN);
				key(DOWN);
				key(SELECT);
			}
			assertEquals(level, GameCanvas.currentLevel);
			Set dancer = new HashSet();
			Set background = new HashSet();
			// Forty samples 50 ms apart cover about two seconds: the dancer must show at least
			// three frames and the level's background at least two.
			for (int i = 0; i < 40; i++) {
				dancer.add(get("animFrame"));
				background.add(get("bgFrame" + level));
				sleep(50);
			}
			assertTrue("dancer on level " + level, dancer.size() > 2);
			assertTrue("background on level " + level, background.size() > 1);
		}
	}

	@Test
	public void menuStarsTwinkleWithoutEnd() {
		open(5);
		Vector stars = canvas.menuSprites;
		waitUntil("stars", 2000, () -> stars.size() > 0);
		Object first = stars.elementAt(0);
		for (int round = 0; round < 3; round++) {
			Object shown = stars.elementAt(0);
			// A star finishes after showing its frames once and is replaced, so element 0 must
			// change in each of the three rounds.
			waitUntil("fresh stars", 3000, () -> stars.size() > 0 && stars.elementAt(0) != shown);
		}
		assertNotEquals(first, stars.elementAt(0));
	}
}

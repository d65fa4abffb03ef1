/*
 * Presses keys from the main menu and checks GameCanvas's screenState and other fields for each
 * screen it opens: 3 Settings, 4 Help, 5 About, 6 high scores and 7 Load Game with nothing saved.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The start, the main menu and the screens it opens.
 */
public class MenuTest extends Phone {

	@Test
	public void startShowsLogoThenSplashWithIntroThenMenu() {
		// Phone.start took both times once; each screen lasts about 3 s, and the windows allow for
		// a slow start.
		assertTrue("logo for 3 s, was " + splashAt, splashAt >= 2900 && splashAt < 6000);
		assertTrue("splash for 3 s, was " + (menuAt - splashAt), menuAt - splashAt >= 2900 && menuAt - splashAt < 5000);
		assertTrue(introAtSplash);
		assertEquals(1, num("menuSelection"));
	}

	@Test
	public void menuMovesAndWrapsBothWays() {
		for (int item = 2; item <= 7; item++) {
			key(DOWN);
			assertEquals(item, num("menuSelection"));
		}
		// DOWN from Exit wraps to New Game, and UP wraps back to Exit.
		key(DOWN);
		assertEquals(1, num("menuSelection"));
		key(UP);
		assertEquals(7, num("menuSelection"));
		// The 2 key moves up, as UP does.
		key(GameCanvas.KEY_NUM2);
		assertEquals(6, num("menuSelection"));
	}

	@Test
	public void settingsTurnTheSoundOffAndOn() {
		open(3);
		assertEquals(3, num("screenState"));
		key(UP);
		assertFalse((Boolean) get("soundOn"));
		key(DOWN);
		assertTrue((Boolean) get("soundOn"));
		key(SOFT_RIGHT);
		assertEquals(2, num("screenState"));
	}

	@Test
	public void helpHasThreePages() {
		open(5);
		assertEquals(4, num("screenState"));
		// The page stops at 1 and at 3 instead of wrapping.
		int[] keys = { DOWN, DOWN, DOWN, UP, UP, UP };
		int[] pages = { 2, 3, 3, 2, 1, 1 };
		for (int i = 0; i < keys.length; i++) {
			key(keys[i]);
			assertEquals(pages[i], num("helpPage"));
		}
		key(SOFT_RIGHT);
		assertEquals(2, num("screenState"));
	}

	@Test
	public void aboutGoesBack() {
		open(6);
		assertEquals(5, num("screenState"));
		key(SOFT_RIGHT);
		assertEquals(2, num("screenState"));
	}

	@Test
	public void highScoresAreShownAndReset() {
		record(1, "Ann*4:9000");
		open(4);
		assertEquals(6, num("screenState"));
		// The best score and its level are read from record 1 after the screen opens.
		waitUntil("the best score read", 2000, () -> num("bestScore") == 9000);
		assertEquals(4, num("recordLevel"));
		key(SOFT_LEFT);
		for (int i = 1; i <= 3; i++) {
			assertEquals("Player*0:0", record(i));
		}
		key(SOFT_RIGHT);
		assertEquals(2, num("screenState"));
	}

	@Test
	public void loadGameWithNothingSaved() {
		// A save of level 1 counts as nothing saved.
		record(4, "1*1000#5");
		open(2);
		assertEquals(7, num("screenState"));
		key(SOFT_RIGHT);
		assertEquals(2, num("screenState"));
	}

	@Test
	public void noTuneStartsWhileTheSoundIsOff() {
		open(3);
		// Either arrow key in Settings flips the sound, so DOWN here turns it off.
		key(DOWN);
		key(SOFT_RIGHT);
		// from Settings up to New Game; the level then ends with nothing hit: level failed
		key(UP);
		key(UP);
		key(SELECT);
		set("arrowsSpawned", 100);
		waitState(12);
		assertFalse(playing("levelFailedPlayer"));
	}
}

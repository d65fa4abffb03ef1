import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it shows the game canvas.
 */
public class Game extends MIDlet {

	public Display display = null;

	private GameCanvas canvas = null;

	/**
	 * Creates the game canvas on the first start and shows it, also when the MIDlet resumes.
	 */
	protected void startApp() {
		// The screen state is 8 on a level, 9 when paused, 10 for a passed level, 11 for game over
		// and 12 for a failed level.
		try {
			if (canvas == null) {
				display = Display.getDisplay(this);
				// Fifteen presses use up the 15 misses. That costs a life, and the miss count is
				// filled again.
				canvas = new GameCanvas(this);
			}
			display.setCurrent(canvas);
		} catch (Exception e) {
			System.out.println("Exception in startApp" + e.toString());
		}
	}

	/**
	 * Nothing to do: the canvas pauses a running game when it is hidden.
	 */
	protected void pauseApp() {
	}

	/**
	 * Nothing to free: the phone closes the players of an ended MIDlet.
	 * 
	 * @param unconditional
	 *            whether the MIDlet must end
	 */
	protected void destroyApp(boolean unconditional) {
	}

	/**
	 * Ends the MIDlet.
	 */
	public void exitGame() {
		destroyApp(true);
		notifyDestroyed();
	}
}

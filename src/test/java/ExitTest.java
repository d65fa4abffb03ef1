import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit ends the MIDlet.
 */
public class ExitTest extends Phone {

	@Test
	public void exitEndsTheMidlet() {
		assertSame(game, MIDletBridge.getCurrentMIDlet());
		key(UP);
		// the ended MIDlet handles no more events: the key is not waited for
		display.keyPressed(SELECT);
		waitUntil("the MIDlet to end", 5000, () -> MIDletBridge.getCurrentMIDlet() != game);
	}
}

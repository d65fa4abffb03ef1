/**
 * The game's settings and texts.
 */
public class Constants {

	// the pause between two frames in milliseconds; arrow speeds are pixels per frame
	public static final int frameDelay = 50;

	// the record store of the high scores (records 1-3) and the saved game (record 4)
	public static final String recordStoreName = "ArrowDance";

	// the name entry TextBox, which holds at most 6 characters
	public static final String okLabel = "OK";
	public static final String nameBoxTitle = "Your name";
	public static final String nameBoxText = "";
}

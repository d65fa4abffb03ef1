import javax.microedition.lcdui.Graphics;

/**
 * A sprite of the game: a rising arrow of a lane (types 11 to 14, blue bonus arrows 15 to 18) or a
 * twinkling menu star (types 1 to 3).
 */
public class Arrow {

	// the y of the hit line, where the canvas draws the highlighted arrow
	private static final int hitLineY = 32;
	// the frames of a star's row and the draws each frame is shown
	private static final int starFrames = 4;
	/**
	 * The position moves before this test. On the draw where an arrow reaches the line it is not
	 * drawn here; the canvas shows it as the lit arrow instead.
	 */
	private static final int starFrameDraws = 3;

	/**
	 * missFlag is left true here and stays true until a key is pressed for the lit arrow.
	 */
	public boolean finished;

	private int x;
	private int y;
	private int width;
	/**
	 * For example, type 17 gives (17 - 11) % 4 * 21 = 42, plus 84 for blue, so it reads column
	 * 126.
	 */
	private int height;
	private int frame;
	private int dx;
	private int dy;
	private byte type;
	private GameCanvas canvas;

	/**
	 * Instantiates a new sprite.
	 * 
	 * @param x
	 *            x position
	 * @param y
	 *            y position
	 * @param width
	 *            width of a frame
	 * @param height
	 *            height of a frame
	 * @param frame
	 *            the first frame
	 * @param finished
	 *            whether the sprite has finished
	 * @param screenWidth
	 *            the screen width (unused: the sprites stay on the screen)
	 * @param screenHeight
	 *            the screen height (unused)
	 * @param dx
	 *            pixels moved right on each draw
	 * @param dy
	 *            pixels moved down on each draw
	 * @param type
	 *            11-14 arrows up, left, right, down, 15-18 their bonus twins, 1-3 stars
	 * @param canvas
	 *            the game canvas
	 */
	Arrow(int x, int y, int width, int height, int frame, boolean finished, int screenWidth, int screenHeight, int dx, int dy, byte type, GameCanvas canvas) {
		// Up from New Game wraps round to Exit, the seventh item.
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.frame = frame;
		this.finished = finished;
		this.dx = dx;
		this.dy = dy;
		this.type = type;
		this.canvas = canvas;
	}

	/**
	 * Move the sprite and draw it. An arrow that reaches the hit line is handed to the canvas as the
	 * highlighted arrow and finishes; a star finishes after showing its frames once.
	 * 
	 * @param g
	 *            the graphics object
	 */
	public void draw(Graphics g) {
		try {
			x += dx;
			y += dy;
			if (type < 11) {
				// the star's row of 9x9 cells is chosen by its type
				canvas.drawImageClip(x, y, width, height, frame / starFrameDraws * width, (type - 1) * height, GameCanvas.starsImage, g);
				frame++;
				if (frame >= starFrames * starFrameDraws) {
					finished = true;
				}
				return;
			}
			if (y <= hitLineY) {
				GameCanvas.arrowActive = true;
				GameCanvas.arrowType = type;
				GameCanvas.hitLaneX = x;
				GameCanvas.missFlag = true;
				finished = true;
				return;
			}
			// row 21 of the sheet holds the rising arrows, the blue ones 84 pixels to the right
			int column = (type - 11) % 4 * 21;
			if (type >= 15) {
				column += 84;
			}
			canvas.drawImageClip(x, y, width, height, column, 21, GameCanvas.arrowsImage, g);
		} catch (Exception e) {
			canvas.logMessage("Exception in Arrow.draw" + e.toString(), false);
		}
	}
}

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.ui.GraphicsUtil;
import app.ui.ResourcePack;

/**
 * A character on the map and in battle: the player (id 0) or an NPC. Its role entry is one line of
 * comma-separated fields: name, sprite sheet, frame width, frame height, hit box x, y, w, h, speed,
 * level, hp, mp, atk, def, exp, gold, turnChance, moving, triggerOnTouch.
 */
public class Actor {
	public int id;
	public String name;
	public int mode;                  // 1 = the player
	public int level, exp, gold, hp, maxHp, mp, maxMp, atk, def;
	public int posX, posY;            // map pixels
	public int screenX, screenY;      // the player's screen pixels
	public byte dir = GameCanvas.DOWN;
	public int boxW, boxH;            // frame size
	public int hitX, hitY, hitW, hitH;
	public int speed;
	// Three frames a row, one row per direction in the order of the dir values.
	public Image[] frames;
	public int frameCount = 3;
	public int animFrame;
	public boolean moving;
	public boolean active = true;
	public boolean triggerOnTouch;
	public int turnChance;
	public String sceneScript, winScript;

	/**
	 * The player's role is read from coPak, an NPC's from the open scene pack.
	 */
	public Actor(String role, int id) {
		this.id = id;
		ResourcePack pack = id == 0 ? iApp.coPak : GameCanvas.sceneData;
		String text = pack.getString(role);
		name = field(text, 1);
		boxW = number(text, 3);
		boxH = number(text, 4);
		hitX = number(text, 5);
		hitY = number(text, 6);
		hitW = number(text, 7);
		hitH = number(text, 8);
		speed = number(text, 9);
		level = number(text, 10);
		hp = maxHp = number(text, 11);
		mp = maxMp = number(text, 12);
		atk = number(text, 13);
		def = number(text, 14);
		exp = number(text, 15);
		gold = number(text, 16);
		turnChance = number(text, 17);
		moving = field(text, 18).equals("true");
		triggerOnTouch = field(text, 19).equals("true");
		frames = GameCanvas.loadImages(pack, field(text, 2), 0, boxW, boxH);
	}

	private static String field(String text, int n) {
		return GraphicsUtil.getTokenAt(text, n, ",").trim();
	}

	private static int number(String text, int n) {
		return GraphicsUtil.parseIntOrZero(field(text, n));
	}

	public void setDirection(int d) {
		dir = (byte) d;
	}

	// d is a step direction (1 up, 2 right, 3 down, 4 left); the actor turns that way.
	public void setFacing(int d) {
		dir = (byte) ((d + 1) % 4 + 1);
	}

	private int stepX(int d) {
		return d == 2 ? speed : d == 4 ? -speed : 0;
	}

	private int stepY(int d) {
		return d == 3 ? speed : d == 1 ? -speed : 0;
	}

	// The map scrolls under the player, so only the map position moves.
	public void move(int d) {
		posX += stepX(d);
		posY += stepY(d);
		nextFrame();
	}

	// Moves on the map and on the screen, as long as the frame stays inside the screen rectangle.
	public void move(int d, int x, int y, int w, int h) {
		int nx = screenX + stepX(d);
		int ny = screenY + stepY(d);
		if (nx >= x && ny >= y && nx + boxW <= x + w && ny + boxH <= y + h) {
			posX += stepX(d);
			posY += stepY(d);
			screenX = nx;
			screenY = ny;
		}
		nextFrame();
	}

	private void nextFrame() {
		if (++animFrame >= frameCount)
			animFrame = 0;
	}

	public void reset() {
		posX = posY = screenX = screenY = animFrame = 0;
	}

	public boolean overlaps(int x, int y) {
		int left = posX + hitX;
		int top = posY + hitY;
		return x >= left && x < left + hitW && y >= top && y < top + hitH;
	}

	public void drawSelf(Graphics g, int offX, int offY) {
		GraphicsUtil.drawImage(g, frames[(dir - 1) * frameCount + animFrame], posX + offX, posY + offY);
	}

	public void draw(Graphics g) {
		draw(g, 0, 0);
	}

	// Battle pose: the player stands on the right facing left, the enemy on the left facing right.
	public void draw(Graphics g, int dx, int dy) {
		if (mode == 1)
			GraphicsUtil.drawImage(g, frames[(GameCanvas.LEFT - 1) * frameCount], 90 + dx, 45 + dy);
		else
			GraphicsUtil.drawImage(g, frames[(GameCanvas.RIGHT - 1) * frameCount], 20 + dx, 45 + dy);
	}
}

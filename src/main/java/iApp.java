/*
 * Entry point: the constructor creates MainCanvas, which starts its loop, fixes the screen size at
 * 128 by 128 and gets the Display, and startApp shows the canvas. Its static fields hold the state
 * that the canvas and menus share.
 */
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import app.ui.ResourcePack;

/**
 *程序入口
 */
public class iApp extends MIDlet {
	public static MainCanvas mainCanvas;
	public static Display display;
	public static iApp instance;
	/**
	 * Set from baseWidth, not from the canvas; all layout code divides this width.
	 */
	public static int screenWidth;
	public static int baseWidth;
	public static int baseHeight;
	public static int screenHeight;
	public static Random random = new Random();
	public static ResourcePack coPak;
	public static ResourcePack maPak;

	public iApp() {
		instance = this;
		mainCanvas = new MainCanvas();
		baseWidth = 128;
		baseHeight = 128;
		screenWidth = baseWidth;
		screenHeight = baseHeight;
		display = Display.getDisplay(this);
	}

	public void startApp() throws MIDletStateChangeException {
		display.setCurrent(mainCanvas);
	}

	public void pauseApp() {
	}

	public void destroyApp(boolean flag) {
		MainCanvas.stopMusic();
	}

	public static String appProperty(String key) {
		return instance.getAppProperty(key);
	}

	/**
	 * Stops the music before telling the platform the MIDlet is done, then clears instance.
	 */
	public static void exit() {
		instance.destroyApp(true);
		instance.notifyDestroyed();
		instance = null;
	}
}

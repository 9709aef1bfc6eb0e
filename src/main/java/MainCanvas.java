/*
 * Runs the app's screens from one background loop: the constructor starts a thread whose run loop
 * calls tick once per frame and gives the rest of each frame to the game's idle work. screenState
 * decides what tick, paint, keyPressed and keyReleased do. The start state loads the resource
 * packs on its second tick and moves to the menu. The menu leads to a new or continued game, help,
 * about or exit, and the game state hands everything to gameScene. The vibration and sound
 * switches are kept as two bytes in record 1 of the "ST" store, and music plays through one shared
 * static Player.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import app.ui.GraphicsUtil;
import app.ui.RecordStoreWrapper;
import app.ui.ResourcePack;

public class MainCanvas extends Canvas implements Runnable
{
	public String statusText;

	/**
	 * Shared with MenuList.draw, so both screens draw text in the same font.
	 */
	public static final Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);

	boolean hasSaveData;
	Image mainImage;
	Image adImage;
	Image audioImage;
	/**
	 * 1 means on and 0 means off; static so the static vibrate can test it without an instance.
	 */
	static byte vibrateOn;
	static byte soundOn;
	static Player player;
	static GameCanvas gameScene;
	private Thread thread;
	/**
	 * Starts as a single space, so the constructor's playMusic(currentMusic, -1) matches the
	 * current name, creates no player, and plays nothing.
	 */
	String currentMusic = " ";
	int menuIndex;
	/**
	 * Cycles 0,1,2,3 in paint and moves the two menu arrows by up to 3 pixels.
	 */
	int blinkFrame;
	/**
	 * Target length of one loop frame in milliseconds, measured from the start of tick.
	 */
	public int frameDelay;
	boolean stopped;
	static int initCount;
	MenuList helpList;
	MenuList aboutList;
	/**
	 * Besides the STATE_ constants it is set to -1 during a switch, which matches no case, so
	 * tick, paint and keys do nothing meanwhile.
	 */
	static byte screenState;

	static final byte STATE_START = 0;
	static final byte STATE_MENU = 1;
	static final byte STATE_GAME = 2;
	static final byte STATE_HELP = 3;
	static final byte STATE_ABOUT = 4;
	static final byte STATE_EXIT = 5;

	/**
	 * Compared directly with the raw key codes in the handlers; the digit codes are the character
	 * codes of '0' to '8' and '*'.
	 */
	public static final byte KEY_NUM0 = 48;
	public static final byte KEY_NUM1 = 49;
	public static final byte KEY_NUM2 = 50;
	public static final byte KEY_NUM4 = 52;
	public static final byte KEY_NUM5 = 53;
	public static final byte KEY_NUM6 = 54;
	public static final byte KEY_NUM8 = 56;
	public static final byte KEY_STAR = 42;
	public static final int KEY_UP = -1;
	public static final int KEY_DOWN = -2;
	public static final int KEY_LEFT = -3;
	public static final int KEY_RIGHT = -4;
	public static final int KEY_FIRE = -5;
	public static final int KEY_SOFT_LEFT = -6;
	public static final int KEY_SOFT_RIGHT = -7;
	public static final int KEY_CLEAR = 9;
	/**
	 * Same value as Graphics.TOP | Graphics.LEFT (16 | 4).
	 */
	public static final int ANCHOR_TOP_LEFT = 20;

	static String appTitle;

	public MainCanvas()
	{
		setFullScreenMode(true);
		stopped = true;
		frameDelay = 1000;
		// Overrides the 1000 set just above, so the loop runs 100 ms frames and begins ticking in
		// STATE_START at once.
		startThread(100);
		try
		{
			// record 1 holds the vibration and sound switches
			RecordStore recordStore = RecordStore.openRecordStore("ST", true);
			// On first run the new store is empty, so a record holding both switches on is added
			// and becomes record 1, which saveSettings later overwrites.
			if (recordStore.getNumRecords() > 0)
			{
				// If the record is shorter than 2 bytes, the read throws, the catch swallows it, and
				// the switches keep their defaults.
				byte[] data = recordStore.getRecord(1);
				vibrateOn = data[0];
				soundOn = data[1];
			}
			else
			{
				soundOn = 1;
				vibrateOn = 1;
				byte[] data = new byte[2];
				data[0] = (data[1] = 1);
				recordStore.addRecord(data, 0, data.length);
			}
			recordStore.closeRecordStore();
			if (soundOn == 1)
				playMusic(currentMusic, -1);
			else
				stopMusic();
			if (vibrateOn == 1)
				vibrate();
		}
		catch (Exception e)
		{}
	}

	/**
	 * Stores the switch at once through saveSettings; vibration already in progress is not
	 * touched.
	 */
	public void setVibrateOn(boolean flag)
	{
		if (flag)
			vibrateOn = 1;
		else
			vibrateOn = 0;
		saveSettings();
	}

	/**
	 * Turning sound on replays currentMusic, looping with -1; turning it off only stops the
	 * player, which stays open for a later replay.
	 */
	public void setSoundOn(boolean flag)
	{
		if (flag)
		{
			soundOn = 1;
			playMusic(currentMusic, -1);
		}
		else
		{
			soundOn = 0;
			stopMusic();
		}
		saveSettings();
		repaint();
	}

	/**
	 * Returns true only when a text message was created and sent and the connection then closed
	 * without error. Any exception, or a connection that never opened, gives false.
	 */
	public boolean sendSms(String number, String text)
	{
		MessageConnection messageConnection = null;
		boolean flag = true;
		try
		{
			StringBuffer addr = new StringBuffer("sms://");
			addr.append(number);
			String address = addr.toString();
			messageConnection = (MessageConnection) Connector.open(address);
			if (messageConnection.newMessage("text") == null)
			{
				flag = false;
			}
			else
			{
				TextMessage textMessage = (TextMessage) messageConnection.newMessage("text");
				textMessage.setAddress(address);
				// The concatenation turns a null text into the four letters "null" instead of
				// throwing.
				textMessage.setPayloadText("" + text);
				messageConnection.send(textMessage);
			}
		}
		catch (IOException e)
		{
			flag = false;
		}
		catch (Throwable t)
		{
			flag = false;
		}
		if (messageConnection != null)
		{
			try
			{
				messageConnection.close();
				return flag;
			}
			catch (Exception e)
			{
				return false;
			}
		}
		return false;
	}

	/**
	 * Overwrites record 1 with both switches. It relies on the constructor having created that
	 * record, and any store error is swallowed.
	 */
	private void saveSettings()
	{
		try
		{
			RecordStore recordStore = RecordStore.openRecordStore("ST", true);
			byte[] data = new byte[2];
			data[0] = vibrateOn;
			data[1] = soundOn;
			recordStore.setRecord(1, data, 0, 2);
			recordStore.closeRecordStore();
		}
		catch (Exception e)
		{}
	}

	/**
	 * Each record of the "PAK" store is read by id 1 to count and its bytes are passed to
	 * RecordStoreWrapper.deleteStoreNamedIn, so the ids are assumed to run from 1 with no gaps.
	 */
	public void deleteDownloadedPaks()
	{
		RecordStoreWrapper pakIndex = new RecordStoreWrapper();
		pakIndex.openStore("PAK");
		int count = pakIndex.getRecordCount();
		for (int i = 0; i < count; i++)
		{
			byte[] b = pakIndex.getRecord(i + 1);
			RecordStoreWrapper.deleteStoreNamedIn(b);
		}
		pakIndex.closeStore();
	}

	public void keyPressed(int i)
	{
		switch (screenState)
		{
		case STATE_MENU:
			switch (i)
			{
			case KEY_SOFT_LEFT:
			case KEY_FIRE:
			case KEY_NUM5:
				// Menu positions: 0 new game, 1 continue, 2 help, 3 about, 4 exit.
				switch (menuIndex)
				{
				case 0:
					hasSaveData = false;
					enterGame();
					break;

				case 1:
					RecordStoreWrapper saves = new RecordStoreWrapper();
					saves.openStore("S1");
					// Continue only loads a save when store "S1" holds at least one record;
					// otherwise GameCanvas gets false and starts fresh.
					if (saves.getRecordCount() <= 0)
						hasSaveData = false;
					else
						hasSaveData = true;
					saves.closeStore();
					enterGame();
					break;

				case 2:
					// The text is wrapped to 24 pixels less than the screen, 104 at the 128-pixel
					// width.
					helpList = createMenu(GraphicsUtil.wrapText("   -\u5996\u795e\u4f20\u8bf4-\n\n       \u6b27\u6208\u5927\u9646\u4eba\u9b54\u4e4b\u95f4\u6301\u7eed\u4e09\u767e\u5e74\u7684\u6218\u706b\u7ec8\u4e8e\u7184\u706d\u4e86\uff0c\u9b54\u738b\u88ab\u4eba\u7c7b\u7684\u9b54\u6cd5\u5c01\u5370\u5728\u5927\u9ed1\u5c71\u4e0b\uff0c\u5c01\u5370\u9b54\u738b\u7684\u662f\u4e00\u628a\u4e03\u661f\u795e\u5251\uff0c\u5251\u4e0a\u9576\u6709\u4e03\u9897\u5177\u6709\u795e\u529b\u7684\u5b9d\u77f3...\n\n-\u573a\u666f\u4e0b\u8f7d\u8bf4\u660e-\n       \u6e38\u620f\u8fc7\u7a0b\u4e2d\u5c06\u4e0b\u8f7d\u90e8\u5206\u6e38\u620f\u573a\u666f\uff0c\u8bf7\u5f00\u901aGPRS\u670d\u52a1\uff0c\u5e76\u8bbe\u7f6e\u597d\u7f51\u7edc\u8fde\u63a5\u3002\n\n  - \u6309\u952e\u8bf4\u660e -\n\n\u79fb\u52a8\uff1a\n    \u65b9\u5411\u952e\u62162,4,6,8\n\n\u786e\u5b9a\uff1a\n    \u5de6\u529f\u80fd\u952e\u62165\n\n\u53d6\u6d88\u53ca\u6e38\u620f\u83dc\u5355\uff1a\n    \u53f3\u529f\u80fd\u952e\n", iApp.screenWidth - 24));
					screenState = STATE_HELP;
					break;

				case 3:
					aboutList = createMenu(GraphicsUtil.wrapText("   - \u5996\u795e\u4f20\u8bf4-\n\n\u7248\u672c\u53f7\uff1a1.0.0\n\n\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4\n\n000-00000000\n\n", iApp.screenWidth - 24));
					screenState = STATE_ABOUT;
					break;

				case 4:
					iApp.exit();
					break;
				}
				repaint();
				serviceRepaints();
				break;
			case KEY_DOWN:
			case KEY_NUM8:
				// The selection wraps, so with n items, down from n-1 goes to 0 and up from 0 goes
				// to n-1.
				if (menuIndex < GraphicsUtil.mainMenuItems.length - 1)
					menuIndex++;
				else
					menuIndex = 0;
				break;

			case KEY_UP:
			case KEY_NUM2:
				if (menuIndex > 0)
					menuIndex--;
				else
					menuIndex = GraphicsUtil.mainMenuItems.length - 1;
				break;
			case KEY_STAR:
				deleteDownloadedPaks();
				break;
			}

			break;
		case STATE_GAME:
			gameScene.keyPressed(i);
			break;
		case STATE_HELP:
			// The list first takes the key so it can scroll, then either soft key, fire or clear
			// returns to the menu.
			helpList.handleKey(i);
			if (i == KEY_SOFT_RIGHT || i == KEY_SOFT_LEFT || i == KEY_FIRE || i == KEY_CLEAR)
				screenState = STATE_MENU;
			repaint();
			break;
		case STATE_ABOUT:
			aboutList.handleKey(i);
			if (i == KEY_SOFT_RIGHT || i == KEY_SOFT_LEFT || i == KEY_FIRE || i == KEY_CLEAR)
				screenState = STATE_MENU;
			repaint();
			break;
		}
	}

	public MenuList createMenu(String[] aStr)
	{
		// Builds a list of seven rows and one column at (-4, 5) with no cursor or frame, as wide
		// as the screen. It scrolls on its own until the first key press.
		MenuList menuList = new MenuList(aStr, -4, 5, 7, 1);
		menuList.cursorVisible = false;
		menuList.framed = false;
		menuList.cellWidth = iApp.screenWidth;
		menuList.autoScroll = true;
		return menuList;
	}

	public void keyReleased(int i)
	{
		switch (screenState)
		{
		case STATE_GAME:
			gameScene.keyReleased(i);
			break;
		}
	}

	public void tick()
	{
		switch (screenState)
		{
		case STATE_START:
			// initCount is 0 on the first tick, so the packs load only on the second tick, after
			// one start-state repaint.
			if (initCount++ > 0)
				loadResources();
			repaint();
			break;
		case STATE_MENU:
			repaint();
			serviceRepaints();
			break;
		case STATE_GAME:
			gameScene.updateGame();
			break;
		case STATE_HELP:
			helpList.tick();
			repaint();
			break;
		case STATE_ABOUT:
			aboutList.tick();
			repaint();
			break;
		}
	}

	/**
	 * STATE_START and -1 have no case, so nothing is drawn on those frames.
	 */
	public void paint(Graphics g)
	{
		g.setFont(textFont);
		int width = 0;
		switch (screenState)
		{
		case STATE_MENU:
			g.drawImage(mainImage, 0, 0, ANCHOR_TOP_LEFT);
			width = GraphicsUtil.getStringWidth(GraphicsUtil.mainMenuItems[menuIndex]);
			g.setColor(255, 255, 255);
			// Centred with a 4-pixel shift: text 40 wide on a 128-pixel screen starts at
			// (128-40)/2+4 = 48.
			GraphicsUtil.drawOutlinedString(g, GraphicsUtil.mainMenuItems[menuIndex], (iApp.screenWidth - width) / 2 + 4, 80, 0x000000, 0xFFFFFF);
			if (blinkFrame++ >= 3)
				blinkFrame = 0;
			if (audioImage != null)
				g.drawImage(audioImage, (iApp.screenWidth - 9) / 2 + 1, 74 + blinkFrame, ANCHOR_TOP_LEFT);
			if (adImage != null)
				g.drawImage(adImage, (iApp.screenWidth - 9) / 2 + 1, 103 - blinkFrame, ANCHOR_TOP_LEFT);
			break;

		case STATE_GAME:
			gameScene.paint(g);
			break;

		case STATE_HELP:
			g.setColor(0);
			g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
			helpList.draw(g);
			break;

		case STATE_ABOUT:
			g.setColor(0);
			g.fillRect(0, 0, iApp.screenWidth, iApp.screenHeight);
			aboutList.draw(g);
			break;
		}
	}

	public static void vibrate()
	{
		if (vibrateOn == 0)
			return;
		try
		{
			iApp.display.vibrate(300);
		}
		catch (Exception e)
		{
			System.out.println("Vibra Error!");
		}
	}

	/**
	 * Only a name that differs from currentMusic closes the old player and builds a MIDI player
	 * from coPak; then the player, old or new, is stopped, realized, given loopCount (-1 loops
	 * without end) and started.
	 */
	public void playMusic(String name, int loopCount)
	{
		if (soundOn == 0)
			return;
		if (name.compareTo(currentMusic) != 0)
		{
			// While the player is swapped, soundOn reads 0, so another call in that window returns
			// at once; the method sets it back to 1 at the end, even if creation failed.
			soundOn = 0;
			try
			{
				if (player != null)
				{
					player.stop();
					player.close();
					player = null;
					System.gc();
				}
				player = Manager.createPlayer(iApp.coPak.openStream(name), "audio/midi");
			}
			catch (MediaException mediaException)
			{}
			catch (IOException ioException) {}
		}
		Thread.yield();
		if (player != null)
			try
			{
				player.stop();
				player.realize();
				player.setLoopCount(loopCount);
				player.start();
			}
			catch (MediaException mediaException)
			{}
		soundOn = 1;
		// Recorded even when no player was created, so a repeat call with the same name does not
		// try to create it again.
		currentMusic = name;
	}

	/**
	 * Only stops playback; the player stays open so playMusic with the same name can restart it.
	 */
	public static void stopMusic()
	{
		try
		{
			if (player != null)
				player.stop();
		}
		catch (MediaException mediaException)
		{}
	}

	public void onShow()
	{}

	/**
	 * Needs maPak and coPak rebuilt, since enterGame drops maPak; switching to STATE_MENU last
	 * keeps paint from drawing before the images exist.
	 */
	public void loadResources()
	{
		System.gc();
		iApp.maPak = new ResourcePack("/ma.pak");
		iApp.coPak = new ResourcePack("/co.pak");
		mainImage = iApp.maPak.getImage("/main.i");
		adImage = iApp.maPak.getImage("/ad.i");
		audioImage = iApp.maPak.getImage("/au.i");
		menuIndex = 0;
		screenState = STATE_MENU;
	}

	/**
	 * Drops the game and shows the main menu again. The state leaves STATE_GAME first, so the loop
	 * no longer reaches gameScene.
	 */
	public void returnToMenu()
	{
		screenState = -1;
		gameScene = null;
		System.gc();
		loadResources();
	}

	/**
	 * Frees the menu images and maPak before building GameCanvas, and holds screenState at -1 so
	 * the loop never reaches a null or half-built gameScene.
	 */
	public void enterGame()
	{
		mainImage = null;
		adImage = null;
		audioImage = null;
		iApp.maPak = null;
		System.gc();
		screenState = -1;
		gameScene = new GameCanvas(hasSaveData);
		System.gc();
		screenState = STATE_GAME;
	}

	/**
	 * Each frame runs tick once, then busy-waits until frameDelay ms have passed, calling the
	 * game's idle update only while in STATE_GAME.
	 */
	public void run()
	{
		while (!stopped)
		{
			long t = System.currentTimeMillis();
			tick();
			// spend the rest of the frame on the game's idle work
			while (System.currentTimeMillis() - t < frameDelay)
			{
				if (screenState == STATE_GAME)
					gameScene.idleUpdate();
				Thread.yield();
			}
			if (stopped)
				return;
		}
	}

	/**
	 * The loop ends after its current frame's wait, because run checks stopped after the inner
	 * loop.
	 */
	public void stopThread()
	{
		stopped = true;
		thread = null;
		System.gc();
	}

	/**
	 * Each call starts a new thread on this Runnable, so calling it while a loop is still running
	 * gives two loops.
	 */
	public void startThread(int delay)
	{
		frameDelay = delay;
		stopped = false;
		thread = new Thread(this);
		thread.start();
	}

}

/*
 * Exercises downloading of the second scene pack. A shell-script server on port 8765 runs as a
 * child process, or an in-test socket serves a truncated reply. Walking into the first scene's
 * exit is expected to download "/s2.pak", store it in record "s2pak" and list it in "PAK". A
 * failed or cut-short download must keep the first map and store nothing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

/** Jobs 18 and 19: the second scene comes from the download server stand-in; '*' deletes it. */
public class DownloadIT {
	/** The start of the popup of a failed download. */
	static final String FAILED = "\u4e0b\u8f7d\u573a\u666f\u5931\u8d25";
	@Rule
	public final Phone phone = new Phone();
	/**
	 * The server process, if a test started one. It is destroyed and waited for after each test so
	 * that port 8765 is free again.
	 */
	Process server;

	@After
	public void stopServer() throws Exception {
		if (server != null) {
			server.destroy();
			server.waitFor();
		}
	}

	void startServer() throws Exception {
		// Output is discarded. The loop polls a connection every 100 ms and rethrows the last
		// IOException once 15 seconds have passed.
		server = new ProcessBuilder("sh", "stubs/scene-server.sh", "8765").redirectOutput(ProcessBuilder.Redirect.DISCARD)
				.redirectError(ProcessBuilder.Redirect.DISCARD).start();
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			try {
				new Socket("127.0.0.1", 8765).close();
				return;
			} catch (java.io.IOException e) {
				if (System.currentTimeMillis() > end)
					throw e;
				Thread.sleep(100);
			}
		}
	}

	/** From just below the first scene's exit, up into it. */
	void walkIntoTheExit() throws Exception {
		phone.script("012,5");
		phone.awaitMap();
		// Holds UP until the screen leaves MAP, that is, until the exit starts the scene change.
		phone.hold(Phone.UP, () -> phone.screen() != Phone.MAP);
	}

	@Test
	public void aMissingScenePackDownloadsIsKeptAndListedAndTheScriptGoesOn() throws Exception {
		startServer();
		phone.newGame();
		walkIntoTheExit();
		phone.awaitScreen(Phone.ERROR);
		phone.await("the download popup", () -> phone.popup().startsWith("\u4e0b\u8f7d"));
		phone.awaitMap();
		// The downloaded map has 10 columns, while the first map has 20. The 'T' line of the new
		// scene is expected to switch to "/cv.o".
		assertEquals(10, phone.get(phone.game(), "mapCols"));
		assertEquals("/s2.pak", phone.get(phone.game(), "mapName"));
		assertEquals("/cv.o", phone.get(phone.get("iApp", "mainCanvas"), "currentMusic"));
		assertTrue(Phone.stored("s2pak"));
		// The first entry of "PAK" is read with readUTF, a two-byte length followed by the name.
		assertEquals("s2pak", new DataInputStream(new ByteArrayInputStream(Phone.record("PAK"))).readUTF());
		// '*' on the main menu deletes it, so the next visit downloads it again
		phone.option(4);
		phone.await("the main menu", () -> phone.menuState() == 1);
		phone.press(Phone.STAR);
		assertFalse(Phone.stored("s2pak"));
		phone.newGame();
		walkIntoTheExit();
		phone.awaitScreen(Phone.ERROR);
		phone.awaitMap();
		assertEquals(10, phone.get(phone.game(), "mapCols"));
	}

	@Test
	public void aFailedDownloadShowsItsPopupAndReturnsToTheMap() throws Exception {
		// No server is started, so the download must fail and leave the player on the 20-column
		// map at posX 192.
		phone.newGame();
		walkIntoTheExit();
		phone.await("the failure popup", () -> phone.popup().startsWith(FAILED));
		phone.awaitMap();
		assertEquals(20, phone.get(phone.game(), "mapCols"));
		assertEquals(192, phone.playerInt("posX"));
		assertFalse(Phone.stored("s2pak"));
	}

	@Test
	public void aDownloadCutShortFailsAndIsNotKept() throws Exception {
		// a server that promises 100 bytes (the pack's own length field agrees) and closes after 24
		try (ServerSocket cut = new ServerSocket(8765)) {
			new Thread(() -> {
				try (Socket client = cut.accept()) {
					// Reads the request once, up to 4096 bytes, without parsing it.
					client.getInputStream().read(new byte[4096]);
					OutputStream out = client.getOutputStream();
					out.write("HTTP/1.0 200 OK\r\nContent-Length: 100\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
					out.write(new byte[] {0, 0, 0, 100});
					out.write(new byte[20]);
				} catch (java.io.IOException e) {
				}
			}).start();
			phone.newGame();
			walkIntoTheExit();
			phone.await("the failure popup", () -> phone.popup().startsWith(FAILED));
		}
		phone.awaitMap();
		assertEquals(20, phone.get(phone.game(), "mapCols"));
		assertFalse(Phone.stored("s2pak"));
	}

	@Test
	public void aSaveWhoseSceneCannotBeDownloadedReturnsToTheMainMenu() throws Exception {
		phone.newGame();
		phone.option(0);
		phone.awaitMap();
		// the save names its scene pack; on a new start it names one that is not there
		byte[] save = Phone.record("S1");
		String text = new String(save, StandardCharsets.ISO_8859_1);
		// ISO-8859-1 maps each byte to one char, so the string index is also the byte index. The
		// offset of 2 lands on the digit in "/s1.pak", turning it into "/s2.pak".
		save[text.indexOf("/s1.pak") + 2] = '2';
		// Restarts the phone rule, then writes the edited save as the "S1" record before Continue
		// is chosen.
		phone.after();
		phone.before();
		RecordStore store = RecordStore.openRecordStore("S1", true);
		store.addRecord(save, 0, save.length);
		store.closeRecordStore();
		phone.press(Phone.DOWN);
		phone.press(Phone.FIRE);
		phone.await("the main menu", () -> phone.menuState() == 1);
		assertTrue(phone.popup().startsWith(FAILED));
	}
}

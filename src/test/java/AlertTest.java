/*
 * The alert: the device mask from the options and the drive table, the alert as main raises it with
 * every notifier on, and the notifiers' own branches, all through the stand-ins of stubs/.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Tests the USB and DVD alert end to end. Each test first clears the HID and InpOut variables and
 * the call log, so it starts with no device, the driver closed and an empty log; `Stubs.settings`
 * writes the settings file the code under test then reads. Tests that run `main` or `config` own a
 * `Display` and dispose it before returning, because the next test creates its own. Network
 * results are checked through the paths a local `HttpServer` puts on a queue.
 */
class AlertTest {
	@TempDir
	Path dir;

	@BeforeEach
	void unplugAll() throws Exception {
		// Removing both variables means only tests that set them again see the driver open or a
		// device attached.
		Stubs.set("STUB_HID", null);
		Stubs.set("STUB_INPOUT", null);
		Stubs.clearLog();
	}

	/** Runs main with the given options and returns what it printed. */
	static String main(String... args) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes every `println` from `main` reach the buffer before it is read back.
		System.setOut(new PrintStream(printed, true));
		try {
			AlertUSB.main(args);
		} finally {
			// Restored in `finally` so a throwing `main` cannot leave later tests printing into a
			// dead buffer.
			System.setOut(out);
			// main leaves the display to the process's end when there is nothing to show.
			Display display = Display.getCurrent();
			if (display != null && !display.isDisposed())
				display.dispose();
		}
		return printed.toString();
	}

	@Test
	void optionsAndWatchedDrivesMakeTheMask() throws Exception {
		Stubs.settings(dir, "watch.usb=false", "watch.dvd=true");
		AlertUSB usb = new AlertUSB(new Display());
		try {
			// Same options and settings twice, once with F's entry carrying a third field and once
			// without it: the mask goes from `DEV_DVD` to 0, so that field decides whether the
			// drive counts.
			Stubs.set("STUB_DRIVES", "C:3:500 E:2:16000 F:5:700");
			assertEquals(AlertUSB.DEV_DVD, usb.getExistDev(new String[] { "/check" }));
			Stubs.set("STUB_DRIVES", "C:3:500 E:2:16000 F:5");
			assertEquals(0, usb.getExistDev(new String[] { "/CHECK" }));
			// Options match case-insensitively, and the unknown `/bogus` is ignored rather than
			// failing.
			assertEquals(AlertUSB.DEV_DVD, usb.getExistDev(new String[] { "/usb", "/bogus", "/USB", "/Dvd" }));
		} finally {
			usb.display.dispose();
		}
	}

	@Test
	void checkWithoutMediaPrintsOnlyFinished() throws Exception {
		Stubs.settings(dir);
		Stubs.set("STUB_DRIVES", "C:3:500 E:2");
		String printed = main("/CHECK");
		assertFalse(printed.contains("!!!"));
		// Only "finished" ends the output, and no "!!!" line appears when no watched drive has
		// media.
		assertTrue(printed.endsWith("finished\n"));
	}

	@Test
	void alertRunsEveryNotifierAndFinishes() throws Exception {
		BlockingQueue<String> paths = new LinkedBlockingQueue<>();
		HttpServer server = Stubs.server(paths);
		Path wav = Paths.get(System.getenv("STUB_WAV"));
		// Deleted first so that the size check at the end proves the file was written by this run.
		Files.deleteIfExists(wav);
		// `$HOME` in the address is expanded from the environment, which the expected request path
		// below relies on.
		Stubs.settings(dir, "notice.beep=true", "notice.hard=true", "notice.net=true",
				"notice.net.addr=127.0.0.1:" + server.getAddress().getPort() + "/alert$HOME",
				"notice.sound.len=300", "notice.sound.cyc=100");
		Stubs.set("STUB_INPOUT", "open");
		Stubs.set("STUB_HID", "1352:0121:65");
		try {
			String printed = main("/USB");
			assertTrue(printed.contains("USB!!!\n"));
			assertFalse(printed.contains("DVD!!!"));
			assertTrue(printed.endsWith("finished\n"));
			// `poll` waits up to 10 seconds and yields null if no request came, which then fails
			// the comparison.
			assertEquals("/alert" + System.getenv("HOME"), paths.poll(10, TimeUnit.SECONDS));
		} finally {
			server.stop(0);
		}
		String log = Stubs.log();
		assertTrue(log.contains("InpOut32 Out32 0x43 0xb6"));
		assertTrue(log.contains("kernel32 WriteFile 1352:0121 65 00 20 01 ff 02 00"));
		assertTrue(log.contains("kernel32 WriteFile 1352:0121 65 00 20 01 00 02 00"));
		// The bound is 48000 * 2 * 50 / 1000 = 4800 bytes, that is 50 ms of 16-bit mono at 48000
		// frames per second.
		assertTrue(Files.size(wav) > 48000 * 2 * 50 / 1000);
	}

	@Test
	void countdownIsPaintedWhileItRuns() {
		Display display = new Display();
		try {
			Shell shell = new Shell(display);
			new MyDialog(shell, AlertUSB.DEV_USB).start();
			// One-element arrays carry values out of the timer lambda, which can only capture
			// effectively final locals.
			RGB[] painted = new RGB[1];
			String[] count = new String[1];
			display.timerExec(2500, () -> {
				Label row = (Label) shell.getChildren()[1];
				// Samples the screen 3 pixels in from the second label's left edge, half way down,
				// by copying one pixel into an image.
				Point p = row.toDisplay(3, row.getSize().y / 2);
				Image image = new Image(display, 1, 1);
				GC gc = new GC(display);
				gc.copyArea(image, p.x, p.y);
				gc.dispose();
				ImageData data = image.getImageData();
				painted[0] = data.palette.getRGB(data.getPixel(0, 0));
				image.dispose();
				count[0] = ((Label) shell.getChildren()[0]).getText().trim();
			});
			// Pumps events until the dialog hides itself, so the 2500 ms timer fires while the
			// countdown is still running.
			while (shell.isVisible())
				if (!display.readAndDispatch())
					display.sleep();
			assertEquals("5 sec.", count[0]);
			assertEquals(new RGB(250, 250, 0), painted[0]);
			// Once the countdown ends, the shell holds no children.
			assertEquals(0, shell.getChildren().length);
		} finally {
			display.dispose();
		}
	}

	@Test
	void beepDrivesTheSpeakerOnlyWithTheDriverOpen() throws Exception {
		Beep closed = new Beep(1, 30);
		// Without the driver open, `run` must write nothing at all to the log.
		assertFalse(closed.isReady());
		closed.run();
		assertEquals("", Stubs.log());

		Stubs.set("STUB_INPOUT", "open");
		new Beep(1, 30).run();
		String log = Stubs.log();
		// The exact order of port writes is checked, and the last write must switch the speaker
		// port back.
		assertTrue(log.contains("InpOut32 Out32 0x61 0x03\nInpOut32 Out32 0x43 0xb6\n"
				+ "InpOut32 Out32 0x42 0x4b\nInpOut32 Out32 0x42 0x05\n"));
		assertTrue(log.endsWith("InpOut32 Out32 0x61 0x00\n"));
	}

	@Test
	void beepKernel32ReachesBeepAndSleep() throws Exception {
		new Beep().beepKernel32();
		assertEquals("kernel32 Beep 698 500\nkernel32 Sleep 500\nkernel32 Beep 698 500\n", Stubs.log());
	}

	@Test
	void usbCommunicationExchangesReportsWithTheDevice() {
		// Two devices are listed; the 65-byte report length shows `getHIDHandle` picked the one
		// matching `Hard`'s IDs, not the 8-byte one.
		Stubs.set("STUB_HID", "1352:0999:8 1352:0121:65");
		USBCommunication usb = new USBCommunication(false);
		usb.SetVendorID(Hard.VENDOR_ID);
		usb.SetProductID(Hard.PRODUCT_ID);
		assertTrue(usb.getHIDHandle());
		assertEquals(65, usb.GetInputReportLength());

		byte[] report = new byte[65];
		report[1] = 0x20;
		report[3] = (byte) 0xFF;
		assertEquals(65, usb.writeFile(report));
		byte[] read = new byte[65];
		assertEquals(65, usb.readFile(read));
		// What is written is read back unchanged, byte for byte.
		assertArrayEquals(report, read);

		byte[] feature = { 0, 7, 9 };
		assertEquals(0, usb.SetFeatureReport(feature, (short) 3));
		byte[] got = new byte[3];
		assertEquals(0, usb.GetFeatureReport(got));
		assertArrayEquals(feature, got);

		usb.CloseHIDDevice();
		assertFalse(usb.isOpened());
		// After closing, the feature call returns 2 instead of 0.
		assertEquals(2, usb.SetFeatureReport(feature, (short) 3));
	}

	@Test
	void hardDoesNothingWithoutItsDevice() throws Exception {
		// Only a device with another product ID is present, so `Hard` must stay not ready and log
		// nothing.
		Stubs.set("STUB_HID", "1352:0999:65");
		Hard hard = new Hard(1, 3);
		assertFalse(hard.isReady());
		hard.run();
		assertEquals("", Stubs.log());
	}

	/** Runs Net with the settings saved in the given lines and returns its result. */
	String netResult(String... lines) throws Exception {
		Stubs.settings(dir, lines);
		// `load` reads the settings file that `Stubs.settings` just wrote.
		Preference preference = new Preference(null, null);
		preference.load();
		Net net = new Net(preference);
		net.run();
		return net.getResult();
	}

	@Test
	void netJoinsTheResponseLinesOrReportsAMalformedURL() throws Exception {
		HttpServer server = Stubs.server(new LinkedBlockingQueue<>());
		try {
			// The server answers "ok\nnoticed"; `Net` joins the response lines with ", ".
			assertEquals("ok, noticed", netResult("notice.net.addr=127.0.0.1:" + server.getAddress().getPort() + "/"));
		} finally {
			server.stop(0);
		}
		// An unknown protocol gives the result "MalformedURL" instead of throwing.
		assertEquals("MalformedURL", netResult("notice.net.protocol=nope://", "notice.net.addr=127.0.0.1/"));
	}
}

/*
 * The settings screen as config() opens it: the status labels and the Update thread, the scales,
 * the test buttons, the net page's URL preview, saving with OK and reading back on the next start,
 * and the driver-closed branch.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IDialogPage;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

/**
 * Drives the settings dialog that `config()` opens, from a timer that runs inside the dialog's own
 * event loop. Helpers find the `PreferenceDialog` through shell data, switch pages, and collect
 * controls depth first; tests pick test buttons by their position in that list, so layout order
 * matters. Events are fired directly with `notifyListeners`. A second `AlertUSB` started on a new
 * `Display` checks what OK saved and the branch where the driver is closed.
 */
class SettingsTest {
	@TempDir
	Path dir;

	static PreferenceDialog dialog(Display display) {
		for (Shell shell : display.getShells())
			if (shell.getData() instanceof PreferenceDialog)
				return (PreferenceDialog) shell.getData();
		// Fails the step, which `configure` turns into Cancel.
		throw new AssertionError("no settings dialog");
	}

	/** Shows the page of the given node and returns its controls, depth first. */
	static List<Control> show(PreferenceDialog dialog, String node) {
		dialog.getTreeViewer().setSelection(new StructuredSelection(dialog.getPreferenceManager().find(node)));
		return controls(dialog);
	}

	static List<Control> controls(PreferenceDialog dialog) {
		List<Control> all = new ArrayList<>();
		// Only the selected page's controls are collected, so another page needs `show` first.
		collect((Composite) ((IDialogPage) dialog.getSelectedPage()).getControl(), all);
		return all;
	}

	static void collect(Composite parent, List<Control> all) {
		// Parents come before their children, which gives the stable order that index-based
		// lookups rely on.
		for (Control c : parent.getChildren()) {
			all.add(c);
			if (c instanceof Composite)
				collect((Composite) c, all);
		}
	}

	static List<String> labels(List<Control> controls) {
		List<String> texts = new ArrayList<>();
		for (Control c : controls)
			if (c instanceof Label)
				texts.add(((Label) c).getText());
		return texts;
	}

	static List<Button> testButtons(List<Control> controls) {
		List<Button> buttons = new ArrayList<>();
		for (Control c : controls)
			if (c instanceof Button && ((Button) c).getText().equals("テスト"))
				buttons.add((Button) c);
		return buttons;
	}

	static void select(Control c) {
		// Fires listeners only; the widget's own state must already be set, as with `setSelection`
		// before it.
		c.notifyListeners(SWT.Selection, new Event());
	}

	/** Presses the dialog's button with the given JFace id. */
	static void press(PreferenceDialog dialog, int id) {
		List<Control> all = new ArrayList<>();
		collect(dialog.getShell(), all);
		for (Control c : all)
			if (c instanceof Button && Integer.valueOf(id).equals(c.getData())) {
				select(c);
				return;
			}
	}

	/** Runs config() with steps taken once the dialog shows; a failing step cancels the dialog. */
	static void configure(AlertUSB usb, Consumer<PreferenceDialog> steps) {
		Throwable[] failure = new Throwable[1];
		// `config()` blocks until the dialog closes, so the steps are queued on a timer that fires
		// inside its event loop.
		usb.display.timerExec(1500, () -> {
			PreferenceDialog dialog = dialog(usb.display);
			try {
				steps.accept(dialog);
			} catch (Throwable t) {
				// A failing step would leave the dialog open and `config()` blocked, so the dialog
				// is cancelled and the error is rethrown after `config()` returns.
				failure[0] = t;
				press(dialog, IDialogConstants.CANCEL_ID);
			}
		});
		usb.config();
		if (failure[0] != null)
			throw new AssertionError(failure[0]);
	}

	@Test
	void settingsAreShownTestedSavedAndReadBack() throws Exception {
		BlockingQueue<String> paths = new LinkedBlockingQueue<>();
		HttpServer server = Stubs.server(paths);
		Stubs.settings(dir, "notice.net.addr=127.0.0.1:" + server.getAddress().getPort() + "/net");
		Stubs.set("STUB_INPOUT", "open");
		Stubs.set("STUB_HID", "1352:0121:65");
		Stubs.clearLog();
		AlertUSB usb = new AlertUSB(new Display());
		try {
			configure(usb, dialog -> {
				List<Control> sound = controls(dialog);
				List<String> texts = labels(sound);
				assertTrue(texts.contains("ドライバあり"));
				// Shown as connected when built; Update then applies the rule that on Unix the
				// hardware counts as absent.
				assertTrue(texts.contains("ハードなし"));
				List<Button> tests = testButtons(sound);
				// The fourth test button starts disabled.
				assertFalse(tests.get(3).isEnabled());

				Scale len = (Scale) sound.stream().filter(c -> c instanceof Scale).findFirst().get();
				// `setSelection` sends no event, so `select` fires the listener that stores the
				// length and relabels the scale.
				len.setSelection(1000);
				select(len);
				assertEquals(1000, usb.preference.noticeSoundLen());
				assertTrue(labels(sound).contains("発音時間1000(ms)"));

				select(tests.get(2));
				select(tests.get(0));
				// The first test button leaves the countdown dialog showing.
				assertTrue(usb.dialogShell.isVisible());

				List<Control> net = show(dialog, "notice-net");
				Text addr = null, url = null;
				for (Control c : net)
					if (c instanceof Text)
						if (((Text) c).getEditable())
							addr = (Text) c;
						else
							url = (Text) c;
				// Editing the address refreshes the read-only URL preview, with `$HOME` expanded
				// and the protocol put in front.
				addr.setText("$HOME/x");
				assertEquals("http://" + System.getenv("HOME") + "/x", url.getText());
				select(testButtons(net).get(0));
				select(testButtons(net).get(0));
				// OK comes once the countdown started by the dialog test runs.
				usb.display.timerExec(1000, () -> press(dialog, IDialogConstants.OK_ID));
			});
			// Two requests must arrive, each with path "/net".
			assertEquals("/net", paths.poll(10, TimeUnit.SECONDS));
			assertEquals("/net", paths.poll(10, TimeUnit.SECONDS));
		} finally {
			server.stop(0);
			if (!usb.display.isDisposed())
				usb.display.dispose();
		}
		assertTrue(Stubs.log().contains("InpOut32 Out32 0x43 0xb6"));
		// Each `Update` thread must end within 2 seconds once the display is gone.
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t instanceof Preference.Update) {
				t.join(2000);
				assertFalse(t.isAlive());
			}

		// The driver is closed for the second start.
		Stubs.set("STUB_INPOUT", null);
		AlertUSB again = new AlertUSB(new Display());
		try {
			// The address is saved exactly as typed, without `$HOME` expanded.
			assertEquals("$HOME/x", again.preference.noticeNetAddr());
			configure(again, dialog -> {
				// The dialog opens on the page shown last.
				List<Control> sound = show(dialog, "notice-sound");
				assertTrue(labels(sound).contains("発音時間1000(ms)"));
				assertTrue(labels(sound).contains("ドライバなし"));
				// With the driver closed, the third test button is disabled.
				assertFalse(testButtons(sound).get(2).isEnabled());
				press(dialog, IDialogConstants.CANCEL_ID);
			});
		} finally {
			if (!again.display.isDisposed())
				again.display.dispose();
		}
	}
}

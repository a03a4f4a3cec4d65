/*
 * Shows a countdown window on the given shell from 7 down to 0 seconds, adding a coloured row of
 * warning labels per flagged device for each step above 2, then hides the shell and disposes its
 * children. The countdown is queued with asyncExec and runs on the UI thread, dispatching events
 * between steps.
 */
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class MyDialog {
	private Shell shell;
	private int device;
	private Label last;
	private Color[] colors;
	private Font font;

	public MyDialog(Shell shell, int device) {
		this.shell = shell;
		this.device = device;

		Display display = shell.getDisplay();
		colors = new Color[]{new Color(display, 250, 0, 0),new Color(display, 100, 200, 100),new Color(display, 250, 250, 0),new Color(display, 200, 250, 250),new Color(display, 250, 0, 250)};
		FontData data = new FontData("MS ゴシック", 30, SWT.BOLD);
		font = new Font(display, data);
	}

	public void start() {
		shell.setText(AlertUSB.class.getSimpleName());
		shell.setLayout(new FillLayout(SWT.VERTICAL));

		last = new Label(shell, SWT.BORDER);
		last.setFont(font);

		shell.open();

		shell.getDisplay().asyncExec(new Runnable() {
			@Override
			public void run() {
				// Labels are added for i = 7 down to 3, five times, with colors[i % 5], so each
				// color is used once; events are dispatched during each second so the window is
				// painted while it counts.
				for (int i = 7; i >= 0; i--) {
					last.setText("    " + i + " sec.   ");
					if (i > 2)
						addLabel(colors[i % colors.length]);
					shell.update();
					try {
						long end = System.currentTimeMillis() + 1000;
						while (System.currentTimeMillis() < end)
							if (!shell.getDisplay().readAndDispatch())
								Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				// Hiding the shell is what lets AlertUSB.loop exit and dispose the display.
				shell.setVisible(false);
				for (Control c : shell.getChildren())
					c.dispose();
			}
		});
	}

	private void addLabel(Color background) {
		Label l;
		if ((device & AlertUSB.DEV_USB) != 0){
			l = new Label(shell, SWT.CENTER | SWT.BORDER);
			l.setText("USB の忘れ物です");
			l.setFont(font);
			l.setBackground(background);
		}
		if ((device & AlertUSB.DEV_DVD) != 0){
			l = new Label(shell, SWT.LEFT | SWT.BORDER);
			l.setText("DVD の忘れ物です");
			l.setFont(font);
			l.setBackground(background);
		}
		shell.layout();
	}
}

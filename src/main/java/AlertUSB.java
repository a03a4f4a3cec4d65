/*
 * Checks whether a removable USB drive or a CD-ROM drive with media is still attached and raises
 * the notifications enabled in Preference. main creates the object on a new SWT Display; with no
 * arguments it opens the settings dialog, otherwise the options become a bit mask of DEV_USB and
 * DEV_DVD that alert consumes. alert prints to the console, starts each chosen notifier, most of
 * them threads, and then loop pumps SWT events until the dialog shell is hidden before disposing
 * the display.
 */
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class AlertUSB {

	/**
	 * コンソールからparamを指定してテスト<br>
	 * % java -jar AlertUSB.jar /CHECK
	 * @param args "" or "/DEV?"
	 */
	public static void main(String[] args) {
		AlertUSB usb = new AlertUSB(new Display());

		if (args.length == 0)
			usb.config();
		else
			usb.alert(usb.getExistDev(args));

		System.out.println("finished");
	}

	public static final String VERSION = "20140830";
	public static final int DEV_USB = 1 << 0;
	public static final int DEV_DVD = 1 << 1;
	public Display display;
	/**
	 * Preference 設定画面
	 */
	public Shell shell;
	/**
	 * 警告表示用
	 */
	public Shell dialogShell;
	/**
	 * 設定値
	 */
	public Preference preference;
	/**
	 * 外部接続
	 */
	public Net net;

	public AlertUSB(Display display) {
		this.display = display;
		// Shells come first because Preference and MyDialog are built on them, and the preference
		// is loaded before Net, which reads its protocol and address.
		shell = new Shell(display);
		dialogShell = new Shell(shell);
		preference = new Preference(this, shell);
		preference.load();
		net = new Net(preference);
	}

	/**
	 * 初回はオプションなしで起動し、設定ダイアログを表示
	 */
	public void config() {
		preference.open();
		display.dispose();
	}

	/**
	 * USB/DVDの接続確認
	 * @param args オプション
	 * @return どれが接続されているかのフラグ
	 */
	public int getExistDev(String[] args) {
		int dev = 0;
		// Options are compared in upper case and bits are toggled with XOR, so a repeated option
		// cancels itself: "/usb /USB" returns 0.
		for (String option : args) {
			String s = option.toUpperCase();
			if (s.equals("/CHECK")) {
				// /CHECK only sets the bit of a kind that is both watched and currently present.
				if (preference.watchUSB() && existUSB())
					dev ^= DEV_USB;
				if (preference.watchDVD() && existDVD())
					dev ^= DEV_DVD;
			} else if (s.equals("/USB"))
				dev ^= DEV_USB;
			else if (s.equals("/DVD"))
				dev ^= DEV_DVD;
			else
				System.out.println("Unknown option : " + s);
		}
		return dev;
	}

	/** USBが接続されているかどうか */
	public boolean existUSB() {
		return 0 < new DeviceList().getAllDevices(DEV_USB).length();
	}

	/** DVD ROMが接続されているかどうか */
	public boolean existDVD() {
		return 0 < new DeviceList().getAllDevices(DEV_DVD).length();
	}

	/**
	 * 警告を設定に沿って表示
	 */
	public void alert(int devices) {
		// A zero mask means nothing was found, so no alert is shown and no event loop runs.
		if (devices == 0){
			return;
		}

		alertConsole(devices);
		if (preference.noticeDialog())
			alertDialog(devices);
		if (preference.noticeWave())
			alertWave(devices);
		if (preference.noticeBeep())
			alertBeep(devices);
		if (preference.noticeHard())
			alertHard(devices);
		if (preference.noticeNet())
			alertNet(devices);

		loop();
	}

	/**
	 * 標準出力に文字を出力
	 * @param devices
	 */
	public void alertConsole(int devices) {
		if ((devices & DEV_USB) != 0)
			System.out.println("USB!!!");
		if ((devices & DEV_DVD) != 0)
			System.out.println("DVD!!!");
	}

	/**
	 * ポップアップを表示
	 * @param devices
	 */
	public void alertDialog(int devices) {
		new MyDialog(dialogShell, devices).start();
	}

	/**
	 * Waveを再生させる
	 * @param devices
	 */
	public void alertWave(int devices) {
		int noticeSoundLen = preference.noticeSoundLen();
		int noticeSoundCyc = preference.noticeSoundCyc();
		// The total length is split into repetitions of one cycle, e.g. 3000 and 500 give 6 cycles
		// of 500 ms.
		new Wave(noticeSoundLen / noticeSoundCyc, noticeSoundCyc).start();
	}

	/**
	 * Beepを鳴らす
	 * @param devices
	 */
	public void alertBeep(int devices) {
		int noticeSoundLen = preference.noticeSoundLen();
		int noticeSoundCyc = preference.noticeSoundCyc();
		new Beep(noticeSoundLen / noticeSoundCyc, noticeSoundCyc).start();
	}

	/**
	 * Hardを点灯させる
	 * @param devices
	 */
	public void alertHard(int devices) {
		int noticeSoundLen = preference.noticeSoundLen();
		int noticeSoundCyc = preference.noticeSoundCyc();
		new Hard(noticeSoundLen / noticeSoundCyc, noticeSoundCyc).start();
	}

	/**
	 * 外部システムと接続する
	 * @param devices
	 */
	public void alertNet(int devices) {
		new Net(preference).start();
	}

	/**
	 * ダイアログの閉じるタイミングを待つ
	 */
	public void loop() {
		// The wait ends once MyDialog hides the shell after its countdown; if the dialog was never
		// opened the shell is not visible and the display is disposed at once.
		while (dialogShell.isVisible())
			if (!display.readAndDispatch())
				display.sleep();
		display.dispose();
	}


}

/*
 * Lists the root paths of drives of one kind that currently hold readable media, using the JNA
 * Kernel32 bindings.
 */
import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.Kernel32Util;
import com.sun.jna.platform.win32.WinBase;
import com.sun.jna.ptr.LongByReference;

public class DeviceList {
	private static Kernel32 kernel32 = Kernel32.INSTANCE;
	
	/**
	 * 接続されているデバイスの一覧を返す。
	 * @param watch USBかDVDかを指定
	 * @return 見つかったデバイスのドライブ名のリスト (例:"E:\")
	 */
	public String getAllDevices(int watch) {
		int watchExt = 0;
		if (watch == AlertUSB.DEV_USB) watchExt = WinBase.DRIVE_REMOVABLE;
		if (watch == AlertUSB.DEV_DVD) watchExt = WinBase.DRIVE_CDROM;
		
		// Roots are concatenated without separators, e.g. "E:\F:\", so callers in AlertUSB only
		// test whether the length is above zero.
		String list = "";
		String[] drives = Kernel32Util.getLogicalDriveStrings();
		for (String drive : drives) {
			if (kernel32.GetDriveType(drive) == watchExt && mediaExists(drive))
				list = list + drive;
		}
	    return list;
	}
	
	/**
	 * 接続できる(=メディアが入っている)かのチェック
	 */
	private boolean mediaExists(String drive) {
		LongByReference FreeBytesAvailable = new LongByReference();
		LongByReference TotalNumberOfBytes = new LongByReference();
		LongByReference TotalNumberOfFreeBytes = new LongByReference();
		// GetDiskFreeSpaceEx fails on a drive with no medium, so such drives are left out.
		return kernel32.GetDiskFreeSpaceEx(drive, FreeBytesAvailable, TotalNumberOfBytes, TotalNumberOfFreeBytes);
	}
}

/**
 * Flashes a USB HID device, found by fixed vendor and product IDs, on its own thread for times
 * cycles, on for two thirds and off for one third of msec. Construction loads the native
 * USBCommunication class; if that fails usb stays null and both isReady and run skip all work. run
 * opens the handle, sizes buffer from the input report length, sends 0xFF then 0x00 through send
 * for each cycle, and closes the handle afterwards.
 */
public class Hard extends Thread {

	static final short VENDOR_ID = 0x1352;
	static final short PRODUCT_ID = 0x0121;

	private USBCommunication usb = null;
	private byte[] buffer;
	private int bufferLen;
	private int times;
	private int msec;

	public Hard() {
		this(1, 1);
	}
	public Hard(int timesValue, int msecValue) {
		times = timesValue;
		msec = msecValue;
		try {
			usb = new USBCommunication(false);
			usb.SetVendorID(VENDOR_ID);
			usb.SetProductID(PRODUCT_ID);
		} catch (UnsatisfiedLinkError | NoClassDefFoundError e) {
		}
	}

	public boolean isReady() {
		if (usb != null && usb.getHIDHandle()) {
			usb.CloseHIDDevice();
			return true;
		}
		return false;
	}

	@Override
	public void run() {
		if (usb == null || !usb.getHIDHandle())
			return;
		bufferLen = usb.GetInputReportLength();
		buffer = new byte[bufferLen];

		try {
			for (int i = 0; i < times; i++) {
				on();
				sleep(msec * 2/3);
				off();
				sleep(msec /3);
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		usb.CloseHIDDevice();
	}

	public void on() {
		send(0xFF, 0x00);
	}

	public void off() {
		send(0x00, 0x00);
	}

	public void send(int data, int option) {
		buffer[0] = 0; buffer[1] = 0x20;
		buffer[2] = 1; buffer[3] = (byte)data;
		buffer[4] = 2; buffer[5] = (byte)option;
		buffer[64] = 0;

		usb.writeFile(buffer);
	}
}

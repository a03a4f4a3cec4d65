/*
 * Sounds the PC speaker on a separate thread through the InpOut32 native library, repeating a tone
 * at SOUND_FREQ times, each cycle lasting msec. If the library cannot be loaded, inpOut32 stays
 * null, isReady is false and run returns without sound.
 */
import com.sun.jna.Library;
import com.sun.jna.Native;

public class Beep extends Thread {
	/** Beepの音の高さ */
	public static int SOUND_FREQ = 880;
	
	private int times;
	private int msec;
	private InpOut32 inpOut32;
	
	/**
	 * InpOut32が使える場合は初期化
	 */
	public Beep() {
		this(1, 1);
	}
	public Beep(int timesValue, int msecValue) {
		times = timesValue;
		msec = msecValue;
		try {
			inpOut32 = InpOut32.INSTANCE;
		} catch (NoClassDefFoundError | UnsatisfiedLinkError e) {
		}
	}
	
	@Override
	public void run() {
		if (!isReady())
			return;
		try {
			for (int i = 0; i < times; i++) {
				beepStart(SOUND_FREQ);
				// Each cycle is two thirds on and one third off; with msec 500 that is 333 ms and
				// 166 ms.
				sleep(msec * 2/3);
				beepStop();
				sleep(msec /3);
			}
		} catch (InterruptedException e) {
			// Silences the speaker so an interrupt does not leave the tone running.
			beepStop();
		}
	}

	public void AsciiBell() {
        System.out.print('\007');
        System.out.flush();
	}
	
	public void beepKernel32() {
		Kernel32 kernel = Kernel32.INSTANCE;
		kernel.Beep(698, 500);
		kernel.Sleep(500);
		kernel.Beep(698, 500);
	}
	interface Kernel32 extends Library {
		Kernel32 INSTANCE = Native.loadLibrary("kernel32", Kernel32.class);
		boolean Beep(int freq, int msec);
		void Sleep(int msec);
	}

	public void beepStart(int freq){
		// The divisor is sent low byte then high byte; for 880 it is 1355, sent as 75 and 5.
		int d=1193180/freq;
	    inpOut32.Out32((short)0x61,(short)(inpOut32.Inp32((short)0x61)|3));
	    inpOut32.Out32((short)0x43,(short)0xb6);
	    inpOut32.Out32((short)0x42,(short)(d&0xff));
	    inpOut32.Out32((short)0x42,(short)(d>>8));
	}
	public void beepStop(){
		// Clearing the two low bits undoes the |3 set in beepStart.
		inpOut32.Out32((short)0x61, (short)(inpOut32.Inp32((short)0x61)&0xfc));
	}

	public boolean isReady() {
		return inpOut32 != null && inpOut32.IsInpOutDriverOpen();
	}

	interface InpOut32 extends Library {
		InpOut32 INSTANCE = Native.loadLibrary("InpOut32", InpOut32.class);
		boolean IsInpOutDriverOpen();
		boolean IsXP64Bit();
		void Out32(short PortAddress, short data);
		short Inp32(short PortAddress);
	}
}

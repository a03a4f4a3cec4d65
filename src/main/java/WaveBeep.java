/*
 * A sine beep for Wave's Clip: an AudioInputStream of 16-bit signed little-endian mono PCM at the
 * given sampling rate and frequency, lasting the given number of milliseconds.
 */
import java.io.ByteArrayInputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;

public class WaveBeep extends AudioInputStream {

	public WaveBeep(int samplingRate, int freq, int msec) {
		super(new ByteArrayInputStream(sine(samplingRate, freq, samplingRate * msec / 1000)),
				new AudioFormat(samplingRate, 16, 1, true, false), samplingRate * msec / 1000);
	}

	private static byte[] sine(int samplingRate, int freq, int frames) {
		byte[] data = new byte[frames * 2];
		for (int i = 0; i < frames; i++) {
			short v = (short) (Short.MAX_VALUE / 2 * Math.sin(2 * Math.PI * freq * i / samplingRate));
			data[2 * i] = (byte) v;
			data[2 * i + 1] = (byte) (v >> 8);
		}
		return data;
	}
}

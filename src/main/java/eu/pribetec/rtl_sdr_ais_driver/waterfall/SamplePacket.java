package eu.pribetec.rtl_sdr_ais_driver.waterfall;

/**
 * A buffer of complex samples: re/im arrays of a fixed capacity, of which the first size() are
 * filled, with the centre frequency and sample rate they were taken at.
 */
public class SamplePacket {
	private final float[] re;
	private final float[] im;
	private int size = 0;
	private long frequency = 0;
	private int sampleRate = 0;

	public SamplePacket(int capacity) {
		re = new float[capacity];
		im = new float[capacity];
	}

	public float[] re() {
		return re;
	}

	public float[] im() {
		return im;
	}

	public int size() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int capacity() {
		return re.length;
	}

	public long getFrequency() {
		return frequency;
	}

	public void setFrequency(long frequency) {
		this.frequency = frequency;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public void setSampleRate(int sampleRate) {
		this.sampleRate = sampleRate;
	}
}

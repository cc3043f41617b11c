/*
 * Displays a spectrum of incoming sample packets: a background thread windows and FFTs each filled
 * packet, turns it into a centred dB magnitude array and hands it to the view for drawing. Packets
 * circulate between two queues; a producer takes empty ones from the available-buffer queue, fills
 * them and offers them to the shared queue, and the thread returns each one after processing.
 * start() must run before any packets are fed, since it allocates the buffers, the FFT and the
 * magnitude array. The thread adapts its frame rate to how much of each frame period the work
 * used.
 */
package eu.pribetec.rtl_sdr_ais_driver.waterfall;

import eu.pribetec.rtl_sdr_ais_driver.tools.Logger;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

public class WFAnalyser {
	/**
	 * Upper bound for the adaptive frame rate; the lower bound of 1 is enforced in the loop.
	 */
	private static final int MAX_FRAMERATE = 30;
	/**
	 * When the load rises above HIGH_THRESHOLD the frame rate drops by one; below LOW_THRESHOLD it
	 * rises by one; in between it stays.
	 */
	private static final double HIGH_THRESHOLD = 0.85;
	private static final double LOW_THRESHOLD = 0.65;

	/**
	 * Exactly this many packets are created per start, so at most two can wait or be in use at
	 * once.
	 */
	private static final int FFT_QUEUE_SIZE = 2;

	private int fftSize = 0;
	private int frameRate = 10;
	/**
	 * Fraction of the last frame period spent on work, set to 1 when the work overran the period.
	 */
	private double load = 0;
	private boolean dynamicFrameRate = true;

	private AnalyzerSurface view;
	private float[] mag = null;

	private FFT fftBlock = null;
	private WFAnalyserThread analyserThread = null;

	/**
	 * Filled packets waiting to be transformed.
	 */
	private ArrayBlockingQueue<SamplePacket> sharedQueueFFT = new ArrayBlockingQueue<>(FFT_QUEUE_SIZE);
	/**
	 * Empty packets handed back to the producer for refilling.
	 */
	private ArrayBlockingQueue<SamplePacket> queueFFTAvaliableBuffer = new ArrayBlockingQueue<>(FFT_QUEUE_SIZE);

	// ************************************************************************************************************************************

	public WFAnalyser() {

	}

	// ***********************************************************************************************************************************

	public void start(AnalyzerSurface view, int fft_size) {
		Logger.i("WFAnalyser Start fftsize= " + fft_size);

		if (analyserThread != null && analyserThread.isAlive()) {
			Logger.i("WFAnalyser : start() --> stop it");
			stop();
		}

		try {

			// Both queues are emptied first so the offers below fit within the capacity of
			// FFT_QUEUE_SIZE.
			sharedQueueFFT.clear();
			queueFFTAvaliableBuffer.clear();

			for (int i = 0; i < FFT_QUEUE_SIZE; i++) {
				SamplePacket fftBuffer = new SamplePacket(fft_size);
				queueFFTAvaliableBuffer.offer(fftBuffer);
			}

			// Size, FFT and output array are set up before the thread starts because the thread
			// reads them.
			fftSize = fft_size;
			this.view = view;
			fftBlock = new FFT(fftSize);
			mag = new float[fftSize];

			analyserThread = new WFAnalyserThread();
			analyserThread.setName("WFAnalyser Thread");
			analyserThread.start();

		} catch (IllegalThreadStateException e) {
			Logger.e("WFAnalyser start Exception", e);
		}
	}

	// ***********************************************************************************************************************************

	public void stop() {
		Logger.i("WFAnalyser stop");

		if (analyserThread != null) {
			analyserThread.interrupt();
			try {
				analyserThread.join(1000);
			} catch (InterruptedException e) {
				Logger.e("EXCEPTION WFAnalyser stop()", e);
			}
		}
		analyserThread = null;

		sharedQueueFFT.clear();
		queueFFTAvaliableBuffer.clear();

		view = null;

		Logger.i("WFAnalyser is stoped");
	}

	// ***********************************************************************************************************************************

	public boolean isRunning() {
		if (analyserThread == null) {
			return false;
		} else {
			return analyserThread.isAlive() && !analyserThread.isInterrupted();
		}
	}

	// ***********************************************************************************************************************************

	class WFAnalyserThread extends Thread {
		/**
		 * Kept separately from the interrupt flag, which is cleared when sleep() or poll() throws
		 * InterruptedException.
		 */
		private boolean stopRequested = false;

		// ************************************************************************************************************************************

		public void interrupt() {
			Logger.i("WFAnalyserThread interrupt");
			stopRequested = true;
			super.interrupt();
		}

		// ************************************************************************************************************************************

		public void run() {
			long t1;
			Logger.d("WFAnalyserThread Thread starts...");
            while (!isInterrupted() && !stopRequested) {
				try {

					t1 = System.currentTimeMillis();
					long freq = 0;
					int samplerate = 0;

					// Waits at most one frame period, e.g. 100 ms at 10 fps; a null result means
					// no packet arrived in time.
					SamplePacket fftBuffer = sharedQueueFFT.poll((1000 / frameRate), TimeUnit.MILLISECONDS);
					
					if (fftBuffer == null) {
						Logger.d("WFAnalyserThread: Timeout while waiting on input data. skip.");
						continue;
					}

					freq = fftBuffer.getFrequency();
					samplerate = fftBuffer.getSampleRate();
					doProcessing(fftBuffer);

					// The result now sits in mag, so the packet can go back for refilling before
					// drawing.
					queueFFTAvaliableBuffer.offer(fftBuffer);

					if (view != null) {
						view.draw(mag, freq, samplerate, frameRate, load);
					}

					// Example: at 10 fps the period is 100 ms; work taking 40 ms gives sleep 60
					// and load 0.4, below LOW_THRESHOLD, so the rate becomes 11. Integer division
					// makes the period 33 ms at 30 fps.
					long sleepTime = (1000 / frameRate) - (System.currentTimeMillis() - t1);
					if (sleepTime > 0) {
						load = ((System.currentTimeMillis() - t1) / (1000.0 / frameRate));

						if (dynamicFrameRate && load < LOW_THRESHOLD && frameRate < MAX_FRAMERATE) {
							frameRate++;
						}

						if (dynamicFrameRate && load > HIGH_THRESHOLD && frameRate > 1) {
							frameRate--;
						}
						sleep(sleepTime);
					} else {
						// Work took the whole period or more, so the rate drops and load is pinned
						// at 1.
						if (dynamicFrameRate && frameRate > 1) {
							frameRate--;
						}
						load = 1;
					}

				}  catch (InterruptedException ie) {
					// Re-raises the interrupt and sets stopRequested so the loop exits.
					interrupt();
				}  catch (Exception e) {
					Logger.e("WFAnalyserThread Exception", e);
					interrupt();
				}
			}
			Logger.d("WFAnalyserThread Thread ends...");
		}

		// ************************************************************************************************************************************

		public void doProcessing(SamplePacket buffer) {
			float re[] = buffer.re();
			float im[] = buffer.im();
			float magsq;
			int size = buffer.size();
			int target = 0;

			// re and im are windowed and transformed in place inside the packet's own arrays.
			fftBlock.applyWindow(re, im);
			fftBlock.fft(re, im);

			for (int i = 0; i < size; ++i) {
				// Swaps the two halves so zero frequency lands in the middle; with size 1024, bin
				// 0 goes to 512 and bin 512 goes to 0.
				target = (i + (size / 2)) % size;
				// Each component is normalised by fftSize before squaring; a magnitude of zero
				// yields negative infinity after the log.
				magsq = (re[i] / fftSize) * (re[i] / fftSize) + (im[i] / fftSize) * (im[i] / fftSize);
				mag[target] = (float) (10 * Math.log10(Math.sqrt(magsq)));
			}
		}

	}

	// ***********************************************************************************************************************************

	public ArrayBlockingQueue<SamplePacket> getSharedQueue() {
		// The producer offers filled packets here.
		return sharedQueueFFT;
	}

	// ***********************************************************************************************************************************

	public ArrayBlockingQueue<SamplePacket> getQueueFFTAvaliableBuffer() {
		// The producer takes empty packets from here and fills them.
		return queueFFTAvaliableBuffer;
	}

}

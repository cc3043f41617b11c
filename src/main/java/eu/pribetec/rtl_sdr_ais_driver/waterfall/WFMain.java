/*
 * Runs the waterfall for a fixed AIS centre frequency and sample rate. start() configures the
 * view, then a worker thread starts a TCP receiver and a WFAnalyser and copies raw packets from
 * the receiver's queue into the analyser's sample packets until each is full. Once a second the
 * worker checks both services and restarts any that stopped, giving up after RESTART_TRY
 * consecutive failures. Interrupting the worker stops both services, and stop() waits for the
 * worker to end.
 */
package eu.pribetec.rtl_sdr_ais_driver.waterfall;

import eu.pribetec.rtl_sdr_ais_driver.tools.Logger;

import java.util.concurrent.TimeUnit;

public class WFMain {

	/**
	 * 1.6 MHz sample rate, 162 MHz centre frequency.
	 */
	public static final int AIS_SAMPLERATE = 1600000;	
	public static final long AIS_FREQ = 162000000L;
	
	private int fft_size = 1024;
	private AnalyzerSurface analyzerSufaceView = null;
	private WFAnalyser wfAnalyser = null;
	private WFTcpReceiver wfTCPReiver;
	private MyBackgroundWorkerThread workerThread;

	// ************************************************************************************************************************************

	public WFMain() {
	}

	// ************************************************************************************************************************************

	public void start(AnalyzerSurface view, int fft_size, int scale) {
		Logger.i("##########################         WFMain Start");
		
		if (workerThread != null && workerThread.isAlive()) {
			Logger.i("WFMain : start() --> stop it");
			stop();
		}

		try {
				analyzerSufaceView = view;
				analyzerSufaceView.setVirtualFrequency(AIS_FREQ);
				// scale divides the displayed sample rate, e.g. 2 gives 800000. A scale of 0
				// throws ArithmeticException, which the catch below does not handle.
				analyzerSufaceView.setVirtualSampleRate(AIS_SAMPLERATE/scale);
				analyzerSufaceView.setRealSampleRate(AIS_SAMPLERATE);
				analyzerSufaceView.setChannelFrequency(AIS_FREQ);

                // Stored before the worker starts, because the worker passes it to the analyser.
                this.fft_size = fft_size;

                workerThread = new MyBackgroundWorkerThread();
				workerThread.setName("WFMain Thread");
				workerThread.start();
            

		} catch (IllegalThreadStateException e) {
			Logger.e("WFMain start Exception", e);
		}
	}

	// ************************************************************************************************************************************

	public void stop() {
		Logger.i("#######################           WFMain stop");
		
		if (workerThread != null) {
			// The overridden interrupt() stops both sub-services on the calling thread before the
			// join.
			workerThread.interrupt();
			try {
				workerThread.join(2000);
			} catch (InterruptedException e) {
				Logger.e("EXCEPTION WFMain stop()", e);
			}
		}
		workerThread = null;
		analyzerSufaceView = null;
		
		Logger.i("WFMain is stoped");
	}

	// ************************************************************************************************************************************

	public boolean isRunning() {
		if (workerThread == null) {
			return false;
		} else {
			return workerThread.isAlive() && !workerThread.isInterrupted();
		}
	}

	// ************************************************************************************************************************************

	class MyBackgroundWorkerThread extends Thread {
		/**
		 * The sixth failed check in a row ends the worker.
		 */
		public static final int RESTART_TRY = 5;
		private int restart_counter_wfTCPReiver = 0;
		private int restart_counter_wfAnalyser = 0;
		/**
		 * Still true after the interrupt flag is cleared by an InterruptedException, so the loop
		 * ends anyway.
		 */
		private boolean stopRequested = false;

		private void startAllSubServices() {
			try {
				// Fresh instances are created on each worker start; if startup throws, the worker
				// interrupts itself.
				wfAnalyser = new WFAnalyser();
				wfAnalyser.start(analyzerSufaceView, fft_size);

				wfTCPReiver = new WFTcpReceiver(AIS_FREQ, AIS_SAMPLERATE);
				wfTCPReiver.start();
			} catch (Exception e) {
				Logger.e("WF Main startAllSubServices ", e);
				interrupt();
			}
		}
		
		private void stopAllSubServices() {
			try {

				// Null checks cover an interrupt that arrives before startAllSubServices has run.
				if (wfTCPReiver != null)
					wfTCPReiver.stop();

				if (wfAnalyser != null)
					wfAnalyser.stop();
				
			} catch (Exception e) {
				Logger.e("WF Main startAllSubServices ", e);
			}
		}

		// ************************************************************************************************************************************

		public void interrupt() {
			Logger.i("WFMain MyBackgroundWorkerThread interrupt");
			stopRequested = true;
			stopAllSubServices();
			super.interrupt();
		}
		
		// ************************************************************************************************************************************

		public void run() {
			// Services are started on the first pass of the loop, on the worker thread itself.
			boolean start = true;
			long t = 0;
			Logger.i("WFMain  Thread starts...");
			restart_counter_wfTCPReiver = 0;
			restart_counter_wfAnalyser = 0;
			t = System.currentTimeMillis();
			SamplePacket fftBuffer = null;
			byte[] packet = null;

			while (!isInterrupted() && !stopRequested) {
				try {

					if (start) {

						startAllSubServices();

						start = false;
					}

					// Health checks run at most once per second, measured from t.
					if ((System.currentTimeMillis() - t) > 1000) {
						t = System.currentTimeMillis();

						if (!wfTCPReiver.isRunning() && !isInterrupted()) {
							// Example: six checks in a row finding the receiver stopped take the
							// counter to 6, above 5, so the worker gives up.
							if (++restart_counter_wfTCPReiver > RESTART_TRY) {
								Logger.i("WFMain  wfTCPReiver is not reacting --> give up");
								interrupt();
							} else {
								Logger.i("WFMain  Restart wfTCPReiver");
								wfTCPReiver.start();

								// Short pause so the restarted service can start before traffic
								// resumes.
								sleep(100);
							}
						} else {
							// Only consecutive receiver failures count, and the same holds for the
							// analyser below.
							restart_counter_wfTCPReiver = 0;
						}

						if (!wfAnalyser.isRunning() && !isInterrupted()) {
							if (++restart_counter_wfAnalyser > RESTART_TRY) {
								Logger.i("WFMain  wfAnalyser is not reacting --> give up");
								interrupt();
							} else {
								Logger.i("WFMain  Restart wfAnalyser");
								wfAnalyser.start(analyzerSufaceView, fft_size);

								sleep(100);
							}
						} else {
							restart_counter_wfAnalyser = 0;
						}
					}

					// Waits up to 1 s; on timeout the loop goes round again so the health check
					// still runs.
					packet = wfTCPReiver.getSharedQueue().poll(1000, TimeUnit.MILLISECONDS);
					if (packet == null) 
						continue;
					
					// A partly filled packet is kept across iterations, so several raw packets may
					// go into one sample packet; a newly taken one has its fill level reset to
					// zero.
					if (fftBuffer == null) {
						fftBuffer = wfAnalyser.getQueueFFTAvaliableBuffer().poll(1000, TimeUnit.MILLISECONDS);
						if (fftBuffer != null) {
							fftBuffer.setSize(0);
						}
					}
					if (fftBuffer != null) {

						wfTCPReiver.fillPacketIntoSamplePacket(packet, fftBuffer);
						// A full packet is passed to the analyser and the local reference is
						// cleared, so the next raw packet takes a fresh one.
						if (fftBuffer.capacity() == fftBuffer.size()) {
							wfAnalyser.getSharedQueue().offer(fftBuffer);
							fftBuffer = null;
						} else {
							// Not full yet; the same packet keeps filling on the next pass.
							Logger.d("WFMain !!!!!!!!!!!!!  fftBuffer.capacity()=" + fftBuffer.capacity()+" fftBuffer.size()="+fftBuffer.size());
						}

					}

					// The raw buffer is returned even if no sample packet was available, in which
					// case its samples are dropped.
					wfTCPReiver.notifyBufferCanBeReused(packet);
					

				} catch (InterruptedException ie) {
					// Sets stopRequested, stops the services and re-raises the interrupt, which
					// ends the loop.
					interrupt();
				} catch (Exception e) {
					// other errors are ignored and the loop keeps running
				}

			}

			// Services are stopped here on exit as well as in interrupt().
			stopAllSubServices();
			Logger.i("#WFMain  Thread ends...");
		}
	}

	// ************************************************************************************************************************************

	
}

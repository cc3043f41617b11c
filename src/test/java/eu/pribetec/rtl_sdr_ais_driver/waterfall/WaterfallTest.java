/*
 * Tests the waterfall path in two parts. First the FFT runs alone on a synthetic tone. Then WFMain
 * reads 8-bit I/Q from a local socket, as the driver serves it, and passes spectra to an
 * AnalyzerSurface. serve plays the server side, starts WFMain, and hands the test a Feed that
 * writes packets and takes the link back when WFMain reconnects. The surfaces are subclassed
 * either to capture each spectrum or to throw on demand.
 */
package eu.pribetec.rtl_sdr_ais_driver.waterfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

@RunWith(RobolectricTestRunner.class)
public class WaterfallTest {
    private static final int FFT_SIZE = 1024;

    @Test
    public void fftPutsPureToneInItsBin() {
        float[] re = new float[FFT_SIZE];
        float[] im = new float[FFT_SIZE];
        for (int n = 0; n < FFT_SIZE; n++) {
            // A complex exponential with exactly 100 cycles per 1024 samples falls into bin 100.
            re[n] = (float) Math.cos(2 * Math.PI * 100 * n / FFT_SIZE);
            im[n] = (float) Math.sin(2 * Math.PI * 100 * n / FFT_SIZE);
        }
        FFT fft = new FFT(FFT_SIZE);
        fft.applyWindow(re, im);
        fft.fft(re, im);

        int strongest = 0;
        for (int i = 0; i < FFT_SIZE; i++)
            if (re[i] * re[i] + im[i] * im[i] > re[strongest] * re[strongest] + im[strongest] * im[strongest])
                strongest = i;
        assertEquals(100, strongest);
        // a unit tone sums to N times the mean of the Hann window, 0.5
        assertEquals(FFT_SIZE / 2, re[100], 1);
    }

    /** I/Q served as the driver does: a carrier on each AIS channel, 25 kHz each side of 162 MHz */
    @Test
    public void streamedCarriersShowAtTheirFrequencies() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ArrayBlockingQueue<float[]> spectra = new ArrayBlockingQueue<>(100);
        // A copy of each spectrum goes into the queue for the test thread to poll.
        AnalyzerSurface surface = new AnalyzerSurface(context) {
            @Override
            public void draw(float[] mag, long freq, int samplerate, int frameRate, double load) {
                super.draw(mag, freq, samplerate, frameRate, load);
                spectra.offer(mag.clone());
            }
        };
        byte[] packet = carriers();

        serve(surface, (out, wfMain) -> {
            float[] mag = null;
            // Sends up to 20 packets, waiting half a second after each, until the first spectrum
            // arrives.
            for (int i = 0; i < 20 && mag == null; i++) {
                out.write(packet);
                mag = spectra.poll(500, TimeUnit.MILLISECONDS);
            }
            // This is the 25 kHz offset in bins. Bin N/2 is zero offset, so the stronger +25 kHz
            // carrier must land at N/2 + bins.
            int bins = 25000 * FFT_SIZE / WFMain.AIS_SAMPLERATE;
            int strongest = 0;
            for (int i = 0; i < FFT_SIZE; i++)
                if (mag[i] > mag[strongest])
                    strongest = i;
            assertEquals(FFT_SIZE / 2 + bins, strongest);
            // The weaker -25 kHz carrier must stand more than 10 above a bin five places nearer
            // the centre.
            assertTrue(mag[FFT_SIZE / 2 - bins] > mag[FFT_SIZE / 2 - bins + 5] + 10);
        });
    }

    /** the analyser fails now and then, each time long enough after the last that it ran between */
    @Test
    public void analyserThatFailsNowAndThenIsRestartedEachTime() throws Exception {
        AtomicBoolean fail = new AtomicBoolean();
        AnalyzerSurface surface = new AnalyzerSurface(RuntimeEnvironment.getApplication()) {
            @Override
            public void draw(float[] mag, long freq, int samplerate, int frameRate, double load) {
                if (fail.getAndSet(false))
                    throw new IllegalStateException("draw failed");
            }
        };
        byte[] packet = carriers();
        serve(surface, (out, wfMain) -> {
            // Forces one failure more than RESTART_TRY, each followed by 2.3 s of packets every 50
            // ms. The flag must be consumed in every round, which proves draw ran again after the
            // previous failure, and WFMain must still be running at the end.
            for (int failures = 0; failures < WFMain.MyBackgroundWorkerThread.RESTART_TRY + 1; failures++) {
                fail.set(true);
                for (long end = System.currentTimeMillis() + 2300; System.currentTimeMillis() < end; Thread.sleep(50))
                    out.write(packet);
                assertFalse(fail.get());
            }
            assertTrue(wfMain.isRunning());
        });
    }

    private interface Feed {
        void write(byte[] packet) throws IOException;
    }

    private interface Client {
        void run(Feed out, WFMain wfMain) throws Exception;
    }

    /**
     * Plays the driver's waterfall server on 127.0.0.1:10150 for a WFMain drawing on the surface.
     * Like the driver, it takes the receiver back when that drops the link and reconnects.
     */
    private static void serve(AnalyzerSurface surface, Client client) throws Exception {
        WFMain wfMain = new WFMain();
        try (ServerSocket server = new ServerSocket(10150)) {
            // accept waits at most 5 s, both for the first link and for each reconnect.
            server.setSoTimeout(5000);
            // The server socket is already open when WFMain starts, so its first connect finds a
            // listener.
            wfMain.start(surface, FFT_SIZE, 8);
            // Held in an array so the Feed lambda can swap in the socket of a reconnect.
            Socket[] socket = {server.accept()};
            try {
                client.run(packet -> {
                    try {
                        socket[0].getOutputStream().write(packet);
                    } catch (IOException e) {
                        socket[0].close();
                        socket[0] = server.accept();
                    }
                }, wfMain);
            } finally {
                socket[0].close();
            }
        } finally {
            // Stopped last, after the socket closes, even when the client throws.
            wfMain.stop();
        }
    }

    /** a carrier on each AIS channel, 25 kHz each side of 162 MHz, as 8-bit I/Q */
    private static byte[] carriers() {
        // 262144 bytes hold 131072 I/Q pairs.
        byte[] packet = new byte[262144];
        for (int n = 0; n < packet.length / 2; n++) {
            double phase = 2 * Math.PI * 25000.0 * n / WFMain.AIS_SAMPLERATE;
            // The 127.5 offset centres the unsigned range. With amplitudes of 60 and 30 the sum
            // peaks at 217.5 and dips to 37.5, inside 0 to 255, and the cast keeps the low 8 bits.
            packet[2 * n] = (byte) (127.5 + 60 * Math.cos(phase) + 30 * Math.cos(-phase));
            packet[2 * n + 1] = (byte) (127.5 + 60 * Math.sin(phase) + 30 * Math.sin(-phase));
        }
        return packet;
    }
}

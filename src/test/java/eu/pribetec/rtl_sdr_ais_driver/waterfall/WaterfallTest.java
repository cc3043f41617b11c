package eu.pribetec.rtl_sdr_ais_driver.waterfall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WaterfallTest {
    private static final int FFT_SIZE = 1024;

    @Test
    public void fftPutsPureToneInItsBin() {
        float[] re = new float[FFT_SIZE];
        float[] im = new float[FFT_SIZE];
        for (int n = 0; n < FFT_SIZE; n++) {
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
        AnalyzerSurface surface = new AnalyzerSurface(context) {
            @Override
            public void draw(float[] mag, long freq, int samplerate, int frameRate, double load) {
                super.draw(mag, freq, samplerate, frameRate, load);
                spectra.offer(mag.clone());
            }
        };
        byte[] packet = new byte[262144];
        for (int n = 0; n < packet.length / 2; n++) {
            double phase = 2 * Math.PI * 25000.0 * n / WFMain.AIS_SAMPLERATE;
            packet[2 * n] = (byte) (127.5 + 60 * Math.cos(phase) + 30 * Math.cos(-phase));
            packet[2 * n + 1] = (byte) (127.5 + 60 * Math.sin(phase) + 30 * Math.sin(-phase));
        }

        WFMain wfMain = new WFMain();
        try (ServerSocket server = new ServerSocket(10150)) {
            wfMain.start(surface, FFT_SIZE, 8);
            try (Socket client = server.accept()) {
                OutputStream out = client.getOutputStream();
                float[] mag = null;
                for (int i = 0; i < 20 && mag == null; i++) {
                    out.write(packet);
                    mag = spectra.poll(500, TimeUnit.MILLISECONDS);
                }
                int bins = 25000 * FFT_SIZE / WFMain.AIS_SAMPLERATE;
                int strongest = 0;
                for (int i = 0; i < FFT_SIZE; i++)
                    if (mag[i] > mag[strongest])
                        strongest = i;
                assertEquals(FFT_SIZE / 2 + bins, strongest);
                assertTrue(mag[FFT_SIZE / 2 - bins] > mag[FFT_SIZE / 2 - bins + 5] + 10);
            }
        } finally {
            wfMain.stop();
        }
    }
}

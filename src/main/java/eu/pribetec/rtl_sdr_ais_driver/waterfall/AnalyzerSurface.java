/*
 * Turns frames of dB magnitudes into a spectrum plot with peak hold, a scrolling waterfall, a
 * frequency axis and channel markers. draw() runs on the caller's thread: under lock it copies the
 * frame, raises the peak array and pushes one coloured row into a 200-row pixel buffer, then posts
 * a redraw. onDraw() later reads that state under the same lock, copies the buffer into a bitmap
 * and stretches it below the spectrum. Every bin range and x position comes from centre() and
 * span(), which prefer the virtual frequency and rate whenever those are set.
 */
package eu.pribetec.rtl_sdr_ais_driver.waterfall;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.View;

import java.util.Locale;

/**
 * Shows the newest spectrum with its peak hold over the upper fftRatio of the view and the
 * waterfall under it, with a frequency axis, the two AIS channel markers (channel frequency +/- 25
 * kHz, moved by the PPM correction) and the correction itself. draw() comes from the analyser's
 * thread, so everything it shares with onDraw() is guarded by lock.
 */
public class AnalyzerSurface extends View {
	/**
	 * Added to and subtracted from channelFrequency in long arithmetic, which puts the two markers
	 * 50 kHz apart.
	 */
	public static final int CHANNEL_OFFSET = 25000;
	public static final int FFT_DRAWING_TYPE_BAR = 1;
	public static final int FFT_DRAWING_TYPE_LINE = 2;
	private static final int PPM_STEP_SMALL = 1;
	private static final int PPM_STEP_LARGE = 10;
	/**
	 * Height in rows of both the pixel buffer and the bitmap. onDraw stretches it over whatever
	 * height is left below the spectrum.
	 */
	private static final int WATERFALL_ROWS = 200;
	/**
	 * The drawn dB range. Values are clamped to [-50, 0] both for spectrum height and for the
	 * waterfall colour index.
	 */
	private static final float MIN_DB = -50;
	private static final float MAX_DB = 0;

	/**
	 * Guards the frame, peak, waterfall, colour map, span settings and ppm across draw(), the
	 * setters and onDraw(). The setters for pure display options write without it.
	 */
	private final Object lock = new Object();
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	// Kept for the touch gestures that would scroll and zoom the dB axis; the view has none.
	private boolean verticalScrollEnabled = true;
	private boolean verticalZoomEnabled = true;
	private boolean decoupledAxis = false;

	private boolean displayRelativeFrequencies = false;
	private boolean showDebugInformation = false;
	/**
	 * Grey by default. It maps levels to colours at the moment a row is added, so a new map
	 * colours only rows added later.
	 */
	private int[] colorMap = createColorMap(0);
	private int fftDrawingType = FFT_DRAWING_TYPE_LINE;
	private int fontSize = 0;
	/**
	 * Share of the view height given to the spectrum; the waterfall fills the rest.
	 */
	private float fftRatio = 0.5f;
	private long virtualFrequency = 0;
	private int virtualSampleRate = 0;
	private int realSampleRate = 0;
	private long channelFrequency = 0;
	private int ppm = 0;

	// the newest frame and what was built from it
	private float[] mag = null;
	private float[] peak = null;
	private long frequency = 0;
	private int sampleRate = 0;
	private int frameRate = 0;
	private double load = 0;
	/**
	 * WATERFALL_ROWS rows of waterfallWidth ARGB pixels, with row 0 the newest. Zero entries are
	 * transparent, so they show the black background.
	 */
	private int[] waterfallPixels = null;
	private int waterfallWidth = 0;
	private Bitmap waterfallBitmap = null;

	// ************************************************************************************************************************************

	public AnalyzerSurface(Context context) {
		super(context);
	}

	// ************************************************************************************************************************************

	/**
	 * Takes one frame of dB magnitudes (zero frequency in the middle) from the analyser: keeps it,
	 * raises the peak hold, adds a row on top of the waterfall and asks for a redraw.
	 */
	public void draw(float[] mag, long freq, int samplerate, int frameRate, double load) {
		synchronized (lock) {
			// A frame of a different length also discards the peak and the waterfall, whose bin
			// indices no longer match.
			if (this.mag == null || this.mag.length != mag.length) {
				this.mag = new float[mag.length];
				peak = null;
				waterfallPixels = null;
			}
			System.arraycopy(mag, 0, this.mag, 0, mag.length);
			this.frequency = freq;
			// A rate of 0 or less falls back to the rate set through setRealSampleRate.
			this.sampleRate = samplerate > 0 ? samplerate : realSampleRate;
			this.frameRate = frameRate;
			this.load = load;

			if (peak == null) {
				// Cloned so that later frames raise this copy and not the caller's array.
				peak = mag.clone();
			} else {
				for (int i = 0; i < mag.length; i++)
					peak[i] = Math.max(peak[i], mag[i]);
			}

			// Only bins inside the shown span go into the waterfall. Example: 1024 bins at 1.6 MHz
			// with a virtual rate of 200 kHz around the same centre give firstBin 448 and lastBin
			// 577, so each row is 129 pixels.
			int first = firstBin();
			int width = lastBin() - first;
			if (width > 0) {
				if (waterfallPixels == null || waterfallWidth != width) {
					waterfallPixels = new int[width * WATERFALL_ROWS];
					waterfallWidth = width;
				}
				// the newest row is the top one
				System.arraycopy(waterfallPixels, 0, waterfallPixels, width, width * (WATERFALL_ROWS - 1));
				for (int i = 0; i < width; i++)
					waterfallPixels[i] = colorMap[level(mag[first + i])];
			}
		}
		// Called outside the lock. postInvalidate may be called from any thread and schedules
		// onDraw on the UI thread.
		postInvalidate();
	}

	// ************************************************************************************************************************************

	@Override
	protected void onDraw(Canvas canvas) {
		int w = getWidth();
		int h = getHeight();
		float fftHeight = h * fftRatio;
		// Text size grows by 4 per font-size step from 10, scaled by scaledDensity: size 0 gives
		// 10 and size 2 gives 18.
		float textSize = (10 + 4 * fontSize) * getResources().getDisplayMetrics().scaledDensity;
		paint.setTextSize(textSize);
		canvas.drawColor(Color.BLACK);

		synchronized (lock) {
			// Until a frame with a positive rate has arrived, only the PPM text (and the debug
			// line) is drawn.
			if (mag != null && sampleRate > 0) {
				// The peak is drawn first so the current spectrum lands on top of it.
				if (peak != null)
					drawSpectrum(canvas, peak, Color.YELLOW, FFT_DRAWING_TYPE_LINE, w, fftHeight);
				drawSpectrum(canvas, mag, Color.CYAN, fftDrawingType, w, fftHeight);

				if (waterfallPixels != null) {
					// The bitmap is reused until the row width changes, but setPixels copies the
					// whole buffer into it on every redraw.
					if (waterfallBitmap == null || waterfallBitmap.getWidth() != waterfallWidth)
						waterfallBitmap = Bitmap.createBitmap(waterfallWidth, WATERFALL_ROWS, Bitmap.Config.ARGB_8888);
					waterfallBitmap.setPixels(waterfallPixels, 0, waterfallWidth, 0, 0, waterfallWidth, WATERFALL_ROWS);
					canvas.drawBitmap(waterfallBitmap, null, new Rect(0, (int) fftHeight, w, h), null);
				}

				// frequency axis, five labels across the span
				paint.setColor(Color.WHITE);
				// k from -2 to 2 puts labels at both edges, the quarter points and the centre.
				// Example: with a 200 kHz span in relative mode, k=1 prints +50 kHz; absolute mode
				// prints MHz with three decimals.
				for (int k = -2; k <= 2; k++) {
					long f = centre() + (long) k * span() / 4;
					String label = displayRelativeFrequencies
							? String.format(Locale.US, "%+.0f kHz", (f - centre()) / 1000.0)
							: String.format(Locale.US, "%.3f", f / 1000000.0);
					// Each label is centred on its frequency, then clamped to start no earlier
					// than 0 and end no later than w, so the edge labels stay inside the view.
					canvas.drawText(label, Math.min(Math.max(xOf(f, w) - paint.measureText(label) / 2, 0), w - paint.measureText(label)), fftHeight - 4, paint);
				}

				// AIS channel markers, where the channels appear with the shown PPM error
				if (channelFrequency > 0) {
					paint.setColor(Color.RED);
					for (long ch : new long[]{channelFrequency - CHANNEL_OFFSET, channelFrequency + CHANNEL_OFFSET}) {
						// Uses integer arithmetic. Example: a channel at 161975000 Hz with ppm 10
						// loses 161975000*10/1000000 = 1619 Hz, so its marker sits at 161973381
						// Hz. Positive ppm moves the markers lower.
						float x = xOf(ch - ch * ppm / 1000000, w);
						canvas.drawLine(x, 0, x, h, paint);
					}
				}
			}

			paint.setColor(Color.WHITE);
			// Drawn even before any frame arrives, so a PPM change shows at once.
			canvas.drawText("PPM: " + ppm, 4, textSize, paint);
			if (showDebugInformation)
				canvas.drawText(String.format(Locale.US, "FPS: %d Load: %.0f%%", frameRate, load * 100), 4, 2 * textSize + 4, paint);
		}
	}

	/**
	 * Plots bins firstBin..lastBin-1 of values, either as bars up from the baseline or as one
	 * stroked polyline.
	 */
	private void drawSpectrum(Canvas canvas, float[] values, int color, int type, int w, float fftHeight) {
		paint.setColor(color);
		Path path = new Path();
		for (int i = firstBin(); i < lastBin(); i++) {
			float x = xOf(binFrequency(i), w);
			// Maps clamped dB to a y from 0 at 0 dB down to fftHeight at -50 dB. With fftHeight
			// 500, -25 dB lands at 250.
			float y = fftHeight * (MAX_DB - Math.max(MIN_DB, Math.min(MAX_DB, values[i]))) / (MAX_DB - MIN_DB);
			if (type == FFT_DRAWING_TYPE_BAR)
				canvas.drawLine(x, fftHeight, x, y, paint);
			else if (path.isEmpty())
				path.moveTo(x, y);
			else
				path.lineTo(x, y);
		}
		if (type != FFT_DRAWING_TYPE_BAR) {
			// The paint is shared with the text, so its style goes back to FILL after the stroked
			// path.
			paint.setStyle(Paint.Style.STROKE);
			canvas.drawPath(path, paint);
			paint.setStyle(Paint.Style.FILL);
		}
	}

	// ************************************************************************************************************************************
	// the span shown: virtual frequency and sample rate where set, else all the samples hold

	private long centre() {
		// A virtual frequency of 0 or less leaves the centre at the frame's own frequency.
		return virtualFrequency > 0 ? virtualFrequency : frequency;
	}

	private int span() {
		// The virtual rate can only narrow the view; it never widens it beyond the captured rate.
		return virtualSampleRate > 0 ? Math.min(virtualSampleRate, sampleRate) : sampleRate;
	}

	private long binFrequency(int i) {
		// Bin i lies (i - n/2) bins of sampleRate/n Hz from the frame centre. With 1024 bins at
		// 1.6 MHz, bin 0 is 800 kHz below the centre and bins are 1562.5 Hz apart, truncated by
		// long division.
		return frequency + (long) (i - mag.length / 2) * sampleRate / mag.length;
	}

	private int firstBin() {
		// Distance from the lowest captured frequency to the left edge of the span, turned into a
		// bin index and floored at 0.
		long f = centre() - span() / 2 - (frequency - sampleRate / 2);
		return (int) Math.max(0, Math.floor(f * (double) mag.length / sampleRate));
	}

	private int lastBin() {
		long f = centre() + span() / 2 - (frequency - sampleRate / 2);
		// An exclusive bound: one past the ceiling bin, capped at the frame length. For the full
		// 1.6 MHz span over 1024 bins, the ceiling gives 1024, plus 1 is 1025, and the cap brings
		// it back to 1024.
		return (int) Math.min(mag.length, Math.ceil(f * (double) mag.length / sampleRate) + 1);
	}

	private float xOf(long f, int w) {
		// Linear map of the span onto 0..w, so the centre frequency lands at w/2.
		return (float) ((f - (centre() - span() / 2)) * (double) w / span());
	}

	private static int level(float db) {
		// Example: -25 dB gives 255*25/50 = 127. Anything at or below -50 gives 0, and anything at
		// or above 0 gives 255.
		return (int) (255 * (Math.max(MIN_DB, Math.min(MAX_DB, db)) - MIN_DB) / (MAX_DB - MIN_DB));
	}

	/**
	 * 0 grey, 1 green, 2 heat (black, red, yellow, white), any other type blue to red.
	 */
	private static int[] createColorMap(int type) {
		int[] map = new int[256];
		for (int i = 0; i < 256; i++) {
			float v = i / 255f;
			switch (type) {
				case 0: map[i] = Color.rgb(i, i, i); break;
				case 1: map[i] = Color.rgb(0, i, 0); break;
				// Red rises first, then green, then blue. i=100 gives (255, 45, 0), and i=255
				// gives white.
				case 2: map[i] = Color.rgb(Math.min(255, 3 * i), Math.max(0, Math.min(255, 3 * i - 255)), Math.max(0, 3 * i - 510)); break;
				default:
					// Three shifted triangles of v. v=0 gives (0, 0, 127), v=0.5 gives (127, 255,
					// 127) and v=1 gives (127, 0, 0).
					map[i] = Color.rgb(channel(1.5f - Math.abs(4 * v - 3)), channel(1.5f - Math.abs(4 * v - 2)), channel(1.5f - Math.abs(4 * v - 1)));
			}
		}
		return map;
	}

	private static int channel(float v) {
		return (int) (255 * Math.max(0, Math.min(1, v)));
	}

	// ************************************************************************************************************************************

	public void setPPMPlus(boolean largeStep) {
		synchronized (lock) {
			// Changes only where the markers sit and the PPM text; the spectrum data is untouched.
			// Each step is 1 or 10.
			ppm += largeStep ? PPM_STEP_LARGE : PPM_STEP_SMALL;
		}
		postInvalidate();
	}

	public void setPPMMinus(boolean largeStep) {
		synchronized (lock) {
			ppm -= largeStep ? PPM_STEP_LARGE : PPM_STEP_SMALL;
		}
		postInvalidate();
	}

	public void resetPeak() {
		synchronized (lock) {
			// The next frame restarts the hold from that frame's own values.
			peak = null;
		}
		postInvalidate();
	}

	public void resetWaterfall() {
		synchronized (lock) {
			// The next draw() allocates a fresh, fully transparent buffer, so the waterfall
			// restarts empty. Until that frame arrives, onDraw draws no waterfall.
			waterfallPixels = null;
		}
		postInvalidate();
	}

	public void setVerticalScrollEnabled(boolean enable) {
		verticalScrollEnabled = enable;
	}

	public void setVerticalZoomEnabled(boolean enable) {
		verticalZoomEnabled = enable;
	}

	public void setDecoupledAxis(boolean decoupled) {
		decoupledAxis = decoupled;
	}

	public void setDisplayRelativeFrequencies(boolean relative) {
		displayRelativeFrequencies = relative;
	}

	public void setWaterfallColorMapType(int type) {
		synchronized (lock) {
			// Rows already in the buffer keep their old colours.
			colorMap = createColorMap(type);
		}
	}

	public void setFftDrawingType(int type) {
		// Read by onDraw on the next redraw. Like the other plain display setters, this one posts
		// no redraw itself.
		fftDrawingType = type;
	}

	public void setFftRatio(float ratio) {
		fftRatio = ratio;
	}

	public void setFontSize(int size) {
		fontSize = size;
	}

	public void setShowDebugInformation(boolean show) {
		showDebugInformation = show;
	}

	public void setVirtualFrequency(long frequency) {
		synchronized (lock) {
			virtualFrequency = frequency;
		}
	}

	public void setVirtualSampleRate(int rate) {
		synchronized (lock) {
			virtualSampleRate = rate;
		}
	}

	public void setRealSampleRate(int rate) {
		// Used only as the fallback when a frame arrives without a positive rate.
		synchronized (lock) {
			realSampleRate = rate;
		}
	}

	public void setChannelFrequency(long frequency) {
		// A value of 0 or less hides the markers.
		synchronized (lock) {
			channelFrequency = frequency;
		}
	}
}

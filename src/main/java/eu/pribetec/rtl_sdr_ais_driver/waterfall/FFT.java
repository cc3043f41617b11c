/*
 * Holds precomputed tables for one size n and applies them to caller-owned re/im arrays of at
 * least n entries, changing those arrays in place. applyWindow is a separate call, made before fft
 * when windowing is wanted. Neither method scales the result, and bin 0, the zero frequency, comes
 * out at index 0.
 */
package eu.pribetec.rtl_sdr_ais_driver.waterfall;

/**
 * Radix-2 complex FFT of a fixed power-of-two size, computed in place, with a Hann window. The
 * twiddle factors and the window are computed once in the constructor.
 */
public class FFT {
	private final int n;
	private final int m;
	private final float[] cos;
	private final float[] sin;
	private final float[] window;

	public FFT(int size) {
		n = size;
		// This equals log2 of the size only when the size is a power of two; 1024 gives 10 stages.
		m = Integer.numberOfTrailingZeros(size);
		cos = new float[n / 2];
		sin = new float[n / 2];
		for (int i = 0; i < n / 2; i++) {
			// The negative angle gives the factors e^(-2πik/n) of the forward transform. The n/2
			// entries cover every index the stages read.
			cos[i] = (float) Math.cos(-2 * Math.PI * i / n);
			sin[i] = (float) Math.sin(-2 * Math.PI * i / n);
		}
		window = new float[n];
		for (int i = 0; i < n; i++) {
			// Dividing by n-1 makes the window symmetric, with zeros at both ends.
			window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / (n - 1)));
		}
	}

	// ************************************************************************************************************************************

	public void applyWindow(float[] re, float[] im) {
		for (int i = 0; i < n; i++) {
			re[i] *= window[i];
			im[i] *= window[i];
		}
	}

	// ************************************************************************************************************************************

	/**
	 * Forward transform in place: bit-reversed reordering, then m butterfly stages.
	 */
	public void fft(float[] re, float[] im) {
		// j tracks the bit-reversed value of i, incremented from the top bit down. Swapping only
		// when i < j swaps each pair exactly once; for n=8 this swaps (1,4) and (3,6).
		for (int i = 1, j = 0; i < n; i++) {
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1)
				j ^= bit;
			j |= bit;
			if (i < j) {
				float t = re[i]; re[i] = re[j]; re[j] = t;
				t = im[i]; im[i] = im[j]; im[j] = t;
			}
		}
		for (int stage = 1; stage <= m; stage++) {
			int len = 1 << stage;
			int half = len >> 1;
			// Stride into the twiddle tables: the first stage reads only cos[0]=1, and the last
			// stage reads every entry.
			int step = n / len;
			for (int start = 0; start < n; start += len) {
				for (int k = 0; k < half; k++) {
					float wr = cos[k * step];
					float wi = sin[k * step];
					int a = start + k;
					int b = a + half;
					// (tr, ti) is b times the twiddle factor; a then becomes a+t and b becomes
					// a-t.
					float tr = re[b] * wr - im[b] * wi;
					float ti = re[b] * wi + im[b] * wr;
					re[b] = re[a] - tr;
					im[b] = im[a] - ti;
					re[a] += tr;
					im[a] += ti;
				}
			}
		}
	}
}

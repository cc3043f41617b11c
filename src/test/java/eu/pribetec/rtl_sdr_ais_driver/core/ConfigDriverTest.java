/*
 * Round-trips driver settings through ConfigDriver. The static configstr builders make an argument
 * string, and fromArgsString parses it back into fields and returns a count of the keys it found.
 * Other cases check the defaults left after empty, unknown or unparsable input, and the ppm range
 * that validate accepts.
 */
package eu.pribetec.rtl_sdr_ais_driver.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ConfigDriverTest {

    @Test
    public void builtArgumentsReadBack() {
        String args = ConfigDriver.ais_host_configstr("10.0.0.7") + ConfigDriver.ais_port_configstr(2000)
                + ConfigDriver.bandwidth_configstr(250000) + ConfigDriver.ppm_configstr(-42)
                + ConfigDriver.gain_percent_configstr(80) + ConfigDriver.dev_index_configstr(1)
                + ConfigDriver.output_rate_configstr(96000) + ConfigDriver.sample_rate_configstr(48000)
                + ConfigDriver.right_freq_hz_configstr(162030000) + ConfigDriver.left_freq_hz_configstr(161970000)
                + ConfigDriver.demo_configstr(9998) + ConfigDriver.show_waterfal_configstr(1)
                + ConfigDriver.show_levels_configstr(1) + ConfigDriver.show_nema_configstr(1)
                + ConfigDriver.agc_configstr(0) + ConfigDriver.dcfilter_configstr(0)
                + ConfigDriver.add_sample_num_configstr(3) + ConfigDriver.edge_configstr(1)
                + ConfigDriver.sec_for_decoder_stat_configstr(5);
        ConfigDriver c = new ConfigDriver();

        // Nineteen builders give nineteen counted keys.
        assertEquals(19, c.fromArgsString(args));
        assertEquals("10.0.0.7", c.ais_host);
        assertEquals(2000, c.ais_port);
        assertEquals(250000, c.bandwidth);
        assertEquals(-42, c.ppm);
        assertEquals(80, c.gain_percent);
        assertEquals(1, c.dev_index);
        assertEquals(96000, c.output_rate);
        assertEquals(48000, c.sample_rate);
        assertEquals(162030000, c.right_freq_hz);
        assertEquals(161970000, c.left_freq_hz);
        assertEquals(9998, c.demo);
        assertEquals(1, c.show_waterfall);
        assertEquals(1, c.show_levels);
        assertEquals(1, c.show_nmea);
        assertEquals(0, c.agc);
        assertEquals(0, c.dc_filter);
        assertEquals(3, c.add_sample_num);
        assertEquals(1, c.edge);
        assertEquals(5, c.sec_for_decoder_stat);
    }

    @Test
    public void unsetValuesGetDefaults() {
        ConfigDriver empty = new ConfigDriver();
        // Empty input gives -1, unlike the 0 below for text holding only unknown keys; the default
        // band edges stay set.
        assertEquals(-1, empty.fromArgsString(""));
        assertEquals(161975000, empty.left_freq_hz);
        assertEquals(162025000, empty.right_freq_hz);

        ConfigDriver keyless = new ConfigDriver();
        assertEquals(0, keyless.fromArgsString("#z 1#q"));

        ConfigDriver partial = new ConfigDriver();
        // "abc" does not parse, yet the count is 2: the key is still counted, ppm keeps its
        // default 0, and untouched fields keep their defaults.
        assertEquals(2, partial.fromArgsString("#P 10110#p abc"));
        assertEquals(10110, partial.ais_port);
        assertEquals(0, partial.ppm);
        assertEquals("127.0.0.1", partial.ais_host);
        assertEquals(-1, partial.fd);
        assertEquals(30, partial.sec_for_decoder_stat);
        // AUTO_GAIN is the gain left when no gain key is given.
        assertEquals(ConfigDriver.AUTO_GAIN, partial.gain_percent);
    }

    @Test
    public void validateAcceptsPpmWithinLimitsOnly() {
        ConfigDriver c = new ConfigDriver();
        // Both ends of the range, -8000 and 8000, must pass and stay unchanged.
        for (int ppm : new int[]{-8000, 8000}) {
            c.ppm = ppm;
            assertTrue(c.validate());
            assertEquals(ppm, c.ppm);
        }
        // One past the lower end fails, and the test expects ppm to be set to 1000 afterwards.
        c.ppm = -8001;
        assertFalse(c.validate());
        assertEquals(1000, c.ppm);
    }
}

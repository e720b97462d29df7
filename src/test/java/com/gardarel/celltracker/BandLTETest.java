/*
 * Tests BandLTE's EARFCN lookup: band number, downlink and uplink frequency in MHz, duplex mode,
 * and the values that belong to no band. The static useBinarySearch switch chooses between two
 * searches, so most tests run under both settings. The @After method sets it back to binary so
 * that later tests see the default.
 */
package com.gardarel.celltracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BandLTETest {

    @After
    public void defaultSearch() {
        BandLTE.useBinarySearch = true;
    }

    @Test
    public void givesBandAndFrequenciesOfAnEarfcn() {
        assertEquals(20, BandLTE.getBand(6300).bandNumber);
        assertEquals(806.0, BandLTE.getDlFrequency(6300), 1e-9);
        assertEquals(847.0, BandLTE.getUlFrequency(6300), 1e-9);

        assertEquals(28, BandLTE.getBand(27300).bandNumber);
        assertEquals(767.0, BandLTE.getDlFrequency(27300), 1e-9);
        assertEquals(712.0, BandLTE.getUlFrequency(27300), 1e-9);
    }

    @Test
    public void bothSearchesFindEveryDlAndUlEarfcn() {
        // Each call builds a fresh table that is passed to findBand. assertSame requires the very
        // object from that table, not merely an equal one.
        BandLTE[] table = BandLTE.createBandTable();
        for (boolean binary : new boolean[] { true, false }) {
            BandLTE.useBinarySearch = binary;
            for (BandLTE band : table) {
                // Both bounds are inclusive, so every EARFCN of a band's downlink range is tried.
                for (int earfcn = band.dlOffsetLow; earfcn <= band.dlOffsetHigh; earfcn++) {
                    assertSame("DL " + earfcn + " binary " + binary, band, BandLTE.findBand(table, earfcn));
                }
                // For a band whose ulOffsetHigh is 0 or less, the uplink loop does not run at all.
                for (int earfcn = band.ulOffsetLow; band.ulOffsetHigh > 0 && earfcn <= band.ulOffsetHigh; earfcn++) {
                    assertSame("UL " + earfcn + " binary " + binary, band, BandLTE.findBand(table, earfcn));
                }
            }
        }
    }

    @Test
    public void earfcnInAGapOrPastEveryBandHasNoBand() {
        for (boolean binary : new boolean[] { true, false }) {
            BandLTE.useBinarySearch = binary;
            // Each of these is expected to match no band: the lookup gives null, and both
            // frequencies must be exactly 0.0, with no tolerance.
            for (int earfcn : new int[] { -1, 4950, 5009, 10360, 27810, 60255, 70646, 134282 }) {
                assertNull("earfcn " + earfcn + " binary " + binary, BandLTE.getBand(earfcn));
                assertEquals(0.0, BandLTE.getDlFrequency(earfcn), 0.0);
                assertEquals(0.0, BandLTE.getUlFrequency(earfcn), 0.0);
            }
        }
    }

    @Test
    public void duplexModeFollowsTheRanges() {
        assertEquals("FDD", BandLTE.getBand(0).getDuplexMode());
        assertEquals("TDD", BandLTE.getBand(36000).getDuplexMode());
        assertEquals("SDL", BandLTE.getBand(9660).getDuplexMode());
        assertEquals("SUL", new BandLTE(99, 0.0, 0, 0, 700.0, 140000, 140099, "", "").getDuplexMode());
    }

    @Test
    public void offsetsRestartFromBand65() {
        // The test expects both 65536 and 131072 to fall in band 65 with the same downlink
        // frequency.
        assertEquals(65, BandLTE.getBand(65536).bandNumber);
        assertEquals(2110.0, BandLTE.getDlFrequency(65536), 1e-9);
        assertEquals(65, BandLTE.getBand(131072).bandNumber);
        assertEquals(2110.0, BandLTE.getDlFrequency(131072), 1e-9);
        assertEquals(1920.0, BandLTE.getUlFrequency(131072), 1e-9);
        assertEquals(88, BandLTE.getBand(134281).bandNumber);
        assertEquals(422.0 + 4.9, BandLTE.getDlFrequency(70645), 1e-9);
    }
}

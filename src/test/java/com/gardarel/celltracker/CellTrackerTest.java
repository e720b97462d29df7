/*
 * Runs CellTracker end to end in Robolectric through the Phone helpers. It installs the test
 * resource table, registers one LTE and one GSM cell, starts the activity and reads its screen. It
 * then delivers one GPS fix and checks that the GSM cell now shows the logged fix.
 */
package com.gardarel.celltracker;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CellTrackerTest {

    @Test
    public void showsBandTableCoordinatesAndFootprintOfRegisteredCells() throws IOException {
        BaseStation.baseStationCount = -1;                          // set up once in the sandbox
        Phone.install(new File("src/test/resources/BaseStations.json"));
        Phone.registerCells("LTE:262:1:4711:23456:6300 GSM:262:2:101:2000");
        CellTracker cellTracker = Robolectric.buildActivity(CellTracker.class).setup().get();

        String screen = Phone.screen(cellTracker);
        assertTrue(screen, screen.startsWith("3 base stations"));
        assertTrue(screen, screen.contains("LTE 262:1:4711:23456\nEARFCN 6300: Band 20 FDD"));
        assertTrue(screen, screen.contains("DL 806.0 MHz UL 847.0 MHz\nbase station at 52.5163 13.3777\n"));
        assertTrue(screen, screen.contains("GSM 262:2:101:2000\nlocation unknown"));

        // An accuracy of 12.5 is logged as 12, and for the GSM cell the "last fix" line takes the
        // place of "location unknown".
        Phone.deliverFix(52.52, 13.4, 12.5f);
        screen = Phone.screen(cellTracker);
        assertTrue(screen, screen.contains("GSM 262:2:101:2000\nlast fix GSM 262:2:101:2000 (52.52 13.4) 12"));
    }
}

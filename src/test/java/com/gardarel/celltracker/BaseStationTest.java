/*
 * Tests loading and lookup of the base station table from BaseStations.json or, when that file has
 * no entries, from BaseStations.csv. Before each test, the folder CellTracker points BaseStation
 * at is set to a fresh temporary folder. The static table is also reset to its not-set-up state,
 * since setupBaseStations otherwise loads only once per process. The write helper writes a file
 * line by line. The coordinates helper formats a lookup as "lat lon", where "0.0 0.0" means not
 * found.
 */
package com.gardarel.celltracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseStationTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void notSetUp() {
        CellTracker.baseDirectory = folder.getRoot();
        BaseStation.baseStations = null;
        // Resetting both fields makes the next setupBaseStations load this folder's files instead
        // of keeping an earlier test's table.
        BaseStation.baseStationCount = -1;
    }

    private void write(String fileName, String... lines) throws IOException {
        Files.write(new File(folder.getRoot(), fileName).toPath(), Arrays.asList(lines));
    }

    private static String coordinates(int mcc, int mnc, int lac, long cid) {
        Pair<Double, Double> found = BaseStation.findCoordinates(BaseStation.baseStations, mcc, mnc, lac, cid);
        return (found.first + " " + found.second);
    }

    @Test
    public void setupLoadsTheTableSortedAndOnlyOnce() throws IOException {
        write("BaseStations.json", "{\"BaseStations\": [",
                "{\"MCC\": 262, \"MNC\": 2, \"LAC\": 200, \"CID\": 3000, \"latitude\": 48.1, \"longitude\": 11.5},",
                "{\"MCC\": 262, \"MNC\": 1, \"TAC\": 4711, \"CI\": 23296, \"latitude\": 52.5, \"longitude\": 13.4}",
                "]}");
        BaseStation[] stations = BaseStation.setupBaseStations("BaseStations");
        // The file lists MNC 2 first, yet the result is sorted with MNC 1 first. TAC and CI keys
        // are accepted in place of LAC and CID.
        assertEquals("[MCC 262 MNC 1 TAC 4711 CI 23296, MCC 262 MNC 2 TAC 200 CI 3000]", Arrays.toString(stations));
        assertEquals(2, BaseStation.baseStationCount);

        // A second call loads nothing: it returns null and leaves the first array in place.
        assertNull(BaseStation.setupBaseStations("BaseStations"));
        assertSame(stations, BaseStation.baseStations);
    }

    @Test
    public void setupWithoutAFileLeavesAnEmptyTable() {
        assertNull(BaseStation.setupBaseStations("BaseStations"));
        assertEquals(0, BaseStation.baseStationCount);
        // An empty table finds nothing, so the lookup gives 0, 0.
        assertEquals("0.0 0.0", coordinates(262, 1, 4711, 23296));
    }

    @Test
    public void jsonCommentsKeysRepeatsCdmaAndBadEntries() throws IOException {
        write("BaseStations.json",
                "// a comment line",
                "{\"BaseStations\": [   // a comment after the data",
                "{\"MCC\": 262, \"MNC\": 1, \"LAC\": 10, \"TAC\": 11, \"CID\": 20, \"CI\": 21, \"latitude\": 1, \"longitude\": 2},",
                "{\"MCC\": 0, \"MNC\": 3, \"LAC\": 5, \"CID\": 100, \"step\": 2, \"repeat\": 3, \"latitude\": 1, \"longitude\": 0},",
                "{\"MCC\": 262, \"MNC\": 4, \"LAC\": 5, \"CID\": 100, \"step\": 2, \"repeat\": 3, \"latitude\": 1, \"longitude\": 2},",
                "{\"SID\": 7, \"NID\": 8, \"BID\": 9, \"repeat\": 2, \"latitude\": 1, \"longitude\": 2},",
                "{\"SID\": 7, \"NID\": 8, \"BID\": 20, \"latitude\": 1, \"longitude\": 0},",
                "{\"MCC\": 262, \"MNC\": 5, \"LAC\": 5, \"latitude\": 1, \"longitude\": 2},",
                "{\"MCC\": 262, \"MNC\": 6, \"LAC\": 5, \"CID\": 5, \"latitude\": 0, \"longitude\": 0},",
                "{\"LAC\": 5, \"CID\": 5, \"latitude\": 1, \"longitude\": 2},",
                "\"not an object\"",
                "]}");
        // Expected: comment lines and trailing comments are ignored, and TAC and CI win over LAC
        // and CID. MCC 0 is CDMA, with MNC, LAC and CID read as SID, NID and BID. Repeat 3 with
        // step 2 yields BID 100, 102 and 104; repeat 2 without a step yields 9 and 10. The GSM
        // entry with repeat keeps a single row. Entries lacking a CID, lacking MCC and MNC, with
        // both coordinates 0, or not an object are left out. CDMA rows sort first.
        assertEquals("[ SID 3 NID 5 BID 100,  SID 3 NID 5 BID 102,  SID 3 NID 5 BID 104,  SID 7 NID 8 BID 9,"
                        + "  SID 7 NID 8 BID 10, MCC 262 MNC 1 TAC 11 CI 21, MCC 262 MNC 4 TAC 5 CI 100]",
                Arrays.toString(BaseStation.setupBaseStations("BaseStations")));
    }

    @Test
    public void csvServesWhenJsonHasNoEntries() throws IOException {
        // An empty JSON array counts as having no entries, so the CSV file is read instead.
        write("BaseStations.json", "{\"BaseStations\": []}");
        // Expected: the first line is skipped even though it holds numbers, and so are empty lines
        // and lines starting with #, ;, % or /. Spaces around fields and a trailing // comment are
        // accepted. Fields 7 and 8 act as step and repeat, so 0,3,5,100 with 2,3 gives BID 100,
        // 102 and 104, while step 0 gives one entry. Lines with fewer than six fields or with a
        // non-number are dropped.
        write("BaseStations.csv",
                "262,9,9,9,9.0,9.0",
                "# comment", "; comment", "% comment", "/ comment",
                "",
                "262 , 1 , 11 , 21 , 52.5 , 13.4 // a comment after the data",
                "0,3,5,100,1.0,2.0,2,3",
                "262,4,5,100,1.0,2.0,2,3",
                "0,3,6,100,1.0,2.0,0,3",
                "262,1,2,3",
                "262,1,2,3,4.0",
                "262,x,2,3,4.0,5.0");
        assertEquals("[ SID 3 NID 5 BID 100,  SID 3 NID 5 BID 102,  SID 3 NID 5 BID 104,  SID 3 NID 6 BID 100,"
                        + " MCC 262 MNC 1 TAC 11 CI 21, MCC 262 MNC 4 TAC 5 CI 100]",
                Arrays.toString(BaseStation.setupBaseStations("BaseStations")));
    }

    @Test
    public void findsCoordinatesOfACell() throws IOException {
        write("BaseStations.csv", "mcc,mnc,lac,cid,lat,lon",
                "262,1,4711,23296,52.5,13.4",
                "0,4,5,6,53.5,9.9");
        BaseStation.setupBaseStations("BaseStations");

        // 23456 is 91 * 256 + 160; dropping the low 8 bits leaves 23296, the stored CID.
        assertEquals("52.5 13.4", coordinates(262, 1, 4711, 23456));     // GSM/LTE: cell id less its low 8 bits
        // 23552 is 92 * 256, so after masking it differs from 23296 and finds nothing.
        assertEquals("0.0 0.0", coordinates(262, 1, 4711, 23552));
        assertEquals("53.5 9.9", coordinates(0, 4, 5, 6));               // CDMA: the exact BID
        assertEquals("0.0 0.0", coordinates(0, 4, 5, 7));
        assertEquals("0.0 0.0", coordinates(262, 1, 0, 23296));          // a zero id is unknown
        // The same ids under another MNC find nothing.
        assertEquals("0.0 0.0", coordinates(262, 2, 4711, 23296));
    }
}

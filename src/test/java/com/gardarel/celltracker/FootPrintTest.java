/*
 * Tests the static footprint log: lookup by all five keys, the newest fix of a cell replacing the
 * older one, zero ids that find nothing, and a full log of 16 entries that drops its four oldest
 * when a 17th is added. The log's private static field is set to null by reflection before each
 * test, because it would otherwise keep entries from earlier tests.
 */
package com.gardarel.celltracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FootPrintTest {

    @Before
    public void emptyLog() throws ReflectiveOperationException {
        Field footPrints = FootPrint.FootPrintLog.class.getDeclaredField("footPrints");
        footPrints.setAccessible(true);
        footPrints.set(null, null);
    }

    @Test
    public void findsTheFixOfACell() {
        assertNull(FootPrint.FootPrintLog.findFootPrint(262, 1, 2, 3, 4));
        FootPrint.FootPrintLog.addFootPrint(262, 1, 2, 3, 4, 52.5, 13.4, 10);
        // Radio type 4 prints as LTE, followed by mcc:mnc:lac:cid, the position in parentheses and
        // the accuracy.
        assertEquals("LTE 262:1:2:3 (52.5 13.4) 10", String.valueOf(FootPrint.FootPrintLog.findFootPrint(262, 1, 2, 3, 4)));
        assertNull(FootPrint.FootPrintLog.findFootPrint(262, 1, 2, 4, 4));
        assertNull(FootPrint.FootPrintLog.findFootPrint(263, 1, 2, 3, 4));
    }

    @Test
    public void newestFixWinsAndZeroIdsFindNothing() {
        FootPrint.FootPrintLog.addFootPrint(0, 1, 2, 3, 2, 1.0, 1.0, 5);
        FootPrint.FootPrintLog.addFootPrint(0, 1, 2, 3, 2, 2.0, 2.0, 6);
        // The same five keys were added twice, and only the later fix, with accuracy 6, is found.
        assertEquals(6, FootPrint.FootPrintLog.findFootPrint(0, 1, 2, 3, 2).getAccuracy());
        FootPrint.FootPrintLog.addFootPrint(262, 0, 2, 3, 1, 1.0, 1.0, 5);
        // An MNC of 0 makes the cell unfindable, even right after it is added.
        assertNull(FootPrint.FootPrintLog.findFootPrint(262, 0, 2, 3, 1));
    }

    @Test
    public void fullLogDropsItsFourOldest() {
        for (int cid = 1; cid <= 16; cid++) {
            FootPrint.FootPrintLog.addFootPrint(262, 1, 2, cid, 1, 1.0, 1.0, 5);
        }
        assertNotNull(FootPrint.FootPrintLog.findFootPrint(262, 1, 2, 1, 1));
        // With 16 entries already logged, this 17th one removes cids 1 to 4 and keeps cids 5 to
        // 17.
        FootPrint.FootPrintLog.addFootPrint(262, 1, 2, 17, 1, 1.0, 1.0, 5);
        for (int cid = 1; cid <= 17; cid++) {
            FootPrint footPrint = FootPrint.FootPrintLog.findFootPrint(262, 1, 2, cid, 1);
            if (cid <= 4) {
                assertNull("cid " + cid, footPrint);
            } else {
                assertNotNull("cid " + cid, footPrint);
            }
        }
    }
}

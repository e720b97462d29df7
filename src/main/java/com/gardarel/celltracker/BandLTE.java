/*
 * Maps an LTE EARFCN channel number to its band and to its downlink and uplink carrier
 * frequencies, using a fixed table of bands. Each band object stores its frequency edges in kHz
 * and its DL and UL channel-number ranges, and classifies itself as FDD, TDD, SDL or SUL in its
 * constructor. The table is built lazily by getBand, getDlFrequency or getUlFrequency and kept in
 * a static field that all later calls share. A lookup searches the DL low offsets first and falls
 * back to the UL low offsets. Both searches rely on the table being ordered by ascending low
 * offset, which the table builder checks and logs.
 */
package com.gardarel.celltracker;

import android.util.Log;

import java.util.Arrays;
import java.util.Comparator;

/**
 * One band's frequency and channel ranges; the static members hold the shared table and the search
 * routines that use it.
 */
public class BandLTE {

    /**
     * All set only by the constructor, and frequencies are whole kHz so each 100 kHz channel step
     * is an exact integer sum. An offset pair of 0 and 0 means the band has no channels in that
     * direction. duplexMode tests zero UL offsets before the equality test, so two all-zero ranges
     * (the DL search key for EARFCN 0) count as SDL, not TDD; band 33's equal ranges give 2 and
     * band 1 gives 1.
     */
    public int bandNumber,                                          // band number used by cellular specification
            dlFreqHigh, dlFreqLow,                                  // Downlink frequency in kHz
            dlOffsetHigh, dlOffsetLow,                              // offset values
            ulFreqHigh, ulFreqLow,                                  // Uplink frequency in kHz
            ulOffsetHigh, ulOffsetLow,                              // offset values
            duplexMode;                                             // 1 FDD  2 TDD  3 SDL  4 SUL
    public String region, description;                              // info

    /**
     * Null until the first getBand, getDlFrequency or getUlFrequency call builds it; the searches
     * also need it ascending in DL low offsets and, with SDL bands removed, in UL low offsets,
     * which holds for this table.
     */
    static BandLTE[] bandTable;                                     // all bands in ascending order of band number
    /**
     * Chooses between Arrays.binarySearch and the hand-written bisection in both find methods;
     * each lands on the last band whose low offset is at most the EARFCN and then tests that
     * band's range.
     */
    static boolean useBinarySearch = true;                          // alternative method to find Band according to earfcn

    // constructor used to create the table entries and the search keys
    public BandLTE(int bandNumber, double dlFreq, int dlLow, int dlHigh, double ulFreq, int ulLow, int ulHigh, String region, String description) {
        this.bandNumber = bandNumber;

        // Frequencies arrive in MHz and are stored in kHz, e.g. band 1 gives 2110.0 * 1000 =
        // 2110000.
        this.dlFreqLow = (int) (dlFreq * 1000);                     // in kHz
        // The high edge is one 100 kHz step per channel above the low edge: band 1 spans 599
        // channels, so 2110000 + 59900 = 2169900 kHz.
        this.dlFreqHigh = this.dlFreqLow + (dlHigh - dlLow) * 100;  // in kHz
        this.dlOffsetLow = dlLow;
        this.dlOffsetHigh = dlHigh;

        // Same derivation for the uplink; SDL bands pass 0.0 with offsets 0 and 0, so both their
        // UL frequencies are 0.
        this.ulFreqLow = (int) (ulFreq * 1000);                     // in kHz
        this.ulFreqHigh = this.ulFreqLow + (ulHigh - ulLow) * 100;  // in kHz
        this.ulOffsetLow = ulLow;
        this.ulOffsetHigh = ulHigh;

        this.region = region;
        this.description = description;

        // mode
        if (this.ulOffsetLow == 0 && this.ulOffsetHigh == 0)
            this.duplexMode = 3;                                    // supplementary DL carrier
        else if (this.dlOffsetLow == 0 && this.dlOffsetHigh == 0)
            this.duplexMode = 4;                                    // supplementary UL carrier
        else if (this.dlOffsetLow == ulOffsetLow && this.dlOffsetHigh == this.ulOffsetHigh)
            this.duplexMode = 2;                                    // time division duplex TDD
        else
            this.duplexMode = 1;                                    // FDD

        // These checks only log, and the object is still built. The search keys made by the find
        // methods pass them, because their unused offsets are 0.
        if (this.dlOffsetHigh < this.dlOffsetLow)
            Log.e("BandLTE constructor", "ERROR: band specification NDL " + this.toString());
        if (this.ulOffsetHigh < this.ulOffsetLow)
            Log.e("BandLTE constructor", "ERROR: band specification NUL " + this.toString());
        if (this.ulOffsetLow > 0 && this.ulOffsetLow < this.dlOffsetLow)
            Log.e("BandLTE constructor", "ERROR: band specification NUL < NDL " + this.toString());
        // one case of mode 3 has both NUL as 0 and NDL is only defined value
        // in case of mode 4 NDL is 0 and NUL is not 0
    }

    // return the band containing the given earfcn, creating the table when needed
    public static BandLTE getBand(int earfcn) {
        // Built on first use and reused by every later call.
        if (bandTable == null)
            bandTable = createBandTable();
        return (findBand(bandTable, earfcn));
    }

    /**
     * Returns the band whose DL offset range holds the EARFCN, or null. An EARFCN in a gap between
     * bands, such as 5000 between band 11 (ending 4949) and band 12 (starting 5010), lands on band
     * 11, fails its range test and yields null.
     */
    public static BandLTE findByDlOffset(BandLTE bandTable[], int earfcn) {
        if (useBinarySearch == true) {
            // Key with only the DL offsets set; the comparator reads nothing else.
            BandLTE searchKey = new BandLTE(0, 0.0, earfcn, earfcn, 0.0, 0, 0, "", "");
            // The comparator compares dlOffsetLow alone, so an exact hit means the EARFCN is a
            // band's first channel.
            int index = Arrays.binarySearch(bandTable, 0, bandTable.length, searchKey, new DlOffsetComparator());
            // Otherwise binarySearch returns -(insertion point) - 1. For 1300 the DL lows 0, 600,
            // 1200, 1950 give insertion point 3 and a result of -4, and -(-4 + 1) - 1 = 2 selects
            // band 3, whose range is 1200 to 1949.
            if (index < 0)
                index = -(index + 1) - 1; // if no exact match, step back from the insertion point to the preceding band
            // The index is -1 when the EARFCN lies below the first band's low offset, e.g. a
            // negative value, and the method falls through to null.
            if (index >= 0 && index < bandTable.length)
                if (earfcn >= bandTable[index].dlOffsetLow && earfcn <= bandTable[index].dlOffsetHigh)
                    return (bandTable[index]);
        } else {
            // manual bisection on the lower DL offsets
            int previous = 0, end = bandTable.length;
            // The rule kept is that bandTable[previous].dlOffsetLow is at most the EARFCN, or
            // previous is 0. The loop ends once end is previous + 1, when the midpoint would
            // equal previous.
            while (end > previous) {
                int bsIndex = (previous + end) / 2;     // the binarySearch index value
                // bsIndex equals previous once end is previous + 1; without the break, the else
                // branch would keep assigning previous to itself and never end the loop.
                if (bsIndex == previous || bsIndex == end)
                    break;                          // no further change to bsIndex
                // Trace for 1300 over 66 bands: indices 33, 16, 8 and 4 have lows above 1300 and
                // pull end down, index 2 (band 3, low 1200) moves previous up, index 3 (low 1950)
                // sets end to 3, then the midpoint 2 equals previous and the loop stops on band 3.
                if (bandTable[bsIndex].dlOffsetLow > earfcn)
                    end = bsIndex;                  // earlier band
                else
                    previous = bsIndex;             // here or later
            }
            // If even the first band starts above the EARFCN, previous is still 0 and this range
            // test rejects it.
            if (earfcn >= bandTable[previous].dlOffsetLow && earfcn <= bandTable[previous].dlOffsetHigh)
                return (bandTable[previous]);
        }
        return(null);
    }

    // isolate band number from the earfcn
    public static BandLTE findBand(BandLTE bandTable[], int earfcn) {
        // test its earfcn in DL offset range  or if not found UL offset range
        BandLTE bandFound = findByDlOffset(bandTable, earfcn);
        // A TDD band's UL range equals its DL range, so TDD EARFCNs are always found by the DL
        // search.
        if (bandFound != null)
            return (bandFound);
        else {
            // The UL search runs only for EARFCNs outside every DL range, e.g. 19300 from band 3's
            // uplink.
            bandFound = findByUlOffset(bandTable, earfcn);
            if (bandFound != null)
                return (bandFound);
        }
        // The null return makes getDlFrequency and getUlFrequency answer 0.0.
        Log.e("bandLTE","ERROR: earfcn " + earfcn + " not in table");
        return null;
    }

    /**
     * Mirrors findByDlOffset but compares ulOffsetLow. The SDL bands have no UL range (offsets 0)
     * and are left out, so the UL low offsets of the bands searched ascend.
     */
    public static BandLTE findByUlOffset(BandLTE bandTable[], int earfcn) {
        // A new filtered array is built on each call. SDL bands have UL lows of 0 that would break
        // the ascending order, e.g. band 29 sits between band 28 (UL low 27210) and band 30 (UL
        // low 27660).
        bandTable = Arrays.stream(bandTable).filter(band -> band.duplexMode != 3).toArray(BandLTE[]::new);
        if (useBinarySearch == true) {
            // Key with only the UL offsets set; because its DL offsets are 0, the constructor
            // classifies it as SUL, which the search never reads.
            BandLTE searchKey = new BandLTE(0, 0.0, 0, 0, 0.0, earfcn, earfcn, "", "");
            int index = Arrays.binarySearch(bandTable, 0, bandTable.length, searchKey, new UlOffsetComparator());
            // Same insertion-point step as the DL search: 19300 falls after band 3's UL low of
            // 19200 and before band 4's 19950, giving band 3.
            if (index < 0)
                index = -(index + 1) - 1; // if no exact match, step back from the insertion point to the preceding band
            if (index >= 0 && index < bandTable.length)
                if (earfcn >= bandTable[index].ulOffsetLow && earfcn <= bandTable[index].ulOffsetHigh)
                    return (bandTable[index]);
        } else {
            // manual bisection on the lower UL offsets
            int previous = 0, end = bandTable.length;
            while (end > previous) {
                int bsIndex = (previous + end) / 2;     // the binarySearch index value
                // Same stop rule as the DL bisection.
                if (bsIndex == previous || bsIndex == end)
                    break;                          // no further change to bsIndex
                if (bandTable[bsIndex].ulOffsetLow > earfcn)
                    end = bsIndex;                  // earlier band
                else
                    previous = bsIndex;             // here or later
            }
            if (earfcn >= bandTable[previous].ulOffsetLow && earfcn <= bandTable[previous].ulOffsetHigh)
                return (bandTable[previous]);
        }
        return(null);
    }

    // Downlink Frequency
    public static double getDlFrequency(int earfcn) {
        if (bandTable == null)
            bandTable = createBandTable();
        BandLTE band = findBand(bandTable, earfcn);
        // With no band, 0.0 is returned. Otherwise the result in MHz is dlFreqLow plus 100 kHz per
        // channel above the matched range's low offset: EARFCN 1300 in band 3 gives (1805000 + 100
        // * 100) / 1000.0 = 1815.0, and the paired UL EARFCN 19300 also gives 1815.0, since it
        // counts from ulOffsetLow.
        if (band == null)
            return(0.0);
        // compute  FDL = FDL_low + 0.1(NDL - NOffs-DL )
        if (earfcn >= band.dlOffsetLow && earfcn <= band.dlOffsetHigh)
            return( (band.dlFreqLow + (earfcn - band.dlOffsetLow) * 100) / 1000.0);
        else if (earfcn >= band.ulOffsetLow && earfcn <= band.ulOffsetHigh)
            return( (band.dlFreqLow + (earfcn - band.ulOffsetLow) * 100) / 1000.0);
        else
            Log.e("frequencyDL", "ERROR: request " + earfcn + " " + band.toString());
        // Reached after the log, when the EARFCN lies in neither range of the band found.
        return(0.0);
    }

    // Uplink Frequency, 0.0 when the EARFCN is in no band or in an SDL band, which has no uplink
    public static double getUlFrequency(int earfcn) {
        if (bandTable == null)
            bandTable = createBandTable();
        BandLTE band = findBand(bandTable, earfcn);
        // EARFCN 1300 (band 3 DL) gives (1710000 + 100 * 100) / 1000.0 = 1720.0, its paired
        // uplink. TDD entries have equal UL and DL frequencies and ranges, so for them this
        // matches getDlFrequency.
        if (band == null || band.duplexMode == 3)
            return(0.0);
        // compute  FUL = FUL_low + 0.1(NUL -  NOffs-UL)
        if (earfcn >= band.dlOffsetLow && earfcn <= band.dlOffsetHigh)
            return((band.ulFreqLow + (earfcn - band.dlOffsetLow) * 100) / 1000.0);
        else if (earfcn >= band.ulOffsetLow && earfcn <= band.ulOffsetHigh)
            return( (band.ulFreqLow + (earfcn - band.ulOffsetLow) * 100) / 1000.0);
        else
            Log.e("frequencyUL", "ERROR: request " + earfcn + " " + band.toString());
        return(0.0);
    }

    // class method to create the table of LTE bands
    public static BandLTE[] createBandTable() {
        BandLTE[] bandTab;                                         // all bands in ascending order of band number
        // The size must equal the number of entries below: an extra entry would throw
        // ArrayIndexOutOfBoundsException, and an unfilled slot would throw NullPointerException in
        // the check loop.
        bandTab = new BandLTE[66];                                         // NB: there is no band 84
        int i = 0;

        // Arguments are the band number, DL low frequency in MHz, DL offset range, UL low
        // frequency in MHz, UL offset range, region and description. Entries must stay ascending
        // in band number and low offsets for the searches to work.
        bandTab[i++] = new BandLTE(1, 2110.0, 0, 599, 1920.0, 18000, 18599, "Global", "2100 IMT");
        bandTab[i++] = new BandLTE(2, 1930.0, 600, 1199, 1850.0, 18600, 19199, "NAR", "1900 PCS");
        bandTab[i++] = new BandLTE(3, 1805.0, 1200, 1949, 1710.0, 19200, 19949, "Global", "1800+ DCS");
        bandTab[i++] = new BandLTE(4, 2110.0, 1950, 2399, 1710.0, 19950, 20399, "NAR", "AWS-1");
        bandTab[i++] = new BandLTE(5, 869.0, 2400, 2649, 824.0, 20400, 20649, "NAR", "850 CLR");
        bandTab[i++] = new BandLTE(6, 875.0, 2650, 2749, 830.0, 20650, 20749, "", "800 UMTS");
        bandTab[i++] = new BandLTE(7, 2620.0, 2750, 3449, 2500.0, 20750, 21449, "EMEA", "2600 IMT-E");
        bandTab[i++] = new BandLTE(8, 925.0, 3450, 3799, 880.0, 21450, 21799, "Global", "900 Extended GSM");
        bandTab[i++] = new BandLTE(9, 1844.9, 3800, 4149, 1749.9, 21800, 22149, "APAC", "1700 UMTS");
        bandTab[i++] = new BandLTE(10, 2110.0, 4150, 4749, 1710.0, 22150, 22749, "NAR", "EAWS 1700");
        bandTab[i++] = new BandLTE(11, 1475.9, 4750, 4949, 1427.9, 22750, 22949, "Japan", "1500 lower PDC");
        bandTab[i++] = new BandLTE(12, 729.0, 5010, 5179, 699.0, 23010, 23179, "NAR", "700 a lower SMH");
        bandTab[i++] = new BandLTE(13, 746.0, 5180, 5279, 777.0, 23180, 23279, "NAR", "700 c upper SMH");
        bandTab[i++] = new BandLTE(14, 758.0, 5280, 5379, 788.0, 23280, 23379, "NAR", "700 PS upper SMH");
        bandTab[i++] = new BandLTE(17, 734.0, 5730, 5849, 704.0, 23730, 23849, "NAR", "700 b lower SMH");
        bandTab[i++] = new BandLTE(18, 860.0, 5850, 5999, 815.0, 23850, 23999, "Japan", "800 lower");
        bandTab[i++] = new BandLTE(19, 875.0, 6000, 6149, 830.0, 24000, 24149, "Japan", "800 upper");
        bandTab[i++] = new BandLTE(20, 791.0, 6150, 6449, 832.0, 24150, 24449, "EMEA", "800 Digital Dividend (EU)");
        bandTab[i++] = new BandLTE(21, 1495.9, 6450, 6599, 1447.9, 24450, 24599, "Japan", "1500 upper PDC");
        bandTab[i++] = new BandLTE(22, 3510.0, 6600, 7399, 3410.0, 24600, 25399, "EMEA", "3500");
        bandTab[i++] = new BandLTE(23, 2180.0, 7500, 7699, 2000.0, 25500, 25699, "", "1600 L-band");
        bandTab[i++] = new BandLTE(24, 1525.0, 7700, 8039, 1626.5, 25700, 26039, "NAR", "upper L-band (US)_");
        bandTab[i++] = new BandLTE(25, 1930.0, 8040, 8689, 1850.0, 26040, 26689, "NAR", "1900+ extended PCS");
        bandTab[i++] = new BandLTE(26, 859.0, 8690, 9039, 814.0, 26690, 27039, "NAR", "850+ extended CLR");
        bandTab[i++] = new BandLTE(27, 852.0, 9040, 9209, 807.0, 27040, 27209, "NAR", "800 SMR");
        bandTab[i++] = new BandLTE(28, 758.0, 9210, 9659, 703.0, 27210, 27659, "AAPAC,EU", "700 APT");
        // UL frequency 0.0 with offsets 0 and 0 makes this an SDL band, which the UL search leaves
        // out.
        bandTab[i++] = new BandLTE(29, 717.0, 9660, 9769, 0.0, 0, 0, "NAR", "700 d lower SMH");
        bandTab[i++] = new BandLTE(30, 2350.0, 9770, 9869, 2305.0, 27660, 27759, "NAR", "2300 WCS");
        bandTab[i++] = new BandLTE(31, 462.5, 9870, 9919, 452.5, 27760, 27809, "Global", "450 NMT");
        bandTab[i++] = new BandLTE(32, 1452.0, 9920, 10359, 0.0, 0, 0, "EMEA", "1500 L-band (EU)");
        // TDD entries repeat the DL values as UL, which the constructor reads as mode 2.
        bandTab[i++] = new BandLTE(33, 1900.0, 36000, 36199, 1900.0, 36000, 36199, "EMEA", "TD 1900");
        bandTab[i++] = new BandLTE(34, 2010.0, 36200, 36349, 2010.0, 36200, 36349, "EMEA", "TD 2000 IMT");
        bandTab[i++] = new BandLTE(35, 1850.0, 36350, 36949, 1850.0, 36350, 36949, "NAR", "TD PCS lower");
        bandTab[i++] = new BandLTE(36, 1930.0, 36950, 37549, 1930.0, 36950, 37549, "NAR", "TD PCS upper");
        bandTab[i++] = new BandLTE(37, 1910.0, 37550, 37749, 1910.0, 37550, 37749, "NAR", "TD PCS center gap");
        bandTab[i++] = new BandLTE(38, 2570.0, 37750, 38249, 2570.0, 37750, 38249, "EU", "TD 2600 IMT-E");
        bandTab[i++] = new BandLTE(39, 1880.0, 38250, 38649, 1880.0, 38250, 38649, "China", "TD 1900+ DCS-IMT gap");
        bandTab[i++] = new BandLTE(40, 2300.0, 38650, 39649, 2300.0, 38650, 39649, "China", "TD 2300 S band");
        bandTab[i++] = new BandLTE(41, 2496.0, 39650, 41589, 2496.0, 39650, 41589, "Global", "TD 2600+ BRS (US)");
        bandTab[i++] = new BandLTE(42, 3400.0, 41590, 43589, 3400.0, 41590, 43589, "Japan", "TD 3500 CBRS (EU, Japan)");
        bandTab[i++] = new BandLTE(43, 3600.0, 43590, 45589, 3600.0, 43590, 45589, "Slovakia", "TD 3700 C band");
        bandTab[i++] = new BandLTE(44, 703.0, 45590, 46589, 703.0, 45590, 46589, "APAC", "TD 700 APT");
        bandTab[i++] = new BandLTE(45, 1447.0, 46590, 46789, 1447.0, 46590, 46789, "China", "TD 1500 L band");
        bandTab[i++] = new BandLTE(46, 5150.0, 46790, 54539, 5150.0, 46790, 54539, "Global", "TD unlicensed");
        bandTab[i++] = new BandLTE(47, 5855.0, 54540, 55239, 5855.0, 54540, 55239, "Global", "TD V2X");
        bandTab[i++] = new BandLTE(48, 3550.0, 55240, 56739, 3550.0, 55240, 56739, "Global", "TD 3600 CBRS (US)");
        bandTab[i++] = new BandLTE(49, 3550.0, 56740, 58239, 3550.0, 56740, 58239, "Global", "TD 3600r C band");
        bandTab[i++] = new BandLTE(50, 1432.0, 58240, 59089, 1432.0, 58240, 59089, "", "TD 1500+ L band (EU)");
        bandTab[i++] = new BandLTE(51, 1427.0, 59090, 59139, 1427.0, 59090, 59139, "", "TD 1500- L Band extension (EU)");
        bandTab[i++] = new BandLTE(52, 3300.0, 59140, 60139, 3300.0, 59140, 60139, "", "TD 3300 C band");
        bandTab[i++] = new BandLTE(53, 2483.5, 60140, 60254, 2483.5, 60140, 60254, "", "TD 2500 S band");
        // From here the UL offsets jump to 131072 and up, still ascending.
        bandTab[i++] = new BandLTE(65, 2110.0, 65536, 66435, 1920.0, 131072, 131971, "Global", "2100+ extended IMT");
        bandTab[i++] = new BandLTE(66, 2110.0, 66436, 67335, 1710.0, 131972, 132671, "NAR", "AWS-3 extended AWS");
        bandTab[i++] = new BandLTE(67, 738.0, 67336, 67535, 0.0, 0, 0, "EMEA", "700 EU");
        bandTab[i++] = new BandLTE(68, 753.0, 67536, 67835, 698.0, 132672, 132971, "EMEA", "700 ME");
        bandTab[i++] = new BandLTE(69, 2570.0, 67836, 68335, 0.0, 0, 0, "", "DL 2500 IMT-E");
        bandTab[i++] = new BandLTE(70, 1995.0, 68336, 68585, 1695.0, 132972, 133121, "NAR", "AWS-4 supplemental AWS");
        bandTab[i++] = new BandLTE(71, 617.0, 68586, 68935, 663.0, 133122, 133471, "NAR", "600 Digital Dividend (US)");
        bandTab[i++] = new BandLTE(72, 461.0, 68936, 68985, 451.0, 133472, 133521, "EMEA", "450 PMR/PAMR");
        bandTab[i++] = new BandLTE(73, 460.0, 68986, 69035, 450.0, 133522, 133571, "APAC", "450 PMR/APT");
        bandTab[i++] = new BandLTE(74, 1475.0, 69036, 69465, 1427.0, 133572, 134001, "NAR", "lower L-band (US)");
        bandTab[i++] = new BandLTE(75, 1432.0, 69466, 70315, 0.0, 0, 0, "NAR", "DL 1500+ L-band (EU)");
        bandTab[i++] = new BandLTE(76, 1427.0, 70316, 70365, 0.0, 0, 0, "NAR", "DL 1500- L-band extension (EU)");
        bandTab[i++] = new BandLTE(85, 728.0, 70366, 70545, 698.0, 134002, 134181, "NAR", "700 a+ extended lower SMH");
        bandTab[i++] = new BandLTE(87, 420.0, 70546, 70595, 410.0, 134182, 134231, "EMEA", "410 PMR(APT)");
        bandTab[i++] = new BandLTE(88, 422.0, 70596, 70645, 412.0, 134232, 134281, "EMEA", "410+ PMR(EU)");

        // check overall that both the band numbers and offsets are sequentially ascending
        for (i = 1; i < bandTab.length; i++) {
            // Every check only logs, and the table is returned either way.
            if (bandTab[i].bandNumber <= bandTab[i-1].bandNumber)
                Log.e("band setup", "sequence error band number band[" + i + "] " + bandTab[i].toString());
            // The > 0 guards skip zero offsets, such as an SDL entry's UL offsets.
            if (bandTab[i].dlOffsetLow > 0 && bandTab[i].dlOffsetLow < bandTab[i-1].dlOffsetHigh)
                Log.e("band setup", "sequence error DL offsets band[" + i + "] " + bandTab[i].toString());
            if (bandTab[i].ulOffsetLow > 0 && bandTab[i].ulOffsetLow < bandTab[i-1].ulOffsetHigh)
                Log.e("band setup", "sequence error UL offsets band[" + i + "] " + bandTab[i].toString());
        }

        if (CellTracker.debugEnabled)
            Log.i("band setup", "Have set up " + bandTab.length + " bands (4G LTE)");
        return bandTab;
    }

    // comparator objects used with BinarySearch
    static class DlOffsetComparator implements Comparator<BandLTE> {
        /**
         * Orders by dlOffsetLow alone, matching both the table order and the key built in
         * findByDlOffset.
         */
        @Override
        public int compare(BandLTE band1, BandLTE band2) {
            return(Integer.compare(band1.dlOffsetLow, band2.dlOffsetLow));
        }
    }

    /**
     * Orders by ulOffsetLow alone; the array searched must have its SDL bands removed for this
     * order to hold.
     */
    static class UlOffsetComparator implements Comparator<BandLTE> {
        @Override
        public int compare(BandLTE band1, BandLTE band2) {
            return(Integer.compare(band1.ulOffsetLow, band2.ulOffsetLow));
        }
    }

    public String getDuplexMode() {
        // The constructor assigns only 1 to 4, so ERROR appears only if the public duplexMode
        // field is changed later.
        switch (this.duplexMode) {
            case 1: return("FDD");
            case 2: return("TDD");
            case 3: return("SDL");
            case 4: return("SUL");
        }
        return ("ERROR");
    }

    @Override
    public String toString() {
        // Frequencies are printed in MHz by dividing the kHz fields by 1000.0. The constructor
        // calls this when logging a bad specification, after duplexMode has already been set.
        return ("Band " + this.bandNumber + " " + this.getDuplexMode() + " F_DL_low "
                + (this.dlFreqLow / 1000.0)
                + " F_DL_high " + (this.dlFreqHigh / 1000.0)
                + " N_DL_Offs_low " + this.dlOffsetLow + " N_DL_Offs_high " + this.dlOffsetHigh
                + " F_UL_low " + (this.ulFreqLow / 1000.0)
                + " F_UL_high " + (this.ulFreqHigh / 1000.0)
                + " N_UL_Offs_low " + this.ulOffsetLow + " N_UL_Offs_high " + this.ulOffsetHigh
                + " " + this.region + " " + this.description);
    }

}

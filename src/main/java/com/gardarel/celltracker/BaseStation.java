/*
 * Holds a process-wide table of known cell base stations loaded from a data file and answers
 * coordinate lookups by cell identity. setupBaseStations reads the file twice through
 * readBaseStations. The first pass, with a null array, only counts entries; the array is then
 * sized from that count, and the second pass fills it. Each pass tries the JSON form first and the
 * CSV form when JSON yields nothing. The filled array is sorted with the full-id comparator and
 * published in the static baseStations and baseStationCount, which indexOf and findCoordinates
 * then binary-search with the coarser id comparator.
 */
package com.gardarel.celltracker;

import android.util.Log;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class BaseStation {

    /**
     * For CDMA entries mcc is 0, and mnc, lac and cid carry the SID, NID and BID, as
     * scanBaseStationsJson stores them and toString prints them.
     */
    private final int mcc, mnc, lac;
    private final long cid;
    private final double latitude, longitude;

    /**
     * Shared table, set by setupBaseStations before it is filled and replaced by a one-shorter
     * copy if its last slot stays null.
     */
    static public BaseStation[] baseStations;
    /**
     * -1 means setup has not run, -2 means setup started and stopped on a null file name, 0 means
     * no entries were read, and a positive value is the number of sorted entries that indexOf
     * searches.
     */
    static public int baseStationCount = -1;

    /**
     * Private, so instances come only from the file scanners and from findCoordinates, which
     * builds a search probe with zero coordinates.
     */
    private BaseStation(int mcc, int mnc, int lac, long cid, double latitude, double longitude) {
        this.mcc = mcc;
        this.mnc = mnc;
        this.lac = lac;
        this.cid = cid;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Search order used by indexOf. It differs from BaseStationOrderComparator only in the last
     * key: for an mcc other than 0 the cell ids are compared after an arithmetic shift by 8, so
     * any cid with the same upper bits matches a stored entry; for example 74565 and 74496 both
     * shift to 291. The shift never reverses the order of two longs, so an array sorted by the
     * full id is also sorted under this comparator, as binarySearch requires.
     */
    static class BaseStationIdComparator implements Comparator<BaseStation> {

        @Override
        public int compare(BaseStation bs1, BaseStation bs2) {
            if (bs1.mcc < bs2.mcc) {
                return -1;
            } else if (bs1.mcc > bs2.mcc) {
                return 1;
            }
            if (bs1.mnc < bs2.mnc) {
                return -1;
            } else if (bs1.mnc > bs2.mnc) {
                return 1;
            }
            if (bs1.lac < bs2.lac) {
                return -1;
            } else if (bs1.lac > bs2.lac) {
                return 1;
            }
            // The mcc values are equal by this point, so testing only bs1 picks the same branch
            // for both sides.
            if (bs1.mcc == 0) {
                // CDMA: compare the full base station id
                return Long.compare(bs1.cid, bs2.cid);
            } else {
                // GSM/LTE: ignore the lowest 8 bits of the cell id
                return Long.compare(bs1.cid >> 8, bs2.cid >> 8);
            }
        }
    }

    /**
     * Binary-searches only the first baseStationCount slots, taking the length from the static
     * count rather than from the passed array, so the array must already be sorted by
     * setupBaseStations. Returns the slot index on a match, the negative encoded insertion point
     * from Arrays.binarySearch when the id is absent, or -1 when nothing is loaded.
     */
    static int indexOf(BaseStation[] baseStations, BaseStation bs) {

        if (baseStations == null || baseStationCount == 0) {
            Log.e("contains", "baseStations is null " + baseStationCount);
            return -1;
        }

        return Arrays.binarySearch(baseStations, 0, baseStationCount, bs, new BaseStation.BaseStationIdComparator());
    }

    /**
     * No bounds check, so indx must come from a successful indexOf.
     */
    static Pair<Double, Double> getCoordinates(BaseStation[] baseStations, int indx) {

        return Pair.create(baseStations[indx].latitude, baseStations[indx].longitude);
    }

    /**
     * Every miss yields (0, 0) rather than null: an unloaded table, a zero mnc, lac or cid, or an
     * id not in the table. An mcc of 0 is let through because CDMA entries are stored with mcc 0.
     */
    static Pair<Double, Double> findCoordinates(BaseStation[] baseStations, int mcc, int mnc, int lac, long cid) {

        final Double zero = 0.;
        if (baseStations == null || baseStations.length == 0) {
            Log.e("findCoordinates", "Base stations not (yet) loaded " + mcc + ":" + mnc + ":" + lac + ":" + cid);
            return Pair.create(zero, zero);
        }

        if (mnc == 0 || lac == 0 || cid == 0) {
            return Pair.create(zero, zero);
        }

        // The probe's coordinates are dummies; only the four id fields take part in the
        // comparison.
        final int indx = BaseStation.indexOf(baseStations, new BaseStation(mcc, mnc, lac, cid, 0., 0.));
        if (indx < 0) {
            Log.e("findCoordinates", "contains returns indx " + indx);
            return Pair.create(zero, zero);
        }

        return BaseStation.getCoordinates(baseStations, indx);
    }

    /**
     * Logs at most the first 64 characters of the message. Then, when the message has the form
     * "... at character N of <input>", it logs up to 64 characters on each side of the failing
     * position inside the quoted input.
     */
    static void logJsonException(JSONException e) {
        String msg = e.toString();
        final int maxMsgLen = 64;
        if (msg.length() > maxMsgLen) {
            Log.e("JSONException", "Unable to parse Json " + msg.substring(0,maxMsgLen) + "...");
        } else {
            Log.e("JSONException", "Unable to parse Json " + msg);
        }
        final String positionTag = "at character ";
        int indx = msg.indexOf(positionTag);
        if (indx < 0) {
            return;
        }
        indx += positionTag.length();
        int indx2 = msg.indexOf(" ", indx);
        if (indx2 < 0) {
            return;
        }
        try {
            // Example: if the number ends at offset 40 of msg, the quoted input starts at 44, so
            // position N maps to msg offset N + 44.
            int charPos = Integer.parseInt(msg.substring(indx, indx2));
            // skip " of " to get the position within the quoted input
            charPos += indx2 + 4;
            // A position past the end of the message has no surrounding text to show.
            if (charPos >= msg.length()) {
                return;
            }
            int before = charPos - maxMsgLen;
            if (before > 0) {
                Log.e("JSONException", "Before: ..." + msg.substring(before, charPos));
            } else {
                Log.e("JSONException", "Before: " + msg.substring(0, charPos));
            }
            // Moves 64 characters past the failing position, so the After text is the 64
            // characters starting at that position, or the rest of the message if fewer remain.
            charPos += maxMsgLen;
            if (charPos < msg.length()) {
                Log.e("JSONException", "After:  " + msg.substring(charPos - maxMsgLen, charPos) + "...");
            } else {
                Log.e("JSONException", "After:  " + msg.substring(charPos - maxMsgLen));
            }

        } catch (Exception e2) {
            // Any failure, such as a non-numeric position, logs the unparsed position text
            // instead.
            Log.e("JSONException", "Parse of " + msg.substring(indx, indx2) + " failed");
        }
    }

    /**
     * With store false the array may be null and lines are only counted. With store true, each
     * scanned entry is written starting at slot 0, so the array must hold the count from an
     * earlier counting pass. Returns the number of entries, including repeated ones, or 0 when no
     * base directory is set or the file cannot be opened or read.
     */
    static int readBaseStationFileCsv(BaseStation[] baseStations, String baseFileName, boolean store) {

        if (store && baseStations == null) {
            return 0;
        }

        int index = 0;

        if (CellTracker.baseDirectory == null) {
            return 0;
        }

        if (CellTracker.debugEnabled) {
            Log.v("readBaseStationFileCSV", CellTracker.baseDirectory + " baseFileName " + baseFileName + ".csv");
        }

        File file;

        file = new File(CellTracker.baseDirectory, baseFileName + ".csv");

        try (FileInputStream fis = new FileInputStream(file);
             InputStreamReader isr = new InputStreamReader(fis);
             BufferedReader bufferedReader = new BufferedReader(isr))
        {
            // the first line is a header and is skipped
            String line = bufferedReader.readLine();
            // Counts non-empty data lines from 0 for error messages; blank lines are skipped
            // before it is incremented.
            int lineNo = 0;
            while (line != null) {
                line = bufferedReader.readLine();
                if (line == null) {
                    break;
                }
                if (line.length() < 1) {
                    continue;
                }
                final int entries = scanBaseStationLineCsv(baseStations, line, index, lineNo, store);
                // One line may stand for several entries, so the write position advances by the
                // scanner's count rather than by one.
                index += entries;
                lineNo++;
            }

        } catch (FileNotFoundException e) {
            if (CellTracker.debugEnabled) {
                Log.i("readBaseStationFileCSV", "File " + file + " not found ");
            }
            return 0;
        } catch (IOException e) {
            if (CellTracker.debugEnabled) {
                Log.e("readBaseStationFileCSV", "File " + file + " I/O exception " + e);
            }
            return 0;
        }
        return index;
    }

    /**
     * Returns the file's text with its lines joined without separators. Lines starting with '/'
     * are dropped, and a line is cut at its first "//" when that is not at the start. Returns null
     * when no base directory is set or the file cannot be read.
     */
    static String readBaseStationFileJson(String baseFileName) {

        String line;

        StringBuilder json = new StringBuilder(8192);

        if (CellTracker.baseDirectory == null) {
            return null;
        }

        if (CellTracker.debugEnabled) {
            Log.v("readBaseStationFileJson", CellTracker.baseDirectory + " " + baseFileName + ".json");
        }

        File file = new File(CellTracker.baseDirectory, baseFileName + ".json");

        try (FileInputStream fis = new FileInputStream(file);
             InputStreamReader isr = new InputStreamReader(fis);
             BufferedReader bufferedReader = new BufferedReader(isr))
             {
                 line = bufferedReader.readLine();
                 while (line != null) {
                     if (line.length() > 0 && line.charAt(0) != '/') {
                         final int lastPos = line.indexOf("//");
                         if (lastPos > 0) {
                             line = line.substring(0,lastPos);
                             Log.w("readBaseStationFileJson", "shortened line to " + line);
                         }
                         json.append(line);
                     }
                     line = bufferedReader.readLine();

                 }
        } catch (FileNotFoundException e) {
            if (CellTracker.debugEnabled) {
                Log.i("readBaseStationFileJson", "File " + file + " not found ");
            }
            return null;
        } catch (IOException e) {
            if (CellTracker.debugEnabled) {
                Log.e("readBaseStationFileJson", "File " + file + " I/O exception " + e);
            }
            return null;
        }
        return json.toString();
    }

    /**
     * A null array selects the counting pass and a non-null one the filling pass. Both passes try
     * JSON first and CSV only when JSON gives no entries, so with an unchanged file both read the
     * same source and their counts agree. The JSON file is read again in the second pass rather
     * than kept.
     */
    static int readBaseStations(BaseStation[] baseStations, String fName) {

        if (baseStations == null) {
            if (CellTracker.debugEnabled) {
                Log.v("readBaseStations", "Trying to read base stations in file " + fName + " (pass 1)");
            }
            String json = readBaseStationFileJson(fName);
            int entries = 0;
            if (json != null) {
                entries = scanBaseStationsJson(null, json);
            }
            if (entries == 0) {
                entries = readBaseStationFileCsv(null, fName, false);
            }
            if (entries == 0) {
                return 0;
            }
            if (CellTracker.debugEnabled) {
                Log.v("readBaseStations", "Managed to read " + entries + " base station entries (pass 1)");
            }
            return entries;
        }

        if (CellTracker.debugEnabled) {
            Log.v("readBaseStations", "Trying to read base stations in file " + fName + " (pass 2)");
        }
        String json = readBaseStationFileJson(fName);
        int entries = 0;
        if (json != null) {
            entries = scanBaseStationsJson(baseStations, json);
        }
        if (entries == 0) {
            entries = readBaseStationFileCsv(baseStations, fName, true);
        }
        if (entries == 0) {
            return 0;
        }
        if (CellTracker.debugEnabled) {
            Log.v("readBaseStations", "Managed to read " + entries + " base station entries (pass 2)");
        }
        return entries;
    }

    /**
     * Parses one line of the form mcc, mnc, lac, cid, latitude, longitude, then an optional step
     * and an optional repeat count, ignoring whitespace around commas. Returns the number of
     * entries the line stands for, writing them from slot index when store is true, or 0 for a
     * comment, a short line or a parse failure.
     */
    static int scanBaseStationLineCsv(BaseStation[] baseStations, String line, int index, int lineNo, boolean store)
    {
        int repeats = 1;
        int len = line.length();
        if (len < 1) {
            return 0;
        }
        char firstChar = line.charAt(0);
        // Lines starting with any of these four characters are comments.
        if (firstChar == '/' || firstChar == '#' || firstChar == '%' || firstChar == ';') {
            return 0;
        }
        final int lastPos = line.indexOf("//");
        if (lastPos > 0) {
            line = line.substring(0,lastPos);
        }
        String[] parameters = line.split("\\s*,\\s*");
        if (parameters.length < 5) {
            Log.e("scanBaseStationLineCSV", "ERROR: fewer than 5 parameters (" + parameters.length + ") in line " + lineNo + ": " + line);
            return 0;
        }
        try {
            int mcc = Integer.parseInt(parameters[0]);
            int mnc = Integer.parseInt(parameters[1]);
            int lac = Integer.parseInt(parameters[2]);
            // The id is read within int range and widened to long for the step arithmetic below.
            long cid = Integer.parseInt(parameters[3]);
            double lat = Double.parseDouble(parameters[4]);
            double lon = Double.parseDouble(parameters[5]);
            int cidStep = 0;
            if (parameters.length > 6) {
                try {
                    cidStep = Integer.parseInt(parameters[6]);
                } catch (NumberFormatException e) {
                    Log.e("scanBaseStationLineCSV", "bad argument " + parameters[6] + " line " + line + " " + lineNo + " " + e);
                }
            }
            if (parameters.length > 7) {
                try {
                    repeats = Integer.parseInt(parameters[7]);
                } catch (NumberFormatException e) {
                    Log.e("scanBaseStationLineCSV", "bad argument " + parameters[7] + " line " + line + " " + lineNo + " " + e);
                }
            }
            // Repeats apply only to lines with a non-zero step and an mcc of 0 or less. Example:
            // "0, 4, 5, 100, 60.1, 10.2, 1, 3" gives cids 100, 101 and 102 and returns 3. A step
            // or repeat field that fails to parse keeps its default of 0 or 1.
            if (cidStep == 0) {
                repeats = 1; // Do not repeat duplicate entries
            }
            if (mcc > 0) {
                repeats = 1;
            }
            for (int i = 0; i < repeats; i++) {
                if (store) {
                    baseStations[index + i] = new BaseStation(mcc, mnc, lac, cid + ((long) i * cidStep), lat, lon);
                }
            }
            // The count is returned whether or not store is set, so the counting pass sizes the
            // array for all repeats.
            return repeats;
        } catch (NumberFormatException e) {
            Log.e("scanBaseStationLineCSV", "Unable to parse " + line + " " + lineNo + " " + e);
            return 0;
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.e("scanBaseStationLineCSV", "ArrayIndexOutOfBounds " + line + " " + lineNo + " " + e);
            return 0;
        }
    }

    /**
     * Reads the "BaseStations" array of a JSON object. Entries with MNC are GSM/LTE, entries
     * without MNC but with SID are CDMA, and all others are skipped. A null array only counts;
     * otherwise entries are written from slot 0. Entries that fail validation are skipped and not
     * counted, so counting and filling over the same text give the same total.
     */
    static int scanBaseStationsJson(BaseStation[] baseStations, String json) {

        JSONArray ja;
        JSONObject jObject;
        int entry;

        try {
            jObject = new JSONObject(json);
        } catch (JSONException e) {
            logJsonException(e);
            return 0;
        }

        ja = jObject.optJSONArray("BaseStations");

        if (ja == null || ja.length() == 0) {
            Log.e("scanBaseStationsJson", "Array of BaseStations appears to be empty");
            return 0;
        }

        JSONObject stationObject;
        String entryType;

        int i = 0;
        int objectCount = ja.length();

        entry = 0;

        for (i = 0; i < objectCount; i++) {
            stationObject = ja.optJSONObject(i);
            if (stationObject == null) {
                Log.e("scanBaseStationsJson", "Empty base station object number " + i + " (out of " + objectCount + ")");
                continue;
            }
            if (stationObject.has("MNC")) {
                entryType = "MNC";  // No of formats detected, assume GSM format
            } else if (stationObject.has("SID")) {
                entryType = "SID";  // No of formats detected, assume CDMA format
            } else {
                Log.e("scanBaseStationsJson", "Neither CDMA, GSM nor LTE? " + stationObject);
                continue;
            }

            if (entryType.equals("MNC")) {
                int mcc = stationObject.optInt("MCC", -1);
                int mnc = stationObject.optInt("MNC", -1);
                int tac = -1;
                // TAC is read after LAC and CI after CID, so when both names are present the TAC
                // and CI values win.
                if (stationObject.has("LAC")) {
                    tac = stationObject.optInt("LAC", -1);
                }
                if (stationObject.has("TAC")) {
                    tac = stationObject.optInt("TAC", -1);
                }
                long ci = -1;
                if (stationObject.has("CID")) {
                    ci = stationObject.optLong("CID", -1);
                }
                if (stationObject.has("CI")) {
                    ci = stationObject.optLong("CI", -1);
                }

                boolean err = false;
                // A missing id field stays at -1, which rejects the entry.
                if (mcc < 0 || mnc < 0 || tac < 0 || ci < 0) {
                    Log.e("scanBaseStationsJson", "ERROR " + mcc + ":" + mnc + ":" + tac + ":" + ci);
                    err = true;
                }
                double lat = stationObject.optDouble("latitude", 0.);
                double lon = stationObject.optDouble("longitude", 0.);
                // Here a position is rejected only when both coordinates are zero, while the CDMA
                // branch rejects it when either one is zero.
                if ((lat == 0. && lon == 0.)) {
                    Log.e("scanBaseStationsJson", "ERROR " + lat + " " + lon);
                    err = true;
                }
                // Step and repeat default to 1, and the repeat count is ignored for an mcc above
                // 0, so only mcc 0 entries expand. Example: CI 500 with step 2 and repeat 3 gives
                // 500, 502 and 504.
                int cidStep = stationObject.optInt("step", 1);
                int repeats = stationObject.optInt("repeat", 1);
                if (mcc > 0) {
                    repeats = 1;
                }
                if (!err) {
                    for (int n = 0; n < repeats; n++) {
                        if (baseStations != null) {
                            baseStations[entry] = new BaseStation(mcc, mnc, tac, ci + ((long) n * cidStep), lat, lon);
                        }
                        entry++;
                    }
                }
            } else {
                int sid = stationObject.optInt("SID", -1);
                int nid = stationObject.optInt("NID", -1);
                int bid = stationObject.optInt("BID", -1);
                boolean err = false;
                if (sid < 0 || nid < 0 || bid < 0) {
                    Log.e("scanBaseStationsJson", "ERROR " + sid + ":" + nid + ":" + bid);
                    err = true;
                }
                double lat = stationObject.optDouble("latitude", 0.);
                double lon = stationObject.optDouble("longitude", 0.);
                if ((lat == 0. || lon == 0.)) {
                    Log.e("scanBaseStationsJson", "ERROR " + lat + " " + lon);
                    err = true;
                }
                int cidStep = stationObject.optInt("step", 1);
                int repeats = stationObject.optInt("repeat", 1);
                if (!err) {
                    for (int n = 0; n < repeats; n++) {
                        if (baseStations != null) {
                            // CDMA entries are stored with mcc 0 and with SID, NID and BID in the
                            // mnc, lac and cid slots, which is how the comparators and toString
                            // tell them apart.
                            baseStations[entry] = new BaseStation(0, sid, nid, bid + ((long) n * cidStep), lat, lon);
                        }
                        entry++;
                    }
                }
            }
        }

        return entry;
    }

    /**
     * Loads only once: any call after the first returns null because baseStationCount has left -1.
     * Returns the sorted table, which is also published in baseStations, or null on a null file
     * name or empty data.
     */
    static BaseStation[] setupBaseStations(String baseFile) {

        int entries = 0;
        BaseStation[] baseStations;

        if (baseStationCount != -1) {
            return null;
        }
        baseStationCount = - 2; // used as initialisation error indicator

        if (baseFile == null) {
            return null;
        }

        entries = BaseStation.readBaseStations(null, baseFile);
        if (entries == 0) {
            Log.e("setupBaseStations", "Failed to read base station file " + baseFile);
            baseStationCount = 0;
            return null;
        }

        baseStations = new BaseStation[entries];
        // Published before filling, so the static field points at a partly filled array until the
        // second pass ends, while baseStationCount still reads -2.
        BaseStation.baseStations = baseStations;

        entries = BaseStation.readBaseStations(baseStations, baseFile);

        // A null last slot is dropped by copying into a one-shorter array, and entries is reduced
        // to match.
        if (entries > 0 && baseStations[entries - 1] == null) {
            Log.e("setupBaseStations", "Last basestation entry is null " + (entries - 1));
            baseStations = Arrays.copyOf(baseStations, --entries);
            BaseStation.baseStations = baseStations;
        }

        // Sorts only the entries the second pass reported.
        BaseStation.sortBaseStations(baseStations, entries);

        if (CellTracker.debugEnabled) {
            Log.v("setupBaseStations", "Sorted " + baseStations.length + " known base stations");
        }

        // Set last, so indexOf searches only after the table is sorted.
        BaseStation.baseStationCount = entries;

        return baseStations;
    }

    /**
     * Full-id ordering used for sorting; BaseStationIdComparator explains why searching with the
     * coarser comparator still works on this order.
     */
    static class BaseStationOrderComparator implements Comparator<BaseStation> {

        @Override
        public int compare(BaseStation bs1, BaseStation bs2) {
            if (bs1.mcc < bs2.mcc) {
                return -1;
            } else if (bs1.mcc > bs2.mcc) {
                return 1;
            }
            if (bs1.mnc < bs2.mnc) {
                return -1;
            } else if (bs1.mnc > bs2.mnc) {
                return 1;
            }
            if (bs1.lac < bs2.lac) {
                return -1;
            } else if (bs1.lac > bs2.lac) {
                return 1;
            }
            return Long.compare(bs1.cid, bs2.cid);
        }
    }

    static void sortBaseStations(BaseStation[] baseStations, int entries) {

        if (baseStations == null || entries == 0) {
            Log.e("sort", "Nothing to sort " + baseStationCount);
            return;
        }
        Arrays.sort(baseStations, 0, entries, new BaseStation.BaseStationOrderComparator());
    }

    @Override
    public String toString() {

        // An mcc of 0 marks a CDMA entry, which is printed with the SID, NID and BID names.
        if (mcc == 0) {
            return (" SID " + mnc + " NID " + lac + " BID " + cid);
        } else {
            return (
            "MCC " + mcc +
                " MNC " + mnc +
                " TAC " + lac +
                " CI " + cid);
        }
    }
}

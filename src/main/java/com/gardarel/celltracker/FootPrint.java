/*
 * Records a cell identity that was seen together with a position and an accuracy, and keeps the
 * most recent such records in a small static log. FootPrintLog.addFootPrint appends under a shared
 * lock and drops the four oldest records when 16 are held. findFootPrint scans from the newest
 * record, so the latest record for an identity is found first. Instances are immutable.
 */
package com.gardarel.celltracker;

import android.util.Log;

import java.util.ArrayList;

class FootPrint {

    private final int mcc, mnc, lac;
    private final long cid;
    /**
     * toString reads 1 as GSM, 2 as CDMA and 4 as LTE; lookups do not compare this field.
     */
    final private int radioType;
    private final double latitude, longitude;
    private final int accuracy;

    public int getAccuracy() { return accuracy; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }

    @Override
    public String toString() {
        String locationString;
        switch (radioType) {
            case 1: // GSM
                locationString = "GSM " + mcc + ":";
                break;
            case 2: // CDMA
                locationString = "CDMA ";
                break;
            case 4: // LTE
                locationString = "LTE " + mcc + ":";
                break;
            default:
                locationString = "UNKNOWN " + mcc + ":";
                break;
        }
        return (locationString +
                mnc + ":" +
                lac + ":" +
                cid + " (" + latitude + " " + longitude + ")" + " " +
                accuracy);
    }

    static class FootPrintLog {

        /**
         * Guards the list both when adding and when scanning.
         */
        static final Object lock = new Object();
        /**
         * Created on the first add.
         */
        private static ArrayList<FootPrint> footPrints;

        public static void addFootPrint(int mcc, int mnc, int lac, long cid, int radio_type, double latitude, double longitude, int accuracy) {

            addFootPrint(new FootPrint(mcc, mnc, lac, cid, radio_type, latitude, longitude, accuracy));
        }

        public static void addFootPrint(FootPrint footPrint) {

            synchronized (lock) {
                if (footPrints == null) {
                    footPrints = new ArrayList<>(16);
                    if (CellTracker.debugEnabled) {
                        Log.w("addFootPrint", "Created new array list for FootPrints");
                    }
                }
                // Example: with 16 records held, the four oldest at the front are removed, leaving
                // 12, and the add then makes 13, so the list never exceeds 16.
                if (footPrints.size() >= 16) {
                    final int toDelete = 4;
                    footPrints.subList(0,toDelete).clear();
                    if (CellTracker.debugEnabled) {
                        Log.w("addFootPrint", "Reduced list from 16 to " + footPrints.size());
                    }
                }
                // No duplicate check is made, so the same identity may be added repeatedly.
                footPrints.add(footPrint);
                if (CellTracker.debugEnabled) {
                    Log.w("addFootPrint", "Added " + footPrint + " (total " + footPrints.size() + ")");
                }
            }
        }

        /**
         * Matches on mcc, mnc, lac and cid only; radioType is used just for logging. Returns null
         * for a zero mnc, lac or cid, an empty log, or no match.
         */
        public static FootPrint findFootPrint(int mcc, int mnc, int lac, long cid, int radioType) {

            if (mnc == 0 || lac == 0 || cid == 0) {
                return null;
            }

            if (footPrints == null || footPrints.isEmpty()) {
                return null;
            }

            if (CellTracker.debugEnabled) {
                if (mcc == 0) {
                    Log.i("findFootPrint", mnc + ":" + lac + ":" + cid + " (" + CellTracker.networkTypeName(radioType) + ")");
                } else {
                    Log.i("findFootPrint", mcc + ":" + mnc + " " + lac + ":" + cid + " (" + CellTracker.networkTypeName(radioType) + ")");
                }
            }

            synchronized (lock) {

                FootPrint footPrint;

                // Scanning from the end returns the most recently added match.
                for (int i = footPrints.size() - 1; i >= 0; i--) {
                    footPrint = footPrints.get(i);
                    if (
                            footPrint.cid == cid &&
                            footPrint.lac == lac &&
                            footPrint.mnc == mnc &&
                            footPrint.mcc == mcc
                    ) {
                        if (CellTracker.debugEnabled) {
                            Log.w("findFootPrint", "Found match FootPrint " + footPrint + " (" + i + " in " + footPrints.size() + ")");
                        }
                        return footPrint;
                    }
                }
                if (CellTracker.debugEnabled) {
                    Log.w("findFootPrint", "No match in table");
                }
                return null;
            }
        }
    }

    /**
     * Private, so only code inside FootPrint, such as FootPrintLog.addFootPrint, can create
     * instances.
     */
    private FootPrint(int mcc, int mnc, int lac, long cid, int radio_type, double latitude, double longitude, int accuracy) {
        this.mcc = mcc;
        this.mnc = mnc;
        this.lac = lac;
        this.cid = cid;
        radioType = radio_type;
        this.latitude = latitude;
        this.longitude = longitude;
        this.accuracy = accuracy;
    }
}

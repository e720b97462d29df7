/*
 * Runs the app's single screen. On creation it sets the folder that BaseStation reads, loads the
 * base station table and makes a TextView the whole content view. While the activity is resumed
 * and fine location is granted, it takes GPS fixes at most once a second. Each fix reads the
 * registered GSM, CDMA and LTE cells, logs one FootPrint per cell with the fix's position and
 * accuracy, and redraws the screen. For each registered cell the screen shows its ids, the LTE
 * band and frequencies of its EARFCN, the table's base station coordinates and the latest logged
 * fix.
 */
package com.gardarel.celltracker;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.CellIdentityCdma;
import android.telephony.CellIdentityGsm;
import android.telephony.CellIdentityLte;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.TelephonyManager;
import android.util.Pair;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's start: loads the base station table, shows the registered cells and records each
 * GPS fix as a footprint of those cells.
 */
public class CellTracker extends Activity implements LocationListener {

    /**
     * Static, so it holds for the whole process; it stays false until onCreate sets it from the
     * app's debuggable flag.
     */
    static boolean debugEnabled = false;
    /**
     * BaseStation's setup reads its files from here, so this must be set before setupBaseStations
     * is called; the tests point it at a temporary folder.
     */
    static File baseDirectory;                                      // folder of the base station file

    private TextView screen;
    private LocationManager locationManager;
    private TelephonyManager telephonyManager;

    // radio type codes as FootPrint uses them
    static String networkTypeName(int radioType) {
        // These codes match element 0 of the arrays built by registeredCells; any other code, such
        // as 3, gives UNKNOWN.
        switch (radioType) {
            case 1: return ("GSM");
            case 2: return ("CDMA");
            case 4: return ("LTE");
        }
        return ("UNKNOWN");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        debugEnabled = (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
        baseDirectory = getExternalFilesDir(null);
        // Runs only after baseDirectory is set, because the table file is read from there. A
        // second call in the same process loads nothing and keeps the first table, so a recreated
        // activity reuses it.
        BaseStation.setupBaseStations("BaseStations");

        screen = new TextView(this);
        setContentView(screen);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // The answer to this request comes later; updates start only in onResume, which checks the
        // permission again.
        if (!locationGranted()) {
            requestPermissions(new String[] { Manifest.permission.ACCESS_FINE_LOCATION }, 1);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!locationGranted()) {
            return;
        }
        // A minimum interval of 1000 ms and a minimum distance of 0 m, so a fix may arrive every
        // second even when standing still. Registering needs the permission, which is why the
        // check above returns early.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this);
        showCells(registeredCells());
    }

    @Override
    protected void onPause() {
        // Stops fixes while the activity is not in front, undoing the registration made in
        // onResume.
        locationManager.removeUpdates(this);
        super.onPause();
    }

    @Override
    public void onLocationChanged(Location location) {
        // The cells are read again at each fix, so every footprint pairs the position with the
        // cells registered at that moment.
        List<long[]> cells = registeredCells();
        for (long[] cell : cells) {
            // The argument order is mcc, mnc, lac, cid, radio type. The cid stays long and the
            // rest are narrowed to int. Accuracy is cut to whole metres, so 12.5 becomes 12.
            FootPrint.FootPrintLog.addFootPrint((int) cell[1], (int) cell[2], (int) cell[3], cell[4], (int) cell[0],
                    location.getLatitude(), location.getLongitude(), (int) location.getAccuracy());
        }
        showCells(cells);
    }

    // abstract before API 30, so kept for minSdk 24
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    private boolean locationGranted() {
        return (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Each registered GSM, CDMA or LTE cell as { radio type, mcc, mnc, lac, cid, earfcn }. CDMA is
     * kept as BaseStation keeps it: mcc 0, SID, NID, BID.
     */
    private List<long[]> registeredCells() {
        // In each array, element 0 is the radio type code of networkTypeName, elements 1 to 4 are
        // the cell ids and element 5 is the EARFCN or 0. For example, LTE with mcc 262, mnc 1, tac
        // 4711, ci 23456 and earfcn 6300 gives { 4, 262, 1, 4711, 23456, 6300 }.
        List<long[]> cells = new ArrayList<>();
        List<CellInfo> cellInfos = telephonyManager.getAllCellInfo();
        // With no cell info the list is empty, so the screen shows only the table count and a fix
        // adds no footprints.
        if (cellInfos == null) {
            return (cells);
        }
        for (CellInfo cellInfo : cellInfos) {
            // Neighbour cells are skipped; only cells the phone is registered on are shown and
            // logged.
            if (!cellInfo.isRegistered()) {
                continue;
            }
            // Cell types other than these three, such as WCDMA, add nothing to the list.
            if (cellInfo instanceof CellInfoGsm) {
                CellIdentityGsm id = ((CellInfoGsm) cellInfo).getCellIdentity();
                cells.add(new long[] { 1, id.getMcc(), id.getMnc(), id.getLac(), id.getCid(), 0 });
            } else if (cellInfo instanceof CellInfoCdma) {
                CellIdentityCdma id = ((CellInfoCdma) cellInfo).getCellIdentity();
                cells.add(new long[] { 2, 0, id.getSystemId(), id.getNetworkId(), id.getBasestationId(), 0 });
            } else if (cellInfo instanceof CellInfoLte) {
                CellIdentityLte id = ((CellInfoLte) cellInfo).getCellIdentity();
                cells.add(new long[] { 4, id.getMcc(), id.getMnc(), id.getTac(), id.getCi(), id.getEarfcn() });
            }
        }
        return (cells);
    }

    private void showCells(List<long[]> cells) {
        StringBuilder text = new StringBuilder();
        // baseStationCount is -1 while the table is not set up, so the floor shows 0 in that case.
        text.append(Math.max(BaseStation.baseStationCount, 0)).append(" base stations in table\n");
        for (long[] cell : cells) {
            int radioType = (int) cell[0], mcc = (int) cell[1], mnc = (int) cell[2], lac = (int) cell[3];
            long cid = cell[4];
            text.append('\n').append(networkTypeName(radioType)).append(' ')
                    .append(mcc).append(':').append(mnc).append(':').append(lac).append(':').append(cid).append('\n');
            // Only LTE cells carry an EARFCN; element 5 is 0 for the others.
            if (radioType == 4) {
                int earfcn = (int) cell[5];
                BandLTE band = BandLTE.getBand(earfcn);
                // getBand gives null for an EARFCN in a gap between bands or past the last band.
                if (band == null) {
                    text.append("EARFCN ").append(earfcn).append(" is in no band\n");
                } else {
                    text.append("EARFCN ").append(earfcn).append(": ").append(band)
                            .append("\nDL ").append(BandLTE.getDlFrequency(earfcn))
                            .append(" MHz UL ").append(BandLTE.getUlFrequency(earfcn)).append(" MHz\n");
                }
            }
            // findCoordinates gives (0, 0) when no station matches, so a station placed exactly at
            // 0, 0 also reads as not found.
            Pair<Double, Double> coordinates = BaseStation.findCoordinates(BaseStation.baseStations, mcc, mnc, lac, cid);
            boolean found = coordinates.first != 0. || coordinates.second != 0.;
            if (found) {
                text.append("base station at ").append(coordinates.first).append(' ').append(coordinates.second).append('\n');
            }
            FootPrint footPrint = FootPrint.FootPrintLog.findFootPrint(mcc, mnc, lac, cid, radioType);
            if (footPrint != null) {
                text.append("last fix ").append(footPrint).append('\n');
            } else if (!found) {
                text.append("location unknown\n");
            }
        }
        screen.setText(text);
    }
}

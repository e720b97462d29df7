package com.gardarel.celltracker;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.CellIdentityCdma;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellSignalStrengthCdma;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.CellIdentityGsmBuilder;
import org.robolectric.shadows.CellIdentityLteBuilder;
import org.robolectric.shadows.CellInfoGsmBuilder;
import org.robolectric.shadows.CellInfoLteBuilder;

/**
 * The start command, not a test (plain `mvn test` skips it): Robolectric is the phone, and this
 * class plays the phone's part. It installs the base station file of -Dbasestations, grants the
 * location permission as the user would, registers the cells of -Dcells
 * (LTE:mcc:mnc:tac:ci:earfcn GSM:mcc:mnc:lac:cid CDMA:sid:nid:bid), starts CellTracker and prints
 * its screen, then delivers each GPS fix of -Dfixes (lat:lon:accuracy) and prints the screen again.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    @Test
    public void run() throws IOException {
        // With no property nothing is installed, so the app starts with an empty table.
        String baseStations = System.getProperty("basestations", "");
        if (!baseStations.isEmpty()) {
            install(new File(baseStations));
        }
        registerCells(System.getProperty("cells", ""));
        // setup() runs onCreate and onResume. The file must be installed first, because onCreate
        // loads it. Cells and permission must be set first, because onResume reads them.
        CellTracker cellTracker = Robolectric.buildActivity(CellTracker.class).setup().get();
        System.out.println(screen(cellTracker));
        // An empty property splits to one empty string, which is skipped below.
        for (String fix : System.getProperty("fixes", "").trim().split("\\s+")) {
            if (fix.isEmpty()) {
                continue;
            }
            // Each fix needs all three fields; a missing one throws.
            String[] f = fix.split(":");
            deliverFix(Double.parseDouble(f[0]), Double.parseDouble(f[1]), Float.parseFloat(f[2]));
            System.out.println("--- fix " + fix + "\n" + screen(cellTracker));
        }
    }

    // copies the file into the app's files folder as BaseStations.json or .csv, by its extension
    static void install(File file) throws IOException {
        // Any name not ending in .csv is installed as JSON.
        String extension = file.getName().endsWith(".csv") ? ".csv" : ".json";
        // This is the same folder CellTracker reads as its base directory.
        File target = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), "BaseStations" + extension);
        Files.copy(file.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    // grants the location permission and sets the registered cells
    static void registerCells(String spec) {
        Application application = RuntimeEnvironment.getApplication();
        // Without this, onResume returns before requesting updates, and fixes never arrive.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<CellInfo> cells = new ArrayList<>();
        // An empty spec gives one empty token, which the default case drops, leaving no cells.
        for (String cell : spec.trim().split("\\s+")) {
            String[] f = cell.split(":");
            switch (f[0]) {
                case "LTE":
                    cells.add(CellInfoLteBuilder.newBuilder().setRegistered(true)
                            .setCellIdentity(CellIdentityLteBuilder.newBuilder().setMcc(f[1]).setMnc(mnc(f[2]))
                                    .setTac(Integer.parseInt(f[3])).setCi(Integer.parseInt(f[4]))
                                    .setEarfcn(Integer.parseInt(f[5])).build()).build());
                    break;
                case "GSM":
                    cells.add(CellInfoGsmBuilder.newBuilder().setRegistered(true)
                            .setCellIdentity(CellIdentityGsmBuilder.newBuilder().setMcc(f[1]).setMnc(mnc(f[2]))
                                    .setLac(Integer.parseInt(f[3])).setCid(Integer.parseInt(f[4])).build()).build());
                    break;
                case "CDMA":
                    // The spec reads sid:nid:bid, but this constructor takes the NID first, then
                    // the SID and BID. Integer.MAX_VALUE marks the position as unavailable.
                    CellIdentityCdma identity = new CellIdentityCdma(Integer.parseInt(f[2]), Integer.parseInt(f[1]),
                            Integer.parseInt(f[3]), Integer.MAX_VALUE, Integer.MAX_VALUE, null, null);
                    // The true flag registers the cell, so registeredCells keeps it.
                    cells.add(new CellInfoCdma(CellInfo.CONNECTION_PRIMARY_SERVING, true, 0, identity, new CellSignalStrengthCdma()));
                    break;
                default:
                    break;
            }
        }
        TelephonyManager telephonyManager = (TelephonyManager) application.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephonyManager).setAllCellInfo(cells);
    }

    // a phone reports an MNC of two or three digits
    private static String mnc(String mnc) {
        // Pads to two digits, e.g. 1 becomes "01"; 123 stays as it is.
        return (String.format("%02d", Integer.parseInt(mnc)));
    }

    // a GPS fix, as the location service hands it on, a second after the one before
    static void deliverFix(double latitude, double longitude, float accuracy) {
        // Moving the clock a second keeps fixes the 1000 ms apart that CellTracker asks for.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        // A location needs both clocks set to count as complete.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        // Runs the posted listener call so the screen is updated before it is read.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String screen(CellTracker cellTracker) {
        // CellTracker's only view is its TextView, the first child of the content frame.
        ViewGroup content = cellTracker.findViewById(android.R.id.content);
        return (((TextView) content.getChildAt(0)).getText().toString());
    }
}

package com.belsavik.tester;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: does the host's part, as a phone and its user would, and prints what the screen shows.
 * mvn test -Dtest=Launch -Dimei=<IMEI> -Dimei.url=http://localhost:8080/osiptel/
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    /** Gives the device the IMEI in the system property imei, grants READ_PHONE_STATE, launches and clicks Verify. */
    static MainActivity verify() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(TelephonyManager.class))
                .setDeviceId(System.getProperty("imei"));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.findViewById(R.id.btnVerify).performClick();
        for (int i = 0; i < 3000 && activity.PD.isShowing(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return activity;
    }

    @Test
    public void start() throws InterruptedException {
        MainActivity activity = verify();
        for (int id : new int[] {R.id.txtReported, R.id.txtImei, R.id.txtOperador, R.id.txtFecha}) {
            System.out.println(((TextView) activity.findViewById(id)).getText());
        }
        System.out.println("grdDetalle visible: " + (activity.findViewById(R.id.grdDetalle).getVisibility() == View.VISIBLE));
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
    }
}

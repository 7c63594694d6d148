/*
 * Robolectric tests that drive MainActivity against a local MockWebServer standing in for the IMEI
 * check service. Before each test, setUp starts the server and points the imei and imei.url system
 * properties at it. Tests that expect an answer queue a canned JSON body and then call
 * Launch.verify, which sets the device IMEI from imei, grants the permission, clicks Verify and
 * waits for the progress dialog to close. tearDown stops the server after each test.
 */
package com.belsavik.tester;

import static android.Manifest.permission.READ_PHONE_STATE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Given to the device through the imei property, and expected back both in txtImei and at the
     * end of the request path.
     */
    private static final String IMEI = "356938035643809";
    private final MockWebServer server = new MockWebServer();

    @Before
    public void setUp() throws IOException {
        server.start();
        System.setProperty("imei", IMEI);
        // The URL carries the port this server bound in start, so the activity's request reaches
        // this server.
        System.setProperty("imei.url", server.url("/osiptel/").toString());
    }

    @After
    public void tearDown() throws IOException {
        server.shutdown();
    }

    /**
     * The texts must come in the order reported, IMEI, operador, fecha; passing fewer than four
     * throws. The button background is matched by the drawable resource it was created from.
     */
    private static void assertScreen(MainActivity activity, int background, String... texts) {
        int[] ids = {R.id.txtReported, R.id.txtImei, R.id.txtOperador, R.id.txtFecha};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(texts[i], ((TextView) activity.findViewById(ids[i])).getText().toString());
        }
        assertEquals(background, shadowOf(activity.findViewById(R.id.btnVerify).getBackground()).getCreatedFromResId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.grdDetalle).getVisibility());
    }

    // Start and permission

    @Test
    public void asksForPhoneStateThenBindsVerifyWhenGranted() throws InterruptedException {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Creating the activity requests READ_PHONE_STATE with request code 0.
        assertEquals(0, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(activity.getApplication()).grantPermissions(READ_PHONE_STATE);
        activity.onRequestPermissionsResult(0, new String[] {READ_PHONE_STATE}, new int[] {PERMISSION_GRANTED});
        // The grid stays hidden until an answer arrives.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.grdDetalle).getVisibility());
        activity.findViewById(R.id.btnVerify).performClick();
        // No response is queued, so this only checks that the click sent a request within 10
        // seconds.
        assertNotNull(server.takeRequest(10, TimeUnit.SECONDS));
    }

    @Test
    public void deniedOrUnknownRequestToasts() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        activity.onRequestPermissionsResult(0, new String[] {READ_PHONE_STATE}, new int[] {PERMISSION_DENIED});
        assertEquals("NO SE PUEDE REALIZAR CONSULTA", ShadowToast.getTextOfLatestToast());
        // Request code 1 is not the code requested, so a grant under it still gets the other
        // toast.
        activity.onRequestPermissionsResult(1, new String[] {READ_PHONE_STATE}, new int[] {PERMISSION_GRANTED});
        assertEquals("PERMISO DENEGADO", ShadowToast.getTextOfLatestToast());
    }

    // Verify

    @Test
    public void reportedImeiShowsOperadorFechaAndLock() throws InterruptedException {
        // success true gives SI, the lock drawable, and the operador and fecha from the body.
        server.enqueue(new MockResponse().setBody("{\"success\":true,\"operador\":\"Movistar\",\"fecha\":\"2026-03-14\"}"));
        assertScreen(Launch.verify(), R.drawable.btn_lock, "SI", IMEI, "Movistar", "2026-03-14");
        assertEquals("/osiptel/" + IMEI, server.takeRequest().getPath());
    }

    @Test
    public void cleanImeiShowsNoAndOk() throws InterruptedException {
        server.enqueue(new MockResponse().setBody("{\"success\":false}"));
        // success false gives NO and a dash for both operador and fecha.
        assertScreen(Launch.verify(), R.drawable.btn_ok, "NO", IMEI, "-", "-");
    }

    // Error paths

    @Test
    public void bodyWithoutSuccessToastsParseErrorAndShowsGrid() throws InterruptedException {
        server.enqueue(new MockResponse().setBody("{}"));
        MainActivity activity = Launch.verify();
        assertFalse(activity.PD.isShowing());
        // This is the message JSON parsing reports when the success key is missing.
        assertEquals("No value for success", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.grdDetalle).getVisibility());
    }

    @Test
    public void noServerToastsAndKeepsGridHidden() throws Exception {
        // With the server stopped first, the request fails to connect; tearDown then stops it a
        // second time.
        server.shutdown();
        MainActivity activity = Launch.verify();
        assertFalse(activity.PD.isShowing());
        assertNotNull(ShadowToast.getTextOfLatestToast());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.grdDetalle).getVisibility());
    }
}

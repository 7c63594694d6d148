/*
 * Checks whether this device's IMEI is reported by querying a remote JSON service, and shows the
 * answer in a detail grid. onCreate makes sure READ_PHONE_STATE is granted, asking at runtime on
 * Android M and later. Once it is, inicia reads the device ID and wires the verify button. Each
 * press clears the fields, shows a progress dialog that cannot be cancelled, and starts a GetTask
 * that fetches the response off the main thread. onPostExecute then dismisses the dialog and fills
 * the fields from the response's success, operador and fecha keys.
 */
package com.belsavik.tester;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    /**
     * onRequestPermissionsResult matches this code; any other code falls to the default branch and
     * shows a denial toast.
     */
    private static final int PERMISSION_REQUEST_CODE = 0;

    private Button btnVerify;
    private ImageButton btnLogo;
    private TextView txtReported;
    private TextView txtImei;
    private TextView txtOperador;
    private TextView txtFecha;
    private GridLayout grdDetalle;
    /**
     * Set once by inicia and appended to the lookup URL by every GetTask.
     */
    private String imei;
    OkHttpClient client;
    MediaType JSON;
    /**
     * Replaced on each verify click; onPostExecute dismisses whichever dialog is current when the
     * task finishes.
     */
    ProgressDialog PD;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        client = new OkHttpClient();
        JSON = MediaType.parse("application/json; charset=utf-8");

        // Below M, permissions are granted at install time, so inicia can run at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
                String[] permissions = {Manifest.permission.READ_PHONE_STATE};
                requestPermissions(permissions, PERMISSION_REQUEST_CODE);
            } else {
                inicia();
            }
        } else {
            inicia();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case PERMISSION_REQUEST_CODE:
                // An empty grantResults array, as from an interrupted request, is treated as a
                // denial.
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    inicia();
                }else{
                    Toast.makeText(this,"NO SE PUEDE REALIZAR CONSULTA", Toast.LENGTH_LONG).show();
                }
                break;

            default:
                Toast.makeText(this,"PERMISO DENEGADO", Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * Requires READ_PHONE_STATE to be granted already, since getDeviceId needs it. The views are
     * looked up here rather than in onCreate, so the fields stay null until the permission is
     * granted.
     */
    public void inicia(){
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        imei = telephonyManager.getDeviceId();

        btnVerify = findViewById(R.id.btnVerify);
        btnLogo = findViewById(R.id.btnLogo);
        txtReported = findViewById(R.id.txtReported);
        txtImei = findViewById(R.id.txtImei);
        txtOperador = findViewById(R.id.txtOperador);
        txtFecha = findViewById(R.id.txtFecha);
        grdDetalle = findViewById(R.id.grdDetalle);
        // The detail grid stays hidden until a response has been parsed.
        grdDetalle.setVisibility(View.INVISIBLE);

        btnVerify.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtReported.setText("");
                txtImei.setText("");
                txtOperador.setText("");
                txtFecha.setText("");

                PD = new ProgressDialog(MainActivity.this);
                PD.setTitle("Consultando");
                PD.setMessage("Verificando");
                PD.setCancelable(false);
                PD.show();

                // The request runs on a background thread and execute returns at once, so the grid
                // is hidden below while the dialog is still showing.
                new GetTask().execute();

                grdDetalle.setVisibility(View.INVISIBLE);

            }
        });
    }

    public class GetTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... params) {

            String gresponse = null;

            try {

                // The base URL can be overridden through the imei.url system property, and the
                // IMEI is appended directly after it.
                gresponse = get(System.getProperty("imei.url", "https://api.imei-check.example/osiptel/") + imei);

            } catch (Exception e) {
                // On failure gresponse stays null, which onPostExecute treats as the error signal
                // before reading this field.
                this.exception = e;
            }

            return gresponse;
        }

        /**
         * Written on the background thread and read in onPostExecute on the main thread.
         */
        private Exception exception;

        @Override
        protected void onPostExecute(String getr) {
            // Dismissed first so the dialog closes on both the success path and the failure path.
            PD.dismiss();

            if (getr == null) {
                Toast.makeText(MainActivity.this, exception.getMessage(), Toast.LENGTH_SHORT).show();

            } else {
                try {

                    JSONObject Jobject = new JSONObject(getr);

                    boolean reported = Jobject.getBoolean("success");

                    // A true success flag marks the IMEI as reported: it selects the lock image
                    // and takes the operator and date from the response, while false selects the
                    // OK image and dashes.
                    if(reported){
                        btnVerify.setBackgroundResource(R.drawable.btn_lock);

                        txtReported.setText("SI");
                        txtImei.setText(imei);
                        txtOperador.setText(Jobject.getString("operador"));
                        txtFecha.setText(Jobject.getString("fecha"));
                    }else{

                        btnVerify.setBackgroundResource(R.drawable.btn_ok);

                        txtReported.setText("NO");
                        txtImei.setText(imei);
                        txtOperador.setText("-");
                        txtFecha.setText("-");
                    }


                } catch (Exception ex) {
                    // A missing key or malformed JSON lands here; the grid is still made visible
                    // below with whichever fields were set before the failure.
                    Toast.makeText(MainActivity.this, ex.getMessage(), Toast.LENGTH_SHORT).show();
                }

                grdDetalle.setVisibility(View.VISIBLE);
            }


        }

        /**
         * Runs a blocking GET with the shared client and returns the body as text, so it belongs
         * off the main thread, as in doInBackground. OkHttp does not throw on non-2xx statuses, so
         * their body is returned like any other.
         */
        public String get(String url) throws IOException {

            Request request = new Request.Builder()
                    .url(url)
                    .build();

            Response response = client.newCall(request).execute();
            return response.body().string();
        }
    }
}

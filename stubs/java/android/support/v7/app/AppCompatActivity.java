// Stand-in for the support library's AppCompatActivity (appcompat-v7 is served only as an AAR):
// a plain Activity, as MainActivity calls only Activity's members.
package android.support.v7.app;

public class AppCompatActivity extends android.app.Activity {
}

/*
 * Stand-in for the Adobe AIR runtime's entry Activity (air.airapp.AppEntry): not the real runtime;
 * a plain Activity, since its subclasses use only what Activity itself offers. No AIR content runs.
 */
package air.airapp;

import android.app.Activity;

public class AppEntry extends Activity {
}

/*
 * Serves both as a manual launcher and as the helpers ActivityTest uses: storage() fakes the
 * device's external storage and network, await() runs the main looper until the activity starts
 * something or shows an alert, and pressOk() confirms such an alert. start() reads system
 * properties, builds a launch intent from them and prints the outcome, pressing OK on any alert to
 * reveal what starts next.
 */
package se.solbedor;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.util.TreeSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * Starts the app with Robolectric as the device:
 * mvn -B -q test -Dtest=Launch -Dstorage=DIR [-Dwifi=false] [-Dextras=bundle-dir=/x,host=y]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

	@Test
	public void start() throws Exception {
		// Storage defaults to the working directory; Wi-Fi is on unless the property is exactly
		// "false".
		storage(new File(System.getProperty("storage", ".")).getAbsoluteFile(), Environment.MEDIA_MOUNTED, !"false".equals(System.getProperty("wifi")));
		Intent intent = new Intent(Intent.ACTION_MAIN);
		for (String extra : System.getProperty("extras", "").split(",")) {
			int is = extra.indexOf('=');
			// An entry without '=' (index -1) or with an empty key (index 0) is skipped;
			// "bundle-dir=/x" gives the extra bundle-dir with value /x, and a value keeps any
			// later '=' but cannot hold a comma because of the split.
			if (is > 0) {
				intent.putExtra(extra.substring(0, is), extra.substring(is + 1));
			}
		}
		// Sends Android log output to the console so the app's logging shows up in the run.
		ShadowLog.stream = System.out;
		Activity activity = Robolectric.buildActivity(Activity.class, intent).setup().get();
		Object outcome = await(activity, 120000);
		// await returns only an Intent, an AlertDialog or null, so after this branch the cast in
		// the println cannot fail.
		if (outcome instanceof AlertDialog) {
			System.out.println("Alert: " + shadowOf((AlertDialog) outcome).getMessage());
			pressOk((AlertDialog) outcome);
			outcome = shadowOf(activity).getNextStartedActivity();
		}
		System.out.println("Started: " + (outcome == null ? "nothing" : describe((Intent) outcome)));
		System.out.println("Finished: " + activity.isFinishing());
	}

	/** Makes dir the device's external storage, in the given state, with a Wi-Fi or else a mobile connection. */
	static void storage(File dir, String state, boolean wifi) {
		ShadowEnvironment.setExternalStorageDirectory(dir.toPath());
		// The public directory is the same root, so paths such as Download/ resolve beside the
		// app's own storage.
		ShadowEnvironment.setExternalStoragePublicDirectory(dir.toPath());
		ShadowEnvironment.setExternalStorageState(state);
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				wifi ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
	}

	/**
	 * Runs the main looper until the activity starts another activity (the intent is returned)
	 * or shows an alert with an OK button (the dialog is returned); null when time runs out.
	 */
	static Object await(android.app.Activity activity, long millis) throws InterruptedException {
		// Idles the looper every 50 ms until the deadline, letting background work post results
		// back to the main thread between checks.
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
			Intent started = shadowOf(activity).getNextStartedActivity();
			if (started != null) {
				return started;
			}
			Dialog dialog = ShadowDialog.getLatestDialog();
			// ProgressDialog extends AlertDialog, so it is excluded to keep a download's progress
			// display from being taken as the outcome; dismissed dialogs are skipped as well.
			if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
				return dialog;
			}
		}
		return null;
	}

	static void pressOk(AlertDialog alert) {
		alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs the work that the click posts, such as finishing the activity or starting
		// another, before the caller checks for it.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String describe(Intent intent) {
		StringBuilder text = new StringBuilder(intent.getComponent() != null ? intent.getComponent().getClassName() : intent.getDataString());
		if (intent.getExtras() != null) {
			// Extras are printed in key order, so the output is the same from run to run.
			for (String key : new TreeSet<>(intent.getExtras().keySet())) {
				text.append("\n  ").append(key).append(" = ").append(intent.getExtras().get(key));
			}
		}
		return text.toString();
	}
}

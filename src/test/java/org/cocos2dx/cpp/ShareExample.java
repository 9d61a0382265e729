/*
 * Robolectric helpers for the share tests, plus a runnable demo. install registers a fake app
 * whose activity accepts image sends, and waitForDialog waits for the dialog that show opens on
 * another thread. run installs the apps named in a system property, shows the dialog and prints
 * its rows. It then clicks one row, prints the Intent that started, and finally shares straight to
 * a package and prints again.
 */
package org.cocos2dx.cpp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

// Runs the library as an app and its device would: mvn -q test -Dtest=ShareExample [-Dapps=...] [-Dmessage=...] [-Dpick=N] [-Dpkg=...]
@RunWith(RobolectricTestRunner.class)
public class ShareExample
{
	// Installs pkg as an app with one activity, pkg.Share, taking ACTION_SEND of image/*
	static void install(Context context, String pkg) throws Exception
	{
		// With the class named pkg + ".Share", the component's short form is "pkg/.Share".
		ComponentName c = new ComponentName(pkg, pkg + ".Share");
		// The tests expect this label on the dialog rows.
		shadowOf(context.getPackageManager()).addActivityIfNotPresent(c).nonLocalizedLabel = "Share to " + pkg;
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addDataType("image/*");
		// Without this filter, an image ACTION_SEND query would not match the activity.
		shadowOf(context.getPackageManager()).addIntentFilterForActivity(c, filter);
	}

	// show posts the dialog from a thread of its own; a pick dismisses the one before
	static AlertDialog waitForDialog() throws InterruptedException
	{
		// The loop tries up to 500 times with 10 ms sleeps, about five seconds, and stops once the
		// latest dialog exists and is showing.
		for(int i = 0; i < 500 && (ShadowAlertDialog.getLatestAlertDialog() == null || !ShadowAlertDialog.getLatestAlertDialog().isShowing()); i++)
		{
			Thread.sleep(10);
			// Idling the main looper runs the show call that was posted from the other thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
		// If the wait times out, this can be null or a dialog that is not showing.
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static void print(Activity activity)
	{
		// getNextStartedActivity removes the Intent it returns, so each print reports a new start
		// or "nothing started".
		Intent sent = shadowOf(activity).getNextStartedActivity();
		System.out.println(sent == null ? "nothing started" : sent.getComponent().flattenToShortString() + " stream=" + sent.getParcelableExtra(Intent.EXTRA_STREAM) + " text=" + sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void run() throws Exception
	{
		Activity activity = Robolectric.setupActivity(Activity.class);
		for(String pkg: System.getProperty("apps", "com.twitter.android,com.instagram.android,com.example.notes").split(","))
		{
			install(activity, pkg);
		}
		Uri uri = Uri.parse("content://org.cocos2dx.cpp.files/shot.png");
		String message = System.getProperty("message", "My new high score!");

		ShareAlertDialog.setAppInfo(activity);
		ShareAlertDialog.show(activity, "Share", uri, message);
		AlertDialog dialog = waitForDialog();
		for(int i = 0; i < dialog.getListView().getCount(); i++)
		{
			System.out.println("row " + i + ": " + ((ShareAlertDialog.AppInfo) dialog.getListView().getItemAtPosition(i)).label);
		}
		// The -Dpick value selects the row, defaulting to row 0.
		shadowOf(dialog).clickOnItem(Integer.getInteger("pick", 0));
		print(activity);

		// With no -Dpkg given, the demo shares directly to com.twitter.android.
		ShareAlertDialog.shareWithPackageName(activity, System.getProperty("pkg", "com.twitter.android"), uri, message);
		print(activity);
	}
}

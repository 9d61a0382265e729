/*
 * Robolectric tests for the share dialog and direct sharing. Each test installs fake apps with
 * ShareExample.install and calls ShareAlertDialog.setAppInfo before showing the dialog. The tests
 * then read rows from the dialog's ListView, click one, and check the started Intent for its
 * target component, stream URI and text. Every text check expects the message followed by LINK.
 */
package org.cocos2dx.cpp;

import static org.cocos2dx.cpp.ShareExample.install;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ShareAlertDialogTest
{
	/**
	 * Every expected EXTRA_TEXT is the message plus this suffix.
	 */
	private static final String LINK = System.lineSeparator() + "https://applink.example/share";
	/**
	 * JUnit builds a new test instance per method, so each test gets a fresh activity and package
	 * manager.
	 */
	private final Activity activity = Robolectric.setupActivity(Activity.class);

	private ListView show(String uri, String message) throws Exception
	{
		ShareAlertDialog.show(activity, "Share", Uri.parse(uri), message);
		// Show posts the dialog from another thread, so the rows come from the polled dialog.
		return ShareExample.waitForDialog().getListView();
	}

	private Intent pick(ListView rows, int row)
	{
		// Clicks with no view and id 0, then takes the Intent the click started, or null if none.
		rows.performItemClick(null, row, 0);
		return shadowOf(activity).getNextStartedActivity();
	}

	private static String label(ListView rows, int row)
	{
		return ((ShareAlertDialog.AppInfo) rows.getItemAtPosition(row)).label;
	}

	@Test
	public void listsEachKnownInstalledAppOnce() throws Exception
	{
		install(activity, "com.instagram.android");
		install(activity, "com.twitter.android");
		install(activity, "com.example.notes");
		ShareAlertDialog.setAppInfo(activity);
		ListView rows = show("content://x/a.png", "Hi");
		// Three apps are installed but only two rows appear, so com.example.notes is left out.
		assertEquals(2, rows.getCount());
		assertEquals("Share to com.instagram.android", label(rows, 0));
		assertEquals("Share to com.twitter.android", label(rows, 1));
	}

	/**
	 * Under xhdpi (density 2), the 64-pixel bounds and 20-pixel padding below equal 32 and 10 at
	 * density 1.
	 */
	@Test
	@Config(qualifiers = "xhdpi")
	public void rowShowsIconAndLabelAndPickSendsUriAndMessage() throws Exception
	{
		install(activity, "com.twitter.android");
		ShareAlertDialog.setAppInfo(activity);
		ListView rows = show("content://x/a.png", "Hi");
		// A null convertView makes the adapter inflate a new row, whose text1 holds both label and
		// icon.
		TextView row = rows.getAdapter().getView(0, null, rows).findViewById(android.R.id.text1);
		assertEquals("Share to com.twitter.android", row.getText().toString());
		// Index 0 is the left compound drawable.
		assertEquals(new Rect(0, 0, 64, 64), row.getCompoundDrawables()[0].getBounds());
		assertEquals(20, row.getCompoundDrawablePadding());

		Intent sent = pick(rows, 0);
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		// The short form abbreviates com.twitter.android.Share to ".Share".
		assertEquals("com.twitter.android/.Share", sent.getComponent().flattenToShortString());
		assertEquals(Uri.parse("content://x/a.png"), sent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Hi" + LINK, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void pickFollowsShownRowsAndCarriesNothingFromEarlierShares() throws Exception
	{
		install(activity, "com.twitter.android");
		install(activity, "com.facebook.katana");
		ShareAlertDialog.setAppInfo(activity);
		ListView rows = show("content://x/one.png", "first");
		// Row order is not assumed, so the Facebook row is located by its label.
		int facebook = label(rows, 0).endsWith("katana") ? 0 : 1;
		shadowOf(activity.getPackageManager()).clearIntentFilterForActivity(new ComponentName("com.facebook.katana", "com.facebook.katana.Share"));
		shadowOf(activity.getPackageManager()).removePackage("com.facebook.katana");
		// Facebook is uninstalled and the app list reloaded while the first dialog is still open.
		ShareAlertDialog.setAppInfo(activity);
		// The open dialog still starts Facebook, so picks follow the rows as shown, not the
		// refreshed list.
		assertEquals("com.facebook.katana", pick(rows, facebook).getComponent().getPackageName());

		// Only Twitter is installed now, so row 0 is Twitter.
		Intent second = pick(show("content://x/two.png", "second"), 0);
		// The ClipData must hold the second URI and message, not anything from the first share.
		assertEquals(Uri.parse("content://x/two.png"), second.getClipData().getItemAt(0).getUri());
		assertEquals("second" + LINK, second.getClipData().getItemAt(0).getText());
	}

	@Test
	public void shareWithPackageNameStartsTheInstalledAppOnly() throws Exception
	{
		install(activity, "com.facebook.katana");
		Uri uri = Uri.parse("content://x/a.png");
		// The prefix com.facebook is expected to resolve to the installed com.facebook.katana.
		ShareAlertDialog.shareWithPackageName(activity, "com.facebook", uri, "Hi");
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.facebook.katana/.Share", sent.getComponent().flattenToShortString());
		assertEquals(uri, sent.getParcelableExtra(Intent.EXTRA_STREAM));
		assertEquals("Hi" + LINK, sent.getStringExtra(Intent.EXTRA_TEXT));

		ShareAlertDialog.shareWithPackageName(activity, "com.whatsapp", uri, "Hi");
		// No com.whatsapp app is installed, so nothing is started.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}
}

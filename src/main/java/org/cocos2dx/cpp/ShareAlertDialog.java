package org.cocos2dx.cpp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

@SuppressLint("ValidFragment")
public class ShareAlertDialog
{
	/**
	 * Holds one share target: the label shown in its row, the package and activity class name used
	 * to address the intent explicitly, and its row icon.
	 */
	public static class AppInfo
	{
		public final String label;
		public final String pkg;
		public final String name;
		public final Drawable icon;

		public AppInfo(String label, String pkg, String name, Drawable icon)
		{
			this.label = label;
			this.pkg = pkg;
			this.name = name;
			this.icon = icon;
		}
	}

	/**
	 * Base share intent built by setAppInfo; the tap handler in show copies it, so it must be set
	 * before any row is chosen.
	 */
	private static Intent mIntent;

	private static final String package_facebook = "com.facebook.katana";
	/**
	 * Appended to every outgoing message by show and shareWithPackageName; it begins with the
	 * platform line separator, so the added text starts on a new line.
	 */
	private static final String dynamic_links = System.getProperty("line.separator") + "https://applink.example/share";
	/**
	 * Package-name fragments; their order has no effect on the dialog, whose rows follow the order
	 * queryIntentActivities returns.
	 */
	private static final String[] packages =
	{
		"com.twitter.android",
		"com.facebook",
		"com.google.android.apps.plus", // Google+
		"com.instagram.android",
		"com.tencent.mm", // WeChat
		"jp.naver.line.android", // LINE
		"com.sina.weibo", // Sina Weibo
		"com.tencent.WBlog", // Tencent Weibo
		"com.netease.wb", // NetEase Weibo
		"com.google.android.gm", // Gmail
		"com.instagram.android",
		"com.tumblr",
		"com.yahoo.mobile.client.android.flickr",
		"com.gtomato.talkbox",
		"com.whatsapp",
		"com.viber.voip",
		"com.skype.raider",
		"com.kakao.talk",
		"kik.android",
		"com.renren.mobile.android"
	};

	/**
	 * Replaced, not appended to, on each setAppInfo call, with one entry per matching activity, so
	 * an app with two share activities gives two rows.
	 */
	private static ArrayList<AppInfo> mAppData;
	
	// Collects the installed share targets whose package matches one of the known apps
	public static void setAppInfo(Context context)
	{
		mIntent = new Intent(Intent.ACTION_SEND);
		mIntent.setType("image/*");
		// The read grant lets the receiving app open the content URI; NEW_TASK lets startActivity
		// run from a Context that is not an Activity.
		mIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		final PackageManager pm = context.getPackageManager();
		List<ResolveInfo> mApps = pm.queryIntentActivities(mIntent, 0);
		int count = packages.length;
		
		mAppData = new ArrayList<>();

		for(ResolveInfo ri: mApps)
		{
			for(int i = 0; i<count; i++)
			{
				// Matching is by substring, so "com.facebook" also matches "com.facebook.katana";
				// an activity is added once, for the first entry its package name contains.
				if(ri.activityInfo.packageName.contains(packages[i]))
				{
					AppInfo app = new AppInfo(ri.loadLabel(pm).toString(), ri.activityInfo.packageName, ri.activityInfo.name, ri.loadIcon(pm));
					mAppData.add(app);
					break;
				}
			}
		}
	}
	
	public static void show(final Context context, final String title, final Uri uri, final String message)
	{
		// setAppInfo must run first, or mAppData is still null here. The array is a snapshot, so
		// calling setAppInfo again while the dialog is open leaves its rows as they are.
		final AppInfo[] items = mAppData.toArray(new AppInfo[mAppData.size()]);
		
		// The Context must be an Activity, or the cast throws; the dialog is built and shown on
		// that activity's UI thread.
		new Thread()
		{
			public void run()
			{
				((Activity) context).runOnUiThread(new Runnable()
				{
					public void run()
					{
						ShareListAdapter adapter = new ShareListAdapter(context, items);

						AlertDialog.Builder b = new AlertDialog.Builder(context);

						b.setTitle(title);
						b.setAdapter(adapter, new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int item)
							{
								// A copy of mIntent for each share, so that nothing, such as the
								// ClipData that starting an intent sets, carries to the next one.
								Intent intent = new Intent(mIntent);
								intent.putExtra(Intent.EXTRA_STREAM, uri);
								intent.putExtra(Intent.EXTRA_TEXT, message.concat(dynamic_links));
								// item is the tapped row's position, which indexes items because
								// the adapter shows that same array in order.
								intent.setClassName(items[item].pkg, items[item].name);
								context.startActivity(intent);

								dialog.dismiss();
							}
						});

						b.show();
					}
				});
			}
		}.start();
	}
	
	/**
	 * Starts the first resolved activity whose package contains pkgName, for example "com.example"
	 * matching "com.example.app"; if none matches, nothing is started and no error is raised.
	 */
	public static void shareWithPackageName(Context context, String pkgName, Uri uri, String message)
	{
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.putExtra(Intent.EXTRA_TEXT, message.concat(dynamic_links));
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		
		final PackageManager pm = context.getPackageManager();
		List<ResolveInfo> mApps = pm.queryIntentActivities(intent, 0);

		for(ResolveInfo ri: mApps)
		{
			if(ri.activityInfo.packageName.contains(pkgName))
			{
				intent.setClassName(ri.activityInfo.packageName, ri.activityInfo.name);
				context.startActivity(intent);
				break;
			}
		}
	}

	public static class ShareListAdapter extends ArrayAdapter<AppInfo>
	{
		private Context ctx = null;

		public ShareListAdapter(Context context, AppInfo[] items)
		{
			// select_dialog_item supplies the row layout and text1 its TextView, which getView
			// then decorates with the icon.
			super(context, android.R.layout.select_dialog_item, android.R.id.text1, items);
			ctx = context;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			AppInfo item = getItem(position);

			View v = super.getView(position, convertView, parent);

			TextView tv = v.findViewById(android.R.id.text1);

			// Converts dp to pixels with rounding: at density 2.0, 10 dp gives (int) 20.5 = 20 px
			// of padding and 32 dp gives (int) 64.5 = 64 px for the icon.
			int padding = (int) (10 * ctx.getResources().getDisplayMetrics().density + 0.5f);
			int size = (int) (32 * ctx.getResources().getDisplayMetrics().density + 0.5f);
			// setCompoundDrawables draws nothing without bounds, so the icon is sized here to a
			// square; the same Drawable is resized each time its row is drawn.
			item.icon.setBounds(0, 0, size, size);
			tv.setCompoundDrawables(item.icon, null, null, null);
			tv.setText(item.label);
			tv.setCompoundDrawablePadding(padding);

			return v;
		}
	}
}

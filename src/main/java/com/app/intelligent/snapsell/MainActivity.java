/*
 * Builds the app's main screen as five tabs through the deprecated ActivityGroup and TabHost pair,
 * with each tab running an embedded FragmentContainerActivity that shows one fragment. onCreate
 * records the running instance in a static field, sets up the tabs and selects the one named by an
 * intent extra. Each resume sends an analytics hit, re-registers for push messaging and trims
 * local storage. It also asks a server in the background whether an update is required, at most
 * once per 24 hours of successful checks. A required update shows a blocking dialog whose button
 * opens the app's store page and ends the process.
 */
package com.app.intelligent.snapsell;

import android.app.Activity;
import android.app.ActivityGroup;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.TabHost;
import android.widget.Toast;

import com.app.intelligent.snapsell.fragment.AddNewProductFragment;
import com.app.intelligent.snapsell.fragment.HomeFragment;
import com.app.intelligent.snapsell.fragment.MessagingFragment;
import com.app.intelligent.snapsell.fragment.TransactionListFragment;
import com.app.intelligent.snapsell.fragment.UserSelfProfileFragment;
import com.app.intelligent.snapsell.misc.GoogleCloudMessagingHelper;
import com.app.intelligent.snapsell.misc.SharedPreferencesHelper;
import com.app.intelligent.snapsell.misc.Utils;
import com.app.intelligent.snapsell.provider.VersioningProvider;
import com.facebook.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Date;

@SuppressWarnings("deprecation")
public class MainActivity extends ActivityGroup {

	private TabHost mTabHost;
	/**
	 * Set in onCreate and read by instance() and by UpdateAppTask; it is null until the first
	 * MainActivity is created.
	 */
	private static MainActivity self;
	private static final String LAST_VERSION_CHECK = "lastVersionCheck";

	public static final String EXTRA_TAB_SELECTION_INDEX = "extra_tab_selection_index";

	public static MainActivity instance() {
		return self;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		self = this;
		setContentView(R.layout.activity_main);

		mTabHost = (TabHost) findViewById(R.id.tabHost);
		// Passing the local activity manager lets setContent(intent) run each tab's activity
		// inside this group.
		mTabHost.setup(this.getLocalActivityManager());

		setupTab("tab1", HomeFragment.class, R.drawable.tabbar_home);
		setupTab("tab2", TransactionListFragment.class, R.drawable.tabbar_transaction);
		setupTab("tab3", AddNewProductFragment.class, R.drawable.tabbar_new_item);
		setupTab("tab4", MessagingFragment.class, R.drawable.tabbar_message);
		setupTab("tab5", UserSelfProfileFragment.class, R.drawable.tabbar_profile);

		// The index follows setupTab order: 0 home, 1 transactions, 2 new product, 3 messages, 4
		// profile. Without the extra, the first tab is shown.
		int tabIndex = getIntent().getIntExtra(EXTRA_TAB_SELECTION_INDEX, 0);
		mTabHost.setCurrentTab(tabIndex);

		if (!GoogleCloudMessagingHelper.getInstance().init(this)) {
			Toast.makeText(this, R.string.google_play_services_not_supported,
					Toast.LENGTH_SHORT).show();
		}

		mTabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				// Resumes the embedded activities after a switch, so the newly shown tab's
				// activity runs its onResume.
				MainActivity.this.getLocalActivityManager().dispatchResume();
			}
		});
	}

	private void setupTab(final String tag, Class<? extends Fragment> fragmentClass, final int iconResID) {
		// Each tab gets its own intent naming its fragment class; no disable-back flag is set, so
		// FragmentContainerActivity keeps it false.
		Intent intent = new Intent().setClass(this, FragmentContainerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString(FragmentContainerActivity.ARG_FRAGMENT_CLASS_NAME, fragmentClass.getName());
		intent.putExtras(bundle);

		// The same icon is used for the selected and unselected states; the look differs only
		// through the colour filter set in onStateChange.
		TabHost.TabSpec setContent = mTabHost.newTabSpec(tag).setIndicator("", new StateListDrawable() {
			{
				Drawable iconDrawable = getResources().getDrawable(iconResID);
				addState(new int[] { android.R.attr.state_selected }, iconDrawable);
				addState(new int[]{-android.R.attr.state_selected}, iconDrawable);
			}

			@Override
			protected boolean onStateChange(final int[] states) {
				boolean stateful = false;
				// Any state array containing state_selected counts as selected and picks the first
				// tint; every other state gets the second.
				for (int state : states) {
					if (state == android.R.attr.state_selected)
						stateful = true;
				}
				if (stateful)
					super.setColorFilter(0xFF26C4C9, PorterDuff.Mode.SRC_ATOP);
				else
					super.setColorFilter(0xFFEEEEEE, PorterDuff.Mode.SRC_ATOP);

				return super.onStateChange(states);
			}

			@Override
			public boolean isStateful() {
				// Reports the drawable as state-dependent so that the tab view passes its
				// selection state on.
				return true;
			}

		}).setContent(intent);
		mTabHost.addTab(setContent);
	}

	@Override
	protected void onResume() {
		super.onResume();

		Tracker mTracker = GoogleAnalytics.getInstance(this).newTracker("UA-00000000-0");
		mTracker.setScreenName("Android - Launch");
		mTracker.send(new HitBuilders.AppViewBuilder().build());

		if (!GoogleCloudMessagingHelper.getInstance().init(this)) {
			Toast.makeText(this, R.string.google_play_services_not_supported,
					Toast.LENGTH_SHORT).show();
		}

		AppEventsLogger.activateApp(this);

		// The limit passed is 50 MiB: 50 × 1024 × 1024 = 52,428,800 bytes.
		Utils.cleanUpStorage(50L * 1024 * 1024);
		// Forwards this resume to the embedded tab activities as well.
		getLocalActivityManager().dispatchResume();

		Date dbDate = SharedPreferencesHelper.getDateTime(self, LAST_VERSION_CHECK);
		// Elapsed milliseconds divided by 3,600,000 gives whole hours. For example, a check stored
		// 90,000,000 ms ago yields 25, which reaches the 24-hour threshold and starts a new check.
		int diffDate = (int) ((new Date().getTime() - dbDate.getTime()) / (1000 * 60 * 60));
		if (diffDate >= 24) {
			UpdateAppTask versioningTask = new UpdateAppTask();
			versioningTask.execute();
		}
	}

	@Override
	public void onBackPressed() {
		// Sends the whole task to the background instead of finishing, so the tabs and their state
		// survive.
		moveTaskToBack(true);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Log.i("MainActivity", "Back pressed");
			moveTaskToBack(true);
		} else
			return super.onKeyUp(keyCode, event);
		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		AppEventsLogger.deactivateApp(this);
	}

	/**
	 * Built as non-cancelable and not dismissible by an outside touch, with only a positive
	 * button, so the user's one way forward is the update.
	 */
	private void ShowDialog(Activity activity) {
		AlertDialogButtonListener listener = new AlertDialogButtonListener(activity);
		AlertDialog.Builder adb = new AlertDialog.Builder(activity);
		adb.setIcon(activity.getApplicationInfo().icon).setTitle(activity.getApplicationInfo().labelRes).setCancelable(false)
		.setPositiveButton(R.string.version_update_update_now, listener)
		.setMessage(R.string.version_force_update_description);

		AlertDialog dialog = adb.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	/**
	 * Opens the given store URI and then kills the process. A null URL does nothing, and a failure
	 * to open the URI is logged while the process keeps running.
	 */
	private void UpdateNow(Activity activity, String marketUrl) {
		if (marketUrl != null) {
			try {
				Uri uri = Uri.parse(marketUrl);
				Intent i = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(i);

				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(1);
			} catch (Exception e) {
				Log.e("AppVersion", "Failed to open app url" + e.getMessage());
			}
		}
	}

	private class AlertDialogButtonListener implements DialogInterface.OnClickListener {
		private Activity mActivity;

		public AlertDialogButtonListener(Activity activity) {
			mActivity = activity;
		}

		public void onClick(DialogInterface dialog, int which) {
			switch (which) {
			case DialogInterface.BUTTON_POSITIVE:
				// Builds a store URI from this app's package name.
				String market = "market://details?id=" + mActivity.getApplicationInfo().packageName;
				UpdateNow(mActivity, market);
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				android.os.Process.killProcess(android.os.Process.myPid());
				System.exit(1);
				break;
			}
		}
	}

	private class UpdateAppTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Void... params) {
			// Runs on a background thread, so the provider's network call stays off the UI thread.
			VersioningProvider provider = new VersioningProvider();

			return provider.isUpdateRequired(Utils.getAppVersionName(self));
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Only a negative answer stores the check time; while an update is required nothing is
			// saved, so the dialog reappears on every resume.
			if (result)
				ShowDialog(self);
			else
				SharedPreferencesHelper.set(self, LAST_VERSION_CHECK, System.currentTimeMillis());
		}
	}
}

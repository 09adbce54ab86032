package ru.zendavex.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import com.gamemeet.datingapp.best.date.R;
import com.google.firebase.iid.FirebaseInstanceId;
import com.readystatesoftware.viewbadger.BadgeView;
import java.util.ArrayList;
import java.util.List;
import java.util.Observer;
import java.util.Stack;

import org.apache.http.NameValuePair;
import org.json.JSONArray;

import ru.zendavex.adapter.DrawerAdapter;
import ru.zendavex.app.AfterPushLauncher;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.ApiClient;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.AppPreferences;
import ru.zendavex.utill.GoogleAdManager;
import ru.zendavex.utill.MyTargetAdManager;
import ru.zendavex.utill.ProgressTask;
import ru.zendavex.utill.UiRunQueue;
import ru.zendavex.utill.YandexAdManager;

/**
 * Home screen of the app. It routes notification deep links to the matching tab or profile, shows
 * the default start screen, and on every resume restarts the timers, observers, uploads and ad
 * loads owned by this activity.
 */
public class UserHomeActivity extends AppCompatActivity  implements Observer {

	public static volatile DrawerAdapter adapter;

	private BroadcastReceiver connectivityReceiver;
	private android.support.v7.app.b_2 drawerToggle;
	public ProgressTask<Void, Void, ApiResponse> loadTask;
	public UiRunQueue asyncHelper = new UiRunQueue();

	public int counter = 0;

	public String deepLink = "";
	public long lastResumeTime;
	public BadgeView messagesBadge;
	public BadgeView badgeOther;
	public  BottomNavigationView bottomNavigation;
	BottomNavigationView.b_2 navigationListener;
	static public View contentView;

	public boolean dialogShowing = false;
	public boolean startedFromNotification;
	public String fbToken;
	public boolean googleAdShown = false;
	public boolean bannerShown = false;
	public boolean yandexAdShown = false;
	public boolean adShown = false;
	public boolean nativeAdShown = false;
	public GoogleAdManager googleAdManager;
	public YandexAdManager appHelper;
	public MyTargetAdManager adHelper;
	public ArrayList<NameValuePair> extraParams = null;
	public String lastValue;
	public static int lastState;
	public static int lastMultiplicity;
	public static int chatMessageCount;
	public static int likeNewCount;
	public static boolean homeActive;


	public static final String classNameFirst;
	public static final String classNameSecond;
	public static final String classNameThird;
	public static final String classNameFourth;
	public static final String classNameFifth;
	public static final String classNameSixth;

	View anchorView;
	public static BaseFragment currentFragment;

	private static Stack fragmentStack;
	public static String fragmentTag;
	public static com.google.firebase.appindexing.a_2 appIndexing;
	private CountDownTimer autoSaveTimer;
	private RotationObserver rotationObserver;

	public static boolean isTestUser;
	public static Object chatSyncLock;
	static final String TAG;

	// Follows the system auto-rotate setting
	public class RotationObserver extends  ContentObserver
	{
		public RotationObserver(Handler handler)
		{
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange)
		{
			// Both onChange overloads end up in the two-argument version, so the handling runs
			// once per notification whatever overload the platform calls.
			this.onChange(selfChange, null);
		}

		@Override
		public boolean deliverSelfNotifications()
		{
			return super.deliverSelfNotifications();
		}

		@Override
		public void onChange(boolean selfChange, Uri uri)
		{
			try
			{
				// A missing ACCELEROMETER_ROTATION value defaults to 1, so auto-rotate is treated
				// as on unless the setting says otherwise. Any exception is swallowed and the
				// orientation stays unchanged.
				boolean rotate = android.provider.Settings.System.getInt(UserHomeActivity.this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1) == 1 ? true : false;
				if( rotate )
				{
					UserHomeActivity.this.requestOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, false);
				}
				else
				{
					UserHomeActivity.this.requestOrientation(LPApplication.screenOrientation, true);
				}
				// Called by hand so the layout follows the requested orientation without waiting
				// for a system configuration change.
				UserHomeActivity.this.onConfigurationChanged(UserHomeActivity.this.getResources().getConfiguration());
			}
			catch (Exception ex)
			{
			}
		}
	}

	public void updateGuiWithUserInfo()
	{
		Log.v("TEST", "updateGuiWithUserInfo:" + this + " isStartedFromNotification:" + startedFromNotification + " deeplink:" + deepLink);
		// The routing block runs only for a notification start that has a non-empty deep link or a
		// counter of 1–5 or 20. Counters 6, 8, 9 and 11 can therefore only come from a deep link.
		// Counter 20 passes this check but matches no branch below, so only the common tail runs.
		if( startedFromNotification && (((deepLink != null) && (!deepLink.isEmpty()) ) || counter == 2 || counter == 3 || counter == 1 || counter == 4 || counter == 5 || counter == 20) )
		{
			String eventID = null;
			String entry = null;
			String cid = null;

			if( (deepLink != null) && (!deepLink.isEmpty()) )
			{
				Uri uri = Uri.parse(deepLink);
				String app = null;
				String node = null;
				String edge = null;
				String qualifier = null;
				String login = null;
				String type = null;
				int counterTmp;
				try
				{
					app = uri.getScheme();
					node = uri.getAuthority();
					edge = uri.getLastPathSegment();
					qualifier = uri.getFragment();
					login = uri.getQueryParameter("login");
					cid = uri.getQueryParameter("cid");
					entry = uri.getQueryParameter("entry");
					type = uri.getQueryParameter("pushtype");
					eventID = uri.getQueryParameter("event_id");

                    Log.v("TEST", "updateGuiWithUserInfo PUSH:App:" + app + " node:" + node + " edge:" + edge + " qualifier:" + qualifier);
                    Log.v("TEST", "updateGuiWithUserInfo login:" + login + " cid:" + cid + " entry:" + entry + " type:" + type + " eventId:" + eventID);

					// A missing or non-numeric pushtype throws and becomes 0. Zero or a negative
					// value leaves counter unchanged.
					counterTmp = Integer.parseInt(type);
				}
				catch( Exception e )
				{
					counterTmp = 0;
				}

				if( counterTmp > 0 )
				{
					counter = counterTmp;
				}

				// For "user" links the login becomes lastValue, and the branches below use it to
				// load a profile.
				if( "user".equals(node) )
				{
					lastValue = login;
					if( "messages".equals(edge) )
					{
						counter = 1;
					}
					else
					if( "view".equals(edge) )
					{
						ProgressTask<Void, Void, OtherUser> loadTask = new ProgressTask<Void, Void, OtherUser>(this)
						{
							@Override protected void onPreExecute()
							{
								showDialog = false;
								super.onPreExecute();
							}

							@Override protected OtherUser doInBackground(Void... voids)
							{
								return LPApplication.getInstance().getApiClient().loadOtherUserByLogin(lastValue);
							}

							@Override
							protected void onPostExecute(final OtherUser user)
							{
								super.onPostExecute(user);

								asyncHelper.runOnUi(new Runnable()
								{
									@Override public void run()
									{
										if( user != null )
										{
											// user profile
											OtherUserProfileFragment fr = new OtherUserProfileFragment();
											fr.setUser(user);
											fr.hasOptionsMenu = true;
											showFragment(fr, "ru.zendavex.ui.OtherUserProfileFragment", true);
										}
										else
										{
											// If the profile cannot be loaded, the activity closes
											// instead of showing an empty screen.
											UserHomeActivity.this.finish();
										}
									}
								});
							}
						};
						loadTask.executeThreadPool(new Void[0]);
						// This early return skips event confirmation, the branch dispatch, the
						// reset of startedFromNotification and the badge update.
						return;
					}
					// Logged for every "user" link except "view", including unrecognised edges.
					LPApplication.logEvent("push_message", null);
				}
				else
				if( "chat".equals(node) )
				{
					// A "chat" node forces counter 5 and overrides any pushtype.
					counter = 5;
				}
			}

			if( (eventID != null) && (!eventID.isEmpty()) )
			{
				try
				{
					// A non-numeric event_id throws here and is only logged, so no confirmation is
					// sent. The task result is ignored.
					final Long eventIdValue = Long.parseLong(eventID);
					// Confirm the event on the server
					ProgressTask<Object, Void, ApiResponse> acceptTask = new ProgressTask<Object, Void, ApiResponse>(null)
					{
						@Override
						protected ApiResponse doInBackground(Object... args)
						{
							return LPApplication.getInstance().getApiClient().requestEvents("accept", eventIdValue.longValue());
						}
					};
					acceptTask.executeThreadPool(new Object[0]);
				}
				catch (Exception ex)
				{
					ex.printStackTrace();
				}
			}


			// sympathy
			if( counter == 2 )
			{
				// A profile opens on top only when a login is known and stored push-stack value 2
				// is at most 2. The value is set to 1 after handling, whichever path ran.
				if( (lastValue != null) && (AppPreferences.getPushStackData(2) <= 2) )
				{
					ProgressTask<Void, Void, OtherUser> loadTask = new ProgressTask<Void, Void, OtherUser>(this) {
						@Override protected OtherUser doInBackground(Void... voids)
						{
							return LPApplication.getInstance().getApiClient().loadOtherUserByLogin(lastValue);
						}

						@Override
						protected void onPostExecute(final OtherUser user)
						{
							super.onPostExecute(user);

							asyncHelper.runOnUi(new Runnable() {
								@Override
								public void run() {
									// user profile
									showFragment(new SympathyTabsFragment(), classNameFourth, false);
									if (user != null) {
										OtherUserProfileFragment fr = new OtherUserProfileFragment();
										fr.setUser(user);
										showFragment(fr, "ru.zendavex.ui.OtherUserProfileFragment", false);
									}
								}
							});
						}
					};
					loadTask.executeThreadPool(new Void[0]);
				}
				else
				{
					showFragment(new SympathyTabsFragment(), classNameFourth, false);
				}
				LPApplication.logEvent("push_sympathy", null);
				AppPreferences.setPushStackData(2, 1);
			}
			else
			if( counter == 3 )
			{
				if( (lastValue != null) && (AppPreferences.getPushStackData(3) <= 2) )
				{
					ProgressTask<Void, Void, OtherUser> loadTask = new ProgressTask<Void, Void, OtherUser>(this) {
						@Override protected OtherUser doInBackground(Void... voids)
						{
							return LPApplication.getInstance().getApiClient().loadOtherUserByLogin(lastValue);
						}

						@Override
						protected void onPostExecute(final OtherUser user)
						{
							super.onPostExecute(user);

							asyncHelper.runOnUi(new Runnable() {
								@Override
								public void run() {
									// user profile
									showFragment(new ViewsTabsFragment(), classNameSecond, false);
									// The profile is skipped when the viewers tab is already
									// selected, unless the intent is ACTION_VIEW or there is no
									// bottom navigation.
									if ((user != null) && ((bottomNavigation == null) || bottomNavigation.getSelectedItemId() != R.id.action_viewers || (getIntent() != null && "android.intent.action.VIEW".equals(getIntent().getAction())) ) ) {
										OtherUserProfileFragment fr = new OtherUserProfileFragment();
										fr.setUser(user);
										showFragment(fr, "ru.zendavex.ui.OtherUserProfileFragment", false);
									}
								}
							});
						}
					};
					loadTask.executeThreadPool(new Void[0]);
				}
				else
				{
					showFragment(new ViewsTabsFragment(), classNameSecond, false);
				}
				AppPreferences.setPushStackData(3, 1);
			}
			else
			if( counter == 4 || counter == 5 || counter == 11 )
			{
				if( counter == 4 )
				{
					LPApplication.logEvent("push_chats_new", null);
				}
				LPApplication.logEvent("push_chats_message", null);
				// The entry picks the starting tab and menu item. "invite" and unknown entries
				// keep my-chats with the sixth tag.
				boolean invite = "invite".equals(entry);
				GeoChatTabsFragment geochat = new GeoChatTabsFragment();
				String geoTag = classNameSixth;
				int menuItemID = R.id.action_my_chats;

				if( invite )
				{
					// invitations keep the default tab
				}
				else
				if( "chats".equals(entry) )
				{
					menuItemID = R.id.action_near_chats;
					geochat.setMode(0);
					geochat.setSelectedTab(0);
				}
				else
				if( "chats_near".equals(entry) )
				{
					menuItemID = R.id.action_near_chats;
					geochat.setMode(0);
					geochat.setSelectedTab(1);
				}
				else
				if( "chats_member".equals(entry) )
				{
					geochat.setMode(1);
					geochat.setSelectedTab(2);
					geoTag = "ru.zendavex.ui.GeoChatFragment.my";
				}

				selectMenuItem(menuItemID);

				long id = 0;

				// A cid of "near" sets id to -1. That is non-zero, so when push-stack value 5 is
				// at most 2, the block below replaces mode 2 / tab 1 with mode 2 (or 3 for
				// invites) / tab 2 and chatIdToOpen = -1.
				if( "new".equals(cid) )
				{
					geochat.setMode(4);
					geochat.setSelectedTab(2);
					geoTag = "ru.zendavex.ui.GeoChatFragment.my";
					Log.v("TEST", "DEEP_LINK_CID_META_NEW");
				}
				else
				if( "near".equals(cid) )
				{
					id = -1;
					geochat.setMode(2);
					geochat.setSelectedTab(1);
					geoTag = "ru.zendavex.ui.GeoChatFragment.my";
				}
				else
				if( (cid != null) && (!cid.isEmpty()) )
				{
					try
					{
						id = Long.parseLong(cid);
					}
					catch (Exception ex)
					{
						// An unparseable cid leaves id at 0, so no specific chat is opened.
						id = 0;
					}
				}

				if( (id != 0) && (AppPreferences.getPushStackData(5) <= 2) )
				{
					geochat.chatIdToOpen = id;
					geochat.setMode( invite ? 3 : 2 );
					geochat.setSelectedTab(2);
					geoTag = "ru.zendavex.ui.GeoChatFragment.my";
				}
				showFragment(geochat, geoTag, false);

				// Push-stack values 5 and 4 are both set to 1 here, whichever of counters 4, 5 or
				// 11 was handled.
				AppPreferences.setPushStackData(5, 1);
				AppPreferences.setPushStackData(4, 1);
			}
			else
			if( counter == 1 )
			{
				// messages
				selectMenuItem(R.id.action_messages);
				if( (lastValue != null) && (AppPreferences.getPushStackData(1) <= 2) )
				{
					ProgressTask<Void, Void, OtherUser> loadTask = new ProgressTask<Void, Void, OtherUser>(this) {
						@Override protected OtherUser doInBackground(Void... voids)
						{
							return LPApplication.getInstance().getApiClient().loadOtherUserByLogin(lastValue);
						}

						@Override
						protected void onPostExecute(final OtherUser user)
						{
							super.onPostExecute(user);

							asyncHelper.runOnUi(new Runnable() {
								@Override
								public void run() {
									// user profile
									showFragment(new MessagesTabsFragment2(), classNameFirst, false);
									// Same rule as the viewers case: the profile is skipped when
									// the messages tab is already selected, unless the intent is
									// ACTION_VIEW or there is no bottom navigation.
									if ((user != null) && ((bottomNavigation == null) || bottomNavigation.getSelectedItemId() != R.id.action_messages || (getIntent() != null && "android.intent.action.VIEW".equals(getIntent().getAction())) ) ) {
										OtherUserProfileFragment fr = new OtherUserProfileFragment();
										fr.setUser(user);
										showFragment(fr, "ru.zendavex.ui.OtherUserProfileFragment", false);
									}
								}
							});
						}
					};
					loadTask.executeThreadPool(new Void[0]);
				}
				else
				{
					showFragment(new MessagesTabsFragment2(), classNameFirst, false);
				}
				AppPreferences.setPushStackData(1, 1);
			}
			else
			if( (counter == 6) || (counter == 8) || (counter == 9) )
			{
				LPApplication.logEvent("push_news", null);
			}
		}
		else
		{
			// Fragments that already exist (for example after a restore) are left as they are. The
			// default screen and onHomeScreenShown apply only when none exist.
			if ((getSupportFragmentManager().getFragments() != null) && (getSupportFragmentManager().getFragments().size() != 0)) {
				Log.v("TEST", "getSupportFragmentManager().getFragments().size():" + getSupportFragmentManager().getFragments().size());
			} else {
				Log.v("TEST", "getSupportFragmentManager() IS NULL");
				if (isTestUser) {
					showFragment(new MyProfileFragment(), classNameFifth, false);
				} else {
					showFragment(new SearchTabsFragment(), classNameThird, false);
				}

				LPApplication.onHomeScreenShown();
			}
		}

		// Cleared so that later calls from onResume do not replay the same notification.
		startedFromNotification = false;

		ApiClient apiClient = LPApplication.getInstance().getApiClient();
		if (apiClient.getCurrentUser() != null)
		{
			// The static counters are copied before updateBadges so the badges read the current
			// values.
			UserHomeActivity.lastState = apiClient.getCurrentUser().newMessagesCount;
			UserHomeActivity.chatMessageCount = apiClient.getCurrentUser().newGeoMessagesCount;
			UserHomeActivity.lastMultiplicity = apiClient.getCurrentUser().lookTotalCount;
			UserHomeActivity.likeNewCount = apiClient.getCurrentUser().newLikesCount;
			UserHomeActivity.adapter.updateBadges();
			onDataReady();

			CurrentChatFragment chatFragment = (CurrentChatFragment)getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.CurrentChatFragment");

			// Reopens the keyboard if the chat fragment recorded it as open.
			if( chatFragment != null && chatFragment.keyboardOpen )
			{
				LPApplication.showSoftKeyboard(this, InputMethodManager.SHOW_FORCED, 0);
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);

        // Set before checkStartFromNotification so getIntent(), including the ACTION_VIEW checks
        // above, sees the new intent.
        setIntent(intent);

		Log.v("TEST", "onNewIntent");
		checkStartFromNotification();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
		// The stack is saved only together with a tag.
		if( fragmentTag != null )
		{
			savedInstanceState.putString("fragment_tag", fragmentTag);
			savedInstanceState.putSerializable("fragment_stack", fragmentStack);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		long startResume = System.currentTimeMillis();
		Log.e(TAG, "*** UserHomeActivity.onResume() started:" + this);

		// A server status of -1 replaces the whole task with the stub screen. The return skips all
		// registrations below.
		if( LPApplication.getInstance().getServerStatus() == -1 )
		{
			Intent intent = new Intent(this, WorksOnServerStub.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			finish();
			return;
		}

		LPApplication.getInstance().getActivityTracker().register(this, false);

		LPApplication.getInstance().setCurrentActivity(this);

		if( fragmentTag != null )
		{
			// Show only the last visible fragment
			FragmentManager mgr = getSupportFragmentManager();
			final Fragment corrent = mgr.findFragmentByTag(fragmentTag);
			if( corrent != null )
			{
				List<Fragment> list = mgr.getFragments();
				for (Fragment fr : list)
				{
					// Fragments other than the tagged one are made transparent instead of removed.
					// The tagged view is brought to front 250 ms later.
					if ((fr != null) && (fr.getView() != null) && (!fr.i().equals(corrent.i())))
					{
						fr.getView().setAlpha(0.0f);
					}
				}
				if (corrent.getView() != null)
				{
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run()
						{
							if (corrent != null && (corrent.getView() != null))
								corrent.getView().bringToFront();
						}
					}, 250);
				}
			}
			if( (currentFragment != null) && (drawerToggle != null) )
			{
				drawerToggle.a(currentFragment.hasOptionsMenu);
			}
		}

		d();
		// The observer is registered with descendants, so any change under Settings.System
		// triggers a re-check.
		getApplicationContext().getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, rotationObserver);

		LPApplication.getInstance().executeTask(new ProgressTask<Void, Void, Void>(null)
		{
			private long start;

			@Override
			protected Void doInBackground(Void... params)
			{
				Log.i(TAG, "*** UserHomeActivity.onResume() async started");
				start = System.currentTimeMillis();
				Log.i("TEST", "sendPendingMessages async started");
				sendPendingMessages(0);
				return null;
			}

			@Override
			protected void onPostExecute(Void result)
			{
				// GUI updates run only after pending messages have been sent, and only while
				// logged in.
				if( LPApplication.getInstance().isLoggedIn() )
				{
					Log.i(TAG, "about to update GUI");
					updateGuiWithUserInfo();

                    new Handler().postDelayed(new Runnable() {
						@Override public void run()
						{
							if( adapter != null )
							{
								adapter.notifyDataSetChanged();

								User myProfile = LPApplication.getInstance().getApiClient().getCurrentUser();

								if( (LPApplication.getInstance() != null) && (myProfile != null) )
								{
									String avatarForProgress = myProfile.avatarUrl;
									if (!dialogShowing && (currentFragment != null))
									{
										if ((avatarForProgress == null) || (avatarForProgress.length() == 0))
										{
											if(!(currentFragment instanceof MyProfileFragment)) {
												// The time is marked before the comparison, so the
												// first check never shows the popup. For example,
												// marked at time t, the popup appears on the first
												// resume after t + 3,600,000 ms, and never while
												// MyProfileFragment is current or a dialog is
												// showing.
												if (AppPreferences.getUpAndEliteReminderTimeSecondary() == 0) {
													AppPreferences.markUpAndEliteReminderTimeNow();
												}

												if (System.currentTimeMillis() > (AppPreferences.getUpAndEliteReminderTimeSecondary() + (60 * 60 * 1000))) {
													AppPreferences.markUpAndEliteReminderTimeNow();
													showPhotoUploadPopup();
												}
											}
										}
										else
										{
											if (AppPreferences.getUpAndEliteReminderTime() == 0)
											{
												AppPreferences.markUpAndEliteReminderTime();
											}

											// 6 * 60 * 60 * 1000 = 21,600,000 ms. The "up" call
											// needs both the elapsed time and positionOnSite above
											// 20000. Otherwise the vote prompt is shown, on every
											// such resume.
											if ( System.currentTimeMillis() > (AppPreferences.getUpAndEliteReminderTime() + (6 * 60 * 60 * 1000)) && myProfile.positionOnSite > 20000 )
											{
												AppPreferences.markUpAndEliteReminderTime();
												ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
												LPApplication.getInstance();
												LPApplication.addParam(params, "origin", "prompt_up");
												LPApplication.getInstance().getApiClient().callService(null, "up", params);

												LPApplication.reportEvent("event", "promo", "acceleration", null);
												LPApplication.logEvent("upprofile_promo", null);
											}
											else
											{
												showVotePrompt();
											}
										}
									}
								}
							}
						}
					}, 1500);

					if( LPApplication.getInstance().getApiClient().getCurrentUser() != null )
					{
						processEvent();
					}

					LocalBroadcastManager.getInstance(UserHomeActivity.this).registerReceiver(connectivityReceiver, new IntentFilter("registrationComplete"));

					// The timer is created once and restarted on each resume.
					if( autoSaveTimer == null )
					{
						autoSaveTimer = createRefreshTimer();
					}
					autoSaveTimer.start();

					Log.i("TEST", "about to call startLongPollingClientService() " + this);

					LPApplication.getInstance().startLongPollingClientService();

					Log.i("TEST", "about to send statistics " + this);

					ProgressTask<Object, Void, Void> sendStatisticsTask = new ProgressTask<Object, Void, Void>(null)
					{
						@Override
						protected Void doInBackground(Object... args)
						{

							String statistics = "";

							// The queue is read and emptied under the same lock the writer uses.
							// Entries queued during the upload therefore land in a fresh queue and
							// are not overwritten.
							synchronized (AfterPushLauncher.statsLock)
							{
								SharedPreferences sp = getSharedPreferences("push_statistics_queue", Context.MODE_PRIVATE);
								statistics = sp.getString("push_statistics_queue", "");
								sp.edit().putString("push_statistics_queue", "").commit();
							}

							JSONArray jsonArray = new JSONArray();
							try
							{
								// Empty or unparseable text gives an empty array, so nothing is
								// sent. The stored text was already cleared and is not restored.
								jsonArray = new JSONArray(statistics);
								Log.v("TEST", "SEND STAT:" + statistics.toString());
							}
							catch (Exception ex)
							{
							}

							if( jsonArray.length() > 0 )
							{
								ApiResponse response = LPApplication.getInstance().getApiClient().sendStatistics(jsonArray.toString());
								// On failure, except code 3, the sent entries are appended after
								// anything queued meanwhile. A failure with code 3 drops them.
								if( !response.success && response.code != 3 )
								{
									// Put the unsent entries back into the queue
									synchronized (AfterPushLauncher.statsLock)
									{
										SharedPreferences sp = getSharedPreferences("push_statistics_queue", Context.MODE_PRIVATE);
										String queued = sp.getString("push_statistics_queue", "");
										JSONArray queuedArray = new JSONArray();
										if( queued.length() > 0 )
										{
											try
											{
												queuedArray = new JSONArray(queued);
												Log.v("TEST", "NEW STAT IN:" + queued.toString() + " " + this);
											}
											catch (Exception ex)
											{
												ex.printStackTrace();
											}
										}
										try
										{
											for( int i = 0; i < jsonArray.length(); ++i )
											{
												queuedArray.put( jsonArray.getJSONObject(i) );
											}
										}
										catch (Exception ex)
										{
											ex.printStackTrace();
										}
										sp.edit().putString("push_statistics_queue", queuedArray.toString()).commit();
									}
								}
							}

							return null;
						}
					};

					sendStatisticsTask.executeThreadPool(new Object[0]);

					Log.i(TAG, "*** UserHomeActivity.onResume() async completed in " + (System.currentTimeMillis() - start) + " ms");
				}
			}
		});

		LPApplication.getInstance().setAppVisible(true);

		lastResumeTime = System.currentTimeMillis();

		new ProgressTask<Void, Void, Void>(null)
		{
			@Override
			protected Void doInBackground(Void... args)
			{
				UserHomeActivity instance = getInstance();
				if( instance != null )
				{
					instance.fbToken = FirebaseInstanceId.getInstance().e();
					// The token is sent only when non-empty. The "appactivity" setting is sent on
					// every resume.
					if (instance.fbToken != null && instance.fbToken.length() > 0)
					{
						LPApplication.getInstance().getApiClient().setNotifySetting("fb_token", fbToken);
					}
					LPApplication.getInstance().getApiClient().setNotifySetting("appactivity", "2");
				}
				return null;
			}
		}.executeThreadPool(new Void[0]);


		// Ads load 2000 ms after resume, and each network only until its ad has been shown.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (googleAdManager != null)
				{
					if( !googleAdShown )
					{
						googleAdManager.loadInterstitial(UserHomeActivity.this);
					}
				}
				if (appHelper != null)
				{
					if( !yandexAdShown )
					{
						appHelper.loadInterstitial(UserHomeActivity.this);
					}
				}
				if( adHelper != null )
				{
					if( !nativeAdShown )
					{
						adHelper.loadNativeAd();
					}
				}
			}
		}, 2000);


		Log.e(TAG, "*** UserHomeActivity.onResume() completed in " + (System.currentTimeMillis() - startResume) + " ms");
	}
}

package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.ContentObserver;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;
import com.flurry.android.FlurryAgent;
import com.gamemeet.datingapp.best.date.R;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Observer;
import java.util.Stack;
import org.json.JSONObject;
import ru.zendavex.adapter.DrawerAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.attachment.Attachment;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.utill.MyTargetAdManager;
import ru.zendavex.utill.ProgressTask;
import ru.zendavex.utill.UiRunQueue;

public class UserHomeActivity extends AppCompatActivity implements Observer {
	static final String TAG;
	public static String fragmentTag;
	public static BaseFragment currentFragment;
	public static Object chatSyncLock;

	/**
	 * Follows the system auto-rotate setting and switches the activity's requested orientation to
	 * match.
	 */
	public class RotationObserver extends ContentObserver {
		@Override
		public boolean deliverSelfNotifications() {
			return super.deliverSelfNotifications();
		}

		public RotationObserver(Handler handler) {
			super(handler);
		}

		@Override
		public void onChange(boolean selfChange) {
			// The uri is unused, so both overloads behave the same.
			this.onChange(selfChange, null);
		}

		@Override
		public void onChange(boolean selfChange, Uri uri) {
			try {
				// A missing setting counts as 1 (auto-rotate on), which gives the full sensor
				// orientation; off falls back to LPApplication.defaultOrientation.
				// onConfigurationChanged is then called by hand, and any exception is dropped.
				boolean orientationMode = Settings.System.getInt(getContentResolver(), "accelerometer_rotation", 1) == 1;
				if (orientationMode) {
					requestOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, false);
				} else {
					requestOrientation(LPApplication.defaultOrientation, true);
				}
				onConfigurationChanged(getResources().getConfiguration());
			} catch (Exception e) {
			}
		}
	}

	public static final String classNameFirst;
	public static final String classNameSecond;
	public static final String classNameThird;
	public static final String classNameSixth;

	public static volatile DrawerAdapter adapter;
	public static View cachedView;

	public static com.google.firebase.appindexing.a_2 appIndexing;

	private static UserHomeActivity instance;

	public static View contentView;
	public static int lastState;
	public static int lastMultiplicity;
	public static int likeNewCount;

	private CountDownTimer autoSaveTimer;
	public UiRunQueue asyncHelper = new UiRunQueue();
	public String deepLink = "";
	public FrameLayout profileRoot;
	public boolean startedFromNotification;
	public MyTargetAdManager adHelper;
	public ChatMessage chatMessage;
	public ProgressTask<Void, Void, ApiResponse> loadTask;
	private ActionBarDrawerToggle drawerToggle;

	private static Stack fragmentStack;
	private final Activity activity = this;

	boolean fromRegistration = false;

	private int selectedMenuId = R.id.action_near_chats;
	public long lastUpdateTime;

	/**
	 * Does nothing without a live instance. A fragment with hasOptionsMenu set is a root screen:
	 * the stack is cleared, the container content is replaced, and no back-stack entry is made.
	 * Other fragments are added on top of the current one, recorded in the back stack, and linked
	 * to it through parentFragment.
	 */
	public static void showFragment(final BaseFragment fragment, String tag, boolean addAsMain) {
		final UserHomeActivity mainActivity = UserHomeActivity.getInstance();
		if (mainActivity == null) {
			return;
		}
		final FragmentManager fragmentManager = mainActivity.getSupportFragmentManager();
		if (mainActivity != null) {
			fragment.setUserVisible("ru.zendavex.ui.ViewUserFragment".equals(tag) || "ru.zendavex.ui.DatingsFragment".equals(tag)
					|| "ru.zendavex.ui.UserCurrentAlbumViewFragment".equals(tag)
					|| "ru.zendavex.ui.ViewUserAlbumsPhotoFragment".equals(tag));
			// The listed screens drop the action bar background at once. All others get the bar
			// colour back after 250 ms, read from whichever instance exists at that moment.
			if (!"ru.zendavex.ui.OtherUserProfileFragment".equals(tag)
					&& !"ru.zendavex.ui.ViewUserAlbumsPhotoFragment".equals(tag)
					&& !"ru.zendavex.ui.CurrentGeoChatFragment".equals(tag)
					&& !"my.ru.zendavex.ui.CurrentGeoChatFragment.my".equals(tag)
					&& !"ru.zendavex.ui.GeoChatCreateFragment".equals(tag)
					&& !"my.ru.zendavex.ui.GeoChatCreateFragment.my".equals(tag)
					&& !classNameSixth.equals(tag)
					&& !"ru.zendavex.ui.WalletFragment".equals(tag)
					&& !"ru.zendavex.ui.MyKarmaProfileFragment".equals(tag)
					) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						UserHomeActivity.getInstance().getSupportActionBar()
								.a(new ColorDrawable(UserHomeActivity.getInstance().getResources().getColor(R.color.action_bar_color)));
					}
				}, 250L);
			} else {
				UserHomeActivity.getInstance().getSupportActionBar().a((Drawable) null);
			}
			try {
				boolean hasOptionsMenu = fragment.hasOptionsMenu;
				if (mainActivity.drawerToggle != null) {
					mainActivity.drawerToggle.a(fragment.hasOptionsMenu);
				}
				if (LPApplication.updateHomeButton) {
					mainActivity.getSupportActionBar().b(!hasOptionsMenu);
					mainActivity.getSupportActionBar().c(!hasOptionsMenu);
				}
				boolean addToBackStack = !hasOptionsMenu;
				BaseFragment curFragment = null;
				// The current fragment is the one tagged by the stack top, or the static
				// currentFragment when the stack is empty.
				if (!fragmentStack.isEmpty()) {
					curFragment = (BaseFragment) fragmentManager.findFragmentByTag((String) fragmentStack.peek());
				} else {
					curFragment = UserHomeActivity.currentFragment;
				}
				// если не произошла смена фрагмента
				if ((curFragment != null) && curFragment.getClass().equals(fragment.getClass())
						&& "ru.zendavex.ui.ViewUserFragment".equals(tag)) {
					if (!fragment.hasOptionsMenu) {
						return;
					}
				}
				boolean clearStack = hasOptionsMenu;
				// addAsMain pops only the top tag and turns off stack clearing. It still gets fade
				// animations and no parentFragment link.
				if (addAsMain) {
					if (!fragmentStack.isEmpty()) {
						fragmentStack.pop();
					}
					fragmentManager.b();
					clearStack = false;
				}
				if (clearStack) {
					fragmentManager.a(null, 1);
					final FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
					// The top tag belongs to curFragment, which the replace below handles. The
					// remaining tags are looked up and gathered into one transaction.
					if (!fragmentStack.empty()) {
						fragmentStack.pop();
					}
					while (!fragmentStack.empty()) {
						final BaseFragment top;
						if (fragmentStack.isEmpty()) {
							top = null;
						} else {
							top = (BaseFragment) fragmentManager.findFragmentByTag((String) fragmentStack.pop());
						}
						if (top != null) {
							top.onVisible();
							fragmentTransaction.a(top);
							Log.v("TEST", "REMOVE fragment:" + top + " by replace to:" + curFragment);
						}
					}
					fragmentTransaction.d();
					fragmentStack.clear();
				}
				Log.v("TEST", " tag:" + tag + ((curFragment != null) ? " curFragment:" + curFragment : "")
						+ " UserHomeActivity.fragment:" + UserHomeActivity.currentFragment + " fragment:"
						+ fragment + " addAsMain:" + addAsMain
				);

				// Only stacked screens keep a link back to the screen they were opened from.
				if (!hasOptionsMenu && !addAsMain) {
					fragment.parentFragment = UserHomeActivity.currentFragment;
				}
				UserHomeActivity.currentFragment = fragment;
				UserHomeActivity.fragmentTag = tag;
				UserHomeActivity.currentFragment.setupActionBar();

				// For a stacked screen the previous fragment stays under the new one and gets a
				// fade-in exit animation.
				if (!hasOptionsMenu && (curFragment != null)) {
					// fadein old fragment for background
					final FragmentTransaction fragmentTransactionPrev = fragmentManager.beginTransaction();
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						fragmentTransactionPrev.setCustomAnimations(0, R.anim.fadein, 0, 0);
					} else {
						fragmentTransactionPrev.setCustomAnimations(0, R.anim.fadein);
					}
					fragmentTransactionPrev.b(curFragment);
					fragmentTransactionPrev.d();
				}
				final FragmentTransaction fragmentTransactionCur = fragmentManager.beginTransaction();
				if (hasOptionsMenu || addAsMain) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						fragmentTransactionCur.setCustomAnimations(R.anim.fadeout, R.anim.fadein, R.anim.fadeout, R.anim.fadein);
					} else {
						fragmentTransactionCur.setCustomAnimations(R.anim.fadeout, R.anim.fadein);
					}
				} else {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
						// The size is counted before the new tag is pushed. With stack ["A"],
						// going back fades instead of sliding.
						fragmentTransactionCur.setCustomAnimations(R.anim.slide_in_left, R.anim.fadein,
								R.anim.fadeout, (fragmentStack.size() == 1) ? R.anim.fadein : R.anim.slide_in_right);
					} else {
						fragmentTransactionCur.setCustomAnimations(R.anim.slide_in_left, R.anim.slide_in_right);
					}
				}
				if (!hasOptionsMenu) {
					Log.v("TEST", "about to add fragment " + tag);
					fragmentTransactionCur.add(R.id.profile_root, fragment, tag);
				} else {
					Log.v("TEST", "about to replace fragment " + tag);
					fragmentTransactionCur.replace(R.id.profile_root, fragment, tag);
					if (curFragment != null) {
						fragmentTransactionCur.a(curFragment);
						Log.v("TEST", "REMOVE fragment in replace:" + curFragment);
					}
				}
				// Every shown tag is pushed, roots included, so the stack top always names
				// currentFragment.
				fragmentStack.add(tag);
				if (addToBackStack) {
					fragmentTransactionCur.addToBackStack((String) null);
				}
				fragmentTransactionCur.d();
				adapter.selectFragment(tag);
				showPromoIfEligible();

			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
	}

	/** в фоновом потоке отправляет неотправленные сообщения чатов и геочатов */
	public void sendPendingMessages(final int mode) {
		// Calls made while a send is running are dropped, not queued. The flag is set in
		// onPreExecute and cleared at the end of doInBackground.
		if (this.sendingInProgress) {
			return;
		}

		(new ProgressTask<Void, Void, Void>(activity) {

			@Override
			protected void onPreExecute() {
				showDialog = false;

				super.onPreExecute();
				UserHomeActivity.this.sendingInProgress = true;
			}

			@Override
			protected Void doInBackground(Void... unused) {
				final List<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
				// Mode 0 sends both chat and geo-chat messages, mode 1 only chat messages, and
				// mode 2 only geo-chat messages.
				if ((mode == 0) || (mode == 1)) {
					// Selecting and flagging happen in one block under chatSyncLock. Other code
					// holding the same lock therefore sees each claimed message already marked and
					// timestamped.
					synchronized (UserHomeActivity.chatSyncLock) {
						for (ChatMessage currentMessage : new Select().from(ChatMessage.class)
								.where("type = ? and sent = ? and otherUser != ? and showRestrictions = ?",
										1, false, 0, false)
								.orderBy("timestamp ASC").<ChatMessage>execute()) {
							Log.v("ActiveAndroid", "id:" + currentMessage.getId() + " muid:" + currentMessage.muid + " mid"
									+ currentMessage.mid + " mess:" + currentMessage.text
									+ " sendInProgress" + currentMessage.sendInProgress + " sent" + currentMessage.sent
									+ " showRestrictions:" + currentMessage.showRestrictions
							);
							// Reduced, the skip rule is "already in progress and last try no more
							// than 20 000 ms ago". For example, with the last try at 100 000 ms
							// the message is picked again only once the clock passes 120 000. Mode
							// 1 ignores this window and resends every unsent chat message.
							if ((mode != 1) && currentMessage.sendInProgress && (!currentMessage.sendInProgress
									|| System.currentTimeMillis() <= currentMessage.lastSendingTryTime + 20000L)) {
								continue;
							}
							// The message is flagged and saved before any network call. If this
							// run stops midway, the message stays claimed until the 20 s window
							// runs out.
							currentMessage.sendInProgress = true;
							currentMessage.lastSendingTryTime = System.currentTimeMillis();
							currentMessage.reloadAttachments();
							currentMessage.save();
							chatMessages.add(currentMessage);
						}
					}
				}
				for (final ChatMessage currentMessage : chatMessages) {
					if (currentMessage.otherUser != null) {
						final OtherUser otherUser = Model.load(OtherUser.class, currentMessage.otherUser.getId());
						if (otherUser != null) {
							final ApiResponse response = LPApplication.getInstance().getApi().sendChatMessage(otherUser.login, currentMessage, "", "");
							if (!response.success) {
								// Code 16 releases every message claimed in this batch, keeps only
								// the current one flagged, and opens the captcha screen on the UI
								// thread. Returning here also skips the whole geo-chat pass.
								if (response.code == 16) {
									for (ChatMessage message : chatMessages) {
										message.sendInProgress = false;
										message.save();
									}
									currentMessage.sendInProgress = true;
									currentMessage.save();

									UserHomeActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											final JSONObject detail = response.json.optJSONObject("detail");

											if (detail != null) {
												String captchaPic = detail.optString("cappic");
												String captchaServer = detail.optString("capserv");
												if (UserHomeActivity.getInstance() != null) {
													UserHomeActivity.getInstance().openChatMessage(null, captchaPic, captchaServer, otherUser.login,
															currentMessage, null);
												}
											}
										}
									});
									return null;
								}
								// Code 2 deletes the local message. Any other failure keeps it,
								// and the break leaves the rest of the batch flagged until their
								// 20 s windows pass.
								if (response.code == 2) {
									currentMessage.delete();
								} else {
									int code = response.code;
								}
								// The chat query excludes rows with showRestrictions set, so the
								// activity's chatMessage is not picked up again once it is flagged
								// here.
								if (currentMessage.adSupported && UserHomeActivity.this.chatMessage != null) {
									currentMessage.sendInProgress = false;
									UserHomeActivity.this.chatMessage.showRestrictions = true;
									UserHomeActivity.this.chatMessage.save();
								}
								break;
							}

							// успешно
							final long previousMuid = currentMessage.muid;
							currentMessage.timestamp = response.json.optLong("time", currentMessage.timestamp);
							currentMessage.mid = response.json.optLong("mid", currentMessage.mid);
							currentMessage.muid = response.json.optLong("muid", currentMessage.muid);
							currentMessage.sent = true;
							currentMessage.sendInProgress = false;
							currentMessage.save();
							UserHomeActivity.this.runOnUiThread(new Runnable() {

								@Override
								public void run() {
									if (UserHomeActivity.currentFragment instanceof ChatFragment) {
										final ChatFragment chatFragment = (ChatFragment) UserHomeActivity.currentFragment;
										if ((chatFragment != null) && (chatFragment.getMessagesAdapter() != null)) {
											chatFragment.getMessagesAdapter().removeByMuid(previousMuid);
											chatFragment.getMessagesAdapter().addMessage(currentMessage);
											chatFragment.refreshChat();
										}
									}
								}
							});
						}
					}

					// Sends are spaced 2 s apart, and the pause also follows messages whose user
					// is missing.
					try {
						Thread.sleep(2000L);
					} catch (Exception ignored) {
					}
				}

				final List<GeoChatMessage> geoChatMessages = new ArrayList<GeoChatMessage>();
				if ((mode == 0) || (mode == 2)) {
					synchronized (UserHomeActivity.chatSyncLock) {
						for (GeoChatMessage currentGeoMessage : new Select().from(GeoChatMessage.class)
								.where("type = ? and sent = ?", 1, false)
								.orderBy("timestamp ASC").<GeoChatMessage>execute()) {
							Log.v("ActiveAndroid", "GeoChat id:" + currentGeoMessage.getId() + " muid:" + currentGeoMessage.muid
									+ " mess:" + currentGeoMessage.msg
									+ " sendInProgress" + currentGeoMessage.sendInProgress
									+ " sent" + currentGeoMessage.sent + " cts:" + System.currentTimeMillis()
									+ " currentGeoMessage.lastSendingTryTime:" + currentGeoMessage.lastSendingTryTime);

							if ((mode != 2) && currentGeoMessage.sendInProgress && (!currentGeoMessage.sendInProgress
									|| System.currentTimeMillis() <= currentGeoMessage.lastSendingTryTime + 20000L)) {
								continue;
							}
							currentGeoMessage.sendInProgress = true;
							currentGeoMessage.lastSendingTryTime = System.currentTimeMillis();
							currentGeoMessage.reparseAttachments();
							currentGeoMessage.save();
							geoChatMessages.add(currentGeoMessage);
						}
					}
				}

				Iterator<GeoChatMessage> it = geoChatMessages.iterator();
				while (it.hasNext()) {
					final GeoChatMessage currentGeoMessage = it.next();

					final GeoChat geoChat = Model.load(GeoChat.class, currentGeoMessage.geoChat.getId());
					if (geoChat != null) {
						final ApiResponse response = LPApplication.getInstance().getApi().sendGeoChatMessage(geoChat.chatId, currentGeoMessage, 0L);

						final long geoMuid = currentGeoMessage.muid;
						boolean callReload = false;
						boolean success = false;
						String error = null;
						if (response.success) {
							int needPayKarma = response.json.optInt("needpay_karma", 0);
							// The karma popup threshold comes from serverConfig
							// rulezconst.min_karma_pic_post and defaults to 200 when either part
							// is absent.
							if (needPayKarma == 1) {
								int minKarma = 200;
								if (LPApplication.serverConfig != null && LPApplication.serverConfig.has("rulezconst")) {
									JSONObject rulezConst = LPApplication.serverConfig.optJSONObject("rulezconst");
									if (rulezConst != null) {
										minKarma = rulezConst.optInt("min_karma_pic_post", 200);
									}
								}
								getInstance().showNeedMoreKarmaPopup(
										UserHomeActivity.this.getString(R.string.str_neeed_more_karma_photo_title), minKarma);
							}

							success = true;
							callReload = true;
							// When the server returns a "mess" object, it replaces the local text
							// and drops the local attachments. Otherwise the fields are read from
							// the top-level response.
							JSONObject newMessage = response.json.optJSONObject("mess");
							if (newMessage != null) {
								currentGeoMessage.attachData = "";
								currentGeoMessage.attachments.clear();
								currentGeoMessage.msg = newMessage.optString("msg", currentGeoMessage.msg);
							} else {
								newMessage = response.json;
							}
							currentGeoMessage.timestamp = newMessage.optLong("time", currentGeoMessage.timestamp);
							currentGeoMessage.muid = newMessage.optLong("muid", currentGeoMessage.muid);
							currentGeoMessage.sent = true;
							currentGeoMessage.sendInProgress = false;
							// Unlike the other fields, a missing user_id does not keep the local
							// value; it becomes -1.
							currentGeoMessage.userId = newMessage.optLong("user_id", -1L);
							currentGeoMessage.avaUrl = response.json.optString("avaurl", geoChat.avaUrl);
							currentGeoMessage.save();

							geoChat.subscribed = true;
							geoChat.userId = currentGeoMessage.userId;
							geoChat.avaUrl = newMessage.optString("avaurl", geoChat.avaUrl);
							geoChat.save();

							Log.v("TEST", "pending geo messages send DONE:" + currentGeoMessage.msg);
						} else if (response.code != -1) {
							error = response.message.toString();
							currentGeoMessage.delete();
							callReload = true;
						}
						if (callReload) {
							final boolean addFlag = success;
							final String errorFinal = error;
							UserHomeActivity.this.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if (UserHomeActivity.currentFragment instanceof GeoChatFragment) {
										final GeoChatFragment chatFragment = (GeoChatFragment) UserHomeActivity.currentFragment;
										if ((chatFragment != null) && (chatFragment.getMessagesAdapter() != null)) {
											chatFragment.getMessagesAdapter().removeByMuid(geoMuid);

											if (addFlag) {
												chatFragment.getMessagesAdapter().addMessage(currentGeoMessage);
											}
											chatFragment.setGeoChat(geoChat);
											chatFragment.refreshMessages();

											if (errorFinal != null && !errorFinal.isEmpty()) {
												LPApplication.getInstance().showToast(errorFinal, Toast.LENGTH_LONG);
											}
										}
									}
								}
							});
						}
					}

					// Geo-chat sends are spaced 1 s apart.
					try {
						Thread.sleep(1000L);
					} catch (Exception ignored) {
					}
				}
				UserHomeActivity.this.sendingInProgress = false;
				return null;
			}
		}).executeThreadPool(new Void[0]);

	}

	/**
	 * Runs only while the profile is marked changed and at least 10 000 ms have passed since the
	 * last save, unless forced. A last save at 50 000 ms allows the next save after 60 000. Saves
	 * are queued with executeSerial rather than the thread pool.
	 */
	public void saveProfileIfNeeded(final boolean force) {
		try {
			if (LPApplication.getInstance().isProfileChanged()
					&& ((System.currentTimeMillis() > LPApplication.getInstance().lastProfileSaveTime + 10000L) || force)) {
				(new ProgressTask<Void, Void, Void>(activity) {

					@Override
					protected void onPreExecute() {
						showDialog = false;

						super.onPreExecute();
					}

					@Override
					protected Void doInBackground(Void... unused) {
						UserHomeActivity.this.saveProfile();
						return null;
					}
				}).executeSerial(new Void[0]);
			}
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	private boolean profileSaveError = false;
	public boolean sendingInProgress = false;

	/**
	 * Saves in a fixed order: the flagged blocks meet, type, me and self, then the main block,
	 * then settings, then the status. The first failure stops every later step, and the
	 * profile-changed mark is cleared only when all steps succeed.
	 */
	public void saveProfile() {
		profileSaveError = false;

		final User user = LPApplication.getInstance().getApi().getCurrentUser();
		final String[] blocks = new String[] { "meet", "type", "me", "self" };
		try {
			for (String blockName : blocks) {

				final UserBlock currentBlock = (UserBlock) user.getBlocks().get(blockName);
				// getHidden acts as the block's changed mark, and the report below labels it
				// isChanged(). A missing block throws, which ends in the catch.
				if (currentBlock.getHidden()) {
					Log.v("TEST", "saving " + currentBlock + " block...");
					final ApiResponse response = LPApplication.getInstance().getApi().saveBlock(currentBlock);
					if (!response.success) {
						profileSaveError = true;
						Log.v("TEST", "error during block saving...");
						break;
					}
					currentBlock.setHidden(false);

					if ("self".equals(blockName)) {
						LPApplication.logEvent("myprofile_form_change_about", null);
					} else {
						LPApplication.logEvent("myprofile_form_change", null);
					}
				}
			}

			if (!profileSaveError) {
				if (user.mainBlockChanged) {
					Log.v("TEST", "saving MAIN block...");
					final ApiResponse response = LPApplication.getInstance().getApi().saveMainBlock();
					if (response.success) {
						user.mainBlockChanged = false;
					} else {
						profileSaveError = true;
					}
				}
			}

			if (!profileSaveError) {
				if (user.settingsBlockChanged) {
					Log.v("TEST", "saving SETTINGS block...");
					final ApiResponse response = LPApplication.getInstance().getApi().saveSettings();
					if (response.success) {
						user.settingsBlockChanged = false;
					} else {
						profileSaveError = true;
					}
				}
			}

			if (!profileSaveError) {
				Log.v("TEST", "saving STATUS");
				// The status is HTML-encoded and sent on every save, changed or not.
				final ApiResponse testResponse = LPApplication.getInstance().getApi().setStatus(TextUtils.htmlEncode(user.status));
				if (!testResponse.success) {
					profileSaveError = true;
				}
			}

			if (!profileSaveError) {
				LPApplication.getInstance().setProfileChanged(false);
				user.saveAlbumsAndBlocks();
			}
		} catch (Exception e) {
			try {
				// Keys repeat in this HashMap, so only the last block's state stays under "block".
				final HashMap<String, String> reportData = new HashMap<String, String>();
				reportData.put("error", LPApplication.stackTraceToString(e));
				if (user != null) {
					reportData.put("user", user.login);
					reportData.put("user.mainBlockIsChanged", String.valueOf(user.mainBlockChanged));
					reportData.put("user.settingsBlockIsChanged", String.valueOf(user.settingsBlockChanged));
					if (user.getBlocks() != null) {
						for (final String blockName : blocks) {
							final UserBlock currentBlock = (UserBlock) user.getBlocks().get(blockName);
							if (currentBlock != null) {
								reportData.put("block", currentBlock.name + " isChanged():" + currentBlock.getHidden());
							} else {
								reportData.put("block", blockName + " isNULL");
							}
						}
					} else {
						reportData.put("user.getBlocksMap()", "IS NULL");
					}
				} else {
					reportData.put("user", "IS NULL");
				}

				reportData.put("errorDuringProfileSaving", String.valueOf(profileSaveError));

				reportData.put("user", user.login);
				reportData.put("user", user.login);
				FlurryAgent.logEvent("SAVE PROFILE", reportData);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	/**
	 * Clears the shared static screen state and cancels any pending autosave.
	 */
	public void resetState() {
		contentView = null;
		lastState = 0;
		lastMultiplicity = 0;
		likeNewCount = 0;
		if (autoSaveTimer != null) {
			autoSaveTimer.cancel();
		}
		autoSaveTimer = null;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.e(TAG, "UserHomeActivity.onDestroy:" + this);

		// Cleanup runs only when this instance is still the registered home activity, so a newer
		// instance's registration is left alone.
		if (LPApplication.getInstance().getHomeActivity() == this) {
			LPApplication.setActivityState(this, 0);

			if (LPApplication.activityResultHandler != null) {
				LPApplication.activityResultHandler.release();
			}
			LPApplication.activityResultHandler = null;

			if (LPApplication.getInstance().getBackgroundUpdater() != null) {
				LPApplication.getInstance().getBackgroundUpdater().stop();
			}
			resetState();

			LPApplication.getInstance().setHomeActivity((UserHomeActivity) null);
			instance = null;
		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == 100 && resultCode == RESULT_OK) {
			Log.i(TAG, "LIVE status is set");
		}
		// Codes 900–910 go to EditMyProfileFragment, which must be attached under its class name
		// as tag. All results then also reach the global handler.
		if ((requestCode >= 900) && (requestCode <= 910)) {
			getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.EditMyProfileFragment").onActivityResult(requestCode, resultCode, data);
		}

		Log.d("TEST", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (LPApplication.activityResultHandler != null) {
			LPApplication.activityResultHandler.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void openChatMessage(final ChatFragment chatFragment, final String captchaPic, final String captchaServer, final String otherUserName,
			final ChatMessage message, final ArrayList<Attachment> attachments) {
		// Deferred until an activity is attached. Starting the captcha from the fragment sends the
		// CAPTCHA_CHAT_REQ result there; otherwise it returns to this activity.
		asyncHelper.runWhenAttached(new UiRunQueue.Task() {

			@Override
			public void run(Activity activity) {

				Intent chatIntent = CaptchaActivity.buildIntent(UserHomeActivity.this, otherUserName, chatFragment, message, captchaPic,
						captchaServer);
				if (chatFragment != null) {
					chatFragment.startActivityForResult(chatIntent, LPApplication.CAPTCHA_CHAT_REQ);
				} else {
					startActivityForResult(chatIntent, LPApplication.CAPTCHA_CHAT_REQ);
				}
			}
		});
	}
}

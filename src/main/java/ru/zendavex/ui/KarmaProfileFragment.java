/*
 * Shows the current user's profile with karma, nickname, gender, birth date and chat avatar, and
 * lets the user edit them in place. onCreateView wires every listener, and edits write straight
 * into the shared current User while flagging the profile as changed. decodeBitmap, run on resume,
 * after a photo is added and after an avatar request, binds the cached user at once and starts
 * loadProfile. loadProfile saves pending edits before it fetches the server copy, then binds
 * again. setAvatar sends the avatar choice in the background; when the server asks for karma it
 * keeps the choice so retryPendingAvatar can send it again.
 */
package ru.zendavex.ui;

import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.DatePicker.OnDateChangedListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.PopupMenu.OnMenuItemClickListener;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import com.gamemeet.datingapp.best.date.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.ApiClient;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.Album;
import ru.zendavex.data.Photo;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.DateFormats;
import ru.zendavex.utill.ProgressTask;
import ru.zendavex.view.KarmaRoundView;

/**
 * Most upload and readiness state (selectedAlbum, preSelectedAlbum, uploadTask, rootView, context,
 * setReady/isReady) lives in BaseFragment2; this class only drives it from its own click handlers.
 */
public class KarmaProfileFragment extends BaseFragment2 {

    private View profileContainer;
    private ImageView crownView;
    private TextView karmaValue;
    private TextView birthdayValue;
    private KarmaRoundView karmaRing;
    private View uploadButton;
    private View profileHeaderPhoto;
    private ImageView userAvatar;

    /**
     * Refers to the application's current user, so every field change below is shared with the
     * rest of the app and is later sent by saveProfile.
     */
    private User user3;

    /**
     * Along with the two pending fields, records an avatar the server refused until more karma is
     * paid; -1 and "" mean nothing is pending.
     */
    private boolean avatarPending = false;
    private String pendingAvatarUrl = "";
    private int pendingAvatarId = -1;
    /**
     * Resolved when the fragment is constructed, so the application instance must already exist;
     * used as both width and height for the avatar load.
     */
    private int avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.my_profile_avatar_size);
    // 1 shows the go-to-chat button instead of the karma value
    private int launchMode = 0;
    private RadioGroup genderGroup;
    private EditText nameEdit;
    private DatePicker datePicker;
    /**
     * birthMonth is kept 1-based (January is 1), unlike DatePicker and Calendar, so every exchange
     * with them adds or subtracts one.
     */
    private int birthYear;
    private int birthMonth;
    private int birthDay;
    private Button goToChatButton;
    // taps needed to open the hidden developer menu
    private int devMenuThreshold = 10;
    /**
     * Counts taps on the hidden touch area; it resets once a delayed check sees no new taps within
     * devMenuTimeout milliseconds.
     */
    private int devMenuLaunchCount = 0;
    private int devMenuTimeout = 1000;
    private long lastTouchTime = 0;
    /**
     * Karma charged for setting an avatar; the server constant rulezconst.pen_ava_set replaces it
     * in onCreateView, and it is only the fallback cost in the need-more-karma popup.
     */
    private int avatarKarmaCost = 20;
    private WeakReference<Fragment> selfRef = new WeakReference<Fragment>(this);

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // launchMode is read here before any view exists, so it must be set before the fragment's
        // view is created.
        LPApplication.trackScreen(launchMode == 1 ? "My_profile_first_launch" : "My_profile");
        rootView = inflater.inflate(R.layout.fragment_my_karma_profile, null);
        if (LPApplication.constantDictionary != null && LPApplication.constantDictionary.has("rulezconst")) {
            JSONObject karmaConst = LPApplication.constantDictionary.optJSONObject("rulezconst");
            if (karmaConst != null) {
                // Math.abs keeps the cost positive even if the server sends it as a negative
                // penalty, e.g. -25 becomes 25.
                avatarKarmaCost = Math.abs(karmaConst.optInt("pen_ava_set", avatarKarmaCost));
            }

        }
        context = getActivity();
        // The activity gets the new root view and is told data is ready before any lookups below,
        // so it can work with this layout right away.
        UserHomeActivity.contentView = rootView;
        UserHomeActivity.getInstance().onDataReady();
        user3 = LPApplication.getInstance().getApiClient().getCurrentUser();
        karmaValue = (TextView) rootView.findViewById(R.id.carma_value);
        crownView = (ImageView) rootView.findViewById(R.id.crown);
        profileContainer = rootView.findViewById(R.id.profile_contaner);
        karmaRing = (KarmaRoundView) rootView.findViewById(R.id.karmometr);
        karmaRing.setBackColor(getResources().getColor(R.color.karma_ring_base_color));
        karmaRing.setStartAngle(-270);
        karmaRing.setOffsetAngle(30);
        karmaRing.setRowWidth(3);
        uploadButton = rootView.findViewById(R.id.upload_button);
        profileHeaderPhoto = rootView.findViewById(R.id.profile_header_photo);
        profileHeaderPhoto.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // A non-null selectedAlbum means an upload was started, so a tap on the header
                // photo cancels it instead of opening the menu.
                if (selectedAlbum != null) {

                    if (uploadTask != null && uploadTask.getStatus() == AsyncTask.Status.RUNNING) {
                        // The cancel and view reset are posted to run after the current click is
                        // handled; nothing happens if the upload task is not running.
                        new Handler().post(new Runnable() {

                            @Override
                            public void run() {
                                uploadTask.cancelTask();
                                selectedAlbum = null;
                                setReady(false);
                                LPApplication.getInstance().showToast(R.string.err_photo_canceled, Toast.LENGTH_LONG);
                                uploadButton.setAlpha(0.5f);
                                rootView.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);
                                rootView.findViewById(R.id.avatar_on_moderation).setVisibility(user3.avaOnModeration ? View.VISIBLE : View.GONE);
                            }
                        });
                    }
                } else {

                    PopupMenu popup = new PopupMenu(context, v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.add_photo_popup_menu, popup.getMenu());
                    // The remove item is added in code with order 2 so it sorts after the items
                    // inflated from the menu resource.
                    popup.getMenu().add(0, R.id.geo_chat_remove_avatar, 2, R.string.str_geo_chat_remove_avatar);
                    popup.setOnMenuItemClickListener(new OnMenuItemClickListener() {

                        @Override
                        public boolean onMenuItemClick(final MenuItem item) {
                            // mainAlbum is the default target; the camera and gallery branches
                            // replace it with a new Album before starting the picker, so the later
                            // onPhotoAdded call sees that album.
                            preSelectedAlbum = user3.mainAlbum;
                            final int id = item.getItemId();
                            switch (id) {
                                case R.id.take_camera_shot:
                                    preSelectedAlbum = new Album(true, 6);
                                    takePhoto();
                                    break;
                                case R.id.select_from_gallery:
                                    preSelectedAlbum = new Album(true, 6);
                                    pickFromGallery();
                                    break;
                                case R.id.geo_chat_remove_avatar:
                                    // Removing is sent as an empty URL with photo id 0, which
                                    // retryPendingAvatar never resends because it needs an id
                                    // above 0.
                                    setAvatar("", 0);
                                    break;
                            }
                            return true;
                        }
                    });
                    popup.show();// showing popup menu

                    return;
                }

            }
        });

        userAvatar = (ImageView) rootView.findViewById(R.id.user_avatar);
        genderGroup = (RadioGroup) rootView.findViewById(R.id.radiogrp_gender);
        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // sexId is the checked button's child position plus one: the first child gives 1,
                // the second 2, and 0 stays when no child matches; bindProfile treats 1 as male.
                int childCount = group.getChildCount();
                int selectedId = group.getCheckedRadioButtonId();
                int index = 0;
                View rbSelected = group.findViewById(selectedId);
                for (int i = 0; i < childCount; i++) {
                    if (rbSelected == group.getChildAt(i)) {
                        index = i + 1;
                        break;
                    }
                }
                user3.sexId = Integer.parseInt(String.valueOf(index));
                LPApplication.getInstance().setProfileChanged(true);
                user3.mainBlockChanged = true;
            }
        });
        nameEdit = (EditText) rootView.findViewById(R.id.profile_header_name);
        nameEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = s.toString();
                // The equality check stops bindProfile's own setText from marking the profile as
                // changed when the text already matches the nick.
                if (!user3.nick.equals(str)) {
                    user3.mainBlockChanged = true;
                    user3.nick = s.toString();
                    LPApplication.getInstance().setProfileChanged(true);
                }

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        rootView.findViewById(R.id.profile_contaner).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                nameEdit.clearFocus();
                v.requestFocus();
            }
        });
        // Date.getYear counts from 1900 and getMonth from 0, hence the +1900 and +1; with no
        // parsable birth date the picker starts at today's day and month, 18 years back.
        Date birthDate = DateFormats.parseDate(user3.birth, DateFormats.dotDateFormat);
        if (birthDate != null) {
            birthYear = birthDate.getYear() + 1900;
            birthMonth = birthDate.getMonth() + 1;
            birthDay = birthDate.getDate();
        } else {
            Calendar c = Calendar.getInstance();
            birthYear  = c.get(Calendar.YEAR) - 18;
            birthMonth = c.get(Calendar.MONTH) + 1;
            birthDay = c.get(Calendar.DAY_OF_MONTH);
        }
        final ImageView arrow = (ImageView) rootView.findViewById(R.id.arrow);
        rootView.findViewById(R.id.date_picker_header_row).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Any tag other than "collapsed", including none, falls into the collapse branch,
                // so the arrow's initial tag decides what the first tap does.
                if ("collapsed".equals((String) arrow.getTag())) {
                    datePicker.setVisibility(View.VISIBLE);
                    arrow.setTag("expanded");
                    arrow.setRotation(180);
                }
                else {
                    datePicker.setVisibility(View.GONE);
                    arrow.setTag("collapsed");
                    arrow.setRotation(0);
                }
            }
        });
        datePicker = (DatePicker) rootView.findViewById(R.id.date_picker);
        // Runs before init so the spinner text and wheel are black from the first draw.
        tintPicker(datePicker, Color.BLACK);
        birthdayValue = (TextView) rootView.findViewById(R.id.birthday_value);
        datePicker.init(birthYear, birthMonth - 1, birthDay, new OnDateChangedListener() {

            @Override
            public void onDateChanged(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
                // Comparing against the stored fields skips callbacks that only restate the
                // current value.
                if (birthYear == year && birthMonth == monthOfYear + 1 && birthDay == dayOfMonth)
                    return; //value is the same

                Calendar c = Calendar.getInstance();
                c.add(Calendar.YEAR, -18);
                GregorianCalendar gcUserBirth = new GregorianCalendar(year, monthOfYear, dayOfMonth, 0, 0);
                // A date later than today minus 18 years is ignored, so neither the fields nor the
                // user change and the profile is not flagged.
                if (gcUserBirth.getTimeInMillis() > c.getTimeInMillis())
                    return; // younger than 18

                birthYear = year;
                birthMonth = monthOfYear + 1;
                birthDay = dayOfMonth;

                // The stored format is day.month.year without zero padding, e.g. day 5 of month 3
                // gives "5.3." followed by the year.
                user3.birth = birthDay + "." + birthMonth + "." + birthYear;
                LPApplication.getInstance().setProfileChanged(true);

                user3.mainBlockChanged = true;

                GregorianCalendar gc = new GregorianCalendar(birthYear, birthMonth - 1, birthDay, 0, 0);
                Calendar now = Calendar.getInstance();
                // Age is the span from birth to now read as a calendar date from the epoch: a span
                // of 24 years and a few months lands in year 1994, and 1994 - 1970 gives 24.
                now.setTimeInMillis(now.getTimeInMillis() - gc.getTimeInMillis());
                int userBirthYear = now.get(Calendar.YEAR) - 1970;
                user3.age = userBirthYear;
                // update the ui after 500ms
                datePicker.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        // user already selected another date
                        if (year != birthYear || monthOfYear + 1 != birthMonth || dayOfMonth != birthDay)
                            return;

                        // Runs only when the date captured at scheduling is still the latest, so
                        // fast scrolling through the spinners relabels just once for the final
                        // date.
                        birthdayValue.setText(birthDay + "." + birthMonth + "." + birthYear);
                        birthdayValue.setVisibility(View.VISIBLE);
                    }
                }, 500);

            }
        });

        datePicker.setCalendarViewShown(false);
        datePicker.setSpinnersShown(true);

        goToChatButton = (Button) rootView.findViewById(R.id.go_to_chat_button);
        goToChatButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Shows the bottom navigation again, which launchMode 1 hid, then either shows the
                // invite for an existing geo chat or switches to the geo chat tabs.
                if (UserHomeActivity.getInstance().bottomNavigation != null)
                    UserHomeActivity.getInstance().bottomNavigation.setVisibility(View.VISIBLE);
                if (UserHomeActivity.getInstance().geoChat != null) {
                    UserHomeActivity.getInstance().showGeoChatInvite(UserHomeActivity.getInstance().geoChat);
                } else {
                    LPApplication.getInstance().onFragmentSwitch();
                    UserHomeActivity.adapter.openFragment(new GeoChatTabsFragment(), UserHomeActivity.classNameFifth, true);
                }
            }
        });
        // In launchMode 1 the karma number gives way to the chat button and the bottom navigation
        // stays hidden until that button is tapped.
        if (launchMode == 1) {
            karmaValue.setVisibility(View.GONE);
            goToChatButton.setVisibility(View.VISIBLE);
            if (UserHomeActivity.getInstance().bottomNavigation != null)
                UserHomeActivity.getInstance().bottomNavigation.setVisibility(View.GONE);
        }

        rootView.findViewById(R.id.dm).setOnTouchListener(new OnTouchListener() {

            // repeated taps open the hidden developer menu
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (lastTouchTime < System.currentTimeMillis() + devMenuTimeout) {
                        devMenuLaunchCount++;
                        // The counter must pass devMenuThreshold, so with the default 10 the
                        // eleventh counted tap opens DevMenuFragment and restarts the count.
                        if (devMenuLaunchCount > devMenuThreshold) {
                            DevMenuFragment devMenuFragment = new DevMenuFragment();
                            devMenuFragment.setReady(false);
                            UserHomeActivity.showFragment(devMenuFragment,
                                    "ru.zendavex.ui.DevMenuFragment", false);
                            devMenuLaunchCount = 0;
                        }
                        Log.v("TEST", "karmaValue.getTextSize():" + karmaValue.getTextSize() + " devMenuLaunchCount:" + devMenuLaunchCount
                                + " (devMenuLaunchCountTreshold / 2):" + (devMenuThreshold / 2));
                        // devMenuThreshold / 3 is integer division, 3 by default, so from the
                        // fourth tap the karma text grows to 22 + count sp, e.g. 26 sp on the
                        // fourth tap.
                        if (devMenuLaunchCount > devMenuThreshold / 3) {
                            karmaValue.setTextSize(TypedValue.COMPLEX_UNIT_SP, (22 + devMenuLaunchCount));
                        }
                    } else {
                        devMenuLaunchCount = 0;
                        karmaValue.setTextSize(30f);
                    }
                }
                // This runs for every touch event, not only ACTION_DOWN, so each move or up event
                // also schedules a reset check.
                lastTouchTime = System.currentTimeMillis();
                new Handler().postDelayed(new Runnable() {
                    // The field is initialised when the Runnable is built, so it records the count
                    // as it stood at that touch.
                    int snapshot = devMenuLaunchCount;

                    @Override
                    public void run() {
                        // no new taps since scheduling: reset text size and counter to default state
                        if (snapshot >= devMenuLaunchCount) {
                            devMenuLaunchCount = 0;
                            karmaValue.setTextSize(30f);
                        }
                    }
                }, devMenuTimeout);
                Log.v("TEST", "hiddenMenuLaunchCount:" + devMenuLaunchCount);
                // Returning false leaves the touch unconsumed, so other handling of the view still
                // runs.
                return false;
            }
        });
        rootView.findViewById(R.id.btn_buy_premium).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isReady()) {
                    // The purchase runnable is run directly on the click thread, and
                    // setReady(false) afterwards blocks further taps until the fragment is made
                    // ready again.
                    ArrayList<NameValuePair> facebookParams = new ArrayList<NameValuePair>();
                    facebookParams.add(new BasicNameValuePair("origin", "organic"));
                    facebookParams.add(new BasicNameValuePair("event", "purchase"));
                    LPApplication.getInstance().getApiClient().buildPurchaseRunnable(null, 0, false, facebookParams).run();
                    setReady(false);
                    ApiClient.paymentSource = "23";
                    LPApplication.logEvent("karma_profile_show_premium", null);
                }
            }
        });
        rootView.findViewById(R.id.btn_buy_premium).setVisibility(user3.isStar ? View.GONE : View.VISIBLE);
        rootView.findViewById(R.id.btn_buy_karma).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isReady()) {
                    // When billing is not set up the deposit screen is shown instead and the
                    // fragment stays ready, because setReady(false) is only called on the popup
                    // path.
                    if (!LPApplication.billingReady || LPApplication.billingHelper == null) {
                        LPApplication.getInstance().showDeposit();
                    } else {
                        UserHomeActivity.getInstance().showBuyKarmaPopup();
                        setReady(false);
                    }
                }
            }
        });
        rootView.findViewById(R.id.btn_show_karma_laws).setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (isReady()) {
                    UserHomeActivity.showFragment(new KarmaRulezFragment(), "ru.zendavex.ui.KarmaRulezFragment", false);
                    setReady(false);
                }
            }
        });

        return rootView;
    }

    /**
     * Binds the cached user at once and starts loadProfile, which binds a second time when its
     * request ends, so the screen fills before the network answers.
     */
    public void decodeBitmap() {
        rootView.setPadding(0, 0, 0, 0); // margin top
        loadProfile();
        bindProfile();

    }

    private void bindProfile() {
        // Without a current user nothing is bound, and the views keep whatever they last showed.
        if (user3 == null)
            return;
        // bind views
        if (!user3.nick.isEmpty()) {
            nameEdit.setText(user3.nick);
            nameEdit.setSelection(nameEdit.getText().length());
        }
        genderGroup.check(user3.sexId == 1 ? R.id.radio_sex_male : R.id.radio_sex_female);
        karmaValue.setText(String.valueOf(user3.karma));
        if (user3.birth != null && !user3.birth.isEmpty()) {
            // Shows the parsed birthday fields, not the raw user3.birth string, so the label
            // always has the same d.m.yyyy shape as picker edits.
            birthdayValue.setText(birthDay + "." + birthMonth + "." + birthYear);
            birthdayValue.setVisibility(View.VISIBLE);
        } else {
            birthdayValue.setVisibility(View.INVISIBLE);
        }
        crownView.setVisibility(user3.isStar ? View.VISIBLE : View.GONE);
        profileContainer
                .setBackgroundResource(user3.karma >= 0 ? R.drawable.positive_karma_gradient : R.drawable.negative_karma_gradient);
        karmaRing.setDirection(user3.karma < 0 ? -1 : 1);
        karmaRing.setMainColor(getResources().getColor(
                user3.karma >= 0 ? R.color.karma_ring_heaven_color : R.color.karma_ring_hell_color));
        // Progress is |karma| over a scale of 15000 for positive karma and 1000 otherwise, capped
        // at 1: karma 7500 gives 0.5, -250 gives 0.25, and -2000 or 20000 give 1.
        float k = Math.abs((float) user3.karma);
        if (user3.karma > 15000.f) {
            k = 15000.f;
        } else if (user3.karma < -1000.f) {
            k = 1000.f;
        }
        float progress = ((k * 100.f) / (user3.karma > 0 ? 15000.f : 1000.f)) / 100.f;
        karmaRing.setProgress(progress);
        karmaRing.invalidate();
        // With no avatar URL the upload button takes the avatar's place; otherwise the avatar is
        // loaded at avatarSize square and the button is hidden.
        if (user3.geoChatAvatarUrl == null || user3.geoChatAvatarUrl.isEmpty()) {
            userAvatar.setVisibility(View.INVISIBLE);
            uploadButton.setVisibility(View.VISIBLE);
        } else {
            ImageLoaderHelper.getInstance().loadUserAvatar(user3, userAvatar, true, avatarSize, avatarSize, null, false, 300,
                    user3.geoChatAvatarUrl, null);
            userAvatar.setVisibility(View.VISIBLE);
            uploadButton.setVisibility(View.INVISIBLE);
            if (Build.VERSION.SDK_INT >= 21) {
            }
        }
        crownView = (ImageView) rootView.findViewById(R.id.crown);
        // The moderation badge follows the user's flag, which setAvatar turns on after a
        // successful change.
        rootView.findViewById(R.id.avatar_on_moderation).setVisibility(user3.avaOnModeration ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Neither branch does anything beyond returning, so configuration changes are ignored
        // here.
        if (getActivity() == null || newConfig == null) {
            return;
        }
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public void applyTopPadding() {
        // The base class's padding hook is used to rebind and reload the profile.
        decodeBitmap();

    }

    @Override
    public void onVisible() {

    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads on every resume, so edits made on other screens and saved server changes show up
        // here.
        decodeBitmap();
    }

    @Override
    public void onPhotoAdded(Photo photo) {
        // Rebinds before the avatar request starts, then asks the server to use the new photo as
        // avatar and saves the user's albums and blocks.
        decodeBitmap();
        this.setAvatar(photo.url, photo.photoId);
        LPApplication.getInstance().getApiClient().getCurrentUser().saveAlbumsAndBlocks();
    }

    private void setAvatar(final String url, final int photoId) {
        // The null argument is passed to ProgressTask where loadProfile passes the application
        // instance.
        new ProgressTask<Void, Void, ApiResponse>(null) {

            @Override
            protected ApiResponse doInBackground(Void... params) {
                return LPApplication.getInstance().getApiClient().setGeoChatAvatar(0L, photoId);
            }

            @Override
            protected void onPostExecute(ApiResponse result) {
                super.onPostExecute(result);
                // The server can accept the request and still ask for karma; then nothing changes
                // on the user and the choice is kept for retryPendingAvatar.
                if (result.success) {
                    if (result.json.optInt("needpay_karma", 0) == 1) {
                        pendingAvatarId = photoId;
                        pendingAvatarUrl = url;
                        // The server's karmacost wins; avatarKarmaCost is used only when the
                        // response has no such key.
                        int neededKarmaRes = result.json.optInt("karmacost", avatarKarmaCost);
                        UserHomeActivity.getInstance().showNeedMoreKarmaPopup(
                                getString(R.string.str_neeed_more_karma_set_avatar_title), neededKarmaRes);
                    } else {
                        // The user's karma becomes the server's new balance, keeping the old value
                        // when the key is missing, and the change is saved locally with the avatar
                        // marked as under moderation.
                        user3.karma = result.json.optInt("karma", user3.karma);
                        user3.geoChatAvatarUrl = url;
                        user3.avaOnModeration = true;
                        user3.save();
                    }
                } else {
                    // A failed request drops any pending avatar, so a later retryPendingAvatar
                    // does nothing.
                    pendingAvatarUrl = "";
                    pendingAvatarId = -1;
                    LPApplication.getInstance().showToast(result.message.toString(), Toast.LENGTH_LONG);
                }
                // The views are touched only while getActivity() is non-null, since the request can
                // finish after the screen is gone.
                if (getActivity() != null) {
                    rootView.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);
                    uploadButton.setAlpha(0.5f);
                    avatarPending = false;
                    // Rebinding here shows the new avatar or the upload button and starts another
                    // profile reload.
                    decodeBitmap();
                }
            }
        }.executeThreadPool(new Void[0]);

    }

    /**
     * Resends a refused avatar once, e.g. after karma was bought, and clears the pending fields
     * right after starting so a second call does nothing.
     */
    public void retryPendingAvatar() {
        Log.v("TEST", "setPendingAvatar:" + pendingAvatarId + " pendingAvaURL:" + pendingAvatarUrl);
        if (pendingAvatarId > 0 && !pendingAvatarUrl.isEmpty()) {
            // The URL is passed as a new String, and the pending fields are cleared without
            // waiting for the result; a second karma refusal stores them again.
            setAvatar(new String(pendingAvatarUrl), pendingAvatarId);
            pendingAvatarUrl = "";
            pendingAvatarId = -1;
        }

    }

    /**
     * Undoes initState: restores the upload button to 0.5 alpha, hides the spinner and shows the
     * moderation badge again if the user's flag is set.
     */
    @Override
    public void releaseState() {
        uploadButton.setAlpha(0.5f);
        rootView.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);
        rootView.findViewById(R.id.avatar_on_moderation).setVisibility(user3.avaOnModeration ? View.VISIBLE : View.GONE);
    }

    @Override
    public void initState() {
        // Dims the upload button further to 0.3 and swaps the moderation badge for the loading
        // spinner while a photo is being processed.
        uploadButton.setAlpha(0.3f);
        rootView.findViewById(R.id.photo_loader_progress).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.avatar_on_moderation).setVisibility(View.GONE);
    }

    // set color of DatePicker
    public static boolean tintPicker(final DatePicker datePicker, final int color) {
        // Walks four levels of the picker's nested views; any exception, such as a child that is
        // not a ViewGroup or a missing field, ends the whole walk silently.
        try {
            int pickerChildCount = datePicker.getChildCount();
            for (int pickerChildIndex = 0; pickerChildIndex < pickerChildCount; pickerChildIndex++) {
                View pickerChildView = datePicker.getChildAt(pickerChildIndex);
                int dayPickerChildCount = ((ViewGroup) pickerChildView).getChildCount();
                for (int dayPickerChildIndex = 0; dayPickerChildIndex < dayPickerChildCount; dayPickerChildIndex++) {
                    View dayPickerChildView = ((ViewGroup) pickerChildView).getChildAt(dayPickerChildIndex);
                    int monthCount = ((ViewGroup) dayPickerChildView).getChildCount();
                    for (int monthIndex = 0; monthIndex < monthCount; monthIndex++) {
                        View monthYearChildView = ((ViewGroup) dayPickerChildView).getChildAt(monthIndex);
                        int monthYearChildCount = ((ViewGroup) monthYearChildView).getChildCount();
                        for (int monthYearIndex = 0; monthYearIndex < monthYearChildCount; monthYearIndex++) {
                            View numberPickerChildView = ((ViewGroup) monthYearChildView).getChildAt(monthYearIndex);
                            // An EditText child marks its parent as a number picker, whose private
                            // wheel paint is recoloured by reflection together with the text.
                            if (numberPickerChildView instanceof EditText) {
                                Field field = monthYearChildView.getClass().getDeclaredField("mSelectorWheelPaint");
                                field.setAccessible(true);
                                ((Paint) field.get(monthYearChildView)).setColor(color);
                                ((EditText) numberPickerChildView).setTextColor(color);
                                monthYearChildView.invalidate();
                                // Only the inner loop ends here, so the walk goes on to the next
                                // month or year spinner.
                                break; // exit loop
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
        }

        // Both success and failure return false, so the result carries no information.
        return false;
    }

    public void loadProfile() {
        new ProgressTask<Void, Void, ApiResponse>(LPApplication.getInstance()) {

            @Override
            protected void onPostExecute(ApiResponse result) {
                super.onPostExecute(result);
                // Binds whether the request succeeded or not, showing either the refreshed user or
                // the cached one.
                bindProfile();
            }

            @Override
            protected void onPreExecute() {
                // don't show the progress dialog
                showDialog = false;
                super.onPreExecute();
            }

            @Override
            protected ApiResponse doInBackground(Void... params) {
                // Starts as a network-error response, which is returned unchanged if the save left
                // the profile still marked as changed.
                ApiResponse response = new ApiResponse(-1,
                        LPApplication.getInstance().getString(R.string.err_internet_failed), "");
                // save pending profile changes first
                if (LPApplication.getInstance().isProfileChanged()) {
                    UserHomeActivity.getInstance().saveProfile();
                }
                Log.v("TEST", "LPApplication.getInstance().isProfileChanged():" + LPApplication.getInstance().isProfileChanged());
                // The server copy is loaded only once no unsaved edits remain, so a failed save is
                // never overwritten by older server data.
                if (!LPApplication.getInstance().isProfileChanged()) {
                    response = LPApplication.getInstance().getApiClient().loadMyProfile();
                }
                return response;
            }
        }.executeThreadPool(new Void[0]);
    }
}

/*
 * Drives an expandable settings list with 23 fixed rows: profile data, location, notification
 * switches, online status, and support links. The constructor fills two tables indexed by row
 * position: one holds the row titles and the other holds the row types. getGroupView uses the type
 * to inflate a layout and attach listeners. Those listeners write straight into the current User
 * object, flag the profile as changed, and mark either mainBlockChanged or settingsBlockChanged.
 * getChildView supplies the birthday, delivery-time and stay-online pickers; after a short delay
 * their callbacks redraw the label of the group row just above them. The context must be an
 * Activity, because it is cast to one for keyboard handling.
 */
package ru.zendavex.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.SwitchCompat;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.gamemeet.datingapp.best.date.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.location.City;
import ru.zendavex.data.location.Country;
import ru.zendavex.data.location.Location2;
import ru.zendavex.data.location.Region;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.SettingsFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.utill.AppPreferences;
import ru.zendavex.utill.DateFormats;
import ru.zendavex.utill.KeyboardWatcher;
import ru.zendavex.utill.ProgressTask;
import ru.zendavex.view.DelayAutoCompleteTextView;

public class ProfileSettingsAdapter extends BaseExpandableListAdapter implements KeyboardWatcher.KeyboardListener {

    /**
     * Holds the adapter itself so the constructor can register it with KeyboardWatcher.
     */
    private ProfileSettingsAdapter self = this;
    /**
     * Mirrors the last visibility reported to onKeyboardVisibilityChanged. The name row's click
     * uses it to decide whether to force the keyboard open, and drawing an expanded group resets
     * it to false.
     */
    public boolean keyboardShown = false;
    /**
     * Last keyboard height reported while the keyboard was shown, in the units KeyboardWatcher
     * passes in.
     */
    public int keyboardHeight = 0;

    private SettingsFragment host = null;
    public boolean hasPendingChange = false;

    /**
     * Matches the 23 row constants 0 through 22, and sizes rowTitles and rowTypes. Adding a row
     * means raising this count and filling both tables in the constructor.
     */
    public final int groupCount = 23;

    /**
     * Holds 25 labels, one per picker value 0 through 24, so "24:00" can be chosen as the end of a
     * range. setDisplayedValues needs the array length to equal maxValue - minValue + 1.
     */
    private final String[] hourLabels = {"00:00", "01:00", "02:00", "03:00", "04:00", "05:00", "06:00", "07:00", "08:00", "09:00", "10:00", "11:00",
            "12:00", "13:00", "14:00", "15:00", "16:00", "17:00", "18:00", "19:00", "20:00", "21:00", "22:00", "23:00", "24:00" };
    /**
     * Each row constant is a group position. They are final ints set from literals, so they count
     * as compile-time constants, which the switch in getGroupView needs for its case labels.
     */
    private final int rowMainData = 0;
    private final int rowUserName = 1;
    private final int rowSex = 2;
    private final int rowBirthday = 3;
    private final int rowLocation = 4;
    private final int rowRegion = 5;
    private final int rowLocationPermission = 6;
    private final int rowNotice = 7;
    private final int rowMessage = 8;
    private final int rowSympathy = 9;
    private final int rowLook = 10;
    private final int rowNewGeoChat = 11;
    private final int rowNewGeoChatMessage = 12;
    private final int rowNewFaces = 13;
    private final int rowNews = 14;
    private final int rowDeliveryTime = 15;
    private final int rowOnlineStatus = 16;
    private final int rowInvisible = 17;
    private final int rowStayOnline = 18;
    private final int rowUnsubscribe = 19;
    private final int rowSupportHeader = 20;
    private final int rowUserAgreement = 21;
    private final int rowWriteSupport = 22;

    /**
     * The type picks the layout and the behaviour in getGroupView. Several rows share a type; for
     * example, messages, sympathy and look are all typePush.
     */
    private final int typeHeader = 0;
    private final int typeText = 1;
    private final int typeSex = 2;
    private final int typeBirthday = 3;
    private final int typeToggle = 4;
    private final int typeLocation = 5;
    private final int typePush = 6;
    private final int typeNotice = 7;
    private final int typeMail = 8;
    private final int typeTime = 9;
    private final int typeInvisible = 10;
    private final int typeStayOnline = 11;
    private final int typeUnsubscribe = 12;
    private final int typeAgreement = 13;
    private final int typeSupport = 14;

    /**
     * Row titles are indexed by row constant and read from string resources in the constructor.
     */
    private String[] rowTitles = new String[groupCount];

    /**
     * Row types are indexed by row constant. Every entry must be one of the type constants, or
     * getGroupView falls through to the common layout with no value filled in.
     */
    private int[] rowTypes = new int[groupCount];

    /**
     * Bit values shared by pushMask, pushSoundMask and mailMask. Messages take 1, sympathy 2, look
     * 4, new geo chat 8 and geo chat message 16. New faces and news take maskFlagOne and
     * maskFlagTwo of the e-mail subscription flags.
     */
    private final int maskOne = 1;
    private final int maskTwo = 2;
    private final int maskFour = 4;
    private final int maskEight = 8;
    private final int maskSixteen = 16;

    /**
     * These equal maskOne and maskTwo, so the new-faces and news rows test the same bits as
     * messages and sympathy in the push flags. Their push icon is hidden, so only their bit in
     * emailSubscribeFlags is visible.
     */
    private final int maskFlagOne = 1;
    private final int maskFlagTwo = 2;

    private Context context;
    private User user;
    /**
     * birthMonth runs 1 to 12, while DatePicker months run 0 to 11. The fields are formatted
     * without padding as day.month.year, for example 5.3.1990.
     */
    private int birthYear, birthMonth, birthDay;
    /**
     * UTC offset of the default time zone in seconds, taken once at construction; for example,
     * 10800 for UTC+3. Delivery times in the user are shifted by this amount for display and
     * shifted back when stored.
     */
    private long tzOffsetSeconds;
    /**
     * Inflated once and reused on every redraw of the region row, so the autocomplete field keeps
     * its text, adapter and focus across list refreshes.
     */
    private View locationView;
    /**
     * country, region and city hold the last chosen location. A suggestion click replaces them,
     * and losing focus restores the field's text from them.
     */
    private Country country = null;
    private Region region = null;
    private City city = null;
    /**
     * Group position whose text field should take focus again when the row is redrawn. The name
     * field's focus listener sets it, and drawing any expanded group sets it to -1. The starting 0
     * is a header row, which never takes focus.
     */
    private int focusedRow = 0;
    /**
     * Views registered through addExpandableView, which hideExpandedChildren hides together.
     */
    private ArrayList<View> expandableViews = new ArrayList<View>();

    /**
     * Reads the current user once; every later edit writes into that same object. The context is
     * cast to Activity both here and in the keyboard calls.
     */
    public ProfileSettingsAdapter(Context context, SettingsFragment host) {
        this.context = context;
        this.host = host;
        rowTitles[rowMainData] = context.getResources().getString(R.string.str_my_profile_personal_row_names_main_data);
        rowTitles[rowUserName] = context.getResources().getString(R.string.str_my_profile_personal_row_names_user_name);
        rowTitles[rowSex] = context.getResources().getString(R.string.str_my_profile_personal_row_names_user_sex);
        rowTitles[rowBirthday] = context.getResources().getString(R.string.str_my_profile_personal_row_names_user_birthday);
        rowTitles[rowLocation] = context.getResources().getString(R.string.str_my_profile_personal_row_names_user_location);
        rowTitles[rowRegion] = context.getResources().getString(R.string.str_search_settings_region);
        rowTitles[rowLocationPermission] = context.getResources().getString(R.string.str_my_profile_personal_row_names_send_user_location_permission);
        rowTitles[rowNotice] = context.getResources().getString(R.string.str_my_profile_system_row_names_notice);
        rowTitles[rowMessage] = context.getResources().getString(R.string.str_my_profile_system_row_names_message);
        rowTitles[rowSympathy] = context.getResources().getString(R.string.str_my_profile_system_row_names_sympathy);
        rowTitles[rowLook] = context.getResources().getString(R.string.str_my_profile_system_row_names_look);
        rowTitles[rowNewGeoChat] = context.getResources().getString(R.string.str_my_profile_system_row_names_new_geo_chat);
        rowTitles[rowNewGeoChatMessage] = context.getResources().getString(R.string.str_my_profile_system_row_names_new_geo_chat_message);
        rowTitles[rowNewFaces] = context.getResources().getString(R.string.str_my_profile_system_row_names_new_faces);
        rowTitles[rowNews] = context.getResources().getString(R.string.str_my_profile_system_row_names_news);
        rowTitles[rowDeliveryTime] = context.getResources().getString(R.string.str_my_profile_system_row_names_delivery_time);
        rowTitles[rowOnlineStatus] = context.getResources().getString(R.string.str_my_profile_system_row_names_online_status);
        rowTitles[rowInvisible] = context.getResources().getString(R.string.str_my_profile_system_row_names_invisible);
        rowTitles[rowStayOnline] = context.getResources().getString(R.string.str_my_profile_system_row_names_stay_online);
        rowTitles[rowUnsubscribe] = context.getResources().getString(R.string.str_my_profile_system_row_names_unsubscribe_premium_from_cc_btn);
        rowTitles[rowSupportHeader] = context.getResources().getString(R.string.str_my_profile_system_row_support_header);
        rowTitles[rowUserAgreement] = context.getResources().getString(R.string.str_show_user_agreement);
        rowTitles[rowWriteSupport] = context.getResources().getString(R.string.str_write_to_support);

        // The row order decides how the list is grouped: each typeHeader row starts a section, and
        // the rows after it belong to that section.
        rowTypes[rowMainData] = typeHeader;
        rowTypes[rowUserName] = typeText;
        rowTypes[rowSex] = typeSex;
        rowTypes[rowBirthday] = typeBirthday;
        rowTypes[rowLocation] = typeHeader;
        rowTypes[rowRegion] = typeLocation;
        rowTypes[rowLocationPermission] = typeToggle;
        rowTypes[rowNotice] = typeHeader;
        rowTypes[rowMessage] = typePush;
        rowTypes[rowSympathy] = typePush;
        rowTypes[rowLook] = typePush;
        rowTypes[rowNewGeoChat] = typeMail;
        rowTypes[rowNewGeoChatMessage] = typeMail;
        rowTypes[rowNewFaces] = typeNotice;
        rowTypes[rowNews] = typeNotice;
        rowTypes[rowDeliveryTime] = typeTime;
        rowTypes[rowOnlineStatus] = typeHeader;
        rowTypes[rowInvisible] = typeInvisible;
        rowTypes[rowStayOnline] = typeStayOnline;
        rowTypes[rowUnsubscribe] = typeUnsubscribe;
        rowTypes[rowSupportHeader] = typeHeader;
        rowTypes[rowUserAgreement] = typeAgreement;
        rowTypes[rowWriteSupport] = typeSupport;

        user = LPApplication.getInstance().getApiClient().getCurrentUser();

        // A birth string that fails to parse gives null, and the fields then fall back to today's
        // date. Date.getYear counts years from 1900 and Date.getMonth is 0-based, hence the +1900
        // and +1.
        Date birthday = DateFormats.parseDate(user.birth, DateFormats.dotDateFormat);
        if (birthday != null) {
            birthYear = birthday.getYear() + 1900;
            birthMonth = birthday.getMonth() + 1;
            birthDay = birthday.getDate();
        } else {
            Calendar rightNow = Calendar.getInstance();
            birthYear = rightNow.get(Calendar.YEAR);
            // birthMonth is 1-based, Calendar.MONTH is 0-based
            birthMonth = rightNow.get(Calendar.MONTH) + 1;
            birthDay = rightNow.get(Calendar.DAY_OF_MONTH);
        }

        // getOffset for the current instant includes any daylight saving in force at that moment;
        // for example, 10800000 ms divided by 1000 gives 10800 seconds.
        tzOffsetSeconds = TimeZone.getDefault().getOffset(new Date().getTime()) / 1000;

        String city = user.cityName;
        String region = user.regionName;
        String country = user.countryName;
        int city_id = user.cityId;
        int region_id = user.regionId;
        int country_id = user.countryId;

        // Wraps the user's stored ids and names so Location2 can render them as one line in the
        // region row.
        this.city = new City(city_id, city);
        this.region = new Region(region_id, region);
        this.country = new Country(country_id, country);

        // Lets this adapter receive onKeyboardVisibilityChanged calls for the hosting Activity.
        KeyboardWatcher.setKeyboardListener((Activity) this.context, self);

    }

    /**
     * getChild and getGroup return null because no row is backed by a data object; every view is
     * drawn from user fields and the adapter's own state.
     */
    @Override
    public Object getChild(int i, int i1) {
        return null;
    }

    /**
     * Ids are plain positions. hasStableIds can return true because the row table never changes
     * after construction.
     */
    public long getChildId(int i, int i1) {
        return i1;
    }

    /**
     * Only the birthday, delivery-time and stay-online rows expand. For example,
     * getChildrenCount(15) returns 1 and getChildrenCount(9) returns 0.
     */
    public int getChildrenCount(int i) {
        return rowDeliveryTime == i || rowStayOnline == i || rowBirthday == i ? 1 : 0;
    }

    public Object getGroup(int i) {
        return null;
    }

    public int getGroupCount() {
        return groupCount;
    }

    public long getGroupId(int i) {
        return i;
    }

    public boolean hasStableIds() {
        return true;
    }

    /**
     * The convertView argument is overwritten, so each call inflates a fresh view and attaches new
     * listeners; only the region row reuses locationView. The parameter b is the list's isExpanded
     * flag for this group.
     */
    @Override
    public View getGroupView(final int groupPosition, final boolean b, View view, final ViewGroup parent) {
        int type = rowTypes[groupPosition];
        boolean isHeader = type == typeHeader;
        boolean isLocation = type == typeLocation;
        boolean isHideLocation = type == typeToggle;
        boolean isText = type == typeText;
        boolean isSex = type == typeSex;
        // Push, notice and mail rows share one layout with a push icon and a mail icon; later
        // steps hide one of the two icons depending on the type.
        boolean isNotice = type == typePush || type == typeNotice  || type == typeMail;
        boolean isInvisible = type == typeInvisible;
        boolean isUnsubscribe = type == typeUnsubscribe;
        boolean isAgreement = type == typeAgreement;
        boolean isSupport = type == typeSupport;

        boolean hasChild = groupPosition < (groupCount - 1) && rowTypes[groupPosition + 1] != typeHeader;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The invisible layout serves both the invisible row and the location-permission row, and
        // both look up the same switch id. Birthday, time, stay-online and region rows use the
        // common layout; the region row then swaps it for locationView.
        if (isHeader) {
            view = inflater.inflate(R.layout.view_profile_settings_group_header, null);
        } else if (isSex) {
            view = inflater.inflate(R.layout.view_profile_settings_sex_type, null);
        } else if (isText) {
            view = inflater.inflate(R.layout.view_profile_settings_string_type, null);
        } else if (isInvisible || isHideLocation) {
            view = inflater.inflate(R.layout.view_profile_settings_invisible_type, null);
        } else if (isNotice) {
            view = inflater.inflate(R.layout.view_profile_settings_notice_type, null);
        } else if (isUnsubscribe) {
            view = inflater.inflate(R.layout.view_profile_settings_unsubscribe, null);
        } else if (isAgreement || isSupport) {
            view = inflater.inflate(R.layout.view_profile_settings_support_group, null);
        } else {
            view = inflater.inflate(R.layout.view_profile_settings_common_group, null);
        }

        // Returning true consumes every touch, so header rows can never be clicked or expanded;
        // touching one only hides the keyboard.
        if (isHeader) {
            view.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    LPApplication.getInstance().hideKeyboard((Activity) context, 0);
                    return true;
                }
            });
        }

        // When a group is drawn expanded, the keyboard is hidden and focusedRow is cleared. This
        // stops the name field from pulling focus back while a picker is open.
        if (b) {
            keyboardShown = false;
            LPApplication.getInstance().hideKeyboard((Activity) context, 0);
            focusedRow = -1;
        }

        // Some layouts lack these views. The title is null-checked but the icon is not, so any
        // type branch that uses groupIcon needs a layout that contains it.
        TextView text = (TextView) view.findViewById(R.id.text_group);
        ImageView groupIcon = (ImageView) view.findViewById(R.id.view_user_profile_attribut_icon);
        if (text != null) {
            text.setText(rowTitles[groupPosition]);
        }
        if (!isHeader) {
            if (type ==  typeText) {
                TextView value = (TextView) view.findViewById(R.id.view_user_profile_attribut_value);
                value.setText(user.name);
                groupIcon.setImageResource(R.drawable.login_icon);
            } else if (type == typeBirthday) {
                TextView value = (TextView) view.findViewById(R.id.view_user_profile_attribut_value);
                // Shown unpadded, in the same form as user.birth; for example, 7.9.1995.
                value.setText(birthDay + "." + birthMonth + "." + birthYear);
                groupIcon.setImageResource(R.drawable.profile_m_bage);
            }  else if (type == typeSex) {
                RadioGroup group = (RadioGroup) view.findViewById(R.id.radiogrp_gender);
                // sexId 1 checks male, and any other value, 0 included, checks female. The check
                // runs before the listener is attached, so setting the initial state does not mark
                // the profile changed.
                group.check(user.sexId == 1 ? R.id.radio_sex_male : R.id.radio_sex_female);
                group.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    public void onCheckedChanged(RadioGroup group, int i) {
                        // The sex id is derived from the checked button's position among the
                        // group's children: the first child gives 1 and the second gives 2. This
                        // relies on the buttons being direct children in that order.
                        user.sexId = Integer.parseInt(String.valueOf(group.indexOfChild(group.findViewById(group.getCheckedRadioButtonId())) + 1));
                        LPApplication.getInstance().setProfileChanged(true);
                        user.mainBlockChanged = true;
                    }
                });
                groupIcon.setImageResource(R.drawable.profile_gender);
            } else if (type == typePush || type == typeNotice || type == typeMail) {
                // The row picks its bit, and the same bit is tested in the push, sound and e-mail
                // flags. Every row of these three types has a case, so the default is not reached
                // with the current table.
                int mask = 0;
                switch (groupPosition) {
                    case rowMessage:
                        mask = maskOne;
                        break;
                    case rowSympathy:
                        mask = maskTwo;
                        break;
                    case rowLook:
                        mask = maskFour;
                        break;
                    case rowNewGeoChat:
                        mask = maskEight;
                        break;
                    case rowNewGeoChatMessage:
                        mask = maskSixteen;
                        break;
                    case rowNewFaces:
                        mask = maskFlagOne;
                        break;
                    case rowNews:
                        mask = maskFlagTwo;
                        break;
                    default:
                        break;
                }
                int push = user.pushNotifyFlags & mask;
                int sound = user.pushSoundFlags & mask;
                final ImageView pushStatus = (ImageView) view.findViewById(R.id.push_status);
                // The icon shows one of three states derived from the current flags, as computed
                // in updatePushIcon.
                updatePushIcon(pushStatus, mask);
                final int finalMask = mask;
                pushStatus.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // Each tap moves one step through a cycle: off, then push only, then push
                        // with sound, then off again. For example, with mask 4, push set and sound
                        // clear, the tap sets bit 4 in pushSoundFlags and the icon becomes full.
                        // If sound was set without push, the next tap turns both off.
                        boolean push = (user.pushNotifyFlags & finalMask) == finalMask;
                        boolean sound = (user.pushSoundFlags & finalMask) == finalMask;
                        if (sound) {
                            push = false;
                            sound = false;
                        } else if (push) {
                            sound = true;
                        } else if (!push) {
                            push = true;
                        }
                        user.pushNotifyFlags = push ? user.pushNotifyFlags | finalMask : user.pushNotifyFlags & ~finalMask;
                        user.pushSoundFlags = sound ? user.pushSoundFlags | finalMask : user.pushSoundFlags & ~finalMask;

                        // The whole sound bitmask is passed on, not just this row's bit.
                        LPApplication.getInstance().setNotificationSound(LPApplication.getInstance().getApiClient().getCurrentUser().pushSoundFlags);

                        LPApplication.getInstance().setProfileChanged(true);
                        user.settingsBlockChanged = true;
                        updatePushIcon(pushStatus, finalMask);
                    }
                });
                final ImageView mailStatus = (ImageView) view.findViewById(R.id.mail_status);
                // The mail switch of a notice row is an e-mail subscription.
                final boolean subscription = type == typeNotice;
                // Push and mail rows read emailNotifyFlags, while notice rows read
                // emailSubscribeFlags with the maskFlag values.
                boolean mail = ((subscription ? user.emailSubscribeFlags : user.emailNotifyFlags) & mask) == mask;
                mailStatus.setImageResource(mail ? R.drawable.img_settings_mail_enabled : R.drawable.img_settings_mail_disabled);
                mailStatus.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        // The state is re-read from the flags at click time rather than captured
                        // when the row was drawn, so repeated taps toggle correctly.
                        boolean mail = ((subscription ? user.emailSubscribeFlags : user.emailNotifyFlags) & finalMask) == finalMask;
                        mail = !mail;
                        if (subscription) {
                            user.emailSubscribeFlags = mail ? user.emailSubscribeFlags | finalMask : user.emailSubscribeFlags & ~finalMask;
                        } else {
                            user.emailNotifyFlags = mail ? user.emailNotifyFlags | finalMask : user.emailNotifyFlags & ~finalMask;
                        }
                        LPApplication.getInstance().setProfileChanged(true);
                        user.settingsBlockChanged = true;
                        mailStatus.setImageResource(mail ? R.drawable.img_settings_mail_enabled : R.drawable.img_settings_mail_disabled);
                    }
                });
                // The empty listener makes the row clickable, so taps on the row itself are
                // consumed here instead of reaching the list.
                view.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                    }
                });
                // Notice rows show only the mail icon, and mail rows show only the push icon.
                // INVISIBLE, unlike GONE, keeps the hidden icon's space, so the remaining icon
                // stays in place.
                if (type == typeNotice) {
                    view.findViewById(R.id.push_status).setVisibility(View.INVISIBLE);
                }
                if (type == typeMail) {
                    view.findViewById(R.id.mail_status).setVisibility(View.INVISIBLE);
                }
            } else if (type == typeTime) {
                TextView value = (TextView) view.findViewById(R.id.view_user_profile_attribut_value);
                showTimeRange(value);
                groupIcon.setImageResource(R.drawable.profile_notify_time);
            } else if (type == typeStayOnline) {
                TextView value = (TextView) view.findViewById(R.id.view_user_profile_attribut_value);
                showHoursLabel(value);
                groupIcon.setImageResource(R.drawable.profile_stay_online);
            } else if (type == typeInvisible) {
                SwitchCompat toggle = (SwitchCompat) view.findViewById(R.id.toggle_invisible_mode);
                // The switch takes its state from the user's isInvisible flag before the listener
                // is attached, so drawing the row sends no request.
                toggle.setChecked(LPApplication.getInstance().getApiClient().getCurrentUser().isInvisible);
                toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {

                        // Users without isStar get a payment request with origin "invisible", and
                        // the switch is pushed back off.
                        if (!LPApplication.getInstance().getApiClient().getCurrentUser().isStar) {
                            final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                            params.add(new BasicNameValuePair("origin", "invisible"));
                            params.add(new BasicNameValuePair("event", "purchase"));
                            LPApplication.getInstance().getApiClient().makePaymentServiceRequest((View) null, "elite", params);
                            button.setChecked(false);
                            return;
                        }

                        // The switch is disabled while the request runs so it cannot be toggled
                        // again; onPostExecute re-enables it after both success and failure.
                        button.setEnabled(false);
                        final CompoundButton.OnCheckedChangeListener listener = this;
                        new ProgressTask<String, Void, ApiResponse>(null) {
                            @Override
                            protected ApiResponse doInBackground(String... params) {
                                return LPApplication.getInstance().getApiClient().setInvisible(isChecked);
                            }

                            @Override
                            protected void onPostExecute(ApiResponse result) {
                                super.onPostExecute(result);
                                if (result.success) {
                                    LPApplication.getInstance().getApiClient().getCurrentUser().isInvisible = isChecked;
                                } else {
                                    if (result.code == 8) { // Elite required
                                        LPApplication.getInstance().showToast(R.string.err_elite_required, Toast.LENGTH_LONG);
                                    } else {
                                        LPApplication.getInstance().showToast(R.string.err_unknown, Toast.LENGTH_LONG);
                                    }
                                    // The listener is detached while the switch is reverted, so
                                    // the revert does not start another request, and then it is
                                    // attached again.
                                    button.setOnCheckedChangeListener(null);
                                    button.setChecked(!isChecked);
                                    button.setOnCheckedChangeListener(listener);
                                }
                                button.setEnabled(true);
                            }
                        }.executeThreadPool(new String[0]);

                    }
                });
                groupIcon.setImageResource(R.drawable.profile_invisible);
            } else if (type == typeSupport) {
                text.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Each diagnostic goes on its own line, and all of them are appended below
                        // a separator that follows three blank lines, leaving room to write above.
                        String uid = "uid:" + user.userId + "\n";
                        String locale = "locale:" + LPApplication.locale.toString() + "\n";
                        String appName = "app name:" + LPApplication.getInstance().getString(R.string.app_name) + "\n";
                        String appVersion = "app version:" + LPApplication.appVersion + "\n";
                        String osVersion = "Build.BRAND:" + Build.BRAND + "\n";
                        osVersion += "Build.MODEL:" + Build.MODEL + "\n";
                        osVersion += "Build.VERSION.RELEASE:" + Build.VERSION.RELEASE + "\n";

                        String[] TO = { LPApplication.getInstance().getString(R.string.str_write_to_support_email) };
                        Intent emailIntent = new Intent(Intent.ACTION_SEND);

                        emailIntent.setType("text/html");
                        // EXTRA_EMAIL takes an array of addresses; here it holds the single
                        // support address from resources.
                        emailIntent.putExtra(Intent.EXTRA_EMAIL, TO);
                        final String emailSubject = LPApplication.getInstance().getString(R.string.str_write_to_support_subject, LPApplication.getInstance().getString(R.string.app_name));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, emailSubject);

                        String emailText = "\n\n\n------------------------------------------\n";
                        emailText += uid + locale + appName + appVersion + osVersion;
                        emailIntent.putExtra(Intent.EXTRA_TEXT, emailText);

                        // The chooser is started through UserHomeActivity's instance rather than
                        // this adapter's context.
                        UserHomeActivity.getInstance().startActivity(Intent.createChooser(emailIntent, LPApplication.getInstance().getString(R.string.str_write_to_support_title)));
                    }
                });
                groupIcon.setImageResource(R.drawable.support_icon);
            }
            else if (type == typeAgreement) {
                text.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View view) {
                            // Opens the agreement link from resources with ACTION_VIEW, so
                            // whatever app handles that link shows it.
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(LPApplication.getInstance().getString(R.string.str_user_agreement_link)));
                            UserHomeActivity.getInstance().startActivity(i);
                        }
                    });
                groupIcon.setImageResource(R.drawable.user_agreement_icon);
            } else if (type == typeToggle) {
                SwitchCompat toggle = (SwitchCompat) view.findViewById(R.id.toggle_invisible_mode);
                // For users without isStar the switch always shows on, whatever preference is
                // stored.
                boolean isOn = user.isStar ? AppPreferences.isSendLocationPermitted() : true;
                toggle.setChecked(isOn);
                toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(final CompoundButton button, final boolean isChecked) {

                        // Users without isStar get a toast, the switch forced back on and the
                        // preference set to true. The payment request with origin "hide_location"
                        // is posted 300 ms later on a Handler.
                        if (!LPApplication.getInstance().getApiClient().getCurrentUser().isStar) {
                            LPApplication.getInstance().showToast(R.string.err_elite_required, Toast.LENGTH_LONG);
                            button.setChecked(true);
                            AppPreferences.setSendLocationPermitted(true);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    final ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                                    params.add(new BasicNameValuePair("origin", "hide_location"));
                                    params.add(new BasicNameValuePair("event", "purchase"));
                                    LPApplication.getInstance().getApiClient().makePaymentServiceRequest((View) null, "elite", params);
                                }
                            }, 300);
                            return;
                        }

                        // For users with isStar the choice is stored, and location updates start
                        // or stop, but only when a location tracker exists.
                        AppPreferences.setSendLocationPermitted(isChecked);

                        if (LPApplication.getInstance().getLocationTracker() != null) {
                            if (isChecked) {
                                LPApplication.getInstance().getLocationTracker().startUpdates();
                            } else {
                                LPApplication.getInstance().getLocationTracker().stopUpdates();
                            }
                        }
                    }
                });
                // The location-permission row shows no icon.
                groupIcon.setVisibility(View.GONE);
            } else if (type == typeUnsubscribe) {
                // The row is hidden when there is no subscription id, but its text is still filled
                // below. unsubscribeStartDate is in seconds. The 1000L makes the product a long, since
                // a seconds count like 1,700,000,000 times 1000 overflows int.
                if (user.unsubscribeServiceType == null || user.unsubscribeServiceType.isEmpty()) {
                    view.setVisibility(View.GONE);
                }
                // The start date is formatted in the app locale's SHORT date style, then combined
                // with the period and card mask through the format string.
                Calendar calendar = Calendar.getInstance(LPApplication.locale);
                calendar.setTimeInMillis(user.unsubscribeStartDate * 1000L);
                DateFormat format = DateFormat.getDateInstance(DateFormat.SHORT, LPApplication.locale);
                TextView unsubscribeText = (TextView) view.findViewById(R.id.unsubscribe_text);
                String str = LPApplication.getInstance().getString(R.string.str_my_profile_system_row_names_unsubscribe_premium_from_cc,
                        format.format(calendar.getTime()), user.unsubscribePeriod, user.unsubscribeCardMask);
                unsubscribeText.setText(str);

                final View unsubscribeRow = view;
                // While the request runs, the tapped text is dimmed to half alpha and disabled;
                // both are restored when the result arrives.
                text.setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View clicked) {
                        clicked.setAlpha(0.5f);
                        clicked.setEnabled(false);
                        new ProgressTask<String, Void, ApiResponse>(null) {
                            @Override
                            protected ApiResponse doInBackground(String... params) {
                                return LPApplication.getInstance().getApiClient().unsubscribeElite(user.unsubscribeServiceType);
                            }

                            @Override
                            protected void onPostExecute(ApiResponse result) {
                                super.onPostExecute(result);
                                clicked.setAlpha(1f);
                                clicked.setEnabled(true);
                                // On success the service type is cleared and saved, so the check
                                // at the top hides the row on later redraws too. On failure the
                                // server's message is shown.
                                if (result.success) {
                                    user.unsubscribeServiceType = "";
                                    user.save();
                                    unsubscribeRow.setVisibility(View.GONE);
                                    LPApplication.getInstance().showToast(R.string.str_my_profile_system_row_names_unsubscribe_premium_from_cc_success, Toast.LENGTH_LONG);
                                } else {
                                    LPApplication.getInstance().showToast(result.message.toString(), Toast.LENGTH_LONG);
                                }
                            }
                        }.executeThreadPool(new String[0]);
                    }
                });
            } else if (type == typeLocation) {
                if (locationView == null) {
                    locationView = inflater.inflate(R.layout.view_profile_settings_location_type, null);
                }
                final DelayAutoCompleteTextView location = (DelayAutoCompleteTextView) locationView.findViewById(R.id.location);
                // The field's text is rendered from the current country, region and city.
                Location2 location2 = new Location2(this.country, this.region, this.city);
                location.setText(location2.toString());
                // Suggestions come from LocationSuggestAdapter, and the row's progress bar is used
                // as the field's loading indicator.
                location.setAdapter(new LocationSuggestAdapter(context, 5));
                location.setLoadingIndicator((ProgressBar) locationView.findViewById(R.id.progress_bar));
                location.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                        Location2 location2 = (Location2) adapterView.getItemAtPosition(position);

                        // The chosen suggestion replaces both the adapter's fields and the user's
                        // ids and names.
                        city = location2.getCity();
                        region = location2.getRegion();
                        country = location2.getCountry();

                        location.performCompletion();
                        LPApplication.getInstance().hideKeyboard((Activity) context, 0);

                        user.cityId = city.id;
                        user.regionId = region.id;
                        user.countryId = country.id;
                        user.cityName = city.getName();
                        user.regionName = region.getName();
                        user.countryName = country.getName();
                        LPApplication.getInstance().setProfileChanged(true);
                        user.mainBlockChanged = true;
                        // Moving focus to the list makes the field lose focus, and the focus
                        // handler then redraws its text from the newly chosen location.
                        parent.requestFocus();
                    }
                });
                // Gaining focus empties the field for a new search and hides open child rows.
                // Losing focus restores the last chosen location, so text typed but not chosen
                // does not stay in the field.
                location.setOnFocusChangeListener(new View.OnFocusChangeListener() {

                            public void onFocusChange(View view, boolean b) {
                                if (!b) {
                                    Location2 location2 = new Location2(country, region, city);
                                    location.setText(location2.toString());
                                } else {
                                    hideExpandedChildren(parent);
                                    location.setText("");
                                }
                            }
                        });
                // The common layout inflated earlier is dropped in favour of the shared
                // locationView, and the icon and title are set on that shared view.
                view = locationView;
                ((ImageView) view.findViewById(R.id.view_user_profile_attribut_icon))
                        .setImageResource(R.drawable.img_profile_location_icon);
                ((TextView) view.findViewById(R.id.text_group))
                        .setText(R.string.str_search_settings_region);
            }
            if (isLocation && focusedRow == groupPosition) {
                DelayAutoCompleteTextView text2 = (DelayAutoCompleteTextView) view.findViewById(R.id.location);
                text2.setSelection(text2.length());
                text2.requestFocus();
            }
            // If this row had focus before the redraw, focus is restored with the cursor at the
            // start.
            if (isText) {
                if (focusedRow == groupPosition) {
                    EditText text2 = (EditText) view.findViewById(R.id.view_user_profile_attribut_value);
                    text2.setSelection(0);
                    text2.requestFocus();
                }
                // Tapping the row forces the keyboard open only when it is not already shown,
                // hides open children and focuses the field.
                view.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        if (!keyboardShown) {
                            LPApplication.getInstance().toggleKeyboard(context, InputMethodManager.SHOW_FORCED, 0);
                        }
                        view.setSelected(false);
                        hideExpandedChildren(parent);
                        EditText value = (EditText) view.findViewById(R.id.view_user_profile_attribut_value);
                            value.requestFocus();
                        }
                    });
                ((EditText) view.findViewById(R.id.view_user_profile_attribut_value)).setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    // Gaining focus records this row in focusedRow so the next redraw gives focus
                    // back to the field.
                    public void onFocusChange(View view, boolean b) {
                        if (b) {
                            focusedRow = groupPosition;
                            hideExpandedChildren(parent);
                        }
                    }
                });
                ((EditText) view.findViewById(R.id.view_user_profile_attribut_value)).setOnKeyListener(new View.OnKeyListener() {
                    // Enter commits the name, clears focus, hides the keyboard and returns true to
                    // consume the key. Any other key marks the profile changed and returns false
                    // so the EditText still handles it.
                    public boolean onKey(View view, int i, KeyEvent keyEvent) {
                        if (i == KeyEvent.KEYCODE_ENTER) {
                            user.name = ((EditText) view).getText().toString();
                            LPApplication.getInstance().setProfileChanged(true);
                            user.mainBlockChanged = true;
                            view.clearFocus();
                            LPApplication.getInstance().hideKeyboard((Activity) context, 0);
                            return true;
                        } else {
                            LPApplication.getInstance().setProfileChanged(true);
                            user.mainBlockChanged = true;
                            return false;
                        }
                    }
                });
                ((EditText) view.findViewById(R.id.view_user_profile_attribut_value)).addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable editable) {
                    }

                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                    }

                    // The name is written on every change, so edits are kept even without pressing
                    // Enter.
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                        user.name = charSequence.toString();
                        LPApplication.getInstance().setProfileChanged(true);
                        user.mainBlockChanged = true;
                    }
                });
                EditText value = ((EditText) view.findViewById(R.id.view_user_profile_attribut_value));
                InputFilter[] FilterArray = new InputFilter[1];
                // The 14-character limit applies only to later edits; a longer name already set at
                // the top of this branch stays as shown.
                FilterArray[0] = new InputFilter.LengthFilter(14);
                value.setFilters(FilterArray);
            } else if (!isLocation) {
                // On every other row, a touch hides the keyboard and moves focus to the list.
                // Returning false lets the row's own click and expand handling still receive the
                // event.
                view.setOnTouchListener(new View.OnTouchListener() {
                    public boolean onTouch(View view, MotionEvent motionEvent) {
                        LPApplication.getInstance().hideKeyboard((Activity) context, 0);
                        parent.requestFocus();
                        return false;
                    }
                });
            }
        }
        return view;
    }

    private void showTimeRange(TextView value) {
        // begin and end are the stored times shifted into local time. When a shifted value passes
        // 86400 or drops below 0, the stored value moves by a day. For example, stored 82800 with
        // offset 10800 gives begin 93600, so the stored value becomes -3600.
        int begin = user.pushReceiveStartTime + (int) tzOffsetSeconds;
        int end = user.pushReceiveEndTime + (int) tzOffsetSeconds;
        if (begin > 86400) user.pushReceiveStartTime -= 86400;
        if (end > 86400) user.pushReceiveEndTime -= 86400;
        if (begin < 0) user.pushReceiveStartTime += 86400;
        if (end < 0) user.pushReceiveEndTime += 86400;

        // Seconds are turned into milliseconds, then whole hours, truncating any remainder.
        // Continuing the example, -3600 + 10800 = 7200 s gives 2 hours, shown as "02:00".
        String beginStr = String.format("%02d:00", TimeUnit.MILLISECONDS.toHours((long)((user.pushReceiveStartTime + tzOffsetSeconds) * 1000)));
        String endStr = String.format("%02d:00", TimeUnit.MILLISECONDS.toHours((long)((user.pushReceiveEndTime + tzOffsetSeconds) * 1000)));
        value.setText(beginStr + " - "  + endStr);
    }

    /**
     * The label word depends on the count. 1 and 21 use the one-hour string; 2 to 4 and anything
     * above 21 use the hours string; other non-zero values use the many string. 0 shows only the
     * "no" string. For example, 3 gives "3 " plus the hours string, and 5 gives "5 " plus the many
     * string.
     */
    private void showHoursLabel(TextView value) {
        String hours = context.getResources().getString(R.string.str_btn_like_no);
        if (user.keepOnlineInHours == 1 || user.keepOnlineInHours == 21) {
            hours = context.getResources().getString(R.string.str_my_profile_system_one_hour);
        } else if ((user.keepOnlineInHours > 1 && user.keepOnlineInHours < 5) || (user.keepOnlineInHours > 21)) {
            hours = context.getResources().getString(R.string.str_my_profile_system_hours);
        } else if (user.keepOnlineInHours != 0) {
            hours = context.getResources().getString(R.string.str_my_profile_system_hours_many);
        }
        value.setText(user.keepOnlineInHours > 0 ? user.keepOnlineInHours + " " + hours : hours);
    }

    /**
     * Neither bit set gives the disabled icon; push without sound gives the partial icon; and the
     * sound bit alone gives the full icon, whether or not push is set.
     */
    private void updatePushIcon(ImageView pushStatus, int mask) {
        boolean push = (user.pushNotifyFlags & mask) == mask;
        boolean sound = (user.pushSoundFlags & mask) == mask;
        pushStatus.setImageResource(!push && !sound ? R.drawable.img_settings_push_disabled :
                (!sound ? R.drawable.img_settings_push_enabled_partially : R.drawable.img_settings_push_enabled_full));
    }

    /**
     * Inflates a fresh child row on each call and looks up all four pickers. The group's type then
     * decides which pickers are shown and wired.
     */
    public View getChildView(final int groupPosition, final int childPosition, boolean b, View view, final ViewGroup parent) {
        final ViewGroup row = inflateChildView(view, parent, groupPosition);
        final DatePicker datePicker = (DatePicker) row.findViewById(R.id.date_picker);
        final NumberPicker delivery = (NumberPicker) row.findViewById(R.id.push_begin);
        final NumberPicker endTime = (NumberPicker) row.findViewById(R.id.push_end);
        final NumberPicker stayOnline = (NumberPicker) row.findViewById(R.id.stay_online);
        // The empty click listener makes taps on the child row stop at the row instead of reaching
        // the list.
        row.setClickable(true);
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        int type = rowTypes[groupPosition];

        if (typeTime == type) {
            // The stored start is shifted to local time and truncated to whole hours for the
            // picker's position.
            long startTime  = TimeUnit.MILLISECONDS.toHours((long) ((user.pushReceiveStartTime + tzOffsetSeconds) * 1000));
            stayOnline.setVisibility(View.GONE);
            delivery.setVisibility(View.VISIBLE);
            delivery.setMinValue(0);
            delivery.setMaxValue(24);
            delivery.setDisplayedValues(hourLabels);
            // FOCUS_BLOCK_DESCENDANTS keeps the picker's inner text field from taking focus and
            // raising the keyboard.
            delivery.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            delivery.setValue((int)startTime);
            // Without wrapping, scrolling past 24 does not jump back to 0.
            delivery.setWrapSelectorWheel(false);
            tintNumberPicker(delivery, Color.BLACK);
            delivery.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(final NumberPicker picker, int oldVal, final int newVal) {
                    if (oldVal != newVal) {
                        // The stored value is local hours minus the zone offset. For example,
                        // picking 8 with offset 10800 gives 28800 - 10800 = 18000.
                        user.pushReceiveStartTime = (int) (newVal * 60 * 60 - tzOffsetSeconds);
                        // The value is stored on every step, but the change is flagged and the
                        // label above refreshed only if, 500 ms later, the stored value still maps
                        // to newVal. During a fling, only the final position does this. The group
                        // row is the view just before this child in the parent.
                        picker.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (newVal == TimeUnit.MILLISECONDS.toHours((long)((user.pushReceiveStartTime + tzOffsetSeconds) * 1000))) {
                                    LPApplication.getInstance().setProfileChanged(true);
                                    user.settingsBlockChanged = true;
                                    int child = parent.indexOfChild(row) - 1;
                                    if (child >= 0) {
                                        TextView textView = (TextView) parent.getChildAt(child).findViewById(R.id.view_user_profile_attribut_value);
                                        showTimeRange(textView);
                                    }
                                }
                            }
                        }, 500);
                    }
                }
            });
            // On a move, the parent is told not to intercept the gesture, so the list does not
            // scroll while the wheel does. The event is fed to the picker and consumed.
            delivery.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (view.getParent() != null) {
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        view.onTouchEvent(event);
                        return true;
                    }
                    return false;
                }
            });
            // The end picker mirrors the start picker but reads and writes pushReceiveEndTime.
            long endTimeValue  = TimeUnit.MILLISECONDS.toHours((long) ((user.pushReceiveEndTime + tzOffsetSeconds) * 1000));
            endTime.setVisibility(View.VISIBLE);
            endTime.setMinValue(0);
            endTime.setMaxValue(24);
            endTime.setDisplayedValues(hourLabels);
            endTime.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            endTime.setValue((int)endTimeValue);
            endTime.setWrapSelectorWheel(false);
            tintNumberPicker(endTime, Color.BLACK);
            endTime.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(final NumberPicker picker, int oldVal, final int newVal) {
                    if (oldVal != newVal) {
                        user.pushReceiveEndTime = (int) (newVal * 60 * 60 - tzOffsetSeconds);
                        picker.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (newVal == TimeUnit.MILLISECONDS.toHours((long)((user.pushReceiveEndTime + tzOffsetSeconds) * 1000))) {
                                    LPApplication.getInstance().setProfileChanged(true);
                                    user.settingsBlockChanged = true;
                                    int child = parent.indexOfChild(row) - 1;
                                    if (child >= 0) {
                                        TextView textView = (TextView) parent.getChildAt(child).findViewById(R.id.view_user_profile_attribut_value);
                                        showTimeRange(textView);
                                    }
                                }
                            }
                        }, 500);
                    }
                }
            });
            endTime.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (view.getParent() != null) {
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        view.onTouchEvent(event);
                        return true;
                    }
                    return false;
                }
            });
        } else if (typeStayOnline == type) {
            int duration  = user.keepOnlineInHours;
            delivery.setVisibility(View.GONE);
            endTime.setVisibility(View.GONE);
            // Only one picker is shown here, so the gap between the two time pickers is hidden
            // too.
            row.findViewById(R.id.gap).setVisibility(View.GONE);
            stayOnline.setVisibility(View.VISIBLE);
            stayOnline.setMinValue(0);
            // Stay-online hours run from 0 to 24 with plain numeric labels.
            stayOnline.setMaxValue(24);
            stayOnline.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            stayOnline.setValue(duration);
            stayOnline.setWrapSelectorWheel(false);
            tintNumberPicker(stayOnline, Color.BLACK);
            stayOnline.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
                @Override
                public void onValueChange(final NumberPicker numberPicker, int currentVal, final int newVal) {
                    if (currentVal != newVal) {
                        user.keepOnlineInHours = newVal;
                        numberPicker.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                // As with the time pickers, only a value still unchanged after 500
                                // ms flags the change and refreshes the hours label above.
                                if (newVal == user.keepOnlineInHours) {
                                    LPApplication.getInstance().setProfileChanged(true);
                                    user.settingsBlockChanged = true;
                                    int child = parent.indexOfChild(row) - 1;
                                    if (child >= 0) {
                                        TextView numberView = (TextView) parent.getChildAt(child).findViewById(R.id.view_user_profile_attribut_value);
                                        showHoursLabel(numberView);
                                    }
                                }
                            }
                        }, 500);
                    }
                }
            });
            stayOnline.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (view.getParent() != null) {
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        view.onTouchEvent(event);
                        return true;
                    }
                    return false;
                }
            });
        } else if (typeBirthday == type) {
            tintDatePicker(datePicker, Color.BLACK);
            datePicker.setVisibility(View.VISIBLE);
            // DatePicker months are 0-based, hence birthMonth - 1 here and month + 1 in the checks
            // below.
            datePicker.init(birthYear, birthMonth - 1, birthDay, new DatePicker.OnDateChangedListener() {
                public void onDateChanged(final DatePicker date, final int year, final int month, final int day) {
                    // Callbacks that repeat the stored date are ignored.
                    if (birthYear != year || birthMonth != (month + 1) || birthDay != day) {

                        // Dates later than today minus 18 years are rejected: the picker keeps
                        // showing that date, but no field changes. For example, on 10.5.2024
                        // choosing 11.5.2006 is rejected, while 10.5.2006 is accepted.
                        Calendar calendar = Calendar.getInstance();
                        calendar.add(Calendar.YEAR, -18);
                        GregorianCalendar selectedDate = new GregorianCalendar(year, month, day, 0, 0);
                        if (selectedDate.getTimeInMillis() > calendar.getTimeInMillis()) {
                            return;
                        }

                        birthYear = year;
                        birthMonth = month + 1;
                        birthDay = day;

                        // Stored unpadded in day.month.year form, the same form the group row
                        // shows.
                        user.birth = birthDay + "." + birthMonth + "." + birthYear;
                        LPApplication.getInstance().setProfileChanged(true);
                        user.mainBlockChanged = true;

                        GregorianCalendar birthDate = new GregorianCalendar(birthYear, birthMonth - 1, birthDay, 0, 0);
                        Calendar systemCal = Calendar.getInstance();
                        // The age comes from treating the millisecond difference as a time after
                        // the epoch and subtracting 1970 from its year. For example, a birth on
                        // 1.1.2000 seen on 1.6.2024 is about 24.4 years of difference, which falls
                        // in 1994 and gives age 24.
                        systemCal.setTimeInMillis(systemCal.getTimeInMillis() - birthDate.getTimeInMillis());
                        int systemYear = systemCal.get(Calendar.YEAR) - 1970;
                        user.age = systemYear;
                        // The label above is refreshed after 500 ms, but only if no later change
                        // has replaced the date.
                        datePicker.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (year == birthYear && (month + 1) == birthMonth && day == birthDay) {
                                    int child = parent.indexOfChild(row) - 1;
                                    if (child >= 0) {
                                        TextView numberView = (TextView) parent.getChildAt(child).findViewById(R.id.view_user_profile_attribut_value);
                                        numberView.setText(birthDay + "." + birthMonth + "." + birthYear);
                                    }
                                }
                            }
                        }, 500);
                    }
                }
            });
            // Shows spinner wheels only, with no calendar grid.
            datePicker.setCalendarViewShown(false);
            datePicker.setSpinnersShown(true);
            datePicker.setOnTouchListener(new View.OnTouchListener() {
                public boolean onTouch(View view, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        if (view.getParent() != null) {
                            view.getParent().requestDisallowInterceptTouchEvent(true);
                        }
                    }
                    if (event.getAction() == MotionEvent.ACTION_MOVE) {
                        view.onTouchEvent(event);
                        return true;
                    }
                    return false;
                }
            });
        }
        return row;
    }

    /**
     * The convertView argument is ignored. The birthday row gets the date-picker layout; the time
     * and stay-online rows get the layout that holds the three number pickers and the gap.
     */
    public ViewGroup inflateChildView(View view, ViewGroup parent, int groupPosition) {
        return (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(rowTypes[groupPosition] == typeBirthday ? R.layout.view_profile_settings_child :
                R.layout.view_profile_settings_system_child, null);
    }

    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    @Override
    public void onKeyboardVisibilityChanged(boolean shown, int height) {
        if (shown) {
            keyboardHeight = height;
            if (LPApplication.getInstance().getKeyboardHeight() != keyboardHeight) {
                int screenHeight = context.getResources().getDisplayMetrics().heightPixels;
                if (keyboardHeight > screenHeight / 5) {
                    LPApplication.getInstance().setKeyboardHeight(keyboardHeight);
                }
            }
        }
        if (!shown) {
            boolean wasShown = keyboardShown;
        }
        // keyboardShown always follows the latest report, whether it is shown or hidden.
        keyboardShown = shown;
    }

    /**
     * Walks four levels of children below the DatePicker. Where a third-level view has an EditText
     * child, it sets that view's private mSelectorWheelPaint colour through reflection, sets the
     * EditText's text colour, and redraws. Any exception, such as a child that is not a ViewGroup
     * or a missing field, ends the whole walk silently, so later wheels keep their colours.
     */
    public static boolean tintDatePicker(DatePicker datePicker, int color) {
        try {
            int count = datePicker.getChildCount();

            for (int i = 0; i < count; i++) {
                View ch = datePicker.getChildAt(i);
                int count2 = ((ViewGroup) ch).getChildCount();

                for (int j = 0; j < count2; j++) {
                    View ch2 = ((ViewGroup) ch).getChildAt(j);
                    int count3 = ((ViewGroup) ch2).getChildCount();

                    for (int h = 0; h < count3; h++) {
                        View ch3 = ((ViewGroup) ch2).getChildAt(h);
                        int count4 = ((ViewGroup) ch3).getChildCount();

                        for (int k = 0; k < count4; k++) {
                            View ch4 = ((ViewGroup) ch3).getChildAt(k);
                            if (ch4 instanceof EditText) {
                                Field selectorWheelPaintField = ch3.getClass()
                                        .getDeclaredField("mSelectorWheelPaint");
                                selectorWheelPaintField.setAccessible(true);

                                ((Paint) selectorWheelPaintField.get(ch3)).setColor(color);
                                ((EditText) ch4).setTextColor(color);
                                ch3.invalidate();
                                // Stops scanning this view's children once its EditText has been
                                // tinted.
                                break;
                            }
                        }
                    }
                }
            }

        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Sets the colour of the picker's wheel paint and of its text field through reflection,
     * returning true on the first success. It returns false when there is no EditText child or
     * every attempt throws. getDeclaredField only searches the runtime class, so a NumberPicker
     * subclass would not find the field.
     */
    public static boolean tintNumberPicker(NumberPicker np, int color) {
        final int count = np.getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = np.getChildAt(i);
            if (child instanceof EditText) {
                try {
                    Field paintField = np.getClass().getDeclaredField("mSelectorWheelPaint");
                    paintField.setAccessible(true);
                    ((Paint) paintField.get(np)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    np.invalidate();
                    return true;
                }
                catch (Exception e) {
                }
            }
        }
        return false;
    }

    /**
     * For each registered view, the sibling just before it in the parent is taken as its group
     * row, whose indicator is reset while the view is hidden. Views not currently in the parent
     * give an index of -1 - 1 = -2 and are skipped. Only the view's visibility and the icon
     * change; the list itself is not told to collapse.
     */
    public void hideExpandedChildren(ViewGroup parent) {
        for (View element : expandableViews) {
            int parentItem = parent.indexOfChild(element) - 1;
            if (parentItem >= 0) {
                ImageView indicator = (ImageView) parent.getChildAt(parentItem).findViewById(R.id.group_indicator);
                indicator.setImageResource(R.drawable.img_group_indicator);
                element.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Entries are appended with no duplicate check, and nothing in this class removes them.
     */
    public void addExpandableView(View view) {
        expandableViews.add(view);
    }

}

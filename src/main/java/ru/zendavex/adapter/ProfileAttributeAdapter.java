/*
 * Binds a map of profile fields to an expandable list, where each field carries a list of (label,
 * selected) option pairs, and writes every edit straight into the current user's profile blocks.
 * Each group row gets a layout chosen from the field's title, code and type: block header,
 * free-text row, single-value seek bar, age range bar, two gender toggles or an expandable option
 * list. Child rows show options either as checkboxes or as single-choice highlights. Every edit
 * sets the attribute value, marks the block hidden and flags the profile as changed. Keyboard
 * visibility, reported through KeyboardWatcher, drives two things: scrolling text rows above the
 * keyboard and restoring focus when rows are rebuilt.
 */
package ru.zendavex.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.view.ViewCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gamemeet.datingapp.best.date.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.blocks.FieldType;
import ru.zendavex.data.blocks.GenderOptionField;
import ru.zendavex.data.blocks.IntField;
import ru.zendavex.data.blocks.MultiOptionField;
import ru.zendavex.data.blocks.ProfileField;
import ru.zendavex.data.blocks.SingleOptionField;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.QuestionnaireFragment;
import ru.zendavex.utill.KeyboardWatcher;
import ru.zendavex.view.RangeSeekBar;

/**
 * Group positions index the map's insertion order. Every lookup rebuilds an array from keySet() or
 * values() and indexes it, so keys and value lists must stay in matching order and the map must
 * not change size while rows are shown.
 */
public class ProfileAttributeAdapter extends BaseExpandableListAdapter implements KeyboardWatcher.KeyboardListener {

    /**
     * Lets the anonymous listeners below call notifyDataSetChanged on this adapter without
     * qualifying the outer instance.
     */
    private ProfileAttributeAdapter adapter = this;
    private Context context;
    /**
     * Holds the keyboard state as last reported, or as forced closed here. The click handler reads
     * it so it does not call toggleKeyboard when the keyboard is already open.
     * onKeyboardVisibilityChanged compares it with the new state to detect the open-to-closed
     * transition.
     */
    public boolean keyboardVisible = false;
    /**
     * Height in pixels last reported by KeyboardWatcher while the keyboard was open; written only
     * in onKeyboardVisibilityChanged.
     */
    public int keyboardHeight = 0;
    /**
     * Keyed by field in display order. Each value holds one (label, selected) pair per option, and
     * click handlers replace those pairs in place when the user picks options.
     */
    private LinkedHashMap<ProfileField, ArrayList<Pair<String, Boolean>>> groups;
    /**
     * Receives pendingLoads when extra room is reserved below the list, and initState when the
     * keyboard closes.
     */
    private QuestionnaireFragment hostPanel = null;
    /**
     * Set to true once a delayed scroll has been queued, and blocks any further queued scroll from
     * the click and focus handlers. Nothing in this class sets it back to false.
     */
    public boolean scrollPending = false;
    /**
     * Three ARGB colours used as the icon background of self rows, picked by groupPosition % 3.
     * For example, group 4 gets index 1, 0xFFF34436.
     */
    private int[] groupColors = new int[]{0xFFAA01FF, 0xFFF34436, 0xFFFFC107};
    /**
     * Position of the text row whose field should regain focus when rows are rebuilt. Set to -1
     * once a touch or an expanded group hides the keyboard; starts at 0.
     */
    int focusedGroup = 0;

    /**
     * Keeps the caller's map by reference, so the option pairs replaced by click handlers are
     * visible through that same map.
     */
    public ProfileAttributeAdapter(Context context, LinkedHashMap<ProfileField, ArrayList<Pair<String, Boolean>>> groups, QuestionnaireFragment hostPanel) {
        this.context = context;
        this.groups = groups;
        this.hostPanel = hostPanel;
        // Registers for keyboard open and close events. The cast means the context must be an
        // Activity, otherwise construction fails with a ClassCastException.
        KeyboardWatcher.setKeyboardListener((Activity) context, this);
    }




    @Override
    public int getGroupCount() {
        return groups.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Header rows (title "block") and rows titled "self" report zero children, so they never
        // expand even if their option lists hold pairs. Every other field exposes its whole list,
        // e.g. a field with 5 options gets 5 children.
        boolean isHeader = ((ProfileField) groups.keySet().toArray()[groupPosition]).title.equals("block");
        boolean isSelf = ((ProfileField) groups.keySet().toArray()[groupPosition]).title.equals("self");
        return isHeader || isSelf ? 0 : ((ArrayList<Pair<String, Boolean>>) groups.values().toArray()[groupPosition]).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Returns the ProfileField key at this position in map order.
        return groups.keySet().toArray()[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return ((ArrayList<Pair<String, Boolean>>) groups.values().toArray()[groupPosition]).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // Group ids are plain positions, which hasStableIds declares as stable.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids are positions within their own group, so the first child of every group has id
        // 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }




    /**
     * Inflates a new row on every call instead of reusing convertView. As a result, every bind
     * attaches fresh listeners, and the focus restore further down is what carries focus across
     * rebuilds triggered by notifyDataSetChanged.
     */
    @Override
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, final ViewGroup parent) {
        // Get group data
        final String title = ((ProfileField) groups.keySet().toArray()[groupPosition]).title;
        final String section = ((ProfileField) groups.keySet().toArray()[groupPosition]).code;
        // The m_tage value is edited by the range bar on the m_bage row, so its own row renders as
        // an empty View.
        if("m_tage".equals(title))
            return new View(LPApplication.getInstance());

        final boolean isHeader = title.equals("block");
        final boolean isMeet =  (!isHeader) && section.equals("meet");
        // Self and header status come from the field code and title. The type checks below run
        // only for other rows, so a header's type is never consulted.
        final boolean isSelf = !isHeader && section.equals("self");
        final boolean isStringType = !isSelf && !isHeader && ((ProfileField) groups.keySet().toArray()[groupPosition]).getType().equals(FieldType.STRING);
        // m_bage and m_tage are INT fields but are excluded here, so m_bage gets the range bar
        // instead of a single-value seek bar.
        final boolean isIntType = !isSelf && !isHeader && ((ProfileField) groups.keySet().toArray()[groupPosition]).getType().equals(FieldType.INT) && !"m_bage".equals(title) && !"m_tage".equals(title);
        final boolean isAgeType = !isSelf && !isHeader && ((ProfileField) groups.keySet().toArray()[groupPosition]).getType().equals(FieldType.INT) && "m_bage".equals(title);
        final boolean isMeetGenReqType = !isSelf && !isHeader && ((ProfileField) groups.keySet().toArray()[groupPosition]).getType().equals(FieldType.OPTION_MULTI) && "m_pol".equals(title);
        final boolean requiredAttribute = ((ProfileField) groups.keySet().toArray()[groupPosition]).required;
        // Read once per bind and captured by every listener attached to this row.
        final User user = LPApplication.getInstance().getApiClient().getCurrentUser();

        // Get layout template
        LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
        // The checks are tested in priority order header, self, string, int, age, gender. Any
        // field matching none of them, such as an option list other than m_pol, falls through to
        // the generic group layout.
        final View view = isHeader
                ? infalInflater.inflate(R.layout.view_expandable_list_group_header, null)
                : isSelf
                ? infalInflater.inflate(R.layout.view_expandable_list_group_self, null)
                : isStringType
                ? infalInflater.inflate(R.layout.view_expandable_list_group_string_type, null)
                : isIntType
                ? infalInflater.inflate(R.layout.view_expandable_list_group_seekbar_type, null)
                : isAgeType
                ? infalInflater.inflate(R.layout.view_expandable_list_group_range_seekbar_type, null)
                : isMeetGenReqType
                ? infalInflater.inflate(R.layout.view_expandable_list_group_meet_gender_type, null)
                : infalInflater.inflate(R.layout.view_expandable_list_group, null);

        // Header rows consume all touches so they cannot be clicked or expanded.
        if (isHeader)
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Returning true marks the event as handled, so the list never sees the tap.
                    return true;
                }
            });

        // Hide keyboard when a group is expanded
        if (isExpanded && !isSelf) {
            // An expanded non-self group closes the keyboard and clears focusedGroup, so no text
            // row grabs focus again on the next rebind.
            keyboardVisible = false;
            LPApplication.getInstance().hideKeyboard((Activity) context, 0);
            focusedGroup = -1;
        }

        // Render group text
        if (!isHeader) {
            if (isSelf) {
                TextView titleView = (TextView) view.findViewById(R.id.text_group_self);
                titleView.setText(((ProfileField) groups.keySet().toArray()[groupPosition]).subtitle);
            } else {
                TextView titleView = (TextView) view.findViewById(R.id.text_group);
                titleView.setText(((ProfileField) groups.keySet().toArray()[groupPosition]).subtitle);
            }
        } else {
            TextView titleView = (TextView) view.findViewById(R.id.block_name);
            titleView.setText(((ProfileField) groups.keySet().toArray()[groupPosition]).subtitle);
        }

        // Render group value
        if (!isHeader) {




            // Assumes the user's blocks contain this field's code and an attribute named by its
            // title; formatValue turns the stored attribute into display text.
            String storedValue = ((ProfileField) groups.keySet().toArray()[groupPosition]).formatValue(user, user.getBlocks().get(section).getAttr(title));

            // Option and seek bar rows hide the keyboard when a touch ends. Text rows are excluded
            // because touching them should open the keyboard instead.
            if (!isSelf && !isStringType)
                view.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            // Hide keyboard
                            keyboardVisible = false;
                            LPApplication.getInstance().hideKeyboard((Activity) context, 0);
                            focusedGroup = -1;
                        }
                        // Returning false leaves the event unhandled, so the list still expands or
                        // collapses the row after the keyboard is hidden.
                        return false;
                    }
                });



            // An empty string and the not-set string both count as missing and are replaced by the
            // set-value prompt.
            boolean valueMissing = false;
            if (storedValue.length() == 0 || storedValue.equals(context.getResources().getString(R.string.str_not_set_value))) {
                storedValue = context.getResources().getString(R.string.str_set_value);
                valueMissing = true;
            }


           TextView attrVal = (TextView) view.findViewById(R.id.view_user_profile_attribut_value);

             // Editable fields stay empty until a value is set
             if(isSelf || isStringType){
                 // Editable rows show empty text when the value is missing, so the prompt is never
                 // placed in a field the user types into. Other rows show the prompt itself.
                 if(valueMissing && (isSelf || isStringType ))
                     attrVal.setText("");
                 else
                    attrVal.setText(storedValue);
             }
            else
            {
               attrVal.setText(storedValue);
            }


            // Indicator and icon handling is skipped for the m_pol toggle row.
            if(!isMeetGenReqType) {
                // Select group icon
                if (!isStringType && !isSelf && !isIntType && !isAgeType) {
                    ((ImageView) view.findViewById(R.id.group_indicator)).setImageResource(
                            isExpanded ? R.drawable.img_group_indicator_expanded : R.drawable.img_group_indicator);
                }

                // Load group icon
                ImageView iconView = (ImageView) view.findViewById(R.id.view_user_profile_attribut_icon);
                Log.v("TEST", "icon:profile_" + ((ProfileField) groups.keySet().toArray()[groupPosition]).title);
                // Only layouts that contain the icon view get one. Self rows get a coloured
                // background; other rows get a drawable named profile_ followed by the field
                // title.
                if (iconView != null)
                    if (isSelf) {
                        iconView.setBackgroundColor(groupColors[groupPosition % 3]);
                    } else {
                        // getIdentifier returns 0 when no drawable of that name exists in the
                        // package given by package_name_for_resources.
                        int resId = context.getResources().getIdentifier("profile_" + ((ProfileField) groups.keySet().toArray()[groupPosition]).title, "drawable", context.getResources().getString(R.string.package_name_for_resources));

                        // A missing icon becomes INVISIBLE rather than GONE, so the icon keeps its
                        // space in the row.
                        if (resId != 0) {
                            iconView.setImageResource(resId);
                            iconView.setVisibility(View.VISIBLE);
                        } else
                            iconView.setVisibility(View.INVISIBLE);
                    }
            }
        }

        // Restore focus on the previously focused text field
        if ((isSelf || isStringType) && focusedGroup == groupPosition) {
            // Rows are rebuilt on every notifyDataSetChanged, so focus is put back on the field
            // the user was editing, with the cursor at position 0.
            EditText attrValue = (EditText) view.findViewById(R.id.view_user_profile_attribut_value);
            attrValue.setSelection(0);
            attrValue.requestFocus();
        }

        if (isSelf || isStringType) {
            // Open keyboard on field touch
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Skips the keyboard call when keyboardVisible says the keyboard is already
                    // open.
                    if (!keyboardVisible)
                        LPApplication.getInstance().toggleKeyboard(context, 2, 0);
                    v.setSelected(false);
                    ((ExpandableListView) parent).collapseGroup(groupPosition);
                    // Screen coordinates of the tapped row; only the y value in coords[1] is used.
                    int coords[] = new int[2];
                    v.getLocationOnScreen(coords);

                    int scrollAmound = 0;
                    final int speed = 1000;
                    // baseY is the screen y the row is scrolled toward: screen height minus the
                    // stored keyboard height plus the status bar height. For example, 1920 - 800 +
                    // 60 = 1180.
                    int baseY = context.getResources().getDisplayMetrics().heightPixels - LPApplication.getInstance().getKeyboardHeight() + LPApplication.getStatusBarHeight((Activity) context);

                    // When the list cannot scroll further down and no scroll is queued, two things
                    // happen. The loading_message view gets a minimum height equal to the keyboard
                    // height, giving rows near the end room to move, and the host records that
                    // height in pendingLoads.
                    if ((Build.VERSION.SDK_INT >= 19 ? !parent.canScrollVertically(1) : !ViewCompat.canScrollVertically(parent, 1)) && !scrollPending) {
                        View loadiong = (View) parent.findViewById(R.id.loading_message);
                        loadiong.setMinimumHeight(LPApplication.getInstance().getKeyboardHeight());

                        if (baseY < coords[1]) {
                            // A row whose top is at 1300 with height 100 gives 1300 - 1180 + 100 =
                            // 220. A top at 900 gives -(1180 - 900 - 100) = -180.
                            scrollAmound = 1 * (coords[1] - baseY + v.getHeight());
                        } else {
                            scrollAmound = -1 * (baseY - coords[1] - v.getHeight());
                        }
                        hostPanel.pendingLoads = LPApplication.getInstance().getKeyboardHeight();
                    } else {
                        // Same distance formula as above, but without reserving extra space at the
                        // end of the list.
                        if (baseY < coords[1]) {
                            scrollAmound = 1 * (coords[1] - baseY + v.getHeight());
                        } else {
                            scrollAmound = -1 * (baseY - coords[1] - v.getHeight());
                        }
                    }

                    if (scrollAmound != 0 && !scrollPending) {
                        final int distance = scrollAmound;
                        final ExpandableListView ab = (ExpandableListView) parent;
                        // The scroll runs 100 ms later on the list's queue and lasts 1000 ms.
                        ab.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ab.smoothScrollBy(distance, speed);
                            }
                        }, 100);
                        // Set right away, because the requestFocus call just below triggers the
                        // focus handler, which would otherwise queue a second scroll.
                        scrollPending = true;
                    }

                    ((EditText) v.findViewById(R.id.view_user_profile_attribut_value)).requestFocus();
                }
            });

            // Scroll the field into view when it gains focus
            EditText attrValue = (EditText) view.findViewById(R.id.view_user_profile_attribut_value);
            // Focus can arrive without a click, for example from the restore above or from the
            // keyboard, so scrolling is also done here.
            attrValue.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Records this row so the next rebuild gives it focus again.
                        focusedGroup = groupPosition;
                        ((ExpandableListView) parent).collapseGroup(groupPosition);
                        // The EditText's direct parent serves as the row for the position and
                        // height used below.
                        View group = (View) v.getParent();

                        int coords[] = new int[2];
                        group.getLocationOnScreen(coords);
                        group.setSelected(false);

                        int scrollAmound = 0;
                        final int speed = 1000;
                        int baseY = context.getResources().getDisplayMetrics().heightPixels - LPApplication.getInstance().getKeyboardHeight() + LPApplication.getStatusBarHeight((Activity) context);

                        // Mirrors the click handler. Whichever of the two runs first queues the
                        // scroll; the other sees scrollPending and skips it.
                        if ((Build.VERSION.SDK_INT >= 19 ? !parent.canScrollVertically(1) : !ViewCompat.canScrollVertically(parent, 1)) && !scrollPending) {
                            View loadiong = (View) parent.findViewById(R.id.loading_message);
                            loadiong.setMinimumHeight(LPApplication.getInstance().getKeyboardHeight());

                            if (baseY < coords[1]) {
                                scrollAmound = 1 * (coords[1] - baseY + group.getHeight());
                            } else {
                                scrollAmound = -1 * (baseY - coords[1] - group.getHeight());
                            }
                            hostPanel.pendingLoads = LPApplication.getInstance().getKeyboardHeight();
                        } else {
                            if (baseY < coords[1]) {
                                scrollAmound = 1 * (coords[1] - baseY + group.getHeight());
                            } else {
                                scrollAmound = -1 * (baseY - coords[1] - group.getHeight());
                            }
                        }

                        // A zero distance queues nothing and leaves scrollPending unchanged.
                        if (scrollAmound != 0 && !scrollPending) {
                            final int distance = scrollAmound;
                            final ExpandableListView ab = (ExpandableListView) parent;
                            ab.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    ab.smoothScrollBy(distance, speed);
                                }
                            }, 100);
                            scrollPending = true;
                        }
                    }
                }
            });

            // Listen for the Enter key in keyboard
            view.findViewById(R.id.view_user_profile_attribut_value).setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // On Enter the row is scrolled at once, without checking or setting
                    // scrollPending.
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        int coords[] = new int[2];
                        ((View) v.getParent()).getLocationOnScreen(coords);
                        // This baseY subtracts the status bar and twice the text size, so the
                        // target sits higher than in the focus handler. For example, 1920 - 800 -
                        // 60 - 2 * 40 = 980.
                        int baseY = context.getResources().getDisplayMetrics().heightPixels - LPApplication.getInstance().getKeyboardHeight() - LPApplication.getStatusBarHeight((Activity) context) - (int) (((EditText) v).getTextSize()) * 2;

                        int scrollAmound = 0;
                        if (baseY < coords[1]) {
                            scrollAmound = 1 * (coords[1] - baseY + v.getHeight());
                        } else {
                            scrollAmound = -1 * (baseY - coords[1] - v.getHeight());
                        }
                        ((ExpandableListView) parent).smoothScrollBy(scrollAmound, 1000);
                    }
                    // Every key press, not only Enter, flags the profile as changed.
                    LPApplication.getInstance().setProfileChanged(true);
                    // Returning false lets the EditText still handle the key itself.
                    return false;
                }
            });


            // Set text changed listener
            EditText input = (EditText) view.findViewById(R.id.view_user_profile_attribut_value);
            // Attached after the initial setText, so showing the stored value does not write back
            // to the profile.
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void afterTextChanged(Editable s) {
                }
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }
                @Override
                public void onTextChanged(CharSequence text, int start, int before, int count) {
                    ProfileField field = (ProfileField) groups.keySet().toArray()[groupPosition];
                    // Each change writes the whole current text, so the attribute always matches
                    // the field content.
                    user.getBlocks().get(field.code).getAttr(field.title).setValue(text.toString());
                    LPApplication.getInstance().setProfileChanged(true);

                    // Like every editor in this adapter, an edit marks the field's block hidden.
                    user.getBlocks().get(field.code).setHidden(true);
                }
            });
        }

        // Render child seekbar if needed
        if (isIntType) {
            TextView valueText = null;
            SeekBar seekbar = (SeekBar) view.findViewById(R.id.view_user_profile_seek_bar);
            IntField profileAttr = (IntField) groups.keySet().toArray()[groupPosition];
            String currentValue = profileAttr.formatValue(user, user.getBlocks().get(profileAttr.code).getAttr(profileAttr.title));

            Log.v("TEST", "profileAttr.name:" + profileAttr.title
                    + " profileAttr.min:" + profileAttr.minValue + " profileAttr.max:" + profileAttr.maxValue
                    + " currentValue:" + currentValue);
            // Progress is an offset from minValue. With minimum 150 and maximum 200, the bar runs
            // from 0 to 50.
            seekbar.setMax(profileAttr.maxValue - profileAttr.minValue);


            // An empty or "0" value starts the bar at minValue, which is progress 0.
            if (currentValue.length() == 0 || currentValue.equals("0"))
                currentValue = String.valueOf(profileAttr.minValue);

            int userVal = profileAttr.minValue;
            Log.v("TEST", " currentValue:AFTER:" + currentValue);

            try {

                // A stored 175 with minimum 150 gives progress 25.
                userVal = Integer.parseInt(currentValue) - profileAttr.minValue;

            } catch (Exception e) {

            }
            seekbar.setProgress(userVal);
            // SRC_IN keeps each drawable's shape and replaces its colour with action_bar_color.
            seekbar.getProgressDrawable().setColorFilter(
                    new PorterDuffColorFilter(LPApplication.getInstance().getResources().getColor(R.color.action_bar_color), PorterDuff.Mode.SRC_IN));
            seekbar.getThumb().setColorFilter(LPApplication.getInstance().getResources().getColor(R.color.action_bar_color), PorterDuff.Mode.SRC_IN);

            valueText = ((TextView) view.findViewById(R.id.view_user_profile_attribut_value));

            final int minValue = profileAttr.minValue;
            final TextView finalValueText = valueText;
            // The listener is attached after setProgress, so the initial position does not write
            // to the profile.
            seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean boolValue) {
                    IntField profileAttr = (IntField) groups.keySet().toArray()[groupPosition];
                    // Adds minValue back. For example, progress 25 with minimum 150 stores "175"
                    // and shows it in the value text.
                    int progressValue = progress + minValue;
                    user.getBlocks().get(profileAttr.code).getAttr(profileAttr.title).setValue(String.valueOf(progressValue));
                    finalValueText.setText(String.valueOf(progressValue));
                    LPApplication.getInstance().setProfileChanged(true);
                    user.getBlocks().get(profileAttr.code).setHidden(true);

                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }

        // Render age range seekbar if needed
        if (isAgeType) {
            TextView valueTextAgeFrom;
            TextView valueTextAgeTo;
             IntField profileAttr = (IntField) groups.keySet().toArray()[groupPosition];
            // Fixed bounds of 18 and 79 for the range bar; they are not taken from the field's
            // minValue and maxValue.
            int minAge = 18;
            int maxAge = 79;
            int currentAgeFrom = minAge;
            int currentAgeTo = maxAge;
            // m_tage is parsed before m_bage. If m_tage fails, both ends keep the defaults; if
            // only m_bage fails, the upper end keeps its parsed value.
            try {
                currentAgeTo = Integer.parseInt(user.getBlocks().get(profileAttr.code).getAttr("m_tage").getValue());
                currentAgeFrom = Integer.parseInt(user.getBlocks().get(profileAttr.code).getAttr("m_bage").getValue());
            }
            catch (Exception e1){}

            valueTextAgeFrom = ((TextView) view.findViewById(R.id.txt_age_from_value));
            valueTextAgeTo = ((TextView) view.findViewById(R.id.txt_age_to_value));

            ((TextView) view.findViewById(R.id.txt_age_from_value)).setText(String.valueOf(currentAgeFrom));
            ((TextView) view.findViewById(R.id.txt_age_to_value)).setText(String.valueOf(currentAgeTo));

            // A new bar is built on every bind. It goes into a freshly inflated layout, so bars do
            // not pile up across rebinds.
            RangeSeekBar seekBar = new RangeSeekBar<Integer>(minAge, maxAge, LPApplication.getInstance(), R.drawable.range_seekbar_thumb, R.drawable.range_seekbar_thumb);
            seekBar.setMinimumHeight(12);
            RelativeLayout ageLay = (RelativeLayout) view.findViewById(R.id.age_pickers_layout);

            // Set before the listener is attached, so restoring the range does not write to the
            // profile.
            seekBar.setSelectedMinValue(currentAgeFrom);
            seekBar.setSelectedMaxValue(currentAgeTo);

            final TextView finalValueTextAgeFrom = valueTextAgeFrom;
            final TextView finalValueTextAgeTo = valueTextAgeTo;


            final IntField finalProfileAttrFor = profileAttr;
            seekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
                @Override
                public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                    finalValueTextAgeFrom.setText(String.valueOf(minValue.intValue()));
                    finalValueTextAgeTo.setText(String.valueOf(maxValue.intValue()));
                    // Both ends are written into the m_bage field's block on every change: the
                    // upper value to m_tage and the lower to m_bage.
                    user.getBlocks().get(finalProfileAttrFor.code).getAttr("m_tage").setValue(String.valueOf(maxValue.intValue()));
                    user.getBlocks().get(finalProfileAttrFor.code).getAttr("m_bage").setValue(String.valueOf(minValue.intValue()));
                    LPApplication.getInstance().setProfileChanged(true);
                    user.getBlocks().get(finalProfileAttrFor.code).setHidden(true);


                }

            });

            ageLay.addView(seekBar);

        }

        // Render gender_req radio buttons if needed
        if (isMeetGenReqType) {
            final ToggleButton maleButton = (ToggleButton) view.findViewById(R.id.radio_male);
            final ToggleButton femaleButton = (ToggleButton) view.findViewById(R.id.radio_female);

            // An empty m_pol value counts as 0.
            int currentGenderReq = Integer.parseInt(user.getBlocks().get("meet").getAttr("m_pol").getValue().length() == 0 ? String.valueOf(0) : user.getBlocks().get("meet").getAttr("m_pol").getValue());

            // 1 checks only the male toggle, 2 only the female, 3 both and 0 neither. Any other
            // value leaves the toggles as the layout set them.
            switch (currentGenderReq) {
                case 1:
                    maleButton.setChecked(true);
                    femaleButton.setChecked(false);
                    break;
                case 2:
                    maleButton.setChecked(false);
                    femaleButton.setChecked(true);
                    break;
                case 3:
                    maleButton.setChecked(true);
                    femaleButton.setChecked(true);
                    break;
                case 0:
                    maleButton.setChecked(false);
                    femaleButton.setChecked(false);
                    break;
                default:
                    break;
            }

            // Colours are applied before the listeners exist, so restoring the state does not
            // write back to the profile.
            styleGenderButton(maleButton, 1);
            styleGenderButton(femaleButton, 2);

            femaleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    styleGenderButton(femaleButton, 2);
                    // The combined value is recomputed from both toggles on each change, not just
                    // from the one that changed.
                    updateGenderSelection(user, maleButton, femaleButton);
                    LPApplication.getInstance().setProfileChanged(true);
                    user.getBlocks().get("meet").setHidden(true);
                }
            });

            maleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    styleGenderButton(maleButton, 1);
                    updateGenderSelection(user, maleButton, femaleButton);
                    LPApplication.getInstance().setProfileChanged(true);
                    user.getBlocks().get("meet").setHidden(true);
                }
            });

        }


        return view;
    }

    /**
     * Encodes the two toggles as bits, male 1 and female 2. Both checked gives 3, and exactly one
     * of the four branches matches any state.
     */
    private void updateGenderSelection(User user, ToggleButton maleButton, ToggleButton femaleButton) {
        if ((!maleButton.isChecked()) && (!femaleButton.isChecked()))//0
            user.getBlocks().get("meet").getAttr("m_pol").setValue(String.valueOf(0));

        if ((maleButton.isChecked()) && (femaleButton.isChecked()))//3
            user.getBlocks().get("meet").getAttr("m_pol").setValue(String.valueOf(3));

        if ((maleButton.isChecked()) && (!femaleButton.isChecked()))//1
            user.getBlocks().get("meet").getAttr("m_pol").setValue(String.valueOf(1));

        if ((!maleButton.isChecked()) && (femaleButton.isChecked()))//2
            user.getBlocks().get("meet").getAttr("m_pol").setValue(String.valueOf(2));
    }

    /**
     * Checked buttons get the gender colour as background, with white text and icon. Unchecked
     * buttons get a white background, with the gender colour as text and icon tint. genderType 1
     * selects male_color and any other value female_color.
     */
    private void styleGenderButton(ToggleButton button, int genderType) {
        // Index 0 is the left compound drawable, which must be present for the tint to apply.
        Drawable img = DrawableCompat.wrap(button.getCompoundDrawables()[0]);
        if (button.isChecked()) {
            button.setBackgroundColor(LPApplication.getInstance().getResources().getColor(genderType == 1 ? R.color.male_color : R.color.female_color));
            DrawableCompat.setTint(img, LPApplication.getInstance().getResources().getColor(android.R.color.white));
            button.setTextColor(LPApplication.getInstance().getResources().getColor(android.R.color.white));
        } else {
            int btnColor = (LPApplication.getInstance().getResources().getColor(genderType == 1 ? R.color.male_color : R.color.female_color));
            button.setBackgroundColor(LPApplication.getInstance().getResources().getColor(R.color.white));
            DrawableCompat.setTint(img, btnColor);
            button.setTextColor(btnColor);
        }
        button.invalidate();
    }


    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Reuses convertView when possible and rebinds every listener and visibility below, so
        // what a reused row shows depends only on the pair at this position.
        ViewGroup container = getChildContainer(convertView, parent);
        TextView titleView = (TextView) container.findViewById(R.id.text_child);
        final CheckBox checkBox = (CheckBox) container.findViewById(R.id.check_box);
        final ViewGroup entryData = (ViewGroup) container.findViewById(R.id.entry_data);
        final NumberPicker intPicker = (NumberPicker) container.findViewById(R.id.int_picker);

        // The last child shows the thin divider plus the bold top and bottom dividers. All other
        // children hide all four.
        if (isLastChild) {
            container.findViewById(R.id.divider).setVisibility(View.VISIBLE);
            container.findViewById(R.id.divider_bold_top).setVisibility(View.VISIBLE);
            container.findViewById(R.id.divider_bold_middle).setVisibility(View.GONE);
            container.findViewById(R.id.divider_bold_bottom).setVisibility(View.VISIBLE);
        } else {
            container.findViewById(R.id.divider).setVisibility(View.GONE);
            container.findViewById(R.id.divider_bold_top).setVisibility(View.GONE);
            container.findViewById(R.id.divider_bold_middle).setVisibility(View.GONE);
            container.findViewById(R.id.divider_bold_bottom).setVisibility(View.GONE);
        }

        container.setClickable(true);
        // The switch below has only a default branch, so every type behaves the same way.
        container.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switch (((ProfileField) groups.keySet().toArray()[groupPosition]).getType()) {
                    default:
                        // When the checkbox is visible (OPTION_MULTI rows), a tap anywhere on the
                        // row is forwarded to it; the keyboard is hidden in every case.
                        if (checkBox.getVisibility() != View.GONE) checkBox.performClick();
                        LPApplication.getInstance().hideKeyboard((Activity) context, 0);
                        break;
                }
            }
        });

        // The first element of the pair is the option label.
        titleView.setText(((Pair<String, Boolean>) ((ArrayList) groups.values().toArray()[groupPosition]).get(childPosition)).first);

        switch (((ProfileField) groups.keySet().toArray()[groupPosition]).getType()) {

            case STRING:
                titleView.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.GONE);
                intPicker.setVisibility(View.GONE);
                break;

            case DATE:
                checkBox.setVisibility(View.GONE);
                intPicker.setVisibility(View.GONE);
                titleView.setVisibility(View.VISIBLE);
                break;

            case OPTION_MULTI:
                checkBox.setVisibility(View.VISIBLE);
                titleView.setVisibility(View.VISIBLE);
                intPicker.setVisibility(View.GONE);
                // The checked state comes from the pair's second element, which is the state that
                // multi-option clicks keep up to date.
                checkBox.setChecked(((Pair<String, Boolean>) ((ArrayList) groups.values().toArray()[groupPosition]).get(childPosition)).second);
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        ((ArrayList) groups.values().toArray()[groupPosition]).set(childPosition, new Pair<String, Boolean>(((Pair<String, Boolean>) ((ArrayList) groups.values().toArray()[groupPosition]).get(childPosition)).first, ((CheckBox) v).isChecked()));
                        User user = LPApplication.getInstance().getApiClient().getCurrentUser();
                        MultiOptionField field = (MultiOptionField) groups.keySet().toArray()[groupPosition];

                        // Each checked option sets the bit given by its code
                        int value = 0;
                        // Builds a bit mask in which each checked option sets bit (value - 1). For
                        // example, options "1", "2", "3" with the first and third checked give 1 +
                        // 4 = 5. The child pairs must be in getOptions() order and at least as
                        // many as the options.
                        for (int i = 0; i < field.getOptions().length; i++) {
                            value += ((Pair<String, Boolean>) groups.get(field).get(i)).second
                                    ? 1 << (Integer.valueOf(field.getOptions()[i].value) - 1)
                                    : 0;
                        }
                        user.getBlocks().get(field.code).getAttr(field.title).setValue(String.valueOf(value));

                        // Rebuilds all rows so the group value text shows the new selection.
                        adapter.notifyDataSetChanged();

                        LPApplication.getInstance().setProfileChanged(true);

                        user.getBlocks().get(field.code).setHidden(true);
                    }
                });
                break;

            case OPTION_SINGLE:
                titleView.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.GONE);
                intPicker.setVisibility(View.GONE);
                // Highlight and tag both reflect the pair's selected flag as it was at bind time.
                boolean selected = ((Boolean) ((Pair<String, Boolean>) ((ArrayList) groups.values().toArray()[groupPosition]).get(childPosition)).second);
                entryData.setBackgroundColor(LPApplication.getInstance().getResources().getColor(selected ? R.color.my_profile_selector_gray : R.color.white));
                // The tag is stored under the view's own id and holds 1 for selected or 0 for not
                // selected.
                entryData.setTag(entryData.getId(), new Integer(selected ? 1 : 0));

                entryData.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clears every pair in the group, then sets the clicked pair to true only
                        // if its tag said it was unselected. Clicking the entry that is already
                        // selected therefore leaves none selected in the list.
                        for (int i = 0; i < ((ArrayList) groups.values().toArray()[groupPosition]).size(); i++) {
                            ((ArrayList) groups.values().toArray()[groupPosition]).set(i, new Pair<String, Boolean>(((Pair<String, Boolean>) ((ArrayList) groups.values().toArray()[groupPosition]).get(i)).first, false));
                        }
                        ((ArrayList) groups.values().toArray()[groupPosition]).set(childPosition, new Pair<String, Boolean>(((Pair<String, Boolean>) ((ArrayList) groups.values().toArray()[groupPosition]).get(childPosition)).first, ((Integer) v.getTag(entryData.getId())) != 1 ? true : false));
                        User user = LPApplication.getInstance().getApiClient().getCurrentUser();
                        ProfileField field = (ProfileField) groups.keySet().toArray()[groupPosition];

                        // The stored value is the option value at this child position, so children
                        // must follow getOptions() order.
                        Integer value = Integer.parseInt(((SingleOptionField) field).getOptions()[childPosition].value);
                        user.getBlocks().get(field.code).getAttr(field.title).setValue(String.valueOf(value));
                        adapter.notifyDataSetChanged();
                        LPApplication.getInstance().setProfileChanged(true);
                        user.getBlocks().get(field.code).setHidden(true);
                    }
                });
                break;

            case OPTION_SINGLE_GENDER:
                titleView.setVisibility(View.VISIBLE);
                checkBox.setVisibility(View.GONE);
                intPicker.setVisibility(View.GONE);
                // Reuses the selected variable declared in the OPTION_SINGLE case, since both
                // cases share one switch scope.
                selected = ((Boolean) ((Pair<String, Boolean>) ((ArrayList) groups.values().toArray()[groupPosition]).get(childPosition)).second);
                entryData.setBackgroundColor(LPApplication.getInstance().getResources().getColor(selected ? R.color.my_profile_selector_gray : R.color.white));
                entryData.setTag(entryData.getId(), new Integer(selected ? 1 : 0));

                entryData.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (int i = 0; i < ((ArrayList) groups.values().toArray()[groupPosition]).size(); i++) {
                            ((ArrayList) groups.values().toArray()[groupPosition]).set(i, new Pair<String, Boolean>(((Pair<String, Boolean>) ((ArrayList) groups.values().toArray()[groupPosition]).get(i)).first, false));
                        }
                        ((ArrayList) groups.values().toArray()[groupPosition]).set(childPosition, new Pair<String, Boolean>(((Pair<String, Boolean>) ((ArrayList) groups.values().toArray()[groupPosition]).get(childPosition)).first, ((Integer) v.getTag(entryData.getId())) != 1 ? true : false));
                        User user = LPApplication.getInstance().getApiClient().getCurrentUser();
                        GenderOptionField field = (GenderOptionField) groups.keySet().toArray()[groupPosition];

                        // A sexId of 1 picks the male option list and any other value the female
                        // list; both are indexed by child position.
                        Integer value = Integer.parseInt(user.sexId == 1 ? field.getMaleOptions()[childPosition].value : field.getFemaleOptions()[childPosition].value);
                        user.getBlocks().get(field.code).getAttr(field.title).setValue(String.valueOf(value));
                        adapter.notifyDataSetChanged();
                        LPApplication.getInstance().setProfileChanged(true);
                        user.getBlocks().get(field.code).setHidden(true);

                    }
                });
                break;
        }
        return container;
    }






    public ViewGroup getChildContainer(View convertView, ViewGroup parent) {
        // Any ViewGroup passed as convertView is reused as the child row; otherwise a new child
        // layout is inflated.
        if (convertView instanceof ViewGroup)
            return (ViewGroup) convertView;

        return (ViewGroup) LayoutInflater.from(parent.getContext()).inflate(R.layout.view_expandable_list_child, null);
    }







    @Override
    public void onKeyboardVisibilityChanged(boolean opened, int keyboardHeight) {
        // The app-wide keyboard height is updated only on an open event whose height differs from
        // the one stored.
        if (opened) {
            this.keyboardHeight = keyboardHeight;
            if (LPApplication.getInstance().getKeyboardHeight() != this.keyboardHeight) {
                int currentHeight = context.getResources().getDisplayMetrics().heightPixels;
                // A height counts only if it is above a fifth of the screen height. For example,
                // on a 1920 px screen the limit is 384, so a reported 300 is not stored.
                if (this.keyboardHeight > currentHeight / 5) LPApplication.getInstance().setKeyboardHeight(this.keyboardHeight);
            }
        }
        // Fires only on the open-to-closed transition, because keyboardVisible still holds the
        // previous state at this point. The host resets through initState, and every row is
        // rebuilt.
        if (!opened && keyboardVisible != opened) {
            hostPanel.initState();
            adapter.notifyDataSetChanged();
        }
        keyboardVisible = opened;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child reports as selectable, so the list passes taps on child rows through to
        // them.
        return true;
    }
}

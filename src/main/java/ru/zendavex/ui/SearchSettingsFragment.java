/*
 * Shows and edits the current user's search filters: location, age range, which genders to look
 * for, meeting purpose, and the online and near-me switches. initState() fills the working fields
 * from the "searchData" preferences, using keys made of the user's login plus a suffix. When
 * nothing is stored, it falls back to the user's profile and its "meet" block. onCreateView()
 * builds the widgets from those fields, and widget listeners write edits back into the same
 * fields. releaseState() copies the fields and widget states into the preferences and the "meet"
 * block, asks the SearchManager listener to reload, and uploads the block on a background thread.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.gamemeet.datingapp.best.date.R;

import ru.zendavex.adapter.LocationSuggestAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.blocks.BlockRepository;
import ru.zendavex.data.blocks.FieldGroup;
import ru.zendavex.data.blocks.FieldOption;
import ru.zendavex.data.blocks.SingleOptionField;
import ru.zendavex.data.location.City;
import ru.zendavex.data.location.Country;
import ru.zendavex.data.location.Location2;
import ru.zendavex.data.location.Region;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.search.SearchManager;
import ru.zendavex.utill.ProgressTask;
import ru.zendavex.view.DelayAutoCompleteTextView;
import ru.zendavex.view.RangeSeekBar;

public class SearchSettingsFragment extends BaseFragment {

    /**
     * The checked state of these two toggles together encodes searchWho, and releaseState() reads
     * them back into that code.
     */
    private ToggleButton femaleButton, maleButton;
    private SwitchCompat onlineSwitch;
    private SwitchCompat nearMeSwitch;
    private DelayAutoCompleteTextView locationView;
    private Spinner purposeSpinner;
    /**
     * Runs parallel to the spinner entries. Index 0 is the "any" entry with id 0, and each later
     * index holds the numeric value of the matching purpose option.
     */
    private int[] purposeIds;
    private User user;
    private SharedPreferences prefs;
    /**
     * Working copies of the filters. initState() loads them and the widget listeners change them;
     * searchWho is a code from 0 to 3 for which gender toggles are on.
     */
    private int ageFrom, ageTo, searchWho, purpose;
    private boolean searchOnline, searchNear;
    /**
     * Set through setListener(). When present, it is asked to reload settings after each save, and
     * it also gates the logged send event.
     */
    private SearchManager listener;
    /**
     * The current location parts. They stay null until initState() runs, and a pick from the
     * suggestion list replaces all three.
     */
    private City city = null;
    private Country country = null;
    private Region region = null;

    /**
     * Create the view, plus set adapters and listeners
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // The user supplies the login used in every preference key and the fallback values.
        // initState() dereferences it, so it must be non-null.
        user = LPApplication.getInstance().getApiClient().getCurrentUser();

        rootView = inflater.inflate(R.layout.fragment_search_settings, null);
        UserHomeActivity.contentView = rootView;
        UserHomeActivity.getInstance().onDataReady();

        // initState() reads from this file, so prefs must be assigned before that call.
        prefs = LPApplication.getInstance().getSharedPreferences(
                "searchData", Context.MODE_PRIVATE);

        // Must run before the widget setup below, because that setup reads the loaded fields.
        initState();

        maleButton = (ToggleButton) rootView.findViewById(R.id.radio_male);
        femaleButton = (ToggleButton) rootView.findViewById(R.id.radio_female);
        locationView = (DelayAutoCompleteTextView) rootView.findViewById(R.id.location);
        final Location2 location = new Location2(country, region, city);
        locationView.setText(location.toString());
        locationView.setAdapter(new LocationSuggestAdapter(getActivity(), 9));
        locationView.setLoadingIndicator((ProgressBar) rootView.findViewById(R.id.progress_bar));
        locationView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View clickedView, int position, long id) {
                // Suggestion items are Location2 objects. Picking one replaces city, region and
                // country together.
                Location2 selectedLocation = (Location2) parent.getItemAtPosition(position);
                city = selectedLocation.getCity();
                region = selectedLocation.getRegion();
                country = selectedLocation.getCountry();
                // Completing the text, hiding the keyboard and giving focus to the root view let
                // the field lose focus. The listener below then shows the newly selected location.
                locationView.performCompletion();
                LPApplication.getInstance().hideKeyboard(getActivity(), 0);
                rootView.requestFocus();
            }
        });
        locationView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean gainFocus) {
                // The field is cleared on focus so the user types a fresh query. On losing focus
                // it shows the stored parts again, so text typed but never picked from the list is
                // dropped and the last selection is kept.
                if(!gainFocus) {
                    Location2 l = new Location2(country, region, city);
                    locationView.setText(l.toString());
                } else locationView.setText("");
            }
        });
        onlineSwitch = (SwitchCompat) rootView.findViewById(R.id.toggle_online);
        nearMeSwitch = (SwitchCompat) rootView.findViewById(R.id.toggle_nearme);

        RelativeLayout rl = (RelativeLayout) rootView.findViewById(R.id.age_pickers_layout);
        final TextView txtAgeFrom = (TextView)rootView.findViewById(R.id.txt_age_from_value);
        final TextView txtAgeTo = (TextView)rootView.findViewById(R.id.txt_age_to_value);
        ((TextView)rootView.findViewById(R.id.txt_age_from_value)).setText(String.valueOf(ageFrom));
        ((TextView)rootView.findViewById(R.id.txt_age_to_value)).setText(String.valueOf(ageTo));
        // The age bar is created in code with a fixed range of 18 to 79 and added to the age
        // layout below. Its thumbs start at the loaded ageFrom and ageTo.
        RangeSeekBar seek = new RangeSeekBar<Integer>(18, 79, getActivity(), R.drawable.range_seekbar_thumb, R.drawable.range_seekbar_thumb);
        seek.setMinimumHeight(12);
        seek.setSelectedMinValue(ageFrom);
        seek.setSelectedMaxValue(ageTo);
        // Each drag writes both ends straight into ageFrom and ageTo and refreshes the two labels.
        // Nothing is persisted until releaseState().
        seek.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Integer minValue, Integer maxValue) {
                ageFrom = minValue;
                ageTo = maxValue;
                txtAgeFrom.setText(String.valueOf(ageFrom));
                txtAgeTo.setText(String.valueOf(ageTo));
            }
        });
        rl.addView(seek);

        try {
            // A code outside 0 to 3 leaves both toggles as inflated from the layout.
            switch (searchWho) {
                case 0:
                    maleButton.setChecked(false);
                    femaleButton.setChecked(false);
                    break;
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
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Styled once here for the loaded state, then again by each toggle's listener on every
        // change.
        styleGenderButton(maleButton, 1);
        styleGenderButton(femaleButton, 2);
        femaleButton
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        styleGenderButton(femaleButton, 2);
                    }
                });
        maleButton
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                        styleGenderButton(maleButton, 1);
                    }
                });
        onlineSwitch.setChecked(searchOnline);
        // The stored near-me value is applied only when the location tracker reports its settings
        // satisfied; otherwise the switch starts off.
        if (LPApplication.getInstance().getLocationTracker().isSettingsSatisfied())
            nearMeSwitch.setChecked(searchNear);
        else nearMeSwitch.setChecked(false);

        nearMeSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                Log.v("TEST", " LPApplication.getInstance().getLocationTracker().isSettingsSatisfied():" +
                LPApplication.getInstance().getLocationTracker().isSettingsSatisfied());
                // Any change made while location settings are not satisfied forces the switch off
                // and shows a toast.
                if (!LPApplication.getInstance().getLocationTracker().isSettingsSatisfied()) {
                    buttonView.setChecked(false);
                    LPApplication.getInstance().showToast(R.string.str_gps_location_disabled, 0);
                }
            }
        });

        purposeSpinner = (Spinner) rootView.findViewById(R.id.look_for_target);
        // The options come from the cached "meet" block's "m_purp_new" field, and the cast
        // requires that field to be a SingleOptionField.
        SingleOptionField purposeField = (SingleOptionField)
                ((FieldGroup) BlockRepository.getBlocksCache().get("meet"))
                        .getFields().get("m_purp_new");
        // Both arrays are one longer than the options to hold the leading "any" entry. For
        // example, three options give four entries: id 0, then each option's value.
        String[] purposeDescriptions = new String[purposeField.getOptions().length + 1];
        purposeIds = new int[purposeField.getOptions().length + 1];

        purposeDescriptions[0] = getString(R.string.str_search_settings_purpose_any);
        purposeIds[0] = 0;

        int fieldOpinionCounter = 1;
        int selectedPurposeIndex = 0;

        for(FieldOption p : purposeField.getOptions()) {
            purposeDescriptions[fieldOpinionCounter] = p.label;
            // Each option value must parse as an integer, otherwise Integer.valueOf throws
            // NumberFormatException.
            purposeIds[fieldOpinionCounter] = Integer.valueOf(p.value);
            // A stored purpose that matches no option leaves the selection on index 0, the "any"
            // entry. If two options share a value, the later one wins.
            if(purposeIds[fieldOpinionCounter] == purpose) selectedPurposeIndex = fieldOpinionCounter;
            fieldOpinionCounter++;
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getActivity(), R.layout.view_autocompletion, purposeDescriptions);
        purposeSpinner.setAdapter(dataAdapter);
        purposeSpinner.setSelection(selectedPurposeIndex);
        purposeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                // Maps the position back through purposeIds, so choosing "any" stores 0.
                purpose = purposeIds[position];
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Outside the Russian locale these rows are hidden. Their switches still hold values, and
        // releaseState() saves them.
        if (!LPApplication.locale.getLanguage().equals("ru")) {
            rootView.findViewById(R.id.near_me_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.online_container).setVisibility(View.GONE);
        }

        // Report the search settings screen
        LPApplication.logEvent("search_change", null);

        // With a listener attached, SearchManager's static filtersChanged flag is cleared when
        // this screen opens.
        if(listener != null) SearchManager.filtersChanged = false;


        return rootView;
    }

    /**
     * Colors a gender toggle for its state. Checked gives a solid male or female background with
     * white text and icon; unchecked gives a white background with text and icon tinted in that
     * colour. Only idx 1 selects the male colour, and any other value selects the female one.
     */
    private void styleGenderButton(ToggleButton btn, int idx) {

        // Index 0 of getCompoundDrawables() is the left icon, wrapped so it can be tinted.
        Drawable icon = DrawableCompat.wrap(btn.getCompoundDrawables()[0]);
        if (btn.isChecked()) {
            btn.setBackgroundColor(getResources().getColor(
                    idx == 1 ? R.color.male_color : R.color.female_color));
            DrawableCompat.setTint(icon, getResources().getColor(android.R.color.white));
            btn.setTextColor(getResources().getColor(android.R.color.white));
        } else {
            int color = getResources().getColor(
                    idx == 1 ? R.color.male_color : R.color.female_color);
            btn.setBackgroundColor(getResources().getColor(R.color.white));
            DrawableCompat.setTint(icon, color);
            btn.setTextColor(color);
        }

        btn.invalidate();
    }

    /**
     * Loads the filter fields from preferences. Location ids default to the user's own ids, and
     * the names default to empty. Ages and gender default to the "meet" block's m_bage, m_tage and
     * m_pol attributes, or to the user's age, that age plus 3, and 0 when those attributes are
     * empty. For example, a user aged 25 with empty attributes and nothing stored gets ages 25 to
     * 28 and searchWho 0. Requires prefs and user to be set.
     */
    public void initState() {

        int cityID, regionID, countryID;
        String cityName, regionName, countryName;
        cityID = prefs.getInt(user.login + "_citiID", user.cityId);
        regionID = prefs.getInt(user.login + "_regionID", user.regionId);
        countryID = prefs.getInt(user.login + "_countryID", user.countryId);
        cityName = prefs.getString(user.login + "_citiName", "");
        regionName = prefs.getString(user.login + "_regionName", "");
        countryName = prefs.getString(user.login + "_countryName", "");
        // The nested branches below assign the same names as the line before them. So when all
        // three stored names are empty, all three names come from the profile.
        if(cityName.isEmpty() && regionName.isEmpty() && countryName.isEmpty()) {
            cityName = user.cityName; regionName = user.regionName; countryName = user.countryName;
            if (cityID == user.cityId) cityName = user.cityName;
            else {
                if (regionID == user.regionId) regionName = user.regionName;
                else {
                    if (countryID == user.countryId) countryName = user.countryName;
                }
            }
        }
        // Every part is built even when its id or name is empty, so the three location fields are
        // non-null after this call.
        city = new City(cityID, cityName); region = new Region(regionID, regionName); country = new Country(countryID, countryName);
        Log.v("TEST", "countryId:"+ countryID + " regionId:" + regionID + " cityId:" + cityID + "countryName:"
            + countryName + " regionName:" + regionName + " cityName:" + cityName);
        // These attribute-based values are only defaults that stored preferences override. They
        // are parsed with Integer.parseInt below, so a non-numeric attribute throws
        // NumberFormatException.
        String ageFromVal = ((UserBlock) user.getBlocks().get("meet")).getAttr("m_bage").getValue().length() == 0 ?
                String.valueOf(user.age) : ((UserBlock) user.getBlocks().get("meet")).getAttr("m_bage").getValue();
        String ageToVal = ((UserBlock) user.getBlocks().get("meet")).getAttr("m_tage").getValue().length() == 0 ?
                String.valueOf(user.age + 3) : ((UserBlock) user.getBlocks().get("meet")).getAttr("m_tage").getValue();
        String searchVal = ((UserBlock) user.getBlocks().get("meet")).getAttr("m_pol").getValue().length() == 0 ?
                String.valueOf(0) : ((UserBlock) user.getBlocks().get("meet")).getAttr("m_pol").getValue();

        ageFrom = prefs.getInt(user.login + "_bage", Integer.parseInt(ageFromVal));
        ageTo = prefs.getInt(user.login + "_tage", Integer.parseInt(ageToVal));
        searchWho = prefs.getInt(user.login + "_searchWho", Integer.parseInt(searchVal));
        // Purpose defaults to 0, the "any" spinner entry, and both switches default to on.
        purpose = prefs.getInt(user.login + "_searchPurp", 0);
        searchOnline = prefs.getBoolean(user.login + "_searchOnline", true);
        searchNear = prefs.getBoolean(user.login + "_searchNear", true);
    }

    /**
     * Saves the filters, updates the "meet" block and sends it to the server. It runs both from
     * the Ok button and from onSaveInstanceState, so every save-state pass also triggers an upload.
     */
    public void releaseState() {
        SharedPreferences.Editor edit = prefs.edit();

        // Each location part is stored as an id and a name under the keys initState() reads. A
        // null part is written as 0 and an empty string.
        edit.putInt(user.login + "_citiID", city != null ? city.id : 0);
        edit.putInt(user.login + "_regionID", region != null ? region.id : 0);
        edit.putInt(user.login + "_countryID", country != null ? country.id : 0);
        edit.putString(user.login + "_citiName", city != null ? city.getName() : "");
        edit.putString(user.login + "_regionName", region != null ? region.getName() : "");
        edit.putString(user.login + "_countryName", country != null ? country.getName() : "");

        // Each age is written to preferences and also mirrored as a string into the "meet" block
        // that is uploaded below.
        edit.putInt(user.login + "_bage", ageFrom);
        ((UserBlock) user.getBlocks().get("meet")).getAttr("m_bage").setValue(String.valueOf(ageFrom));
        edit.putInt(user.login + "_tage", ageTo);
        ((UserBlock) user.getBlocks().get("meet")).getAttr("m_tage").setValue(String.valueOf(ageTo));
        // Maps the two buttons back to the searchWho codes read in onCreateView(): 0 none, 3 both, 1 male, 2
        // female.
        if (!maleButton.isChecked() && !femaleButton.isChecked()) {
            edit.putInt(user.login + "_searchWho", 0);
            ((UserBlock) user.getBlocks().get("meet")).getAttr("m_pol").setValue(String.valueOf(0));
        } else if (maleButton.isChecked() && femaleButton.isChecked()) {
            edit.putInt(user.login + "_searchWho", 3);
            ((UserBlock) user.getBlocks().get("meet")).getAttr("m_pol").setValue(String.valueOf(3));
        } else if (maleButton.isChecked() && !femaleButton.isChecked()) {
            edit.putInt(user.login + "_searchWho", 1);
            ((UserBlock) user.getBlocks().get("meet")).getAttr("m_pol").setValue(String.valueOf(1));
        } else if (!maleButton.isChecked() && femaleButton.isChecked()) {
            edit.putInt(user.login + "_searchWho", 2);
            ((UserBlock) user.getBlocks().get("meet")).getAttr("m_pol").setValue(String.valueOf(2));
        }

        // Stores the option value from purposeIds, not the spinner position.
        edit.putInt(user.login + "_searchPurp", purpose);
        edit.putBoolean(user.login + "_searchOnline", onlineSwitch.isChecked());

        // Near-me is saved only when location settings are satisfied; otherwise the previously
        // stored value stays.
        if (LPApplication.getInstance().getLocationTracker() != null &&
                LPApplication.getInstance().getLocationTracker().isSettingsSatisfied())
            edit.putBoolean(user.login + "_searchNear", nearMeSwitch.isChecked());

        // commit() writes synchronously, so the values are on disk before the listener is asked to
        // reload.
        edit.commit();

        if (listener != null) {
            listener.loadSettings(true);
        }
        // Send the updated "meet" block to the server
        new ProgressTask
                <UserBlock, Void, ApiResponse>
                (null) {

            // Runs the upload on a worker thread. The "meet" block passed to executeThreadPool()
            // arrives here as params.
            @Override
            protected ApiResponse doInBackground(UserBlock... params) {
                return saveBlock(params);
            }

            @Override
            protected void onPostExecute(ApiResponse r) {
                handleResult(r);
            }

            // Only the first block is uploaded. An empty array yields a failed response with code
            // -1 and the internet error message, and no request is made.
            protected ApiResponse saveBlock(UserBlock... blocks) {
                if (blocks == null || blocks.length == 0) {
                    return new ApiResponse(-1,
                            SearchSettingsFragment.this.getString(R.string.err_internet_failed),
                            "UserEditBlockActivity. refreshData. blocks = " + blocks + " == null || " + blocks.length + " == 0");
                }

                return LPApplication.getInstance().getApiClient()
                        .saveProfileBlock(blocks[0]);
            }

            // A failed response is only logged with its message; nothing is retried or shown to
            // the user.
            protected void handleResult(ApiResponse r) {
                super.onPostExecute(r);
                if(!r.success) Log.e("SearchSettingsFragment", r.message.toString());
            }
        }.executeThreadPool(((UserBlock) user.getBlocks().get("meet")));
    }



    /**
     * Create the "Ok" button, and set the menu to display it
     */
    @Override
    public boolean prepareMenu(Menu menu) {
        // Item id 1 is the one onOptionsItemSelected(MenuItem) treats as Ok.
        if (LPApplication.getInstance() != null && !UserHomeActivity.getInstance().isReady()) {
            // The Ok item is added only while UserHomeActivity reports that it is not ready.
            menu.add(0, 1, 0, LPApplication.getInstance().getString(R.string.str_status_ok))
                    .setIcon(R.drawable.action_bar_apply_icon)
                    .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        return true;
    }

    /**
     * Handle selected menu options
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Ok saves and uploads the filters and then closes the screen. Any other item returns
        // false so it can be handled elsewhere.
        if (item.getItemId() == 1) {

            // Functionality for the "Ok" button here
            releaseState();

            // The send event is logged only when a listener is attached.
            if (listener != null) {

                // Report the action
                LPApplication.logEvent("search_change_send", null);
            }

            // Leaves through the activity's back handling, so this screen closes right after the
            // save.
            getActivity().onBackPressed();

            return true;
        }

        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // releaseState() uses prefs, user and the widgets, so it depends on onCreateView() having
        // run first.
        releaseState();
    }

    /**
     * With no listener set, saves skip the reload and the logged send event.
     */
    public void setListener(SearchManager listener) {
        this.listener = listener;
    }

    /**
     * @see BaseFragment#getTitle()
     */
    @Override
    public String getTitle() {
        // Returns null while detached, because getString needs an attached context.
        if (getActivity() != null)
            return getString(R.string.str_search_settings);
        else
            return null;
    }

    @Override
    public void onVisible() {
    }
}

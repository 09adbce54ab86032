/*
 * Shows one section of the current user's questionnaire as an expandable list. onCreateView fills
 * three insertion-ordered maps from the user's blocks and the field definitions in
 * BlockRepository: meet, common (blocks "type" then "me") and self. It then shows only the layout
 * for the section chosen with setSection. Each map key is a ProfileField, and its value is a list
 * of label and selected pairs. Each block begins with a synthetic header entry, and its last entry
 * is marked required. Option fields become one pair per option, while text and int fields become a
 * single pair holding the raw value.
 */
package ru.zendavex.ui;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ExpandableListView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONObject;

import com.gamemeet.datingapp.best.date.R;

import ru.zendavex.adapter.ProfileAttributeAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.blocks.BlockRepository;
import ru.zendavex.data.blocks.FieldOption;
import ru.zendavex.data.blocks.GenderOptionField;
import ru.zendavex.data.blocks.MultiOptionField;
import ru.zendavex.data.blocks.ProfileField;
import ru.zendavex.data.blocks.SingleOptionField;
import ru.zendavex.data.blocks.StringField;
import ru.zendavex.data.user.User;
import ru.zendavex.data.user.UserBlock;
import ru.zendavex.data.user.UserBlockAttr;

public class QuestionnaireFragment extends BaseFragment {

    /**
     * Insertion order is display order, because the maps are handed straight to
     * ProfileAttributeAdapter.
     */
    private LinkedHashMap<ProfileField, ArrayList<Pair<String, Boolean>>> meetBlocks;
    private LinkedHashMap<ProfileField, ArrayList<Pair<String, Boolean>>> commonBlocks;
    private LinkedHashMap<ProfileField, ArrayList<Pair<String, Boolean>>> selfBlocks;
    private User user;
    Bundle bundle = new Bundle();
    private FragmentActivity activity;
    /**
     * initState acts only while this is positive and resets it to zero.
     */
    public int pendingLoads = 0;
    private int section = SECTION_ME;

    /**
     * The numbering is MEET 1, SELF 2, ME 3; the default section is ME.
     */
    static final int SECTION_MEET = 1;
    static final int SECTION_ME = 3;
    static final int SECTION_SELF = 2;

    public QuestionnaireFragment() {
        super();
    }


    @Override
    public String getTitle() {
        String result = "";
        // Returns an empty title when the application instance is not yet available; a section
        // outside the three constants also yields an empty title.
        if (LPApplication.getInstance() == null) return result;
        switch (section) {
            case SECTION_ME:
                result = LPApplication.getInstance().getString(R.string.str_other_user_profile_title);
                break;
            case SECTION_MEET:
                result = LPApplication.getInstance().getString(R.string.str_other_user_profile_meet);
                break;
            case SECTION_SELF:
                result = LPApplication.getInstance().getString(R.string.str_other_user_profile_about);
                break;
        }
        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LPApplication.trackScreen("MyQuestionaire");
        rootView = inflater.inflate(R.layout.fragment_my_questionnaire, null);
        activity = getActivity();
        UserHomeActivity.contentView = rootView;
        // The home activity is told its data is ready each time a questionnaire view is created.
        UserHomeActivity.getInstance().onDataReady();

        user = LPApplication.getInstance().getApiClient().getCurrentUser();

        meetBlocks = new LinkedHashMap<>();
        // All three lists are built whatever the section, and only the matching layout is then
        // made visible.
        fillBlockList(R.id.meet, meetBlocks, new String[]{"meet"});

        commonBlocks = new LinkedHashMap<>();
        fillBlockList(R.id.common, commonBlocks, new String[]{"type", "me"});

        selfBlocks = new LinkedHashMap<>();
        fillBlockList(R.id.self, selfBlocks, new String[]{"self"});

        if (section == SECTION_MEET) {
            rootView.findViewById(R.id.meet_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.self_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.common_layout).setVisibility(View.GONE);
        } else if (section == SECTION_ME) {
            rootView.findViewById(R.id.meet_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.self_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.common_layout).setVisibility(View.VISIBLE);
        } else {
            rootView.findViewById(R.id.meet_layout).setVisibility(View.GONE);
            rootView.findViewById(R.id.self_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.common_layout).setVisibility(View.GONE);
        }
        return rootView;
    }

    /**
     * position tracks the map size so that, after each block, the entry at position - 1 is that
     * block's last entry. Trace for common with "type" holding 3 attributes: the header makes the
     * size 1, the attributes bring position to 4, and index 3 is marked. "me" then adds a header
     * (position 5) and 2 attributes (position 7), and index 6 is marked. A block with no
     * attributes gets its own header marked.
     */
    private void fillBlockList(int listId, LinkedHashMap<ProfileField, ArrayList<Pair<String, Boolean>>> blocks, String[] blockArray) {
        ExpandableListView lister = (ExpandableListView) rootView.findViewById(listId);

        int position = 0;
        for(String blockKey : blockArray) {
            UserBlock block = user.getBlocks().get(blockKey);
            // Definitions are looked up by block.name, not by blockKey; the icon is taken from
            // that definition.
            addBlockHeader(blockKey, BlockRepository.getBlocksCache().get(block.name).getIcon(), blocks);
            position++;
            for (UserBlockAttr attr : block.getAttrs()) {
                // these attributes are hidden for the Turkish locale
                if ("tr".equals(LPApplication.getInstance().locale.getLanguage()) && ("hair".equals(attr.key) || "lprioo".equals(attr.key))) {
                    continue;
                }
                ProfileField field = BlockRepository.getBlocksCache().get(block.name).getFields().get(attr.key);
                switch (field.getType()) {
                    case INT:
                        addText(attr, field, 2, blocks);
                        break;
                    case STRING:
                        addText(attr, field, 1, blocks);
                        break;
                    case OPTION_SINGLE:
                        SingleOptionField extendedField = (SingleOptionField) field;
                        addOptionList(attr, extendedField, extendedField.getOptions(), extendedField.isOtherEnabled(), blocks);
                        break;
                    case OPTION_SINGLE_GENDER:
                        GenderOptionField genderField = (GenderOptionField) field;
                        FieldOption[] options;
                        // A sexId of 1 selects the male option labels and any other value selects
                        // the female ones. The user is read again from the API client rather than
                        // from the field.
                        if (LPApplication.getInstance().getApiClient().getCurrentUser().sexId == 1) options = genderField.getMaleOptions();
                        else options = genderField.getFemaleOptions();
                        addOptionList(attr, genderField, options, genderField.isOtherEnabled(), blocks);
                        break;
                    case OPTION_MULTI:
                        addMultiOption(attr, (MultiOptionField)field, blocks);
                        break;
                    default:
                        break;
                }
                // Set from the map size rather than incremented, so a field that was skipped or
                // failed to parse does not shift the required marker.
                position = blocks.size();
            }
            ((ProfileField) blocks.keySet().toArray()[position - 1]).setRequired(true);
        }

        ProfileAttributeAdapter profileAttributeAdapter = new ProfileAttributeAdapter(getActivity(), blocks, this);

        LayoutInflater layoutInflater = activity.getLayoutInflater();
        // The footer reuses the loading layout with its message hidden; initState later finds
        // loading_message under the self and common lists and clears its minimum height.
        View footerView = layoutInflater.inflate(R.layout.simple_loading, null);
        footerView.findViewById(R.id.loading_message).setVisibility(View.INVISIBLE);
        lister.addFooterView(footerView);
        lister.setFooterDividersEnabled(false);
        lister.setAdapter(profileAttributeAdapter);
        profileAttributeAdapter.notifyDataSetChanged();

        lister.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged (AbsListView view, int scrollState) {
                // The adapter's scrollPending flag mirrors list motion: any non-idle state sets it
                // and idle clears it.
                if (scrollState != AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    ((ProfileAttributeAdapter) ((ExpandableListView) view).getExpandableListAdapter()).scrollPending = true;
                } else {
                    ((ProfileAttributeAdapter) ((ExpandableListView) view).getExpandableListAdapter()).scrollPending = false;
                }
            }

            @Override
            public void onScroll (AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }

        });

        // Returning true consumes every touch, so taps on the footer never reach the list.
        footerView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch (View v, MotionEvent event) {
                return true;
            }
        });

    }

    public void initState() {
        // Skipped before the view exists or when no loads are pending.
        if (rootView == null || pendingLoads <= 0) return;
        rootView.findViewById(R.id.self).findViewById(R.id.loading_message).setMinimumHeight(0);
        rootView.findViewById(R.id.common).findViewById(R.id.loading_message).setMinimumHeight(0);
        pendingLoads = 0;
    }

    /**
     * The stored value is a bitmask: a plain integer, or a JSON object whose "value" field holds
     * the integer when an "other" text is allowed. An empty value or a parse failure leaves the
     * mask at 0, so no option is selected.
     */
    private void addMultiOption(UserBlockAttr attr, MultiOptionField field, LinkedHashMap<ProfileField, ArrayList<Pair<String, Boolean>>> target) {
        FieldOption[] options = field.getOptions();
        ArrayList<Pair<String, Boolean>> buttonArray = new ArrayList<>(options.length);
        boolean[] optionStates = new boolean[options.length];

        boolean hasOther = field.isOtherEnabled();
        String other = "";
        int value = 0;
        if (attr.getValue().length() > 0) {
            try {
                if (hasOther) {
                    JSONObject valueObj = new JSONObject(attr.getValue());
                    value = valueObj.getInt("value");
                    other = valueObj.get("other").toString().trim();
                } else
                    value = Integer.parseInt(attr.getValue());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        for (int i = 0; i < options.length; i++) {
            FieldOption option = options[i];
            // option values are 1-based bit positions in the stored mask
            int bitValue = (1 << Integer.valueOf(Integer.parseInt(option.value) - 1));
            optionStates[i] = false;
            if ((bitValue & value) != 0) {
                optionStates[i] = true;
            }
            Pair<String, Boolean> opt = new Pair<>(option.label, optionStates[i]);
            buttonArray.add(opt);
        }
        target.put(field, buttonArray);
    }

    /**
     * Selection is by exact string match between each option's value and the stored value. An
     * empty value, or a JSON object without "value", is treated as "0". Any exception, such as
     * malformed JSON, drops the whole field, so nothing is added to the map.
     */
    private void addOptionList(UserBlockAttr attr, ProfileField field, FieldOption[] optionKeys, boolean hasOther,
                               LinkedHashMap<ProfileField, ArrayList<Pair<String, Boolean>>> target) {
        try {
            ArrayList<Pair<String, Boolean>> buttonArray = new ArrayList<>(optionKeys.length);
            boolean[] optionStates = new boolean[optionKeys.length];

            String value = attr.getValue();
            if (hasOther && value.length() > 0) {
                JSONObject valueObj = new JSONObject(value);
                value = valueObj.optString("value").toString();
            }
            if (value.length() == 0) {
                value = "0";
            }

            for (int i = 0; i < optionKeys.length; i++) {
                optionStates[i] = false;
                if (optionKeys[i].value.equals(value)) {
                    optionStates[i] = true;
                }
                buttonArray.add(new Pair<String, Boolean>(optionKeys[i].label, optionStates[i]));
            }

            target.put(field, buttonArray);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Produces a single unselected pair carrying the raw attribute text.
     */
    private void addText(UserBlockAttr attr, ProfileField data, int type, LinkedHashMap<ProfileField, ArrayList<Pair<String, Boolean>>> target) {
        ArrayList<Pair<String, Boolean>> buttonArray = new ArrayList<Pair<String, Boolean>>();
        buttonArray.add(new Pair<String, Boolean>(attr.getValue(), false));
        target.put(data, buttonArray);
    }

    private void addBlockHeader(String blockName, String blockIcon, LinkedHashMap<ProfileField, ArrayList<Pair<String, Boolean>>> target) {
        ArrayList<Pair<String, Boolean>> buttonArray = new ArrayList<Pair<String, Boolean>>();
        buttonArray.add(new Pair<String, Boolean>(blockName, false));
        // The header is keyed by a new StringField of kind "block" that carries the block name and
        // icon, and its pair list holds the block name.
        target.put(new StringField(blockName, "block", blockIcon, null, null), buttonArray);
    }

    /**
     * Read in onCreateView, so it must be called before the view is created.
     */
    public void setSection(int section) {
        this.section = section;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onVisible() {

    }
}

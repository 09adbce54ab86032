/*
 * Builds and drives the side navigation drawer list. At construction it reads the drawer title and
 * tag arrays from resources, inflates one row view per title up front, and records which list
 * position each fragment name selects. getView hands back those prebuilt rows, colouring the
 * checked one and filling the profile row from the current user. onItemClick dispatches on the
 * row's tag character and opens a fragment through openFragment, which may show a trial offer
 * instead. An optional campaign row, taken from the "campaign" entry of the application's constant
 * dictionary, is inserted or removed by updateCampaignItem, which keeps titles, tags and row views
 * shifted together; the four badge fields filled at construction are refreshed by updateBadges.
 */
package ru.zendavex.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.design.widget.NavigationView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;
import com.readystatesoftware.viewbadger.BadgeView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Album;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.user.User;
import ru.zendavex.ui.BaseFragment;
import ru.zendavex.ui.CampaignSearchFragment;
import ru.zendavex.ui.DatingsFragment;
import ru.zendavex.ui.GeoChatTabsFragment;
import ru.zendavex.ui.LPDrawer;
import ru.zendavex.ui.MessagesTabsFragment2;
import ru.zendavex.ui.MyProfileFragment;
import ru.zendavex.ui.SearchTabsFragment;
import ru.zendavex.ui.SettingsFragment;
import ru.zendavex.ui.UserHomeActivity;
import ru.zendavex.ui.SympathyTabsFragment;
import ru.zendavex.ui.ViewsTabsFragment;
import ru.zendavex.utill.AppPreferences;
import ru.zendavex.utill.ProgressTask;

public class DrawerAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {

    private static int sectionRowIndex = 3;
    private static int noneIndex = -1;

    private static String galleryFacePrefix = "gallery_face_";
    /**
     * Index of the first row whose tag is '1'; the campaign row is inserted at this index, pushing
     * that row and all later ones down by one. Being static, it is shared by all instances, and
     * the constructor assigns it only while it is still negative, so the first adapter built fixes
     * it.
     */
    private static int campaignPosition = -1;

    // maps the tag character of a drawer item to the fragment names that belong to it
    private static final String[][] fragmentTable =
            {
                    {String.valueOf('0'), UserHomeActivity.classNameSixth, "ru.zendavex.ui.EditMyProfileFragment", "ru.zendavex.ui.MyQuestionnaireFragment"},
                    {String.valueOf('1'), UserHomeActivity.classNameFirst},
                    {String.valueOf('2'), "ru.zendavex.ui.DatingsFragment"},
                    {String.valueOf('3'), "my.ru.zendavex.ui.GeoChatCreateFragment.my", "ru.zendavex.ui.GeoChatCreateFragment", UserHomeActivity.classNameFifth, "ru.zendavex.ui.CurrentGeoChatFragment", "ru.zendavex.ui.GeoChatFragment.my", "my.ru.zendavex.ui.CurrentGeoChatFragment.my"},
                    {String.valueOf('4'), UserHomeActivity.classNameSecond, "ru.zendavex.ui.CurrentChatFragment"},
                    {String.valueOf('5'), UserHomeActivity.TAG},
                    {String.valueOf('6'), UserHomeActivity.classNameFourth},
                    {String.valueOf('7'), "ru.zendavex.ui.Dom2promoFragment"},
            };

    private final LayoutInflater inflater;
    /**
     * Row titles in list order, kept parallel to tagChars and rowViews; index 0 is the profile
     * row, whose title getView uses as a format pattern.
     */
    private ArrayList<String> titles;
    private LPDrawer drawer;
    private UserHomeActivity activity;
    private int rowHeight;
    /**
     * First character of each tag, parallel to titles; onItemClick and the constructor switch on
     * it, and 'y' marks the inserted campaign row.
     */
    private ArrayList<Character> tagChars;
    /**
     * Every row is inflated once here and reused; getView never inflates and ignores convertView.
     */
    private ArrayList<View> rowViews;
    public BadgeView sympathyBadge;
    public BadgeView viewsBadge;
    public BadgeView chatBadge;
    public BadgeView anonymousBadge;
    /**
     * Fragment name to row index, computed from the tag array before any campaign row is inserted,
     * which is why selectFragment adds the campaign offset itself.
     */
    private Hashtable<String, Integer> fragmentPositions = new Hashtable<String, Integer>();
    public ListView listView;
    public NavigationView navigationView;
    /**
     * Set by the row touch listener on press and reset to -1 on release; pressedTop and
     * pressedBottom hold the pressed row's vertical bounds at the moment of the press.
     */
    public int pressedPosition = -1;
    public int pressedTop = -1;
    public int pressedBottom = -1;

    /**
     * Stays 0 until a campaign with a positive id and a non-empty title is applied; a positive
     * value tells selectFragment and the removal branch that the campaign row is present.
     */
    public int campaignId = 0;
    private String campaignTitle = "";
    private String campaignAsk = "";

    /**
     * Guards the constructor's building of the lists and updateCampaignItem's edits to them;
     * getView, getCount and onItemClick read the lists without taking it.
     */
    public Object lock = new Object();

    Bitmap overlayBitmap = BitmapFactory.decodeResource(LPApplication.getInstance().getResources(), R.drawable.img_up_overlay_icon);

    /**
     * Resources come from the application instance; the activity supplies the inflater service and
     * is kept for the click-delay check and the geo chat agreement in onItemClick.
     */
    public DrawerAdapter(UserHomeActivity activity, LPDrawer drawer) {
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        titles = new ArrayList<String>(Arrays.asList(LPApplication.getInstance().getResources().getStringArray(R.array.drawer_items)));
        this.drawer = drawer;
        this.activity = activity;
        rowHeight = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.nav_driver_gallery_row_height);

        synchronized (lock)
        {
            // Each tag is matched whole against the first column of fragmentTable, and every name
            // in a matching table row is mapped to this row's index. Example: if the tag at index
            // 4 is "3", every geo chat name in that table row maps to 4.
            String[] tagArray = LPApplication.getInstance().getResources().getStringArray(R.array.drawer_items_tag_array);
            tagChars = new ArrayList<Character>(tagArray.length);

            for (int i = 0; i < tagArray.length; i++) {
                // charAt(0) needs every tag string to have at least one character.
                tagChars.add(i, tagArray[i].charAt(0));

                // Only the first row tagged '1' is taken, and only while the static position is
                // still unset.
                if (tagChars.get(i) == '1' && campaignPosition < 0) {
                    campaignPosition = i;
                }

                for (int j = 0; j < fragmentTable.length; j++) {
                    if (tagArray[i].equals(fragmentTable[j][0])) {
                        for (int k = 1; k < fragmentTable[j].length; k++) {
                            // If two rows carry the same tag, the later row overwrites the earlier
                            // index for each of that tag's names.
                            fragmentPositions.put(fragmentTable[j][k], i);
                        }
                    }
                }
            }

            // The loop below indexes tagChars by title index, so the tag array must be at least as
            // long as the title array.
            rowViews = new ArrayList<View>(titles.size());

            for (int i = 0; i < titles.size(); i++) {
                View rowView;
                BadgeView badgeView;

                // profile item
                if (i == 0) {
                    // listView has not been assigned yet during construction, so rows are inflated
                    // without a parent.
                    rowView = inflater.inflate(R.layout.view_drawer_profile_item, listView, false);
                    rowViews.add(i, rowView);
                }
                // other items
                else {
                    rowView = inflater.inflate(R.layout.view_drawer_item, listView, false);
                    rowViews.add(i, rowView);
                    TextView itemNameView = (TextView) rowView.findViewById(R.id.drawer_item_name);
                    ImageView itemIconView = (ImageView) rowView.findViewById(R.id.drawer_item_icon);
                    badgeView = (BadgeView) rowView.findViewById(R.id.drawer_item_badge);
                    badgeView.setBadgeBackgroundColor(LPApplication.getInstance().getResources().getColor(R.color.badge_color));

                    itemNameView.setText(titles.get(i));
                    // The badge is shown once and then made INVISIBLE rather than GONE, so it
                    // keeps its place in the layout until updateBadges gives it a count.
                    badgeView.show();
                    badgeView.setTextColor(LPApplication.getInstance().getResources().getColor(R.color.badge_text_color));
                    badgeView.setVisibility(View.INVISIBLE);

                    // Tags '3' to '6' also hand their badge view to the public fields read by
                    // updateBadges; a tag with no case here gets neither an icon nor a badge field
                    // from this code.
                    switch (tagChars.get(i)) {
                        case '1':
                            itemIconView.setImageResource(R.drawable.menu_search);
                            break;
                        case '2':
                            itemIconView.setImageResource(R.drawable.menu_game);
                            break;
                        case '3':
                            anonymousBadge = badgeView;
                            itemIconView.setImageResource(R.drawable.menu_anonymous_chat);
                            break;
                        case '4':
                            chatBadge = badgeView;
                            itemIconView.setImageResource(R.drawable.menu_chat);
                            break;
                        case '5':
                            viewsBadge = badgeView;
                            itemIconView.setImageResource(R.drawable.menu_views);
                            break;
                        case '6':
                            sympathyBadge = badgeView;
                            itemIconView.setImageResource(R.drawable.menu_sympathy);
                            break;
                    }
                }
            }
        }

        // Runs only after the three lists exist, because it may insert the campaign row into them.
        updateCampaignItem();
    }

    /**
     * Applies the campaign when the dictionary's "campaign" object has an id above 0 and a
     * non-empty title: a new row, tag 'y' and title go in at campaignPosition, and the campaign
     * fragment name is mapped to that index. A missing id defaults to 0 and fails the check,
     * leaving the earlier campaign fields untouched. Example: {"id": 12, "title": "Spring"}
     * inserts a row titled "Spring" at campaignPosition. When the dictionary holds no campaign,
     * the row is removed only if one was applied before.
     */
    public void updateCampaignItem() {
        synchronized (lock) {
            if (LPApplication.constantDictionary != null && LPApplication.constantDictionary.has("campaign")) {
                try {
                    JSONObject jsonCampaign = LPApplication.constantDictionary.getJSONObject("campaign");
                    int id = jsonCampaign.optInt("id", 0);
                    String title = jsonCampaign.optString("title", "");
                    String ask = jsonCampaign.optString("ask", "");

                    if (id > 0 && title.length() > 0) {
                        campaignId = id;
                        campaignAsk = ask;
                        campaignTitle = title;

                        View rowView = inflater.inflate(R.layout.view_drawer_item, listView, false);
                        // Inserting at campaignPosition shifts that row and all later ones down by
                        // one; tagChars and titles receive the same insertion below so the three
                        // lists stay aligned by index.
                        rowViews.add(campaignPosition, rowView);

                        TextView itemNameView = (TextView) rowView.findViewById(R.id.drawer_item_name);
                        itemNameView.setText(title);

                        fragmentPositions.put("ru.zendavex.ui.CampaignSearchFragment", campaignPosition);

                        ImageView itemIconView = (ImageView) rowView.findViewById(R.id.drawer_item_icon);
                        itemIconView.setImageResource(R.drawable.menu_campaign);
                        rowView.findViewById(R.id.drawer_item_badge).setVisibility(View.INVISIBLE);
                        tagChars.add(campaignPosition, 'y');
                        titles.add(campaignPosition, title);

                        // Keeps the highlight on the same item after the shift. Example: with
                        // campaignPosition 1 and selected position 3, position 4 becomes checked.
                        if (listView != null && listView.getSelectedItemPosition() >= campaignPosition) {
                            listView.setItemChecked(listView.getSelectedItemPosition() + 1, true);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // Runs only after a campaign was applied, removing the same index from all three
                // parallel lists.
                if (campaignId > 0 && campaignPosition >= 0) {
                    rowViews.remove(campaignPosition);
                    tagChars.remove(campaignPosition);
                    titles.remove(campaignPosition);
                    fragmentPositions.remove(UserHomeActivity.classNameFirst);

                    // Moves the check up by one when the selected item sat below the removed row,
                    // for example from 4 back to 3 with campaignPosition 1.
                    if (listView.getSelectedItemPosition() > campaignPosition) {
                        listView.setItemChecked(listView.getSelectedItemPosition() - 1, true);
                    }
                }
            }
        }
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int position) {
        return getTitle(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public String getTitle(int position) {
        return titles.get(position);
    }

    /**
     * Returns the prebuilt row for the position, so each row object keeps its views between calls;
     * the listeners below are attached again on every call, replacing the earlier ones. It reads
     * listView's checked position, so listView must be assigned before the list first asks for a
     * row.
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final View itemView;

        itemView = rowViews.get(position);

        // The checked row gets the selected colour and every other row the plain background, so a
        // redraw after setItemChecked moves the highlight.
        if (position == this.listView.getCheckedItemPosition()) {
            itemView.setBackgroundColor(LPApplication.getInstance().getResources().getColor(R.color.side_drawer_selected_item));
        } else {
            itemView.setBackgroundColor(LPApplication.getInstance().getResources().getColor(R.color.side_drawer_background));
        }

        User currentUser = LPApplication.getInstance().getApiClient().getCurrentUser();

        // Without a current user, rows are returned with only their background colour set and the
        // profile row is not filled.
        if (currentUser != null) {
            // profile item
            if (position == 0) {
                final TextView rankTextView = (TextView) itemView.findViewById(R.id.menu_rank);
                ImageView userAvatar = (ImageView) itemView.findViewById(R.id.user_avatar);
                ImageView userCover = (ImageView) itemView.findViewById(R.id.user_cover);
                // The profile title is a format pattern that receives the user's site position,
                // grouped by the default locale, and only the text after its first newline is
                // shown; without a newline indexOf gives -1 and the whole string is kept. Example:
                // pattern "Rank\n%s" with position 12345 shows "12,345" in an English locale.
                String rank = String.format(titles.get(position), NumberFormat.getNumberInstance().format(currentUser.positionOnSite));
                rankTextView.setText(rank.substring(rank.indexOf("\n") + 1, rank.length()));
                itemView.findViewById(R.id.profile_container).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        listView.setItemChecked(position, true);
                        // Going through openFragment applies its trial check, which lets
                        // classNameSixth through.
                        openFragment(new MyProfileFragment(), UserHomeActivity.classNameSixth, false);
                        LPApplication.logEvent("myprofile_show", null);
                    }
                });

                ImageView profileSettings = (ImageView) itemView.findViewById(R.id.profile_settings);
                profileSettings.setImageDrawable(LPApplication.getInstance().getTintedDrawable(R.drawable.menu_settings));
                profileSettings.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!LPApplication.isTablet) {
                            // unlocked
                            drawer.setDrawerLockMode(0);
                        }

                        listView.setItemChecked(position, true);
                        SettingsFragment fragment = new SettingsFragment();
                        fragment.hasOptionsMenu =  true;
                        // Shown directly through UserHomeActivity, so openFragment's trial check
                        // does not run; the edit-profile name is in the table row for tag '0', so
                        // fragmentPositions maps it back to that row.
                        UserHomeActivity.showFragment(fragment, "ru.zendavex.ui.EditMyProfileFragment", false);
                        // On phones the lock was just cleared, so closeDrawer closes the drawer;
                        // on tablets it stays.
                        closeDrawer();
                    }
                });

                itemView.findViewById(R.id.menu_up).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!LPApplication.isTablet) {
                            // unlocked
                            drawer.setDrawerLockMode(0);
                        }

                        // Requests the "up" payment service with origin "organic_up" and closes
                        // the drawer without changing the checked row.
                        ArrayList<NameValuePair> options = new ArrayList<NameValuePair>();
                        options.add(new BasicNameValuePair("origin", "organic_up"));

                        LPApplication.getInstance().getApiClient().makePaymentServiceRequest(null, "up", options);
                        LPApplication.logEvent("upprofile_show", null);
                        closeDrawer();
                    }
                });

                // On tablets the rank text and settings icon appear only in landscape; on phones
                // their visibility stays as the layout sets it.
                if (LPApplication.isTablet) {
                    rankTextView.setVisibility(LPApplication.screenOrientation == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);
                    itemView.findViewById(R.id.profile_settings).setVisibility(LPApplication.screenOrientation == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);
                }

                int avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.menu_avatar_size);

                ImageLoaderHelper.getInstance().loadUserAvatar(currentUser, userAvatar, true, avatarSize, avatarSize, null, true, 300, null, null);

                itemView.findViewById(R.id.user_crown).setVisibility(currentUser.isStar ? View.VISIBLE : View.GONE);
                ((TextView) itemView.findViewById(R.id.user_name)).setText(currentUser.name);

                String source = currentUser.avatarUrl;

                // The cover comes from the first album that is not locked and has a non-empty
                // cover, falling back to the avatar URL when none qualifies.
                for (Album album : currentUser.albums) {
                    if (!album.isLocked() && album.cover != null && !album.cover.isEmpty()) {
                        source = album.cover;
                        break;
                    }
                }

                ImageLoaderHelper.getInstance().loadImageWithSize(LPApplication.replaceLast(source, "@", "b_"), userCover, 0, true, 300, null, null, 5, 0, 0);
            }
            // other items
            else {
                TextView itemNameView = (TextView) itemView.findViewById(R.id.drawer_item_name);

                // On tablets item names appear only in landscape, leaving just the icons in
                // portrait.
                if (LPApplication.isTablet) {
                    itemNameView.setVisibility(LPApplication.screenOrientation == Configuration.ORIENTATION_LANDSCAPE ? View.VISIBLE : View.GONE);
                }
            }
        }

        final DrawerAdapter adapter = this;

        // On press it stores the row's position and bounds; on release it clears the position and
        // consumes the event by returning true. Any other action returns false and changes
        // nothing. Each stored change calls notifyDataSetChanged, so the list redraws its rows.
        itemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        pressedPosition = position;
                        pressedTop = view.getTop();
                        pressedBottom = view.getBottom();
                        adapter.notifyDataSetChanged();
                        break;
                    case MotionEvent.ACTION_UP:
                        pressedPosition = -1;
                        adapter.notifyDataSetChanged();
                        return true;
                }
                return false;
            }
        });

        return itemView;
    }

    /**
     * When isTestUser is set and the current user has trial subscription enabled, any name other
     * than classNameSixth, classNameSecond or classNameFifth triggers the elite_trial payment
     * request and events instead of the fragment; this path reads the current user without a null
     * check, so one must exist. Otherwise, on phones, the drawer is unlocked, the fragment is
     * shown, and the drawer is then closed.
     */
    public void openFragment(BaseFragment fragment, String fragmentName, boolean saveInBackStack) {
        if (UserHomeActivity.isTestUser && LPApplication.getInstance().getApiClient().getCurrentUser().isTrialSubscribeEnabled &&
                !fragmentName.equals(UserHomeActivity.classNameSixth) &&
                !fragmentName.equals(UserHomeActivity.classNameSecond) &&
                !fragmentName.equals(UserHomeActivity.classNameFifth)) {
            ArrayList<NameValuePair> options = new ArrayList<NameValuePair>();
            options.add(new BasicNameValuePair("origin", "promotrial"));
            options.add(new BasicNameValuePair("event", "purchase"));
            LPApplication.getInstance().getApiClient().makePaymentServiceRequest(null, "elite_trial", options);
            LPApplication.trackEvent("event", "promo", "elite", null);
            LPApplication.logEvent("premium_promo", null);
            return;
        }

        if (!LPApplication.isTablet) {
            // unlocked
            drawer.setDrawerLockMode(0);
        }

        UserHomeActivity.showFragment(fragment, fragmentName, saveInBackStack);

        if (!LPApplication.isTablet) {
            drawer.closeDrawer(navigationView);
        }
    }

    /**
     * Tablets never close the drawer here, and phones leave it open while it is locked open.
     */
    public void closeDrawer() {
        // 2: locked open
        if (!LPApplication.isTablet && drawer.getDrawerLockMode(navigationView) != 2) {
            drawer.closeDrawer(navigationView);
        }
    }

    /**
     * Checks the row mapped to a fragment name; unknown names change nothing. While a campaign is
     * shown, a stored index at or after campaignPosition is raised by one, except for the campaign
     * fragment's own index. Example: with campaignPosition 1, a name mapped to 3 checks row 4,
     * while the campaign name mapped to 1 checks row 1.
     */
    public void selectFragment(String fragmentClass) {
        if (fragmentPositions.get(fragmentClass) != null) {
            int itemPosition = fragmentPositions.get(fragmentClass);

            // the campaign row shifts every item below it
            if (this.campaignId > 0 && itemPosition >= campaignPosition && !"ru.zendavex.ui.CampaignSearchFragment".equals(fragmentClass)) {
                itemPosition++;
            }

            listView.setItemChecked(itemPosition, true);
        }
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // A click within 1000 ms after the activity's lastClickTime, or on the row already
        // checked, only closes the drawer. Example: lastClickTime 5000 and now 5600 is ignored.
        if (System.currentTimeMillis() < this.activity.lastClickTime + 1000 || position == this.listView.getCheckedItemPosition()) {
            closeDrawer();
            return;
        }

        // The row is checked before its action runs, so it stays checked even when the action
        // shows an agreement, a dialog or the trial offer instead of a fragment.
        this.listView.setItemChecked(position, true);

        switch (tagChars.get(position)) {
            case '1':
                openFragment(new SearchTabsFragment(), UserHomeActivity.classNameFirst, false);
                break;
            case '2':
                openFragment(new DatingsFragment(), "ru.zendavex.ui.DatingsFragment", false);
                break;
            case '3':
                // Until the user has agreed, the activity shows its geo chat agreement and no
                // fragment opens from this click.
                if (!AppPreferences.isAnonymousChatAgreed()) {
                    activity.showGeoChatAgreement();
                } else {
                    openFragment(new GeoChatTabsFragment(), UserHomeActivity.classNameFifth, false);
                }
                break;
            case '4':
                openFragment(new MessagesTabsFragment2(), UserHomeActivity.classNameSecond, false);
                break;
            case '5':
                openFragment(new ViewsTabsFragment(), UserHomeActivity.TAG, false);
                LPApplication.logEvent("looks_show", null);
                break;
            case '6':
                openFragment(new SympathyTabsFragment(), UserHomeActivity.classNameFourth, false);
                LPApplication.logEvent("sympathy_show_likeme", null);
                break;
            case '7':
                break;
            case 'y': {
                final CampaignSearchFragment searchResultsFragment = new CampaignSearchFragment();
                // The campaign search runs with the campaign title as its query.
                searchResultsFragment.setQuery(campaignTitle);

                // The yes/no question is asked until a report for this campaign id succeeds; after
                // that, clicks open the search directly.
                if (!AppPreferences.wasCampaignAsked(campaignId)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.getInstance(), R.style.AlertDialogStyle);
                    // Not cancelable, so the dialog closes only through yes or no.
                    builder.setMessage(campaignAsk).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            // Yes reports answer 1 through requestCampaignView on a background
                            // task; the campaign is marked asked and the answer saved only when
                            // the response succeeds, but the search opens either way.
                            new ProgressTask<String, Void, ApiResponse>(null) {

                                @Override
                                protected ApiResponse doInBackground(String... params) {
                                    return LPApplication.getInstance().getApiClient().requestCampaignView(campaignId, 1);
                                }

                                protected void onPostExecute(ApiResponse response) {
                                    super.onPostExecute(response);

                                    if (response.success) {
                                        AppPreferences.markCampaignAsked(campaignId);
                                        AppPreferences.setCampaignAnswer(campaignId, 1);
                                    }

                                    openFragment(searchResultsFragment, "ru.zendavex.ui.CampaignSearchFragment", false);
                                }

                            }.executeThreadPool();
                        }
                    }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();

                            // No follows the same path as yes with answer 0.
                            new ProgressTask<String, Void, ApiResponse>(null) {

                                @Override
                                protected ApiResponse doInBackground(String... params) {
                                    return LPApplication.getInstance().getApiClient().requestCampaignView(campaignId, 0);
                                }

                                protected void onPostExecute(ApiResponse response) {
                                    super.onPostExecute(response);

                                    if (response.success) {
                                        AppPreferences.markCampaignAsked(campaignId);
                                        AppPreferences.setCampaignAnswer(campaignId, 0);
                                    }

                                    openFragment(searchResultsFragment, "ru.zendavex.ui.CampaignSearchFragment", false);
                                }

                            }.executeThreadPool();
                        }
                    });

                    AlertDialog alert = builder.create();
                    alert.show();
                } else {
                    openFragment(searchResultsFragment, "ru.zendavex.ui.CampaignSearchFragment", false);
                }
                break;
            }
            // Tags without a case here, such as '0', are logged and close the drawer on phones.
            default:
                Log.e("DrawerLayoutAdapter", "DrawerLayout no action defined for position " + position);

                if (!LPApplication.isTablet) {
                    drawer.closeDrawer(navigationView);
                }
                break;
        }
    }

    /**
     * Returns early until all four badges exist, which needs rows tagged '3' to '6'. Each badge
     * shows its count from UserHomeActivity when above 0 and is otherwise emptied and made
     * INVISIBLE: chat from lastState, anonymous from chatMessageCount, views from
     * lastMultiplicity, sympathy from likeNewCount.
     */
    public void updateBadges() {
        if (chatBadge == null || viewsBadge == null || sympathyBadge == null || anonymousBadge == null) return;

        if (UserHomeActivity.lastState > 0) {
            chatBadge.setText(String.valueOf(UserHomeActivity.lastState));
            chatBadge.setVisibility(View.VISIBLE);
        } else {
            chatBadge.setText("");
            chatBadge.setVisibility(View.INVISIBLE);
        }

        if (anonymousBadge != null) {
            if (UserHomeActivity.chatMessageCount > 0) {
                anonymousBadge.setText(String.valueOf(UserHomeActivity.chatMessageCount));
                anonymousBadge.setVisibility(View.VISIBLE);
            } else {
                anonymousBadge.setText("");
                anonymousBadge.setVisibility(View.INVISIBLE);
            }
        }

        if (UserHomeActivity.lastMultiplicity > 0) {
            viewsBadge.setText(String.valueOf(UserHomeActivity.lastMultiplicity));
            viewsBadge.setVisibility(View.VISIBLE);
        } else {
            viewsBadge.setText("");
            viewsBadge.setVisibility(View.INVISIBLE);
        }

        if (UserHomeActivity.likeNewCount > 0) {
            sympathyBadge.setText(String.valueOf(UserHomeActivity.likeNewCount));
            sympathyBadge.setVisibility(View.VISIBLE);
        } else {
            sympathyBadge.setText("");
            sympathyBadge.setVisibility(View.INVISIBLE);
        }

        // Makes the list call getView again, which also reapplies the checked-row colours.
        this.notifyDataSetChanged();
    }

    /**
     * Tablets keep the drawer in place, so only phones toggle it between open and closed.
     */
    public void toggleDrawer() {
        if (LPApplication.isTablet) return;

        if (drawer.isDrawerOpen(navigationView)) {
            drawer.closeDrawer(navigationView);
        } else {
            drawer.openDrawer(navigationView);
        }
    }

    /**
     * Stops any running animation on a row: an ImageView counts as the icon itself, while any
     * other view is searched for its drawer_item_icon child. It then re-enables the view and
     * redraws the list; a null view is ignored.
     */
    public void refreshRow(View view) {
        if (view == null) {
            return;
        }

        if (view instanceof ImageView) {
            view.clearAnimation();
        } else {
            View iconView = view.findViewById(R.id.drawer_item_icon);

            if (iconView != null) {
                iconView.clearAnimation();
            }
        }

        view.setEnabled(true);
        view.invalidate();
        this.notifyDataSetChanged();
    }
}

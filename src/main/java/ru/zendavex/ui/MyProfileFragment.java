/*
 * Builds the current user's own profile screen: a header with name, age, zodiac sign, premium
 * crown, avatar and cover image, above a ViewPager with four tabs. onCreateView reads the current
 * user from the API client and builds the pager. onResume calls reload, which calls bindHeader to
 * refill the header from that cached user, and then refreshes the pager adapter. setTabIndex only
 * takes effect if it is called before onCreateView, because the index is handed to the profile tab
 * when that tab is created.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;

import ru.zendavex.adapter.FragmentListPagerAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Album;
import ru.zendavex.data.user.User;

public class MyProfileFragment extends BaseFragment {

    public static final String TAG = "w";

    /**
     * Passed to the profile tab as its pending action when the tabs are built; changing it after
     * onCreateView does not reach the existing tab.
     */
    private int tabIndex = 0;

    @Override
    public String getTitle() {
        return "";
    }

    private Activity activity;
    private User user;
    public FragmentListPagerAdapter pagerAdapter;
    ProfileFragment profileInfoTab;
    private ViewPager viewPager;
    private int headerHeight;

    public MyProfileFragment() {
        // Set in the constructor so the flag is already in place before any lifecycle callback
        // runs.
        hasOptionsMenu = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        headerHeight = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.user_profile_header_height);

        Log.e(TAG, "onCreateView");
        // The header and crown show whoever the API client reports at view creation; reload later
        // rebinds from this same object without fetching it again.
        user = LPApplication.getInstance().getApiClient().getCurrentUser();

        rootView = inflater.inflate(R.layout.fragment_my_profile_tabs, null);
        activity = getActivity();
        // QuestionnaireFragment writes this same static field in its own onCreateView, so it ends
        // up holding the view of whichever fragment was created last.
        UserHomeActivity.contentView = rootView;
        PagerTabStrip pagerTabStrip = (PagerTabStrip) rootView.findViewById(R.id.pager_title_strip);
        pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.pager_stripe_color));
        pagerTabStrip.setBackgroundColor(Color.TRANSPARENT);
        // The child fragment manager makes the tab fragments belong to this fragment rather than
        // to the activity.
        pagerAdapter = new FragmentListPagerAdapter(getChildFragmentManager());

        // The order of addFragment calls sets the tab order: 0 is profile info, 1 is the meet
        // questionnaire, 2 is the me questionnaire and 3 is the self questionnaire.
        profileInfoTab = new ProfileFragment();
        profileInfoTab.setPendingAction(tabIndex);
        pagerAdapter.addFragment(profileInfoTab);

        QuestionnaireFragment qestionnaire1 = new QuestionnaireFragment();
        qestionnaire1.setSection(QuestionnaireFragment.SECTION_MEET);
        pagerAdapter.addFragment(qestionnaire1);

        QuestionnaireFragment qestionnaire2 = new QuestionnaireFragment();
        qestionnaire2.setSection(QuestionnaireFragment.SECTION_ME);
        pagerAdapter.addFragment(qestionnaire2);

        QuestionnaireFragment qestionnaire3 = new QuestionnaireFragment();
        qestionnaire3.setSection(QuestionnaireFragment.SECTION_SELF);
        pagerAdapter.addFragment(qestionnaire3);

        viewPager = (ViewPager) rootView.findViewById(R.id.search_tab_list);
        viewPager.setAdapter(pagerAdapter);

        // keep all tabs in memory so they are not recreated on screen rotation
        viewPager.setOffscreenPageLimit(4);
        // The pager always opens on the first tab; tabIndex is consumed by ProfileFragment instead
        // of selecting a page.
        viewPager.setCurrentItem(0);

        // The crown is set here as well as in bindHeader, so it is correct before the first reload
        // in onResume.
        rootView.findViewById(R.id.premium_crown).setVisibility(user.isStar ? View.VISIBLE : View.INVISIBLE);

        return rootView;
    }

    private void bindHeader(View rootView) {
        if (user == null) return;

        String userName;
        if (user.name == null)
            userName = "\u0438\u043c\u044f \u043d\u0435\u0438\u0437\u0432\u0435\u0441\u0442\u043d\u043e";
        else
            userName = user.name.trim() + ", " + user.age;
        ((TextView) rootView.findViewById(R.id.profile_header_name)).setText(userName);

        ImageView zodiacImage = (ImageView) rootView.findViewById(R.id.profile_header_zodiac);
        TextView zodiacText = (TextView) rootView.findViewById(R.id.profile_header_zodiac_text);
        // A zodiac value of zero or less means none is set; INVISIBLE rather than GONE keeps the
        // header layout from shifting.
        if (user.zodiac > 0) {
            zodiacText.setText(user.getZodiacName());
            zodiacImage.setImageResource(user.getZodiacSignId());
            zodiacText.setVisibility(View.VISIBLE);
            zodiacImage.setVisibility(View.VISIBLE);
        } else {
            zodiacText.setVisibility(View.INVISIBLE);
            zodiacImage.setVisibility(View.INVISIBLE);
        }

        rootView.findViewById(R.id.premium_crown).setVisibility(user.isStar ? View.VISIBLE : View.INVISIBLE);

        ImageView userImageView = (ImageView) rootView.findViewById(R.id.profile_header_photo);
        // The base image size is increased by 2 when screenOrientation is 2, and the resulting
        // width is used for both sides of the avatar.
        int size = LPApplication.getInstance().computeColumnWidth(0, 0,
                LPApplication.baseImageSize + (LPApplication.screenOrientation == 2 ? 2 : 0));
        // Resizing the view to size by size makes it match the dimensions requested from the image
        // loader.
        ViewGroup.LayoutParams par = userImageView.getLayoutParams();
        par.height = size;
        par.width = size;

        ImageLoaderHelper.getInstance().loadUserAvatar(user, userImageView, true, size, size,
                null, true, 300, null, null);

        ImageView userCoverView = (ImageView) rootView.findViewById(R.id.user_cover);
        // Falls back to the avatar URL when no album is unlocked with a non-empty cover.
        String coverUrl = user.avatarUrl;
        // prefer the cover of the first unlocked album that has one
        for (Album album : user.albums) {
            if (!album.isLocked() && album.cover != null && !album.cover.isEmpty()) {
                coverUrl = album.cover;
                break;
            }
        }

        // Whether the URL comes from the avatar or from an album, it goes through the same
        // replaceLast rewrite before loading.
        ImageLoaderHelper.getInstance().loadImageWithSize(LPApplication.replaceLast(coverUrl, "@", "b_"), userCoverView, 0,
                true,
                300, null, null, 5, 0, 0);

        View userHeaderDim = rootView.findViewById(R.id.profile_header);
        View userHeaderColor = rootView.findViewById(R.id.profile_header_color_stub);
    }


    @Override
    public synchronized void reload() {
        if (user == null) return;
        bindHeader(rootView);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        if (user != null) {
            user.getId();
        }
    }

    @Override
    public void applyTopPadding() {
        rootView.setPadding(0, 0, 0, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume clears the padding, rebinds the header, and then notifies the adapter so the
        // tab pages and titles refresh.
        rootView.setPadding(0,0,0,0);
        reload();
        pagerAdapter.notifyDataSetChanged();
    }

    @Override
    public void onVisible() {

    }

    /**
     * Must be called before the view is created to have any effect.
     */
    public void setTabIndex(int tabIndex) {
        this.tabIndex = tabIndex;
    }
}

/*
 * Shows the karma rules as swipeable pages with a row of dot indicators beneath them. onCreateView
 * loads two parallel string arrays (chapter titles and chapter texts) and a layout array, draws
 * the dots for page 0, and attaches the inner adapter. The adapter inflates one page per layout
 * entry and fills its logo, title and text by position. A page-change listener redraws the dots to
 * highlight the selected page, and tapping the pager moves forward one page. Chapter text passes
 * through replaceRulezConstants, which fills in values from the app-wide constant dictionary.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;

public class KarmaRulezFragment extends BaseFragment
{

    private ViewPager pager;
    private KarmaRulezPagerAdapter adapter;
    private LinearLayout dotsContainer;
    private TextView[] dots;
    /**
     * Has one entry per page, and its length sets both the page count and the dot count. So
     * chapterTitles and chapters need at least this many entries, and a drawable named
     * karma_rulez_logo_N is looked up for each index N.
     */
    private int[] pageLayouts;
    private String[] chapterTitles;
    private String[] chapters;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        rootView = inflater.inflate(com.gamemeet.datingapp.best.date.R.layout.fragment_karma_rulez, null);

        chapterTitles = getResources().getStringArray(com.gamemeet.datingapp.best.date.R.array.karma_rulez_chapter_titles);
        chapters = getResources().getStringArray(com.gamemeet.datingapp.best.date.R.array.karma_rulez_chapters);
        pager = (ViewPager) rootView.findViewById(com.gamemeet.datingapp.best.date.R.id.view_pager);
        dotsContainer = (LinearLayout) rootView.findViewById(com.gamemeet.datingapp.best.date.R.id.layoutDots);
        // Nine identical layouts give nine pages; adding or removing an entry changes the pager
        // and the dots together.
        pageLayouts = new int[] {com.gamemeet.datingapp.best.date.R.layout.view_karma_rulez_page, com.gamemeet.datingapp.best.date.R.layout.view_karma_rulez_page,
                com.gamemeet.datingapp.best.date.R.layout.view_karma_rulez_page, com.gamemeet.datingapp.best.date.R.layout.view_karma_rulez_page,
                com.gamemeet.datingapp.best.date.R.layout.view_karma_rulez_page, com.gamemeet.datingapp.best.date.R.layout.view_karma_rulez_page,
                com.gamemeet.datingapp.best.date.R.layout.view_karma_rulez_page, com.gamemeet.datingapp.best.date.R.layout.view_karma_rulez_page,
                com.gamemeet.datingapp.best.date.R.layout.view_karma_rulez_page};

        // Runs before the adapter is set, so the first dot is highlighted from the start; it needs
        // pageLayouts to be assigned above.
        updateDots(0);
        adapter = new KarmaRulezPagerAdapter();
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(pageChangeListener);
        pager.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                // Moves to the next page. With nine pages and the pager on index 8, position is 9,
                // the check fails and the tap does nothing.
                int position = getItemOffset(1);
                if (position < pageLayouts.length)
                {
                    pager.setCurrentItem(position);
                }


            }
        });
        return rootView;
    }



    /**
     * Reacts only to a finished page selection; scrolling and state changes are ignored.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener()
    {
        @Override
        public void onPageSelected(int position)
        {
            updateDots(position);
        }

        @Override
        public void onPageScrollStateChanged(int state) {}

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}
    };

    /**
     * Rebuilds every dot instead of recoloring the old ones: it clears the container, adds one
     * light-grey bullet per page, then colors the bullet at position red. position must be below
     * the page count, or the array index throws.
     */
    private void updateDots(int position)
    {
        dots = new TextView[pageLayouts.length];
        dotsContainer.removeAllViews();

        for (int i = 0; i < dots.length; i++)
        {
            dots[i] = new TextView(getActivity());
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(0xffd8d8d8);
            dotsContainer.addView(dots[i]);
        }

        // Guards the highlight step when there are zero pages.
        if (dots.length > 0)
            dots[position].setTextColor(getResources().getColor(com.gamemeet.datingapp.best.date.R.color.karma_red_color));
    }


    /**
     * Returns the current page plus offset without clamping; the caller checks the range.
     */
    private int getItemOffset(int offset)
    {
        return pager.getCurrentItem() + offset;
    }

    @Override
    public String getTitle()
    {
        // Returns null while detached, because getString needs an attached activity.
        if (getActivity() != null)
            return getString(com.gamemeet.datingapp.best.date.R.string.str_neeed_more_karma_karma_laws);

        return null;
    }

    /**
     * Replaces each §key§ with its value from the "rulezconst" object in appConfig. For example,
     * key "price" with value "10" turns "costs §price§" into "costs 10". Keys and values are taken
     * literally. Without a config or keys, the text comes back unchanged.
     */
    private String replaceRulezConstants(String rulezText)
    {
        if (LPApplication.constantDictionary != null && LPApplication.constantDictionary.has("rulezconst"))
        {
            JSONObject rulezConst = LPApplication.constantDictionary.optJSONObject("rulezconst");
            if (rulezConst != null)
            {
                JSONArray rulezKeys = rulezConst.names();
                if (rulezKeys != null)
                {
                    for (int i = 0; i < rulezKeys.length(); i++)
                    {
                        String key = rulezKeys.optString(i);
                        if (key != null && !key.isEmpty())
                        {
                            // Replaces every occurrence of the key, handling keys in the order
                            // names() returns them, so a value that itself contains another §key§
                            // may be filled in by a later key.
                            rulezText = rulezText.replace("§" + key + "§", rulezConst.optString(rulezKeys.optString(i)));
                        }
                    }
                }
            }
        }


    return rulezText;
    }

    @Override
    public void onVisible() {}



    /**
     * Builds each page on demand from the fragment's arrays. getCount follows pageLayouts, and
     * isViewFromObject works because instantiateItem returns the page view itself as the page key.
     */
    public class KarmaRulezPagerAdapter extends PagerAdapter
    {
        private LayoutInflater inflater;

        @Override
        public Object instantiateItem(ViewGroup container, int position)
        {
            // Fetches the inflater from the activity for each page, so pages can only be built
            // while the fragment is attached.
            inflater = (LayoutInflater)
                    getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(pageLayouts[position], container, false);
            container.addView(view);
            ImageView chapterLogo = (ImageView) view.findViewById(com.gamemeet.datingapp.best.date.R.id.karma_rulez_chapter_logo);
            // Resolves the logo by name at runtime: page 3 looks up the drawable
            // karma_rulez_logo_3 in the package named by the package_name_for_resources string.
            chapterLogo.setImageResource(getResources().getIdentifier("karma_rulez_logo_" + position, "drawable", getResources().getString(com.gamemeet.datingapp.best.date.R.string.package_name_for_resources)));
            TextView title = (TextView) view.findViewById(com.gamemeet.datingapp.best.date.R.id.karma_rulez_chapter_title);
            title.setText(chapterTitles[position]);

            TextView description = (TextView) view.findViewById(com.gamemeet.datingapp.best.date.R.id.karma_rulez_chapter);
            // Substitutes the config constants into the chapter text before it is shown.
            description.setText(replaceRulezConstants(chapters[position]));
            return view;
        }

        @Override
        public int getCount()
        {
            return pageLayouts.length;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object)
        {
            // Removes the same view that instantiateItem added and returned.
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object o)
        {
            return view == o;
        }
    }
}

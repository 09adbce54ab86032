/*
 * Shows a five-page intro in a ViewPager with a row of dot indicators and Skip, Next and Finish
 * buttons. Every page inflates the same layout; pages differ only by background drawable and by
 * header and description strings looked up by name from the page number. Selecting a page rebuilds
 * the dots and, on the last page (index 4), replaces Skip, Next and the dots with Finish. Finish
 * opens SplashActivity, closes this activity and records that the intro was shown. Skip always
 * routes to Finish, and Next does so on the last page.
 */
package ru.zendavex.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;

import ru.zendavex.utill.AppPreferences;

public class IntroActivity extends BaseActivity {

    private PageAdapter adapter;
    private ViewPager pager;
    private LinearLayout dotsLayout;

    private TextView[] dots;

    /**
     * layouts and backgrounds are both indexed by page position and must have the same length,
     * because the adapter's page count comes from layouts.length alone.
     */
    private int[] layouts;
    private int[] backgrounds;

    private int currentPage;

    private Button skipButton;
    private Button finishButton;
    private ImageButton nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        pager = (ViewPager) findViewById(R.id.view_pager);
        dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);

        layouts = new int[]{
                R.layout.view_intro_page,
                R.layout.view_intro_page,
                R.layout.view_intro_page,
                R.layout.view_intro_page,
                R.layout.view_intro_page
        };

        backgrounds = new int[]{
                R.drawable.intro_promo_back_1,
                R.drawable.intro_promo_back_2,
                R.drawable.intro_promo_back_3,
                R.drawable.intro_promo_back_2,
                R.drawable.intro_promo_back_1
        };

        // This must run after layouts is set, because updateDots sizes the dots from
        // layouts.length. It also sets currentPage to 0 before any page is selected.
        updateDots(0);

        adapter = new PageAdapter();
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(pageListener);

        pager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int nextPageOffset = getPageOffset(1);
                // With five pages, a tap on page 4 gives offset 5, which is not less than 5, so
                // the tap does nothing.
                if (nextPageOffset < layouts.length) {
                    pager.setCurrentItem(nextPageOffset);
                }
            }
        });

        skipButton = (Button) findViewById(R.id.skip_intro_btn);
        finishButton = (Button) findViewById(R.id.finish_intro_btn);

        finishButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(IntroActivity.this, SplashActivity.class));
                finish();
                AppPreferences.markIntroShown();
            }
        });

        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Skip reuses Finish's handler, so both buttons leave the intro the same way,
                // including marking it as shown.
                finishButton.callOnClick();
            }
        });

        nextButton = (ImageButton) findViewById(R.id.next_page_btn);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // currentPage is kept current by updateDots from onPageSelected. On page 3, 3 + 1
                // = 4 < 5 moves to page 4; on page 4, 5 is not less than 5, so the tap falls
                // through to Skip and then Finish.
                if (currentPage + 1 < layouts.length) {
                    pager.setCurrentItem(currentPage + 1);
                } else {
                    skipButton.callOnClick();
                }
            }
        });
    }

    private void updateDots(int currentPage) {
        this.currentPage = currentPage;
        // The dots are rebuilt from scratch on each call, and the old TextViews are removed from
        // the layout first.
        dots = new TextView[layouts.length];
        dotsLayout.removeAllViews();

        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            // The colour is ARGB: 0x1A000000 is black at alpha 26 of 255, about 10%. The selected
            // dot gets an opaque green.
            dots[i].setTextColor(0x1A000000);
            dotsLayout.addView(dots[i]);
        }

        // This guards an empty layouts array. currentPage must be a valid index below dots.length.
        if (dots.length > 0) {
            dots[currentPage].setTextColor(0xFF00E676);
        }
    }

    private int getPageOffset(int offset) {
        return pager.getCurrentItem() + offset;
    }

    ViewPager.OnPageChangeListener pageListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            updateDots(position);
            // The last index, 4, is written out in all four lines, so changing the page count
            // means changing each of them.
            finishButton.setVisibility(position == 4 ? View.VISIBLE : View.GONE);
            skipButton.setVisibility(position == 4 ? View.GONE : View.VISIBLE);
            nextButton.setVisibility(position == 4 ? View.GONE : View.VISIBLE);
            dotsLayout.setVisibility(position == 4 ? View.GONE : View.VISIBLE);
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    public class PageAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            View v = inflater.inflate(layouts[position], container, false);

            container.addView(v);

            v.findViewById(R.id.intro_page_root).setBackgroundResource(backgrounds[position]);

            // String ids are looked up by name with a 1-based page number; for example, position 2
            // gives str_intro_header_3. The lookup uses the package named by
            // package_name_for_resources, so each of these strings must exist there.
            int headerResId = getResources().getIdentifier("str_intro_header_" + (position + 1), "string", getResources().getString(R.string.package_name_for_resources));
            int descriptionResId = getResources().getIdentifier("str_intro_descr_" + (position + 1), "string", getResources().getString(R.string.package_name_for_resources));

            // The first and last pages use container type 1 and the middle pages use type 2. The
            // header and description views below are picked from the same container.
            if (position == 0 || position == 4) {
                v.findViewById(R.id.page_container_type_1).setVisibility(View.VISIBLE);
            } else {
                v.findViewById(R.id.page_container_type_2).setVisibility(View.VISIBLE);
            }

            TextView textHeader = (TextView) ((position == 0 || position == 4) ? v.findViewById(R.id.intro_header_1) : v.findViewById(R.id.intro_header_2));
            textHeader.setText(headerResId);

            TextView textDescription = (TextView) ((position == 0 || position == 4) ? v.findViewById(R.id.intro_description_1) : v.findViewById(R.id.intro_description_2));
            textDescription.setText(descriptionResId);

            return v;

        }

        @Override
        public int getCount() {
            return layouts.length;
        }

        @Override
        public boolean isViewFromObject(View v, Object obj) {
            // instantiateItem returns the page view itself as its key, so an identity check is
            // enough.
            return v == obj;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View v = (View) object;
            container.removeView(v);
        }

    }


}

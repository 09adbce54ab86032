/*
 * Shows campaign search results as a grid with the gallery section hidden. loadPeople keeps one
 * SearchGridAdapter and one LoadingAdapter across loads, clearing the adapter's users and
 * refilling it with the lists it is given. Its SearchManager is created once with search type 2
 * and the campaign id taken from UserHomeActivity.adapter. The title is whatever string was passed
 * to setQuery.
 */
package ru.zendavex.ui;

import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.gamemeet.datingapp.best.date.R;

import java.util.ArrayList;
import java.util.List;

import ru.zendavex.app.LPApplication;
import ru.zendavex.search.SearchManager;
import ru.zendavex.data.user.OtherUser;

public class CampaignSearchFragment extends SearchFragment {
    private String query;

    public CampaignSearchFragment() {
        this.hasOptionsMenu = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = super.onCreateView(inflater, container, savedInstanceState);
        LPApplication.trackScreen("CampaignSearch");
        Log.e("CampaignSearchFragment", "CampaignSearch onCreateView");
        return rootView;
    }

    @Override
    protected void loadGallery(ArrayList<OtherUser> your) {
        // The gallery list is ignored; its container is only hidden.
        rootView.findViewById(R.id.gallery_container).setVisibility(View.GONE);
    }

    @Override
    protected void loadPeople(ArrayList<OtherUser> nearby, ArrayList<OtherUser> allusers) {
        try {
            // The first call creates the adapter with titles hidden; later calls reuse it and drop
            // its previous search users.
            if (peopleAdapter == null) {
                peopleAdapter = new ru.zendavex.adapter.SearchGridAdapter(this);
                peopleAdapter.titlesHidden = true;
            }else{
                peopleAdapter.clearSearchUsers();
            }
            // Created only once, so the campaign id is read on the first load only.
            if (searchFilter == null) {
                searchFilter = new SearchManager(LPApplication.getInstance().getApiClient().getCurrentUser());
                searchFilter.setSearchType(2);
                searchFilter.setCampaignId(UserHomeActivity.adapter.campaignId);
            }
            searchFilter.geoMap=false;
            peopleAdapter.setTitle("");

            // The first load only creates the loading adapter. Every later load triggers
            // releaseState instead.
            if(loadingAdapter == null){
                loadingAdapter = new SearchFragment.LoadingAdapter(getActivity(), peopleAdapter);
            }else{
                releaseState();
            }

            listView.setAdapter(loadingAdapter);
            // Either list may be null, in which case it is skipped.
            if(allusers!=null) {
                peopleAdapter.addAll(allusers);
            }
            if(nearby != null){
                peopleAdapter.setNearbyUsers(nearby);
            }
            peopleAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            Log.e("CampaignSearchFragment", "", e);
        }
    }

    @Override
    public void applyTopPadding() {
        // Resets the grid only when returning from the search settings screen, identified by its
        // class name in title, after the filters have changed.
        if ("ru.zendavex.ui.SearchSettingsFragment".equals(title) && SearchManager.filtersChanged) {
            peopleAdapter.setTitle("");
            peopleAdapter.clearSearchUsers();
            peopleAdapter.clearNearbyUsers();
            searchFilter.geoMap = false;
            releaseState();
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration config) {
        if (this.getActivity() != null && config != null && peopleAdapter != null) {
            // In landscape, tablets add 1 column and phones add 3. For example, 3 base columns in
            // landscape on a phone gives 6.
            peopleAdapter.columns = LPApplication.gridColumns + ((config.orientation == Configuration.ORIENTATION_LANDSCAPE) ?
                    (LPApplication.isTablet ? 1 : 3) : 0);
            peopleAdapter.itemSize = LPApplication.getInstance().computeColumnWidth(6, 1, peopleAdapter.columns);
            // Cached section cells and views were sized for the old column width, so they are
            // cleared before redrawing.
            peopleAdapter.sectionCells.clear();
            peopleAdapter.sectionViews.clear();
            Log.v("TEST", "peopleAdapter.columnsCount:" + peopleAdapter.columns + " peopleAdapter.photoWidth:" + peopleAdapter.itemSize);
            peopleAdapter.notifyDataSetChanged();
        }
    }


    @Override
    public String getTitle() {
        return query;
    }

    public void setQuery(String query) {
        this.query = query;
    }


    /**
     * Supplies a new empty user list each time.
     */
    @Override
    protected List<OtherUser> initState() {
        return new ArrayList<>();
    }
}

/*
 * Backs an autocomplete field with Location2 suggestions. A Filter first picks a candidate pool:
 * either the fixed built-in list or results fetched through GeoSearch for the first three typed
 * characters. It then keeps the locations whose matchesPrefix accepts the typed text. Fetched
 * results stay cached in searchedLocations, with lastSearch, between filter runs, so later
 * keystrokes narrow the cached pool instead of searching again. publishResults swaps the matches
 * into filteredLocations, which getCount, getLocation and getView read.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;

import java.util.ArrayList;
import java.util.List;

import ru.zendavex.geo.GeoSearch;
import ru.zendavex.data.location.City;
import ru.zendavex.data.location.Country;
import ru.zendavex.data.location.Location2;
import ru.zendavex.data.location.Region;

public class LocationSuggestAdapter extends BaseAdapter implements Filterable {

    private final Context context;
    private List<Location2> filteredLocations;
    private ArrayList<Location2> allLocations = new ArrayList<Location2>();

    /**
     * Each row holds country, region and city ids in columns 0, 1 and 2 and pairs with the same
     * row of cityNames. That row's column 0 supplies the country and region names, and column 1
     * the city name.
     */
    private static final int locationIds [][] =  new int [][]{
    };

    private static final String cityNames [][] = new String [][]{

            {"",""},
            {"","Санкт-Петербург"},
            {"",""},
            {"",""},
            {"","Нижний Новгород"},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"","Ростов-на-Дону"},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""}
    };

    /**
     * Lowercased, trimmed text of the last query longer than two characters; it tells whether a
     * new three-character query is a prefix of what was already searched.
     */
    private String lastSearch = "";
    private List<Location2> searchedLocations;

    GeoSearch searcher;

    public LocationSuggestAdapter(Context context, int mode) {
        this.context = context;
        this.filteredLocations = new ArrayList<Location2>();
        searcher = new GeoSearch(mode);

        // Builds the fixed fallback pool, one Location2 per locationIds row, in table order.
        for (int i=0; i < locationIds.length; i++){
            Country country = new Country(locationIds[i][0]);
            country.setName(cityNames[i][0]);
            Region region = new Region(locationIds[i][1]);
            region.setName(cityNames[i][0]);
            City city = new City(locationIds[i][2]);
            city.setName(cityNames[i][1]);
            allLocations.add(new Location2(country,region,city));
        }
    }

    public int getCount() {
        return filteredLocations.size();
    }

    public Object getItem(int i) {
        return getLocation(i);
    }

    public Location2 getLocation(int i) {
        return filteredLocations.get(i);
    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflates only when no recycled row is given; otherwise the row is reused and only
            // its text is reset.
            view = inflater.inflate(R.layout.view_autocompletion, parent, false);
        }
        Location2 location = getLocation(position);
        ((TextView) view.findViewById(R.id.text1)).setText(location.toString());
        return view;
    }

    public Filter getFilter() {
        return new Filter() {
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();
                List<Location2> allSubSet = new ArrayList<Location2>();

                Log.v("TEST","constraint:"+constraint + " prevSearchString:"+ lastSearch + (searchedLocations!=null?"searchedLocations:"+searchedLocations.size():"searchedLocations null!"));

                if (constraint != null) {
                    // Retrieve the autocomplete results.
                    String loweredConstraint = constraint.toString().trim().toLowerCase();

                    // A new GeoSearch query runs when the text is exactly three characters and not
                    // a prefix of lastSearch, or when it is longer than two characters and nothing
                    // is cached. Example: typing m, mo, mos searches for mos; mosc then reuses
                    // that cache; deleting back to mos skips the search, because lastSearch mosc
                    // starts with mos.
                    if ((loweredConstraint.length() == 3 && !lastSearch.startsWith(loweredConstraint.toString())) ||
                            (loweredConstraint.length() > 2 && searchedLocations == null)) {
                        // The query is cut from the raw constraint, not the lowered one, and the
                        // fetch runs synchronously on the filter's worker thread.
                        searcher.setQuery(constraint.toString().substring(0,3));
                        searchedLocations = searcher.loadGeo(null);
                        allSubSet = searchedLocations;

                    } else if (searchedLocations!=null && constraint.length()>1 && searchedLocations.size() > 0) {
                        allSubSet = searchedLocations;
                    } else if (searchedLocations==null || constraint.length()<3) {
                        allSubSet = allLocations;
                    }


                    // Clearing the field drops the cache, so the next three-character entry
                    // searches again.
                    if (loweredConstraint.length()==0){
                        searchedLocations=null;
                    }

                    if (loweredConstraint.length()>2) {
                        lastSearch = loweredConstraint;
                    }

                    List<Location2> result = new ArrayList<Location2>();
                    for (Location2 location : allSubSet) {
                        if (location.matchesPrefix(loweredConstraint)) {
                            result.add(location);
                        }
                    }
                    results.values = result;
                    results.count = result.size();
                } else {
                    // A null constraint also drops the cache and returns a result with count 0.
                    searchedLocations=null;
                }

                return results;
            }

            protected void publishResults(CharSequence constraint, FilterResults results) {
                // With no matches, the old filteredLocations stays in place and the view is
                // invalidated rather than emptied.
                if (results != null && results.count > 0) {
                    filteredLocations = (List<Location2>) results.values;
                    notifyDataSetChanged();
                } else {
                    notifyDataSetInvalidated();
                }
            }
        };
    }


}

/*
 * Country, region and city triple built either from a JSON record or from explicit parts, with a
 * notSet flag for an empty location. toString renders the most specific named part followed by the
 * country, or a localized "not set" string. matchesPrefix compares a prefix against that
 * rendering.
 */
package ru.zendavex.data.location;

import com.gamemeet.datingapp.best.date.R;

import org.json.JSONObject;

import ru.zendavex.app.LPApplication;

public class Location2 {

    private Country country;
    private Region region;
    private City city;
    /**
     * Set to true only by the no-argument constructor, and by the three-argument one when given
     * all nulls or all zero ids.
     */
    private boolean notSet = false;

    public Location2() {
        country = new Country(0);
        region = new Region(0);
        city = new City(0);
        notSet = true;
    }
    
    public Location2(JSONObject json) {
        // The JSON describes one place whose own id and name are in "code" and "name". Non-zero
        // country and region codes mean a city, a country code alone means a region, and neither
        // means a country. Missing keys read as 0 or "".
        if (json.optInt("code_country", 0) != 0) {
            if (json.optInt("code_region", 0) != 0) {
                country = new Country(json.optInt("code_country", 0));
                region = new Region(json.optInt("code_region", 0));
                city = new City(json.optInt("code", 0));
                country.setName(json.optString("name_country", ""));
                region.setName(json.optString("name_region", ""));
                city.setName(json.optString("name", ""));
            } else {
                // Region-level record; city stays null.
                country = new Country(json.optInt("code_country", 0));
                region = new Region(json.optInt("code", 0));
                country.setName(json.optString("name_country", ""));
                region.setName(json.optString("name", ""));
            }
        }
        else {
            // Country-level record; region and city stay null, and notSet stays false even when
            // the code is 0.
            country = new Country(json.optInt("code", 0));
            country.setName(json.optString("name", ""));
        }

    }

    public Location2(Country country, Region region, City city) {
        this.country = country;
        this.region = region;
        this.city = city;
        // && binds tighter than ||, so this is true either for all three null or for all three
        // present with id 0. Any mix leaves notSet false.
        if (country==null && region==null && city==null || country!=null && country.id==0 && region!=null && region.id==0 && city!=null && city.id==0) {
            notSet = true;
        }
    }

    public boolean matchesPrefix(String prefix) {
        // The rendering is rebuilt on each call, and a rendering shorter than the prefix cannot
        // match. Example: "Paris, France" matches "par" case-insensitively.
        if (toString().length() < prefix.length()) {
            return false;
        }
        return toString().substring(0, prefix.length()).compareToIgnoreCase(prefix)==0;
    }

    public Country getCountry() {
        return country;
    }

    public Region getRegion() {
        return region;
    }

    public City getCity() {
        return city;
    }

    @Override
    public String toString() {
        StringBuilder loc = new StringBuilder(50);
        if (notSet) {
            loc.append(LPApplication.getInstance().getString(R.string.str_location_not_set));
        } else {
            // A city with a non-zero id hides the region, which shows only when the city is absent
            // or has id 0. Example: city 0, region "Bavaria" and country "Germany" give "Bavaria,
            // Germany".
            if (city!=null && city.id!=0) {
                loc.append(city.getName());
            }
            if ((city==null || city.id==0) && region!=null && region.id!=0) {
                loc.append(region.getName());
            }
            if (country!=null && country.id!=0) {
                // The comma appears only when a city or region name was written first.
                loc.append(loc.length()>0? ", " : "").append(country.getName());
            }
        }
        return loc.toString();
    }


}

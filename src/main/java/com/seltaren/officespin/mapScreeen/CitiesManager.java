/*
 * Keeps the city list and the selected city in static fields that every caller shares. loadCities
 * reads cities.json through XmlParser. In the one-argument form, the load callback fills the array
 * from the JSON using Gson. The two-argument form hands the text to the caller's listener instead
 * and sets nothing here. The lookups index the array directly, so they need a completed load
 * first.
 */
package com.seltaren.officespin.mapScreeen;

import android.app.Activity;

import com.seltaren.officespin.engine.XmlParser;
import com.seltaren.officespin.interfaces.LoadFileInterface;
import com.seltaren.officespin.model.CityModel;
import com.google.gson.Gson;

public class CitiesManager {

    public static CityModel[] cities;
    public static CityModel selectedCity;

    public static void loadCities(Activity mActivity) {
        // The read is skipped once a non-empty array exists; a null or empty array causes a fresh
        // read.
        if (cities == null || cities.length <= 0) {
            LoadFileInterface mLoadListener = new LoadFileInterface() {

                @Override
                public void loadComplete(final String objects, final Activity activity) {
                    final Gson gson = new Gson();
                    cities = gson.fromJson(objects, CityModel[].class);
                }
            };
            XmlParser parser = new XmlParser();
            parser.parseFileFromAsserts("cities.json", mLoadListener, mActivity);
        }
    }

    public static void loadCities(Activity mActivity, LoadFileInterface mLoadListener) {
        XmlParser parser = new XmlParser();
        parser.parseFileFromAsserts("cities.json", mLoadListener, mActivity);
    }

    public static CityModel getCity(int pos) {
        return cities[pos];
    }

    /**
     * For example, "3" reads cities[2], and non-numeric text returns null.
     */
    public static CityModel getCity(String id) {
        int position;
        CityModel city = null;
        try {
            // ids are 1-based, the array is 0-based
            position = Integer.parseInt(id);
            position--;
            city = getCity(position);
        } catch (NumberFormatException e) {
        }
        return city;
    }

    public static void setSelectedCity(int pos) {
        selectedCity = cities[pos];
    }

    public static void setSelectedCity(CityModel city) {
        selectedCity = city;
    }

    public static CityModel getSelectedCity() {
        return selectedCity;
    }

    public static CityModel[] getCities() {
        return cities;
    }
}

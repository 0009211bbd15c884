package com.seltaren.officespin.interfaces;

public interface GetLocationListener {
    /**
     * Receives only a country name, not coordinates.
     */
    void onFinish(String countryName);
}

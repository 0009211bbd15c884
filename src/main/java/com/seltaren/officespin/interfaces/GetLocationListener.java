package com.seltaren.officespin.interfaces;

public interface GetLocationListener {
    /**
     * Receives only a country code, not coordinates.
     */
    void onFinish(String countryCode);
}

/*
 * Holds one city suggestion as filled through its setters; it is Serializable, so it can travel in
 * an Intent extra or a Bundle. The coordinates stay 0.0 until set.
 */
package com.daltaren.dating.model;

import java.io.Serializable;

/**
 * A city suggested by the "suggestcity" call: its display text ("value"), name, country, country
 * code and coordinates.
 */
public class City implements Serializable {

    private String value, city, country, countryCode;
    private double lat, lon;

    public void setValue(String value) {
        this.value = value;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public void setCountry(String country) {
        this.country = country;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setLat(double lat) {
        this.lat = lat;
    }

    public void setLon(double lon) {
        this.lon = lon;
    }

    /**
     * The text shown for the city, as the server formats it (for example "Berlin, Germany").
     */
    public String getDisplayName() {
        return value;
    }

    /**
     * The bare city name, as opposed to the formatted text of getDisplayName.
     */
    public String getName() {
        return city;
    }

    public String getCountryCode() {
        return countryCode;
    }

    public double getLatitude() {
        return lat;
    }

    public double getLongitude() {
        return lon;
    }
}

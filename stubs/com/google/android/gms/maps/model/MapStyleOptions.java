// Stand-in for the Google Maps class MapStyleOptions, used because Google Play services cannot run
// here. It draws nothing; it only keeps the style JSON.
package com.google.android.gms.maps.model;

public final class MapStyleOptions {

    private final String json;

    public MapStyleOptions(String json) {
        this.json = json;
    }

    public String getJson() {
        return json;
    }
}

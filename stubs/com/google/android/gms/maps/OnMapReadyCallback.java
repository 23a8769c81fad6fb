// Stand-in for the Google Maps class OnMapReadyCallback, used because Google Play services cannot
// run here. It draws nothing.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {

    void onMapReady(GoogleMap googleMap);
}

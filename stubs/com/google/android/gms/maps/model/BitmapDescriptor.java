// Stand-in for the Google Maps class BitmapDescriptor, used because Google Play services cannot
// run here. It draws nothing; it only remembers the drawable resource id it came from.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    public int getResourceId() {
        return resourceId;
    }
}

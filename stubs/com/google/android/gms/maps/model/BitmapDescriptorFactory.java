// Stand-in for the Google Maps class BitmapDescriptorFactory, used because Google Play services
// cannot run here. It draws nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptorFactory {

    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(resourceId);
    }
}

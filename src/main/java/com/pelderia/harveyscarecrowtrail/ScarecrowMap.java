/*
 * Activity that shows the scarecrow trail on a map: once the map is ready it styles and centres
 * it, then draws fixed point-of-interest markers and one marker per visible scarecrow, narrowed by
 * the filter spinner. Every marker carries a string tag of the form "scarecrow <id>" or "poi
 * <index>", which the info window adapter and click listener split to choose a layout or open a
 * dialog. Changing the filter or completing a donation clears the map and redraws every marker.
 * While resumed, a one-second timer adds to the stored map time, and network and GPS location
 * updates feed the my-location button and a one-time auto-zoom.
 */
package com.pelderia.harveyscarecrowtrail;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScarecrowMap extends FragmentActivity implements OnMapReadyCallback, GoogleMap.InfoWindowAdapter,
        GoogleMap.OnInfoWindowClickListener, ScarecrowDialogListener, DonateDialogListener {

    /**
     * Preference key in the "SCARECROW" file; once it is true the welcome dialog is not shown
     * again.
     */
    private static final String WELCOME_DIALOG_SHOWN = "mapWelcomeShown2021";
    /**
     * Fixed points of interest; addPois writes each entry's array position into its marker tag,
     * and getInfoContents reads the entry back by that index.
     */
    private static ScarecrowPoi[] POIS = { new ScarecrowPoi(51.38255599749774, -2.6618245640257756,
                    "Winford Community Shop", "Buy paper maps here"), new ScarecrowPoi(51.36962506660988, -2.636077001223846,
                    "Winford Ford Spar", "Buy paper maps here"), new ScarecrowPoi(51.365822396, -2.6109947853527924,
                    "Chew Magna Co-op", "Buy paper maps here") };
    private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

    /**
     * Null until onMapReady runs.
     */
    private GoogleMap mMap;
    /**
     * Seconds of foreground map time, seeded from Common in onCreate so the count carries across
     * visits.
     */
    private int mapElapsedTime;
    private Button buttonFilterBy;
    private Spinner spinnerListFilter;
    /**
     * Cache of marker icons keyed by drawable resource id, filled in onCreate so each icon is
     * decoded once and shared by all scarecrow markers.
     */
    private Map<Integer, BitmapDescriptor> mapMarkers;
    /**
     * Last scarecrow marker whose info window contents were built, kept so the window and icon can
     * be refreshed when the scarecrow dialog closes.
     */
    private Marker markerShowingInfoWindow;

    /**
     * Created only in enableMyLocationIfPermitted once permission is held and the map is ready;
     * while null, onResume and onPause leave location updates alone.
     */
    private LocationListener locationListener;
    /**
     * Best fix so far, preferring GPS over network; null until the first update arrives.
     */
    private Location myLocation;
    /**
     * Set after the first accurate enough fix moves the camera, so later fixes never pull the
     * camera away from where the user has panned.
     */
    private boolean autoZoomedToLocation = false;
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Counts the seconds the map is in the foreground and stores them at once, so the trial rule
     * in Common.isDonationRequired sees them while the map is still open.
     */
    private final Runnable mapTimer = new Runnable() {
        @Override
        public void run() {
            mapElapsedTime++;
            Common.setMapElapsedTime(ScarecrowMap.this, mapElapsedTime);
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Current filter, kept so redraws from onMapReady and onDonationCompleted use the same
     * selection as the spinner.
     */
    private ScarecrowAdapter.FilterBy filterBy = ScarecrowAdapter.FilterBy.all;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scarecrow_map);
        // Obtain the SupportMapFragment and get notified when the map is ready to be used.
        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        // Asynchronous: onMapReady runs later, so mMap is still null for the rest of onCreate.
        mapFragment.getMapAsync(this);

        // The four icons a scarecrow marker can show; getMarkerIcon maps each scarecrow to one of
        // these keys.
        mapMarkers = new HashMap<>();
        addMarker(R.drawable.marker_resident);
        addMarker(R.drawable.marker_resident_favourite);
        addMarker(R.drawable.marker_resident_favourite_guessed);
        addMarker(R.drawable.marker_resident_guessed);

        mapElapsedTime = Common.getMapElapsedTime(this);

        // Show a view/spinner to filter on scarecrows that have been guessed
        buttonFilterBy = findViewById(R.id.button_filter_by);
        // The button is swapped for the spinner and its dropdown opened at once, so one tap shows
        // the filter choices.
        buttonFilterBy.setOnClickListener(view -> {
            view.setVisibility(View.GONE);

            spinnerListFilter.setVisibility(View.VISIBLE);
            spinnerListFilter.performClick();
        });

        spinnerListFilter = findViewById(R.id.spinner_list_filter);

        final List<String> spinnerList = new ArrayList<>();
        spinnerList.add("Show all");
        spinnerList.add("Show guessed");
        spinnerList.add("Show not guessed");
        spinnerList.add("Show favourites");

        ArrayAdapter<String> adapter = new ArrayAdapter<>(ScarecrowMap.this, android.R.layout.simple_spinner_dropdown_item, spinnerList);
        spinnerListFilter.setAdapter(adapter);
        spinnerListFilter.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,
                                       long id) {
                String item = (String) parent.getItemAtPosition(pos);
                // Matched on display text, so these labels must match the entries added above; any
                // other text selects all.
                switch (item) {
                    case "Show guessed":
                        filterBy = ScarecrowAdapter.FilterBy.guessed;
                        break;
                    case "Show not guessed":
                        filterBy = ScarecrowAdapter.FilterBy.notGuessed;
                        break;
                    case "Show favourites":
                        filterBy = ScarecrowAdapter.FilterBy.favourites;
                        break;
                    default:
                        filterBy = ScarecrowAdapter.FilterBy.all;
                        break;
                }

                // Clearing removes every marker, including POIs, so both sets are added back with
                // the new filter.
                mMap.clear();
                addPois();
                addScarecrows(filterBy);
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        Button donateButton = findViewById(R.id.button_map_donate);
        // Counts scarecrows hidden without a donation, e.g. 40 in the database and 10 ids visible
        // without donation gives "Unlock 30 Scarecrows".
        donateButton.setText("Unlock " + (ScarecrowDatabase.getInstance(this).getScarecrowCount() - Consts.SCARECROWS_VISIBLE_WITHOUT_DONATION.length) + " Scarecrows");
        donateButton.setOnClickListener(view -> new DonateDialog(this).show(getSupportFragmentManager(), "donate_dialog"));

        showWelcomeDialog();
    }

    private void addMarker(Integer resourceId) {
        mapMarkers.put(resourceId, BitmapDescriptorFactory.fromResource(resourceId));
    }

    @SuppressLint("MissingPermission")
    @Override
    protected void onResume() {
        super.onResume();
        // Paired with removeCallbacks in onPause so the timer counts only while the activity is in
        // the foreground and only one copy stays queued.
        handler.postDelayed(mapTimer, 1000);

        // Start listening to location updates for as long as this activity is in focus
        if (locationListener != null) {
            // Permission is checked again on each resume because it can be revoked while paused;
            // both providers feed the same listener.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
            }
        }

        // The banner is only made visible here; onDonationCompleted hides it again.
        if (!DonationHandler.hasDonationBeenMade(this)) {
            // Show/update the banner that encourages users to donate
            LinearLayout linearLayoutMapDonate = findViewById(R.id.linearLayoutMapDonate);
            linearLayoutMapDonate.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        handler.removeCallbacks(mapTimer);

        // Stop listening to location updates when in the background/paused
        if (locationListener != null) {
            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override protected void onDestroy() {
        super.onDestroy();

        // Final write of the counter; the timer already stores it on each tick.
        Common.setMapElapsedTime(this, mapElapsedTime);
    }

    /**
     * Manipulates the map once available.
     * This callback is triggered when the map is ready to be used.
     * Styles the map, centres the camera, adds the POI and scarecrow markers and enables
     * the user's location if permitted.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        // Show the details of the scarecrow by making the scarecrow marker clickable
        mMap.setInfoWindowAdapter(this);
        mMap.setOnInfoWindowClickListener(this);

        mMap.setMapStyle(new MapStyleOptions(getResources().getString(R.string.map_style_json)));

        LatLng defaultMapCentre = new LatLng(51.382988, -2.662354);
        // Zoom 16 centred on a fixed starting point; the first accurate location fix can move the
        // camera later.
        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(defaultMapCentre, 16));

        addPois();
        addScarecrows(filterBy);

        // The click listener is set before location is enabled so the my-location button uses the
        // custom zoom from its first appearance.
        mMap.setOnMyLocationButtonClickListener(onMyLocationButtonClickListener);
        enableMyLocationIfPermitted();
    }

    /**
     * Returns true if the welcome dialog was shown.
     */
    private boolean showWelcomeDialog() {
        boolean shown = false;
        boolean welcomeDialogShown = getSharedPreferences("SCARECROW", Context.MODE_PRIVATE)
                .getBoolean(WELCOME_DIALOG_SHOWN, false);

        // Only show the welcome dialog once.
        if (!welcomeDialogShown) {
            // The flag is written before the dialog appears, so the dialog shows at most once even
            // if the activity is closed while it is open.
            getSharedPreferences("SCARECROW", Context.MODE_PRIVATE).edit()
                    .putBoolean(WELCOME_DIALOG_SHOWN, true).apply();
            shown = true;

            // The dialog is shown on top of the map.
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setView(R.layout.map_welcome_dialog);
            builder.setPositiveButton("Close", null);
            builder.setCancelable(true);
            AlertDialog dialog = builder.create();
            dialog.show();
        }

        return shown;
    }

    /**
     * Loads the visible scarecrows from the database and narrows them: guessed keeps those with a
     * non-blank guess, notGuessed the rest, favourites those flagged favourite; all has no case
     * and keeps the full list.
     */
    private void addScarecrows(ScarecrowAdapter.FilterBy filter) {
        ArrayList<Scarecrow> scarecrows = ScarecrowDatabase.getInstance(this).getVisibleScarecrows();

        // Filter the results if necessary
        switch (filter) {
            case guessed:
                ArrayList<Scarecrow> guessed = new ArrayList<>();
                for (Scarecrow scarecrow : scarecrows) {
                    if (!Utils.isNullOrBlank(scarecrow.getGuess())) guessed.add(scarecrow);
                }
                scarecrows = guessed;
                break;
            case notGuessed:
                ArrayList<Scarecrow> notGuessed = new ArrayList<>();
                for (Scarecrow scarecrow : scarecrows) {
                    if (Utils.isNullOrBlank(scarecrow.getGuess())) notGuessed.add(scarecrow);
                }
                scarecrows = notGuessed;
                break;
            case favourites:
                ArrayList<Scarecrow> faves = new ArrayList<>();
                for (Scarecrow scarecrow : scarecrows) {
                    if (scarecrow.isFavourite()) faves.add(scarecrow);
                }
                scarecrows = faves;
                break;
        }

        for (Scarecrow scarecrow : scarecrows) {
            addScarecrowMarker(scarecrow.getLocation(), scarecrow.getName(), scarecrow.getId(), getMarkerIcon(scarecrow));
        }
    }

    private void addScarecrowMarker(LatLng location, String name, Integer scarecrowId, BitmapDescriptor icon) {
        // zIndex 1 draws scarecrow markers above POI markers, which use 0.
        Marker marker = mMap.addMarker(new MarkerOptions().position(location)
                .title(name).zIndex(1.0f).icon(icon));
        // The "scarecrow <id>" tag is split on its space by getInfoContents and onInfoWindowClick
        // to recover the id.
        marker.setTag("scarecrow " + scarecrowId);
    }

    /**
     * Get the marker icon for the given scarecrow, falling back to the default resident marker.
     */
    private BitmapDescriptor getMarkerIcon(Scarecrow scarecrow) {
        // The scarecrow picks a drawable id; if it is not one of the four cached icons the lookup
        // gives null and the plain resident icon is used.
        BitmapDescriptor icon = mapMarkers.get(scarecrow.getMarkerResourceId(this));
        return icon == null ? mapMarkers.get(R.drawable.marker_resident) : icon;
    }

    @Override
    public View getInfoWindow(Marker marker) {
        // Returning null uses the default window frame with the contents from getInfoContents().
        return null;
    }

    @Override
    public View getInfoContents(Marker marker) {
        // tag[0] selects the layout and tag[1] holds the scarecrow id or POI index; any other type
        // returns null, so the map falls back to its default contents.
        String[] tag = ((String) marker.getTag()).split(" ");

        if (tag[0].equals("scarecrow")) {
            // Remembered so onScarecrowDialogDismissed can re-render this window.
            markerShowingInfoWindow = marker;

            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View v = layoutInflater.inflate(R.layout.scarecrow_map_marker, null);
            TextView textView = v.findViewById(R.id.textView_scarecrow_title);
            textView.setText(marker.getTitle());

            TextView textViewGuess = v.findViewById(R.id.textView_scarecrow_your_guess);
            // Loaded from the database each time the window is built, so the guess shown is the
            // current one.
            Scarecrow scarecrow = ScarecrowDatabase.getInstance(this).getScarecrow(Integer.parseInt(tag[1]));
            if (!Utils.isNullOrBlank(scarecrow.getGuess())) {
                textViewGuess.setText("Your guess: " + scarecrow.getGuess());
            } else {
                textViewGuess.setVisibility(View.GONE);
            }

            ImageView thumbnail = v.findViewById(R.id.thumbnail);
            if (!Utils.isNullOrBlank(scarecrow.getThumbnail())) {
                // The stored thumbnail path is turned into a content URI through the app's file
                // provider authority; with no thumbnail the image view keeps its layout default.
                Uri thumbnailUri = FileProvider.getUriForFile(this, "com.pelderia.fileprovider", new File(scarecrow.getThumbnail()));
                thumbnail.setImageURI(thumbnailUri);
            }
            return v;
        } else if (tag[0].equals("poi")) {
            ScarecrowPoi poi = POIS[Integer.parseInt(tag[1])];

            LayoutInflater layoutInflater = LayoutInflater.from(this);
            View v = layoutInflater.inflate(R.layout.poi_map_marker, null);
            TextView textViewTitle = v.findViewById(R.id.textView_poi_title);
            textViewTitle.setText(poi.getTitle());

            TextView textViewDescription = v.findViewById(R.id.textView_poi_description);
            textViewDescription.setText(poi.getDescription());

            return v;
        }

        return null;
    }

    @Override
    public void onInfoWindowClick(Marker marker) {
        String[] tag = ((String) marker.getTag()).split(" ");

        if (tag[0].equals("scarecrow")) {
            // Only scarecrow windows react to clicks; when Common reports a donation is needed,
            // the donate dialog opens instead of the scarecrow details.
            if (Common.isDonationRequired(this)) {
                Common.launchDonationDialog(getSupportFragmentManager());
            } else {
                Common.launchScarecrowDialog(getSupportFragmentManager(), Integer.parseInt(tag[1]), this);
            }
        }
    }

    @Override
    public void onDonateDialogCancelled() {
        // Do nothing
    }

    @Override
    public void onScarecrowDialogDismissed(int scarecrowId) {
        // Ensure we still have a marker that is showing the info window
        if (markerShowingInfoWindow == null || !markerShowingInfoWindow.isInfoWindowShown()) return;

        // Showing the window again makes the map call getInfoContents afresh, which reloads the
        // guess from the database.
        markerShowingInfoWindow.showInfoWindow();

        // Update the icon, and guess if present
        Scarecrow scarecrow = ScarecrowDatabase.getInstance(this).getScarecrow(scarecrowId);

        // If we had a valid scarecrow for this marker
        if (scarecrow != null) {
            // The icon is recomputed from the freshly loaded scarecrow so the marker matches its
            // stored state.
            markerShowingInfoWindow.setIcon(getMarkerIcon(scarecrow));
        }
    }

    private void enableMyLocationIfPermitted() {
        // Without fine-location permission it asks for fine and coarse, and
        // onRequestPermissionsResult calls back here when granted; with permission but no map yet
        // nothing happens, and onMapReady calls this again.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[] {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    LOCATION_PERMISSION_REQUEST_CODE);
        } else if (mMap != null) {
            locationListener = new LocationListener() {
                @Override
                public void onLocationChanged(@NonNull Location location) {
                    // Update the location if it is the first one available, if the current one is only from the network or if the new one is from GPS
                    if (myLocation == null || myLocation.getProvider().equals(LocationManager.NETWORK_PROVIDER) || location.getProvider().equals(LocationManager.GPS_PROVIDER)) {
                        myLocation = location;
                    }

                    // Accuracy of the incoming fix must be within 200 m, but the camera centres on
                    // myLocation, the fix chosen above.
                    if (!autoZoomedToLocation && location.hasAccuracy() && location.getAccuracy() <= 200f) {
                        autoZoomedToLocation = true;
                        LatLng centreAtLocation = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(centreAtLocation, 16));
                    }
                }

                public void onProviderDisabled(String provider) {
                    // Do nothing
                }

                public void onProviderEnabled(String provider) {
                    // Do nothing
                }

                public void onStatusChanged(String provider, int status, Bundle extras) {
                    // Do nothing
                }
            };

            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // Minimum time and distance of 0 request every update each provider produces.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

            // Turns on the map's own location layer and button, whose clicks go to
            // onMyLocationButtonClickListener.
            mMap.setMyLocationEnabled(true);
        }
    }

    /**
     * Zooms closer (19) than the default 16 onto the stored fix; with no fix yet the click does
     * nothing, and returning true stops the map's default recentring.
     */
    private GoogleMap.OnMyLocationButtonClickListener onMyLocationButtonClickListener =
            new GoogleMap.OnMyLocationButtonClickListener() {
                @Override
                public boolean onMyLocationButtonClick() {
                    if (myLocation != null) {
                        LatLng centreAtLocation = new LatLng(myLocation.getLatitude(), myLocation.getLongitude());
                        mMap.animateCamera(CameraUpdateFactory.newLatLngZoom(centreAtLocation, 19));
                    }

                    // Event was handled! We do not want to allow the default behaviour.
                    return true;
                }
            };

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == LOCATION_PERMISSION_REQUEST_CODE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                enableMyLocationIfPermitted();
            } else {
                Toast.makeText(this, "Location permission not granted, can't show your current location", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void onDonationCompleted() {
        // Hides the banner and rebuilds every marker, reloading them from getVisibleScarecrows
        // with the current filter.
        LinearLayout linearLayoutMapDonate = findViewById(R.id.linearLayoutMapDonate);
        linearLayoutMapDonate.setVisibility(View.GONE);

        mMap.clear();
        addScarecrows(filterBy);
        addPois();
    }

    /**
     * Holder for one fixed point of interest, never changed after construction; getLocation builds
     * a new LatLng on each call.
     */
    private static class ScarecrowPoi {

        private double lat;
        private double lng;
        private String title;
        private String description;

        public ScarecrowPoi(double lat, double lng, String title, String description) {
            this.lat = lat;
            this.lng = lng;
            this.title = title;
            this.description = description;
        }

        public double getLat() {
            return lat;
        }

        public double getLng() {
            return lng;
        }

        public LatLng getLocation() {
            return new LatLng(lat, lng);
        }

        public String getTitle() {
            return title;
        }

        public String getDescription() {
            return description;
        }
    }

    private void addPois() {
        // The loop index goes into the tag so getInfoContents can find the entry in POIS again.
        for (int i = 0; i < POIS.length; i++) {
            ScarecrowPoi poi = POIS[i];
            addPoiMarker(poi.getLocation(), poi.getTitle(), i);
        }
    }

    private void addPoiMarker(LatLng location, String name, Integer markerNumber) {
        Marker marker = mMap.addMarker(new MarkerOptions().position(location)
                .title(name).zIndex(0f).icon(BitmapDescriptorFactory.fromResource(R.drawable.marker_poi)));
        marker.setTag("poi " + markerNumber);
    }
}

/*
 * Robolectric tests of ScarecrowDialog opened from ScarecrowMap, through a marker's info window or
 * through Common.launchScarecrowDialog. The stored row is read back with a raw query, so saved
 * state is checked in the table and not only in memory. photo drives the camera round trip: it
 * writes a small JPEG to the file named in the capture intent, then delivers a chosen result.
 * Cases cover a guess, favourite and photo reaching the database and the marker, a cancelled
 * camera, and a dismissal that changes nothing.
 */
package com.pelderia.harveyscarecrowtrail;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.*;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.*;
import com.google.android.gms.maps.model.Marker;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.*;
import java.lang.reflect.Field;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ScarecrowDialogTest {
    private ScarecrowMap map;
    private ScarecrowDatabase db;

    @Before
    public void setUp() throws Exception {
        StandIns.setUp();
        // FileProvider caches roots; filesDir is new per test.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
        // No mime type: thumbnails decode as streams, as Robolectric can.
        shadowOf(MimeTypeMap.getSingleton()).clearMappings();
        StandIns.startMainThrottled();
        map = Robolectric.buildActivity(ScarecrowMap.class).setup().get();
        db = ScarecrowDatabase.getInstance(map);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Dialog dialog() {
        idle();
        // The dialog is added under the tag scarecrow_dialog; idling first lets the fragment
        // transaction commit.
        return ((DialogFragment) map.getSupportFragmentManager().findFragmentByTag("scarecrow_dialog")).getDialog();
    }

    /**
     * Clicking Close dismisses the dialog, which runs onDismiss and so the listener.
     */
    private void close(Dialog d) {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private File photo(Dialog d, int result) throws Exception {
        d.findViewById(R.id.button_take_photo).performClick();
        // peek leaves the intent recorded, so receiveResult can match it to the pending request.
        Intent cam = shadowOf(map).peekNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.getAction());
        Uri out = cam.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The file is rebuilt from the uri's last path segment, the name ScarecrowDialog gave it
        // under filesDir/photos.
        File f = new File(map.getFilesDir(), "photos/" + out.getLastPathSegment());
        try (OutputStream o = new FileOutputStream(f)) {
            // A 400 by 300 bitmap, so the saved thumbnail is scaled to 200 by 150.
            Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, o);
        }
        shadowOf(map).receiveResult(cam, result, null);
        idle();
        return f;
    }

    private String row(int id) {
        // quote renders SQL NULL as the text NULL, so four unset columns read NULLNULLNULLNULL.
        try (Cursor c = db.getReadableDatabase().rawQuery("select quote(guess)||quote(favourite)"
                + "||quote(image)||quote(thumbnail) from scarecrows where id = " + id, null)) {
            c.moveToFirst();
            return c.getString(0);
        }
    }

    @Test
    public void infoWindowDialogSavesGuessFavouritePhoto() throws Exception {
        List<Marker> ms = new ArrayList<>();
        ((SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map)).getMapAsync(g -> ms.addAll(g.getMarkers()));
        idle();
        // Markers are tagged "scarecrow <id>", so this picks scarecrow 13.
        Marker marker = ms.stream().filter(m -> "scarecrow 13".equals(m.getTag())).findFirst().get();
        marker.showInfoWindow();
        map.onInfoWindowClick(marker);
        Dialog d = dialog();
        Scarecrow s = db.getScarecrow(13);
        assertEquals(s.getName(), d.<TextView>findViewById(R.id.textView_dialog_name).getText().toString());
        assertEquals(s.getCategory(), d.<TextView>findViewById(R.id.textView_dialog_category).getText().toString());
        Spinner spinner = d.findViewById(R.id.spinner_guess);
        List<String> answers = db.getPossibleAnswers(s.getCategory());
        List<Object> shown = new ArrayList<>();
        // Starts at 1 to skip the prompt at position 0.
        for (int i = 1; i < spinner.getCount(); i++) shown.add(spinner.getItemAtPosition(i));
        assertEquals(answers, shown);
        // Spinner position 2 is answers.get(1), because the prompt shifts every answer up by one.
        spinner.setSelection(2);
        idle();
        d.findViewById(R.id.checkbox_favourite).performClick();
        File f = photo(d, Activity.RESULT_OK);
        close(d);
        s = db.getScarecrow(13);
        assertEquals(answers.get(1), s.getGuess());
        assertEquals(f.getAbsolutePath(), s.getImage());
        assertTrue(new File(s.getThumbnail()).isFile());
        // The marker icon must have been refreshed on dismiss to the favourite, guessed resident
        // drawable.
        assertEquals(R.drawable.marker_resident_favourite_guessed, marker.getIcon().getResourceId());
        View w = marker.getInfoWindowView();
        assertEquals("Your guess: " + answers.get(1), w.<TextView>findViewById(R.id.textView_scarecrow_your_guess).getText().toString());
        assertNotNull(w.<ImageView>findViewById(R.id.thumbnail).getDrawable());
    }

    @Test
    public void cancelledCameraStoresNothing() throws Exception {
        Common.launchScarecrowDialog(map.getSupportFragmentManager(), 4, map);
        photo(dialog(), Activity.RESULT_CANCELED);
        assertEquals("NULLNULLNULLNULL", row(4));
        // Only the photo the test wrote is in the folder, since no thumbnail was made for the
        // cancelled shot.
        assertEquals(1, new File(map.getFilesDir(), "photos").list().length);
    }

    @Test
    public void dismissTellsListenerUnchangedSavesNothing() {
        Scarecrow s = db.getScarecrow(16);
        String guess = db.getPossibleAnswers(s.getCategory()).get(3);
        s.setGuess(guess);
        s.setFavourite(true);
        db.updateScarecrow(s);
        List<Integer> heard = new ArrayList<>();
        // Scarecrow 2 has no saved state, while 16 has a guess and favourite. Both cases check
        // that the dialog's initial spinner selection and checkbox setting write nothing.
        for (int id : new int[] {2, 16}) {
            String before = row(id);
            Common.launchScarecrowDialog(map.getSupportFragmentManager(), id, heard::add);
            Dialog d = dialog();
            assertEquals(id == 16 ? guess : "Choose your guess", d.<Spinner>findViewById(R.id.spinner_guess).getSelectedItem());
            assertEquals(id == 16, d.<CheckBox>findViewById(R.id.checkbox_favourite).isChecked());
            close(d);
            assertEquals(before, row(id));
        }
        // The listener hears each dismissal, in order, with the scarecrow id.
        assertEquals(List.of(2, 16), heard);
    }
}

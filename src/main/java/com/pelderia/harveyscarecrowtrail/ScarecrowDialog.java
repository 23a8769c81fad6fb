/*
 * Builds an alert dialog for one scarecrow, loaded from ScarecrowDatabase by the scarecrowId
 * argument, with its name, its category, a spinner of that category's possible answers, a
 * favourite checkbox and a take-photo button. The spinner and checkbox listeners change the held
 * Scarecrow and write it back with updateScarecrow at once. takePhoto starts the camera into a new
 * file under filesDir/photos; onActivityResult then writes a scaled thumbnail beside it and stores
 * both paths. onDismiss reports the id to the listener, if one was set.
 */
package com.pelderia.harveyscarecrowtrail;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user guess, favourite and photograph one scarecrow, given by the "scarecrowId"
 * argument. Each change is saved as it is made; the listener hears when the dialog goes away.
 */
public class ScarecrowDialog extends DialogFragment {

    /**
     * Request code checked in onActivityResult, so that only this camera result is handled.
     */
    private static final int REQUEST_TAKE_PHOTO = 1;
    /**
     * Longest side, in pixels, of a stored thumbnail; photos already smaller keep their size.
     */
    private static final int THUMBNAIL_SIZE = 200;

    private ScarecrowDialogListener scarecrowDialogListener;
    private Scarecrow scarecrow;
    /**
     * Set by takePhoto before the camera starts and read in onActivityResult to find the file the
     * camera wrote.
     */
    private File photoFile;

    public ScarecrowDialog() {
    }

    public void setListener(ScarecrowDialogListener scarecrowDialogListener) {
        this.scarecrowDialogListener = scarecrowDialogListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ScarecrowDatabase scarecrowDatabase = ScarecrowDatabase.getInstance(requireContext());
        scarecrow = scarecrowDatabase.getScarecrow(requireArguments().getInt("scarecrowId"));

        View dialogView = requireActivity().getLayoutInflater().inflate(R.layout.scarecrow_dialog, null);
        TextView name = dialogView.findViewById(R.id.textView_dialog_name);
        name.setText(scarecrow.getName());
        TextView category = dialogView.findViewById(R.id.textView_dialog_category);
        category.setText(scarecrow.getCategory());

        // Position 0 is the prompt, so a real guess is always position 1 or later.
        List<String> answers = new ArrayList<>();
        answers.add("Choose your guess");
        answers.addAll(scarecrowDatabase.getPossibleAnswers(scarecrow.getCategory()));
        Spinner spinnerGuess = dialogView.findViewById(R.id.spinner_guess);
        spinnerGuess.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_spinner_dropdown_item, answers));
        // indexOf gives -1 for a null or unknown guess, and 0 only if the guess equals the prompt
        // text, so either case leaves the prompt selected.
        int guessPosition = answers.indexOf(scarecrow.getGuess());
        if (guessPosition > 0) {
            spinnerGuess.setSelection(guessPosition);
        }
        spinnerGuess.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                String guess = answers.get(pos);
                // The spinner also reports its initial selection. Example: a saved guess at
                // position 3 is selected above, the callback fires with 3, and the equals check
                // skips a needless write. Position 0 never overwrites a guess.
                if (pos > 0 && !guess.equals(scarecrow.getGuess())) {
                    scarecrow.setGuess(guess);
                    ScarecrowDatabase.getInstance(requireContext()).updateScarecrow(scarecrow);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        CheckBox favourite = dialogView.findViewById(R.id.checkbox_favourite);
        favourite.setChecked(scarecrow.isFavourite());
        // Each toggle writes the whole scarecrow, including any guess chosen in this dialog,
        // because both listeners share the same object.
        favourite.setOnCheckedChangeListener((buttonView, isChecked) -> {
            scarecrow.setFavourite(isChecked);
            ScarecrowDatabase.getInstance(requireContext()).updateScarecrow(scarecrow);
        });

        Button takePhoto = dialogView.findViewById(R.id.button_take_photo);
        takePhoto.setOnClickListener(view -> takePhoto());

        return new AlertDialog.Builder(getActivity())
                .setView(dialogView)
                .setPositiveButton("Close", null)
                .create();
    }

    /**
     * The camera app writes the picture to a file in the app's own storage, handed over as a
     * content uri from the FileProvider.
     */
    private void takePhoto() {
        File photoDir = new File(requireContext().getFilesDir(), "photos");
        photoDir.mkdirs();
        // The id plus the current time in milliseconds gives each shot its own file, e.g.
        // scarecrow_4_<millis>.jpg, so retaking a photo does not overwrite the last one.
        photoFile = new File(photoDir, "scarecrow_" + scarecrow.getId() + "_" + System.currentTimeMillis() + ".jpg");
        Uri photoUri = FileProvider.getUriForFile(requireContext(), "com.pelderia.fileprovider", photoFile);

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A different request, a cancelled or failed shot, or a null photoFile leaves the
        // scarecrow's stored paths as they were.
        if (requestCode != REQUEST_TAKE_PHOTO || resultCode != Activity.RESULT_OK || photoFile == null) {
            return;
        }

        // Example: scarecrow_4_123.jpg gives scarecrow_4_123_thumb.jpg in the same folder.
        File thumbnailFile = new File(photoFile.getParentFile(), photoFile.getName().replace(".jpg", "_thumb.jpg"));
        Bitmap photo = BitmapFactory.decodeFile(photoFile.getAbsolutePath());
        if (photo == null) {
            Log.e(Consts.LOG_TAG, "No photo in " + photoFile);
            return;
        }
        // Scaled so that the longer side is THUMBNAIL_SIZE pixels.
        float scale = Math.min(1f, (float) THUMBNAIL_SIZE / Math.max(photo.getWidth(), photo.getHeight()));
        // Example: a 400x300 photo gives scale 200/400 = 0.5 and a 200x150 thumbnail, while a
        // 100x80 photo keeps scale 1. max(1, ...) stops a very thin image rounding to a zero side.
        Bitmap thumbnail = Bitmap.createScaledBitmap(photo,
                Math.max(1, Math.round(photo.getWidth() * scale)), Math.max(1, Math.round(photo.getHeight() * scale)), true);
        try (OutputStream out = new FileOutputStream(thumbnailFile)) {
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, out);
        } catch (IOException e) {
            Log.e(Consts.LOG_TAG, "Failed to write thumbnail - " + e.getMessage());
            return;
        }

        // Paths are saved only after the thumbnail is written, so the database never points at a
        // thumbnail that failed to save.
        scarecrow.setImage(photoFile.getAbsolutePath());
        scarecrow.setThumbnail(thumbnailFile.getAbsolutePath());
        ScarecrowDatabase.getInstance(requireContext()).updateScarecrow(scarecrow);
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        // scarecrow stays null if onCreateDialog never ran, so the listener only hears about a
        // dialog that loaded a scarecrow.
        if (scarecrowDialogListener != null && scarecrow != null) {
            scarecrowDialogListener.onScarecrowDialogDismissed(scarecrow.getId());
        }
    }
}

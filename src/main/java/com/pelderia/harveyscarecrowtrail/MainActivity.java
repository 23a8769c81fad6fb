/*
 * Launcher screen: seeds the scarecrow database on first run, asks ScarecrowUpdater to refresh
 * from the server, and plays an intro animation before revealing the navigation buttons. A
 * main-thread handler receives the updater's download start and finish messages and shows or hides
 * a refreshing label. In the intro the scarecrow springs into place while the wish image fades in.
 * The spring's end then triggers the buttons fading in and the scarecrow and podium fading out.
 * Long presses on the map and submit buttons give a forced refresh and a submit screen with
 * entry_override set.
 */
package com.pelderia.harveyscarecrowtrail;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.dynamicanimation.animation.DynamicAnimation;
import androidx.dynamicanimation.animation.SpringAnimation;
import androidx.dynamicanimation.animation.SpringForce;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;

public class MainActivity extends FragmentActivity {

    private ImageView backgroundImagePodium;
    private ImageView backgroundImageScarecrow;
    private LinearLayout buttonWrapper;
    private ImageView siblingsWish;
    private TextView textViewRefreshingScarecrows;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Bound to the main looper, so any message queued while onCreate is still running is
        // handled only after it returns, by which time textViewRefreshingScarecrows has been
        // assigned below. Other message codes are ignored.
        handler = new Handler(getMainLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case Consts.MSG_SCARECROW_DOWNLOAD_STARTED:
                        textViewRefreshingScarecrows.setVisibility(View.VISIBLE);
                        break;
                    case Consts.MSG_SCARECROW_DOWNLOAD_FINISHED:
                        textViewRefreshingScarecrows.setVisibility(View.INVISIBLE);
                        break;
                }
            }
        };

        ScarecrowUpdater scarecrowUpdater = new ScarecrowUpdater(this, handler);
        ScarecrowDatabase scarecrowDatabase = new ScarecrowDatabase(this);
        // Seeds only when the table is empty. An IOException is logged and startup continues with
        // whatever the database holds.
        if (scarecrowDatabase.getScarecrowCount() == 0) {
            try {
                scarecrowUpdater.initialiseScarecrows();
            } catch (IOException e) {
                Log.e(Consts.LOG_TAG, "Failed to initialise scarecrows - " + e.getMessage());
            }
        }

        // false requests the normal refresh; the long press on the map button passes true to force
        // one.
        scarecrowUpdater.updateFromScarecrowServer(false);

        setContentView(R.layout.activity_main);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        textViewRefreshingScarecrows = findViewById(R.id.textViewRefreshingScarecrows);

        Button button = findViewById(R.id.button_map);
        button.setOnClickListener( view -> startActivity(new Intent(this, ScarecrowMap.class)));
        button.setOnLongClickListener(view -> {
            // easter egg to allow a forced refresh of scarecrows
            scarecrowUpdater.updateFromScarecrowServer(true);
            return true;
        });

        button = findViewById(R.id.button_list);
        button.setOnClickListener( view -> startActivity(new Intent(this, ScarecrowListActivity.class)));
        button = findViewById(R.id.button_submit);
        button.setOnClickListener( view -> startActivity(new Intent(this, SubmitEntryActivity.class)));
        button.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // easter egg option that opens the submit screen with entry_override set
                Intent intent = new Intent(MainActivity.this, SubmitEntryActivity.class);
                Bundle bundle = new Bundle();
                bundle.putBoolean("entry_override", true);
                intent.putExtras(bundle);
                startActivity(intent);
                return true;
            }
        });
        button = findViewById(R.id.button_info);
        button.setOnClickListener( view -> startActivity(new Intent(this, InfoActivity.class)));

        buttonWrapper = findViewById(R.id.button_wrapper);
        backgroundImageScarecrow = findViewById(R.id.image_background_scarecrow);
        backgroundImagePodium = findViewById(R.id.image_background_front);
        // The buttons and the wish image start invisible and are shown only by their fade-in
        // methods, so the buttons cannot be tapped until the spring has ended.
        buttonWrapper.setVisibility(View.INVISIBLE);
        siblingsWish = findViewById(R.id.image_siblings_wish);
        siblingsWish.setVisibility(View.INVISIBLE);

        // Both animations start together: the wish fades in from 500 ms to 2000 ms while the
        // scarecrow springs, and the rest of the intro waits for the spring's end listener.
        showScarecrow();
        showSiblingsWish();
    }

    /**
     * Runs when the spring ends. The buttons fade in from 1.5 s to 3 s after that point, and
     * setFillAfter keeps them at full opacity once the animation finishes.
     */
    private void showButtons() {
        AlphaAnimation alphaAnimationIn = new AlphaAnimation( 0f, 1f);
        alphaAnimationIn.setStartOffset(1500);
        alphaAnimationIn.setDuration(1500);
        alphaAnimationIn.setFillAfter(true);
        alphaAnimationIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        buttonWrapper.startAnimation(alphaAnimationIn);
        buttonWrapper.setVisibility(View.VISIBLE);
    }

    private void showSiblingsWish() {
        AlphaAnimation alphaAnimationIn = new AlphaAnimation( 0f, 1f);
        alphaAnimationIn.setStartOffset(500);
        alphaAnimationIn.setDuration(1500);
        alphaAnimationIn.setFillAfter(true);
        alphaAnimationIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        siblingsWish.startAnimation(alphaAnimationIn);
        siblingsWish.setVisibility(View.VISIBLE);
    }

    private void showScarecrow() {
        // The target is captured before setY(400) below, so the spring pulls the image back to the
        // Y read here, bouncing past it before it settles.
        SpringForce springForce = new SpringForce(backgroundImageScarecrow.getY());
        springForce.setDampingRatio(SpringForce.DAMPING_RATIO_HIGH_BOUNCY);
        springForce.setStiffness(SpringForce.STIFFNESS_LOW);
        SpringAnimation springAnimation = new SpringAnimation(backgroundImageScarecrow, DynamicAnimation.Y);
        springAnimation.setSpring(springForce);
        // Runs whether the spring settles or is cancelled, because the canceled flag is ignored.
        // It starts the button fade-in and the background fade-out at the same moment.
        springAnimation.addEndListener((animation, canceled, value, velocity) -> {
            showButtons();
            hideScarecrowAndBackground();
        });
        backgroundImageScarecrow.setY(400);
        backgroundImageScarecrow.setVisibility(View.VISIBLE);
        springAnimation.start();
    }

    /**
     * One animation instance drives both views, so they fade together from 1.5 s to 3 s after the
     * spring ends, in step with the button fade-in. fillAfter leaves them at alpha 0 while their
     * visibility stays VISIBLE.
     */
    private void hideScarecrowAndBackground() {
        AlphaAnimation alphaAnimationOut = new AlphaAnimation( 1f, 0f);
        alphaAnimationOut.setStartOffset(1500);
        alphaAnimationOut.setDuration(1500);
        alphaAnimationOut.setFillAfter(true);
        backgroundImageScarecrow.startAnimation(alphaAnimationOut);
        backgroundImagePodium.startAnimation(alphaAnimationOut);
    }
}

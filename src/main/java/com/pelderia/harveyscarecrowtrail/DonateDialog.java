/*
 * Shows the donation prompt and keeps it in step with DonationHandler through broadcasts limited
 * to this app. On creation it registers a receiver for the made and not-yet-made actions, then
 * asks DonationHandler to check past purchases. The reply decides whether the amount buttons
 * appear or, when a donation is found, whether the dialog closes or changes its message. Tapping
 * an amount starts a purchase, and its success arrives through the same receiver. The receiver is
 * unregistered in onDestroyView, and the optional listener hears of completion and cancellation.
 */
package com.pelderia.harveyscarecrowtrail;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

public class DonateDialog extends DialogFragment {

    public final static String MESSAGE_DONATION_MADE = "DonationMade";
    public final static String MESSAGE_DONATION_NOT_YET_MADE = "DonationNotYetMade";

    private DonateDialogListener donateDialogListener;
    /**
     * Defaults to true. When false the dialog is informational, so a found donation only updates
     * the text instead of dismissing the dialog.
     */
    private boolean donationIsRequired = true;
    private TextView mainMessage;
    private Button visitWebsiteButton;
    private TextView checkingDonations;
    private LinearLayout donateButtons;

    public DonateDialog() {
    }

    /**
     * Only this constructor sets the listener. With the no-argument one the listener stays null,
     * and the null checks below skip the callbacks.
     */
    public DonateDialog(DonateDialogListener donateDialogListener) {
        this.donateDialogListener = donateDialogListener;
    }

    public void setDonationIsRequired(boolean donationIsRequired) {
        this.donationIsRequired = donationIsRequired;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder( getActivity() );

        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.donate_dialog, null);
        builder.setView(dialogView);

        checkingDonations = dialogView.findViewById(R.id.textView_checking_donation);
        donateButtons = dialogView.findViewById(R.id.donation_buttons);
        mainMessage = dialogView.findViewById(R.id.textView_donation);

        visitWebsiteButton = dialogView.findViewById(R.id.visit_website);
        visitWebsiteButton.setOnClickListener(view -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://donations.example/donate"))));

        setupDonationButton( dialogView.findViewById(R.id.button_donate_4), "4" );
        setupDonationButton( dialogView.findViewById(R.id.button_donate_10), "10" );
        setupDonationButton( dialogView.findViewById(R.id.button_donate_20), "20" );

        // Registering before checkExistingDonations runs means the asynchronous reply from
        // DonationHandler has a receiver waiting. On API 33 and above the not-exported flag keeps
        // the receiver to broadcasts from this app.
        if (broadcastReceiver != null) {
            IntentFilter intentFilter = new IntentFilter(MESSAGE_DONATION_MADE);
            intentFilter.addAction(MESSAGE_DONATION_NOT_YET_MADE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                ReceiverRegistrar.registerReceiver(requireActivity(), broadcastReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                requireActivity().registerReceiver(broadcastReceiver, intentFilter);
            }
        }

        // This handler has no product set, so once billing connects successfully it broadcasts
        // not-yet-made and, if a matching purchase is found, also made.
        DonationHandler donationHandler = new DonationHandler(getActivity());
        donationHandler.checkExistingDonations();

        if (!donationIsRequired) {
            mainMessage.setText("Thank you for downloading the app! The scarecrow trail supports Sam's registered charity The Sam Example Trust (0000000) helping us support bereaved families.");
        }

        return builder.create();
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onCreateDialog and must be given the same receiver
        // instance.
        if (broadcastReceiver != null) {
            requireActivity().unregisterReceiver(broadcastReceiver);
        }
        super.onDestroyView();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        if (donateDialogListener != null) {
            donateDialogListener.onDonateDialogCancelled();
        }
    }

    /**
     * Builds the product id from the amount so that it equals an entry in
     * DonationHandler.SKU_LIST; "10" yields the second entry. An id that matches nothing ends in
     * the failed-to-find toast.
     */
    private void setupDonationButton(Button button, String amount) {
        button.setOnClickListener( view -> {
            DonationHandler donationHandler = new DonationHandler(getActivity());
            donationHandler.makeDonation( "2024_" + amount + "_pound_donation");
        });
    }

    /**
     * A field initialiser, so the receiver already exists when onCreateDialog checks and registers
     * it.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            String action = intent.getAction();
            switch (action) {
                // A donation found while one is required closes the dialog and reports completion.
                // Otherwise the dialog stays open, with a thanks message and the website button in
                // place of the checking text.
                case DonateDialog.MESSAGE_DONATION_MADE:
                    if (donationIsRequired) {
                        Toast.makeText(getContext(), "Thank you for your donation!", Toast.LENGTH_LONG).show();
                        dismiss();
                        if (donateDialogListener != null) {
                            donateDialogListener.onDonationCompleted();
                        }
                    }
                    else {
                        mainMessage.setText("Thank you for your previous donation. If you wish to donate more then please visit our website");
                        checkingDonations.setVisibility(View.GONE);
                        visitWebsiteButton.setVisibility(View.VISIBLE);
                    }
                    break;
                // No donation is on record yet, so the checking text is swapped for the amount
                // buttons.
                case DonateDialog.MESSAGE_DONATION_NOT_YET_MADE:
                    checkingDonations.setVisibility(View.GONE);
                    donateButtons.setVisibility(View.VISIBLE);
            }
        }
    };

}

/*
 * First step of issuing a time-based ticket: it creates a new printer ticket, stores it on the
 * current user so later screens share it, and lists rows for value, parking timezone, chalked
 * time, reasons and a Next button. When the user holds a web ticket, its reference code, chalked
 * time and timezone seed the new ticket. loadDetails builds each row object once and rebuilds the
 * list on every resume, so edits made here or in the reasons screen persist and show up. Next
 * validates the inputs, copies the time details into the ticket and opens the ticket screen, whose
 * result code 1 closes this screen too.
 */
package com.syderia.enforcement.viewcontrollers;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;

import com.syderia.enforcement.R;
import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.ParkingTimeZonesManager;
import com.syderia.enforcement.model.TicketParkingTimeZone;
import com.syderia.enforcement.model.UploadManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.WebTicket;
import com.syderia.enforcement.model.printing.Ticket;
import com.syderia.enforcement.viewmodel.ButtonRowItem;
import com.syderia.enforcement.viewmodel.CustomDialog;
import com.syderia.enforcement.viewmodel.CustomTimePicker;
import com.syderia.enforcement.viewmodel.RowItem;
import com.syderia.enforcement.viewmodel.RowItemsAdapter;
import com.syderia.enforcement.viewmodel.SpinnerRowItem;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TicketTimeActivity extends BaseListActivity {

    private WebTicket _webTicket;
    private Ticket _ticket;

    private List<RowItem> _rowItems = new ArrayList<>();
    private RowItem _ticketValue;
    private ButtonRowItem _chalkedOnButton;
    private SpinnerRowItem<TicketParkingTimeZone> _parkingTimeZone;
    /**
     * Null until the user picks a time or the tertiary button clears it; onNext requires it and
     * onEditTicketReasons uses it to compute infringing minutes.
     */
    private Date _chalkedOn;

    private ButtonRowItem _editTicketReasonsButton;
    private ButtonRowItem _nextButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // All setup depends on _canContinue from the base activity; when it is false no ticket is
        // created and the later loadDetails calls are skipped too.
        if (_canContinue) {
            // Any running upload instance is stopped before a new ticket starts.
            if(UploadManager.getCurrentInstance() != null)
                UploadManager.getCurrentInstance().stop();
            _ticket = new Ticket(User.getCurrentUser().getApplicationConfiguration().getTicketReferenceCodeFragment());
            // Registering the ticket on the user lets other screens, such as the street-name
            // picker, read and edit this same object.
            User.getCurrentUser().setCurrentPrinterTicket(_ticket);

            // A held web ticket seeds the new one: its reference code becomes the previous code,
            // and its chalked time and timezone id are reused.
            if(User.getCurrentUser().hasWebTicket()) {
                _webTicket = User.getCurrentUser().getWebTicket();
                _ticket.setPreviousReferenceCode(_webTicket.getReferenceCode());
                _chalkedOn = _webTicket.getChalkedOn();
                _ticket.setParkingTimeZoneId(_webTicket.getParkingTimeZoneId());
            }

            loadDetails();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Result code 1 from the ticket screen started in onNext is passed up and this screen
        // closes, so the whole chain unwinds.
        if(resultCode == 1) {
            setResult(1);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (_canContinue) {
            // Runs right after onCreate as well, so this second pass formats the real charge and
            // later passes refresh the reasons count after TicketReasonsActivity returns.
            loadDetails();
        }
    }

    @Override
    public void onBackPressed() {
        final CustomDialog dialog = new CustomDialog(TicketTimeActivity.this, "Cancel Ticket?");
        dialog.showTextView("Going back will cancel this ticket. Are you sure you want to go back?");
        dialog.setPrimaryButton("Yes", new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // Confirming drops attachments and clears both the printer and web tickets from
                // the user so no half-built ticket stays current.
                _ticket.clearAndDeleteAttachments();
                User.getCurrentUser().clearCurrentPrinterTicket();
                User.getCurrentUser().clearWebTicket();
                TicketTimeActivity.this.finish();
            }
        });
        dialog.showSecondaryButton("No", null);
        dialog.show();
    }

    private void loadDetails() {
        // The first build shows $0.00; later builds format the ticket's total, e.g. a charge of
        // 12.5 shows as $12.50.
        if(_ticketValue == null)
            _ticketValue = new RowItem("Ticket Value", "$0.00");
        else
            _ticketValue.setValue(String.format("$%1.2f", _ticket.getTotalInfringementCharge()));

        if(_chalkedOnButton == null) {
            View.OnClickListener dateClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The picker opens on the chalked time if set, otherwise on the current time.
                    Calendar calendar = Calendar.getInstance();
                    if (_chalkedOn != null)
                        calendar.setTime(_chalkedOn);

                    final CustomTimePicker dialog = new CustomTimePicker(TicketTimeActivity.this, "Chalked At");
                    dialog.updateTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE));
                    dialog.getPrimaryButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _chalkedOn = dialog.getTime();
                            updateDateButtonLabels();
                            dialog.dismiss();
                        }
                    });
                    dialog.getSecondaryButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    // The tertiary button clears the chalked time and resets the label.
                    dialog.getTertiaryButton().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            _chalkedOn = null;
                            updateDateButtonLabels();
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                }
            };
            _chalkedOnButton = new ButtonRowItem("Chalked At", dateClickListener).setStyleForLeftAlignment(true);
            updateDateButtonLabels();
        }

        // Built once so the spinner's selection survives later rebuilds of the list.
        if(_parkingTimeZone == null) {
            _parkingTimeZone = new SpinnerRowItem<>("Parking Timezone", new ArrayAdapter<>(
                    this, R.layout.spinner_default_view, ParkingTimeZonesManager.getCurrentInstance().getParkingTimeZonesForToday()));
            if(_webTicket != null && _webTicket.getParkingTimeZoneId() != null) {
                // Starts at index 1, so the first entry is never matched; ids compare
                // case-insensitively and the first match wins.
                for(int i = 1; i < _parkingTimeZone.getCount(); i++) {
                    if(_parkingTimeZone.getItemAt(i).getId().equalsIgnoreCase(_webTicket.getParkingTimeZoneId())) {
                        _parkingTimeZone.setSelectedItem(i);
                        break;
                    }
                }
            }
        }

        if(_editTicketReasonsButton == null) {
            View.OnClickListener movementReasonsClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onEditTicketReasons();
                }
            };
            _editTicketReasonsButton = new ButtonRowItem("Ticket Reasons", movementReasonsClickListener).setStyleForLeftAlignment(true);
        }
        // Label shows the count when reasons exist, e.g. Ticket Reasons (3).
        String ticketReasonsButtonText = _ticket.getTicketReasons().size() > 0 ? String.format("Ticket Reasons (%d)", _ticket.getTicketReasons().size()) : "Ticket Reasons";
        _editTicketReasonsButton.setButtonName(ticketReasonsButtonText);

        if(_nextButton == null) {
            View.OnClickListener nextClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onNext();
                }
            };
            _nextButton = new ButtonRowItem("Next", nextClickListener);
        }

        // The list is rebuilt in fixed order from the cached row objects each time, so only labels
        // and values change between passes.
        _rowItems.clear();
        _rowItems.add(new RowItem("Ticket"));

        // The reference code row appears only when a configuration exists and tickets do not use
        // block numbers.
        if(User.getCurrentUser().getApplicationConfiguration() != null && !User.getCurrentUser().getApplicationConfiguration().getTicketUsesTicketBlockNumber())
            _rowItems.add(new RowItem("Reference Code", Constants.formatReferenceCode(_ticket.getReferenceCode())));

        if(!_ticket.getPreviousReferenceCode().isEmpty())
            _rowItems.add(new RowItem("Prev. Ref. Code", _ticket.getPreviousReferenceCode()));
        _rowItems.add(_ticketValue);
        _rowItems.add(_parkingTimeZone);
        _rowItems.add(_chalkedOnButton);
        _rowItems.add(_editTicketReasonsButton);
        _rowItems.add(_nextButton);
        setListAdapter(new RowItemsAdapter(this, _rowItems));
    }

    /**
     * Label shows the chalked time in short format when set, else the plain title.
     */
    private void updateDateButtonLabels() {
        if(_chalkedOnButton != null && _chalkedOn != null)
            _chalkedOnButton.setButtonName(String.format("Chalked At - %s", Constants.getShortTimeFormatOrDefault(_chalkedOn, "")));
        else
            _chalkedOnButton.setButtonName("Chalked At");
    }

    private void onEditTicketReasons() {
        Intent intent = new Intent(this, TicketReasonsActivity.class);
        // This flag is always sent; a selected zone adds the metered or non-metered flag depending
        // on whether it requires payment, and with no zone only this flag goes.
        intent.putExtra(TicketReasonsActivity.IntentExtra_LoadParkingTimeZoneTicketReasonsOnly, true);
        TicketParkingTimeZone parkingTimeZone = _parkingTimeZone.getSelectedItem();
        if (parkingTimeZone != null) {
            if (parkingTimeZone.getRequiresPayment())
                intent.putExtra(TicketReasonsActivity.IntentExtra_LoadMeteredAndAllParkingTimeZoneTicketReasonsOnly, true);
            else
                intent.putExtra(TicketReasonsActivity.IntentExtra_LoadNonMeteredAndAllParkingTimeZoneTicketReasonsOnly, true);
        }

        if(_chalkedOn != null && parkingTimeZone != null) {
            Date onScreenTime = new Date();
            // Minutes are sent only when a zone is selected and now is after the chalked time;
            // e.g. chalked 90 minutes ago with a 60 minute maximum gives 30, while 45 minutes ago
            // gives -15, clamped to 0.
            if(onScreenTime.after(_chalkedOn)) {
                // minutes past the zone's maximum occupation time, never negative
                int minutesInfringing = (int) ((onScreenTime.getTime() - _chalkedOn.getTime()) / (1000 * 60));
                minutesInfringing = minutesInfringing - parkingTimeZone.getMaximumOccupationTimeInMinutes();
                minutesInfringing = minutesInfringing < 1 ? 0 : minutesInfringing;
                intent.putExtra(TicketReasonsActivity.IntentExtra_MinutesInfringing, minutesInfringing);
            }
        }

        startActivity(intent);
    }

    private void onNext() {
        // An empty id when nothing is selected makes the required-string check fail.
        String time = _parkingTimeZone.getSelectedItem() != null ? _parkingTimeZone.getSelectedItem().getId() : "";
        // Checks run in order, chalked time, timezone, then at least one reason, and the first
        // failure shows its message and stops.
        if(_chalkedOn == null)
            ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please enter the chalked on time.");
        else if(ActivityHelper.checkRequiredString(this, time, "Please select a parking timezone.").getSuccess()) {
            if (_ticket.getTicketReasons().size() == 0)
                ActivityHelper.displayBasicCustomDialog(this, "Oops", "Please select one or more ticket reasons");
            else {
                // Chalked time and zone are written to the ticket only after all checks pass.
                _ticket.setTimeDetails(_chalkedOn, _parkingTimeZone.getSelectedItem());
                final Intent intent = new Intent(TicketTimeActivity.this, TicketActivity.class);
                intent.putExtra(TicketActivity.IntentExtra_IsEditingTimeTicket, true);
                // The ticket screen's result code 1 is handled by onActivityResult, which then
                // closes this screen as well.
                TicketTimeActivity.this.startActivityForResult(intent, 1);
            }
        }
    }

}

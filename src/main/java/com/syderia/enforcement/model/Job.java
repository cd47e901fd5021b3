package com.syderia.enforcement.model;

import com.syderia.enforcement.R;
import com.syderia.model.web.JsonResult;
import com.syderia.suppressions.model.IssuedSuppression;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wraps the JSON data of a job
 */
public class Job {

    //region Fields
    private String _id;
    private String _bayName;
    private LatLng _position;
    private Date _occupiedOn;
    private Date _infringingOn;
    private Date _paymentExpiresOn;
    private Ticket _existingTicket;
    private JobParkingTimeZone _parkingTimeZone;
    private IssuedSuppression _existingSuppression;
    private boolean _canLogTicket;
    private List<AttachedTicket> _attachedTickets;
    //endregion

    //region Constructor
    /**
     * Creates a new Job instance from the serialized JSON object and stores the details privately
     *
     * @param object A JSON representation of the object
     */
    public Job(JSONObject object) {

        // Created before parsing so the list is never null, even if parsing throws.
        _attachedTickets = new ArrayList<>();

        // A JSON error stops parsing at that field, so later fields stay null or false; a missing
        // ParkingTimeZone leaves it null, which methods that use it without a check would not
        // survive.
        try {

            _id = object.getString("Id");
            _bayName = object.getString("BayName");

            JSONObject jsonLocation = object.getJSONObject("Location");
            _position = new LatLng(jsonLocation.getDouble("Latitude"), jsonLocation.getDouble("Longitude"));

            _occupiedOn = JsonResult.fromJsonDate(object.optString("OccupiedOn"));
            _infringingOn = JsonResult.fromJsonDate(object.optString("InfringementToBeRaisedAfter"));
            _paymentExpiresOn = JsonResult.fromJsonDate(object.optString("PaymentExpiresOn"));

            // A null or absent CurrentTicket leaves no existing ticket and the attached list
            // empty.
            if (!object.isNull("CurrentTicket")) {
                _existingTicket = new Ticket(object.getJSONObject("CurrentTicket"));
                List<AttachedTicket> _tempAttachedTickets = _existingTicket.getAttachedTickets();
                if (_tempAttachedTickets != null) {
                    _attachedTickets.addAll(_tempAttachedTickets);
                }
            }

            _parkingTimeZone = new JobParkingTimeZone(object.getJSONObject("ParkingTimeZone"));

            if (!object.isNull("CurrentSuppression")) {
                _existingSuppression = new IssuedSuppression(object.getJSONObject("CurrentSuppression"));
            }

            _canLogTicket = object.getBoolean("CanLogTicket");

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    //endregion

    //region Public properties

    /**
     * Gets the job's unique identifier
     *
     * @return the job's ID
     */
    public String getId() {
        return _id;
    }

    /**
     * Gets a code representing the bay of the on-street parking space this job's car is parked within
     *
     * @return the on-street parking space's bay code
     */
    public String getBayName() {
        return _bayName;
    }

    /**
     * Gets the parking time zone; a collection of on-street parking rules for the bay this job represents
     *
     * @return the job's parking rules
     */
    public JobParkingTimeZone getParkingTimeZone() {
        return _parkingTimeZone;
    }

    /**
     * Gets the position of this job's parking bay
     *
     * @return the bay's position
     */
    public LatLng getPosition() {
        return _position;
    }

    /**
     * Gets the date & time this job's car first occupied its on-street parking space
     *
     * @return the date the car began occupying the parking space
     */
    public Date getOccupiedOn() {
        return _occupiedOn;
    }

    /**
     * Gets the date & time this job's on-street parking space is available to be ticketed
     *
     * @return the latest date the car is able to occupy the parking space without receiving a ticket
     */
    public Date getInfringingOn() {
        return _infringingOn;
    }

    /**
     * Gets the ticket this job's car has received before, or <code>null</code> if no such ticket exists
     *
     * @return this job's most recent ticket
     */
    public Ticket getExistingTicket() {
        return _existingTicket;
    }

    /**
     * Gets whether this job has an existing ticket
     *
     * @return <code>true</code> if an existing ticket is present; otherwise, <code>false</code>
     */
    public boolean hasExistingTicket() {
        return _existingTicket != null;
    }

    /**
     * Gets whether this job has a payment expiry date
     *
     * @return <code>true</code> if a payment expiry date is present; otherwise, <code>false</code>
     */
    public boolean hasPayments() {
        return _paymentExpiresOn != null;
    }

    /**
     * Gets whether this car's payment(s) has expired
     *
     * @return <code>true</code> if the payment expiry date has passed, or if payment is required
     * but none has been made; otherwise, <code>false</code>
     */
    public boolean hasPaymentExpired() {
        Date currentTime;
        // With a paid expiry, expiry is judged against the clock; with none, a zone that requires
        // payment counts as expired.
        if (_paymentExpiresOn != null) {
            currentTime = new Date(System.currentTimeMillis());
            return currentTime.after(_paymentExpiresOn);
        } else if (_parkingTimeZone.getRequiresPayment()) {
            // If we need payment but our payment expiry is null, then our car hasn't paid yet
            return true;
        }
        return false;
    }

    /**
     * Gets the date & time of this infringed car's payment expiry
     *
     * @return the date & time of this infringed car's payment expiry
     */
    public Date getPaymentExpiresOn() {
        return _paymentExpiresOn;
    }

    /**
     * Gets whether the officer is permitted to add a ticket to this job's car
     *
     * @return <code>true</code> if the officer has authorization to edit this job's car's ticket
     * data; otherwise, <code>false</code>
     */
    public boolean getCanLogTicket() {
        return _canLogTicket;
    }
    //endregion

    //region Public methods
    /**
     * Gets a short time string representing how long we have been infringing for, including the
     * grace period if payment is required but none has been made
     *
     * @return "0m 0s" if the infringing date has not passed; otherwise the short time format of
     * the infringing duration
     */
    public String getInfringementDetailsString() {
        Date currentTime;

        currentTime = new Date(System.currentTimeMillis());
        // A missing infringement date gives "0m 0s".
        if (_infringingOn != null && currentTime.after(_infringingOn)) {

            long timeInfringedAt;

            timeInfringedAt = (currentTime.getTime() - _infringingOn.getTime()) / 1000;

            // Unpaid time in a paid zone adds the grace period, e.g. 600 s past the infringement
            // date with a 300 s grace gives 900 s.
            if (_parkingTimeZone != null && _parkingTimeZone.getRequiresPayment() && !hasPayments()) {
                timeInfringedAt += _parkingTimeZone.getGracePeriodInSeconds();
            }

            return Constants.getShortTimeFormatFromTimeInterval(timeInfringedAt);
        }
        return "0m 0s";
    }

    /**
     * Gets whether this job's on-street parking space has exceeded its parking bay's maximum
     * time limit
     *
     * @return whether this job has exceeded its parking rule's maximum time limit
     */
    public boolean hasExceededMaxTimeLimit() {
        // Uses the occupation start; an unoccupied job has not exceeded the limit.
        return getIsOccupied() && _parkingTimeZone.getHasMaxTimeLimit() && getMinutesOfOccupation() >= _parkingTimeZone.getMaxTimeLimit();
    }

    /**
     * Gets the tickets that are attached to this job's existing ticket
     *
     * @return the tickets that are attached to this job's existing ticket
     */
    public List<AttachedTicket> getAttachedTickets() {
        return _attachedTickets;
    }

    /**
     * Updates this job with the latest refreshed data from the web service
     *
     * @param updatedJob the latest refreshed Job instance for this job's id
     *
     * @return whether this job was updated successfully
     */
    public boolean update(Job updatedJob) {
        // Ids match ignoring case; the bay name, position and suppression are kept from this
        // instance.
        if (getId().equalsIgnoreCase(updatedJob.getId())) {
            _occupiedOn = updatedJob.getOccupiedOn();
            _infringingOn = updatedJob.getInfringingOn();
            _paymentExpiresOn = updatedJob.getPaymentExpiresOn();
            _existingTicket = updatedJob.getExistingTicket();
            _canLogTicket = updatedJob.getCanLogTicket();
            _parkingTimeZone = updatedJob.getParkingTimeZone();

            // Cleared and refilled rather than replaced, so callers holding the list see the new
            // tickets.
            _attachedTickets.clear();
            _attachedTickets.addAll(updatedJob.getAttachedTickets());

            return true;
        }
        return false;
    }

    public void hide() {
        // Hide this job by no longer allowing a ticket to be logged
        _canLogTicket = false;
    }

    /**
     * Gets the number of minutes to suppress for after issuing a ticket, based on the time our
     * car has been infringing for.
     *
     * @return 60 if the time we have been infringing for exceeds 6 hours; otherwise the minutes
     * remaining until the next threshold (30 minutes, 1, 2, 4 or 6 hours), and at least 1
     */
    public int getMinutesToSuppressAfterTicketing() {
        // A missing infringement date counts as not yet infringing.
        Date currentTime;
        int minutesSpentInfringing;

        currentTime = new Date(System.currentTimeMillis());
        minutesSpentInfringing = 0;
        if (_infringingOn != null && currentTime.after(_infringingOn)) {
            long secondsSpentInfringing = (currentTime.getTime() - _infringingOn.getTime()) / 1000;
            // Example: 5000 s infringing is between 1 and 2 hours, giving (7200 - 5000) / 60 = 36
            // minutes.
            if (secondsSpentInfringing > 21600) {
                // More than 6 hours
                minutesSpentInfringing = 60;
            } else if (secondsSpentInfringing > 14400) {
                // Between 4 and 6 hours: minutes left until 6 hours
                minutesSpentInfringing = (int) ((21600 - secondsSpentInfringing) / 60);
            } else if (secondsSpentInfringing > 7200) {
                // Between 2 and 4 hours: minutes left until 4 hours
                minutesSpentInfringing = (int) ((14400 - secondsSpentInfringing) / 60);
            } else if (secondsSpentInfringing > 3600) {
                // Between 1 and 2 hours: minutes left until 2 hours
                minutesSpentInfringing = (int) ((7200 - secondsSpentInfringing) / 60);
            } else if (secondsSpentInfringing > 1800) {
                // Between 30 minutes and 1 hour: minutes left until 1 hour
                minutesSpentInfringing = (int) ((3600 - secondsSpentInfringing) / 60);
            } else {
                // Less than 30 minutes: minutes left until 30 minutes
                minutesSpentInfringing = (int) ((1800 - secondsSpentInfringing) / 60);
            }
        }
        // At least 1, including when not yet infringing or within a minute of a threshold.
        if (minutesSpentInfringing <= 0) {
            minutesSpentInfringing = 1;
        }
        return minutesSpentInfringing;
    }

    /**
     * Gets the number of minutes this job's car occupied its parking space for
     *
     * @return the number of minutes the car's last occupancy session has lasted
     */
    private int getMinutesOfOccupation() {
        Date currentTime = new Date(System.currentTimeMillis());

        // Throws if no occupation date was parsed; a future date gives 0.
        if (currentTime.after(_occupiedOn)) {
            return (int) ((currentTime.getTime() - _occupiedOn.getTime()) / (60 * 1000));
        }
        return 0;
    }

    /**
     * Gets the number of minutes our car has been continually infringing for
     *
     * @return the total number of minutes our car has been infringing for, or 0 if our car isn't infringing
     */
    public int getMinutesSpentInfringing() {
        if (_infringingOn == null) {
            return 0;
        }
        Date currentTime = new Date(System.currentTimeMillis());
        int minutesSpentInfringing = 0;
        if (currentTime.after(_infringingOn)) {
            // Whole minutes are truncated, so under one minute past the date reads as 0.
            minutesSpentInfringing = (int) ((currentTime.getTime() - _infringingOn.getTime()) / (1000 * 60));
        }
        return minutesSpentInfringing;
    }

    /**
     * Gets whether this job's on-street parking space is currently infringing
     *
     * @return whether this job's on-street parking space is currently infringing
     */
    public boolean getIsInfringing() {
        // True only after a full minute past the infringement date.
        return getMinutesSpentInfringing() > 0;
    }

    /**
     * Gets whether this job's on-street parking space is currently occupied
     *
     * @return whether this job's on-street parking space is currently occupied
     */
    public boolean getIsOccupied() {
        return _occupiedOn != null;
    }

    /**
     * Gets whether this job's on-street parking space is currently suppressed
     *
     * @return whether this job's on-street parking space is currently suppressed
     */
    public boolean getIsSuppressed() {
        return _existingSuppression != null;
    }

    /**
     * Gets a simple text phrase representing the Job's state (e.g. Expired, Exceeded time limit, etc.)
     *
     * @return A simple text phrase representing the Job's state
     */
    public String getReason() {
        String reasonString = "";

        JobParkingTimeZone parkingTimeZone = getParkingTimeZone();
        // "Meter expired" is added whenever a payment exists, whether or not it has actually
        // expired.
        if (parkingTimeZone.getRequiresPayment()) {
            // Our parking time zone requires payment
            if (!hasPayments()) {
                // We haven't paid yet
                reasonString = "Meter not activated. ";
            } else {
                reasonString = "Meter expired. ";
            }
        }

        if (parkingTimeZone.getHasMaxTimeLimit()) {
            // Our parking time zone has a maximum time limit
            reasonString += String.format("Exceeded limit (%d mins). ", parkingTimeZone.getMaxTimeLimit());
        } else {
            reasonString += "Exceeded limit. ";
        }

        // Trim removes the trailing space left by the last phrase.
        return reasonString.trim();
    }

    public IssuedSuppression getExistingSuppression() {
        return _existingSuppression;
    }

    public int getDrawableId() {
        // Red only when occupied, infringing and not suppressed; suppression or plain occupation
        // gives yellow, otherwise green.
        if (getIsOccupied()) {
            if (getIsSuppressed()) {
                return R.drawable.frog_yellow;
            }
            if (getIsInfringing()) {
                return R.drawable.frog_red;
            }
            return R.drawable.frog_yellow;
        }
        if (getIsSuppressed()) {
            return R.drawable.frog_yellow;
        }
        return R.drawable.frog_green;
    }

    public void setExistingSuppression(Suppression existingSuppression, int minutesSpentInfringing) {
        Date currentDate = new Date();
        // Despite the parameter name, the value is the suppression length in minutes, converted to
        // milliseconds in int arithmetic, so above about 35791 minutes it overflows.
        Date suppressedUntil = new Date(currentDate.getTime() + (minutesSpentInfringing * 60000));

        // The passed suppression is changed in place before it is wrapped.
        existingSuppression.setSuppressedOn(currentDate);
        existingSuppression.setSuppressedUntil(suppressedUntil);

        _existingSuppression = new IssuedSuppression(existingSuppression);
    }

    public void updateLinkedValues(Job linkedJob) {
        if (linkedJob == null) return;


        // Values already set here are kept; only missing ones are taken from the linked job.
        _occupiedOn = _occupiedOn != null ? _occupiedOn : linkedJob.getOccupiedOn();
        _existingSuppression = _existingSuppression != null ? _existingSuppression : linkedJob.getExistingSuppression();
    }

    //endregion
}

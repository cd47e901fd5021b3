/*
 * Keeps the ticket reasons and job ticket reasons that it fetches from the enforcement service,
 * and picks the job ticket reason that fits a job. A Handler timer calls updateList every 60
 * seconds. updateList starts a request only when no request is in flight and a list is empty.
 * onPostExecute either replaces both lists and reports finished loading, or reports failure to the
 * suppressions manager and to the base loading manager. The public getters filter the stored lists
 * by the current enforcement region on each call.
 */
package com.syderia.enforcement.model;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.web.GetTicketReasonsJsonResult;
import com.syderia.enforcement.model.web.GetTicketReasonsQueryServerAsyncTask;
import com.syderia.model.web.JsonRequest;
import com.syderia.model.web.QueryServerAsyncTask;
import com.syderia.model.web.QueryServerAsyncTaskNotificationListener;
import com.syderia.regions.model.EnforcementRegionsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TicketReasonsManager extends LoadingManager implements QueryServerAsyncTaskNotificationListener<GetTicketReasonsJsonResult>, ILoadingManager {

    /**
     * Hold the lists exactly as the server sent them; region filtering happens in the getters, not
     * here.
     */
    private List<TicketReason> _ticketReasons;
    private List<JobTicketReason> _jobTicketReasons;

    /**
     * Becomes true after a successful fetch or a skipped load, and once it is true the timer stops
     * rescheduling itself.
     */
    private boolean _hasSuccessfullyContactedServer;

    private User _user;

    /**
     * Holds the request in flight, or null; updateList checks this so only one request runs at a
     * time.
     */
    private GetTicketReasonsQueryServerAsyncTask _worker;

    private Handler _handler;
    private Runnable _runnable;

    private static TicketReasonsManager _currentInstance;
    public static TicketReasonsManager getCurrentInstance() { return _currentInstance; }

    private Context _context;

    public static void setCurrentInstance(TicketReasonsManager currentInstance) { _currentInstance = currentInstance; }

    public TicketReasonsManager(Context context, User user) {
        super();

        this._ticketReasons = new ArrayList<TicketReason>();
        this._jobTicketReasons = new ArrayList<JobTicketReason>();

        this._handler = new Handler();
        this._runnable = new Runnable() {
            public void run() {
                updateList();
                // While the server has not yet answered with success, the timer runs again 60
                // seconds later; after a success it stops.
                if (!_hasSuccessfullyContactedServer) {
                    _handler.removeCallbacks(this);
                    _handler.postDelayed(this, 60000);
                }
            }
        };

        this._context = context;
        this._user = user;

        _handler.removeCallbacks(_runnable);
        // The first attempt comes 60 seconds after construction, on the Looper of the thread that
        // built this object.
        _handler.postDelayed(_runnable, 60000);
    }

    /**
     * Cancels the timer and empties both lists; any result that arrives later can still fill the
     * lists again through onPostExecute.
     */
    public void stop() {
        this._worker = null;
        this._ticketReasons.clear();
        this._jobTicketReasons.clear();
        if (this._handler != null && this._runnable != null) { this._handler.removeCallbacks(_runnable); }
    }

    @Override
    protected void finalize() throws Throwable {
        this.stop();
        super.finalize();
    }

    public boolean hasSuccessfullyContactedServer() { return this._hasSuccessfullyContactedServer; }

    public void clear() {
        this._ticketReasons.clear();
        this._jobTicketReasons.clear();

        this._hasSuccessfullyContactedServer = false;
    }

    /**
     * Builds a new list on each call, passing the current region's id, or null when there is no
     * region manager or no current region, to each reason's visibility check.
     */
    public List<TicketReason> getTicketReasons() {
        List<TicketReason> output = new ArrayList<TicketReason>();

        for (TicketReason tr : this._ticketReasons) {
            if (EnforcementRegionsManager.getCurrentInstance() == null || EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion() == null) {
                if (tr.shouldShowTicketReason(null)) {
                    output.add(tr);
                }
            }
            else {
                if (tr.shouldShowTicketReason(EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion().getId())) { output.add(tr); }
            }
        }

        return output;
    }

    /**
     * Checks the region-filtered list, so this can be false while hasTicketReasons is true.
     */
    public boolean hasAvailableTicketReasons() { return this.getTicketReasons() != null && !this.getTicketReasons().isEmpty(); }
    public boolean hasTicketReasons() { return this._ticketReasons != null && !this._ticketReasons.isEmpty(); }

    public List<JobTicketReason> getJobTicketReasons() {
        List<JobTicketReason> output = new ArrayList<JobTicketReason>();

        for (JobTicketReason jtr : this._jobTicketReasons) {
            if (EnforcementRegionsManager.getCurrentInstance() == null || EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion() == null) {
                if (jtr.shouldShowTicketReason(null)) {
                    output.add(jtr);
                }
            }
            else {
                if (jtr.shouldShowTicketReason(EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion().getId())) { output.add(jtr); }
            }
        }

        return output;
    }

    public boolean hasAvailableJobTicketReasons() { return this.getJobTicketReasons() != null && !this.getJobTicketReasons().isEmpty(); }
    public boolean hasJobTicketReasons() { return this._jobTicketReasons != null && !this._jobTicketReasons.isEmpty(); }

    /**
     * Returns null for a null job, or when the current time is before the job's infringing time.
     */
    public JobTicketReason findJobTicketReasonForJob(Job job) {
        Date now = new Date(System.currentTimeMillis());

        if (job == null || now.before(job.getInfringingOn())) {
            return null;
        }

        JobTicketReasonAppliesToType applicableType = JobTicketReasonAppliesToType.JobTicketReasonAppliesToTypeAll;

        // Every branch replaces the starting value: a zone that requires payment gives paid
        // metered if the job has payments, else non-paid metered; a zone that needs no payment
        // gives non-metered.
        if (job.getParkingTimeZone().getRequiresPayment()) {
            if (job.hasPayments()) {
                applicableType = JobTicketReasonAppliesToType.JobTicketReasonAppliesToTypePaidMetered;
            }
            else {
                applicableType = JobTicketReasonAppliesToType.JobTicketReasonAppliesToTypeNonPaidMetered;
            }
        }
        else {
            applicableType = JobTicketReasonAppliesToType.JobTicketReasonAppliesToTypeNonMetered;
        }

        JobTicketReason ticketReason = this.getJobTicketReason(job.getMinutesSpentInfringing(), applicableType, job.getParkingTimeZone().getId());

        //  If a job ticket reason that applies to this type is not found, check for one that applies to all types
        if (ticketReason == null) {
            ticketReason = this.getJobTicketReason(job.getMinutesSpentInfringing(), JobTicketReasonAppliesToType.JobTicketReasonAppliesToTypeAll, job.getParkingTimeZone().getId());
        }

        //  If a job ticket reason that applies to this type and all are not found, just get the best fit ticket reason
        if (ticketReason == null) {
            // At this stage the time zone and the upper time limit no longer count.
            ticketReason = this.getBestFitJobTicketReason(job.getMinutesSpentInfringing(), applicableType);
        }

        return ticketReason;
    }

    /**
     * Searches only the reasons visible in the current region, comparing ids without regard to
     * case.
     */
    public TicketReason getTicketReason(String id) {

        for (TicketReason ticketReason : this.getTicketReasons()) {
            if (ticketReason.getId() != null && ticketReason.getId().equalsIgnoreCase(id)) {
                return ticketReason;
            }
        }

        return null;
    }

    public JobTicketReason getJobTicketReason(String id) {
        for (JobTicketReason ticketReason : this.getJobTicketReasons()){
            if (ticketReason.getId() != null && ticketReason.getId().equalsIgnoreCase(id)){
                return ticketReason;
            }
        }

        return null;
    }

    public void updateList() {
        Log.d("Model.TicketReasonsManager.updateList", "tick");
        if (this._worker == null && this._user != null && this._user.getAuthorizationResult() != null) {
            // Stops fetching once both lists have items; if either list is empty, the next timer
            // tick fetches again.
            if (this._ticketReasons.isEmpty() || this._jobTicketReasons.isEmpty()) {

                JsonRequest jsonRequest = new JsonRequest(String.format("%s/GetTicketReasons", Config.getSyderiaParkingEnforcementServiceUrl()),
                        String.format("{\"SID\":\"%s\", \"ApplicationDetails\":\"%s\"}",
                                this._user.getAuthorizationResult().getSID(),
                                Config.getApplicationDetails()
                        ));
                Log.d("Model.TicketReasonsManager.updateList", "url:" + jsonRequest.getURL().toString());
                // The task is stored so that later ticks skip the fetch until onPostExecute clears
                // it.
                this._worker = (GetTicketReasonsQueryServerAsyncTask) new GetTicketReasonsQueryServerAsyncTask().setQueryServerAsyncTaskListener(this).execute(jsonRequest);
            }
        }
    }

    @Override
    public void onPostExecute(QueryServerAsyncTask<GetTicketReasonsJsonResult> task) {
        try {
            // Cleared first, so that a failure or exception below still allows the next tick to
            // retry.
            this._worker = null;
            Log.d("Model.TicketReasonsManager.onPostExecute", task.get().getJsonString());
            GetTicketReasonsJsonResult result = task.get();
            if (result != null && result.getSuccess()) {
                this.onSuccessfulUpdate(result);
                return;
            }
        } catch (Exception ex){ }

        // The failure path runs for an unsuccessful result, a null result or any exception from
        // task.get(), and it creates a suppressions manager first if none exists.
        if (SuppressionsManager.getCurrentInstance() == null){ SuppressionsManager.setCurrentInstance(new SuppressionsManager(_context, User.getCurrentUser())); }
        SuppressionsManager.getCurrentInstance().onLoadingFailed();
        this.onFailedUpdate();
    }

    private void onSuccessfulUpdate(GetTicketReasonsJsonResult result) {
        // Both lists are replaced in full, not merged.
        this._ticketReasons.clear();
        this._ticketReasons.addAll(result.getTicketReasons());

        this._jobTicketReasons.clear();
        this._jobTicketReasons.addAll(result.getJobTicketReasons());

        this._hasSuccessfullyContactedServer = true;
        Log.d("Ticket Reasons Manager", "Finished Loading Ticket Reasons");
        super.onLoadingFinished();
    }

    private void onFailedUpdate() {
        super.onLoadingFailed();
    }

    /**
     * Matches type and an infringing window that includes the lower limit and excludes the upper.
     * With 30 minutes, A (0 to 60, zone X) and B (0 to 60, zone Y), zone Y returns B and zone Z
     * returns A, the first window match.
     */
    private JobTicketReason getJobTicketReason(int minutesInfringing, JobTicketReasonAppliesToType type, String parkingTimeZoneId) {
        JobTicketReason output = null;

        for (JobTicketReason jtr : this._jobTicketReasons) {
            if (jtr.getAppliesTo() == type && minutesInfringing >= jtr.getLowerTimeLimitInMinutes() && minutesInfringing < jtr.getUpperTimeLimitInMinutes()) {
                if (jtr.getAppliesToParkingTimeZone(parkingTimeZoneId)) {
                    return jtr;
                }

                if (output == null){ output = jtr; } //save to output if null, but continue looping in the event there's a job ticket reason that actually applies to the parking time zone
            }
        }

        return output;
    }

    /**
     * Used only after the exact-window searches fail, so upper limits are ignored for the chosen
     * type.
     */
    private JobTicketReason getBestFitJobTicketReason(int minutesInfringing, JobTicketReasonAppliesToType type) {
        JobTicketReason bestFitJobTicketReason = null;
        JobTicketReason fallbackJobTicketReason = null;

        for (JobTicketReason jtr : this._jobTicketReasons) {
            if (jtr.getAppliesTo() == JobTicketReasonAppliesToType.JobTicketReasonAppliesToTypeAll) {
                // From the reasons that apply to all types, this keeps the one with the largest
                // upper limit; on a tie the earlier one wins.
                if (fallbackJobTicketReason == null || jtr.getUpperTimeLimitInMinutes() > fallbackJobTicketReason.getUpperTimeLimitInMinutes()) {
                    fallbackJobTicketReason = jtr;
                }
            }

            // Picks the last matching reason in list order, not the one with the highest lower
            // limit. For 90 minutes, with reasons at lower limits 60 then 0, this returns the 0
            // one.
            if (jtr.getAppliesTo() == type && minutesInfringing >= jtr.getLowerTimeLimitInMinutes()) {
                bestFitJobTicketReason = jtr;
            }
        }

        if (bestFitJobTicketReason == null) {
            return fallbackJobTicketReason;
        }

        return bestFitJobTicketReason;
    }

    @Override
    public void onLoadingFinished() {
        // A restricted PEO user skips the fetch and counts as contacted, which also stops the
        // timer; this needs a current user with an authorization result.
        if (User.getCurrentUser().getAuthorizationResult().getUsesRestrictedPEOApplication()) {
            Log.d("Vehicle Details Manager", "Skipping Loading Vehicle Details");
            this._hasSuccessfullyContactedServer = true;
            super.onLoadingFinished();
        }
        else {
            updateList();
        }
    }

    @Override
    public void onLoadingFailed() {
        super.onLoadingFailed();
    }

}

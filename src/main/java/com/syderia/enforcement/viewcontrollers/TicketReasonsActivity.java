/*
 * Lists ticket reasons as checkable rows and keeps the reason set of the current user's printer
 * ticket in step with the checks. An intent extra picks one of two sources: job ticket reasons
 * filtered by the metered flags and the minutes infringing, or general ticket reasons filtered by
 * the current enforcement region's id. Each row starts checked if the ticket already holds that
 * reason. _initializingListSelection is true while the list is built, so onCheckedChanged does not
 * close the screen during setup. When a ticket may hold only one reason, checking a row clears the
 * others and finishes the activity.
 */
package com.syderia.enforcement.viewcontrollers;

import android.os.Bundle;

import com.syderia.enforcement.model.JobTicketReason;
import com.syderia.enforcement.model.JobTicketReasonAppliesToType;
import com.syderia.enforcement.model.TicketReason;
import com.syderia.enforcement.model.TicketReasonsManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.printing.Ticket;
import com.syderia.enforcement.viewmodel.RowItem;
import com.syderia.enforcement.viewmodel.RowItemsAdapter;
import com.syderia.enforcement.viewmodel.TicketReasonCheckRowItem;
import com.syderia.enforcement.viewmodel.TicketReasonCheckedListener;
import com.syderia.enforcement.viewmodel.TicketReasonFilter;
import com.syderia.regions.model.EnforcementRegionsManager;

import java.util.ArrayList;
import java.util.List;

public class TicketReasonsActivity extends BaseListActivity implements TicketReasonCheckedListener
{
	/**
	 * Callers put these keys on the launching intent: booleans for the three load flags and an int
	 * for the minutes infringing.
	 */
	public static String IntentExtra_LoadParkingTimeZoneTicketReasonsOnly = "com.syderia.enforcement.viewcontrollers.TicketActivity.LoadParkingTimeZoneTicketReasonsOnly";
	public static String IntentExtra_MinutesInfringing = "com.syderia.enforcement.viewcontrollers.TicketActivity.MinutesInfringing";
	public static String IntentExtra_LoadMeteredAndAllParkingTimeZoneTicketReasonsOnly = "com.syderia.enforcement.viewcontrollers.TicketActivity.LoadMeteredAndAllParkingTimeZoneTicketReasonsOnly";
	public static String IntentExtra_LoadNonMeteredAndAllParkingTimeZoneTicketReasonsOnly = "com.syderia.enforcement.viewcontrollers.TicketActivity.LoadNonMeteredAndAllParkingTimeZoneTicketReasonsOnly";
	
	private List<RowItem> _rowItems = new ArrayList<RowItem>();
	private List<TicketReasonCheckRowItem> _ticketReasonItems = new ArrayList<TicketReasonCheckRowItem>();
	/**
	 * True only while onCreate builds the rows, so the finish step in onCheckedChanged stays off
	 * during setup.
	 */
	private boolean _initializingListSelection;
	private Ticket _ticket;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	
		if(_canContinue)
		{
			_initializingListSelection = true;
			_ticket = User.getCurrentUser().getCurrentPrinterTicket();
			
			if(getIntent().getBooleanExtra(IntentExtra_LoadParkingTimeZoneTicketReasonsOnly, false))
			{
				boolean loadMeteredAndAllParkingTimeZoneTicketReasonsOnly = getIntent().getBooleanExtra(IntentExtra_LoadMeteredAndAllParkingTimeZoneTicketReasonsOnly, false);
				boolean loadNonMeteredAndAllParkingTimeZoneTicketReasonsOnly = getIntent().getBooleanExtra(IntentExtra_LoadNonMeteredAndAllParkingTimeZoneTicketReasonsOnly, false);
				// A default of -1 turns off the time-window filter below.
				int minutesInfringing = getIntent().getIntExtra(IntentExtra_MinutesInfringing, -1);

				for(JobTicketReason tr : TicketReasonsManager.getCurrentInstance().getJobTicketReasons())
				{
					// When neither metered flag is set, every job reason passes the type test; the
					// two tests below run only when a flag is set.
					boolean shouldAddReason = !loadMeteredAndAllParkingTimeZoneTicketReasonsOnly && !loadNonMeteredAndAllParkingTimeZoneTicketReasonsOnly;
					
					// The metered flag accepts All, NonPaidMetered and PaidMetered; the
					// non-metered flag accepts All and NonMetered. If both flags are set, a reason
					// is kept when it matches either group.
					if(!shouldAddReason && loadMeteredAndAllParkingTimeZoneTicketReasonsOnly)
					{
						shouldAddReason = tr.getAppliesTo() == JobTicketReasonAppliesToType.JobTicketReasonAppliesToTypeAll || 
							 tr.getAppliesTo() == JobTicketReasonAppliesToType.JobTicketReasonAppliesToTypeNonPaidMetered ||
							 tr.getAppliesTo() == JobTicketReasonAppliesToType.JobTicketReasonAppliesToTypePaidMetered;
					}
					
					if(!shouldAddReason && loadNonMeteredAndAllParkingTimeZoneTicketReasonsOnly)
					{
						shouldAddReason = tr.getAppliesTo() == JobTicketReasonAppliesToType.JobTicketReasonAppliesToTypeAll || 
								 		  tr.getAppliesTo() == JobTicketReasonAppliesToType.JobTicketReasonAppliesToTypeNonMetered;
					}

					// Both bounds are inclusive: with 30 minutes infringing, a reason limited to
					// 15–60 is kept and one limited to 45–90 is dropped.
					if(shouldAddReason && minutesInfringing > 0)
					{
						shouldAddReason = minutesInfringing >= tr.getLowerTimeLimitInMinutes() && minutesInfringing <= tr.getUpperTimeLimitInMinutes();
					}
					
					if(shouldAddReason)
					{
						// The initial check state depends on how the ticket's reason list compares
						// reasons for contains.
						boolean isChecked = _ticket.getTicketReasons().contains(tr);
						TicketReasonCheckRowItem item =  new TicketReasonCheckRowItem(tr,
								isChecked, this);
						
						_ticketReasonItems.add(item);
						_rowItems.add(item);
					}
				}
			}
			else
			{
				// If no region is selected, null is passed to shouldShowTicketReason.
				String currentEnforcementRegionId = null;
				if(EnforcementRegionsManager.getCurrentInstance() != null && EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion() != null)
				{
					currentEnforcementRegionId = EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion().getId();
				}
				
				for(TicketReason tr : TicketReasonsManager.getCurrentInstance().getTicketReasons())
				{
					if(tr.shouldShowTicketReason(currentEnforcementRegionId))
					{
						boolean isChecked = _ticket.getTicketReasons().contains(tr);
						TicketReasonCheckRowItem item =  new TicketReasonCheckRowItem(tr,
								isChecked, this);
						
						// The same item goes into both lists: _ticketReasonItems for unchecking
						// the other rows, and _rowItems for the adapter.
						_ticketReasonItems.add(item);
						_rowItems.add(item);
					}
				}
			}
			
			RowItemsAdapter adapter = new RowItemsAdapter(this, _rowItems);
			// Together with the text filter enabled below, this lets typed text narrow the list.
			adapter.setFilter(new TicketReasonFilter(adapter));
			
			getListView().setFastScrollEnabled(true);
			getListView().setTextFilterEnabled(true);
			
			setListAdapter(adapter);
			// From here on, a check made by the user can close the screen.
			_initializingListSelection = false;
		}
	}
	
	@Override
	public void onCheckedChanged(TicketReasonCheckRowItem sender) 
	{
		if(sender.getIsChecked())
		{
			// In single-reason mode, the ticket and the other rows are cleared before the sender's
			// reason is added, so the ticket ends up with that one reason.
			if(!User.getCurrentUser().getApplicationConfiguration().getTicketCanHaveMultipleTicketReasons())
			{
				_ticket.clearTicketReasons();
				
				for(TicketReasonCheckRowItem i : _ticketReasonItems)
				{
					if(i != sender)
					{
						i.setIsChecked(false);
					}
				}
			}
			
			_ticket.addTicketReason(sender.getTicketReason());
		}
		else
		{
			_ticket.removeTicketReason(sender.getTicketReason());
		}
		
		// The screen closes only when the user checks a row in single-reason mode; unchecking a
		// row, or any change in multi-reason mode, leaves it open.
		if(!_initializingListSelection && sender.getIsChecked() && !User.getCurrentUser().getApplicationConfiguration().getTicketCanHaveMultipleTicketReasons())
		{
			this.finish();
		}
	}
}

/*
 * Holds the data for one parking infringement ticket: bay, times, parking zone, vehicle details,
 * reasons, media attachments, custom fields and charges. Every constructor delegates to the
 * four-argument one, which assigns a random id, stamps the issue time and chooses the reference
 * code. The total charge is kept as a running sum: addTicketReason and removeTicketReason adjust
 * it by each reason's value for the current enforcement region, and the sum never drops below
 * zero. getPrinterBytes, getPaymentDueDate and getChargeAfterDueDate each read the current user's
 * application configuration at call time.
 */
package com.syderia.enforcement.model.printing;

import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.CustomField;
import com.syderia.enforcement.model.FrogDetails;
import com.syderia.enforcement.model.Job;
import com.syderia.enforcement.model.JobTicketReason;
import com.syderia.enforcement.model.MediaFile;
import com.syderia.enforcement.model.MediaFile.MediaType;
import com.syderia.enforcement.model.StreetName;
import com.syderia.enforcement.model.TicketParkingTimeZone;
import com.syderia.enforcement.model.TicketReason;
import com.syderia.enforcement.model.TicketReasonsManager;
import com.syderia.enforcement.model.TicketServedMethod;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.VehicleBrand;
import com.syderia.enforcement.model.VehicleColor;
import com.syderia.enforcement.model.VehicleType;
import com.syderia.enforcement.model.WebApplicationConfiguration;
import com.syderia.enforcement.viewcontrollers.FileHelper;
import com.syderia.regions.model.EnforcementRegion;
import com.syderia.regions.model.EnforcementRegionsManager;
import com.google.android.gms.maps.model.LatLng;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

public class Ticket
{
	private String _id;
	private String _bayName;
	private Date _issuedOn;
	private Date _occupiedOn;
	private String _parkingTimeZoneId;
	private String _parkingTimeZoneName;
	private boolean _isWarning;
	/**
	 * Running sum of reason values kept by addTicketReason and removeTicketReason; setDetails
	 * overwrites it directly.
	 */
	private double _totalInfringementCharge;
	private String _referenceCode;
	private String _previousReferenceCode;
	private String _vehicleRegistration;
	private String _notes;
	private List<TicketReason> _ticketReasons;
	/**
	 * Attachments of all media types, thumbnails included, in the order they were added.
	 */
	private List<MediaFile> _mediaFolderAndFileNames;
	private StreetName _streetName;
	private EnforcementRegion _region;
	private boolean _isReprinting;
	/**
	 * Value of the job's reason captured by the job constructor; clearTicketReasons resets it to
	 * zero.
	 */
	private double _jobInfringementCharge;
	private VehicleType _vehicleType;
	private VehicleBrand _vehicleBrand;
	private VehicleColor _vehicleColor;
	private List<CustomField> _customFields;
	private Date _registrationExpiry;
	private LatLng _position;
	private Date _wofExpiry;
	private Date _chalkedOn;
	private TicketServedMethod _ticketServedMethod;
	private JobTicketReason _jobTicketReason;

	/**
	 * Requires User.getCurrentUser() to be non-null. When the configuration says ticket block
	 * numbers are used, the reference code starts empty. Otherwise it is the prefix followed by
	 * the current time in seconds, so prefix "AB" at 1000 seconds gives "AB1000".
	 */
	public Ticket(String bayName, Date occupiedOn, String parkingTimeZoneName, String referenceCodePrefix)
	{
		_ticketReasons = new ArrayList<TicketReason>();
		_mediaFolderAndFileNames = new ArrayList<MediaFile>();
		_customFields = new ArrayList<CustomField>();
		_isReprinting = false;
		_isWarning = false;
		Date now = new Date(System.currentTimeMillis());

		_id = UUID.randomUUID().toString();
		_bayName = bayName;
		_occupiedOn = occupiedOn;
		_issuedOn = now;
		_parkingTimeZoneName = parkingTimeZoneName;
		_vehicleRegistration = "";
		_vehicleType = null;
		_vehicleBrand = null;
		_vehicleColor = null;
		_notes = "";
		// A null configuration falls through to the time-based reference code.
		if (User.getCurrentUser().getApplicationConfiguration() != null && User.getCurrentUser().getApplicationConfiguration().getTicketUsesTicketBlockNumber())
			_referenceCode = "";
		else
			_referenceCode = referenceCodePrefix + Constants.getCurrentTimeInSeconds();
		_previousReferenceCode = "";
		_streetName = null;
	}

	/**
	 * Make a ticket from a job
	 *
	 * @param job
	 *            the job being ticketed
	 * @param referenceCodePrefix
	 *            - the prefix code
	 */
	public Ticket(Job job, String referenceCodePrefix)
	{
		// The zone label is the enforcement-application display code when it is non-null and
		// non-empty, and the zone name otherwise; the job must have a parking time zone.
		this(job.getBayName(), job.getOccupiedOn(), (job.getParkingTimeZone().getEnforcementApplicationDisplayCode() != null && !job.getParkingTimeZone().getEnforcementApplicationDisplayCode().isEmpty() ? job
				.getParkingTimeZone().getEnforcementApplicationDisplayCode() : job.getParkingTimeZone().getName()), referenceCodePrefix);
		// The charge is zeroed before the reason is added, so that the value read back afterwards
		// is exactly that reason's contribution.
		_jobInfringementCharge = 0;
		setTotalInfringementCharge(0);

		_jobTicketReason = TicketReasonsManager.getCurrentInstance().findJobTicketReasonForJob(job);
		addTicketReason(_jobTicketReason);
		// If the job's reason is worth 40 in the current region, the total and the job charge both
		// become 40; a null reason adds nothing and leaves both at 0.
		_jobInfringementCharge = getTotalInfringementCharge();
	}

	public Ticket(String referenceCodePrefix)
	{
		// Blank ticket with no bay name or occupancy time.
		this("", null, "", referenceCodePrefix);
	}
	public Ticket(FrogDetails frogDetails)
	{
		// Zone name and reference prefix are passed as null, and the ticket is flagged as a
		// reprint.
		this(frogDetails.getBayName(), frogDetails.getOccupiedOn(), null, null);
		_isReprinting = true;
	}
	
	// Constructor for re-printing old tickets
	public Ticket(boolean isReprint) 
	{
	    // Blank ticket flagged as a reprint.
	    this("", null, "", "");
		_isReprinting = true;
	}


	public String getId()
	{
		return _id;
	}
	/**
	 * assigns a new random ID to this ticket
	 */
	public void setNewId()
	{
		_id = UUID.randomUUID().toString();
	}
	public String getReferenceCode()
	{
		return _referenceCode;
	}
	public String getPreviousReferenceCode()
	{
		return _previousReferenceCode;
	}
	
	public void setReferenceCode(String code)
	{
		_referenceCode = code;
	}
	public void setPreviousReferenceCode(String code)
	{
		_previousReferenceCode = code;
	}
	/**
	 * gets the total charge for this ticket
	 */
	public double getTotalInfringementCharge()
	{
		return _totalInfringementCharge;
	}

	public String getVehicleRegistrationNumber()
	{
		return _vehicleRegistration;
	}

	public String getBayName()
	{
		return _bayName;
	}

	public List<TicketReason> getTicketReasons()
	{
		return _ticketReasons;
	}
	public void setTicketReasons(List<TicketReason> ticketReasons)
	{
		// Replaces the list as is; the total charge keeps its previous value and is not recomputed
		// from the new reasons.
		_ticketReasons = ticketReasons;
	}
	
	/**
	 * Removes each reason through removeTicketReason so its value is subtracted from the total,
	 * then drops the job reason and its charge.
	 */
	public void clearTicketReasons()
	{
		// iterate over a copy, since removeTicketReason modifies the list
		for (TicketReason reason : new ArrayList<TicketReason>(_ticketReasons))
		{
			removeTicketReason(reason);
		}
		
		_jobTicketReason = null;
		_jobInfringementCharge = 0;
	}

	public void addTicketReason(TicketReason reason)
	{
		// Duplicates, judged by the list's contains check, and null reasons are ignored, so a
		// reason's value is never counted twice.
		if (reason != null && !_ticketReasons.contains(reason))
		{
			// The region id is null when there is no regions manager or no current region, and
			// getValue then receives null.
			String currentRegionId = (EnforcementRegionsManager.getCurrentInstance() == null || EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion() == null) ? null : EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion().getId();
			_ticketReasons.add(reason);
			setTotalInfringementCharge(getTotalInfringementCharge() + reason.getValue(currentRegionId));
		}
	}

	public void removeTicketReason(TicketReason reason)
	{
		if (reason != null && _ticketReasons.contains(reason))
		{
			// The value subtracted is looked up in the region current now. If the region changed
			// since the reason was added, a different amount can be removed, and
			// setTotalInfringementCharge keeps the result at zero or above.
			String currentRegionId = (EnforcementRegionsManager.getCurrentInstance() == null || EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion() == null) ? null : EnforcementRegionsManager.getCurrentInstance().getCurrentEnforcementRegion().getId();
			_ticketReasons.remove(reason);
			setTotalInfringementCharge(getTotalInfringementCharge() - reason.getValue(currentRegionId));
		}
	}
	/**
	 * Returns a filtered list when the type is Photo, Video or Recording. With a null type it
	 * returns every file, or every file except thumbnails when includeAllFiles is false. For any
	 * other type, Thumbnail included, it returns null.
	 */
	public List<MediaFile> getMediaFiles(MediaType t, boolean includeAllFiles)
	{
		if (t == null)
		{
			// This returns the ticket's own list, so changes the caller makes to it change the
			// ticket's attachments.
			if (includeAllFiles)
				return _mediaFolderAndFileNames;
			else 
			{
				List<MediaFile> files = new ArrayList<MediaFile>();
				for (MediaFile file : _mediaFolderAndFileNames)
				{
					if (file.getMediaType() != MediaType.Thumbnail)
						files.add(file);
				}
				return files;
			}
		}
		else 
		{
			if (t == MediaType.Photo)
			{
				List<MediaFile> files = new ArrayList<MediaFile>();
				for (MediaFile file : _mediaFolderAndFileNames)
				{
					if (file.getMediaType() == MediaType.Photo)
						files.add(file);
				}
				return files;
			}
			else if (t == MediaType.Video)
			{
				List<MediaFile> files = new ArrayList<MediaFile>();
				for (MediaFile file : _mediaFolderAndFileNames)
				{
					if (file.getMediaType() == MediaType.Video)
						files.add(file);
				}
				return files;
			}
			else if (t == MediaType.Recording)
			{
				List<MediaFile> files = new ArrayList<MediaFile>();
				for (MediaFile file : _mediaFolderAndFileNames)
				{
					if (file.getMediaType() == MediaType.Recording)
						files.add(file);
				}
				return files;
			}
		}
		return null;
	}
	public void addMediaFile(MediaFile file)
	{
		_mediaFolderAndFileNames.add(file);
	}
	/**
	 * Removes only the first file whose name matches, ignoring case.
	 */
	public void removeMediaFile(String fileName)
	{
		for (MediaFile file : _mediaFolderAndFileNames)
		{
			if (file.getFilename().equalsIgnoreCase(fileName))
			{
				_mediaFolderAndFileNames.remove(file);
				// Leaving the loop right after the removal keeps the iterator from being advanced
				// over a modified list, which would throw ConcurrentModificationException.
				break;
			}
		}
	}
	public void clearAttachments()
	{
		_mediaFolderAndFileNames.clear();
	}
	/**
	 * Deletes each attachment's file, found by file name in the media directory, when it exists.
	 * The result of delete is not checked, and the in-memory list is left unchanged.
	 */
	public void clearAndDeleteAttachments()
	{
		for (MediaFile file : _mediaFolderAndFileNames)
		{
			File diskFile = new File(FileHelper.getMediaDirWithoutSubDir(), file.getFilename());
			if (diskFile.exists())
				diskFile.delete();
		}
	}

	/**
	 * may be null
	 */
	public StreetName getStreetName()
	{
		return _streetName;
	}

	public void setStreetName(StreetName streetName)
	{
		_streetName = streetName;
	}

	public VehicleType getVehicleType()
	{
		return _vehicleType;
	}
	public VehicleBrand getVehicleBrand()
	{
		return _vehicleBrand;
	}
	public void setVehicleBrand(VehicleBrand brand)
	{
		_vehicleBrand = brand;
	}
	public VehicleColor getVehicleColor()
	{
		return _vehicleColor;
	}
	public Date getWofExpiry() { return _wofExpiry; }
	public Date getRegistrationExpiry() { return _registrationExpiry; }

	/**
	 * Sets both values directly, so the total here skips the zero floor applied by
	 * setTotalInfringementCharge.
	 */
	public void setDetails(String rccd, double totalInfringementCharge)
	{
		_referenceCode = rccd;
		_totalInfringementCharge = totalInfringementCharge;
	}

	/**
	 * The chalk time is always replaced. The zone id and label change only for a non-null zone,
	 * using the same display-code-or-name rule as the job constructor.
	 */
	public void setTimeDetails(Date chalkedOnTime, TicketParkingTimeZone parkingTimeZone)
	{
		_chalkedOn = chalkedOnTime;
		if (parkingTimeZone != null)
		{
			_parkingTimeZoneName = (parkingTimeZone.getEnforcementApplicationDisplayCode() != null && !parkingTimeZone.getEnforcementApplicationDisplayCode().isEmpty() ? parkingTimeZone
					.getEnforcementApplicationDisplayCode() : parkingTimeZone.getName());
			_parkingTimeZoneId = parkingTimeZone.getId();
		}
	}
	public void setExtendedDetails(String vehicleRegistration, VehicleType vehicleType, VehicleBrand vehicleBrand, VehicleColor vehicleColor, String notes, Date wofExpiry, Date registrationExpiry, LatLng position)
	{
		_vehicleRegistration = vehicleRegistration;
		_vehicleType = vehicleType;
		_vehicleBrand = vehicleBrand;
		_vehicleColor = vehicleColor;
		_notes = notes;
		_wofExpiry = wofExpiry;
		_registrationExpiry = registrationExpiry;
		_position = position;
	}
	public List<CustomField> getCustomFields()
	{
		return _customFields;
	}
	public void setCustomFields(ArrayList<CustomField> fields)
	{
		_customFields = fields;
	}
	public void addCustomField(CustomField field)
	{
		_customFields.add(field);
	}
	
	public void setChalkedOn(Date chalkedOnTime)
	{
		_chalkedOn = chalkedOnTime;
	}
	
	public Date getChalkedOn()
	{
		return _chalkedOn;
	}
	
	public void setParkingTimeZoneId(String parkingTimeZoneId)
	{
		_parkingTimeZoneId = parkingTimeZoneId;
	}
	
	public String getParkingTimeZoneId()
	{
		return _parkingTimeZoneId;
	}
	
	public String getParkingTimeZoneName()
	{
		return _parkingTimeZoneName;
	}
	public void setParkingTimeZoneName(String name)
	{
		_parkingTimeZoneName = name;
	}

	public String getNotes()
	{
		return _notes;
	}
	/**
	 * The constructor sets the issue time, so this is false only after setIssuedOn(null).
	 */
	public boolean hasIssuedOn(){
		return _issuedOn != null;
	}
	public Date getIssuedOn()
	{
		return _issuedOn;
	}
	
	public void setIssuedOn(Date issuedOn)
	{
		_issuedOn = issuedOn;
	}

	public boolean getIsWarning()
	{
		return _isWarning;
	}
	public void setIsWarning(boolean isWarning)
	{
		_isWarning = isWarning;
	}

	/**
	 * All reason-driven changes pass through here, so subtracting 50 from a total of 30 stores 0,
	 * not -20.
	 */
	private void setTotalInfringementCharge(double value)
	{
		_totalInfringementCharge = value;
		if (_totalInfringementCharge < 0)
			_totalInfringementCharge = 0;
	}

	public EnforcementRegion getEnforcementRegion()
	{
		return _region;
	}

	public void setEnforcementRegion(EnforcementRegion region)
	{
		_region = region;
	}
	
	
	public boolean getIsReprinting()
	{
		return _isReprinting;
	}

	public LatLng getPosition()
	{
		return _position;
	}

	public Date getOccupiedOn()
	{
		return _occupiedOn;
	}

	public double getJobInfringementCharge()
	{
		return _jobInfringementCharge;
	}

	/**
	 * Requires a non-null configuration. The handler matching the configured print format is given
	 * this ticket and builds the bytes, and any value not listed here falls back to
	 * BasePrintHandler.
	 */
	public byte[] getPrinterBytes()
	{
		switch (User.getCurrentUser().getApplicationConfiguration().getPrintHandler())
		{
			case NZTA:
				return new NztaPrintHandler(this).getPrinterBytes();
			case SyderiaFormat2:
				return new SyderiaFormat2PrintHandler(this).getPrinterBytes();
			case SyderiaFormat3:
				return new SyderiaFormat3PrintHandler(this).getPrinterBytes();
			case SyderiaFormat4:
				return new SyderiaFormat4PrintHandler(this).getPrinterBytes();
			case SyderiaFormat5:
				return new SyderiaFormat5PrintHandler(this).getPrinterBytes();
			case SyderiaFormat6:
				return new SyderiaFormat6PrintHandler(this).getPrinterBytes();
			case SyderiaFormat7:
				return new SyderiaFormat7PrintHandler(this).getPrinterBytes();
			case SyderiaFormat8:
				return new SyderiaFormat8PrintHandler(this).getPrinterBytes();
			default:
				return new BasePrintHandler(this).getPrinterBytes();
		}
	}
	public TicketServedMethod getTicketServedMethod() {
		return _ticketServedMethod;
	}
	/**
	 * Returns the first field whose name matches, ignoring case, or null when none matches.
	 */
	public CustomField getCustomFieldByName(String name) {
		for (CustomField field : _customFields) {
			if (field.getName().equalsIgnoreCase(name))
				return field;
		}
		return null;
	}
	/**
	 * Without a configuration the due date is the issue date. Otherwise Calendar adds the
	 * configured number of days, rolling over month ends, so an issue on day 1 with 14 days due
	 * gives day 15.
	 */
	public Date getPaymentDueDate() {
		if (User.getCurrentUser().getApplicationConfiguration() == null)
			return _issuedOn;
		
		int daysUntilDue = User.getCurrentUser().getApplicationConfiguration().getDaysUntilPaymentDue();
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(_issuedOn);
		calendar.add(Calendar.DATE, daysUntilDue);
		return calendar.getTime();
	}
	/**
	 * Without a configuration this returns 0, and with a fee of 0 it returns the total unchanged.
	 * A flat fee is added to the total, so 100 with a fee of 25 gives 125. Any other fee type is a
	 * percentage of the total, so 100 with 10 gives 110.
	 */
	public double getChargeAfterDueDate() {
		if (User.getCurrentUser().getApplicationConfiguration() == null)
			return 0;
		
		WebApplicationConfiguration.TicketFeeAfterDueDateType feeType = User.getCurrentUser().getApplicationConfiguration().getTicketFeeAfterDueDateType();
		double feeValue = User.getCurrentUser().getApplicationConfiguration().getTicketFeeAfterDueDateValue();
		if (feeValue == 0)
			return _totalInfringementCharge;
		
		if (feeType == WebApplicationConfiguration.TicketFeeAfterDueDateType.FlatFee)
			return _totalInfringementCharge + feeValue;
		else
			return _totalInfringementCharge + (_totalInfringementCharge * (feeValue / 100.0));
	}
}

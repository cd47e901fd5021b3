/*
 * Turns one ticket into the text a printer prints, in two layouts that BasePrintHandler asks for
 * through overridden methods. Both layouts first pull named values out of the ticket's custom
 * fields. They then write vehicle, date, officer, location, restriction and offence lines from the
 * print date, the current user and the ticket's getters. The first layout places every field at an
 * explicit row and column inside one brace-delimited print block, tracking the row in the
 * inherited _printRowOffset. The second writes one plain line per field and adds 23 to the
 * inherited _currentTicketLength as it goes.
 */
package com.syderia.enforcement.model.printing;

import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.CustomField;
import com.syderia.enforcement.model.TicketReason;
import com.syderia.enforcement.model.User;

import java.util.Date;

public class NztaPrintHandler extends BasePrintHandler {

    public NztaPrintHandler(Ticket ticket) {
        super(ticket);
    }

    /**
     * Each format call adds to _printRowOffset before the value is formatted, so the row printed
     * is the running total after that step. Because %d needs a whole number, additions with float
     * factors such as 2.5f are truncated to the offset's integral type. With a line height of 30,
     * 2.5f adds 75 and 1.5f adds 45.
     */
    @Override
    protected String getDataMaxPrinterString() {
        String tslNo = "";
        String suburb = "";
        String locality = "";
        String sideOfStreet = "";
        String distanceFromSign = "";
        String meterNo = "";
        String locationName = "";

        // A name matched more than once keeps its last value, and an absent field prints as an
        // empty value after its label. Matching ignores case, so "suburb" and "SUBURB" both fill
        // suburb.
        for (CustomField customField : _ticket.getCustomFields()) {
            if (customField.getName().equalsIgnoreCase("TSL No")) {
                tslNo = customField.getValue();
            } else if (customField.getName().equalsIgnoreCase("Suburb")) {
                suburb = customField.getValue();
            } else if (customField.getName().equalsIgnoreCase("Locality")) {
                locality = customField.getValue();
            } else if (customField.getName().equalsIgnoreCase("Side of Street")) {
                sideOfStreet = customField.getValue();
            } else if (customField.getName().equalsIgnoreCase("Distance from Sign (approx)")) {
                distanceFromSign = customField.getValue();
            } else if (customField.getName().equalsIgnoreCase("Meter No")) {
                meterNo = customField.getValue();
            } else if (customField.getName().equalsIgnoreCase("Location Name")) {
                locationName = customField.getValue();
            }
        }

        Date date = getPrintDate();
        String formFeed = "\u001bEZ";
        // Resetting here makes each call lay out from the top; because the offset is a field, a
        // second call would otherwise start below where the previous ticket ended.
        _printRowOffset = 0;

        StringBuilder sb = new StringBuilder();
        // Opens the block that the closing brace appended at the end of this method ends, and STOP
        // takes the configured paper length.
        sb.append(formFeed + String.format("{PRINT,STOP%d,QSTOP20", Config.getTicketPrintingPaperLength()));

        // This first, empty field sits at the configured header offset, which becomes the starting
        // row for everything below it.
        sb.append(String.format(":@%d,10:MF185||", _printRowOffset += Config.getTicketPrintingHeaderOffset()));

        // Header content
        if (_ticket.getIsWarning()) {
            sb.append(String.format(":@%d,10:MF185, HIGH 2|%s|", _printRowOffset, User.getCurrentUser().getApplicationConfiguration().getWarningMessage()));
        }

        // With a warning, the message takes the header row and the barcode moves 2.5 line heights
        // down; without one, the barcode takes the header row itself. The barcode carries the
        // unformatted reference code, while the Notice No line shows the ticket-formatted one.
        if (_ticket.getIsWarning()) {
            sb.append(String.format(":@%d,10:BC128, WIDE 2, HIGH 15|%s|", _printRowOffset += StandardLineHeight * 2.5f, Constants.unformatReferenceCode(_ticket.getReferenceCode())));
        } else {
            sb.append(String.format(":@%d,10:BC128, WIDE 2, HIGH 15|%s|", _printRowOffset, Constants.unformatReferenceCode(_ticket.getReferenceCode())));
        }

        sb.append(String.format(":@%d,10:MF185, HIGH 2|Notice No: %s|", _printRowOffset += StandardLineHeight * 2.5f, Constants.formatReferenceCodeForTicket(_ticket.getReferenceCode())));

        sb.append(String.format(":@%d,10:MF185, HIGH 2|Registration No: %s|", _printRowOffset += StandardLineHeight * 1.5f, _ticket.getVehicleRegistrationNumber()));

        sb.append(String.format(":@%d,10:MF185|TSL No: %s|", _printRowOffset += StandardLineHeight, tslNo));

        if (_ticket.getVehicleType() != null) {
            sb.append(String.format(":@%d,10:MF185|Type: %s|", _printRowOffset += StandardLineHeight, _ticket.getVehicleType().getName()));
        } else {
            sb.append(String.format(":@%d,10:MF185|Type:|", _printRowOffset += StandardLineHeight));
        }

        if (_ticket.getVehicleBrand() != null) {
            sb.append(String.format(":@%d,10:MF185|Make: %s|", _printRowOffset += StandardLineHeight, _ticket.getVehicleBrand().getName()));
        } else {
            sb.append(String.format(":@%d,10:MF185|Make:|", _printRowOffset += StandardLineHeight));
        }

        // Date, Day, Time and Officer each sit two line heights below the previous line, leaving
        // wider gaps than the single-height rows around them.
        sb.append(String.format(":@%d,10:MF185|Date: %s|", _printRowOffset += StandardLineHeight * 2, Constants.getMediumTimeFormatWithSlashOrDefault(date, "")));

        sb.append(String.format(":@%d,10:MF185|Day: %s|", _printRowOffset += StandardLineHeight * 2, Constants.getDayOfWeekOrDefault(date, "")));

        sb.append(String.format(":@%d,10:MF185|Time: %s|", _printRowOffset += StandardLineHeight * 2, Constants.getShortTimeFormatOrDefault(date, "")));

        sb.append(String.format(":@%d,10:MF185|Officer: %s|", _printRowOffset += StandardLineHeight * 2, User.getCurrentUser().getAuthorizationResult().getOfficerId()));

        // Both branches advance the row by one line height, so a missing or empty street name
        // prints the bare label and the rows below keep their positions.
        if (_ticket.getStreetName() != null && _ticket.getStreetName().getName().length() > 0) {
            sb.append(String.format(":@%d,10:MF185|Location: %s|", _printRowOffset += StandardLineHeight, _ticket.getStreetName().getName()));
        } else {
            sb.append(String.format(":@%d,10:MF185|Location:|", _printRowOffset += StandardLineHeight));
        }

        sb.append(String.format(":@%d,10:MF185|Suburb: %s|", _printRowOffset += StandardLineHeight, suburb));

        sb.append(String.format(":@%d,10:MF185|Locality: %s|", _printRowOffset += StandardLineHeight, locality));

        sb.append(String.format(":@%d,10:MF185|Side of Street: %s|", _printRowOffset += StandardLineHeight, sideOfStreet));

        sb.append(String.format(":@%d,10:MF185|Distance from Sign (approx): %s|", _printRowOffset += StandardLineHeight, distanceFromSign));

        if (_ticket.getParkingTimeZoneName() != null && !_ticket.getParkingTimeZoneName().isEmpty()) {
            sb.append(String.format(":@%d,10:MF185|Restriction: %s|", _printRowOffset += StandardLineHeight, _ticket.getParkingTimeZoneName()));
        } else {
            sb.append(String.format(":@%d,10:MF185|Restriction:|", _printRowOffset += StandardLineHeight));
        }

        sb.append(String.format(":@%d,10:MF185|Meter No: %s|", _printRowOffset += StandardLineHeight, meterNo));

        // Location falls back in order: the "Location Name" custom field, replaced by the region's
        // unique name when present, then replaced again by a non-empty bay name. For example, a
        // ticket with both a region name and a bay prints the bay as both Park/Space No and
        // Location.
        if (_ticket.getEnforcementRegion() != null && _ticket.getEnforcementRegion().getUniqueName() != null) {
            locationName = _ticket.getEnforcementRegion().getUniqueName();
        }

        if (_ticket.getBayName() != null && !_ticket.getBayName().isEmpty()) {
            locationName = _ticket.getBayName();
            sb.append(String.format(":@%d,10:MF185|Park/Space No: %s|", _printRowOffset += StandardLineHeight, _ticket.getBayName()));
        } else {
            sb.append(String.format(":@%d,10:MF185|Park/Space No:|", _printRowOffset += StandardLineHeight));
        }

        sb.append(String.format(":@%d,10:MF185|Location: %s|", _printRowOffset += StandardLineHeight, locationName));

        // When the ticket has an occupied-on time, the stay is shown as From that time To the
        // print time; otherwise a single Issued at line shows the print time.
        if (_ticket.getOccupiedOn() != null) {
            sb.append(String.format(":@%d,10:MF185|From: %s|", _printRowOffset += StandardLineHeight, Constants.getShortTimeFormatOrDefault(_ticket.getOccupiedOn(), "")));
            sb.append(String.format(":@%d,10:MF185|To: %s|", _printRowOffset += StandardLineHeight, Constants.getShortTimeFormatOrDefault(date, "")));
        } else {
            sb.append(String.format(":@%d,10:MF185|Issued at: %s|", _printRowOffset += StandardLineHeight, Constants.getShortTimeFormatOrDefault(date, "")));
        }

        sb.append(String.format(":@%d,10:MF185|Offence:|", _printRowOffset += StandardLineHeight));

        // Column 300 puts amounts to the right of labels at column 10, and this job charge row is
        // added only when the charge is positive.
        if (_ticket.getJobInfringementCharge() > 0) {
            sb.append(String.format(":@%d,300:MF185|$%1.2f|", _printRowOffset += StandardLineHeight, _ticket.getJobInfringementCharge()));
        }

        if (!_ticket.getTicketReasons().isEmpty()) {
            // regionId stays null when the ticket has no region, and it is passed to getValue for
            // each reason.
            String regionId = null;
            if (_ticket.getEnforcementRegion() != null) {
                regionId = _ticket.getEnforcementRegion().getId();
            }
            for (TicketReason reason : _ticket.getTicketReasons()) {
                // The reason's name goes through splitLongMessageIntoLines, and its amount is
                // placed one line height further down at column 300.
                sb.append(splitLongMessageIntoLines(reason.getName()));
                sb.append(String.format(":@%d,300:MF185|$%1.2f|", _printRowOffset += StandardLineHeight, reason.getValue(regionId)));
            }
        }

        // The towage label gets a 1.5 line-height gap and has no amount after it.
        sb.append(String.format(":@%d,10:MF185, HIGH 2|Towage Fee (including GST):|", _printRowOffset += StandardLineHeight * 1.5f));

        // This empty field uses the fixed row 10 rather than the running offset, so it does not
        // move the rows after it.
        sb.append(":@10,10:MF185||");
        // The total is formatted to two decimals, so 150.5 becomes "$150.50", then passed to
        // padWidthOfLine with width 14 and printed in the HIGH 2 style.
        sb.append(String.format(":@%d,10:MF185, HIGH 2|Total Fee Payable: %s|", _printRowOffset += StandardLineHeight * 2, padWidthOfLine(String.format("$%1.2f", _ticket.getTotalInfringementCharge()), 14)));

        // Closes the print block opened at the start, and must come after every field.
        sb.append("}");

        Log.d("Ticket", sb.toString());
        return sb.toString();
    }

    /**
     * Plain-text layout: each %n ends a line with the platform line separator. The text starts at
     * TSL No and leaves out the barcode, notice number, registration, reasons and total.
     * _currentTicketLength is added to, never reset here, and rises by 23 after each line except
     * Park/Space No. With no occupied-on time and no job charge, 19 lines are written and the
     * length grows by 18 × 23 = 414.
     */
    @Override
    protected String getMptPrinterString() {
        String tslNo = "";
        String suburb = "";
        String locality = "";
        String sideOfStreet = "";
        String distanceFromSign = "";
        String meterNo = "";
        String locationName = "";

        for (CustomField customField : _ticket.getCustomFields()) {
            if (customField.getName().equalsIgnoreCase("TSL No")) {
                tslNo = customField.getValue();
            } else if (customField.getName().equalsIgnoreCase("Suburb")) {
                suburb = customField.getValue();
            } else if (customField.getName().equalsIgnoreCase("Locality")) {
                locality = customField.getValue();
            } else if (customField.getName().equalsIgnoreCase("Side of Street")) {
                sideOfStreet = customField.getValue();
            } else if (customField.getName().equalsIgnoreCase("Distance from Sign (approx)")) {
                distanceFromSign = customField.getValue();
            } else if (customField.getName().equalsIgnoreCase("Meter No")) {
                meterNo = customField.getValue();
            } else if (customField.getName().equalsIgnoreCase("Location Name")) {
                locationName = customField.getValue();
            }
        }

        StringBuilder sb = new StringBuilder();
        Date date = getPrintDate();

        sb.append(String.format("TSL No: %s%n", tslNo));
        _currentTicketLength += 23;
        if (_ticket.getVehicleType() != null) {
            sb.append(String.format("Type: %s%n", _ticket.getVehicleType().getName()));
        } else {
            sb.append(String.format("Type: %n"));
        }
        _currentTicketLength += 23;
        if (_ticket.getVehicleBrand() != null) {
            sb.append(String.format("Make: %s%n", _ticket.getVehicleBrand().getName()));
        } else {
            sb.append(String.format("Make: %n"));
        }

        _currentTicketLength += 23;
        sb.append(String.format("Date: %s%n", Constants.getMediumTimeFormatWithSlashOrDefault(date, "")));
        _currentTicketLength += 23;
        sb.append(String.format("Day: %s%n", Constants.getDayOfWeekOrDefault(date, "")));
        _currentTicketLength += 23;
        sb.append(String.format("Time: %s%n", Constants.getShortTimeFormatOrDefault(date, "")));
        _currentTicketLength += 23;
        sb.append(String.format("Officer: %s%n", User.getCurrentUser().getAuthorizationResult().getOfficerId()));
        _currentTicketLength += 23;

        if (_ticket.getStreetName() != null && _ticket.getStreetName().getName().length() > 0) {
            sb.append(String.format("Location: %s%n", _ticket.getStreetName().getName()));
        } else {
            sb.append(String.format("Location: %n"));
        }
        _currentTicketLength += 23;
        sb.append(String.format("Suburb: %s%n", suburb));
        _currentTicketLength += 23;
        sb.append(String.format("Locality: %s%n", locality));
        _currentTicketLength += 23;
        sb.append(String.format("Side of Street: %s%n", sideOfStreet));
        _currentTicketLength += 23;
        sb.append(String.format("Distance from Sign: %s%n", distanceFromSign));
        _currentTicketLength += 23;

        if (_ticket.getParkingTimeZoneName() != null && !_ticket.getParkingTimeZoneName().isEmpty()) {
            sb.append(String.format("Restriction: %s%n", _ticket.getParkingTimeZoneName()));
        } else {
            sb.append(String.format("Restriction: %n"));
        }
        _currentTicketLength += 23;
        sb.append(String.format("Meter No: %s%n", meterNo));
        _currentTicketLength += 23;

        // Uses the same location fallback as the positioned layout: the custom field, then the
        // region's unique name, then a non-empty bay name.
        if (_ticket.getEnforcementRegion() != null && _ticket.getEnforcementRegion().getUniqueName() != null) {
            locationName = _ticket.getEnforcementRegion().getUniqueName();
        }

        if (_ticket.getBayName() != null && !_ticket.getBayName().isEmpty()) {
            locationName = _ticket.getBayName();
            sb.append(String.format("Park/Space No: %s%n", _ticket.getBayName()));
        } else {
            sb.append(String.format("Park/Space No: %n"));
        }

        sb.append(String.format("Location: %s%n", locationName));
        _currentTicketLength += 23;

        if (_ticket.getOccupiedOn() != null) {
            sb.append(String.format("From: %s%n", Constants.getShortTimeFormatOrDefault(_ticket.getOccupiedOn(), "")));
            _currentTicketLength += 23;
            sb.append(String.format("To: %s%n", Constants.getShortTimeFormatOrDefault(date, "")));
            _currentTicketLength += 23;
        } else {
            sb.append(String.format("Issued at: %s%n", Constants.getShortTimeFormatOrDefault(date, "")));
            _currentTicketLength += 23;
        }

        sb.append(String.format("Offence:%n"));
        _currentTicketLength += 23;
        if (_ticket.getJobInfringementCharge() > 0) {
            sb.append(String.format("$%1.2f%n", _ticket.getJobInfringementCharge()));
            _currentTicketLength += 23;
        }

        // The text ends with the towage label, with no amount after it.
        sb.append(String.format("Towage fee (including GST):%n"));
        _currentTicketLength += 23;

        String ticketText = sb.toString();
        Log.d("Ticket", ticketText);
        return ticketText;
    }

}

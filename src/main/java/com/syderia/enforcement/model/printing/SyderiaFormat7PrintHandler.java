/*
 * Builds the byte stream for a parking breach notice on an MPT-family printer by joining sections
 * in a fixed order: the header, an optional warning banner, the notice and registration block, the
 * ticket details, the reasons and their prices, the total, and then the payment, bank-account and
 * appeal instructions, separated by rules. Each section helper returns its own bytes, usually
 * starting with a device reset so formatting does not carry over from the previous section. The
 * helpers share the `_currentLine` counter, which `getMptPrinterBytes` zeroes and which they raise
 * as they add text, including through the word-wrapping helper. Text for the footer, the URLs and
 * the account comes from custom fields in the current user's application configuration, looked up
 * by name.
 */
package com.syderia.enforcement.model.printing;

import android.util.Log;

import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.CustomField;
import com.syderia.enforcement.model.TicketReason;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.UserApplicationSettings;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SyderiaFormat7PrintHandler extends BasePrintHandler {

    public SyderiaFormat7PrintHandler(Ticket ticket) {
        super(ticket);
    }

    /**
     * Running count of printed lines, shared by every section builder; it only holds a meaningful
     * total when the sections run in the order `getMptPrinterBytes` calls them.
     */
    private int _currentLine;
    private final int MAX_LINES = 23;

    @Override
    protected byte[] getMptPrinterBytes() {
        // The counter is a field that survives between prints, so it must be zeroed here before
        // any section adds to it.
        _currentLine = 0;
        List<byte[]> bytes = new ArrayList<>();
        bytes.add(MPTConstants.getResetDeviceBytes());
        // The MPT type feeds paper by 30 and MPT2 feeds two lines; any other printer type gets no
        // leading feed.
        if (UserApplicationSettings.getUserApplicationSettings().getPrinterType() == Constants.PrinterType.MPT) {
            bytes.add(MPTConstants.getFeedPaperBytes(30));
        }
        else if (UserApplicationSettings.getUserApplicationSettings().getPrinterType() == Constants.PrinterType.MPT2) {
            bytes.add(MPTConstants.getFeedLineBytes(2));
        }
        bytes.add(getOrganizationNameBytes());
        // The warning banner goes only on warnings, centred, between the header and the first
        // rule, and ends with a reset so its formatting does not reach the sections below.
        if (_ticket.getIsWarning()) {
            bytes.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
            bytes.add(MPTConstants.getFormatTextBytes(false, false, true, true));
            bytes.add(String.format("%s%n", User.getCurrentUser().getApplicationConfiguration().getWarningMessage()).getBytes());
            bytes.add(MPTConstants.getFeedLineBytes(1));
            bytes.add(MPTConstants.getFormatTextBytes(false,false,false, false));
            bytes.add(MPTConstants.getResetDeviceBytes());
        }
        // The order of these calls is the order on paper, and it is also the order in which
        // `_currentLine` grows.
        bytes.add(getLineBytes());
        bytes.add(getNoticeRegistrationBytes());
        bytes.add(getTicketDetailsBytes());
        bytes.add(getTicketReasonsBytes());
        bytes.add(getPayableBytes());
        bytes.add(getLineBytes());
        bytes.add(getPayTicketUrlBytes());
        bytes.add(getAccountDetailsBytes());
        bytes.add(getLineBytes());
        bytes.add(getAppealTicketUrlBytes());

        bytes.add(MPTConstants.getFeedLineBytes(2));

        // The buffers are joined once for the debug log and again for the return value, so the
        // returned array is a separate copy.
        Log.d("Final ticket", new String(concateByteArrays(bytes)));
        return concateByteArrays(bytes);
    }

    /**
     * Wraps the plain text from `getMptPrinterString` with a leading reset, so that the formatting
     * left by the notice block does not apply to the details.
     */
    private byte[] getTicketDetailsBytes(){
        String ticketDetailsText = getMptPrinterString();

        byte[] charge = ticketDetailsText.getBytes();

        return concateByteArrays(MPTConstants.getResetDeviceBytes(), charge);
    }

    private byte[] getOrganizationNameBytes(){
        // `getCustomFieldByName` returns "" when no field matches, but a matching field's value
        // may be null, so both cases fall back to the organisation name from the configuration.
        String organization = getCustomFieldByName("#ticket_header");
        organization = (organization == null || organization.isEmpty()) ? User.getCurrentUser().getApplicationConfiguration().getOrganizationName() : organization;

        byte[] text = String.format("%s%n", organization.toUpperCase()).getBytes();
        List<byte[]> bytes = new ArrayList<>();
        bytes.add(MPTConstants.getResetDeviceBytes());
        bytes.add(MPTConstants.getFormatTextBytes(false, true, true, true));
        bytes.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
        bytes.add(text);

        // The fixed title line is printed under the organisation name with its own reset and
        // formatting, so it does not inherit the header's style.
        byte[] index = String.format("PARKING BREACH NOTICE%n").getBytes();
        bytes.add(MPTConstants.getResetDeviceBytes());
        bytes.add(MPTConstants.getFormatTextBytes(false, false, true, true));
        bytes.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
        bytes.add(index);

        return concateByteArrays(bytes);
    }

    @Override
    protected byte[] getNoticeRegistrationBytes(){
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("Notice #: %s%n", Constants.formatReferenceCodeForTicket(_ticket.getReferenceCode())));
        // Each entry in this block raises the counter by two rather than one.
        _currentLine+=2;

        sb.append(String.format("Registration: %s%n", _ticket.getVehicleRegistrationNumber()));
        _currentLine+=2;

        // The due date line appears only when the configuration enables it, and the due date comes
        // from the configuration rather than from the ticket.
        if(User.getCurrentUser().getApplicationConfiguration().getPrinterTicketDisplaysDueDate()){
            sb.append(String.format("Due Date: %s%n", Constants.getMediumTimeFormatOrDefault(User.getCurrentUser().getApplicationConfiguration().getDueDate(), "")));
            _currentLine+=2;
        }

        byte[] baseString = sb.toString().getBytes();

        ArrayList<byte[]> bytes = new ArrayList<>();
        bytes.add(MPTConstants.getResetDeviceBytes());
        bytes.add(MPTConstants.getFormatTextBytes(false, false, true, true));
        bytes.add(baseString);
        return concateByteArrays(bytes);
    }

    @Override
    protected String getMptPrinterString(){
        StringBuilder sb = new StringBuilder();

        // The date is read once, so the "Date" line and the end time of the "From ... to ..." or
        // "Issued at" line show the same moment.
        Date printDate = getPrintDate();
        sb.append(String.format("Date: %s%n", Constants.getLongTimeFormatOrDefault(printDate, "")));
        _currentLine++;
        sb.append(String.format("Officer Id: %s%n", User.getCurrentUser().getAuthorizationResult().getOfficerId()));
        _currentLine++;

        // A street name is printed only when it is present and not empty; long values can wrap, so
        // the counter adds `getNumberOfLines` instead of one.
        if(_ticket.getStreetName() != null && _ticket.getStreetName().getName().length() > 0){
            String unformattedLocationString = _ticket.getStreetName().getName();
            String locationString = String.format("Location: %s%n", unformattedLocationString);
            sb.append(locationString);
            _currentLine+=getNumberOfLines(locationString);
        }
        // The GPS position is printed with five decimal places, and only when the configuration
        // asks for the officer's location. A ticket with both a street and a position therefore
        // gets two "Location" lines.
        if(_ticket.getPosition() != null && User.getCurrentUser().getApplicationConfiguration().getPrinterTicketDisplaysPEOLocation()) {
            String unformattedLocationString = String.format("Location: %1.5f,%1.5f%n", _ticket.getPosition().latitude, _ticket.getPosition().longitude);
            sb.append(unformattedLocationString);
            _currentLine+=getNumberOfLines(unformattedLocationString);
        }
        for (CustomField customField : _ticket.getCustomFields()) {
            // Only ticket custom fields that are flagged for printing are listed; template
            // variables are left out because the footer reads those by name.
            if (customField.getShouldBePrinted() && customField.getValueType() != CustomField.ValueType.TemplateVariable) {
                String unformattedLocationString = String.format("%s: %s%n", customField.getName(), customField.getValue());
                sb.append(unformattedLocationString);
                _currentLine+= getNumberOfLines(unformattedLocationString);
            }
        }

        if(_ticket.getVehicleType() != null){
            String vehicleType = String.format("Type: %s%n", _ticket.getVehicleType().getName());
            sb.append(vehicleType);
            _currentLine++;
        }
        if(_ticket.getVehicleBrand() != null) {
            String vehicleMake = String.format("Make: %s%n", _ticket.getVehicleBrand().getName());
            sb.append(vehicleMake);
            _currentLine++;
        }
        if(_ticket.getVehicleColor() != null) {
            String vehicleColor = String.format("Color: %s%n", _ticket.getVehicleColor().getName());
            sb.append(vehicleColor);
            _currentLine++;
        }
        if(_ticket.getWofExpiry() != null){
            String WOFExpiry = String.format("WOF Expiry: %s%n", Constants.getNoDayMediumTimeFormatOrDefault(_ticket.getWofExpiry(), ""));
            sb.append(WOFExpiry);
            _currentLine++;
        }
        if(_ticket.getRegistrationExpiry() != null){
            String regExpiry = String.format("License Expiry: %s%n", Constants.getMediumTimeFormatOrDefault(_ticket.getRegistrationExpiry(), ""));
            sb.append(regExpiry);
            _currentLine++;
        }

        if(_ticket.getBayName() != null && !_ticket.getBayName().isEmpty()){
            String bayName = String.format("Space: %s%n", _ticket.getBayName());
            sb.append(bayName);
            _currentLine++;
        }
        if(_ticket.getParkingTimeZoneName() != null && !_ticket.getParkingTimeZoneName().isEmpty()){
            String timeZoneName = String.format("Restriction: %s%n", _ticket.getParkingTimeZoneName());
            sb.append(timeZoneName);
            _currentLine+= getNumberOfLines(timeZoneName);
        }
        if(_ticket.getChalkedOn() != null){
            String chalkedOn = String.format("Chalked on: %s%n", Constants.getShortTimeFormatOrDefault(_ticket.getChalkedOn(), ""));
            sb.append(chalkedOn);
            _currentLine++;
        }
        if(_ticket.getOccupiedOn() != null){
            String occupiedOn = String.format("From: %s to %s%n", Constants.getShortTimeFormatOrDefault(_ticket.getOccupiedOn(), ""),Constants.getShortTimeFormatOrDefault(printDate, ""));
            sb.append(occupiedOn);
            _currentLine++;
        } else {
            String issued = String.format("Issued at: %s%n", Constants.getShortTimeFormatOrDefault(printDate, ""));
            sb.append(issued);
            _currentLine++;
        }


        String offences = String.format("Offences:%n");
        sb.append(offences);
        _currentLine++;

        // A job charge is listed under "Offences" only when it is positive; a zero charge adds no
        // line.
        if(_ticket.getJobInfringementCharge() > 0) {
            String infringementCharge = String.format("$%1.2f%n", _ticket.getJobInfringementCharge());
            sb.append(infringementCharge);
            _currentLine++;
        }


        String ticketDetails = sb.toString();
        Log.d("Ticket", ticketDetails);
        return ticketDetails;
    }

    @Override
    protected byte[] getTicketReasonsBytes(){
        // Returns null, not an empty array, when the ticket has no reasons; otherwise each reason
        // is preceded by a device reset.
        byte[] bytes = null;
        if(!_ticket.getTicketReasons().isEmpty()) {
            List<byte[]> reasonBytes = new ArrayList<>();
            for (TicketReason ticketReason : _ticket.getTicketReasons()) {
                byte[] ticketReasonBytes = getTicketReasonBytes(ticketReason);
                reasonBytes.add(MPTConstants.getResetDeviceBytes());
                reasonBytes.add(ticketReasonBytes);
            }
            bytes = concateByteArrays(reasonBytes);
        }
        return bytes;
    }

    @Override
    protected byte[] getTicketReasonBytes(TicketReason ticketReason){
        String text = ticketReason.getName();
        // Wrapping the name also counts its lines in `_currentLine`; the increment below adds one
        // more line for the price.
        text = splitLongMessageIntoLinesMpt(text);

        String region = null;
        // The region id stays null when the ticket has no enforcement region, and that null is
        // passed straight to `getValue` to choose the price.
        if(_ticket.getEnforcementRegion() != null){
            region = _ticket.getEnforcementRegion().getId();
        }
        byte[] ticketReasonNameBytes = (text).getBytes();
        byte[] ticketReasonPriceBytes = String.format("$%1.2f%n", ticketReason.getValue(region)).getBytes();
        _currentLine++;

        Log.d("Ticket", String.format("$%1.2f%n", ticketReason.getValue(region)));
        List<byte[]> bytes = new ArrayList<>();
        // The name is sent left-aligned and the price right-aligned, so each price prints on its
        // own line after the wrapped name.
        bytes.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Left));
        bytes.add(ticketReasonNameBytes);
        bytes.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Right));
        bytes.add(ticketReasonPriceBytes);

        return concateByteArrays(bytes);
    }

    @Override
    protected byte[] getPayableBytes() {
        // The total is formatted to two decimals, for example 120.5 becomes "$120.50", and then
        // passed to `padWidthOfLine` with a width of 13.
        String ticketDetailsText = String.format("Total Fee Payable: %s%n", padWidthOfLine(String.format("$%1.2f",_ticket.getTotalInfringementCharge()), 13));

        byte[] charge = ticketDetailsText.getBytes();
        Log.d("Ticket", ticketDetailsText);
        List<byte[]> bytes = new ArrayList<>();
        bytes.add(MPTConstants.getResetDeviceBytes());
        bytes.add(MPTConstants.getFormatTextBytes(false, false, true, true));
        bytes.add(charge);

        return concateByteArrays(bytes);
    }

    private byte[] getPayTicketUrlBytes() {
        // This local copy is used only to log how many lines the section added.
        int currentLine = _currentLine;
        List<byte[]> bytes = new ArrayList<>();

        bytes.add(MPTConstants.getFeedLineBytes(1));
        _currentLine++;

        bytes.add(MPTConstants.getResetDeviceBytes());
        bytes.add(MPTConstants.getFormatTextBytes(false, false, true, true));
        byte[] urlInfoBytes = String.format("To Pay This Breach Notice:%n").getBytes();
        bytes.add(urlInfoBytes);
        _currentLine+=2;

        bytes.add(MPTConstants.getResetDeviceBytes());
        bytes.add(MPTConstants.getFormatTextBytes(false, false, false, false));
        bytes.add(MPTConstants.getFeedLineBytes(1));
        _currentLine++;

        // If the "#pay_ticket_url" field is missing, the line reads just "Go to: ". The wrap also
        // adds the URL's lines to `_currentLine`.
        byte[] urlBytes = splitLongMessageIntoLinesMpt("Go to: "+ getCustomFieldByName("#pay_ticket_url")).getBytes();

        Log.d("Lines", String.valueOf(_currentLine - currentLine));

        bytes.add(MPTConstants.getResetDeviceBytes());
        // Line spacing is set after the reset, so the tighter spacing applies only to the URL
        // text.
        bytes.add(MPTConstants.getLineSpacingBytes(1));
        bytes.add(urlBytes);
        bytes.add(MPTConstants.getFeedLineBytes(1));

        return concateByteArrays(bytes);
    }

    private byte[] getAccountDetailsBytes() {
        // The "Or: " prefix is added even when "#bank_name_string" is missing, which prints "Or: "
        // alone.
        String bankName = "Or: "+ getCustomFieldByName("#bank_name_string");
        String accountNumber = getCustomFieldByName("#account_number_string");


        String accountNumberString = accountNumber;
        // The line count is logged before the line break is added, so it reflects the bare account
        // number. These lines are not added to `_currentLine`.
        Log.d("account number lines", String.valueOf(getNumberOfLines(accountNumberString)));

        accountNumberString = String.format("%s%n", accountNumberString);
        bankName = String.format("%s%n", bankName);

        List<byte[]> bytes = new ArrayList<byte[]>();

        bytes.add(MPTConstants.getResetDeviceBytes());
        bytes.add(MPTConstants.getLineSpacingBytes(1));
        bytes.add((bankName+accountNumberString).getBytes());

        bytes.add(MPTConstants.getFeedLineBytes(1));

        return concateByteArrays(bytes);
    }

    private byte[] getAppealTicketUrlBytes() {
        // The URL is wrapped before the heading is built, so its lines are counted in
        // `_currentLine` even though they print after the heading.
        byte[] urlBytes = splitLongMessageIntoLinesMpt("Go to: "+ getCustomFieldByName("#appeal_ticket_url")).getBytes();

        List<byte[]> bytes = new ArrayList<>();

        bytes.add(MPTConstants.getFeedLineBytes(1));

        bytes.add(MPTConstants.getResetDeviceBytes());
        bytes.add(MPTConstants.getFormatTextBytes(false, false, true, true));
        bytes.add(String.format("To Appeal this Breach Notice:%n").getBytes());

        bytes.add(MPTConstants.getResetDeviceBytes());
        bytes.add(MPTConstants.getFormatTextBytes(false, false, false, false));
        bytes.add(MPTConstants.getFeedLineBytes(1));

        bytes.add(MPTConstants.getResetDeviceBytes());
        bytes.add(MPTConstants.getLineSpacingBytes(1));
        bytes.add(urlBytes);

        bytes.add(MPTConstants.getFeedLineBytes(1));
        return concateByteArrays(bytes);
    }


    /**
     * Matches names without regard to case and returns the value of the first match from the
     * configuration's fields, not the ticket's; returns "" when nothing matches.
     */
    private String getCustomFieldByName(String fieldName) {
        for (CustomField customField : User.getCurrentUser().getApplicationConfiguration().getCustomFields()) {
            if (customField.getName().equalsIgnoreCase(fieldName)) {
                return customField.getValue();
            }
        }
        return "";
    }

    // Word-wraps the message to the printer width, counting each printed line.
    @Override
    protected String splitLongMessageIntoLinesMpt(String longMessage){
        // Splitting on single whitespace characters means consecutive spaces produce empty words,
        // and an empty message yields one empty word, which prints as a blank line.
        String[] words = longMessage.split("\\s");
        StringBuilder sb = new StringBuilder();
        String line = "";
        for (int i=0; i < words.length; i++) {
            boolean success = false;

            // The check is strict and does not count the joining space. A word longer than the
            // width is accepted whole only onto an empty line, so it prints on its own line
            // without being broken.
            if (line.length() + words[i].length() < CharacterWidthMPT
                    || (line.isEmpty() && words[i].length() >= CharacterWidthMPT)
                    ) {
                if (!line.isEmpty()) {
                    line = line + " ";
                }
                line = line + words[i];
                success = true;
            }

            // A line is flushed when the word did not fit, or when the last word has just been
            // placed; every flush adds one to `_currentLine`.
            if(success != true || i == words.length - 1){
                sb.append(String.format("%s%n", line));
                _currentLine++;

                // Retry the word that did not fit on the next line
                if(!success){
                    // After a flush the line is empty, so the retried word either fits or is long
                    // enough for the empty-line case. The retry therefore always succeeds and the
                    // loop ends.
                    i--;
                }
                line = "";
            }
        }

        return sb.toString();
    }

    private int getNumberOfLines(String string) {
        // Rounds up, and the length includes any line break in the string: with a width of 32, a
        // 40-character string counts as 2 lines and a 32-character one as 1.
        return (int)Math.ceil((double)string.length()/(double)CharacterWidthMPT);
    }

    // Reads the decimal digits of number as binary digits.
    public int getDecimalFromBinary(int number){
        int decimal = 0;
        int power = 0;
        // Each base-10 digit is weighted by a power of two: 101 becomes 1 + 0·2 + 1·4 = 5. A digit
        // above 1 keeps its full value, so 12 gives 2·1 + 1·2 = 4, and 0 returns 0.
        while(true){
            if(number == 0){
                break;
            } else {
                int tmp = number%10;
                decimal += tmp*Math.pow(2,power);
                number = number/10;
                power++;
            }
        }
        return decimal;
    }


    /**
     * Prints a rule of 32 underscores after a reset; it does not add to `_currentLine`.
     */
    private byte[] getLineBytes() {
        List<byte[]> bytes = new ArrayList<byte[]>();
        bytes.add(MPTConstants.getResetDeviceBytes());
        bytes.add(String.format("________________________________%n").getBytes());
        return concateByteArrays(bytes);
    }

    @Override
    protected String getDataMaxPrinterString() {
        return null;
    }
}

/*
 * Builds the raw byte stream for one printed parking notice on MPT and MPT2 printers, with
 * getMptPrinterBytes joining device reset, feed, text-format and text chunks in a fixed
 * top-to-bottom order. The notice, detail and offence builders each add to the shared _currentLine
 * counter as they produce text. That count then sizes a line feed, so the payable total lands at
 * the same height however many rows came before it. The blocks after the payable section are
 * filled from organisation-wide custom fields looked up by key, and long values are word-wrapped
 * to CharacterWidthMPT by splitLongMessageIntoLinesMpt, which also advances the counter. Most
 * chunks start with a device reset so that alignment or font settings from the previous chunk do
 * not carry into the next.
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

/**
 * Format for Syderia ticket
 */
public class SyderiaFormat2PrintHandler extends BasePrintHandler {
    /**
     * Line budget from the notice block down to the payable line; the feed before the payable
     * total uses up whatever part of this budget the earlier rows left.
     */
    private final int MAX_LINES = 23;
    /**
     * Running count of printed text lines, written by the builders and read by getMptPrinterBytes
     * and getPayTicketUrlBytes; it is a field that keeps its value between calls, so each print
     * resets it first.
     */
    private int _currentLine;

    public SyderiaFormat2PrintHandler(Ticket ticket){
        super(ticket);
    }

    /**
     * Calls the builders in print order. The order matters because the feed before the payable
     * section is computed from what the notice, detail and offence builders counted, while the
     * header and the feeds around it are never counted. For a printer type other than MPT or MPT2,
     * every conditional feed is skipped and only the fixed blocks are emitted.
     */
    @Override
    protected byte[] getMptPrinterBytes() {
        // this returns the bytes to print out 1 ticket
        _currentLine = 0;
        final List<byte[]> printCommands  = new ArrayList<>();
        // clear any text alignment
        // clear character spaces etc,
        // revert back to default settings.
        printCommands.add(MPTConstants.getResetDeviceBytes());
        // feed the paper at the top
        if(UserApplicationSettings.getUserApplicationSettings().getPrinterType() == Constants.PrinterType.MPT){
            // MPT uses a paper-feed amount while MPT2 uses a line count for the same gap, so the
            // two branches call different feed commands.
            printCommands.add(MPTConstants.getFeedPaperBytes(30));
        }
        else if(UserApplicationSettings.getUserApplicationSettings().getPrinterType() == Constants.PrinterType.MPT2){
            printCommands.add(MPTConstants.getFeedLineBytes(2));
        }

        // print the organization name
        printCommands.add(getOrganizationNameBytes());

        // feed paper below the header
        if(UserApplicationSettings.getUserApplicationSettings().getPrinterType() == Constants.PrinterType.MPT){
            printCommands.add(MPTConstants.getFeedPaperBytes(260));
        }
        else if(UserApplicationSettings.getUserApplicationSettings().getPrinterType() == Constants.PrinterType.MPT2){
            printCommands.add(MPTConstants.getFeedPaperBytes(332));
        }

        // print Notice No and Registration
        printCommands.add(getNoticeRegistrationBytes());

        // print the ticket details
        printCommands.add(getTicketDetailsBytes());

        // print the lines for offences
        printCommands.add(getTicketReasonsBytes());

        // feed the remaining lines up to the payable section
        final int feedAmount = MAX_LINES - _currentLine - 1;
        // Worked example: if the builders above counted 15 lines, the feed is 23 - 15 - 1 = 7
        // lines; the extra 1 leaves room for the payable line itself inside the 23-line budget.
        printCommands.add(MPTConstants.getFeedLineBytes(feedAmount));

        // getPayableBytes leaves _currentLine alone, and nothing printed from here on affects the
        // feed computed above.
        printCommands.add(getPayableBytes());

        // feed for the QR code location
        if(UserApplicationSettings.getUserApplicationSettings().getPrinterType() == Constants.PrinterType.MPT){
            printCommands.add(MPTConstants.getFeedPaperBytes(75));
        }
        else if(UserApplicationSettings.getUserApplicationSettings().getPrinterType() == Constants.PrinterType.MPT2){
            printCommands.add(MPTConstants.getFeedLineBytes(4));
        }

        // pay ticket url
        printCommands.add(getPayTicketUrlBytes());

        // account details for banker
        printCommands.add(getAccountDetailsBytes());

        // Appeal Ticket message
        printCommands.add(getAppealTicketUrlBytes());

        // Cut (feed)
        if(UserApplicationSettings.getUserApplicationSettings().getPrinterType() == Constants.PrinterType.MPT){
            printCommands.add(MPTConstants.getFeedPaperBytes(114));
        }
        else if(UserApplicationSettings.getUserApplicationSettings().getPrinterType() == Constants.PrinterType.MPT2){
            printCommands.add(MPTConstants.getFeedPaperBytes(143));
        }

        // dump the byte array to the log,
        // so that you can make sure it is correct
        Log.d("Final ticket", new String(concateByteArrays(printCommands)));
        return concateByteArrays(printCommands);
    }

    /**
     * Gets the details associated with the ticket
     * @return
     */
    private byte[] getTicketDetailsBytes(){
        // getMptPrinterString advances _currentLine as it builds the text, so this call has to
        // come before the payable feed is computed; the leading reset drops the text format set by
        // the notice block.
        final byte[] ticketDetails = getMptPrinterString().getBytes();
        return concateByteArrays(MPTConstants.getResetDeviceBytes(), ticketDetails);
    }

    /**
     * Gets the organization name as a byte array
     * centered, with heading fonts
     * @return - byte array representing organization name formatted
     */
    private byte[] getOrganizationNameBytes(){
        // A non-empty #ticket_header custom field replaces the configured organisation name;
        // getCustomFieldByName returns an empty string when the key is absent, which selects the
        // fallback.
        final String headerNameCustomField = getCustomFieldByName("#ticket_header");
        final String organizationName = headerNameCustomField == null || headerNameCustomField.isEmpty() ? User.getCurrentUser().getApplicationConfiguration().getOrganizationName() : headerNameCustomField;
        // The header is upper-cased and ends with the platform line separator; it is printed
        // before counting matters, so it is not added to _currentLine.
        final byte[] asBytes = String.format("%s%n", organizationName.toUpperCase()).getBytes();
        final List<byte[]> printCommands = new ArrayList<>();
        printCommands.add(MPTConstants.getResetDeviceBytes());
        printCommands.add(MPTConstants.getFormatTextBytes(false, true, true, true));
        printCommands.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
        printCommands.add(asBytes);
        return concateByteArrays(printCommands);
    }

    /**
     * Gets the notice and registration information in bytes with medium fonts
     * @return
     */
    @Override
    protected byte[] getNoticeRegistrationBytes(){
        // Each row in this block counts as two lines, unlike the one-line rows in
        // getMptPrinterString; with the due date shown the block adds 6, without it 4.
        final StringBuilder notice = new StringBuilder();
        notice.append(String.format("Notice #: %s%n", Constants.formatReferenceCodeForTicket(_ticket.getReferenceCode())));
        _currentLine+=2;
        notice.append(String.format("Registration: %s%n", _ticket.getVehicleRegistrationNumber()));
        _currentLine+=2;
        if(User.getCurrentUser().getApplicationConfiguration().getPrinterTicketDisplaysDueDate()){
            // An absent due date prints as an empty value through the empty default passed to the
            // formatter.
            notice.append(String.format("Due Date: %s%n", Constants.getMediumTimeFormatOrDefault(User.getCurrentUser().getApplicationConfiguration().getDueDate(), "")));
            _currentLine+=2;
        }
        final byte[] noticeBytes = notice.toString().getBytes();

        final List<byte[]> printCommands = new ArrayList<>();
        printCommands.add(MPTConstants.getResetDeviceBytes());
        printCommands.add(MPTConstants.getFormatTextBytes(false, false, true, true));
        printCommands.add(noticeBytes);
        return concateByteArrays(printCommands);
    }

    // Builds the ticket details text, counting the printed lines
    @Override
    protected String getMptPrinterString(){
        // go ahead format the string
        final StringBuilder formattedTicketSb = new StringBuilder();
        // One print date feeds both the Date row and the Issued at or From/to row, so the two
        // always agree.
        final Date printDate = getPrintDate();
        // printing the date
        formattedTicketSb.append(String.format("Date: %s%n", Constants.getLongTimeFormatOrDefault(printDate, "")));
        _currentLine++;
        formattedTicketSb.append(String.format("Officer Id: %s%n", User.getCurrentUser().getAuthorizationResult().getOfficerId()));
        _currentLine++;
        // location - street name
        if(_ticket.getStreetName() != null && _ticket.getStreetName().getName().length() > 0){
            final String location = String.format("Location: %s%n", _ticket.getStreetName().getName());
            formattedTicketSb.append(location);
            // Rows whose length varies are counted with getNumberOfLines, which includes the
            // trailing line separator in the length it divides by the print width.
            _currentLine+= getNumberOfLines(location);
        }
        if(_ticket.getPosition() != null && User.getCurrentUser().getApplicationConfiguration().getPrinterTicketDisplaysPEOLocation()){
            // Coordinates are printed with five decimals under the same Location label as the
            // street name, and only when the configuration enables it.
            final String peoLocation = String.format("Location: %1.5f,%1.5f%n", _ticket.getPosition().latitude, _ticket.getPosition().longitude);
            formattedTicketSb.append(peoLocation);
            _currentLine+= getNumberOfLines(peoLocation);
        }
        // printable custom fields
        for (CustomField customField : _ticket.getCustomFields()){
            // Only fields flagged for printing are listed, and template-variable fields are always
            // left out, whatever their flag.
            if(customField.getShouldBePrinted() && customField.getValueType() != CustomField.ValueType.TemplateVariable){
                final String customFieldString = String.format("%s: %s%n", customField.getName(), customField.getValue());
                formattedTicketSb.append(customFieldString);
                _currentLine+= getNumberOfLines(customFieldString);
            }
        }
        // vehicle type
        if(_ticket.getVehicleType() != null){
            // Vehicle, expiry, bay and chalk rows are each counted as a single line without
            // measuring their length.
            formattedTicketSb.append(String.format("Type: %s%n", _ticket.getVehicleType().getName()));
            _currentLine++;
        }

        // vehicle brand
        if(_ticket.getVehicleBrand() != null){
            formattedTicketSb.append(String.format("Make: %s%n", _ticket.getVehicleBrand().getName()));
            _currentLine++;
        }

        // vehicle color
        if(_ticket.getVehicleColor() != null){
            formattedTicketSb.append(String.format("Color: %s%n", _ticket.getVehicleColor().getName()));
            _currentLine++;
        }

        // WoF expiry
        if(_ticket.getWofExpiry() != null){
            formattedTicketSb.append(String.format("WOF Expiry: %s%n", Constants.getNoDayMediumTimeFormatOrDefault(_ticket.getWofExpiry(), "")));
            _currentLine++;
        }

        // Registration expiry
        if(_ticket.getRegistrationExpiry() != null){
            formattedTicketSb.append(String.format("License Expiry: %s%n", Constants.getMediumTimeFormatOrDefault(_ticket.getRegistrationExpiry(), "")));
            _currentLine++;
        }

        // bay name
        if(_ticket.getBayName() != null && !_ticket.getBayName().isEmpty()){
            formattedTicketSb.append(String.format("Space: %s%n", _ticket.getBayName()));
            _currentLine++;
        }

        // restriction
        if(_ticket.getParkingTimeZoneName() != null && !_ticket.getParkingTimeZoneName().isEmpty()){
            final String restrictionText = String.format("Restriction: %s%n", _ticket.getParkingTimeZoneName());
            formattedTicketSb.append(restrictionText);
            _currentLine+= getNumberOfLines(restrictionText);
        }


        // add other information if populated - chalked
        if(_ticket.getChalkedOn() != null){
            formattedTicketSb.append(String.format("Chalked on: %s%n", Constants.getShortTimeFormatOrDefault(_ticket.getChalkedOn(), "")));
            _currentLine++;
        }
        if(_ticket.getOccupiedOn() !=null){
            // With an occupied time the row shows the span from that time to the print date;
            // otherwise only the issue time is printed. Either way exactly one row is added.
            formattedTicketSb.append(String.format("From: %s to %s%n", Constants.getShortTimeFormatOrDefault(_ticket.getOccupiedOn(), ""),
                    Constants.getShortTimeFormatOrDefault(printDate, "")));
            _currentLine++;
        }
        else{
            formattedTicketSb.append(String.format("Issued at: %s%n", Constants.getShortTimeFormatOrDefault(printDate, "")));
            _currentLine++;
        }

        formattedTicketSb.append(String.format("Offences:%n"));
        _currentLine++;
        // The job charge row appears only for a positive amount; zero or negative charges print
        // nothing.
        if(_ticket.getJobInfringementCharge() > 0){
            formattedTicketSb.append(String.format("$%1.2f%n", _ticket.getJobInfringementCharge()));
            _currentLine++;
        }

        final String finalTicket = formattedTicketSb.toString();
        Log.d("Ticket", finalTicket);
        return finalTicket;
    }

    /**
     * gets the bytes representing the ticket reasons
     * printed below the offences
     * @return
     */
    @Override
    protected byte[] getTicketReasonsBytes() {
        // Stays null when the reason list is empty; otherwise each reason gets its own reset
        // prefix and is appended in list order.
        byte[] ticketReasons = null;
        if(!_ticket.getTicketReasons().isEmpty()){
            for(final TicketReason reason : _ticket.getTicketReasons()){
                final byte[] reasonBytes = concateByteArrays(MPTConstants.getResetDeviceBytes(), getTicketReasonBytes(reason));
                ticketReasons = ticketReasons == null ? reasonBytes : concateByteArrays(ticketReasons, reasonBytes);
            }
        }
        return ticketReasons;
    }

    /**
     * Different strategy here as we print the price
     * right aligned
     * @param reason
     * @return
     */
    @Override
    protected byte[] getTicketReasonBytes(TicketReason reason) {
        // Wrapping the name advances _currentLine once per wrapped line and the amount adds one
        // more, so a name wrapped onto two lines makes the reason cost three lines.
        final byte[] offenceName = splitLongMessageIntoLinesMpt(reason.getName()).getBytes();
        // Without an enforcement region a null region id is passed, and getValue decides the
        // amount for that case.
        final String region = _ticket.getEnforcementRegion() != null ? _ticket.getEnforcementRegion().getId() : null;
        final byte[] amount = String.format("$%1.2f%n", reason.getValue(region)).getBytes();
        _currentLine++;
        Log.d("Ticket", String.format("$%1.2f%n", reason.getValue(region)));

        final List<byte[]> printCommands = new ArrayList<>();
        printCommands.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Left));
        printCommands.add(offenceName);
        // The name is printed left-aligned and the amount right-aligned on the line that follows
        // it.
        printCommands.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Right));
        printCommands.add(amount);
        return concateByteArrays(printCommands);
    }


    /**
     * Returns the payable total amount as bytes
     */
    @Override
    protected byte[] getPayableBytes(){
        // print the payable
        final StringBuilder payable = new StringBuilder();

        // The amount text goes through the inherited padWidthOfLine with a width of 13 before the
        // label is added.
        final String payableAmount = padWidthOfLine(String.format("$%1.2f", _ticket.getTotalInfringementCharge()), 13);
        payable.append(String.format("Total Fee Payable: %s%n", payableAmount));
        Log.d("Ticket", payable.toString());

        final List<byte[]> printCommands = new ArrayList<>();
        printCommands.add(MPTConstants.getResetDeviceBytes());
        printCommands.add(MPTConstants.getFormatTextBytes(false, false, true, true));
        printCommands.add(payable.toString().getBytes());

        return concateByteArrays(printCommands);
    }

    /**
     * Gets the pay your ticket URL as bytes
     * @return - byte array representing pay your ticket url formatted
     */
    private byte[] getPayTicketUrlBytes(){
        final String payYourTicketUrlMessage = getCustomFieldByName("#pay_ticket_url");
        // The number of lines the URL wraps onto is measured as the change in _currentLine across
        // the split call.
        final int startLine = _currentLine;
        final byte[] payYourTicketUrlMessageBytes = splitLongMessageIntoLinesMpt(payYourTicketUrlMessage).getBytes();
        final int lines = _currentLine - startLine;

        Log.d("Lines", String.valueOf(lines));
        final List<byte[]> printCommands = new ArrayList<>();
        printCommands.add(MPTConstants.getResetDeviceBytes());
        printCommands.add(MPTConstants.getLineSpacingBytes(1));
        printCommands.add(payYourTicketUrlMessageBytes);
        // Tops the URL up to two lines in total, e.g. a URL wrapped onto one line gets a one-line
        // feed; an absent key still yields one blank line, since the empty value splits into one
        // empty word.
        printCommands.add(MPTConstants.getFeedLineBytes(2-lines));
        return concateByteArrays(printCommands);
    }

    /**
     * Gets the account details as bytes
     * payables go to: Bank: X Account: <Account Name> (code): <Account Number>
     * @return - byte array representing account details for banker
     */
    private byte[] getAccountDetailsBytes(){
        final String bankName = getCustomFieldByName("#bank_name_string");
        final String accountNumber = getCustomFieldByName("#account_number_string");

        final String debugString = String.format("account number lines");
        // Only the account number's line count is measured, and it is used just for the log entry.
        final String numlines = String.valueOf(getNumberOfLines(accountNumber));
        Log.d(debugString, numlines);

        final String formattedBankName = String.format("%s%n", bankName);
        final  String formattedBankAccountNumber = String.format("%s%n", accountNumber);
        // Bank name and account number each end with their own line separator, so they print as
        // two separate rows.
        final byte[] accountDetailsBytes = (formattedBankName + formattedBankAccountNumber).getBytes();

        final List<byte[]> printCommands = new ArrayList<>();
        printCommands.add(MPTConstants.getResetDeviceBytes());
        printCommands.add(MPTConstants.getLineSpacingBytes(1));
        printCommands.add(accountDetailsBytes);
        printCommands.add(MPTConstants.getFeedPaperBytes(220));
        return concateByteArrays(printCommands);
    }

    /**
     * Gets the appeal ticket URL as bytes
     * @return
     */
    private byte[] getAppealTicketUrlBytes(){
        final String appealTicketUrl = getCustomFieldByName("#appeal_ticket_url");
        // Wrapping here also advances _currentLine, but nothing reads the counter later in this
        // print.
        final byte[] appealTicketUrlBytes = splitLongMessageIntoLinesMpt(appealTicketUrl).getBytes();
        final List<byte[]> printCommands = new ArrayList<>();
        printCommands.add(MPTConstants.getResetDeviceBytes());
        printCommands.add(MPTConstants.getLineSpacingBytes(1));
        printCommands.add(appealTicketUrlBytes);

        return concateByteArrays(printCommands);
    }

    /**
     * Returns the value of the specified custom field
     * e.g. #ticket_header
     * @param customField
     * @return
     */
    private String getCustomFieldByName(String customField){
        // Keys match case-insensitively and the first match wins; an absent key yields an empty
        // string, not null.
        for(final CustomField f:User.getCurrentUser().getApplicationConfiguration().getCustomFields()){
            if(f.getName().equalsIgnoreCase(customField)){
                return f.getValue();
            }
        }
        return "";
    }

    /**
     * splits the message into lines based
     * on the character width
     * @param message
     * @return
     */
    @Override
    protected String splitLongMessageIntoLinesMpt(String message){
        // Splits on single whitespace characters, so consecutive spaces produce empty words; an
        // empty message gives one empty word and therefore one blank line.
        final String[] words = message.split("\\s");
        final StringBuilder messageBuilder = new StringBuilder();
        boolean wordFitted = false;
        String currentLine = "";
        for(int i=0;i<words.length;i++){
            wordFitted = false;
            // A word fits only if the current length plus the word length stays strictly below the
            // width, and the joining space is not counted. A word at least as wide as the width is
            // placed alone on an empty line. Example with a width of 10: "aa bbbb cccc" builds "aa
            // bbbb" (2 + 4 < 10), then 7 + 4 = 11 fails, so "cccc" starts a new line.
            if(currentLine.length() + words[i].length() < CharacterWidthMPT || (currentLine.isEmpty() && words[i].length() >= CharacterWidthMPT)){
                wordFitted = true;
                if(!currentLine.isEmpty()) currentLine += " ";
                currentLine += words[i];
            }
            // A line is flushed when a word did not fit or after the last word, and each flushed
            // line advances _currentLine.
            if(!wordFitted || i == words.length-1){
                messageBuilder.append(String.format("%s%n", currentLine));
                _currentLine++;
                // Stepping i back makes the loop retry the word that did not fit, now on an empty
                // line, where it always fits.
                if(!wordFitted) i--;
                currentLine = "";
            }
        }
        return  messageBuilder.toString();
    }

    @Override
    protected String getDataMaxPrinterString() {
        // Returns null, so this format produces no DataMax output.
        return null;
    }

    /**
     * useful function to get the number of lines
     * from a particular string
     * @param str
     * @return
     */
    private int getNumberOfLines(String str){
        // Returns ceil(length / CharacterWidthMPT), e.g. 40 characters at a width of 32 give 2
        // lines; an empty string gives 0.
        double strLength = (double) str.length();
        double characterWidth = (double) CharacterWidthMPT;
        return (int)Math.ceil(strLength/characterWidth);
    }

    /**
     * Reads the decimal digits of num as binary digits, weighting each digit by a doubling power
     * of two from the right, e.g. 1011 gives 1 + 2 + 0 + 8 = 11. Digits other than 0 and 1 are
     * weighted the same way, and since Java's remainder keeps the sign, -101 gives -5.
     */
    public int getDecimalFromBinary(int num) {
        int dec = 0;
        int base = 1;
        int temp = num;
        while (temp != 0) {
            int last_digit = temp % 10;
            temp = temp / 10;

            dec += last_digit * base;

            base = base * 2;
        }
        return dec;
    }
}

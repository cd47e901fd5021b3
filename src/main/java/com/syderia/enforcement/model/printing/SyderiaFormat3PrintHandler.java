package com.syderia.enforcement.model.printing;

import android.util.Log;

import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.CustomField;
import com.syderia.enforcement.model.TicketReason;
import com.syderia.enforcement.model.User;

import java.util.ArrayList;
import java.util.List;

/**
 * Format for Syderia ticket
 * Format 3
 */
public class SyderiaFormat3PrintHandler extends BasePrintHandler {
    /**
     * The ticket is handed to the base handler, which exposes it as _ticket.
     */
    public SyderiaFormat3PrintHandler(Ticket ticket){
        super(ticket);
    }

    /**
     * Unlike format 2, this layout keeps no line count and uses line feeds of fixed length between
     * sections.
     */
    @Override
    protected byte[] getMptPrinterBytes() {
        // this returns the bytes to print out 1 ticket
        final List<byte[]> printCommands  = new ArrayList<>();
        // Starts from default printer settings before anything else is sent.
        printCommands.add(MPTConstants.getResetDeviceBytes());
        printCommands.add(MPTConstants.getFeedLineBytes(2));
        // print the organization name
        printCommands.add(getOrganizationNameBytes());

        // print line
        printCommands.add(getLineBytes());
        printCommands.add(MPTConstants.getFeedLineBytes(2));

        // Get Ticket Details (CITATION #, etc)
        printCommands.add(getTicketDetailsBytes());

        // print line
        printCommands.add(getLineBytes());
        printCommands.add(MPTConstants.getFeedLineBytes(1));

        // Print high res image
        printCommands.add(getHighResImageBytes());

        // print line
        printCommands.add(getLineBytes());
        printCommands.add(MPTConstants.getFeedLineBytes(1));

        //Getfee schedule
        printCommands.add(getFeeScheduleBytes());

        // print line
        printCommands.add(getLineBytes());
        printCommands.add(MPTConstants.getFeedLineBytes(1));

        // Get pay and appeal URLs
        printCommands.add(getPayOnlineBytes());

        // dump the byte array to the log,
        // so that you can make sure it is correct
        Log.d("Final ticket", new String(concateByteArrays(printCommands)));
        return concateByteArrays(printCommands);
    }

    /**
     * Gets the organization name as a byte array
     * centered, with heading fonts
     * @return - byte array representing organization name formatted
     */
    private byte[] getOrganizationNameBytes(){
        // The heading name is fixed text here and is not taken from the configuration.
        final String organizationName = "Harbor Lot Services";
        final byte[] asBytes = String.format("%s%n", organizationName).getBytes();
        final List<byte[]> printCommands = new ArrayList<>();
        printCommands.add(MPTConstants.getResetDeviceBytes());
        printCommands.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
        printCommands.add(asBytes);

        // A reset comes after this feed, so the centered alignment above ends before the next
        // block sets its own.
        printCommands.add(MPTConstants.getFeedLineBytes(1));

        final byte[] paknAsBytes = String.format("PARKING NOTICE%n").getBytes();
        printCommands.add(MPTConstants.getResetDeviceBytes());
        // Heading format for the notice title only; later sections reset before printing.
        printCommands.add(MPTConstants.getFormatTextBytes(false, true, true, true));
        printCommands.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
        printCommands.add(paknAsBytes);

        return concateByteArrays(printCommands);
    }

    /**
     * Returns bytes for all the ticket details -
     * Citation #, Violation, etc
     * @return
     */
    private byte[] getTicketDetailsBytes(){
        final List<byte[]> printCommands = new ArrayList<>();

        printCommands.add(MPTConstants.getResetDeviceBytes());

        // we want normal font
        printCommands.add(MPTConstants.getFormatTextBytes(false, false, false, false));

        printCommands.add(getTextRowBytes("CITATION #", Constants.formatReferenceCodeForTicket(_ticket.getReferenceCode())));
        // Uses only the first reason, so this throws when the ticket has no reasons. The width of
        // 11 equals "VIOLATION: ", so the first wrapped line fits after the label.
        printCommands.add(getTextRowBytes("VIOLATION", splitLongMessageIntoLinesMpt(((TicketReason) _ticket.getTicketReasons().get(0)).getName(), 11)));
        printCommands.add(getTextRowBytes("ISSUE DATE", Constants.getLongDateFormatOrDefault(getPrintDate(), "N/A")));

        printCommands.add(MPTConstants.getFeedLineBytes(1));

        // larger text for the fine
        printCommands.add(MPTConstants.getFormatTextBytes(false, true, true, true));
        // The value already ends in a line separator and the row adds another, so a blank line
        // follows the fine.
        printCommands.add(getTextRowBytes("FINE", String.format("$%.2f%n", _ticket.getTotalInfringementCharge())));

        // make text smaller
        printCommands.add(MPTConstants.getFormatTextBytes(false, false, false, false));

        printCommands.add(MPTConstants.getFeedLineBytes(1));
        // reg number
        printCommands.add(getTextRowBytes("PLATE #", _ticket.getVehicleRegistrationNumber()));
        // vin number
        printCommands.add(getTextRowBytes("VIN #", getTicketCustomFieldValue("VIN #")));
        // plate state
        printCommands.add(getTextRowBytes("PLATE STATE", getTicketCustomFieldValue("Plate State")));
        // zone number
        printCommands.add(getTextRowBytes("ZONE", _ticket.getStreetName() != null? _ticket.getStreetName().getName() : ""));
        // stall number
        printCommands.add(getTextRowBytes("STALL #", getTicketCustomFieldValue("Stall Number")));

        printCommands.add(MPTConstants.getFeedLineBytes(1));
        // vehicle info
        if(!User.getCurrentUser().getApplicationConfiguration().getDisableVehicleInformation()){
            printCommands.add(getTextRowBytes("VEH MAKE", _ticket.getVehicleBrand() != null ? _ticket.getVehicleBrand().getName(): ""));
            printCommands.add(getTextRowBytes("VEH MODEL", getTicketCustomFieldValue("Vehicle Model")));
            printCommands.add(getTextRowBytes("VEH COLOR", _ticket.getVehicleColor() != null ? _ticket.getVehicleColor().getName() : ""));
        }

        printCommands.add(MPTConstants.getFeedLineBytes(1));
        // officer
        printCommands.add(getTextRowBytes("OFFICER", User.getCurrentUser().getAuthorizationResult().getOfficerId()));

        return concateByteArrays(printCommands);
    }

    /**
     * Takes in a text label and value and returns a row of text
     * @param textLabel
     * @param textValue
     * @return
     */
    private byte[] getTextRowBytes(String textLabel, String textValue){
        // Rows follow the "LABEL: value" form and end with a line separator. A null value prints
        // as "null".
        return String.format("%s: %s%n", textLabel, textValue).getBytes();
    }

    /**
     * Prints the high res image note centered
     * @return
     */
    private byte[] getHighResImageBytes(){
        List<byte[]> printCommands = new ArrayList<>();
        printCommands.add(MPTConstants.getResetDeviceBytes());
        printCommands.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
        // The %n in this literal becomes a line separator only through the String.format call
        // below.
        final String message = "High-Res Image available on web system%n";
        printCommands.add(String.format(message).getBytes());

        return concateByteArrays(printCommands);
    }

    /**
     * Fee schedule
     * @return
     */
    private byte[] getFeeScheduleBytes(){
        List<byte[]> printCommands = new ArrayList<>();
        printCommands.add(MPTConstants.getResetDeviceBytes());
        printCommands.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
        final String text = String.format("FEE SCHEDULE%n");
        printCommands.add(text.getBytes());
        printCommands.add(MPTConstants.getFeedLineBytes(1));

        printCommands.add(MPTConstants.getResetDeviceBytes());
        // The row shows the due date and the total charge, with "N/A" in place of a missing date.
        printCommands.add(getTextRowBytes("PAY BY", getPayByString()));
        final String thereafter = String.format("$%.2f", _ticket.getChargeAfterDueDate());
        printCommands.add(getTextRowBytes("THEREAFTER", thereafter));

        return concateByteArrays(printCommands);
    }

    private String getPayByString() {
        final String payByDate = Constants.getShortDateFormatOrDefault(_ticket.getPaymentDueDate(), "N/A");
        final String payByAmount = String.format("$%.2f", _ticket.getTotalInfringementCharge());
        return String.format("%s %s", payByDate, payByAmount);
    }

    /**
     * Pay and appeal urls
     * @return
     */
    private byte[] getPayOnlineBytes(){
        List<byte[]> printCommands = new ArrayList<>();
        printCommands.add(MPTConstants.getResetDeviceBytes());
        printCommands.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
        printCommands.add(String.format("PAY ONLINE%n").getBytes());
        printCommands.add(MPTConstants.getFeedLineBytes(1));
        // Looked up in the organization configuration, not on the ticket; prints an empty line
        // when the field is absent.
        final String payTicketUrl = getCustomFieldValue("#pay_ticket_url");
        printCommands.add(String.format("%s%n", payTicketUrl).getBytes());
        printCommands.add(MPTConstants.getFeedLineBytes(1));

        // Alignment is set again before the appeal block.
        printCommands.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
        printCommands.add(String.format("APPEAL ONLINE%n").getBytes());
        printCommands.add(MPTConstants.getFeedLineBytes(1));
        final String appealTicketUrl = getCustomFieldValue("#appeal_ticket_url");
        printCommands.add(String.format("%s%n", appealTicketUrl).getBytes());

        // Trailing feed so the last URL clears the printer before the paper is torn off.
        printCommands.add(MPTConstants.getFeedLineBytes(3));
        return concateByteArrays(printCommands);
    }

    /**
     * Gets the value of a ticket custom field based on the name provided
     * @param customFieldName
     * @return
     */
    private String getTicketCustomFieldValue(String customFieldName){
        final CustomField customField = _ticket.getCustomFieldByName(customFieldName);
        return customField != null ? customField.getValue() : "";
    }

    /**
     * Gets the organisation config custom field value with the key specified
     * @param customFieldKey
     * @return
     */
    private String getCustomFieldValue(String customFieldKey){
        // The first name match wins, ignoring case; "" is returned when no field matches.
        for(final CustomField f:User.getCurrentUser().getApplicationConfiguration().getCustomFields()){
            if(f.getName().equalsIgnoreCase(customFieldKey)){
                return f.getValue();
            }
        }
        return "";
    }

    /**
     * Returns bytes for a line to print
     * @return
     */
    private byte[] getLineBytes(){
        // A rule of 32 underscore characters.
        final byte[] lineBytes = String.format("________________________________%n").getBytes();
        final List<byte[]> printCommands = new ArrayList<>();
        printCommands.add(MPTConstants.getResetDeviceBytes());
        printCommands.add(lineBytes);
        return concateByteArrays(printCommands);
    }

    /**
     * splits the message into lines based
     * on the character width
     * @param message
     * @return
     */
    @Override
    protected String splitLongMessageIntoLinesMpt(String message){
        // Same greedy wrap as format 2, but it keeps no line count.
        final String[] words = message.split("\\s");
        final StringBuilder messageBuilder = new StringBuilder();
        boolean wordFitted = false;
        String currentLine = "";
        for(int i=0;i<words.length;i++){
            wordFitted = false;
            if(currentLine.length() + words[i].length() < CharacterWidthMPT || (currentLine.isEmpty() && words[i].length() >= CharacterWidthMPT)){
                wordFitted = true;
                if(!currentLine.isEmpty()) currentLine += " ";
                currentLine += words[i];
            }
            if(!wordFitted || i == words.length-1){
                messageBuilder.append(String.format("%s%n", currentLine));
                if(!wordFitted) i--;
                currentLine = "";
            }
        }
        return  messageBuilder.toString();
    }

    /**
     * splits a long message into lines based on
     * the character's needed as buffer for the title
     * @param message
     * @param mptTitleWidth
     * @return
     */
    private String splitLongMessageIntoLinesMpt(String message, int mptTitleWidth){
        final String[] words = message.split("\\s");
        final StringBuilder messageBuilder = new StringBuilder();
        boolean wordFitted = false;
        String currentLine = "";
        // The first line loses mptTitleWidth characters to the label before it. For example, with
        // a width of 32 and a title width of 11, the first line holds under 21 characters.
        int maxWidth = CharacterWidthMPT - mptTitleWidth;
        for(int i=0;i<words.length;i++){
            wordFitted = false;
            if(currentLine.length() + words[i].length() < maxWidth || (currentLine.isEmpty() && words[i].length() >= maxWidth)){
                wordFitted = true;
                if(!currentLine.isEmpty()) currentLine += " ";
                currentLine += words[i];
            }
            if(!wordFitted || i == words.length-1){
                // the first line has a limited buffer
                // afterwards, it is default
                maxWidth = CharacterWidthMPT;
                messageBuilder.append(String.format("%s%n", currentLine));
                if(!wordFitted) i--;
                currentLine = "";
            }
        }
        return  messageBuilder.toString();
    }

    /**
     * Only MPT output is provided by this format.
     */
    @Override
    protected String getDataMaxPrinterString() {
        return null;
    }
}

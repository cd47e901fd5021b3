/*
 * Renders one parking citation into three printer outputs, reading from the inherited _ticket and
 * the current user's application configuration: one row-positioned command string, and two byte
 * streams built from MPTConstants control sequences mixed with text. All three print the same
 * content in the same order: the organisation header, an optional warning message, the first
 * ticket reason or a fallback, the issue date, the plate, optional make and colour, the Remark
 * custom field, and then the fixed policy, tow-warning and footer text. The string path moves the
 * shared row offset _printRowOffset down by line heights for each row. The byte paths collect
 * their pieces in lists and join them at the end. Long text is cut into fixed 34-character slices
 * or word-wrapped by the splitLongMessageIntoLinesMpt overloads.
 */
package com.syderia.enforcement.model.printing;

import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.CustomField;
import com.syderia.enforcement.model.TicketReason;
import com.syderia.enforcement.model.User;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Each override builds its output from scratch on every call. The only per-call state written is
 * the inherited _printRowOffset, which getDataMaxPrinterString resets before it uses it.
 */
public class SyderiaFormat6PrintHandler extends BasePrintHandler{
    /**
     * Slice width used only by the string layout's split calls. split cuts at exactly this many
     * characters, not at word boundaries.
     */
    private final int MAX_CHARACTER_PER_LINE = 34;
    /**
     * Opening policy paragraph, printed in all three layouts ahead of the five dash-prefixed lines
     * that follow. At 34 characters per slice, the string layout spreads it over several rows.
     */
    private final String UniversityCenter_Statement1 = "We ask your cooperation in observing parking regulations in the center. These regulations are to ensure the safe and courteous operations of this property and to protect you and others. Please also note the following";
    private final String UniversityCenter_Statement1_1 = "- Maple Court is Private Parking";
    private final String UniversityCenter_Statement1_2 = "- Parking is reserved for the exclusive use of Maple Court Tenants and their customers";
    private final String UniversityCenter_Statement1_3 = "- Timed parking limits are strictly enforced";
    private final String UniversityCenter_Statement1_4 = "- No Overnight or truck parking is permitted";
    private final String UniversityCenter_Statement1_5 = "- Leaving property while Vehicle remains on private property will be towed at owners expense";
    /**
     * Printed with emphasis: the ', HIGH 2' row option in the string layout, and the fourth
     * getFormatTextBytes flag in the short MPT layout.
     */
    private final String UniversityCenter_Towwarning_Statement1 = "THIS VIOLATION MAY RESULT IN THE IMMEDIATE TOWING OF YOUR VEHICLE AT OWNER'S EXPENSE";
    private final String UniversityCenter_Towwarning_Statement2 = "Under California Vehicle Code Section 22658(a).";
    /**
     * Footer lines, printed centred in both byte layouts and at the fixed column 10 in the string
     * layout.
     */
    private final String UniversityCenter_Footer_Statement1_1 = "MAPLE COURT SECURITY";
    private final String UniversityCenter_Footer_Statement1_2 = "1-800-555-0100";

    /**
     * Stores nothing itself; every builder reads the ticket through the inherited _ticket field.
     */
    public SyderiaFormat6PrintHandler(Ticket ticket) {
        super(ticket);
    }

    @Override
    protected String getDataMaxPrinterString() {

        //create date format
        Date today = getPrintDate();
        // Gives a month abbreviation, a two-digit day, a four-digit year and a 12-hour time with
        // the AM/PM marker attached directly to the minutes. Month and marker text follow the
        // device's default locale.
        SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy hh:mma");

        StringBuilder stringBuilder = new StringBuilder();
        // The row offset is an inherited field, so it is reset on each call; without this, a
        // second print would start below where the previous one ended. Each row adds its height
        // inside the format arguments, so the offset is updated before that row's text is written
        // at the new position.
        _printRowOffset = 5;
        // The command block opened here is closed by the single brace appended just before the
        // return. The paper length comes from Config.
        stringBuilder.append("\u001BEZ") ;
        stringBuilder.append(String.format("{PRINT,STOP%d,QSTOP20",Config.getTicketPrintingPaperLength()));
        // The first row sits at 5 plus the configured header offset and is empty, leaving space
        // above the header.
        stringBuilder.append(String.format(":@%d,10:MF185||",_printRowOffset += Config.getTicketPrintingHeaderOffset()));

        stringBuilder.append(String.format(":@%d,10:MF185|%s|",_printRowOffset +=StandardLineHeight,"SAMPLE LAND HOLDINGS"));
        stringBuilder.append(String.format(":@%d,10:MF185||",_printRowOffset +=StandardLineHeight));
        // Every row uses column 10, so the leading spaces in the text are what shift the
        // organisation name and the title to the right.
        stringBuilder.append(String.format(":@%d,10:MF185|       %s|",_printRowOffset +=StandardLineHeight,User.getCurrentUser().getAuthorizationResult().getApplicationConfiguration().getOrganizationName()));
        stringBuilder.append(String.format(":@%d,10:MF185|        %s|",_printRowOffset +=StandardLineHeight,"Parking Citation"));
        stringBuilder.append(String.format(":@%d,10:MF185||",_printRowOffset +=StandardLineHeight));
        // High density text
        if(_ticket.getIsWarning()){
            // The warning row is followed by a blank row two line heights further down, leaving
            // room for the taller text. For a non-warning ticket neither row is written, and all
            // later rows move up.
            stringBuilder.append(String.format(":@%d,10:MF185, HIGH 2|    %s|",_printRowOffset +=StandardLineHeight,User.getCurrentUser().getApplicationConfiguration().getWarningMessage()));
            stringBuilder.append(String.format(":@%d,10:MF185||",_printRowOffset +=StandardLineHeight*2));
        }
        stringBuilder.append(String.format(":@%d,10:MF185|Officer Id: %s|",_printRowOffset +=StandardLineHeight,User.getCurrentUser().getAuthorizationResult().getOfficerId()));

        if(_ticket.getTicketReasons().size()>0) {

            // Only the first reason is printed. The label is added before slicing, so "REASON: "
            // uses 8 of the first slice's 34 characters. Each slice is trimmed so that a cut
            // landing on a space does not begin or end the row with it.
            List<String> messageList = split(String.format("REASON: %s", _ticket.getTicketReasons().get(0).getName()), MAX_CHARACTER_PER_LINE);
            for (String message : messageList) {
                stringBuilder.append(String.format(":@%d,10:MF185|%s|", _printRowOffset += StandardLineHeight, message.trim()));
            }
        }
        else{
            // Fallback used when the ticket has no reasons; it fits on one row, so no slicing is
            // done.
            stringBuilder.append(String.format(":@%d,10:MF185|REASON: %s|",_printRowOffset +=StandardLineHeight,"Exceeded maximum time limit."));
        }
        stringBuilder.append(String.format(":@%d,10:MF185||",_printRowOffset +=StandardLineHeight));
        // The issue-date and plate rows each advance two line heights, leaving a gap above them,
        // while the rows after them advance one.
        stringBuilder.append(String.format(":@%d,10:MF185|ISSUE DATE: %s|",_printRowOffset +=StandardLineHeight*2,sdf.format(today)));
        stringBuilder.append(String.format(":@%d,10:MF185|Vehicle License #: %s|",_printRowOffset +=StandardLineHeight*2,_ticket.getVehicleRegistrationNumber()));
        // Make and colour rows are skipped entirely when the configuration disables vehicle
        // information. A missing brand or colour prints the label with an empty value.
        if (!User.getCurrentUser().getApplicationConfiguration().getDisableVehicleInformation()) {
            stringBuilder.append(String.format(":@%d,10:MF185|VEH MAKE: %s|",_printRowOffset +=StandardLineHeight,_ticket.getVehicleBrand()!=null?_ticket.getVehicleBrand().getName():""));
            stringBuilder.append(String.format(":@%d,10:MF185|VEH COLOR: %s|",_printRowOffset +=StandardLineHeight,_ticket.getVehicleColor()!=null?_ticket.getVehicleColor().getName():""));

        }
        // The space row appears only when the bay name is non-null and non-empty.
        if(_ticket.getBayName()!=null && !_ticket.getBayName().isEmpty()) {
            stringBuilder.append(String.format(":@%d,10:MF185|Space: %s|", _printRowOffset += StandardLineHeight, _ticket.getBayName()));
        }
        // The remark is looked up by case-insensitive name among the configuration's custom
        // fields, not the ticket's. An absent or null value prints an empty remark.
        stringBuilder.append(String.format(":@%d,10:MF185|Remark: %s|",_printRowOffset +=StandardLineHeight,getCustomFieldValue("#Remark")));
        stringBuilder.append(String.format(":@%d,10:MF185|%s|",_printRowOffset +=StandardLineHeight,"________________________________"));

        stringBuilder.append(String.format(":@%d,10:MF185||",_printRowOffset +=StandardLineHeight));
        // Each statement is sliced separately, so each one starts on a fresh row. For example, the
        // 44-character timed-parking line becomes a 34-character first slice that ends mid-word,
        // then a 10-character second slice.
        List<String> messageList = split(UniversityCenter_Statement1, MAX_CHARACTER_PER_LINE);
        for (String message : messageList) {
            stringBuilder.append(String.format(":@%d,10:MF185|%s|", _printRowOffset += StandardLineHeight,message.trim()));
        }
        messageList = split(UniversityCenter_Statement1_1, MAX_CHARACTER_PER_LINE);
        for (String message : messageList) {
            stringBuilder.append(String.format(":@%d,10:MF185|%s|", _printRowOffset += StandardLineHeight,message.trim()));
        }
        messageList = split(UniversityCenter_Statement1_2, MAX_CHARACTER_PER_LINE);
        for (String message : messageList) {
            stringBuilder.append(String.format(":@%d,10:MF185|%s|", _printRowOffset += StandardLineHeight,message.trim()));
        }
        messageList = split(UniversityCenter_Statement1_3, MAX_CHARACTER_PER_LINE);
        for (String message : messageList) {
            stringBuilder.append(String.format(":@%d,10:MF185|%s|", _printRowOffset += StandardLineHeight,message.trim()));
        }
        messageList = split(UniversityCenter_Statement1_4, MAX_CHARACTER_PER_LINE);
        for (String message : messageList) {
            stringBuilder.append(String.format(":@%d,10:MF185|%s|", _printRowOffset += StandardLineHeight,message.trim()));
        }
        messageList = split(UniversityCenter_Statement1_5, MAX_CHARACTER_PER_LINE);
        for (String message : messageList) {
            stringBuilder.append(String.format(":@%d,10:MF185|%s|", _printRowOffset += StandardLineHeight,message.trim()));
        }
        // Tow-warning rows step one and a half line heights and are cast back to int, which drops
        // the fraction. With a line height of 25, an offset of 100 becomes 137, not 137.5.
        messageList = split(UniversityCenter_Towwarning_Statement1, MAX_CHARACTER_PER_LINE);
        for (String message : messageList) {
            stringBuilder.append(String.format(":@%d,10:MF185, HIGH 2|%s|", _printRowOffset = (int)(_printRowOffset+(StandardLineHeight*1.5f)), message.trim()));
        }
        stringBuilder.append(String.format(":@%d,10:MF185||",_printRowOffset = (int)(_printRowOffset+(StandardLineHeight*1.5f))));
        messageList = split(UniversityCenter_Towwarning_Statement2, MAX_CHARACTER_PER_LINE);
        for (String message : messageList) {
            stringBuilder.append(String.format(":@%d,10:MF185|%s|",_printRowOffset +=StandardLineHeight, message.trim()));
        }
        stringBuilder.append(String.format(":@%d,10:MF185||",_printRowOffset +=StandardLineHeight));

        stringBuilder.append(String.format(":@%d,10:MF185|%s|",_printRowOffset +=StandardLineHeight,UniversityCenter_Footer_Statement1_1));
        stringBuilder.append(String.format(":@%d,10:MF185|%s|",_printRowOffset +=StandardLineHeight,UniversityCenter_Footer_Statement1_2));
        stringBuilder.append(String.format(":@%d,10:MF185||",_printRowOffset +=StandardLineHeight));

        // This row reuses the current offset without advancing it. The next row then jumps two and
        // a half line heights, so the unformatted reference code fills the space above the
        // formatted "Notice #" line.
        stringBuilder.append(String.format(":@%d,10:BC128, WIDE 2, HIGH 15|%s|",_printRowOffset,Constants.unformatReferenceCode(_ticket.getReferenceCode())));
        stringBuilder.append(String.format(":@%d,10:MF185, HIGH 2|Notice #: %s|",_printRowOffset= (int)(_printRowOffset+(StandardLineHeight*2.5f)),Constants.formatReferenceCodeForTicket(_ticket.getReferenceCode())));
        stringBuilder.append("}");
        // The full command string is logged at debug level before it is returned.
        Log.d("Ticket",stringBuilder.toString());
        return  stringBuilder.toString();
    }

    /**
     * Cuts str into consecutive slices of chunkSize characters; the last slice is shorter when the
     * length is not a multiple. For example, "abcdefg" with size 3 gives "abc", "def", "g". An
     * empty string gives an empty list, so the caller's loop writes no rows. chunkSize must be
     * positive, or the loop never advances.
     */
    private static List<String> split(String str, int chunkSize) {

        // List to be returned
        List<String> chunks
                = new ArrayList<>();

        // Iterate over the length
        // of the given String
        for (int i = 0; i < str.length();
             i += chunkSize) {

            // Add the chunks of given size
            chunks.add(str.substring(
                    i, Math.min(
                            str.length(), i + chunkSize)));
        }
        return chunks;
    }

    /**
     * Builds the longer byte layout in sections. Each section's strings are gathered in
     * messageArrayList and turned into bytes by getBytesFromStringSection. The list is then
     * cleared before the next section, so earlier lines are not repeated.
     */
    @Override
    protected byte[] getMptv3PrinterBytes() {

        // commandBytes keeps the sections in print order. Alignment commands are placed between
        // sections, so each one applies to the text that follows it.
        ArrayList<byte[]> commandBytes = new ArrayList<>();
        ArrayList<String> messageArrayList = new ArrayList<>();

        // 1.0 INIT section
        commandBytes.add(MPTConstants.getResetDeviceBytes());

        // 2.0 HEADER (Centered)
        commandBytes.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));

        //<OrganizationName>
        messageArrayList.add("SAMPLE LAND HOLDINGS");
        messageArrayList.add(User.getCurrentUser().getAuthorizationResult().getApplicationConfiguration().getOrganizationName());

        // <Blank line>
        messageArrayList.add(newLine);

        // The header section is converted while centre alignment is in effect.
        commandBytes.add(getBytesFromStringSection(messageArrayList));

        messageArrayList.clear();

        // 3.0 MAIN section
        commandBytes.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Left));

        // Warning message
        if(_ticket.getIsWarning()){
            // The warning ends with a platform line separator from %n, followed by newLine.
            messageArrayList.add(String.format("%s%n", User.getCurrentUser().getApplicationConfiguration().getWarningMessage())+newLine);
        }

        // REASON
        if(_ticket.getTicketReasons().size()>0) {
            messageArrayList.add("REASON: " + _ticket.getTicketReasons().get(0).getName() + newLine);
        }
        else{
            messageArrayList.add("REASON: " + "Exceeded maximum time limit." + newLine);
        }
        // After the reason section, an extra newLine is added directly as bytes rather than
        // through the section list.
        commandBytes.add(getBytesFromStringSection(messageArrayList));
        commandBytes.add(newLine.getBytes());
        messageArrayList.clear();

        // ISSUE DATE
        messageArrayList.add("ISSUE DATE: " + Constants.getLongDateFormatOrDefault(getPrintDate(),"N/A") + newLine);
        // The date uses the Constants long format, with "N/A" passed as the default.
        commandBytes.add(getBytesFromStringSection(messageArrayList));
        commandBytes.add(newLine.getBytes());
        messageArrayList.clear();

        // VEHICLE PLATE
        messageArrayList.add("Vehicle License # " +_ticket.getVehicleRegistrationNumber());

        // VEH MAKE / VEH COLOR
        if (!User.getCurrentUser().getApplicationConfiguration().getDisableVehicleInformation()) {
            messageArrayList.add("VEH MAKE: " +(_ticket.getVehicleBrand()!=null?_ticket.getVehicleBrand().getName():""));

            // VEH COLOR
            messageArrayList.add("VEH COLOR: " +(_ticket.getVehicleColor()!=null?_ticket.getVehicleColor().getName():""));

        }

        // Plate, make, colour and remark stay in one section. Only the remark string ends with a
        // platform line separator from %n.
        messageArrayList.add(String.format(
                "Remark: %s%n",
                getCustomFieldValue("#Remark")));


        // The policy strings are added whole, without the splitting or wrapping used by the other
        // two layouts.
        messageArrayList.add(newLine(2));
        messageArrayList.add(UniversityCenter_Statement1);
        messageArrayList.add(UniversityCenter_Statement1_1);
        messageArrayList.add(UniversityCenter_Statement1_2);
        messageArrayList.add(UniversityCenter_Statement1_3);
        messageArrayList.add(UniversityCenter_Statement1_4);
        messageArrayList.add(UniversityCenter_Statement1_5);
        messageArrayList.add(newLine);
        commandBytes.add(getBytesFromStringSection(messageArrayList));
        messageArrayList.clear();

        // From here to the end, alignment stays centred: the tow warning, the vehicle-code line
        // and the footer all follow this single alignment command.
        commandBytes.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
        messageArrayList.add(UniversityCenter_Towwarning_Statement1);
        commandBytes.add(getBytesFromStringSection(messageArrayList));
        commandBytes.add(newLine.getBytes());
        messageArrayList.clear();

        messageArrayList.add(UniversityCenter_Towwarning_Statement2);
        commandBytes.add(getBytesFromStringSection(messageArrayList));
        commandBytes.add(newLine.getBytes());
        messageArrayList.clear();

        messageArrayList.add(UniversityCenter_Footer_Statement1_1);
        messageArrayList.add(UniversityCenter_Footer_Statement1_2);
        commandBytes.add(getBytesFromStringSection(messageArrayList));
        // Four line breaks and a single space end the stream after the footer.
        commandBytes.add(newLine(4).getBytes());
        commandBytes.add(" ".getBytes());
        messageArrayList.clear();

        // Joins the sections in order: each byte is boxed into a List<Byte>, then copied into a
        // primitive array of the total length.
        ArrayList<Byte> arr = new ArrayList<>();
        for (byte[] mainArray : commandBytes) {
            for (byte b : mainArray) {
                arr.add(b);
            }
        }

        byte[] bytes = new byte[arr.size()];
        for (int i = 0; i < bytes.length; i++)
        {
            bytes[i] = arr.get(i);
        }

        return bytes;
    }

    /**
     * Builds the shorter layout from helper blocks in a fixed order: header, organisation name,
     * ticket details, then the policy and footer block, with feed lines between them.
     */
    @Override
    protected byte[] getMptPrinterBytes() {

        // Create an array of array to set the parts orders, then combine the final bytes.
        List<byte[]> finalBytes = new ArrayList<>();

        finalBytes.add(MPTConstants.getResetDeviceBytes());
        finalBytes.add(MPTConstants.getFeedLineBytes(2));
        finalBytes.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
        // String.getBytes uses the platform default charset, as do all text conversions in this
        // class.
        finalBytes.add(String.format("SAMPLE LAND HOLDINGS%n").getBytes());
        finalBytes.add(getOrganizationNameBytes());
        finalBytes.add(MPTConstants.getFeedLineBytes(2));
        finalBytes.add(getTicketDetailsBytes());
        finalBytes.add(MPTConstants.getFeedLineBytes(2));

        finalBytes.add(getUniversityCenterFooterBytes());
        finalBytes.add(MPTConstants.getFeedLineBytes(3));

        // The concatenation runs once for the log and again for the return value. Both give the
        // same bytes, since the list does not change in between.
        Log.d("Final ticket", new String(concateByteArrays(finalBytes)));

        return concateByteArrays(finalBytes);
    }

    /**
     * Policy lines are word-wrapped at the full MPT width. The tow warning sits between two format
     * commands that first set and then clear the fourth flag, so only its lines are affected.
     * Centre alignment is set only after the tow warning, so the policy lines and the warning
     * print with whatever alignment the earlier device reset left.
     */
    private byte[]  getUniversityCenterFooterBytes(){
        List<byte[]> finalBytes = new ArrayList<>();

        finalBytes.add(splitLongMessageIntoLinesMpt(UniversityCenter_Statement1).getBytes());
        finalBytes.add(splitLongMessageIntoLinesMpt(UniversityCenter_Statement1_1).getBytes());
        finalBytes.add(splitLongMessageIntoLinesMpt(UniversityCenter_Statement1_2).getBytes());
        finalBytes.add(splitLongMessageIntoLinesMpt(UniversityCenter_Statement1_3).getBytes());
        finalBytes.add(splitLongMessageIntoLinesMpt(UniversityCenter_Statement1_4).getBytes());
        finalBytes.add(splitLongMessageIntoLinesMpt(UniversityCenter_Statement1_5).getBytes());

        finalBytes.add(MPTConstants.getFeedLineBytes(2));

        finalBytes.add(MPTConstants.getFormatTextBytes(false,false,false,true));
        finalBytes.add(splitLongMessageIntoLinesMpt(UniversityCenter_Towwarning_Statement1).getBytes());
        finalBytes.add(MPTConstants.getFormatTextBytes(false,false,false,false));
        finalBytes.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
        finalBytes.add(splitLongMessageIntoLinesMpt(UniversityCenter_Towwarning_Statement2).getBytes());

        finalBytes.add(MPTConstants.getFeedLineBytes(2));

        finalBytes.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
        finalBytes.add(splitLongMessageIntoLinesMpt(UniversityCenter_Footer_Statement1_1).getBytes());
        finalBytes.add(splitLongMessageIntoLinesMpt(UniversityCenter_Footer_Statement1_2).getBytes());

        return concateByteArrays(finalBytes);
    }

    /**
     * Starts with a device reset, so alignment has to be set again right after it. The name ends
     * with a platform line separator and is followed by one feed line.
     */
    private byte[]  getOrganizationNameBytes(){
        byte[] orgInfoBytes = String.format("%s%n", User.getCurrentUser().getAuthorizationResult().getApplicationConfiguration().getOrganizationName()).getBytes();
        List<byte[]> orgNameBytes = new ArrayList<>();
        orgNameBytes.add(MPTConstants.getResetDeviceBytes());
        orgNameBytes.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
        orgNameBytes.add(orgInfoBytes);
        orgNameBytes.add(MPTConstants.getFeedLineBytes(1));

        return concateByteArrays(orgNameBytes);
    }

    /**
     * Resets the device and clears text formatting first, so nothing set by the header block
     * carries into the details.
     */
    private byte[]  getTicketDetailsBytes(){

        List<byte[]> ticketDetailsBytesContainer = new ArrayList<>();
        ticketDetailsBytesContainer.add(MPTConstants.getResetDeviceBytes());
        ticketDetailsBytesContainer.add(MPTConstants.getFormatTextBytes(false,false,false,false));

        // High density text
        if(_ticket.getIsWarning()){
            // The warning is centred and uses the fourth format flag. Afterwards the flags are
            // cleared and the device is reset, so the rows below return to the reset alignment.
            ticketDetailsBytesContainer.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
            ticketDetailsBytesContainer.add(MPTConstants.getFormatTextBytes(false,false,false,true));
            ticketDetailsBytesContainer.add(String.format("%s%n", User.getCurrentUser().getApplicationConfiguration().getWarningMessage()).getBytes());
            ticketDetailsBytesContainer.add(MPTConstants.getFeedLineBytes(1));
            ticketDetailsBytesContainer.add(MPTConstants.getFormatTextBytes(false,false,false,false));
            ticketDetailsBytesContainer.add(MPTConstants.getResetDeviceBytes());
        }

        // Ticket reason
        if(_ticket.getTicketReasons().size()>0) {
            // The reason's first line is shortened by 11 characters to leave room for the "REASON:
            // " prefix added by getTextRowBytes. The wrapped text already ends in a line separator
            // and getTextRowBytes appends another, so an empty line follows the reason.
            ticketDetailsBytesContainer.add(getTextRowBytes("REASON",splitLongMessageIntoLinesMpt(_ticket.getTicketReasons().get(0).getName(),11)));
        }
        else{
            ticketDetailsBytesContainer.add(getTextRowBytes("REASON",splitLongMessageIntoLinesMpt("Exceeded maximum time limit.",11)));
        }

        // The date row ends with one feed line, separating it from the vehicle rows.
        ticketDetailsBytesContainer.add(getTextRowBytes("ISSUE DATE",Constants.getLongDateFormatOrDefault(getPrintDate(),"N/A")));
        ticketDetailsBytesContainer.add(MPTConstants.getFeedLineBytes(1));

        ticketDetailsBytesContainer.add(getTextRowBytes("Vehicle License #",_ticket.getVehicleRegistrationNumber()));
        if (!User.getCurrentUser().getApplicationConfiguration().getDisableVehicleInformation()) {
            ticketDetailsBytesContainer.add(getTextRowBytes("VEH MAKE",_ticket.getVehicleBrand()!=null?_ticket.getVehicleBrand().getName():""));
            ticketDetailsBytesContainer.add(getTextRowBytes("VEH COLOR",_ticket.getVehicleColor()!=null?_ticket.getVehicleColor().getName():""));
        }
        // The remark is written directly rather than through getTextRowBytes, but it has the same
        // "label: value" shape and line ending.
        ticketDetailsBytesContainer.add(String.format(
                "Remark: %s%n",
                getCustomFieldValue("#Remark")).getBytes());

        // The details end with an underscore rule, printed after its own device reset.
        ticketDetailsBytesContainer.add(getLineBytes());

        return concateByteArrays(ticketDetailsBytesContainer);
    }

    /**
     * Formats one "title: text" row ending in the platform line separator, encoded with the
     * default charset. A null text prints as "null" through String.format.
     */
    private byte[]  getTextRowBytes(String title, String internalText) {
        return String.format("%s: %s%n", title ,internalText).getBytes();
    }

    /**
     * A centred, one-line notice block that starts from a device reset.
     */
    private byte[]  getHighResImageBytes(){

        List<byte[]> highResBytesContainer = new ArrayList<>();
        highResBytesContainer.add(MPTConstants.getResetDeviceBytes());
        highResBytesContainer.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
        highResBytesContainer.add(String.format("High-Res Image available on web system%n").getBytes());

        return concateByteArrays(highResBytesContainer);
    }

    /**
     * A centred heading, then, after a second reset, a "PAY BY" row built by getPayByString.
     */
    private byte[]  getFeeScheduleBytes(){

        List<byte[]> FeeScheduleBytesContainer = new ArrayList<>();
        FeeScheduleBytesContainer.add(MPTConstants.getResetDeviceBytes());
        FeeScheduleBytesContainer.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
        FeeScheduleBytesContainer.add(String.format("FEE SCHEDULE%n").getBytes());

        FeeScheduleBytesContainer.add(MPTConstants.getFeedLineBytes(1));
        FeeScheduleBytesContainer.add(MPTConstants.getResetDeviceBytes());
        FeeScheduleBytesContainer.add(getTextRowBytes("PAY BY", getPayByString()));

        return concateByteArrays(FeeScheduleBytesContainer);
    }

    /**
     * Joins the short due date, or the passed default "N/A", with the total charge rounded to two
     * decimals. A charge of 45.5 gives "$45.50" after the date. The decimal separator follows the
     * default locale.
     */
    private String getPayByString(){
        return String.format("%s $%.2f",
                Constants.getShortDateFormatOrDefault(_ticket.getPaymentDueDate(),"N/A"),
                _ticket.getTotalInfringementCharge());
    }

    /**
     * Centred headings, each followed by one feed line. The links come from the configuration
     * custom fields "#pay_ticket_url" and "#appeal_ticket_url", and a missing field prints an
     * empty line. Alignment is set again before the appeal heading, keeping it centred.
     */
    private byte[]  getPayOnlineBytes(){

        List<byte[]> OnlineBytesContainer = new ArrayList<>();
        OnlineBytesContainer.add(MPTConstants.getResetDeviceBytes());
        OnlineBytesContainer.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));

        OnlineBytesContainer.add(String.format("PAY ONLINE%n").getBytes());
        OnlineBytesContainer.add(MPTConstants.getFeedLineBytes(1));

        OnlineBytesContainer.add(String.format("%s%n", getCustomFieldValue("#pay_ticket_url") ).getBytes());
        OnlineBytesContainer.add(MPTConstants.getFeedLineBytes(1));

        OnlineBytesContainer.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
        OnlineBytesContainer.add(String.format("APPEAL ONLINE%n").getBytes());
        OnlineBytesContainer.add(MPTConstants.getFeedLineBytes(1));

        OnlineBytesContainer.add(String.format("%s%n", getCustomFieldValue("#appeal_ticket_url") ).getBytes());
        OnlineBytesContainer.add(MPTConstants.getFeedLineBytes(3));

        return concateByteArrays(OnlineBytesContainer);
    }

    /**
     * Reads a value from the ticket's own custom fields, and returns an empty string when the
     * ticket has no field with that name.
     */
    private String getTicketCustomFieldValue(String fieldName) {
        CustomField field = _ticket.getCustomFieldByName(fieldName);
        if(field != null){
            return field.getValue();
        }
        return "";
    }

    /**
     * Scans the current user's configuration fields in order and returns the first
     * case-insensitive name match, so "#remark" and "#Remark" both match. A null value and a
     * missing field both give an empty string, so callers can format the result without null
     * checks.
     */
    private String getCustomFieldValue(String fieldName) {
        for (
                CustomField field : User.getCurrentUser().getApplicationConfiguration().getCustomFields()) {
            if (field.getName().equalsIgnoreCase(fieldName) ) {
                if(field.getValue() == null) {

                    return "";
                } else {
                    return field.getValue();
                }
            }
        }
        return "";
    }

    /**
     * A device reset, then a 32-character underscore rule ending in a line separator.
     */
    private byte[]  getLineBytes(){
        List<byte[]> endSectionBytesContainer = new ArrayList<>();

        endSectionBytesContainer.add(MPTConstants.getResetDeviceBytes());
        endSectionBytesContainer.add(String.format("________________________________%n").getBytes());

        return concateByteArrays(endSectionBytesContainer);
    }

    /*
        Wraps the message on whitespace into lines shorter than CharacterWidthMPT, joining words with a single space.
     */
    @Override
    protected String splitLongMessageIntoLinesMpt(String message) {
        // Splitting on \s makes an empty token for each extra whitespace character. "a  b" yields
        // "a", "", "b" and is rebuilt as "a  b" with both spaces kept. An empty message gives one
        // empty token, and so a single empty line.
        String[] tokens = message.split("\\s");        // Splits the words on the space

        String newMessage = "";
        StringBuilder output = new StringBuilder();

        for (int i = 0; i < tokens.length; i++) {    // Check each word
            boolean tokenUsed = false;
            // The joining space is not counted in the test. With L characters on the line and a
            // word of T characters, the line grows to L+1+T, which is at most CharacterWidthMPT
            // because L+T is below it. A word of CharacterWidthMPT or more characters is placed
            // alone on an empty line instead of being split.
            if (newMessage.length() + tokens[i].length() < CharacterWidthMPT || (newMessage.length() == 0 && tokens[i].length() >= CharacterWidthMPT)) {    // If it fits on the current line
                if(!newMessage.isEmpty()){
                    newMessage += " ";
                }
                newMessage += tokens[i];        // Add the word to the line
                tokenUsed = true;
            }

            // Stepping i back cannot loop forever. After the flush the line is empty, so on the
            // next pass the retried word either fits or takes the over-long branch, and is always
            // used.
            if (!tokenUsed || i == tokens.length - 1) {     // If unused token exists, we have to copy the line aside and make a new one
                output.append( String.format("%s%n", newMessage ));
                newMessage = "";                       // Reset so we can input more words

                if (!tokenUsed) // We still have the last word to add
                    i--;        // Go back so the next pass has the unused token
            }
        }

        return output.toString();
    }

    /*
        Same wrapping, but the first line is shortened by sacrificedCharacters to leave room for a label.
     */
    private String splitLongMessageIntoLinesMpt(String message, int sacrificedCharacters) {
        String[] tokens = message.split("\\s");        // Splits the words on the space

        String newMessage = "";
        StringBuilder output = new StringBuilder();

        // Only the first line gets the reduced width. For example, with sacrificedCharacters 11
        // and a width of 32, the first line holds at most 21 characters and each later line up to
        // 32.
        int charWidth =    CharacterWidthMPT -  sacrificedCharacters;
        for (int i = 0; i < tokens.length; i++) {    // Check each word
            boolean tokenUsed = false;
            if (newMessage.length() + tokens[i].length() < charWidth || (newMessage.length() == 0 && tokens[i].length() >= charWidth)) {    // If it fits on the current line
                if(!newMessage.isEmpty()){
                    newMessage += " ";
                }
                newMessage += tokens[i];        // Add the word to the line
                tokenUsed = true;
            }

            if (!tokenUsed || i == tokens.length - 1) {     // If unused token exists, we have to copy the line aside and make a new one
                // Set on every flush. After the first flush it already equals the full width, so
                // only the first line is shortened.
                charWidth = CharacterWidthMPT;         // Following lines use the full width
                output.append( String.format("%s%n", newMessage ));
                newMessage = "";                       // Reset so we can input more words

                if (!tokenUsed) // We still have the last word to add
                    i--;        // Go back so the next pass has the unused token
            }
        }

        return output.toString();
    }

}

/*
 * Builds the bytes sent to a ticket printer for one parking ticket, choosing a DataMax, MPT/MPT2
 * or MPTv3 layout from the user's configured printer type. The DataMax layout is a single command
 * string in which each field carries a row position, and `_printRowOffset` grows by multiples of
 * `StandardLineHeight` as fields are appended. The MPT layout joins byte sections for the warning,
 * barcode, notice and registration, details, offences and total. Each section adds an estimated
 * height to `_currentTicketLength`, and that total sizes a final paper feed so the ticket reaches
 * the configured length. The MPTv3 layout counts text rows instead and pads the end with newlines.
 * All layouts read ticket fields and the current user's application configuration, and take the
 * issue time from `getPrintDate`.
 */
package com.syderia.enforcement.model.printing;

import android.util.Log;

import com.syderia.enforcement.Config;
import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.CustomField;
import com.syderia.enforcement.model.TicketReason;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.UserApplicationSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

public class BasePrintHandler {
    /**
     * Maximum line width, in characters, used by `splitLongMessageIntoLines` when wrapping offence
     * names for the DataMax layout.
     */
    protected static int CharacterWidth = 30;
    /**
     * Maximum line width, in characters, used by `splitLongMessageIntoLinesMpt` when wrapping
     * offence names for the MPT layouts.
     */
    protected static int CharacterWidthMPT = 32;
    /**
     * Row step for the DataMax layout; fields are spaced by this value or by multiples of it (1.5,
     * 2, 2.5).
     */
    protected static int StandardLineHeight = 35;
    /**
     * Current DataMax row position. `getDataMaxPrinterString` resets it to 0, and both that method
     * and `splitLongMessageIntoLines` advance it, so they must run in that order within one build.
     */
    protected int _printRowOffset;
    /**
     * Line separator appended by `splitString`, `newLine(Integer)`, `getBytesFromStringSection`
     * and the MPTv3 offence loop.
     */
    public String newLine = "\n";
    protected Ticket _ticket;
    /**
     * Running estimate of the printed MPT ticket height in feed dots. It is reset at the start of
     * `getMptPrinterBytes`, and every section helper adds to it; the final paper feed uses paper
     * length minus this value.
     */
    protected int _currentTicketLength = 0;

    /**
     * The ticket may be null, in which case `getPrinterBytes` returns null; every other builder
     * dereferences `_ticket` without a check.
     */
    public BasePrintHandler(Ticket ticket) {
        _currentTicketLength = 0;
        _ticket = ticket;
    }

    /**
     * Greedy word wrap. Words are appended with a leading space while the builder length plus the
     * next word stays below `width`; otherwise the current line is emitted with `newLine` and a
     * new one is started. For example, with width 30 and "Parked on yellow lines near the corner",
     * adding "the" would give 28+3=31, so the first line is "Parked on yellow lines near\n" and
     * the last is "the corner".
     */
    public ArrayList<String> splitString(String text, Integer width) {
        ArrayList<String> actual = new ArrayList<>();
        String[] words = text.split(" ");
        StringBuilder stringBuilder = new StringBuilder();
        for (String s : words) {
            // The builder length includes the leading space added before every word, so a line
            // holds at most width-1 characters before trimming.
            if (stringBuilder.length() + s.length() < width) {
                stringBuilder.append(" ").append(s);
            } else {
                actual.add(stringBuilder.toString().trim() + newLine);
                stringBuilder.setLength(0);
                stringBuilder.append(" ").append(s);
            }
        }
        // The last line gets no trailing `newLine`, and `trim` removes any separator the input
        // already ended with.
        actual.add(stringBuilder.toString().trim());

        return actual;
    }

    /**
     * Returns `numberOfLines` copies of `newLine`; a zero or negative count yields an empty
     * string, which is what a negative MPTv3 bottom padding produces.
     */
    public String newLine(Integer numberOfLines) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < numberOfLines; i++) builder.append(newLine);
        return builder.toString();
    }

    /**
     * Wraps each message at 30 characters and follows it with exactly one `newLine`. Messages
     * built with a trailing %n do not get a blank line, because `splitString` trims the last
     * segment, which strips that separator.
     */
    public byte[] getBytesFromStringSection(ArrayList<String> messages) {
        StringBuilder builder = new StringBuilder();
        for (String line : messages) {
            ArrayList<String> split = splitString(line, 30);
            for (String s : split) builder.append(s);
            builder.append(newLine);
        }

        // `getBytes` encodes with the platform default charset.
        return builder.toString().getBytes();
    }

    /**
     * Dispatches on the configured printer type. A null ticket, or a printer type that is null,
     * Unknown or not matched below, yields null, and callers must handle that.
     */
    public byte[] getPrinterBytes() {
        if (_ticket == null)
            return null;

        if (UserApplicationSettings.getUserApplicationSettings().getPrinterType() != null
                && UserApplicationSettings.getUserApplicationSettings().getPrinterType() != Constants.PrinterType.Unknown) {
            if (UserApplicationSettings.getUserApplicationSettings().getPrinterType() == Constants.PrinterType.DataMax) {
               return getDataMaxPrinterBytes();
            }
            if (UserApplicationSettings.getUserApplicationSettings().getPrinterType() == Constants.PrinterType.MPT
                    || UserApplicationSettings.getUserApplicationSettings().getPrinterType() == Constants.PrinterType.MPT2) {
                return getMptPrinterBytes();
            }
            if (UserApplicationSettings.getUserApplicationSettings().getPrinterType() == Constants.PrinterType.MPTv3) {
                return getMptv3PrinterBytes();
            }
        }
        return null;
    }

    /**
     * Returns null only if the string builder returns null; otherwise it returns the string
     * encoded with the default charset.
     */
    public byte[] getDataMaxPrinterBytes() {
        String printerString = getDataMaxPrinterString();
        return printerString == null ? null : printerString.getBytes();
    }

    /**
     * Builds one DataMax command string wrapped in braces. Each field is placed at
     * `_printRowOffset`, which is advanced inside the format argument. Compound assignment
     * truncates float steps to int: from 0, 35*2.5 gives 87, and then 87+52.5 gives 139.
     */
    protected String getDataMaxPrinterString() {
        Date printDate = getPrintDate();
        // Must reset before any field, because the offset is shared with
        // `splitLongMessageIntoLines` and would otherwise carry over from an earlier build.
        _printRowOffset = 0;

        StringBuilder message = new StringBuilder();
        message.append("{PRINT,");
        message.append(String.format("STOP%d,QSTOP20", Config.getTicketPrintingPaperLength()));

        // The format argument is evaluated even though nothing depends on its output, so this
        // moves the first row down by the configured header offset.
        message.append(String.format("", _printRowOffset += Config.getTicketPrintingHeaderOffset()));
        // For warnings, the warning text takes the header row, and the barcode below is pushed
        // down 2.5 line heights; otherwise the barcode sits at the header row.
        if (_ticket.getIsWarning()) {
            message.append(String.format(":@%d,10:MF185, HIGH 2|%s|", _printRowOffset, User.getCurrentUser().getApplicationConfiguration().getWarningMessage()));
        }
        if (_ticket.getIsWarning()) {
            message.append(String.format(":@%d,10:BC128, WIDE 2, HIGH 15|%s|", _printRowOffset += StandardLineHeight * 2.5f, Constants.unformatReferenceCode(_ticket.getReferenceCode())));
        } else {
            message.append(String.format(":@%d,10:BC128, WIDE 2, HIGH 15|%s|", _printRowOffset, Constants.unformatReferenceCode(_ticket.getReferenceCode())));
        }
        message.append(String.format(":@%d,10:MF185, HIGH 2|Notice #: %s|", _printRowOffset += StandardLineHeight * 2.5f, Constants.formatReferenceCodeForTicket(_ticket.getReferenceCode())));
        message.append(String.format(":@%d,10:MF185, HIGH 2|Registration: %s|", _printRowOffset += StandardLineHeight * 1.5f, _ticket.getVehicleRegistrationNumber()));

        // The due date line is printed only when the user's configuration enables it, and it then
        // takes 1.5 line heights.
        if (User.getCurrentUser().getApplicationConfiguration().getPrinterTicketDisplaysDueDate()) {
            message.append(String.format(":@%d,10:MF185, HIGH 2|Due Date: %s|", _printRowOffset += StandardLineHeight * 1.5f, Constants.getMediumTimeFormatOrDefault(User.getCurrentUser().getApplicationConfiguration().getDueDate(), "")));
        }

        message.append(String.format(":@%d,10:MF185|Issued At: %s|", _printRowOffset += StandardLineHeight * 2, Constants.getLongTimeFormatOrDefault(printDate, "")));
        message.append(String.format(":@%d,10:MF185|Officer Id: %s|", _printRowOffset += StandardLineHeight, User.getCurrentUser().getAuthorizationResult().getOfficerId()));

        // The street name must be non-null and non-empty; a street name object with a null name
        // would fail on `length()`.
        if (_ticket.getStreetName() != null && _ticket.getStreetName().getName().length() > 0) {
            message.append(String.format(":@%d,10:MF185|Location: %s|", _printRowOffset += StandardLineHeight, _ticket.getStreetName().getName()));
        }
        // Coordinates are printed with five decimals, and only when the ticket has a position and
        // the configuration allows displaying it.
        if (_ticket.getPosition() != null
                && User.getCurrentUser().getApplicationConfiguration().getPrinterTicketDisplaysPEOLocation()) {
            message.append(String.format(":@%d,10:MF185|Location: %1.5f,%1.5f|", _printRowOffset += StandardLineHeight, _ticket.getPosition().latitude, _ticket.getPosition().longitude));
        }
        for (CustomField customField : _ticket.getCustomFields()) {
            // The row offset advances once per custom field, because the argument is evaluated
            // regardless of the format.
            message.append(String.format("", _printRowOffset += StandardLineHeight, customField.getName(), customField.getValue()));
        }
        if (_ticket.getVehicleType() != null) {
            message.append(String.format(":@%d,10:MF185|Type: %s|", _printRowOffset += StandardLineHeight, _ticket.getVehicleType().getName()));
        }
        if (_ticket.getVehicleBrand() != null) {
            message.append(String.format(":@%d,10:MF185|Make: %s|", _printRowOffset += StandardLineHeight, _ticket.getVehicleBrand().getName()));
        }
        if (_ticket.getVehicleColor() != null) {
            message.append(String.format(":@%d,10:MF185|Color: %s|", _printRowOffset += StandardLineHeight, _ticket.getVehicleColor().getName()));
        }
        if (_ticket.getWofExpiry() != null) {
            message.append(String.format("", _printRowOffset += StandardLineHeight, Constants.getNoDayMediumTimeFormatOrDefault(_ticket.getWofExpiry(), "")));
        }
        if (_ticket.getRegistrationExpiry() != null) {
            message.append(String.format(":@%d,10:MF185|License Expiry: %s|", _printRowOffset += StandardLineHeight, Constants.getMediumTimeFormatOrDefault(_ticket.getRegistrationExpiry(), "")));
        }
        if (_ticket.getBayName() != null && !_ticket.getBayName().isEmpty()) {
            message.append(String.format(":@%d,10:MF185|Space: %s|", _printRowOffset += StandardLineHeight, _ticket.getBayName()));
        }
        if (_ticket.getParkingTimeZoneName() != null && !_ticket.getParkingTimeZoneName().isEmpty()) {
            message.append(String.format(":@%d,10:MF185|Restriction: %s|", _printRowOffset += StandardLineHeight, _ticket.getParkingTimeZoneName()));
        }
        if (_ticket.getChalkedOn() != null) {
            message.append(String.format(":@%d,10:MF185|Chalked on: %s|", _printRowOffset += StandardLineHeight, Constants.getShortTimeFormatOrDefault(_ticket.getChalkedOn(), "")));
        }
        if (_ticket.getOccupiedOn() != null) {
            message.append(String.format(":@%d,10:MF185|From: %s to %s|", _printRowOffset += StandardLineHeight, Constants.getShortTimeFormatOrDefault(_ticket.getOccupiedOn(), ""), Constants.getShortTimeFormatOrDefault(printDate, "")));
        }
        message.append(String.format(":@%d,10:MF185|Offences:|", _printRowOffset += StandardLineHeight));
        if (_ticket.getJobInfringementCharge() > 0) {
            message.append(String.format("", _printRowOffset += StandardLineHeight, _ticket.getJobInfringementCharge()));
        }
        // The enforcement region id, which may be null, selects the fee value for each offence.
        if (!_ticket.getTicketReasons().isEmpty()) {
            String regionId = null;
            if (_ticket.getEnforcementRegion() != null) {
                regionId = _ticket.getEnforcementRegion().getId();
            }
            for (TicketReason offence : _ticket.getTicketReasons()) {
                // Appends the wrapped offence name and advances `_printRowOffset` once per wrapped
                // line, so the value row that follows lands below the name.
                message.append(splitLongMessageIntoLines(offence.getName()));
                message.append(String.format("", _printRowOffset += StandardLineHeight, offence.getValue(regionId)));
            }
        }
        message.append("");
        // The total is placed two line heights below the last row and left-padded to 14 characters
        // by `padWidthOfLine`.
        message.append(String.format(":@%d,10:MF185, HIGH 2|Total Fee Payable: %s|", _printRowOffset += (StandardLineHeight * 2), padWidthOfLine(String.format("", _ticket.getTotalInfringementCharge()), 14)));
        message.append("}");
        Log.d("Ticket", message.toString());
        return message.toString();
    }

    /**
     * Left-pads to centre text on a 32-character line, rounding odd gaps up. For example, 21
     * characters gives (32-21)/2=5.5, rounded up to 6 spaces. Text of 32 or more characters gets
     * no padding.
     */
    private String getCenterPaddedString(String original) {
        float spaces = (32 - original.length()) / 2.0f;
        double fSpaces = spaces;
        if (fSpaces % 1 != 0) {
            spaces = (float) (Math.floor(fSpaces) + 1);
        }
        final StringBuilder val = new StringBuilder();
        if (spaces > 0) {
            while (val.length() < spaces)
                val.append(' ');
        }
        return val.append(original).toString();
    }

    /**
     * Builds the MPTv3 ticket as a flat byte array. It counts printed rows in `currentRow` rather
     * than dots, then pads with newlines up to a row budget derived from paper length.
     */
    protected byte[] getMptv3PrinterBytes() {
        List<byte[]> byteList = new ArrayList<>();

        ArrayList<String> messages = new ArrayList<>();

        //Initialize printer
        byteList.add(MPTConstants.getResetDeviceBytes());

        byteList.add(newLine(6).getBytes());

        //Print the barcode
        byteList.add(getBarcodeBytes());

        byteList.add(newLine(2).getBytes());

        if (_ticket.getIsWarning() == true) {
            String warningMessage = User.getCurrentUser().getApplicationConfiguration().getWarningMessage();
            // A warning message of 32 or more characters is split on '-' and each piece is centred
            // on its own line; shorter messages are centred whole.
            if(warningMessage.length() >= 32){
                String[] warningMessages = warningMessage.split("-");
                for (String s : warningMessages) {
                    byteList.add(String.format("", getCenterPaddedString(s)).getBytes());
                }

                byteList.add(String.format("").getBytes());
            } else {
                byteList.add(String.format("", getCenterPaddedString(User.getCurrentUser().getApplicationConfiguration().getWarningMessage())).getBytes());
            }
        }

        messages.add(String.format("Notice #: %s%n", Constants.formatReferenceCodeForTicket(_ticket.getReferenceCode())));
        messages.add(String.format("Registration: %s%n", _ticket.getVehicleRegistrationNumber()));
        // Starts at 4 rows, which are taken before the detail lines; every later line adds one.
        int currentRow = 4;
        if (User.getCurrentUser().getApplicationConfiguration().getPrinterTicketDisplaysDueDate()) {
            currentRow++;
            messages.add(String.format("", Constants.getMediumTimeFormatOrDefault(User.getCurrentUser().getApplicationConfiguration().getDueDate(), "")));
        }

        Date printDate = getPrintDate();
        currentRow++;
        messages.add(String.format("Issued: %s%n", Constants.getLongTimeFormatOrDefault(printDate, "")));
        currentRow++;
        messages.add(String.format("Officer Id: %s%n", User.getCurrentUser().getAuthorizationResult().getOfficerId()));
        if (_ticket.getStreetName() != null && _ticket.getStreetName().getName().length() > 0) {
            currentRow++;
            messages.add(String.format("Location: %s%n", _ticket.getStreetName().getName()));
        }
        if (_ticket.getPosition() != null
                && User.getCurrentUser().getApplicationConfiguration().getPrinterTicketDisplaysPEOLocation()) {
            currentRow++;
            messages.add(String.format("Location: %1.5f,%1.5f%n", _ticket.getPosition().latitude, _ticket.getPosition().longitude));
        }
        for (CustomField customField : _ticket.getCustomFields()) {
            currentRow++;
            messages.add(String.format("", customField.getName(), customField.getValue()));
        }
        if (_ticket.getVehicleType() != null) {
            currentRow++;
            messages.add(String.format("Type: %s%n", _ticket.getVehicleType().getName()));
        }
        if (_ticket.getVehicleBrand() != null) {
            currentRow++;
            messages.add(String.format("Make: %s%n", _ticket.getVehicleBrand().getName()));
        }
        if (_ticket.getVehicleColor() != null) {
            currentRow++;
            messages.add(String.format("Color: %s%n", _ticket.getVehicleColor().getName()));
        }
        if (_ticket.getWofExpiry() != null) {
            currentRow++;
            messages.add(String.format("WOF Expiry: %s%n", Constants.getNoDayMediumTimeFormatOrDefault(_ticket.getWofExpiry(), "")));
        }
        if (_ticket.getRegistrationExpiry() != null) {
            currentRow++;
            messages.add(String.format("License Expiry: %s%n", Constants.getMediumTimeFormatOrDefault(_ticket.getRegistrationExpiry(), "")));
        }
        if (_ticket.getBayName() != null && !_ticket.getBayName().isEmpty()) {
            currentRow++;
            messages.add(String.format("Space: %s%n", _ticket.getBayName()));
        }
        if (_ticket.getParkingTimeZoneName() != null && !_ticket.getParkingTimeZoneName().isEmpty()) {
            currentRow++;
            messages.add(String.format("Restriction: %s%n", _ticket.getParkingTimeZoneName()));
        }
        if (_ticket.getChalkedOn() != null) {
            currentRow++;
            messages.add(String.format("Chalked on: %s%n", Constants.getShortTimeFormatOrDefault(_ticket.getChalkedOn(), "")));
        }
        if (_ticket.getOccupiedOn() != null) {
            currentRow++;
            messages.add(String.format("From: %s to %s%n", Constants.getShortTimeFormatOrDefault(_ticket.getOccupiedOn(), ""), Constants.getShortTimeFormatOrDefault(printDate, "")));
        }
        currentRow++;
        messages.add(String.format("Offences:%n"));
        // Unlike the MPT and DataMax layouts, the job charge line is skipped for warnings here.
        if (_ticket.getJobInfringementCharge() > 0 && !_ticket.getIsWarning()) {
            currentRow++;
            messages.add(String.format("", _ticket.getJobInfringementCharge()));
        }
        // Flushes the collected text lines into bytes before the offences, which are emitted as
        // bytes directly; the list is then cleared so it can hold the total.
        byteList.add(getBytesFromStringSection(messages));
        messages.clear();

        if (!_ticket.getTicketReasons().isEmpty()) {
            for (TicketReason offence : _ticket.getTicketReasons()) {
                // Each offence is counted as two rows, its name and its value, although long names
                // may wrap over more lines.
                currentRow += 2;
                byteList.add(getTicketReasonBytes(offence));
                byteList.add(newLine.getBytes());
            }
        }

        // Adds the MPTConstants alignment bytes for Left before the total.
        byteList.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Left));

        // The row is counted even for warnings, where no total line is added.
        currentRow++;
        if (_ticket.getIsWarning() == false)
            messages.add(String.format("Total Fee Payable: $%s", _ticket.getTotalInfringementCharge()));

        byteList.add(getBytesFromStringSection(messages));

        // Row budget is a quarter of the paper length plus one. For example, paper length 200
        // gives 51, and with 20 rows used, 31 newlines follow. If the rows used exceed the budget,
        // no padding is added.
        int ticketPrintingOffset = Config.getTicketPrintingPaperLength() / 4 + 1;
        int bottomOffset = ticketPrintingOffset - currentRow;
        byteList.add(newLine(bottomOffset).getBytes());
        byteList.add(" ".getBytes());
        messages.clear();

        // Flattens the sections into one array in list order, one boxed byte at a time; this step
        // adds no extra bytes, unlike `concateByteArrays(List)`.
        ArrayList<Byte> byteData = new ArrayList<>();
        for (byte[] byteArray : byteList) {
            for (byte byteData1 : byteArray) {
                byteData.add(byteData1);
            }
        }

        byte[] bytes = new byte[byteData.size()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = byteData.get(i);
        }

        return bytes;
    }

    /**
     * Builds the MPT/MPT2 ticket. Section order is fixed, and every helper must run before the
     * final feed, because each adds its estimated height to `_currentTicketLength`, which is reset
     * here.
     */
    protected byte[] getMptPrinterBytes() {
        byte[] fakeBytes = {};
        List<byte[]> byteList = new ArrayList<>();
        _currentTicketLength = 0;
        Log.d("INITIAL CURRENT LENGTH", String.valueOf(_currentTicketLength));

        //Header offset
        byteList.add(fakeBytes);
        // The header offset is scaled by 6.11 into feed dots and truncated; for example, 10
        // becomes 61.
        byteList.add(getFeedPaperBytes((int)(Config.getTicketPrintingHeaderOffset() * 6.11)));

        Log.d("BEFORE CURRENT LENGTH",String.valueOf(_currentTicketLength));
        Log.d("HEADER", String.valueOf((int)(Config.getTicketPrintingHeaderOffset() * 6.11)));

        byteList.add(fakeBytes);
        byteList.add(getWarningMessageBytes());
        Log.d("WARNING CURRENT LENGTH",String.valueOf(_currentTicketLength));

        byteList.add(fakeBytes);
        byteList.add(getBarcodeBytes());
        Log.d("BARCODE CURRENT LENGTH",String.valueOf(_currentTicketLength));

        byteList.add(fakeBytes);
        byteList.add(getNoticeRegistrationBytes());
        Log.d("NOTICE REGO CURRENT LENGTH",String.valueOf(_currentTicketLength));

        // `getMptPrinterString` adds its line heights as a side effect, so it must be called
        // before the bottom feed is computed.
        byte[] printerString = getMptPrinterString().getBytes();
        byteList.add(fakeBytes);
        byteList.add(printerString);
        Log.d("PRINTER STRING CURRENT LENGTH",String.valueOf(_currentTicketLength));


        byteList.add(getTicketReasonsBytes());
        byteList.add(getPayableBytes());
        Log.d("PAYABLE CURRENT LENGTH",String.valueOf(_currentTicketLength));

        // Feeds the rest of the paper: paper length times 6.11, minus the tracked height. For
        // example, length 100 and 450 tracked dots gives a feed of 611-450=161.
        byteList.add(getFeedPaperBytes((int)(Config.getTicketPrintingPaperLength() * 6.11) - _currentTicketLength));
        Log.d("LENGTH", String.valueOf((int)(Config.getTicketPrintingPaperLength() * 6.11)));
        Log.d("CURRENT LENGTH",String.valueOf(_currentTicketLength));
        Log.d("BOTTOM", String.valueOf((int)(Config.getTicketPrintingPaperLength() * 6.11) - _currentTicketLength));

        return concateByteArrays(byteList);
    }

    /**
     * Splits a feed of `dots` into three-byte commands whose third byte is a dot count of at most
     * 255. For example, 600 gives blockCount 2.35 and an array of 9 bytes holding 255, 255 and
     * then the remainder 90, which sum to 600.
     */
    private byte[] getFeedPaperBytes(int dots) {
        Log.d("Lines", String.valueOf(dots));
        byte[] ticketCommand;
        double blockCount = 0;
        int remainderDots = dots;
        // At 255 or fewer dots, one command carries the whole count and the loop below does not
        // run.
        if(dots > 255){
           blockCount = (double)dots/255;
           remainderDots = dots%255;
           ticketCommand = new byte[((int)blockCount+1) * 3];
        } else {
            ticketCommand = new byte[3];
        }

        // Full 255-dot feed commands, then one command for the remainder
        int i = 0;
        // Fills every command except the last with 255; the last slot, written after the loop,
        // always carries `remainderDots`.
        for ( ; i < ticketCommand.length - 3; i += 3) {
            ticketCommand[i] = 27;
            ticketCommand[i+1] = 74;
            if(blockCount > 0){
                ticketCommand[i+2] = (byte)255;
            } else {
                ticketCommand[i+2] = (byte) dots;
            }
        }

       ticketCommand[i] = 27;
       ticketCommand[i+1] = 74;
       ticketCommand[i+2] = (byte) remainderDots;

       // Adds the full requested dots to the tracked height, including the header feed.
       _currentTicketLength += dots;

        Log.d("Header offset", Arrays.toString(ticketCommand));

        return ticketCommand;
    }

    /**
     * Returns a single zero byte when the ticket is not a warning. Otherwise it returns the
     * ten-byte header (only its first six bytes are set) followed by the message bytes, and adds
     * 76 to the tracked height.
     */
    protected byte[] getWarningMessageBytes() {
        byte[] fakeBytes = {};
        byte[] warningHeader = new byte[10];
        warningHeader[0] = 27;
        warningHeader[1] = 33;
        warningHeader[2] = 56;
        warningHeader[3] = 27;
        warningHeader[4] = 97;
        warningHeader[5] = 1;

        byte[] returnValue = new byte[1];

        if(_ticket.getIsWarning() == false){
            return returnValue;
        }

        byte[] warningMessageBytes = (String.format("", User.getCurrentUser().getApplicationConfiguration().getWarningMessage())).getBytes();
        _currentTicketLength += 38;

        _currentTicketLength += 38;
        List<byte[]> byteList = new ArrayList<>();
        byteList.add(fakeBytes);
        byteList.add(warningHeader);
        byteList.add(warningMessageBytes);

        return concateByteArrays(byteList);
    }

    /**
     * The first header byte is the formatted reference code's length plus 2; for example, a
     * 10-character code gives 12. Adds a fixed 60 to the tracked height.
     */
    private byte[] getBarcodeBytes() {
        _currentTicketLength += 60;
        byte[] barcodeHeader = new byte[] {(byte)(Constants.formatReferenceCodeForTicket(_ticket.getReferenceCode()).length() + 2), (byte)123, (byte)65};
        byte[] barcodeBytes = Constants.formatReferenceCodeForTicket(_ticket.getReferenceCode()).getBytes();
        List<byte[]> byteList = new ArrayList<>();
        byteList.add(new byte[] {});
        byteList.add(new byte[] {});
        byteList.add(barcodeHeader);
        byteList.add(barcodeBytes);

        return concateByteArrays(byteList);
    }

    /**
     * Puts the notice number, registration and optional due date behind a ten-byte header with
     * three bytes set, adding 38 to the tracked height per line.
     */
    protected byte[] getNoticeRegistrationBytes() {
        byte[] fakeBytes = {};
        byte[] fontHeader = new byte[10];
        fontHeader[0] = 27;
        fontHeader[1] = 33;
        fontHeader[2] = 24;

        StringBuilder noticeRegStringBuilder = new StringBuilder();
        noticeRegStringBuilder.append(String.format("Notice #: %s%n", Constants.formatReferenceCodeForTicket(_ticket.getReferenceCode())));
        _currentTicketLength += 38;
        noticeRegStringBuilder.append(String.format("Registration: %s%n", _ticket.getVehicleRegistrationNumber()));
        _currentTicketLength += 38;
        if (User.getCurrentUser().getApplicationConfiguration().getPrinterTicketDisplaysDueDate()) {
            noticeRegStringBuilder.append(String.format("", Constants.getMediumTimeFormatOrDefault(User.getCurrentUser().getApplicationConfiguration().getDueDate(), "")));
            _currentTicketLength += 38;
        }

        byte[] noticeRegBytes = noticeRegStringBuilder.toString().getBytes();

        List<byte[]> byteList = new ArrayList<>();
        byteList.add(fakeBytes);
        byteList.add(fontHeader);
        byteList.add(noticeRegBytes);
        Log.d("Ticket", noticeRegStringBuilder.toString());

        return concateByteArrays(byteList);
    }

    /**
     * Builds the plain-text detail lines that follow notice and registration; each line it appends
     * adds 23 to `_currentTicketLength`, so the final feed shrinks as fields are added.
     */
    protected String getMptPrinterString() {
        StringBuilder message = new StringBuilder();
        Date printDate = getPrintDate();

        message.append(String.format("Issued: %s%n", Constants.getLongTimeFormatOrDefault(printDate, "")));
        _currentTicketLength += 23;
        message.append(String.format("Officer Id: %s%n", User.getCurrentUser().getAuthorizationResult().getOfficerId()));
        _currentTicketLength += 23;
        if (_ticket.getStreetName() != null && _ticket.getStreetName().getName().length() > 0) {
            message.append(String.format("Location: %s%n", _ticket.getStreetName().getName()));
            _currentTicketLength += 23;
        }
        if (_ticket.getPosition() != null
                && User.getCurrentUser().getApplicationConfiguration().getPrinterTicketDisplaysPEOLocation()) {
            message.append(String.format("Location: %1.5f,%1.5f%n", _ticket.getPosition().latitude, _ticket.getPosition().longitude));
            _currentTicketLength += 23;
        }
        for (CustomField customField : _ticket.getCustomFields()) {
            message.append(String.format("", customField.getName(), customField.getValue()));
            _currentTicketLength += 23;
        }
        if (_ticket.getVehicleType() != null) {
            message.append(String.format("Type: %s%n", _ticket.getVehicleType().getName()));
            _currentTicketLength += 23;
        }
        if (_ticket.getVehicleBrand() != null) {
            message.append(String.format("Make: %s%n", _ticket.getVehicleBrand().getName()));
            _currentTicketLength += 23;
        }
        if (_ticket.getVehicleColor() != null) {
            message.append(String.format("Color: %s%n", _ticket.getVehicleColor().getName()));
            _currentTicketLength += 23;
        }
        if (_ticket.getWofExpiry() != null) {
            message.append(String.format("WOF Expiry: %s%n", Constants.getNoDayMediumTimeFormatOrDefault(_ticket.getWofExpiry(), "")));
            _currentTicketLength += 23;
        }
        if (_ticket.getRegistrationExpiry() != null) {
            message.append(String.format("License Expiry: %s%n", Constants.getMediumTimeFormatOrDefault(_ticket.getRegistrationExpiry(), "")));
            _currentTicketLength += 23;
        }
        if (_ticket.getBayName() != null && !_ticket.getBayName().isEmpty()) {
            message.append(String.format("Space: %s%n", _ticket.getBayName()));
            _currentTicketLength += 23;
        }
        if (_ticket.getParkingTimeZoneName() != null && !_ticket.getParkingTimeZoneName().isEmpty()) {
            message.append(String.format("Restriction: %s%n", _ticket.getParkingTimeZoneName()));
            _currentTicketLength += 23;
        }
        if (_ticket.getChalkedOn() != null) {
            message.append(String.format("Chalked on: %s%n", Constants.getShortTimeFormatOrDefault(_ticket.getChalkedOn(), "")));
            _currentTicketLength += 23;
        }
        if (_ticket.getOccupiedOn() != null) {
            message.append(String.format("From: %s to %s%n", Constants.getShortTimeFormatOrDefault(_ticket.getOccupiedOn(), ""), Constants.getShortTimeFormatOrDefault(printDate, "")));
            _currentTicketLength += 23;
        }
        message.append(String.format("Offences:%n"));
        _currentTicketLength += 23;
        if (_ticket.getJobInfringementCharge() > 0) {
            message.append(String.format("", _ticket.getJobInfringementCharge()));
            _currentTicketLength += 23;
        }
        String ticketString = message.toString();
        Log.d("Ticket", ticketString);
        return ticketString;
    }

    /**
     * Packs the tokens from `split("")` into lines below `CharacterWidth`, joining them with a
     * space. When a token does not fit, the current line is emitted and `i--` retries that token
     * on an empty line. The retry always succeeds, because an empty line accepts any token, so the
     * loop ends. Each emitted line advances `_printRowOffset` by one line height.
     */
    protected String splitLongMessageIntoLines(String string) {
        String[] tokens = string.split("");
        StringBuilder sb = new StringBuilder();
        String current = "";
        for (int i = 0; i < tokens.length; i++) {
            boolean skipSpace = false;
            if (!(current.length() + tokens[i].length() >= CharacterWidth) || (current.isEmpty() && tokens[i].length() >= CharacterWidth)) {
                skipSpace = true;

                if(current.isEmpty()) {
                    current += tokens[i];
                } else {
                    current += " " + tokens[i];
                }
            }

            // The last token also flushes the line, so the remaining text is not lost.
            if (!skipSpace || i == tokens.length - 1) {
                sb.append(String.format("", _printRowOffset += StandardLineHeight, current));
                if (!skipSpace)
                    i--;

                current = "";
            }
        }
        return sb.toString();
    }

    /**
     * Joins every offence's bytes in order with the two-array concatenation; with no offences it
     * returns an empty array.
     */
    protected byte[] getTicketReasonsBytes() {
        byte[] byteData = {};
        if(!_ticket.getTicketReasons().isEmpty()){

            for (TicketReason offence : _ticket.getTicketReasons()){
                byte[] offenceBytes = getTicketReasonBytes(offence);
                byteData = concateByteArrays(byteData, offenceBytes);
            }
        }
        return byteData;
    }

    /**
     * For warnings the fee value bytes are replaced, but the name is still printed. Each call adds
     * 23 here plus another 23 from `splitLongMessageIntoLinesMpt`.
     */
    protected byte[] getTicketReasonBytes(TicketReason reason) {
        byte[] fakeBytes = {};
        byte[] fontHeader = {};
        byte[] reasonNameBytes = splitLongMessageIntoLinesMpt(reason.getName()).getBytes();
        byte[] fakeNotABytes = {};
        String regionId = null;
        // A missing enforcement region passes a null region id to `getValue`.
        if (_ticket.getEnforcementRegion() != null) {
            regionId = _ticket.getEnforcementRegion().getId();
        }
        byte[] reasonValueBytes = (String.format("", reason.getValue(regionId))).getBytes();
        _currentTicketLength += 23;


        Log.d("Ticket", String.format("", reason.getValue(regionId)));

        List<byte[]> byteList = new ArrayList<>();

        byteList.add(fakeBytes);
        byteList.add(fontHeader);
        byteList.add(reasonNameBytes);
        byteList.add(fakeNotABytes);
        byteList.add(_ticket.getIsWarning() ? String.format("").getBytes() : reasonValueBytes);

        return concateByteArrays(byteList);
    }

    /**
     * Prints the total, left-padded to 13 characters, behind a ten-byte header, and adds 76 to the
     * tracked height.
     */
    protected byte[] getPayableBytes() {
        byte[] totalPayableHeader = new byte[10];
        totalPayableHeader[0] = 27;
        totalPayableHeader[1] = 33;
        totalPayableHeader[2] = 24;

        StringBuilder totalPayableStringBuilder = new StringBuilder();
        totalPayableStringBuilder.append(String.format("%nTotal Fee Payable: %s%n"
                , padWidthOfLine(String.format("", _ticket.getTotalInfringementCharge()), 13)));
        _currentTicketLength += 38;

        _currentTicketLength += 38;

        Log.d("Ticket", totalPayableStringBuilder.toString());

        List<byte[]> byteList = new ArrayList<>();

        byteList.add(new byte[] {});
        byteList.add(totalPayableHeader);
        byteList.add(totalPayableStringBuilder.toString().getBytes());
        return concateByteArrays(byteList);
    }

    /**
     * Uses the same packing and retry as `splitLongMessageIntoLines`, at `CharacterWidthMPT`, but
     * without row offsets. It adds 23 to the tracked height once per call, however many lines
     * result.
     */
    protected String splitLongMessageIntoLinesMpt(String string) {
        String[] tokens = string.split("");
        StringBuilder sb = new StringBuilder();
        String current = "";
        for (int i = 0; i < tokens.length; i++) {
            boolean skipSpace = false;
            if (!(current.length() + tokens[i].length() >= CharacterWidthMPT) || (current.isEmpty() && tokens[i].length() >= CharacterWidthMPT)) {
                skipSpace = true;

                if(current.isEmpty()) {
                    current += tokens[i];
                } else {
                    current += " " + tokens[i];
                }
            }

            if (!skipSpace || i == tokens.length - 1) {
                sb.append(String.format("", current));
                if (!skipSpace)
                    i--;
                current = "";
            }
        }
        sb.append(String.format(""));
        _currentTicketLength += 23;
        Log.d("Ticket", sb.toString());
        return sb.toString();
    }

    /**
     * Left-pads with spaces up to `length`; longer strings are returned unchanged. For example,
     * "12.50" with length 13 gets 8 leading spaces.
     */
    protected String padWidthOfLine(String original, int length) {
        while (original.length() < length) {
            original = " " + original;
        }
        return original;
    }

    /**
     * Returns a new array holding `a` then `b`; neither input is modified.
     */
    protected byte[] concateByteArrays(byte[] a, byte[] b) {
        int aLen = a.length;
        int bLen = b.length;
        byte[] c= new byte[aLen+bLen];
        System.arraycopy(a, 0, c, 0, aLen);
        System.arraycopy(b, 0, c, aLen, bLen);
        return c;
    }

    /**
     * Starts from a one-byte zero array, so the result is always one zero byte followed by every
     * array in list order.
     */
    protected byte[] concateByteArrays(List<byte[]> byteArrays) {
        byte[] c = new byte[1];
        for (int i = 0; i < byteArrays.size(); i++) {
            c = concateByteArrays(c, byteArrays.get(i));
        }

        return c;
    }

    /**
     * Uses the stored issue date when reprinting or when the ticket has one, otherwise the current
     * time. The reprint branch does not check `hasIssuedOn`.
     */
    protected Date getPrintDate(){
        Date printDate = new Date(System.currentTimeMillis());
        if (_ticket.getIsReprinting()) {
            printDate = _ticket.getIssuedOn();
        }else if(_ticket.hasIssuedOn()){
            printDate = _ticket.getIssuedOn();
        }

        return printDate;
    }
}

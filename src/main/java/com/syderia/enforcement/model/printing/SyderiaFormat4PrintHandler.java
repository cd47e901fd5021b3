/*
 * Builds raw printer byte streams for two ticket sections: the notice number, registration and
 * optional due date, and then the total penalty. Each method sends reset and line-spacing bytes,
 * then a print-mode command, then the formatted text. It logs that text and joins the pieces with
 * concateByteArrays. Each method adds 38 to the shared _currentTicketLength for every line it
 * prints.
 */
package com.syderia.enforcement.model.printing;

import android.util.Log;

import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.User;

import java.util.ArrayList;
import java.util.List;

public class SyderiaFormat4PrintHandler extends BasePrintHandler {
    public SyderiaFormat4PrintHandler(Ticket ticket) {
        super(ticket);
    }

    @Override
    protected byte[] getNoticeRegistrationBytes() {
        // ESC @ resets the printer, ESC 3 sets the line spacing
        byte[] resetPrinterBytes = {27, 64, 27, 51, 50};
        // ESC ! selects the print mode
        byte[] fontSizeBytes = new byte[10];
        fontSizeBytes[0] = 0x1b;
        fontSizeBytes[1] = 0x21;
        fontSizeBytes[2] = 0x18;
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append(String.format("Infringement Notice Number: %n"));
        _currentTicketLength += 38;
        stringBuilder.append(String.format("%s%n", Constants.formatReferenceCodeForTicket(_ticket.getReferenceCode())));
        _currentTicketLength += 38;
        stringBuilder.append(String.format("Registration: %s%n", _ticket.getVehicleRegistrationNumber().toUpperCase()));
        _currentTicketLength += 38;
        // The due date line and its 38 length units are added only when the configuration enables
        // it, with "" passed as the fallback text to the formatter.
        if (User.getCurrentUser().getApplicationConfiguration().getPrinterTicketDisplaysDueDate()) {
            stringBuilder.append(String.format("Due Date: %s%n", Constants.getMediumTimeFormatOrDefault(
                    User.getCurrentUser().getApplicationConfiguration().getDueDate(), "")));
            _currentTicketLength += 38;
        }

        String ticketString = stringBuilder.toString();
        // getBytes uses the platform default charset, so non-ASCII text in the reference or
        // registration may take more than one byte per character.
        byte[] ticketBytes = ticketString.getBytes();

        List<byte[]> ticketParts = new ArrayList<byte[]>();
        ticketParts.add(resetPrinterBytes);
        ticketParts.add(fontSizeBytes);
        ticketParts.add(ticketBytes);

        // The log holds only the text, without the control bytes around it.
        Log.d("Ticket", ticketString);
        return concateByteArrays(ticketParts);
    }

    @Override
    protected byte[] getPayableBytes() {
        byte[] fontSizeBytes = new byte[10];
        fontSizeBytes[0] = 0x1b;
        fontSizeBytes[1] = 0x21;
        fontSizeBytes[2] = 0x18;
        StringBuilder stringBuilder = new StringBuilder();

        // The leading %n prints a blank line before the total, which is why two increments follow.
        // The amount is formatted to two decimals before being padded to 17, e.g. 45.5 becomes
        // "$45.50".
        stringBuilder.append(String.format("%nTotal Penalty: %s%n", padWidthOfLine(
                String.format("$%1.2f", _ticket.getTotalInfringementCharge()), 17)));
        _currentTicketLength += 38;
        _currentTicketLength += 38;

        String ticketString = stringBuilder.toString();
        byte[] ticketBytes = ticketString.getBytes();
        // These reset bytes are created after the text here, but they are still the first part of
        // the output.
        byte[] resetPrinterBytes = {27, 64, 27, 51, 50};
        List<byte[]> ticketParts = new ArrayList<byte[]>();
        ticketParts.add(resetPrinterBytes);
        ticketParts.add(fontSizeBytes);
        ticketParts.add(ticketBytes);
        Log.d("Ticket", ticketString);
        return concateByteArrays(ticketParts);
    }
}

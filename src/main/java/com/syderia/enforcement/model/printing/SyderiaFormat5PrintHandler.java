/*
 * Assembles a complete ticket for the MPT printer as one byte stream. The sections print in a
 * fixed order: organization heading, ticket details, image note, fee schedule, then payment and
 * appeal links. Underscore rules and line feeds separate them. Each section helper starts with the
 * reset bytes and then chooses its own alignment and format before its text. Ticket values come
 * from _ticket, while the warning text, officer id, vehicle-information setting and link fields
 * come from the current user's application configuration. Long text is wrapped against
 * CharacterWidthMPT by the two splitLongMessageIntoLinesMpt methods.
 */
package com.syderia.enforcement.model.printing;

import android.util.Log;

import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.CustomField;
import com.syderia.enforcement.model.TicketReason;
import com.syderia.enforcement.model.User;

import java.util.ArrayList;
import java.util.List;

public class SyderiaFormat5PrintHandler extends BasePrintHandler {
    public SyderiaFormat5PrintHandler(Ticket ticket) {
        super(ticket);
    }

    @Override
    protected byte[] getMptPrinterBytes() {
        // The order of additions is the printed order, so moving an entry moves that block on the
        // paper.
        List<byte[]> ticketParts = new ArrayList<byte[]>();
        ticketParts.add(MPTConstants.getResetDeviceBytes());
        ticketParts.add(MPTConstants.getFeedLineBytes(2));
        ticketParts.add(getOrganizationNameBytes());
        ticketParts.add(getLineBytes());
        ticketParts.add(MPTConstants.getFeedLineBytes(2));
        ticketParts.add(getTicketDetailsBytes());
        ticketParts.add(getLineBytes());
        ticketParts.add(MPTConstants.getFeedLineBytes(1));
        ticketParts.add(getHighResImageBytes());
        ticketParts.add(getLineBytes());
        ticketParts.add(MPTConstants.getFeedLineBytes(1));
        ticketParts.add(getFeeScheduleBytes());
        ticketParts.add(getLineBytes());
        ticketParts.add(MPTConstants.getFeedLineBytes(1));
        ticketParts.add(getPayOnlineBytes());

		Log.d("Final ticket", new String(concateByteArrays(ticketParts)));
        return concateByteArrays(ticketParts);
    }

	private byte[] getOrganizationNameBytes() {
		byte[] ticketLineBytes = String.format("Car Park Enforcement Ltd%n").getBytes();
		List<byte[]> ticketParts = new ArrayList<byte[]>();

		ticketParts.add(MPTConstants.getResetDeviceBytes());
		ticketParts.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
		ticketParts.add(ticketLineBytes);
		ticketParts.add(MPTConstants.getFeedLineBytes(1));



		// The second heading gets a fresh reset followed by its own format and centering, rather
		// than reusing the settings sent for the first heading.
		ticketLineBytes = String.format("BREACH NOTICE%n").getBytes();
		ticketParts.add(MPTConstants.getResetDeviceBytes());
		ticketParts.add(MPTConstants.getFormatTextBytes(false, true, true, true));
		ticketParts.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
		ticketParts.add(ticketLineBytes);


		return concateByteArrays(ticketParts);
	}

	private byte[] getTicketDetailsBytes() {
		List<byte[]> ticketParts = new ArrayList<byte[]>();
		ticketParts.add(MPTConstants.getResetDeviceBytes());
		ticketParts.add(MPTConstants.getFormatTextBytes(false, false, false, false));

		// A warning ticket first prints the configured warning message in the emphasized format,
		// then switches back to the plain format for the rows below.
		if (_ticket.getIsWarning()) {
			ticketParts.add(MPTConstants.getFormatTextBytes(false, true, true, true));
			ticketParts.add(String.format("%s%n", User.getCurrentUser().getApplicationConfiguration().getWarningMessage()).getBytes());
			ticketParts.add(MPTConstants.getFeedLineBytes(1));
			ticketParts.add(MPTConstants.getFormatTextBytes(false, false, false, false));
		}

		ticketParts.add(getTextRowBytes("BREACH #", Constants.formatReferenceCodeForTicket(_ticket.getReferenceCode())));
		// Only the first ticket reason is printed, and an empty reason list makes get(0) throw.
		// The first wrapped line leaves 11 characters for the row title. Because the wrapped text
		// already ends in a line break, a blank line follows this row.
		ticketParts.add(getTextRowBytes("REASON", splitLongMessageIntoLinesMpt(((TicketReason) _ticket.getTicketReasons().get(0)).getName(), 11)));
		ticketParts.add(getTextRowBytes("ISSUE DATE", Constants.getLongDateFormatOrDefault(getPrintDate(), "N/A")));
		ticketParts.add(MPTConstants.getFeedLineBytes(1));
		ticketParts.add(MPTConstants.getFormatTextBytes(false, true, true, true));
		// The value already ends in %n and getTextRowBytes adds another, so a blank line follows
		// the fee before the extra feed.
		ticketParts.add(getTextRowBytes("FEE", String.format("$%.2f%n", _ticket.getTotalInfringementCharge())));
		ticketParts.add(MPTConstants.getFormatTextBytes(false, false, false, false));
		ticketParts.add(MPTConstants.getFeedLineBytes(1));
		ticketParts.add(getTextRowBytes("PLATE #", _ticket.getVehicleRegistrationNumber()));
		// A missing street, brand or color prints as an empty value instead of failing.
		ticketParts.add(getTextRowBytes("LOCATION", _ticket.getStreetName() != null ? _ticket.getStreetName().getName() : ""));
		ticketParts.add(MPTConstants.getFeedLineBytes(1));
		// The make and color rows are left out when the configuration disables vehicle
		// information.
		if (!User.getCurrentUser().getApplicationConfiguration().getDisableVehicleInformation()) {
			ticketParts.add(getTextRowBytes("VEH MAKE", _ticket.getVehicleBrand() != null ? _ticket.getVehicleBrand().getName() : ""));
			ticketParts.add(getTextRowBytes("VEH COLOR", _ticket.getVehicleColor() != null ? _ticket.getVehicleColor().getName() : ""));
		}
		ticketParts.add(MPTConstants.getFeedLineBytes(1));
		ticketParts.add(getTextRowBytes("OFFICER", User.getCurrentUser().getAuthorizationResult().getOfficerId()));

		return concateByteArrays(ticketParts);
	}

	/**
	 * Produces one "TITLE: value" line, e.g. "PLATE #: ABC123" with a line break. String.format
	 * prints a null value as "null".
	 */
	private byte[] getTextRowBytes(String title, String value) {
		return String.format("%s: %s%n", title, value).getBytes();
	}

	private byte[] getHighResImageBytes() {
		List<byte[]> ticketParts = new ArrayList<byte[]>();

		ticketParts.add(MPTConstants.getResetDeviceBytes());
		ticketParts.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
		ticketParts.add(String.format("High-Res Image available on web system%n").getBytes());

		return concateByteArrays(ticketParts);
	}

	private byte[] getFeeScheduleBytes() {
		List<byte[]> ticketParts = new ArrayList<byte[]>();

		ticketParts.add(MPTConstants.getResetDeviceBytes());
		ticketParts.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
		ticketParts.add(String.format("FEE SCHEDULE%n").getBytes());
		ticketParts.add(MPTConstants.getFeedLineBytes(1));
		// A second reset comes before the PAY BY row, and that row sets no alignment of its own.
		ticketParts.add(MPTConstants.getResetDeviceBytes());
		ticketParts.add(getTextRowBytes("PAY BY", getPayByString()));

		return concateByteArrays(ticketParts);
	}

	/**
	 * Joins the short due date, with "N/A" as the fallback text, and the total charge to two
	 * decimals, e.g. a charge of 60 gives "<date> $60.00".
	 */
	private String getPayByString() {
		return String.format("%s $%.2f", Constants.getShortDateFormatOrDefault(_ticket.getPaymentDueDate(), "N/A"),
				_ticket.getTotalInfringementCharge());
	}

	private byte[] getPayOnlineBytes() {
		List<byte[]> ticketParts = new ArrayList<byte[]>();

		ticketParts.add(MPTConstants.getResetDeviceBytes());
		ticketParts.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
		ticketParts.add(String.format("PAY ONLINE%n").getBytes());
		ticketParts.add(MPTConstants.getFeedLineBytes(1));
		// Both links come from the application's custom fields, and a missing field prints as an
		// empty line.
		ticketParts.add(String.format("%s%n", getCustomFieldValue("#pay_ticket_url")).getBytes());
		ticketParts.add(MPTConstants.getFeedLineBytes(1));
		ticketParts.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
		ticketParts.add(String.format("APPEAL ONLINE%n").getBytes());
		ticketParts.add(MPTConstants.getFeedLineBytes(1));
		ticketParts.add(String.format("%s%n", getCustomFieldValue("#appeal_ticket_url")).getBytes());
		ticketParts.add(MPTConstants.getFeedLineBytes(3));

		return concateByteArrays(ticketParts);
	}

	/**
	 * Looks the name up on the ticket itself and returns "" when the ticket has no such field.
	 */
	private String getTicketCustomFieldValue(String fieldName) {
		CustomField customField = _ticket.getCustomFieldByName(fieldName);
		if (customField != null)
			return customField.getValue();
		else
			return "";
	}

	/**
	 * Scans the configuration's custom fields in list order and matches names case-insensitively.
	 * The first match wins, so later duplicates are ignored, and "" is returned when nothing
	 * matches.
	 */
	private String getCustomFieldValue(String fieldName) {
		List<CustomField> customFieldList = User.getCurrentUser().getApplicationConfiguration().getCustomFields();
		for (CustomField customField : customFieldList) {
			if (customField.getName().equalsIgnoreCase(fieldName)) {
				return customField.getValue();
			}
		}
		return "";
	}

	private byte[] getLineBytes() {
		List<byte[]> ticketParts = new ArrayList<byte[]>();
		ticketParts.add(MPTConstants.getResetDeviceBytes());
		// The rule is one line of underscores, preceded by the reset bytes like every other block.
		ticketParts.add(String.format("________________________________%n").getBytes());
		return concateByteArrays(ticketParts);
	}

	@Override
	protected String getDataMaxPrinterString() {
		return null;
	}

	/**
	 * Greedy word wrap to CharacterWidthMPT. A word joins the line only while line length plus
	 * word length stays below the width, which leaves room for the joining space, so a joined line
	 * never exceeds the width. A word at least a full width long still goes alone on an empty
	 * line. Runs of whitespace give empty words, each adding one extra space, and an empty message
	 * yields a single empty line.
	 */
	@Override
	protected String splitLongMessageIntoLinesMpt(String message) {
		String[] words = message.split("\\s");
		String newMessage = "";
		StringBuilder stringBuilder = new StringBuilder();
		String currentLine = "";
		boolean newLine = false;

		int charWidth;
		charWidth = CharacterWidthMPT;

		for (int i = 0; i < words.length; i++) {
			// A word longer than a whole line is put on a line of its own
			if ((currentLine.length() + words[i].length() < charWidth) ||
					(currentLine.isEmpty() && words[i].length() >= charWidth)) {
				if (!currentLine.isEmpty())
					currentLine += " ";
				currentLine += words[i];
				newLine = true;
			} else {
				newLine = false;
			}

			// The line is flushed when a word did not fit or the last word is reached. E.g. with
			// width 10 and "aa bbbb cccc", "aa bbbb" has length 7, and 7 + 4 is not below 10, so
			// "aa bbbb" is written. "cccc" is then retried on the empty line, where any word is
			// accepted, so the loop always advances.
			if (!newLine || (i == words.length - 1)) {
				stringBuilder.append(String.format("%s%n", currentLine));
				currentLine = "";
				// The word that did not fit is retried on the next line
				if (!newLine)
					i--;
			}
		}

		newMessage = stringBuilder.toString();
		return newMessage;
	}

	// Like the above, but the first line leaves freeSpace characters for a row title
	private String splitLongMessageIntoLinesMpt(String message, int freeSpace) {
		// Splits on single whitespace characters, so consecutive spaces produce empty words that
		// each add one space when joined.
		String[] words = message.split("\\s");
		String newMessage = "";
		StringBuilder stringBuilder = new StringBuilder();
		String currentLine = "";
		boolean newLine = false;

		// Only the first line is narrowed by freeSpace; e.g. if CharacterWidthMPT were 32,
		// freeSpace 11 would give a first-line width of 21.
		int charWidth = CharacterWidthMPT - freeSpace;

		for (int i = 0; i < words.length; i++) {
			if ((currentLine.length() + words[i].length() < charWidth) ||
					(currentLine.isEmpty() && words[i].length() >= charWidth)) {
				if (currentLine.length() > 0)
					currentLine += " ";
				currentLine += words[i];
				newLine = true;
			} else {
				newLine = false;
			}

			if (!newLine || (i == words.length - 1)) {
				// Once the first line is written, the width goes back to the full
				// CharacterWidthMPT for every later line.
				charWidth = CharacterWidthMPT;
				stringBuilder.append(String.format("%s%n", currentLine));
				currentLine = "";
				if (!newLine)
					i--;
			}
		}

		newMessage = stringBuilder.toString();
		return newMessage;
	}
}

/*
 * Builds the printed form of a parking ticket in three printer layouts, all drawn from the same
 * ticket, the current user's configuration and a fixed set of notice texts set in the constructor.
 * getDataMaxPrinterString returns one command string in which every row is placed at an absolute
 * vertical position held in _printRowOffset, which grows as each row is added.
 * getMptv3PrinterBytes and getMptPrinterBytes instead return byte streams in which alignment,
 * formatting and reset commands act on the text that follows them, so the order of sections
 * decides how each line looks. Long texts are cut into fixed-width chunks for the offset layout
 * and word-wrapped for the byte layouts by the splitLongMessageIntoLinesMpt overloads.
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
 * Overrides the three layout methods of BasePrintHandler, and keeps private helpers that assemble
 * byte sections and read custom field values.
 */
public class SyderiaFormat8PrintHandler extends BasePrintHandler {
	/**
	 * Chunk width used only by the split helper in the offset-based layout; the byte layouts wrap
	 * to CharacterWidthMPT instead.
	 */
	private final int MAX_CHARACTER_PER_LINE;
	/**
	 * Notice texts shared by all three layouts; each layout wraps them its own way and may print
	 * them in a different order.
	 */
	private final String CoH_Statement1;
	private final String CoH_Statement1_1;
	private final String CoH_Statement1_2;
	private final String CoH_Statement1_3;
	private final String CoH_Statement1_4;
	private final String CoH_Statement1_5;
	private final String CoH_Towwarning_Statement1;
	private final String CoH_Towwarning_Statement2;
	private final String CoH_Footer_Statement1_1;
	private final String CoH_Footer_Statement1_2;

	/**
	 * Fills the notice texts once per handler; CoH_Statement1 contains two newLine separators, so
	 * it already holds a blank line before its last sentence.
	 */
	public SyderiaFormat8PrintHandler(Ticket ticket) {
		super(ticket);
		MAX_CHARACTER_PER_LINE = 34;
		// In the offset layout these embedded newLine characters are chunked like any other
		// character, and the trim at print time removes them only when they fall at the edge of a
		// chunk.
		CoH_Statement1 = "We ask your cooperation in observing parking regulations at the campus. These regulations are to ensure the safe and courteous operations of this property and to protect you and others." + newLine + newLine + "Please also note the following";
		CoH_Statement1_1 = "- Northfield Medical Center is Private Parking";
		CoH_Statement1_2 = "- Parking is reserved for the exclusive use of persons attending Duarte Campus";
		CoH_Statement1_3 = "- Timed parking limits and specialized parking stalls are strictly enforced";
		CoH_Statement1_4 = "- No overnight parking is permitted";
		CoH_Statement1_5 = "- You may only park in your designated lot";
		CoH_Towwarning_Statement1 = "ADDITIONAL CITATIONS MAY RESULT IN YOUR VEHICLE BEING TOWED";
		CoH_Towwarning_Statement2 = "Under California Vehicle Code Section 22658(a).";
		CoH_Footer_Statement1_1 = "APPEALS MAY BE SUBMITTED TO";
		CoH_Footer_Statement1_2 = "appeals@northfield-parking.example";
	}

	@Override
	protected String getDataMaxPrinterString() {
		// The same print date is used for every date row, so all of them show one moment.
		Date printDate = getPrintDate();

		// Gives a pattern such as "Mar 05, 2024 03:07PM": a twelve-hour clock with an AM/PM marker
		// and no space before it.
		final SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM dd, yyyy hh:mma");
		// _printRowOffset is a field, so it is reset here; calling this method again without the
		// reset would start every row further down the page.
		_printRowOffset = 5;

		StringBuilder finalString = new StringBuilder();
		// The paper length from Config goes into the STOP parameter of the opening command, and
		// the closing brace appended at the end finishes that block.
		String startString = String.format("{PRINT,STOP%d,QSTOP20", Config.getTicketPrintingPaperLength());
		finalString.append("\u001BEZ" + startString);

		// Each row command has the form ":@row,10:MF185|text|"; the header offset from Config is
		// added before the first row, and the blank rows here only move the position down.
		finalString.append(String.format(":@%d,10:MF185||", _printRowOffset += Config.getTicketPrintingHeaderOffset()));
		finalString.append(String.format(":@%d,10:MF185||", _printRowOffset += StandardLineHeight));
		finalString.append(String.format(":@%d,10:MF185|       %s|", _printRowOffset += StandardLineHeight,
			User.getCurrentUser().getAuthorizationResult().getApplicationConfiguration().getOrganizationName()));
		finalString.append(String.format(":@%d,10:MF185|        %s|", _printRowOffset += StandardLineHeight, "Parking Citation"));
		finalString.append(String.format(":@%d,10:MF185||", _printRowOffset += StandardLineHeight));

		// The warning row uses the HIGH 2 modifier, and the blank row after it advances two line
		// heights instead of one, so later rows start lower on warnings.
		if (_ticket.getIsWarning()) {
			finalString.append(String.format(":@%d,10:MF185, HIGH 2|    %s|", _printRowOffset += StandardLineHeight, User.getCurrentUser().getApplicationConfiguration().getWarningMessage()));
			finalString.append(String.format(":@%d,10:MF185||", _printRowOffset += StandardLineHeight * 2));
		}
		finalString.append(String.format(":@%d,10:MF185|Officer Id: %s|", _printRowOffset += StandardLineHeight,
			User.getCurrentUser().getAuthorizationResult().getOfficerId()));

		// Only the first reason is printed; with a 34-character limit, "REASON: " plus a
		// 40-character name (48 characters) becomes two rows of 34 and 14 characters, each of
		// which advances one line height.
		if (_ticket.getTicketReasons().size() > 0) {
			List<String> lines = split(String.format("REASON: %s", _ticket.getTicketReasons().get(0).getName()), this.MAX_CHARACTER_PER_LINE);
			for (String line : lines) {
				finalString.append(String.format(":@%d,10:MF185|%s|", _printRowOffset += StandardLineHeight, line.trim()));
			}
		} else {
			finalString.append(String.format(":@%d,10:MF185|REASON: %s|", _printRowOffset += StandardLineHeight, "Exceeded maximum time limit."));
		}
		finalString.append(String.format(":@%d,10:MF185||", _printRowOffset += StandardLineHeight));
		// Issue date and licence rows advance two line heights, which leaves a blank band above
		// each of them.
		finalString.append(String.format(":@%d,10:MF185|ISSUE DATE: %s|", _printRowOffset += StandardLineHeight * 2, simpleDateFormat.format(printDate)));
		finalString.append(String.format(":@%d,10:MF185|Vehicle License #: %s|", _printRowOffset += StandardLineHeight * 2, _ticket.getVehicleRegistrationNumber()));
		// When vehicle information is disabled, both rows are skipped and their height is not
		// added, so everything below moves up.
		if (!User.getCurrentUser().getApplicationConfiguration().getDisableVehicleInformation()) {
			finalString.append(String.format(":@%d,10:MF185|VEH MAKE: %s|", _printRowOffset += StandardLineHeight, _ticket.getVehicleBrand() != null ? _ticket.getVehicleBrand().getName() : ""));
			finalString.append(String.format(":@%d,10:MF185|VEH COLOR: %s|", _printRowOffset += StandardLineHeight, _ticket.getVehicleColor() != null ? _ticket.getVehicleColor().getName() : ""));
		}
		// The Space row is printed only for a non-empty bay name, so an empty name takes up no
		// height.
		if (_ticket.getBayName() != null && !_ticket.getBayName().isEmpty()) {
			finalString.append(String.format(":@%d,10:MF185|Space: %s|", _printRowOffset += StandardLineHeight, _ticket.getBayName()));
		}
		// The remark comes from the application configuration's custom fields, not from the
		// ticket, and prints as empty when the field is absent.
		finalString.append(String.format(":@%d,10:MF185|Remark: %s|", _printRowOffset += StandardLineHeight, this.getCustomFieldValue("#Remark")));

		finalString.append(String.format(":@%d,10:MF185|%s|", _printRowOffset += StandardLineHeight, "________________________________"));
		finalString.append(String.format(":@%d,10:MF185||", _printRowOffset += StandardLineHeight));

		// Each notice text is chunked on its own, so a chunk never spans two texts and every text
		// starts on a new row.
		List<String> lines = split(this.CoH_Statement1, this.MAX_CHARACTER_PER_LINE);
		for (String line : lines) {
			finalString.append(String.format(":@%d,10:MF185|%s|", _printRowOffset += StandardLineHeight, line.trim()));
		}
		lines = split(this.CoH_Statement1_1, this.MAX_CHARACTER_PER_LINE);
		for (String line : lines) {
			finalString.append(String.format(":@%d,10:MF185|%s|", _printRowOffset += StandardLineHeight, line.trim()));
		}
		lines = split(this.CoH_Statement1_2, this.MAX_CHARACTER_PER_LINE);
		for (String line : lines) {
			finalString.append(String.format(":@%d,10:MF185|%s|", _printRowOffset += StandardLineHeight, line.trim()));
		}
		lines = split(this.CoH_Statement1_3, this.MAX_CHARACTER_PER_LINE);
		for (String line : lines) {
			finalString.append(String.format(":@%d,10:MF185|%s|", _printRowOffset += StandardLineHeight, line.trim()));
		}
		lines = split(this.CoH_Statement1_4, this.MAX_CHARACTER_PER_LINE);
		for (String line : lines) {
			finalString.append(String.format(":@%d,10:MF185|%s|", _printRowOffset += StandardLineHeight, line.trim()));
		}
		lines = split(this.CoH_Statement1_5, this.MAX_CHARACTER_PER_LINE);
		for (String line : lines) {
			finalString.append(String.format(":@%d,10:MF185|%s|", _printRowOffset += StandardLineHeight, line.trim()));
		}
		
		// Multiplying by 1.5 gives a double, and the compound assignment narrows it back to the
		// offset's integral type, so a line height of 25 adds 37 rather than 37.5.
		lines = split(this.CoH_Towwarning_Statement1, this.MAX_CHARACTER_PER_LINE);
		for (String line : lines) {
			finalString.append(String.format(":@%d,10:MF185, HIGH 2|%s|", _printRowOffset += (StandardLineHeight * 1.5), line.trim()));
		}
		
		// The blank row after the tow warning also advances 1.5 line heights before the second tow
		// line.
		finalString.append(String.format(":@%d,10:MF185||", _printRowOffset +=(StandardLineHeight * 1.5)));
		lines = split(this.CoH_Towwarning_Statement2, this.MAX_CHARACTER_PER_LINE);
		for (String line : lines) {
			finalString.append(String.format(":@%d,10:MF185|%s|", _printRowOffset += StandardLineHeight, line.trim()));
		}
		
		finalString.append(String.format(":@%d,10:MF185||", _printRowOffset += StandardLineHeight));
		finalString.append(String.format(":@%d,10:MF185|%s|", _printRowOffset += StandardLineHeight, this.CoH_Footer_Statement1_1));
		finalString.append(String.format(":@%d,10:MF185|%s|", _printRowOffset += StandardLineHeight, this.CoH_Footer_Statement1_2));
		
		finalString.append(String.format(":@%d,10:MF185||", _printRowOffset += StandardLineHeight));
		
		// The raw (unformatted) reference code is drawn at the current row without advancing the
		// offset; the Notice row then moves down 2.5 line heights so it prints below it.
		String referenceCode = Constants.unformatReferenceCode(_ticket.getReferenceCode());
		finalString.append(String.format(":@%d,10:BC128, WIDE 2, HIGH 15|%s|", _printRowOffset, referenceCode));
		// The Notice row shows the reference code formatted for the ticket, while the element
		// above uses the unformatted form.
		finalString.append(String.format(":@%d,10:MF185, HIGH 2|Notice #: %s|", _printRowOffset += (StandardLineHeight * 2.5), Constants.formatReferenceCodeForTicket(_ticket.getReferenceCode())));

		finalString.append("}");

		// The complete command string is logged under the "Ticket" tag before it is returned.
		String finalStringRaw = finalString.toString();
		Log.d("Ticket", finalStringRaw);
		return finalStringRaw;
	}

	/**
	 * Cuts the text into chunks of exactly len characters with no regard for word boundaries; a
	 * 75-character string with len 34 gives chunks of 34, 34 and 7, and an empty string gives an
	 * empty list, so nothing is printed for it.
	 */
	private static List<String> split(String str, int len) {
		List<String> splittedStrings = new ArrayList<>();
		for (int i = 0; i < str.length(); i += len) {
			splittedStrings.add(str.substring(i, Math.min(i + len, str.length())));
		}
		return splittedStrings;
	}

	@Override
	protected byte[] getMptv3PrinterBytes() {
		// Finished byte sections go into printingByteSections, in print order, and are flattened
		// at the end; strings wait in printingStringSections until they are flushed.
		ArrayList<byte[]> printingByteSections = new ArrayList<>();
		ArrayList<String> printingStringSections = new ArrayList<>();
        
        // Reset device
        printingByteSections.add(MPTConstants.getResetDeviceBytes());

		// Organization name section        
        printingByteSections.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
        // For the MPT v3 layout, strings are collected in printingStringSections. They become
        // bytes only when getBytesFromStringSection is called, so alignment bytes added before
        // that call apply to the strings that follow.
        printingStringSections.add(User.getCurrentUser().getAuthorizationResult().getApplicationConfiguration().getOrganizationName());
		// Each section follows the same pattern: add its strings, flush them into a byte section,
		// then clear the list so the next section does not repeat them.
		printingStringSections.add(newLine);
        printingByteSections.add(getBytesFromStringSection(printingStringSections));
        printingStringSections.clear();

		// Warning message section
		boolean valid = _ticket.getIsWarning();
		// A warning ticket replaces the PARKING CITATION title with the configured warning
		// message, which ends with a platform line separator from %n and is then followed by
		// newLine.
		if (valid) {
			printingStringSections.add(String.format("%s%n", User.getCurrentUser().getApplicationConfiguration().getWarningMessage()));
		} else {
			printingStringSections.add("PARKING CITATION");
		}
		printingStringSections.add(newLine);
		printingByteSections.add(getBytesFromStringSection(printingStringSections));
		printingStringSections.clear();

		// Ticket details section
		printingByteSections.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Left));
		// As in the other layouts, only the first reason is shown, and an empty reason list falls
		// back to the time-limit text.
		if (_ticket.getTicketReasons().size() > 0) {
			printingStringSections.add("REASON: " + _ticket.getTicketReasons().get(0).getName());
		} else {
			printingStringSections.add("REASON: " + "Exceeded maximum time limit.");
		}
		printingStringSections.add(newLine);
        printingByteSections.add(getBytesFromStringSection(printingStringSections));
        printingStringSections.clear();
		// The long date format is used here; "N/A" is printed when no date format can be produced.
		printingStringSections.add("ISSUE DATE: " + Constants.getLongDateFormatOrDefault(getPrintDate(), "N/A"));
		printingStringSections.add(newLine);
		printingByteSections.add(getBytesFromStringSection(printingStringSections));
        printingStringSections.clear();
		// The licence, make and colour strings are not flushed here, so they become bytes together
		// with the next flush.
		printingStringSections.add("Vehicle License # " + _ticket.getVehicleRegistrationNumber());
		// Depending on application configuration, only include vehicle information (make and color) if it is not disabled
		if (!User.getCurrentUser().getApplicationConfiguration().getDisableVehicleInformation()) {
			printingStringSections.add("VEH MAKE: " + (_ticket.getVehicleBrand() != null ? _ticket.getVehicleBrand().getName() : ""));
			printingStringSections.add("VEH COLOR: " + (_ticket.getVehicleColor() != null ? _ticket.getVehicleColor().getName() : ""));
		}
		// With a bay name, the vehicle strings, SPACE and a newline are flushed as one section;
		// without one, the pending vehicle strings stay in the list and are flushed together with
		// the REFERENCE string below.
		if (_ticket.getBayName() != null && !_ticket.getBayName().equals("")) {
			printingStringSections.add("SPACE: " + _ticket.getBayName());
			printingStringSections.add(newLine);
			printingByteSections.add(getBytesFromStringSection(printingStringSections));
			printingStringSections.clear();
		}

		// The reference code is printed exactly as stored on the ticket, without the formatting
		// used in the offset layout.
		printingStringSections.add("REFERENCE: " + _ticket.getReferenceCode());
		printingByteSections.add(getBytesFromStringSection(printingStringSections));
        printingStringSections.clear();

		// The remark in this layout comes from the ticket notes rather than from a custom field,
		// and an empty note leaves the REMARK section out entirely.
		if (!_ticket.getNotes().equals("")) {
            printingStringSections.add("REMARK: " + _ticket.getNotes());
            printingByteSections.add(getBytesFromStringSection(printingStringSections));
            printingByteSections.add(newLine.getBytes());
            printingStringSections.clear();
		}

		printingStringSections.add(newLine);
		// The tow texts here are written as literals, not read from the constructor fields, so
		// changing those fields does not change this layout.
		printingStringSections.add("ADDITIONAL CITATIONS MAY RESULT IN YOUR VEHICLE BEING TOWED");
		printingByteSections.add(getBytesFromStringSection(printingStringSections));
		printingByteSections.add(newLine.getBytes());
        printingStringSections.clear();
        
		printingStringSections.add("Under California Vehicle Code Section 22658(a).");
		printingByteSections.add(getBytesFromStringSection(printingStringSections));
		printingByteSections.add(newLine.getBytes());
        printingStringSections.clear();
		
		// All notice texts are flushed as one section, and this layout places CoH_Statement1_5
		// second, unlike the order of the other two layouts.
		printingStringSections.add(newLine(2));	
		printingStringSections.add(CoH_Statement1);
		printingStringSections.add(CoH_Statement1_1);
		printingStringSections.add(CoH_Statement1_5);//- You may only park in your designated lot
		printingStringSections.add(CoH_Statement1_2);//- Parking is reserved for the exclusive use of persons attending Duarte Campus
		printingStringSections.add(CoH_Statement1_3);//- Timed parking limits and specialized parking stalls are strictly enforced
		printingStringSections.add(CoH_Statement1_4);//- No overnight parking is permitted
		printingStringSections.add(newLine);
		printingByteSections.add(getBytesFromStringSection(printingStringSections));
        printingStringSections.clear();
		

		// Centre alignment stays in effect from here to the end of the stream, covering the two
		// appeal lines and the trailing feed.
		printingByteSections.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
		printingStringSections.add(CoH_Footer_Statement1_1);//APPEALS MAY BE SUBMITTED TO
		printingStringSections.add(CoH_Footer_Statement1_2);
		printingStringSections.add(newLine);
		printingStringSections.add(newLine);
        printingByteSections.add(getBytesFromStringSection(printingStringSections));
		// Four extra line feeds and a single space end the stream after the appeal lines.
		printingByteSections.add(newLine(4).getBytes());
		printingByteSections.add(" ".getBytes());
        printingStringSections.clear();

		// Flatten all sections into one byte array
		ArrayList<Byte> printingBytes = new ArrayList<>();
		// Each byte is boxed into the list one at a time and then copied into a primitive array of
		// exactly the total size.
		for (byte[] section : printingByteSections) {
			for (byte b : section) {
				printingBytes.add(b);
			}
		}
		int size = printingBytes.size();
		byte[] result = new byte[size];
		for (int i = 0; i < size; i++) {
			result[i] = printingBytes.get(i);
		}
		return result;
	}

	@Override
	protected byte[] getMptPrinterBytes() {
		// Sections are built by the helper methods and joined in print order: organisation name,
		// ticket details, then the notice footer, with line feeds between them.
		List<byte[]> printingByteSections = new ArrayList<>();
		
		// Reset device
        printingByteSections.add(MPTConstants.getResetDeviceBytes());
		
		// Feed lines at the beginning
		printingByteSections.add(MPTConstants.getFeedLineBytes(2));

		// Organization Name
		printingByteSections.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
		printingByteSections.add(this.getOrganizationNameBytes());
		printingByteSections.add(MPTConstants.getFeedLineBytes(2));
		
		// Ticket Details
		printingByteSections.add(this.getTicketDetailsBytes());
        
        // Feed lines after the ticket details
        printingByteSections.add(MPTConstants.getFeedLineBytes(2));

		// Footer
		printingByteSections.add(this.getCoHFooterBytes());
		
		// Feed lines after the footer
		printingByteSections.add(MPTConstants.getFeedLineBytes(3));
        
        // The joined stream is decoded as text only for logging; concateByteArrays runs again for
        // the return value, so the bytes are joined twice.
        Log.d("Final ticket", new String(concateByteArrays(printingByteSections)));
		return concateByteArrays(printingByteSections);
	}

	/**
	 * Every text is word-wrapped on its own, so each one starts on a new line.
	 */
	private byte[] getCoHFooterBytes() {
		List<byte[]> printingByteSections = new ArrayList<>();
		
		// Section 1
		printingByteSections.add(splitLongMessageIntoLinesMpt(CoH_Statement1).getBytes());
		printingByteSections.add(splitLongMessageIntoLinesMpt(CoH_Statement1_1).getBytes());
		printingByteSections.add(splitLongMessageIntoLinesMpt(CoH_Statement1_2).getBytes());
		printingByteSections.add(splitLongMessageIntoLinesMpt(CoH_Statement1_3).getBytes());
		printingByteSections.add(splitLongMessageIntoLinesMpt(CoH_Statement1_4).getBytes());
		printingByteSections.add(splitLongMessageIntoLinesMpt(CoH_Statement1_5).getBytes());

		printingByteSections.add(MPTConstants.getFeedLineBytes(2));
		
		// Towwarning Statement1
		printingByteSections.add(MPTConstants.getFormatTextBytes(false, false, false, true));
		printingByteSections.add(splitLongMessageIntoLinesMpt(CoH_Towwarning_Statement1).getBytes());
		printingByteSections.add(MPTConstants.getFormatTextBytes(false, false, false, false));

		// Towwarning Statement2
		printingByteSections.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
		printingByteSections.add(splitLongMessageIntoLinesMpt(CoH_Towwarning_Statement2).getBytes());
		printingByteSections.add(MPTConstants.getFeedLineBytes(2));

		// Footer statements
		printingByteSections.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
        printingByteSections.add(splitLongMessageIntoLinesMpt(CoH_Footer_Statement1_1).getBytes());
        printingByteSections.add(splitLongMessageIntoLinesMpt(CoH_Footer_Statement1_2).getBytes());
		
		return concateByteArrays(printingByteSections);
	}

	private byte[] getOrganizationNameBytes() {
		// %n adds the platform line separator after the name, and a single line feed follows it.
		byte[] organizationBytes = String.format("%s%n", User.getCurrentUser().getAuthorizationResult().getApplicationConfiguration().getOrganizationName()).getBytes();

		List<byte[]> printingByteSections = new ArrayList<>();
		// The section starts with its own reset and alignment, so it looks the same whatever
		// formatting came before it.
		printingByteSections.add(MPTConstants.getResetDeviceBytes());
		printingByteSections.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
		printingByteSections.add(MPTConstants.getFormatTextBytes(false, true, true, true));
		printingByteSections.add(organizationBytes);
		printingByteSections.add(MPTConstants.getFeedLineBytes(1));
        
        return concateByteArrays(printingByteSections);
	}

	private byte[] getTicketDetailsBytes() {
		List<byte[]> printingByteSections = new ArrayList<>();

		// The reset and cleared formatting at the start mean the centre alignment used before the
		// organisation name does not carry into the detail rows.
		printingByteSections.add(MPTConstants.getResetDeviceBytes());
		printingByteSections.add(MPTConstants.getFormatTextBytes(false, false, false, false));
		
		// Highlight warning message
		if (_ticket.getIsWarning()) {
			printingByteSections.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
			printingByteSections.add(MPTConstants.getFormatTextBytes(false, false, false, true));
			byte[] warningMessage = String.format("%s%n", User.getCurrentUser().getApplicationConfiguration().getWarningMessage()).getBytes();
			printingByteSections.add(warningMessage);
			printingByteSections.add(MPTConstants.getFeedLineBytes(1));
			printingByteSections.add(MPTConstants.getFormatTextBytes(false, false, false, false));
			printingByteSections.add(MPTConstants.getResetDeviceBytes());
		}

		// Ticket reason
		if (_ticket.getTicketReasons().size() > 0) {
			// The offset overload shortens only the first wrapped line by 11 characters, because
			// getTextRowBytes prints that line after the "REASON: " label on the same row; later
			// lines use the full width.
			printingByteSections.add(this.getTextRowBytes("REASON", splitLongMessageIntoLinesMpt(_ticket.getTicketReasons().get(0).getName(), 11)));
		} else {
			printingByteSections.add(this.getTextRowBytes("REASON", splitLongMessageIntoLinesMpt("Exceeded maximum time limit.", 11)));
		}

		// Issue date
		printingByteSections.add(this.getTextRowBytes("ISSUE DATE", Constants.getLongDateFormatOrDefault(getPrintDate(), "N/A")));
		printingByteSections.add(MPTConstants.getFeedLineBytes(1));

		// Vehicle license and etc
		printingByteSections.add(this.getTextRowBytes("Vehicle License #", _ticket.getVehicleRegistrationNumber()));
		// Depending on application configuration, only include vehicle information (make and color) if it is not disabled
        if (!User.getCurrentUser().getApplicationConfiguration().getDisableVehicleInformation()) {
            printingByteSections.add(this.getTextRowBytes("VEH MAKE", _ticket.getVehicleBrand() != null ? _ticket.getVehicleBrand().getName() : ""));
            printingByteSections.add(this.getTextRowBytes("VEH COLOR", _ticket.getVehicleColor() != null ? _ticket.getVehicleColor().getName() : ""));
        }
		// Unlike the other two layouts, the SPACE row is written even when the bay name is empty.
		printingByteSections.add(this.getTextRowBytes("SPACE", _ticket.getBayName()));
		
		// Reference code
		printingByteSections.add(this.getLineBytes());
		printingByteSections.add(this.getTextRowBytes("REFERENCE", ""));
		printingByteSections.add(this.getLineBytes());
		// The reference code is written with a trailing newline, so the "Remark" text that follows
		// starts on its own printed line.
		printingByteSections.add(String.format("%s%n", _ticket.getReferenceCode()).getBytes());

		// Remark
		printingByteSections.add(String.format("Remark: %s%n", this.getCustomFieldValue("#Remark")).getBytes());
        printingByteSections.add(this.getLineBytes());

		return concateByteArrays(printingByteSections);
	}

	/**
	 * Produces a "label: value" row ending in the platform line separator; a value that already
	 * ends in line breaks, such as wrapped text, adds them before that separator.
	 */
	private byte[] getTextRowBytes(String start, String end) {
		return String.format("%s: %s%n", start, end).getBytes();
	}

	/**
	 * Resets the device and prints a centred line of text; this section is not included in either
	 * byte layout above.
	 */
	private byte[] getHighResImageBytes() {
		List<byte[]> printingByteSections = new ArrayList<>();
		printingByteSections.add(MPTConstants.getResetDeviceBytes());
		printingByteSections.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
		printingByteSections.add(String.format("High-Res Image available on web system%n").getBytes());

		return concateByteArrays(printingByteSections);
	}

	/**
	 * The second reset before the PAY BY row clears the centre alignment, so that row prints with
	 * the device's default alignment.
	 */
	private byte[] getFeeScheduleBytes() {
		List<byte[]> printingByteSections = new ArrayList<>();
		printingByteSections.add(MPTConstants.getResetDeviceBytes());
		printingByteSections.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));

		printingByteSections.add(String.format("FEE SCHEDULE%n").getBytes());
		printingByteSections.add(MPTConstants.getFeedLineBytes(1));

		printingByteSections.add(MPTConstants.getResetDeviceBytes());
		printingByteSections.add(this.getTextRowBytes("PAY BY", getPayByString()));

		return concateByteArrays(printingByteSections);
	}

	/**
	 * Joins the short due date, or "N/A", with the total charge at two decimals; a charge of 45
	 * prints as "$45.00".
	 */
	private String getPayByString() {
		return String.format("%s $%.2f", Constants.getShortDateFormatOrDefault(_ticket.getPaymentDueDate(), "N/A"), _ticket.getTotalInfringementCharge());
	}

	/**
	 * Prints two centred headings, each followed by a URL read from the configuration custom
	 * fields, and ends with three line feeds.
	 */
	private byte[] getPayOnlineBytes() {
		List<byte[]> printingByteSections = new ArrayList<>();
		printingByteSections.add(MPTConstants.getResetDeviceBytes());
		printingByteSections.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));

		printingByteSections.add(String.format("PAY ONLINE%n").getBytes());
		printingByteSections.add(MPTConstants.getFeedLineBytes(1));
		printingByteSections.add(String.format("%s%n", this.getCustomFieldValue("#pay_ticket_url")).getBytes());
		printingByteSections.add(MPTConstants.getFeedLineBytes(1));

		printingByteSections.add(MPTConstants.getTextAlignBytes(MPTConstants.TextAlignment.Center));
		printingByteSections.add(String.format("APPEAL ONLINE%n").getBytes());
		printingByteSections.add(MPTConstants.getFeedLineBytes(1));
		printingByteSections.add(String.format("%s%n", this.getCustomFieldValue("#appeal_ticket_url")).getBytes());
        
        printingByteSections.add(MPTConstants.getFeedLineBytes(3));

		return concateByteArrays(printingByteSections);
	}

	/**
	 * Reads a custom field stored on the ticket itself, returning an empty string when the ticket
	 * has no field with that name.
	 */
	private String getTicketCustomFieldValue(String key) {
		CustomField tCF = _ticket.getCustomFieldByName(key);
		if (tCF != null) {
			return tCF.getValue();
		}
		return "";
	}

	/**
	 * Scans the configuration custom fields and uses the first whose name matches regardless of
	 * case; both a missing field and a null value give an empty string, so callers never receive
	 * null from here.
	 */
	private String getCustomFieldValue(String key) {
		List<CustomField> cfList = User.getCurrentUser().getApplicationConfiguration().getCustomFields();
		for (CustomField cf : cfList) {
			if (cf.getName().equalsIgnoreCase(key)) {
				if (cf.getValue() == null) {
					return "";
				} else {
					return cf.getValue();
				}
			}
		}
		return "";
	}

	/**
	 * Each rule line starts with a reset, which clears any alignment or formatting still in effect
	 * from the section before it.
	 */
	private byte[] getLineBytes() {
		List<byte[]> printingByteSections = new ArrayList<>();

		printingByteSections.add(MPTConstants.getResetDeviceBytes());
		printingByteSections.add(String.format("________________________________%n").getBytes());

		return concateByteArrays(printingByteSections);
	}
	
	@Override
	protected String splitLongMessageIntoLinesMpt(String longString) {
		// Splitting on a single whitespace character means two spaces in a row produce an empty
		// word, and an empty input gives one empty word, which prints as a blank line.
		String[] words = longString.split("\\s");
		StringBuilder stringBuilder = new StringBuilder();
		String currentWord = "";

		for (int i = 0; i < words.length; ++i) {
			int increaseI = 1;

			// The word fits when the line length plus the word length is below the width, which
			// leaves room for the joining space; a word that is too long on its own still goes on
			// an empty line, so it is printed whole rather than split.
			boolean printWords = currentWord.length() + words[i].length() < CharacterWidthMPT || (currentWord.isEmpty() && words[i].length() >= CharacterWidthMPT);
			if (printWords) {
				if (!currentWord.isEmpty()) {
					currentWord = currentWord + " ";
				}
				currentWord = currentWord + words[i];
				increaseI = 0;
			}

			// Print word if it's the final word, or if the next word will be
			// too long to append to the current one
			if (increaseI == 1 || i == (words.length - 1)) {
				// With a width of 10, "aa bbbb cccccc" adds "aa" and then "bbbb" (2 + 4 < 10),
				// fails on "cccccc" (7 + 6 = 13), prints "aa bbbb", steps i back by one so that
				// "cccccc" starts a new line, and prints it as the last word.
				stringBuilder.append(String.format("%s%n", currentWord));
				// If we were too long, don't drop the word.
				i -= increaseI;
				currentWord = "";
			}
		}
		
		return stringBuilder.toString();
	}

	private String splitLongMessageIntoLinesMpt(String longString, int offset) {
		String[] words = longString.split("\\s");
		StringBuilder stringBuilder = new StringBuilder();
		String currentWord = "";
		// Only the first line is narrowed by the offset; once a line has been printed the width is
		// restored to CharacterWidthMPT for the rest.
		int characterWidthMPT = CharacterWidthMPT - offset;

		for (int i = 0; i < words.length; ++i) {
			int increaseI = 1;

			boolean printWords = currentWord.length() + words[i].length() < characterWidthMPT || (currentWord.isEmpty() && words[i].length() >= characterWidthMPT);
			if (printWords) {
				if (!currentWord.isEmpty()) {
					currentWord = currentWord + " ";
				}
				currentWord = currentWord + words[i];
				increaseI = 0;
			}

			// Print word if it's the final word, or if the next word will be
			// too long to append to the current one
			if (increaseI == 1 || i == (words.length - 1)) {
				// Resetting the width here means a 40-character reason with an offset of 11 wraps
				// its first line to the narrower width, and the remaining words then wrap at the
				// full width.
				characterWidthMPT = CharacterWidthMPT;
				stringBuilder.append(String.format("%s%n", currentWord));
				// If we were too long, don't drop the word.
				i -= increaseI;
				currentWord = "";
			}
		}
		
		return stringBuilder.toString();
	}
}

/*
 * Pairs one Bluetooth printer named PRINTER, issues a ticket through IssueTicketJobTest's steps
 * and lands on the print screen. There, choosePrinter sets the printer and model, and printOn
 * captures what was sent. A background thread reads the bytes off the shadow socket's output sink
 * while the print runs, and they are then decoded as ISO-8859-1 for substring checks. A separate
 * test skips the screens: it builds a Ticket directly and asks it for printer bytes under every
 * print handler and printer type, setting the handler through a configuration read from a JSON
 * file.
 */
package com.syderia.enforcement;

import static com.syderia.enforcement.IssueTicketJobTest.click;
import static com.syderia.enforcement.IssueTicketJobTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.widget.TextView;

import com.syderia.enforcement.model.Constants;
import com.syderia.enforcement.model.CustomField;
import com.syderia.enforcement.model.StreetNamesManager;
import com.syderia.enforcement.model.TicketReasonsManager;
import com.syderia.enforcement.model.User;
import com.syderia.enforcement.model.UserApplicationSettings;
import com.syderia.enforcement.model.VehicleDetailsManager;
import com.syderia.enforcement.model.WebApplicationConfiguration;
import com.syderia.enforcement.model.printing.Ticket;
import com.syderia.enforcement.viewcontrollers.PrintTicketActivity;
import com.syderia.enforcement.viewcontrollers.PrinterActivity;
import com.syderia.enforcement.viewcontrollers.SelectPrinterTypeActivity;
import com.syderia.enforcement.viewcontrollers.TicketActivity;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Date;
import java.util.UUID;

/**
 * Job 6: print the issued ticket on a paired Bluetooth printer, for each printer model; and the
 * print handlers' formats.
 */
public class PrintTicketJobTest extends AppTestCase {
    /**
     * The paired device's name, which choosePrinter clicks as row text, so both must match.
     */
    private static final String PRINTER = "Printer 1";

    @Test
    public void printTicket() throws Exception {
        BluetoothDevice printer = pairPrinter();
        ActivityController<PrintTicketActivity> print = issueTicket("ABC123");
        String referenceCode = User.getCurrentUser().getCurrentPrinterTicket().getReferenceCode();

        for (Constants.PrinterType type : Constants.PrinterType.values()) {
            // Unknown has no layout, so only real models are printed on.
            if (type == Constants.PrinterType.Unknown)
                continue;
            choosePrinter(print, type);
            // Each model gets a fresh capture, so one print's bytes never mix with the last.
            String printed = printOn(print, printer);
            // Either the formatted or the raw reference code counts.
            assertTrue(type + ": " + printed, printed.contains(Constants.formatReferenceCodeForTicket(referenceCode)) || printed.contains(referenceCode));
            assertTrue(type + ": " + printed, printed.contains("ABC123"));
        }
    }

    @Test
    public void printingIsRefusedUntilAPrinterAndItsModelAreChosen() {
        pairPrinter();
        ActivityController<PrintTicketActivity> print = issueTicket("ABC123");
        clickRow(print.get(), "Print Ticket");
        // With no printer chosen, pressing Print Ticket adds this message to the list.
        assertNotNull(find(print.get().getListView(), "No printer selected. Please select a valid printer and try again."));

        // A null type chooses the printer but leaves its model unset.
        choosePrinter(print, null);
        clickRow(print.get(), "Print Ticket");
        assertEquals("Please select your printer model.", dialogText());
    }

    /** Every print handler, on every printer model it supports, prints the reference code and plate. */
    @Test
    public void eachPrintFormatCarriesTheReferenceCodeAndPlate() throws Exception {
        IssueTicketJobTest.openTicketMenu();
        // Only the ApplicationConfiguration object is kept; it is edited in place below.
        JSONObject configuration = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data.json")), StandardCharsets.UTF_8))
                .getJSONObject("ApplicationConfiguration");
        Ticket ticket = new Ticket(User.getCurrentUser().getApplicationConfiguration().getTicketReferenceCodeFragment());
        // Vehicle type index 1 and brand and colour index 0 come from the managers' lists, which
        // need at least two types.
        ticket.setExtendedDetails("XYZ789", VehicleDetailsManager.getCurrentInstance().getVehicleTypes().get(1),
                VehicleDetailsManager.getCurrentInstance().getVehicleBrands().get(0), VehicleDetailsManager.getCurrentInstance().getVehicleColors().get(0),
                "Blocking the driveway", new Date(), new Date(), new LatLng(-36.8497, 174.7601));
        ticket.setStreetName(StreetNamesManager.getCurrentInstance().getStreetNames(null).get(0));
        ticket.addCustomField(new CustomField("Weather", "Rain"));
        ticket.addTicketReason(TicketReasonsManager.getCurrentInstance().getTicketReasons().get(0));

        for (WebApplicationConfiguration.PrintHandler handler : WebApplicationConfiguration.PrintHandler.values()) {
            // put overwrites PrintHandlerId on the same JSONObject each pass, and a new
            // WebApplicationConfiguration is built from it.
            User.getCurrentUser().setWebApplicationSettings(new WebApplicationConfiguration(configuration.put("PrintHandlerId", handler.getId())));
            for (Constants.PrinterType type : Constants.PrinterType.values()) {
                // Every printer type, Unknown included, is tried under every handler.
                UserApplicationSettings.getUserApplicationSettings().setPrinterType(type);
                byte[] bytes = ticket.getPrinterBytes();
                // Unknown has no layout; MPT-only formats give none for DataMax ("Printer type not yet supported.")
                if (bytes == null) {
                    assertTrue(handler + " " + type, type == Constants.PrinterType.Unknown || type == Constants.PrinterType.DataMax);
                    continue;
                }
                // ISO-8859-1 maps each byte to one character, so any bytes decode and substring
                // checks line up byte for byte.
                String text = new String(bytes, StandardCharsets.ISO_8859_1);
                assertTrue(handler + " " + type, text.contains("XYZ789"));
                // Format 6's MPT layouts print no notice number; its DataMax layout does
                if (handler != WebApplicationConfiguration.PrintHandler.SyderiaFormat6 || type == Constants.PrinterType.DataMax)
                    assertTrue(handler + " " + type, text.contains(Constants.formatReferenceCodeForTicket(ticket.getReferenceCode())) || text.contains(ticket.getReferenceCode()));
                // The remark starts its own line, never running on from the notice number
                assertFalse(handler + " " + type, text.contains(ticket.getReferenceCode() + "Remark"));
            }
        }
    }

    // region Steps

    /** Pairs one Bluetooth printer with the device. */
    static BluetoothDevice pairPrinter() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The device is looked up by a fixed address and named PRINTER.
        BluetoothDevice printer = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(printer).setName(PRINTER);
        // The bonded set holds this printer alone.
        shadowOf(adapter).setBondedDevices(Collections.singleton(printer));
        return printer;
    }

    /** Issues a ticket through the ticket screens and returns the print screen it opens. */
    static ActivityController<PrintTicketActivity> issueTicket(String plate) {
        // General Ticket from the ticket menu, filled with the plate, then saved; save hands back
        // the print screen.
        ActivityController<TicketActivity> ticket = IssueTicketJobTest.openGeneralTicket(IssueTicketJobTest.openTicketMenu());
        IssueTicketJobTest.fillTicket(ticket, plate);
        return IssueTicketJobTest.save(ticket.get());
    }

    /** Printer screen: picks the paired printer and, when given, its model; then returns. */
    static void choosePrinter(ActivityController<PrintTicketActivity> print, Constants.PrinterType type) {
        // button1 on the print screen opens the printer screen.
        click(print.get(), R.id.button1);
        ActivityController<PrinterActivity> printer = start(print.get(), PrinterActivity.class);
        clickRow(printer.get(), PRINTER);
        // Clicking the printer row opens its settings dialog, the latest one shown.
        Dialog settings = ShadowDialog.getLatestDialog();
        if (type != null) {
            settings.findViewById(R.id.SelectPrinterTypeButton).performClick();
            SelectPrinterTypeActivity types = start(printer.get(), SelectPrinterTypeActivity.class).get();
            clickRow(types, type.toString());
            // Choosing a model finishes the type screen.
            assertTrue(types.isFinishing());
            // The printer screen is paused and resumed, as returning from the type screen would
            // do, before its button label is read.
            printer.pause().resume();
            assertEquals("Set Printer Type: " + type, ((TextView) settings.findViewById(R.id.SelectPrinterTypeButton)).getText().toString());
        }
        settings.findViewById(R.id.DoneButton).performClick();
        printer.get().finish();
        // Pausing and resuming the print screen brings it back to the foreground once the printer
        // screen has closed.
        print.pause().resume();
    }

    /** Presses Print Ticket and returns what reached the printer, read while the print runs. */
    static String printOn(ActivityController<PrintTicketActivity> print, BluetoothDevice printer) throws IOException {
        // A fresh link for each print: the app closes the socket when it has printed
        ShadowBluetoothDevice.reset();
        // The sink of this socket is what the reader drains.
        BluetoothSocket socket = printer.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        InputStream sink = shadowOf(socket).getOutputStreamSink();
        // Copies the sink in chunks of up to 512 bytes until read returns 0 or -1 or the stream
        // throws.
        Thread reader = new Thread(() -> {
            byte[] buffer = new byte[512];
            try {
                for (int read; (read = sink.read(buffer)) > 0; )
                    printed.write(buffer, 0, read);
            } catch (IOException e) {
                // the link was closed
            }
        });
        // A daemon thread cannot keep the JVM running if the sink never ends.
        reader.setDaemon(true);
        reader.start();
        clickRow(print.get(), "Print Ticket");
        // Bytes are decoded only after the print screen shows Printing completed!.
        waitFor(() -> find(print.get().getListView(), "Printing completed!") != null);
        return new String(printed.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    // endregion
}

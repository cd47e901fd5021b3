/*
 * Turns on foreground NFC dispatch for an activity and reads identifiers from the tag in an NFC
 * intent. The hardware ID path reads a block through NFCVReader, checks the response flag, drops
 * it, reverses the bytes and converts them to a decimal string. The tag UID is reversed and
 * returned as lowercase hex. Each read method returns null on a null intent or any exception; the
 * block-reading methods also return null on an error response.
 */
package com.syderia.installer.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.util.Log;

public class NFCHelper {

    private Activity _activity;
    private NfcAdapter _nfcAdapter;
    private PendingIntent _pendingIntent;

    public NFCHelper(Activity activity){
        _activity = activity;
        _nfcAdapter = NfcAdapter.getDefaultAdapter(_activity.getApplicationContext());
        // SINGLE_TOP sends dispatched tag intents to the running activity instance instead of
        // starting a new one.
        _pendingIntent = PendingIntent.getActivity(_activity, 0, new Intent(_activity, _activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
    }

    /**
     * Android requires this while the activity is in the foreground, usually from onResume, paired
     * with disableForeground in onPause.
     */
    public void enableForeground(){
        Log.d("NFCHelper.enableForeground", "tick");
        _nfcAdapter.enableForegroundDispatch(_activity, _pendingIntent, NFCConstants.IntentFiltersArray, NFCConstants.TechListsArray);
    }

    public void disableForeground(){
        Log.d("NFCHelper.disableForeground", "tick");
        _nfcAdapter.disableForegroundDispatch(_activity);
    }

    // Return false if no errors, otherwise log the error and return true (also true for null data)
    private static boolean checkForErrors(byte[] data) {
        // A zero first byte means success; otherwise the second byte is the error code. Example:
        // {0x01, 0x12} looks up 0x12 and logs "The specified block is locked and its content
        // cannot be changed."
        if (data != null)
        {
            if (data[0] == 0x00) {
                return false;
            }

            // The code is formatted as hex text and then parsed back to an int for the lookup.
            String errc = String.format("%02x", data[1]);
            String err = errorHandler(errc);
            Log.d("err", err);
        }
        return true;
    }

    /**
     * Reverses the array in place and returns the same array, so the caller's array changes too.
     */
    private static byte[] reverseByteArray(byte[] data) {
        if (data == null) return null;
        int i = 0;
        int j = data.length - 1;
        byte tmp;
        while (j > i) {
            tmp = data[j];
            data[j] = data[i];
            data[i] = tmp;
            j--;
            i++;
        }
        return data;
    }

    /**
     * Adds up base-16 digits into an int and returns it as decimal text. Example: "1A" gives 26.
     */
    private static String hexToDecimal(String hex) {
        String digits = "0123456789ABCDEF";
        hex = hex.toUpperCase();
        int val = 0;
        for (int i = 0; i < hex.length(); i++)
        {
            int d = digits.indexOf(hex.charAt(i));
            val = 16*val + d;
        }
        return Integer.toString(val);
    }

    private static String errorHandler(String errorCode) {
        return NFCErrorHandler.Error.getErrorMessage(Integer.parseInt(errorCode, 16));
    }


    /**
     * Starts with "0x" and adds two lowercase hex digits per byte. Example: {0x0A, (byte)0xFF}
     * gives "0x0aff".
     */
    private static String bytesToHex(byte[] in) {
        String tempHexIn = String.format("0x");
        for(byte b: in) {
            tempHexIn += String.format("%02x", b);
        }

        return tempHexIn;
    }

    public static String onGetHardwareId(Intent intent) {
        if (intent == null) return null;
        try {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            NFCVReader nfc = new NFCVReader(tag);

            // The reply starts with the response flag that checkForErrors tests.
            byte[] data = nfc.readSingleBlock(NFCCommands.HID_BLOCK, 0);

            if (checkForErrors(data)) {
                nfc.close();
                return null;
            }

            // Drop the leading response flag byte
            byte[] newData = new byte[data.length - 1];
            for (int i=0; i<(data.length - 1); i++)
                newData[i] = data[i + 1];

            // Reversed so the last byte read becomes the most significant digits of the ID.
            newData = reverseByteArray(newData);
            String hardwareId = hexToDecimal(bytesToHex(newData));

            Log.d("HID Hex: ", hardwareId);
            Log.d("Read HID output: ", bytesToHex(newData));
            nfc.close();

            return hardwareId;

        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    public static String onGetUniqueIdentifier(Intent intent) {
        if (intent == null) return null;
        try {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            NFCVReader nfc = new NFCVReader(tag);

            // Get Tag UID
            String uniqueIdentifier = bytesToHex(reverseByteArray(tag.getId()));

            Log.d("onGetUniqueIdentifier.uniqueIdentifier", uniqueIdentifier);
            Log.d("onGetUniqueIdentifier.uniqueIdentifier", hexToDecimal(uniqueIdentifier));
            nfc.close();

            // remove "0x" prefix
            return uniqueIdentifier.substring(2);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Returns [uid, hardwareId] for one tag, using the same steps as onGetUniqueIdentifier and
     * onGetHardwareId.
     */
    public static String[] onGetTagDetails(Intent intent) {
        if (intent == null) return null;
        try {
            Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
            NFCVReader nfc = new NFCVReader(tag);

            byte[] data = nfc.readSingleBlock(NFCCommands.HID_BLOCK, 0);
            String hardwareId;
            String uniqueIdentifier;

            if (checkForErrors(data)) {
                nfc.close();
                return null;
            }

            // Drop the leading response flag byte
            byte[] newData = new byte[data.length - 1];
            for (int i=0; i<(data.length - 1); i++)
                newData[i] = data[i + 1];

            newData = reverseByteArray(newData);
            hardwareId = hexToDecimal(bytesToHex(newData));
            Log.d("HID Hex: ", hardwareId);
            Log.d("Read HID output: ", bytesToHex(newData));

            // Get Tag UID
            uniqueIdentifier = bytesToHex(reverseByteArray(tag.getId()));
            Log.d("onGetUniqueIdentifier.uniqueIdentifier", hexToDecimal(uniqueIdentifier));
            nfc.close();

            // remove "0x" prefix
            uniqueIdentifier = uniqueIdentifier.substring(2);

            String[] array = new String[2];
            array[0] = uniqueIdentifier;
            array[1] = hardwareId;
            return array;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

}

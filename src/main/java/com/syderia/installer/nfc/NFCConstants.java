/*
 * Constants for tag discovery: manufacturer codes, the intent filter and tech list passed to
 * foreground dispatch, and the device types the installer handles.
 */
package com.syderia.installer.nfc;

import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.tech.NfcV;

public class NFCConstants {

    public static final int NONE = 0x00;
    public static final int STMICRO = 0x02;
    public static final int PHILIPS = 0x04;
    public static final int TEXAS = 0x07;

    /**
     * NFCHelper.enableForeground passes this together with TechListsArray, which names only NfcV.
     */
    public static final IntentFilter[] IntentFiltersArray = new IntentFilter[] {new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED)};

    public static final String[][] TechListsArray = new String[][] { new String[] { NfcV.class.getName() } };

    public enum DeviceType {
        Frog(0, "Frog"),
        Gateway(1, "Gateway"),
        ActivePermit(2, "Active Permit");

        private final int _index;
        private final String _name;

        private DeviceType(int index, String name) {
            this._index = index;
            this._name = name;
        }

        public int getIndex() {
            return _index;
        }

        @Override
        public String toString() {
            return _name;
        }
    }
}

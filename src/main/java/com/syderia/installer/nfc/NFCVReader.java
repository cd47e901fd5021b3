package com.syderia.installer.nfc;

import android.nfc.Tag;
import android.nfc.tech.NfcV;

import java.io.IOException;

/**
 * Sends ISO 15693 (NFC-V) commands to one tag. The tag is connected on the first command and
 * stays connected until close.
 */
public class NFCVReader {

    /**
     * Request flag bit that addresses the command to one tag by its UID.
     */
    private static final int ADDRESS_FLAG = 0x20;

    private Tag _tag;
    private NfcV _nfcV;

    public NFCVReader(Tag tag) {
        _tag = tag;
        _nfcV = NfcV.get(tag);
    }

    /**
     * Returns the tag's reply: the response flags byte (0x00 on success, else an error code
     * follows) and then the block's data. The tag's UID goes in the request only when flags
     * carries the address flag.
     */
    public byte[] readSingleBlock(int block, int flags) throws IOException {
        // Without the address flag, the command goes to any tag in the field, so no UID is sent.
        byte[] uid = (flags & ADDRESS_FLAG) != 0 ? _tag.getId() : new byte[0];

        // The layout is flags, command code, UID if addressed (8 bytes in ISO 15693), then block
        // number. That gives 3 bytes unaddressed and 11 addressed.
        byte[] command = new byte[3 + uid.length];
        command[0] = (byte) flags;
        command[1] = (byte) NFCCommands.COMMAND_READ_SINGLE_BLOCK;
        System.arraycopy(uid, 0, command, 2, uid.length);
        // Only the block number's low byte is sent, so blocks 0 to 255 can be read.
        command[2 + uid.length] = (byte) block;

        if (!_nfcV.isConnected()) {
            _nfcV.connect();
        }
        return _nfcV.transceive(command);
    }

    public void close() throws IOException {
        _nfcV.close();
    }
}

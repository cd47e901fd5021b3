/*
 * Maps NFC response error codes to readable descriptions. NFCHelper.checkForErrors takes the code
 * from the second response byte and looks it up through getErrorMessage.
 */
package com.syderia.installer.nfc;

public class NFCErrorHandler {

    public enum Error {
        COMMAND_NOT_SUPPORTED(0x01, "The command is not supported, i.e. the request code is not recognised."),
        COMMAND_IS_NOT_RECOGNIZE(0x02, "The command is not recognised, for example: a format error occurred."),
        OPTION_IS_NOT_SUPPORTED(0x03, "The option is not supported."),
        UNKNOWN_ERROR(0x0f, "Unknown error"),
        SPECIFIED_BLOCK_IS_NOT_AVAILABLE(0x10, "The specified block is not available (doesn't exist)."),
        BLOCK_ALREADY_LOCK_CANNOT_LOCK_AGAIN(0x11, "The specified block is already -locked and thus cannot be locked again"),
        BLOCK_IS_LOCK(0x12, "The specified block is locked and its content cannot be changed."),
        BLOCK_NOT_SUCCESSFULLY_PROGRAMMED( 0x13, "The specified block was not successfully programmed."),
        BLOCK_NOT_SUCCESSFULLY_LOCKED(0x14, "The specified block was not successfully locked."),
        BLOCK_IS_READ_PROTECTED(0x15, "The specified block is read-protected.");

        private final int code;
        private final String description;

        private Error(int code, String description) {
            this.code = code;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public int getCode() {
            return code;
        }

        public String toString() {
            // The code prints in decimal, so BLOCK_IS_LOCK shows as "18: The specified block is
            // locked and its content cannot be changed."
            return code + ": " + description;
        }

        /**
         * Checks every constant for a matching code. A code with no constant, such as 0x04, gives
         * the empty string, not null.
         */
        public static String getErrorMessage(int responseCode) {
            for(Error v : values()) {
                if(responseCode == v.getCode()) {
                    return v.getDescription();
                }
            }

            return "";
        }
    }
}

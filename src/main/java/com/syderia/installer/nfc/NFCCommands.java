/*
 * Shared names and numbers for NFC tag work: string keys that name tasks, command and flag values,
 * and the sector and block addresses of fields stored in tag memory. NFCHelper reads the hardware
 * ID from HID_BLOCK.
 */
package com.syderia.installer.nfc;

public class NFCCommands {

    public static final String TASK_GET_SYSTEM_INFO = "getSystemInfo";
    public static final String TASK_READ_SINGLE_BLOCK = "readSingleBlock";
    public static final String TASK_READ_MULTIPLE_BLOCK = "readMultipleBlock";
    public static final String TASK_GET_MULTISECTOR_SECURITY_STATUS = "getMultisectorSecurityStatus";

    public static final String TASK_GET_DEVICE_HID = "getFrogHID";
    public static final String TASK_GET_PERMIT_UNIQUE_ID = "getPermitUniqueID";
    public static final String TASK_PRESENT_SECTOR_PASSWORD = "presentSectorPassword";
    public static final String TASK_ACTIVATE_DEVICE = "activateFrog";
    public static final String TASK_SETUP_OFFLINE_LIGHT = "setupOfflineLight";
    public static final String TASK_DEACTIVATE_DEVICE = "deactivateFrog";
    public static final String TASK_SET_RADIO_CONFIG = "setRadioConfig";
    public static final String TASK_CHECK_IS_RF_ACTIVATED = "checkIsRfActivated";
    public static final String TASK_CONFIGURE_GATEWAY = "taskConfigureGateway";
    public static final String TASK_RESET_GATEWAY = "resetGateway";

    public static final int COMMAND_READ_SINGLE_BLOCK = 0x20;
    public static final int COMMAND_WRITE_SINGLE_BLOCK = 0x21;
    public static final int COMMAND_READ_MULTIPLE_BLOCK = 0x23;
    public static final int COMMAND_GET_SYSTEM_INFO = 0x2b;
    public static final int COMMAND_GET_MULTISECTOR_SECURITY_STATUS = 0x2c;
    /**
     * 0xB3 is above 127, so casting it to a byte gives -77, while the stored int stays 179.
     */
    public static final int COMMAND_PRESENT_SECTOR_PASSWORD = 0xB3;

    /**
     * Equals NFCConstants.STMICRO.
     */
    public static final int IC_MFG_CODE = 0x02;

    public static final int STANDARD_FLAG = 0x00;

    public static final int EXTENDED_FLAG = 0x08;

    public static final int SECTOR_PASSWORD_NUMBER = 0x01;

    /**
     * The sector and block fields below are not final. Code can change them at runtime, and every
     * reader then sees the new address.
     */
    public static int HID_SECTOR = 0;
    public static int HID_BLOCK = 0;

    public static int IS_ACTIVATED_SECTOR = 0;
    public static int IS_ACTIVATED_BLOCK = 64;

    public static int RADIO_CONFIG_SECTOR = 0;
    public static int RADIO_CONFIG_BLOCK = 65;

    public static int PROXYID_SECTOR = 0;
    public static int PROXYID_BLOCK = 72;

    /**
     * Uses the same sector and block as PROXYID.
     */
    public static int ASSOCIATED_BEACON_HID_1_SECTOR = 0;
    public static int ASSOCIATED_BEACON_HID_1_BLOCK = 72;

    public static int ASSOCIATED_BEACON_PEK_1_SECTOR = 0;
    public static int ASSOCIATED_BEACON_PEK_1_BLOCK = 80;

    public static int GPRS_USERNAME_SECTOR = 0;
    public static int GPRS_USERNAME_BLOCK = 88;

    public static int GPRS_PASSWORD_SECTOR = 0;
    public static int GPRS_PASSWORD_BLOCK = 96;

    public static int APN_SECTOR = 0;
    /**
     * Uses the same block, 80, as ASSOCIATED_BEACON_PEK_1.
     */
    public static int APN_BLOCK = 80;
}

/*
 * Builds the raw byte commands sent to the receipt printer and joins them into one buffer. Each
 * command is a short escape sequence starting with 0x1B, covering device reset, line feeds, paper
 * feed, text format, alignment and line spacing. Callers can collect the pieces in a list and
 * flatten them with the list form of concateByteArrays.
 */
package com.syderia.enforcement.model.printing;

import android.util.Log;

import java.util.List;

public class MPTConstants {
    /**
     * Divisor in calculateLinesFromMillimetres, both for the total length and for the lines
     * already used.
     */
    public static final double LineHeight = 4.5;

    /**
     * getIndex is written as the last byte of the alignment command, so Left, Center and Right
     * send 0, 1 and 2.
     */
    public enum TextAlignment {
        Left(0),
        Center(1),
        Right(2);

        private final int _index;

        private TextAlignment(int index) {
            _index = index;
        }

        public int getIndex() {
            return _index;
        }
    }

    public static byte[] getResetDeviceBytes() {
        return new byte[] { 0x1B, 0x40 };
    }

    /**
     * Returns the reset bytes followed by numLines bytes of 0x0A, so the result is numLines + 2
     * long. With 0 lines only the reset is sent, and a negative count throws
     * NegativeArraySizeException.
     */
    public static byte[] getFeedLineBytes(int numLines) {
        byte[] list = new byte[numLines];
        for (int i = 0; i < numLines; i++) {
            list[i] = 0x0A;
        }

        return concateByteArrays(getResetDeviceBytes(), list);
    }

    /**
     * Splits the feed into 3-byte commands because each one carries a single unsigned byte. For
     * example, 600 gives mult 2.35, rem 90 and listNum 3, producing two 0xFF chunks and a final
     * chunk of 90. A count of 255 or less gives one chunk holding the count itself.
     */
    public static byte[] getFeedPaperBytes(int numLines) {
        double mult = 0.0;
        Log.d("Lines", String.valueOf(numLines));
        int rem = numLines;
        if (numLines > 255) {
            mult = (double)numLines / 255;
            rem = numLines % 255;
        }

        int listNum = (int)mult + 1;
        byte[] list = new byte[listNum * 3];



        if (mult > 0) {
            // Fills every triple except the last with a full 255, and the last is written below
            // with the remainder.
            for (int i = 0; i < (listNum * 3) -3; i+=3) {
                list[i] = 0x1B;
                list[i + 1] = 0x4A;
                list[i + 2] = (byte)0xFF;
            }
        }

        list[(listNum * 3) - 3] = 0x1B;
        list[(listNum * 3) - 2] = 0x4A;
        list[(listNum * 3) - 1] = (byte)rem;

        return list;
    }

    public static byte[] concateByteArrays(byte[] array1, byte[] array2) {
        int length1 = array1.length;
        int length2 = array2.length;
        byte[] result = new byte[length1 + length2];
        System.arraycopy(array1, 0, result, 0, length1);
        System.arraycopy(array2, 0, result, length1, length2);

        return result;
    }

    /**
     * The result starts as a one-element zero array, so the output always begins with one 0 byte
     * ahead of the joined arrays, and an empty list returns just {0}.
     */
    public static byte[] concateByteArrays(List<byte[]> arrays) {
        byte[] result = new byte[1];
        for (int i = 0; i < arrays.size(); i++) {
            result = concateByteArrays(result, arrays.get(i));
        }

        return result;
    }

    /**
     * Bits run from most significant down: underline, 0, double width, double height, bold, 000.
     * Bold alone gives "00001000" = 0x08, the same as getBoldFormatBytes.
     */
    public static byte[] getFormatTextBytes(boolean isUnderlined, boolean isDoubleHeight, boolean isDoubleWidth, boolean isBold) {
        String command = "";
        command += isUnderlined ? "1" : "0";
        command += "0"; // fixed 0 bit
        command += isDoubleWidth ? "1" : "0";
        command += isDoubleHeight ? "1" : "0";
        command += isBold ? "1" : "0";
        command += "000"; // low bits fixed to 000

        byte[] header = new byte[] { 0x1B, 0x21 };
        // Parses the 8-character string in base 2. For example, underline plus bold gives
        // "10001000" = 136, stored as byte 0x88.
        byte[] command1 = new byte[] { (byte)(Integer.parseInt(command,2)) };
        return concateByteArrays(header, command1);
    }

    public static byte[] getBoldFormatBytes() {
        return new byte[] { 0x1B, 0x21, 0x08 };


    }
    public static byte[] getNormalFormatBytes() {

        return new byte[] { 0x1B, 0x21, 0x00 };
    }

    public static byte[] getTextAlignBytes(TextAlignment align) {
        return new byte[] {0x1B, 0x61, (byte)align.getIndex() };
    }

    /**
     * existingLength counts lines already used. For example, length 45 with 4 existing gives (45 -
     * 18) / 4.5 = 6. The cast truncates toward zero, and the result goes negative once the
     * existing lines exceed the length.
     */
    public static int calculateLinesFromMillimetres(double length, double existingLength) {
        return (int)((length - (LineHeight * existingLength)) / LineHeight);
    }

    /**
     * The spacing is cast to a byte, so values above 255 keep only their low 8 bits.
     */
    public static byte[] getLineSpacingBytes(int spacing) { return new byte[] { 0x1B, 0x33, (byte)spacing }; }
}

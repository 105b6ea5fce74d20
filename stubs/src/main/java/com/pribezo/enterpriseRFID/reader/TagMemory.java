// Stand-in for the reader maker's Java library (com.pribezo.enterpriseRFID): written from this program's calls.
package com.pribezo.enterpriseRFID.reader;

import com.pribezo.enterpriseRFID.util.Converters;

/**
 * A Gen2 memory mask as the AcqG2Mask attribute holds it: "bank bitPtr bitLen data…", fields
 * separated by spaces or commas ("1 32 96 E200 3412 …"). "0", "00" or "" = bank 0 (mask off).
 * Missing or bad numbers read as 0; nothing throws.
 */
public class TagMemory {

    private int bank;
    private int ptr;
    private int len;
    private String data = "";

    public TagMemory(String mask) {
        String[] f = mask == null ? new String[0] : mask.trim().split("[\\s,]+");
        bank = number(f, 0);
        ptr = number(f, 1);
        len = number(f, 2);
        StringBuilder sb = new StringBuilder();
        for (int i = 3; i < f.length; i++) {
            sb.append(f[i]);
        }
        data = Converters.reformatTagID(sb.toString());
    }

    private static int number(String[] f, int i) {
        try {
            return i < f.length ? Integer.parseInt(f[i]) : 0;
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getBank() {
        return bank;
    }

    public int getPtr() {
        return ptr;
    }

    public int getLen() {
        return len;
    }

    /** The mask data as hex in groups of four digits ("E200 3412 …"); "" when none. */
    public String getData() {
        return data;
    }
}

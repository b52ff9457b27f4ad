/*
 * Computes a table-driven 32-bit checksum over characters or bytes while counting CR, LF and
 * paired line endings. A static block builds the 256-entry table once; each update folds one value
 * into crc through that table, using a rotating salt when the index would be zero. reset clears
 * every state field and must precede a new stream.
 */
package garlemex.RTEJava;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.Checksum;

public final class scrc implements Checksum {

    private static final String COPYRIGHT = "Copyright 2003-2004 Jane Roe. " +
        "All rights reserved.";

    int nCR, nLF, nCRLF, nCRCR, nLFLF;

    private static int[] crcTable = new int[256];

    static {
        // calculate the crc table.

        int value = 0xedb88320;
        {
            // g[k] is the table entry for the single bit 0x80>>>k: each step shifts right and xors
            // the constant back in when a 1 bit falls out.
            int[] g = new int[8];
            g[0] = value;
            for (int i = 1; i < 8; i++) {
                int oldValue = value;
                value = value >>> 1;
                if ((oldValue & 1) != 0) {
                    value = value ^ 0xedb88320;
                }
                g[i] = value;
            }
            // Each entry is the xor of the g values for its set bits, so index 0x81 gets
            // g[0]^g[7]; index 0 is skipped here.
            for (int i  = 0xff; i > 0; i--) {
                int t = 0;
                for (int k = 7; k >= 0; k--) {
                    if ((i & (0x80 >>> k)) != 0) {
                        t = t ^ g[k];
                    }
                }
                crcTable[i] = t;
            }
        }
        crcTable[0] = 0x7fffffff;
    }

    private int  salt;        // salt value
    private int  crc;         // crc value

    private int nConsecCRs, nConsecLFs;

    private int lastChar;

    public scrc() {
        reset();
    }

    public void update(int ch) {
        switch (ch) {
        case '\n':
            nConsecCRs = 0;
            nLF++;
            ++nConsecLFs;
            // Every second LF in an unbroken run counts as one pair, so four LFs in a row add 2 to
            // nLFLF.
            if (nConsecLFs % 2 == 0) {
                nLFLF++;
            }
            if (lastChar == '\r') {
                nCRLF++;
            }
            break;
        case '\r':
            nConsecLFs = 0;
            nCR++;
            ++nConsecCRs;
            if (nConsecCRs % 2 == 0) {
                nCRCR++;
            }
            break;
        default:
            nConsecLFs = nConsecCRs = 0;
        }
        lastChar = ch;

        ++length;
        // Masking keeps the index in 0..255, so a negative byte from update(byte[]) gives the same
        // index as its unsigned value.
        int i = (ch ^ ((crc >>> 24) & 0xFF)) & 0xFF;

        // a zero table index is replaced by a rotating salt value
        if (i == 0) {
            // The first zero index uses salt 0, the next 1, wrapping after 255.
            i = salt;
            if (++salt >= 256) {
                salt = 0;
            }
        }
        crc = (crc << 8) ^ crcTable[i];
    }

    public void update(byte[] bits, int offset, int len) {
        for (int i = offset; i < offset + len; i++) {
            update(bits[i]);
        }
    }

    public long getValue() {
        return crc & 0xFFFFFFFFL;
    }

    public void reset() {
        salt = 0;
        crc = 0;
        length = 0;
        lastChar = 0;
        nCR = nLF = nCRLF = nCRCR = nLFLF = 0;
        nConsecLFs = nConsecCRs = 0;
    }

    public int getValueInt() {
        return crc;
    }

    public int getLengthInt() {
        return length;
    }

    private int length;

    /**
     * Discards earlier updates and returns the signed crc, not the unsigned getValue form.
     */
    public int getValue(File f) throws IOException {
        BufferedInputStream is = new BufferedInputStream(new FileInputStream(f),
        8192);
        reset();
        for(;;) {
            int c = is.read();
            if (c == -1) break;
            update(c);
        }
        is.close();
        return getValueInt();
    }
}

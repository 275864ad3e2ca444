package cn.elbetor.jcnfcscan;

import java.nio.charset.Charset;
import java.util.Calendar;

/**
 * Memory images of logger tags for the simulated tag: the 192-byte header and the records after it.
 */
class TagImage {

    static final byte TEMP_SINGLE = 0x31, TEMP = 0x32, HUM_SINGLE = 0x33, HUM = 0x34;

    final byte[] bytes = new byte[192 + 8000];

    /**
     * A tag of the given type started at 2026-03-01 08:00:00 (GMT+08:00) with a 5-minute interval,
     * limits 2..8 C and 30..70 %RH, and the given readings in tenths (humidity only for hum tags).
     */
    TagImage(byte type, int[] temps, int[] hums) {
        bytes[1] = 5;
        bytes[2] = 10;
        bytes[3] = 0x10;
        bytes[4] = 0; bytes[5] = 0; bytes[6] = 8; bytes[7] = 1; bytes[8] = 3; bytes[9] = 26;
        bytes[11] = type;
        bytes[12] = 2; bytes[13] = 8; bytes[14] = 30; bytes[15] = 70;
        bytes[16] = 1;
        recordCount(temps.length);
        bytes[23] = 4;
        bytes[26] = 21;
        text(28, 31, "Elbetor");
        text(60, 32, "ColdBox");
        text(92, 48, "Shanghai");
        text(140, 20, "SN-0001");
        text(160, 32, "vaccine");
        boolean hum = type == HUM || type == HUM_SINGLE;
        for (int i = 0; i < temps.length; i++) {
            int at = 192 + i * (hum ? 4 : 2);
            int t = temps[i] < 0 ? (-temps[i]) | 0x8000 : temps[i];
            bytes[at] = (byte) t;
            bytes[at + 1] = (byte) (t >> 8);
            if (hum) {
                bytes[at + 2] = (byte) hums[i];
                bytes[at + 3] = (byte) (hums[i] >> 8);
            }
        }
    }

    TagImage recordCount(int count) {
        bytes[19] = (byte) count;
        bytes[20] = (byte) (count >> 8);
        bytes[21] = (byte) (count >> 16);
        bytes[22] = (byte) (count >> 24);
        return this;
    }

    TagImage set(int index, int value) {
        bytes[index] = (byte) value;
        return this;
    }

    void text(int at, int length, String value) {
        byte[] b = value.getBytes(Charset.forName("GB2312"));
        System.arraycopy(b, 0, bytes, at, Math.min(length, b.length));
    }

    static String text(byte[] memory, int at, int length) {
        return new String(memory, at, length, Charset.forName("GB2312")).replace("\u0000", "").trim();
    }

    /**
     * The tag's start time as the app reads it: the header's wall clock in this machine's zone.
     */
    static long start() {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2026, Calendar.MARCH, 1, 8, 0, 0);
        return c.getTimeInMillis();
    }
}

package tw.com.jalvibex.debugger.utility.parser;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

import tw.com.jalvibex.debugger.utility.SampleGattAttributes;

/**
 * Printable text of the characteristic values the profile screens show, decoded as the Bluetooth
 * specifications lay them out: little-endian fields after a flags byte, optional fields present
 * only when their flag is set. The labels are the ones the APP_* fragments' patterns look for, one
 * field per line.
 */
public class GattValueParser {

    private static final String[] SENSOR_LOCATIONS = {"Other", "Chest", "Wrist", "Finger", "Hand", "Ear Lobe", "Foot"};
    /**
     * Lower case on purpose: APP_HTS_Fragment reads °F when the text after the degree sign
     * contains "F", so no capital F may follow it. Index 0 is reserved.
     */
    private static final String[] TEMPERATURE_TYPES = {"", "armpit", "body", "ear", "finger",
            "gastro-intestinal tract", "mouth", "rectum", "toe", "tympanum"};
    /** Blood pressure measurement status bits 0 to 5 (bits 3 and 4 are the pulse rate range). */
    private static final String[] BPM_STATUS = {"body movement", "cuff too loose", "irregular pulse",
            "pulse rate above range", "pulse rate below range", "improper position"};
    /** Record access control point request op codes 1 to 4, named in its response code. */
    private static final String[] RACP_OPS = {"", "Report stored records", "Delete stored records",
            "Abort operation", "Report number of stored records"};
    /** One word each: APP_CGM_Fragment takes the response as a single word. */
    private static final String[] RACP_CODES = {"", "Success", "OpCodeNotSupported", "InvalidOperator",
            "OperatorNotSupported", "InvalidOperand", "NoRecordsFound", "AbortUnsuccessful",
            "ProcedureNotCompleted", "OperandNotSupported"};
    private static final String[] FLOAT_SPECIALS = {"+INF", "NaN", "NRes", "Reserved", "-INF"};

    /**
     * The printable text of a value read or notified from charUuid. The strings of
     * SampleGattAttributes.printable_uuids are UTF-8 text. Any other UUID, a null value or one too
     * short for its flags gives "".
     */
    public static String printable(final UUID charUuid, final byte[] value) {
        if (charUuid == null || value == null) return "";
        if (SampleGattAttributes.printable_uuids.containsKey(charUuid))
            return new String(value, StandardCharsets.UTF_8);
        final ByteBuffer b = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
        try {
            if (charUuid.equals(SampleGattAttributes.UUID_HR_MSRMT_CHAR)) return heartRate(b);
            if (charUuid.equals(SampleGattAttributes.UUID_BODY_SENSOR_LOC_CHAR)) return name(SENSOR_LOCATIONS, u8(b));
            if (charUuid.equals(SampleGattAttributes.UUID_BATTERY_CHAR)) return u8(b) + "%";
            if (charUuid.equals(SampleGattAttributes.UUID_TEMPERATURE_MSMNT_CHAR)) return temperature(b);
            if (charUuid.equals(SampleGattAttributes.UUID_BLOOD_PRESSURE_MSMNT_CHARACTERISTIC)) return bloodPressure(b);
            if (charUuid.equals(SampleGattAttributes.UUID_CSC_MSRMT_CHAR)) return csc(b);
            if (charUuid.equals(SampleGattAttributes.UUID_RSC_MSRMT_CHAR)) return rsc(b);
            if (charUuid.equals(SampleGattAttributes.UUID_CGM_MSRMT_CHAR)) return cgm(b);
            if (charUuid.equals(SampleGattAttributes.UUID_RECORD_ACCESS_CONTROL_POINT)) return racp(b);
        } catch (BufferUnderflowException e) {
            return "";
        }
        return "";
    }

    /** Flags: bit 0 16-bit rate, bits 1-2 sensor contact, bit 3 energy expended, bit 4 RR-intervals. */
    private static String heartRate(ByteBuffer b) {
        final int flags = u8(b);
        String s = "Heart Rate Measurement: " + ((flags & 0x01) != 0 ? u16(b) : u8(b)) + " bpm";
        if ((flags & 0x04) != 0) s += "\nSensor Contact: " + ((flags & 0x02) != 0 ? "detected" : "not detected");
        if ((flags & 0x08) != 0) s += "\nEnergy Expended: " + u16(b) + " kJ";
        if ((flags & 0x10) != 0) {
            s += "\nRR Interval: " + ms(u16(b)) + " ms";
            while (b.remaining() >= 2) s += ", " + ms(u16(b)) + " ms";
        }
        return s;
    }

    /** FLOAT temperature; flags: bit 0 Fahrenheit, bit 1 time stamp, bit 2 temperature type. */
    private static String temperature(ByteBuffer b) {
        final int flags = u8(b);
        String s = medFloat(b.getInt() & 0xFFFFFFFFL, 24) + ((flags & 0x01) != 0 ? "°F" : "°C");
        if ((flags & 0x02) != 0) s += "\nTimestamp: " + dateTime(b);
        if ((flags & 0x04) != 0) s += "\nType: " + name(TEMPERATURE_TYPES, u8(b)).toLowerCase(Locale.US);
        return s;
    }

    /** Three SFLOAT pressures; flags: bit 0 kPa, bit 1 time stamp, bit 2 pulse, bit 3 user id, bit 4 status. */
    private static String bloodPressure(ByteBuffer b) {
        final int flags = u8(b);
        final String unit = (flags & 0x01) != 0 ? " kPa" : " mmHg";
        String s = "Systolic: " + sfloat(b) + unit + "\nDiastolic: " + sfloat(b) + unit + "\nMean AP: " + sfloat(b) + unit;
        if ((flags & 0x02) != 0) s += "\nTimestamp: " + dateTime(b);
        if ((flags & 0x04) != 0) s += "\nPulse: " + sfloat(b) + " bpm";
        if ((flags & 0x08) != 0) s += "\nID: " + u8(b);
        if ((flags & 0x10) != 0) {
            final int status = u16(b);
            String st = "";
            for (int i = 0; i < BPM_STATUS.length; i++)
                if ((status & (1 << i)) != 0) st += (st.length() != 0 ? ", " : "") + BPM_STATUS[i];
            s += "\nStatus: " + (st.length() != 0 ? st : "normal");
        }
        return s;
    }

    /** Flags: bit 0 wheel revolutions (uint32) and event time, bit 1 crank revolutions (uint16) and event time. */
    private static String csc(ByteBuffer b) {
        final int flags = u8(b);
        String s = "";
        if ((flags & 0x01) != 0) s += "Wheel rev: " + u32(b) + "\nwheel event time: " + ms(u16(b)) + " ms";
        if ((flags & 0x02) != 0) s += (s.length() != 0 ? "\n" : "") + "Crank rev: " + u16(b) + "\ncrank event time: " + ms(u16(b)) + " ms";
        return s;
    }

    /** Speed 1/256 m/s, cadence; flags: bit 0 stride length (1/100 m), bit 1 total distance (1/10 m), bit 2 running. */
    private static String rsc(ByteBuffer b) {
        final int flags = u8(b);
        String s = "Speed: " + String.format(Locale.US, "%.2f", u16(b) / 256.0) + " m/s\nCadence: " + u8(b) + " RPM";
        if ((flags & 0x01) != 0) s += "\nStride Length: " + String.format(Locale.US, "%.2f", u16(b) / 100.0) + " m";
        if ((flags & 0x02) != 0) s += "\nTotal Distance: " + String.format(Locale.US, "%.1f", u32(b) / 10.0) + " m";
        return s + "\nStatus: " + ((flags & 0x04) != 0 ? "RUNNING" : "WALKING");
    }

    /**
     * The first record: size, flags, SFLOAT glucose (mg/dL), time offset (minutes, shown as the
     * sequence number), the sensor status annunciation octets (flags bits 5-7), then trend (bit 0)
     * and quality (bit 1). A size beyond the value gives "".
     */
    private static String cgm(ByteBuffer b) {
        if (u8(b) > b.limit()) return "";
        final int flags = u8(b);
        String s = "Glucose concentration: " + sfloat(b) + " mg/dL\nSequence number: " + u16(b) + " min";
        final byte[] annunciation = new byte[Integer.bitCount(flags & 0xE0)];
        b.get(annunciation);
        if (annunciation.length != 0) s += "\nSensor Status Annunciation: " + ParserUtils.parse(annunciation, true);
        if ((flags & 0x01) != 0) s += "\nTrend: " + sfloat(b) + " mg/dL/min";
        if ((flags & 0x02) != 0) s += "\nQuality: " + sfloat(b) + " %";
        return s;
    }

    /** Only the two responses: 0x05 number of stored records, 0x06 response code. Requests give "". */
    private static String racp(ByteBuffer b) {
        final int opCode = u8(b);
        u8(b); // operator, always null in responses
        if (opCode == 0x05) return "Number of stored records response: " + u16(b);
        if (opCode == 0x06) return "Response Code for " + name(RACP_OPS, u8(b)) + ": " + name(RACP_CODES, u8(b));
        return "";
    }

    /** Date Time: year (uint16), month, day, hours, minutes, seconds. */
    private static String dateTime(ByteBuffer b) {
        return String.format(Locale.US, "%04d-%02d-%02d %02d:%02d:%02d", u16(b), u8(b), u8(b), u8(b), u8(b), u8(b));
    }

    private static String sfloat(ByteBuffer b) {
        return medFloat(u16(b), 12);
    }

    /**
     * IEEE 11073 SFLOAT (4-bit exponent, 12-bit mantissa) or FLOAT (8-bit exponent, 24-bit
     * mantissa), both signed, value = mantissa * 10^exponent, shown exactly. With exponent 0 the
     * five mantissas around the largest positive one are the special values.
     */
    private static String medFloat(long raw, int mantissaBits) {
        long mantissa = raw & ((1L << mantissaBits) - 1);
        final long nan = (1L << (mantissaBits - 1)) - 1;
        long exponent = raw >>> mantissaBits;
        if (exponent == 0 && mantissa >= nan - 1 && mantissa <= nan + 3)
            return FLOAT_SPECIALS[(int) (mantissa - nan + 1)];
        if (mantissa > nan) mantissa -= 1L << mantissaBits;
        final int exponentBits = mantissaBits == 12 ? 4 : 8;
        if (exponent >= 1L << (exponentBits - 1)) exponent -= 1L << exponentBits;
        return new BigDecimal(BigInteger.valueOf(mantissa), (int) -exponent).toPlainString();
    }

    /** A time in 1/1024 s as whole milliseconds. */
    private static long ms(int ticks) {
        return ticks * 1000L / 1024;
    }

    private static String name(String[] names, int i) {
        return i < names.length && names[i].length() != 0 ? names[i] : "Reserved";
    }

    private static int u8(ByteBuffer b) {
        return b.get() & 0xFF;
    }

    private static int u16(ByteBuffer b) {
        return b.getShort() & 0xFFFF;
    }

    private static long u32(ByteBuffer b) {
        return b.getInt() & 0xFFFFFFFFL;
    }
}

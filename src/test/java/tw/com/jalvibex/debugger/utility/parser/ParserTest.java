package tw.com.jalvibex.debugger.utility.parser;

import org.junit.Test;

import java.util.UUID;

import tw.com.jalvibex.debugger.utility.MyGattService;
import tw.com.jalvibex.debugger.utility.SampleGattAttributes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/**
 * The hex forms and the printable text of each parsed characteristic, on byte layouts as the
 * Bluetooth specifications define them (little-endian, flags first).
 */
public class ParserTest {

    private static byte[] b(int... v) {
        byte[] out = new byte[v.length];
        for (int i = 0; i < v.length; i++) out[i] = (byte) v[i];
        return out;
    }

    private static String p(UUID uuid, int... v) {
        return GattValueParser.printable(uuid, b(v));
    }

    @Test
    public void parseGivesDashedHexWithOrWithoutPrefix() {
        assertEquals("(0x) 01-00", ParserUtils.parse(b(0x01, 0x00), true));
        assertEquals("AB-0F", ParserUtils.parse(b(0xAB, 0x0F), false));
        assertEquals("", ParserUtils.parse(new byte[0], true));
        assertEquals("", ParserUtils.parse(null, true));
    }

    @Test
    public void parse2IsThePlainHexThatCharDesReadsBack() {
        MyGattService.CharDes d = new MyGattService.CharDes();
        d.setValueText("Hi!");
        assertEquals("486921", d.getValue());
        assertArrayEquals("Hi!".getBytes(), d.hexToByteArray());
        assertEquals("0ABC00", ParserUtils.parse2(b(0x0A, 0xBC, 0x00)));
    }

    @Test
    public void heartRate() {
        UUID u = SampleGattAttributes.UUID_HR_MSRMT_CHAR;
        // uint8 rate, no contact support, no optional fields
        assertEquals("Heart Rate Measurement: 72 bpm", p(u, 0x00, 72));
        // contact supported but not detected
        assertEquals("Heart Rate Measurement: 60 bpm\nSensor Contact: not detected", p(u, 0x04, 60));
        // uint16 rate, contact detected, energy expended, two RR-intervals (1/1024 s)
        assertEquals("Heart Rate Measurement: 300 bpm\nSensor Contact: detected\nEnergy Expended: 513 kJ"
                        + "\nRR Interval: 1000 ms, 500 ms",
                p(u, 0x1F, 0x2C, 0x01, 0x01, 0x02, 0x00, 0x04, 0x00, 0x02));
    }

    @Test
    public void bodySensorLocationAndBattery() {
        assertEquals("Chest", p(SampleGattAttributes.UUID_BODY_SENSOR_LOC_CHAR, 1));
        assertEquals("Reserved", p(SampleGattAttributes.UUID_BODY_SENSOR_LOC_CHAR, 7));
        assertEquals("85%", p(SampleGattAttributes.UUID_BATTERY_CHAR, 85));
    }

    @Test
    public void temperature() {
        UUID u = SampleGattAttributes.UUID_TEMPERATURE_MSMNT_CHAR;
        // FLOAT 366 * 10^-1 in Celsius, nothing optional
        assertEquals("36.6°C", p(u, 0x00, 0x6E, 0x01, 0x00, 0xFF));
        // negative mantissa -400 * 10^-1
        assertEquals("-40.0°C", p(u, 0x00, 0x70, 0xFE, 0xFF, 0xFF));
        // Fahrenheit with time stamp and type; the type stays lower case after the degree sign
        assertEquals("98.6°F\nTimestamp: 2024-03-05 07:08:09\nType: finger",
                p(u, 0x07, 0xDA, 0x03, 0x00, 0xFF, 0xE8, 0x07, 3, 5, 7, 8, 9, 4));
        // special value NaN (exponent 0, mantissa 0x7FFFFF)
        assertEquals("NaN°C", p(u, 0x00, 0xFF, 0xFF, 0x7F, 0x00));
    }

    @Test
    public void bloodPressure() {
        UUID u = SampleGattAttributes.UUID_BLOOD_PRESSURE_MSMNT_CHARACTERISTIC;
        // SFLOAT mmHg values, no optional fields
        assertEquals("Systolic: 120 mmHg\nDiastolic: 80 mmHg\nMean AP: 93 mmHg",
                p(u, 0x00, 120, 0x00, 80, 0x00, 93, 0x00));
        // kPa (exponent -1), time stamp, pulse, user id and status bits 0 and 3
        assertEquals("Systolic: 16.0 kPa\nDiastolic: 10.6 kPa\nMean AP: 12.4 kPa"
                        + "\nTimestamp: 2023-12-31 23:59:58\nPulse: 72 bpm\nID: 2"
                        + "\nStatus: body movement, pulse rate above range",
                p(u, 0x1F, 0xA0, 0xF0, 0x6A, 0xF0, 0x7C, 0xF0, 0xE7, 0x07, 12, 31, 23, 59, 58,
                        72, 0x00, 2, 0x09, 0x00));
        // status present with no bit set; SFLOAT +INF pulse
        assertEquals("Systolic: 120 mmHg\nDiastolic: 80 mmHg\nMean AP: 93 mmHg\nPulse: +INF bpm\nStatus: normal",
                p(u, 0x14, 120, 0x00, 80, 0x00, 93, 0x00, 0xFE, 0x07, 0x00, 0x00));
    }

    @Test
    public void cyclingSpeedAndCadence() {
        UUID u = SampleGattAttributes.UUID_CSC_MSRMT_CHAR;
        // wheel data only: uint32 revolutions, event time 2048/1024 s
        assertEquals("Wheel rev: 70000\nwheel event time: 2000 ms", p(u, 0x01, 0x70, 0x11, 0x01, 0x00, 0x00, 0x08));
        // crank data only
        assertEquals("Crank rev: 12\ncrank event time: 500 ms", p(u, 0x02, 12, 0x00, 0x00, 0x02));
        // both
        assertEquals("Wheel rev: 1\nwheel event time: 1 ms\nCrank rev: 2\ncrank event time: 999 ms",
                p(u, 0x03, 1, 0, 0, 0, 0x02, 0x00, 2, 0, 0xFF, 0x03));
    }

    @Test
    public void runningSpeedAndCadence() {
        UUID u = SampleGattAttributes.UUID_RSC_MSRMT_CHAR;
        // walking, speed 284/256 m/s, no stride length or distance
        assertEquals("Speed: 1.11 m/s\nCadence: 148 RPM\nStatus: WALKING", p(u, 0x00, 0x1C, 0x01, 148));
        // running with stride length 0.83 m and total distance 36124 dm
        assertEquals("Speed: 3.00 m/s\nCadence: 170 RPM\nStride Length: 0.83 m\nTotal Distance: 3612.4 m\nStatus: RUNNING",
                p(u, 0x07, 0x00, 0x03, 170, 83, 0x00, 0x1C, 0x8D, 0x00, 0x00));
    }

    @Test
    public void cgmMeasurement() {
        UUID u = SampleGattAttributes.UUID_CGM_MSRMT_CHAR;
        // size, flags, SFLOAT glucose, time offset in minutes
        assertEquals("Glucose concentration: 98 mg/dL\nSequence number: 15 min", p(u, 6, 0x00, 98, 0x00, 15, 0x00));
        // all three annunciation octets, trend and quality
        assertEquals("Glucose concentration: 98 mg/dL\nSequence number: 300 min"
                        + "\nSensor Status Annunciation: (0x) 01-02-03\nTrend: -1.5 mg/dL/min\nQuality: 90 %",
                p(u, 13, 0xE3, 98, 0x00, 0x2C, 0x01, 1, 2, 3, 0xF1, 0xFF, 90, 0x00));
        // a size beyond the value
        assertEquals("", p(u, 14, 0x00, 98, 0x00, 15, 0x00));
    }

    @Test
    public void recordAccessControlPointResponses() {
        UUID u = SampleGattAttributes.UUID_RECORD_ACCESS_CONTROL_POINT;
        assertEquals("Number of stored records response: 258", p(u, 0x05, 0x00, 0x02, 0x01));
        assertEquals("Response Code for Report number of stored records: NoRecordsFound", p(u, 0x06, 0x00, 0x04, 0x06));
        assertEquals("Response Code for Reserved: Reserved", p(u, 0x06, 0x00, 0x09, 0x0A));
        // a request written to the point is not a response
        assertEquals("", p(u, 0x01, 0x01));
    }

    @Test
    public void textOtherUuidsAndShortValues() {
        UUID name = UUID.fromString(SampleGattAttributes.GATT_DEVICE_NAME_CHARACTERISTIC);
        assertEquals("Pulse Oxi ü", GattValueParser.printable(name, "Pulse Oxi ü".getBytes(java.nio.charset.StandardCharsets.UTF_8)));
        assertEquals("", p(SampleGattAttributes.UUID_CGM_OPS_CONTROLPOINT_CHAR, 0x01, 0x02));
        assertEquals("", GattValueParser.printable(SampleGattAttributes.UUID_BATTERY_CHAR, null));
        // flags announce a pulse that is missing
        assertEquals("", p(SampleGattAttributes.UUID_BLOOD_PRESSURE_MSMNT_CHARACTERISTIC, 0x04, 120, 0, 80, 0, 93, 0));
    }
}

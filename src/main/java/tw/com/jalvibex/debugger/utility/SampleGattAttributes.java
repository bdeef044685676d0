/*
 * Holds Bluetooth GATT UUIDs as strings and as parsed UUID objects, plus static lookup tables
 * filled when the class loads. Field initializers and static blocks run in textual order, so each
 * block reads only constants declared above it. Callers look names up through the find methods,
 * shorten base-UUID strings for display with toShortName, test characteristics with isPrintable
 * and turn numeric status codes into labels with getErrorName. All state is static and shared, and
 * the public maps can be read or changed by any caller.
 */
package tw.com.jalvibex.debugger.utility;

import java.util.HashMap;
import java.util.UUID;

/**
 * Standard GATT UUIDs, the services the debugger supports and names for GATT status codes.
 */
public class SampleGattAttributes {
    /**
     * Maps UUID strings to display names; the three find methods and get_attributes all read this
     * one map, so a key answers the same for the service, characteristic and descriptor lookups,
     * and only the fallback text differs.
     */
    private static HashMap<String, String> attributes = new HashMap();
    /**
     * Keys are parsed UUIDs, so lookups compare by value rather than by string spelling; each
     * value is the same UUID in string form. Filled by the first static block below.
     */
    public static HashMap<UUID, String> printable_uuids = new HashMap<>();
    /**
     * Maps a service UUID to the short label for a service the debugger supports; filled by the
     * second static block.
     */
    public static HashMap<UUID, String> supported_uuids = new HashMap<>();
    /**
     * Keyed by the decimal string of a status code, not the int itself, so getErrorName must
     * convert before looking up.
     */
    private static HashMap<String, String> errorCodes = new HashMap();

    /**
     * Last group of the Bluetooth base UUID; toShortName treats any UUID string containing it as a
     * 16-bit assigned number.
     */
    private static String DEFAULT_GATT_SUFFIX = "00805f9b34fb";

    public static String GATT_HEALTH_THERMAL_SERVICE = "00001809-0000-1000-8000-00805f9b34fb";
    public static String GATT_BATTERY_SERVICE = "0000180f-0000-1000-8000-00805f9b34fb";
    public static String GATT_BATTERY_CHARACTERISTIC = "00002a19-0000-1000-8000-00805f9b34fb";
    public static String GATT_HEART_RATE_SERVICE = "0000180d-0000-1000-8000-00805f9b34fb";
    public static String GATT_HR_MSRMT_CHARACTERISTIC = "00002a37-0000-1000-8000-00805f9b34fb";
    public static String GATT_BODY_SENSOR_LOC_CHARACTERISTIC = "00002a38-0000-1000-8000-00805f9b34fb";
    public static String GATT_BLOOD_PRESSURE_SERVICE = "00001810-0000-1000-8000-00805f9b34fb";
    public static String GATT_BLOOD_PRESSURE_MSMNT_CHARACTERISTIC = "00002a35-0000-1000-8000-00805f9b34fb";
    public static String GATT_INTERMEDIATE_CUFF_PRESSURE_CHARACTERISTIC = "00002a36-0000-1000-8000-00805f9b34fb";
    public static String GATT_TEMPERATURE_MSMNT_CHARACTERISTIC = "00002a1c-0000-1000-8000-00805f9b34fb";
    public static String GATT_CYCLING_SPEED_AND_CADENCE_SERVICE = "00001816-0000-1000-8000-00805f9b34fb";
    public static String GATT_CSC_MSRMT_CHARACTERISTIC = "00002a5b-0000-1000-8000-00805f9b34fb";
    public static String GATT_RUNNING_SPEED_AND_CADENCE_SERVICE = "00001814-0000-1000-8000-00805f9b34fb";
    public static String GATT_RSC_MSRMT_CHARACTERISTIC = "00002a53-0000-1000-8000-00805f9b34fb";
    public static String GATT_HID_RPT_CHARACTERISTIC = "00002a4d-0000-1000-8000-00805f9b34fb";
    public static String GATT_CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static String GATT_DAY_DATE_TIME_CHARACTERISTIC = "00002a0a-0000-1000-8000-00805f9b34fb";
    public static String GATT_RECORD_ACCESS_CONTROL_POINT = "00002a52-0000-1000-8000-00805f9b34fb";
    public static String GATT_TEMPERATURE_TYPE = "00002a1d-0000-1000-8000-00805f9b34fb";
    public static String GATT_CGM_SERVICE = "0000181f-0000-1000-8000-00805f9b34fb";
    public static String GATT_CGM_MSRMT_CHAR = "00002aa7-0000-1000-8000-00805f9b34fb";
    public static String GATT_CGM_OPS_CONTROLPOINT_CHAR = "00002aac-0000-1000-8000-00805f9b34fb";
    /**
     * These vendor UUIDs do not use the base UUID, so toShortName returns them unchanged.
     */
    public static String GATT_DFU_SERVICE = "fdeb1001-b5a3-f393-e0a9-e50e24dcca9e";
    public static String GATT_DFU_RX_CHAR = "fdeb2001-b5a3-f393-e0a9-e50e24dcca9e";
    public static String GATT_DFU_TX_CHAR = "fdeb2002-b5a3-f393-e0a9-e50e24dcca9e";
    public static String GATT_DFU_CMD_CHAR = "fdeb2003-b5a3-f393-e0a9-e50e24dcca9e";

    public static String GATT_DEVICE_NAME_CHARACTERISTIC = "00002a00-0000-1000-8000-00805f9b34fb";
    public static String GATT_MANUFACTURER_NAME_CHARACTERISTIC = "00002a29-0000-1000-8000-00805f9b34fb";
    public static String GATT_MODEL_NUMBER_CHARACTERISTIC = "00002a24-0000-1000-8000-00805f9b34fb";
    public static String GATT_SERIAL_NUMBER_CHARACTERISTIC = "00002a25-0000-1000-8000-00805f9b34fb";
    public static String GATT_FIRMWARE_REV_CHARACTERISTIC = "00002a26-0000-1000-8000-00805f9b34fb";
    public static String GATT_HARDWARE_REV_CHARACTERISTIC = "00002a27-0000-1000-8000-00805f9b34fb";
    public static String GATT_SOFTWARE_REV_CHARACTERISTIC = "00002a28-0000-1000-8000-00805f9b34fb";

    static {
        // Reads the string constants declared above; under Java's forward-reference rule this
        // block could not sit before them.
        printable_uuids.put(UUID.fromString(GATT_DEVICE_NAME_CHARACTERISTIC), GATT_DEVICE_NAME_CHARACTERISTIC);
        printable_uuids.put(UUID.fromString(GATT_MANUFACTURER_NAME_CHARACTERISTIC), GATT_MANUFACTURER_NAME_CHARACTERISTIC);
        printable_uuids.put(UUID.fromString(GATT_MODEL_NUMBER_CHARACTERISTIC), GATT_MODEL_NUMBER_CHARACTERISTIC);
        printable_uuids.put(UUID.fromString(GATT_SERIAL_NUMBER_CHARACTERISTIC), GATT_SERIAL_NUMBER_CHARACTERISTIC);
        printable_uuids.put(UUID.fromString(GATT_FIRMWARE_REV_CHARACTERISTIC), GATT_FIRMWARE_REV_CHARACTERISTIC);
        printable_uuids.put(UUID.fromString(GATT_HARDWARE_REV_CHARACTERISTIC), GATT_HARDWARE_REV_CHARACTERISTIC);
        printable_uuids.put(UUID.fromString(GATT_SOFTWARE_REV_CHARACTERISTIC), GATT_SOFTWARE_REV_CHARACTERISTIC);
    }

    /**
     * Parsed once at class load from the string constants; a malformed string would make
     * UUID.fromString throw and class initialization fail.
     */
    public static UUID UUID_HEALTH_THERMAL_SERVICE = UUID.fromString(GATT_HEALTH_THERMAL_SERVICE);
    public static UUID UUID_TEMPERATURE_MSMNT_CHAR = UUID.fromString(GATT_TEMPERATURE_MSMNT_CHARACTERISTIC);
    public static UUID UUID_BATTERY_SERVICE = UUID.fromString(GATT_BATTERY_SERVICE);
    public static UUID UUID_BATTERY_CHAR = UUID.fromString(GATT_BATTERY_CHARACTERISTIC);
    public static UUID UUID_HEART_RATE_SERVICE = UUID.fromString(GATT_HEART_RATE_SERVICE);
    public static UUID UUID_HR_MSRMT_CHAR = UUID.fromString(GATT_HR_MSRMT_CHARACTERISTIC);
    public static UUID UUID_BODY_SENSOR_LOC_CHAR = UUID.fromString(GATT_BODY_SENSOR_LOC_CHARACTERISTIC);
    public static UUID UUID_BLOOD_PRESSURE_SERVICE = UUID.fromString(GATT_BLOOD_PRESSURE_SERVICE);
    public static UUID UUID_BLOOD_PRESSURE_MSMNT_CHARACTERISTIC = UUID.fromString(GATT_BLOOD_PRESSURE_MSMNT_CHARACTERISTIC);
    public static UUID UUID_INTERMEDIATE_CUFF_PRESSURE_CHAR = UUID.fromString(GATT_INTERMEDIATE_CUFF_PRESSURE_CHARACTERISTIC);
    public static UUID UUID_CYCLING_SPEED_AND_CADENCE_SERVICE = UUID.fromString(GATT_CYCLING_SPEED_AND_CADENCE_SERVICE);
    public static UUID UUID_CSC_MSRMT_CHAR = UUID.fromString(GATT_CSC_MSRMT_CHARACTERISTIC);
    public static UUID UUID_RUNNING_SPEED_AND_CADENCE_SERVICE = UUID.fromString(GATT_RUNNING_SPEED_AND_CADENCE_SERVICE);
    public static UUID UUID_RSC_MSRMT_CHAR = UUID.fromString(GATT_RSC_MSRMT_CHARACTERISTIC);
    public static UUID UUID_GATT_DAY_DATE_TIME_CHARACTERISTIC = UUID.fromString(GATT_DAY_DATE_TIME_CHARACTERISTIC);
    public static UUID UUID_RECORD_ACCESS_CONTROL_POINT = UUID.fromString(GATT_RECORD_ACCESS_CONTROL_POINT);
    public static UUID UUID_GATT_TEMPERATURE_TYPE = UUID.fromString(GATT_TEMPERATURE_TYPE);
    public static UUID UUID_CGM_SERVICE = UUID.fromString(GATT_CGM_SERVICE);
    public static UUID UUID_CGM_MSRMT_CHAR = UUID.fromString(GATT_CGM_MSRMT_CHAR);
    public static UUID UUID_CGM_OPS_CONTROLPOINT_CHAR = UUID.fromString(GATT_CGM_OPS_CONTROLPOINT_CHAR);
    public static UUID UUID_CCCD = UUID.fromString(GATT_CLIENT_CHARACTERISTIC_CONFIG);
    public static UUID UUID_DFU_SERVICE = UUID.fromString(GATT_DFU_SERVICE);
    public static UUID UUID_DFU_RX_CHAR = UUID.fromString(GATT_DFU_RX_CHAR);
    public static UUID UUID_DFU_TX_CHAR = UUID.fromString(GATT_DFU_TX_CHAR);
    public static UUID UUID_DFU_CMD_CHAR = UUID.fromString(GATT_DFU_CMD_CHAR);




    /**
     * Built from literals rather than from a string constant, so the class holds no string form of
     * these two UUIDs.
     */
    public static UUID UUID_GENERIC_ATTRIBUTE_SERVICE = UUID.fromString("00001801-0000-1000-8000-00805f9b34fb");
    public static UUID UUID_GENERIC_ACCESS_SERVICE = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");

    static {
        // A service with no entry here gets null from get, so callers must handle a missing label.
        supported_uuids.put(UUID_HEALTH_THERMAL_SERVICE, "HTS");
        supported_uuids.put(UUID_HEART_RATE_SERVICE, "HRS");
        supported_uuids.put(UUID_BLOOD_PRESSURE_SERVICE, "BPM");
        supported_uuids.put(UUID_CYCLING_SPEED_AND_CADENCE_SERVICE, "CSCS");
        supported_uuids.put(UUID_RUNNING_SPEED_AND_CADENCE_SERVICE, "RSCS");
        supported_uuids.put(UUID_DFU_SERVICE, "DFU");
        supported_uuids.put(UUID_CGM_SERVICE, "CGM");
    }

    /**
     * Fallback texts that keep the find methods from returning null for a key that is missing from
     * attributes.
     */
    private static String defaultServiceName = "Unknown Service";
    private static String defaultCharacteristicName = "Unknown Characteristic";
    private static String defaultDescriptorName = "Unknown Descriptor";

    /**
     * Returns the live shared map rather than a copy, so entries a caller puts change later find
     * results for every caller.
     */
    public static HashMap<String, String> get_attributes() {
        return attributes;
    }

    /**
     * An unmapped key, including null, which HashMap accepts as a lookup key, falls back to
     * defaultServiceName instead of throwing.
     */
    public static String findServiceUUID_NAME(String service_uuid) {
        String name = attributes.get(service_uuid);
        return (name == null) ? defaultServiceName : name;
    }

    /**
     * Same lookup as findServiceUUID_NAME against the same map; only the fallback text differs.
     */
    public static String findCharacteristicUUID_NAME(String characteristic_uuid) {
        String name = attributes.get(characteristic_uuid);
        return (name == null) ? defaultCharacteristicName : name;
    }

    /**
     * Same lookup again; a miss yields defaultDescriptorName.
     */
    public static String findDescriptorUUID_NAME(String descriptor_uuid) {
        String name = attributes.get(descriptor_uuid);
        return (name == null) ? defaultDescriptorName : name;
    }

    public static String toShortName(String uuid_string) {
        // The match is case-sensitive, so an uppercase UUID string is returned unchanged;
        // UUID.toString produces lowercase and does match.
        if (uuid_string.contains(DEFAULT_GATT_SUFFIX)) {
            // Characters 4 to 7 hold the 16-bit number: "00002a19-0000-1000-8000-00805f9b34fb"
            // gives "2a19", returned as "0x2A19". The DFU service UUID lacks the suffix and is
            // returned whole.
            return "0x" + uuid_string.substring(4, 8).toUpperCase();
        } else
            return uuid_string;
    }

    /**
     * Example: 133 becomes key "133" and returns "GATT ERROR"; an unlisted code such as 999
     * returns an empty string rather than null.
     */
    public static String getErrorName(int error_code){
        String key = Integer.toString(error_code);
        String name = errorCodes.get(key);
        return (name == null) ? "" : name;
    }

    public static boolean isPrintable(String uuid_str) {
        // Parsing first makes the check ignore the case of hex digits; a string that is not a UUID
        // makes fromString throw IllegalArgumentException instead of returning false.
        UUID uuid_key = UUID.fromString(uuid_str);
        // Gives a non-null value for the seven characteristics registered in the first static
        // block, plus any entries callers have added to the public map.
        String gatt_characteristic = printable_uuids.get(uuid_key);
        if (gatt_characteristic == null)
            return false;
        else
            return true;
    }

    static {
        // Keys are listed out of numeric order; each appears once, so order has no effect here,
        // though a repeated key would keep its last value.
        errorCodes.put("133", "GATT ERROR");
        errorCodes.put("135", "ILLEGAL PARAMETER");
        errorCodes.put("137", "AUTH FAIL");
        errorCodes.put("132", "BUSY");
        errorCodes.put("131", "DB FULL");
        errorCodes.put("130", "WRONG STATE");
        errorCodes.put("129", "INTERNAL ERROR");
        errorCodes.put("128", "NO RESOURCES");
        errorCodes.put("62", "CONN FAILED TO BE ESTABLISHED");
        errorCodes.put("61", "CONN TERMINATED DUE TO MIC FAILURE");
        errorCodes.put("60", "DIRECTED ADVERTISER TIMEOUT");
        errorCodes.put("59", "CONN INTERVAL UNACCEPTABLE");
        errorCodes.put("58", "CONTROLLER BUSY");
        errorCodes.put("42", "DIFFERENT TRANSACTION COLLISION");
        errorCodes.put("41", "PAIRING WITH UNIT KEY UNSUPPORTED");
        errorCodes.put("40", "INSTANT PASSED");
        errorCodes.put("36", "STATUS CODE LMP PDU NOT ALLOWED");
        errorCodes.put("34", "STATUS CODE LMP RESPONSE TIMEOUT");
        errorCodes.put("31", "STATUS CODE UNSPECIFIED ERROR");
        errorCodes.put("30", "STATUS CODE INVALID LMP PARAMETERS");
        errorCodes.put("26", "UNSUPPORTED REMOTE FEATURE");
        errorCodes.put("22", "LOCAL HOST TERMINATED CONNECTION");
        errorCodes.put("21", "REMOTE DEV TERMINATION DUE TO POWER OFF");
        errorCodes.put("20", "REMOTE DEV TERMINATION DUE TO LOW RESOURCES\t");
        errorCodes.put("19", "REMOTE USER TERMINATED CONNECTION");
        errorCodes.put("18", "STATUS CODE INVALID BTLE COMMAND PARAMETERS");
        errorCodes.put("12", "INSUFFICIENT KEY SIZE");
        errorCodes.put("14", "ERROR UNLIKELY");
        errorCodes.put("8", "CONNECTION TIMEOUT");
        errorCodes.put("1", "STATUS CODE UNKNOWN BTLE COMMAND");
        errorCodes.put("3", "WRITE NOT PERMITTED");
        errorCodes.put("2", "READ NOT PERMITTED");
        errorCodes.put("5", "INSUFFICIENT AUTHENTICATION");
        errorCodes.put("6", "REQUEST NOT SUPPORTED");
        errorCodes.put("15", "INSUFFICIENT ENCRYPTION");
        errorCodes.put("7", "INVALID OFFSET");
        errorCodes.put("13", "INVALID ATTRIBUTE LENGTH");
        errorCodes.put("143", "CONNECTION CONGESTED");
        errorCodes.put("257", "GATT FAILURE");
        errorCodes.put("16", "UNSUPPORT GRP TYPE");
        errorCodes.put("17", "INSUFFICIENT RESOURCE");
        errorCodes.put("134", "CMD_STARTED");
        errorCodes.put("136", "PENDING");
        errorCodes.put("138", "MORE");
        errorCodes.put("139", "INVALID CFG");
        errorCodes.put("140", "SERVICE STARTED");
        errorCodes.put("141", "ENCRYPTED NO MITM");
        errorCodes.put("142", "NOT ENCRYPTED");
        errorCodes.put("10", "NOT FOUND");
        errorCodes.put("11", "NOT LONG");
    }

}

/*
 * Holds the identifiers the SDK uses to recognise and talk to each supported BLE device family:
 * advertised-name strings or name regexes, GATT service and characteristic UUIDs, and default
 * values for firmware transfer. BleTools.getDeviceType matches the names, and the main service
 * UUIDs of the families are gathered into the TEMPER_SERVICEUUIDS array. Most UUIDs use the
 * standard Bluetooth base UUID, either written out or expanded from a 16-bit short form by
 * UUID_16bit_128bit. Every member is static.
 */
package com.jalnolor.bluetoothsdk.util;

import java.util.UUID;

public class BleParam {
    // 1 智能家居体温计
    public final static String BLE_THERMOMETER_NAME = "^Thermometer|^yuncheng|^she"; // 体温计蓝牙名
    /**
     * The name pattern above is applied with find() in BleTools, so a name only has to begin with
     * one of the three words. This field is built by a method call, so it is not a compile-time
     * constant. Static fields initialise in textual order, so it and the other derived UUIDs must
     * stay above the service-UUID array below, which reads them.
     */
    public final static String BLE_THERMOMETER_SERVICE_UUID = UUID_16bit_128bit("1809", true);
    public final static String FIRMWAREVERSION_CHAR_UUID = UUID_16bit_128bit("2A26", true);
    public final static String TEMP_CHAR_UUID = UUID_16bit_128bit("2A1C", true);
    public final static String ACK_CHAR_UUID = UUID_16bit_128bit("3033", true);
    public final static String TIME_SYNC_UUID = UUID_16bit_128bit("3031", true);
    public final static String TEMP_UNIT_UUID = UUID_16bit_128bit("3034", true);
    public final static String BLE_DEVICE_INFORMATION_OAD_REQUEST_CHARACTERISTIC_UUID = "f000ffc1-0451-4000-b000-000000000000";// 蓝牙设备升级特征值
    public final static String BLE_DEVICE_INFORMATION_OAD_IMAGE_BLOCK_REQUEST_CHARACTERISTIC_UUID = "f000ffc2-0451-4000-b000-000000000000";// 蓝牙设备升级读取Image特征值


    public final static int FIRMWARE_IMAGE_REVERSION_A = 0;
    public final static int FIRMWARE_IMAGE_REVERSION_B = 1;

    // 2 EWQ红外测温仪
    public final static String BLE_EWQ_NAME = ".*IR Thermo.*"; // EWQ体温枪蓝牙名
    public final static String EWQ_THERMOMETER_SERVICE_UUID = UUID_16bit_128bit("FEBA", true);
    /**
     * A full 128-bit UUID that is not built on the base UUID, written in uppercase.
     * UUID.fromString accepts either case.
     */
    public final static String EWQ_TEMPERATURE_CHAR_UUID = "0000FEC8-FEBA-F1F1-99C0-7E0CE07D0C03";
    public final static String EWQ_FMW_VERSION_CHAR_UUID = UUID_16bit_128bit("2A24", true);

    // 3 3代温度计
    public final static String BLE_AKY3_NAME = "yuncheng_a33";
    // 4 4代温度计
    public final static String BLE_AKY4_NAME = "YC-K399B";
    /**
     * Shared by both AKY generations. The two name strings above are tested with startsWith, so a
     * device name only needs to begin with them.
     */
    public final static String AKY_THERMOMETER_SERVICE_UUID = UUID_16bit_128bit("FFE0", true);
    public final static String AKY_SEND_UUID = UUID_16bit_128bit("FFE1", true);
    public final static String AKY_RECEIVE_UUID = UUID_16bit_128bit("FFE2", true);

    public final static UUID SPOTA_SERVICE_UUID = UUID.fromString("0000fef5-0000-1000-8000-00805f9b34fb");
    public final static UUID SPOTA_MEM_DEV_UUID = UUID.fromString("8082caa8-41a6-4021-91c6-56f9b954cc34");
    public final static UUID SPOTA_GPIO_MAP_UUID = UUID.fromString("724249f0-5eC3-4b5f-8804-42345af08651");
    public final static UUID SPOTA_MEM_INFO_UUID = UUID.fromString("6c53db25-47a1-45fe-a022-7c92fb334fd4");
    public final static UUID SPOTA_PATCH_LEN_UUID = UUID.fromString("9d84b9a3-000c-49d8-9183-855b673fda31");
    public final static UUID SPOTA_PATCH_DATA_UUID = UUID.fromString("457871e8-d516-4ca1-9116-57d0b17b9cb2");
    public final static UUID SPOTA_SERV_STATUS_UUID = UUID.fromString("5f78df94-798c-46f5-990a-b3eb6a065c88");

    /**
     * CLIENT_CONFIG_DESCRIPTOR and DESC_CCC hold the same value, so code using either one finds
     * the same descriptor.
     */
    public final static UUID CLIENT_CONFIG_DESCRIPTOR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    public final static UUID DESC_CCC = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final static int DEFAULT_MTU = 23;
    /**
     * 23 - 3 = 20: the default ATT MTU minus the 3-byte write header leaves 20 bytes of payload
     * per write.
     */
    public final static int DEFAULT_FILE_CHUNK_SIZE = DEFAULT_MTU - 3;
    public final static int MEMORY_TYPE_SYSTEM_RAM = 0x01;
    public final static int MEMORY_TYPE_RETENTION_RAM = 0x02;
    public final static int MEMORY_TYPE_SPI = 0x03;
    public final static int MEMORY_TYPE_I2C = 0x04;
    public final static int DEFAULT_MEMORY_TYPE = MEMORY_TYPE_SPI;
    public final static int DEFAULT_MISO_VALUE = 3;
    public final static int DEFAULT_MOSI_VALUE = 0;
    public final static int DEFAULT_CS_VALUE = 1;
    public final static int DEFAULT_SCK_VALUE = 4;
    /**
     * Kept as text, unlike the int defaults around it, and the I2C address below is also a hex
     * string, so readers must parse these two.
     */
    public final static String DEFAULT_BLOCK_SIZE_VALUE = "240";
    public final static int DEFAULT_MEMORY_BANK = 0;
    public final static String DEFAULT_I2C_DEVICE_ADDRESS = "0x50";
    public final static int DEFAULT_SCL_GPIO_VALUE = 2;
    public final static int DEFAULT_SDA_GPIO_VALUE = 3;

    public final static int MEMORY_TYPE_SUOTA_INDEX = 100;
    public final static int MEMORY_TYPE_SPOTA_INDEX = 101;

    public final static int MEMORY_TYPE_EXTERNAL_I2C = 18;
    public final static int MEMORY_TYPE_EXTERNAL_SPI = 19;

    /**
     * Wraps a 16-bit short UUID in the Bluetooth base UUID and then changes the case of the whole
     * string. For example, "2A1C" with true gives "00002a1c-0000-1000-8000-00805f9b34fb". The
     * input is inserted as given, so it must be exactly four hex digits for UUID.fromString to
     * parse the result.
     */
    public static String UUID_16bit_128bit(String uuid_16, boolean isLowCase) {
        if (isLowCase) {
            return ("0000" + uuid_16 + "-0000-1000-8000-00805f9b34fb").toLowerCase();
        } else {
            return ("0000" + uuid_16 + "-0000-1000-8000-00805f9b34fb").toUpperCase();
        }
    }


    // 5 TXY LJ
    public final static String BLE_TXY_LJ_NAME = "MD1000AF4"; // TXY LJ蓝牙名
    /**
     * Compared with equalsIgnoreCase, so only this exact name, in any letter case, selects the 168
     * variant. The plain name above is matched the same way and does not pick up names that merely
     * start with it.
     */
    public final static String BLE_TXY_LJ_NAME_168 = "MD1000AF4_FD-168";
    public final static String TXY_LJ_SERVICE_UUID = "00005500-D102-11E1-9B23-00025B00A5A5";
    public final static String TXY_LJ_RECEIVE_UUID = "00005501-D102-11E1-9B23-00025B00A5A5";
    public final static String TXY_LJ_SEND_UUID = "00005502-D102-11E1-9B23-00025B00A5A5";

    // 6 TXY P811
    public final static String BLE_TXY_P811_NAME = "FHR-666(BLE)"; // TXY P811蓝牙名
    /**
     * This service UUID is uppercase while the receive-side UUIDs below are lowercase.
     * UUID.fromString ignores case, but a plain String comparison against them would not.
     */
    public final static String TXY_P811_SERVICE_UUID = "0000AF30-0000-1000-8000-00805F9B34FB";
    public final static String TXY_P811_SERVICE_RECEIVE_UUID = "0000ae30-0000-1000-8000-00805f9b34fb";
    public final static String TXY_P811_RECEIVE_UUID = "0000AE02-0000-1000-8000-00805F9B34FB";


    // 7 iFever
    public final static String BLE_IFEVER_TEM_TICK_NAME = "iFever"; // iFever蓝牙名
    /**
     * This string is identical to PAPER_BOX_LD_SERVICE_UUID1, and FFF1 equals
     * PAPER_BOX_LD_RECEIVE_UUID, so a UUID alone cannot tell these two families apart. The device
     * name has to.
     */
    public final static String IFEVER_TEM_TICK_SERVICE_UUID = "0000fff0-0000-1000-8000-00805f9b34fb";
    public final static String IFEVER_TEM_TICK_FFF1_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
    public final static String IFEVER_TEM_TICK_FFF2_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
    public final static String IFEVER_TEM_TICK_FFF3_UUID = "0000fff3-0000-1000-8000-00805f9b34fb";
    public final static String IFEVER_TEM_TICK_FFF4_UUID = "0000fff4-0000-1000-8000-00805f9b34fb";
    public final static String IFEVER_TEM_TICK_FFF5_UUID = "0000fff5-0000-1000-8000-00805f9b34fb";

    // 所有支持设备的服务UUID
    public final static UUID[] TEMPER_SERVICEUUIDS = new UUID[]{
            UUID.fromString(BLE_THERMOMETER_SERVICE_UUID),
            UUID.fromString(EWQ_THERMOMETER_SERVICE_UUID),
            UUID.fromString(AKY_THERMOMETER_SERVICE_UUID),
            UUID.fromString(TXY_LJ_SERVICE_UUID),
            UUID.fromString(IFEVER_TEM_TICK_SERVICE_UUID),
            UUID.fromString(BleParam.PAPER_BOX_SERVICE_UUID),
            UUID.fromString(TXY_P811_SERVICE_UUID),
            UUID.fromString(BleParam.PAPER_BOX_LD_SERVICE_UUID)
    };
    // paper strip box
    public final static String BLE_PAPER_BOX_NAME = "^YCA1|^ESP32";
    public final static String BLE_PAPER_BOX_OTA_NAME = "OTA";
    /**
     * Initialised from a literal, so it is a compile-time constant and the array above can read it
     * even though it is declared later. The same holds for PAPER_BOX_LD_SERVICE_UUID. Names in
     * this family are matched by the pattern above with find(), so they must begin with YCA1 or
     * ESP32.
     */
    public final static String PAPER_BOX_SERVICE_UUID = "39FC2DC8-558F-4548-B663-A60686E5F0C2";
    public final static String PAPER_BOX_RECEIVE_UUID = "BEB5483E-36E1-4688-B7F5-EA07361B26A8";
    /**
     * The OTA transmit and receive characteristics are kept as UUID objects, unlike this family's
     * other identifiers, which are strings.
     */
    public final static UUID PAPER_BOX_OTA_TX_UUID = UUID.fromString("fb1e4002-54ae-4a28-9f74-dfccb248601d");
    public final static UUID PAPER_BOX_OTA_RX_UUID = UUID.fromString("fb1e4003-54ae-4a28-9f74-dfccb248601d");

    // paper strip box LD
    public final static String BLE_PAPER_BOX_LD_NAME = "USeed-V3-";
    /**
     * The LD name prefix above is tested with startsWith, and getDeviceType checks it only after
     * the paper-box regex.
     */
    public final static String PAPER_BOX_LD_SERVICE_UUID = "000000ff-0000-1000-8000-00805f9b34fb";
    public final static String PAPER_BOX_LD_SERVICE_UUID1 = "0000fff0-0000-1000-8000-00805f9b34fb";
    public final static String PAPER_BOX_LD_RECEIVE_UUID = "0000fff1-0000-1000-8000-00805f9b34fb";
    public final static String PAPER_BOX_LD_SEND_UUID = "0000fff2-0000-1000-8000-00805f9b34fb";
}

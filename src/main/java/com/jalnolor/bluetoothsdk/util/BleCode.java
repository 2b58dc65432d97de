/*
 * Maps numeric result codes to messages for the user. Messages for the SDK's own negative codes
 * come from string resources and exist only after init has run with a Context. The same call fills
 * the maps of upload and image error texts with fixed English strings. Two switch-based lookups
 * translate device result codes and return a generic English text for any code they do not list.
 */
package com.jalnolor.bluetoothsdk.util;

import android.content.Context;

import com.jalnolor.bluetoothsdk.R;

import java.util.HashMap;
import java.util.Map;

public class BleCode {
    /**
     * Filled only by init. Until then, getMessage returns null for every code.
     */
    private static Map<Integer, String> codes = new HashMap<>();

    public static final HashMap<Integer, String> oadErrors = new HashMap<>();
    /**
     * Both maps are keyed by the code values written in init. A repeated init only overwrites the
     * same entries with the same text.
     */
    public static final HashMap<Integer, String> oTaErrors = new HashMap<>();

    // 自定义错误  均为负值
    public static final int CODE_ERROR = -1;
    public static final int CODE_MAC_ADDRESS_ERROR = -2;
    public static final int CODE_LOCATION_SWITCH_CLOSE = -3;
    public static final int CODE_LOST_LOCATION_PERMISSION = -4;
    public static final int CODE_BLE_SWITCH_CLOSE = -5;
    public static final int CODE_COMMAND_NOT_SUPPORT = -6;
    //Device disconnect
    public static final int CODE_DEVICE_DISCONNECT = -7;
    //Device count over limit
    public static final int CODE_DEVICE_COUNT_OVER_LIMIT = -8;
    //蓝牙连接失败
    public static final int CODE_BLE_FAIL = -9;
    //连接网络失败
    public static final int CODE_NET_FAIL = -10;

    // oTa ERROR
    //需要将手环连接到电源
    public static final int CODE_DEVICE_OTA_NOT_POWER = 0x02;

    //oad error
    public static final int CODE_DEVICE_OAD_NOT_SUPPORT = -1;
    public static final int CODE_DEVICE_OAD_PARAM_ERROR = -2;
    public static final int CODE_DEVICE_OAD_IMG_FILE_ERROR = -3;

    /**
     * Not added to codes by init; only getPaperBoxMessage has a text for it.
     */
    public static final int CODE_CARD_EXPIRE = -11;

    /**
     * CODE_DEVICE_COUNT_OVER_LIMIT and CODE_CARD_EXPIRE get no entry in codes, so getMessage
     * answers them with the generic error text.
     */
    public static void init(Context context){
        codes.put(CODE_ERROR, context.getString(R.string.msg_unknow_error));
        codes.put(CODE_MAC_ADDRESS_ERROR, context.getString(R.string.msg_mac_address_error));
        codes.put(CODE_LOCATION_SWITCH_CLOSE, context.getString(R.string.msg_location_off_error));
        codes.put(CODE_LOST_LOCATION_PERMISSION, context.getString(R.string.msg_lost_permission_error));
        codes.put(CODE_BLE_SWITCH_CLOSE, context.getString(R.string.msg_ble_close_error));
        codes.put(CODE_COMMAND_NOT_SUPPORT, context.getString(R.string.msg_command_error));
        codes.put(CODE_DEVICE_DISCONNECT, context.getString(R.string.msg_device_disconnect));
        codes.put(CODE_BLE_FAIL, context.getString(R.string.ble_fail));
        codes.put(CODE_NET_FAIL, context.getString(R.string.net_fail));
        /**
         * oTa Errors
         */
        oTaErrors.put(0x02, "Connect the device to the power source, and then start OTA");
        oTaErrors.put(0x03, "Forced exit of SPOTA service.");
        oTaErrors.put(0x04, "Patch Data CRC mismatch.");
        oTaErrors.put(0x05, "Received patch Length not equal to PATCH_LEN characteristic value.");
        oTaErrors.put(0x06, "External Memory Error. Writing to external device failed.");
        oTaErrors.put(0x07, "Internal Memory Error. Not enough internal memory space for patch.");
        oTaErrors.put(0x08, "Invalid memory device.");
        oTaErrors.put(0x09, "Application error.");
        // Errors specific to SUOTA
        oTaErrors.put(0x11, "Invalid image bank.");
        oTaErrors.put(0x12, "Invalid image header.");
        oTaErrors.put(0x13, "Invalid image size.");
        oTaErrors.put(0x14, "Invalid product header.");
        oTaErrors.put(0x15, "Same Image Error.");
        oTaErrors.put(0x16, "Failed to read from external memory device.");
        // Generic error
        oTaErrors.put(0x01, "SPOTA service started instead of SUOTA.");
        oTaErrors.put(0xFFFF, "Communication error.");
        oTaErrors.put(0xFFFE, "The remote device does not support SUOTA.");

        /**
         * oad Errors
         */
        oadErrors.put(CODE_DEVICE_OAD_NOT_SUPPORT, "The remote device does not support OAD.");
        oadErrors.put(CODE_DEVICE_OAD_PARAM_ERROR, "Invalid image bank.");
        oadErrors.put(CODE_DEVICE_OAD_IMG_FILE_ERROR, "Invalid image size.");
    }

    /**
     * Unknown codes fall back to the CODE_ERROR message, so getMessage(-8) returns the same text
     * as getMessage(-1).
     */
    public static String getMessage(int code){
        if(codes.containsKey(code)){
            return codes.get(code);
        }
        return codes.get(CODE_ERROR);
    }

    /**
     * Translates device result codes into Chinese messages. 162 and 172 share one message, and so
     * do 712 and 722. The only negative cases are CODE_CARD_EXPIRE (-11) and -100.
     */
    public static String getPaperBoxMessage(int code){
        switch (code){
            case 1:
                return "发送的指令错误";
            case 21:
                return "选择区域不能为 0";
            case 22:
                return "选择区域超出范围";
            case 23:
                return "读取校准数据失败";
            case 43:
                return "检测 ID 长度不符";
            case 93:
                return "未插卡";
            case 94:
                return "未设置检测ID";
            case 95:
                return "未设置孵育时间";
            case 162:
            case 172:
                return "当前不存在需要同步的数据";
            case 182:
                return "不存在需要删除的数据";
            case 202:
                return "未检测到T线和C线，如果T线和C线存在，请重新插卡识别";
            case 203:
                return "未检测到T线，如果T线存在，请重新插卡识别";
            case 703:
                return "拍照失败";
            case 712:
            case 722:
                return "当前不存在需要同步的数据";
            case 692:
                return "试剂卡不存在";
            case 1363:
                return "读取卡信息失败";
            case 1364:
                return "卡拔出";
            case 1365:
                return "卡拔出并停止了检测";
            case 1366:
                return "反应时间错误";
            case 1367:
                return "批次信息错误";
            case 2401:
                return "设备空间不足";
            case 693:
                return "测试时间不能为0";
            case CODE_CARD_EXPIRE:
                return "试纸卡已过期";
            case -100:
                return "解析试纸结果错误";

        }
        // Every listed case returns, so only unlisted codes reach here, 0 included.
        return "unknown error";
    }

    /**
     * A separate table for another code set: 4100 to 4105 describe test stages rather than
     * failures. Here 43 means the card was removed, unlike 43 in getPaperBoxMessage, so callers
     * must use the table that matches where the code came from.
     */
    public static String getPaperBoxLDMessage(int code){
        switch (code){
            case 4100:
                return "准备中";
            case 4101:
                return "准备条码";
            case 4102:
                return "孵化中";
            case 4103:
                return "计算中";
            case 4104:
                return "显示项目";
            case 4105:
                return "显示结果";
            case 41:
                return "自检异常";
            case 42:
                return "条码异常";
            case 43:
                return "卡拔出";
            case 44:
                return "有效期异常";
            case 45:
                return "未检测到有效值，请重新测试！";
            default:
                return "unknown error";
        }
    }
}

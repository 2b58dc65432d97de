/*
 * Classifies a scanned device by its advertised name into one of the TYPE_ codes and maps a
 * firmware version string to a hardware generation. It also checks what scanning needs on the
 * phone: the location service, location or Bluetooth permissions, background location, and whether
 * the adapter is on. The environment checks share one gate. The Android 12 (API 31, S)
 * Bluetooth-permission rules apply only when both the app's target SDK and the running OS are at
 * least S, and the older location-based rules apply otherwise. A null context counts as satisfied.
 */
package com.jalnolor.bluetoothsdk.util;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;
import android.text.TextUtils;

import com.jalnolor.bluetoothsdk.BleConnectManager;

import java.util.regex.Pattern;

public class BleTools {

    // 未知设备类型
    public final static int TYPE_UNKNOWN = 0x0;
    // 1 智能家居体温计
    public final static int TYPE_SMART_THERMOMETER = 0x1;
    // 2 基础温度计
    public final static int TYPE_BASE_THERMOMETER = 0x2;
    // 3 EWQ温度计
    public final static int TYPE_EWQ = 0x3;
    // 4 3代温度枪
    public final static int TYPE_AKY_3 = 0x4;
    // 5 4代温度枪
    public final static int TYPE_AKY_4 = 0x5;
    // 6 TXY LJ
    public final static int TYPE_LJ_TXY = 0x6;
    // 7 iFever
    public final static int TYPE_IFEVER_TEM_TICK = 0x7;

    // 8 TXY LJ 168
    public final static int TYPE_LJ_TXY_168 = 0x8;

    // 9 试纸盒子
    public final static int TYPE_PAPER_BOX = 0x9;
    // 10 TXY P811
    public final static int TYPE_TXY_P811 = 0x0A;

    // 11 试纸盒子 LD
    public final static int TYPE_PAPER_BOX_LD = 0x0B;

    // 体温计硬件版本
    public final static int HW_GENERATION_1 = 0x01;
    public final static int HW_GENERATION_2 = 0x02;
    public final static int HW_GENERATION_3 = 0x03;
    public final static int HW_GENERATION_4 = 0x04;


    /**
     * 判断手机定位功能是否开启
     *
     * @return true 表示开启
     */
    public static boolean isLocationEnable(Context context) {
        // A null context is treated as "enabled", so callers without a context are not blocked.
        if (null == context) {
            LogUtils.d("Location service: no need to open");
            return true;
        }
        // Location is skipped only when target and OS are both S or higher. For example, an app
        // targeting 30 on an Android 12 phone still takes this branch because 30 < 31.
        if (BleTools.getTargetSdkVersionCode(context) < Build.VERSION_CODES.S || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            boolean locationEnable;
            // From M upward, either the network provider or GPS being on is enough. Below M the
            // method returns true without checking.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                LocationManager locationManager = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);
                // 网络定位和GPS定位
                boolean network = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
                boolean gps = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
                locationEnable = network || gps;
                if (!locationEnable) {
                    LogUtils.e("Location service: need to open");
                } else {
                    LogUtils.d("Location service: no need to open");
                }

                return locationEnable;
            } else {
                LogUtils.d("Location service: no need to open");
                return true;
            }
        } else {
            LogUtils.d("Location service: Android 12 no need to open");
            return true;
        }

    }

    /**
     * 获取应用的targetSdkVersion
     *
     * @param context 上下文
     * @return targetSdkVersion
     */
    public static int getTargetSdkVersionCode(Context context) {
        // Dereferences context directly, so callers must check it for null first, as the methods
        // here do.
        return context.getApplicationInfo().targetSdkVersion;
    }

    /**
     * 判断蓝牙相关权限是否开启
     *
     * @param context 上下文
     * @return 是否开启了
     */
    public static boolean checkBlePermission(Context context) {
        if (context == null) {
            LogUtils.d("no need to request location permission");
            return true;
        }
        // Same S gate as isLocationEnable. On the location path, both coarse and fine location
        // must be granted, and missing either returns false. Below M, runtime permissions do not
        // apply and the method falls through to true.
        if (BleTools.getTargetSdkVersionCode(context) < Build.VERSION_CODES.S || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    LogUtils.e("need to request location permission");
                    return false;
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED
                        || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) {
                    LogUtils.e("need to request location permission");
                    return false;
                }
            }
        } else {
            // On the S path, all three Bluetooth runtime permissions are required. Any one missing
            // returns false.
            if (context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                    != PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(Manifest.permission.BLUETOOTH_SCAN)
                    != PackageManager.PERMISSION_GRANTED
                    || context.checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE)
                    != PackageManager.PERMISSION_GRANTED) {
                LogUtils.d("Location service: Android 12 not need to request location permission");
                return false;
            }
        }

        LogUtils.d("no need to request location permission");
        return true;
    }

    /**
     * 检查后台是否授权
     * <p>
     * api 大于等于29 需要单独授权
     */
    public static boolean checkBackgroundBlePermission(Context context) {
        if (null == context) {
            LogUtils.d("no need to request background location permission");
            return true;
        }
        // Under the Android 12 Bluetooth permissions, background location is not checked at all.
        if (BleTools.getTargetSdkVersionCode(context) >= Build.VERSION_CODES.S && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            LogUtils.d("no need to request background location permission");
            return true;
        }

        // From Q, background location is a separate grant on top of the foreground ones. Below Q,
        // it comes with them, so the method returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (context.checkSelfPermission(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                    == PackageManager.PERMISSION_GRANTED) {
                LogUtils.d("no need to request background location permission");
                return true;
            }
            LogUtils.e("need to request background location permission");
            return false;
        } else {
            LogUtils.d("no need to request background location permission");
            return true;
        }

    }

    /**
     * 判断手机蓝牙功能是否开启
     *
     * @return true 表示开启
     */
    public static boolean checkBleEnable() {
        // The adapter comes from the BleConnectManager singleton. A null adapter is reported the
        // same way as a disabled one.
        BluetoothAdapter bluetoothAdapter = BleConnectManager.getInstance().getBleAdapter();
        boolean result = true;
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            result = false;
        }

        if (!result) {
            LogUtils.e("Phone bluetooth module is not available");
        } else {
            LogUtils.d("Phone bluetooth module is available");
        }
        return result;
    }

    /**
     * 打开手机蓝牙功能
     */
    public static boolean openBleEnable(Activity activity, int requestCode) {
        BluetoothAdapter bluetoothAdapter = BleConnectManager.getInstance().getBleAdapter();
        boolean result = true;
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            result = false;
        }
        // Returns true only when the adapter is already on. Otherwise it may launch the system
        // enable dialog and still return false, and the user's answer arrives through the
        // activity's result callback with requestCode. When the adapter is off, activity is
        // dereferenced, so it must be non-null.
        if (!result) {
            LogUtils.e("Phone bluetooth module is not available");
            //若未打开，等待用户的操作之后再进行下一步操作
            if (BleTools.getTargetSdkVersionCode(activity) < Build.VERSION_CODES.S || Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                activity.startActivityForResult(enableBtIntent, requestCode);
            } else {
                // On the S path, the dialog is launched only if BLUETOOTH_CONNECT is granted.
                // Otherwise nothing is shown and the method just returns false.
                if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        == PackageManager.PERMISSION_GRANTED) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    activity.startActivityForResult(enableBtIntent, requestCode);
                }

            }
            return false;
        } else {
            LogUtils.d("Phone bluetooth module is available");

        }
        return true;
    }

    /**
     * 获得设备类型
     *
     * @param devName 设备名称
     */
    public static int getDeviceType(String devName) {
        // Null or empty names are UNKNOWN. Order matters below: exact case-insensitive names
        // first, then case-sensitive prefixes, then regexes, so the first match wins.
        if (TextUtils.isEmpty(devName)) {
            return TYPE_UNKNOWN;
        }
        if (BleParam.BLE_TXY_LJ_NAME.equalsIgnoreCase(devName)) {
            return TYPE_LJ_TXY;
        }
        if (BleParam.BLE_TXY_LJ_NAME_168.equalsIgnoreCase(devName)) {
            return TYPE_LJ_TXY_168;
        }
        if (BleParam.BLE_TXY_P811_NAME.equalsIgnoreCase(devName)) {
            return TYPE_TXY_P811;
        }
        // Must stay above the thermometer regex. "yuncheng_a33..." also begins with "yuncheng", so
        // "yuncheng_a33_01" gives TYPE_AKY_3, while "yuncheng_x" falls through to
        // TYPE_SMART_THERMOMETER.
        if (devName.startsWith(BleParam.BLE_AKY3_NAME)) {
            return TYPE_AKY_3;
        }
        if (devName.startsWith(BleParam.BLE_AKY4_NAME)) {
            return TYPE_AKY_4;
        }

        if (BleParam.BLE_IFEVER_TEM_TICK_NAME.equalsIgnoreCase(devName)) {
            return TYPE_IFEVER_TEM_TICK;
        }

        // Each regex is compiled on every call. find() with the ^ anchors means the name must
        // start with one of the alternatives.
        if (Pattern.compile(BleParam.BLE_THERMOMETER_NAME).matcher(devName).find()) {
            // 广播名以Thermometer|yuncheng|she开头的过滤为温度计
            return TYPE_SMART_THERMOMETER;
        }
        // The EWQ pattern matches "IR Thermo" anywhere, case-sensitively. For example, "My IR
        // Thermo 2" gives TYPE_EWQ.
        if (Pattern.compile(BleParam.BLE_EWQ_NAME).matcher(devName).find()) {
            return TYPE_EWQ;
        }
        // For example, "ESP32-box" gives TYPE_PAPER_BOX. It is checked before the LD prefix, so an
        // LD name that also began with YCA1 or ESP32 would be classified here.
        if (Pattern.compile(BleParam.BLE_PAPER_BOX_NAME).matcher(devName).find()) {
            return TYPE_PAPER_BOX;
        }

        if (devName.startsWith(BleParam.BLE_PAPER_BOX_LD_NAME)) {
            return TYPE_PAPER_BOX_LD;
        }
        return TYPE_UNKNOWN;
    }

    /**
     * 获得设备硬件版本
     */
    public static int getDeviceHardVersion(int type, String version) {
        // Only smart thermometers derive their generation from the version string. Every other
        // type is fixed at generation 1, whatever version is passed.
        if (type == TYPE_SMART_THERMOMETER) {
            return getDeviceVersion(version);
        } else {
            return HW_GENERATION_1;
        }
    }

    /**
     * 获得设备版本
     * <p>
     * 如数字1返回的就是1 数字2返回的就是2
     * 默认是数字3的
     */
    public static int getDeviceVersion(String hardVersion) {
        // Defaults to generation 3, which is kept for empty input, any leading number other than 1
        // or 2 (including 3 and 4), and unparsable text.
        int deviceHardVersion = HW_GENERATION_3;
        if (!TextUtils.isEmpty(hardVersion)) {
            try {
                // Only the text before the first dot is parsed. For example, "2.0.5" gives 2 and
                // so HW_GENERATION_2, and "4.1" gives 4 and so stays HW_GENERATION_3.
                int versionNum = Integer.valueOf(hardVersion.split("\\.")[0]);
                if (versionNum == 1) {
                    deviceHardVersion = HW_GENERATION_1;
                } else if (versionNum == 2) {
                    deviceHardVersion = HW_GENERATION_2;
                }

            } catch (Exception e) {
                // A NumberFormatException, for example from "abc" or " 2.0" with a leading space,
                // is logged with the raw input, and the default generation 3 is returned.
                e.printStackTrace();
                LogUtils.d("\u89e3\u6790\u7248\u672c\u53f7\u5f02\u5e38\uff1a" + hardVersion);
            }

        }

        return deviceHardVersion;
    }
}

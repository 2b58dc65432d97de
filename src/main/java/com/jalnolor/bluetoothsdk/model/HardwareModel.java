/*
 * Persists HardwareInfo entries as one JSON array string under the key HardwareData in the private
 * preferences file HardwareDataSDKPref. Every method reads the whole list afresh through
 * hardwareList. Update and delete then change that list in memory and write it all back with a
 * synchronous commit. Entries are matched using HardwareInfo's equals.
 */
package com.jalnolor.bluetoothsdk.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jalnolor.bluetoothsdk.info.HardwareInfo;

import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * 管理绑定设备的model层
 */
public class HardwareModel {
    public static ArrayList<HardwareInfo> hardwareList(Context context) {
        ArrayList<HardwareInfo> hardwareInfos = new ArrayList<>();
        SharedPreferences mSpHardware = context.getSharedPreferences("HardwareDataSDKPref", Context.MODE_PRIVATE);
        String hardwareData = mSpHardware.getString("HardwareData", "");
        // A missing key or an empty string yields an empty list without any parsing.
        if (TextUtils.isEmpty(hardwareData)) {
            return hardwareInfos;
        }
        Gson gson = new Gson();
        Type type = new TypeToken<ArrayList<HardwareInfo>>() {
        }.getType();
        ArrayList<HardwareInfo> list = gson.fromJson(hardwareData, type);
        hardwareInfos.addAll(list);
        return hardwareInfos;
    }

    public static ArrayList<HardwareInfo> thermometerList(Context context) {//返回体温计填充结果
        ArrayList<HardwareInfo> list = hardwareList(context);
        ArrayList<HardwareInfo> thermometerList = new ArrayList<>();
        for (int i = 0; i < list.size(); i++) {
            HardwareInfo hardwareInfo = list.get(i);
            // Keeps only the entries whose hardType is exactly 1.
            if (hardwareInfo.getHardType() == 1) {
                thermometerList.add(hardwareInfo);
            }
        }
        return thermometerList;
    }

    public static void updateHardwareInfo(Context context, HardwareInfo hardwareInfo) {
        ArrayList<HardwareInfo> list = hardwareList(context);
        // An equal entry is replaced at its old position, otherwise the new one is appended; for
        // example, [A, B] updated with B' equal to B becomes [A, B'].
        if (list.contains(hardwareInfo)) {
            int n = list.indexOf(hardwareInfo);
            list.set(n, hardwareInfo);
        } else
            list.add(hardwareInfo);
        context.getSharedPreferences("HardwareDataSDKPref", Context.MODE_PRIVATE).edit().putString("HardwareData", new Gson().toJson(list)).commit();
    }

    /**
     * Same as update, so saving an entry that is already stored replaces it instead of adding a
     * duplicate.
     */
    public static void saveHardwareInfo(Context context, HardwareInfo hardwareInfo) {
        updateHardwareInfo(context, hardwareInfo);
    }

    public static void deleteHardwareInfo(Context context, HardwareInfo hardwareInfo) {
        ArrayList<HardwareInfo> list = hardwareList(context);
        // Only the first equal entry is removed, and the list is written back even when nothing
        // matched.
        if (list.contains(hardwareInfo))
            list.remove(hardwareInfo);
        context.getSharedPreferences("HardwareDataSDKPref", Context.MODE_PRIVATE).edit().putString("HardwareData", new Gson().toJson(list)).commit();
    }
}

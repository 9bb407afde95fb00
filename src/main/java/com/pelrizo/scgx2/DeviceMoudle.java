/*
 * Returns a device identifier to JavaScript. It first reads the "cwb" entry of the private
 * "config" preferences. If that entry is empty, it falls back to getPseudoID, which builds a
 * 15-digit string, one digit per Build field. Each digit is the field's length mod 10. Distinct
 * devices whose fields have matching lengths therefore get the same ID. The value is written to
 * preferences only in the branch where the preferences object is null.
 */
package com.pelrizo.scgx2;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;

import java.util.Arrays;
import java.util.UUID;

public class DeviceMoudle extends UniModule {

    public static final String NAME = "config";

    @UniJSMethod
    public void getDeviceID(UniJSCallback callback) {

        SharedPreferences configFile = mUniSDKInstance.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
        String devId;
        if (configFile != null) {
            devId = configFile.getString("cwb", "");
            // An empty stored value means no ID was saved yet, so one is computed on the fly and
            // is not persisted on this path.
            if ("".equals(devId)) {
                devId = getPseudoID();
            }

        } else {
            devId = getPseudoID();
            if ("".equals(devId)) {
                devId = UUID.randomUUID().toString();
                // Saving under "cwb" lets later calls return this value instead of recomputing it.
                mUniSDKInstance.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString("cwb", devId).commit();
            } else {
                mUniSDKInstance.getContext().getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString("cwb", devId).commit();
            }
        }
        callback.invoke(devId);
    }

    private double startL;
    private double startw;
    private double endL;
    private double endW;

    public static String getPseudoID() {
        StringBuilder devIdShort = new StringBuilder();
        // For example, a BOARD of "goldfish" (8 chars) gives the digit 8, and "goldfish_x86" (12
        // chars) gives 2.
        devIdShort.append(Build.BOARD.length() % 10);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The length of the array's printed form is used, e.g. "[arm64-v8a, armeabi-v7a]" is
            // 24 chars, giving the digit 4.
            devIdShort.append(Arrays.deepToString(Build.SUPPORTED_ABIS).length() % 10);
        } else {
            devIdShort.append(Build.CPU_ABI.length() % 10);
        }
        devIdShort.append(Build.DEVICE.length() % 10);
        devIdShort.append(Build.DISPLAY.length() % 10);
        devIdShort.append(Build.HOST.length() % 10);
        devIdShort.append(Build.ID.length() % 10);
        devIdShort.append(Build.MANUFACTURER.length() % 10);
        devIdShort.append(Build.BRAND.length() % 10);
        devIdShort.append(Build.MODEL.length() % 10);
        devIdShort.append(Build.PRODUCT.length() % 10);
        devIdShort.append(Build.BOOTLOADER.length() % 10);
        devIdShort.append(Build.HARDWARE.length() % 10);
        devIdShort.append(Build.TAGS.length() % 10);
        devIdShort.append(Build.TYPE.length() % 10);
        devIdShort.append(Build.USER.length() % 10);
        return devIdShort.toString();
    }

}

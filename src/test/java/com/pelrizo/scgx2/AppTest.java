/*
 * Checks the Android app under Robolectric. The installed Application must be MyApp, and WeChat's
 * callback activity must resolve at the package's wxapi.WXEntryActivity name, be exported and
 * close itself once created. DeviceMoudle.getDeviceID must report a stored id when one is saved,
 * and otherwise a 15-digit pseudo id.
 */
package com.pelrizo.scgx2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;

import com.fenvevia.ucs.BuildConfig;
import com.fenvevia.ucs.wxapi.WXEntryActivity;

import io.dcloud.feature.uniapp.common.UniSDKInstance;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private String deviceId() {
        DeviceMoudle module = new DeviceMoudle();
        module.mUniSDKInstance = new UniSDKInstance(app);
        Object[] id = new Object[1];
        // id[0] is read right after this call, so the result counts only if getDeviceID invokes
        // its callback synchronously. Otherwise the method returns null.
        module.getDeviceID(data -> id[0] = data);
        return (String) id[0];
    }

    @Test
    public void theApplicationIsMyApp() {
        assertTrue(app instanceof MyApp);
    }

    @Test
    public void wechatOpensTheCallbackActivityWhichCloses() {
        // WeChat's SDK opens exactly {applicationId}.wxapi.WXEntryActivity, so the test resolves
        // that name rather than the class.
        Intent intent = new Intent().setComponent(
                new ComponentName(BuildConfig.APPLICATION_ID, BuildConfig.APPLICATION_ID + ".wxapi.WXEntryActivity"));
        ResolveInfo info = app.getPackageManager().resolveActivity(intent, 0);
        assertNotNull(info);
        assertTrue(info.activityInfo.exported);
        assertEquals(WXEntryActivity.class.getName(), info.activityInfo.name);
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());
    }

    @Test
    public void deviceIdIsTheStoredOneElseThePseudoId() {
        String pseudo = DeviceMoudle.getPseudoID();
        assertTrue(pseudo, pseudo.matches("\\d{15}"));
        assertEquals(pseudo, deviceId());
        // commit() writes synchronously, so the next deviceId call already sees "cwb".
        app.getSharedPreferences(DeviceMoudle.NAME, Context.MODE_PRIVATE).edit().putString("cwb", "stored-id").commit();
        assertEquals("stored-id", deviceId());
    }
}

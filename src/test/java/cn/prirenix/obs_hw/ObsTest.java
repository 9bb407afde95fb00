/*
 * Tests the Obs module's init, uploadFile, getProgressStatus and cancel calls against a local
 * ObsServer. Each test starts that server on a free port over a fresh temporary folder and stops
 * it afterwards. Every module call goes through answer, which hands the method a queue-backed
 * callback and blocks until the callback arrives. init points a client at that server under a key,
 * and each later call names the same key. Results are checked through the callback's code (0 or
 * 1), msg and data fields, and, for uploads, through the bytes the server wrote to disk.
 */
package cn.prirenix.obs_hw;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import obs.ObsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ObsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private HttpServer server;
    private File store;
    private final Obs obs = new Obs();

    interface Method {
        void call(JSONObject json, UniJSCallback callback);
    }

    /** Calls a module method as uni-app does, and waits for its callback. */
    private static JSONObject answer(Method method, JSONObject json) throws InterruptedException {
        // A blocking queue lets the callback fire on any thread, and poll waits for it without a
        // busy loop.
        BlockingQueue<Object> answers = new LinkedBlockingQueue<>();
        method.call(json, answers::add);
        Object ret = answers.poll(60, TimeUnit.SECONDS);
        assertNotNull("no callback", ret);
        // JSON.toJSON turns whatever object the module passed back into a JSONObject, so every
        // assertion can read code, msg and data the same way.
        return (JSONObject) JSON.toJSON(ret);
    }

    private static JSONObject key(String key) {
        return new JSONObject().fluentPut("key", key);
    }

    private JSONObject init(String key) throws InterruptedException {
        // The endpoint is a plain-http IP address with the server's actual port, which is only
        // known after start binds port 0.
        return answer(obs::init, key(key).fluentPut("ak", "ak").fluentPut("sk", "secret-sk")
                .fluentPut("endPoint", "http://127.0.0.1:" + server.getAddress().getPort()));
    }

    @Before
    public void startObs() throws Exception {
        store = tmp.newFolder("obs");
        // Port 0 makes the server take any free port, and completed uploads appear under store as
        // bucket/key.
        server = ObsServer.start(0, store.toPath());
    }

    @After
    public void stopObs() {
        server.stop(0);
    }

    @Test
    public void initRejectsBlankAndRepeatedKeys() throws Exception {
        JSONObject ret = init("init");
        assertEquals(0, ret.getIntValue("code"));
        assertEquals("成功", ret.getString("msg"));
        // A key that already has a live client is refused, and so is a blank key.
        assertEquals(1, init("init").getIntValue("code"));
        assertEquals(1, init(" ").getIntValue("code"));
        // ShadowLog gathers everything written to android.util.Log under Robolectric, so this
        // checks that the secret key is never logged.
        assertFalse(ShadowLog.getLogs().toString().contains("secret-sk"));
    }

    @Test
    public void uploadStoresTheFileAndReportsProgress() throws Exception {
        // The fixed seed makes the 350 KiB content the same on every run, and it is larger than
        // the 100 KiB partSize set below.
        byte[] bytes = new byte[350 * 1024];
        new Random(7).nextBytes(bytes);
        File file = tmp.newFile("video.mp4");
        Files.write(file.toPath(), bytes);
        assertEquals(0, init("clips/upload.mp4").getIntValue("code"));

        JSONObject[] progress = new JSONObject[1];
        // The upload's callback is wrapped so that progress for the same key is read after the
        // upload reports back but before the result is passed on, which is why 100 percent is
        // expected.
        JSONObject ret = answer((json, callback) -> obs.uploadFile(json, data -> {
            try {
                progress[0] = answer(obs::getProgressStatus, key("clips/upload.mp4"));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            callback.invoke(data);
        }), key("clips/upload.mp4").fluentPut("bucket", "media").fluentPut("path", file.getPath())
                .fluentPut("partSize", 100 * 1024).fluentPut("progressInterval", 64 * 1024)
                .fluentPut("checkpointFile", tmp.getRoot() + "/upload.checkpoint").fluentPut("enableCheckSum", true));

        assertEquals(0, ret.getIntValue("code"));
        assertEquals("上传完成", ret.getString("msg"));
        assertNotNull(ret.get("data"));
        assertArrayEquals(bytes, Files.readAllBytes(new File(store, "media/clips/upload.mp4").toPath()));
        assertEquals(0, progress[0].getIntValue("code"));
        assertEquals(100, progress[0].getJSONObject("data").getIntValue("transferPercentage"));
        assertEquals(0, init("clips/upload.mp4").getIntValue("code"));
        ret = answer(obs::uploadFile, key("clips/upload.mp4").fluentPut("bucket", "media")
                .fluentPut("path", tmp.getRoot() + "/missing.mp4").fluentPut("partSize", 1024).fluentPut("progressInterval", 1024));
        assertEquals(1, ret.getIntValue("code"));
    }

    @Test
    public void uploadBeforeInitFails() throws Exception {
        JSONObject ret = answer(obs::uploadFile, key("never-initialised").fluentPut("bucket", "media"));
        assertEquals(1, ret.getIntValue("code"));
    }

    @Test
    public void progressStatusNeedsAKeyWithProgress() throws Exception {
        assertEquals(1, answer(obs::getProgressStatus, key("")).getIntValue("code"));
        assertEquals(0, init("no-progress").getIntValue("code"));
        // An initialised key that has not started an upload still has no progress to report, so
        // the call gives code 1.
        assertEquals(1, answer(obs::getProgressStatus, key("no-progress")).getIntValue("code"));
    }

    @Test
    public void cancelClosesTheClientAndFreesItsKey() throws Exception {
        assertEquals(0, init("cancel").getIntValue("code"));
        JSONObject ret = answer(obs::cancel, key("cancel"));
        assertEquals(0, ret.getIntValue("code"));
        // The same key can be initialised again after cancel, which shows that cancel removed it.
        assertEquals(0, init("cancel").getIntValue("code"));
        assertEquals(1, answer(obs::cancel, key(" ")).getIntValue("code"));
        assertEquals(1, answer(obs::cancel, key("unknown")).getIntValue("code"));
    }
}

import android.app.Application;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniModule;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Does the uni-app host's part, and no more, so the app runs as its pages use it: reads the
 * modules' registration from the app's assets, creates each module once over the app's context,
 * and calls its @UniJSMethod methods with the lines of the file named by -Dcalls, in order,
 * printing every callback as it arrives. A line is "module method [json]" or "sleep MS".
 * Robolectric runs it inside the app: mvn -q test -Dtest=UniAppHost -Dcalls=example/calls.txt
 */
@RunWith(RobolectricTestRunner.class)
public class UniAppHost {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, String> registered = new HashMap<>();
    private final Map<String, UniModule> modules = new HashMap<>();
    private final Semaphore answered = new Semaphore(0);
    private int calls;

    @Test
    public void run() throws Exception {
        try (InputStream in = app.getAssets().open("dcloud_uniplugins.json")) {
            for (Object plugins : JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("nativePlugins")) {
                for (Object plugin : ((JSONObject) plugins).getJSONArray("plugins")) {
                    registered.put(((JSONObject) plugin).getString("name"), ((JSONObject) plugin).getString("class"));
                }
            }
        }
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls", "example/calls.txt")))) {
            String[] words = line.trim().split("\\s+", 3);
            if (words[0].isEmpty() || words[0].startsWith("#")) {
                continue;
            }
            if (words[0].equals("sleep")) {
                Thread.sleep(Long.parseLong(words[1]));
            } else {
                call(words[0], words[1], words.length > 2 ? JSON.parseObject(words[2]) : null);
            }
        }
        if (!answered.tryAcquire(calls, 60, TimeUnit.SECONDS)) {
            System.out.println("some calls had no callback within 60 s");
        }
    }

    private void call(String name, String methodName, JSONObject json) throws Exception {
        UniModule module = modules.get(name);
        if (module == null) {
            module = (UniModule) Class.forName(registered.get(name)).getDeclaredConstructor().newInstance();
            module.mUniSDKInstance = new UniSDKInstance(app);
            modules.put(name, module);
        }
        UniJSCallback callback = data -> {
            System.out.println(name + "." + methodName + " -> " + JSON.toJSONString(data));
            answered.release();
        };
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(methodName) && method.isAnnotationPresent(UniJSMethod.class)) {
                calls++;
                if (method.getParameterCount() == 1) {
                    method.invoke(module, callback);
                } else {
                    method.invoke(module, json, callback);
                }
                return;
            }
        }
        throw new NoSuchMethodException(name + "." + methodName);
    }
}

package com.torderio.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.TordeRioSDK;
import com.torderio.android.core.network.ApiClient;
import com.torderio.android.core.network.RequestQueueHolder;
import com.torderio.android.core.util.Session;
import com.torderio.android.core.util.StorageUtils;
import com.torderio.stubs.StubServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import de.greenrobot.event.EventBus;

/** What the tests share: the stand-in server, a signed-in game, and waiting for the SDK's async work. */
public final class TestSupport {
    public static final String USER = "{\"email\":\"linh@example.com\",\"access_token\":\"game-token\",\"username\":\"linh\"}";
    public static final String TORDERIO_APP = "com.appota.torderio";

    /** Starts the stand-in server on fresh SDK singletons and points the SDK at it. */
    public static StubServer startServer() throws Exception {
        reset();
        StubServer server = new StubServer("stubs/data.json").start();
        ApiClient.baseUrl = server.baseUrl();
        return server;
    }

    /** A game activity on which the SDK was started with this user and these dialog types, once it is inited. */
    public static Activity startSdk(String user, String... dialogTypes) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final boolean[] inited = {false};
        TordeRioSDK.getInstance().initTordeRioSDK(activity, dialogTypes, user, () -> inited[0] = true);
        waitUntil(() -> inited[0]);
        return activity;
    }

    /** A game signed in to the SDK, once the strings of the player's language are downloaded too. */
    public static Activity signIn(String... dialogTypes) {
        Activity activity = startSdk(USER, dialogTypes);
        DaoManager dao = DaoManager.getInstance(activity);
        waitUntil(() -> !"request_error".equals(dao.getStringByKey("request_error", Session.getInstance().getLanguage())));
        return activity;
    }

    /** Runs the main looper until the condition holds, for at most 15 seconds. */
    public static void waitUntil(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Builds and resumes the activity that the given one started last. */
    public static <T extends Activity> T startedActivity(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Runs ChatService as Android would for the start that the SDK asked for. */
    public static ChatService startChatService() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(ChatService.class, intent).create().startCommand(0, 1).get();
    }

    /** Installs the TordeRio app, with a launcher activity, in the package manager. */
    public static void installTordeRioApp() {
        android.app.Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = new PackageInfo();
        info.packageName = TORDERIO_APP;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(TORDERIO_APP, TORDERIO_APP + ".MainActivity");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /** Drops the SDK's singletons and stored files, which outlive Robolectric's per-test application. */
    public static void reset() throws Exception {
        for (Class<?> type : new Class<?>[]{TordeRioSDK.class, Session.class, DaoManager.class, ApiClient.class, RequestQueueHolder.class}) {
            setStatic(type, "instance", null);
        }
        setStatic(EventBus.class, "defaultInstance", null);
        delete(new File(String.format(StorageUtils.DATA_PATH, RuntimeEnvironment.getApplication().getPackageName())));
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        file.delete();
    }
}

/*
 * Drives the SDK's start-up inside a host Activity, then serves as its runtime entry point for UI
 * panels, logout, scores and user queries. Start-up is a chain of asynchronous steps: an optional
 * token conversion, then initialize, then a bundled image import when the image table is empty,
 * then a tracking request, then a background language save, and finally startSdk on the UI thread.
 * startSdk starts the chat service, broadcasts subscription topics, attaches the floating button
 * and notifies the init callback. The tracking and subscription responses are cached to files so a
 * failed request can fall back to the last good copy, and a successful logout deletes those
 * caches. The activity, session, DAO manager, loading dialog and floating button are shared
 * fields, read by the Volley and task callbacks whenever those fire.
 */
package com.torderio.android.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.torderio.android.chat.model.DaoManager;
import com.torderio.android.chat.model.Image;
import com.torderio.android.chat.model.ImageDao;
import com.torderio.android.chat.model.Language;
import com.torderio.android.chat.model.Subscription;
import com.torderio.android.chat.mqtt.ChatService;
import com.torderio.android.core.network.ApiClient;
import com.torderio.android.core.network.LanguageDownloadTask;
import com.torderio.android.core.util.JsonParser;
import com.torderio.android.core.util.Logger;
import com.torderio.android.core.util.Session;
import com.torderio.android.core.util.StorageUtils;
import com.torderio.android.core.util.AppUtils;
import com.torderio.android.core.view.LoadingDialog;
import com.torderio.android.core.view.MessageDialog;
import com.torderio.android.core.view.WelcomePopup;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import bolts.Continuation;
import bolts.Task;
import de.greenrobot.event.EventBus;

/**
 * Callers that go through getInstance share one set of listener fields and one stored activity.
 * Each init or initialize call replaces that activity, and the callbacks below use whichever
 * activity is stored at the moment they run.
 */
public class TordeRioSDK {
    static final String TAG = TordeRioSDK.class.getSimpleName();
    private static final String STATUS_KEY = "status";
    private static final String ERROR_CODE_KEY = "errorCode";
    private static TordeRioSDK instance;
    /**
     * Called at the end of startSdk. When it is null, completion of start-up is simply not
     * reported.
     */
    TordeRioInitCallback initCallback = null;
    // 0: read the "images" file as a class resource, 1: read it from the assets
    public static int resourceSource = 0;
    Activity activity;
    ApiClient apiClient;
    DaoManager daoManager;
    FloatingButton floatingButton;
    /**
     * Names of the extra panels to offer. startSdk scans it for "CHAT" and "LEADERBOARD" without a
     * null check, so it must be non-null by then.
     */
    String[] dialogTypes;
    /**
     * Starts empty. initialize fills it from the session or, when the session holds none, from the
     * device id, and it is sent with every tracking request.
     */
    String clientId = "";
    /**
     * A new dialog is created at each step that shows loading, so a hide call always targets the
     * most recently created one.
     */
    LoadingDialog progressDialog;
    ImageDao imageDao;
    /**
     * Prevents registering the broadcast receiver and the EventBus subscription twice. initialize
     * sets it and destroy clears it.
     */
    private boolean receiverRegistered = false;
    private String languageCode;
    private Session session;
    private CheckUserReceiver userReceiver;


    /**
     * Creates the instance lazily and takes the class lock only while the field is still null. The
     * second null check inside the lock stops two threads that both passed the first check from
     * creating two objects.
     */
    public static TordeRioSDK getInstance() {
        if (instance == null) {
            synchronized (TordeRioSDK.class) {
                if (instance == null) {
                    instance = new TordeRioSDK();
                }
            }
        }
        return instance;
    }

    public TordeRioSDK() {

    }

    /**
     * Entry point for a host that passes its own user JSON. When the session already holds a
     * client id, the JSON is ignored and start-up goes straight to initialize. Otherwise an email
     * with no pending password update triggers a token conversion, and the conversion's success
     * handler continues start-up. Any other combination stores the given fields and continues at
     * once, and malformed JSON also falls through to initialize.
     */
    public TordeRioSDK initTordeRioSDK(Activity activity, final String[] dialogTypes, String tordeRioUser, TordeRioInitCallback initCallback) {
        this.activity = activity;
        this.initCallback = initCallback;
        this.dialogTypes = dialogTypes;
        daoManager = DaoManager.getInstance(this.activity);
        apiClient = ApiClient.getInstance().init(activity);
        session = Session.getInstance().init(activity);
        // The stored session must be loaded before the client id is read, or a returning user
        // would look new and the user JSON would be processed again.
        session.load();
        clientId = session.getClientId();
        if (TextUtils.isEmpty(clientId)) {
            try {
                JSONObject user = new JSONObject(tordeRioUser);
                String email = "";
                boolean require_update_password = false;
                if (user.has("email"))
                    email = user.getString("email");
                if (user.has("require_update_password"))
                    require_update_password = user.getBoolean("require_update_password");
                // Example: {"email":"a@b","require_update_password":false,"access_token":"t"}
                // takes this branch. The same object with require_update_password true, or with no
                // email, takes the else branch, which needs "username" and "access_token" keys or
                // a JSONException sends it to the catch.
                if (!TextUtils.isEmpty(email) && !require_update_password) {
                    session.setRequireUpdatePassword(false);
                    session.setEmail(email);
                    String access_token = user.getString("access_token");
                    // The dialog stays visible until a token-conversion listener hides it. On
                    // error, start-up stops here and initialize is never reached.
                    progressDialog = new LoadingDialog(this.activity);
                    progressDialog.setup();
                    progressDialog.showLoading();
                    apiClient.getTorderioAccessToken(access_token, convertTokenSuccessListener, convertTokenErrorListener);
                } else {
                    session.setRequireUpdatePassword(require_update_password);
                    session.setEmail(email);
                    session.setUsername(user.getString("username"));
                    session.setUserAccessToken(user.getString("access_token"));
                    // Saved before initialize, which re-reads the session, so initialize sees
                    // these fields.
                    session.save();
                    initialize(activity, dialogTypes);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                initialize(activity, dialogTypes);
            }

        } else {
            initialize(activity, dialogTypes);
        }
        return this;
    }

    /**
     * Second stage of start-up, also callable directly. It registers the user receiver and this
     * object on EventBus while receiverRegistered is false, resolves the client id and shows the
     * loading dialog. It then either imports the bundled images first (empty table) or sends the
     * tracking request right away. Both paths end in a track listener, which leads to
     * loadLanguagesAsync and startSdk, where the dialog is hidden.
     */
    public TordeRioSDK initialize(Activity activity, final String[] dialogTypes) {
        this.activity = activity;
        this.dialogTypes = dialogTypes;
        daoManager = DaoManager.getInstance(this.activity);
        if (!receiverRegistered) {
            userReceiver = new CheckUserReceiver();
            this.activity.registerReceiver(userReceiver, new IntentFilter("com.appota.torderio.checkUser"));
            EventBus.getDefault().register(this);
            receiverRegistered = true;
        }
        try {
            // Storage paths depend on the package name, so this runs before any file read or write
            // in the later callbacks.
            StorageUtils.init(this.activity.getPackageName());
            apiClient = ApiClient.getInstance().init(activity);
            session = Session.getInstance().init(activity);
            languageCode = session.getLanguage();
            clientId = session.getClientId();
            if (TextUtils.isEmpty(clientId)) {
                // The device-id fallback is held only in this field; the session is not updated
                // with it here.
                clientId = AppUtils.getDeviceId(activity);
            }

            progressDialog = new LoadingDialog(this.activity);
            progressDialog.setup();
            progressDialog.showLoading();
            imageDao = daoManager.getImageDao();
            // A count of zero or less means the bundled images were never imported.
            // loadImagesAsync imports them and then sends the tracking request itself, so both
            // branches issue one tracking request.
            if (imageDao.count() <= 0) {
                loadImagesAsync();
            } else {
                // Sent with an empty tag here, while the request sent after the image import
                // passes TAG.
                apiClient.trackClient("", clientId, trackSuccessListener, trackErrorListener);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return this;
    }


    public void destroy() {
        if (floatingButton != null) {
            floatingButton.release();
            floatingButton.removeAllViews();
            floatingButton = null;
        }
        if (receiverRegistered) {
            activity.unregisterReceiver(userReceiver);
            EventBus.getDefault().unregister(this);
            receiverRegistered = false;
        }
    }

    /**
     * Handles a tracking response, where a true status with error code 0 counts as success. The
     * raw response is cached to "track.tordeRio" so trackErrorListener can reuse it offline. Every
     * branch calls loadLanguagesAsync once, passing null when the response failed or lacked
     * data.languages, so start-up always continues to startSdk.
     */
    Response.Listener<JSONObject> trackSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.logRequest(activity, "Track request success");
            Logger.log(response.toString());
            boolean status = JsonParser.getBoolean(response, STATUS_KEY);
            int errorCode = JsonParser.getInt(response, ERROR_CODE_KEY);
            if (status && errorCode == 0) {
                AppUtils.writeFile(activity.getPackageName(), response.toString(), "track.tordeRio");
                try {
                    JSONObject data = response.getJSONObject("data");
                    JSONArray languages = data.getJSONArray("languages");
                    // Started before gaId and gameId are stored, so the background language save
                    // runs concurrently with these two setters.
                    loadLanguagesAsync(languages);
                    session.setGaId(JsonParser.getString(data, "gaId", ""));
                    session.setGameId(JsonParser.getString(data, "gameId", ""));
                } catch (JSONException e) {
                    loadLanguagesAsync(null);
                    e.printStackTrace();
                }

            } else {
                loadLanguagesAsync(null);
            }
            // Ensures a game id exists whichever branch ran, using the app's default when the
            // response supplied none or an empty one.
            if (TextUtils.isEmpty(session.getGameId())) {
                session.setGameId(AppUtils.getDefaultGameId(activity));
            }
        }

    };
    /**
     * Offline fallback for the tracking request: the last successful response cached in
     * "track.tordeRio" supplies languages, gaId and gameId. With no cache, languages load with
     * null and a localized request_error toast is shown. With an unparsable cache, languages also
     * load with null. In each case startSdk still runs afterwards.
     */
    Response.ErrorListener trackErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.logRequest(activity, "Track request error");
            error.printStackTrace();
            // Hidden here as well as later in loadLanguagesAsync, so the dialog disappears before
            // the background language save finishes.
            progressDialog.hideLoading();
            try {
                String trackDataContent = AppUtils.readFile(activity.getPackageName(), "track.tordeRio");
                if (!TextUtils.isEmpty(trackDataContent)) {
                    try {
                        JSONObject trackData = new JSONObject(trackDataContent).getJSONObject("data");
                        JSONArray languages = trackData.getJSONArray("languages");
                        loadLanguagesAsync(languages);
                        session.setGaId(JsonParser.getString(trackData, "gaId", ""));
                        session.setGameId(JsonParser.getString(trackData, "gameId", ""));
                    } catch (JSONException e) {
                        loadLanguagesAsync(null);
                        e.printStackTrace();
                    }
                } else {
                    loadLanguagesAsync(null);
                    Toast.makeText(activity, daoManager.getStringByKey("request_error", languageCode), Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                loadLanguagesAsync(null);
                e.printStackTrace();
            }
            if (TextUtils.isEmpty(session.getGameId())) {
                session.setGameId(AppUtils.getDefaultGameId(activity));
            }
        }
    };


    /**
     * A successful subscription response is cached to "subs.torderio", where getStoredSubscription
     * reads it on the next start. Its topic names are then broadcast under "subscribeTopics". A
     * failed status sends nothing and leaves the old cache in place.
     */
    Response.Listener<JSONObject> subscribeSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.logRequest(activity, "Subsciption request success");
            Logger.log(response.toString());
            boolean status = JsonParser.getBoolean(response, STATUS_KEY);
            int errorCode = JsonParser.getInt(response, ERROR_CODE_KEY);
            if (status && errorCode == 0) {
                AppUtils.writeFile(activity.getPackageName(), response.toString(), "subs.torderio");
                Subscription subscription = JsonParser.parseSubscription(response);
                // Uses the same action and extra key as the cached-subscription broadcast in
                // startSdk, so receivers get identically shaped bundles from both paths.
                Intent subIntent = new Intent("com.torderio.android.services.subscribe");
                ArrayList<String> subscribeTopics = new ArrayList<>();
                for (Subscription.SubscribeTopic mqttTopic : subscription.topics) {
                    subscribeTopics.add(mqttTopic.topicName);
                }
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("subscribeTopics", subscribeTopics);
                subIntent.putExtras(bundle);
                activity.sendBroadcast(subIntent);
            }
        }
    };
    Response.ErrorListener subscribeErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.logRequest(activity, "Subscription request error");
            error.printStackTrace();
        }
    };

    /**
     * Does nothing for a logged-out session, so scores submitted before login are dropped. The
     * timestamp is the device clock in milliseconds at call time.
     */
    public void submitScore(String leaderBoardId, float scoreValue) {
        if (session.isLoggedIn()) {
            apiClient.submitScore(TAG, leaderBoardId, scoreValue, System.currentTimeMillis(), submitScoreSuccessListener, submitScoreErrorListener);
        }
    }

    /**
     * Only logs the result; the caller of submitScore is not told about success or failure.
     */
    private Response.Listener<JSONObject> submitScoreSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.logRequest(activity, "Submit score request success");
            Logger.log(response.toString());

        }
    };
    private Response.ErrorListener submitScoreErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.logRequest(activity, "Submit score request error");
            error.printStackTrace();
        }
    };
    /**
     * Completes the token conversion started in initTordeRioSDK. It saves the session, hides the
     * loading dialog and restarts the flow through initialize. Only then does saveSession store
     * the tokens and profile from this response.
     */
    private Response.Listener<JSONObject> convertTokenSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.logRequest(activity, "convert accessToken request success");
            Logger.log(response.toString());
            session.save();
            progressDialog.hideLoading();
            initialize(activity, dialogTypes);
            saveSession(response);
        }
    };
    /**
     * On failure start-up halts: initialize is not called, so startSdk and the init callback never
     * run. The user only sees a localized request_error toast.
     */
    private Response.ErrorListener convertTokenErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            error.printStackTrace();
            Logger.logRequest(activity, "convert accessToken request error");
            progressDialog.hideLoading();
            Toast.makeText(activity, daoManager.getStringByKey("request_error", session.getLanguage()), Toast.LENGTH_SHORT).show();
        }
    };
    /**
     * Only a true status with error code 0 clears the session and deletes the five cached files
     * (track, session, user, subscription, game), so the next start begins from scratch. Otherwise
     * the server message, or "Logout error", is shown. In both cases the floating button is hidden
     * and released, and because the field is then null, a later startSdk builds a new one.
     */
    private Response.Listener<JSONObject> logoutSuccessListener = new Response.Listener<JSONObject>() {
        @Override
        public void onResponse(JSONObject response) {
            Logger.logRequest(activity, "Logout request success");
            Logger.log(response.toString());
            progressDialog.hideLoading();
            boolean status = JsonParser.getBoolean(response, STATUS_KEY);
            int errorCode = JsonParser.getInt(response, ERROR_CODE_KEY);
            String message = JsonParser.getString(response, "message", "Logout error");
            if (status && errorCode == 0) {
                session.clear();
                String packageName = activity.getPackageName();
                AppUtils.deleteFile(packageName, "track.tordeRio");
                AppUtils.deleteFile(packageName, "session.tordeRio");
                AppUtils.deleteFile(packageName, "user.tordeRio");
                AppUtils.deleteFile(packageName, "subs.torderio");
                AppUtils.deleteFile(packageName, "game.tordeRio");
            } else {
                new MessageDialog(activity, "Error: " + message).show();
            }
            if (floatingButton != null) {
                floatingButton.hideButton();
                floatingButton.release();
                floatingButton = null;
            }
        }
    };
    /**
     * A network failure leaves the session and cached files untouched, so the user stays logged in
     * locally.
     */
    private Response.ErrorListener logoutErrorListener = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Logger.logRequest(activity, "Logout request error");
            error.printStackTrace();
            progressDialog.hideLoading();
            new MessageDialog(activity, "Logout error!").show();
        }
    };

    /**
     * Opens the SDK activity on its home panel and posts HideSDKButton, which onEventMainThread
     * below handles by hiding the floating button. Without a logged-in session only a message
     * appears, created through runOnUiThread because a dialog must be built on the main thread.
     */
    public void showHome() {
        if (session.isLoggedIn()) {
            Intent intent = new Intent(activity, TordeRioActivity.class);
            intent.putExtra("com.torderio.android.DialogType", "HOME");
            activity.startActivity(intent);
            EventBus.getDefault().post(new TordeRioEvent.HideSDKButton());
        } else {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    new MessageDialog(activity, "You need login first").show();
                }
            });
        }
    }

    /**
     * Same flow as showHome with the "CHAT" panel. It does not check whether "CHAT" was among the
     * dialog types given at start-up.
     */
    public void showChat() {
        if (session.isLoggedIn()) {
            Intent intent = new Intent(activity, TordeRioActivity.class);
            intent.putExtra("com.torderio.android.DialogType", "CHAT");
            activity.startActivity(intent);
            EventBus.getDefault().post(new TordeRioEvent.HideSDKButton());
        } else {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    new MessageDialog(activity, "You need login first").show();
                }
            });
        }

    }

    /**
     * Same flow as showHome with the "LEADERBOARD" panel, and likewise independent of the
     * configured dialog types.
     */
    public void showLeaderBoard() {
        if (session.isLoggedIn()) {
            Intent intent = new Intent(activity, TordeRioActivity.class);
            intent.putExtra("com.torderio.android.DialogType", "LEADERBOARD");
            activity.startActivity(intent);
            EventBus.getDefault().post(new TordeRioEvent.HideSDKButton());
        } else {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    new MessageDialog(activity, "You need login first").show();
                }
            });
        }

    }

    public void enableLogout(boolean canLogout) {
        session.setLogoutEnabled(canLogout);
    }

    /**
     * A new loading dialog is created for each call and hidden by either logout listener.
     */
    public void logoutTordeRio() {
        progressDialog = new LoadingDialog(activity);
        progressDialog.setup();
        progressDialog.showLoading();
        apiClient.logout(TAG, logoutSuccessListener, logoutErrorListener);
    }

    private void setDialogTypes(String[] dialogTypes) {
        this.dialogTypes = dialogTypes;
    }

    private String[] getDialogTypes() {
        return this.dialogTypes;
    }

    /**
     * EventBus calls this on the main thread for events posted after initialize registered this
     * object. It does nothing when there is no floating button, that is before startSdk or after
     * logout or destroy.
     */
    public void onEventMainThread(TordeRioEvent.ShowSDKButton event) {
        if (floatingButton != null) {
            floatingButton.showButton();
        }
    }

    public void onEventMainThread(TordeRioEvent.HideSDKButton event) {
        if (floatingButton != null) {
            floatingButton.hideButton();
        }
    }

    /**
     * Triggered by the Welcome event that saveSession posts after a successful login, carrying the
     * stored full name and avatar.
     */
    public void onEventMainThread(TordeRioEvent.Welcome event) {
        new WelcomePopup(activity, event.getName(), event.getAvatar());
    }

    /**
     * Final start-up step, run on the UI thread by loadLanguagesAsync, and it always starts the
     * chat service. When the companion package is installed, it asks for the user id and
     * re-broadcasts the cached subscription while refreshing it. Otherwise it broadcasts a check
     * for other services with this package name. It then builds the floating button once and
     * reports completion.
     */
    private void startSdk(Activity activity) {
        this.activity.startService(new Intent(this.activity, ChatService.class));
        if (AppUtils.isAppInstalled(this.activity, "com.appota.torderio")) {
            this.activity.sendBroadcast(new Intent("com.torderio.android.checkUser"));
        }

        Logger.log(this.activity, "Start SDK Service");
        if (AppUtils.isAppInstalled(this.activity, "com.appota.torderio")) {
            // Returns the cached subscription at once and starts a network refresh. If the refresh
            // succeeds, subscribeSuccessListener broadcasts the topics a second time and
            // overwrites the cache.
            Subscription tordeRioSubscription = refreshSubscription();
            if (tordeRioSubscription != null) {
                Intent subIntent = new Intent("com.torderio.android.services.subscribe");
                ArrayList<String> subscribeTopics = new ArrayList<>();
                for (Subscription.SubscribeTopic mqttTopic : tordeRioSubscription.topics) {
                    subscribeTopics.add(mqttTopic.topicName);
                }
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("subscribeTopics", subscribeTopics);
                subIntent.putExtras(bundle);
                this.activity.sendBroadcast(subIntent);
            }
        } else {
            Intent checkSdkEvent = new Intent("com.torderio.android.check.otherservices");
            checkSdkEvent.putExtra("packageName", this.activity.getPackageName());
            this.activity.sendBroadcast(checkSdkEvent);
            Logger.log(this.activity, "Check other services running");
        }
        // Built only when absent, so repeated start-ups keep a single button. Items always come in
        // the order HOME, CHAT, LEADERBOARD whatever the array order: ["LEADERBOARD","CHAT"]
        // yields HOME, CHAT, LEADERBOARD, while a repeated entry adds a repeated item.
        if (floatingButton == null) {
            // Uses the method parameter for the button, while the rest of this method uses the
            // stored activity. loadLanguagesAsync passes the stored one, so both are the same on
            // that path.
            floatingButton = new FloatingButton(activity);
            floatingButton.addItem(new FloatingButtonItem(this.activity, "HOME"));
            for (String dialogType : dialogTypes) {
                if (dialogType.equals("CHAT")) {
                    floatingButton.addItem(new FloatingButtonItem(this.activity, "CHAT"));
                }
            }
            for (String dialogType : dialogTypes) {
                if (dialogType.equals("LEADERBOARD")) {
                    floatingButton.addItem(new FloatingButtonItem(this.activity, "LEADERBOARD"));
                }
            }
            floatingButton.attach();
        }
        if (initCallback != null) {
            initCallback.onInited();
        }

    }

    /**
     * Reads the bundled "images" text from the source chosen by resourceSource and returns it as
     * one string. Line breaks are dropped, because readLine strips them and nothing is added
     * between lines: a file with lines "a|x|||" and "b|y" returns "a|x|||b|y". A read error is
     * logged, and whatever was read so far is returned, possibly an empty string.
     */
    final String readImagesFile() {
        StringBuilder builder = new StringBuilder();
        InputStream is = null;
        InputStreamReader in = null;
        BufferedReader br = null;
        try {
            String output;
            if (resourceSource == 0) {
                is = this.getClass().getResourceAsStream("images");
            } else if (resourceSource == 1) {
                is = activity.getAssets().open("images");
            }

            in = new InputStreamReader(is);
            br = new BufferedReader(in);
            while ((output = br.readLine()) != null) {
                builder.append(output);
            }
        } catch (Exception e) {
            Logger.log(e.getMessage());
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (is != null) {
                    is.close();
                }
                if (br != null) {
                    br.close();
                }
            } catch (Exception e) {
                e.getMessage();
            }
        }
        return builder.toString();
    }

    /**
     * Imports the bundled images in three chained steps: read the file on a background thread,
     * parse and insert the entries, then send the tracking request on the UI thread. The last step
     * is attached with continueWith, so tracking still runs when reading or parsing fails, and
     * start-up reaches startSdk either way.
     */
    private void loadImagesAsync() {
        Task.callInBackground(new Callable<String>() {
            public String call() {
                return readImagesFile();
            }
        }).onSuccessTask(new Continuation<String, Task<Void>>() {
            @Override
            public Task<Void> then(Task<String> task) throws Exception {
                Logger.log("save images");
                String imagesData = task.getResult();
                // Entries are separated by "|||", name and value by "|"
                String lineSplit = "\\|{3}";
                String valueSplit = "\\|";
                // Example: "a|x|||b|y" splits on three pipes into "a|x" and "b|y", and each of
                // those splits on single pipes into name a value x and name b value y. Only the
                // first two pieces are used, so anything after a further single pipe in an entry
                // is not stored.
                String[] images = imagesData.split(lineSplit);
                Image image;
                for (int i = 0, size = images.length; i < size; i++) {
                    String[] tmp = images[i].split(valueSplit);
                    image = new Image();
                    image.setName(tmp[0]);
                    image.setValue(tmp[1]);
                    imageDao.insertOrReplace(image);
                }
                return null;
            }
        }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                apiClient.trackClient(TAG, clientId, trackSuccessListener, trackErrorListener);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    /**
     * Fires the subscription request but returns before it completes. The caller therefore gets
     * the previously cached copy, or null on a first run.
     */
    private Subscription refreshSubscription() {
        Subscription tordeRioSubscription = getStoredSubscription();
        apiClient.getSubscriptions(TAG, subscribeSuccessListener, subscribeErrorListener);
        return tordeRioSubscription;
    }

    /**
     * Returns null when the cache file is empty, unreadable or unparsable. Parse errors are
     * printed rather than thrown.
     */
    final Subscription getStoredSubscription() {
        Subscription tordeRioSubscription = null;
        try {
            String fileContent = AppUtils.readFile(activity.getPackageName(), "subs.torderio");
            if (!TextUtils.isEmpty(fileContent)) {
                tordeRioSubscription = JsonParser.parseSubscription(new JSONObject(fileContent));
            }
        } catch (Exception e) {
            tordeRioSubscription = null;
            e.printStackTrace();
        }
        return tordeRioSubscription;
    }

    /**
     * Runs on a background thread from loadLanguagesAsync. firstLanguage is true only when no
     * language list came from the server, and it is handed to each download task. The parsed list
     * is stored first. A download then starts for each language that has a download URL and for
     * which checkLangExists returns true.
     */
    private void saveLanguages(JSONArray languages) {
        boolean firstLanguage = languages == null;
        List<Language> languageList = JsonParser.parseLanguages(languages);
        daoManager.addLanguageToDB(languageList);
        for (Language language : languageList) {
            String downloadUrl = language.getDownloadUrl();
            String langCode = language.getCode();
            if (!TextUtils.isEmpty(downloadUrl) && daoManager.checkLangExists(langCode)) {
                LanguageDownloadTask downloader = new LanguageDownloadTask(activity, langCode, firstLanguage);
                downloader.execute(downloadUrl);
            }
        }
    }

    /**
     * Saves languages off the UI thread, then hides the loading dialog and runs startSdk on the UI
     * thread. continueWith runs even when the save throws, so a failed language save does not stop
     * start-up.
     */
    private void loadLanguagesAsync(final JSONArray languages) {
        Task.callInBackground(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                saveLanguages(languages);
                return null;
            }
        }).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                progressDialog.hideLoading();
                startSdk(activity);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);

    }

    /**
     * Applies a token-conversion response when its status is true and its error code 0. It caches
     * the whole response to "session.tordeRio" and writes the nested account object to the account
     * file when one is present. It stores the access token, user id, expiry, name and avatar in
     * the session and posts Welcome and FinishTordeRioActivity. Otherwise the "error" field,
     * defaulting to "Error", is shown in a dialog.
     */
    private void saveSession(JSONObject sessionData) {
        boolean status = JsonParser.getBoolean(sessionData, STATUS_KEY);
        int errorCode = JsonParser.getInt(sessionData, ERROR_CODE_KEY);
        String message = JsonParser.getString(sessionData, "error", "Error");
        if (status && errorCode == 0) {
            AppUtils.writeFile(activity.getPackageName(), sessionData.toString(), "session.tordeRio");
            JSONObject data = JsonParser.getJSONObject(sessionData, "data");
            if (data.has("appota")) {
                AppUtils.writeToFile(JsonParser.getJSONObject(data, "appota").toString(), StorageUtils.accountFile);
            }
            JSONObject tordeRio = JsonParser.getJSONObject(data, "torderio");
            session.setAccessToken(JsonParser.getString(tordeRio, "access_token", ""));
            session.setUserId(JsonParser.getString(tordeRio, "userId", ""));
            session.setExpiresIn(JsonParser.getString(tordeRio, "expires_in", ""));
            session.setFullName(JsonParser.getString(tordeRio, "fullname", ""));
            session.setAvatar(JsonParser.getString(tordeRio, "avatar", ""));
            session.save();
            session.setLoginRequired(false);

            JSONObject subscription = JsonParser.getJSONObject(tordeRio, "subscription");
            String host = JsonParser.getString(subscription, "host", "");
            int port = JsonParser.getInt(subscription, "port");
            String encrypt = JsonParser.getString(subscription, "encrypt", "");
            String clientId = JsonParser.getString(subscription, "clientId", "");
            String publicKey = JsonParser.getString(subscription, "publicKey", "");
            // Name and avatar come from the session values just set, so the welcome popup shows
            // the new user.
            EventBus.getDefault().post(new TordeRioEvent.Welcome(session.getFullName(), session.getAvatar()));
            EventBus.getDefault().post(new TordeRioEvent.FinishTordeRioActivity());
        } else {
            new MessageDialog(activity, message).show();
        }
    }

    /**
     * Logs out, and after any logout response runs initTordeRioSDK again with the given user JSON,
     * whatever the status was. The session and cached files are cleared only for a successful
     * status. A network failure goes to the shared logoutErrorListener and does not re-run
     * start-up.
     */
    private void relogin(final String tordeRioUser) {
        progressDialog = new LoadingDialog(activity);
        progressDialog.setup();
        progressDialog.showLoading();
        apiClient.logout(TAG, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                Logger.logRequest(activity, "Logout request success");
                Logger.log(response.toString());
                progressDialog.hideLoading();
                boolean status = JsonParser.getBoolean(response, STATUS_KEY);
                int errorCode = JsonParser.getInt(response, ERROR_CODE_KEY);
                String message = JsonParser.getString(response, "message", "Logout error");
                if (status && errorCode == 0) {
                    session.clear();
                    String packageName = activity.getPackageName();
                    AppUtils.deleteFile(packageName, "track.tordeRio");
                    AppUtils.deleteFile(packageName, "session.tordeRio");
                    AppUtils.deleteFile(packageName, "user.tordeRio");
                    AppUtils.deleteFile(packageName, "subs.torderio");
                    AppUtils.deleteFile(packageName, "game.tordeRio");
                } else {
                    new MessageDialog(activity, "Error: " + message).show();
                }
                if (floatingButton != null) {
                    floatingButton.hideButton();
                    floatingButton.release();
                    floatingButton = null;
                }
                initTordeRioSDK(activity, dialogTypes, tordeRioUser, initCallback);
            }
        }, logoutErrorListener);
    }


    /**
     * This and the three button controls below do nothing until startSdk has created the floating
     * button, and again after logout or destroy has released it.
     */
    public void hideTordeRioButton() {
        if (floatingButton != null)
            floatingButton.hideButton();
    }

    public void showTordeRioButton() {
        if (floatingButton != null)
            floatingButton.showButton();
    }

    public void setTordeRioButtonDraggable(boolean enable) {
        if (floatingButton != null)
            floatingButton.setDraggable(enable);
    }

    /**
     * Coordinates are passed through unchanged; their units and origin are defined by
     * FloatingButton.
     */
    public void setTordeRioButtonPosition(int x, int y) {
        if (floatingButton != null)
            floatingButton.setPosition(x, y);
    }

    /**
     * Passes the raw success response to the callback as a string, and a non-success status
     * reports the server's "message". Strict getters are used here, so a response missing status,
     * errorCode or message raises JSONException, and the caller gets the localized request_error
     * text instead.
     */
    public void getUserInfo(final TordeRioUserInfoCallback callback) {
        apiClient.getUserInfo("", new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        callback.onGetUserInfoSuccess(response.toString());
                    } else {
                        callback.onGetUserInfoError(response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onGetUserInfoError(daoManager.getStringByKey("request_error", languageCode));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                callback.onGetUserInfoError(daoManager.getStringByKey("request_error", languageCode));
            }
        });
    }

    /**
     * Same result handling as getUserInfo: raw JSON on success, the server message on a failed
     * status, and the localized request_error text for malformed responses or network errors.
     */
    public void getFriendList(int page, String gameId, final TordeRioFriendListCallback callback) {
        apiClient.getFriendList(page, gameId, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {
                    boolean status = response.getBoolean("status");
                    int errorCode = response.getInt("errorCode");
                    if (status && errorCode == 0) {
                        callback.onGetFriendListSuccess(response.toString());
                    } else {
                        callback.onGetFriendListError(response.getString("message"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    callback.onGetFriendListError(daoManager.getStringByKey("request_error", languageCode));
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                callback.onGetFriendListError(daoManager.getStringByKey("request_error", languageCode));
            }
        });
    }

    /**
     * Receives the user-id broadcast and stores its "userId" extra as the session's user id. An
     * intent without that extra stores null.
     */
    private class CheckUserReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Logger.log("onReceive: " + intent.getStringExtra("userId"));
            String torderioId = intent.getStringExtra("userId");
            session.setTordeRioUserId(torderioId);
        }

    }

}

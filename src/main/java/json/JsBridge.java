/*
 * Serves as the page-facing entry point: get, has, set, managers and methods take a string id, and
 * get and set first rewrite alias ids and the settings:, init: and request: prefixes into calls on
 * a named manager such as "player", "device" or "system". They do this by recursing into their
 * three-argument form, which finally looks the id up among registered ApiManager instances. The
 * lifecycle methods fan each host event out to every registered manager. Two pieces of state are
 * shared: the name-keyed manager map and eventData, the last value given to set("event", …), which
 * request: calls fold into their payload. Failures are logged and reach the page as null, "" or
 * false rather than as exceptions.
 */
package json;

import android.content.res.Configuration;
import android.util.Log;
import android.webkit.JavascriptInterface;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import app.bridge.RequestBridge;

import app.util.SystemUtils;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

public final class JsBridge {
    /**
     * Handed to each manager in addManager; the bridge itself never invokes it.
     */
    private final Callback callback;
    /**
     * Null until the page calls set("event", …); the request: branch of set requires it to be
     * non-null.
     */
    private String eventData;
    /**
     * Keyed by getName(); registering a second manager with the same name replaces the first, and
     * HashMap iteration gives no fixed order for the lifecycle fan-out or managers().
     */
    private final Map<String, ApiManager> managers;
    public static final Companion companion = new Companion(null);

    public JsBridge(Callback mCallback) {
        Intrinsics.checkNotNullParameter(mCallback, "mCallback");
        this.callback = mCallback;
        this.managers = new HashMap<>();
    }

    /**
     * Turns the literal text "undefined" into null so managers see it the same as an omitted
     * argument; any other value, including null, passes through.
     */
    private final String nullIfUndefined(String it) {
        return it != null && Intrinsics.areEqual(it, "undefined")? null : it;
    }

    public final void addManager(ApiManager manager) {
        Intrinsics.checkNotNullParameter(manager, "manager");
        // Setting the callback before the put means a manager reached through this bridge already
        // has one, so its getCallback does not throw.
        manager.setCallback(this.callback);
        this.managers.put(manager.getName(), manager);
    }

    /**
     * Each of the *All methods walks the whole map and calls one hook per manager, with no
     * guaranteed order among managers; an exception from one hook propagates and skips the
     * managers after it.
     */
    public final void configChangedAll(Configuration newConfig) {
        Intrinsics.checkNotNullParameter(newConfig, "newConfig");
        Iterator<Entry<String, ApiManager>> iterator = this.managers.entrySet().iterator();

        while(iterator.hasNext()) {
            Entry<String, ApiManager> entry = iterator.next();
            entry.getValue().onConfigurationChanged(newConfig);
        }

    }

    public final void resumeAll() {
        Iterator<Entry<String, ApiManager>> iterator = this.managers.entrySet().iterator();

        while(iterator.hasNext()) {
            Entry<String, ApiManager> entry = iterator.next();
            entry.getValue().onResume();
        }

    }

    public final void pauseAll() {
        Iterator<Entry<String, ApiManager>> iterator = this.managers.entrySet().iterator();

        while(iterator.hasNext()) {
            Entry<String, ApiManager> entry = iterator.next();
            entry.getValue().onPause();
        }

    }

    public final void stopAll() {
        Iterator<Entry<String, ApiManager>> iterator = this.managers.entrySet().iterator();

        while(iterator.hasNext()) {
            Entry<String, ApiManager> entry = iterator.next();
            entry.getValue().onStop();
        }

    }

    public final void createAll() {
        Iterator<Entry<String, ApiManager>> iterator = this.managers.entrySet().iterator();

        while(iterator.hasNext()) {
            Entry<String, ApiManager> entry = iterator.next();
            entry.getValue().onCreate();
        }

    }

    public final void destroyAll() {
        Iterator<Entry<String, ApiManager>> iterator = this.managers.entrySet().iterator();

        while(iterator.hasNext()) {
            Entry<String, ApiManager> entry = iterator.next();
            entry.getValue().onDestroy();
        }

    }

    /**
     * The shorter overloads pad the missing arguments with null.
     */
    @JavascriptInterface
    public final String get(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        return this.get(id, null, null);
    }

    @JavascriptInterface
    public final String get(String id, String it) {
        Intrinsics.checkNotNullParameter(id, "id");
        return this.get(id, it, null);
    }

    @JavascriptInterface
    public final String get(String id, String first, String second) {
        Intrinsics.checkNotNullParameter(id, "id");
        // Normalised before routing, so the alias branches also forward null rather than
        // "undefined".
        String first_ = this.nullIfUndefined(first);
        String second_ = this.nullIfUndefined(second);
        String result;
        try {
            // Device aliases are rerouted with the alias as the manager's first argument and the
            // caller's first as its second; the caller's second is dropped. E.g. get("version",
            // "x") becomes get("device", "version", "x") and so device.handleGet("version", "x").
            if (!Intrinsics.areEqual(id, "build") && !Intrinsics.areEqual(id, "device_id") && !Intrinsics.areEqual(id, "device_mac") && !Intrinsics.areEqual(id, "device_name") && !Intrinsics.areEqual(id, "version") && !Intrinsics.areEqual(id, "diagonal")) {
                // Player aliases, rerouted the same way.
                if (!Intrinsics.areEqual(id, "fullscreen") && !Intrinsics.areEqual(id, "video") && !Intrinsics.areEqual(id, "playing") && !Intrinsics.areEqual(id, "currentPosition") && !Intrinsics.areEqual(id, "duration") && !Intrinsics.areEqual(id, "decoders") && !Intrinsics.areEqual(id, "aspect") && !Intrinsics.areEqual(id, "aspectList")) {
                    if (Intrinsics.areEqual(id, "canFinish")) {
                        return this.get("system", id, first_);
                    }

                    if (!Intrinsics.areEqual(id, "rootList") && !Intrinsics.areEqual(id, "filesList")) {
                        // Answered with "1" directly, without consulting any manager; the result
                        // is still logged below.
                        if (!Intrinsics.areEqual(id, "systemSettings") && !Intrinsics.areEqual(id, "canShare")) {
                            // "settings:" is nine characters, so "settings:volume" becomes
                            // get("settings", "volume", first).
                            if (StringsKt.startsWith(id, "settings:", false)) {
                                String key = id.substring(9);
                                Intrinsics.checkNotNullExpressionValue(key, "this as java.lang.String).substring(startIndex)");
                                return this.get("settings", key, first_);
                            }

                            // Only the key after the five-character prefix is forwarded; first and
                            // second are not, so "init:foo" reaches player.handleGet("foo", null).
                            if (StringsKt.startsWith(id, "init:", false)) {
                                String key = id.substring(5);
                                Intrinsics.checkNotNullExpressionValue(key, "this as java.lang.String).substring(startIndex)");
                                return this.get("player", key);
                            }

                            // Synchronous request path; the asynchronous one is reached through
                            // set with a request: prefix.
                            if (Intrinsics.areEqual(id, "content")) {
                                return this.get("request", "sync", first_);
                            }

                            // Unknown ids return null, unlike an exception, which returns the
                            // empty string.
                            if (!this.managers.containsKey(id)) {
                                Log.e("TBPlayer/JS/GET", id + " : " + (first_ != null ? first_ : "{null}") + ' ' + (second_ != null ? second_ : "{null}") + " not found!");
                                return null;
                            }

                            // Reached for a registered manager name, including every rerouted
                            // alias call; because the alias checks run first, a manager registered
                            // under an alias name such as "video" cannot be reached directly.
                            ApiManager manager = this.managers.get(id);
                            Intrinsics.checkNotNull(manager);
                            result = manager.handleGet(first_, second_);
                        } else {
                            result = "1";
                        }
                    } else {
                        return this.get("files", id, first_);
                    }
                } else {
                    return this.get("player", id, first_);
                }
            } else {
                return this.get("device", id, first_);
            }

            StringBuilder logBuilder = (new StringBuilder()).append(id).append(" : ").append(first_ != null ? first_ : "{null}").append(' ').append(second_ != null ? second_ : "{null}").append(" -> ");
            // A null from handleGet makes this check throw, so the page then receives "" from the
            // catch below.
            Intrinsics.checkNotNull(result);
            String txt;
            // Long results are logged only by length, e.g. a 5000-character reply logs as {5000
            // bytes}; the returned value is not shortened.
            if (result.length() > 1024) {
                txt = String.format("{%d bytes}", result.length());
            } else {
                txt = result;
            }

            Log.d("TBPlayer/JS/GET", logBuilder.append(txt).toString());
        } catch (Exception exception) {
            Log.e("TBPlayer/JS/GET", id + " : " + (first_ != null ? first_ : "{null}") + ' ' + (second_ != null ? second_ : "{null}") + " exception!");
            exception.printStackTrace();
            result = "";
        }

        return result;
    }

    @JavascriptInterface
    public final boolean has(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        return this.has(id, null, null);
    }

    @JavascriptInterface
    public final boolean has(String id, String it) {
        Intrinsics.checkNotNullParameter(id, "id");
        return this.has(id, it, null);
    }

    /**
     * Unlike get and set, no alias or prefix routing happens here: id must be a registered manager
     * name, and the answer is true only when that manager's handleHas returns true.
     */
    @JavascriptInterface
    public final boolean has(String id, String first, String second) {
        Intrinsics.checkNotNullParameter(id, "id");
        String first_ = this.nullIfUndefined(first);
        String second_ = this.nullIfUndefined(second);
        boolean result = false;

        try {
            if (this.managers.containsKey(id)) {
                ApiManager manager = this.managers.get(id);
                Intrinsics.checkNotNull(manager);
                if (manager.handleHas(first_, second_)) {
                    result = true;
                }

                if (result) {
                    Log.d("TBPlayer/JS/HAS", id + " : " + (first_ != null ? first_ : "{null}") + ' ' + (second_ != null ? second_ : "{null}") + " found.");
                    return true;
                }
            }

            // Reached both for unknown ids and when handleHas returns false.
            Log.e("TBPlayer/JS/HAS", id + " : " + (first_ != null ? first_ : "{null}") + ' ' + (second_ != null ? second_ : "{null}") + " not found!");
        } catch (Exception exception) {
            // An exception yields false, logged at debug rather than error level.
            Log.d("TBPlayer/JS/HAS", id + " : " + (first_ != null ? first_ : "{null}") + ' ' + (second_ != null ? second_ : "{null}") + " exception!");
            exception.printStackTrace();
        }

        return result;
    }

    @JavascriptInterface
    public final String managers() {
        String json = SystemUtils.instance.getGson().toJson(this.managers.keySet());
        Intrinsics.checkNotNullExpressionValue(json, "Utils.GSON.toJson(mManagers.keys)");
        return json;
    }

    @JavascriptInterface
    public final String methods(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        // An unknown id serialises the empty list, so the page gets "[]" rather than null.
        List list = CollectionsKt.emptyList();
        ApiManager manager = this.managers.get(id);
        if (manager != null) {
            list = manager.getMethods();
        }

        String json = SystemUtils.instance.getGson().toJson(list);
        Intrinsics.checkNotNullExpressionValue(json, "Utils.GSON.toJson(list)");
        return json;
    }

    @JavascriptInterface
    public final void set(String id) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.set(id, null, null);
    }

    @JavascriptInterface
    public final void set(String id, String value) {
        Intrinsics.checkNotNullParameter(id, "id");
        this.set(id, value, null);
    }

    @JavascriptInterface
    public final void set(String iid, String val, String val2) {
        Intrinsics.checkNotNullParameter(iid, "id");
        // As in get, "undefined" becomes null before any routing.
        String val_ = this.nullIfUndefined(val);
        String val2_ = this.nullIfUndefined(val2);

        try {
            String name;
            // Forwarded to the player manager first, then stored; the nested set catches its own
            // exceptions, so eventData is updated even if the player manager fails.
            if (Intrinsics.areEqual(iid, "event")) {
                name = "player";
                this.set(name, iid, val_);
                this.eventData = val_;
                return;
            }

            // Passes the key after the five-character prefix plus the caller's value to the player
            // manager; val2 is dropped.
            if (StringsKt.startsWith(iid, "init:", false)) {
                name = iid.substring(5);
                Intrinsics.checkNotNullExpressionValue(name, "this as java.lang.String).substring(startIndex)");
                this.set("player", name, val_);
                return;
            }

            // Player aliases and, in the next test, system aliases are forwarded as (alias,
            // value), dropping val2.
            if (!Intrinsics.areEqual(iid, "ready") && !Intrinsics.areEqual(iid, "pause") && !Intrinsics.areEqual(iid, "stop") && !Intrinsics.areEqual(iid, "play") && !Intrinsics.areEqual(iid, "fullscreen") && !Intrinsics.areEqual(iid, "video") && !Intrinsics.areEqual(iid, "position") && !Intrinsics.areEqual(iid, "orientation") && !Intrinsics.areEqual(iid, "aspect")) {
                if (!Intrinsics.areEqual(iid, "update") && !Intrinsics.areEqual(iid, "clearCache") && !Intrinsics.areEqual(iid, "canFinish") && !Intrinsics.areEqual(iid, "sendStatus") && !Intrinsics.areEqual(iid, "alert") && !Intrinsics.areEqual(iid, "openUrl") && !Intrinsics.areEqual(iid, "systemSettings") && !Intrinsics.areEqual(iid, "share")) {
                    if (StringsKt.startsWith(iid, "settings:", false)) {
                        name = iid.substring(9);
                        Intrinsics.checkNotNullExpressionValue(name, "this as java.lang.String).substring(startIndex)");
                        this.set("settings", name, val_);
                        return;
                    }

                    // Requires a non-null value and an earlier set("event", …); otherwise the
                    // checks below throw and the catch only logs it. E.g. after set("event",
                    // "e1"), set("request:load", "u") sends request.handleSet("async", JSON of
                    // RequestData("load", "u", "e1")).
                    if (StringsKt.startsWith(iid, "request:", false)) {
                        name = iid.substring(8);
                        Intrinsics.checkNotNullExpressionValue(name, "this as java.lang.String).substring(startIndex)");
                        Intrinsics.checkNotNull(val_);
                        String data = this.eventData;
                        Intrinsics.checkNotNull(data);
                        RequestBridge.RequestData requestData = new RequestBridge.RequestData(name, val_, data);
                        this.set("request", "async", SystemUtils.instance.getGson().toJson(requestData));
                        return;
                    }

                    // Unknown ids are logged and ignored; set returns nothing to the page either
                    // way.
                    if (!this.managers.containsKey(iid)) {
                        Log.e("TBPlayer/JS/SET", iid + " : " + (val_ != null ? val_ : "{null}") + ' ' + (val2_ != null ? val2_ : "{null}") + " not found!");
                        return;
                    }

                    ApiManager manager = this.managers.get(iid);
                    Intrinsics.checkNotNull(manager);
                    manager.handleSet(val_, val2_);
                    Log.d("TBPlayer/JS/SET", iid + " : " + (val_ != null ? val_ : "{null}") + ' ' + (val2_ != null ? val2_ : "{null}"));
                    return;
                }

                this.set("system", iid, val_);
                return;
            }

            this.set("player", iid, val_);
        } catch (Exception exception) {
            // Exceptions are logged at debug level and not rethrown, so the page sees no return
            // value in either case.
            Log.d("TBPlayer/JS/SET", iid + " : " + (val_ != null ? val_ : "{null}") + ' ' + (val2_ != null ? val2_ : "{null}") + " exception!");
            exception.printStackTrace();
        }

    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }
}

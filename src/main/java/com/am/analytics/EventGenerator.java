/*
 * Builds the JSON records for each analytics event and hands them to EventWriter. Every record
 * shares an envelope of event name, inner id and timestamp from createGeneralJson, plus a data
 * object that each generate method fills with its own keys. Each public method first checks
 * LifecycleListener.isStarted, and when it is false it only logs and writes nothing. All methods
 * are synchronized on the class, so records are built and passed to EventWriter.writeEvent one at
 * a time, and that call may wait for an earlier write of the same event name. Device and geo info
 * arrive through callbacks that later call writeInfoEvent.
 */
package com.am.analytics;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class EventGenerator {

    /**
     * Keys of the envelope shared by every record; createGeneralJson sets the first, second and
     * fourth, and each caller adds FIELD_DATA afterwards.
     */
    private static final String FIELD_EVENT_NAME = "event";
    private static final String FIELD_INNER_ID = "inner_id";
    private static final String FIELD_DATA = "data";
    private static final String FIELD_TIMESTAMP = "timestamp";

    /**
     * These values are written as the "event" field and are also passed to EventWriter as the
     * event name, which names the writer thread and picks the output file, so renaming one moves
     * that event's records to a different file.
     */
    public static final String BUTTON_CLICK_EVENT_NAME = "button_click";
    public static final String START_SCENE_EVENT_NAME = "scene_start";
    public static final String LEVEL_START_EVENT_NAME = "level_start";
    public static final String LEVEL_WIN_EVENT_NAME = "level_win";

    public static final String IN_APP_SHOP_BUTTON_CLICK_EVENT_NAME = "inapp_shop_button_click";

    public static final String IN_APP_ITEM_BUTTON_CLICK_EVENT_NAME = "inapp_item_button_click";

    public static final String IN_APP_PURCHASE_COMPLETED_EVENT_NAME = "inapp_purchase_completed";

    public static final String IN_APP_PURCHASE_FAILED_EVENT_NAME = "inapp_purchase_failed";

    public static final String IN_APP_PURCHASE_CANCELED_EVENT_NAME = "inapp_purchase_cancelled";

    public static final String LOOT_APPEND_EVENT_NAME = "loot_append";

    public static final String LOOT_CONSUME_EVENT_NAME = "loot_consume";

    public static final String LEVEL_LOSE_EVENT_NAME = "level_lose";

    public static final String APP_START_EVENT_NAME = "app_start";

    public static final String APP_INSTALL_EVENT_NAME = "app_install";

    public static final String GAME_OVER_EVENT_NAME = "game_over";

    public static final String GEO_INFO_EVENT_NAME = "geo_info";

    public static final String DEVICE_INFO_EVENT_NAME = "device_info";

    public static final String APP_INFO_EVENT_NAME = "app_info";

    public static final String IN_APP_PURCHASE_REFUNDED_EVENT_NAME = "inapp_purchase_refunded";

    public static final String IN_APP_PURCHASE_RESTORED_EVENT_NAME = "inapp_purchase_restored";

    /**
     * Returns a record holding only the event name, Analytics.innerId as read at this moment, and
     * the current time from DeviceInfo.getSystemTimeInSeconds; callers must still add the data
     * object.
     */
    private synchronized static JSONObject createGeneralJson(String eventName) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put(FIELD_EVENT_NAME, eventName);
        jsonObject.put(FIELD_INNER_ID, Analytics.innerId);
        jsonObject.put(FIELD_TIMESTAMP, DeviceInfo.getSystemTimeInSeconds());
        return jsonObject;
    }

    /**
     * Requests device data asynchronously; the record is written only when DeviceInfo calls back,
     * and the started check is made only here, at request time.
     */
    public synchronized static void generateDeviceInfoEvent() {
        if(!LifecycleListener.isStarted) {
            Log.e("$AMLOG$_am_analytics", "Can't generate device_info event, AMAnalytics is in stopped state");
        } else {
            // DeviceInfo builds its data on the main looper and hands it over later.
            new DeviceInfo(Analytics.getContext()).getJSON(new DeviceInfo.JSONListener() {
                @Override
                public void onGotJSON(JSONObject dataJsonObject) {
                    // writeInfoEvent does not check isStarted again, so data that arrives after a
                    // stop is still written.
                    writeInfoEvent(DEVICE_INFO_EVENT_NAME, dataJsonObject);
                }
            });
        }
    }

    /**
     * Requests location data from the shared GeoInfo; the record is built only in the callback.
     */
    public synchronized static void generateGeoInfoEvent() {
        if(!LifecycleListener.isStarted) {
            Log.e("$AMLOG$_am_analytics", "Can't generate geo_info event, AMAnalytics is in stopped state");
        } else {
            // If GeoInfo already holds a location, the callback runs at once on this thread while
            // the class lock is held; Java monitors are reentrant, so the nested synchronized
            // writeInfoEvent does not block. Otherwise it runs later on the thread GeoInfo starts.
            GeoInfo.getGeoInfo(Analytics.getContext()).getJSON(new GeoInfo.JSONListener() {
                @Override
                public void onGotJSON(JSONObject dataJsonObject) {
                    writeInfoEvent(GEO_INFO_EVENT_NAME, dataJsonObject);
                }
            });
        }
    }

    /**
     * Unlike device and geo info, app info is built synchronously, so the record is written before
     * this method returns.
     */
    public synchronized static void generateAppInfoEvent() {
        if(!LifecycleListener.isStarted) {
            Log.e("$AMLOG$_am_analytics", "Can't generate app_info event, AMAnalytics is in stopped state");
        } else {
            writeInfoEvent(APP_INFO_EVENT_NAME, new AppInfo(Analytics.getContext()).getJSONInfo());
        }
    }

    /**
     * The info events take their data from the class that builds it, so the envelope is made when
     * that data is ready.
     */
    private synchronized static void writeInfoEvent(String eventName, JSONObject dataJsonObject) {
        // Any JSONException is logged and the event is dropped; nothing is retried.
        try {
            JSONObject jsonObject = createGeneralJson(eventName);
            // The data is nested as a JSON object, so it appears inside the record rather than as
            // an escaped string.
            jsonObject.put(FIELD_DATA, dataJsonObject);

            // The same serialized string is logged and then written, so the log shows exactly the
            // line appended to the event's file.
            Log.d("$AMLOG$_am_analytics", jsonObject.toString());
            EventWriter.writeEvent(jsonObject.toString(), eventName);
        } catch (JSONException e) {
            Log.e("$AMLOG$_am_analytics", "Error while creating JsonObject");
        }
    }

    /**
     * Writes data {"name": name}; a null name makes JSONObject.put remove the key, so the record
     * then has an empty data object.
     */
    public synchronized static void generateButtonClickEvent(String name) {
        if(!LifecycleListener.isStarted) {
            Log.e("$AMLOG$_am_analytics", "Can't generate button_click event, AMAnalytics is in stopped state");
        } else {
            try
            {
                JSONObject jsonObject = createGeneralJson(BUTTON_CLICK_EVENT_NAME);

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("name", name);
                jsonObject.put(FIELD_DATA, jsonObjectData);

                Log.d("$AMLOG$_am_analytics", jsonObject.toString());
                EventWriter.writeEvent(jsonObject.toString(), BUTTON_CLICK_EVENT_NAME);
            } catch (JSONException e) {
                Log.e("$AMLOG$_am_analytics", "Error while creating JsonObject");
            }
        }
    }


    /**
     * Writes data with the scene name and its numeric id, so id is stored as a JSON number, not a
     * string.
     */
    public synchronized static void generateStartSceneEvent(int id, String name) {
        if(!LifecycleListener.isStarted) {
            Log.e("$AMLOG$_am_analytics", "Can't generate scene_start event, AMAnalytics is in stopped state");
        } else {
            try {
                JSONObject jsonObject = createGeneralJson(START_SCENE_EVENT_NAME);

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("name", name);
                jsonObjectData.put("id", id);
                jsonObject.put(FIELD_DATA, jsonObjectData);

                Log.d("$AMLOG$_am_analytics", jsonObject.toString());
                EventWriter.writeEvent(jsonObject.toString(), START_SCENE_EVENT_NAME);
            } catch (JSONException e) {
                Log.e("$AMLOG$_am_analytics", "Error while creating JsonObject");
            }
        }
    }

    /**
     * For example, ("forest", "hard") gives a level_start record whose data is
     * {"name":"forest","mode":"hard"}.
     */
    public synchronized static void generateStartLevelEvent(String name, String mode) {
        if(!LifecycleListener.isStarted) {
            Log.e("$AMLOG$_am_analytics", "Can't generate level_start event, AMAnalytics is in stopped state");
        } else {
            try {
                JSONObject jsonObject = createGeneralJson(LEVEL_START_EVENT_NAME);

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("name", name);
                jsonObjectData.put("mode", mode);

                jsonObject.put(FIELD_DATA, jsonObjectData);

                Log.d("$AMLOG$_am_analytics", jsonObject.toString());
                EventWriter.writeEvent(jsonObject.toString(), LEVEL_START_EVENT_NAME);
            } catch (JSONException e) {
                Log.e("$AMLOG$_am_analytics", "Error while creating JsonObject");
            }
        }
    }

    /**
     * Same payload as level_start, with event level_win, so start and win records can be matched
     * by name and mode.
     */
    public synchronized static void generateWinLevelEvent(String name, String mode) {
        if(!LifecycleListener.isStarted) {
            Log.e("$AMLOG$_am_analytics", "Can't generate level_win event, AMAnalytics is in stopped state");
        } else {
            try {
                JSONObject jsonObject = createGeneralJson(LEVEL_WIN_EVENT_NAME);

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("name", name);
                jsonObjectData.put("mode", mode);

                jsonObject.put(FIELD_DATA, jsonObjectData);

                Log.d("$AMLOG$_am_analytics", jsonObject.toString());
                EventWriter.writeEvent(jsonObject.toString(), LEVEL_WIN_EVENT_NAME);
            } catch (JSONException e) {
                Log.e("$AMLOG$_am_analytics", "Error while creating JsonObject");
            }
        }
    }

    /**
     * Writes an empty data object, so consumers still find a data field on this event.
     */
    public synchronized static void generateInAppShopButtonClickEvent() {
        if(!LifecycleListener.isStarted) {
            Log.e("$AMLOG$_am_analytics", "Can't generate inapp_shop_button_click event, AMAnalytics is in stopped state");
        } else {
            try {
                JSONObject jsonObject = createGeneralJson(IN_APP_SHOP_BUTTON_CLICK_EVENT_NAME);

                JSONObject jsonObjectData = new JSONObject();
                jsonObject.put(FIELD_DATA, jsonObjectData);

                Log.d("$AMLOG$_am_analytics", jsonObject.toString());
                EventWriter.writeEvent(jsonObject.toString(), IN_APP_SHOP_BUTTON_CLICK_EVENT_NAME);
            } catch (JSONException e) {
                Log.e("$AMLOG$_am_analytics", "Error while creating JsonObject");
            }
        }
    }

    /**
     * Writes the button name and the item id under "inapp_item_id", the same key the purchase
     * completed, failed and cancelled events use.
     */
    public synchronized static void generateInAppItemButtonClickEvent(String name, String inAppItemId) {
        if(!LifecycleListener.isStarted) {
            Log.e("$AMLOG$_am_analytics", "Can't generate inapp_item_button_click event, AMAnalytics is in stopped state");
        } else {
            try {
                JSONObject jsonObject = createGeneralJson(IN_APP_ITEM_BUTTON_CLICK_EVENT_NAME);

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("name", name);
                jsonObjectData.put("inapp_item_id", inAppItemId);
                jsonObject.put(FIELD_DATA, jsonObjectData);

                Log.d("$AMLOG$_am_analytics", jsonObject.toString());
                EventWriter.writeEvent(jsonObject.toString(), IN_APP_ITEM_BUTTON_CLICK_EVENT_NAME);
            } catch (JSONException e) {
                Log.e("$AMLOG$_am_analytics", "Error while creating JsonObject");
            }
        }
    }

    /**
     * Data holds only "inapp_item_id"; the event written is inapp_purchase_completed.
     */
    public synchronized static void generateInAppPurchaseCompletedEvent(String inAppItemId) {
        if(!LifecycleListener.isStarted) {
            Log.e("$AMLOG$_am_analytics", "Can't generate inapp_purchase_completed event, AMAnalytics is in stopped state");
        } else {
            try {
                JSONObject jsonObject = createGeneralJson(IN_APP_PURCHASE_COMPLETED_EVENT_NAME);

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("inapp_item_id", inAppItemId);
                jsonObject.put(FIELD_DATA, jsonObjectData);

                Log.d("$AMLOG$_am_analytics", jsonObject.toString());
                EventWriter.writeEvent(jsonObject.toString(), IN_APP_PURCHASE_COMPLETED_EVENT_NAME);
            } catch (JSONException e) {
                Log.e("$AMLOG$_am_analytics", "Error while creating JsonObject");
            }
        }
    }

    /**
     * Same payload shape as the completed event, with event inapp_purchase_failed.
     */
    public synchronized static void generateInAppPurchaseFailedEvent(String inAppItemId) {
        if(!LifecycleListener.isStarted) {
            Log.e("$AMLOG$_am_analytics", "Can't generate inapp_purchase_failed event, AMAnalytics is in stopped state");
        } else {
            try {
                JSONObject jsonObject = createGeneralJson(IN_APP_PURCHASE_FAILED_EVENT_NAME);

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("inapp_item_id", inAppItemId);
                jsonObject.put(FIELD_DATA, jsonObjectData);

                Log.d("$AMLOG$_am_analytics", jsonObject.toString());
                EventWriter.writeEvent(jsonObject.toString(), IN_APP_PURCHASE_FAILED_EVENT_NAME);
            } catch (JSONException e) {
                Log.e("$AMLOG$_am_analytics", "Error while creating JsonObject");
            }
        }
    }

    /**
     * The event value written is "inapp_purchase_cancelled", with the same single-key payload as
     * the completed and failed events.
     */
    public synchronized static void generateInAppPurchaseCanceledEvent(String inAppItemId) {
        if(!LifecycleListener.isStarted) {
            Log.e("$AMLOG$_am_analytics", "Can't generate inapp_purchase_cancelled event, AMAnalytics is in stopped state");
        } else {
            try {
                JSONObject jsonObject = createGeneralJson(IN_APP_PURCHASE_CANCELED_EVENT_NAME);

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("inapp_item_id", inAppItemId);
                jsonObject.put(FIELD_DATA, jsonObjectData);

                Log.d("$AMLOG$_am_analytics", jsonObject.toString());
                EventWriter.writeEvent(jsonObject.toString(), IN_APP_PURCHASE_CANCELED_EVENT_NAME);
            } catch (JSONException e) {
                Log.e("$AMLOG$_am_analytics", "Error while creating JsonObject");
            }
        }
    }

    /**
     * Volume is stored as a JSON number; any int, including zero or negative, is written as given.
     */
    public synchronized static void generateLootAppendEvent(String name, int volume) {
        if(!LifecycleListener.isStarted) {
            Log.e("$AMLOG$_am_analytics", "Can't generate loot_append event, AMAnalytics is in stopped state");
        } else {
            try {
                JSONObject jsonObject = createGeneralJson(LOOT_APPEND_EVENT_NAME);

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("name", name);
                jsonObjectData.put("volume", volume);
                jsonObject.put(FIELD_DATA, jsonObjectData);

                Log.d("$AMLOG$_am_analytics", jsonObject.toString());
                EventWriter.writeEvent(jsonObject.toString(), LOOT_APPEND_EVENT_NAME);
            } catch (JSONException e) {
                Log.e("$AMLOG$_am_analytics", "Error while creating JsonObject");
            }
        }
    }

    /**
     * Like loot_append, but adds a "target" key between name and volume.
     */
    public synchronized static void generateLootConsumeEvent(String name, String target, int volume) {
        if(!LifecycleListener.isStarted) {
            Log.e("$AMLOG$_am_analytics", "Can't generate loot_consume event, AMAnalytics is in stopped state");
        } else {
            try {
                JSONObject jsonObject = createGeneralJson(LOOT_CONSUME_EVENT_NAME);

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("name", name);
                jsonObjectData.put("target", target);
                jsonObjectData.put("volume", volume);
                jsonObject.put(FIELD_DATA, jsonObjectData);

                Log.d("$AMLOG$_am_analytics", jsonObject.toString());
                EventWriter.writeEvent(jsonObject.toString(), LOOT_CONSUME_EVENT_NAME);
            } catch (JSONException e) {
                Log.e("$AMLOG$_am_analytics", "Error while creating JsonObject");
            }
        }
    }

    /**
     * Same name and mode payload as level_start and level_win, with event level_lose.
     */
    public synchronized static void generateLevelLoseEvent(String name, String mode) {
        if(!LifecycleListener.isStarted) {
            Log.e("$AMLOG$_am_analytics", "Can't generate level_lose event, AMAnalytics is in stopped state");
        } else {
            try {
                JSONObject jsonObject = createGeneralJson(LEVEL_LOSE_EVENT_NAME);

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("name", name);
                jsonObjectData.put("mode", mode);

                jsonObject.put(FIELD_DATA, jsonObjectData);

                Log.d("$AMLOG$_am_analytics", jsonObject.toString());
                EventWriter.writeEvent(jsonObject.toString(), LEVEL_LOSE_EVENT_NAME);
            } catch (JSONException e) {
                Log.e("$AMLOG$_am_analytics", "Error while creating JsonObject");
            }
        }
    }


    /**
     * Data holds only the passed plugin_version string.
     */
    public synchronized static void generateAppStartEvent(String pluginVersion) {
        if(!LifecycleListener.isStarted) {
            Log.e("$AMLOG$_am_analytics", "Can't generate app_start event, AMAnalytics is in stopped state");
        } else {
            try {
                JSONObject jsonObject = createGeneralJson(APP_START_EVENT_NAME);

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("plugin_version", pluginVersion);

                jsonObject.put(FIELD_DATA, jsonObjectData);

                Log.d("$AMLOG$_am_analytics", jsonObject.toString());
                EventWriter.writeEvent(jsonObject.toString(), APP_START_EVENT_NAME);
            } catch (JSONException e) {
                Log.e("$AMLOG$_am_analytics", "Error while creating JsonObject");
            }
        }
    }

    /**
     * Writes an empty data object; whether this is a first install is decided by the caller, for
     * example through Install.isFirstLaunch.
     */
    public synchronized static void generateAppInstallEvent() {
        if(!LifecycleListener.isStarted) {
            Log.e("$AMLOG$_am_analytics", "Can't generate app_install event, AMAnalytics is in stopped state");
        } else {
            try {
                JSONObject jsonObject = createGeneralJson(APP_INSTALL_EVENT_NAME);

                JSONObject jsonObjectData = new JSONObject();

                jsonObject.put(FIELD_DATA, jsonObjectData);

                Log.d("$AMLOG$_am_analytics", jsonObject.toString());
                EventWriter.writeEvent(jsonObject.toString(), APP_INSTALL_EVENT_NAME);
            } catch (JSONException e) {
                Log.e("$AMLOG$_am_analytics", "Error while creating JsonObject");
            }
        }
    }


    /**
     * The argument named name is stored under the key "mode", so readers of game_over records must
     * look for "mode".
     */
    public synchronized static void generateGameOverEvent(String name) {
        if(!LifecycleListener.isStarted) {
            Log.e("$AMLOG$_am_analytics", "Can't generate game_over event, AMAnalytics is in stopped state");
        } else {
            try {
                JSONObject jsonObject = createGeneralJson(GAME_OVER_EVENT_NAME);

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("mode", name);
                jsonObject.put(FIELD_DATA, jsonObjectData);

                Log.d("$AMLOG$_am_analytics", jsonObject.toString());
                EventWriter.writeEvent(jsonObject.toString(), GAME_OVER_EVENT_NAME);
            } catch (JSONException e) {
                Log.e("$AMLOG$_am_analytics", "Error while creating JsonObject");
            }
        }
    }

    /**
     * Stores the item id under "inapp_id", not the "inapp_item_id" key used by the other purchase
     * events.
     */
    public synchronized static void generateInAppPurchaseRefundedEvent(String inAppItemId) {
        if(!LifecycleListener.isStarted) {
            Log.e("$AMLOG$_am_analytics", "Can't generate inapp_purchase_refunded event, AMAnalytics is in stopped state");
        } else {
            try {
                JSONObject jsonObject = createGeneralJson(IN_APP_PURCHASE_REFUNDED_EVENT_NAME);

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("inapp_id", inAppItemId);
                jsonObject.put(FIELD_DATA, jsonObjectData);

                Log.d("$AMLOG$_am_analytics", jsonObject.toString());
                EventWriter.writeEvent(jsonObject.toString(), IN_APP_PURCHASE_REFUNDED_EVENT_NAME);
            } catch (JSONException e) {
                Log.e("$AMLOG$_am_analytics", "Error while creating JsonObject");
            }
        }
    }

    /**
     * Stores the outcome as a JSON boolean under "result".
     */
    public synchronized static void generateInAppPurchaseRestoredEvent(boolean isSuccess) {
        if(!LifecycleListener.isStarted) {
            Log.e("$AMLOG$_am_analytics", "Can't generate inapp_purchase_restored event, AMAnalytics is in stopped state");
        } else {
            try {
                JSONObject jsonObject = createGeneralJson(IN_APP_PURCHASE_RESTORED_EVENT_NAME);

                JSONObject jsonObjectData = new JSONObject();
                jsonObjectData.put("result", isSuccess);
                jsonObject.put(FIELD_DATA, jsonObjectData);

                Log.d("$AMLOG$_am_analytics", jsonObject.toString());
                EventWriter.writeEvent(jsonObject.toString(), IN_APP_PURCHASE_RESTORED_EVENT_NAME);
            } catch (JSONException e) {
                Log.e("$AMLOG$_am_analytics", "Error while creating JsonObject");
            }
        }
    }
}

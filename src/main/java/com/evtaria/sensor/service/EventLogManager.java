package com.evtaria.sensor.service;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;

import com.evtaria.api.PGException;
import com.evtaria.cache.DatabaseManager;
import com.evtaria.util.DeviceUtils;
import com.evtaria.util.Logger;
import com.evtaria.http.HttpResponse;
import com.evtaria.http.RestClient;
import com.evtaria.util.date.DateFormatter;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum EventLogManager {

    /**
     * Single enum constant, so the whole process shares one instance and all of the upload state
     * below.
     */
    INSTANCE;

    /** Frequency to send the events to the server */
    private long uploadFrequency = 15 * 60; // default 15 minutes

    /** Upload size limits per network type */
    private long cellularLow = 50 * 1000; // 50 KB
    private long cellularMedium = 100 * 1000; // 100 KB
    private long wifiMax = 1024 * 1024; // 1MB

    // System settings
    private static long minUploadGap = 5 * 60; // 5 minutes
    private static int minBattery = 15;
    /**
     * The settings are static, so values loaded in init or applySettings apply to every task,
     * including the static BackgroundUploader.
     */
    public static long maxDelay = 24 * 60 * 60; // 24 hours
    private static long coolOffPeriod = 48 * 60 * 60; // 48 hours

    private static boolean oldLogic = false;

    /** Priority events */
    private static int[] priorityEvents = {201, 401};

    /** Last known battery level in percent */
    private float batteryLevel = 100 / 6;

    /** Time of the last successful upload */
    private static long lastUploadTime = -1;
    private static int networkType = -1;

    private ScheduledExecutorService executor;
    private Context context;
    private String session;

    /**
     * Single-thread scheduler running the upload tasks.
     */
    EventLogManager() {
        // A single worker thread runs the scheduled tasks one at a time, in the order they were
        // submitted.
        this.executor = Executors.newScheduledThreadPool(1);
    }

    /**
     * Store the context and load the saved settings
     * @param context
     */
    public final void init(Context context) {
        this.context = context;

        // The first launch time is written only once. The cooling-off period is measured from it
        // in hasCoolOffPassed.
        long firstLaunch = SensorPrefs.getLong(context, "first_launch", -1);
        if (firstLaunch == -1) {
            SensorPrefs.setLong(context, "first_launch", System.currentTimeMillis());
        }

        // Values saved earlier replace the defaults. The current field value is the fallback when
        // a key was never saved.
        minUploadGap = SensorPrefs.getLong(this.context, "min_upload_gap", minUploadGap);
        maxDelay = SensorPrefs.getLong(this.context, "max_delay", maxDelay);

        uploadFrequency = SensorPrefs.getLong(this.context, "upload_frequency", uploadFrequency); // default 15 minutes
        coolOffPeriod = SensorPrefs.getLong(this.context, "cooloff_period", coolOffPeriod); // default 48 hours

		oldLogic = SensorPrefs.getBoolean(this.context, "old_logic", oldLogic);

		cellularLow = SensorPrefs.getLong(this.context, "cellular_low", cellularLow);
		cellularMedium = SensorPrefs.getLong(this.context, "cellular_medium", cellularMedium);

		wifiMax = SensorPrefs.getLong(this.context, "wifi_max", wifiMax);

		minBattery = SensorPrefs.getInt(this.context, "min_battery", minBattery);

		oldLogic = SensorPrefs.getBoolean(this.context, "old_logic", oldLogic);

		// Priority events are saved as a dash-separated list. For example, "201-401" becomes {201,
		// 401}. The same format is written by applySettings.
		String priority = SensorPrefs.getString(this.context, "priority_events");
		if(!TextUtils.isEmpty(priority)) {
		    String[] split = priority.split("-");
		    if (split != null && split.length > 0) {
                priorityEvents = new int[split.length];
                for (int i = 0; i < split.length; i++) {
                    try {
                        // If an element fails to parse, it is logged and its slot keeps the
                        // default 0.
                        priorityEvents[i] = Integer.parseInt(split[i]);
                    } catch(Exception e) {
                        Logger.INSTANCE.log("EventLogManager", "" + e.getMessage());
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Get the upload frequency in seconds
     */
    public final long getUploadFrequency() {
        // The old logic always uses 900 seconds (15 * 60) and ignores the configured frequency.
        if(oldLogic) return 15 * 60;
        else  return uploadFrequency;
    }

    public static boolean isOldLogic() {
        return oldLogic;
    }

    /**
     * Update the battery level
     * @param intent
     */
    public final void updateBatteryLevel(final Intent intent) {
        if(intent != null) {
            intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

            // This gives the percentage of the scale. For example, level 45 with scale 50 gives
            // 90.0. It is compared against minBattery before every upload.
            batteryLevel = (level / (float)scale) * 100;
        }
    }

    /**
     * Schedule a background upload of the stored events, sized by the active network.
     */
    public final void uploadEvents() {

        // Nothing can be done before init has stored a context.
        if (context == null) {
            return;
        }

        // Events are held back until the device info has been sent.
        if(!SensorPrefs.isDeviceInfoSent(context)) {
            Logger.INSTANCE.log("EventLogManager", "Device info not uploaded. Not uploading events.");
            return;
        }

        // don't upload events if the last upload was too recent
        if (!oldLogic) {
            // minUploadGap is in seconds, so it is scaled to milliseconds. lastUploadTime starts
            // at -1, so the first check always passes.
            if ((System.currentTimeMillis() - lastUploadTime) < (minUploadGap * 1000)) {
                Logger.INSTANCE.log("EventLogManager", "Not uploading events. last upload less than " + minUploadGap + " seconds ago");
                return;
            }
        } else {
            // Old logic
            if ((System.currentTimeMillis() - lastUploadTime) < (5 * 60 * 60 * 1000)) {
                Logger.INSTANCE.log("EventLogManager", "Not uploading events. last upload less than 18000 seconds ago");
                return;
            }
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        if (activeNetwork == null) {
            return;
        }

        // The type is kept in a static so that logUploadStats can prefix its labels with WIFI_ or
        // CELLULAR_.
        networkType = activeNetwork.getType();
        int networkSubType = activeNetwork.getSubtype();

        // The byte budget depends on the network: wifiMax for WiFi, cellularLow for EDGE, and
        // cellularMedium for other mobile networks. Network types other than WiFi and mobile
        // schedule nothing.
        if (networkType == ConnectivityManager.TYPE_WIFI) {

            if (activeNetwork.isConnected()) {
                Logger.INSTANCE.log("EventLogManager", "WiFi network");
                BackgroundUploader uploadTask = new BackgroundUploader(this.context, wifiMax);
                this.executor.schedule(uploadTask, 0, TimeUnit.SECONDS);
            }
        } else if (networkType == ConnectivityManager.TYPE_MOBILE) {

            // ignore roaming data
            if (tm.isNetworkRoaming() || !activeNetwork.isConnected()) {
                // do nothing
            } else if (networkSubType == TelephonyManager.NETWORK_TYPE_EDGE) {
                Logger.INSTANCE.log("EventLogManager", "Slow edge data network detected");
                BackgroundUploader uploadTask = new BackgroundUploader(this.context, cellularLow);
                this.executor.schedule(uploadTask, 0, TimeUnit.SECONDS);
            } else {
                Logger.INSTANCE.log("EventLogManager", "Speed data network detected");
                BackgroundUploader uploadTask = new BackgroundUploader(this.context, cellularMedium);
                this.executor.schedule(uploadTask, 0, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * Process the submission of the event. Priority events are sent immediately,
     * the others are stored for the background upload.
     * @param type
     * @param event
     */
    private void scheduleEventTask(final int type, final JSONObject event) {

        // invalid input
        if (event == null || event.length() == 0 || context == null) {
            return;
        }

        EventUploadTask uploadTask = new EventUploadTask(this.context, type, event);
        this.executor.schedule(uploadTask, 0, TimeUnit.SECONDS);
    }


    public final void logSessionEvent(int subType, String tag, Map<String, String> properties, int duration) {
        logEvent(this.session, subType, tag, properties, duration);
    }

    /**
     * Generate an event for uploading to the server
     *
     * @param session
     * @param subType (Imported events, package installed, etc)
     * @param tag (value depending on the subType. An import event on calendar would have the calendar id)
     * @param props Object containing any other data about the event (i.e. start time)
     * @param duration         Session duration
     */
    public final void logEvent(String session, int subType, String tag, Map<String, String> props, int duration) {
        final JSONObject event = new JSONObject();
        try {
            event.put("sub_type", subType);
            event.putOpt("session", session);
            event.putOpt("tag", tag);
            event.putOpt("tag_key", "");
            event.put("duration", duration);

            // A Calendar's millis are epoch time whatever its zone, so the UTC zone does not
            // change the value. It is stored in seconds.
            long localDate = Calendar.getInstance(TimeZone.getTimeZone("UTC")).getTimeInMillis();
            event.put("last_change_ts", localDate / 1000);

            // The offset includes daylight saving at that instant. For example, UTC+5:30 gives
            // 19800 seconds.
            int secsToGmt = TimeZone.getDefault().getOffset(localDate) / 1000;
            event.put("time_zone", secsToGmt);

            if (props != null) {
                event.put("properties", new JSONObject(props));
            }

            // Every logged event goes out as type 601, whatever its subType.
            this.scheduleEventTask(601, event);
            Logger.INSTANCE.log("", "LOG_EVENT_601");
        } catch (JSONException e) {
        }
    }


    /**
     * Submit the data as a 201 event.
     *
     * @param data
     */
    public final void sendEvents(JSONObject data) {
        // Type 201 is in the default priority list, so the data may be sent at once instead of
        // being stored.
        this.scheduleEventTask(201, data);
    }

    /**
     * Log permissions
     *
     * @param token
     * @param array
     */
    public final void sendPermissionsLog(final String token, final JSONArray array) {
        final JSONObject event = new JSONObject();
        try {
            event.putOpt("auth_token", token);
            event.putOpt("permissions", array);
            // Type 401 is in the default priority list as well.
            this.scheduleEventTask(401, event);
            Logger.INSTANCE.log("", "LOG_EVENT_401");
        } catch (JSONException e) {
        }
    }

    /**
     * Stores a single event or sends it right away when it has priority.
     */
    private final class EventUploadTask implements Runnable {
        private static final String TAG_EVENT_LOG_MANAGER = "EventLogManager";
        private Context context;
        private int type = 0;
        JSONObject payload = new JSONObject();

        /**
         * Constructor to get the task and the events to be logged
         *
         * @param data
         */
        public EventUploadTask(Context context, int type, JSONObject data) {
            this.context = context;
            this.type = type;
            final String time = DateFormatter.format(Calendar.getInstance());

            try {
                payload.putOpt("time", time);
                payload.putOpt("type", type);
                payload.putOpt("version", DeviceUtils.getSdkVersion());
                payload.putOpt("data", data.toString());
            } catch (JSONException e) {
                e.printStackTrace();
                // A null payload makes run() return without storing or sending anything.
                payload = null;
            }
        }

        /**
         * Executes the scheduled tasks
         */
        public final void run() {

            // The order of checks matters. Without a token nothing is kept at all. With low
            // battery the event is stored but not sent, and this check comes before the priority
            // branch, so priority events wait too.
            if (TextUtils.isEmpty(SensorPrefs.getAccessToken(this.context))) {
                return;
            } else  if (payload == null) {
                return;
            } else if (EventLogManager.INSTANCE.batteryLevel < EventLogManager.minBattery) {
                DatabaseManager.INSTANCE.submitAsync(payload, null); // insert it, but do not process
                Logger.INSTANCE.log(TAG_EVENT_LOG_MANAGER, "Priority event. But battery ciritcal - not uploading");
                return;

            } else if (!oldLogic && isPriorityEvent(type)) {
                if(SensorPrefs.isDeviceInfoSent(context)) {
                    sendPriorityEvent();
                } else {
                    DatabaseManager.INSTANCE.submitAsync(payload, new DatabaseManager.ResultCallback() {
                        public void onResult(HashMap<String, Object> map) {
                            final Object ret = map.get("ret");
                            if (ret instanceof Integer) {
                                if ((int) ret <= 0) {
                                    sendPriorityEvent();
                                }
                            }
                        }
                    });
                }
            } else {
                // store the event; send it directly when no positive result comes back
                DatabaseManager.INSTANCE.submitAsync(payload, new DatabaseManager.ResultCallback() {
                    public void onResult(HashMap<String, Object> map) {
                        final Object ret = map.get("ret");
                        if (ret instanceof Integer) {
                            if ((int) ret <= 0) {
                                sendPriorityEvent();
                            }
                        }
                    }
                });
            }
            // The task is run only once, so its context is dropped when run() finishes.
            context = null;
        }

        /**
         * Send high priority events ASAP
         */
        private void sendPriorityEvent() {
            try {
                // The manager's context: a store callback can call this after run() dropped the
                // task's own
                final String token = SensorPrefs.getAccessToken(EventLogManager.this.context);
                // The server expects an array, so the single payload is put at index 0.
                final JSONArray array = new JSONArray().put(0, payload);
                Logger.INSTANCE.log(TAG_EVENT_LOG_MANAGER, "Sending high priority event *** " + type + " \n" + array.toString());
                RestClient.sendEvents(token, array, new RestClient.JsonCallback() {
                    @Override
                    public void onFailure(Exception exception) {
                        final String message = exception != null ? exception.getMessage() : "";
                        Logger.INSTANCE.log(TAG_EVENT_LOG_MANAGER, "Failed to send priority event. Inserted to database : " + message);
                        // If the send fails, the event is stored without processing, so a later
                        // background upload can pick it up.
                        DatabaseManager.INSTANCE.submitAsync(payload, null); // don't process
                    }

                    @Override
                    public void onResponse(HttpResponse response) {
                        final int count = Logger.INSTANCE.logServerEvents(array.toString());
                        // Priority sends are logged with priority=true and flush=false.
                        EventLogManager.INSTANCE.logUploadStats(count, array.toString().length(), true, false);
                        super.onResponse(response);
                    }
                });
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * BackgroundUploader task is ran in background and uploads the pending events. Events
     * older than maxDelay are uploaded first.
     */
    private static final class BackgroundUploader implements Runnable {
        private Context context;

        private int batchSize = 10;
        private long eventLimit = 1000L;

        // whether the cooling-off period had passed when the task was created
        private boolean coolOffPassed = false;

        /** Constructor */
        public BackgroundUploader(Context context, long eventLimit) {
            this.context = context;
            this.batchSize = 10;
            this.eventLimit = eventLimit;
            // The cooling-off state is taken when the task is created, not when it runs.
            this.coolOffPassed = EventLogManager.INSTANCE.hasCoolOffPassed();
        }

        /** Fetches the data from the cache and upload to the server */
        public final void run() {

            Logger.INSTANCE.log("", "BACKGROUND_FETCH_START_UPLOAD");

            if (EventLogManager.INSTANCE.batteryLevel < EventLogManager.minBattery) {
                Logger.INSTANCE.log("EventLogManager", "Battery ciritcal - not uploading");
                return;
            }

            Logger.INSTANCE.log("EventLogManager", "sending events...");

            // The new flow needs both the new logic and a passed cooling-off period. Otherwise the
            // batch loop below is used.
            if (!oldLogic && this.coolOffPassed) {
                // NEW FLOW - upload old and regular events

                // Upload old events first
                try {
                    uploadOldEvents();
                } catch (PGException e) {
                    // Error 1402 triggers a token refetch and then moves on to the regular events.
                    // Codes 1435, 1400 and 1430 retry one event at a time. Any other error ends
                    // the whole run.
                    if (e.getErrorCode() == 1402) {
                        SensorPrefs.fetchToken(this.context);
                    } else if (isRetryableError(e)) {
                        flushOldEventsOneByOne();
                    } else {
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    return;
                }

                // then the regular events
                try {
                    uploadRegularEvents();
                } catch (PGException e) {
                    if (e.getErrorCode() == 1402) {
                        SensorPrefs.fetchToken(this.context);
                    } else if (isRetryableError(e)) {
                        sendRegularEventsOneByOne();
                    } else {
                        return;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    return;
                }

                Logger.INSTANCE.log("", "BACKGROUND_FETCH_END_UPLOAD");
            } else {
                // Old logic or cooling-off period not yet passed: upload in batches
                while (DatabaseManager.INSTANCE.hasPending()) {
                    final Pair<Integer, String> entry = DatabaseManager.INSTANCE.getFirstEvents(this.batchSize);
                    final int id = entry.first;
                    final String event = entry.second;
                    final String token = SensorPrefs.getAccessToken(this.context);

                    if (token == null || event == null || context == null) {
                        return;
                    }

                    // A non-null OPT_OUT value stops further sends in this run.
                    if(SensorPrefs.getString(this.context, "OPT_OUT") != null) {
                        break;
                    }

                    try {
                        RestClient.sendEventsBlocking(token, event);
                        DatabaseManager.INSTANCE.deleteEventsUpTo(id); // drop the sent events
                        SensorPrefs.saveLogId(this.context, id); // remember the last sent id
                        lastUploadTime = System.currentTimeMillis();

                        final int count = Logger.INSTANCE.logServerEvents(event);
                        EventLogManager.INSTANCE.logUploadStats(count, event.length(), false, false);
                    } catch (PGException e) {
                        if (e.getErrorCode() == 1402) {
                            SensorPrefs.fetchToken(this.context);
                        } else if (isRetryableError(e)) {
                            // After a retryable error, the rest of the queue is sent one event at
                            // a time and the loop then goes on while entries remain.
                            sendRegularEventsOneByOne();
                        } else {
                            return;
                        }
                    } catch (Exception e) {
                        return;
                    }
                }
            }
        }

        /**
         * Upload regular events
         */
        private void uploadRegularEvents() throws IOException {
            int count = 0;
            Logger.INSTANCE.log("EventLogManager", "Uploading regular events");
            while (DatabaseManager.INSTANCE.hasPending()) {
                final Pair<Integer, String> entry;
                // count adds up the character lengths returned by sendEvent. With the 50,000
                // cellular limit, the loop stops once about 50,000 characters have been sent.
                if (this.coolOffPassed && count < this.eventLimit) {
                    // get up to eventLimit events
                    entry = DatabaseManager.INSTANCE.getEventsUpTo(this.eventLimit);
                } else if (this.coolOffPassed) {
                    // event limit reached
                    break;
                } else {
                    // get batchSize regular events
                    entry = DatabaseManager.INSTANCE.getFirstEvents(this.batchSize);
                }

                final String event = entry.second;
                final String token = SensorPrefs.getAccessToken(this.context);
                if (token == null || event == null || context == null) {
                    return;
                }
                final int sent = sendEvent(entry, false);
                // Nothing sent, as when the user opted out: the entries stay, so stop here
                if (sent == 0) {
                    break;
                }
                count += sent;
            }
        }

        /**
         * Upload the oldest events which have been waiting for more than maxDelay seconds
         */
        private int uploadOldEvents() throws IOException {
            // maxDelay is in seconds. With the 24-hour default, the cutoff is 86,400,000 ms before
            // now.
            final long removeSince = System.currentTimeMillis() - maxDelay * 1000;
            int count = 0;
            Logger.INSTANCE.log("EventLogManager", "Uploading old events");
            // This repeats while hasEventsBefore reports entries older than the cutoff. Each pass
            // sends up to eventLimit of them.
            while (DatabaseManager.INSTANCE.hasEventsBefore(removeSince)) {
                final Pair<Integer, String> entry = DatabaseManager.INSTANCE.takeEventsBeforeLimit(removeSince, eventLimit);
                final int sent = sendEvent(entry, true);
                if (sent == 0) {
                    break;
                }
                count += sent;
            }
            return count;
        }

        /**
         * Upload old events one by one. This is likely related to a malformed event,
         * so ignore the event and continue.
         */
        private void flushOldEventsOneByOne() {
            Logger.INSTANCE.log("EventLogManager", "Flush old events one by one");
            final long removeSince = System.currentTimeMillis() - maxDelay * 1000;
            // Each failing event is counted and logged rather than rethrown, so one malformed
            // entry cannot stop the loop.
            while (DatabaseManager.INSTANCE.hasEventsBefore(removeSince)) {
                Pair<Integer, String> oldEvent = DatabaseManager.INSTANCE.takeEventsBefore(removeSince);
                try {
                    if (sendEvent(oldEvent, true) == 0) {
                        break;
                    }
                } catch (Exception e) {
                    // Likely a problem with a single event. Continue or this may loop forever.
                    Logger.INSTANCE.log("EventLogManager",  "** Problematic event:\n" + oldEvent.second);
                    // remove the event and clear the state
                    DatabaseManager.INSTANCE.deleteEventsUpTo(oldEvent.first);
                    e.printStackTrace();
                }
            }
        }

        /**
         * Upload events one by one, so we can get past an Exception if it occurs.
         */
        private void sendRegularEventsOneByOne() {
            Logger.INSTANCE.log("EventLogManager", "Sending regular events one by one");
            int count = 0;
            // The event limit applies only after the cooling-off period. Before that, every
            // pending event is sent.
            while (DatabaseManager.INSTANCE.hasPending() && (!coolOffPassed || count < eventLimit)) {
                // get one event at a time
                Pair<Integer, String> oneEvent = DatabaseManager.INSTANCE.getFirstEvents(1);
                try {
                    final int sent = sendEvent(oneEvent, false);
                    if (sent == 0) {
                        break;
                    }
                    count += sent;
                } catch (Exception e) {
                    // Likely a problem with a single event. Continue or this may loop forever.
                    Logger.INSTANCE.log("EventLogManager", "** Problematic event:\n" + oneEvent.second);
                    // remove the event and clear the state
                    DatabaseManager.INSTANCE.deleteEventsUpTo(oneEvent.first);
                    e.printStackTrace();
                }
            }
        }

        /**
         * Returns the number of characters sent. It returns 0 when the token, event or context is
         * missing, or when the user opted out, and the callers' loops then stop. lastUploadTime is
         * updated only after a successful blocking send.
         */
        private int sendEvent(Pair<Integer, String> entry, boolean isOldEvent) throws IOException {
            final int id = entry.first;
            final String event = entry.second;
            final String token = SensorPrefs.getAccessToken(this.context);

            if (token == null || event == null || context == null) {
                Logger.INSTANCE.log("EventLogManager", "unable to send events. Token: " + (token == null ? "null" : "<hidden>") + " event: " + event);
                return 0;
            }

            if(SensorPrefs.getString(this.context, "OPT_OUT") != null) {
                return 0;
            }

            // Throws on failure before anything is counted or saved, so a failed event is neither
            // marked sent nor counted in the total.
            RestClient.sendEventsBlocking(token, event);
            DatabaseManager.INSTANCE.deleteEventsUpTo(id); // drop the sent events
            SensorPrefs.saveLogId(this.context, id); // remember the last sent id
            lastUploadTime = System.currentTimeMillis();

            final int count = Logger.INSTANCE.logServerEvents(event);
            EventLogManager.INSTANCE.logUploadStats(count, event.length(), false, isOldEvent);

            return event.length();
        }

        /**
         * Given an exception, decide if the events should be uploaded one by one.
         * @param e
         */
        private static boolean isRetryableError(final PGException e) {
            // Only these three codes cause a one-by-one retry. Callers stop the run on any other
            // code except 1402.
            if (e.getErrorCode() == 1435
                    || e.getErrorCode() == 1400
                    || e.getErrorCode() == 1430) {
                return true;
            }
            return false;
        }
    }

    /**
     * Log the kind of the upload together with the network type, the number of events and the
     * length of the text.
     */
    private void logUploadStats(int count, int length, boolean priority, boolean flush) {
        // The order decides the label. The old logic wins, then the cooling-off period (split by
        // priority), then priority, then flush, then normal.
        if (oldLogic) {
            Logger.INSTANCE.log("EventLogManager", "OLD_LOGIC_" + getNetworkPrefix() + count + "_" + length);
        } else if (!hasCoolOffPassed() && priority) {
            Logger.INSTANCE.log("EventLogManager", "COOLING_PERIOD_PRIORITY_" + getNetworkPrefix() + count + "_" + length);
        } else if (!hasCoolOffPassed()) {
            Logger.INSTANCE.log("EventLogManager", "COOLING_PERIOD_" + getNetworkPrefix() + count + "_" + length);
        } else if (priority) {
            Logger.INSTANCE.log("EventLogManager", "PRIORITY_EVENT_" + getNetworkPrefix() + count + "_" + length);
        } else if (flush) {
            Logger.INSTANCE.log("EventLogManager", "FLUSH_" + getNetworkPrefix() + count + "_" + length);
        } else {
            Logger.INSTANCE.log("EventLogManager", "NORMAL_" + getNetworkPrefix() + count + "_" + length);
        }
    }

    public final String getSession() {
        return this.session;
    }

    public final void setSession(String session) {
        this.session = session;
    }

    /**
     * Determine if this event should be sent immediately regardless of cool off
     *
     * @param type event type
     */
    public static boolean isPriorityEvent(final int type) {
        for (int i=0; i < priorityEvents.length; i++) {
            if (type == priorityEvents[i]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Determines if the cooling-off period has passed.
     */
    public final boolean hasCoolOffPassed() {
        // A missing first launch defaults to now, so the cooling-off period counts as not passed.
        long firstLaunch = SensorPrefs.getLong(context, "first_launch", System.currentTimeMillis());
        // The elapsed time is compared in seconds. With the 48-hour default, it passes after
        // 172,800 seconds.
        if ((System.currentTimeMillis() - firstLaunch) / 1000 > coolOffPeriod) {
            return true;
        } else {
            return false;
        }
    }

    private static String getNetworkPrefix() {
        // Any type other than WiFi, including the initial -1, is labelled cellular.
        return networkType == ConnectivityManager.TYPE_WIFI ? "WIFI_" : "CELLULAR_";
    }

    public final void applySettings(JSONArray settings) {
        Logger.INSTANCE.log("EventLogManager", "New settings: " + settings);
        // Each entry is a {"name", "value"} object. Unknown names are ignored. Every applied value
        // is saved so that init restores it.
        if (settings != null) {
            for (int i=0; i< settings.length(); i++) {
                JSONObject entry = settings.optJSONObject(i);
                String key = entry.optString("name");

                if ("min_battery".equals(key)) {
                    EventLogManager.minBattery = entry.optInt("value");
                    SensorPrefs.setInt(context, "min_battery", minBattery);
                } else if ("max_delay".equals(key)) {
                    EventLogManager.maxDelay = entry.optLong("value");
                    SensorPrefs.setLong(context, "max_delay", maxDelay);
                } else if ("cooloff_period".equals(key)) {
                    EventLogManager.coolOffPeriod = entry.optLong("value");
                    SensorPrefs.setLong(context, "cooloff_period", coolOffPeriod);
                } else if ("cellular_low".equals(key)) {
                    EventLogManager.INSTANCE.cellularLow = entry.optInt("value");
                    SensorPrefs.setLong(context, "cellular_low", cellularLow);
                } else if ("cellular_medium".equals(key)) {
                    EventLogManager.INSTANCE.cellularMedium = entry.optInt("value");
                    SensorPrefs.setLong(context, "cellular_medium", cellularMedium);
                } else if ("wifi_max".equals(key)) {
                    EventLogManager.INSTANCE.wifiMax = entry.optInt("value");
                    SensorPrefs.setLong(context, "wifi_max", wifiMax);
                } else if ("upload_frequency".equals(key)) {
                    long value = entry.optLong("value");
                    // The repeating alarm is rescheduled only when the frequency actually changes.
                    if (value != uploadFrequency) {
                        uploadFrequency = value;
                        SensorPrefs.setLong(context, "upload_frequency", uploadFrequency);
                        SensorPrefs.scheduleRepeatingAlarm();
                    }
                } else if ("old_logic".equals(key)) {
                    boolean value = entry.optBoolean("value");
                    // A change of logic also reschedules the alarm, because getUploadFrequency
                    // depends on oldLogic.
                    if (value != oldLogic) {
                        oldLogic = value;
                        SensorPrefs.setBoolean(context, "old_logic", oldLogic);
                        SensorPrefs.scheduleRepeatingAlarm();
                    }
                } else if ("min_upload_gap".equals(key)) {
                    EventLogManager.minUploadGap = entry.optLong("value");
                    SensorPrefs.setLong(context, "min_upload_gap", minUploadGap);
                } else if ("priority_events".equals(key)) {
                    String value = entry.optString("value");
                    if (!TextUtils.isEmpty(value)) {
                        // Brackets are added so that a bare list parses as JSON. For example,
                        // "201,401" becomes "[201,401]".
                        if(!value.startsWith("[")) value = "[" + value;
                        if(!value.endsWith("]")) value += "]";
                    }
                    try {
                        JSONArray array = new JSONArray(value);
                        int length = array.length();
                        EventLogManager.priorityEvents = new int[length];
                        String toSave = "";
                        for (int j=0; j< length; j++) {
                            EventLogManager.priorityEvents[j] = array.optInt(j);

                            // The list is saved dash-joined, for example "201-401", to match the
                            // format parsed in init.
                            toSave += array.optInt(j) + (j == length-1 ? "" : "-");
                        }
                        SensorPrefs.setString(context, "priority_events", toSave);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}

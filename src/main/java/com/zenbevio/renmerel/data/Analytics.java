/*
 * Every public call becomes a Runnable passed through call(), which holds it until init supplies a
 * context. Building a request happens under the object lock: the properties are merged, the id and
 * time are stamped, the body is appended to outbox, and a flush is queued on the single sender
 * thread. flush posts the head of outbox and removes it only on a 2xx answer. A failure sets
 * retryScheduled and schedules retry, which clears the flag and flushes again.
 */
package com.zenbevio.renmerel.data;

import android.content.Context;

import com.zenbevio.renmerel.logging.Logger;
import com.zenbevio.renmerel.util.DeviceIdProvider;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends analytics to the analytics server: POST {server}/track, /alias and /profile with a JSON
 * body, one at a time and in order, off the main thread. A send that fails stays first in line
 * and is tried again after the retry interval. Calls made before init are kept and run after it.
 */
public class Analytics {
    private static final Analytics instance = new Analytics();

    /**
     * One thread runs every flush and retry, so entries are posted strictly one after another.
     */
    private final ScheduledExecutorService sender = Executors.newSingleThreadScheduledExecutor();
    private final List<Runnable> beforeInit = new ArrayList<>();
    // Each entry: {path, JSON body}.
    private final LinkedList<String[]> outbox = new LinkedList<>();
    private final Map<String, Object> properties = new HashMap<>();
    private final Map<String, Object> automaticProperties = new HashMap<>();
    private Context context = null;
    private String server;
    private String clientId;
    private String alias = null;
    private int retryInterval = 10;
    /**
     * While true, any flush returns at once, so sends queued in the meantime wait for the
     * scheduled retry.
     */
    private boolean retryScheduled = false;

    public static Analytics getInstance() {
        return instance;
    }

    private Analytics() {
    }

    /**
     * Runs the held calls in the order they were made, still under the lock, so a public call from
     * another thread cannot slip in between them.
     */
    public synchronized void init(Context context, String serverUrl, String clientId) {
        this.context = context;
        this.server = serverUrl;
        this.clientId = clientId;
        for (Runnable call : beforeInit) {
            call.run();
        }
        beforeInit.clear();
    }

    public void setProperty(final String name, final Object value) {
        call(new Runnable() {
            @Override
            public void run() {
                properties.put(name, value);
            }
        });
    }

    public void updateAutomaticProperties(final Map<String, Object> props) {
        call(new Runnable() {
            @Override
            public void run() {
                automaticProperties.putAll(props);
            }
        });
    }

    public void setAnalyticsServer(final String url) {
        call(new Runnable() {
            @Override
            public void run() {
                server = url;
            }
        });
    }

    public void setRetryInterval(final int seconds) {
        call(new Runnable() {
            @Override
            public void run() {
                retryInterval = seconds;
            }
        });
    }

    public void track(String name) {
        track(name, new HashMap<String, Object>());
    }

    // The event's properties: the automatic ones, then the set ones, then its own.
    public void track(final String name, final Map<String, Object> props) {
        // Taken at call time, so an event held until init still carries the moment it was tracked.
        final long time = System.currentTimeMillis();
        call(new Runnable() {
            @Override
            public void run() {
                // Later puts win: with automatic os=a, set os=b and no own value, the event gets
                // os=b, and an own os=c would beat both.
                final Map<String, Object> all = new HashMap<>(automaticProperties);
                all.putAll(properties);
                all.putAll(props);
                final JSONObject body = new JSONObject();
                put(body, "event", name);
                put(body, "properties", new JSONObject(all));
                send("/track", body, time);
            }
        });
    }

    public void alias(final String newId) {
        final long time = System.currentTimeMillis();
        call(new Runnable() {
            @Override
            public void run() {
                final JSONObject body = new JSONObject();
                put(body, "alias", newId);
                // Sent before alias is updated, so the alias request itself still carries the
                // previous distinct id.
                send("/alias", body, time);
                alias = newId;
            }
        });
    }

    public void setProfile(final Map<String, Object> profile) {
        final long time = System.currentTimeMillis();
        call(new Runnable() {
            @Override
            public void run() {
                final JSONObject body = new JSONObject();
                put(body, "profile", new JSONObject(profile));
                send("/profile", body, time);
            }
        });
    }

    /**
     * Both branches run under the object lock, so these Runnables never run at the same time as
     * each other or as init.
     */
    private synchronized void call(Runnable call) {
        if (context == null) {
            beforeInit.add(call);
        } else {
            call.run();
        }
    }

    /**
     * A JSONException is logged and the key is left out; the body is still sent.
     */
    private static void put(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            Logger.error("Bad analytics value for %s: %s", key, e.getMessage());
        }
    }

    // Runs with the lock held: stamps the body with the distinct id and time, and queues it.
    private void send(String path, JSONObject body, long time) {
        // Falls back to the device's vendor id until alias has run.
        put(body, "distinct_id", alias != null ? alias : DeviceIdProvider.getVendorId(context));
        put(body, "time", time);
        outbox.add(new String[]{path, body.toString()});
        // Queues one flush per send. A flush that finds nothing to send, or a retry pending,
        // returns at once.
        sender.execute(flush);
    }

    private final Runnable flush = new Runnable() {
        @Override
        public void run() {
            flush();
        }
    };

    private final Runnable retry = new Runnable() {
        @Override
        public void run() {
            synchronized (Analytics.this) {
                // Cleared before flushing; otherwise the flush would see the flag and return at
                // once.
                retryScheduled = false;
            }
            flush();
        }
    };

    private void flush() {
        while (true) {
            final String[] next;
            final String url;
            synchronized (this) {
                next = outbox.peek();
                if (next == null || retryScheduled) {
                    return;
                }
                // server is read when the entry is sent, not when it was queued, so
                // setAnalyticsServer also redirects entries already waiting.
                url = server + next[0];
            }
            // Posted outside the lock, so callers adding events are not blocked by the network.
            if (!post(url, next[1])) {
                synchronized (this) {
                    retryScheduled = true;
                    // The entry stays at the head, so order is kept and nothing behind it is sent
                    // before it succeeds.
                    sender.schedule(retry, retryInterval, TimeUnit.SECONDS);
                }
                return;
            }
            synchronized (this) {
                // Only this thread removes entries and new ones go to the end, so the head peeked
                // above is still the one removed.
                outbox.remove(next);
            }
        }
    }

    private boolean post(String url, String body) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("x-client-id", clientId);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes("UTF-8"));
            }
            final int code = connection.getResponseCode();
            // Any 2xx counts: 204 gives 2 and succeeds, while 404 gives 4 and 500 gives 5, and
            // both of those fail and lead to a retry.
            if (code / 100 != 2) {
                Logger.warn("Analytics server %s answered %d", url, code);
            }
            return code / 100 == 2;
        } catch (Exception e) {
            Logger.warn("Analytics send to %s failed: %s", url, e.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}

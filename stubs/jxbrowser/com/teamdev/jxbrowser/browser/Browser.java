// Stand-in for JxBrowser (commercial, not on Maven Central): only the members the plug-in calls.
package com.teamdev.jxbrowser.browser;

import com.teamdev.jxbrowser.browser.event.StatusChanged;
import com.teamdev.jxbrowser.event.Observer;
import com.teamdev.jxbrowser.navigation.Navigation;
import com.teamdev.jxbrowser.navigation.NavigationException;
import com.teamdev.jxbrowser.navigation.TimeoutException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fetches pages with HttpURLConnection and follows redirects itself, so the plug-in sees each
 * URL (the OAuth callback included) through {@link StatusChanged}. Nothing is rendered.
 */
public final class Browser {
    private static final Logger LOGGER = LoggerFactory.getLogger(Browser.class);
    private static final int MAX_HOPS = 10;

    private final Map<Class<?>, List<Observer<?>>> observers = new ConcurrentHashMap<>();
    private final Map<Class<?>, Object> callbacks = new ConcurrentHashMap<>();
    private volatile String url = "about:blank";
    private volatile String text = "";
    private volatile boolean closed;

    /** Public only because {@code Engine} lives in another package. */
    public Browser() {
    }

    public Navigation navigation() {
        return this::load;
    }

    public String url() {
        return url;
    }

    /** Body of the last page, for the views; not part of the plug-in's calls. */
    public String text() {
        return text;
    }

    /** Only kept: this stand-in has no forms that would call it. */
    public <C> void set(Class<C> type, C callback) {
        callbacks.put(type, callback);
    }

    public <E> void on(Class<E> type, Observer<E> observer) {
        observers.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>()).add(observer);
    }

    public void close() {
        // Closing here only sets a flag, which stops the current load and makes later loads throw.
        // The library's close also releases the browser's native resources.
        closed = true;
    }

    private void load(String start, Duration timeout) {
        if (closed) {
            throw new NavigationException("Browser is closed", null);
        }
        long deadline = System.nanoTime() + timeout.toNanos();
        String target = start;
        for (int hop = 0; hop <= MAX_HOPS && !closed; hop++) {
            int left = (int) Math.min((deadline - System.nanoTime()) / 1_000_000, Integer.MAX_VALUE);
            if (left <= 0) {
                throw new TimeoutException("Timed out loading " + target);
            }
            String next;
            try {
                // Only http and https URLs load in this stub; other schemes, such as file:, throw
                // NavigationException. The library's Chromium engine loads those schemes too.
                if (!(new URI(target).toURL().openConnection() instanceof HttpURLConnection c)) {
                    throw new NavigationException("Not HTTP(S): " + target, null);
                }
                c.setInstanceFollowRedirects(false);
                c.setConnectTimeout(left);
                c.setReadTimeout(left);
                int code = c.getResponseCode();
                try (InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream()) {
                    text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
                String location = code / 100 == 3 ? c.getHeaderField("Location") : null;
                next = location == null ? null : new URI(target).resolve(new URI(location)).toString();
            } catch (SocketTimeoutException e) {
                throw new TimeoutException("Timed out loading " + target);
            } catch (IOException | URISyntaxException | IllegalArgumentException e) {
                throw new NavigationException("Cannot load " + target, e);
            }
            if (System.nanoTime() > deadline) {
                throw new TimeoutException("Timed out loading " + target);
            }
            if (!target.equals(url)) {
                url = target;
                fireStatusChanged();
            }
            if (next == null) {
                return;
            }
            target = next;
        }
        if (!closed) {
            throw new NavigationException("Too many redirects from " + start, null);
        }
    }

    /** One failing observer must not stop the others or the navigation. */
    @SuppressWarnings("unchecked")
    private void fireStatusChanged() {
        StatusChanged event = new StatusChanged();
        for (Observer<?> o : observers.getOrDefault(StatusChanged.class, List.of())) {
            try {
                ((Observer<StatusChanged>) o).on(event);
            } catch (RuntimeException e) {
                LOGGER.warn("StatusChanged observer failed", e);
            }
        }
    }
}

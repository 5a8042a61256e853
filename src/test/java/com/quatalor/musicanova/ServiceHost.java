/*
 * Hosts AudioService and AudioCacheService under Robolectric so that the screens can bind to them,
 * and drains the services the screens start. The constructor creates both services and registers
 * each with the binder it returns for the intents the screens bind with. run() idles the main
 * looper, collects every pending start into a batch, hands each intent to its service's
 * onStartCommand, and only then runs the queued IntentService work. It repeats until no start is
 * left. close() destroys only the two hosted services.
 */
package com.quatalor.musicanova;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays the system's part for the screens under Robolectric: binds them to a running AudioService
 * and AudioCacheService, and runs the services they start.
 */
class ServiceHost implements AutoCloseable
{
    final Application app;
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;
    /**
     * One counter shared by every service, so each start, of any service, gets the next id
     * counting from 1.
     */
    private int startId;

    ServiceHost(Application app)
    {
        this.app = app;
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // Binds are registered per intent, so each action the screens bind AudioService with needs
        // its own entry here.
        for (String action : new String[]{"START", "PLAY"})
            bindable(new Intent("com.quatalor.musicanova.audio.action." + action, null, app, AudioService.class), audio.get());
        bindable(new Intent(app, AudioCacheService.class), cache.get());
    }

    private void bindable(Intent intent, Service service)
    {
        // onBind is called once, here, so every bind of the same intent gets this one binder.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /**
     * Runs the started services as the system and their worker threads would, until none is left:
     * each intent reaches its service's onStartCommand at once, then an IntentService handles
     * its intents in order.
     */
    void run() throws Exception
    {
        // Lets work posted during the screen's setup run first, so the starts it makes are
        // recorded before the loop reads them.
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> batch = new ArrayList<>();
        // Pending starts are gathered until none is left, and only then delivered. For example,
        // two starts A and B become one batch of two, and starts made while that batch runs form
        // the next batch.
        for (Intent next = shadowOf(app).getNextStartedService(); next != null || !batch.isEmpty(); next = shadowOf(app).getNextStartedService()) {
            if (next != null) {
                batch.add(next);
                continue;
            }
            // Workers are made afresh for each batch, one per class.
            Map<String, IntentService> workers = new HashMap<>();
            List<Object[]> queued = new ArrayList<>();
            for (Intent intent : batch) {
                String name = intent.getComponent().getClassName();
                if (name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName())) {
                    // Robolectric lists their binds here too; a start of them names an action.
                    if (intent.getAction() != null)
                        (name.equals(AudioService.class.getName()) ? audio : cache).withIntent(intent).startCommand(0, ++startId);
                } else {
                    // Two intents for the same class in one batch go to the same instance and are
                    // handled in the order they were started.
                    IntentService worker = workers.computeIfAbsent(name, ServiceHost::worker);
                    worker.onStartCommand(intent, 0, ++startId);
                    // Handling waits until the whole batch has been started, as it would on a
                    // worker thread.
                    queued.add(new Object[]{worker, intent});
                }
                // Runs what the start posted to the main thread before the next intent is
                // delivered.
                shadowOf(Looper.getMainLooper()).idle();
            }
            batch.clear();
            for (Object[] work : queued) {
                // getDeclaredMethod searches only the worker's own class, so each worker class
                // must declare onHandleIntent itself.
                Method handle = work[0].getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(work[0], work[1]);
                // Delivers the results a handled intent posted to the main thread before the next
                // one is handled.
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
    }

    /** An IntentService whose own worker thread is stopped, so that run() hands it its intents. */
    private static IntentService worker(String name)
    {
        try {
            IntentService service = Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class)).create().get();
            // Quitting the service's looper keeps its own thread from handling the intents that
            // onStartCommand queues, so each intent is handled once, by run().
            Field looper = IntentService.class.getDeclaredField("mServiceLooper");
            looper.setAccessible(true);
            ((Looper) looper.get(service)).quit();
            return service;
        } catch (ReflectiveOperationException e) {
            // Makes reflective failures unchecked so that computeIfAbsent can pass them on.
            throw new IllegalStateException(e);
        }
    }

    @Override
    public void close()
    {
        // Worker IntentServices made by run() are not destroyed here.
        audio.destroy();
        cache.destroy();
    }
}

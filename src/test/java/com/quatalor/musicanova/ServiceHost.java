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

import java.lang.reflect.Method;

/**
 * Plays the system's part for the screens under Robolectric: binds them to a running AudioService
 * and AudioCacheService, and runs the services they start.
 */
class ServiceHost implements AutoCloseable
{
    final Application app;
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;
    private int startId;

    ServiceHost(Application app)
    {
        this.app = app;
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        for (String action : new String[]{"START", "PLAY"})
            bindable(new Intent("com.quatalor.musicanova.audio.action." + action, null, app, AudioService.class), audio.get());
        bindable(new Intent(app, AudioCacheService.class), cache.get());
    }

    private void bindable(Intent intent, Service service)
    {
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, service.getClass()), service.onBind(intent));
    }

    /**
     * Runs the started services in order, as the system and their worker threads would, until
     * none is left.
     */
    void run() throws Exception
    {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent next = shadowOf(app).getNextStartedService(); next != null; next = shadowOf(app).getNextStartedService()) {
            String name = next.getComponent().getClassName();
            if (name.equals(AudioService.class.getName()) || name.equals(AudioCacheService.class.getName())) {
                // Robolectric lists their binds here too; a start of them names an action.
                if (next.getAction() != null)
                    (name.equals(AudioService.class.getName()) ? audio : cache).withIntent(next).startCommand(0, ++startId);
            } else {
                Class<? extends IntentService> type = Class.forName(name).asSubclass(IntentService.class);
                IntentService service = Robolectric.buildService(type, next).create().get();
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, next);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Override
    public void close()
    {
        audio.destroy();
        cache.destroy();
    }
}

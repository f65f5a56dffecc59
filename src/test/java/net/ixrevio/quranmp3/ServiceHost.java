package net.ixrevio.quranmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * Android's part for the screens' services: a bind to AudioService reaches the one created here,
 * and run() hands the intents the app started services with to those services.
 */
final class ServiceHost {

    final ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class).create();
    private int startId;

    ServiceHost() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audio.get().onBind(null));
    }

    void run() {
        Application app = RuntimeEnvironment.getApplication();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String service = intent.getComponent().getClassName();
            if (service.equals(AudioService.class.getName())) {
                audio.withIntent(intent).startCommand(0, ++startId);
            } else if (service.equals(SetRingtoneService.class.getName())) {
                Robolectric.setupService(SetRingtoneService.class).onHandleIntent(intent);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}

package renvaren.android.viewer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.content.res.Resources;
import android.os.Looper;
import android.view.Menu;
import android.widget.Toolbar;

import com.android.billingclient.api.c;
import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Plays the system's part for the app under Robolectric: it provides the media store, plugs in
 * USB devices, starts each activity and service the app starts, and answers permission requests
 * as a user would.
 */
class AppHost {
    final Application app = RuntimeEnvironment.getApplication();
    final List<Activity> activities = new ArrayList<>();
    final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
    final List<Service> services = new ArrayList<>();
    /** Activities and services in the order they were started. */
    final List<String> chain = new ArrayList<>();
    /** Intents for other apps (settings, choosers, the store). */
    final List<Intent> external = new ArrayList<>();
    boolean allowPermissions = true;
    boolean canAskAgain = true;

    AppHost() {
        // a fresh process: the app's static state as it starts
        AdManager.setUserType(AdManager.USER_TYPE_UNKNOWN);
        c.setPurchaseForTest(null);
        Robolectric.setupContentProvider(MediaProvider.class, "media");
    }

    static UsbDevice usbDevice(int vendorId, int productId, int interfaceClass) {
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0, 0);
        configuration.setInterfaces(new UsbInterface[]{new UsbInterface(0, 0, "video", interfaceClass, 2, 0)});
        // The device name is built from both ids, so two different devices never share a name.
        return new UsbDevice.Builder("/dev/bus/usb/001/" + vendorId + "_" + productId, vendorId, productId, 0, 0, 0,
                "maker", "capture", "1.0", new UsbConfiguration[]{configuration}, "1",
                false, false, false, false, true).build(new IUsbSerialReader.Default());
    }

    static UsbDevice easycap() {
        return usbDevice(0x1b71, 0x3002, 255);
    }

    /** The device is plugged in: UsbManager lists it, and the system starts the app's launcher activity for it. */
    Activity plugIn(UsbDevice device) {
        // true: the device comes with USB permission already given, so no permission dialog is
        // needed.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        Intent intent = new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        launch(ViewerLauncherActivity.class, intent);
        return follow();
    }

    /** The launcher intent, then everything the app starts from it. */
    Activity startApp() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        launch(StartActivity.class, intent);
        return follow();
    }

    <T extends Activity> T launch(Class<T> cls, Intent intent) {
        // An explicit component in the app's own package, as the system would resolve it.
        intent.setClassName(app, cls.getName());
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent).setup();
        T activity = controller.get();
        // The controller is kept so destroy() can drive the rest of the lifecycle later.
        controllers.put(activity, controller);
        activities.add(activity);
        chain.add(cls.getSimpleName());
        return activity;
    }

    /** Starts what the app asked for until nothing is pending; answers the last activity started. */
    Activity follow() {
        // If the app starts nothing else, the answer is the activity just launched.
        Activity last = activities.get(activities.size() - 1);
        boolean progress = true;
        // Loops until one pass answers no permission request and finds no activity or service
        // started.
        while (progress) {
            progress = false;
            idle(0);
            for (Activity activity : new ArrayList<>(activities)) {
                ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
                // isFinishing stops a second answer: PermissionActivity finishes in its result
                // callback, but its last request stays recorded.
                if (activity instanceof PermissionActivity && request != null && !activity.isFinishing()) {
                    answer(activity, request);
                    progress = true;
                }
            }
            Intent next = shadowOf(app).getNextStartedActivity();
            // Any started intent counts as progress, even one that is skipped or sent to external.
            progress |= next != null;
            // The system's permission dialog is not launched; answer() plays its part instead.
            if (next != null && !PackageManager.ACTION_REQUEST_PERMISSIONS.equals(next.getAction())) {
                Class<? extends Activity> cls = appClass(next, Activity.class);
                if (cls != null) {
                    last = launch(cls, next);
                } else {
                    external.add(next);
                }
            }
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null) {
                progress = true;
                Class<? extends Service> cls = appClass(service, Service.class);
                // The first service is created once; every later start intent goes to that same
                // instance.
                Service started = services.isEmpty() ? Robolectric.buildService(cls, service).create().get() : services.get(0);
                if (services.isEmpty()) {
                    services.add(started);
                    chain.add(cls.getSimpleName());
                }
                started.onStartCommand(service, 0, 1);
            }
        }
        return last;
    }

    private void answer(Activity activity, ShadowActivity.PermissionsRequest request) {
        int[] results = new int[request.requestedPermissions.length];
        // Every permission in one request gets the same answer.
        Arrays.fill(results, allowPermissions ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        if (allowPermissions) {
            // Granted in the app too, so later checkSelfPermission calls see it.
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            for (String permission : request.requestedPermissions) {
                // canAskAgain becomes the rationale flag that PermissionActivity reports as
                // canReRequest.
                shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(permission, canAskAgain);
            }
        }
        // Called directly, just as the system would deliver the result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The system destroys a finished activity. */
    void destroy(Activity activity) {
        // Only for activities started by launch(); others have no controller.
        controllers.get(activity).pause().stop().destroy();
    }

    /** Idles until the condition holds, or fails after that long. */
    static void waitFor(BooleanSupplier condition, long millis) {
        // Counts 50 ms per idle step, not wall time: with 5000 it gives up after 101 steps.
        for (long done = 0; !condition.getAsBoolean(); done += 50) {
            if (done > millis) {
                throw new AssertionError("timed out");
            }
            idle(50);
        }
    }

    /** The options menu the app built in the action bar. */
    static Menu menu(Activity activity) {
        // The action bar is found by its platform id and read as a Toolbar.
        int id = Resources.getSystem().getIdentifier("action_bar", "id", "android");
        return ((Toolbar) activity.getWindow().getDecorView().findViewById(id)).getMenu();
    }

    @SuppressWarnings("unchecked")
    private <T> Class<? extends T> appClass(Intent intent, Class<T> type) {
        // No component, or another package: the intent is for another app.
        if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
            return null;
        }
        try {
            return (Class<? extends T>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            // A component in the app's package that will not load is a setup error, not an
            // external intent.
            throw new IllegalStateException(e);
        }
    }

    /** Lets the main looper run for that long (frames, delays), at the speed of real time, as background threads see it. */
    static void idle(long millis) {
        // Steps of 20 ms keep the looper in line with real time; idle(50) runs three steps, 60 ms
        // in all, and idle(0) runs once with 0.
        long step = 20;
        for (long done = 0; done <= millis; done += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, millis)));
            try {
                // +1 so the sleep is never 0 and real time never falls behind looper time.
                Thread.sleep(Math.min(step, millis) + 1);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}

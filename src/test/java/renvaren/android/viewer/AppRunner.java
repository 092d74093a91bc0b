/*
 * Runs as a JUnit test so that Robolectric, through AppHost, hosts the whole app, starting either
 * from the launcher or from a USB attach. The activity the chain ends on is reported: its visible
 * texts are printed depth first, and its window is drawn into a bitmap saved as PNG.
 */
package renvaren.android.viewer;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app the way Android does, with Robolectric as the host: the launcher intent, or with
 * -Dusb=VID:PID a USB device being plugged in. Prints the activities it passed through and the
 * texts of the final screen, and writes a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRunner {

    @Test
    public void run() throws Exception {
        // Started before the host so it is up when the app first starts, and stopped last.
        LicenceServerStandIn licenceServer = LicenceServerStandIn.start();
        AppHost host = new AppHost();
        String usb = System.getProperty("usb");
        Activity screen;
        if (usb == null) {
            screen = host.startApp();
        } else {
            String[] ids = usb.split(":");
            // Integer.decode takes decimal or 0x-prefixed ids. Interface class 14 is the USB video
            // class.
            screen = host.plugIn(AppHost.usbDevice(Integer.decode(ids[0]), Integer.decode(ids[1]), 14));
            // Gives work started after the attach three seconds to run, on the main looper and on
            // background threads.
            AppHost.idle(3000);
        }
        System.out.println("Activities: " + String.join(" -> ", host.chain));
        System.out.println("Screen: " + screen.getClass().getSimpleName() + (screen.isFinishing() ? " (finished)" : ""));
        View root = screen.getWindow().getDecorView();
        printTexts(root);
        // A window that was never laid out has zero size, which createBitmap rejects, so each side
        // is at least one pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File png = new File("target/screen.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Picture: " + png.getAbsolutePath());
        licenceServer.stop();
    }

    private static void printTexts(View view) {
        // A hidden or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}

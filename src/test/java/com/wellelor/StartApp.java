package com.wellelor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import com.wellelor.server.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The app's start (README): starts the stand-in server, points the app at it through its own
 * setting, launches the app as Android would, prints what the first screen shows and saves a
 * screenshot as target/start-&lt;variant&gt;.png. Run with: mvn test -Pstart [-Dvariant=...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        StandInServer server = StandInServer.start(Integer.getInteger("server.port", 0));
        try {
            WelleLorApplication.changeBaseURL(RuntimeEnvironment.getApplication(), "http://127.0.0.1:" + server.port());
            LoginActivity activity = AppRunner.startLogin();
            View root = activity.getWindow().getDecorView();
            System.out.println("Variant " + AppRunner.variant() + ", server " + WelleLorApplication.BASE_URL
                    + ", role " + LoginActivity.getRole() + ", screen " + activity.getClass().getSimpleName()
                    + " / " + activity.getFragment().getClass().getSimpleName());
            for (String text : AppRunner.visibleTexts(root)) {
                System.out.println("  " + text);
            }
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File("target/start-" + AppRunner.variant() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + file.getAbsolutePath());
        } finally {
            server.stop();
        }
    }
}

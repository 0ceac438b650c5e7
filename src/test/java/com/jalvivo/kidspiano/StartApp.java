package com.jalvivo.kidspiano;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;

/**
 * Starts the app as a device would: Main from the manifest's launcher intent, under Robolectric
 * (the app's host here). Prints what the screen shows and draws it to target/screen.png.
 * Run by README's start command; not part of the tests.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Main main = MainTest.launch().get();

        View screen = main.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(picture));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("Started " + main.getClass().getName()
                + "\n  sound: " + ((TextView) main.findViewById(R.id.text_suono_corrente)).getText()
                + "\n  white keys: " + ((ViewGroup) main.findViewById(R.id.container_tasti_bianchi)).getChildCount()
                + ", black keys: " + ((ViewGroup) main.findViewById(R.id.container_tasti_neri)).getChildCount()
                + "\n  dialog: " + (dialog != null && dialog.isShowing() ? shadowOf(dialog).getTitle() : "none")
                + "\n  screen: target/screen.png");
    }
}

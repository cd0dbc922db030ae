/*
 * Runs MainActivity under Robolectric with native graphics and prints the action bar title and the
 * title, date and text of each laid-out timeline row. It then draws the whole window into a
 * bitmap, adds any showing dialog centred over a dimmed backdrop, and writes the result to
 * target/start.png.
 */
package ch.seltaren.android.traveldiary;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;

/**
 * The start: runs the real app in its host (Robolectric) and reports what the screen shows.
 * Left out of the normal test run; `mvn test -Pstart` runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // visible() attaches the window so the decor view gets a real size; at zero width or
        // height, createBitmap would throw.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        // Runs the tasks posted to the main looper, so the list rows and any dialog exist before
        // they are read.
        ShadowLooper.idleMainLooper();

        System.out.println("Action bar title: " + activity.getActionBar().getTitle());
        ListView list = (ListView) activity.findViewById(R.id.lstPosts);
        // The adapter count covers every post, while the loop below prints only the children
        // currently laid out.
        System.out.println("Timeline rows: " + list.getAdapter().getCount());
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            System.out.println("  " + ((TextView) row.findViewById(R.id.txtTitle)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.txtDate)).getText()
                    + " | " + ((TextView) row.findViewById(R.id.txtText)).getText());
        }
        View root = activity.getWindow().getDecorView();
        // ARGB_8888 keeps an alpha channel, which the dim overlay blends with.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        root.draw(canvas);

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog showing: " + shadowTitle(dialog));
            // The dialog has a window of its own, drawn over the screen's middle.
            View window = dialog.getWindow().getDecorView();
            // Black at alpha 0x99 darkens the already drawn screen before the dialog goes on top.
            canvas.drawColor(0x99000000);
            // Centres the dialog: for a 480x800 root and a 400x300 dialog the offset is (40, 250).
            canvas.translate((root.getWidth() - window.getWidth()) / 2f, (root.getHeight() - window.getHeight()) / 2f);
            window.draw(canvas);
        }
        // The path is relative to the working directory; try-with-resources closes the stream even
        // if compress fails.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to target/start.png");
    }

    private static CharSequence shadowTitle(Dialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getTitle();
    }
}

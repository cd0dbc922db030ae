package ch.seltaren.android.traveldiary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import ch.seltaren.android.traveldiary.data.DatabaseHelperOrmlite;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

/**
 * Runs the app as its launcher does and drives it as a user would: menus, form fields, dialogs,
 * popups and the results that other apps hand back.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected MainActivity main;

    @Before
    public void startApp() {
        // Background tasks run at once, so their results are there when the main looper idles.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    @After
    public void dropDatabaseHelper() {
        // The helper is static; each test's app starts with its own.
        db().close();
        OpenHelperManager.setHelper(null);
    }

    protected static void idle() {
        ShadowLooper.idleMainLooper();
    }

    protected DatabaseHelperOrmlite db() {
        return OpenHelperManager.getHelper(main, DatabaseHelperOrmlite.class);
    }

    protected void clickMenu(Activity activity, int id) {
        shadowOf(activity).clickMenuItem(id);
        idle();
    }

    /** Starts the activity that from asked for last, as the system would. */
    protected <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished child's result to the parent that started it. */
    protected void returnResult(Activity parent, Activity child) {
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        shadowOf(parent).receiveResult(started.intent, shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        idle();
    }

    /** Opens the form with menu Add and types a title and a text. */
    protected ManagePostActivity openNewPost(String title, String text) {
        clickMenu(main, R.id.menu_add);
        ManagePostActivity form = next(main, ManagePostActivity.class);
        ((EditText) form.findViewById(R.id.txtTitle)).setText(title);
        ((EditText) form.findViewById(R.id.txtPost)).setText(text);
        return form;
    }

    protected static void clickDone(Activity form) {
        form.getActionBar().getCustomView().findViewById(R.id.actionbar_done).performClick();
        idle();
    }

    /** Done in the form's action bar; the main screen gets the form's result. */
    protected void done(ManagePostActivity form) {
        clickDone(form);
        returnResult(main, form);
    }

    protected void addPost(String title, String text, File... images) {
        ManagePostActivity form = openNewPost(title, text);
        pickImages(form, images);
        done(form);
    }

    /** Adds images to the form through its single picker, answered as a gallery app would. */
    protected static void pickImages(ManagePostActivity form, File... images) {
        form.getSharedPreferences(MainActivity.PREFERENCES_MAIN, 0).edit()
                .putInt(MainActivity.SETTING_PREFERRED_IMAGE_PICKER_ACTION, 1).commit();
        for (File image : images) {
            form.findViewById(R.id.btnAddPictureFromGallery).performClick();
            ShadowActivity.IntentForResult chooser = shadowOf(form).getNextStartedActivityForResult();
            shadowOf(form).receiveResult(chooser.intent, Activity.RESULT_OK,
                    new Intent().setData(Uri.fromFile(image)));
            idle();
        }
    }

    protected ListView timeline() {
        ListView list = (ListView) main.findViewById(R.id.lstPosts);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list;
    }

    protected String rowText(int row, int id) {
        return ((TextView) timeline().getChildAt(row).findViewById(id)).getText().toString();
    }

    /** Clicks the action button of a timeline row and then an item of its popup. */
    protected void rowAction(int row, String action) {
        timeline().getChildAt(row).findViewById(R.id.btnAction).performClick();
        idle();
        List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
        clickText(windows.get(windows.size() - 1), action);
    }

    protected static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            view.performClick();
            idle();
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    protected static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected static void clickDialogButton(int which) {
        ((AlertDialog) latestDialog()).getButton(which).performClick();
        idle();
    }

    /** A real JPEG file of one colour in external storage. */
    protected static File jpeg(String name, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }
}

/*
 * Lets the user create a new diary post or edit an existing one, with a title, text, date and
 * time, and a grid of images taken from the camera, a single-image chooser or a multi-image
 * picker. onCreate reads the mode from the intent, wires the action bar and picker buttons, and in
 * edit mode loads the post into the fields and grid through setupEditMode. Picked images come back
 * through onActivityResult, get a thumbnail and a timestamp file name, and wait in the grid
 * adapter until Done is tapped. validateAndStore then writes the text, gallery, images and post in
 * a background task, shows progress in a managed dialog and finishes with RESULT_OK. The ORMLite
 * helper is fetched lazily by getHelper and released in onDestroy, or in onPostExecute when the
 * save ends after destruction.
 */
package ch.seltaren.android.traveldiary;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import ch.seltaren.android.traveldiary.adapter.GridViewAdapter;
import ch.seltaren.android.traveldiary.adapter.ManagePostGridViewAdapter;
import ch.seltaren.android.traveldiary.data.DatabaseHelperOrmlite;
import ch.seltaren.android.traveldiary.fragment.DatePickerDialogFragment;
import ch.seltaren.android.traveldiary.fragment.TimePickerDialogFragment;
import ch.seltaren.android.traveldiary.model.GalleryImage;
import ch.seltaren.android.traveldiary.model.GalleryImageParcelable;
import ch.seltaren.android.traveldiary.model.Post;
import ch.seltaren.android.traveldiary.model.PostComponentGallery;
import ch.seltaren.android.traveldiary.model.PostComponentText;
import ch.seltaren.android.traveldiary.util.DateHelpers;
import ch.seltaren.android.traveldiary.util.FileHelpers;
import ch.seltaren.android.traveldiary.util.HelpTextDialog;
import ch.seltaren.android.traveldiary.util.ImageHelpers;
import ch.seltaren.android.traveldiary.view.ExpandableHeightGridView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Implements the date and time set listeners so the picker fragments it opens can call back into
 * it directly.
 */
public class ManagePostActivity extends Activity implements DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    /**
     * Intent extra key for the id of the post to edit, read only when the mode extra says edit.
     */
    public static final String ITEM_ID = "itemId";
    /**
     * Intent extra key for the mode; a missing extra falls back to MANAGE_MODE_ADD, and any value
     * other than MANAGE_MODE_EDIT is treated as add.
     */
    public static final String MANAGE_MODE = "manageMode";

    public static final Integer MANAGE_MODE_ADD = 0;
    public static final Integer MANAGE_MODE_EDIT = 1;

    /**
     * Decides create versus update for the text, gallery and post during the save, and whether
     * deleting an image touches files and the database.
     */
    private Boolean manageModeEdit = false;
    /**
     * Zero means no post; onCreate only sets edit mode when the id read from the intent is above
     * zero.
     */
    private Long editItemId = 0l;
    /**
     * Set only by setupEditMode, and only when the id query returns exactly one post.
     */
    private Post editPost = null;

    private EditText txtTitle;
    private EditText txtPost;
    private TextView txtDate;
    private TextView txtTime;

    private DatabaseHelperOrmlite databaseHelper = null;

    /**
     * Single holder of the chosen date and time; the pickers change its fields in place and the
     * save copies it into the post.
     */
    private Calendar selectedDate;

    private ExpandableHeightGridView gridView;
    private GridViewAdapter gridViewAdapter;
    /**
     * Kept so the anonymous listeners can use the activity as the context for the dialogs they
     * build.
     */
    private Activity activity;

    /**
     * The three request codes tell onActivityResult which picker or the camera a result came from.
     */
    private final Integer PHOTO_PICKER_REQUEST = 0;
    private final Integer PHOTO_MULTI_PICKER_REQUEST = 1;
    private final Integer CAMERA_REQUEST = 2;
    /**
     * Set just before the camera starts and read when its result arrives; it is also kept in the
     * saved instance state so it survives a recreated activity.
     */
    private Uri cameraPictureUri = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activity = this;
        setContentView(R.layout.activity_manage_post);

        // >>> ActionBar configuration
        LayoutInflater inflater = (LayoutInflater) getActionBar()
                .getThemedContext().getSystemService(
                        Context.LAYOUT_INFLATER_SERVICE);
        // Inflated without a parent because it becomes the custom action bar view and gets its
        // layout params from setCustomView below.
        View customActionBarView = inflater.inflate(
                R.layout.actionbar_custom_view_done_discard, null);

        customActionBarView.findViewById(R.id.actionbar_done)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        validateAndStore();
                    }
                });
        customActionBarView.findViewById(R.id.actionbar_discard)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Discard returns RESULT_CANCELED and stores nothing; anything typed or
                        // picked is dropped.
                        ManagePostActivity.this.setResult(RESULT_CANCELED, getIntent());
                        ManagePostActivity.this.finish();
                    }
                });

        // Show the custom action bar view and hide the normal Home icon and title.
        final ActionBar actionBar = getActionBar();
        // The mask names custom, home and title, but only custom is in the value, so home and
        // title are switched off while the custom view is switched on.
        actionBar.setDisplayOptions(
                ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME
                        | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setCustomView(customActionBarView,
                new ActionBar.LayoutParams(
                        ActionBar.LayoutParams.MATCH_PARENT,
                        ActionBar.LayoutParams.MATCH_PARENT));
        // <<< ActionBar configuration

        // Determine add mode or edit mode
        Integer manageMode = getIntent().getIntExtra(MANAGE_MODE, MANAGE_MODE_ADD);
        // In edit mode with an id of zero or below, manageModeEdit stays false and the form
        // behaves exactly as in add mode.
        if (manageMode.equals(MANAGE_MODE_EDIT)) {
            editItemId = getIntent().getLongExtra(ITEM_ID, 0l);
            manageModeEdit = editItemId > 0;
        }

        txtTitle = (EditText) findViewById(R.id.txtTitle);
        txtPost = (EditText) findViewById(R.id.txtPost);

        txtDate = (TextView) findViewById(R.id.txtDate);
        txtTime = (TextView) findViewById(R.id.txtTime);

        // Starts at the current date and time; setupEditMode or onRestoreInstanceState may replace
        // it later.
        selectedDate = new GregorianCalendar();

        txtDate.setText(DateHelpers.dateToDisplayString(selectedDate));
        txtDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager ft = getFragmentManager();

                DatePickerDialogFragment newFragment = new DatePickerDialogFragment();
                // The fragment reports the user's choice through onDateSet on this activity.
                newFragment.setCallback(ManagePostActivity.this);
                // Hands over the current calendar so the dialog opens at the date already chosen.
                newFragment.setSelectedDate(selectedDate);
                newFragment.show(ft, "date_dialog");
            }
        });

        txtTime.setText(DateHelpers.timeToDisplayString(selectedDate));
        txtTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager ft = getFragmentManager();

                TimePickerDialogFragment newFragment = new TimePickerDialogFragment();
                // The fragment reports the user's choice through onTimeSet on this activity.
                newFragment.setCallback(ManagePostActivity.this);
                newFragment.setSelectedDate(selectedDate);
                newFragment.show(ft, "time_dialog");
            }
        });


        FrameLayout btnAddFromCamera = (FrameLayout) findViewById(R.id.btnAddPictureFromCamera);
        btnAddFromCamera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent takePicture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                // A fresh URI is made on every tap, so each camera shot gets its own file.
                cameraPictureUri = FileHelpers.getNewCameraImageUri();
                // Without its picture folder the camera has nowhere to write the picture.
                if (cameraPictureUri == null) {
                    new AlertDialog.Builder(activity)
                        .setTitle(getString(R.string.error))
                        .setMessage(getString(R.string.camera_folder_failure))
                        .setIconAttribute(android.R.attr.alertDialogIcon)
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
                    return;
                }
                // With EXTRA_OUTPUT the camera writes the picture to this URI, which is why the
                // camera branch in onActivityResult never reads the result intent.
                takePicture.putExtra(MediaStore.EXTRA_OUTPUT, cameraPictureUri);
                startActivityForResult(takePicture, CAMERA_REQUEST);
            }
        });

        FrameLayout btnAddFromGallery = (FrameLayout) findViewById(R.id.btnAddPictureFromGallery);
        btnAddFromGallery.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The stored choice selects the picker: 1 means single, 2 means multiple, and any
                // other value, including the default 0, shows the choice dialog.
                SharedPreferences settings = getSharedPreferences("preferences-main", MODE_PRIVATE);
                Integer preferredAction = settings.getInt("preferredImagePickerAction", 0);

                if (preferredAction == 1) {
                    startSinglePictureIntent();
                } else if (preferredAction == 2) {
                    startMultiPictureIntent();
                } else {


                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    LayoutInflater inflater = activity.getLayoutInflater();

                    builder.setTitle(activity.getString(R.string.settings_image_picker));
                    View view = inflater.inflate(R.layout.dialog_default_image_picker, null);
                    final RadioButton rdoSingle = (RadioButton) view.findViewById(R.id.rdoOptionSingle);
                    final RadioButton rdoMultiple = (RadioButton) view.findViewById(R.id.rdoOptionMultiple);
                    final CheckBox chkDontAsk = (CheckBox) view.findViewById(R.id.ckbDontAsk);

                    builder.setView(view)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // Stays 0 when neither radio button is checked; OK then starts no
                                // picker and stores nothing.
                                int option = 0;
                                if (rdoSingle.isChecked()) {
                                    option = 1;
                                } else if (rdoMultiple.isChecked()) {
                                    option = 2;
                                }

                                if (option > 0) {
                                    // The choice is stored only when "don't ask" is ticked, so
                                    // later taps go straight to that picker; commit writes it
                                    // synchronously.
                                    if (chkDontAsk.isChecked()) {
                                        SharedPreferences settings = getSharedPreferences("preferences-main", MODE_PRIVATE);
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.putInt("preferredImagePickerAction", option);
                                        editor.commit();
                                    }

                                    if (option == 1) {
                                        ManagePostActivity.this.startSinglePictureIntent();
                                    } else {
                                        ManagePostActivity.this.startMultiPictureIntent();
                                    }
                                }
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            // Cancel only closes the dialog.
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        });
                    builder.create().show();
                }
            }
        });

        gridView = (ExpandableHeightGridView) findViewById(R.id.gridView);
        gridView.setExpanded(true);
        // The adapter starts empty and is created before setupEditMode, which fills it with the
        // post's saved images.
        gridViewAdapter = new ManagePostGridViewAdapter(this, R.layout.layout_container_gallery_image, getData());
        gridView.setAdapter(gridViewAdapter);
        // Long presses on grid items open the menu built in onCreateContextMenu.
        registerForContextMenu(gridView);

        if (manageModeEdit) {
            // Runs after the fields and adapter exist, because it writes into both.
            setupEditMode();
        }

        HelpTextDialog helpTextDialog = new HelpTextDialog(this, "preferences-main", "showLongPressImageHelp", "New feature",
                "After you have selected images, long press on an image to add a text or to delete it again from this post");
        helpTextDialog.show();
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle("Image actions");
        // Item ids 0 and 1 are the values onContextItemSelected compares against.
        menu.add(0, 0, 0, "Edit image title");
        menu.add(0, 1, 1, "Delete image");
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The cast holds because the menu is registered on the grid, an AdapterView; position is
        // the index of the pressed item in the adapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();

        if (menuItemIndex == 0) {
            showEditPictureTextDialog(info.position);
        } else if (menuItemIndex == 1) {
            showDeletePictureDialog(info.position);
        }

        // Reports every item as handled, including ids it does not recognise.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the options menu gets no items.
        return true;
    }

    /**
     * Checks both fields before anything is written, so both errors can appear at once; only when
     * neither is blank does it start the background save.
     */
    private void validateAndStore() {
        final String strTitle = txtTitle.getText().toString();
        final String strPost = txtPost.getText().toString();
        Boolean error = false;

        // trim makes a title of only spaces count as empty.
        if (strTitle == null || strTitle.trim().equals("")) {
            txtTitle.setError(getString(R.string.error_empty));
            error = true;
        }
        if (strPost == null || strPost.trim().equals("")) {
            txtPost.setError(getString(R.string.error_empty));
            error = true;
        }

        if (!error) {
            // The task reports progress as a percentage and returns no useful result.
            AsyncTask<Void, Integer, Integer> task = new AsyncTask<Void, Integer, Integer>() {
                @Override
                protected void onPreExecute() {
                    super.onPreExecute();

                    // showDialog calls onCreateDialog, which sets mProgressDialog before
                    // doInBackground can publish any progress.
                    showDialog(DIALOG_SAVE_PROGRESS);
                }

                @Override
                protected void onProgressUpdate(Integer... progress) {
                    // progress[0] is the running percentage computed in the image loop.
                    mProgressDialog.setProgress(progress[0]);
                }

                @Override
                protected void onPostExecute(Integer param) {
                    // Destroyed meanwhile, e.g. on rotation: its managed dialogs are gone, and a
                    // helper that doInBackground took after onDestroy is released here.
                    if (isDestroyed()) {
                        if (databaseHelper != null) {
                            OpenHelperManager.releaseHelper();
                            databaseHelper = null;
                        }
                        return;
                    }
                    dismissDialog(DIALOG_SAVE_PROGRESS);
                    // Finished only now, so the activity still holds its dialog when it is dismissed.
                    setResult(RESULT_OK, getIntent());
                    ManagePostActivity.this.finish();
                }

                @Override
                protected Integer doInBackground(final Void... params) {
                    // >>> Create and store text
                    PostComponentText text;

                    // Edit mode reuses the post's existing text component, so its row is updated
                    // instead of a second one being created.
                    if (manageModeEdit) {
                        text = editPost.getText();
                    } else {
                        text = new PostComponentText();
                    }
                    text.setText(strPost);
                    if (manageModeEdit) {
                        getHelper().getTextDao().update(text);
                    } else {
                        getHelper().getTextDao().create(text);
                    }
                    // <<< Create and store text

                    // >>> Create and store gallery
                    PostComponentGallery gallery = null;
                    // A gallery is handled only when the grid holds images; with an empty grid
                    // gallery stays null and, in edit mode, the post keeps its previous gallery
                    // because setGallery is skipped below.
                    if (gridViewAdapter.getCount() > 0) {
                        if (manageModeEdit) {
                            gallery = editPost.getGallery();
                        }
                        // Covers both add mode and an edited post that had no gallery; the row is
                        // created first so the images can refer to it.
                        if (gallery == null) {
                            gallery = new PostComponentGallery();
                            getHelper().getGalleryDao().create(gallery);
                        }

                        Integer progress = 0;
                        // Each image adds the same share: with 3 images the step is 100 / 3 = 33,
                        // so the bar shows 33, 66 and 99; with 1 image it jumps to 100. The count
                        // check above keeps the divisor above zero.
                        Integer progressSteps = 100 / gridViewAdapter.getCount();

                        for (int i = 0; i < gridViewAdapter.getCount(); i++) {
                            progress += progressSteps;
                            publishProgress(progress);

                            GalleryImage img = gridViewAdapter.getItem(i);
                            // Every image is linked to the gallery before it is created or
                            // updated, so new and existing images end up in the same gallery.
                            img.setGallery(gallery);
                            Uri origFile = img.getOriginalPath();

                            // A non-empty original path marks an image picked in this session,
                            // which gets a new row and its files; images without one are treated
                            // as existing rows, as onSaveInstanceState also treats them, and are
                            // only updated, which stores a changed comment.
                            if (origFile != null && !origFile.equals(Uri.EMPTY)) {
                                // >>> Process images
                                getHelper().getImageDao().create(img);

                                // Thumbnail
                                String imageDir = getImageDirectory();
                                // Files are named fileName_thumb.jpg and fileName.jpg in the local
                                // image directory, the same scheme that showDeletePictureDialog
                                // uses to remove them.
                                String thumbPath = imageDir + File.separator + img.getFileName() + "_thumb.jpg";
                                // Both bitmaps are decoded again from the original URI; the
                                // in-memory grid thumbnail is not reused.
                                Bitmap thumb = ImageHelpers.getThumbBitmap(activity, img.getOriginalPath());
                                storeBitmap(thumb, thumbPath);
                                // Each bitmap is recycled right after it is written, so no more
                                // than one large bitmap is held at a time.
                                thumb.recycle();

                                // Display image
                                String displayPath = imageDir + File.separator + img.getFileName() + ".jpg";
                                Bitmap display = ImageHelpers.getDisplayBitmap(activity, img.getOriginalPath());
                                storeBitmap(display, displayPath);
                                display.recycle();
                                // <<< Process images
                            } else {
                                getHelper().getImageDao().update(img);
                            }
                        }
                    }
                    // <<< Create and store gallery

                    // >>> Create and store post
                    Post post;
                    if (manageModeEdit) {
                        post = editPost;
                    } else {
                        post = new Post();
                    }
                    post.setTitle(strTitle);
                    post.setText(text);
                    if (gallery != null) {
                        post.setGallery(gallery);
                    }
                    // The post takes whatever date and time selectedDate holds when the save runs.
                    post.setDate(selectedDate.getTime());

                    // Assign to current trip
                    post.setTrip(getHelper().getCurrentTrip());

                    if (manageModeEdit) {
                        getHelper().getPostDao().update(post);
                    } else {
                        getHelper().getPostDao().create(post);
                    }
                    // <<< Create and store post

                    return null;
                }
            };
            // Runs the save off the main thread; the activity stays open under the progress dialog
            // until onPostExecute finishes it.
            task.execute();
        }
    }

    /**
     * Looks the post up by its _id column; the fields, date and grid are filled only when exactly
     * one row matches.
     */
    private void setupEditMode() {
        List<Post> posts = null;

        posts = getHelper().getPostDao().queryForEq("_id", editItemId);

        if (posts.size() == 1) {
            editPost = posts.get(0);

            txtTitle.setText(editPost.getTitle());
            txtPost.setText(editPost.getText().getText());

            // A new calendar replaces the one made in onCreate; the picker listeners read the
            // field when clicked, so they pick up the loaded date.
            selectedDate = new GregorianCalendar();
            selectedDate.setTime(editPost.getDate());

            txtTime.setText(DateHelpers.timeToDisplayString(selectedDate));
            txtDate.setText(DateHelpers.dateToDisplayString(selectedDate));

            if (editPost.getGallery() != null && editPost.getGallery().getImages() != null) {
                for (GalleryImage image : editPost.getGallery().getImages()) {
                    // Inserting at the current count appends each image, keeping the order the
                    // gallery returns.
                    gridViewAdapter.insert(image, gridViewAdapter.getCount());
                }
            }
        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Calendar.MONTH is zero-based, as monthOfYear already is; the hour and minute are left
        // unchanged.
        selectedDate.set(Calendar.YEAR, year);
        selectedDate.set(Calendar.MONTH, monthOfYear);
        selectedDate.set(Calendar.DAY_OF_MONTH, dayOfMonth);
        txtDate.setText(DateHelpers.dateToDisplayString(selectedDate));
    }

    @Override
    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
        // Only the hour and minute change; the seconds and milliseconds stay as they were when the
        // calendar was created or loaded.
        selectedDate.set(Calendar.HOUR_OF_DAY, hourOfDay);
        selectedDate.set(Calendar.MINUTE, minute);
        txtTime.setText(DateHelpers.timeToDisplayString(selectedDate));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases only if getHelper fetched a helper, so each fetch is matched by one release;
        // nulling the field makes getHelper fetch again if the save task runs later.
        if (databaseHelper != null) {
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
    }

    /**
     * Fetches the helper on first use and caches it, so repeated calls within one lifetime do not
     * add further fetches.
     */
    private DatabaseHelperOrmlite getHelper() {
        if (databaseHelper == null) {
            databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelperOrmlite.class);
        }
        return databaseHelper;
    }

    /**
     * Returns a new empty list; the grid starts with no images.
     */
    private ArrayList<GalleryImage> getData() {
        return new ArrayList<GalleryImage>();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each branch below only collects URIs; the shared loop after them turns every URI into a
        // grid item the same way.
        List<Uri> selectedImages = new ArrayList<Uri>();

        // Results that are not RESULT_OK, such as a cancelled picker, add nothing to the list.
        if (requestCode == PHOTO_PICKER_REQUEST && resultCode == RESULT_OK) {
            if (data != null) {
                Uri selectedImage = data.getData();
                selectedImages.add(selectedImage);
            }
        } else if (requestCode == PHOTO_MULTI_PICKER_REQUEST && resultCode == RESULT_OK) {
            if (data != null) {
                // The multi-picker returns plain file system paths under "all_path", which are
                // turned into file URIs.
                String[] paths = data.getStringArrayExtra("all_path");
                for (String path : paths) {
                    System.out.println(path);

                    Uri selectedImage = Uri.fromFile(new File(path));
                    selectedImages.add(selectedImage);
                }
            }
        } else if (requestCode == CAMERA_REQUEST && resultCode == RESULT_OK) {
            // The picture sits at the URI chosen before launch, restored from the saved state if
            // the activity was recreated meanwhile.
            Uri selectedImage = cameraPictureUri;

            // Let the media scanner pick up the new picture
            sendBroadcast(
                    new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, selectedImage)
            );

            selectedImages.add(selectedImage);
        }

        if (selectedImages.size() > 0) {
            // If no image directory is available, none of the picks are added.
            String imageDir = getImageDirectory();
            if (imageDir != null) {
                int index = 0;
                for (Uri selectedImage : selectedImages) {
                    Date date = new Date();
                    // The timestamp plus the loop index keeps names unique within a batch: two
                    // images handled in the same millisecond t are named t and t+1.
                    String imgName = "" + (date.getTime() + index);
                    index++;

                    // Thumbnail
                    Bitmap thumb = ImageHelpers.getThumbBitmap(this, selectedImage);

                    // An unreadable image shows one error dialog and is skipped; the other images
                    // in the batch are still added.
                    if (thumb == null) {
                        new AlertDialog.Builder(this)
                            .setTitle(getString(R.string.cant_read_image))
                            .setMessage(getString(R.string.cant_read_image_text))
                            .setIconAttribute(android.R.attr.alertDialogIcon)
                            .setPositiveButton(android.R.string.ok, null)
                            .show();
                    } else {
                        GalleryImage item = new GalleryImage();
                        item.setOriginalPath(selectedImage);
                        item.setFileName(imgName);
                        // The thumbnail only serves the grid; the save task builds its own bitmaps
                        // from the original path.
                        item.setThumbnail(thumb);
                        gridViewAdapter.insert(item, gridViewAdapter.getCount());
                    }
                }
            }
        }
    }

    /**
     * Id passed to showDialog and dismissDialog and matched in onCreateDialog.
     */
    public static final int DIALOG_SAVE_PROGRESS = 0;
    private ProgressDialog mProgressDialog;

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_SAVE_PROGRESS: // we set this to 0
                // Stored in a field so onProgressUpdate can reach it; it cannot be cancelled, so
                // the user cannot dismiss it while the save runs.
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage("Processing images, please wait...");
                mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                mProgressDialog.setCancelable(false);
                mProgressDialog.show();
                dialog = mProgressDialog;
                break;
            default:
                // Any other id gets no dialog.
                dialog = null;
        }
        return dialog;
    }

    private void storeBitmap(Bitmap bitmap, String path) {
        // Failures are printed and not rethrown, so one bad write does not stop the remaining
        // images. The stream is closed either way.
        try (FileOutputStream out = new FileOutputStream(path)) {
            // Quality 100 is the highest JPEG quality setting.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getImageDirectory() {
        return FileHelpers.getLocalImageDirectory(this);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // Images that still have an original path have no row yet, so they are parcelled whole;
        // existing images are kept only by their database id.
        ArrayList<GalleryImageParcelable> newFiles = new ArrayList<GalleryImageParcelable>();
        ArrayList<Long> existingFiles = new ArrayList<Long>();
        for (GalleryImage img : gridViewAdapter.getAllItems()) {
            if (img.getOriginalPath() != null && !img.getOriginalPath().equals(Uri.EMPTY)) {
                newFiles.add(new GalleryImageParcelable(img));
            } else {
                existingFiles.add(img.getId());
            }
        }

        // Copied into a primitive array because putLongArray takes long[] and not a List.
        long[] longs = new long[existingFiles.size()];
        int longIndex = 0;
        for (long existingFile : existingFiles) {
            longs[longIndex++] = existingFile;
        }

        savedInstanceState.putParcelableArrayList("newFiles", newFiles);
        savedInstanceState.putLongArray("existingFiles", longs);
        savedInstanceState.putParcelable("uri", cameraPictureUri);
        // A Calendar can be stored as a Serializable, which keeps both the picked date and the
        // picked time.
        savedInstanceState.putSerializable("selectedDate", selectedDate);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        // onCreate has already run by now, so in edit mode the adapter may hold the images
        // setupEditMode loaded before cleanup receives the saved ids.
        long[] existingFiles = savedInstanceState.getLongArray("existingFiles");
        gridViewAdapter.cleanup(existingFiles);

        ArrayList<GalleryImageParcelable> newFiles = savedInstanceState.getParcelableArrayList("newFiles");
        for (GalleryImageParcelable img : newFiles) {
            // Unsaved images are appended after whatever the adapter holds once cleanup has run.
            gridViewAdapter.add(img.getGalleryImage());
        }

        cameraPictureUri = savedInstanceState.getParcelable("uri");
        // The picked date and time replace the ones that onCreate set up.
        selectedDate = (Calendar) savedInstanceState.getSerializable("selectedDate");
        txtDate.setText(DateHelpers.dateToDisplayString(selectedDate));
        txtTime.setText(DateHelpers.timeToDisplayString(selectedDate));
    }

    public void startMultiPictureIntent() {
        // Starts whichever activity handles this custom action; its result comes back under
        // PHOTO_MULTI_PICKER_REQUEST with the file paths in the all_path extra.
        Intent intent = new Intent("ch.seltaren.android.traveldiary.imagepicker.ACTION_MULTIPLE_PICK");
        startActivityForResult(intent, PHOTO_MULTI_PICKER_REQUEST);
    }

    /**
     * Asks for one image from local content only, wrapped in a chooser; the picked URI arrives as
     * the result data under PHOTO_PICKER_REQUEST.
     */
    public void startSinglePictureIntent() {
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
        startActivityForResult(Intent.createChooser(intent, "Complete action using"), PHOTO_PICKER_REQUEST);
    }


    /**
     * In edit mode, Yes deletes the image files and the database row at once, before Done, so they
     * are gone even if the post is later discarded; in add mode only the grid entry is removed.
     */
    private void showDeletePictureDialog(final Integer position) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);

        alertDialogBuilder.setTitle("Delete this image?");
        alertDialogBuilder
                .setMessage("Delete this image from your post?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        if (manageModeEdit) {
                            // position is the adapter index captured when the context menu was
                            // opened.
                            GalleryImage img = gridViewAdapter.getItem(position);

                            String imageDir = getImageDirectory();
                            String thumbPath = imageDir + File.separator + img.getFileName() + "_thumb.jpg";
                            String displayPath = imageDir + File.separator + img.getFileName() + ".jpg";

                            // Delete files.
                            File thumbFile = new File(thumbPath);
                            if (thumbFile.exists()) {
                                thumbFile.delete();
                            }
                            File displayFile = new File(displayPath);
                            if (displayFile.exists()) {
                                displayFile.delete();
                            }

                            // Remove from database.
                            getHelper().getImageDao().delete(img);
                        }

                        // Remove from in-memory gallery.
                        gridViewAdapter.removeElement(position);
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Save changes only the in-memory image; the comment reaches the database when the post is
     * saved and is lost if it is discarded.
     */
    private void showEditPictureTextDialog(final Integer position) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(activity);
        final GalleryImage img = gridViewAdapter.getItem(position);

        LayoutInflater li = LayoutInflater.from(this);
        View promptView = li.inflate(R.layout.dialog_image_caption, null);

        alertDialogBuilder.setView(promptView);

        final EditText input = (EditText) promptView.findViewById(R.id.txtImageCaption);
        // Starts from the current comment, so Save without edits keeps it unchanged.
        input.setText(img.getComment());

        alertDialogBuilder.setTitle("Image title");
        alertDialogBuilder
                .setCancelable(false)
                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        img.setComment(input.getText().toString());
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}

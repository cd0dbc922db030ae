/*
 * Queries the media store for the file path of each external image and shows them in a grid, where
 * a tap toggles an image's selection. OK returns the selected paths. The grid adapter, the tap
 * listener and the OK handler all share the images list. The list follows the cursor's order, and
 * so does the result, whatever order the taps came in.
 */
package ch.seltaren.android.traveldiary.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import ch.seltaren.android.traveldiary.R;
import ch.seltaren.android.traveldiary.util.ImageHelpers;

import java.io.File;
import java.util.ArrayList;

/**
 * The in-app multi picker: answers Action.ACTION_MULTIPLE_PICK with the file paths of the chosen
 * images in the String[] extra "all_path".
 */
public class MultiPickerActivity extends Activity {

    /**
     * Holds one entry per row of the query. Each item's isSelected flag is the only record of
     * selection, and OK reads it.
     */
    private ArrayList<CustomGallery> images = new ArrayList<CustomGallery>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_multi_picker);

        // Only the DATA column is requested, so column 0 below is the file path. A null cursor
        // leaves the grid empty, and OK then returns an empty array.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[] { MediaStore.Images.Media.DATA }, null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                CustomGallery item = new CustomGallery();
                item.sdcardPath = cursor.getString(0);
                images.add(item);
            }
            cursor.close();
        }

        final GalleryAdapter adapter = new GalleryAdapter(this, images);
        GridView grid = (GridView) findViewById(R.id.gridGallery);
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes images directly, because the adapter wraps this same list.
                CustomGallery item = images.get(position);
                item.isSelected = !item.isSelected;
                adapter.notifyDataSetChanged();
            }
        });

        findViewById(R.id.btnGalleryOk).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With three images and the first and third selected, all_path holds those two
                // paths in list order. With none selected it is an empty array, still sent with
                // RESULT_OK.
                ArrayList<String> paths = new ArrayList<String>();
                for (CustomGallery item : images) {
                    if (item.isSelected) {
                        paths.add(item.sdcardPath);
                    }
                }
                Intent data = new Intent().putExtra("all_path", paths.toArray(new String[paths.size()]));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    /**
     * A thumbnail per image, with an overlay shown while it is selected.
     */
    static class GalleryAdapter extends ArrayAdapter<CustomGallery> {

        GalleryAdapter(Context context, ArrayList<CustomGallery> images) {
            super(context, R.layout.layout_gallery_item, images);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. The tag records which path the row's bitmap shows, so a reused
            // row is redrawn only for another image.
            View row = convertView;
            if (row == null) {
                row = View.inflate(getContext(), R.layout.layout_gallery_item, null);
            }
            CustomGallery item = getItem(position);
            // A row decodes its image only when it shows another one, not on each selection change.
            if (!item.sdcardPath.equals(row.getTag())) {
                ((ImageView) row.findViewById(R.id.imgQueue)).setImageBitmap(
                        ImageHelpers.getThumbBitmap(getContext(), Uri.fromFile(new File(item.sdcardPath))));
                row.setTag(item.sdcardPath);
            }
            // Runs on every call, so a toggled item's overlay updates even when the row keeps its
            // bitmap.
            row.findViewById(R.id.vwSelected).setVisibility(item.isSelected ? View.VISIBLE : View.GONE);
            return row;
        }
    }
}

package ch.seltaren.android.traveldiary.adapter;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ch.seltaren.android.traveldiary.model.GalleryImage;
import ch.seltaren.android.traveldiary.model.GalleryImageParcelable;
import ch.seltaren.android.traveldiary.util.ScreenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for converting an entry of the resource array to an
 * element holding the data of the Item.
 * 
 */
public abstract class GridViewAdapter extends ArrayAdapter<GalleryImage> {

	protected Activity context;
	protected int layoutResourceId;
	protected ArrayList<GalleryImage> data = new ArrayList<GalleryImage>();
	protected Integer imageWidth;

	/**
	 * The list handed to ArrayAdapter is also kept as data, so removals through either one change
	 * the same items.
	 */
	public GridViewAdapter(Activity context, int layoutResourceId,
			ArrayList<GalleryImage> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		imageWidth = ScreenHelper.getScreenWidth(context);
	}

	static class ViewHolder {
		TextView imageTitle;
		ImageView image;
	}

	/**
	 * Only the superclass is set up here. data stays an empty list, and context and imageWidth
	 * stay null.
	 */
	public GridViewAdapter(Context context, int layoutResourceId) {
		super(context, layoutResourceId);
	}

	public void removeElement(int position) {
		// Positions outside 0..size-1 are ignored, and the view is not notified.
		if (!(position < 0 || position >= data.size())) {
			data.remove(position);
			notifyDataSetChanged();
		}
	}

	/**
	 * Keeps only the images whose id appears in existings and closes the rest. An empty array
	 * closes and removes every image. This method does not notify the view.
	 */
	public void cleanup(long[] existings) {
		List<Integer> posToBeDeleted = new ArrayList<Integer>();
		for (int i = 0; i < data.size(); i++) {
			long id = data.get(i).getId();
			boolean toBeDeleted = true;
			for (int j = 0; j < existings.length; j++) {
				if(id == existings[j]) {
					toBeDeleted = false;
					break;
				}
			}
			if(toBeDeleted) {
				posToBeDeleted.add(i);
			}
		}
		// Decreasing order to ensure a smooth delete
		for (int i = posToBeDeleted.size()-1; i >= 0; i--) {
			data.get(posToBeDeleted.get(i)).close();
			// intValue() selects remove(int index). Passing the Integer would call remove(Object)
			// instead.
			data.remove(posToBeDeleted.get(i).intValue());
		}
	}

	/**
	 * Arguments for an image dialog. The framework re-creates a shown fragment, e.g. on rotation,
	 * through the no-argument constructor, and only its arguments come back with it.
	 */
	static Bundle imageArguments(ArrayList<GalleryImage> images, int position) {
		ArrayList<GalleryImageParcelable> parcelables = new ArrayList<GalleryImageParcelable>();
		for (GalleryImage image : images) {
			parcelables.add(new GalleryImageParcelable(image));
		}
		Bundle args = new Bundle();
		args.putParcelableArrayList("images", parcelables);
		args.putInt("position", position);
		return args;
	}

	/**
	 * The images that imageArguments put in.
	 */
	static ArrayList<GalleryImage> imagesFromArguments(Bundle args) {
		ArrayList<GalleryImage> images = new ArrayList<GalleryImage>();
		for (GalleryImageParcelable image : args.<GalleryImageParcelable>getParcelableArrayList("images")) {
			images.add(image.getGalleryImage());
		}
		return images;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<GalleryImage> getAllItems() {
		return data;
	}
}

package ch.seltaren.android.traveldiary.adapter;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import ch.seltaren.android.traveldiary.model.GalleryImage;

import java.util.ArrayList;

/**
 * One full-screen page per gallery image, showing its display-size picture.
 */
public class FullScreenImageAdapter extends PagerAdapter {

	private Activity activity;
	private ArrayList<GalleryImage> images;

	public FullScreenImageAdapter(Activity activity, ArrayList<GalleryImage> images) {
		this.activity = activity;
		this.images = images;
	}

	@Override
	public int getCount() {
		return images.size();
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(activity);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageBitmap(images.get(position).getImage(activity));
		container.addView(imageView);
		return imageView;
	}

	/**
	 * Removes the page and frees its image's bitmap; the thumbnail stays for the grid.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
		images.get(position).closeImage();
	}

	/**
	 * Frees the bitmaps of all images.
	 */
	public void close() {
		for (GalleryImage image : images) {
			image.closeImage();
		}
	}
}

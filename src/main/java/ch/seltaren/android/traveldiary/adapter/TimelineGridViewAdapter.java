package ch.seltaren.android.traveldiary.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import ch.seltaren.android.traveldiary.R;
import ch.seltaren.android.traveldiary.model.GalleryImage;
import ch.seltaren.android.traveldiary.util.ScreenHelper;

import java.util.ArrayList;

/**
 * This class is responsible for converting an entry of the resource array to an
 * element holding the data of the Item.
 * 
 */
public class TimelineGridViewAdapter extends GridViewAdapter {

	/**
	 * Repeats assignments the superclass constructor has already made.
	 */
	public TimelineGridViewAdapter(Activity context, int layoutResourceId,
			ArrayList<GalleryImage> data) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		imageWidth = ScreenHelper.getScreenWidth(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;
		if (row == null) {
			LayoutInflater inflater = context.getLayoutInflater();
			row = inflater.inflate(layoutResourceId, parent, false);
			holder = new ViewHolder();
			holder.imageTitle = (TextView) row
					.findViewById(R.id.txtGalleryImage);
			holder.image = (ImageView) row.findViewById(R.id.imgGalleryImage);
			row.setTag(holder);
		} else {
			holder = (ViewHolder) row.getTag();
		}
		// Set on every bind, since a recycled row shows another position than the one it was
		// inflated for.
		holder.image.setOnClickListener(new OnImageClickListener(position));
		GalleryImage item = data.get(position);
		// The thumbnail is fetched on every bind, including for recycled rows.
		holder.image.setImageBitmap(item.getThumbnail(context));
		return row;
	}

	/**
	 * This class is responsible to listen on the click event of an image and
	 * show the dialog with the full screen images.
	 * 
	 */
	class OnImageClickListener implements View.OnClickListener {
		int position;

		// constructor
		public OnImageClickListener(int position) {
			this.position = position;
		}

		@Override
		public void onClick(View v) {
			showDialog(position);
		}
	}

	/**
	 * This function is responsible to show a dialog with the ViewPager of the
	 * full screen images.
	 * 
	 * @param position
	 *            The position of the clicked item.
	 */
	void showDialog(Integer position) {
		FragmentTransaction ft = context.getFragmentManager()
				.beginTransaction();
		// Passes the adapter's live list, so position indexes the same images the grid shows.
		FullScreenImageDialogFragment newFragment = FullScreenImageDialogFragment
				.newInstance(data, position);
		newFragment.show(ft, "dialog");
	}

	/**
	 * This class represents dialog which shows the fullscreen images.
	 * 
	 */
	@SuppressLint("ValidFragment")
	public static class FullScreenImageDialogFragment extends DialogFragment {

		private ArrayList<GalleryImage> images;
		private Integer position;
		private ViewPager viewPager;
		private FullScreenImageAdapter adapter;

		/**
		 * The framework needs a public no-argument constructor to re-instantiate fragments.
		 */
		public FullScreenImageDialogFragment() {
			// this constructor is needed
		}

		/**
		 * This constructor initializes the private images path and position
		 * property.
		 * 
		 * @param images
		 *            The gallery image entries.
		 * @param position
		 *            The position of the clicked image.
		 */
		@SuppressLint("ValidFragment")
		private FullScreenImageDialogFragment(ArrayList<GalleryImage> images, Integer position) {
			this.images = images;
			this.position = position;
		}

		static FullScreenImageDialogFragment newInstance(ArrayList<GalleryImage> images,
				Integer position) {
			FullScreenImageDialogFragment f = new FullScreenImageDialogFragment(images, position);
			f.setArguments(imageArguments(images, position));
			return f;
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			View v = inflater.inflate(R.layout.fullscreen_image_slider,
					container, false);
			// Re-created by the framework: only the arguments are left.
			if (images == null) {
				images = imagesFromArguments(getArguments());
				position = getArguments().getInt("position");
			}
			// If the view is recreated for the same fragment, the earlier pager adapter is closed
			// before a new one replaces it.
			if (adapter != null) {
				adapter.close();
			}
			viewPager = (ViewPager) v.findViewById(R.id.pager);

			adapter = new FullScreenImageAdapter(getActivity(), images);

			viewPager.setAdapter(adapter);

			// displaying selected image first
			viewPager.setCurrentItem(position);
			// A window feature must be requested before the dialog's content is set, which happens
			// after onCreateView returns.
			getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
			setStyle(STYLE_NORMAL,
					android.R.style.Theme_Black_NoTitleBar_Fullscreen);

			return v;
		}

		@Override
		public void onStart() {
			super.onStart();

			// Sized in onStart, when the dialog window exists, so the dialog fills the whole
			// display.
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay()
					.getMetrics(displaymetrics);
			int screenHeight = displaymetrics.heightPixels;
			int screenWidth = displaymetrics.widthPixels;

			getDialog().getWindow().setLayout(screenWidth, screenHeight);
			getDialog().getWindow().setBackgroundDrawableResource(
					R.color.translucent_black);
		}

		@Override
		public void onDestroy() {
			System.out.println("+++ ViewPager Fragment on Destroy +++ ");
			// adapter is null if onCreateView never ran.
			if (adapter != null) {
				adapter.close();
			}
			super.onDestroy();
		}
	}

	/**
	 * Closes every image in the list. TimelineAdapter calls this before it swaps a row's grid
	 * adapter.
	 */
	public void close() {
		for (GalleryImage galleryImage : data) {
			galleryImage.close();
		}
	}

}

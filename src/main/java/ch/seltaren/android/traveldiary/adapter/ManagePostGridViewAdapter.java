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
 * Grid cells for managing a post: cropped thumbnails with no border and no click listener.
 */
public class ManagePostGridViewAdapter extends GridViewAdapter {

	public ManagePostGridViewAdapter(Activity context, int layoutResourceId,
			ArrayList<GalleryImage> data) {
		super(context, layoutResourceId, data);
		// Repeats assignments the superclass constructor has already made.
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.data = data;
		imageWidth = ScreenHelper.getScreenWidth(context);
	}

	/**
	 * This constructor is responsible for inititialization of the private
	 * attributes with given values.
	 * 
	 * @param activity
	 *            The activity whose application context is used.
	 * @param layoutResourceId
	 *            The id of the layout.
	 */
	public ManagePostGridViewAdapter(Activity activity, int layoutResourceId) {
		// Only the superclass receives the application context. The fields of this class keep
		// their defaults.
		super(activity.getApplicationContext(), layoutResourceId);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View row = convertView;
		ViewHolder holder = null;
		// A holder is built once per inflated row and stored as the tag, so recycled rows skip the
		// findViewById lookups.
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
		GalleryImage item = data.get(position);
		// Scale type and border are set on every bind so that a recycled row never keeps earlier
		// settings.
		holder.image.setScaleType(ImageView.ScaleType.CENTER_CROP);
		holder.image.setBackgroundResource(R.drawable.image_border_none);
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
		// Passes the adapter's live list, so position indexes the same images, in the same order,
		// that the grid shows.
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
			// adapter is null if onCreateView never ran.
			if (adapter != null) {
				adapter.close();
			}
			super.onDestroy();
		}
	}
}

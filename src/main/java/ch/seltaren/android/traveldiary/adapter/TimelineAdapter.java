/*
 * Shows travel posts as timeline rows, each with a title bar, a text block and a gallery grid, and
 * offers share, edit and delete through one shared QuickAction popup. getView builds a row's views
 * once and keeps them in a ViewHolder. On each bind it fills in colours from the preferences, the
 * post's fields and a fresh TimelineGridViewAdapter for the post's images. A row's action button
 * stores its position in the popup, and the popup's click handler reads that position back to pick
 * the post. Deleting removes image files and database rows through a lazily obtained ORMLite
 * helper, which onDestroy releases, and notifyDataSetChanged also tells every registered reload
 * listener.
 */
package ch.seltaren.android.traveldiary.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ch.seltaren.android.traveldiary.MainActivity;
import ch.seltaren.android.traveldiary.ManagePostActivity;
import ch.seltaren.android.traveldiary.R;
import ch.seltaren.android.traveldiary.data.DatabaseHelperOrmlite;
import ch.seltaren.android.traveldiary.model.GalleryImage;
import ch.seltaren.android.traveldiary.model.Post;
import ch.seltaren.android.traveldiary.model.PostComponentGallery;
import ch.seltaren.android.traveldiary.model.PostComponentText;
import ch.seltaren.android.traveldiary.popup.ActionItem;
import ch.seltaren.android.traveldiary.popup.QuickAction;
import ch.seltaren.android.traveldiary.util.DateHelpers;
import ch.seltaren.android.traveldiary.util.FileHelpers;
import ch.seltaren.android.traveldiary.util.Share;
import ch.seltaren.android.traveldiary.view.ExpandableHeightGridView;

import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.ForeignCollection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for converting an entry of the resource array to an
 * element holding the data of the Item.
 * 
 */
public class TimelineAdapter extends BaseAdapter {

	private Activity context;
	/**
	 * Read again on each getView, so colours stored under "backgroundColorPost" and
	 * "fontColorPost" apply the next time a row is bound.
	 */
	private SharedPreferences settings = null;
	private List<Post> posts = new ArrayList<Post>();
	/**
	 * One popup serves every row; between show and an item click, its element id holds the
	 * position of the row whose action button was pressed.
	 */
	final QuickAction quickAction;

	/**
	 * Null until getHelper first needs it, and set back to null by onDestroy after the release.
	 */
	private DatabaseHelperOrmlite databaseHelper = null;

	/**
	 * These ids are given to the action items in the constructor and matched again in the popup's
	 * click switch.
	 */
	private static final int ACTION_SHARE = 1;
	private static final int ACTION_EDIT = 2;
	private static final int ACTION_DELETE = 3;
	/**
	 * Run from notifyDataSetChanged; addReloadListener keeps each listener at most once.
	 */
	private List<IReloadListener> reloadListeners = new ArrayList<IReloadListener>();
	

	/**
	 * This constructor is responsible for inititialization of the private
	 * attributes with given values.
	 */
	public TimelineAdapter(Activity context) {
		this.context = context;

		// create quick action items
		final ActionItem shareAction = new ActionItem(ACTION_SHARE, "Share",
				context.getResources().getDrawable(
						R.drawable.ic_action_black_share));
		final ActionItem editAction = new ActionItem(ACTION_EDIT, "Edit",
				context.getResources()
						.getDrawable(R.drawable.ic_action_black_edit));
		final ActionItem deleteAction = new ActionItem(ACTION_DELETE, "Delete",
				context.getResources().getDrawable(
						R.drawable.ic_action_black_delete));

		// retrieve settings
		settings = context.getSharedPreferences("preferences-main",
				Context.MODE_PRIVATE);

		// create quick action views
		quickAction = new QuickAction(context, LinearLayout.VERTICAL);
		// The order of adding decides the pos passed to onItemClick, which getActionItem maps back
		// to the item.
		quickAction.addActionItem(shareAction);
		quickAction.addActionItem(editAction);
		quickAction.addActionItem(deleteAction);

		// click listener for quick action views
		quickAction
				.setOnActionItemClickListener(new QuickAction.OnActionItemClickListener() {
					public void onItemClick(QuickAction source, int pos,
							int actionId) {
						// here we can filter which action item was clicked with
						// pos or actionID parameter

						ActionItem actionItem = quickAction.getActionItem(pos);

						int id = actionItem.getActionId();

						// Set by the action button of the row that opened the popup, so it indexes
						// posts as they were when that row was bound.
						final Integer elementId = quickAction.getElementId();

						switch (id) {
						case ACTION_SHARE:
							Share share = new Share();
							Intent intent = share.getEmailIntent(context,
									posts.get(elementId));
							context.startActivity(intent);
							break;
						case ACTION_EDIT:
							final Intent intentEdit = new Intent(context,
									ManagePostActivity.class);
							intentEdit.putExtra("manageMode",
									ManagePostActivity.MANAGE_MODE_EDIT);
							// For example, pressing the button of row 2 and choosing Edit starts
							// ManagePostActivity with itemId set to posts.get(2).getId().
							intentEdit.putExtra("itemId",
									posts.get(elementId).getId());

							// Started for a result, so the outcome comes back to this activity's
							// onActivityResult with REQUEST_CODE_EDIT.
							context.startActivityForResult(intentEdit,
									MainActivity.REQUEST_CODE_EDIT);
							break;
						case ACTION_DELETE:
							deleteAction(elementId);
							break;
						}
					}
				});
	}

	/**
	 * This function will be called if the element should be added to the
	 * resource array.
	 * 
	 * @param item
	 *            The new Item.
	 */
	public void addPost(Post item) {
		// Duplicates are found with contains, so Post.equals decides them; nothing is notified
		// here, so callers call notifyDataSetChanged after adding.
		if (!posts.contains(item)) {
			posts.add(item);
		}
	}

	/**
	 * This function will be called if the element should be removed from the
	 * resource array.
	 * 
	 * @param position
	 *            The position of the item.
	 */
	public void removePost(int position) {
		// Closes the post's gallery before dropping the post from the list; a position out of
		// range is ignored, so a stale index does nothing.
		synchronized (posts) {
			if (!(position < 0 || position >= posts.size())) {
				if (posts.get(position).getGallery() != null) {
					posts.get(position).getGallery().close();
				}
				posts.remove(position);
			}
		}
	}

	/**
	 * Only empties the list; the views change once notifyDataSetChanged is called.
	 */
	public void removeAllPosts() {
		posts.clear();
	}

	@Override
	public int getCount() {
		return posts.size();
	}

	@Override
	public Object getItem(int position) {
		// An out-of-range position gives null here and 0 from getItemId instead of throwing.
		if (position < 0 || position >= posts.size()) {
			return null;
		} else {
			return posts.get(position);
		}
	}

	@Override
	public long getItemId(int position) {
		if (position < 0 || position >= posts.size()) {
			return 0;
		} else {
			return posts.get(position).getId();
		}
	}

	@Override
	public View getView(final int position, View view, ViewGroup viewGroup) {
		// Each colour falls back to the MainActivity default when no preference is stored.
		Integer backgroundColorPost = settings
				.getInt("backgroundColorPost",
						MainActivity.DEFAULT_BACKGROUND_COLOR_POST);
		Integer fontColorPost = settings.getInt("fontColorPost",
				MainActivity.DEFAULT_FONT_COLOR_POST);

		Post post = posts.get(position);

		ViewHolder holder = null;
		// Only a fresh row is built here: the title bar, a text block and a gallery block are
		// added in this order to the content container, and the holder is kept as the view's tag.
		// Both blocks are added for every post, whatever it contains, so any recycled row has the
		// same structure and only needs rebinding below.
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.layout_container_post, viewGroup,
					false);

			holder = new ViewHolder();

			View title = inflater.inflate(R.layout.layout_container_title,
					viewGroup, false);
			holder.title = (TextView) title.findViewById(R.id.txtTitle);
			holder.date = (TextView) title.findViewById(R.id.txtDate);
			holder.action = (ImageView) title.findViewById(R.id.btnAction);

			holder.postContent = (LinearLayout) view
					.findViewById(R.id.vwPostContainerContent);
			holder.postContent.addView(title);
			
			addComponentToPost(view, viewGroup, inflater, post.getText(),
					holder);
			addComponentToPost(view, viewGroup, inflater, post.getGallery(),
					holder);
			view.setTag(holder);
		}

		// For a fresh row this reads back the holder just stored; for a recycled one it is the
		// holder made when that row was built.
		holder = (ViewHolder) view.getTag();

		holder.postContent.setBackgroundColor(backgroundColorPost);

		holder.title.setText(post.getTitle());
		holder.title.setTextColor(fontColorPost);

		// show the date
		holder.date.setText(DateHelpers.dateToDisplayString(post.getDate())
				+ ", " + DateHelpers.timeToDisplayString(post.getDate()));
		holder.date.setTextColor(fontColorPost);

		holder.text.setText(post.getText().getText());
		holder.text.setTextColor(fontColorPost);

		// A new listener per bind captures this bind's position, since a recycled row may have
		// shown another post before.
		holder.action.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				quickAction.setElementId(position);
				quickAction.show(v);
			}
		});

		if (post.getGallery() != null
				&& post.getGallery().getImages() != null) {
			ForeignCollection<GalleryImage> images = post.getGallery()
					.getImages();

			// The grid is hidden when the post has no gallery, no image collection or an empty
			// one; otherwise it is shown and given a new adapter.
			if (images != null && images.size() > 0) {
				holder.images.setVisibility(View.VISIBLE);

				// A recycled row's grid still holds the adapter of the post it showed before;
				// closing it closes that post's GalleryImage objects before the new adapter
				// replaces it.
				if(holder.images.getAdapter() != null) {
					((TimelineGridViewAdapter)holder.images.getAdapter()).close();
				}
				// The foreign collection is copied into an ArrayList, the data type that
				// GridViewAdapter takes.
				GridViewAdapter adapter = new TimelineGridViewAdapter(context,
						R.layout.layout_container_gallery_image,
						new ArrayList<GalleryImage>(images));
				holder.images.setAdapter(adapter);
			}else {
				holder.images.setVisibility(View.GONE);
			}
		} else {
			holder.images.setVisibility(View.GONE);
		}
		
		return view;
	}

	/**
	 * The text argument is not read; this only inflates the text block, stores its TextView as
	 * holder.text and appends the block to the content container.
	 */
	private void addComponentToPost(View view, ViewGroup viewGroup,
			LayoutInflater inflater, PostComponentText text, ViewHolder holder) {
		View vwComponent = inflater.inflate(R.layout.layout_container_text,
				viewGroup, false);
		holder.text = (TextView) vwComponent.findViewById(R.id.txtText);
		if (vwComponent != null) {
			LinearLayout postContainer = (LinearLayout) view
					.findViewById(R.id.vwPostContainerContent);
			postContainer.addView(vwComponent);
		}
	}

	/**
	 * As in the text variant, the gallery argument is not read; the grid is set to expanded and
	 * appended to the same content container, which is also kept as holder.galleryView.
	 */
	private void addComponentToPost(View view, ViewGroup viewGroup,
			LayoutInflater inflater, PostComponentGallery gallery,
			ViewHolder holder) {
		View vwComponent = inflater.inflate(
				R.layout.layout_container_gallery, viewGroup, false);
		holder.images = (ExpandableHeightGridView) vwComponent.findViewById(R.id.vwGallery);
		holder.images.setExpanded(true);
		holder.galleryView = (LinearLayout) view
		.findViewById(R.id.vwPostContainerContent);
		holder.galleryView.addView(vwComponent);
	}
	
	/**
	 * This function will be called if the action delete is clicked.
	 * 
	 * @param position
	 *            The position of the post to delete.
	 */
	private void deleteAction(final Integer position) {
		// The post is taken when the dialog is built, so the Yes handler deletes this object,
		// while removePost still goes by the position.
		final Post post = posts.get(position);

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context);

		// set title
		alertDialogBuilder.setTitle("Delete this post?");

		// set dialog message
		alertDialogBuilder
				.setMessage("Delete this post?")
				.setCancelable(false)
				.setPositiveButton("Yes",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// For each image two files are deleted if present: for a file name
								// "abc", imageDir/abc_thumb.jpg and imageDir/abc.jpg.
								String imageDir = FileHelpers
										.getLocalImageDirectory(context);
								if (post.getGallery() != null
										&& post.getGallery().getImages() != null) {
									for (GalleryImage image : post.getGallery()
											.getImages()) {
										String imagePath = imageDir
												+ File.separator
												+ image.getFileName()
												+ "_thumb.jpg";
										File fileImage = new File(imagePath);
										if (fileImage.exists())
											fileImage.delete();
										imagePath = imageDir + File.separator
												+ image.getFileName() + ".jpg";
										fileImage = new File(imagePath);
										if (fileImage.exists())
											fileImage.delete();
									}
									// Rows are deleted in this order: the gallery's images, the
									// gallery, the text component, then the post itself.
									getHelper().getImageDao().delete(
											post.getGallery().getImages());
									getHelper().getGalleryDao().delete(
											post.getGallery());
								}

								getHelper().getTextDao()
										.delete(post.getText());
								getHelper().getPostDao().delete(post);
								System.out.println("Posts count before removal: " + posts.size());
								// The post leaves the list only after its rows are deleted;
								// notifyDataSetChanged then refreshes the list and runs every
								// reload listener.
								removePost(position);
								System.out.println("Posts count after removal: " + posts.size());
								TimelineAdapter.this.notifyDataSetChanged();
							}
						})
				.setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();
	}

	/**
	 * This function releases the database helper, if one was obtained.
	 */
	public void onDestroy() {
		// Releases only when getHelper obtained a helper, so each obtain is matched by one
		// release; a later getHelper call obtains a new one.
		if (databaseHelper != null) {
			OpenHelperManager.releaseHelper();
			databaseHelper = null;
		}
	}

	/**
	 * This function will initialize the database manager with the Android
	 * context.
	 * 
	 * @return the database manager.
	 */
	private DatabaseHelperOrmlite getHelper() {
		if (databaseHelper == null) {
			databaseHelper = OpenHelperManager.getHelper(context,
					DatabaseHelperOrmlite.class);
		}
		return databaseHelper;
	}

	@Override
	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();
		// Listeners run after the base notification on every call, including the one made after a
		// delete.
		for (IReloadListener listener : reloadListeners) {
			listener.onReload();
		}
	}
	
	public void addReloadListener (IReloadListener listener) {
		if(!reloadListeners.contains(listener)) {
			reloadListeners.add(listener);
		}
	}

	/**
	 * Filled in three steps when a row is built: title, date, action and postContent in getView,
	 * text by the text addComponentToPost, and images and galleryView by the gallery one.
	 */
	static class ViewHolder {
		public TextView text;
		public TextView date;
		public TextView title;
		public ImageView action;
		public LinearLayout postContent;
		public ExpandableHeightGridView images;
		public LinearLayout galleryView;
	}
	
	public interface IReloadListener {
		void onReload();
	}
}

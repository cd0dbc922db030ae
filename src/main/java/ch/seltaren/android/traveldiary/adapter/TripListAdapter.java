package ch.seltaren.android.traveldiary.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import ch.seltaren.android.traveldiary.R;
import ch.seltaren.android.traveldiary.model.Trip;

import java.util.ArrayList;
import java.util.List;

/**
 * This class is responsible for converting an entry of the resource array to an
 * element holding the data of the Item.
 * 
 */
public class TripListAdapter extends BaseAdapter {

	private Context context;
	private List<Trip> trips = new ArrayList<Trip>();

	// holds the id of the active trip.
	private long activeTripId;

	// constructor
	public TripListAdapter(Context context, long activeTripId) {
		this.context = context;
		// The trip whose id equals this one is labelled as active.
		this.activeTripId = activeTripId;
	}

	/**
	 * This function will be called if the element should be added to the
	 * resource array.
	 * 
	 * @param item
	 *            The new Item.
	 */
	public void addTrip(Trip item) {
		// Duplicates, as judged by Trip.equals, are ignored.
		if (!trips.contains(item)) {
			trips.add(item);
		}
	}

	/**
	 * This function will be called if the element should be removed from the
	 * resource array.
	 * 
	 * @param position
	 *            The position of the item.
	 */
	public void removeTrip(int position) {
		// Out-of-range positions are ignored, and the view is not notified.
		if (!(position < 0 || position >= trips.size())) {
			trips.remove(position);
		}
	}

	@Override
	public int getCount() {
		return trips.size();
	}

	@Override
	public Object getItem(int position) {
		// There is no bounds check here. An invalid position throws IndexOutOfBoundsException.
		return trips.get(position);
	}

	@Override
	public long getItemId(int position) {
		return trips.get(position).getId();
	}

	@Override
	public View getView(int position, View view, ViewGroup viewGroup) {
		Trip trip = trips.get(position);

		if (view == null) {
			LayoutInflater vi = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = vi.inflate(R.layout.layout_tripcell, null);
		}
		TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
		txtTitle.setText(trip.getTitle());

		// mark the trip if it is the active one
		TextView txtActive = (TextView) view.findViewById(R.id.txtActive);
		if (trip.getId() == activeTripId) {
			txtActive.setText(context.getString(R.string.active));
		} else {
			// Cleared explicitly because a recycled view may still show the marker.
			txtActive.setText("");
		}

		// the comment field is not shown
		view.findViewById(R.id.txtComment).setVisibility(View.GONE);

		return view;
	}

	public void updateTrip(Trip trip, int position) {
		if (position >= 0 && position < trips.size()) {
			// Only the title is copied into the stored trip. Out-of-range positions are ignored.
			trips.get(position).setTitle(trip.getTitle());
		}
	}

	public void addTripToFront(Trip trip) {
		if (!trips.contains(trip)) {
			// Inserts at index 0, which shifts every other trip's position up by one.
			trips.add(0, trip);
		}
	}

	/**
	 * This function will returns all resource array entries.
	 * 
	 * @return The data list.
	 */
	public List<Trip> getAllItems() {
		// Returns the live list, not a copy.
		return trips;
	}

	public void setActiveTripId(Long tripid) {
		this.activeTripId = tripid;
	}
}

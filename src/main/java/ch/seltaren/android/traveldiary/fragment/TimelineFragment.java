/*
 * Shows the current trip's posts in a list, styled and ordered by values in a private
 * shared-preferences file. onCreateView builds the adapter and the list view, then calls
 * reloadData, which needs both of them and the preferences to be in place. Database access goes
 * through a helper taken lazily from OpenHelperManager and released in onDestroy, which also tears
 * down the adapter.
 */
package ch.seltaren.android.traveldiary.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ch.seltaren.android.traveldiary.MainActivity;
import ch.seltaren.android.traveldiary.R;
import ch.seltaren.android.traveldiary.adapter.TimelineAdapter;
import ch.seltaren.android.traveldiary.data.DatabaseHelperOrmlite;
import ch.seltaren.android.traveldiary.model.Post;
import ch.seltaren.android.traveldiary.model.Trip;
import ch.seltaren.android.traveldiary.util.HelpTextDialog;
import ch.seltaren.android.traveldiary.view.CustomListView;

import com.j256.ormlite.android.apptools.OpenHelperManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TimelineFragment extends Fragment {

    /**
     * The same preferences file is handed to HelpTextDialog together with its own key.
     */
    private static final String PREFS_FILE = "preferences-main";

    private DatabaseHelperOrmlite databaseHelper = null;
    private TimelineAdapter postsAdapter = null;
    private CustomListView listView = null;
    private SharedPreferences settings = null;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        settings = getActivity().getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);

        postsAdapter = new TimelineAdapter(getActivity());
        // Whenever the adapter reloads, the list jumps back to its first row.
        postsAdapter.addReloadListener(new TimelineAdapter.IReloadListener() {
            public void onReload() {
                listView.setSelection(0);
            }
        });

        View rootView = inflater.inflate(R.layout.fragment_timeline, container, false);

        listView = ((CustomListView) rootView.findViewById(R.id.lstPosts));
        listView.setAdapter(postsAdapter);
        // Always-scroll transcript mode makes the list scroll to the bottom whenever the adapter
        // reports changed data.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);

        // Must run after listView and settings are assigned, since reloadData uses both.
        reloadData();

        return rootView;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases only if getHelper was actually called, so each acquire is paired with exactly
        // one release.
        if(databaseHelper != null){
            OpenHelperManager.releaseHelper();
            databaseHelper = null;
        }
        postsAdapter.onDestroy();
    }

    /**
     * Caches the helper, so the fragment acquires it at most once before onDestroy releases it.
     */
    private DatabaseHelperOrmlite getHelper() {
        if(databaseHelper == null)
            databaseHelper = OpenHelperManager.getHelper(getActivity(),
                    DatabaseHelperOrmlite.class);
        return databaseHelper;
    }

    private void reloadData() {
        Integer backgroundColorMain = settings.getInt("backgroundColorMain", MainActivity.DEFAULT_BACKGROUND_COLOR_MAIN);
        listView.setBackgroundColor(backgroundColorMain);

        // Clears the adapter first, so a reload does not append to the earlier rows.
        postsAdapter.removeAllPosts();
        Trip trip = getHelper().getTripDao().queryForSameId(getHelper().getCurrentTrip());
        List<Post> posts = null;
        if (getHelper().getCurrentTrip().getPosts() != null) {
            posts = new ArrayList<Post>(trip.getPosts());
        }
        // A trip without posts shows the welcome help dialog, and the list stays empty.
        if (posts == null || posts.size() == 0) {
            HelpTextDialog helpTextDialog = new HelpTextDialog(getActivity(), PREFS_FILE, "showWelcomeHelp",
                    "Add first post", "Click on the 'plus' sign in the top right to add your first post");
            helpTextDialog.show();
        }
        if (posts != null) {
            // 1 means the stored order is shown reversed
            Integer preferredSortOrder = settings.getInt("preferredSortOrder", 0);
            // Any stored value other than 1 keeps the order in which the trip returns its posts.
            if (preferredSortOrder == 1) {
                Collections.reverse(posts);
            }
            for (Post post : posts) {
                postsAdapter.addPost(post);
            }
            Boolean scrollToLatest = settings.getBoolean("scrollToLatest", false);
            // Jumping to the end applies only to the reversed order; for example, 5 posts select
            // index 4, and every other case selects index 0.
            if (scrollToLatest && preferredSortOrder == 1) {
                listView.setSelection(posts.size() - 1);
            } else {
                listView.setSelection(0);
            }
        }
    }
}

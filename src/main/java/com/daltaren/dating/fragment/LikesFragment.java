/*
 * Shows one relation type's member list in a swipe-to-refresh RecyclerView, fed by a LikesLoader
 * on the host activity's LoaderManager. The loader id comes from LikesLoader.codeOf(likeType).
 * onCreate connects to the loader or starts it, onResume restarts it for a fresh load, and
 * onDestroy destroys it. Finished loads go from onLoadFinished to onItemsLoaded, which replaces
 * the adapter's list, stops the refresh spinner and shows or hides the empty label. The adapter
 * and views exist only from onCreateView on, so a load that finishes earlier is dropped.
 */
package com.daltaren.dating.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltaren.dating.FacesActivity;
import com.daltaren.dating.LikesActivity;
import com.daltaren.dating.ProfileActivity;
import com.daltaren.dating.R;
import com.daltaren.dating.adapter.LikesListAdapter;
import com.daltaren.dating.loaders.LikesLoader;
import com.daltaren.dating.model.Member;

import java.util.ArrayList;

/**
 * Generic class for all like-features records
 */
public class LikesFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    private static final String TAG = LikesFragment.class.getSimpleName();

    private SwipeRefreshLayout refreshLayout;
    private TextView emptyView;

    private LikesListAdapter adapter;
    private RecyclerView recyclerView;
    private Context context;
    /**
     * Parsed from the "type" argument in onCreate; it picks both the loader id and what the loader
     * fetches.
     */
    private Member.RelationType likeType;

    /**
     * Returns a new instance of this fragment for the given relation type.
     */
    public static LikesFragment newInstance( Member.RelationType type) {
        LikesFragment fragment = new LikesFragment();
        Bundle args = new Bundle();
        args.putString("type", type.name());
        fragment.setArguments(args);
        return fragment;
    }

    public LikesFragment() {
    }

    /**
     * Call only after onCreateView, since emptyView is used without a null check; while there is
     * no adapter yet the label is hidden.
     */
    public void updateEmptyView() {
        if ( adapter!=null && adapter.getItemCount() == 0) {
            emptyView.setText(getText(R.string.noHits));
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Needs both the adapter and a non-null list; otherwise nothing changes, and the refresh
     * spinner keeps running.
     */
    public void onItemsLoaded(Loader<ArrayList<Member>> loader, ArrayList<Member> items) {

        if( adapter!=null && items!=null ) {
            // Set new items in the adapter
            adapter.setLikes(items);
            adapter.notifyDataSetChanged();

            if(refreshLayout!=null) {
                refreshLayout.setRefreshing(false);
            }

            updateEmptyView();

            Log.d(TAG, "onLoadFinished() -> items: " + items.size());
        }

    }

    /**
     * With forceLoading and an empty list the label shows the loading text. With forceLoading and
     * items present nothing changes. Without forceLoading the label shows the no-hits text,
     * visible only when the list is empty.
     */
    public void showLoading(boolean forceLoading) {
        boolean isEmpty = adapter != null && adapter.getItemCount() == 0;

        if(forceLoading && emptyView!=null && isEmpty) {
            emptyView.setVisibility(View.VISIBLE);
            emptyView.setText(getText(R.string.loadingProcess));
        } else if(!forceLoading && emptyView!=null) {
            emptyView.setVisibility(isEmpty ? View.VISIBLE : View.GONE);
            emptyView.setText(getText(R.string.noHits));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Kept for the adapter and the profile click handler, which use it after onCreate.
        context = this.getActivity();

        String type = getArguments().getString("type");
        if(type!=null) {
            try {
                // A name that matches no constant falls back to MATCH; a missing argument leaves
                // likeType null.
                likeType = Member.RelationType.valueOf(type);
            } catch(IllegalArgumentException e) {
                likeType = Member.RelationType.MATCH;
                e.printStackTrace();
            }
        }

        // prepare the loader.  Either re-connect with an existing one,
        // or start a new one.
        getActivity().getSupportLoaderManager().initLoader(LikesLoader.codeOf(likeType), null, this);

    }

    @Override
    public Loader<ArrayList<Member>> onCreateLoader(int id, Bundle bundle) {
        // This fragment registers only one loader id, so the id is not checked.
        return new LikesLoader(getActivity(), likeType);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout containing the recycler view.
        View view = inflater.inflate(R.layout.activity_likes, container, false);

        recyclerView = view.findViewById(R.id.list);
        refreshLayout = view.findViewById(R.id.swipe_refresh);
        emptyView = view.findViewById(R.id.empty);

        // A tap on a row opens that member's profile.
        adapter = new LikesListAdapter( this.context, new LikesListAdapter.LikeClickListener() {

            @Override
            public void onItemClick(View v, Member member) {
                ProfileActivity.start(context, member.asUserProfile());
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        refreshLayout.setColorSchemeResources(R.color.col);

        // Pull to refresh asks a FacesActivity or LikesActivity host to sync. New data arrives
        // through the loader, and onItemsLoaded stops the spinner.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                if(getActivity() instanceof FacesActivity) {
                    ((FacesActivity)getActivity()).sync();
                } else if(getActivity() instanceof LikesActivity) {
                    ((LikesActivity)getActivity()).refreshFragments();
                }
            }
        });

        // Sets the label's state before any load has finished.
        updateEmptyView();

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Uses the same id as initLoader, so only this fragment's loader is torn down.
        getActivity().getSupportLoaderManager().destroyLoader(LikesLoader.codeOf(likeType));
    }

    @Override
    public void onLoadFinished(Loader loader, Object items) {
        // Raw LoaderCallbacks pass an Object; it is cast to the list type that onCreateLoader's
        // loader produces.
        onItemsLoaded( loader, (ArrayList)items);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Empty the adapter; it stays attached to the list for later loads.
        if (adapter != null) {
            adapter.setLikes(new ArrayList<Member>());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting discards the old result, so each return to the screen loads fresh data.
        // Because this runs after onCreateView, the adapter is there to receive the result.
        getActivity().getSupportLoaderManager().restartLoader(LikesLoader.codeOf(likeType), null, this);
    }
}

/*
 * Shows one direction of profile visits, incoming or outgoing, in a swipe-to-refresh list. The
 * direction travels as a string argument set by newInstance and read in onCreate, which registers
 * a VisitsLoader with the host activity's loader manager. onResume restarts that loader, and
 * onLoadFinished passes each result through onItemsLoaded into the adapter built in onCreateView,
 * after which the empty label is recomputed. A pull to refresh asks a hosting VisitsActivity to
 * sync, and onDestroy removes the loader from the activity's manager.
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

import com.daltaren.dating.ProfileActivity;
import com.daltaren.dating.R;
import com.daltaren.dating.VisitsActivity;
import com.daltaren.dating.adapter.VisitsListAdapter;
import com.daltaren.dating.loaders.VisitsLoader;
import com.daltaren.dating.model.User;
import com.daltaren.dating.model.Visit;

import java.util.ArrayList;

public class VisitsFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    private final static String TAG = VisitsFragment.class.getSimpleName();

    private Context context;
    private RecyclerView recyclerView;
    private VisitsListAdapter adapter;
    private TextView emptyView;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Direction of visits shown; fixed in onCreate and used both for the loader id and for the
     * empty-state wording.
     */
    private Visit.Direction type;


    /**
     * Stores the enum name under "type", e.g. OUT becomes the string "OUT", so the direction is
     * kept in the arguments bundle across fragment recreation.
     */
    public static VisitsFragment newInstance(Visit.Direction type) {
        VisitsFragment instance = new VisitsFragment();
        Bundle arguments = new Bundle();
        arguments.putString("type", type.name());
        instance.setArguments(arguments);
        return instance;
    }

    /**
     * Relies on onCreateView having run, since emptyView is only assigned there; an empty adapter
     * shows noHitsVisits for IN and noHitsVisited for OUT, otherwise the label is hidden.
     */
    public void updateEmptyState() {
        if (adapter != null && adapter.getItemCount() == 0) {
            emptyView.setText(getText(type.equals(Visit.Direction.IN) ? R.string.noHitsVisits : R.string.noHitsVisited));
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Null data or a missing adapter (view not yet created) leaves the list and spinner untouched;
     * otherwise the whole list is replaced and the spinner stopped.
     */
    public void onItemsLoaded(Loader<ArrayList<Visit>> loader, ArrayList<Visit> data) {
        if(adapter != null && data != null) {
            adapter.setVisits(data);
            adapter.notifyDataSetChanged();
            if(swipeRefresh != null)
                swipeRefresh.setRefreshing(false);
            updateEmptyState();
            Log.d(TAG, "onLoadFinished() -> items: " + data.size());
        }
    }

    public void stopRefreshing() {
        if(swipeRefresh != null)
            swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        String typeString = getArguments().getString("type");
        // Any value other than "OUT", including a missing argument, falls back to IN.
        type = typeString != null && typeString.equals(Visit.Direction.OUT.name()) ? Visit.Direction.OUT : Visit.Direction.IN;
        // The loader lives in the activity's manager, keyed by VisitsLoader.codeOf(type), so
        // onDestroy has to remove it explicitly.
        getActivity().getSupportLoaderManager().initLoader(VisitsLoader.codeOf(type), null, this);
    }

    @Override
    public Loader<ArrayList<Visit>> onCreateLoader(int id, Bundle bundle) {
        return new VisitsLoader(getActivity(), type);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.activity_visits, container, false);

        recyclerView = rootView.findViewById(R.id.list);
        swipeRefresh = rootView.findViewById(R.id.swipe_refresh);
        emptyView = rootView.findViewById(R.id.empty);


        // A tap opens that user's profile through ProfileActivity.showProfile, using the activity
        // context saved in onCreate.
        adapter = new VisitsListAdapter(context, new VisitsListAdapter.VisitClickListener() {
            @Override
            public void onItemClick(View v, User user) {
                ProfileActivity.showProfile(context, user);
            }

            // Long presses are accepted but do nothing.
            @Override
            public void onItemLongClick(View v, User user) {

            }

        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
        swipeRefresh.setColorSchemeResources(R.color.col);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Only a VisitsActivity host can start a sync; in any other host this listener
                // starts nothing.
                if (getActivity() instanceof VisitsActivity) {
                    ((VisitsActivity) getActivity()).startSync();
                    swipeRefresh.setRefreshing(true);
                }
            }
        });

        if (getActivity() instanceof VisitsActivity) {
            // The spinner starts out spinning when the hosting VisitsActivity reports a sync in
            // progress.
            swipeRefresh.setRefreshing(((VisitsActivity) getActivity()).syncing);
        }

        updateEmptyState();

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getActivity().getSupportLoaderManager().destroyLoader(VisitsLoader.codeOf(type));
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        // The raw LoaderCallbacks interface delivers Object, so the result is cast to the list
        // type that onCreateLoader's VisitsLoader produces.
        onItemsLoaded(loader, (ArrayList<Visit>) data);
    }

    @Override
    public void onLoaderReset(Loader loader) {
        // Empties the adapter so the list no longer shows data from the released loader; the
        // adapter stays attached for later loads.
        if (adapter != null) {
            adapter.setVisits(new ArrayList<Visit>());
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Restarting discards the previous load and queries again, so the list is reloaded every
        // time the fragment resumes.
        getActivity().getSupportLoaderManager().restartLoader(VisitsLoader.codeOf(type), null, this);
    }


}

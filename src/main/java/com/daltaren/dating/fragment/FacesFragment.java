/*
 * Shows suggested members as a stack of swipeable cards and records the likes and dislikes the
 * user makes on them. Each card exit calls handleVote, which queues the member id; a like is also
 * stored locally, and when the card's likes_me is "YES" it is stored as a match and a dialog
 * opens. Queued votes reach the API in one of two ways: sent with the next "getFacesSuggest"
 * request in loadFaces, or sent by commitVotes ("addLikes") on pause and destroy.
 * onAdapterAboutToEmpty reloads when the stack runs low, and after the first batch it can show an
 * interstitial ad after a 1.5 s pause. showStateView switches between the progress, empty and card
 * views. onCreateView finds the views, and onActivityCreated wires the adapter and listeners to
 * them.
 */
package com.daltaren.dating.fragment;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.Toast;

import com.daltaren.dating.ChatActivity;
import com.daltaren.dating.FacesActivity;
import com.daltaren.dating.ProfileActivity;
import com.daltaren.dating.R;
import com.daltaren.dating.adapter.UserListAdapter;
import com.daltaren.dating.images.ImageLoader;
import com.daltaren.dating.intro.IntroHelper;
import com.daltaren.dating.loaders.LikesLoader;
import com.daltaren.dating.model.Member;
import com.daltaren.dating.model.User;
import com.daltaren.dating.util.ApiClient;
import com.daltaren.dating.util.AppUtils;
import com.daltaren.dating.util.ChatDatabaseHelper;
import com.daltaren.dating.util.DateFormatter;
import com.daltaren.dating.util.Preferences;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import co.mobiwise.materialintro.shape.Focus;
import co.mobiwise.materialintro.shape.FocusGravity;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 *  Fragment for the faces section of the app: swipe member cards to like or dislike them.
 *
 *  onAdapterAboutToEmpty (loadFaces() when the stack runs low)
 *  onLeftCardExit (dislike)
 *  onRightCardExit (like, stored locally + match dialog)
 *  onClick (starts ProfileActivity)
 */
public class FacesFragment extends Fragment {

    private final static String TAG = FacesFragment.class.getSimpleName();

    /**
     * Used as the container's minimum stack size and as the reload threshold; a last batch no
     * larger than this is taken to mean no more suggestions are coming.
     */
    private static int minStackSize = 5;
    // local storage for likes / matches
    private ChatDatabaseHelper store;
    // container view of the flinging card elements.
    private SwipeFlingAdapterView flingContainer;
    /**
     * showStateView keeps these in step: either the cards with their controls, the empty view, or
     * the progress view is visible.
     */
    private View progressView, emptyView, controlView;
    private ImageButton thumbsUpButton, thumbsDownButton, revertButton;
    /**
     * Kept in a field so the button listeners can dismiss it; a new match replaces it.
     */
    private AlertDialog matchDialog;

    // what i voted last (YES=right / NO=left)
    private enum Vote {YES, NO}

    // likes and dislikes, waiting to be committed to API
    private List<Integer> likedIds = new ArrayList<>();
    /**
     * Both lists only grow in handleVote, and are emptied when loadFaces sends them or when a
     * commitVotes request finishes.
     */
    private List<Integer> dislikedIds = new ArrayList<>();

    // adapter to link data with card views
    private UserListAdapter adapter;
    /**
     * Backing list of the adapter; index 0 is the top card, which removeFirstObjectInAdapter drops
     * after each swipe.
     */
    private ArrayList<Member> cards = new ArrayList<>();
    private Member currentCard = null;
    /**
     * True from loadFaces until success, failure or cancel; it stops onAdapterAboutToEmpty from
     * starting a second request.
     */
    private boolean loading = false;
    /**
     * -1 until the first batch arrives, then the number of entries in the latest response,
     * duplicates included.
     */
    private int lastBatchSize = -1;

    // true until the first batch of faces has arrived
    private boolean firstLoad = true;

    // ensures a delay before showing an interstitial ad when faces adapter is about to empty
    private boolean waitingForInterstitial = false;

    public FacesFragment() {
        // Required empty public constructor
    }

    public static FacesFragment newInstance() {
        return new FacesFragment();
    }

    /**
     * Passing flingContainer or controlView shows both of them and starts the intro hint with id
     * "play_faces"; any view other than the four known ones changes nothing.
     */
    public void showStateView(View v) {
        if (v.equals(flingContainer) || v.equals(controlView)) {
            progressView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
            flingContainer.setVisibility(View.VISIBLE);
            controlView.setVisibility(View.VISIBLE);

            // intro help
            new IntroHelper.IntroBuilder(getActivity())
                    .setCancelable(false)
                    .setDismissOnTouch(true)
                    .setOffset(0)
                    .setFocusGravity(FocusGravity.CENTER)
                    .setFocusType(Focus.NORMAL)
                    .setAnimationDuration(500)
                    .setAutoStart(true)
                    .setBlocking(false)
                    .setTarget(controlView)
                    .setText(getString(R.string.intro_play_faces))
                    .setIcon(R.drawable.ic_thumb_up_white_24dp)
                    .setId("play_faces")
                    .show();
        } else if (v.equals(emptyView)) {
            progressView.setVisibility(View.INVISIBLE);
            emptyView.setVisibility(View.VISIBLE);
            flingContainer.setVisibility(View.INVISIBLE);
            controlView.setVisibility(View.INVISIBLE);
        } else if (v.equals(progressView)) {
            progressView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.INVISIBLE);
            flingContainer.setVisibility(View.INVISIBLE);
            controlView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * add relation and show match popup and vibrate if needed
     *
     * @param card
     */
    public void handleVote(Member card, Vote vote) {
        // the member shown on the card
        final User user = card.asUserProfile();

        // A match needs both a YES vote and a card whose likes_me is "YES". A NO vote is
        // only queued for the API and stored nowhere else.
        boolean isMatch = false;
        // A YES vote queues the id and also writes an I_LIKE relation with the current time to
        // local storage.
        if (vote == Vote.YES) {
            likedIds.add(user.getUserId());

            // check if we also had a match (the member has already liked me)
            if (card.getLikesMe() != null && card.getLikesMe().equals(
                            Vote.YES.name())) {
                // The likes_me value is compared with the enum name, so only the exact string
                // "YES" counts.
                isMatch = true;
            }
            // store the like locally
            Member relation = user.toInteraction();
            relation.setRelationType(Member.RelationType.I_LIKE);
            relation.setInsertTime(DateFormatter.dateTime.format(new Date()));

            // Stored before the content resolver is notified, so observers of the I_LIKE uri can
            // read the new row.
            store.insertLike(relation);

            // notify listeners
            getActivity().getContentResolver().notifyChange(LikesLoader.likesUri(Member.RelationType.I_LIKE), null);

        } else {
            // A NO vote is only queued for the API.
            dislikedIds.add(user.getUserId());
        }

        // A match adds a second, MATCH relation next to the I_LIKE one and notifies the MATCH uri.
        if (isMatch) {
            Member relation = user.toInteraction();
            relation.setRelationType(Member.RelationType.MATCH);
            relation.setInsertTime(DateFormatter.dateTime.format(new Date()));
            store.insertLike(relation);

            // notify listeners
            getActivity().getContentResolver().notifyChange(LikesLoader.likesUri(Member.RelationType.MATCH), null);

            // new match dialog
            matchDialog = new AlertDialog.Builder(getActivity()).create();
            // Not cancelable, so the user must leave through one of the three buttons.
            matchDialog.setCancelable(false);
            matchDialog.setTitle(R.string.matchHitLabel);
            matchDialog.setMessage(getActivity().getString(R.string.matchHitText, user.getUsername()));

            // Positive button opens the profile, and the neutral button opens the chat with the
            // same user.
            matchDialog.setButton(DialogInterface.BUTTON_POSITIVE, getActivity().getString(R.string.profile),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            matchDialog.dismiss();
                            ProfileActivity.start(getActivity(), user);
                        }
                    });

            matchDialog.setButton(DialogInterface.BUTTON_NEUTRAL, getActivity().getString(R.string.title_activity_chat),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            matchDialog.dismiss();
                            ChatActivity.start(getActivity(), user);
                        }
                    });
            // The negative button only dismisses the dialog, so the user goes back to swiping.
            matchDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getActivity().getString(R.string.next),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            matchDialog.dismiss();
                        }
                    });
            matchDialog.show();

            // Vibrates for 300 ms to signal the match.
            AppUtils.vibrate(getActivity(), 300L);
        }
    }

    /**
     * load faces API
     */
    public void loadFaces(boolean includeSettings) {
        Log.d(TAG, "display()");

        // Set before the request so onAdapterAboutToEmpty does not start another one meanwhile.
        loading = true;
        // The progress view is shown only with an empty stack; otherwise the user keeps swiping
        // while the batch loads.
        if (cards.size() == 0) {
            showStateView(progressView);
        }

        HashMap<String, String> params = new HashMap<>();

        // filters
        if (includeSettings) {
            JSONObject filters = null;
            // Filters come from the "search_settings" preference as JSON; if it is missing or
            // cannot be parsed, filters stays null.
            String searchSettings = Preferences.getPreferences(getActivity()).getString("search_settings", null);
            if (searchSettings != null) {
                try {
                    filters = new JSONObject(searchSettings);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            params = SearchFragment.putFilterParams(params, filters);
        }

        // likes
        for (int z = 0; z < likedIds.size(); z++) {
            // Example: likedIds [7, 9] gives likes[0]=7 and likes[1]=9.
            params.put("likes[" + z + "]", String.valueOf(likedIds.get(z)));
        }
        // the sent votes are queued again if the request fails
        final List<Integer> sentLikes = new ArrayList<>(likedIds);
        // The queue is cleared before the request, so votes made while it runs form the next
        // batch.
        likedIds.clear();

        // dislikes
        for (int z = 0; z < dislikedIds.size(); z++) {
            params.put("dislikes[" + z + "]", String.valueOf(dislikedIds.get(z)));
        }
        final List<Integer> sentDislikes = new ArrayList<>(dislikedIds);
        // The dislikes go the same way as the likes: copied, then cleared.
        dislikedIds.clear();

        // exclude
        for (int i = 0; i < cards.size(); i++) {
            Member card = cards.get(i);
            // Every card still in the stack is sent as exclude[i].
            params.put("exclude[" + i + "]", card.getUserIdAsString());
        }

        // api call
        new ApiClient(getActivity()).sendRequest("getFacesSuggest", params, true, null, new ApiClient.ResponseCallback() {
            @Override
            public void onSuccessArray(JSONArray entries) {
                Log.d(TAG, entries.length() + " items");
                // Read by onAdapterAboutToEmpty to decide whether another load is worthwhile.
                lastBatchSize = entries.length();

                for (int i = 0; i < entries.length(); i++) {
                    try {
                        JSONObject json = entries.getJSONObject(i);
                        Member card = Member.fromJson(json);
                        Log.d(TAG, card.toString());

                        // add to adapter
                        if (!cards.contains(card)) {
                            // Cards that equal one already in the stack are skipped, so one
                            // response cannot add the same member twice.
                            cards.add(card);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                adapter.notifyDataSetChanged();
                // While waitingForInterstitial is set, the progress view stays up, and the delayed
                // ad runnable chooses the next view.
                if (cards.size() > 0 && !waitingForInterstitial) {
                    showStateView(flingContainer);
                } else if (!waitingForInterstitial) {
                    showStateView(emptyView);
                }
                loading = false;
                // Cleared after the first successful response, even an empty one, which turns on
                // the ad display in onAdapterAboutToEmpty.
                firstLoad = false;
            }

            @Override
            public void onSuccess(JSONObject response) {
            }

            @Override
            public void onFailure(Object response, Exception error, String errorMessage) {
                loading = false;
                // The sent votes are queued again, after any votes made during the request, so the
                // next request sends them once more.
                likedIds.addAll(sentLikes);
                dislikedIds.addAll(sentDislikes);

                // error toast
                Toast.makeText(getActivity(), getString(R.string.apiCallError), Toast.LENGTH_SHORT).show();

                // The empty view is shown even if cards remain in the stack.
                showStateView(emptyView);
            }

            @Override
            public void onCancel() {
                // Only the loading flag is reset here.
                loading = false;
            }

            @Override
            public void onFinish() {

            }
        });
    }

    /**
     * commit likes and dislikes to api
     */
    public void commitVotes() {
        Log.d(TAG, "commitLikes");
        // Nothing is sent when both queues are empty.
        if (likedIds.size() > 0 || dislikedIds.size() > 0) {

            HashMap<String, String> params = new HashMap<>();

            // likes
            for (int z = 0; z < likedIds.size(); z++) {
                // Uses the same likes[i] and dislikes[i] parameter format as loadFaces.
                params.put("likes[" + z + "]", String.valueOf(likedIds.get(z)));
            }
            // dislikes
            for (int z = 0; z < dislikedIds.size(); z++) {
                params.put("dislikes[" + z + "]", String.valueOf(dislikedIds.get(z)));
            }
            // the sent votes; votes queued while the request runs are not among them
            final List<Integer> sentLikes = new ArrayList<>(likedIds);
            final List<Integer> sentDislikes = new ArrayList<>(dislikedIds);
            // api call
            new ApiClient(getActivity()).sendRequest("addLikes", params, true, null, new ApiClient.ResponseCallback() {
                @Override
                public void onSuccessArray(JSONArray jsonArray) {

                }

                @Override
                public void onSuccess(JSONObject response) {

                }

                @Override
                public void onFailure(Object response, Exception error, String errorMessage) {
                    // nothing was committed, so onFinish leaves every vote queued
                    sentLikes.clear();
                    sentDislikes.clear();
                }

                @Override
                public void onCancel() {

                }

                // removeAll drops every occurrence of a sent id. Example: with sent [4] and
                // likedIds [4, 4], both entries are removed.
                @Override
                public void onFinish() {
                    // clear votes when committed
                    likedIds.removeAll(sentLikes);
                    // Only the sent votes are cleared; votes queued while the request ran stay.
                    dislikedIds.removeAll(sentDislikes);
                }
            });
        } else {
            // Nothing is queued, so no request is made.
            Log.d(TAG, "nothing to commit");
        }
    }

    /**
     * reload faces adapter
     */
    public void reloadFaces(boolean includeSettings) {
        // With the stack cleared, loadFaces shows the progress view and sends no exclude
        // parameters.
        cards.clear();
        adapter.notifyDataSetChanged();
        loadFaces(includeSettings);
    }

    /**
     * override when adapter changes
     */
    public void onFacesChanged(boolean toMove) {
    }

    /**
     * Runs after onCreateView, so flingContainer and the buttons exist; the adapter is created on
     * the shared cards list.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // adapter as card builder
        adapter = new UserListAdapter(getActivity(), R.layout.item_faces, cards);

        // setup flingContainer (card container)
        flingContainer.setAdapter(adapter);
        flingContainer.setMinStackInAdapter(minStackSize);
        // At most 4 cards are drawn at once.
        flingContainer.setMaxVisible(4);

        flingContainer.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
            @Override
            public void removeFirstObjectInAdapter() {
                Log.d(TAG, cards.size() + " items left");
                // pop the first card
                if (cards.size() > 0) {
                    // Removes the exited card from the backing list; the exit callback receives it
                    // as dataObject.
                    cards.remove(0);
                    adapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onScroll(float alpha) {
                // set top card thumbs up/down alpha
                View topView = flingContainer.getSelectedView();
                if (topView != null) {
                    // A negative alpha means a swipe to the left. Example: -0.4 sets thumbs_down
                    // to 0.4 and thumbs_up to 0.
                    topView.findViewById(R.id.thumbs_down).setAlpha(alpha < 0 ? -alpha : 0);
                    topView.findViewById(R.id.thumbs_up).setAlpha(alpha > 0 ? alpha : 0);
                }
            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
                Log.d(TAG, "onAdapterAboutToEmpty: " + itemsInAdapter);

                // Example: lastBatchSize 20 and 5 items left starts a load; after a batch of 5 or
                // fewer, no further load starts, and the empty view appears when the stack reaches
                // 0.
                if (!loading && itemsInAdapter <= minStackSize && (lastBatchSize == -1 || lastBatchSize > minStackSize)) {
                    loadFaces(false);
                } else if (!loading && itemsInAdapter == 0) {
                    // no more cards
                    showStateView(emptyView);
                } else if (loading && itemsInAdapter == 0) {
                    Log.d("interst", "isLoading items 0");
                    // show progress
                    showStateView(progressView);
                }


                // The host must be a FacesActivity, or this cast throws.
                FacesActivity activity = (FacesActivity) getActivity();
                // The ad logic runs on every callback, whichever reload branch above was taken.
                if (!waitingForInterstitial) {
                    // Before the first batch arrives, the ad is only loaded in advance, never
                    // shown.
                    if (firstLoad) {
                        Log.d("interst", "load if possible");
                        activity.loadInterstitialAdIfPossible();
                    } else {
                        if (activity.isInterstitialAdLoaded()) {
                            Log.d("interst", "loaded. start interval. waitForInterstitial=true");

                            // prevent switching swipeview, while the timer is running
                            showStateView(progressView);
                            // The progress view covers the cards during the 1.5 s pause, and the
                            // flag keeps loadFaces from switching back to them.
                            waitingForInterstitial = true;

                            // show the interstitial ad after a short delay
                            progressView.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        // onPause and onDestroy clear the flag, which cancels a
                                        // pending show.
                                        if (waitingForInterstitial) {
                                            waitingForInterstitial = false;
                                            Log.d("interst", "showInterstitialAdIfPossible");
                                            activity.showInterstitialAdIfPossible();

                                            // After the ad, the view depends on the state: the
                                            // cards if some remain, the empty view if none remain
                                            // and nothing is loading, and no change while a load
                                            // is running.
                                            if (cards.size() > 0 && !loading) {
                                                showStateView(flingContainer);
                                            } else if (!loading) {
                                                showStateView(emptyView);
                                            }
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // Cleared again so an exception during the ad cannot leave the
                                    // flag set.
                                    waitingForInterstitial = false;
                                }
                            }, 1500);
                        } else {
                            activity.loadInterstitialAdIfPossible();
                        }
                    }
                }
                else {
                    Log.d("interst", "waitForInterstitial=true");
                }
            }

            @Override
            public void onLeftCardExit(Object dataObject) {
                currentCard = (Member) dataObject;
                // onFacesChanged is an empty hook that runs before each vote is handled.
                onFacesChanged(true);
                handleVote(currentCard, Vote.NO);
                Log.d(TAG, currentCard.getUserIdAsString() + " NO");
            }

            @Override
            public void onRightCardExit(Object dataObject) {
                currentCard = (Member) dataObject;
                onFacesChanged(true);
                handleVote(currentCard, Vote.YES);
                Log.d(TAG, currentCard.getUserIdAsString() + " YES");
            }
        });

        // side buttons
        thumbsUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The buttons fling the top card as a swipe would, so their exits also pass
                // through onRightCardExit and onLeftCardExit.
                flingContainer.getTopCardListener().selectRight();
            }
        });

        thumbsDownButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                flingContainer.getTopCardListener().selectLeft();
            }
        });

        // revert button;
        revertButton.setVisibility(View.INVISIBLE);

        // face card clicks
        flingContainer.setOnItemClickListener(new SwipeFlingAdapterView.OnItemClickListener() {
            @Override
            public void onItemClicked(int itemPosition, Object dataObject) {
                // Only Member items open a profile; clicks on any other item are ignored.
                if (dataObject instanceof Member) {
                    Member card = (Member) dataObject;
                    ProfileActivity.start(getActivity(), card.asUserProfile());
                }

            }
        });

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // create store
        store = ChatDatabaseHelper.getInstance(getActivity());
    }

    /**
     * Only finds the views; the listeners are attached later in onActivityCreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_faces, container, false);
        // card view
        flingContainer = rootView.findViewById(R.id.flingContainer);
        // loading text
        progressView = rootView.findViewById(R.id.progressView);
        emptyView = rootView.findViewById(R.id.emptyView);
        controlView = rootView.findViewById(R.id.control);
        // buttons
        thumbsUpButton = rootView.findViewById(R.id.thumbsUp);
        thumbsDownButton = rootView.findViewById(R.id.thumbsDown);
        revertButton = rootView.findViewById(R.id.revert);

        return rootView;
    }

    @Override
    public void onDestroy() {

        // Clearing the flag stops a posted ad runnable from showing the ad after the fragment is
        // gone.
        waitingForInterstitial = false;

        // save choices
        commitVotes();

        super.onDestroy();

        try {
            // Any exception from the ImageLoader call is printed and ignored.
            ImageLoader.getInstance(getActivity()).init();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {

        // Pausing cancels a pending interstitial and sends the queued votes to the API.
        waitingForInterstitial = false;

        commitVotes();

        super.onPause();
    }
}

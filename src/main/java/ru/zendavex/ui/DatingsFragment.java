/*
 * Shows a stack of swipeable user cards and sends a like or dislike for each card that leaves the
 * stack. onCreateView builds a SearchManager from the current user and routes fling exits to vote.
 * It then either refills the CardAdapter from saved state or starts loadUsers, and onResume
 * attaches the vote buttons. loadUsers runs the search on a worker thread and adds each page to
 * the adapter on the main thread. It sets noMoreData when a page is null, fails or leaves few
 * cards, which stops the paging that onAdapterAboutToEmpty triggers. When the stack runs dry,
 * releaseState offers a dialog leading to search settings, and onVisible reloads from offset 0 if
 * those settings changed the filters.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.lorentzos.flingswipe.SwipeFlingAdapterView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import ru.zendavex.adapter.CardAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.callbacks.CountingLoadListener;
import ru.zendavex.search.SearchManager;
import ru.zendavex.utill.ProgressTask;

public class DatingsFragment extends BaseFragment {

    private Activity activity;
    private SwipeFlingAdapterView swipeView;
    private CardAdapter cardAdapter;
    /**
     * The single page load in flight. loadUsers will not start another while this one is pending
     * or running, and vote reads its status to pick which empty-stack view to show.
     */
    private AsyncTask<Void, Void,Integer> loadTask;


    private SearchManager searchSettings;

    /**
     * Login and vote value of the most recently swiped card; onAdapterAboutToEmpty sends them as
     * the paging options for the next page.
     */
    private String lastLogin;
    private int lastLikes;

    private final int
            stateIdle = 0,
            stateBusy = 1
            ;

    /**
     * swipeInProgress blocks the buttons and the search menu item for 150 ms after each vote.
     * noMoreData is set by the load listener and cleared only by a page that leaves more than 10
     * cards. restoredFromState makes onResume run initState.
     */
    private boolean
            swipeInProgress = false,
            isLoading = false,
            noMoreData = false
            ,restoredFromState = false
            ;





    public DatingsFragment()
    {
        hasOptionsMenu = true;
    }

    @Override
    public void applyTopPadding() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        rootView = inflater.inflate(R.layout.fragment_datings, null);
        activity = getActivity();


        // Publishes this root as the activity's shared static content view.
        UserHomeActivity.contentView = rootView;

        // The vote buttons stay hidden until initState finds at least one card.
        rootView.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).bringToFront();
        rootView.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).setVisibility(View.GONE);

        searchSettings = new SearchManager(LPApplication.getInstance().getApiClient().getCurrentUser());
        searchSettings.setSearchType(2);


        swipeView = (SwipeFlingAdapterView) rootView.findViewById(R.id.dating_fling_view_container);

        swipeView.setFlingListener(new SwipeFlingAdapterView.onFlingListener() {
            @Override
            public void onLeftCardExit(Object dataObject) {
                // A left fling is sent as vote value 2 and a right fling as 1; the no and yes
                // buttons reach these same exits through selectLeft and selectRight.
                vote(2);
            }

            @Override
            public void onRightCardExit(Object dataObject) {
                vote(1);
            }

            @Override
            public void removeFirstObjectInAdapter() {

            }

            @Override
            public void onAdapterAboutToEmpty(int itemsInAdapter) {
                // Pages forward from the last voted card. It is skipped once the list is marked
                // exhausted, and loadUsers adds its own guard against overlapping loads.
                if (!isLoading && !noMoreData){
                    loadUsers("item=1", "login=" + lastLogin, "likes=" + lastLikes);
                }
            }

            @Override
            public void onScroll(float scrollProgressPercent) {
                // Drag progress drives the alpha of the like and dislike overlays on the top card.
                cardAdapter.updateSwipeAlpha(scrollProgressPercent);
            }
        });


        swipeView.bringToFront();

        cardAdapter = new CardAdapter(getActivity(), new ArrayList<OtherUser>(), this);
        swipeView.setAdapter(cardAdapter);

        // A saved list is shown without a network call; the view states are set later, by
        // initState in onResume.
        if (savedInstanceState != null && savedInstanceState.containsKey("dating_users_list")) {
            cardAdapter.addAll((Collection) savedInstanceState.getSerializable("dating_users_list"));
            cardAdapter.notifyDataSetChanged();
            restoredFromState = true;
        }
        else
        {
            // With nothing saved, the first page is requested without paging options.
            loadUsers();
        }



        LPApplication.trackScreen("Game");

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        setupVoteButtons();

        if (restoredFromState)
        {
            initState();
        }
    }

    private void loadUsers(final String...options)
    {
        if (loadTask != null && (loadTask.getStatus() == AsyncTask.Status.RUNNING || loadTask.getStatus() == AsyncTask.Status.PENDING)) {
            return;
        }

        // hasUsers is 0 unless a page leaves more than 10 cards, in which case it becomes 1.
        loadTask = new ProgressTask<Void, Void, Integer>(null) {
            private  int hasUsers = 0;

            @Override
            protected Integer doInBackground(Void... params) {
                // The value returned from onMessagesLoaded, data.size() or 0, goes back to
                // SearchManager.
                searchSettings.loadUsers(new CountingLoadListener() {
                    @Override
                    public int onMessagesLoaded(final List data)
                    {
                        // A null page means the search has no more results.
                        if (data == null){
                            noMoreData = true;
                            return 0;
                        }
                        // The users are added before the threshold check, so a short page is still
                        // shown; it only stops further paging.
                        // The cards are read and swiped on the main thread, so the page is added
                        // there while this thread waits for the count.
                        FutureTask<Integer> add = new FutureTask<Integer>(new Callable<Integer>() {
                            public Integer call() {
                                return cardAdapter.addAll(data);
                            }
                        });
                        // This must run off the main thread: get() waits for the posted task, and
                        // that task needs the main looper to be free.
                        new Handler(Looper.getMainLooper()).post(add);
                        final int new_count;
                        try {
                            new_count = add.get();
                        } catch (Exception e) {
                            // A failed or interrupted add counts as an empty page and leaves
                            // noMoreData unchanged.
                            return 0;
                        }
                        Log.e("DatingsFragment", "2 mUsers size: " + new_count);
                        // only a few users left: treat the list as exhausted
                        if (new_count <= 10) {
                            noMoreData = true;
                            return 0;
                        }
                        hasUsers = 1;
                        noMoreData = false;
                        return data.size();
                    }

                    @Override
                    public void onError(ApiResponse apiResponse) {
                        // An error stops onAdapterAboutToEmpty from paging again; only a later
                        // successful page clears the flag.
                        noMoreData = true;
                    }
                }, options);

                return hasUsers;
            }

            @Override
            protected void onPostExecute(Integer hasUsers) {
                super.onPostExecute(hasUsers);
                // The result is dropped if the home activity is gone, another fragment is current,
                // or the view is destroyed, since initState reads rootView.
                if (UserHomeActivity.getInstance() == null || !(UserHomeActivity.currentFragment instanceof DatingsFragment) || rootView == null)
                {
                    return;
                }
                initState();
                // Redraws the stack so the cards added on the main thread appear.
                cardAdapter.notifyDataSetChanged();

            }
        }.executeThreadPool();
    }

    /**
     * Always hides the loading stub. With no cards it opens the no-more-data dialog and shows the
     * spinner; otherwise it hides the spinner and raises the vote buttons above the cards.
     */
    private void initState()
    {
        rootView.findViewById(R.id.photo_before_loading_stub).setVisibility(View.GONE);
        if(cardAdapter.getCount() == 0){
            releaseState();
            rootView.findViewById(R.id.image_loader_progress_container).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).setVisibility(View.GONE);
        }
        else {
            rootView.findViewById(R.id.image_loader_progress_container).setVisibility(View.GONE);
            rootView.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).bringToFront();
        }
    }

    private void vote(final int likes)
    {
        // Index 0 is still the card that was just flung, because removeFirstObjectInAdapter leaves
        // the removal to the removeFirst call below.
        final OtherUser user = cardAdapter.getUser(0);
        if (user == null){
            Log.e("DatingsFragment", "vote: user is null");
            return;
        }

        // These become the paging keys for the next page request.
        lastLogin = user.login;
        lastLikes = likes;

        swipeInProgress = true;
        // A separate String captured for the background request, so it no longer depends on the
        // user object.
        final String login = new String(user.login);

        cardAdapter.removeFirst();
        // If the stack is now empty and no load is pending or running, the user is offered the
        // settings dialog. If a load is still running, the loading stub and spinner are shown
        // instead.
        if (cardAdapter.getCount() == 0 && (loadTask == null || loadTask.getStatus() == AsyncTask.Status.FINISHED)){
            releaseState();
            rootView.findViewById(R.id.image_loader_progress_container).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).setVisibility(View.GONE);

        }
        else if (cardAdapter.getCount() == 0 && (loadTask != null &&
                ((loadTask.getStatus() == AsyncTask.Status.FINISHED || loadTask.getStatus() == AsyncTask.Status.RUNNING)))){
            rootView.findViewById(R.id.photo_before_loading_stub).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.image_loader_progress_container).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).setVisibility(View.GONE);
        }


        cardAdapter.notifyDataSetChanged();

        // The Handler binds to the calling thread's looper, the main thread here, and reopens the
        // buttons after 150 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                swipeInProgress = false;
            }
        }, 150);

        // Sends the login, the vote value and 1 in the background; the stack is not changed by the
        // response, since the card is already gone.
        new AsyncTask<String,Void,ApiResponse>() {
            @Override
            protected void onPostExecute(ApiResponse apiResponse) {
                super.onPostExecute(apiResponse);
                if(apiResponse.success) {
                }
            }

            @Override
            protected ApiResponse doInBackground(String... params) {
                return LPApplication.getInstance().getApiClient().requestLikes(login, likes, 1);
            }
        }.execute();
    }

    /**
     * Must be called while UserHomeActivity has an instance, whose asyncHelper shows the dialog on
     * the UI thread. The positive button opens search settings and the negative one only cancels.
     */
    private void releaseState()
    {
        rootView.findViewById(R.id.image_loader_progress_container).setVisibility(View.GONE);
        final View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_dating_no_more_data, null);
        TextView textView = (TextView) dialogView.findViewById(R.id.no_more_data_text);
        textView.setText(LPApplication.getInstance().getString(R.string.str_dating_no_data));
        UserHomeActivity.getInstance().asyncHelper.runOnUi(new Runnable() {
            @Override
            public void run() {
                new AlertDialog.Builder(activity, R.style.AlertDialogStyle)
                        .setView(dialogView)
                        .setPositiveButton(LPApplication.getInstance().getString(R.string.str_dating_change), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                openSearchSettings();
                            }
                        })
                        .setNegativeButton(LPApplication.getInstance().getString(R.string.str_dating_cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                            }
                        })
                        .show();
            }
        });
    }





    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (getActivity() != null && newConfig != null){
            return;
        }
    }

    private void openSearchSettings()
    {
        if (getActivity() != null) {
            SearchSettingsFragment fragment = new SearchSettingsFragment();
            // The same SearchManager is handed to the settings screen, so the filtersChanged value
            // that onVisible checks comes from edits made there.
            fragment.setListener(searchSettings);
            UserHomeActivity.showFragment(fragment, "ru.zendavex.ui.SearchSettingsFragment", false);
        }
    }

    @Override
    public boolean prepareMenu(Menu menu) {
        // The search item is added only when the fragment is attached and
        // UserHomeActivity.isReady() is false; otherwise the menu is left unchanged.
        if (getActivity() == null || UserHomeActivity.getInstance().isReady()){
            return true;
        }

        menu.add(Menu.NONE,1, Menu.NONE, getString(R.string.str_action_bar_menu_title_search))
                .setIcon(R.drawable.action_bar_search_icon)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId())
        {
            case 1:  {

                // setReady(false) blocks repeated taps until readiness is restored elsewhere.
                if (isReady() && !swipeInProgress){
                    setReady(false);
                    openSearchSettings();
                }

                return true;
            }

            default: break;
        }

        return false;
    }

    @Override
    public String getTitle() {
        if(getActivity() == null){
            return null;
        }
        return getString(R.string.str_dating_title);
    }


    private void setButtonStyle(ImageView imageView, FloatingActionButton button, int drawable, boolean useImageView)
    {
    }

    /**
     * Runs on every onResume and replaces the listeners each time. The yes and no buttons go
     * through the fling listener, so vote runs exactly as for a swipe. Setting the icon alpha to 1
     * shows the full overlay during the animated exit.
     */
    private void setupVoteButtons()
    {
        FloatingActionButton button;

        button = (FloatingActionButton)rootView.findViewById(R.id.dating_game_yes);
        setButtonStyle(null, button, R.drawable.circle_red_button, false);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swipeInProgress){
                    return;
                }
                if(cardAdapter.getCount() > 0) {
                    swipeView.getTopCardListener().selectRight();
                    cardAdapter.getFirstHolder().likeIcon
                            .setAlpha(1.f);
                }
            }
        });

        button = (FloatingActionButton)rootView.findViewById(R.id.dating_game_no);
        setButtonStyle(null, button, R.drawable.circle_blue_button, false);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swipeInProgress){
                    return;
                }
                if(cardAdapter.getCount() > 0) {
                    swipeView.getTopCardListener().selectLeft();
                    cardAdapter.getFirstHolder().dislikeIcon.setAlpha(1.f);
                }
            }
        });

        button = (FloatingActionButton)rootView.findViewById(R.id.dating_game_profile);
        setButtonStyle(null, button, R.drawable.circle_red_button, false);

        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (swipeInProgress){
                    return;
                }
                if(cardAdapter.getCount() > 0) {

                    OtherUser user = cardAdapter.getUser(0);
                    if (user == null){
                        return;
                    }

                    if (!isReady()){
                        return;
                    }

                    // Opens the profile of the top card under a fixed tag, then marks this
                    // fragment not ready so a second tap does nothing.
                    UserProfileFragment otherUserProfileFragment = new UserProfileFragment();
                    otherUserProfileFragment.setUser(user);
                    UserHomeActivity.showFragment(otherUserProfileFragment, "ru.zendavex.ui.OtherUserProfileFragment", false);
                    setReady(false);
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the key that onCreateView checks to restore the list.
        if (cardAdapter != null) outState.putSerializable("dating_users_list", cardAdapter.getUsers());
    }

    @Override
    public void onVisible() {
        // title holds the tag of the screen being returned from, as the existing comment explains.
        String type = title;
        // A title equal to the settings tag means this screen is being returned to from
        // search settings.
        if ("ru.zendavex.ui.SearchSettingsFragment".equals(type) && cardAdapter != null && searchSettings != null){
            // When the filters changed, the current cards and seen ids are dropped, placeholders
            // are shown, the offset is reset to 0 and the settings are reloaded before the first
            // page is requested. If a load is still pending or running, loadUsers ignores this
            // request.
            if (searchSettings.filtersChanged){
                cardAdapter.getUsers().clear();
                cardAdapter.clearSeenIds();
                rootView.findViewById(R.id.photo_before_loading_stub).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.image_loader_progress_container).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).setVisibility(View.GONE);
                cardAdapter.notifyDataSetChanged();
                searchSettings.setOffset(0);
                searchSettings.loadSettings(false);
                loadUsers("item=1");
            }
        }
        final Handler handler = new Handler();
        // After 150 ms, passes the application's stored configuration to onConfigurationChanged.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                onConfigurationChanged(LPApplication.getInstance().configuration);
            }
        }, 150);
    }
}

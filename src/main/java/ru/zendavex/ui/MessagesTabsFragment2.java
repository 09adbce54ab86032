package ru.zendavex.ui;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.PagerTabStrip;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;
import com.gamemeet.datingapp.best.date.R;

import java.util.ArrayList;
import java.util.Collections;

import ru.zendavex.adapter.FragmentsPagerAdapter2;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.utill.ProgressTask;

/**
 * Hosts four MessagesPageFragment tabs with indices 0 to 3. It can reopen a chat for a user that
 * is restored from saved state or set through loadOtherUser.
 */
public class MessagesTabsFragment2 extends BaseFragment {

    private static final String TAG = "s";

	private ViewPager viewPager;
    public FragmentsPagerAdapter2 pagerAdapter;

    private MessagesPageFragment firstTab;
    private MessagesPageFragment secondTab;
    private MessagesPageFragment thirdTab;
    private MessagesPageFragment fourthTab;

    private int mode = 0;
	private OtherUser pendingUser = null;
 
    public int selectedTab = 0;
    
    public MessagesTabsFragment2() {
		super();
		hasOptionsMenu = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.fragment_messages_tabs, null);
		// The user is restored only when other_user_id was saved, and mode is read back only in
		// that case too. A user missing from the database leaves pendingUser null, so no chat
		// reopens.
		if (savedInstanceState != null && savedInstanceState.containsKey("other_user_id")) {
			long otherUserId = savedInstanceState.getLong("other_user_id", 0);
			OtherUser user = Model.load(OtherUser.class, otherUserId); 
			if (user != null) {
				user.loadAlbumsAndBlocks();
				pendingUser = user;
			}
			mode = savedInstanceState.getInt("mode");
		}
		if (savedInstanceState != null && savedInstanceState.containsKey("selected_tab_index")) {
			selectedTab = savedInstanceState.getInt("selected_tab_index", 0);
		}

		PagerTabStrip pagerTabStrip = (PagerTabStrip)rootView.findViewById(R.id.pager_title_strip);
		pagerTabStrip.setTabIndicatorColor(getResources().getColor(R.color.pager_stripe_color));

        pagerAdapter = new FragmentsPagerAdapter2(getChildFragmentManager());
		firstTab = new MessagesPageFragment();
        firstTab.setTabIndex(0);
        firstTab.setListener(this);
		pagerAdapter.addFragment(firstTab);
		secondTab = new MessagesPageFragment();
        secondTab.setTabIndex(1);
        secondTab.setListener(this);
		pagerAdapter.addFragment(secondTab);
        thirdTab = new MessagesPageFragment();
        thirdTab.setTabIndex(2);
        thirdTab.setListener(this);
        pagerAdapter.addFragment(thirdTab);
        fourthTab = new MessagesPageFragment();
        fourthTab.setTabIndex(3);
        fourthTab.setListener(this);
        pagerAdapter.addFragment(fourthTab);

        viewPager = (ViewPager) rootView.findViewById(R.id.messages_tab_list);
		viewPager.setAdapter(pagerAdapter);
        // With four pages, a limit of 3 keeps every page alive, so each tab's adapter stays
        // available for the refresh loops below.
        viewPager.setOffscreenPageLimit(3);
        selectTab(selectedTab);

		// In the restore path the chat reopens without logging "messenger_show". openChat also
		// skips "messenger_open" because mode is 1.
		if (mode == 1 && pendingUser != null) {
			openChat(pendingUser);
		} else {
			LPApplication.logEvent("messenger_show", null);
		}

		return rootView;
	}
   
	public void openChat(final OtherUser otherUser) {

		if (mode != 1) {
			LPApplication.logEvent("messenger_open", null);
		}
		
		// The chat is blocked only when both checks fail. The early return also skips the
		// notification cancel, the counter change and the read marking.
		if(!LPApplication.getInstance().getApiClient().getCurrentUser().isStar && ! otherUser.isMessagingAllowed()){
			UserHomeActivity.getInstance().showChatRestrictionPopup(otherUser);
			return;
		}
		
		ChatFragment chatFragment = new ChatFragment();
		chatFragment.setOtherUser(otherUser);
		chatFragment.setRefreshFlag(true);
		UserHomeActivity.showFragment(chatFragment, "ru.zendavex.ui.CurrentChatFragment", false);
        setReady(false);

        // удаляем нотификейш
        NotificationManager mNotificationManager = (NotificationManager) (getActivity().getSystemService(Context.NOTIFICATION_SERVICE));
        // The notification is addressed by the login as its tag with id 1, so only this contact's
        // notification is cancelled.
        mNotificationManager.cancel(otherUser.login, 1);

        // уменьшаем счетчик новых сообщений в зависимости от количества новых сообщений
        UserHomeActivity.lastState -= otherUser.newMessageCount;

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // убираем  кружочек о новом сообщении
                for (int i = 0; i < 3; i++) {
                    ArrayList<OtherUser> users = LPApplication.otherUsersFirst.get(i);
                    if (users != null) {
                        for (OtherUser user : users) {
                            if (user.login.equals(otherUser.login)) {
                                user.newMessageCount = 0;
                            }
                        }
                    }
                }
                // перерисовываем все табы
                if (pagerAdapter != null) {
                    for (MessagesPageFragment page : pagerAdapter.getFragments()) {
                        if (page != null && page.adapter != null) {
                            page.adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        },1500);

		// отмечаем сообщения прочитанными
		(new ProgressTask<Void, Void, Void>(getActivity()) {
            @Override
            protected void onPreExecute() {
                // This is set before super.onPreExecute() so the flag is already false when the
                // base code runs.
                showDialog = false;
                super.onPreExecute();
            }

            @Override
			protected Void doInBackground(Void... users) {
				LPApplication.getInstance().getApiClient().requestStatusDetails(otherUser.login);
				return null;
			}

		}).executeThreadPool();
	}


@Override
	public void applyTopPadding() {

		// The messagesUpdated flag is cleared as it is consumed, so one update causes one refresh.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				if (UserHomeActivity.getInstance().messagesUpdated && pagerAdapter != null) {
					UserHomeActivity.getInstance().messagesUpdated = false;
					pagerAdapter.notifyDataSetChanged();
				}
			}
		}, 50);


	}

	public void addMessages(ArrayList<ChatMessage> messages,String login) {
		if (messages != null) {
			for (ChatMessage message : messages) {
				if (pagerAdapter != null) {
					for (MessagesPageFragment page : pagerAdapter.getFragments()) {

						if (page.adapter != null) {
                            this.applyMessage(page.adapter.getItems(), message, login);
                            // The list is re-sorted in descending natural order after every
                            // message, so the affected contact moves to its new place.
                            Collections.sort(page.adapter.getItems(), Collections.reverseOrder());
							page.adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}

	public void removeChat(OtherUser otherUser) {

		String login = new String(otherUser.login);
			
		if (pagerAdapter != null) {
			for (MessagesPageFragment page : pagerAdapter.getFragments()) {
				// A negative position means the login is not in this page.
				int position = page.adapter.removeByLogin(login);
				if (position >= 0) {
					page.adapter.notifyItemRemoved(position);
					// The range change shifts the positions of the items that follow the removed
					// row.
					page.adapter.notifyItemRangeChanged(position, page.adapter.getItemCount());
				}
			}
		}
			
	}
	
	public void initState() {
		if (pagerAdapter != null) {
			for (MessagesPageFragment page : pagerAdapter.getFragments()) {						
				removeHidden(page.adapter.getItems());				
				Collections.sort(page.adapter.getItems(), Collections.reverseOrder());
				page.adapter.notifyDataSetChanged();
			}
		}
	}

	private void removeHidden(ArrayList<OtherUser> items){
		// Removing inside a for-each loop would throw ConcurrentModificationException on the next
		// step. Instead, each call removes one fake user, returns, and restarts the scan, so the
		// recursion depth equals the number of fake users.
		for(OtherUser otherUser : items){
			if(otherUser.fakeUser){
				items.remove(otherUser);
				removeHidden(items);
				return;
			}
		}
	}
	
	private int applyMessage(ArrayList<OtherUser> items, final ChatMessage message,String login) {
		int countContacts = 0;
		for (int i = 0; i < items.size(); i++) {
			// The login match is case-insensitive. Every matching row gets the text, and the
			// unread count grows unless the sender is the given login.
			if (items.get(i).login.equalsIgnoreCase(message.otherUser.login)) {

				items.get(i).lastMessage = message.text;
				if (!message.otherUser.login.equalsIgnoreCase(login)) {
					items.get(i).newMessageCount++;
				}
			}else{
				countContacts++;
			}
		}
		// This counts the rows that did not match. For example, 5 rows with 1 match returns 4.
		return countContacts;
	}
	

	public void loadOtherUser(OtherUser otherUser) {
		OtherUser stored = new Select().from(OtherUser.class).where("uid = ?", otherUser.userId).executeSingle();
		if (stored != null) {
			stored.loadAlbumsAndBlocks();
			otherUser = stored;
		} else {
			// onSaveInstanceState stores the pending user only if it has a database id.
			otherUser.saveAlbumsAndBlocks();
		}
		pendingUser = otherUser;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (viewPager != null) {
			outState.putInt("selected_tab_index", viewPager.getCurrentItem());
		}
		if (pendingUser != null && pendingUser.getId() != null){
			outState.putLong("other_user_id", pendingUser.getId());
		}
		outState.putInt("mode", mode);
	}
	
	@Override
	public void onVisible() {
	}

	@Override
	public String getTitle() {
		if (getActivity() != null) {
			return getString(R.string.str_messages);
		} else {
			return null;
		}
	}
	

	@Override
	public boolean prepareMenu(Menu menu) {
		if (LPApplication.getInstance() != null) {
			UserHomeActivity.getInstance().isReady();
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false; 
	}

	public void selectTab(int selectedTab) {
        if (viewPager != null) {
            // Indices outside the adapter's pages are ignored.
            if (viewPager.getAdapter() != null && selectedTab >= 0 && selectedTab < viewPager.getAdapter().getCount()) {
                viewPager.setCurrentItem(selectedTab, true);
            }
        }
	}
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onResume() {
        super.onResume();
        pagerAdapter.notifyDataSetChanged();
    }

    public void setMode(int mode) {
		this.mode = mode;
	}

}

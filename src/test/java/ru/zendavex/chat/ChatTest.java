/*
 * Robolectric tests that sign one person in through the login screen and drive the chat features
 * as a user would, while other people act from their own Fixtures devices. start() creates the
 * accounts, has Bob write first, opens UserHomeActivity and builds the long-poll service the app
 * asked to start; stopPoll destroys it after each test. The fields home, me, ann and poll are set
 * by start() and read by the other helpers, so every test calls start() before any helper of this
 * class. Server state is read back through the devices' a-mapi calls; the app side is checked
 * through adapters, fragments found by tag, popups and toasts.
 */
package ru.zendavex.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TabHost;
import android.widget.TextView;

import com.activeandroid.sebbia.query.Select;
import com.gamemeet.datingapp.best.date.R;
import com.woxthebox.draglistview.DragListView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import ru.zendavex.Fixtures;
import ru.zendavex.TestApp;
import ru.zendavex.adapter.StickerSetAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.LongPollingClientService;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.CaptchaActivity;
import ru.zendavex.ui.ChatFragment;
import ru.zendavex.ui.MessagesPageFragment;
import ru.zendavex.ui.MessagesTabsFragment2;
import ru.zendavex.ui.StickerSetListFragment;
import ru.zendavex.ui.StickersFragment;
import ru.zendavex.ui.UserHomeActivity;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

/**
 * Conversation lists, one-to-one chat, gifts, the restriction popup, sticker sets and the
 * captcha: each reached as the app reaches it (the drawer's messages screen, a row, the
 * chat's buttons), against other people's devices and the app's own long poll.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestApp.class)
public class ChatTest {
    private UserHomeActivity home;
    /**
     * Ann's login as a-myprofile reports it, used as the address of every a-mapi call aimed at
     * her.
     */
    private String me;
    private Fixtures.Device ann;
    /**
     * Controller of the service built in start(); null until start() reaches that step, which
     * stopPoll checks.
     */
    private ServiceController<LongPollingClientService> poll;

    /** Has Bob write to Ann, logs Ann in through the login screen to home, with the long poll the app starts. */
    private Fixtures.Device start() throws Exception {
        return start(a -> { });
    }

    /** As start(), with what Ann does from her own phone before the app signs in. */
    private Fixtures.Device start(Consumer<Fixtures.Device> before) throws Exception {
        // One nanoTime value suffixes both addresses, so each start() creates accounts that no
        // earlier call used.
        long n = System.nanoTime();
        ann = Fixtures.person("ann" + n + "@example.com", "Ann", 2).confirmPhone();
        me = ann.call("a-myprofile").getString("login");
        // The hook runs once Ann and her login exist but before Bob writes and before the app
        // signs in; a message sent there is older than Bob's, so Bob's conversation stays first in
        // the list.
        before.accept(ann);
        LPApplication.otherUsersFirst.clear();     // the conversation lists another test's user left in memory
        Fixtures.Device bob = Fixtures.person("bob" + n + "@example.com", "Bob", 1).confirmPhone();
        bob.call("a-mapi", "snd", me, "msg", "hello Ann");
        home = Fixtures.open(Fixtures.logIn("ann" + n + "@example.com"), UserHomeActivity.class);
        Intent[] service = new Intent[1];
        // Robolectric records the service start instead of running it, so the intent is waited for
        // and the service is then created and started by hand with startId 1.
        assertTrue(Fixtures.waitFor(() -> (service[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null));
        poll = Robolectric.buildService(LongPollingClientService.class, service[0]).create().startCommand(0, 1);
        return bob;
    }

    /**
     * Sends from another device until the app shows it: the long poll the app started registers on
     * its own thread, and what is sent before that is not in its stream.
     */
    private static boolean live(Runnable send, BooleanSupplier shown) {
        // tick counts the checks: the send runs on checks 0, 20, 40 and so on, so a message sent
        // before the poll registered is sent again; repeats can arrive, which is why callers test
        // an at-least count or the newest value.
        int[] tick = {0};
        return Fixtures.waitFor(() -> {
            if (tick[0]++ % 20 == 0) send.run();
            return shown.getAsBoolean();
        });
    }

    @After
    public void stopPoll() {
        // poll stays null when start() failed or never got as far as the service.
        if (poll != null) poll.destroy();
        shadowOf(Looper.getMainLooper()).idle();   // a layout pass left queued would run after the app is gone
    }

    /** The messages screen as the drawer opens it; returns the given tab once it has loaded at least the given number of conversations. */
    private MessagesPageFragment messagesTab(int tab, int rows) {
        // Each call opens the messages screen again through the activity's static adapter, under
        // the classNameSecond tag that the wait looks for.
        UserHomeActivity.adapter.openFragment(new MessagesTabsFragment2(), UserHomeActivity.classNameSecond, false);
        MessagesTabsFragment2[] tabs = new MessagesTabsFragment2[1];
        // Passes only when the fragment exists, the wanted tab's adapter is set and it holds at
        // least rows items; tabs[0] carries the fragment out of the lambda.
        assertTrue(Fixtures.waitFor(() -> (tabs[0] = (MessagesTabsFragment2) home.getSupportFragmentManager()
                .findFragmentByTag(UserHomeActivity.classNameSecond)) != null && tabs[0].pagerAdapter.getFragments().get(tab).adapter != null
                && tabs[0].pagerAdapter.getFragments().get(tab).adapter.getItemCount() >= rows));
        return tabs[0].pagerAdapter.getFragments().get(tab);
    }

    /** Taps the first conversation of the "all" tab and returns the chat once its history is shown. */
    private ChatFragment openFirstChat(int messages) {
        // Row 0 of tab 0; in these tests the conversation with the most recent writer comes first,
        // as conversationListsSplitAllNewAndFavourites shows with Carl.
        tapRow(messagesTab(0, 1), 0);
        ChatFragment[] chat = new ChatFragment[1];
        // The count must equal messages exactly, so the whole history has loaded;
        // floodUntilCaptcha passes 11, for Bob's greeting plus Ann's ten pings.
        assertTrue(Fixtures.waitFor(() -> (chat[0] = (ChatFragment) home.getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.CurrentChatFragment")) != null
                && chat[0].getMessagesAdapter() != null && chat[0].getMessagesAdapter().getCount() == messages));
        return chat[0];
    }

    /** Taps a row once the list has settled (a row tapped while the list reloads is ignored). */
    private static void tapRow(MessagesPageFragment page, int position) {
        RecyclerView list = (RecyclerView) page.getView().findViewById(R.id.messages_list);
        RecyclerView.ViewHolder[] row = new RecyclerView.ViewHolder[1];
        // A holder counts only when no adapter update is pending and it reports the same position,
        // so a holder left over from a reload is never clicked.
        assertTrue(Fixtures.waitFor(() -> !list.hasPendingAdapterUpdates()
                && (row[0] = list.findViewHolderForAdapterPosition(position)) != null && row[0].getAdapterPosition() == position));
        row[0].itemView.performClick();
    }

    private static String name(MessagesPageFragment page, int position) {
        return page.adapter.getUser(position).name;
    }

    @Test
    public void conversationListsSplitAllNewAndFavourites() throws Exception {
        start();
        Fixtures.Device carl = Fixtures.person("carl" + System.nanoTime() + "@example.com", "Carl", 1).confirmPhone();
        // Carl writes after Bob, so his conversation becomes row 0 of tab 0.
        carl.call("a-mapi", "snd", me, "msg", "hi");
        String carlLogin = carl.call("a-myprofile").getString("login");
        // Ann's srd and fav calls for Carl are what move him out of tab 2 and into tab 3, as the
        // asserts below expect.
        ann.call("a-mapi", "srd", carlLogin);
        ann.call("a-mapi", "fav", carlLogin);

        // messagesTab(0, 2) waits for both conversations before the first row is read.
        assertEquals("Carl", name(messagesTab(0, 2), 0));
        MessagesPageFragment fresh = messagesTab(2, 1);
        assertEquals(1, fresh.adapter.getItemCount());
        assertEquals("Bob", name(fresh, 0));
        MessagesPageFragment favourites = messagesTab(3, 1);
        assertEquals(1, favourites.adapter.getItemCount());
        assertEquals("Carl", name(favourites, 0));
    }

    @Test
    public void chatShowsHistorySendsTextAndReceivesLive() throws Exception {
        Fixtures.Device bob = start();
        ChatFragment chat = openFirstChat(1);
        assertEquals("hello Ann", chat.getMessagesAdapter().getMessage(0).text);
        // Read from Bob's side: gmh returns the history and its entry 0 is the newest message,
        // here Bob's greeting.
        assertTrue("opening the chat marks it read", Fixtures.waitFor(() ->
                bob.call("a-mapi", "gmh", me).optJSONArray("messages").optJSONObject(0).optInt("status") == 0));

        send(chat, "hi Bob");
        assertTrue(Fixtures.waitFor(() -> bob.call("a-mapi", "gmh", me).optJSONArray("messages").length() == 2));
        // In gmh's list entry 0 is the newest message, while the chat adapter keeps the newest
        // last, read at getCount() - 1 below.
        assertEquals("hi Bob", bob.call("a-mapi", "gmh", me).getJSONArray("messages").getJSONObject(0).getString("msg"));

        // Sent through live because the app's long poll may not be registered yet; the count is at
        // least 3 since a repeated send can add more.
        assertTrue(live(() -> bob.call("a-mapi", "snd", me, "msg", "how are you?"), () -> chat.getMessagesAdapter().getCount() >= 3));
        assertEquals("how are you?", chat.getMessagesAdapter().getMessage(chat.getMessagesAdapter().getCount() - 1).text);
    }

    @Test
    public void anotherConversationsRowTakesItsNewMessageWhileAChatIsOpen() throws Exception {
        Fixtures.Device carl = Fixtures.person("carl" + System.nanoTime() + "@example.com", "Carl", 1).confirmPhone();
        start(a -> carl.call("a-mapi", "snd", me, "msg", "hi Ann"));
        ChatFragment chat = openFirstChat(1);
        MessagesTabsFragment2 tabs = (MessagesTabsFragment2) home.getSupportFragmentManager().findFragmentByTag(UserHomeActivity.classNameSecond);
        // The adapter's own OtherUser at row 1 is kept, so the wait below sees its lastMessage
        // change in place; Carl is row 1 because he wrote before Bob.
        OtherUser carlRow = tabs.pagerAdapter.getFragments().get(0).adapter.getUser(1);
        assertEquals("Carl", carlRow.name);
        assertTrue(live(() -> carl.call("a-mapi", "snd", me, "msg", "still there?"), () -> "still there?".equals(carlRow.lastMessage)));
        // The open chat with Bob still holds only his one message, so Carl's did not land in it.
        assertEquals(1, chat.getMessagesAdapter().getCount());
    }

    @Test
    public void longPressCitesAMessageIntoTheInput() throws Exception {
        start();
        ChatFragment chat = openFirstChat(1);
        ListView list = (ListView) chat.getView().findViewById(R.id.current_chat_list);
        // The long-click listener is called directly with a row view built for position 0, which
        // brings up the popup menu.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getAdapter().getView(0, null, list), 0, 0);
        assertTrue(Fixtures.waitFor(() -> ShadowPopupMenu.getLatestPopupMenu() != null));
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // Chooses cite_message through the shadow's listener, as a tap on that item would.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.cite_message));
        String cited = ((EditText) chat.getView().findViewById(R.id.chat_send_te_message_send)).getText().toString();
        // Only the start and end of the quote are fixed; the text inside the parentheses is not
        // checked.
        assertTrue(cited, cited.startsWith("> Ann (") && cited.endsWith(")\n> hello Ann\n"));
    }

    @Test
    public void stickerFromThePanelReachesThePartner() throws Exception {
        Fixtures.Device bob = start();
        ChatFragment chat = openFirstChat(1);
        // The sticker panel is the child fragment tagged 1; a holder is created and bound for
        // position 0 by hand instead of waiting for the list to lay out.
        StickersFragment panel = (StickersFragment) chat.getChildFragmentManager().findFragmentByTag("1");
        RecyclerView stickers = (RecyclerView) panel.getView().findViewById(R.id.stickers_list);
        RecyclerView.ViewHolder holder = stickers.getAdapter().onCreateViewHolder(stickers, 0);
        stickers.getAdapter().onBindViewHolder(holder, 0);
        holder.itemView.findViewById(R.id.sticker_image).performClick();

        assertTrue(Fixtures.waitFor(() -> bob.call("a-mapi", "gmh", me).optJSONArray("messages").length() == 2));
        JSONObject attach = bob.call("a-mapi", "gmh", me).getJSONArray("messages").getJSONObject(0).getJSONArray("attach").getJSONObject(0);
        assertEquals("stick", attach.getString("type"));
        // The first sticker of the panel reaches the partner as an attachment of type stick with
        // id 1.
        assertEquals(1, attach.getInt("id"));
    }

    @Test
    public void photoFromTheGalleryIsUploadedAndReachesThePartner() throws Exception {
        Fixtures.Device bob = start();
        ChatFragment chat = openFirstChat(1);
        // Permissions are granted before the tap, so the album button goes straight to the chooser
        // the next assert expects.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chat.getView().findViewById(R.id.btn_attach_from_album).performClick();
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(home).getNextStartedActivity().getAction());

        // A real 800 by 600 JPEG is written to a temp file and handed back through
        // onActivityResult with request code 1001 as the chooser's result.
        File picked = File.createTempFile("picked", ".jpg");
        ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "jpg", picked);
        chat.onActivityResult(1001, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        // Bob's history reaching 2 messages means the upload finished and the message went out.
        assertTrue(Fixtures.waitFor(() -> bob.call("a-mapi", "gmh", me).optJSONArray("messages").length() == 2));
        JSONObject attach = bob.call("a-mapi", "gmh", me).getJSONArray("messages").getJSONObject(0).getJSONArray("attach").getJSONObject(0);
        assertEquals("image", attach.getString("type"));
    }

    /** Picks the first gift of the first group in the chat's gift popup, with a comment, and taps send. */
    private void sendFirstGift(ChatFragment chat, String comment) {
        chat.getView().findViewById(R.id.btn_attach_gift).performClick();
        assertTrue(Fixtures.waitFor(() -> home.currentPopup != null && home.currentPopup.isShowing()));
        View popup = home.currentPopup.getContentView();
        GridView first = (GridView) popup.findViewById(R.id.gridview);
        // The first grid in the popup is the first gift group; its item 0 is clicked with a view
        // built from its adapter.
        first.performItemClick(first.getAdapter().getView(0, null, first), 0, 0);
        ((EditText) popup.findViewById(R.id.gift_comment)).setText(comment);
        popup.findViewById(R.id.btn_send_gift).performClick();
    }

    @Test
    public void giftFromTheChatIsPaidFromTheWalletAndReachesThePartner() throws Exception {
        Fixtures.Device bob = start();
        TestApp.server.setBalance(me, 12);
        sendFirstGift(openFirstChat(1), "for you");

        assertTrue(Fixtures.waitFor(() -> bob.call("a-mapi", "gmh", me).optJSONArray("messages").length() == 2));
        JSONObject attach = bob.call("a-mapi", "gmh", me).getJSONArray("messages").getJSONObject(0).getJSONArray("attach").getJSONObject(0);
        assertEquals("gift", attach.getString("type"));
        assertEquals(1, attach.getInt("id_gift"));
        assertEquals("for you", attach.getString("text"));
        // Starting from 12 the gift leaves 7, so it takes 5 from the wallet.
        assertEquals(7, ann.call("a-myprofile").getJSONObject("blocks").getJSONObject("balance").getInt("balance"));
    }

    @Test
    public void giftTheWalletCannotPayForIsNotSent() throws Exception {
        Fixtures.Device bob = start();
        // 4 is less than the 5 the gift took in the test above, so the payment has to fail.
        TestApp.server.setBalance(me, 4);
        sendFirstGift(openFirstChat(1), "for you");

        // outside the home country and without the store there is no way to top up
        String noWay = home.getString(R.string.err_any_payment_method_is_absent);
        assertTrue(Fixtures.waitFor(() -> noWay.equals(ShadowToast.getTextOfLatestToast())));
        // Bob's history still holds only his greeting, and the balance stays at 4.
        assertEquals(1, bob.call("a-mapi", "gmh", me).getJSONArray("messages").length());
        assertEquals(4, ann.call("a-myprofile").getJSONObject("blocks").getJSONObject("balance").getInt("balance"));
    }

    /** The sticker set screen as the chat's "more stickers" button opens it, once its lists are filled. */
    private StickerSetListFragment stickerSets(ChatFragment chat) {
        chat.getView().findViewById(R.id.more_stickers_button).performClick();
        StickerSetListFragment[] sets = new StickerSetListFragment[1];
        // Waits until the two lists hold two sets between them; an owned set sits on the my-sets
        // list instead of the all list, as the tests below show with counts of 1 and 0.
        assertTrue(Fixtures.waitFor(() -> (sets[0] = (StickerSetListFragment) home.getSupportFragmentManager()
                .findFragmentByTag("ru.zendavex.ui.StickerSetFragment")) != null && sets[0].allSetsAdapter != null
                && sets[0].allSetsAdapter.getItemCount() + sets[0].mySetsAdapter.getItemCount() == 2));
        return sets[0];
    }

    /**
     * Waits for the holder at the position in the DragListView's inner RecyclerView, then returns
     * whatever that lookup gives after the wait.
     */
    private static RecyclerView.ViewHolder row(View root, int listId, int position) {
        RecyclerView list = ((DragListView) root.findViewById(listId)).getRecyclerView();
        Fixtures.waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    @Test
    @Config(qualifiers = "ru")
    public void ownedSetIsOnThePanelAndTheLastVisibleOneCannotBeHidden() throws Exception {
        start(a -> {
            // Before sign-in Ann has 20 and pays for set 2 with approve 1, so the app starts with
            // one owned set.
            TestApp.server.setBalance(me, 20);
            a.call("a-mapi_payment", "service", "sticks", "id", "2", "approve", "1");
        });
        ChatFragment chat = openFirstChat(1);
        assertEquals(1, ((RecyclerView) chat.getView().findViewById(R.id.sticker_set_list)).getAdapter().getItemCount());
        // Set 2's stickers are the chat's child fragment tagged 2.
        assertTrue(chat.getChildFragmentManager().findFragmentByTag("2") instanceof StickersFragment);

        StickerSetListFragment sets = stickerSets(chat);
        // With set 2 owned, only one set is left on the all list.
        assertEquals(1, sets.allSetsAdapter.getItemCount());
        ((TabHost) sets.getView().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        // Tab 1 of the TabHost holds the my-sets list, whose row 0 carries the switch for the
        // owned set.
        SwitchCompat shown = (SwitchCompat) row(sets.getView(), R.id.my_sticker_set_list, 0).itemView.findViewById(R.id.include_this_sticker_set);
        assertTrue(shown.isChecked());
        shown.performClick();
        assertTrue("the last set on the panel stays", shown.isChecked());
    }

    @Test
    @Config(qualifiers = "ru")
    public void stickerSetIsBoughtFromItsPageWithTheWallet() throws Exception {
        start();
        TestApp.server.setBalance(me, 25);
        StickerSetListFragment sets = stickerSets(openFirstChat(1));
        // No set is owned yet, so both sets are on the all list and row 1 is Animals.
        assertEquals(0, sets.mySetsAdapter.getItemCount());
        RecyclerView.ViewHolder animals = row(sets.getView(), R.id.sticker_set_list, 1);
        assertEquals("Animals", ((TextView) animals.itemView.findViewById(R.id.sticker_set_name)).getText().toString());
        animals.itemView.findViewById(R.id.buy_sticker_set).performClick();

        StickersFragment[] page = new StickersFragment[1];
        assertTrue(Fixtures.waitFor(() -> (page[0] = (StickersFragment) home.getSupportFragmentManager()
                .findFragmentByTag("ru.zendavex.ui.StickersFragment")) != null && page[0].getView() != null));
        assertEquals("Animals", ((TextView) page[0].getView().findViewById(R.id.sticker_set_name)).getText().toString());
        assertEquals(2, ((RecyclerView) page[0].getView().findViewById(R.id.stickers_list)).getAdapter().getItemCount());
        // The buy button on the row only opens the set's page; the one on the page is what pays.
        page[0].getView().findViewById(R.id.buy_sticker_set).performClick();

        assertTrue(Fixtures.waitFor(() -> sets.mySetsAdapter.getItemCount() == 1));
        assertEquals(2, sets.mySetsAdapter.getStickerSet(0).setId);
        JSONObject profile = ann.call("a-myprofile");
        // 25 minus the 5 left means the set cost 20, and mysticks lists set 2 first.
        assertEquals(5, profile.getJSONObject("blocks").getJSONObject("balance").getInt("balance"));
        assertEquals(2, profile.getJSONArray("mysticks").getInt(0));
    }

    /** Takes the set of the first row of the "all" tab from its page; the set list is shown again once it is owned. */
    private void take(StickerSetListFragment sets, int owned) {
        // Each call buys the set then at row 0 of the all list, since a taken set leaves that
        // list.
        row(sets.getView(), R.id.sticker_set_list, 0).itemView.findViewById(R.id.buy_sticker_set).performClick();
        StickersFragment[] page = new StickersFragment[1];
        assertTrue(Fixtures.waitFor(() -> (page[0] = (StickersFragment) home.getSupportFragmentManager()
                .findFragmentByTag("ru.zendavex.ui.StickersFragment")) != null && page[0].getView() != null));
        page[0].getView().findViewById(R.id.buy_sticker_set).performClick();
        // owned is the count of my sets expected after this purchase, 1 then 2 in
        // backFromTheSetListGivesAnEmptyPanelTheSetsTaken; home must also be back on the set list.
        assertTrue(Fixtures.waitFor(() -> sets.mySetsAdapter.getItemCount() == owned && home.currentFragment == sets));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));     // the list takes taps again 1.5 s after one
    }

    /** Drags a row of the "my sets" tab by its handle up onto another row, as a finger does. */
    private static void drag(View root, int from, int to) {
        DragListView list = (DragListView) root.findViewById(R.id.my_sticker_set_list);
        View handle = row(root, R.id.my_sticker_set_list, from).itemView.findViewById(R.id.drag_handle);
        // x and y are the handle's centre relative to the list: a 40 by 40 handle at (300, 500) in
        // a list at (0, 200) gives 300 - 0 + 20 = 320 and 500 - 200 + 20 = 320.
        int[] at = new int[2], origin = new int[2];
        list.getLocationInWindow(origin);
        handle.getLocationInWindow(at);
        float x = at[0] - origin[0] + handle.getWidth() / 2f, y = at[1] - origin[1] + handle.getHeight() / 2f;
        // One pixel below the top of the target row, in the list's own coordinates as getTop gives
        // them.
        float target = row(root, R.id.my_sticker_set_list, to).itemView.getTop() + 1;
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        // The long click comes between the down and the first move, as a finger held on the handle
        // would.
        handle.performLongClick();
        // Moves go only upward in 10-pixel steps, so from must be below to; with y 320 and target
        // 41 the moves are at 320, 310 and on down to 50, then the up lands at 41.
        for (float step = y; step > target; step -= 10) {
            list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x, step, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, target, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));     // the drop's animation, then the saved order
    }

    @Test
    @Config(qualifiers = "ru")
    public void backFromTheSetListGivesAnEmptyPanelTheSetsTaken() throws Exception {
        start();
        TestApp.server.setBalance(me, 25);
        ChatFragment chat = openFirstChat(1);
        StickerSetAdapter panel = (StickerSetAdapter) ((RecyclerView) chat.getView().findViewById(R.id.sticker_set_list)).getAdapter();
        // Ann owns no set yet, so the chat's sticker panel starts empty.
        assertEquals(0, panel.getItemCount());
        chat.getView().findViewById(R.id.btn_show_attach_menu).performClick();
        StickerSetListFragment sets = stickerSets(chat);
        take(sets, 1);
        take(sets, 2);
        ((TabHost) sets.getView().findViewById(android.R.id.tabhost)).getTabWidget().getChildTabViewAt(1).performClick();
        // Row 1 is dragged above row 0, then the switch of the row now at position 1 hides that
        // set, so only the dragged set is left for the panel.
        drag(sets.getView(), 1, 0);
        row(sets.getView(), R.id.my_sticker_set_list, 1).itemView.findViewById(R.id.include_this_sticker_set).performClick();

        home.onBackPressed();
        assertTrue(Fixtures.waitFor(() -> home.currentFragment == chat));
        assertEquals(1, panel.getItemCount());
        // The one set on the panel after going back is set 2, and its child fragment is the
        // visible one.
        assertEquals(2, panel.getStickerSet(0).setId);
        assertTrue(chat.getChildFragmentManager().findFragmentByTag("2").isVisible());
        home.onBackPressed();
        assertTrue("the sticker panel closes first", home.currentFragment == chat && !chat.smilesActive);
        home.onBackPressed();
        // A third back leaves the chat for the messages screen.
        assertTrue(Fixtures.waitFor(() -> home.currentFragment instanceof MessagesTabsFragment2));
    }

    /** Types into the chat's field and taps send. */
    private static void send(ChatFragment chat, String text) {
        ((EditText) chat.getView().findViewById(R.id.chat_send_te_message_send)).setText(text);
        chat.getView().findViewById(R.id.chat_send_btn_send).performClick();
    }

    @Test
    public void writingToSomeoneNotLookingForYouAsksForPremium() throws Exception {
        start();
        Fixtures.Device carla = Fixtures.person("carla" + System.nanoTime() + "@example.com", "Carla", 2);
        // Premium runs for 3600 seconds while Ann writes to Carla, then is cleared with 0, so the
        // conversation exists but opening it meets the restriction.
        TestApp.server.setPremium(me, System.currentTimeMillis() / 1000 + 3600);
        ann.call("a-mapi", "snd", carla.call("a-myprofile").getString("login"), "msg", "hello");
        TestApp.server.setPremium(me, 0);

        MessagesPageFragment all = messagesTab(0, 2);
        // Ann's message to Carla is the newest, so Carla is row 0 of the two conversations.
        assertEquals("Carla", name(all, 0));
        tapRow(all, 0);
        assertTrue(Fixtures.waitFor(() -> home.currentPopup != null && home.currentPopup.isShowing()));
        View popup = home.currentPopup.getContentView();
        assertEquals("Looking for men", ((TextView) popup.findViewById(R.id.chat_restriction_search_who)).getText().toString());
        assertTrue(popup.findViewById(R.id.btn_chat_restriction_buy_premium).hasOnClickListeners());
        // The popup comes instead of the chat, so no chat fragment was added.
        assertNull(home.getSupportFragmentManager().findFragmentByTag("ru.zendavex.ui.CurrentChatFragment"));
    }

    /** Ann's phone sends Bob ten messages; one more from the app brings the captcha screen, its picture loaded. */
    private CaptchaActivity floodUntilCaptcha(Fixtures.Device bob) throws Exception {
        String bobLogin = bob.call("a-myprofile").getString("login");
        // Together with Bob's greeting the history then holds 11 messages, which openFirstChat
        // waits for.
        for (int i = 0; i < 10; i++) {
            ann.call("a-mapi", "snd", bobLogin, "msg", "ping " + i);
        }
        ChatFragment chat = openFirstChat(11);
        send(chat, "one more");
        Intent[] started = new Intent[1];
        // the start's location permission request may come first
        assertTrue(Fixtures.waitFor(() -> (started[0] = shadowOf(home).getNextStartedActivity()) != null && started[0].getComponent() != null));
        // Fixtures.open starts the captcha activity from the caught intent, and its code field is
        // then waited for until it is enabled.
        CaptchaActivity captcha = Fixtures.open(started[0], CaptchaActivity.class);
        assertTrue(Fixtures.waitFor(captcha.findViewById(R.id.activity_captcha_code)::isEnabled));
        return captcha;
    }

    @Test
    public void floodOfMessagesIsSentOnWithTheCaptchaCode() throws Exception {
        Fixtures.Device bob = start();
        CaptchaActivity captcha = floodUntilCaptcha(bob);
        ((EditText) captcha.findViewById(R.id.activity_captcha_code)).setText(TestApp.server.getLastCode(me));
        // The typed code is the one TestApp.server last issued for Ann.
        captcha.findViewById(R.id.activity_captcha_btn_ok).performClick();

        assertTrue(Fixtures.waitFor(captcha::isFinishing));
        // The held message went out after the code and is now Bob's newest.
        assertEquals("one more", bob.call("a-mapi", "gmh", me).getJSONArray("messages").getJSONObject(0).getString("msg"));
    }

    @Test
    public void captchaCodeRefusedForAnotherReasonLeavesTheMessageUnsent() throws Exception {
        Fixtures.Device bob = start();
        CaptchaActivity captcha = floodUntilCaptcha(bob);
        // Bob blocks Ann after the captcha appears, so the send that follows the code meets the
        // block.
        bob.call("a-mapi", "blk", me);
        ((EditText) captcha.findViewById(R.id.activity_captcha_code)).setText(TestApp.server.getLastCode(me));
        captcha.findViewById(R.id.activity_captcha_btn_ok).performClick();

        assertTrue(Fixtures.waitFor(captcha::isFinishing));
        // The local ChatMessage row with that text, found through ActiveAndroid's Select, stays
        // marked as not sent.
        assertFalse(new Select().from(ChatMessage.class).where("message = ?", "one more").<ChatMessage>executeSingle().sent);
    }

    /** A captcha asked for while the queued messages go out ends that run, so later runs still send. */
    @Test
    public void captchaInTheQueuedSendsLetsLaterSendsRun() throws Exception {
        floodUntilCaptcha(start());
        // A new run of queued sends is started by hand after the captcha; the test passes once
        // another activity has been started and sendingInProgress is back to false.
        home.sendPendingMessages(1);
        assertTrue(Fixtures.waitFor(() -> shadowOf(home).getNextStartedActivity() != null));
        assertTrue(Fixtures.waitFor(() -> !home.sendingInProgress));
    }

    @Test
    public void messageToSomeoneWhoBlockedYouStaysWithTheServersReason() throws Exception {
        Fixtures.Device bob = start();
        // The block comes before the chat opens, so the first send from the app meets it.
        bob.call("a-mapi", "blk", me);
        ChatFragment chat = openFirstChat(1);
        send(chat, "still there?");
        // The refused message stays as the second row, flagged with showRestrictions, while Bob
        // still has only his greeting.
        assertTrue(Fixtures.waitFor(() -> chat.getMessagesAdapter().getCount() == 2
                && chat.getMessagesAdapter().getMessage(1).showRestrictions));
        assertEquals("This user does not accept your messages", chat.getMessagesAdapter().getMessage(1).label);
        assertEquals(1, bob.call("a-mapi", "gmh", me).getJSONArray("messages").length());
    }

    @Test
    public void messageToADeletedAccountIsDropped() throws Exception {
        Fixtures.Device bob = start();
        ChatFragment chat = openFirstChat(1);
        // The account deletion is requested after the chat is open, so the next send goes to an
        // account that is gone.
        bob.call("a-accdelreq");
        send(chat, "hello?");
        assertEquals("shown at once, before the server answers", 2, chat.getMessagesAdapter().getCount());
        // The message shown at once is removed again, leaving only Bob's greeting.
        assertTrue(Fixtures.waitFor(() -> chat.getMessagesAdapter().getCount() == 1));
        assertEquals("hello Ann", chat.getMessagesAdapter().getMessage(0).text);
        assertTrue(Fixtures.waitFor(() -> "Recipient not found".equals(ShadowToast.getTextOfLatestToast())));
    }
}

/*
 * Backs a swipeable deck of user cards: it keeps a list of OtherUser, builds a new card view for
 * every getView call and fills it with photo, avatar, distance, name, age, status and premium
 * state. The photo is loaded through ImageLoaderHelper over a card-sized background bitmap, which
 * createCardBackground draws and keeps behind weak references so it can be rebuilt after
 * collection. The holder of the position-0 card is kept so updateSwipeAlpha can fade its like and
 * dislike icons during a swipe. addAll appends pages of users and uses seenIds to skip ids already
 * shown, until clearSeenIds resets it.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v4.app.Fragment;

import com.gamemeet.datingapp.best.date.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.Album;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.DatingsFragment;

public class CardAdapter extends BaseAdapter implements Appender<OtherUser> {
    /**
     * The cast to DatingsFragment means any other Fragment type passed in fails with
     * ClassCastException.
     */
    private Context context;
    private DatingsFragment host;
    private final LayoutInflater inflater;
    private ArrayList<OtherUser> users;
    private int cardWidth = 0;
    private int cardHeight = 0;
    /**
     * Weak references let the garbage collector reclaim the shared background; getView checks for
     * this and redraws it before the next card.
     */
    private WeakReference<Bitmap> cachedBitmap = new WeakReference<>(null);
    private WeakReference<BitmapDrawable> cachedDrawable = new WeakReference<>(null);
    /**
     * Maps userId to the most recently inflated card view for that user; removeFirst drops the
     * entry of the user it removes.
     */
    private HashMap<Long, View> viewsById = new HashMap<>();
    /**
     * Set only when position 0 is rendered and never cleared here, so after removeFirst it still
     * points at the old top card until position 0 is rendered again.
     */
    private ViewHolder firstHolder = null;
    /**
     * Used as a set of user ids (key and value are equal) so later addAll batches skip users
     * already appended.
     */
    private HashMap<Long, Long> seenIds = new HashMap<>();

    public class ViewHolder {
        public ViewGroup dislikeIcon;
        public TextView distanceText;
        public ImageView distanceIcon;
        public ViewGroup likeIcon;
        public ViewGroup photoContainer;
        public ImageView photoView;
        public ImageView avatarView;
        public TextView nameText;
        public TextView ageText;
        public TextView statusText;
        public ImageView onlineIcon;
        public ImageView crownIcon;
        public ViewGroup premiumBar;

        public ViewHolder() {
        }
    }

    public CardAdapter(Context context, ArrayList<OtherUser> users, Fragment fragment) {
        this.context = context;
        this.users = users;
        this.host = (DatingsFragment) fragment;
        this.inflater = (LayoutInflater) context.getSystemService("layout_inflater");
        // For example, with a 1080 px wide screen and 0.93, the card is (int) 1004.4 = 1004 px
        // wide.
        double magicSize = LPApplication.useReducedCards ? 0.8d : 0.93d;
        this.cardWidth = (int) (LPApplication.displayMetrics.widthPixels * magicSize);
        this.cardHeight = (int) (LPApplication.displayMetrics.heightPixels * magicSize);
        // card height may not exceed the screen space left below the bars
        int max = ((LPApplication.displayMetrics.heightPixels - LPApplication.getInstance().dpToPx(100)) - LPApplication.getStatusBarHeight(this.host.getActivity())) - LPApplication.getInstance().getActionBarHeight();
        // With a 1920 px screen, 0.93 gives 1785; if 100 dp is 300 px, the status bar 72 px and
        // the action bar 168 px, max is 1380 and the height is cut to 1380.
        if (this.cardHeight > max) {
            this.cardHeight = max;
        }
        // Must run after the size is final, because the background bitmap is drawn at exactly
        // cardWidth by cardHeight.
        createCardBackground();
    }

    public ArrayList<OtherUser> getUsers() {
        return this.users;
    }

    @Override // android.widget.Adapter
    public int getCount() {
        return this.users.size();
    }

    @Override // android.widget.Adapter
    public Object getItem(int position) {
        return getUser(position);
    }

    /**
     * Returns null for an empty list or a position at or past the end; a negative position still
     * reaches ArrayList.get and throws.
     */
    public OtherUser getUser(int position) {
        if (getCount() == 0) {
            return null;
        }
        return position < getCount() ? this.users.get(position) : null;
    }

    @Override // android.widget.Adapter
    public long getItemId(int position) {
        // The id is just the position, so after removeFirst every remaining card's id shifts down
        // by one.
        return position;
    }

    @Override // android.widget.Adapter
    public View getView(int position, View view, ViewGroup parent) {
        // A new card is inflated on every call; when there is no user the passed-in view, possibly
        // null, is returned unchanged.
        View row = view;
        OtherUser user = getUser(position);
        if (user != null) {
            if (position >= getCount()) {
                getCount();
            }
            row = this.inflater.inflate(R.layout.view_dating_card, parent, false);
            ViewHolder holder = new ViewHolder();
            holder.photoContainer = (ViewGroup) row.findViewById(R.id.user_photo_container);
            holder.photoView = (ImageView) row.findViewById(R.id.user_photo);
            holder.likeIcon = (ViewGroup) row.findViewById(R.id.like_icon);
            holder.dislikeIcon = (ViewGroup) row.findViewById(R.id.dislike_icon);
            holder.distanceText = (TextView) row.findViewById(R.id.dating_card_distance);
            holder.distanceIcon = (ImageView) row.findViewById(R.id.dating_card_distance_icon);
            holder.nameText = (TextView) row.findViewById(R.id.search_grid_section_row_name);
            holder.ageText = (TextView) row.findViewById(R.id.search_grid_section_row_age);
            holder.avatarView = (ImageView) row.findViewById(R.id.user_avatar);
            holder.onlineIcon = (ImageView) row.findViewById(R.id.search_grid_section_online);
            holder.statusText = (TextView) row.findViewById(R.id.search_grid_section_row_status);
            holder.premiumBar = (ViewGroup) row.findViewById(R.id.premium_bar);
            holder.crownIcon = (ImageView) row.findViewById(R.id.premium_crown);
            row.setTag(holder);
            // Redraws the background if the weak reference was cleared, so the loader gets a
            // bitmap of the current card size.
            if (this.cachedBitmap == null || this.cachedBitmap.get() == null) {
                createCardBackground();
            }
            // Both the container and the photo are forced to the computed card size before the
            // masked image is loaded at that size.
            ViewGroup.LayoutParams rlp = holder.photoContainer.getLayoutParams();
            rlp.width = this.cardWidth;
            rlp.height = this.cardHeight;
            ViewGroup.LayoutParams rlp2 = holder.photoView.getLayoutParams();
            rlp2.width = this.cardWidth;
            rlp2.height = this.cardHeight;
            ImageLoaderHelper.getInstance().loadMaskedDrawableImage(user.getAvatarBigUrl(), holder.photoView, this.cachedDrawable.get(), true, this.cardWidth, this.cardHeight, this.cachedBitmap.get(), 0, null, false);
            String distance = null;
            // A negative distance means none is shown; an empty or blank formatted string also
            // hides both text and icon (4 is INVISIBLE, 0 is VISIBLE).
            if (user.distance >= 0) {
                distance = LPApplication.getInstance().formatDistance(user.distance);
            }
            if (distance == null || distance.trim().length() <= 0) {
                holder.distanceText.setVisibility(4);
                holder.distanceIcon.setVisibility(4);
            } else {
                holder.distanceText.setText(distance);
                holder.distanceText.setVisibility(0);
                holder.distanceIcon.setVisibility(0);
            }
            int iconSizePx = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.menu_avatar_size);
            // prefer the cover of the first unlocked album over the avatar
            String small = user.avatarUrl;
            Iterator<Album> it = user.albums.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                Album album = it.next();
                // Takes the first album that is not locked and has a non-empty cover; if none
                // qualifies the plain avatarUrl is kept.
                if (!album.isLocked() && album.cover != null && !album.cover.isEmpty()) {
                    small = album.cover;
                    break;
                }
            }
            ImageLoaderHelper.getInstance().loadUserAvatar(user, holder.avatarView, true, iconSizePx, iconSizePx, null, true, 0, small, null);
            holder.crownIcon.setVisibility(user.isStar ? 0 : 4);
            holder.premiumBar.setBackgroundColor(LPApplication.getInstance().getResources().getColor(user.isStar ? R.color.premium_color : R.color.white));
            // The comma is appended only when an age follows in ageText, so a user aged 0 shows
            // just the name.
            CharSequence name = user.name == null ? "имя неизвестно" : user.name.trim() + (user.age > 0 ? ", " : "");
            holder.nameText.setText(name);
            holder.ageText.setText(user.age > 0 ? String.valueOf(user.age) : "");
            holder.onlineIcon.setImageResource(user.getOnlineIconRes(false));
            holder.onlineIcon.setVisibility(0);
            // Without a status the text row shrinks to 15 dp; with one it gets 60 dp to fit
            // several lines.
            if (user.status == null || user.status.isEmpty()) {
                holder.statusText.setText((CharSequence) null);
                holder.statusText.getLayoutParams().height = LPApplication.getInstance().dpToPx(15);
            } else {
                holder.statusText.setText(user.status);
                holder.statusText.getLayoutParams().height = LPApplication.getInstance().dpToPx(60);
            }
            if (position == 0) {
                this.firstHolder = holder;
            }
            // A later getView for the same user replaces the stored view.
            this.viewsById.put(user.userId, row);
        }
        return row;
    }

    /**
     * Negative values fade in the dislike icon and positive ones the like icon; for example -0.4
     * gives dislike alpha 0.4 and like alpha 0, and 0 hides both.
     */
    public void updateSwipeAlpha(float value) {
        if (this.firstHolder == null) {
            return;
        }
        if (value == 0.0f) {
            this.firstHolder.likeIcon.setAlpha(0.0f);
            this.firstHolder.dislikeIcon.setAlpha(0.0f);
        } else if (value < 0.0f) {
            this.firstHolder.likeIcon.setAlpha(0.0f);
            this.firstHolder.dislikeIcon.setAlpha(Math.abs(value));
        } else if (value > 0.0f) {
            this.firstHolder.likeIcon.setAlpha(value);
            this.firstHolder.dislikeIcon.setAlpha(0.0f);
        }
    }

    /**
     * Paints the white_button nine-patch stretched over a card-sized ARGB_4444 bitmap and wraps it
     * in a BitmapDrawable; on an exception the old references stay and only a collection is
     * requested.
     */
    private void createCardBackground() {
        try {
            NinePatchDrawable backgroundWhiteSquare = (NinePatchDrawable) LPApplication.getInstance().getResources().getDrawable(R.drawable.white_button);
            backgroundWhiteSquare.setBounds(new Rect(0, 0, this.cardWidth, this.cardHeight));
            Bitmap loadedImageBitmap = Bitmap.createBitmap(this.cardWidth, this.cardHeight, Bitmap.Config.ARGB_4444);
            Canvas canvas = new Canvas(loadedImageBitmap);
            backgroundWhiteSquare.draw(canvas);
            this.cachedBitmap = new WeakReference<>(loadedImageBitmap);
            this.cachedDrawable = new WeakReference<>(new BitmapDrawable(LPApplication.getInstance().getResources(), this.cachedBitmap.get()));
        } catch (Exception e) {
            System.gc();
        }
    }

    @Override // ru.zendavex.adapter.Appender
    public int addAll(Collection<? extends OtherUser> otherUsers) {
        int cnt = 0;
        // With an empty seenIds the whole batch is appended and counted as is, even if ids repeat
        // inside it.
        if (this.seenIds.size() == 0) {
            this.users.addAll(otherUsers);
            Iterator<? extends OtherUser> it = otherUsers.iterator();
            while (it.hasNext()) {
                OtherUser user = it.next();
                this.seenIds.put(Long.valueOf(user.userId), Long.valueOf(user.userId));
                cnt++;
            }
        } else {
            // Later batches keep only unseen ids; with seenIds {5, 7} and batch [7, 9, 9], 7 is
            // skipped, the first 9 is added and the second skipped, returning 1.
            for (OtherUser user2 : otherUsers) {
                if (!this.seenIds.containsKey(Long.valueOf(user2.userId))) {
                    this.users.add(user2);
                    this.seenIds.put(Long.valueOf(user2.userId), Long.valueOf(user2.userId));
                    cnt++;
                }
            }
        }
        return cnt;
    }

    public void removeFirst() {
        // Throws IndexOutOfBoundsException on an empty list; seenIds is left alone, so the removed
        // user is still skipped by addAll.
        this.viewsById.remove(Long.valueOf(this.users.get(0).userId));
        this.users.remove(0);
    }

    public ViewHolder getFirstHolder() {
        return this.firstHolder;
    }

    /**
     * After this the next addAll takes its batch without filtering, which can re-append users
     * already in the list.
     */
    public void clearSeenIds() {
        this.seenIds.clear();
    }
}

/*
 * Lists received gifts, each row showing the sender's name and avatar, a formatted date, an
 * optional comment and the gift image. `mode` (0 by default) decides two things. In mode 0 a liked
 * gift hides its sender behind a private label and a blank avatar. In mode 1 tapping the avatar
 * opens the sender's profile. A gift with no user is always shown as private. The adapter shares
 * its list with the caller, and rows reuse a tagged holder.
 */
package ru.zendavex.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.photo.UserPhoto;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.ui.UserProfileFragment;
import ru.zendavex.ui.UserHomeActivity;

public class UserGiftAdapter extends BaseAdapter implements Appender<UserPhoto> {

    private ArrayList<UserPhoto> gifts;
    private Context context;
    private WeakReference<Fragment> fragmentRef;
    private final LayoutInflater inflater;
    /**
     * Only the values 0 and 1 are tested in `getView`; it is set through `setMode`.
     */
    private int mode = 0;

    public UserGiftAdapter(final Context context, final
                ArrayList<UserPhoto> gifts, final Fragment fragment) {
        this.context = context;
        this.gifts = gifts;
        this.fragmentRef = new WeakReference<>(fragment);
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public ArrayList<UserPhoto> getGifts() {
        return gifts;
    }

    @Override
    public int getCount() {
        return gifts.size();
    }

    @Override
    public Object getItem(int position) {
        return getGift(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public UserPhoto getGift(final int index) {
        if (getCount() == 0) {
            return null;
        }
        UserPhoto gift = null;
        if (index < getCount()) {
            gift = gifts.get(index);
        }
        return gift;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final UserPhoto gift = getGift(position);
        if (gift != null) {
            GiftHolder holder;
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_row_user_gift, parent, false);
                holder = new GiftHolder();
                holder.nameView = (TextView) convertView.findViewById(R.id.user_gift_name);
                holder.dateView = (TextView) convertView.findViewById(R.id.user_gift_date);
                holder.commentView = (TextView) convertView.findViewById(R.id.user_gift_comment);
                holder.imageView = (ImageView) convertView.findViewById(R.id.gift_image);
                holder.avatarView = (ImageView) convertView.findViewById(R.id.user_gift_avatar);
                convertView.setTag(holder);
            } else {
                holder = (GiftHolder) convertView.getTag();
            }
            // The old avatar is cleared before the asynchronous load, so a recycled row never
            // shows the previous sender.
            holder.avatarView.setImageDrawable(null);
            // Reads as (`liked` and mode 0) or no user. Example: a liked gift with a sender shows
            // the private label in mode 0 but the sender's name in mode 1.
            if (gift.liked && mode == 0 || gift.user == null) {
                holder.nameView.setText(context.getString(R.string.str_gift_private));
            } else {
                holder.nameView.setText(gift.user.name);
            }
            // Only mode 1 touches the avatar's click handling.
            if (mode == 1) {
                if (gift.user != null) {
                    // Captured per bind, so each avatar opens the sender bound to that row when it
                    // was drawn.
                    final OtherUser user = gift.user;
                    holder.avatarView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(final View v) {
                            // Taps are ignored while the home activity has navigation (the drawer) locked.
                            if (LPApplication.getInstance().isDrawerLocked()) {
                                return;
                            }
                            final UserProfileFragment f = new UserProfileFragment();
                            f.setUser(user);
                            UserHomeActivity.showFragment(f, "ru.zendavex.ui.OtherUserProfileFragment", false);
                        }
                    });
                } else {
                    // A recycled row with no sender loses any earlier listener and stops reacting
                    // to taps.
                    holder.avatarView.setOnClickListener(null);
                    holder.avatarView.setClickable(false);
                }
            }
            // Same condition as the name, so the private label always comes with a blank
            // `OtherUser` avatar.
            ImageLoaderHelper.getInstance().loadUserAvatar(gift.liked && mode
                            == 0 || gift.user == null ? new OtherUser() : gift.user,
                    holder.avatarView, true, 0, 0, null, true, 300, null, null);
            holder.dateView.setText(LPApplication.getInstance().formatTimestamp(gift.timestamp));
            holder.commentView.setText(gift.comment);
            // An empty comment hides its view so the row shrinks; any other comment makes it
            // visible again on a reused row.
            if (gift.comment.length() > 0) {
                holder.commentView.setVisibility(View.VISIBLE);
            } else {
                holder.commentView.setVisibility(View.GONE);
            }
            ImageLoaderHelper.getInstance().loadImageWithSize(gift.getUrl(2),
                    holder.imageView, R.drawable.img_attach_gift_stub, true, 300,
                    null, null, 5, 0, 0);
        }
        // Falls back to an empty `LinearLayout` when there is no gift and no recycled view.
        return convertView == null ? new LinearLayout(context) : convertView;
    }

    @Override
    public int addAll(Collection<? extends UserPhoto> gifts) {
        // Appends to the shared list and returns how many items were passed, not the new total.
        this.gifts.addAll(gifts);
        return gifts.size();
    }

    private class GiftHolder {
        ImageView imageView, avatarView;
        TextView nameView, dateView, commentView;
    }


    /**
     * Read only inside `getView`, so rows already drawn change only once they are drawn again.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }
}

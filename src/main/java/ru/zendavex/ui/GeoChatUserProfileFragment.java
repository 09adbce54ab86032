/*
 * Shows the profile of a geo chat message's author and offers an acquaintance request and a
 * complaint. setMessage must be called before the view is created, because loadProfile and both
 * buttons read the message's chat id and user id. loadProfile fetches and parses the profile in
 * the background, then releaseState fills the views on the UI thread. applyTopPadding repeats that
 * fill through initState while the fragment is attached, and until a profile has loaded,
 * releaseState does nothing.
 */
package ru.zendavex.ui;

import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.utill.ProgressTask;

public class GeoChatUserProfileFragment extends BaseFragment {

  private TextView nameView;
  private ImageView sexIcon;
  private TextView karmaView;
  private ImageView karmaIcon;
  /**
   * Stays null until a successful fetch. It is assigned on the background thread in fetchProfile
   * and read on the UI thread in releaseState.
   */
  private OtherUser user;
  private ImageView avatar;
  private Button requestButton;
  private TextView complainButton;
  private GeoChatMessage message;
  /**
   * Read from application resources when the fragment is constructed, so the application instance
   * must exist by then. Loaded images use the full size, and the generated placeholder uses one
   * third of it.
   */
  private int avatarSize = LPApplication.getInstance().getResources().getDimensionPixelSize(R.dimen.other_user_profile_avatar_size);

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);
    LPApplication.logEvent("Profile_view", null);
    rootView = inflater.inflate(R.layout.fragment_geo_chat_user_profile, null);
    UserHomeActivity.contentView = rootView;
    UserHomeActivity.getInstance().onDataReady();
    karmaView = ((TextView) rootView.findViewById(R.id.carma_value));

    avatar = (ImageView) rootView.findViewById(R.id.user_avatar);
    sexIcon = (ImageView) rootView.findViewById(R.id.user_sex);
    karmaIcon = (ImageView) rootView.findViewById(R.id.karma_icon);
    nameView = (TextView) rootView.findViewById(R.id.profile_header_name);

    requestButton = (Button) rootView.findViewById(R.id.request_person_button);
    requestButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        // The button stays disabled while the request runs and is re-enabled after any result.
        v.setEnabled(false);
        new ProgressTask<Void, Void, ApiResponse>(null) {
          @Override
          protected ApiResponse doInBackground(Void... params) {
            return requestAcquaintance(params);
          }

          @Override
          protected void onPostExecute(ApiResponse result) {
            handleResult(result);
          }

          protected ApiResponse requestAcquaintance(Void... params) {
            return LPApplication.getInstance().getApiClient().requestGeoChatDating(message.geoChat.chatId, message.userId);
          }

          ;

          protected void handleResult(ApiResponse result) {
            super.onPostExecute(result);
            // Success shows a fixed confirmation and code 4 shows the server message. Any other
            // failure shows nothing.
            if (result.success) {
              LPApplication.getInstance().showToast(R.string.str_geo_chat_get_acquainted_request_ok);
            } else if (result.code == 4) {
              LPApplication.getInstance().showToast(result.message.toString());
            }
            v.setEnabled(true);
          }
        }.executeThreadPool();
      }
    });

    complainButton = (TextView) rootView.findViewById(R.id.complain_user_button);
    complainButton.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(final View v) {
        new ProgressTask<Void, Void, ApiResponse>(null) {
          @Override
          protected ApiResponse doInBackground(Void... params) {
            return requestBlock(params);
          }

          @Override
          protected void onPostExecute(ApiResponse result) {
            handleResult(result);
          }

          protected ApiResponse requestBlock(Void... params) {
            return LPApplication.getInstance().getApiClient().blameGeoChatUser(message.geoChat.chatId, message.userId);
          }

          protected void handleResult(ApiResponse result) {
            super.onPostExecute(result);
            if (result.success) {
              LPApplication.getInstance().showToast(R.string.str_geo_chat_block_request_ok);
              // Marks the message as blamed and saves it, so releaseState hides the complain
              // button for this message afterwards.
              message.blamed = true;
              message.save();
            } else {
              LPApplication.getInstance().showToast(result.message.toString(), 1);
            }
          }
        }.executeThreadPool();
        // Navigates back right after starting the request, without waiting for it. The toast from
        // handleResult still appears later.
        UserHomeActivity.getInstance().onBackPressed();
      }
    });
    loadProfile();
    return rootView;
  }

  private void initState() {
    // Skips the fill when the fragment is detached.
    if (getActivity() == null) {
      return;
    }
    releaseState();
  }

  private void releaseState() {
    if (user == null) {
      return;
    }
    // The name is shown only when it is non-empty and familiar is nonzero; otherwise the anonymous
    // label is used. An age above zero is appended: a name with surrounding spaces, age 25 and
    // familiar 1 gives the trimmed name followed by ", 25".
    String userName = (user.name != null && !user.name.isEmpty() && user.familiar != 0 ? user.name.trim() :
            LPApplication.getInstance().getString(R.string.str_other_anonymous_user)) + (user.age > 0 ? ", " + user.age : "");
    nameView.setText(userName);
    // sexId 1 selects the male icon, and any other value the female icon. Karma below zero selects
    // the negative icon, so zero counts as positive.
    sexIcon.setImageResource(user.sexId == 1 ? R.drawable.icon_sex_male : R.drawable.icon_sex_female);
    karmaView.setText(LPApplication.getInstance().getString(R.string.str_other_profile_karma, user.karma));
    karmaIcon.setImageResource(user.karma < 0 ? R.drawable.icon_negative_karma : R.drawable.icon_positive_karma);
    if (user.geoChatAvatarUrl != null && !user.geoChatAvatarUrl.isEmpty()) {
      // A stranger (familiar 0) is loaded through the sized variant with extra arguments; an
      // acquaintance goes through loadUserAvatar.
      if (user.familiar == 0) {
        ImageLoaderHelper.getInstance().loadUserAvatarSized(user, avatar, true, avatarSize, avatarSize,
                null, false, 300, 0, 8, user.geoChatAvatarUrl, null);
      } else {
        ImageLoaderHelper.getInstance().loadUserAvatar(user, avatar, true, avatarSize, avatarSize,
                null, false, 300, user.geoChatAvatarUrl, null);
      }
    } else if (message.avaUrl != null && !message.avaUrl.isEmpty()) {
      // Falls back to the message's avatar URL by copying it into the user and loading with no geo
      // chat URL.
      user.avatarUrl = message.avaUrl;
      ImageLoaderHelper.getInstance().loadUserAvatar(user, avatar, true, avatarSize, avatarSize,
              null, false, 300, null, null);
    }
    else if (message.userId >= 0 ) {
      // With no URL and a non-negative userId, it shows a drawable named "geo_chat_" plus
      // GeoChatMessage.getIndex(userId), looked up by name in the package given by a string
      // resource. The drawable sits on a round background colored per user, at one third of the
      // avatar size. A negative userId leaves the avatar unchanged.
      avatar.setImageResource(LPApplication.getInstance().getResources().getIdentifier("geo_chat_" +
                      String.valueOf(GeoChatMessage.getIndex(message.userId)), "drawable",
              LPApplication.getInstance().getResources().getString(R.string.package_name_for_resources)));
      avatar.setBackgroundDrawable(LPApplication.getInstance().getResources().
              getDrawable(R.drawable.round_background));
      ((GradientDrawable) avatar.getBackground()).setColor(GeoChatMessage.getColor(message.userId));
      avatar.getLayoutParams().width = avatarSize / 3;
      avatar.getLayoutParams().height = avatarSize / 3;
    }

    // The request button is hidden once familiar is above zero, and the complain button once the
    // message is blamed.
    requestButton.setVisibility(user.familiar > 0 ? View.GONE : View.VISIBLE);
    complainButton.setVisibility(message.blamed ? View.GONE : View.VISIBLE);
  }


  @Override
  public void onVisible() {

  }

  @Override
  public String getTitle() {
    if (getActivity() != null) {
      return "";
    }
    return null;
  }

  @Override
  public void applyTopPadding() {
    initState();
  }

  private void loadProfile() {
    // showDialog is set to false before the base onPreExecute runs, so that call already sees the
    // new value.
    new ProgressTask<Void, Void, ApiResponse>(LPApplication.getInstance()) {
      @Override
      protected ApiResponse doInBackground(Void... params) {
        return fetchProfile(params);
      }

      @Override
      protected void onPostExecute(ApiResponse result) {
        handleResult(result);
      }

      @Override
      protected void onPreExecute() {
        showDialog = false;
        super.onPreExecute();
      }

      protected ApiResponse fetchProfile(Void... params) {
        ApiResponse result = LPApplication.getInstance().getApiClient().requestGeoChatUserProfile(message.geoChat.chatId, message.userId);
        Log.v("TEST", "response:" + result.json);
        if (result.success) {
          user = new OtherUser();
          // Parse errors are swallowed, leaving a non-null, possibly partly filled user that
          // releaseState will still display.
          try {
            user.updateFromJson(result.json.optJSONObject("profile"));
          } catch (Exception e) {
          }
        }
        return result;
      }

      ;

      protected void handleResult(ApiResponse result) {
        super.onPostExecute(result);
        // After a failed fetch, user is still null unless an earlier load set it, so the views
        // stay as they were.
        releaseState();
      }
    }.executeThreadPool();
  }

  /**
   * Must be called before onCreateView; a null message makes the profile fetch and both buttons
   * fail.
   */
  public void setMessage(GeoChatMessage message) {
    this.message = message;
  }
}

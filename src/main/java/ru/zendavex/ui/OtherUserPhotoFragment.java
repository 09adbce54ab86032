/*
 * Shows another user's photos full screen in a pager, with like, favourite or chat buttons, and
 * keeps that user's contact state (favourite, blocked, deleted) in step with the server.
 * onCreateView restores the user and album from saved database ids, wires the buttons in
 * releaseState and builds the PhotoPagerAdapter. Outside mode 2 it then starts background loads of
 * the photos and of the contact info. Those tasks write into the shared user object, and their
 * results come back on the UI thread to refresh icons, the pager and the options menu. Callers
 * supply the user through setUser, and optionally setAlbum and setPosition, before the view is
 * created.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.query.Select;
import com.gamemeet.datingapp.best.date.R;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.zendavex.adapter.PhotoPagerAdapter;
import ru.zendavex.vote.VoteListener;
import ru.zendavex.vote.VoteSympathy;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.Album;
import ru.zendavex.data.Photo;
import ru.zendavex.data.user.OtherUser;
import ru.zendavex.utill.ProgressTask;
import ru.zendavex.view.LPViewPager;

/**
 * Handlers that act or navigate check isReady and call setReady(false), so a repeated tap does
 * nothing until setReady(true) runs again.
 */
public class OtherUserPhotoFragment extends BaseFragment {

	public static final String TAG = "am";

	/**
	 * Display mode, saved and restored with the instance state. Mode 1 shows the favourite button
	 * in place of chat. Mode 2 hides the panels, skips network loads and puts the photo counter in
	 * the action bar. Modes 2 and 3 get no profile or manage items. Mode 5 gives the opened
	 * profile fragment an options menu.
	 */
	protected int mode;
	private Activity activity;

	private LPViewPager viewPager;
	private TextView positionText;

	private ImageButton likeButton;
	private ImageButton favButton;
	private ImageView likeIcon;
	private ImageView favIcon;

	/**
	 * Set while a like request or a popup favourite or block request is running; the like and
	 * favourite buttons and the manage item return early while it is true.
	 */
	private boolean busy;

	private OtherUser user;
	/**
	 * Album shown in the pager. Null, or a main album, makes loadPhotos fetch all of the user's
	 * photos and then replace this with user.mainAlbum.
	 */
	private Album album = null;
	/**
	 * Page index selected each time updateUi refills the pager.
	 */
	private int currentPosition = 0;
	/**
	 * Counter text such as "2 / 7", built only in mode 2 and drawn by prepareMenu into the action
	 * bar view.
	 */
	private String countText;

	/**
	 * Enables the profile menu item (id 2). It becomes true after a successful photo load, or when
	 * setUser finds the user in the local database.
	 */
	private boolean profileEnabled = false;

	private PhotoPagerAdapter photoAdapter;
	/**
	 * Enables the manage menu item (id 3). It becomes true once requestUserInfo returns a user
	 * entry, or when setUser finds a stored user.
	 */
	private boolean contactLoaded = false;
	/**
	 * Ids of the album's photos taken before a reload. photosMatch compares the server result
	 * against this list, so the pager is rebuilt only when the ids differ in count or order.
	 */
	private ArrayList<Integer> photoIds = new ArrayList<>();

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		Log.e(TAG, "onCreateView");

		// Восстанавливаю пользователя
		if (savedInstanceState != null && savedInstanceState.containsKey("other_user_id")
                && user == null) {
			// Reloads the user from the local database only on recreation and only if setUser has
			// not already provided one; albums and blocks are attached before use.
			OtherUser otherUser = Model.load(OtherUser.class, savedInstanceState.getLong("other_user_id", 0));
			if (otherUser != null) {
				otherUser.loadAlbumsAndBlocks();
				user = otherUser;
			}
			// Mode is read back only inside this branch, so it keeps its current value when a user
			// was already set.
			mode = savedInstanceState.getInt("mode", mode);
		}

		// Достаю альбом
		if (savedInstanceState != null && savedInstanceState.containsKey("other_user_album_id")
                && album == null) {
			// Same restore for the album, with its photos attached so the pager can show them
			// before any network reply.
			Album userAlbum = Model.load(Album.class, savedInstanceState.getLong("other_user_album_id", 0));
			if (userAlbum != null) {
				userAlbum.loadPhotos();
				album = userAlbum;
			}

		}

		// Inflated with no parent, so the layout's root is not attached to the container here.
		rootView = inflater.inflate(R.layout.fragment_view_user, null);
		activity = getActivity();

		// The view is handed to UserHomeActivity and onDataReady is signalled before the anonymous
		// check, so that screen is told in both cases.
		UserHomeActivity.contentView = rootView;
		UserHomeActivity.getInstance().onDataReady();

		// Anonymous users are not shown. The bare view is returned, skipping all button and pager
		// setup, and a back press is posted 200 ms later to leave the screen.
		if (user.anonymousUser) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					getActivity().onBackPressed();
				}
			}, 200);
			return rootView;
		}

		// Both panels are raised above the pager so they stay visible over the photos.
		rootView.findViewById(R.id.otheruser_photoalbum_fullscreen_tab_row_up_panel).bringToFront();
		rootView.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).bringToFront();
		((ImageView)rootView.findViewById(R.id.stub)).setImageResource(LPApplication.getInstance().getDefaultAvatarRes(user));
		// Applies the current orientation layout at once; it is applied again near the end with
		// the application-wide configuration.
		onConfigurationChanged(getResources().getConfiguration());

		updateUserInfo();
		// releaseState reads user.ownLike and user.isFavourite, so it runs only after the user is
		// known to be non-null.
		releaseState();

		positionText = (TextView) rootView.findViewById(R.id.otheruser_photoalbum_fullscreen_tv_position);
		viewPager = (LPViewPager) rootView.findViewById(R.id.otheruser_photoalbum_pag_view_image);
		viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int i, float v, int i2) {
			}

			@Override
			public void onPageScrollStateChanged(int i) {
			}

			@Override
			public void onPageSelected(int i) {
				updatePosition();
			}
		});
		// The adapter gets the user's default avatar resource, and the same resource is also set
		// as its placeholder.
		photoAdapter = new PhotoPagerAdapter(getActivity(), rootView, this, viewPager, LPApplication.getInstance().getDefaultAvatarRes(user));
		viewPager.setAdapter(photoAdapter);
		photoAdapter.setPlaceholder(LPApplication.getInstance().getDefaultAvatarRes(user));

		// Mode 2 is a bare photo viewer with the buttons, bottom panel and top panel hidden.
		if (mode == 2) {
			rootView.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.otheruser_photoalbum_fullscreen_rel_lay_bottom_panel).setVisibility(View.INVISIBLE);
			rootView.findViewById(R.id.otheruser_photoalbum_fullscreen_tab_row_up_panel).setVisibility(View.INVISIBLE);
		}

		// An album already known from setUser, setAlbum or a restore is shown right away, before
		// the network reload replaces it.
		if (album != null && album.photos.size() > 0) {
			updateUi();
		}

		// Mode 2 never hits the network, so the pager shows only the album given to the fragment.
		if (mode != 2) {
			loadPhotos(album);
			loadContact(user.login);
		}

		onConfigurationChanged(LPApplication.configuration);
		LPApplication.logEvent("profile_show", null);
		return rootView;
	}

	private void releaseState() {
		// кнопка альбомов
		ImageButton btnAlbums = (ImageButton) rootView.findViewById(R.id.otheruser_photoalbum_fullscreen_btn_albums);
		btnAlbums.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A wrapper alpha below 0.1 means the buttons are faded out, so taps on them are
				// ignored.
				if (rootView.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).getAlpha() < 0.1f) return;
				if (!isReady()) return;
				OtherAlbumsFragment fragment = new OtherAlbumsFragment();
				fragment.setUser(user);
				// setReady(false) follows the navigation so a second tap cannot open the albums
				// screen twice.
				UserHomeActivity.showFragment(fragment, "ru.zendavex.ui.OtherUserProfileFragment", false);
				setReady(false);
			}
		});

		// кнопка лайка
		likeButton = (ImageButton) rootView.findViewById(R.id.otheruser_photoalbum_fullscreen_btn_like);
		likeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (rootView.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).getAlpha() < 0.1f) return;
				if (busy || user == null) return;
				if (!isReady()) return;
				// Sends "2" when the user is already liked and "1" otherwise; the server's reply
				// then becomes the new ownLike.
				sendLike(user.isOwnLiked() ? "2" : "1");
				setReady(false);
			}
		});
		likeIcon = (ImageView) rootView.findViewById(R.id.otheruser_photoalbum_fullscreen_btn_like_icon);
		// Starting look: ownLike 1 gives the active drawable with a fully opaque icon; any other
		// value gives the plain drawable with icon alpha 150.
		updateLikeState(
			likeIcon,
			likeButton,
			user.ownLike == 1 ? R.drawable.circle_blue_button_active : R.drawable.circle_blue_button,
			user.ownLike == 1
		);

		// кнопка Чат
		ViewGroup chatContainer = (ViewGroup) rootView.findViewById(R.id.btn_chat_container);
		ViewGroup favContainer = (ViewGroup) rootView.findViewById(R.id.btn_fav_container);
		favIcon = (ImageView) rootView.findViewById(R.id.otheruser_photoalbum_fullscreen_btn_favourite_icon);
		favButton = (ImageButton) rootView.findViewById(R.id.otheruser_photoalbum_fullscreen_btn_favourite);
		// Mode 1 swaps the chat button for a favourite toggle. Every other mode shows chat.
		if (mode == 1) {
			favContainer.setVisibility(View.VISIBLE);
			chatContainer.setVisibility(View.GONE);
			favButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (rootView.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).getAlpha() < 0.1f) return;
					if (busy) return;
					if (!isReady()) return;
					// Passes the toggled value, so an already favourite user makes sendFavourite
					// request "res".
					sendFavourite(!user.favourite);
					setReady(false);
				}
			});
			updateLikeState(
				favIcon,
				favButton,
				user.isFavourite() ? R.drawable.circle_green_button_active : R.drawable.circle_green_button,
				user.isFavourite()
			);
		} else {
			favContainer.setVisibility(View.GONE);
			chatContainer.setVisibility(View.VISIBLE);
			rootView.findViewById(R.id.otheruser_photoalbum_fullscreen_btn_chat).setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (rootView.findViewById(R.id.otheruser_photoalbum_buttons_wrapper).getAlpha() < 0.1f) return;
					if (!isReady()) return;
					// A current user who is not live is sent to phone entry. A user who is neither
					// a star nor allowed to message this user gets the restriction popup. Neither
					// path calls setReady(false), so the button stays usable.
					if (!LPApplication.getInstance().getApiClient().getCurrentUser().isLiveUser) {
						UserHomeActivity.getInstance().showPhoneEntry();
						return;
					} else if (!LPApplication.getInstance().getApiClient().getCurrentUser().isStar && !user.isMessagingAllowed()) {
						UserHomeActivity.getInstance().showChatRestrictionPopup(user);
						return;
					}
					ChatFragment fragment = new ChatFragment();
					fragment.setOtherUser(user);
					UserHomeActivity.showFragment(fragment, "ru.zendavex.ui.CurrentChatFragment", false);
					setReady(false);
					LPApplication.logEvent("profile_message", null);
				}
			});
		}
	}

	/**
	 * Applies one toggle's look: the button gets the given drawable, and the icon alpha is 255
	 * when on and 150 when off. Null views are skipped.
	 */
	private void updateLikeState(final ImageView updatedImage, final ImageButton updatedButton, final int updatedImageRes, final boolean alpha) {
		if (updatedImage != null) {
			if (alpha) {
				updatedImage.setAlpha(255);
			} else {
				updatedImage.setAlpha(150);
			}
		}
		if (updatedButton != null) {
			updatedButton.setImageResource(updatedImageRes);
		}
	}

	/**
	 * Posted to the UI thread because callers include network callbacks. It reads user.isOwnLiked
	 * when it runs, not when it is posted.
	 */
	private void refreshLikeIcon() {
		if (getActivity() == null) return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (user == null) return;
				updateLikeState(
					likeIcon,
					likeButton,
					user.isOwnLiked() ? R.drawable.circle_blue_button_active : R.drawable.circle_blue_button,
					user.isOwnLiked()
				);
			}
		});
	}

	/**
	 * Does nothing outside mode 1, because only that mode shows the favourite button.
	 */
	private void refreshFavIcon() {
		if (getActivity() == null) return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mode != 1 || user == null) return;
				updateLikeState(
					favIcon,
					favButton,
					user.isFavourite() ? R.drawable.circle_green_button_active : R.drawable.circle_green_button,
					user.isFavourite()
				);
			}
		});
	}

	/**
	 * Votes for the user and for the photo on the current pager page, sending photo id 0 when the
	 * adapter has no photo there. busy and the spinner cover the request.
	 */
	private void sendLike(final String likeNum) {
		Log.e(TAG, "start like:" + likeNum);
		if (user == null) return;
		if (user.login == null) return;
		if (likeNum == null) return;
		final View loadingView = rootView.findViewById(R.id.loading_round_like);
		busy = true;
		loadingView.setVisibility(View.VISIBLE);
		Log.e(TAG, "start like, likeNum " + likeNum + " user.ownLike:" + user.ownLike);
		VoteSympathy vote = new VoteSympathy();
		int pos = viewPager.getCurrentItem();
		int userPhotoId =
				photoAdapter.getPhoto(pos) != null ?
						photoAdapter.getPhoto(pos).photoId :
						0;
		vote.voteSympathy(activity, new VoteListener() {

            @Override
            public void onSuccess(String requestResult) {
                // The reply text is parsed as the new ownLike; for example "1" turns the like
                // button active once refreshLikeIcon runs.
                user.ownLike = Integer.valueOf(requestResult);
                Log.e(TAG, "end like, user.ownLike " + user.ownLike);
                hideLoading(loadingView);
                refreshLikeIcon();

                LPApplication.logEvent("profile_like", null);

                setReady(true);
                // When both sides now have like value 1, the mutual sympathy popup is shown.
                if (user.ownLike == 1 && user.userLike == 1) {
                    UserHomeActivity.getInstance().showMutualSympathyPopup(user);
                }
                busy = false;
            }

            @Override
            public void onError(ApiResponse response) {
                // Errors only hide the spinner and clear busy; ownLike and the icon stay as they
                // were.
                hideLoading(loadingView);
                busy = false;
            }
        }, user.login, likeNum, String.valueOf(userPhotoId));
	}

	/**
	 * Hides the spinner through the UI thread and then through the view's own queue. Nothing
	 * happens once the fragment is detached.
	 */
	private void hideLoading(final View loadingView) {
		if (getActivity() == null) return;
		getActivity().runOnUiThread(new Runnable() {
			@Override
			public void run() {
				loadingView.post(new Runnable() {
					@Override
					public void run() {
						loadingView.setVisibility(View.INVISIBLE);
					}
				});
			}
		});
	}

	/**
	 * Sends the favourite change without a busy flag. The spinner, setReady(true) and the icon
	 * refresh all happen in onResult, whatever the server answered.
	 */
	private void sendFavourite(final boolean favourite) {
		Log.e(TAG, "start fav");
		if (user == null || user.login == null) return;
		final View loadingView = rootView.findViewById(R.id.loading_round_fav);
		loadingView.setVisibility(View.VISIBLE);
		Log.e(TAG, "start fav, fav " + favourite);
		new ProgressTask(null) {

			private ApiResponse result = null;

			@Override
			protected Object doInBackground(Object[] params) {
				return runInBackground((String[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				onResult((String) result);
			}

			protected String runInBackground(String... params) {

				// Parameters are the login and "fav" or "res". On success user.favourite is
				// flipped rather than set to the requested value.
				result = LPApplication.getInstance().getApiClient().sendMapiParam(
						params[0], params[1]
				);

				if (!result.success) {
					Log.e(TAG, "errno " + result.code + ", " + result.message);
				} else {
					user.favourite = !user.favourite;
				}
				return null;
			}

			protected void onResult(String result) {
				// onPostExecute is overridden to route here, so the base class's post-execute work
				// is called explicitly.
				super.onPostExecute(result);

				Log.e(TAG, "end fav, fav " + favourite);
				refreshFavIcon();
				setReady(true);
				hideLoading(loadingView);
			}
		}.execute(new String[]{
				user.login, favourite ? "fav" : "res"
		});
	}

	@Override
	public void onConfigurationChanged(Configuration config) {
		if (getActivity() == null || config == null) return;
		if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
			ViewGroup bottomButtons = (ViewGroup) rootView.findViewById(R.id.otheruser_photoalbum_buttons_wrapper);
			setButtonSize(
				bottomButtons,
				getResources().getDimensionPixelSize(R.dimen.view_user_button_size_land)
			);
			if (!LPApplication.isTablet) {
				ViewGroup.MarginLayoutParams upParams = (ViewGroup.MarginLayoutParams) rootView.findViewById(R.id.otheruser_photoalbum_fullscreen_tab_row_up_panel).getLayoutParams();
				upParams.rightMargin = LPApplication.getInstance().dpToPx(90);

				ViewGroup.MarginLayoutParams bottomParams = (ViewGroup.MarginLayoutParams) rootView.findViewById(R.id.otheruser_photoalbum_fullscreen_rel_lay_bottom_panel).getLayoutParams();
				bottomParams.rightMargin = LPApplication.getInstance().dpToPx(90);

				RelativeLayout.LayoutParams bottomRelParams = (RelativeLayout.LayoutParams) bottomButtons.getLayoutParams();
				// removeRule exists only from API 17. On older versions the earlier rule stays set
				// alongside the new ones.
				if (Build.VERSION.SDK_INT >= 17) bottomRelParams.removeRule(RelativeLayout.ABOVE);
				bottomRelParams.addRule(
					RelativeLayout.ALIGN_TOP,
					R.id.otheruser_photoalbum_fullscreen_tab_row_up_panel
				);
				bottomRelParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				bottomButtons.setLayoutParams(bottomRelParams);
			}
		} else {
			ViewGroup bottomButtons = (ViewGroup) rootView.findViewById(R.id.otheruser_photoalbum_buttons_wrapper);
			setButtonSize(
				bottomButtons,
				getResources().getDimensionPixelSize(R.dimen.view_user_button_size_port)
			);
			if (!LPApplication.isTablet) {
				ViewGroup.MarginLayoutParams upParams = (ViewGroup.MarginLayoutParams) rootView.findViewById(R.id.otheruser_photoalbum_fullscreen_tab_row_up_panel).getLayoutParams();
				upParams.rightMargin = LPApplication.getInstance().dpToPx(0);

				ViewGroup.MarginLayoutParams bottomParams = (ViewGroup.MarginLayoutParams) rootView.findViewById(R.id.otheruser_photoalbum_fullscreen_rel_lay_bottom_panel).getLayoutParams();
				bottomParams.rightMargin = LPApplication.getInstance().dpToPx(0);

				RelativeLayout.LayoutParams bottomRelParams = (RelativeLayout.LayoutParams) bottomButtons.getLayoutParams();
				// Drops the landscape bottom anchor on API 17 and later before the portrait rules
				// are added.
				if (Build.VERSION.SDK_INT >= 17) bottomRelParams.removeRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				bottomRelParams.addRule(
					RelativeLayout.BELOW,
					R.id.otheruser_photoalbum_fullscreen_tab_row_up_panel
				);
				bottomRelParams.addRule(
					RelativeLayout.ABOVE,
					R.id.otheruser_photoalbum_fullscreen_rel_lay_bottom_panel
				);
				bottomButtons.setLayoutParams(bottomRelParams);
			}
		}
	}

	/**
	 * Walks nested groups recursively and makes every ImageButton at any depth a square of the
	 * given size; other views keep their size.
	 */
	private void setButtonSize(final ViewGroup group, final int size) {
		for (int i = 0, count = group.getChildCount(); i < count; ++i) {
			View view = group.getChildAt(i);
			if (view instanceof ImageButton) {
				ViewGroup.LayoutParams params = view.getLayoutParams();
				params.width = size;
				params.height = size;
				view.setLayoutParams(params);
			} else if (view instanceof ViewGroup) {
				setButtonSize((ViewGroup) view, size);
			}
		}
	}

	/**
	 * Records the current photo ids, then loads either all of the user's photos (null or main
	 * album) or just the given album's photos. Results are saved locally and shown through
	 * updateUi only when the ids changed.
	 */
	private void loadPhotos(final Album album) {

		if (user == null) {
			Log.e(TAG, "loadUserPhotos: user is null");
			return;
		}

		// The snapshot is taken before the request, so photosMatch compares against what the pager
		// was showing.
		photoIds.clear();
		if (album != null) {
			for (Photo photo : album.photos) {
				photoIds.add(photo.photoId);
			}
		}

		if (album == null || album.main) {
			new ProgressTask(null) {

				@Override
				protected Object doInBackground(Object[] params) {
					return loadPhotosInBackground((Void[]) params);
				}

				@Override
				protected void onPostExecute(Object result) {
					onResult((ApiResponse) result);
				}

				protected ApiResponse loadPhotosInBackground(Void... params) {
					ApiResponse result = LPApplication.getInstance().getApiClient().loadUserPhotos(user);
					if (result.success) {
						user.saveAlbumsAndBlocks();
					}
					return result;
				}

				protected void onResult(ApiResponse result) {
					super.onPostExecute(result);
					if (result.success) {
						OtherUserPhotoFragment.this.album = user.mainAlbum;
						// An empty main album is matched by an empty snapshot (both sizes 0), so
						// updateUi is skipped; the progress stub is hidden here instead.
						if (OtherUserPhotoFragment.this.album.photos.size() == 0) {
							rootView.findViewById(R.id.image_loader_progress_stub).setVisibility(View.INVISIBLE);
						}
						// Only an existing like needs an icon refresh, because the starting look
						// already covers the unliked state.
						if (user.ownLike == 1) {
							refreshLikeIcon();
						}
						updateUserInfo();
						profileEnabled = true;
						if (OtherUserPhotoFragment.this.getActivity() != null) {
							OtherUserPhotoFragment.this.getActivity().supportInvalidateOptionsMenu();
						}
						// For example, snapshot [5, 7] against server [5, 7, 9] fails the size
						// check, so the pager is rebuilt.
						if (!photosMatch(OtherUserPhotoFragment.this.album)) {
							updateUi();
						}
					}
				}
			}.executeThreadPool(new Void[0]);
		} else {
			// The field points at the requested album before the reply, so onSaveInstanceState can
			// store it during the load.
			OtherUserPhotoFragment.this.album = album;
			new ProgressTask(null) {

				@Override
				protected Object doInBackground(Object[] params) {
					return loadPhotosInBackground((Void[]) params);
				}

				@Override
				protected void onPostExecute(Object result) {
					onResult((ApiResponse) result);
				}

				protected ApiResponse loadPhotosInBackground(Void... params) {
					ApiResponse result = LPApplication.getInstance().getApiClient().loadAlbumPhotos(user, album, null);
					if (result.success) {
						Log.v("TEST", "album.size:" + album.photos.size());
						// The album is linked to this user before savePhotos stores it.
						album.otherUser = user;
						album.savePhotos();
					}
					return result;
				}

				protected void onResult(ApiResponse result) {
					super.onPostExecute(result);
					if (result.success) {
						OtherUserPhotoFragment.this.album = album;
						if (!photosMatch(OtherUserPhotoFragment.this.album)) {
							updateUi();
						}
					}
				}
			}.executeThreadPool(new Void[0]);
		}
	}

	/**
	 * Compares ids position by position, so [3, 4] against [4, 3] counts as a change. The album
	 * must be non-null.
	 */
	private boolean photosMatch(final Album album) {
		if (photoIds.size() != album.photos.size()) return false;
		for (int i = 0; i < photoIds.size(); ++i) {
			if (photoIds.get(i) != album.photos.get(i).photoId) return false;
		}
		return true;
	}

	/**
	 * Fetches the user's contact flags with no dialog. The url field of the reply is parsed as
	 * JSON, and the first "user" entry's fid sets the flags. Any exception is logged and replaced
	 * by an empty ApiResponse.
	 */
	private void loadContact(final String login) {
		new ProgressTask(null) {

			@Override
			protected void onPreExecute() {
				showDialog = false;
				super.onPreExecute();
			}

			@Override
			protected Object doInBackground(Object[] params) {
				return loadPhotosInBackground((Void[]) params);
			}

			@Override
			protected void onPostExecute(Object result) {
				onResult((ApiResponse) result);
			}

			protected ApiResponse loadPhotosInBackground(Void... params) {
				ApiResponse result;
				try {

					result = LPApplication.getInstance().getApiClient().requestUserInfo(
							login
					);

					if (!result.success) {
						Log.e(TAG, "can not load contact, " + result.message);
					} else {
						JSONObject json = new JSONObject(result.url);
						if (json.has("user") && json.optJSONArray("user").length() > 0) {
							// fid 2 means favourite, 3 blocked and 4 deleted; any other value,
							// including a missing one (0), clears all three.
							int fid = json.optJSONArray("user").getJSONObject(0).optInt("fid", 0);
							user.favourite = fid == 2;
							user.blocked = fid == 3;
							user.userDeleted = fid == 4;

							if (UserHomeActivity.getInstance() != null) {
								// The icon refresh is sent to the UI thread because this code runs
								// in the background task.
								UserHomeActivity.getInstance().asyncHelper.runOnUi(new Runnable() {
									@Override
									public void run() {
										refreshFavIcon();
									}
								});
							}
							// Set only when a user entry was present, so a reply with an empty
							// "user" array leaves the manage item disabled.
							contactLoaded = true;
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "", e);
					result = new ApiResponse();
				}

				return result;
			}

			protected void onResult(ApiResponse result) {
				super.onPostExecute(result);
				if (OtherUserPhotoFragment.this.getActivity() != null) {
					// Redraws the menu after every reply so the manage item picks up
					// contactLoaded.
					OtherUserPhotoFragment.this.getActivity().supportInvalidateOptionsMenu();
				}
			}
		}.executeThreadPool(new Void[0]);
	}

	/**
	 * Shows a 1-based counter: page 0 of 5 reads "1/5", or "1 / 5" in the action bar in mode 2. An
	 * empty adapter shows the no-photos text instead.
	 */
	private void updatePosition() {
		rootView.findViewById(R.id.otheruser_photoalbum_buttons).setVisibility(View.VISIBLE);
		int currentItem = viewPager.getCurrentItem() + 1;
		int size = photoAdapter.getCount();
		if (size != 0) {
			if (mode == 2) {
				countText = (currentItem + " / " + size);
				if (getActivity() != null) {
					getActivity().supportInvalidateOptionsMenu();
				}
			} else {
				positionText.setText(currentItem + "/" + size);
			}
		} else {
			positionText.setText(R.string.str_cant_photo);
		}
		rootView.findViewById(R.id.countPhotosLayout).setVisibility(View.VISIBLE);
	}

	/**
	 * Pushes the album and the user's avatar index into the adapter, jumps to currentPosition and
	 * refreshes the counter. It does nothing without a UserHomeActivity instance, and any
	 * exception is logged, not thrown.
	 */
	private void updateUi() {

		if (UserHomeActivity.getInstance() == null) return;

		try {
			if (getActivity() != null) {
				getActivity().supportInvalidateOptionsMenu();
			}
			if (album == null) {
				Log.e(TAG, "updateUi: album is null");
				return;
			}
			Log.e(TAG, "updateUi: userAlbum.photos.size() " + album.photos.size());
			photoAdapter.updatePhotos(album, user.avatarPhotoIndex);
			photoAdapter.notifyDataSetChanged();
			viewPager.setCurrentItem(currentPosition);
			updatePosition();
			if (album.photos.size() > 0) {
				rootView.findViewById(R.id.stub).setVisibility(View.GONE);
				rootView.findViewById(R.id.image_loader_progress_stub).setVisibility(View.GONE);
			}
			// The progress stub is hidden even for an empty album; the default-avatar stub stays
			// visible in that case.
			rootView.findViewById(R.id.image_loader_progress_stub).setVisibility(View.GONE);
		} catch (Exception e) {
			Log.e(TAG, "", e);
		}
	}

	private void updateUserInfo() {
		// Falls back to the fixed Russian "name unknown" text when name is null; otherwise shows
		// the trimmed name, a comma and the age.
		String name = user.name == null ? "имя неизвестно" : (user.name.trim() + ", " + user.age);
		TextView textView = (TextView) rootView.findViewById(R.id.action_bar_user_name_status_row);
		textView.setText(name);

		ImageView onlineIcon = (ImageView) rootView.findViewById(R.id.search_online);
		onlineIcon.setImageResource(user.getOnlineIconRes(false));

		TextView tvDistance = (TextView) rootView.findViewById(R.id.otheuser_photoalbum_fullscreen_tv_distance);
		String distanceStr = LPApplication.getInstance().formatDistance(user.distance);
		// Distance is shown only when the formatted text is non-null and not blank; otherwise it
		// is made invisible but keeps its space.
		if (distanceStr != null && distanceStr.trim().length() > 0) {
			tvDistance.setText(distanceStr);
			tvDistance.setVisibility(View.VISIBLE);
		} else {
			tvDistance.setVisibility(View.INVISIBLE);
		}

		textView = (TextView) rootView.findViewById(R.id.otheuser_photoalbum_fullscreen_tv_status);
		textView.setText(user.getStatusHtml());

		if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 120 with RESULT_OK is only logged.
		if (requestCode == 120 && resultCode == Activity.RESULT_OK) {
			Log.e(TAG, "complain send");
		}
	}

	/**
	 * Returns the current display mode.
	 */
	public int initState() {
		return mode;
	}

	@Override
	public void onVisible() {

	}

	/**
	 * Clears padding, then reapplies the orientation layout 150 ms later.
	 */
	@Override
	public void applyTopPadding() {
		rootView.setPadding(0, 0, 0, 0);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				onConfigurationChanged(LPApplication.configuration);
			}
		}, 150);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Padding is cleared again on each resume.
		rootView.setPadding(0, 0, 0, 0);
	}

	@Override
	public boolean prepareMenu(final Menu menu) {
		if (getActivity() == null || user == null) return true;

		if (mode != 2 && mode != 3) {
			menu.add(Menu.NONE, 2, Menu.NONE, LPApplication.getInstance().getString(R.string.str_action_bar_menu_user_profile)).setIcon(R.drawable.img_profile_tab_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.findItem(2).setEnabled(profileEnabled);
			menu.findItem(2).getIcon().setAlpha(profileEnabled ? 255 : 100);

			menu.add(Menu.NONE, 3, Menu.NONE, LPApplication.getInstance().getString(R.string.str_action_bar_menu_user_profile)).setIcon(R.drawable.profile_popup_menu_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.findItem(3).setEnabled(contactLoaded);
			menu.findItem(3).getIcon().setAlpha(contactLoaded ? 255 : 100);
		} else if (mode == 2) {
			MenuItem item = menu.add(Menu.NONE, 2, Menu.NONE, getString(R.string.str_action_bar_menu_user_profile));
			View viewUser = getActivity().getLayoutInflater().inflate(R.layout.action_bar_view_user, null);
			item.setActionView(viewUser);
			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			TextView count = (TextView) viewUser.findViewById(R.id.album_count);
			count.setText(countText);
			count.setVisibility(View.VISIBLE);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Opens the profile only when it is enabled and ready. This screen is added with true as
		// the third argument, where the other screens here pass false.
		if (item.getItemId() == 2) {
			if (profileEnabled && user != null && isReady()) {
				final UserProfileFragment fragment = new UserProfileFragment();
				fragment.setUser(user);
				fragment.setMode(mode);
				if (mode == 5) {
                    fragment.hasOptionsMenu = true;
                }
				UserHomeActivity.showFragment(fragment, "ru.zendavex.ui.OtherUserProfileFragment", true);
				setReady(false);
			}
			return true;
		} else if (item.getItemId() == 3) {
			// The manage popup needs contact info loaded and no request running; it is anchored on
			// the activity's view whose id equals the item id.
			if (busy || !contactLoaded) return false;
			if (user == null) return false;
			if (!isReady()) return false;
			PopupMenu popupMenu = new PopupMenu(activity, getActivity().findViewById(item.getItemId()));
			MenuInflater menuInflater = popupMenu.getMenuInflater();
			menuInflater.inflate(R.menu.manage_user_menu, popupMenu.getMenu());
			// Only the applicable entry of each pair stays: "remove from favourites" for a
			// favourite user, "unblock" for a blocked user.
			if (user.isFavourite()) {
				popupMenu.getMenu().removeItem(R.id.user_to_favorite);
			} else {
				popupMenu.getMenu().removeItem(R.id.user_from_favorite);
			}
			if (user.isBlocked()) {
				popupMenu.getMenu().removeItem(R.id.user_block);
			} else {
				popupMenu.getMenu().removeItem(R.id.user_unblock);
			}

			popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					switch (item.getItemId()) {
						case R.id.user_show_complain:
							ComplainsFragment fragment = new ComplainsFragment();
							fragment.setOtherUserLogin(user.login);
							UserHomeActivity.showFragment(fragment, "ru.zendavex.ui.ComplainsFragment", false);
							LPApplication.logEvent("messenger_complain", null);
							break;
						case R.id.user_to_favorite:
						case R.id.user_from_favorite:
							// "fav" or "res". On success favourite is flipped and the blocked and
							// deleted flags are cleared, matching the exclusive fid values.
							final String mode = item.getItemId() == R.id.user_to_favorite ? "fav" : "res";
							new ProgressTask(null) {

								private ApiResponse result = null;

								@Override
								protected void onPreExecute() {
									// Runs without a dialog or progress view. busy is set after
									// the base setup and cleared in onResult.
									showDialog = false;
									setShowProgress(false);
									super.onPreExecute();
									busy = true;
								}

								@Override
								protected Object doInBackground(Object[] params) {
									return runInBackground((String[]) params);
								}

								@Override
								protected void onPostExecute(Object result) {
									onResult((String) result);
								}

								protected String runInBackground(String... params) {

									result = LPApplication.getInstance().getApiClient().sendMapiParam(
											params[0], params[1]
									);

									if (!result.success) {
										Log.e(TAG, "errno " + result.code + ", " + result.message);
									} else {
										user.favourite = !user.favourite;
										user.blocked = false;
										user.userDeleted = false;

										LPApplication.logEvent("messenger_fav", null);
									}
									return null;
								}

								protected void onResult(String result) {
									super.onPostExecute(result);
									refreshFavIcon();
									busy = false;
								}
							}.execute(new String[]{
									user.login, mode
							});
							break;
						case R.id.user_block:
						case R.id.user_unblock:
							// "blk" or "res". On success blocked is flipped and the favourite and
							// deleted flags are cleared.
							final String mode1 = item.getItemId() == R.id.user_block ? "blk" : "res";
							new ProgressTask(null) {

								private ApiResponse result = null;

								@Override
								protected void onPreExecute() {
									showDialog = false;
									setShowProgress(false);
									super.onPreExecute();
									busy = true;
								}

								@Override
								protected Object doInBackground(Object[] params) {
									return runInBackground((String[]) params);
								}

								@Override
								protected void onPostExecute(Object result) {
									onResult((String) result);
								}

								protected String runInBackground(String... params) {

									result = LPApplication.getInstance().getApiClient().sendMapiParam(
											params[0], params[1]
									);

									if (!result.success) {
										Log.e(TAG, "errno " + result.code + ", " + result.message);
									} else {
										user.blocked = !user.blocked;
										user.favourite = false;
										user.userDeleted = false;

										LPApplication.logEvent("messenger_ban", null);
									}
									return null;
								}

								protected void onResult(String result) {
									super.onPostExecute(result);
									refreshFavIcon();
									busy = false;
								}
							}.execute(new String[]{
									user.login, mode1
							});
							break;
					}
					return true;
				}
			});
			popupMenu.show();
		}

		return false;
	}

	@Override
	public String getTitle() {
		// Returns null until a named user is attached to an activity.
		if (getActivity() == null || user == null || user.name == null) return null;
		
		// Age is appended only from 18 up, so "Name, 25" but just "Name" at 17.
		return user.name + (user.age >= 18 ? ", " + user.age : "");
	}

	/**
	 * Prefers the locally stored copy found by uid. That copy enables both menu items and sets
	 * album to its main album, replacing any earlier setAlbum. An unknown user is kept as given,
	 * with both items disabled, and is saved with its albums.
	 */
	public void setUser(final OtherUser user) {
		OtherUser fromDb = new Select().from(OtherUser.class).where("uid = ?", user.userId).executeSingle();
		if (fromDb != null) {
			fromDb.loadAlbumsAndBlocks();
			this.user = fromDb;
			profileEnabled = true;
			contactLoaded = true;
			if (getActivity() != null) {
				getActivity().supportInvalidateOptionsMenu();
			}
			album = this.user.mainAlbum;
		} else {
			this.user = user;
			profileEnabled = false;
			contactLoaded = false;
			this.user.saveAlbumsAndBlocks();
		}
	}

	@Override
	public void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);

		// Ids are stored only for rows that have a database id, since the restore in onCreateView
		// loads by id.
		if (user != null && user.getId() != null) {
			outState.putLong("other_user_id", user.getId());
		}
		if (album != null && album.getId() != null) {
			outState.putLong("other_user_album_id", album.getId());
		}
		outState.putInt("mode", mode);
	}

	/**
	 * Overwritten by setUser when the user is found in the database, so it should be called after
	 * setUser.
	 */
	public void setAlbum(final Album album) {
		this.album = album;
	}

	/**
	 * Takes effect the next time updateUi fills the pager.
	 */
	public void setPosition(final int position) {
		this.currentPosition = position;
	}

}

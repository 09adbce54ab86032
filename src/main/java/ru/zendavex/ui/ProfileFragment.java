/*
 * Shows the signed-in user's own profile screen: it binds the cached current user's status,
 * location, premium state, rank bar and wallet balance into the layout, and wires taps that open
 * other screens through UserHomeActivity.showFragment. onCreateView binds the cached user first
 * and then calls refreshProfile, which reloads profile, albums and photos in the background and
 * either rebinds everything or resumes a camera or gallery action recorded in pendingAction. The
 * add-photo button works with the base class's selectedAlbum and uploadTask, and initState,
 * releaseState and onPhotoAdded switch it between its add and cancel looks. Gifts are paged into a
 * horizontal list by the inner GiftsLoadingAdapter.
 */
package ru.zendavex.ui;

import android.content.Context;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.gamemeet.datingapp.best.date.R;
import com.melvonex.adapter.EndlessAdapter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import it.sephiroth.android.library.widget.HListView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.http.message.BasicNameValuePair;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.ApiClient;
import ru.zendavex.adapter.Appender;
import ru.zendavex.adapter.HorizontalGiftAdapter;
import ru.zendavex.adapter.HorizontalPhotoAdapter;
import ru.zendavex.callbacks.CountingLoadListener;
import ru.zendavex.social.GiftManager;
import ru.zendavex.data.Album;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.photo.UserPhoto;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.ProgressTask;

/**
 * Profile screen of the current user, shown inside UserHomeActivity; most navigation taps are
 * guarded by isReady() and followed by setReady(false).
 */
public class ProfileFragment extends BaseFragment2 {

    public HListView photoList;
    public HorizontalPhotoAdapter photoAdapter;
    private ImageButton addPhotoButton;
    // 0: nothing pending, 1: take a camera shot, 2: pick from gallery
    private int pendingAction = 0;
    private WeakReference<android.support.v4.app.Fragment> fragmentRef = new WeakReference<>(this);
    private User user;
    /**
     * Created only when the user has gifts; it stays null otherwise.
     */
    private GiftsLoadingAdapter giftAdapter;

    public ProfileFragment() {
        // Sets the options-menu flag inherited from BaseFragment2.
        hasOptionsMenu = true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        LPApplication.trackScreen("Profile");
        // Inflated with a null parent, so layout params on the layout's root element are not
        // applied from a container.
        rootView = inflater.inflate(R.layout.fragment_my_profile, null);
        context = getActivity();

        // The activity's static contentView is set before onDataReady() is called, so the activity
        // works with this fragment's view.
        UserHomeActivity.contentView = rootView;
        UserHomeActivity.getInstance().onDataReady();

        // Taken from the ApiClient cache; the binding code below dereferences it without a null
        // check, so a signed-in user must already be loaded.
        user = LPApplication.getInstance().getApiClient().getCurrentUser();
        bindProfileFields();

        rootView.findViewById(R.id.wallet).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isReady()) {
                    LPApplication.logEvent("myprofile_show_wallet", null);
                    LPApplication.getInstance().getApiClient().setNotify("paysource", "18");

                    // Google Play billing counts as available only when Play services are present
                    // and billing is ready, its helper exists and the inventory is loaded;
                    // otherwise billing setup is started, so a later tap may find it ready.
                    boolean googlePlayAvailable = false;
                    if (LPApplication.playServicesAvailable) {
                        if (LPApplication.billingReady && LPApplication.billingHelper != null && LPApplication.inventoryLoaded) {
                            googlePlayAvailable = true;
                        } else {
                            LPApplication.getInstance().initInAppBilling();
                        }
                    }

                    // Phone and card payment both depend only on the current user being in the
                    // home country; with no current user both are false.
                    boolean paymentForPhoneAvaility = (LPApplication.getInstance().getApiClient().getCurrentUser() != null && LPApplication.getInstance().getApiClient().getCurrentUser().isHomeCountry()) ? true : false;
                    boolean creditCardPaymentAvaility = (LPApplication.getInstance().getApiClient().getCurrentUser() != null && LPApplication.getInstance().getApiClient().getCurrentUser().isHomeCountry()) ? true : false;

                    // With no method at all the wallet is not opened; when only Play billing is
                    // missing, the reason is shown as a toast for a missing or outdated service,
                    // and the wallet still opens with the other methods.
                    if (!googlePlayAvailable && !paymentForPhoneAvaility && !creditCardPaymentAvaility) {
                        LPApplication.getInstance().showToast(R.string.err_any_payment_method_is_absent);
                        return;
                    } else if (!googlePlayAvailable) {
                        int checkResult = GooglePlayServicesUtil.isGooglePlayServicesAvailable(LPApplication.getInstance());
                        switch (checkResult) {
                            case ConnectionResult.SERVICE_MISSING:
                                LPApplication.getInstance().showToast(R.string.err_play_google_payment_is_absent);
                                break;
                            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                                LPApplication.getInstance().showToast(R.string.err_play_google_payment_need_update);
                                break;
                        }
                    }

                    // The wallet opens on its method selection page unless exactly one method is
                    // available. Example: outside the home country with billing ready the count is
                    // 1, so Google Play is preselected; at home with billing ready the count is 3
                    // and the selection page is kept.
                    int selectedPaymentMethodId = R.id.wallet_page_select_payment_method;
                    if ((googlePlayAvailable ? 1 : 0) + (paymentForPhoneAvaility ? 1 : 0) + (creditCardPaymentAvaility ? 1 : 0) == 1) {
                        if (googlePlayAvailable) {
                            selectedPaymentMethodId = R.id.wallet_page_payment_method_google_play;
                        } else if (paymentForPhoneAvaility) {
                            selectedPaymentMethodId = R.id.wallet_page_payment_method_pay_from_phone;
                        } else if (creditCardPaymentAvaility) {
                            selectedPaymentMethodId = R.id.wallet_page_payment_method_pay_credit_card;
                        }
                    }

                    // The split payment mode narrows the flags only after the page was chosen, so
                    // it affects just which buttons the delayed runnable hides. Example: home
                    // country, PAY_MODE_PHONE, billing not ready: phone and card give a count of
                    // 2, the selection page opens, and the card button is then hidden.
                    if (LPApplication.getInstance().getApiClient().getCurrentUser() != null && LPApplication.getInstance().getApiClient().getCurrentUser().isHomeCountry()) {
                        if (LPApplication.getInstance().getApiClient().getCurrentUser().splitAvailablePaymentSystems == ApiClient.PAY_MODE_PHONE) {
                            creditCardPaymentAvaility = false;
                        } else if (LPApplication.getInstance().getApiClient().getCurrentUser().splitAvailablePaymentSystems == ApiClient.PAY_MODE_CARD) {
                            googlePlayAvailable = false;
                        }
                    }
                    // Final copies so the anonymous Runnable below can capture them.
                    final int _selectedPaymentMethodId = selectedPaymentMethodId;
                    final boolean _googlePlayAvailable = googlePlayAvailable;
                    final boolean _paymentForPhoneAvaility = paymentForPhoneAvaility;
                    final boolean _creditCardPaymentAvaility = creditCardPaymentAvaility;
                    final WalletFragment walletFragment = new WalletFragment();
                    ArrayList params = new ArrayList<>();
                    params.add(new BasicNameValuePair("origin", "wallet"));
                    walletFragment.setPaymentParams(0, "wallet", params);
                    walletFragment.setPaymentMethod(_selectedPaymentMethodId);
                    UserHomeActivity.showFragment(walletFragment, "ru.zendavex.ui.WalletFragment", false);

                    // Waits 300 ms so the wallet fragment has built its controller view, then
                    // hides the buttons of unavailable methods; this is done only on the selection
                    // page.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (_selectedPaymentMethodId == R.id.wallet_page_select_payment_method) {
                                if (!_googlePlayAvailable)
                                    walletFragment.walletController.rootView.findViewById(R.id.method_google_play_btn).setVisibility(View.GONE);
                                if (!_paymentForPhoneAvaility)
                                    walletFragment.walletController.rootView.findViewById(R.id.method_pay_from_phone_btn_container).setVisibility(View.GONE);
                                if (!_creditCardPaymentAvaility)
                                    walletFragment.walletController.rootView.findViewById(R.id.method_pay_credit_card_btn_container).setVisibility(View.GONE);
                            }
                        }
                    }, 300);

                    // Clears the flag that isReady() checks, so this and the other guarded
                    // handlers ignore taps until it is set again.
                    setReady(false);
                }
            }
        });

        // Without gifts the whole gifts block is hidden and no loader or adapter is created.
        if (user.hasGifts) {
            GiftManager loader = new GiftManager(user.login);

            HListView giftList = (HListView) rootView.findViewById(R.id.gifts);
            // The wrapped gift adapter starts empty; GiftsLoadingAdapter fills it page by page.
            HorizontalGiftAdapter adapter = new HorizontalGiftAdapter(getActivity(), new ArrayList<>(), this, giftList);
            giftAdapter = new GiftsLoadingAdapter(getActivity(), adapter, loader, giftList);
            giftList.setAdapter(giftAdapter);
            rootView.findViewById(R.id.all_gifts_container).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (isReady()) {
                        MyGiftsFragment fr = new MyGiftsFragment();
                        fr.setGiftsMode(1);
                        fr.setUserId(user.login);
                        UserHomeActivity.showFragment(fr, "ru.zendavex.ui.MyGiftsFragment", false);
                        setReady(false);
                    }
                }
            });
        } else {
            rootView.findViewById(R.id.all_gifts_container).setVisibility(View.GONE);
        }
        rootView.findViewById(R.id.stickers).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (isReady()) {
                    StickerSetListFragment fr = new StickerSetListFragment();
                    UserHomeActivity.showFragment(fr, "ru.zendavex.ui.StickerSetFragment", false);
                    setReady(false);
                }
            }
        });
        // The premium tap is wired only for non-star users; bindProfileFields also hides the
        // button for star users.
        if (!user.isStar) {
            rootView.findViewById(R.id.button_premium).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isReady()) {
                        ArrayList params = new ArrayList<>();
                        params.add(new BasicNameValuePair("origin", "organic"));
                        params.add(new BasicNameValuePair("event", "purchase"));
                        // The purchase runnable is built and run at once on the UI thread.
                        LPApplication.getInstance().getApiClient().buildPurchaseRunnable(null, 0, false, params).run();
                        setReady(false);
                        LPApplication.logEvent("myprofile_show_premium", null);
                        LPApplication.getInstance().getApiClient().setNotify("paysource", "19");
                    }
                }
            });
        }

        addPhotoButton = (ImageButton) rootView.findViewById(R.id.button_add_photo);
        addPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // while an upload is running the button cancels it
                if (selectedAlbum != null) {
                    // The cancel runs only while the task is in the RUNNING state; with an album
                    // selected but the task not running, the tap does nothing. Clearing
                    // selectedAlbum lets refreshProfile load from the network again.
                    if (uploadTask != null && uploadTask.getStatus() == AsyncTask.Status.RUNNING)
                        new Handler().post(new Runnable() {
                            @Override
                            public void run() {
                                uploadTask.cancelTask();
                                selectedAlbum = null;
                                setReady(false);
                                decodeBitmap();
                                LPApplication.getInstance().showToast(R.string.err_photo_canceled, Toast.LENGTH_LONG);

                                // Restores the add-photo look that initState replaced, as
                                // releaseState and onPhotoAdded also do.
                                addPhotoButton.setImageResource(R.drawable.img_add_photo);
                                addPhotoButton.setAlpha(1f);
                                rootView.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);
                            }
                        });
                } else {
                    PopupMenu popup = new PopupMenu(context, v);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.add_photo_popup_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(final MenuItem item) {
                            // Sets the base class's preSelectedAlbum to the main album before
                            // either action starts.
                            preSelectedAlbum = user.mainAlbum;
                            switch (item.getItemId()) {
                                case R.id.take_camera_shot:
                                    takePhoto();
                                    break;
                                case R.id.select_from_gallery:
                                    pickFromGallery();
                                    break;
                                default:
                                    break;
                            }

                            return true;
                        }
                    });

                    popup.show();
                }
            }
        });

        // The location header is tappable only when the user has coordinates; bindProfileFields
        // also hides the location marker without them.
        if (user.hasCoordinates()) {
            rootView.findViewById(R.id.profile_header_location).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isReady()) {
                        MapViewFragment fr = new MapViewFragment();
                        fr.setUser(user);
                        UserHomeActivity.showFragment(fr, "ru.zendavex.ui.MapViewFragment", false);
                        setReady(false);
                    }
                }
            });
        }

        // Started last, after every view and listener is bound, so the reload's results replace
        // the cached values shown so far.
        refreshProfile();

        return rootView;
    }

    /**
     * Reloads the current user from the server and rebinds the screen; it is skipped when the
     * fragment has no activity.
     */
    private void refreshProfile() {
        if (getActivity() == null)
            return;

        // Shows cached photos at once, before the network reload; runOnUiThread keeps this on the
        // UI thread whichever thread calls refreshProfile. mainAlbum must not be null here.
        if (user != null && (user.mainAlbum.photos.size() > 0 || user.albums.size() > 0)) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    decodeBitmap();
                }
            });
        }

        new ProgressTask<Void, Void, ApiResponse>(context) {
            // прогресс показывать не нужно
            @Override
            protected void onPreExecute() {
                showDialog = false;
                setShowProgress(false);
                super.onPreExecute();
            }

            @Override
            protected ApiResponse doInBackground(Void... params) {
                // The network chain runs only while no photo upload has an album selected; during
                // an upload a default ApiResponse is returned without any request.
                if (selectedAlbum == null) {
                    // Placeholder carrying the no-internet message; it is returned as is when the
                    // connection check fails.
                    ApiResponse apiResponse = new ApiResponse(-1, LPApplication.getInstance().getString(R.string.err_internet_failed), "");
                    // The connection is checked twice: once to show the no-connection notice and
                    // once to decide whether to load the profile.
                    if (!LPApplication.getInstance().getApiClient().checkConnection(false)) {
                        UserHomeActivity.getInstance().showNoConnection();
                    }
                    if (LPApplication.getInstance().getApiClient().checkConnection(false)) {
                        apiResponse = LPApplication.getInstance().getApiClient().loadMyProfile();
                    }
                    // Each step runs only if the one before succeeded, in the order profile,
                    // albums, photos, so the first failing response is the one returned.
                    if (apiResponse.success) {
                        apiResponse = LPApplication.getInstance().getApiClient().loadAlbums();
                    }

                    if (apiResponse.success) {
                        apiResponse = LPApplication.getInstance().getApiClient().loadPhotos();
                    }

                    // The user, with the albums just loaded, is saved only when no camera or
                    // gallery action is waiting.
                    if (apiResponse.success && pendingAction == 0) {
                        LPApplication.getInstance().getApiClient().getCurrentUser().saveAlbumsAndBlocks();
                    }

                    return apiResponse;
                } else {
                    return new ApiResponse();
                }
            }

            @Override
            protected void onPostExecute(final ApiResponse apiResponse) {
                super.onPostExecute(apiResponse);

                // On failure nothing is rebound and pendingAction is kept, so a later successful
                // refresh still resumes the pending action.
                if (apiResponse.success) {
                    // The task can finish after the fragment was removed; nothing is touched then.
                    if (!ProfileFragment.this.isAdded())
                        return;

                    Album album = selectedAlbum;
                    // A pending camera or gallery action is resumed through runWhenAttached
                    // instead of rebinding; with no pending action the photos and fields are
                    // rebound and the activity's shared adapter is notified.
                    if (pendingAction == 1) {
                        UserHomeActivity.getInstance().asyncHelper.runWhenAttached(new Runnable() {
                            @Override
                            public void run() {
                                preSelectedAlbum = user.mainAlbum;
                                takePhoto();
                            }
                        });
                    } else if (pendingAction == 2) {
                        UserHomeActivity.getInstance().asyncHelper.runWhenAttached(new Runnable() {
                            @Override
                            public void run() {
                                preSelectedAlbum = user.mainAlbum;
                                pickFromGallery();
                            }
                        });
                    } else {
                        decodeBitmap();
                        bindProfileFields();
                        if (UserHomeActivity.getInstance() != null) {
                            UserHomeActivity.adapter.notifyDataSetChanged();
                        }
                    }

                    // Cleared after any successful load, so a pending action is resumed only once.
                    setPendingAction(0);
                }
            }
        }.executeThreadPool();
    }

    /**
     * Copies the user's fields into the views and sets their listeners; it runs at creation and
     * after each successful refresh, and each new listener replaces the one set before.
     */
    private void bindProfileFields() {
        final EditText statusEdit = (EditText) rootView.findViewById(R.id.status);
        statusEdit.setText(user.getStatusHtml());
        // The edit is stored only when focus leaves the field and the trimmed text differs from
        // user.status, which must not be null; it is only marked as changed here, not sent.
        // Example: "hi " against "hi" is equal after trimming, so nothing changes.
        statusEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    if (!user.status.equals(statusEdit.getText().toString().trim())) {
                        Log.v("TEST", "status is changed!");
                        user.status = statusEdit.getText().toString().trim();
                        LPApplication.getInstance().setProfileChanged(true);
                    }
                }
            }
        });
        rootView.findViewById(R.id.status_container).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                statusEdit.requestFocus();
                LPApplication.toggleKeyboard(getActivity(), 1, 0);
                LPApplication.logEvent("myprofile_show_status", null);
            }
        });
        // Tints the row a translucent blue while pressed or moved and white otherwise; returning
        // false leaves the event unconsumed, so the click listener above still fires.
        rootView.findViewById(R.id.status_container).setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
                    v.setBackgroundColor(0x1F33B5E5);
                } else {
                    v.setBackgroundColor(0xFFFFFFFF);
                }
                return false;
            }
        });

        TextView profileHeaderCity = (TextView) rootView.findViewById(R.id.profile_header_city);
        profileHeaderCity.setText(user.buildLocation(context));
        // INVISIBLE rather than GONE keeps the row's layout in place without the marker.
        if (!user.hasCoordinates()) {
            rootView.findViewById(R.id.profile_header_location_item_1).setVisibility(View.INVISIBLE);
        }

        Button premiumButton = (Button) rootView.findViewById(R.id.button_premium);
        TextView premiumExpire = (TextView) rootView.findViewById(R.id.premium_expire);

        // Either the premium button or the premium expiry text is shown, never both.
        if (!user.isStar) {
            premiumButton.setVisibility(View.VISIBLE);
            premiumExpire.setVisibility(View.GONE);
            premiumButton.setEnabled(true);
        } else {
            premiumExpire.setVisibility(View.VISIBLE);
            premiumButton.setVisibility(View.GONE);
            premiumExpire.setText(user.formatEliteExpire());
        }

        TextView positionOnSite = (TextView) rootView.findViewById(R.id.rank_position);
        positionOnSite.setText(String.valueOf(user.positionOnSite));

        // Maps rank into five levels with a bar fill ratio: 0–1 full, 2–10 0.8, 11–50 0.6, 51–80
        // 0.4, 81–100 0.09. Example: rank 30 gives level 2 and a bar 0.6 of the base width. A rank
        // outside 0–100 keeps level 0 with a ratio of 0, so the bar gets zero width.
        int levelOfRank = 0;
        float levelRatio = 0f;
        if (user.rank >= 0 && user.rank <= 1) {
            levelOfRank = 0;
            levelRatio = 1f;
        } else if (user.rank >= 2 && user.rank <= 10) {
            levelOfRank = 1;
            levelRatio = 0.8f;
        } else if (user.rank >= 11 && user.rank <= 50) {
            levelOfRank = 2;
            levelRatio = 0.6f;
        } else if (user.rank >= 51 && user.rank <= 80) {
            levelOfRank = 3;
            levelRatio = 0.4f;
        } else if (user.rank >= 81 && user.rank <= 100) {
            levelOfRank = 4;
            levelRatio = 0.09f;
        }

        TextView rankText = (TextView) rootView.findViewById(R.id.profile_rank_text);
        ImageView rankBar = (ImageView) rootView.findViewById(R.id.profile_rank_bar);
        ImageView rankBase = (ImageView) rootView.findViewById(R.id.profile_rank_base);
        // The rank array must hold at least five entries, since levelOfRank can reach 4.
        CharSequence[] ranks = LPApplication.getInstance().getResources().getTextArray(R.array.rank);
        rankText.setText(ranks[levelOfRank]);
        ViewGroup.LayoutParams layoutParams = rankBar.getLayoutParams();
        ViewGroup.LayoutParams layoutParamsBase = rankBase.getLayoutParams();
        // The bar width is the base width scaled by the ratio. Example: a base width of 200 px and
        // ratio 0.6 give 120 px. The params object is changed in place.
        layoutParams.width = (int) (layoutParamsBase.width * levelRatio);
        // Only the top level (81–100) uses the red bar image.
        if (levelOfRank < 4)
            rankBar.setImageResource(R.drawable.rank_background);
        else
            rankBar.setImageResource(R.drawable.rank_background_red);
        TextView walletAmount = (TextView) rootView.findViewById(R.id.wallet_amount);
        // Shows the balance followed by the wallet unit word, for example "25 " plus that string.
        walletAmount.setText(user.balance + " " + context.getString(R.string.str_wallet_units));

        rootView.findViewById(R.id.menu_up).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayList params = new ArrayList<>();
                params.add(new BasicNameValuePair("origin", "organic_up"));
                // Sends an "up" payment service request with origin "organic_up"; no isReady()
                // guard applies to this tap.
                LPApplication.getInstance().getApiClient().makePaymentServiceRequest(null, "up", params);
                LPApplication.logEvent("upprofile_show", null);
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        if (getActivity() == null || newConfig == null) {
            return;
        }

        // Rebuilds the photo strip after a configuration change; a null activity or config skips
        // it.
        decodeBitmap();
    }

    /**
     * Despite its name it decodes no bitmaps itself: it collects the main album's photos followed
     * by every other album's photos, in order, and sets a new HorizontalPhotoAdapter on the strip.
     * Example: a main album of 2 and albums of 3 and 1 give 6 items. It is synchronized on the
     * fragment because it is called from several callbacks.
     */
    public synchronized void decodeBitmap() {
        ArrayList<Photo> photos = new ArrayList<>();
        photos.addAll(user.mainAlbum.photos);
        for (Album album : user.albums) {
            photos.addAll(album.photos);
        }
        photoList = (HListView) rootView.findViewById(R.id.photoHorizontalList);
        photoList.setAnimationCacheEnabled(false);
        photoList.setScrollingCacheEnabled(false);

        photoAdapter = new HorizontalPhotoAdapter(context, photos, photoList, this);
        View photosContainer = rootView.findViewById(R.id.photos_container);
        // The container is made visible and tappable only when there are photos; an empty list
        // leaves its visibility unchanged.
        if (photos.size() > 0) {
            photosContainer.setVisibility(View.VISIBLE);

            photosContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isReady()) {
                        UserAlbumsFragment fr = new UserAlbumsFragment();
                        UserHomeActivity.showFragment(fr, "ru.zendavex.ui.UserAlbumsFragment", false);
                        setReady(false);
                    }
                }
            });
        }
        photoList.setAdapter(photoAdapter);

        TextView profilePhotosCount = (TextView) rootView.findViewById(R.id.profile_header_photos_count);
        // The count shown is the adapter's item count followed by a label string.
        profilePhotosCount.setText(String.valueOf(photoAdapter.getCount()) + " " + LPApplication.getInstance().getString(R.string.str_other_user_profile_photo_count));
    }

    @Override
    public String getTitle() {
        // Returns null when no application instance exists.
        if (LPApplication.getInstance() != null) {
            return LPApplication.getInstance().getString(R.string.str_user_profile);
        }
        return null;
    }

    @Override
    public void applyTopPadding() {
        // No padding is applied here; the call is used as a cue to reload the profile.
        refreshProfile();
    }

    @Override
    public void onViewShown() {
        super.onViewShown();
        if (!isHidden()) {
            // initPreDrawListener runs first so preDrawListener is set before it is registered;
            // the list layout may be missing, hence the null check.
            initPreDrawListener();
            LinearLayout root = (LinearLayout) rootView.findViewById(R.id.user_photoalbum_gallery_lin_lay_list);
            if (root != null) {
                root.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            }
        }
    }

    /**
     * Callers set 1 or 2 before a refresh so the camera or gallery flow resumes once the reload
     * succeeds.
     */
    public void setPendingAction(int pendingAction) {
        this.pendingAction = pendingAction;
    }

    @Override
    public void onVisible() {

    }

    @Override
    public void onPhotoAdded(Photo photo) {
        // The upload is done: the button returns to its add look and the spinner is hidden.
        addPhotoButton.setImageResource(R.drawable.img_add_photo);
        addPhotoButton.setAlpha(1f);
        rootView.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);

        // The reload runs in the background, while the save below writes the user as currently
        // cached.
        refreshProfile();
        LPApplication.getInstance().getApiClient().getCurrentUser().save();
    }

    @Override
    public void releaseState() {
        // Returns the button to its add look and rebuilds the photo strip from the cached user,
        // without a network reload.
        addPhotoButton.setImageResource(R.drawable.img_add_photo);
        addPhotoButton.setAlpha(1f);
        rootView.findViewById(R.id.photo_loader_progress).setVisibility(View.GONE);
        decodeBitmap();
    }

    @Override
    public void initState() {
        // Upload-in-progress look: a half-transparent cancel image, which the add-photo click
        // handler treats as a cancel button while the upload runs.
        addPhotoButton.setAlpha(0.5f);
        addPhotoButton.setImageResource(R.drawable.img_cancel_photo_upload);

        rootView.findViewById(R.id.photo_loader_progress).setVisibility(View.VISIBLE);
    }

    /**
     * Pages the user's gifts into the wrapped HorizontalGiftAdapter: loadMore asks the loader for
     * gifts and stores each batch in the gifts field, and onAppendSuccess moves that batch into
     * the wrapped adapter and empties the field.
     */
    public class GiftsLoadingAdapter extends EndlessAdapter {
        private List<UserPhoto> gifts = new ArrayList<UserPhoto>();
        /**
         * Set in loadMore and read in onAppendSuccess; true means the batch is the first page.
         */
        private AtomicBoolean firstPage = new AtomicBoolean(true);
        private GiftManager loader;
        private HListView giftList;

        public GiftsLoadingAdapter(Context context, ListAdapter wrapped, GiftManager loader, HListView giftList) {
            super(context, wrapped, R.layout.list_loading);
            this.loader = loader;
            this.giftList = giftList;
        }

        @Override
        protected View createPendingView(ViewGroup parent) {
            // The loading row is hidden, so no placeholder shows while gifts load.
            View v = super.createPendingView(parent);
            if (v != null) {
                v.setVisibility(View.GONE);
            }
            return v;
        }

        @Override
        protected void onAppendFinished() {
            // Appending is turned off once an append finishes.
            setKeepOnAppending(false);
        }

        @Override
        public boolean loadMore() {
            // A loader that has loaded nothing yet marks this batch as the first page.
            firstPage.set(loader.loadedCount == 0);

            loader.loadGifts(
                    new CountingLoadListener() {
                        @Override
                        public int onMessagesLoaded(List result) {
                            if (result != null) {
                                // Each result replaces the stored batch instead of adding to it; a
                                // null result keeps the previous batch.
                                GiftsLoadingAdapter.this.gifts = result;
                            }


                            Log.e("BaseFragment", "loadGifts: " + (result != null ? result.size() : 0) + " items");

                            return GiftsLoadingAdapter.this.gifts.size();
                        }

                        @Override
                        public void onError(ApiResponse apiResponse) {
                            Log.e("BaseFragment", "loadGifts error: " + apiResponse.message);
                        }
                    });

            // The loader's hasMore() answer is the value returned.
            return loader.hasMore();
        }

        @Override
        public void onAppendSuccess() {
            // On the first page the wrapped adapter's old items are dropped, so a reload does not
            // show duplicates.
            if (firstPage.get()) {
                ((HorizontalGiftAdapter) getWrappedAdapter()).getGifts().clear();
            }
            if (gifts.size() > 0) {
                ((Appender) getWrappedAdapter()).addAll(gifts);
                // Emptied after adding so the same batch is not appended again on the next call.
                gifts.clear();
            }
        }
    }
}

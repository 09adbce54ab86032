package ru.zendavex.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.support.design.internal.BottomNavigationItemView;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import com.gamemeet.datingapp.best.date.R;
import com.readystatesoftware.viewbadger.BadgeView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Observer;
import org.json.JSONObject;
import ru.zendavex.adapter.DrawerAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.Event;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.GeoChatMessage;
import ru.zendavex.data.user.User;
import ru.zendavex.utill.AnchoredPopup;
import ru.zendavex.utill.MyTargetAdManager;
import ru.zendavex.utill.ProgressTask;
import ru.zendavex.utill.UiRunQueue;
import ru.zendavex.utill.YandexAdManager;

public class UserHomeActivity extends AppCompatActivity implements Observer
{
   public static volatile DrawerAdapter adapter;

   public static String fragmentTag;

   public static int likeNewCount;

   public static int chatMessageCount;

   public static int notificationCount;

   public static boolean initialized;

   public static final String classNameSecond;

   public static final String classNameThird;

   public static final String classNameFifth;

   public static final String classNameSixth;

   public LPDrawer drawer;

   public FrameLayout loadingRoot;

   public BottomNavigationView bottomNavigation;

   BottomNavigationView.OnNavigationItemSelectedListener navigationListener;

   public boolean active;

   public String currentTag;

   public AnchoredPopup currentPopup;

   public long lastEventTime;

   public ChatMessage chatMessage;

   public MyTargetAdManager adHelper;
   public YandexAdManager appHelper;

   View anchorView;

   PopupWindow popupWindow;

   public BadgeView messagesBadge;
   public BadgeView badgeNotifications;
   public BadgeView badgeOther;

   private android.support.v7.app.b_2 drawerToggle;

   private boolean touchBlocked;

   private final Activity activity = this;

   public UiRunQueue asyncHelper = new UiRunQueue();

   private boolean drawerOpen = false;

   public boolean dialogShowing = false;

   private boolean shown = false;

   public GeoChat geoChat = null;

   public boolean needsRefresh = false;

   public boolean layoutChanged = false;

   boolean busy = false;

   private int selectedMenuId = R.id.action_near_chats;

   /**
    * Returns {size index into Event.widths / Event.dimensions, number of banners side by side}.
    * The second entry of Event.dimensions[index] is the one compared against the screen height.
    */
   private int[] computeBannerSize () {
      int index = -1;
      int multiplicity = 0;

      int screenWidth = LPApplication.displayMetrics.widthPixels;
      // Candidate widths are scanned from the end of Event.widths down to the first one that fits
      // the screen. Phones start at length - 2 and stop at index 0. Tablets start at the last
      // entry and stop at index 2.
      for ( index = Event.widths.length - ( LPApplication.isTablet ? 1 : 2 ); index >= ( LPApplication.isTablet ? 2 : 0 ); index-- ) {
         int currentBannerWidth = Event.widths[index];
         if ( screenWidth < currentBannerWidth ) {
            continue;
         } else {
            float percent = (currentBannerWidth * 1.0f) / (LPApplication.displayMetrics.widthPixels * 1.0f);
            Log.v( "TEST", "screenWidth currentBannerWidth * 100 /  LPApplication.displayMetrics.widthPixels:" + percent );
            // A banner wider than half the screen is shown alone. For example, 600 px on a 1080 px
            // screen gives 0.56, so the multiplicity is 1.
            if ( percent > 0.5 ) {
               multiplicity = 1;
            } else {
               // largest number of banners that still fits the screen in both directions
               int multi = 1;
               while ( Event.widths[index] * ( multi ) < LPApplication.displayMetrics.widthPixels
                     && Event.dimensions[index][1] * ( multi ) < LPApplication.displayMetrics.heightPixels ) {
                  multi++;
               }
               // The loop exits on the first count that no longer fits, so one is subtracted.
               // Because the comparisons are strict, an exact fit is not counted. For example, a
               // 320 px width on a 1080 px wide, tall screen reaches multi = 4 at 1280 px, giving
               // 3 banners.
               multiplicity = multi - 1;
            }
            break;
         }
      }

      // If nothing fits, the loop ends one below its lower bound (-1 on phones, 1 on tablets). The
      // result then falls back to the first size, shown once.
      if ( index == -1 || index < ( LPApplication.isTablet ? 2 : 0 ) ) {
         index = 0;
         multiplicity = 1;
      }

      Log.v( "TEST", "screenWidth:" + screenWidth + " banner width:" + Event
            .widths[index] * multiplicity + " bannerSizeIndex:" + index + " multiplicity:" + multiplicity );

      return new int[]{index, multiplicity};
   }

   /**
    * An "info" event is handled locally with no network call, and the popup state is reset only
    * when data is non-null. Any other type is posted through the API. There, the state is reset
    * only on success or on response code 2, and any other response leaves it set.
    */
   private void handleUserEvent ( final User user, final int eventId, final String type, JSONObject data ) {
      if ( "info".equals( type ) ) {
         user.updateCounters();
         user.notifyUpdated();
         if ( data != null ) {
            popupWindow = null;
            busy = false;
            dialogShowing = false;
            currentPopup = null;
         }
         // processPopupQueue is posted rather than called, so it runs on the main thread after
         // this method returns.
         new Handler( Looper.getMainLooper() ).post( new Runnable() {
            @Override
            public void run () {
               UserHomeActivity.this.processPopupQueue();
            }
         } );
      } else {
         try {
            new ProgressTask<Object>( null ) {
               @Override
               protected ApiResponse doInBackground ( Object... params ) {
                  return LPApplication.getInstance().getApi().postUserEvent( type, eventId );
               }

               @Override
               protected void onPostExecute ( ApiResponse response ) {
                  super.onPostExecute( response );
                  user.updateCounters();
                  user.notifyUpdated();
                  if ( response.success || response.code == 2 ) {
                     new Handler( Looper.getMainLooper() ).post( new Runnable() {
                        @Override
                        public void run () {
                           UserHomeActivity.this.popupWindow = null;
                           UserHomeActivity.this.busy = false;
                           UserHomeActivity.this.dialogShowing = false;
                           UserHomeActivity.this.currentPopup = null;
                           UserHomeActivity.this.processPopupQueue();
                        }
                     } );
                  }
               }
            }.start();
         } catch ( Exception e ) {
            // retry the popup queue later if the request could not be started
            new Handler( Looper.getMainLooper() ).postDelayed( new Runnable() {
               @Override
               public void run () {
                  UserHomeActivity.this.popupWindow = null;
                  UserHomeActivity.this.busy = false;
                  UserHomeActivity.this.dialogShowing = false;
                  UserHomeActivity.this.currentPopup = null;
                  UserHomeActivity.this.processPopupQueue();
               }
            }, 30000L );
         }
      }
   }

   @Override
   public void onConfigurationChanged ( Configuration newConfig ) {

      // App-wide orientation, configuration and display metrics are refreshed first, because
      // computeBannerSize and the layout code below read LPApplication.displayMetrics.
      LPApplication.getInstance().orientation = newConfig.orientation;
      LPApplication.getInstance().configuration = newConfig;
      LPApplication.getInstance().updateDisplayMetrics();

      super.onConfigurationChanged( newConfig );

      Log.e( "TEST", "---------conf changed, newConfig.screenLayout " + newConfig.screenLayout + " width:" + LPApplication.displayMetrics.widthPixels + " height:" + LPApplication.displayMetrics.heightPixels + " currentPopupWindow:" + currentPopup + " popupWindowInProgress:" + dialogShowing );

      if ( currentPopup != null ) {
         currentPopup.hide();
      }

      // On tablets the drawer list width follows orientation: the full drawer width in landscape,
      // and only the icon row otherwise.
      if ( LPApplication.isTablet && adapter != null ) {
         LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) adapter.listView.getLayoutParams();
         llp.width = getResources().getDimensionPixelSize( LPApplication.orientation == Configuration.ORIENTATION_LANDSCAPE ?
               R.dimen.nav_drawer_width
               : R.dimen.nav_driver_icon_row_width );
         adapter.listView.setLayoutParams( llp );
      }

      if ( drawerToggle != null ) {
         drawerToggle.a( newConfig );
      }

      AnchoredPopup popup = currentPopup;
      // On phones the drawer is locked closed in landscape. It is unlocked in portrait unless
      // drawerDisabled is set. Tablets keep their current lock mode.
      if ( newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ) {
         if ( !LPApplication.isTablet ) {
            drawer.setDrawerLockMode( DrawerLayout.LOCK_MODE_LOCKED_CLOSED );
         }
      } else {
         if ( !LPApplication.isTablet && !LPApplication.drawerDisabled ) {
            drawer.setDrawerLockMode( DrawerLayout.LOCK_MODE_UNLOCKED );
         }
      }

      if ( !LPApplication.isTablet ) {
         // The static adapter must still be set when this runs 100 ms later.
         drawer.postDelayed( new Runnable() {

            @Override
            public void run () {
               UserHomeActivity.adapter.closeDrawer();
            }
         }, 100 );
      }
   }

   @Override
   public boolean onKeyDown ( int keyCode, KeyEvent event ) {
      // The menu key is consumed here and toggles the drawer, so adapter must already be set.
      if ( keyCode == KeyEvent.KEYCODE_MENU ) {
         adapter.toggleDrawer();
         return true;
      } else {
         return super.onKeyDown( keyCode, event );
      }
   }

   public boolean isReady () {
      return this.drawerOpen;
   }

   public void requestOrientation ( int requestedOrientation, boolean updateCurrent ) {
      Log.v( "TEST", "requestedOrientation:" + requestedOrientation + " updateCurrent:" + updateCurrent );
   }

   /**
    * The flag changes immediately on the calling thread, while the overlay is updated on the UI
    * thread, so this may be called from a background thread.
    */
   public void setTouchBlocked ( final boolean blocked ) {
      this.touchBlocked = blocked;
      this.runOnUiThread( new Runnable() {

         @Override
         public void run () {
            if ( blocked ) {
               loadingRoot.setVisibility( View.VISIBLE );
               loadingRoot.setOnTouchListener( new View.OnTouchListener() {

                  @Override
                  public boolean onTouch ( View v, MotionEvent event ) {
                     // Returning true swallows every touch while the loading overlay is visible.
                     return true;
                  }
               } );
            } else {
               loadingRoot.setVisibility( View.GONE );
               loadingRoot.setOnTouchListener( null );
            }

         }
      } );
   }

   public void setShown ( boolean shown ) {
      this.shown = shown;
   }

   public boolean isShown () {
      return this.shown;
   }

   @SuppressLint("RestrictedApi")
   private void setupBottomNavigation () {
      BottomNavigationMenuView menuView = (BottomNavigationMenuView) bottomNavigation
            .getChildAt( 0 );
      try {
         // disable the shifting animation of the bottom navigation items
         Field shiftingMode = menuView.getClass().getDeclaredField( "mShiftingMode" );
         shiftingMode.setAccessible( true );
         shiftingMode.setBoolean( menuView, false );
         shiftingMode.setAccessible( false );
         for ( int i = 0; i < menuView.getChildCount(); i++ ) {
            BottomNavigationItemView item = (BottomNavigationItemView) menuView.getChildAt( i );
            item.setShiftingMode( false );
            // set once again checked value, so view will be updated
            item.setChecked( item.getItemData().isChecked() );

            // Only the first three items get a badge: index 0 for notifications, 1 for messages, 2
            // for other. Badges start INVISIBLE and are shown by whoever updates the counters.
            if ( i <= 2 ) {
               BadgeView defaultBadgeView = new BadgeView( this );
               defaultBadgeView.setTextColor( 0xffffffff );
               defaultBadgeView.setTag( "indicator" );
               defaultBadgeView.setTextSize( 11 );
               defaultBadgeView.setLines( 1 );
               defaultBadgeView.setEllipsize( TextUtils.TruncateAt.END );
               defaultBadgeView.setMaxWidth( LPApplication.getInstance().dpToPx( 40 ) );

               defaultBadgeView.b();
               defaultBadgeView.setCustomBackground(
                     LPApplication.getInstance().getResources().getDrawable( R.drawable.badge_stroked_background )
               );
               defaultBadgeView.setVisibility( View.INVISIBLE );
               item.addView( defaultBadgeView );
               // The layout params only exist after addView, so these margins must be set after
               // the badge is attached to the item.
               FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) defaultBadgeView
                     .getLayoutParams();
               layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
               layoutParams.topMargin = LPApplication.getInstance().dpToPx( 5 );
               layoutParams.leftMargin = LPApplication.getInstance().dpToPx( 20 );
               defaultBadgeView.setLayoutParams( layoutParams );

               switch ( i ) {
                  case 0:
                     badgeNotifications = defaultBadgeView;
                     break;
                  case 1:
                     messagesBadge = defaultBadgeView;
                     break;
                  case 2:
                     badgeOther = defaultBadgeView;
                     break;
               }
            }
         }
      } catch ( Exception ex ) {
         ex.printStackTrace();
      }

      this.navigationListener = new BottomNavigationView.OnNavigationItemSelectedListener() {

         @Override
         public boolean onNavigationItemSelected ( MenuItem item ) {
            // Reselecting the current item returns false and opens nothing. Otherwise the checked
            // state is moved by hand and selectedMenuId is updated before the fragment switch.
            if ( item.getItemId() == selectedMenuId ) {
               return false;
            } else {
               bottomNavigation.getMenu().findItem( selectedMenuId ).setChecked( false );
               selectedMenuId = item.getItemId();
               bottomNavigation.getMenu().findItem( selectedMenuId ).setChecked( true );
            }

            switch ( selectedMenuId ) {
               case R.id.action_my_profile:
                  LPApplication.getInstance().onFragmentSwitch();
                  UserHomeActivity.adapter.openFragment( new MyProfileFragment(), classNameSixth, false );
                  break;
               case R.id.action_near_chats:
                  LPApplication.getInstance().onFragmentSwitch();
                  UserHomeActivity.adapter.openFragment( new GeoChatTabsFragment(), classNameFifth, false );
                  break;

               case R.id.action_my_chats:
                  GeoChatTabsFragment chatsTabsFragment = new GeoChatTabsFragment();
                  chatsTabsFragment.setMode( 1 );
                  LPApplication.getInstance().onFragmentSwitch();
                  UserHomeActivity.adapter.openFragment( chatsTabsFragment, "ru.zendavex.ui.GeoChatFragment.my", false );
                  break;

               case R.id.action_messages:
                  LPApplication.getInstance().onFragmentSwitch();
                  UserHomeActivity.adapter.openFragment( new MessagesTabsFragment2(), classNameSecond, false );
                  break;
            }
            // An id with no case above still returns true and stays checked, but no fragment is
            // opened.
            return true;
         }

      };
      bottomNavigation.setOnNavigationItemSelectedListener( navigationListener );
   }

   /**
    * Only the checked state and selectedMenuId change here, and no fragment is opened. If menuId
    * is not in the menu, the previous item is still unchecked and selectedMenuId keeps its old
    * value.
    */
   public void selectMenuItem ( int menuId ) {
      if ( bottomNavigation != null ) {
         Menu menu = bottomNavigation.getMenu();
         if ( menu != null ) {
            MenuItem menuItem = menu.findItem( selectedMenuId );
            if ( menuItem != null ) {
               menuItem.setChecked( false );
            }
            menuItem = menu.findItem( menuId );
            if ( menuItem != null ) {
               menuItem.setChecked( true );
               selectedMenuId = menuId;
            }
            Log.v( "TEST", "menu.findItem(menuId)" + menu.findItem( menuId ) + " menuId:" + menuId );
         }
      }
   }

   /**
    * The buttons only dismiss the popup, and all follow-up happens in the dismiss listener. That
    * listener clears the popup state and asks for a phone number if the user has none. If geoChat
    * is set, it opens the chat in mode 2 and clears geoChat.
    */
   public void showGeoChatInvite ( final GeoChat chat ) {
      final AnchoredPopup popup = UserHomeActivity.getInstance().showPopup( R.id.alert_popup, R.layout.popup_geo_chat_invite_friend_alert, null, new PopupWindow.OnDismissListener() {

         @Override
         public void onDismiss () {
            UserHomeActivity.this.popupWindow = null;
            UserHomeActivity.this.busy = false;
            UserHomeActivity.this.dialogShowing = false;
            UserHomeActivity.this.currentPopup = null;

            if ( !LPApplication.getInstance().getApi().getCurrentUser().hasPhoneNumber ) {
               showPhoneInvitePopup( chat.chatId );
            }

            if ( UserHomeActivity.this.geoChat != null ) {
               GeoChatTabsFragment chatsFragment = new GeoChatTabsFragment();
               chatsFragment.setMode( 2 );
               chatsFragment.chatIdToOpen = chat.chatId;
               showFragment( chatsFragment, "ru.zendavex.ui.GeoChatFragment.my", false );
               UserHomeActivity.this.geoChat = null;
            }
         }
      } );
      popupWindow = popup;
      popup.setContentListener( new AnchoredPopup.ContentReadyListener() {
         @Override
         public void onContentReady () {

            ( (TextView) popup.getContentView().findViewById( R.id.alert_chat_name ) ).setText( chat.title );

            ImageView view = (ImageView) popup.getContentView().findViewById( R.id.geoChatAlert );
            GradientDrawable gradientDrawable = (GradientDrawable) view.getBackground();
            gradientDrawable.setColor( GeoChatMessage.getColor( chat.userId ) );
            // chat.avaUrl must be non-null. When it is empty, a bundled drawable named "geo_chat_"
            // plus an index derived from the chat's userId is used instead of a download.
            if ( chat.avaUrl.isEmpty() ) {
               int avaIndex = GeoChatMessage.getIndex( chat.userId );
               view.setImageResource( activity.getResources().getIdentifier( "geo_chat_" + avaIndex, "drawable", activity.getResources().getString( R.string.package_name_for_resources ) ) );
            } else {
               ImageLoaderHelper.getInstance()
                     .loadImage( LPApplication.replaceString( chat.avaUrl, "@", "m_" ), view, 0, null, true,
                           LPApplication.getInstance().getResources()
                                 .getDimensionPixelSize( R.dimen.my_profile_avatar_size ),
                           LPApplication.getInstance().getResources()
                                 .getDimensionPixelSize( R.dimen.my_profile_avatar_size ),
                           null, 300, null );
            }

         }
      } );

      View.OnClickListener listener = new View.OnClickListener() {

         @Override
         public void onClick ( View v ) {
            popup.dismiss();
         }
      };

      popup.putExtra( R.id.btn_back, listener );
      popup.putExtra( R.id.open_chat_button, listener );

      popup.show();
   }

   /**
    * Deferred through asyncHelper until the activity can show a popup.
    */
   public void showPhoneInvitePopup ( final long chatId ) {
      asyncHelper.runWhenAttached( new Runnable() {
         @Override
         public void run () {
            final AnchoredPopup popup = showPopup( R.id.ask_phone_invite_chat_popup, R.layout.popup_geo_chat_invite_ask_phone, null, new PopupWindow.OnDismissListener() {
               @Override
               public void onDismiss () {
                  requestOrientation( ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, false );
                  dialogShowing = false;
                  currentPopup = null;
               }
            } );

            popup.setContentListener( new AnchoredPopup.ContentReadyListener() {
               @Override
               public void onContentReady () {
                  boolean isTabletMenu = LPApplication.isTablet;
                  final View dialog = popup.getContentView().findViewById( R.id.invite_friends_enter_phone_number_page );
                  ImageView action_back_button = (ImageView) popup.getContentView().findViewById( R.id.btn_back );

                  final EditText phoneText = (EditText) dialog.findViewById( R.id.user_phone_number );

                  SharedPreferences pref = LPApplication.getInstance().getSharedPreferences( "phoneNumber", Context.MODE_PRIVATE );
                  final String phoneNumber = pref
                        .getString( LPApplication.getInstance().getApi().getCurrentUser()
                              .login + "_phoneNumber", "" );

                  // A number typed earlier in this popup (kept in args) takes precedence over the
                  // one saved for the current login.
                  String phone = popup.args.getString( "invite_friends_phone_number" );
                  phoneText.setText( phone != null ? phone : phoneNumber );
                  phoneText.setSelection( phoneText.getText().length() );

                  final View find = dialog.findViewById( R.id.invite_friends_set_friends );

                  View.OnClickListener listener = new View.OnClickListener() {

                     @Override
                     public void onClick ( View v ) {
                        new ProgressTask<Void>( UserHomeActivity.getInstance() ) {
                           @Override
                           protected ApiResponse doInBackground ( Void... params ) {
                              return LPApplication.getInstance().getApi().sendGeoChatInvite( null, phoneText.getText().toString(), chatId );
                           }

                           @Override
                           protected void onPreExecute () {
                              showDialog = false;
                              setShowProgress( false );
                              super.onPreExecute();
                           }

                           @Override
                           protected void onPostExecute ( ApiResponse response ) {
                              super.onPostExecute( response );
                              if ( !response.success ) {
                                 LPApplication.getInstance().showToast( response.message.toString(), Toast.LENGTH_LONG );
                              }
                              // The popup is dismissed whether or not the invite succeeded. A
                              // failure only shows the server message as a toast.
                              popup.dismiss();
                           }

                        }.start();
                     }
                  };

                  phoneText.requestFocus();

                  find.setOnClickListener( listener );

                  phoneText.addTextChangedListener( new TextWatcher() {
                     @Override
                     public void beforeTextChanged ( CharSequence s, int start, int count, int after ) {

                     }

                     @Override
                     public void onTextChanged ( CharSequence s, int start, int before, int count ) {
                        SharedPreferences pref = LPApplication.getInstance().getSharedPreferences( "phoneNumber", Context.MODE_PRIVATE );
                        // Every keystroke is written synchronously with commit() under the key
                        // login + "_phoneNumber". The value is also copied into the popup args.
                        pref.edit().putString( LPApplication.getInstance().getApi().getCurrentUser().login + "_phoneNumber", s.toString() ).commit();
                        final String phoneNumber = pref.getString( LPApplication.getInstance().getApi().getCurrentUser().login + "_phoneNumber", "" );
                        popup.args.putString( "invite_friends_phone_number", s.toString() );
                     }

                     @Override
                     public void afterTextChanged ( Editable s ) {

                     }
                  } );

                  action_back_button.setOnClickListener( new View.OnClickListener() {
                     @Override
                     public void onClick ( View v ) {
                        popup.dismiss();
                     }
                  } );

               }
            } );


            LPApplication.trackEvent( "event", "promo", "accept invite friends", null );

            popup.show();

         }
      } );


   }

   @Override
   public void onRequestPermissionsResult ( int requestCode, String[] permissions, int[] grantResults ) {
      Log.v( "TEST", "onRequestPermissionsResult " + requestCode + " " + Arrays.toString( permissions ) + " " + Arrays.toString( grantResults ) );
      switch ( requestCode ) {
         case 8001:
         case 8002:
            // Each location request asks for one permission, so only the first result is checked.
            // Either code starts location updates when granted.
            if ( grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
               LPApplication.getInstance().getLocationHelper().startLocationUpdates();
            }
            break;
         case 4:
            if ( grantResults.length > 0 ) {
               int permissionCheck = grantResults[0];
            }
            break;
      }
   }

   public void requestLocationPermissions () {
      checkOrRequestPermission( "android.permission.ACCESS_FINE_LOCATION", 8001 );
      checkOrRequestPermission( "android.permission.ACCESS_COARSE_LOCATION", 8002 );
   }

   /**
    * Returns true only if the permission is already granted. False means a request was issued, and
    * its answer arrives in onRequestPermissionsResult with this requestCode.
    */
   public boolean checkOrRequestPermission ( String permission, int requestCode ) {
      if ( ContextCompat.checkSelfPermission( this, permission ) != PackageManager.PERMISSION_GRANTED ) {
         ActivityCompat.requestPermissions( this, new String[]{permission}, requestCode );
         return false;
      }
      return true;
   }

   private boolean requestStoragePermission () {
      return checkOrRequestPermission( "android.permission.WRITE_EXTERNAL_STORAGE", 4 );
   }

   public void onDataReady () {

   }

   public class RotationObserver extends ContentObserver
   {
      public RotationObserver ( Handler handler ) {
         super( handler );
      }

      @Override
      public boolean deliverSelfNotifications () {
         return super.deliverSelfNotifications();
      }

      @Override
      public void onChange ( boolean selfChange ) {
         this.onChange( selfChange, null );
      }

      @Override
      public void onChange ( boolean selfChange, Uri uri ) {
         try {
            // A missing setting defaults to 1, so it counts as auto-rotation enabled.
            boolean autoRotation = Settings.System
                  .getInt( UserHomeActivity.this.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1 ) == 1;

            if ( autoRotation ) {
               UserHomeActivity.this.requestOrientation( ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR, false );
            } else {
               UserHomeActivity.this
                     .requestOrientation( LPApplication.orientation, true );
            }
            // The current configuration is re-applied so drawer width and lock mode match the new
            // rotation setting. Any exception is ignored.
            UserHomeActivity.this.onConfigurationChanged( UserHomeActivity.this.getResources().getConfiguration() );
         } catch ( Exception e ) {
         }
      }
   }

}

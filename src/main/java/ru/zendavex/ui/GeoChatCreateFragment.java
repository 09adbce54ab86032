/*
 * Shows a form for creating a geo chat, or for editing an existing one when mode is 2, with a name
 * limited to 128 characters, a cover and an optional photo. The cover is picked from
 * LPApplication.stickerItemsById, with a solid color as fallback, and mode 1 also shows sex and
 * age restrictions. Menu item 1 appears once the name is non-empty. Tapping it disables the inputs
 * and runs a background task that calls editGeoChat or createGeoChat. onPostExecute then either
 * returns to the parent GeoChatTabsFragment with the chat id, starts a payment, or re-enables the
 * form. Callers set the mode and chat through setMode and setGeoChat before the view is created,
 * and onSaveInstanceState keeps them across recreation.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import com.activeandroid.sebbia.query.Select;
import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.gamemeet.datingapp.best.date.R;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.Album;
import ru.zendavex.data.GeoChat;
import ru.zendavex.data.Photo;
import ru.zendavex.data.stickerpack.StickerItem;
import ru.zendavex.utill.ProgressTask;
import ru.zendavex.view.RangeSeekBar;

public class GeoChatCreateFragment extends BaseFragment2 {

	private Context activityContext;
	EditText nameEditText;
	private ImageView backgroundImage;
	private ImageView backgroundUnderImage;
	/**
	 * Index into GeoChat.colors, kept equal to coverId % 8 and so always 0 to 7; it is sent to
	 * createGeoChat as the chat color.
	 */
	private int colorIndex = 0;
	private RangeSeekBar<Integer> ageRangeBar;
	private GeoChat geoChat;
    private View attachPhotoButton;
    private View attachAlbumButton;
    private View changeColorButton;
    Bitmap backgroundBitmap;


	/**
	 * Zero-based cover position; sticker lookups and both API calls use coverId+1 as the sticker
	 * key.
	 */
	private int coverId = 0;

	/**
	 * 0 means no photo is chosen, and onPhotoAdded sets the chosen photo's id. It becomes -1 when
	 * an edited chat already has a cover URL, and any cover change resets it to 0.
	 */
	private int photoId = 0;
	/**
	 * 0 and 1 create a chat, and only 1 shows and sends the restrictions; 2 edits geoChat.
	 */
	private int mode = 0;
    /**
     * Starts at creation time, so a cover-change tap within 400 ms of creation is ignored as well.
     */
    private long lastClickTime = System.currentTimeMillis();
    /**
     * Fallback karma price, used when an edit response has no "karmacost".
     */
    private int karmaCost = 20;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    	super.onCreateView(inflater, container, savedInstanceState);
    	LPApplication.trackScreen("Create_chat");
		LPApplication.logEvent("\u0421hats_new_Create_new_chat ", null);

		context = getActivity();

		// Picks a random start cover in [0, size); with an empty sticker map it is 0. For example,
		// coverId 13 gives colorIndex 5.
		coverId = (int)(Math.random()*LPApplication.stickerItemsById.size());
		colorIndex = coverId % 8;

     	// Restored values replace the random ones, and onSaveInstanceState always writes
     	// "currentChatColorIndex".
     	if(savedInstanceState!=null) {
     		if (savedInstanceState.containsKey("currentChatColorIndex")) {
     			colorIndex = savedInstanceState.getInt("currentChatColorIndex", colorIndex);
     			coverId = savedInstanceState.getInt("systemCoverId", coverId);
     			mode = savedInstanceState.getInt("mode", mode);
     			// The chat being edited is found again by its id, as the chat list stored it.
     			if (savedInstanceState.containsKey("chatId"))
     				geoChat = new Select().from(GeoChat.class).where("chat_id = ?", savedInstanceState.getLong("chatId")).executeSingle();
     		}
 	    }

		rootView = inflater.inflate(R.layout.fragment_geo_chat_create, container, false);
    	activityContext = getActivity();

		backgroundImage = (ImageView)rootView.findViewById(R.id.photo_background);
		backgroundUnderImage = (ImageView)rootView.findViewById(R.id.photo_background_under);
		nameEditText = (EditText)rootView.findViewById(R.id.geo_chat_name);

		// Sticker keys are offset by one from coverId; without a sticker the background falls back
		// to the cover's color.
		StickerItem item = LPApplication.stickerItemsById.get(coverId+1);
		if (item != null) {
			ImageLoaderHelper.getInstance().loadImageWithSize(item.getUrl(), backgroundImage, 0, false, 300, null, null, 5,0,0);
			ImageLoaderHelper.getInstance().loadImageWithSize(item.getUrl(), backgroundUnderImage, 0, false, 0, null, null, 5,0,0);
		} else {
			backgroundImage.setBackgroundColor(GeoChat.colors[colorIndex]);
		}

		final TextView lengthView = (TextView)rootView.findViewById(R.id.geo_chat_name_length);
		// The counter starts at 128/128 and only the watcher below updates it.
		lengthView.setText(String.valueOf(128) + "/128");
		nameEditText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if(s.length()>128) {
					lengthView.setTextColor(getResources().getColor(R.color.red));
				} else {
					lengthView.setTextColor(getResources().getColor(R.color.dark_gray));
				}
				getActivity().invalidateOptionsMenu();
				lengthView.setText(String.valueOf(128-s.length()) + "/128");
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		
		attachPhotoButton = rootView.findViewById(R.id.btn_attach_from_photo);
		attachPhotoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                LPApplication.hideKeyboard((Activity)activityContext,0);
    			preSelectedAlbum = new Album(true, 6);
    			takePhoto();
			}
		});
		
		attachAlbumButton = rootView.findViewById(R.id.btn_attach_from_album);
		attachAlbumButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                LPApplication.hideKeyboard((Activity) activityContext,0);
    			preSelectedAlbum = new Album(true, 6);
    			pickFromGallery();
			}
		});
		
		changeColorButton = rootView.findViewById(R.id.change_chat_color);

		changeColorButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

                // Debounce: a tap within 400 ms of the last accepted tap does nothing, not even
                // setReady.
                if(lastClickTime + 300 + 100 > System.currentTimeMillis()){
                    return;
                }

                lastClickTime = System.currentTimeMillis();

				// The name field is disabled while a create or edit request runs, so the cover
				// cannot change mid-request; setReady(false) still runs.
				if(nameEditText.isEnabled()) {
					// Wraps around, e.g. with 10 stickers coverId 9 becomes 10 and then 0.
					coverId++;
					if (coverId >= LPApplication.stickerItemsById.size()) {
						coverId = 0;
					}
					StickerItem item = LPApplication.stickerItemsById.get(coverId+1);
					if (item != null) {
						// The previous copy is recycled before a new one is made; the under-image
						// gets the new copy (or null) right after.
						if (backgroundBitmap != null) {
							backgroundBitmap.recycle();
						}

						// Copies the drawable only when it is a GlideBitmapDrawable. The copy keeps
						// the current cover visible in the under-image while the next one loads on
						// top.
						GlideBitmapDrawable img = backgroundImage.getDrawable() instanceof GlideBitmapDrawable ? (GlideBitmapDrawable) backgroundImage.getDrawable() : null;
						if (img != null) {
							backgroundBitmap = Bitmap.createBitmap(img.getBitmap());
						} else {
							backgroundBitmap = null;
						}

						backgroundUnderImage.setImageBitmap(backgroundBitmap);
						backgroundUnderImage.setVisibility(View.VISIBLE);
						ImageLoaderHelper.getInstance().loadImageWithSize(item.getUrl(), backgroundImage, 0, false, 300, null, null, 5,0,0);
					} else {
						backgroundImage.setBackgroundColor(GeoChat.colors[colorIndex]);
					}
					// The color follows the new cover, so the else branch above still uses the
					// previous cover's color.
					colorIndex = coverId%8;
					nameEditText.invalidate();
					// Switching the cover drops a chosen photo, so the request sends photoId 0.
					photoId = 0;
				}
				setReady(false);
			}
		});
		
		 ((TextView)rootView.findViewById(R.id.txt_age_from_value)).setText(String.valueOf(18));
		 ((TextView)rootView.findViewById(R.id.txt_age_to_value)).setText(String.valueOf(79));
	
	     RelativeLayout agePickersLayout = (RelativeLayout)rootView.findViewById(R.id.age_pickers_layout);
	     final TextView txtAgeFrom = (TextView)rootView.findViewById(R.id.txt_age_from_value);
	     final TextView txtAgeTo = (TextView)rootView.findViewById(R.id.txt_age_to_value);
	     
	     ((TextView)rootView.findViewById(R.id.txt_age_from_value)).setText(String.valueOf(18));
		 ((TextView)rootView.findViewById(R.id.txt_age_to_value)).setText(String.valueOf(79));
	     
	     // Ages run from 18 to 79 with the full range preselected, and the listener mirrors the
	     // selected values into the two labels.
	     ageRangeBar = new RangeSeekBar<Integer>(18, 79, getActivity(), R.drawable.range_seekbar_thumb, R.drawable.range_seekbar_thumb);
		 ageRangeBar.setMinimumHeight(12);
		 ageRangeBar.setSelectedMinValue(18);
		 ageRangeBar.setSelectedMaxValue(79);
	     ageRangeBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Integer>() {
	    	 @Override
	    	 public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
	    			 Integer minValue, Integer maxValue) {
	    		 txtAgeFrom.setText(String.valueOf(minValue));
	    		 txtAgeTo.setText(String.valueOf(maxValue));
	    	 }
	     });
	     
 	     agePickersLayout.addView(ageRangeBar);

		 // Only mode 1 shows the restrictions, and doInBackground reads the checkboxes and range
		 // bar only in that mode.
		 rootView.findViewById(R.id.create_geo_chat_with_restrictions_container).setVisibility(mode == 1 ? View.VISIBLE : View.GONE);

		// Edit mode needs geoChat to be non-null, either from setGeoChat or restored through its
		// chat id.
		if(mode == 2){
			nameEditText.setText(geoChat.title);
			nameEditText.setSelection(nameEditText.getText().length());

			// geoChat.coverId is already the one-based sticker key, so it is used without
			// adjustment.
			StickerItem item2 = LPApplication.stickerItemsById.get(geoChat.coverId);
			if (geoChat.coverUrl != null) {
				ImageLoaderHelper.getInstance().loadImageWithSize(geoChat.coverUrl, backgroundImage, 0, true, 300, null, null, 5,0,0);
				backgroundImage.setVisibility(View.VISIBLE);
				// An existing custom cover is marked with -1 and passed to editGeoChat as the
				// photo id.
				photoId = -1;
			} else  if (item2 != null) {
				ImageLoaderHelper.getInstance().loadImageWithSize(item2.getUrl(), backgroundImage, 0, false, 300, null, null, 5,0,0);
				ImageLoaderHelper.getInstance().loadImageWithSize(item2.getUrl(), backgroundUnderImage, 0, false, 0, null, null, 5,0,0);
				backgroundImage.setVisibility(View.VISIBLE);

				// We substract 1 (cause coverId+1 used) but if we negative value- set to last element
				coverId = (geoChat.coverId-1);
				coverId = coverId < 0 ? LPApplication.stickerItemsById.size()-1 : coverId;
			} else {
				backgroundImage.setVisibility(View.INVISIBLE);
			}
			// The description is hidden in edit mode.
			rootView.findViewById(R.id.get_chat_description).setVisibility(View.GONE);
		}
		
		LPApplication.toggleKeyboard(UserHomeActivity.getInstance(), 2, 0);
		
		return rootView;
	}
	
	@Override
	public void releaseState() {
		// Forgets the chosen photo, so the next request sends photoId 0.
		photoId = 0;
	}
	
	@Override
	public void onPhotoAdded(Photo photo) {
		if (photo != null) {
			Log.v("TEST","photo:"+photo.photoId);
			photoId = photo.photoId;
			nameEditText.setBackgroundColor(0);
			nameEditText.requestFocus();
            LPApplication.toggleKeyboard(getActivity(), 1, 0);

			backgroundImage.setImageBitmap(photoBitmap);
		}
	}

	/**
	 * Uses the same exit as a successful create: the parent gets the chat id and mode 2, and the
	 * activity goes back. parentFragment must be a GeoChatTabsFragment or the cast throws; with no
	 * activity or parent, nothing happens.
	 */
	public void finishWithChatId(long chatId) {
		GeoChatTabsFragment parent = (GeoChatTabsFragment)parentFragment;
		if (UserHomeActivity.getInstance() != null && parent != null) {
			parent.chatIdToOpen = chatId;
			parent.setMode(2);

			UserHomeActivity.getInstance().onBackPressed();
		}
	}
	
	
	@Override
	public void onVisible() {

	}
	
	@Override
	public void initState() {
 		
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt("currentChatColorIndex", colorIndex);
		outState.putInt("systemCoverId", coverId);
		outState.putInt("mode", mode);
		if (geoChat != null)
			outState.putLong("chatId", geoChat.chatId);
	}
	
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Handle presses on the action bar items
        switch (item.getItemId()) {
        // Id 1 is the create item added by prepareMenu.
        case 1:
        	final String chatName = nameEditText.getText().toString();
        	
        	// prepareMenu checks only for a non-empty name, so the length limit is enforced here
        	// and the form stays editable.
        	if(chatName.length()>128) {
        		LPApplication.getInstance().showToast(getString(R.string.str_geo_chat_create_chat_name_too_long, new Object[] {128}), Toast.LENGTH_LONG);
        		return true;
        	}
        	
        	// These controls are re-enabled only on failure or when a create needs payment; on the
        	// other paths the screen closes.
        	item.setEnabled(false);
        	item.getIcon().setAlpha(127);
        	nameEditText.setEnabled(false);
        	nameEditText.setAlpha(0.5f);
        	attachPhotoButton.setEnabled(false);
        	attachPhotoButton.setAlpha(0.5f);
        	attachAlbumButton.setEnabled(false);
        	attachAlbumButton.setAlpha(0.5f);
        	changeColorButton.setEnabled(false);
        	changeColorButton.setAlpha(0.5f);
        	
        	ProgressTask<Void, Void, ApiResponse> task = new ProgressTask<Void, Void, ApiResponse>(null) {

				@Override
				protected ApiResponse doInBackground(Void... params) {
					// Mode 0 sends sex 0 and ages 0. In mode 1, both boxes give 3, only male gives
					// 1, and anything else gives 2, including neither box checked.
					int sex = 0;
					int ageFrom = 0;
					int ageTo = 0;
					
					if(mode==1) {
						boolean male = ((CheckBox)rootView.findViewById(R.id.radio_male)).isChecked();
			        	boolean female = ((CheckBox)rootView.findViewById(R.id.radio_female)).isChecked();
			        	sex = (male && female) ? 3 : (male ? 1 : 2);
			        	ageFrom = (Integer)ageRangeBar.getSelectedMinValue();
			        	ageTo = (Integer)ageRangeBar.getSelectedMaxValue();
					}
					
					// coverId+1 turns the zero-based position back into the sticker key; editing
					// sends the chat id, name, photo and cover but no restrictions.
					return mode == 2 ? LPApplication.getInstance().getApiClient().editGeoChat(geoChat.chatId, chatName, photoId, coverId+1) :
						LPApplication.getInstance().getApiClient().createGeoChat(chatName, colorIndex, sex, ageFrom, ageTo, photoId, false, coverId+1);
				}

				@Override
				protected void onPostExecute(ApiResponse result) {
					super.onPostExecute(result);

					// If the activity or parent is gone, nothing below runs and the controls stay
					// disabled.
					GeoChatTabsFragment parent = (GeoChatTabsFragment)parentFragment;
					if (UserHomeActivity.getInstance() != null && parent != null) {
						if(result.success) {
							if (mode == 2) {
								// After a successful edit, a karma popup is shown when
								// "needpay_karma" is 1, and the screen closes either way.
								if(result.json.optInt("needpay_karma",0)==1){
									int costPrice = result.json.optInt("karmacost", karmaCost);//get from api
									UserHomeActivity.getInstance().showNeedMoreKarmaPopup(getString(R.string.str_neeed_more_karma_edit_chat_title), costPrice);
								}
								UserHomeActivity.getInstance().onBackPressed();
							} else {
								// needpay 1 means the chat exists but must be paid for. The form
								// is re-enabled, a "crgchat" payment is requested with the new
								// chat id, and the screen stays open.
								if(result.json.optInt("needpay",0)==1){

									item.setEnabled(true);
									item.getIcon().setAlpha(255);
									nameEditText.setEnabled(true);
									nameEditText.setAlpha(1.0f);
									attachPhotoButton.setEnabled(true);
									attachPhotoButton.setAlpha(1.0f);
									attachAlbumButton.setEnabled(true);
									attachAlbumButton.setAlpha(1.0f);
									changeColorButton.setEnabled(true);
									changeColorButton.setAlpha(1.0f);

									long newChatId = result.json.optLong("chat_id", 0);
									ArrayList<NameValuePair> params = new ArrayList<>();
									params.add(new BasicNameValuePair("id",String.valueOf(newChatId)));
									LPApplication.getInstance().getApiClient().makePaymentServiceRequest(null,"crgchat",params);
								} else {
									// The parent opens the new chat by id once the screen is
									// closed; a missing "chat_id" gives 0.
									parent.chatIdToOpen = result.json.optLong("chat_id", 0);
									parent.setMode(2);
									UserHomeActivity.getInstance().onBackPressed();
								}
							}
						} else {
							item.setEnabled(true);
				        	item.getIcon().setAlpha(255);
				        	nameEditText.setEnabled(true);
				        	nameEditText.setAlpha(1.0f);
	                        attachPhotoButton.setEnabled(true);
	                        attachPhotoButton.setAlpha(1.0f);
	                        attachAlbumButton.setEnabled(true);
	                        attachAlbumButton.setAlpha(1.0f);
	                        changeColorButton.setEnabled(true);
	                        changeColorButton.setAlpha(1.0f);
	                        
	                        // Code 4 shows a fixed message and leaves; other failures show the
	                        // server's message only when it is non-empty.
	                        if (result.code == 4) {
				                LPApplication.getInstance().showToast(R.string.str_geo_chat_cant_create_chat, Toast.LENGTH_LONG);
				                if(UserHomeActivity.getInstance()!=null) {
				                	UserHomeActivity.getInstance().onBackPressed();
				                }
	                        } else if(result.message!=null && result.message.length()>0) {
	                            LPApplication.getInstance().showToast(result.message.toString(), Toast.LENGTH_LONG);
	                        }
						}
					}

				}
        	};
        	
         	task.executeThreadPool();
        	
        	LPApplication.hideKeyboard(UserHomeActivity.getInstance(), 0);
         	return true;
        	
        }
        return false;
	}
	
	@Override
	public boolean prepareMenu(Menu menu) {
		// Menu changes happen only while the activity reports not ready. The create item is added
		// for a non-empty name, and the whole menu is cleared otherwise.
		if(LPApplication.getInstance()!=null && !UserHomeActivity.getInstance().isReady()) {
			if(nameEditText.length()>0) {
				menu.add(Menu.NONE, 1, Menu.NONE, LPApplication.getInstance().getString(R.string.str_geo_chat_create_chat_title)).setIcon(R.drawable.action_bar_apply_icon).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			} else {
				menu.clear();
			}
		}
		
		return true;
	}

	@Override
	public String getTitle() {
		// The title is empty whether or not the fragment is attached.
		return getActivity()!=null ? "" : "";
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Clears any padding on each resume.
		rootView.setPadding(0, 0, 0, 0);
	}
	/**
	 * Must be called before onCreateView, which reads the mode once to pick the layout and the
	 * edit branch.
	 */
	public void setMode(int mode) {
		this.mode = mode;
	}
	/**
	 * Required before the view is created in mode 2, which reads the title and cover from this
	 * chat.
	 */
	public void setGeoChat(GeoChat geoChat) {
		this.geoChat = geoChat;
	}
}

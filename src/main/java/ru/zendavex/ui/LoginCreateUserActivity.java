/*
 * Runs the sign-up screen: it collects email, password, nickname, birthday, own gender, wanted
 * genders and a meeting purpose, or prefills most of them from social-login extras, then registers
 * the account on a background task. onCreate wires the views, the birthday dialog and the submit
 * listener. The listener validates the fields, and its ProgressTask clears the old session,
 * registers, then signs in or loads the profile before opening the home screen. Server errors
 * become messages or lead to a follow-up location screen, whose result 1 also closes this one. The
 * activity result stays RESULT_CANCELED unless a sign-up completes, when it becomes 1.
 */
package ru.zendavex.ui;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.util.Patterns;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.appsflyer.AppsFlyerLib;
import com.flurry.android.FlurryAgent;
import com.gamemeet.datingapp.best.date.R;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import ru.zendavex.app.LPApplication;
import ru.zendavex.backend.ApiClient;
import ru.zendavex.backend.image.ImageLoaderHelper;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.blocks.BlockRepository;
import ru.zendavex.data.blocks.FieldGroup;
import ru.zendavex.data.blocks.FieldOption;
import ru.zendavex.data.blocks.SingleOptionField;
import ru.zendavex.utill.AppPreferences;
import ru.zendavex.utill.ProgressTask;
import ru.zendavex.utill.SessionCookieManager;
import ru.zendavex.view.BirthdayPickerDialog;

public class LoginCreateUserActivity extends BaseActivity implements View.OnClickListener {
	/**
	 * Form values captured on submit and shared between validation, the background registration
	 * and the error handling; sex, sexPreference and purpose hold numeric codes as strings.
	 */
	private String login;
	private String password;
	private String nickname;
	private String birthday;
	private String sex;
	private String sexPreference;//("пол искомого")
	private String purpose;

	private EditText loginField;
	private EditText passwordField;
	EditText birthdayField;
	private EditText nicknameField;
	private String socialName = "";
	private View.OnClickListener createUserListener;
	private Button okButton;
	private Activity hostActivity;
	/**
	 * Default birthday components, set to 18 years before today; month is zero-based as returned
	 * by Calendar.
	 */
	private int year;
	private int month;
	private int day;
    private String partnerCode;
    private String campaignCode;
	private boolean socialAuth;
	private View customTitleView;
	/**
	 * Server ids of the meeting purposes, kept parallel to the spinner labels built at the end of
	 * onCreate.
	 */
	private int[] purposeIds;

	private final Activity thisActivity = this;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LPApplication.trackScreen("signup");
		this.overridePendingTransition(R.anim.slide_in_left, R.anim.slide_in_left_low);
		setContentView(R.layout.activity_create_account);

		hostActivity = this;

		Toolbar myToolbar = (Toolbar) findViewById(R.id.my_awesome_toolbar);
		setSupportActionBar(myToolbar);
		(( ViewGroup.MarginLayoutParams)myToolbar.getLayoutParams()).setMargins(0,LPApplication.getStatusBarHeight(this),0,0);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setTitle(R.string.str_create_account);

		// Callers see a cancel unless a sign-up finishes and replaces this with 1.
		setResult(Activity.RESULT_CANCELED);

		Bundle extras = getIntent().getExtras();
		// Missing extras mean email sign-up; the social branches below read extras only when this
		// is true, so they never see null extras.
		socialAuth = (extras != null) ? extras.getBoolean("social_auth") : false;

		loginField = (EditText) findViewById(R.id.userCreateLogin);
		// Started here so the location range sent with the registration is available; it is
		// stopped right after the registration call, or in onDestroy when no home screen exists.
		LPApplication.getInstance().getLocationTracker().startUpdates();
		if (socialAuth) {
			loginField.setText(extras.getString("login"));
			loginField.setEnabled(false);
			findViewById(R.id.userCreateLoginRow).setVisibility(View.GONE);
		}
		passwordField = (EditText) findViewById(R.id.userCreatePassword);
		if (socialAuth) {
			passwordField.setEnabled(false);
			findViewById(R.id.userCreatePasswordRow).setVisibility(View.GONE);
			if (extras.getString("photourl") != null && extras.getString("photourl").length() > 0) {
				ImageLoaderHelper.getInstance().loadImageWithSize(extras.getString("photourl"),
						(ImageView)findViewById(R.id.profile_header_photo),
						R.drawable.stub_default_photo, false, 300, null, null, 5, 0, 0);
				findViewById(R.id.profile_header_photo).setVisibility(View.VISIBLE);
			}
			final int socialId = extras.getInt("social_id");
			// An out-of-range id gives "not detected"; the name is used in analytics event names
			// and passed to the location screen.
			socialName = (socialId >= 0 && socialId < LoginSocialAuthorizationActivity.socialNames.length) ? LoginSocialAuthorizationActivity.socialNames[socialId] : "not detected";
			((ImageView)findViewById(R.id.social_icon)).setImageResource(LoginSocialAuthorizationActivity.socialIcons[socialId]);
			findViewById(R.id.social_icon).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.profile_header_photo).setVisibility(View.GONE);
		}
		nicknameField = (EditText) findViewById(R.id.userCreateNickname);
		if (socialAuth) {
			String value = extras.getString("nick");
			if (value != null) {
				nicknameField.setText(value);
			}
		}

		createUserListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final ApiClient api = LPApplication.getInstance().getApiClient();
				if (!api.checkConnection(true)) {
					return;
				}
				// Disabled while the request is pending so repeated taps don't start another
				// registration; every validation or request failure re-enables it.
				okButton.setEnabled(false);
				login = loginField.getText().toString().trim();
				nickname = nicknameField.getText().toString().trim();
				password = passwordField.getText().toString().trim();
				// The birthday is sent with slashes, so dots are converted, e.g. 5.3.2000 becomes
				// 5/3/2000.
				birthday = ((EditText) findViewById(R.id.userBirthday)).getText().toString().trim().replace('.','/');

				// Email and password are checked only for email sign-up, since social sign-up
				// hides both rows.
				if (!socialAuth && (login == null || login.length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(login).matches())) {
					if (login != null && login.length() != 0) {
						LPApplication.getInstance().showToast(R.string.err_registration_email_not_valid, 0);
					} else {
						LPApplication.getInstance().showToast(R.string.err_registration_email_not_specified, 0);
					}
					okButton.setEnabled(true);
					return;
				}
				// The trimmed password must be 8 to 16 characters inclusive; e.g. 7 or 17
				// characters get the same message as an empty one.
				if (!socialAuth && (password == null || password.length() == 0 || password.length() < 8 || password.length() > 16)) {
					LPApplication.getInstance().showToast(getString(R.string.err_registration_pass_not_specified), 0);
					okButton.setEnabled(true);
					return;
				}
				if (nickname == null || nickname.length() == 0) {
					LPApplication.getInstance().showToast(getString(R.string.err_registration_name_not_specified), 0);
					okButton.setEnabled(true);
					return;
				}
				if (birthday == null || birthday.length() == 0) {
					LPApplication.getInstance().showToast(getString(R.string.err_registration_date_not_specified), 0);
					okButton.setEnabled(true);
					return;
				}

				RadioGroup gender = (RadioGroup)findViewById(R.id.radiogrp_gender);
				ToggleButton male = (ToggleButton)findViewById(R.id.radio_lookformale);
				ToggleButton female = (ToggleButton)findViewById(R.id.radio_lookforfemale);
				// Own gender is the checked button's position in the group plus one, so the first
				// button gives "1", which the analytics below treat as male.
				sex = String.valueOf(gender.indexOfChild(gender.findViewById(gender.getCheckedRadioButtonId()))+1);
				// Both checked gives 3, only male 1, only female 2, and neither also falls back to
				// 3.
				sexPreference = String.valueOf(male.isChecked() && female.isChecked() ? 3 : (male.isChecked() ? 1 : (female.isChecked() ? 2 : 3)));

				Spinner spinner = (Spinner) findViewById(R.id.look_for_target);
				// ArrayAdapter item ids equal positions, so the selected position indexes
				// purposeIds directly.
				purpose = String.valueOf(purposeIds[(int)spinner.getSelectedItemId()]);

                LPApplication.hideKeyboard(LoginCreateUserActivity.this.hostActivity, 0);
                new ProgressTask(thisActivity) {
					@Override
					protected Object doInBackground(Object [] params) {
						return doRegister((String[])params);
					}

					@Override
					protected void onPostExecute(Object result) {
						handleResult((ApiResponse)result);
					}

					protected ApiResponse doRegister(String... ids) {
						// Local data and the cookie session are wiped before registering so the
						// new account doesn't start on the previous user's session.
						LPApplication.clearDatabase();
						SessionCookieManager.getInstance().previousSession = null;
						SessionCookieManager.getInstance().currentSession = null;
						SessionCookieManager.getInstance().sessionSetTime = 0L;
						ApiResponse response;

						// Social sign-ups send no login or password; the location range and the
						// partner and campaign codes go along.
						response = LPApplication.getInstance().getApiClient()
								.registerNewUser(socialAuth ? null : login, !socialAuth ? password : null, nickname, birthday, sex, sexPreference, null, null, null, socialAuth,
										purpose, LPApplication.getInstance().getLocationTracker().getRangeStart(), LPApplication.getInstance().getLocationTracker().getRangeEnd(), partnerCode, campaignCode);
						LPApplication.getInstance().getLocationTracker().stopUpdates();

						if (response.success) {
							// Email sign-up then signs in with the new credentials and replaces
							// response with that result; social sign-up keeps the registration
							// response and loads blocks and the profile instead.
							if (!socialAuth) {
								response = LPApplication.getInstance().getApiClient().authorize(login, password, true, false, false, false);
							} else {
								BlockRepository.loadBlocks();
								LPApplication.getInstance().getApiClient().loadMyProfile();
							}
							final boolean success = response.success;
							// Posted only after a successful registration; a failed registration
							// is handled solely in handleResult. If the sign-in fails, both the
							// toast here and handleResult's failure branch run.
							runOnUiThread(new Runnable() {
								public void run() {
									if (success) {
										try {
											// Analytics fire only when a loaded user id is above
											// zero; any exception in this block is swallowed, so
											// the navigation below still happens.
											if (LPApplication.getInstance().getApiClient().getCurrentUser().getId() > 0) {
												LPApplication.getInstance().onLoginSuccess();
												Map<String, Object> eventValues = new HashMap<String, Object>();
												eventValues.put("af_registration_method", socialAuth ? socialName : "LP");
												eventValues.put("af_param_1", LPApplication.locale.toString());
												eventValues.put("af_param_2", Integer.valueOf(sex).intValue() == 1 ? "male" : "female");
												eventValues.put("af_param_3", android.os.Build.BRAND);
												eventValues.put("af_param_4", android.os.Build.DEVICE);
												eventValues.put("af_param_5", android.os.Build.VERSION.RELEASE);
												eventValues.put("af_param_6", android.os.Build.FINGERPRINT);
												AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "Registration_" + (socialAuth ? socialName : "LP"), eventValues);
												AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "registration_all", null);
												AppsFlyerLib.getInstance().trackEvent(getApplicationContext(), "registration_" + (Integer.valueOf(sex).intValue() == 1 ? "male" : "female"), null);
												LPApplication.logEvent("registration_send", null);
											}
										} catch (Exception ex) {}

										LPApplication.justRegistered = true;
										// For social sign-up the stored login is the value
										// prefilled from the extras.
										AppPreferences.setLastUserLogin(login);
										AppPreferences.setLastUserLogin2(password);
										Intent intent = null;
										intent = LPApplication.getInstance().getHomeIntent();
										LoginCreateUserActivity.this.startActivity(intent);

										// Result 1 tells the caller a sign-up completed.
										LoginCreateUserActivity.this.setResult(1);
										LoginCreateUserActivity.this.finish();
									} else {
										LPApplication.getInstance().showToast(getString(R.string.err_registration_auth_failed), 0);
									}
								}
							});
						}

						return response;
					}

					protected void handleResult(ApiResponse response) {
						super.onPostExecute(response);
						// Failures are matched in order and the first fitting branch wins; e.g.
						// code 3 with a url containing both "login" and "city" opens the location
						// screen, not the login message.
						if (!response.success) {
							LPApplication.logEvent("registration_try", null);
							okButton.setEnabled(true);
							if (response.code == 3 &&
									(response.url.indexOf("region") != -1 || response.url.indexOf("city") != -1 || response.url.indexOf("country") != -1)) {
								// Hands every captured value to the location screen;
								// onActivityResult closes this screen when it returns 1.
								final Intent i = new Intent(thisActivity, LoginCreateUserLocationActivity.class);
								i.putExtra("login", login);
								i.putExtra("pwd", password);
								i.putExtra("nick", nickname);
								i.putExtra("birthday", birthday);
								i.putExtra("sex", sex);
								i.putExtra("sexpref", sexPreference);
								i.putExtra("m_purp", purpose);
								i.putExtra("social_auth", socialAuth);
								i.putExtra("social_name", socialName);
								LoginCreateUserActivity.this.startActivityForResult(i, 1);
							} else if (response.code == 3 &&
									response.url.indexOf("byear") != -1) {
								LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_year), 0);
							} else if (response.code == 3 &&
									response.url.indexOf("iphonecrc") != -1) {
								LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_iphonerc), 0);
							} else if (response.code == 3 &&
									response.url.indexOf("login") != -1) {
								LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_login), 0);
							} else if (response.code == 5 &&
									response.url.indexOf("name") != -1) {
								LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_name), 0);
							} else if (response.code == 5 &&
									response.url.indexOf("password") != -1) {
								LPApplication.getInstance().showToast(getString(R.string.err_registration_wrong_pass), 0);
							} else if (response.code == 4) {
								LPApplication.getInstance().showToast(getString(R.string.err_registration_user_exists), 0);
							} else {
								// Unmatched errors show the raw server text and log which fields
								// were filled as booleans, not their values, except the gender
								// codes and the server answer.
								LPApplication.getInstance().showToast(response.url, 0);

								// debug registration fail by social
								try {
									Map<String, String> flurryKeys = new HashMap<String, String>();

									flurryKeys.put("createUserFromSocialData", String.valueOf(socialAuth));
									flurryKeys.put("mLogin", String.valueOf(login != null && login.length() > 0));
									flurryKeys.put("userNickname", String.valueOf(nickname != null && nickname.length() > 0));
									flurryKeys.put("userBirthday", String.valueOf(birthday != null && birthday.length() > 0));
									flurryKeys.put("sex", String.valueOf(sex));
									flurryKeys.put("lookfor", String.valueOf(sexPreference));
									if (login != null && password != null) {
										flurryKeys.put("iphone", String.valueOf(password.length() > 0));
									}
									flurryKeys.put("serverAnswer", String.valueOf(response.url));
									FlurryAgent.logEvent("IPHONEREG", flurryKeys);

								} catch (Exception exGen) {
									exGen.printStackTrace();
								}
							}
						}
					}
				}.executeThreadPool(new String[0]);
			}
		};
		okButton = (Button) findViewById(R.id.login_create_new_btn_ok);
		okButton.setOnClickListener(createUserListener);

		// The birthday starts at the latest allowed date, exactly 18 years ago.
		final Calendar minC = Calendar.getInstance();
		minC.add(Calendar.YEAR, -18);

		year = minC.get(Calendar.YEAR);
		month = minC.get(Calendar.MONTH);
		day = minC.get(Calendar.DAY_OF_MONTH);

		customTitleView = getLayoutInflater().inflate(R.layout.view_custom_datepicker_title, null);
		birthdayField = (EditText) findViewById(R.id.userBirthday);
		final BirthdayPickerDialog dateDialog = new BirthdayPickerDialog(new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog), null, year, month, day);
		dateDialog.setCustomTitle(customTitleView);
		DatePicker datePicker = dateDialog.getDatePicker();
		datePicker.setSpinnersShown(true);
		datePicker.setCalendarViewShown(false);
		datePicker.setMinDate(-2145916800000L);// 1902 year
		datePicker.setCalendarViewShown(false);
		datePicker.setVisibility(View.VISIBLE);
		// Mirrors every picker change into the text field, in day/month/year form, and rolls back
		// dates that are too recent.
		datePicker.init(year, month, day, new DatePicker.OnDateChangedListener() {
			@Override
			public void onDateChanged(final DatePicker datePicker, int newYear, int newMonth, int newDay) {
				if (birthdayField == null) {
					return;
				}

				Log.v("TEST", "1 mYear:"+year+" mMonth:"+month+" mDay:"+day+" c:"+String.valueOf(minC));

				// Values matching the stored default, as compared here, change nothing.
				if (year==newYear && month==newMonth+1 && day==newDay) {
					//
				} else {
					Calendar minC = Calendar.getInstance();
					minC.add(Calendar.YEAR, -18);
					// The candidate date takes the limit's hour and minute before it is compared
					// with the limit.
					long selectedTimeInMillis = new GregorianCalendar(newYear, newMonth, newDay, minC.get(Calendar.HOUR), minC.get(Calendar.MINUTE)).getTimeInMillis();
					// A date later than 18 years ago is rolled back: each component that differs
					// from the stored default is replaced by it, the field shows that at once
					// below, and 1.5 seconds later the picker is moved there too.
					if (selectedTimeInMillis > minC.getTimeInMillis()) {

						if (year != newYear) {
							newYear = year;
						}
						if (month != newMonth+1) {
							newMonth = month;
						}
						if (day != newDay) {
							newDay = day;
						}
						final int fYear = newYear;
						final int fMonth = newMonth;
						final int fDay = newDay;

						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								// birthdayField is nulled in onDestroy, so this check skips the
								// update once the screen is destroyed.
								if (birthdayField != null) {
									datePicker.updateDate(fYear, fMonth, fDay);//rollback
									birthdayField.setText(fDay + "/" + (fMonth+1) + "/" + fYear);//rollback
								}
							}
						}, 1500);
					}

					if (birthdayField != null) {
						birthdayField.setText(newDay + "/" + (newMonth+1) + "/" + newYear);
					}
				}
			}
		});
		// Shown with a one-based month, e.g. day 7, month 0, year 2006 gives 7/1/2006.
		birthdayField.setText(day + "/" + (month+1) + "/" + year);

		datePicker.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Drag moves are fed straight to the picker's own handler and consumed, hover and
				// outside events are swallowed, and all other events take normal dispatch.
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					v.onTouchEvent(event);
					return true;
				}else if(event.getAction() == MotionEvent.ACTION_HOVER_EXIT||event.getAction() == MotionEvent.ACTION_OUTSIDE||event.getAction() == MotionEvent.ACTION_HOVER_ENTER||event.getAction() == MotionEvent.ACTION_HOVER_MOVE){
					return true;
				}
				return false;
			}
		});

		// Any touch hides the keyboard and opens the dialog, filling the default date first if the
		// field is empty; returning false lets the field handle the touch as usual.
		birthdayField.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				LPApplication.hideKeyboard(LoginCreateUserActivity.this, 0);
				if (!dateDialog.isShowing()) {
					if (birthdayField.getText().length() == 0) {
						birthdayField.setText(day + "/" + (month+1) + "/" + year);
					}
					dateDialog.show();

				}
				return false;
			}
		});

		ToggleButton maleBtn = (ToggleButton)findViewById(R.id.radio_lookformale);
		ToggleButton femaleBtn = (ToggleButton)findViewById(R.id.radio_lookforfemale);
		// Looking for women is preselected; each button is styled once now and again on every
		// toggle.
		femaleBtn.setChecked(true);
		styleGenderButton(maleBtn, 1);
		styleGenderButton(femaleBtn, 2);
		femaleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				styleGenderButton(femaleBtn, 2);
			}
		});
		maleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
				styleGenderButton(maleBtn, 1);
			}
		});
		if (socialAuth) {
			String value = extras.getString("birthday");
			if (value != null) {
				birthdayField.setText(value);
			}
			value = extras.getString("sex");
			if (value != null) {
				((RadioGroup)findViewById(R.id.radiogrp_gender)).check(Integer.parseInt(value) == 1 ? R.id.radio_user_sex_male : R.id.radio_user_sex_female);
			}
			value = extras.getString("sexpref");
			if (value != null) {
				// A preference of 3 checks both buttons, 1 only male and 2 only female, matching
				// the encoding used on submit.
				maleBtn.setChecked(Integer.parseInt(value) == 1 || Integer.parseInt(value) == 3);
				femaleBtn.setChecked(Integer.parseInt(value) == 2 || Integer.parseInt(value) == 3);

			}
		}

		TextView termsView = (TextView) findViewById(R.id.terms_and_conditions);
		termsView.setText(Html.fromHtml(getString(R.string.terms_and_conditions)), TextView.BufferType.SPANNABLE);
		termsView.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						final Intent i = new Intent(thisActivity, RulesActivity.class);
						LoginCreateUserActivity.this.startActivity(i);
					}
				}
		);
		findViewById(R.id.mainLayout).setOnClickListener(this);

		Spinner spinner = (Spinner) findViewById(R.id.look_for_target);
		// Options come from the cached "meet" block, so blocks must be loaded before this screen
		// opens; each option value is parsed as an int id.
		SingleOptionField purposeField = (SingleOptionField) ((FieldGroup)BlockRepository.getBlocksCache().get("meet"))
				.getFields().get("m_purp_new");
		String[] purposeStrings = new String[purposeField.getOptions().length];
		purposeIds = new int[purposeField.getOptions().length];
		int i = 0;
		for (FieldOption option : purposeField.getOptions()) {
			purposeStrings[i] = option.label;
			purposeIds[i] = Integer.valueOf(option.value);
			++i;
		}
		ArrayAdapter adapter = new ArrayAdapter(this, R.layout.view_autocompletion, purposeStrings);
		spinner.setAdapter(adapter);

		LPApplication.toggleKeyboard(this, 2, 0);
	}

	/**
	 * Colours a toggle by state: checked gets the gender colour (1 male, otherwise female) as
	 * background with white icon and text; unchecked gets a white background with that colour on
	 * the left icon and the text.
	 */
	private void styleGenderButton(ToggleButton button, int gender) {
		Drawable icon = DrawableCompat.wrap(button.getCompoundDrawables()[0]);
		if (button.isChecked()) {
			button.setBackgroundColor(getResources().getColor(gender == 1 ? R.color.male_color : R.color.female_color));
			DrawableCompat.setTint(icon, getResources().getColor(android.R.color.white));
			button.setTextColor(getResources().getColor(android.R.color.white));
		} else {
			int color = getResources().getColor(gender == 1 ? R.color.male_color : R.color.female_color);
			button.setBackgroundColor(getResources().getColor(R.color.white));
			DrawableCompat.setTint(icon, color);
			button.setTextColor(color);
		}
		button.invalidate();
	}



	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Request 1 is the location screen; its result 1 means sign-up completed there, so this
		// screen passes 1 on and closes.
		if (requestCode == 1 && resultCode == 1) {
			this.setResult(1);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_back:
				onBackPressed();
				break;
			case R.id.mainLayout:
				LPApplication.hideKeyboard(this, 0);
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// the home screen started after a sign-up keeps the shared tracker running
		if (LPApplication.getInstance().getHomeActivity() == null)
			LPApplication.getInstance().getLocationTracker().stopUpdates();
		// Nulling this makes pending rollback runnables and late date callbacks skip their
		// updates.
		birthdayField = null;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		overridePendingTransition( R.anim.slide_in_right_low, R.anim.slide_in_right);
		// Leaving a social sign-up runs logoutCleanup on the social login state.
		if (socialAuth) {
			LPApplication.getInstance().logoutCleanup();
		}
	}

	@Override
	public boolean onSupportNavigateUp() {
		// The toolbar's up arrow behaves like back, including the animation and the social
		// cleanup.
		onBackPressed();
		return true;
	}
}

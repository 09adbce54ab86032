/*
 * Builds the settings screen from ProfileSettingsAdapter, laying its groups by hand into a
 * LinearLayout where a tap on a group shows or hides its one child view. It also shows the version
 * string and a delete-account button. Deletion runs after a confirmation dialog as a ProgressTask.
 * In the background it sets the status, cancels notifications, clears the local database and
 * requests account deletion. Back on the UI thread it resets the activity, cleans up and opens the
 * login screen. The exit menu item, after its own confirmation, starts the activity's loadTask if
 * that task has not yet run.
 */
package ru.zendavex.ui;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gamemeet.datingapp.best.date.R;
import ru.zendavex.adapter.ProfileSettingsAdapter;
import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.utill.ProgressTask;

public class SettingsFragment extends BaseFragment{
	private android.support.v4.app.FragmentActivity activity;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.fragment_edit_profile, null);
		activity = getActivity();
		rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A tap on the empty background takes focus off the root view.
				v.clearFocus();
			}
		});
		UserHomeActivity.contentView = rootView;
		UserHomeActivity.getInstance().onDataReady();
		
		final LinearLayout personalList = (LinearLayout) rootView.findViewById(R.id.my_profile_personal_list);
		final ProfileSettingsAdapter settingsAdapter = new ProfileSettingsAdapter(getActivity(), this);
		settingsAdapter.notifyDataSetChanged();
		// Groups are inflated straight into the LinearLayout. A group with children gets exactly
		// one child view, requested at child position 1 and marked as the last child.
		for (int i = 0; i < settingsAdapter.getGroupCount(); i++) {
			final View groupView = settingsAdapter.getGroupView(i, false, null, personalList);
			personalList.addView(groupView);
			if (settingsAdapter.getChildrenCount(i) > 0) {
				final View childView = settingsAdapter.getChildView(i, 1, true, null, personalList);
				// Children start hidden, so every group opens collapsed.
				childView.setVisibility(View.GONE);		
				groupView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Visibility is read before hideExpandedChildren() runs, so a tap on an open
						// group closes it instead of reopening it.
						boolean isExpanding = childView.getVisibility() == View.GONE;
						settingsAdapter.hideExpandedChildren(personalList);
						((ImageView)groupView.findViewById(R.id.group_indicator)).setImageResource(isExpanding?R.drawable.img_group_indicator_expanded:R.drawable.img_group_indicator);				
						childView.setVisibility(isExpanding?View.VISIBLE:View.GONE);
					}
				});
				personalList.addView(childView);
				// The child is also registered with the adapter, which receives personalList again
				// in hideExpandedChildren() on every group tap.
				settingsAdapter.addExpandableView(childView);
			}
		}
		((TextView)rootView.findViewById(R.id.version_string)).setText(String.format(LPApplication.getInstance().getResources().getString(R.string.versionString), LPApplication.appVersion));
		rootView.findViewById(R.id.delete_profile_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.getInstance(), R.style.AlertDialogStyle);
				// The dialog cannot be cancelled from outside, so only the yes or no buttons close
				// it.
				builder.setMessage(R.string.str_delete_account_warning)
						.setCancelable(false)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			           	 	public void onClick(DialogInterface dialog, int id) {
			           	 		dialog.dismiss();
								new ProgressTask(getActivity()) {
									@Override
									protected Object doInBackground(Object[] params) {
										return runDelete((Void[]) params);
									}
									@Override
									protected void onPostExecute(Object result) {
										handleDeleteResult((ApiResponse) result);
									}
									// Runs on the background thread. Notifications and the local
									// database are cleared before the server request, so local
									// data is gone whatever the response.
									protected ApiResponse runDelete(Void... params) {
										LPApplication.getInstance().setStatus(1);
										NotificationManager nMgr = (NotificationManager) UserHomeActivity.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
										nMgr.cancelAll();
										LPApplication.clearDatabase();
										return LPApplication.getInstance().getApiClient().requestAccountDeletion();
									}
									// The ApiResponse is not inspected; logout cleanup, the login
									// screen and finishing the activity follow in every case.
									protected void handleDeleteResult(ApiResponse result) {
										super.onPostExecute(result);
										UserHomeActivity.getInstance().resetState();
										LPApplication.getInstance().logoutCleanup();
										Intent intent = LPApplication.getInstance().getLoginIntent();
										UserHomeActivity.getInstance().startActivity(intent);
										UserHomeActivity.getInstance().finish();
									}
									@Override
									protected void onPreExecute() {
										setShowProgress(false);
										super.onPreExecute();
										LPApplication.getInstance().getApiClient().cancelRequests();
										Log.e("TEST", "Account DELETE is is STARTED");
										SettingsFragment.this.getActivity().runOnUiThread(new Runnable() {
											@Override
											public void run() {
												if (UserHomeActivity.getInstance().profileRoot != null) {
													Animation anim = AnimationUtils.loadAnimation(UserHomeActivity.getInstance().getBaseContext(),
															R.anim.fadein);
													anim.setDuration(1500);
													anim.setAnimationListener(new Animation.AnimationListener() {
														@Override
														public void onAnimationEnd(Animation paramAnimation) {
															if (UserHomeActivity.getInstance().profileRoot != null) {
																UserHomeActivity.getInstance().profileRoot.setAlpha(0.0f);
															}
														}

														@Override
														public void onAnimationRepeat(Animation paramAnimation) {}

														@Override
														public void onAnimationStart(Animation paramAnimation) {
															if (UserHomeActivity.getInstance().getActionBar() != null) {
																UserHomeActivity.getInstance().getActionBar().hide();
															}
														}
													});
													UserHomeActivity.getInstance().profileRoot.startAnimation(anim);
												}
											}
										});
									}
								}.executeThreadPool(new Void[0]);
			           	 	}
			           	});
			    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			           	 	public void onClick(DialogInterface dialog, int id) {
			           	 		dialog.cancel();
			           	 	}
			           });
			    final AlertDialog alert = builder.create();
				alert.show();
			}
		});
		
		LPApplication.trackScreen("edit_settings");
	    return rootView;
	}
	@Override
	public boolean prepareMenu(Menu menu) {
		if (getActivity() != null) {
		    menu.add(0, 1, 0, LPApplication.getInstance().getString(R.string.str_exit_btn))
		    		.setIcon(R.drawable.logout_icon)
		    		.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		return true;
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Item id 1 is the exit item added in prepareMenu(); the keyboard is hidden before the
		// confirmation dialog opens.
		switch (item.getItemId()) {
			case 1:
				LPApplication.hideKeyboard(getActivity(), 0);
				final AlertDialog.Builder builder = new AlertDialog.Builder(UserHomeActivity.getInstance(), R.style.AlertDialogStyle);
				builder.setMessage(R.string.str_really_exit)
						.setCancelable(false)
						.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
			           	 	public void onClick(DialogInterface dialog, int id) {
			           	 		dialog.dismiss();
			           	 		// An AsyncTask may be executed only once, so loadTask starts only
			           	 		// when it is neither running nor finished, that is, still pending.
			           	 		if (!(UserHomeActivity.getInstance().loadTask.getStatus() == AsyncTask.Status.RUNNING) &&
			           	 			!(UserHomeActivity.getInstance().loadTask.getStatus() == AsyncTask.Status.FINISHED)) {
			           	 			UserHomeActivity.getInstance().loadTask.executeThreadPool(new Void[0]);
									}
			           	 	}
			           	});
			    builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
			           	 	public void onClick(DialogInterface dialog, int id) {
			           	 		dialog.cancel();
			           	 	}
			           });
			    final AlertDialog alert = builder.create();
				alert.show();
				return true;
		}
		return false;
	}
	@Override
	public String getTitle() {
		// getString needs an attached activity, so a detached fragment returns null.
		if (getActivity() != null)
			return getString(R.string.str_settings);
		return null;
	}
	@Override
	public void onVisible() {
	}
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
}

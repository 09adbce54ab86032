package ru.zendavex.ui;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import ru.zendavex.app.LPApplication;

/**
 * Base for the app's screens. It holds the root view, a one-shot transition choice and a ready
 * flag.
 */
public abstract class BaseFragment extends Fragment {
	private boolean ready = true;
	public BaseFragment parentFragment;
	/**
	 * -1 means the default transition, 0 means an instant, invisible one, and a positive value is
	 * an animation resource. Every non-default value is used once, then reset to -1.
	 */
	public int animRes = -1;
	protected View rootView;
	public boolean hasOptionsMenu = false;
	public String title;
	protected boolean toolbarVisible = true;
	protected boolean isLoaded = false;
	private boolean userVisible;
	private boolean resumed;
	protected ViewTreeObserver.OnPreDrawListener preDrawListener;
	/**
	 * Number of upcoming draw passes that preDrawListener cancels.
	 */
	protected int skipDraws = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setReady(true);
		return super.onCreateView(inflater, container, savedInstanceState);
	}
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initState();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// top-level fragments leave room for the toolbar and, from KitKat on, the status bar
		if(getParentFragment() == null)
			rootView.setPadding(0, LPApplication.getInstance().getActionBarHeight() + 
				((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)? LPApplication.getStatusBarHeight((Activity)UserHomeActivity.getInstance()) : 0), 0, 0);
		// Touch is unblocked only while the toolbar is marked visible.
		if(toolbarVisible) {
			UserHomeActivity.getInstance().setTouchBlocked(false);
		}
		UserHomeActivity.getInstance().refreshState();
		setReady(true);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		resumed = LPApplication.getInstance().isHomeActive();
	}
	
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		// a positive animRes is a one-shot animation resource, zero means no visible animation
		if(animRes > 0) {
			Animation animation = AnimationUtils.loadAnimation(getActivity(), animRes);
			animRes = -1;
			return animation;
		} else if(animRes == 0) {
			// Alpha 0 to 0 over zero time, so the change appears at once with nothing drawn in
			// between.
			Animation animation = new AlphaAnimation(0, 0);
			animation.setDuration(0);
			
			animRes = -1;
			return animation;
		} else
			return super.onCreateAnimation(transit, enter, nextAnim);
	}
	
	@Override
	public void onDestroyView() {
		releaseState();
		super.onDestroyView();
	}
	
    private void initState() {
    }

    private void releaseState() {
    }
    
    public void setUserVisible(boolean visible) {
        userVisible = visible;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return false;
    }
    
	public void onSelected() {
	}

	public String getTitle() {
		return null;
	}
	
	public void updateView() {
	}
	
	public void reload() {
	}
	
	public void logout() {
		UserHomeActivity activity = UserHomeActivity.getInstance();
		if(activity != null) {
			LPApplication.logout(activity, 0);
		}
	}
	
	public void updatePadding() {
		if(getParentFragment() == null)
			rootView.setPadding(0, LPApplication.getInstance().getActionBarHeight() + 
				((Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)? LPApplication.getStatusBarHeight((Activity)UserHomeActivity.getInstance()) : 0), 0, 0);
	}
	
    public boolean prepareMenu(Menu menu) {
    	return false;
    }
    
    public boolean isReady() {
    	if(getActivity() == null) return false;
    	// Without getActivity() the fragment is never ready, whatever the flag says.
    	return ready;
    }
    
    protected void initPreDrawListener() {
        // skips the next skipDraws draw passes
        if(preDrawListener == null) {
        	preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
    			@Override
    				public boolean onPreDraw() {
    				// Returning false cancels that pass. With skipDraws at 2, two passes are
    				// cancelled and the third draws. This listener is only created here, not
    				// registered.
    				if(skipDraws > 0) {
    					skipDraws--;
    					return false;
    				}
    				return true;
    			}
    		};
        }
    }

	public void setReady(boolean flag) {
		ready = flag;
		// a fragment marked not ready becomes ready again after 1.5 seconds
		if(!flag) {
			// new Handler() binds to the calling thread's looper, so setReady(false) needs a
			// looper thread such as the main one. Each false call posts its own reset.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					markReady();
				}
			}, 1500);
		}
	}
	
	public View getRootView() {
		return rootView;
	}

	public void markReady() {
		ready = true;
	}

	/**
	 * Called when the screen becomes the visible one. Screens override it.
	 */
	public void onVisible() {
	}

	/**
	 * Called when the screen is hidden under another one. Screens override it.
	 */
	public void onHidden() {
	}

	/**
	 * Called by the home screen right before a screen comes back from under a closed one.
	 */
	public void onBeforeShow() {
	}

	/**
	 * Called by the home screen once a screen is shown again after going back.
	 */
	public void onShow() {
		applyTopPadding();
		onVisible();
	}

	/**
	 * The exit animation itself runs through onCreateAnimation, with the animRes the home screen
	 * sets just before it removes this screen.
	 */
	public void startExitAnimation() {
	}

	/**
	 * Rebuilds the toolbar menu and title from prepareMenu and getTitle.
	 */
	public void setupActionBar() {
		if (getActivity() != null) {
			getActivity().supportInvalidateOptionsMenu();
		}
	}

	public void applyTopPadding() {
		updatePadding();
	}

	public void onViewShown() {
	}

	public void onViewDestroyed() {
	}

	public void onLeave() {
	}

	public void onReturn() {
	}

}

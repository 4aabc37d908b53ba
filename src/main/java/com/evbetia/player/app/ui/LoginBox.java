/*
 * Shows a login or logout pane whose child views are found by id, and tracks the user service's
 * login and logout events. init must run after the children exist: it wires the buttons once and
 * subscribes to a context's listeners when that context changes. performLogin validates the
 * inputs, shows progress and calls the service. The outcome arrives in loginListener, which
 * switches panes or shows an error popup, while logoutListener returns to the login pane. Only one
 * error popup is tracked at a time, and it is dismissed before another appears.
 */
package com.evbetia.player.app.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.app.service.IServiceResultListener;
import com.evbetia.player.app.service.user.User;

import org.apache.commons.lang3.StringUtils;

public class LoginBox extends FrameLayout {
	FrameLayout logoutPane;
	FrameLayout loginPane;
	Button loginButton;
	Button logoutButton;
	TextView userNameLabel;
	EditText loginNameInput;
	EditText loginPasswordInput;
	PopupWindow errorPopup;
	View loginProgress;
	View loginControls;
	
	IAppContext appContext;
	

	public LoginBox(Context context, AttributeSet attr) {
		super(context, attr);
	}

	public void init(IAppContext appContext) {
		// logoutPane doubles as a marker that lookup already happened, so repeated init calls wire
		// the click listeners only once.
		if (logoutPane == null) {
			logoutPane = (FrameLayout)this.findViewById(R.id.logoutPane);
			loginPane = (FrameLayout)this.findViewById(R.id.loginPane);
			loginButton = (Button)this.findViewById(R.id.btLogin);
			logoutButton = (Button)this.findViewById(R.id.btLogout);	
			userNameLabel = (TextView)this.findViewById(R.id.userNameLabel);
			loginNameInput = (EditText)this.findViewById(R.id.loginNameInput);
			loginPasswordInput = (EditText)this.findViewById(R.id.loginPasswordInput);
			loginProgress = this.findViewById(R.id.LoginProgress);
			loginControls = this.findViewById(R.id.loginControls);
	
			loginButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					performLogin();
				}
			});
	
			logoutButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					performLogout();
				}
			});
	
			// Any editor action on the password field, such as the keyboard's done key, acts as a
			// login click; returning true consumes the event.
			loginPasswordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					loginButton.performClick();
					return true;
				}
			});
		}
		// Listeners are added only when a different context is passed, so calling init again with
		// the same one adds no duplicates.
		if (this.appContext != appContext) {
			this.appContext = appContext;
			appContext.getUserService().getLoginListeners().addListener(loginListener);
			appContext.getUserService().getLoggedOutListeners().addListener(logoutListener);
			if (appContext.getUserService().isLoggedIn()) {
				// An already logged-in user is replayed through the listener with a null request
				// token, so the pane matches the current state immediately.
				loginListener.onResult(null, appContext.getUserService().getUser());
			}
		}
	}
	
	/**
	 * A null user is handled exactly like a logout event.
	 */
	IServiceResultListener<User> loginListener = new IServiceResultListener<User>() {
		public void onResult(AbstractHttpService.AsyncRequestToken request, User result) {
			dismissPopup();
			if (result != null) {
				showLogin(true, result.loginName);
			} else {
				logoutListener.run();
			}
		}
	
		public void onError(AbstractHttpService.AsyncRequestToken request, Exception e, String errorMessage) {
			dismissPopup();
			showLogin(false, null);
			// Logging happens only when the environment config reports debug; the popup under the
			// user name field is shown either way.
			if (appContext.getEnvConf().isDebug()) {
				appContext.getLogger().debug(this, errorMessage, e);
			}
			showErrorMessage(loginNameInput, errorMessage);
		}
	};
	
	Runnable logoutListener = new Runnable() {
		@Override
		public void run() {
			showLogin(false, null);
		}
	};

	private void dismissPopup() {
		if (errorPopup != null) {
			// A failing dismiss is ignored and the reference is still cleared, so later calls do
			// not retry it.
			try { errorPopup.dismiss(); } catch (Exception exp) {}
			errorPopup = null;
		}
	}

	private void showErrorMessage(View anchor, String message) {
		dismissPopup();
		TextView errorLabel = new TextView(getContext());
		errorLabel.setText(message);
		errorLabel.setTextColor(Color.RED);
		errorLabel.setTextSize(12);
		errorLabel.setPadding(0, 0, 0, 0);
		errorLabel.setBackgroundColor(Color.YELLOW);
		errorPopup = new PopupWindow(errorLabel);
		errorPopup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		// Drops the popup just below the anchor, raised by 6 pixels, sized to its text.
		errorPopup.showAsDropDown(anchor, 0, -6);
		errorPopup.setOutsideTouchable(true);
	}

	/**
	 * Ending progress first re-enables the inputs before the panes switch.
	 */
	private void showLogin(boolean isLoggedIn, String userName) {
		showProgress(false);
		loginPane.setVisibility(isLoggedIn ? GONE : VISIBLE);
		logoutPane.setVisibility(isLoggedIn ? VISIBLE : GONE);
		if (isLoggedIn) {
			userNameLabel.setText(userName);
		} else {
			loginNameInput.requestFocus();
		}
	}

	void performLogout() {
		appContext.getUserService().logout();
	}

	void performLogin() {
		dismissPopup();
		// isBlank treats null, empty and whitespace-only text as missing; the user name is checked
		// first, so at most one message shows.
		if (StringUtils.isBlank(loginNameInput.getText())) {
			showErrorMessage(loginNameInput, "Please enter user name");
		} else if (StringUtils.isBlank(loginPasswordInput.getText())) {
			showErrorMessage(loginPasswordInput, "Please enter password");
		} else {
			showProgress(true);
			// The result comes back through loginListener, whose paths both end the progress
			// state; the password field is cleared as soon as the request starts.
			appContext.getUserService().login(loginNameInput.getText().toString(), loginPasswordInput.getText().toString());
			loginPasswordInput.setText("");
		}
	}

	private void showProgress(boolean show) {
		loginButton.setEnabled(!show);
		loginNameInput.setEnabled(!show);
		loginPasswordInput.setEnabled(!show);
		// Dims the controls to half opacity while a request is pending.
		loginControls.setAlpha(show ? 0.5f : 1f);
		loginProgress.setVisibility(show ? VISIBLE : GONE);
	}

}

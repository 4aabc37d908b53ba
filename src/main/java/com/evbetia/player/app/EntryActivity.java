/*
 * Drives the start screen where an operator picks a screen key and launches the viewer activity.
 * onCreate wires the checkboxes, key fields and buttons, then decides from runtime properties and
 * stored preferences whether to start playback at once; onNewIntent makes the same decision for
 * later intents. onResume rebinds the user and content services when they change, refreshes the
 * key fields from the shared store and the selected-screen service, runs the permission checks and
 * starts a ten-minute idle heartbeat log, which onPause, onDestroy and startPlay stop. Intent
 * extras can override stored preferences, set the screen key, or start playback directly.
 */
package com.evbetia.player.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.evbetia.player.R;
import com.evbetia.player.app.conf.AndroidAppContext;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.conf.IAndroidAppContext;
import com.evbetia.player.app.conf.IAppContext;
import com.evbetia.player.app.conf.IDependenciesProvider;
import com.evbetia.player.app.data.models.LocalConfig;
import com.evbetia.player.app.event.twt.TWTEventsHandler;
import com.evbetia.player.app.log.ILogger;
import com.evbetia.player.app.onboarding.OnboardingActivity;
import com.evbetia.player.app.service.AbstractHttpService;
import com.evbetia.player.app.service.IServiceResultListener;
import com.evbetia.player.app.service.content.AppContentService;
import com.evbetia.player.app.service.content.ScreenEntity;
import com.evbetia.player.app.service.content.SelectedScreenService;
import com.evbetia.player.app.service.device.IDevicePullingService;
import com.evbetia.player.app.service.user.UserService;
import com.evbetia.player.app.store.SharedStore;
import com.evbetia.player.app.widgets.LocalConfigurationManager;
import com.evbetia.player.app.ui.LoginBox;
import com.evbetia.player.util.ActivityInvoker;
import com.evbetia.player.util.AndroidUtil;
import com.evbetia.player.util.CollectionsUtil;
import com.evbetia.player.util.permissions.AutoStartPermissionHandler;
import com.evbetia.player.util.permissions.verifier.AppPermissionVerifiers;

import java.io.StringReader;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import kotlin.Lazy;

import org.apache.commons.lang3.StringUtils;
import org.koin.java.KoinJavaComponent;

public class EntryActivity extends Activity {

	/**
	 * Extra read by checkExtraFromLauncher; a non-empty value is handed to TWTEventsHandler as its
	 * user name.
	 */
	private static final String PLAYER_TWT_USERNAME_EXTRA = "PLAYER_TWT_USERNAME_EXTRA";
	/**
	 * Extra read by checkExtraFromLauncher; a non-empty value is stored as the screen key and
	 * starts playback right away.
	 */
	private static final String PLAYER_SCREEN_KEY_EXTRA = "PLAYER_SCREEN_KEY_EXTRA";
    /**
     * 10 * 60 * 1000 = 600,000 ms, the delay before the first heartbeat and between later ones.
     */
    private static final long ENTRY_IDLE_LOG_INTERVAL_MS = 10 * 60 * 1000;

    private LoginBox loginBox;
    private LinearLayout selectScreenView;
    private EditText etScreenKey;
    private EditText etScreenKeyLabel;
    private Button btChooseScreen;

    private ViewGroup screenKeyInputPane;
    private ViewGroup screenKeySelectPane;

    private PopupWindow selectScreenPopup;
    /**
     * Remembered so that endKeyEdit can show this screen's label again when the typed key still
     * matches its key.
     */
    ScreenEntity lastSelectedScreen;
    /**
     * Built at the end of onCreate and run on every onResume, so permissions are checked each time
     * the screen comes back.
     */
    Runnable verifyPermissions;

    /**
     * Receives onActivityResult calls and routes them to callbacks registered through it, such as
     * those of the auto-start permission handler below.
     */
    private final ActivityInvoker.ActivityCallbackRouter activityCallbackRouter = new ActivityInvoker.ActivityCallbackRouter(this);
    /**
     * Built in a field initializer, before onCreate runs; getAppContext reads the application-wide
     * singleton, so it does not depend on any view being set up.
     */
    private final AutoStartPermissionHandler autoStartPermissionHandler = new AutoStartPermissionHandler(
        this,
        getAppContext(),
        activityCallbackRouter
    );

    /**
     * Bound to the main looper, so the heartbeat runs on the UI thread and can read window and
     * activity state.
     */
    private final Handler entryIdleLogHandler = new Handler(Looper.getMainLooper());
    /**
     * Zero means no idle period is being timed; logEntryIdleHeartbeat then reports an idle time of
     * 00:00:00.
     */
    private long entryIdleLogStartMs = 0L;
    /**
     * Reposts itself after each run, so it keeps logging every interval until stopEntryIdleLogging
     * removes it.
     */
    private final Runnable entryIdleLogRunnable = new Runnable() {
        @Override
        public void run() {
            logEntryIdleHeartbeat();
            entryIdleLogHandler.postDelayed(this, ENTRY_IDLE_LOG_INTERVAL_MS);
        }
    };

    @Override
	public void onCreate(Bundle savedInstanceState) {
        // Override preferences are applied before the layout exists; a startAtBoot override writes
        // the store, and setupAutostartCheckBox later initialises the box from that stored value.
        App.cancelStartAlarm();
        IAndroidAppContext appContext = AndroidAppContext.getInstance();
		appContext.getApplicationServices().getGuardMonitor().guardMonitorStop(getApplicationContext());
		overridePreferences(getIntent());

        AppContext.logger().info(this, "onCreate action=" + getIntent().getAction());

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_entry);

		CheckBox cbAutoStart = setupAutostartCheckBox();
		View cbAutoStartFrame = findViewById(R.id.cbAutoStartFrame);
		cbAutoStartFrame.setClickable(true);
		// Touching anywhere on the frame flips the box on ACTION_DOWN; every other touch action
		// only calls performClick and returns its result.
		cbAutoStartFrame.setOnTouchListener((v,e)->{
			if(e.getAction() == MotionEvent.ACTION_DOWN) {
				cbAutoStart.setChecked(! cbAutoStart.isChecked());
				v.performClick();
				return true;
			} else {
			    return v.performClick();
			}
		});

		CheckBox cbForceNotifications = findViewById(R.id.cbForceNotifications);
		cbForceNotifications.setChecked(getSharedStore().isForceNotifications());
		cbForceNotifications.setOnCheckedChangeListener((v,isChecked)->{
			getSharedStore().setForceNotifications(isChecked);
		});
		View cbForceNotificationsFrame = findViewById(R.id.cbForceNotificationsFrame);
		cbForceNotificationsFrame.setClickable(true);
		cbForceNotificationsFrame.setOnTouchListener((v,e)->{
			if(e.getAction() == MotionEvent.ACTION_DOWN) {
				cbForceNotifications.setChecked(! cbForceNotifications.isChecked());
				v.performClick();
				return true;
			} else {
			    return v.performClick();
			}
		});
		// INVISIBLE keeps the frame's space in the layout, so the other controls do not shift in
		// release builds.
		if(! appContext.getEnvConf().isDebug()) {
			cbForceNotificationsFrame.setVisibility(View.INVISIBLE);
		}
		displayAppVersion();

		loginBox = findViewById(R.id.loginBox);
		screenKeyInputPane = findViewById(R.id.screenKeyInputPane);
		screenKeySelectPane = findViewById(R.id.screenKeySelectPane);

		etScreenKey = findViewById(R.id.etScreenKey);
		// Only the no-suggestions flag is set, so the keyboard offers no word completions for
		// keys.
		etScreenKey.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);

		etScreenKeyLabel = findViewById(R.id.etScreenKeyLabel);
		etScreenKeyLabel.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		btChooseScreen = findViewById(R.id.btChooseScreen);
		
		Button btEditKey = findViewById(R.id.btEditKey);
		Button btEditReturn = findViewById(R.id.btEditReturn);


		btEditKey.setOnClickListener((v)-> startKeyEdit());
		btEditReturn.setOnClickListener((v)-> endKeyEdit());
		btChooseScreen.setOnClickListener((v)-> showSelectScreenPopup());
		
		String screenKey = getSharedStore().getScreenKey();
        AppContext.logger().info(this, "entry initial screen key=" + screenKey);
		etScreenKey.setText(screenKey);	

		// Every editor action ends editing, whatever its action id, so Done, Go or Enter all
		// return to the label pane.
		etScreenKey.setOnEditorActionListener((v, id, e) -> {
			endKeyEdit();
			return true;
		});

		// Gaining focus, for example by D-pad navigation, also opens the soft keyboard.
		etScreenKey.setOnFocusChangeListener((v, hasFocus) -> {
			if(hasFocus) {
				etScreenKey.requestFocus();
				InputMethodManager imm = (InputMethodManager)
						getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(etScreenKey, InputMethodManager.SHOW_IMPLICIT);
			}
		});

		etScreenKeyLabel.setLongClickable(true);
		etScreenKeyLabel.setOnLongClickListener((v)->{
			startKeyEdit();
			return true;
		});
		// A tap on the label either focuses the open input pane, opens it for a user who is not
		// logged in, or shows the screen list for a user who is.
		etScreenKeyLabel.setOnClickListener((v)->{
			replaceEditScreenKeyLabel();
		});
		// Keys that act as a click on the label for remote controls and hardware keyboards.
		final Set<Integer> triggerKeyCodes = CollectionsUtil.immutableSet(
				KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_BUTTON_SELECT,
				KeyEvent.KEYCODE_DPAD_CENTER,
				KeyEvent.KEYCODE_NUMPAD_ENTER
		);
		etScreenKeyLabel.setOnKeyListener((v, keyCode, event)->{
			if( event.getAction() == KeyEvent.ACTION_UP &&
						triggerKeyCodes.contains(keyCode)) {
				replaceEditScreenKeyLabel();
			}
			// Returning false lets the key event carry on to the view's default handling.
			return false;
		});

		Button startScreenButton = findViewById(R.id.btOk);
		startScreenButton.setOnClickListener((e)->{
			startPlay(false);
		});

		Button btClear = findViewById(R.id.btClear);
		// Clears only the field; the stored key changes when startPlay persists whatever is in the
		// field.
		btClear.setOnClickListener((e)->{
			EditText editView = findViewById(R.id.etScreenKey);
			editView.setText("");
		});


		ImageView logoView = findViewById(R.id.logoImageView);
        logoView.setOnClickListener((v)->{
            startPlay(false);
        });

		View btSettings = findViewById(R.id.btSettings);
		btSettings.setOnClickListener((e)->{
			startSettingsActivity();
		});

        View quickLinkBackButton = findViewById(R.id.quick_link_back_button);
        String defaultScreenKey = appContext.getSharedStore().getDefaultScreenKey();
        boolean loggedIn = appContext.getUserService().isLoggedIn();
        // offer onboarding only when no screen key is set, or the default one is set and no user is logged in
        quickLinkBackButton.setVisibility(
                FirebaseRemoteConfig.getInstance().getBoolean("onboarding_enabled") &&
                (screenKey.isEmpty() || (screenKey.equals(defaultScreenKey) && !loggedIn)) ?
                        View.VISIBLE :
                        View.GONE
        );
        quickLinkBackButton.setOnClickListener((e)->{
            startOnboardingActivity();
        });

		etParamKey = findViewById(R.id.etParamKey);
		// The parameter key is saved on an editor action, on losing focus and in onPause, so no
		// exit path loses an edit.
		etParamKey.setOnEditorActionListener((v, id, e) -> {
			getAppContext().getSharedStore().setContentParamsKey(v.getText().toString());
			return true;
		});
		etParamKey.setOnFocusChangeListener((v, hasFocus) -> {
			if(! hasFocus) {
				getAppContext().getSharedStore().setContentParamsKey(((EditText) v).getText().toString());
			}
		});

		// Posted to the decor view so screen services start after onCreate returns, not while the
		// layout is still being built.
		getWindow().getDecorView().post(() -> getAppContext().initScreenServices());
        appContext.getAppRuntimeProperties().reload();
        // Reloaded first so the flag reflects current configuration; clearing it makes the fast
        // restart request a one-shot.
        boolean fastRestartFromPreferences = appContext.getAppRuntimeProperties().clearFastRestart();
        if (AppContext.logger().isDebug(this)) {
            if (fastRestartFromPreferences) {
                AppContext.logger().debug(this, "EntryActivity fast restart requested by configuration");
            } else {
                AppContext.logger().debug(this, "EntryActivity fast restart requested: false");
            }
        }
        boolean autoStartFromPreferences = getSharedStore().isAutoStart();
        // Reading the suppression flag also resets it, so one suppression skips exactly one
        // auto-start check.
        boolean suppressAutoStart = clearEntryAutoStartSuppressed("onCreate");
        // Example: auto-start on, no suppression, no fast restart: startPlay(false) runs with the
        // key loaded at startup, and an empty key only shows a toast.
        boolean shouldAutoStart = autoStartFromPreferences && firstStart && !suppressAutoStart;
        String action = getIntent() != null ? getIntent().getAction() : null;
        AppContext.logger().info(this,
                "EntryActivity auto-start check: action=" + action
                        + ", fastRestart=" + fastRestartFromPreferences
                        + ", autoStartPref=" + autoStartFromPreferences
                        + ", suppressAutoStart=" + suppressAutoStart
                        + ", firstStart=" + firstStart);
        // Auto-start runs here with the stored key, before checkLocalConfig and the launcher
        // extras may replace that key.
        if (fastRestartFromPreferences || shouldAutoStart) {
            firstStart = false;
            String autoStartReason = fastRestartFromPreferences
                    ? "fast restart"
                    : "auto start preference";
            AppContext.logger().info(this,
                    "EntryActivity auto-start triggered via " + autoStartReason);
            startPlay(fastRestartFromPreferences);
        } else {
            AppContext.logger().info(this, "EntryActivity auto-start skipped");
        }
		// Also posted, so the uncaught-error handler is installed only after the first frame is
		// scheduled.
		getWindow().getDecorView().post(() -> new AppUncaughtErrorHandler(getApplicationContext()).install());
        checkLocalConfig();
        checkExtraFromLauncher();
        hideButtonsIfNoTouchScreen(btClear, btEditReturn);
        // When the auto-start permission is found missing, the verifier unchecks the box on screen
        // only, leaving the stored preference untouched.
        this.verifyPermissions = () -> {
            AppPermissionVerifiers.verifyAll(
                this,
                appContext,
                AutoStartPermissionHandler.getVerifier().withUiSwitch(this::uncheckAutoStartDisplayOnly)
        );
        };

    }

    /**
     * Returns the flag's previous value and resets it to false when it was set; the source text
     * only labels the log line.
     */
    public boolean clearEntryAutoStartSuppressed(String source) {
        boolean wasSuppressed = getSharedStore().isEntryAutoStartSuppressed();
        if (wasSuppressed) {
            AppContext.logger().info(this, "EntryActivity" + source + " clearing auto-start suppression before auto-start check (DEV-5711)");
            getSharedStore().setEntryAutoStartSuppressed(false);
        }
        return wasSuppressed;
    }

    /**
     * The skip flag makes the change listener ignore this uncheck, so the stored auto-start
     * preference stays true while the box shows unchecked; a recheck leaves the box as it is.
     */
    public void uncheckAutoStartDisplayOnly(boolean isRecheck) {
        if(!isRecheck) {
            CheckBox cbAutoStart = findViewById(R.id.cbAutoStart);
            skipAutoStartUncheckListener = true;
            cbAutoStart.setChecked(false);
            skipAutoStartUncheckListener = false;
        }
    }

    /**
     * Koin lazy injections; the services are resolved on the first getValue call.
     */
    private Lazy<IDevicePullingService> deviceService = KoinJavaComponent.inject(IDevicePullingService.class);
    private Lazy<SelectedScreenService> selectedScreenService = KoinJavaComponent.inject(SelectedScreenService.class);
    private boolean firstStart = true;

    private boolean skipAutoStartUncheckListener = false;

	@NonNull
	private CheckBox setupAutostartCheckBox() {
        CheckBox cbAutoStart = findViewById(R.id.cbAutoStart);
        cbAutoStart.setChecked(getSharedStore().isAutoStart());
        // Checking the box stores true at once when auto-start is already allowed; otherwise the
        // permission is requested and the callback stores and shows whatever canAutoStart reports
        // then.
        cbAutoStart.setOnCheckedChangeListener((v,isChecked)->{
        	if(isChecked) {
        		if(autoStartPermissionHandler.canAutoStart())
                    setAutoStart(cbAutoStart, true);

        		else {
        			autoStartPermissionHandler.requestAutoStartPermission(()->{
						boolean canAutoStart = autoStartPermissionHandler.canAutoStart();
						// If permission is still denied, setChecked(false) fires this listener's
						// unchecked branch, which writes false to the store again.
						setAutoStart(cbAutoStart, canAutoStart);
						// The callback must return a value; null is returned since nothing uses
						// it.
						return null;
					});
				}
			}
			else {
        	    // Set only by uncheckAutoStartDisplayOnly, so an uncheck there is display-only and
        	    // does not clear the stored preference.
        	    if(!skipAutoStartUncheckListener)
                    getSharedStore().setAutoStart(false);
            }
		});
        return cbAutoStart;
    }

    private void setAutoStart(CheckBox cbAutoStart, boolean isAutoStart) {
        getSharedStore().setAutoStart(isAutoStart);
        cbAutoStart.setChecked(isAutoStart);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The router is called before super so registered callbacks, such as the auto-start
        // permission request, get the result.
        activityCallbackRouter.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void hideButtonsIfNoTouchScreen(View... views) {
		// Android TV devices lack a touch screen, so the clear and return buttons are removed from
		// the layout there.
		if(AndroidUtil.isAndroidTv(this)) {
			getAppContext().getLogger().debug(this, "Device is Android TV. hiding buttons");
			for(View view : views) {
				view.setVisibility(View.GONE);
			}

		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private EditText etParamKey;
	private boolean isParamKeyVisible;

	@Override
	public void onResume() {
		IDependenciesProvider appContext = getAppContext();
		SharedStore sharedStore = appContext.getSharedStore();
		ViewGroup paramKeyBox = findViewById(R.id.paramKeyBox);
		TextView tvParamKey = findViewById(R.id.tvParamKey);

		etParamKey.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		isParamKeyVisible = sharedStore.isContentParamsVisible();
		String paramName = sharedStore.getContentParamsName();
		// The box shows only when the store marks it visible and has a non-blank name; example:
		// name "Store" gives the label "Store:" and the hint "NO Store".
		if (isParamKeyVisible && !(StringUtils.isBlank(paramName))) {
			tvParamKey.setText(paramName + ":");
			etParamKey.setText(appContext.getSharedStore().getContentParamsKey());
			etParamKey.setHint("NO " + paramName);
			paramKeyBox.setVisibility(View.VISIBLE);
		} else {
			paramKeyBox.setVisibility(View.GONE);
			// Forced false so onPause does not save a key from a hidden field.
			isParamKeyVisible = false;
		}

		super.onResume();
		AndroidAppContext.getInstance().getLogger().trace(this, "onResume");
        // initLogin comes first because setupUser and the screen-list popup need the user and
        // content services it binds.
        initLogin();
		setScreenKeyFieldsValues();
		this.verifyPermissions.run();
		startEntryIdleLogging();
	}
	
	@Override
	public void onPause() {
		// Saves the key only while the field is shown, matching the check made in onResume.
		if (isParamKeyVisible) {
			getAppContext().getSharedStore().setContentParamsKey(etParamKey.getText().toString());
		}
		stopEntryIdleLogging();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		stopEntryIdleLogging();
		removeLoginListeners();
		super.onDestroy();
	}

	@Override
	public void onNewIntent(Intent intent) {
		AndroidAppContext.getInstance().getLogger().trace(this, "onNewIntent " + intent.getAction());
		// setIntent makes later getIntent calls, including checkExtraFromLauncher and the
		// heartbeat log, read this new intent.
		setIntent(intent);
		checkExtraFromLauncher();
		overridePreferences(intent);
        getAppContext().getAppRuntimeProperties().reload();
        boolean fastRestartFromConfig = getAppContext().getAppRuntimeProperties().clearFastRestart();
        if (AppContext.logger().isDebug(this) && fastRestartFromConfig) {
            AppContext.logger().debug(this, "EntryActivity onNewIntent: fast restart requested by configuration");
        }
        // Suppression is consumed even when the fast restart or the startPlay action would start
        // playback anyway.
        boolean suppressAutoStart = clearEntryAutoStartSuppressed("onNewIntent");
		// Playback starts on a fast restart request, on the "startPlay" action, or when auto-start
		// applies and was not suppressed.
		if (fastRestartFromConfig
                || "startPlay".equals(intent.getAction())
                || (!suppressAutoStart && getAppContext().getSharedStore().shouldAutoStart())) {
			startPlay(fastRestartFromConfig);
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	private void replaceEditScreenKeyLabel() {
		// When the input pane is already open, focus is only moved to the field, posted so it runs
		// after the current event.
		if(screenKeyInputPane.getVisibility() == View.VISIBLE) {
			etScreenKey.post(()->{
				etScreenKey.requestFocus();			
			});
			return;
		}
		if (!userService.isLoggedIn()) {
			screenKeySelectPane.setVisibility(View.GONE);
			screenKeyInputPane.setVisibility(View.VISIBLE);
			etScreenKey.selectAll();
			etScreenKey.requestFocus();
			// Focus is requested again after layout, since the field was just made visible and may
			// not take focus yet.
			etScreenKey.post(() -> etScreenKey.requestFocus());
		} else {
			showSelectScreenPopup();
		}
	}
	
	
	private void displayAppVersion() {
		try {
			String packageName = getPackageName();
			PackageInfo pInfo = getPackageManager().getPackageInfo(packageName, 0);
			TextView tvVersion = (TextView) findViewById(R.id.version);
			String version = " " + pInfo.versionName;
			// Example: package "com.example.player" becomes "example" after the three
			// replacements, so the label reads " <version> dev (example)".
			if (getSharedStore().isDebug() || packageName.contains("signagetest")) {
				version += " dev (" + packageName.replace("com.", "").replace(".android.player", "").replace(".player", "") + ")";
			}
			tvVersion.setText(getString(R.string.versionLabel, version));
		} catch (Exception e) {
			AndroidAppContext.getInstance().getLogger().debug(this, "can't extract package info");
		}
	}
	
	/**
	 * The null check makes repeated calls harmless; removing the listener keeps a late result from
	 * touching the view that is cleared here.
	 */
	private void dismissSelectScreenPopup() {
		if (selectScreenPopup != null) {
			contentService.getScreenListListeners().removeListener(screenListListener);
			selectScreenPopup.dismiss();
			selectScreenPopup = null;
			selectScreenView = null;
		}
	}
	
	private void showSelectScreenPopup() {
		// Acts as a toggle: a second tap while the popup is open closes it.
		if (selectScreenPopup != null) {
			dismissSelectScreenPopup();
			return;
		}
		// The list drops down under the label, so it is shown only while the label pane is
		// visible.
		if(screenKeySelectPane.getVisibility() != View.VISIBLE) {
			return;
		}
		Context context = screenKeySelectPane.getContext();
		selectScreenView = new LinearLayout(context);
		selectScreenView.setOrientation(LinearLayout.VERTICAL);

		ProgressBar progressBar = new ProgressBar(context);
		// Layout params are in pixels, so the spinner is 32 by 32 pixels whatever the screen
		// density.
		progressBar.setLayoutParams(new LinearLayout.LayoutParams(32, 32));
		selectScreenView.addView(progressBar);
		TextView statusText = new TextView(context);
		statusText.setGravity(Gravity.CENTER);
		statusText.setText("Loading screen list...");
		statusText.setTextColor(Color.BLACK);
		selectScreenView.addView(statusText);
		selectScreenView.setBackgroundColor(Color.WHITE);
		selectScreenView.setGravity(Gravity.CENTER);
		selectScreenView.setPadding(0,20,0,20);
		
		
		selectScreenView.requestFocus();

		selectScreenPopup = new PopupWindow(selectScreenView, 0, ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// Width is set from the label's current width, so the list lines up under it.
		selectScreenPopup.setWidth(etScreenKeyLabel.getWidth());
		selectScreenPopup.setOutsideTouchable(true);
		// The back key dismisses the window itself; the same clean-up runs then.
		selectScreenPopup.setOnDismissListener(this::dismissSelectScreenPopup);
		selectScreenPopup.setTouchable(true);
		selectScreenPopup.setBackgroundDrawable(new ColorDrawable(Color.WHITE));
		// ACTION_DOWN outside the popup's view closes it; example: x = -5 or y greater than the
		// view height dismisses, while a touch inside passes on.
		selectScreenPopup.setTouchInterceptor((view, e)->{
			if ((e.getAction() == MotionEvent.ACTION_DOWN)
					&& ((e.getX() < 0 || e.getX() > selectScreenView.getWidth())
							|| (e.getY() < 0 || e.getY() > selectScreenView.getHeight()))) {
				dismissSelectScreenPopup();
				return true;
			}
			return false;
		});
		
		
		// The listener is registered before the request so a quick answer is not missed.
		contentService.getScreenListListeners().addListener(screenListListener);
		selectScreenPopup.showAsDropDown(etScreenKeyLabel, 0, -4);


		try {
			contentService.listScreens();
		} catch (Exception e) {
			getAppContext().getLogger().error( this, "Error " + e.getMessage(), e);
			// A request that fails at once is routed through onError so the popup shows the
			// message instead of the spinner.
			screenListListener.onError(null, e, "Error " + e.getMessage());
		}		
	}
	
	
	/**
	 * One-shot listener: each callback unregisters itself and replaces the loading view with the
	 * list or an error label.
	 */
	IServiceResultListener<List<ScreenEntity>> screenListListener = new IServiceResultListener<List<ScreenEntity>>() {
		@Override
		public void onResult(AbstractHttpService.AsyncRequestToken request, final List<ScreenEntity> screenList) {
			contentService.getScreenListListeners().removeListener(screenListListener);
			selectScreenView.removeAllViews();
			
			
			ListView screenListView = new ListView(selectScreenView.getContext());
			// ArrayAdapter shows each ScreenEntity by its toString value.
			ArrayAdapter arrayAdapter = new ArrayAdapter(selectScreenView.getContext(), R.layout.white_listviewitem, screenList);
			screenListView.setAdapter(arrayAdapter);
			screenListView.setBackgroundColor(Color.WHITE);
			screenListView.setCacheColorHint(Color.WHITE);
			screenListView.setFocusable(true);
			screenListView.setClickable(true);
			int index = -1;
			String currentKey = etScreenKey.getText().toString();
			// The first screen whose key equals the current field text is preselected; with no
			// match no row is selected.
			for (int i = 0; i < screenList.size(); i++) {
				if(currentKey.equals(screenList.get(i).key)) {
					index = i;
					break;
				}
			}
			screenListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			screenListView.setSelected(true);
			if (index >= 0) {
				screenListView.setSelection(index);
			}

			screenListView.setOnItemClickListener((parent,v,pos,id)->{
				// Picking a row stores the screen, fills the key and label fields and closes the
				// popup.
				if(pos >= 0) {
					setSelectedScreen(screenList.get(pos));
					dismissSelectScreenPopup();
				}
			});
			
			selectScreenView.addView(screenListView);
		}
		@Override
		public void onError(AbstractHttpService.AsyncRequestToken resultToken, Exception e, String errorMsg) {
			ILogger logger = AndroidAppContext.getInstance().getLogger();
			if(logger.isDebug(this)) {
				logger.debug(this, errorMsg, e);
			}
			
			contentService.getScreenListListeners().removeListener(screenListListener);
			selectScreenView.removeAllViews();

			TextView errorLabel = new TextView(selectScreenView.getContext());
			errorLabel.setGravity(Gravity.CENTER);
			errorLabel.setText(errorMsg);
			errorLabel.setTextSize(13);
			errorLabel.setTextColor(Color.RED);
			selectScreenView.addView(errorLabel);
		}

	};

    private void setSelectedScreen(ScreenEntity screen) {
		// A null screen is ignored, leaving the fields and the saved selection unchanged.
		if (screen != null ) {
            this.lastSelectedScreen = screen;
			selectedScreenService.getValue().saveSelectedScreen(screen);
			etScreenKey.setText(screen.key);
			etScreenKeyLabel.setText(screen.getLabel());
		}
	}

	AppContentService contentService;
	/**
	 * One runnable instance is used for both adding and removing, so removeLoginListeners
	 * unregisters exactly what initLogin added.
	 */
	Runnable onLoginChanged = () -> {
		this.setupUser();
	};
	
	private void startKeyEdit() {
		screenKeySelectPane.setVisibility(View.GONE);
		screenKeyInputPane.setVisibility(View.VISIBLE);
		etScreenKey.selectAll();
		etScreenKey.requestFocus();
	}

	private void endKeyEdit() {
        // Hides the keyboard before swapping panes so it does not stay over the label view.
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etScreenKey.getWindowToken(), 0);

        screenKeySelectPane.setVisibility(View.VISIBLE);
		screenKeyInputPane.setVisibility(View.GONE);
		etScreenKeyLabel.requestFocus();

        // Example: last selected key "abc" and field text " abc " trims to a match, so the
        // screen's label is kept; any other key gets a label made from the key alone.
        if (this.lastSelectedScreen != null &&
                etScreenKey.getText().toString().trim().equals(
                        lastSelectedScreen.key)
                ) {
            etScreenKeyLabel.setText(lastSelectedScreen.getLabel());
        } else {
            etScreenKeyLabel.setText(ScreenEntity.getKeyLabel(etScreenKey.getText().toString().trim()));
        }
	}

    /**
     * Holds the last applied override string so the same extra seen again in onCreate or
     * onNewIntent is not re-applied; reset when an intent carries none.
     */
    String lastOverrideParameters = null;
	private void overridePreferences(Intent intent) {
		String params = null;

		if(intent.getExtras() != null) {
			params = intent.getExtras().getString("player.preferences");
		}

		if(params == null) {
			getAppContext().getLogger().trace(this, "overridePreferences: no extra params, skip");
            lastOverrideParameters = null;
			return;
		}
		IAppContext ctx = AppContext.getInstance();
		ILogger logger = ctx.getLogger();
		if(lastOverrideParameters != null) {
		    if(lastOverrideParameters.equals(params)) {
                getAppContext().getLogger().trace(this, "overridePreferences: parameters did not change (got '" + params + "')");
                return;
            }
        }


		lastOverrideParameters = params;
		getAppContext().getLogger().trace(this, "overridePreferences: got parameters '" + lastOverrideParameters + "'");


		try {
			// Semicolons become line breaks so "startAtBoot=true;recordLogsEnabled=false" loads as
			// two properties; unknown keys are ignored.
			String propertiesText = lastOverrideParameters.replace(';', '\n');
			Properties props = new Properties();
			props.load(new StringReader(propertiesText));


			// Properties is a hash table, so entries are applied in no fixed order; a failure
			// while loading applies none, while one in this loop keeps those already applied.
			for(Map.Entry<Object, Object> entry : props.entrySet() ) {
				String key = entry.getKey().toString();
				String val = entry.getValue().toString();

				switch(key) {
					case "screeenkey":
						logger.info(this, "overriding preference screen key = " + val);
						ctx.getSharedStore().setScreenKey(val);
						break;

					case "recordLogsEnabled":
						// parseBoolean yields true only for "true" in any case; any other value
						// disables.
						boolean enabled = Boolean.parseBoolean(val);
						ctx.enableLogRecording(enabled, false);
						break;
					case "startAtBoot":
						boolean enableAutoStart = Boolean.parseBoolean(val);
						logger.info(this, "overriding preference autostart = " + enableAutoStart);
						
						CheckBox cbAutoStart = (CheckBox) findViewById(R.id.cbAutoStart);
						ctx.getSharedStore().setAutoStart(enableAutoStart);

						// The checkbox may be absent, and is then set up later from the stored
						// value.
						if(cbAutoStart != null) {
							cbAutoStart.setChecked(getSharedStore().isAutoStart());
						}
						break;
				}

			}
		} catch(Exception e) {
			logger.warn(this, "error parsing override parameters " + e);
		}


	}

	private void initLogin() {
        IAndroidAppContext appContext = AndroidAppContext.getInstance();
        // Rebinds only when no service is held or the context now returns a different one, so old
        // listeners are removed before new ones are added.
        if(this.userService == null || appContext.getUserService() != this.userService) {
            removeLoginListeners();
            loginBox.init(appContext);
            this.userService = appContext.getUserService();
            this.contentService = appContext.createAppContentService();
            this.userService.validateServer();
            this.setupUser();
            this.userService.getLoggedInListeners().addListener(onLoginChanged);
            this.userService.getLoggedOutListeners().addListener(onLoginChanged);
        }
        // Runs on every resume so the choose button tracks the current login state.
        this.setupUser();
	}

	private void removeLoginListeners() {
		if (this.userService != null) {
			this.userService.getLoggedInListeners().removeListener(onLoginChanged);
			this.userService.getLoggedOutListeners().removeListener(onLoginChanged);
		}
	}

	private void setScreenKeyFieldsValues() {
		SharedStore store = getAppContext().getSharedStore();
		String screenKey = store.getScreenKey();
		ScreenEntity selectedScreen = selectedScreenService.getValue().getSelectedScreen();

		String selectedScreenKey = selectedScreen != null ? selectedScreen.key : null;
		String selectedScreenName = null;
		// Example: store key "k1" and selected key "k2" do not match, so the saved selection is
		// cleared and the label is made from "k1".
		if (StringUtils.equals(screenKey, selectedScreenKey) && !StringUtils.isBlank(selectedScreenKey)) {
			selectedScreenName = selectedScreen.name;
		} else {
			clearSelectedScreenFields();
		}
		String keyLabelText = null;

		if(StringUtils.isBlank(selectedScreenName)) {
			keyLabelText = ScreenEntity.getKeyLabel(screenKey);
		} else {
			// A fresh entity with just key and name is kept so endKeyEdit can restore this label
			// later.
			ScreenEntity screen = new ScreenEntity();
			this.lastSelectedScreen = screen;
			screen.key = selectedScreenKey;
			screen.name = selectedScreenName;
			keyLabelText = screen.getLabel();
		}

		etScreenKey.setText(screenKey);
		etScreenKeyLabel.setText(keyLabelText);
	}

	private void clearSelectedScreenFields() {
		selectedScreenService.getValue().saveSelectedScreen(null);
	}

	private void setupUser() {
		boolean isLoggedIn = userService.isLoggedIn();
		// The screen list needs a logged-in user, so the choose button is hidden otherwise.
		btChooseScreen.setVisibility(isLoggedIn ? View.VISIBLE : View.GONE);
	}



	private void startSettingsActivity() {
		Intent intent = new Intent(EntryActivity.this, SettingsActivity.class);
		startActivity(intent);
	}

    private void startOnboardingActivity() {
        Intent intent = new Intent(EntryActivity.this, OnboardingActivity.class);
        startActivity(intent);
        // The entry screen closes when going to onboarding.
        finish();
    }

	private void startEntryIdleLogging() {
		// Removing first keeps a second onResume from scheduling two heartbeats.
		entryIdleLogHandler.removeCallbacks(entryIdleLogRunnable);
		entryIdleLogStartMs = SystemClock.elapsedRealtime();
		entryIdleLogHandler.postDelayed(entryIdleLogRunnable, ENTRY_IDLE_LOG_INTERVAL_MS);
	}

	private void stopEntryIdleLogging() {
		entryIdleLogHandler.removeCallbacks(entryIdleLogRunnable);
		entryIdleLogStartMs = 0L;
	}

	private void logEntryIdleHeartbeat() {
		// Example: 3725 idle seconds give 1 hour, 2 minutes and 5 seconds, shown as 01:02:05;
		// hours are not capped at 24.
		long idleSeconds = entryIdleLogStartMs == 0L ? 0L : (SystemClock.elapsedRealtime() - entryIdleLogStartMs) / 1000L;
		long hours = idleSeconds / 3600L;
		long minutes = (idleSeconds % 3600L) / 60L;
		long seconds = idleSeconds % 60L;
		String idleTime = String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
		boolean autoStart = getSharedStore().isAutoStart();
		boolean suppressAutoStart = getSharedStore().isEntryAutoStartSuppressed();
        String action = getIntent() != null ? getIntent().getAction() : null;
        String screenKey = getSharedStore().getScreenKey();
        AppContext.logger().info(this,
                "EntryActivity idle heartbeat: autoStartPref=" + autoStart
                        + ", suppressAutoStart=" + suppressAutoStart
                        + ", screenKey=" + screenKey
                        + ", intentAction=" + action
                        + ", idleTime=" + idleTime
                        + ", hasWindowFocus=" + hasWindowFocus()
                        + ", isFinishing=" + isFinishing()
                        + ", changingConfig=" + isChangingConfigurations());
	}

	private void startPlay(boolean fastRestart) {
		Editable gotKey = etScreenKey.getText();
		// An empty or missing key only shows a toast; nothing is stored or launched.
		if (gotKey == null || gotKey.toString().isEmpty()) {
			Toast.makeText(EntryActivity.this, "Please enter screen key", Toast.LENGTH_LONG).show();
			return;
		}
		startPlay(fastRestart, gotKey.toString());
	}

	private void startPlay(boolean fastRestart, @NonNull String gotKey) {
        AppContext.logger().info(this, "startPlay");
		stopEntryIdleLogging();
		// The key is persisted on every start, so this is where field edits reach the store.
		getSharedStore().setScreenKey(gotKey);
		Intent playerIntent = new Intent(EntryActivity.this, ViewerActivity.class);
		// With the dismiss setting on, the entry screen finishes and CLEAR_TOP drops activities
		// above an existing viewer.
		if(getSharedStore().isDismissStartScreen()) {
			playerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			finish();
		}
		if(fastRestart) {
            if (AppContext.logger().isDebug(this)) {
                AppContext.logger().debug(this, "EntryActivity startPlay: setting fast restart action for viewer");
            }
			// Marks both the viewer intent and the runtime properties, so a later reload and
			// clearFastRestart report true once.
			ViewerActivity.setFastRestart(playerIntent);
            getAppContext().getAppRuntimeProperties().setFastRestart();
		}
		// The device service is told playback is starting before the viewer is launched.
		deviceService.getValue().startScreenPlay();
		startActivity(playerIntent);
	}

	private SharedStore getSharedStore() {
		return getAppContext().getSharedStore();
	}

	private IAndroidAppContext getAppContext() {
        return AndroidAppContext.getInstance();
    }

    UserService userService;

    private void checkLocalConfig() {
        // Runs after the auto-start check; a screen key from local config replaces both field and
        // store, while parameter key and name fill only empty stored values.
        LocalConfig config = LocalConfigurationManager.checkAndGetLocalConfigWithCustomPath();

        if (config != null) {
            if (!TextUtils.isEmpty(config.getScreenKey())) {
                etScreenKey.setText(config.getScreenKey());
                getSharedStore().setScreenKey(config.getScreenKey());
            }
            if (!TextUtils.isEmpty(config.getParametersKey()) &&
                    TextUtils.isEmpty(getSharedStore().getContentParamsKey())) {
                getSharedStore().setContentParamsKey(config.getParametersKey());
            }
            if (!TextUtils.isEmpty(config.getParametersName()) &&
                    TextUtils.isEmpty(getSharedStore().getContentParamsName())) {
                getSharedStore().setContentParamsName(config.getParametersName());
            }
        }
    }

    private void checkExtraFromLauncher() {
        if (getIntent() != null) {
            // A non-empty screen key extra stores the key and starts playback at once, skipping
            // the empty check since the key is known to be non-empty.
            if (!TextUtils.isEmpty(getIntent().getStringExtra(PLAYER_SCREEN_KEY_EXTRA))) {
                String screenKey = getIntent().getStringExtra(PLAYER_SCREEN_KEY_EXTRA);
                // Guarded because the field may not yet be set up when this is called.
                if(etScreenKey != null) {
                    etScreenKey.setText(screenKey);
                }
                getSharedStore().setScreenKey(screenKey);
                startPlay(false, screenKey);
            }
            if (!TextUtils.isEmpty(getIntent().getStringExtra(PLAYER_TWT_USERNAME_EXTRA))) {
                TWTEventsHandler.getInstance().setTWTUserName(getIntent().getStringExtra(PLAYER_TWT_USERNAME_EXTRA));
            }
        }
    }
}

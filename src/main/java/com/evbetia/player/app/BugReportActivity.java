/*
 * Collects a user name, password and description, uploads the debug zip passed in the launching
 * intent, and shows the report id and link that come back. Submit runs the upload on an AsyncTask
 * while a non-cancelable progress dialog blocks input. Cancel skips the upload and shows only the
 * local zip path. Both paths hide the input section and reveal the data section, and the password
 * field's send action reuses the submit path.
 */
package com.evbetia.player.app;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evbetia.player.R;
import com.evbetia.player.app.conf.AppContext;
import com.evbetia.player.app.log.ObjectLogger;
import com.evbetia.player.platform.Platform;
import com.evbetia.player.platform.impl.ui.bridge.ViewBridge;
import com.evbetia.player.util.DebugInfoUtil;

import java.io.File;

/**
 * Bug report collect debug information from the device and upload is on server
 */
public class BugReportActivity extends Activity {
    /**
     * Shared by all instances and tagged with this class's name.
     */
    private static final ObjectLogger logger = new ObjectLogger(AppContext.logger(), BugReportActivity.class.getName());

    /** Serializable File - zip file to report about */
    public static final String EXTRA_ZIP = "com.evbetia.player.ZIP";

    /** Zip file to report about, null if not pass */
    private File zip;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bug_report);

        // Read once here. The cancel handler, the upload call and the success display all use this
        // field.
        zip = (File) getIntent().getSerializableExtra(EXTRA_ZIP);

        final LinearLayout submitLayout = (LinearLayout) findViewById(R.id.sendLayout);
        final Button submitButton = (Button) findViewById(R.id.submitButton);
        final Button cancelButton = (Button) findViewById(R.id.cancelButton);
        final EditText userEditText = (EditText) findViewById(R.id.userEditText);
        final EditText passwordEditText = (EditText) findViewById(R.id.passwordEditText);
        final EditText descriptionEditText = (EditText) findViewById(R.id.descriptionEditText);

        final LinearLayout dataLayout = (LinearLayout)findViewById(R.id.dataLayout);
        final LinearLayout onlineDataLayout = (LinearLayout) findViewById(R.id.onlineDataLayout);
        final EditText reportIdEditText = (EditText) findViewById(R.id.reportIdEditText);
        final EditText reportLinkEditText = (EditText) findViewById(R.id.reportLinkEditText);
        final EditText localFileEditText = (EditText) findViewById(R.id.localFileEditText);

        // Shown only by the submit handler and dismissed in onPostExecute on both success and
        // failure.
        final ProgressDialog progress = new ProgressDialog(this);
        progress.setTitle("Uploading");
        progress.setMessage("Please wait for the files to be uploaded...");
        progress.setCancelable(false); // disable dismiss by tapping outside of the dialog

        passwordEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's send action is consumed; any other action returns false, so
                // the field's default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    submitButton.performClick();
                    return true;
                }
                return false;
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideKeyboard(cancelButton);

                // Cancel does not close the screen: it hides the input and online sections and
                // leaves only the local zip path visible.
                localFileEditText.setText(zip.toString());

                submitLayout.setVisibility(View.GONE);
                
                onlineDataLayout.setVisibility(View.GONE);
                dataLayout.setVisibility(View.VISIBLE);
            }
        });

        submitButton.setOnClickListener(new View.OnClickListener() {
            // Held on the listener so the background method can pass the error to onPostExecute,
            // which runs later on the UI thread.
            public Throwable failException = null;

            @Override
            public void onClick(View view) {
                hideKeyboard(submitButton);

                // show the progress dialog
                progress.show();

                // run it asynchronously to truly update the dialog
                new AsyncTask<Void, Void, DebugInfoUtil.BugReportData>() {
                    @Override
                    public DebugInfoUtil.BugReportData doInBackground(Void... params) {
                        // Runs off the UI thread. Any Throwable is logged and stored, and a null
                        // return tells onPostExecute the upload failed.
                        try {
                            return DebugInfoUtil.loginAndUploadZip(userEditText.getText().toString(),
                                    passwordEditText.getText().toString(), zip, descriptionEditText.getText().toString());
                        } catch (Throwable e) {
                            logger.error("failed to login/upload debug zip to server", e);
                            failException = e;
                            return null;
                        }
                    }

                    /**
                     * Report upload operation status
                     * @param result - upload data response if successfully uploaded
                     */
                    @Override
                    public void onPostExecute(DebugInfoUtil.BugReportData result) {
                        progress.dismiss(); // dismiss
                        // A null result with no stored exception ends silently. Otherwise the
                        // exception's simple class name and message appear as a notification
                        // anchored to the submit button.
                        if (result == null) {
                            if (failException != null) {
                                Platform.UI.showScreenNotification(new ViewBridge(submitButton),
                                        failException.getClass().getSimpleName()+": "+failException.getMessage());
                            }

                            return;
                        }

                        reportIdEditText.setText(result.getId());
                        reportLinkEditText.setText(result.getLink());
                        localFileEditText.setText(zip.toString());

                        // Unlike the cancel path, the online section is not hidden here, so the id
                        // and link fields keep their layout visibility.
                        submitLayout.setVisibility(View.GONE);
                        dataLayout.setVisibility(View.VISIBLE);
                    }
                }.execute();
            }
        });
    }

    private void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
        // A null manager is skipped, leaving the keyboard as it is.
        if (imm != null) {
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}

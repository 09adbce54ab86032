/*
 * Runs background work while a ProgressDialog is on screen. onPreExecute records the start time
 * and, when a context exists and showDialog is set, shows the dialog. onPostExecute or onCancelled
 * dismisses it and logs the elapsed time. A cancelable dialog routes user cancellation into
 * cancelTask, which also stops the shared HTTP client's calls. executeThreadPool and executeSerial
 * start the task on a chosen executor and swallow start failures.
 */
package ru.zendavex.utill;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;

import com.gamemeet.datingapp.best.date.R;

import java.util.concurrent.Executor;

import ru.zendavex.app.LPApplication;

/**
 * Этот класс - такая же таска, с той разницей, что вначале он показывает
 * ProgressDialog, а по завершении закрывает его.
 */
public abstract class ProgressTask<Params, Progress, Result> extends
        AsyncTask<Params, Progress, Result> {

    private final CharSequence message;
    protected ProgressDialog progressDialog;
    protected boolean showDialog = true;
    private int errorResId;
    private final Context context;
    private static final String TAG = "l";

    private long taskId;
    /**
     * Shared by all instances; each constructor call takes the next value, so ids start at 1.
     */
    private static long idCounter = 0;

    private long startTime;

    public ProgressTask(Context context) {
        this(context, LPApplication.getInstance().getString(R.string.str_exchange_please_wait), R.string.err_interrupted);
    }

    public ProgressTask(Context context, String message, int errorResId) {
        this.context = context;
        this.errorResId = errorResId;
        SpannableStringBuilder sb = new SpannableStringBuilder();
        sb.append(message);
        // The message is wrapped in a span that colors the whole text white before the dialog
        // shows it.
        sb.setSpan(new ForegroundColorSpan(LPApplication.getInstance().getResources().getColor(R.color.white)), 0, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        this.message = sb;

        taskId = ++idCounter;
        Log.d(TAG, "**** new LPAsyncTask created, id " + taskId);
    }

    public ProgressTask(Context context, String message) {
        this(context, message, R.string.err_interrupted);
    }

    private boolean showProgress = true;

    public void setShowProgress(boolean showProgress) {
        this.showProgress = showProgress;
    }

    public boolean isShowProgress() {
        return showProgress;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // startTime is recorded even without a context, so the elapsed-time logs still work when
        // no dialog appears.
        startTime = System.currentTimeMillis();

        if (context == null) {
            return;
        }

        // With showDialog off, no dialog is shown at all. Otherwise showProgress chooses between a
        // cancelable dialog, whose cancel also stops the task, and a non-cancelable one.
        if (showDialog) {
            if (showProgress) {
                progressDialog = ProgressDialog.show(context,
                        "", message, true, true,
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                if (dialog != null) {
                                    dialog.cancel();
                                }
                                // cancelTask is posted rather than called directly, so it runs
                                // after the cancel callback has returned.
                                new Handler().post(new Runnable() {
                                    @Override
                                    public void run() {
                                        ProgressTask.this.cancelTask();
                                    }
                                });
                            }
                        });
            } else {
                progressDialog = ProgressDialog.show(context, "", message, true);
            }
            progressDialog.show();
        }
    }

    public void cancelTask() {
        // Cancels every queued and running call on the shared HTTP client, not only this task's,
        // before cancelling the task itself with interruption.
        LPApplication.getHttpClient().dispatcher().cancelAll();
        cancel(true);
    }

    @Override
    protected void onPostExecute(Result result) {
        // Elapsed time is logged in whole seconds by integer division: 2500 ms logs as 2.
        Log.d(TAG, "**** LPAsyncTask id " + taskId + " completed in " + (System.currentTimeMillis() - startTime) / 1000 + " seconds");
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        } catch (Exception e3) {
            Log.e(TAG, "", e3);
        }
    }

    /**
     * After a cancel, this runs instead of onPostExecute, so the dialog is dismissed here too. On
     * the user-cancel path, the dialog's own listener has already cancelled it.
     */
    @Override
    protected void onCancelled(Result result) {
        Log.d(TAG, "**** LPAsyncTask id " + taskId + " cancelled in " + (System.currentTimeMillis() - startTime) / 1000 + " seconds");
        try {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        } catch (Exception e3) {
            Log.e(TAG, "", e3);
        }
    }

    public ProgressTask<Params, Progress, Result> executeThreadPool(Params... params) {
        return executeOn(THREAD_POOL_EXECUTOR, params);
    }

    public ProgressTask<Params, Progress, Result> executeSerial(Params... params) {
        return executeOn(SERIAL_EXECUTOR, params);
    }

    private ProgressTask<Params, Progress, Result> executeOn(Executor executor, Params... params) {
        try {
            try {
                // An IllegalStateException, thrown when the task is already running or finished,
                // is rethrown, then caught by the outer handler and logged. Any other Throwable
                // falls back to plain execute. Either way this returns, so callers can chain.
                executeOnExecutor(executor, params);
            } catch (IllegalStateException e) {
                throw e;
            } catch (Throwable t) {
                execute(params);
            }
        } catch (Exception e) {
            Log.e(TAG, "", e);
        }
        return this;
    }
}

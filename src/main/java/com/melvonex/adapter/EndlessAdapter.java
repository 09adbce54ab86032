/*
 * Wraps a ListAdapter and adds one extra pending row, either after the wrapped items or, in
 * prepend mode, before them. Showing that row triggers a loadMore call, normally on an AsyncTask.
 * keepOnAppending decides whether the row exists. It is set from loadMore's result and from
 * handleAppendError, and every change fires notifyDataSetChanged. The fields ready, loadingEnabled
 * and appendRequested are set from outside. They decide when getView starts a load and whether the
 * row shows a loader or collapses to zero height.
 */
package com.melvonex.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.melvonex.adapter.list.wrapper.ListAdapterWrapper;

import java.util.concurrent.atomic.AtomicBoolean;

import ru.zendavex.app.LPApplication;

@SuppressWarnings("unused")
public abstract class EndlessAdapter extends ListAdapterWrapper {

    /**
     * Gives keepOnAppending its starting value, so the constructor's setKeepOnAppending only
     * notifies when its argument differs from this.
     */
    private static boolean keepOnAppendingDefault = true;
    public AtomicBoolean keepOnAppending = new AtomicBoolean(keepOnAppendingDefault);

    /**
     * Runs on the task's worker thread, or on the calling thread when appendAsync is false. Its
     * result becomes keepOnAppending, so returning false removes the pending row.
     */
    public abstract boolean loadMore();

    public abstract void onAppendSuccess();

    protected abstract void onAppendFinished();

    protected static class AppendTask extends AsyncTask<Void, Void, Exception> {
        EndlessAdapter adapter;
        boolean loaded;

        protected AppendTask(final EndlessAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        protected Exception doInBackground(final Void... params) {
            // The exception is returned rather than thrown, so it reaches finishAppend on the UI
            // thread.
            Exception result = null;
            Log.e("LPEndlessAdapter", "LPEndlessAdapter.AppendTask started");
            try {
                loaded = adapter.loadMore();
            } catch (Exception e) {
                result = e;
            }
            return result;
        }

        /**
         * AsyncTask calls this instead of onPostExecute after cancel. Only pendingView is cleared
         * here; keepOnAppending is left unchanged and no change is notified.
         */
        @Override
        protected void onCancelled(Exception result) {
            onAppendCancelled(result);
        }

        @Override
        protected void onPostExecute(final Exception result) {
            finishAppend(result);
        }

        /**
         * keepOnAppending is set from loaded before the error check. After an exception, loaded is
         * still false, so the row is first dropped. If handleAppendError then returns true, it
         * comes back, which gives two notifyDataSetChanged calls.
         */
        protected void finishAppend(final Exception result) {
            adapter.setKeepOnAppending(loaded);
            adapter.onAppendFinished();
            if (result == null) {
                adapter.onAppendSuccess();
            } else {
                adapter.setKeepOnAppending(adapter.handleAppendError(adapter.pendingView, result));
                Log.e("LPEndlessAdapter", "LPEndlessAdapter.AppendTask completed with Exception:" + result.toString());
            }

            // Clearing pendingView lets the next getView on the pending row start another load.
            adapter.onDataReady2();
            Log.e("LPEndlessAdapter", "LPEndlessAdapter.AppendTask completed");
        }

        protected void onAppendCancelled(Exception e) {
            Log.e("LPEndlessAdapter", "LPEndlessAdapter.AppendTask cancelled");

            adapter.pendingView = null;
            adapter.onAppendFinished();
        }
    }

    private Context context = null;
    private static int defaultPendingResourceId = -1;
    private int pendingResourceId = defaultPendingResourceId;
    private boolean appendAsync = true;
    /**
     * When true, tasks go through plain execute, which on API 11 and later runs them one at a time
     * on AsyncTask's shared serial executor.
     */
    private boolean serial;
    private AtomicBoolean prepend = new AtomicBoolean();

    /**
     * Non-null means a pending row was built for the current load. getView uses it to avoid
     * starting a second task, and the prepend layout uses it to shift positions by one.
     */
    public View pendingView = null;
    public AtomicBoolean loadingEnabled = new AtomicBoolean(true); // ListView.getView срабатывает до загрузкт всех данных
    // а LoadingView может потребоваться с первого запуска ListView (в режиме обратной подкачки)
    // но если нет данных, его не нужно показывать
    public AtomicBoolean ready = new AtomicBoolean(false);  // флаг готовности адаптера отображать данные
    public AtomicBoolean appendRequested = new AtomicBoolean(false);  // флаг, запрашивающий подакчку данных
                                                          // на основании ready, loadingEnabled, appendRequested
                                                          // можно определить, что пора дорбсить в адаптер данные

    // ------------------------
    // ***** Constructors *****
    // ------------------------

    public EndlessAdapter(final Context context,
                          final ListAdapter wrapped, final int pendingResourceId, final boolean keepOnAppending) {
        super(wrapped);
        this.context = context;
        this.pendingResourceId = pendingResourceId;
        this.setKeepOnAppending(keepOnAppending);
    }

    // without param keepOnAppending
    public EndlessAdapter(final Context context,
                          final ListAdapter wrapped, final int pendingResourceId) {
        this(context, wrapped, pendingResourceId, keepOnAppendingDefault);
    }

    // ---------------------------------------
    // ***** start EndlessAdapter methods *****
    // ---------------------------------------

    @TargetApi(11)
    @SuppressWarnings("unchecked")
    private <T> void executeTask(final AsyncTask<T, ?, ?> task, final T... params) {
        // The thread-pool path lets a load run alongside other AsyncTasks instead of waiting
        // behind them.
        if (serial || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            task.execute(params);
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
            } else {
                task.execute(params);
            }
        }
    }

    public void setKeepOnAppending(final boolean newValue) {
        // Compared before the set, so notifyDataSetChanged only fires on a real change.
        boolean wasTheSame = (newValue == keepOnAppending.get());

        keepOnAppending.set(newValue);

        if (!wasTheSame) {
            Log.e("LPEndlessAdapter", "about to call notifyDataSetChanged");
            // report all data changed only if keepOnAppending has changed state
            notifyDataSetChanged();
        }
    }

    protected View createPendingView(ViewGroup parent) {
        if (context == null) {
            throw new RuntimeException("You must either override getPendingView() "
                    + "or supply a pending View resource via the constructor");
        }

        // The parent is passed so its layout params apply, but attachToRoot is false because the
        // ListView adds the row itself.
        return (((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(pendingResourceId,
                parent, false));
    }

    // ---------------------------------
    // ***** Adapter Impl methods *****
    // ---------------------------------

    public ListAdapter getWrappedAdapter2() {
        return getWrappedAdapter();
    }

    public boolean isPrepend() {
        return prepend.get();
    }

    public void setPrepend(final boolean prepend) {
        this.prepend.set(prepend);
    }

    public void onDataReady2() {
        Log.v("TEST", "about to call onDataReady()");
        pendingView = null;
        notifyDataSetChanged();
    }

    public void restartAppending() {
        // Forcing false first makes the next call see a change, so the list is always refreshed
        // even if appending was already on.
        keepOnAppending.set(false);
        setKeepOnAppending(true);
    }

    @Override
    public int getCount() {
        // The extra row is the pending one. For example, 10 wrapped items give 11 rows, with the
        // pending row at 10, or at 0 in prepend mode.
        if (keepOnAppending.get()) {
            return (super.getCount() + 1);
        }

        return super.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        // IGNORE_ITEM_VIEW_TYPE keeps the ListView from recycling the pending row into item views.
        if (prepend.get()) {
            if (keepOnAppending.get() && position == 0) {
                return IGNORE_ITEM_VIEW_TYPE;
            }

            if (pendingView != null) { // т.е. pending можно показывать только в первой позиции
                position--;
            }
        } else {
            // With 10 wrapped items, position 10 is the pending row.
            if (!prepend.get() && position == getWrappedAdapter().getCount()) {
                return IGNORE_ITEM_VIEW_TYPE;
            }
        }

        return super.getItemViewType(position);
    }

    @Override
    public int getViewTypeCount() {
        return super.getViewTypeCount() + 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        boolean pending = false;

        // All four flags must agree, and only in append mode. Clearing appendRequested makes one
        // request start one task. For the pending position, execution falls through below, where
        // pendingView is already set, so no second task starts.
        if (keepOnAppending.get() && appendRequested.get() && !prepend.get() && ready.get()) {
            // после обновления данных прокрутка ListView приводит к
            // вызову всего лишь getView в EndlessAdapter, а getPendingView не вызывается
            // поэтому мы вынуждены заниматься здесь подгрузкой данных

            executeTask(createAppendTask());
            appendRequested.set(false);
            if (pendingView == null) {
                pendingView = createPendingView(parent);
            }

            // Rows inside the wrapped range are returned directly; only the pending position
            // continues.
            if (position < super.getCount()) {
                return super.getView(position, convertView, parent);
            }
        }

        // This picks the pending row: the last position in append mode, or position 0 in prepend
        // mode.
        if (keepOnAppending.get() && ((!prepend.get() && position == super.getCount())
                || (prepend.get() && position == 0))) {
            // аналогичный (в смысле вызова loadMore) кусок в AppendTask
            pending = true;

            // A null pendingView means no load has started for this row. Once it is set below,
            // repeated getView calls for the row do not start more loads until onDataReady2 or a
            // cancel clears it.
            if (pendingView == null) {
                if (appendAsync) {
                    executeTask(createAppendTask());
                } else {
                    try {
                        // This synchronous branch blocks the calling thread for the whole load.
                        boolean ok = loadMore();

                        setKeepOnAppending(ok);
                    } catch (Exception e) {
                        setKeepOnAppending(handleAppendError(pendingView, e));
                    }
                }
            }
        }

        if (pending) {
            // While data is not ready the loader is always shown. After that it is shown only if
            // loadingEnabled; otherwise a new zero-height row is returned so the pending slot
            // takes no space.
            if (loadingEnabled.get() || !ready.get()) {
                if (pendingView == null) {
                    pendingView = createPendingView(parent);
                }
                return pendingView;
            } else {
                View view = new View(LPApplication.getInstance());
                AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
                        AbsListView.LayoutParams.WRAP_CONTENT);
                params.height = 0;
                view.setLayoutParams(params);
                return view;
            }
        }

        // In prepend mode the pending row occupies 0, so position 3 maps to wrapped item 2.
        return super.getView(keepOnAppending.get() && prepend.get() ? position - 1 : position, convertView, parent);
    }

    @Override
    public Object getItem(int position) {
        // Null is returned for the pending row and for any out-of-range position instead of
        // passing them to the wrapped adapter.
        if (position >= super.getCount() || position < 0) {
            return null;
        }

        return super.getItem(position);
    }

    @Override
    public boolean isEnabled(int position) {
        if (prepend.get()) {
            if (position == 0 && pendingView != null) {
                return false; // чтобы не могли щелкнуть на Loader
            }
        } else if (position >= super.getCount()) {
            // In append mode, positions past the wrapped items are the pending row and cannot be
            // clicked.
            return false;
        }

        return super.isEnabled(position);
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each row, which keeps the pending
        // row unclickable.
        return false;
    }

    /**
     * By default this logs and stops appending. Returning true keeps the pending row, so the load
     * can be retried.
     */
    protected boolean handleAppendError(View pendingView2, Exception e) {
        Log.e("LPEndlessAdapter", "", e);
        return false;
    }

    /**
     * Subclasses can override this to supply their own AppendTask.
     */
    protected AppendTask createAppendTask() {
        return new AppendTask(this);
    }

}

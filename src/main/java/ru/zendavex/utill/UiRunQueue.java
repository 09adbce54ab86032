package ru.zendavex.utill;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Позволяет запускать переданные Runnable, когда Activity подключена к обработке событий интерфейса
 */
public class UiRunQueue {

    /**
     * Tasks in pendingRunnables run directly in attach. Those in uiRunnables run via runOnUiThread
     * once attached.
     */
    private final List<Runnable> pendingRunnables = Collections.synchronizedList(new ArrayList<Runnable>());
    private final List<Runnable> uiRunnables = Collections.synchronizedList(new ArrayList<Runnable>());
    private Activity activity;

    /**
     * Вызывайте метод, когда Activity подключается к обработке событий интерфейса
     */
    public final synchronized void attach(Activity activity) {
        // Queued tasks run in FIFO order on the thread calling attach, while the lock is held.
        // Tasks queued for the UI run there too, so attach belongs on the UI thread.
        this.activity = activity;

        // выполним накопленные задания подключения
        while (this.pendingRunnables.size() > 0) {
            // Each task is removed before it runs, so a throwing task is not repeated, but it
            // stops the drain and leaves later tasks queued.
            Runnable r = this.pendingRunnables.get(0);
            this.pendingRunnables.remove(0);
            r.run();
        }

        // выполним накопленные задания для работы с интерфейсом
        while (this.uiRunnables.size() > 0) {
            Runnable r = this.uiRunnables.get(0);
            this.uiRunnables.remove(0);
            r.run();
        }
    }

    /**
     * Вызывайте метод, когда Activity отключается от обработки событий интерфейса
     */
    public final synchronized void detach() {
        this.activity = null;
    }

    /**
     * Запускает переданное задание.
     * Если Activity не подключена к обработке событий интерфейса, то задание складывается в очередь,
     * и будет выполнено когда Activity подключится.
     */
    public final synchronized void runWhenAttached(Runnable run) {
        // When attached, the task runs synchronously on the caller's thread while the lock is
        // held.
        if (this.activity == null) {
            this.pendingRunnables.add(run);
        } else {
            run.run();
        }
    }

    /**
     * Запускает задание в потоке для работы с интерфейсом.
     * Если Activity не подключена к обработке событий интерфейса, то задание складывается в очередь,
     * и будет выполнено когда Activity подключится.
     */
    public final synchronized void runOnUi(Runnable run) {
        if (this.activity == null) {
            this.uiRunnables.add(run);
        } else {
            // runOnUiThread runs the task at once on the UI thread or posts it from any other
            // thread.
            this.activity.runOnUiThread(run);
        }
    }

    /**
     * Задание, которому нужна подключённая Activity.
     */
    public interface Task {
        void run(Activity activity);
    }

    /**
     * Как {@link #runWhenAttached(Runnable)}, но передаёт заданию подключённую Activity.
     */
    public final void runWhenAttached(final Task task) {
        runWhenAttached(new Runnable() {
            @Override
            public void run() {
                task.run(activity);
            }
        });
    }
}

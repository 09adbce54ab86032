package ru.zendavex.utill;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Позволяет следить за изменением состояния отображения клавиатуры
 */
public final class KeyboardWatcher {

    public interface KeyboardListener {
        /**
         * Вызывается при каждом изменении разметки окна
         *
         * @param shown  показана ли клавиатура в данный момент
         * @param height высота части окна, не попадающей в видимую область
         */
        public void onKeyboardVisibilityChanged(boolean shown, int height);
    }

    /**
     * The listener is never removed and runs on every global layout of the decor view, not only
     * when the keyboard changes. It keeps the activity's listener reachable for as long as that
     * view tree exists.
     */
    public static void setKeyboardListener(Activity activity, final KeyboardListener listener) {
        final View decorView = activity.getWindow().getDecorView();
        decorView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                Rect r = new Rect();
                // r будет заполнен координатами видимой области окна
                decorView.getWindowVisibleDisplayFrame(r);
                // вычисляем видимую высоту
                int heightDiff = r.bottom - r.top;

                // полная высота окна
                int boundsHeight = decorView.getHeight();

                // если true, значит клавиатура скрыта
                boolean isKeyboardHidden = heightDiff / (double) boundsHeight > 0.8;

                // если true, то значит клавиатура показана или изменен ее размер
                boolean isShown = !isKeyboardHidden;

                // The keyboard counts as hidden when the visible frame exceeds 80% of the window.
                // For example, a 1200 of 2000 visible height gives 0.6, so it reports shown with
                // height 800. A zero window height gives NaN, which also reports shown.
                listener.onKeyboardVisibilityChanged(isShown, boundsHeight - heightDiff);
            }
        });
    }
}

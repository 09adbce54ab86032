/*
 * Sets the inherited mode field to 2 in its constructor and otherwise reuses
 * OtherUserPhotoFragment unchanged.
 */
package ru.zendavex.ui;

public class AlbumsTabFragment extends OtherUserPhotoFragment {
    public static final String TAG2 = "al";

    public AlbumsTabFragment() {
        mode = 2;
    }
}

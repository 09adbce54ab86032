/*
 * Photo of another user that copies id, suffix, primary flag and sort order from an existing
 * Photo2. It adds the time, comment, like state and owner, and instances order by timestamp.
 */
package ru.zendavex.data.photo;

import ru.zendavex.data.user.OtherUser;

public class UserPhoto extends Photo2 implements Comparable {

    public long timestamp;
    public String comment;
    public boolean liked;
    public OtherUser user;

    @Override
    public int compareTo(Object other) {
        // The argument is cast, so comparing with anything other than a UserPhoto throws
        // ClassCastException.
        return compareByTime((UserPhoto)other);
    }

    public UserPhoto(Photo2 photo, OtherUser user, long timestamp, String comment, boolean liked) {
        super(photo.id, photo.suffix, photo.isPrimary()? 1 : 0, photo.sortOrder);
        this.timestamp = timestamp;
        this.comment = comment;
        this.liked = liked;
        this.user = user;
    }

    public int compareByTime(UserPhoto other) {
        // Example: timestamps 100 and 40 give 60, so the earlier photo sorts first.
        return (int)(timestamp - other.timestamp);
    }
}

/*
 * Models another user's profile stored in the other_user table, with _id as the row id. Fields
 * marked @Column are read and written through the filler above. newMessageCount, blockMessage,
 * blockCode and hidden have no column, so they exist only in memory. updateFromJson first lets the
 * parent parse the common fields, then overlays this class's fields from a server JSON object. The
 * remaining methods derive flags and icons from those fields or order users by unread count.
 */
package ru.zendavex.data.user;

import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;
import com.gamemeet.datingapp.best.date.R;

import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.ApiResponse;

@Table(name = "other_user", id = "_id")
public class OtherUser extends AbstractUser implements Comparable {

	@Column(name = "isFavourite")
	public boolean favourite;
	@Column(name = "isBlocked")
	public boolean blocked;
	@Column(name = "isDeleted")
	public boolean userDeleted;
	@Column(name = "online")
	public boolean online;
	@Column(name = "isFakeUser")
	public boolean fakeUser;
	@Column(name = "isAnonymousUser")
	public boolean anonymousUser;

	@Column(name = "ownLike")
	public int ownLike = 0;
	@Column(name = "usrLike")
	public int userLike = 0;

	@Column(name = "lastMessage")
	public String lastMessage = "";

	@Column(name = "lastMessageTime")
	public long lastMessageTime = 0;

	/**
	 * Not persisted, so a user loaded from the database has 0 here until updateFromJson runs.
	 */
	public int newMessageCount = 0;

	@Column(name = "photoNum")
	public int photoCount = 0;
	@Column(name = "inMessageCount")
	public int inMessageCount = 0;
	@Column(name = "outMessageCount")
	public int outMessageCount = 0;

	@Column(name = "folderID")
	public int folderId = 0;

	@Column(name = "fakeType")
	public int fakeType = 0;

	@Column(name = "deleted")
	public int deletedStatus; // 1 - deleted

	@Column(name = "adSupported")
	public boolean adSupported = false;

	@Column(name = "lastMessageType")
	public int lastMessageType;

	@Column(name = "familiar")
	public int familiar = 0;

	@Column(name = "customStringAttribute")
	public String customStringAttribute = null;

	/**
	 * These two are also not columns. isMessagingAllowed reads blockCode, so it depends on a
	 * recent updateFromJson.
	 */
	public String blockMessage = null;
	public int blockCode = 0;

	public boolean hidden = false;

	@Column(name = "track")
	public String track = null;

	@Override
	public int compareTo(Object o) {
		return compareNewMessages((OtherUser) o);
	}

	@Override
	public synchronized void saveAlbumsAndBlocks() {
		save();
		super.saveAlbumsAndBlocks();
	}

	@Override
	public ApiResponse updateFromJson(JSONObject json) {
		// When the parent reports failure, the method returns before touching any field here.
		ApiResponse response = super.updateFromJson(json);
		if (!response.success) {
			return response;
		}

		// -1 marks a missing distance.
		this.distance = json.optLong("distance", -1);

		this.deletedStatus = json.optInt("deleted", 0);
		// A lastvisit key means offline. lastVisit is updated only in that case, so an online user
		// keeps the earlier lastVisit value.
		this.online = !json.has("lastvisit");
		if (!online) {
			this.lastVisit = json.optLong("lastvisit", 0);
		}
		this.ownLike = json.optInt("own_like", 0);
		this.userLike = json.optInt("usr_like", 0);
		this.newMessageCount = json.optInt("newmess", 0);
		this.photoCount = json.optInt("photo", 0);
		// With no message key, lastMessage, its time and its type all keep their previous values.
		if (json.has("message")) {
			this.lastMessage = json.optJSONObject("message").optString("msg");
			this.lastMessageTime = json.optJSONObject("message").optLong("time", 0);
			this.lastMessageType = json.optJSONObject("message").optInt("type", 0);
		}
		this.inMessageCount = json.optInt("inmess", 0);
		this.outMessageCount = json.optInt("outmess", 0);
		this.folderId = json.optInt("fid", 0);

		// The block fields change only when their keys are present, so stale values can survive
		// between updates.
		if (json.has("block_msg")) {
			this.blockMessage = json.optString("block_msg", null);
		}
		if (json.has("block_code")) {
			this.blockCode = json.optInt("block_code", 0);
		}

		// Photos are reloaded only when ava_idx is also present.
		if (json.has("ava_idx")) {
			this.avatarPhotoIndex = json.optInt("ava_idx", 0);
			if (json.has("photos")) {
				mainAlbum.loadPhotosFromJson(json.optJSONArray("photos"));
			}
		}

		// Example: fake=0 and winked=1 give fakeUser true with fakeType -1000. With neither key
		// set, fakeUser becomes false and fakeType keeps its old value.
		if ((json.has("fake") && json.optInt("fake", 0) != 0 ||
				(json.has("winked") && (json.optInt("winked", 0) != 0)))) {
			fakeUser = true;
			// The winked value decides here, not the key's presence: with fake=3 and winked=0
			// both present, fakeType becomes 3.
			if (json.optInt("winked", 0) != 0) {
				// winked users get a fixed fake type
				fakeType = -1000;
			} else {
				fakeType = json.optInt("fake", 0);
			}
		} else {
			fakeUser = false;
		}

		// Becomes null when subs_track is absent.
		this.track = json.optString("subs_track", null);

		this.familiar = json.optInt("familiar", 0);

		// The fallback is the current value, so a missing key leaves the flag unchanged. Any value
		// other than 1, such as 2, makes it false.
		anonymousUser = json.optInt("anonim", anonymousUser ? 1 : 0) == 1;

		favourite = json.optInt("favor", favourite ? 1 : 0) == 1;

		return response;
	}

	public boolean isDeleted() {
		// Only exactly 1 counts as deleted; for example, 2 returns false.
		return this.deletedStatus == 1;
	}

	public boolean isOwnLiked() {
		return this.ownLike == 1;
	}

	public boolean isFavourite() {
		return favourite;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public boolean isMessagingAllowed() {
		// If the restriction resource is off, messaging is always allowed. Otherwise mutual likes
		// (both values 1) allow it, and failing that blockCode must be 0 or 5. Example: ownLike=1,
		// userLike=0 and blockCode=3 give false.
		if (!LPApplication.getInstance().getResources().getBoolean(R.bool.MSG_RESTRICTION_IS_ACTIVE)){
			return true;
		}
		if (this.ownLike == 1 && this.userLike == 1) {
			return true;
		} else {
			return (this.blockCode == 0 || this.blockCode == 5);
		}
	}

	/**
	 * With always_white set, the white icon is returned whether or not the user is online.
	 * Otherwise an offline user gets 0 rather than a drawable id. Any other client id returns the
	 * offline web icon for every argument.
	 */
	public int getOnlineIconRes(boolean always_white) {
		int result = 0;
		switch (this.currentAppClientId) {
			case 0: // site
				result = always_white ? R.drawable.client_web_online_white : (online ? R.drawable.client_web_online : 0);
				break;
			case 1: // ios
				result = always_white ? R.drawable.client_ios_online_white : (online ? R.drawable.client_ios_online : 0);
				break;
			case 2: // android
				result = always_white ? R.drawable.client_android_online_white : (online ? R.drawable.client_android_online : 0);
				break;
			default:
				result = R.drawable.client_web_offline;
				break;
		}
		return result;
	}

	public int compareNewMessages(OtherUser o) {
		// Subtraction gives the sign for compareTo; for example, 3 against 5 gives -2, so this
		// user sorts first.
		return this.newMessageCount - o.newMessageCount;
	}
}

/*
 * Holds one geo chat as a row of the geo_chat table, kept unique by chatId, and fills itself from
 * a server JSON object. parseJson sets the stored fields from JSON keys and uses a default for
 * each missing key, with two exceptions: participants keeps its current value and topIsReached is
 * not touched. It then derives own from ownerId and userId and banned from ban, and rewrites or
 * clears coverUrl. getColor maps colorId onto the colors palette. The companion model filler reads
 * and writes these annotated columns by name, so a column name here must match the string used
 * there.
 */
package ru.zendavex.data;

import android.text.Html;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import org.json.JSONObject;

import ru.zendavex.app.LPApplication;

/**
 * Гео чат
 */
@Table(name = "geo_chat", id = "_id")
public class GeoChat extends Model
{
	@Column(name = "title")
	public String title = ""; // название чата

	/**
	 * Because conflicts use REPLACE, saving a chat whose chat_id already exists replaces that row
	 * instead of failing.
	 */
	@Column(name = "chat_id", unique = true, onUniqueConflict = Column.ConflictAction.REPLACE)
	public long chatId = 0;

	@Column(name = "msgtotal")
	public int msgTotal = 0;

	@Column(name = "participants")
	public int participants = 0; // количество участников

	@Column(name = "unread")
	public int unread = 0; // число новых сообщений

	@Column(name = "color_id")
	public int colorId = 0; // цвет заголовка чата

	@Column(name = "coverUrl")
	public String coverUrl = null;

	@Column(name = "coverId")
	public int coverId = -1; // ID изображения в кавере

	@Column(name = "lastdate")
	public long lastDate = 0;

	@Column(name = "distance")
	public int distance;

	@Column(name = "user_id")
	public long userId = -1;

	@Column(name = "subscr")
	public boolean subscribed;

	@Column(name = "ban")
	public int ban;

	@Column(name = "owner_id")
	public long ownerId = 0;

	@Column(name = "isOwn")
	public boolean own = false;

	@Column(name = "isModerator")
	public boolean moderator = false;

	@Column(name = "isBanned")
	public boolean banned = false;

	@Column(name = "topIsReached")
	public boolean topIsReached = false;

	@Column(name = "avaurl")
	public String avaUrl = "";

	@Column(name = "status")
	public int status = 1;

	@Column(name = "canPstPictures")
	public boolean canPostPictures = true;

	@Column(name = "avaOnModeration")
	public boolean avaOnModeration = false;

	// цвета по color_id (начиная с 1)
	public static final int[] colors = new int[] { 0xFFFF3B30, 0xFFFF9500, 0xFFF9C700, 0xFF4CD964, 0xFF34AADC, 0xFF5856D6, 0xFFFF2D55,
			0xFF8E8E93 };

	public void parseJson(JSONObject chatJson)
	{
		// A missing title becomes "--". The replace catches a "&quot;" left after one decoding
		// pass. For example, "&amp;quot;" becomes "&quot;" and then '"'.
		title = Html.fromHtml(chatJson.optString("title", "--")).toString().replace("&quot;", "\"");
		chatId = chatJson.optLong("chat_id", 0);
		msgTotal = chatJson.optInt("msgtotal", 0);
		// The fallback is the current count, so a response without participants keeps the previous
		// value instead of resetting it to 0.
		participants = chatJson.optInt("participants", participants);
		unread = chatJson.optInt("unread", 0);
		colorId = chatJson.optInt("color_id", 1);
		coverUrl = chatJson.optString("cover_url", null);
		coverId = chatJson.optInt("background_id", -1);
		// A missing lastdate becomes the current time in milliseconds.
		lastDate = chatJson.optLong("lastdate", System.currentTimeMillis());
		distance = chatJson.optInt("dist", 0);
		userId = chatJson.optLong("user_id", -1);
		subscribed = chatJson.optInt("subscr", 0) == 0 ? false : true;
		ban = chatJson.optInt("ban", 0);
		ownerId = chatJson.optLong("owner_id", 0);
		// subscr and avaurl_moder count as true for any nonzero value, but is_moder and
		// can_pic_post must be exactly 1. For example, subscr 2 gives true while is_moder 2 gives
		// false.
		moderator = chatJson.optInt("is_moder", 0) == 1;
		// A missing can_pic_post gives false, even though a new GeoChat starts with
		// canPostPictures true.
		canPostPictures = chatJson.optInt("can_pic_post", 0) == 1;
		avaUrl = chatJson.optString("avaurl", "");
		avaOnModeration = chatJson.optInt("avaurl_moder", 0) == 0 ? false : true;
		// This must come after the ownerId and userId assignments. With neither key present, the
		// defaults 0 and -1 differ, so own is false.
		own = ownerId == userId ? true : false;
		// Only ban equal to 1 marks the chat as banned; any other value gives false.
		banned = ban == 1 ? true : false;
		// An absent or empty cover URL is stored as null. A non-empty one is passed to
		// LPApplication.replaceLast with "@" and "b_".
		if(coverUrl != null && !coverUrl.isEmpty())
		{
			coverUrl = LPApplication.replaceLast(coverUrl, "@", "b_");
		}
		else
		{
			coverUrl = null;
		}
		status = chatJson.optInt("origin", 1);
	}

	/**
	 * colorId counts from 1, so colorId 3 returns colors[2]. A colorId of 0, a negative value, or
	 * anything above the eight palette entries returns colors[0] instead.
	 */
	public int getColor()
	{
		if(colorId > 0 && colorId - 1 < colors.length)
		{
			return colors[colorId - 1];
		}
		// если вдруг что, то возвращаем первый
		return colors[0];
	}

	// Read by GeoChatAdapter's message menu; the server sends no such flags, so members' profiles
	// are shown in every chat.
	public boolean anonymous = false;
	public boolean showProfiles = true;
}

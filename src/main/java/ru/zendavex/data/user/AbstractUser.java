/*
 * Holds a user profile that is parsed from server JSON, kept in memory with its albums and field
 * blocks, and persisted through the annotated columns. updateFromJson fills the scalar fields,
 * derives userId from the login, merges the blocks map against BlockRepository's cached field
 * groups and then reads the photos; updateAlbumsFromJson merges the album list. Both mark stale
 * entries instead of removing them: dirty blocks and attributes, and albums with photosLoaded set,
 * are deleted from the database by saveAlbumsAndBlocks, so a save must follow an update for
 * removals to take effect. loadAlbumsAndBlocks rebuilds the same collections from the database,
 * choosing the "user" or "otherUser" link by subclass. Several methods lock this, blocks,
 * mainAlbum or albums while they touch shared state.
 */
package ru.zendavex.data.user;

import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.query.Delete;
import com.gamemeet.datingapp.best.date.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.Album;
import ru.zendavex.data.ApiResponse;
import ru.zendavex.data.Photo;
import ru.zendavex.data.blocks.BlockRepository;
import ru.zendavex.data.blocks.FieldGroup;
import ru.zendavex.data.blocks.ProfileField;

public abstract class AbstractUser extends Model implements Serializable
{
	private static final String TAG = "AbstractUser";

	@Column (name = "avatarURL")
	public String avatarUrl = null;

	@Column (name = "avatarPhotoIndex")
	public int avatarPhotoIndex = 0;

	@Column (name = "name")
	public String name = null;

	@Column (name = "age")
	public int age = -1;

	/**
	 * Not a column; buildLocation fills it with the most specific place name available and returns
	 * it.
	 */
	public String location = "";

	@Column (name = "countryId")
	public int countryId = 0;

	@Column (name = "regionId")
	public int regionId = 0;

	@Column (name = "cityId")
	public int cityId = 0;

	@Column (name = "countryName")
	public String countryName = "";

	@Column (name = "regionName")
	public String regionName = "";

	@Column (name = "cityName")
	public String cityName = "";

	@Column (name = "sexId")
	public int sexId = -1;

	@Column (name = "isStar")
	public boolean isStar = false;

	@Column (name = "lastvisit")
	public long lastVisit = 0;

	@Column (name = "intim")
	public int intim = 0;

	@Column (name = "orientId")
	public int orientId = -1;

	@Column (name = "distance")
	public long distance = 0;

	@Column (name = "likes")
	public int likes = -1;

	@Column (name = "birth")
	public String birth = "";

	@Column (name = "status")
	public String status = "";

	/**
	 * Keyed by block name; LinkedHashMap keeps the order in which names were first put, and
	 * getBlockList returns blocks in that order.
	 */
	protected Map<String, UserBlock> blocks = new LinkedHashMap<String, UserBlock>();
	/**
	 * Starts as an empty main album and is replaced by the stored main album in
	 * loadAlbumsAndBlocks; albums holds only the non-main albums.
	 */
	public Album mainAlbum = new Album(true);
	public List<Album> albums = new ArrayList<Album>();

	/**
	 * uid is unique with REPLACE, so saving a second row with the same userId replaces the first;
	 * updateFromJson derives it from the login through computeLoginCrc.
	 */
	@Column (name = "uid", unique = true, onUniqueConflict= Column.ConflictAction.REPLACE)
	public long userId;

	@Column (name = "zodiac")
	public int zodiac;

	@Column (name = "hasGifts")
	public boolean hasGifts;

	@Column (name = "geoChatAvatarURL")
	public String geoChatAvatarUrl = null;

	@Column (name = "map_x")
	public int mapX;

	@Column (name = "map_y")
	public int mapY;

	@Column (name = "karma")
	public int karma;

	/**
	 * Also unique with REPLACE, so a stored row with the same login is replaced on save.
	 */
	@Column (name = "login", unique = true, onUniqueConflict= Column.ConflictAction.REPLACE)
	public String login;

	@Column (name = "nick")
	public String nick;

	public boolean pending = false;

	@Column (name = "currentAppClientId")
	public int currentAppClientId;

	public String translation = null;

	public String galleryPhoto = "";

	public String galleryNotice = "";

	public int counterL = 0;

	public int subscribers = 0;

	public int counterN = 0;

	public boolean flagO = false;

	public AbstractUser()
	{
		super();
	}

	/**
	 * Trims before parsing the HTML; a null status gives an empty Spanned instead of failing.
	 */
	public Spanned getStatusHtml()
	{
		return status != null ? Html.fromHtml(status.trim()) : Html.fromHtml("");
	}

	/**
	 * status must be non-null here, since trim is called on it.
	 */
	public void setStatus(String status)
	{
		this.status = status.trim();
	}

	/**
	 * Returns a new list of the current blocks in map order; adding to it or removing from it does
	 * not change the map.
	 */
	public ArrayList<UserBlock> getBlockList()
	{
		return new ArrayList<UserBlock>(blocks.values());
	}

	/**
	 * Returns the live map, not a copy; code that iterates it while other threads may update it
	 * should lock on it, as the methods here do.
	 */
	public Map<String, UserBlock> getBlocks()
	{
		return blocks;
	}

	/**
	 * A null or empty avatarUrl gives null. Otherwise the "@" marker, when present, is passed to
	 * replaceLast to become "m_"; without one, "b_" is replaced by "m_".
	 */
	public String getMiniAvatarUrl(){
        String avatar = avatarUrl;
        if (this.avatarUrl != null && this.avatarUrl.length() > 0){
            if (this.avatarUrl.contains("@")){
                avatar = LPApplication.replaceLast(this.avatarUrl, "@", "m_");
            } else {
                avatar = LPApplication.replaceLast(this.avatarUrl, "b_", "m_");
            }
        } else {
            avatar = null;
        }
        return avatar;
    }

	/**
	 * Only a URL that contains "@" is rewritten, with "b_" in place of the marker; any other
	 * non-empty URL is returned unchanged, and a null or empty one gives null.
	 */
	public String getAvatarBigUrl(){
        String avatar = avatarUrl;
        if (this.avatarUrl != null && this.avatarUrl.length() > 0){
            if (this.avatarUrl.contains("@")){
                avatar = LPApplication.replaceLast(this.avatarUrl, "@", "b_");
            }
        } else {
            avatar = null;
        }
		return avatar;
	}

	/**
	 * Returns an empty ApiResponse on success; otherwise returns the server's errno and error
	 * text, or a fallback message when the error text is empty.
	 */
	public ApiResponse updateFromJson(JSONObject json)
	{
		synchronized (this)
		{
			// optInt gives 0 when "errno" is absent, so a response without it is treated as
			// success.
			int errno = json.optInt("errno");
			if (errno == 0){
				synchronized (this){
					login = json.optString("login", "");
					// Must follow the login assignment, because userId is the CRC of the login
					// just read; login defaults to "", so computeLoginCrc never sees null here.
					userId = computeLoginCrc();
					avatarUrl = json.optString("foto");
					name = json.optString("name");
					likes = json.optInt("own_like");
					sexId = json.optInt("sex");
					age = json.optInt("age");
					zodiac = json.optInt("zodiac");
					currentAppClientId = json.optInt("client");
					countryId = json.optInt("country");
					regionId = json.optInt("region");
					cityId = json.optInt("city");
					countryName = json.optString("country_n", "");
					regionName = json.optString("region_n", "");
					cityName = json.optString("city_n", "");
					intim = json.optInt("intim");
					// Any nonzero "elite" sets isStar; "gifts" is read the same way for hasGifts.
					isStar = json.optInt("elite") == 0 ? false : true;
					birth = json.optString("birth");
					// "orient" defaults to 1 when absent, unlike most integers here, which default
					// to 0.
					orientId = json.optInt("orient", 1);
					status = json.optString("status", "");
					hasGifts = json.optInt("gifts", 0) == 0 ? false : true;
					mapX = json.optInt("map_x", 0);
					mapY = json.optInt("map_y", 0);
					karma = json.optInt("karma", 0);
					nick = json.optString("nick");
					geoChatAvatarUrl = json.optString("avaurl");
					translation = json.optString("translation");
					subscribers = json.optInt("subscribers", 0);
					galleryPhoto = json.optString("gal_foto", "");
					galleryNotice = json.optString("gal_notice", "");
				}
				// The cache supplies the block names and field titles to read; a block or field
				// the cache does not list is never read from the response.
				Map<String, FieldGroup> blocksCache = BlockRepository.getBlocksCache();
				JSONObject blocksObj = json.optJSONObject("blocks");
				synchronized (blocks){
					// blocks and attributes still marked dirty after the update are deleted on save
					if (blocksObj != null){
						for (UserBlock blockData : blocks.values()){
							blockData.dirty = true;
						}
					}
					// Without a "blocks" object the loop runs over an empty list, so the blocks
					// map and its dirty flags stay exactly as they were.
					for (FieldGroup mapBlock : (blocksObj != null ? blocksCache.values() : new ArrayList<FieldGroup>()))
					{
						JSONObject rawValues = blocksObj != null ? blocksObj.optJSONObject(mapBlock.name) : null;
						UserBlock blockData = null;
						if (blocks.containsKey(mapBlock.name)){
							blockData = blocks.get(mapBlock.name);
						} else {
							blockData = new UserBlock(mapBlock.name);
						}
						// A block listed in the cache is marked clean, so only blocks the cache no
						// longer lists stay dirty; each of its attributes starts dirty and is
						// cleared only when its field is read below.
						blockData.dirty = false;
						for (UserBlockAttr attr : blockData.getAttrMap().values()){
							attr.dirty = true;
						}
						for (ProfileField block : blocksCache.get(mapBlock.name).getFields().values())
						{
							// A field missing from the response gets "" and stays in memory, but
							// saveAlbumsAndBlocks only stores empty values over existing rows.
							String translatedValue = "";
							// optString with a null fallback is reached only after has confirms
							// the key exists.
							if (rawValues != null && rawValues.has(block.title)) {
								translatedValue = rawValues.optString(block.title, null);
							}
							// A null value skips the field, so its attribute keeps the dirty mark
							// set above.
							if (translatedValue == null)
								continue;

							// A "disabled" field also sets the block's active flag: "0" makes the
							// block active, and any other value, such as "1", makes it inactive.
							if ("disabled".equals(block.title))
								blockData.setActive("0".equals(translatedValue));

							UserBlockAttr attr = null;
							if (blockData.getAttrMap().containsKey(block.title)){
								attr = blockData.getAttrMap().get(block.title);
								attr.setValue(translatedValue);
							} else {
								attr = new UserBlockAttr(block.title, translatedValue);
							}
							attr.dirty = false;
							blockData.addAttr(attr);
						}
						// For a name already in the map, put keeps that block's original position.
						blocks.put(mapBlock.name, blockData);
					}
				}
				// Photos are read after the scalar fields, so an avatar found among them can
				// replace the avatarUrl taken from "foto" above.
				updatePhotosFromJson(json);
				return new ApiResponse();
			} else {
				String error = json.optString("error");
				if (error == null || error.length() == 0){
					// Fallback message used when the response has no error text.
					error = "\u041d\u0435 \u0443\u0434\u0430\u043b\u043e\u0441\u044c \u0437\u0430\u0433\u0440\u0443\u0437\u0438\u0442\u044c \u0434\u0430\u043d\u043d\u044b\u0435 \u043f\u043e\u043b\u044c\u0437\u043e\u0432\u0430\u0442\u0435\u043b\u044f. \u041f\u043e\u0432\u0442\u043e\u0440\u0438\u0442\u0435 \u043f\u043e\u043f\u044b\u0442\u043a\u0443 \u043f\u043e\u0437\u0436\u0435.";
				}
				return new ApiResponse(errno, error, json.toString());
			}
		}
	}

	// CRC32 of the login bytes padded with zeros to 17 bytes
	private long computeLoginCrc(){
		// With login "ab" the array holds 'a', 'b' and fifteen zero bytes, and the CRC covers all
		// 17; for an ASCII login longer than 17 characters only its first 17 bytes count, so two
		// such logins that share those bytes get the same userId.
		byte[] array = new byte[17];
		System.arraycopy(login.getBytes(), 0, array, 0, Math.min(login.length(), array.length));
		CRC32 crc = new CRC32();
		crc.update(array);
		// getValue returns the unsigned 32-bit CRC in a long, so userId lies between 0 and 2^32 -
		// 1.
		return crc.getValue();
	}

	/**
	 * Replaces the in-memory albums and blocks with the rows linked to this user through the
	 * "user" column for a User and through "otherUser" otherwise. A stored album flagged main
	 * becomes mainAlbum, and each other album is appended to albums; photos are loaded for both.
	 */
	public synchronized void loadAlbumsAndBlocks()
	{
		long start = System.currentTimeMillis();
		albums.clear();
		List<Album> albumList = getMany(Album.class, this instanceof User ? "user" : "otherUser");
		if (albumList != null && albumList.size() > 0)
		{
			for (Album album : albumList)
			{
				album.loadPhotos();
				if (album.main)
				{
					synchronized (mainAlbum)
					{
						mainAlbum = album;
					}
				}
				else
				{
					synchronized (albums)
					{
						albums.add(album);
					}
				}
			}
		}

		synchronized (blocks)
		{
			// The map is cleared before reloading, so blocks not stored in the database are
			// dropped; each block's attributes are loaded after the block is put.
			blocks.clear();
			List<UserBlock> userBlocks = getMany(UserBlock.class, this instanceof User ? "user" : "otherUser");
			if (userBlocks != null && userBlocks.size() > 0)
			{
				for (UserBlock blockEntity : userBlocks)
				{
					blocks.put(blockEntity.name, blockEntity);
					blockEntity.loadAttrs();
				}
			}
		}

		long finish = System.currentTimeMillis();
		// Logs the load time in milliseconds under the tag "TEST".
		Log.v("TEST", "user:" + login + " time:" + (finish - start));
	}

	/**
	 * this must be a User or an OtherUser, since it is cast to one of them to link each album and
	 * block before saving.
	 */
	public synchronized void saveAlbumsAndBlocks()
	{
		synchronized (mainAlbum)
		{
			if (this instanceof User)
			{
				mainAlbum.user = (User) this;
			}
			else
			{
				mainAlbum.otherUser = (OtherUser) this;
			}
			mainAlbum.savePhotos();
		}
		synchronized (albums)
		{
			// Albums that still carry photosLoaded = true from updateAlbumsFromJson were absent
			// from the last response. They are collected first and removed afterward, so the list
			// is not changed while it is being iterated.
			ArrayList<Album> deleted = new ArrayList<Album>();
			for (Album album : albums)
			{
				if (album.photosLoaded)
				{
					deleted.add(album);
				}
			}
			for (Album album : deleted)
			{
				new Delete().from(Album.class).where("_id = ?", album.getId()).execute();
				albums.remove(album);
			}
			for (Album album : albums)
			{
				if (this instanceof User)
				{
					album.user = (User) this;
				}
				else
				{
					album.otherUser = (OtherUser) this;
				}
				album.savePhotos();
			}
		}

		synchronized (blocks)
		{
			// Blocks left dirty by updateFromJson are deleted the same way: collected first, then
			// removed from the database and the map.
			ArrayList<UserBlock> deleted = new ArrayList<UserBlock>();
			for (UserBlock block : blocks.values())
			{
				if (block.dirty)
				{
					deleted.add(block);
				}
			}
			for (UserBlock block : deleted)
			{
				new Delete().from(UserBlock.class).where("_id = ?", block.getId()).execute();
				blocks.remove(block.name);
			}
			for (UserBlock block : blocks.values())
			{
				// A block without an id is saved first, so it has a row that its attributes can
				// refer to through attr.block when they are saved below.
				if (block.getId() == null)
				{
					if (this instanceof User)
					{
						block.user = (User) this;
					}
					else
					{
						block.otherUser = (OtherUser) this;
					}
					block.save();
				}
				// Attributes left dirty are deleted from both the database and the block's map
				// before the remaining ones are saved.
				ArrayList<UserBlockAttr> deletedAttrs = new ArrayList<UserBlockAttr>();
				for (UserBlockAttr attr : block.getAttrMap().values())
				{
					if (attr.dirty)
					{
						deletedAttrs.add(attr);
					}
				}
				for (UserBlockAttr attr : deletedAttrs)
				{
					new Delete().from(UserBlockAttr.class).where("_id = ?", attr.getId()).execute();
					block.getAttrMap().remove(attr.key);
				}
				for (UserBlockAttr attr : block.getAttrs())
				{
					// Empty values are written only over existing rows; getValue must be non-null here.
					if (attr.getValue().length() <= 0 && attr.getId() == null)
						continue;
					attr.block = block;
					attr.save();
				}
			}
		}
	}

	/**
	 * Does nothing when the response has no "albums" array. Albums are matched by albumId: a match
	 * is updated in place and unmarked, and an unmatched entry becomes a new non-main album
	 * appended to the list. A missing "id" counts as 0.
	 */
	public void updateAlbumsFromJson(JSONObject json)
	{
		JSONArray jsonAlbums = json.optJSONArray("albums");
		if (jsonAlbums == null)
			return;
		// albums not present in the response stay marked and are deleted on save
		for (Album album : albums)
		{
			album.photosLoaded = true;
		}
		for (int i = 0, length = jsonAlbums.length(); i < length; ++i)
		{
			JSONObject jsonAlbum = jsonAlbums.optJSONObject(i);
			int albumId = jsonAlbum.optInt("id", 0);
			boolean found = false;
			// A fresh album is built for every entry and dropped when an existing album matches.
			Album album = new Album(false);
			for (Album existingAlbum : albums)
			{
				if (existingAlbum.albumId == albumId)
				{
					found = true;
					album = existingAlbum;
					break;
				}
			}
			album.loadFromJson(jsonAlbum);
			album.photosLoaded = false;
			if (!found)
			{
				albums.add(album);
			}
		}
	}

	/**
	 * Prefers a "foto" array and falls back to "photos"; with neither, nothing changes. With
	 * "ava_idx" 2 and three photos, avatarPhotoIndex becomes the id of the third photo; an index
	 * past the end leaves it as it was.
	 */
	public void updatePhotosFromJson(JSONObject json)
	{
		JSONArray photos = json.optJSONArray("foto");
		if (photos == null)
		{
			photos = json.optJSONArray("photos");
		}
		if (photos == null)
			return;

		int avaIdx = json.optInt("ava_idx", 0);
		if (photos.length() > avaIdx)
		{
			JSONObject photo = photos.optJSONObject(avaIdx);
			if (photo != null)
			{
				avatarPhotoIndex = photo.optInt("id");
			}
		}
		// The whole response, not just the array, is passed to mainAlbum; afterward the main album
		// photo whose id matches avatarPhotoIndex, if there is one, supplies avatarUrl.
		mainAlbum.loadFromJson(json);
		if (mainAlbum.photos.size() > 0)
		{
			Photo photo = mainAlbum.findPhoto(avatarPhotoIndex);
			if (photo != null)
			{
				avatarUrl = photo.url;
			}
		}
	}

	/**
	 * Reads only the first entry of "albums". A missing or empty array returns errno -1; a first
	 * entry without "foto" is treated as a wrong password, returns errno -10 and sets checked on
	 * every photo already in the album.
	 */
	public ApiResponse updateAlbumFromJson(Album album, JSONObject json)
	{
		JSONArray albums = json.optJSONArray("albums");
		if (albums == null)
		{
			return new ApiResponse(
					-1,
					LPApplication.getInstance().getString(R.string.err_cant_load_album),
					json.toString()
			);
		}
		if (albums.length() == 0)
		{
			return new ApiResponse(
					-1,
					LPApplication.getInstance().getString(R.string.err_cant_load_album),
					json.toString()
			);
		}
		JSONObject jsonAlbum = albums.optJSONObject(0);
		if (jsonAlbum.has("foto"))
		{
			album.loadFromJson(jsonAlbum);
			return new ApiResponse();
		}
		else
		{
			for (Photo photo : album.photos)
			{
				photo.checked = true;
			}
			return new ApiResponse(
					-10,
					LPApplication.getInstance().getString(R.string.err_wrong_album_password),
					json.toString()
			);
		}
	}

	/**
	 * zodiac is 1-based, so 1 selects zodiacNames[0]. The default 0 would index -1 and throw, so
	 * zodiac must first hold a value from 1 to the array length. The icon id is looked up in
	 * zodiacIcons by that name and unboxed, so every name needs an entry there.
	 */
	public int getZodiacSignId()
	{
		String sign = LPApplication.zodiacNames[zodiac - 1];
		return LPApplication.zodiacIcons.get(sign);
	}

	public String getZodiacName()
	{
		return LPApplication.zodiacNames[zodiac - 1];
	}

	/**
	 * Picks the most specific non-empty name: with cityName "" and regionName "North", location
	 * becomes "North". If all three are null or empty the result is "". The result is also stored
	 * in location.
	 */
	public String buildLocation(Context context)
	{
		if (cityName != null && !cityName.isEmpty())
		{
			location = cityName;
		}
		else if (regionName != null && !regionName.isEmpty())
		{
			location = regionName;
		}
		else if (countryName != null && !countryName.isEmpty())
		{
			location = countryName;
		}
		else
		{
			location = "";
		}
		return location;
	}

	/**
	 * True only when countryId equals this one fixed id.
	 */
	public boolean isHomeCountry(){
		return countryId == 3159;
	}
}

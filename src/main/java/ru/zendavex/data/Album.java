package ru.zendavex.data;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;
import com.activeandroid.sebbia.query.Delete;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.zendavex.data.user.OtherUser;
import ru.zendavex.data.user.User;

/**
 * Rows are keyed by the "_id" row id; the server album id is kept separately in albumId (column
 * "id").
 */
@Table(name = "album", id = "_id")
public class Album extends Model implements Serializable
{
	@Column(name="id")
	public int albumId;

    @Column(name="name")
    public String name;

	@Column(name="isSystem")
	public boolean system;
	@Column(name="isMain")
	public boolean main;
	@Column(name="type")
	public int type;
	@Column(name="intim")
	public int intim;
    @Column(name="locked")
    public int locked;
    @Column(name = "user", onDelete = Column.ForeignKeyAction.CASCADE, index = true)
	public User user;
	@Column(name = "otherUser", onDelete = Column.ForeignKeyAction.CASCADE, index = true)
	public OtherUser otherUser;
	
	@Column(name="cover")
    public String cover;
	
	@Column(name="cover_id")
    public int coverId;
	
	//этот параметр не пишем в БД
	public List<Photo> photos = new ArrayList<Photo>();
	public boolean photosLoaded = false;
	
	//в этом поле храним хэш от пароля альбома
	@Column(name="passCRC")
	public
	String passCrc;
	
	//конструктор объекта
	public Album()
	{
		super();
	}
	//конструктор для создания альбомов "Только я"
	public Album(boolean main)
	{
		super();
		this.main = main;
		this.name = "Только Я";
	}
	//конструктор для создания системных альбомов
	public Album(boolean system, int albumId)
	{
		super();
		this.main = false;
		this.system = system;
		this.albumId = albumId;
	}
	//загружаем фотографии альбома из БД
	public void loadPhotos()
	{
		// The in-memory list is replaced only when the database returns photos, so an empty query
		// never clears photos already parsed from JSON.
		List<Photo> photos = getMany(Photo.class, "album");
		if (photos != null && photos.size() > 0) this.photos = photos;
	}
	
	public boolean isLocked() {
        // Only the value 1 counts as locked; 0 and any other value read as unlocked.
        return locked == 1;
    }
	//загрузка самого альбома
	public void loadFromJson(JSONObject object)
	{
		this.albumId = object.optInt("id", 0);
		// A missing "name" keeps the current name, such as the one set by a constructor.
		this.name = object.optString("name", name);
		this.intim = object.optInt("intim");
        this.locked = object.optInt("locked", 0);
		this.cover = object.optString("cover", "");
		// -1 marks an album without a cover, the same value removePhoto sets when the cover photo
		// is removed.
		this.coverId = object.optInt("cover_id", -1);
		// "foto" wins over "photos"; when neither key is present the photo list is left unchanged.
		JSONArray photos = object.optJSONArray("foto");
        if ( photos == null ) {
            photos = object.optJSONArray("photos");
        }
		loadPhotosFromJson(photos);
	}
	//Загрузка фотографий в формате Json
	public void loadPhotosFromJson(JSONArray array)
	{
		if (array == null) return;

        boolean isFound;
		JSONObject object;
		int photoId;
		Photo photo;
        //если список фотографий уже есть, надо пройтись по всем и пометить, что мы их еще не нашли в полученном
        //массиве фотографий. найденные фотографии пометим, что мы их нашли
        for (Photo photo2: photos) {
            // checked = true means "not seen in this response yet"; every photo still checked
            // after the loop is deleted by savePhotos.
            photo2.checked = true;
        }

		for (int j=0; j< array.length(); j++)
		{
			object = array.optJSONObject(j);
			if (object != null)
			{
				isFound = false;
                // Entries without "id" get 0, so several such entries merge into one photo with id
                // 0.
                photoId = object.optInt("id", 0);
                photo = new Photo();
                //ищем среди уже имеющихся в альбоме фотографий такую же фотографию по id
                for (Photo photo2: photos) {
                    if (photo2.photoId == photoId) {
                        photo = photo2;
                        isFound = true;
                        break;
                    }
                }

                if ( !isFound ) {
                    photos.add(photo);
                }

                photo.photoId = object.optInt("id");
                photo.intimFlag = object.optInt("intim");
                // The fallback name uses the array index, so the third entry becomes "Фотография
                // №2".
                photo.photoName = object.optString("name", "Фотография №" + j);
                photo.state = object.optInt("state", 0);
                photo.checked = false;
                photo.setUrl(object.optString("url"));
			}
		}
	}
	//сохраняем фотографии
	public void savePhotos() {
		ArrayList<Photo> photosForRemove = new ArrayList<Photo>();
		// The album is saved first so that it has a row id before photos reference it through
		// photo.album.
		this.save();
		
		for (Photo photo: photos)
		{
			// Removals go to a separate list because removing from photos while iterating it would
			// throw ConcurrentModificationException.
			if (photo.checked) photosForRemove.add(photo);
		}
		
		for (Photo photo: photosForRemove)
		{
			//запрос на удаление фотографии БД
			new Delete().from(Photo.class).where("_id = ?", photo.getId()).execute();
			photos.remove(photo);
		}
		
		for (Photo photo: photos)
		{
			// Every photo is written: a new one gets its row, a stored one takes the server's
			// changes.
			photo.album = this;
			photo.save();
		}
	}
	//поиск фотографии по id, возвращает найденную фотографию или null
	public Photo findPhoto(int photoId)
	{
		for (Photo photo: photos)
		{
			if (photo.photoId == photoId)
			{
				return photo;
			}
		}
		return null;
	}
    //удаляем фото
    public void removePhoto(int photoId) {
        int k=0;

        for (; k < photos.size(); k++) {
            if (photos.get(k).photoId == photoId) break;
        }
        // k equals photos.size() when no photo matched, so nothing is removed in that case.
        if (k >=0 && k < photos.size()) {
            photos.remove(k);
            // The cover is cleared only for non-main albums, and only when the removed photo was
            // the cover.
            if (this.main == false) {
                if (photoId == coverId) {
                    coverId = -1;
                    cover = "";
                }
            }
        }
    }
	
}

/*
 * Holds one chat message that is stored as an ActiveAndroid row and filled from server JSON.
 * fromJson and fromJsonForSync set the fields from a message object, and both pass the object to
 * parseAttachments, which keeps the raw attach array in attachData and builds typed Attachment
 * objects in the attachments list. Only attachData is a column, so after a message is read from
 * the database, reloadAttachments rebuilds the list from that text. formatTime turns the time
 * field, which must then be a count of seconds, into a today, yesterday or dated label for
 * display.
 */
package ru.zendavex.data;

import android.content.Context;
import android.text.Html;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;
import com.gamemeet.datingapp.best.date.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.zendavex.app.LPApplication;
import ru.zendavex.data.attachment.Attachment;
import ru.zendavex.data.attachment.GiftAttachment;
import ru.zendavex.data.attachment.GroupCallInvite;
import ru.zendavex.data.attachment.ImageAttachment;
import ru.zendavex.data.attachment.StickerAttachment;
import ru.zendavex.data.user.OtherUser;

@SuppressWarnings("serial")
@Table(name = "chat_message", id = "_id")
public class ChatMessage extends Model
{
    /**
     * muid, mid, type and otherUser share the unique group otherUser_muid with REPLACE on
     * conflict, so saving a message whose four values match a stored row replaces that row instead
     * of adding a second one.
     */
    @Column(name = "muid", uniqueGroups = "otherUser_muid", onUniqueConflicts = Column.ConflictAction.REPLACE)
	public long		muid	     = -1;
    /**
     * -1 stays until fromJson or the database sets it; fromJsonForSync never assigns mid, so a
     * synced message keeps whatever value it had.
     */
    @Column(name = "mid", uniqueGroups = "otherUser_muid", onUniqueConflicts = Column.ConflictAction.REPLACE)
	public long     mid         = -1;
    @Column(name = "timestamp")
	public long		timestamp		= -1;
    @Column(name = "type", uniqueGroups = "otherUser_muid", onUniqueConflicts = Column.ConflictAction.REPLACE)
	public int		type = -1;
    @Column(name = "isRead")
	public int		readStatus		= 1;
    /**
     * Holds either the raw time text from the server or, after fromJson converts date and time, a
     * decimal count of seconds; formatTime accepts only the second form.
     */
    @Column(name = "time")
	public String	time			= ""; //время отправления сообщения
    @Column(name = "date")
	public String	date			= ""; //дата сообщения
    @Column(name = "message")
    public String	text = ""; //текст сообщения

    @Column(name="otherUser", onDelete = Column.ForeignKeyAction.CASCADE, index = true,
            uniqueGroups = "otherUser_muid", onUniqueConflicts = Column.ConflictAction.REPLACE )
    public OtherUser otherUser; //автор или адресат сообщения

    @Column(name="adSupported")
    public boolean adSupported;

    @Column(name="attachData")
    public String attachData;
    @Column(name="sent")
    public boolean sent;

	/**
	 * Shared scratch calendar for formatTime, which overwrites it twice on each call, so it
	 * carries no state between calls.
	 */
	private Calendar calendar = Calendar.getInstance();

    /**
     * Not a column; a CopyOnWriteArrayList gives iterators a snapshot, so a reader iterating while
     * buildAttachments clears and refills the list gets no ConcurrentModificationException.
     */
    public CopyOnWriteArrayList<Attachment> attachments = new CopyOnWriteArrayList<Attachment>();

    /**
     * Служебный флаг: показывать ли сообщение об ограничениях
     */
    @Column(name="showRestrictions")
    public boolean showRestrictions = false;
    /**
     * Not a column; fromJson resets it to null on every parse.
     */
    public String label = null;

    /**
     * Находится ли сообщение в состоянии отправки
     */
    @Column(name = "sendInProgress")
    public boolean sendInProgress;
    /**
     * Время последней попытки отправки запроса на сервер
     */
    @Column(name = "lastSendingTryTime")
    public long lastSendingTryTime;

    /**
     * Read from the application instance each time a ChatMessage is constructed, so
     * LPApplication.getInstance() must be usable whenever one is created.
     */
    private String todayLabel = LPApplication.getInstance().getString(R.string.str_today);
    private String yesterdayLabel = LPApplication.getInstance().getString(R.string.str_yesterday);

	//заполняем сообщение из Json объекта
	public ApiResponse fromJson (JSONObject json) throws JSONException
	{		
		muid = json.optLong("muid", -1);
		mid = json.optLong("mid", -1);
		// The same "time" key feeds both timestamp, as a number that falls back to -1 when it is
		// missing or not numeric, and time, as text.
		timestamp = json.optLong("time", -1);
		type = json.optInt("type", 0);

        // Html.fromHtml strips markup to plain text; a missing "msg" key gives an empty string.
        String fromHtml = Html.fromHtml(json.optString("msg")).toString();
        readStatus = json.optInt("status", 1);
		time = json.optString("time");
		date = json.optString("date");
		text = fromHtml;
		label = null;
		
		// A date of two or more characters triggers conversion of date plus time into seconds;
		// otherwise time keeps the raw text from the server.
		if (date.length() > 1) {
			SimpleDateFormat df = new SimpleDateFormat("dd.MM.yyyy-HH:mm");
			try {
				// date must be at least eight characters in dd.MM.yy form: a shorter one throws
				// StringIndexOutOfBoundsException, and non-digit year characters throw
				// NumberFormatException, and neither is caught here.
				String year = date.substring(6, 8);
				int yearNum = Integer.parseInt(year);
				yearNum += 2000;
				// Example: date "05.03.24" and time "14:30" give "05.03." + 2024 + "-14:30", that
				// is "05.03.2024-14:30", matching the pattern above.
				String toDate = date.substring(0, 6) + yearNum + "-" + time;
				Calendar c = Calendar.getInstance();
				c.setTime(df.parse(toDate));
				//локальное смещение часового пояса
				int offsetValue = c.getTimeZone().getOffset(c.getTimeInMillis());
				// The zone offset at that instant is added to the parsed millis, so in a zone
				// three hours ahead 10,800,000 ms are added before the division turns the sum into
				// whole seconds.
				long timeMills = offsetValue + c.getTimeInMillis();
				time = String.valueOf(timeMills/1000);
			} catch (ParseException e) {
				// On a parse failure time keeps the raw text it had, which formatTime cannot read
				// as a number.
				e.printStackTrace();
			}
		}
				
		//пробуем получить массив аттачей, если он есть - добавляем их к сообщению
		parseAttachments( json );
		
		// A new ApiResponse is returned whatever the input held.
		return new ApiResponse();
	}
	//заполняем сообщение из Json объекта
	public ApiResponse fromJsonForSync(JSONObject json, boolean readStatus) throws JSONException {		
		muid = json.optLong("muid", -1);
		
		// Synced messages always get type 0, skip the date conversion done by fromJson (so time
		// stays raw text), and leave label as it was.
		type = 0;
		
		// The flag is inverted: true stores 0 and false stores 1.
		this.readStatus = readStatus ? 0 : 1;
		time = json.optString("time");
		date = json.optString("date");
		String str = json.optString("msg");

        text = Html.fromHtml(str).toString();

		timestamp = json.optLong("time", -1);
		
		parseAttachments( json );
		
		return new ApiResponse();
	}

	// разбираем и парсим аттачи в сообщении
	private	void parseAttachments( JSONObject json ) {
		JSONArray array = json.optJSONArray("attach");

        // A missing or empty attach array leaves attachData and attachments as they were, so
        // reparsing into the same object keeps its earlier attachments.
        if (array != null && array.length() > 0) {
            this.attachData = array.toString();
            buildAttachments(array);
        }
	}

    // перезагружаем
    public void reloadAttachments() {
        // Nothing happens for null or empty text; if parsing throws, the error is printed and
        // buildAttachments is never reached, so the current list stays.
        if ((attachData != null) && (attachData.length() > 0)) {
            try {
                JSONArray attachments = new JSONArray(attachData);
                buildAttachments(attachments);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // строим список аттачментов
    public void buildAttachments(JSONArray jsonArray) {
        // Clearing first makes each call replace the list rather than add to it.
        this.attachments.clear();
        if ((jsonArray != null) && (jsonArray.length() > 0)) {
            for(int i=0; i<jsonArray.length(); i++) {
                Attachment attach = null;
                JSONObject obj = jsonArray.optJSONObject(i);
                if (obj != null) {
                    //тип вложения
                    String valType = obj.optString("type");

                    // Code 1 from Attachment.parseType is a gift, kept only when id_gift is
                    // present and not negative.
                    if (Attachment.parseType(valType) == 1) {
                        int id = obj.optInt("id_gift", -1);
                        String giftText = obj.optString("text");

                        if ( id >= 0 ) {
                            attach = new GiftAttachment(id, giftText);
                        }
                    } else if (Attachment.parseType(valType) == 2) {
                        String url = obj.optString( "url", "" );
                        if ( url.length() > 0 ) {
                            // With a photoId key the image is kept only for a positive id; without
                            // the key it is built from the URL alone.
                            if (obj.has("photoId")) {
                                if (obj.optInt("photoId", 0) > 0) {
                                    attach = new ImageAttachment(url, obj.optInt("photoId"));
                                }
                            } else {
                                attach = new ImageAttachment(url);
                            }

                        }
                    } else if (Attachment.parseType(valType) == 3) {
                        // A sticker needs an "id" key; a value that is not an integer falls back
                        // to 0.
                        if (obj.has("id")) {
                            int id = obj.optInt("id", 0);
                            attach = new StickerAttachment(id);
                        }
                    } else if (Attachment.parseType(valType) == 4) {
                        // A group call invite is always built, with 0 or an empty string for each
                        // missing value.
                        long id = obj.optLong("id", 0);
                        long chatId = obj.optLong("chat_id_to", 0);
                        String avaurl = obj.optString("avaurl", "");
                        String title = obj.optString("title", "");
                        String csum  = obj.optString("csum", "");

                        attach = new GroupCallInvite(id, chatId, avaurl, title, csum);
                    }

                    // Codes other than 1 to 4, entries that are not objects, and entries that fail
                    // their checks add nothing.
                    if (attach != null) {
                        this.attachments.add(attach);
                    }
                }
            }
        }
    }

	//возвращаем обработанное время сообщения
	public String formatTime(Context context) {
		// time must be a decimal count of seconds; the default empty string or raw server text
		// makes Long.valueOf throw NumberFormatException.
		long t = Long.valueOf(time)*1000;
		calendar.setTimeInMillis(t);
		int day = calendar.get(Calendar.DAY_OF_YEAR);
		int year = calendar.get(Calendar.YEAR);
		int hour = calendar.get(Calendar.HOUR_OF_DAY);
		int minute = calendar.get(Calendar.MINUTE); 
		int month = calendar.get(Calendar.MONTH)+1; 
		int monthDay = calendar.get(Calendar.DAY_OF_MONTH);
		
		long now = System.currentTimeMillis();
		calendar.setTimeInMillis(now);
		int nowDay = calendar.get(Calendar.DAY_OF_YEAR);
		int nowYear = calendar.get(Calendar.YEAR);
		
		Calendar yesterday = Calendar.getInstance();
		yesterday.setTimeInMillis(now);
		// Calendar.add rolls across the year boundary, so on 1 January yesterday is 31 December of
		// the previous year, which is why both year and day of year are compared.
		yesterday.add(Calendar.DAY_OF_YEAR, -1);
		
		String dateLabel;
		// Example: for a message at 14:07 on 5 March 2024 viewed on 20 June 2024, the third branch
		// gives "05.03, 14:07"; the same moment in 2023 would give "05.03.2023, 14:07".
		if (nowYear == year && nowDay == day) {
			dateLabel = String.format("%s, %02d:%02d", todayLabel, hour, minute);
		} else if (yesterday.get(Calendar.YEAR) == year && yesterday.get(Calendar.DAY_OF_YEAR) == day){
			dateLabel = String.format("%s, %02d:%02d", yesterdayLabel, hour, minute);
		} else  if (nowYear == year){
			dateLabel = String.format("%02d.%02d, %02d:%02d",monthDay, month, hour, minute);
		} else  {
			dateLabel = String.format("%02d.%02d.%d, %02d:%02d", monthDay, month, year, hour, minute);
		}
		return dateLabel;
	}
}

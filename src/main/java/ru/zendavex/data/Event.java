package ru.zendavex.data;

import com.activeandroid.sebbia.Model;
import com.activeandroid.sebbia.annotation.Column;
import com.activeandroid.sebbia.annotation.Table;

import java.io.Serializable;

import ru.zendavex.data.user.User;

/**
 * Время события, его тип, id и вложение. Так же есть человек-источник, который это событие вызвал
 */
@Table(name = "event", id = "_id")
public class Event extends Model implements Serializable
{
	/**
	 * Deleting the referenced User row also deletes its events, through the cascading foreign key.
	 */
	@Column(name = "user", index = true, onDelete = Column.ForeignKeyAction.CASCADE)
	public User user; // человек, который источник события

	@Column(name = "id")
	public int eventId;

	@Column(name = "time")
	public long time;

	@Column(name = "type")
	public String type;

	@Column(name = "attach")
	public String attach;

	/**
	 * These three arrays are parallel by index. For example, index 1 pairs width 384 with suffix
	 * "n" and dimensions 384x576.
	 */
	public static final int[] widths = new int[] { 290, 384, 650 };
	public static final String[] sizeSuffixes = new String[] { "s", "n", "p" };
	public static final int[][] dimensions = new int[][] { { 290, 435 }, { 384, 576 }, { 650, 650 } };

}

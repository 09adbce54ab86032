/*
 * Merges an incoming chat or geo-chat message into a map keyed by muid. When an entry with that
 * muid already exists, selected fields are copied onto it, its attachment list is rebuilt from the
 * JSON attachment data and it is saved; otherwise the incoming object is put into the map. Both
 * methods return true only when a new entry was added, so callers can tell an insert from an
 * update.
 */
package ru.zendavex.utill;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

import ru.zendavex.data.ChatMessage;
import ru.zendavex.data.GeoChatMessage;

public class ChatMessageMerger {
	public static boolean mergeChatMessage(HashMap<Long, ChatMessage> messages, ChatMessage chatMessage) {
		// Merge into the message already in the map, if there is one
		ChatMessage chatMessageFound = messages.get(chatMessage.muid);
		if (chatMessageFound != null) {
			chatMessageFound.timestamp = chatMessage.timestamp;
			chatMessageFound.mid = chatMessage.mid;
			chatMessageFound.readStatus = chatMessage.readStatus;
			chatMessageFound.sent = chatMessage.sent;
			// Attachment data is replaced only by a non-empty value, so an update without
			// attachments keeps the stored data and the list below is rebuilt from it.
			if (chatMessage.attachData != null && !chatMessage.attachData.isEmpty()) 
				chatMessageFound.attachData = new String(chatMessage.attachData);
			// The list is emptied before parsing, so if attachData is null or not a JSON array the
			// swallowed exception leaves an empty list rather than stale entries.
			chatMessageFound.attachments = new CopyOnWriteArrayList<>();
			try {
				chatMessageFound.buildAttachments(new JSONArray(chatMessageFound.attachData));
			} catch (Exception ex) {
			}
			chatMessageFound.adSupported = chatMessage.adSupported;
			chatMessageFound.showRestrictions = chatMessage.showRestrictions;
			chatMessageFound.save();
			
			return false;
		} else {
			// The incoming object itself goes into the map, and save() is not called on this path.
			messages.put(chatMessage.muid, chatMessage);
			
			return true;
		}
	}
	
	/**
	 * Same flow as mergeChatMessage but over the geo fields: text, moderator flag, avatar URL and
	 * blamed are copied, and attachments are rebuilt with loadAttachments.
	 */
	public static boolean mergeGeoChatMessage(HashMap<Long, GeoChatMessage> messages, GeoChatMessage geoChatMessage) {
		// Merge into the message already in the map, if there is one
		GeoChatMessage geoChatMessageFound = messages.get(geoChatMessage.muid);
		if (geoChatMessageFound != null) {
			geoChatMessageFound.timestamp = geoChatMessage.timestamp;
			geoChatMessageFound.sent = geoChatMessage.sent;
			geoChatMessageFound.msg = geoChatMessage.msg;
			geoChatMessageFound.isModerator = geoChatMessage.isModerator;
			geoChatMessageFound.avaUrl = geoChatMessage.avaUrl;
			geoChatMessageFound.blamed = geoChatMessage.blamed;
			if (geoChatMessage.attachData != null && !geoChatMessage.attachData.isEmpty()) 
				geoChatMessageFound.attachData = new String(geoChatMessage.attachData);
			geoChatMessageFound.attachments = new CopyOnWriteArrayList<>();
			try {
				geoChatMessageFound.loadAttachments(new JSONArray(geoChatMessageFound.attachData));
			} catch (Exception ex) {
			}
			geoChatMessageFound.save();
			
			return false;
		} else {
			messages.put(geoChatMessage.muid, geoChatMessage);
			
			return true;
		}
	}
}

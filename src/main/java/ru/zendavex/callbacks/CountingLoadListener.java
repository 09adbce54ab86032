/*
 * Callback pair receiving a loaded list or an error response.
 */
package ru.zendavex.callbacks;

import java.util.List;

import ru.zendavex.data.ApiResponse;

public interface CountingLoadListener {
	int onMessagesLoaded(List list);
	void onError(ApiResponse apiResponse);
}

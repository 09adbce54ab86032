/*
 * Callback pair: onLoaded receives the list, onError the failed response.
 */
package ru.zendavex.callbacks;

import java.util.List;

import ru.zendavex.data.ApiResponse;

public interface LoadListener {
	void onLoaded(List list);
	void onError(ApiResponse apiResponse);
}

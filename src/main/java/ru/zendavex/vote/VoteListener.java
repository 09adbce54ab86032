package ru.zendavex.vote;

import ru.zendavex.data.ApiResponse;

/**
 * Callback for the result of a sympathy vote
 */
public interface VoteListener {
    void onSuccess(String sympathy);
    void onError(ApiResponse apiResponse);
}

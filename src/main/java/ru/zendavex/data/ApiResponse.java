/*
 * Carries the outcome of an operation: a numeric code, a message, a url and a JSON payload, all
 * fixed when the object is built. The success flag is derived from the code and is true only when
 * the code is 0. The no-argument constructor yields a successful result with no message or url.
 */
package ru.zendavex.data;

import org.json.JSONObject;

public class ApiResponse {
    public final boolean success;
    public final int code;
    public final CharSequence message;
    public final String url;
    public final JSONObject json;

    /**
     * The payload starts as an empty JSONObject, so reading json never meets null when this
     * constructor is used.
     */
    public ApiResponse(int code, CharSequence message, String url) {
        this.code = code;
        this.message = message;
        this.success = (code == 0);
        this.url = url;
        this.json = new JSONObject();
    }

    public ApiResponse(int code, CharSequence message, String url, JSONObject json) {
        this.code = code;
        this.message = message;
        this.success = (code == 0);
        this.url = url;
        this.json = json;
    }

    public ApiResponse() {
        this.success = true;
        this.code = 0;
        this.message = null;
        this.url = null;
        this.json = new JSONObject();
    }

    /**
     * Only code, success and message are hashed and compared. url and json play no part, so two
     * responses that differ only there count as equal.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + code;
        result = prime * result + (success ? 1231 : 1237);
        result = prime * result + ((message == null) ? 0 : message.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ApiResponse other = (ApiResponse) obj;
        if (code != other.code)
            return false;
        if (success != other.success)
            return false;
        if (message == null) {
            if (other.message != null)
                return false;
        } else if (!message.equals(other.message))
            return false;
        return true;
    }

}

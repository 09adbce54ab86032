package ru.zendavex.utill.error;

/**
 * The outcome of a billing operation: the store's response code (0 is success) and a message.
 */
public class BillingResult {
    int response;
    String message;

    public BillingResult(int response, String message) {
        this.response = response;
        this.message = message == null || message.trim().length() == 0
                ? "response " + response : message + " (response: " + response + ")";
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    public String toString() {
        return "BillingResult: " + message;
    }
}

/*
 * Checked exception carrying a BillingResult; every constructor ends in the result-and-cause one,
 * which uses the result's message as the exception message and keeps the result for getError.
 */
package ru.zendavex.utill.error;

public class CodedException extends Exception {

	/* the code and message this exception was created from */
	BillingResult error;

	public CodedException(BillingResult res) {
		// Passes a null cause.
		this(res, null);
	}

    public CodedException(int code, String msg) {
        this(new BillingResult(code, msg));
    }

	public CodedException(BillingResult res, Exception e) {
		super(res.getMessage(), e);
		error = res;
	}

    public CodedException(int code, String msg, Exception e) {
        this(new BillingResult(code, msg), e);
    }

    public BillingResult getError() {
        return error;
    }
}

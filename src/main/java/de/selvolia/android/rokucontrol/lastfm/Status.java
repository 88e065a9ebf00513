package de.selvolia.android.rokucontrol.lastfm;

/**
 * Outcome of one Last.fm call: ok, the service's error code and message, or the HTTP error code.
 */
public class Status {
	private boolean ok;
	private int errorCode;
	private int httpErrorCode;
	private String errorMessage;

	public boolean isOk() {
		return ok;
	}

	public void setOk(boolean ok) {
		this.ok = ok;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	public void setHttpErrorCode(int httpErrorCode) {
		this.httpErrorCode = httpErrorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		this.errorMessage = errorMessage;
	}

	@Override
	public String toString() {
		return "Status [ok=" + ok + ", errorCode=" + errorCode + ", httpErrorCode=" + httpErrorCode
				+ ", errorMessage=" + errorMessage + "]";
	}
}

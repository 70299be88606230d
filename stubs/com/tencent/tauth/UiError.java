// Stand-in for the Tencent open SDK's UiError: the error handed to IUiListener.onError.
package com.tencent.tauth;

public class UiError {
	public String errorDetail;

	/**
	 * Holds only errorDetail here; the Tencent SDK's UiError also carries errorCode and
	 * errorMessage.
	 */
	public UiError(String errorDetail) {
		this.errorDetail = errorDetail;
	}
}

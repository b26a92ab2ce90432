/*
 * Callback pair through which an HTTP request reports its response, one method for success and one
 * for failure.
 */
package com.android.net;

import com.android.net.HttpResponse;

public interface OnHttpListener {

	void onHttpSucceed(HttpResponse response);

	void onHttpFailure(HttpResponse response);
}

// Stand-in for xUtils' ResponseStream: the reply of a synchronous request.
package com.lidroid.xutils.http;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import java.io.IOException;

public class ResponseStream {
	private final HttpResponse response;

	public ResponseStream(HttpResponse response) {
		this.response = response;
	}

	/** The reply body as text (UTF-8 unless the reply names a charset). */
	public String readString() throws IOException {
		return response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), "UTF-8");
	}
}

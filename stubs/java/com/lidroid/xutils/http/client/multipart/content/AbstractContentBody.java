// Stand-in for xUtils' AbstractContentBody: a multipart part body of a given MIME type, as an httpmime ContentBody.
package com.lidroid.xutils.http.client.multipart.content;

import org.apache.http.entity.ContentType;

public abstract class AbstractContentBody extends org.apache.http.entity.mime.content.AbstractContentBody {
	public AbstractContentBody(String mimeType) {
		super(ContentType.create(mimeType));
	}
}

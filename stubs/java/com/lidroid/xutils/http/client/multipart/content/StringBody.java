// Stand-in for xUtils' StringBody: a UTF-8 text/plain part, handed on to httpmime.
package com.lidroid.xutils.http.client.multipart.content;

import org.apache.http.Consts;
import org.apache.http.entity.ContentType;

public class StringBody extends org.apache.http.entity.mime.content.StringBody {
	public StringBody(String text) {
		super(text, ContentType.create("text/plain", Consts.UTF_8));
	}
}

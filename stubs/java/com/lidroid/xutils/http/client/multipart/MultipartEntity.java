// Stand-in for xUtils' MultipartEntity: httpmime's multipart/form-data entity (addPart(name, body)).
package com.lidroid.xutils.http.client.multipart;

@SuppressWarnings("deprecation")
public class MultipartEntity extends org.apache.http.entity.mime.MultipartEntity {
}

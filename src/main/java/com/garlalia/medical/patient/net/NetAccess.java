/*
 * Client-side HTTP access to one backend, built on a single shared xUtils HttpUtils. Request
 * parameters are turned into JSON, AES-encrypted with BackAES under skey and sent in a "content"
 * field. Responses are decrypted the same way and parsed as a NetRetResult envelope whose return
 * code "0000" selects onSuccess with the body; any other outcome goes to onFailure. The async
 * posts go through HttpUtils.send, the uploads run on a pooled thread against the shared
 * HttpClient, and the sync variants return the unparsed or Gson-mapped text directly.
 */
package com.garlalia.medical.patient.net;

import android.util.Base64;

import com.garlalia.medical.patient.utils.BackAES;
import com.garlalia.medical.patient.utils.SysUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.ResponseStream;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.lidroid.xutils.http.client.multipart.MultipartEntity;
import com.lidroid.xutils.http.client.multipart.content.FileBody;
import com.lidroid.xutils.http.client.multipart.content.StringBody;
import com.tellabex.utils.CachedThreadPoolHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.json.JSONObject;

@SuppressWarnings("all")
public class NetAccess {
    /**
     * The host and port can be overridden with the garlalia.server system property, which must be
     * set before this class is first loaded because the derived URLs below are computed once.
     */
    public static final String SERVER = System.getProperty("garlalia.server", "203.0.113.10:8080");
    public static final String SERVERPATH = "http://" + SERVER + "/mumbaby/";
    public static final String CHAT_WS_URL = "ws://" + SERVER + "/mumbaby/echo.ws";
    public static final String GENERAL_WS_URL = "ws://" + SERVER + "/mumbaby/general.ws";
    /**
     * One shared instance serves every method here, including its underlying HttpClient, which the
     * upload methods call directly.
     */
    public static HttpUtils mHttpUtils = new HttpUtils();

    /**
     * The same key is used both to encrypt request content and to decrypt responses, so both ends
     * must agree on it.
     */
    public static String skey = "PLACEHOLDER_KEY_";

    /**
     * Exactly one of the two methods is called per request.
     */
    public interface NetCallBack<T> {
        void onFailure(HttpException error, String msg);

        void onSuccess(T result);
    }

    /**
     * A callback that ignores both outcomes, for callers that need to send a request but not react
     * to the result.
     */
    public static class DoNothingRequestCallBack<T> implements NetCallBack<T> {
        public void onSuccess(T m) {
        };

        @Override
        public void onFailure(HttpException error, String msg) {
        }
    }
    
    /**
     * A response is passed on as plain text, with no envelope parsing. An exception thrown inside
     * callBack.onSuccess is also caught here and reported through callBack.onFailure.
     */
    public static void postForRawResult(String action, RequestParams params, final NetCallBack<String> callBack,
    		final boolean needDecrypt) {
        mHttpUtils.send(HttpRequest.HttpMethod.POST, SERVERPATH + action, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                try {
                	if (needDecrypt)
                		result = BackAES.decrypt(result, skey, Base64.DEFAULT);
					callBack.onSuccess(result);
				} catch (Exception e) {
					e.printStackTrace();
					// e.getCause() may be null, so the HttpException can carry no cause; the
					// message comes from the exception itself.
					callBack.onFailure(new HttpException(e.getCause()), e.getMessage());
				}
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                callBack.onFailure(error, msg);
            }
        });
    }

    /**
     * Decrypts the response, parses it as a NetRetResult and dispatches on its return code. A
     * decryption or parse exception, or one thrown by callBack.onSuccess, ends in onFailure.
     */
    public static <V> void post(final String action, RequestParams params, final NetCallBack<V> callBack) {
        mHttpUtils.send(HttpRequest.HttpMethod.POST, SERVERPATH + action, params, new RequestCallBack<String>() {

            @Override
            public void onSuccess(ResponseInfo<String> responseInfo) {
                String result = responseInfo.result;
                try {
                	// Unlike postForRawResult, decryption always happens here, so the server must
                	// return encrypted text for this action.
                	result = BackAES.decrypt(result, skey, Base64.DEFAULT);
                    Gson gson = new Gson();
                    TypeToken<NetRetResult> type = new TypeToken<NetRetResult>() {
                    };
                    // Gson returns null for empty input, which is what leads to the null branch
                    // below.
                    NetRetResult netResult = gson.fromJson(result, type.getType());
                    if (netResult != null) {
                        if ("0000".equals(netResult.getReturnCode())) {
                            // The cast is unchecked because of erasure, so a body of the wrong
                            // type only fails where the caller uses it.
                            @SuppressWarnings("unchecked")
                            V body = (V) netResult.getBody();
                            callBack.onSuccess(body);
                        } else {
                            // A non-"0000" code is passed on as the exception text, with the
                            // server's message as msg.
                            callBack.onFailure(new HttpException(netResult.getReturnCode()), netResult.getReturnMsg());
                        }
                    } else {
                        callBack.onFailure(new HttpException(), "服务端异常");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callBack.onFailure(new HttpException(e.getCause()), e.getMessage());
                }
            }

            @Override
            public void onFailure(HttpException error, String msg) {
                callBack.onFailure(error, msg);
            }
        });
    }

    /**
     * Converts the map to JSON, for example {"id":"7"}, encrypts it and delegates to the
     * RequestParams overload. A null map sends the request with no parameters.
     */
    public static <V> void post(String action, Map<String, String> p, final NetCallBack<V> callBack) {
        RequestParams params = new RequestParams();
        if (p != null) {
		    try {
		    	// parameters are sent as encrypted JSON in a single "content" field
				JSONObject jos = new JSONObject(p);
				params.addQueryStringParameter("content", new String(BackAES.encrypt(jos.toString(), skey, Base64.DEFAULT)));
		    } catch (Exception e) {
		    	// If encryption throws, the request is still sent, only without the content field.
		    	e.printStackTrace();
		    }
		}
        NetAccess.post(action, params, callBack);
    }
    
    /**
     * One flag sets both sides: when true, the map is encrypted into content and the reply is
     * decrypted; when false, each entry becomes its own plain parameter and the reply is returned
     * as received.
     */
    public static void postForRawResult(String action, Map<String, String> p, final NetCallBack<String> callBack,
    		final boolean needDecrypt) {
        RequestParams params = new RequestParams();
        if (p != null) {
		    try {
		    	if (needDecrypt) {
		    		JSONObject jos = new JSONObject(p);
					params.addQueryStringParameter("content", new String(BackAES.encrypt(jos.toString(), skey, Base64.DEFAULT)));
		    	} else {
		    		Set<String> keys = p.keySet();
					for (String key : keys)
						params.addQueryStringParameter(key, p.get(key));
		    	}
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
		}
        NetAccess.postForRawResult(action, params, callBack, needDecrypt);
    }

    /**
     * The multipart body is built and the request executed synchronously on a
     * CachedThreadPoolHelper thread. Because of this, both callbacks run on that worker thread and
     * not on the caller's thread.
     */
    public static <V> void uploadFile(final String action, final String fileAbsulteName, final Map<String, String> p,
            final NetCallBack<V> callBack) {
        CachedThreadPoolHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
            	MultipartEntity multipartEntity = new MultipartEntity();
    			// A name that SysUtils.isNotEmpty rejects skips the file part, so only content is
    			// sent.
    			if (SysUtils.isNotEmpty(fileAbsulteName)) {
    				FileBody fileBody = new FileBody(new File(fileAbsulteName));
    		    	multipartEntity.addPart("upfile", fileBody);
    			}
    			if (p != null) {
    			    try {
    					JSONObject jos = new JSONObject(p);
    					byte[] encryptResultStr = BackAES.encrypt(jos.toString(), skey, Base64.DEFAULT);
    					StringBody strBody = new StringBody(new String(encryptResultStr));
						multipartEntity.addPart("content", strBody);
    			    } catch (Exception e) {
    			    	e.printStackTrace();
    			    }
    			}
    			HttpPost post = new HttpPost(SERVERPATH + action);
				post.setEntity(multipartEntity); 
				try {
					HttpResponse response = mHttpUtils.getHttpClient().execute(post);
					// Only status 200 reaches decryption; any other status reports its status line
					// as the exception text.
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String result = inStream2String(response.getEntity().getContent());
						result = BackAES.decrypt(result, skey, Base64.DEFAULT);
						Gson gson = new Gson();
						NetRetResult netResult = gson.fromJson(result,
								new TypeToken<NetRetResult>() {}.getType());
						if (netResult != null) {
							if ("0000".equals(netResult.getReturnCode())) {
								V body = (V) netResult.getBody();
								callBack.onSuccess(body);
							} else {
								callBack.onFailure(new HttpException(netResult
										.getReturnCode()), netResult.getReturnMsg());
							}
						} else {
							callBack.onFailure(new HttpException(), "服务端异常");
						}
					} else {
						callBack.onFailure(new HttpException(response.getStatusLine().toString()), "服务端异常");
					}
				} catch (Exception error) {
					// Network, decryption and parse exceptions all end here.
					callBack.onFailure(new HttpException(error), error.getMessage());
				}
            }
        });
    }

    /**
     * Follows the same flow as uploadFile but sends the file under part name "headImg". Only null
     * skips the file part, so an empty string still adds a FileBody.
     */
    public static <V> void uploadImage(final String action, final String bitmapAbsulteName, final Map<String, String> p,
            final NetCallBack<V> callBack) {
        CachedThreadPoolHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                MultipartEntity multipartEntity = new MultipartEntity();
    			if (bitmapAbsulteName != null) {
    				FileBody fileBody = new FileBody(new File(bitmapAbsulteName));
    		    	multipartEntity.addPart("headImg", fileBody);
    			}
    			if (p != null) {
    			    try {
    					JSONObject jos = new JSONObject(p);
    					byte[] encryptResultStr = BackAES.encrypt(jos.toString(), skey, Base64.DEFAULT);
    					StringBody strBody = new StringBody(new String(encryptResultStr));
						multipartEntity.addPart("content", strBody);
    			    } catch (Exception e) {
    			    	e.printStackTrace();
    			    }
    			}
    			HttpPost post = new HttpPost(SERVERPATH + action);
				post.setEntity(multipartEntity); 
				try {
					HttpResponse response = mHttpUtils.getHttpClient().execute(post);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						String result = inStream2String(response.getEntity().getContent());
						result = BackAES.decrypt(result, skey, Base64.DEFAULT);
						Gson gson = new Gson();
						NetRetResult netResult = gson.fromJson(result,
								new TypeToken<NetRetResult>() {}.getType());
						if (netResult != null) {
							if ("0000".equals(netResult.getReturnCode())) {
								V body = (V) netResult.getBody();
								callBack.onSuccess(body);
							} else {
								callBack.onFailure(new HttpException(netResult
										.getReturnCode()), netResult.getReturnMsg());
							}
						} else {
							callBack.onFailure(new HttpException(), "服务端异常");
						}
					} else {
						callBack.onFailure(new HttpException(response.getStatusLine().toString()), "服务端异常");
					}
				} catch (Exception error) {
					callBack.onFailure(new HttpException(error), error.getMessage());
				}  
            }
        });
    }
    
    /**
     * Delegates to HttpUtils.download. The url is used as given and is not prefixed with
     * SERVERPATH.
     */
    public static void download(String url, String local, RequestCallBack<File> callback) {
    	mHttpUtils.download(url, local, callback);
	}

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, so 2500 bytes arrive as 1024,
     * 1024 and 452. The result is decoded with the platform default charset.
     */
    static String inStream2String(InputStream is) throws Exception {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len = -1;
		while((len = is.read(buf)) != -1) {
			baos.write(buf, 0, len);
		}
		return new String(baos.toByteArray());
	}

    /**
     * Blocks the calling thread. The response is mapped straight onto cls without decryption or
     * envelope checks. Returns null on a transport or read error or when no stream comes back.
     */
    public static <T> T postSync(String action, RequestParams params, Class<T> cls) {
        try {
            ResponseStream responseStream = mHttpUtils.sendSync(HttpRequest.HttpMethod.POST, SERVERPATH + action, params);
            if (responseStream != null) {
                String result = responseStream.readString();
                Gson gson = new Gson();
                return gson.fromJson(result, cls);
            }
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * The same blocking request as postSync, but it returns the body text as received, or null on
     * error.
     */
    public static String postSyncForRawResult(String action, RequestParams params) {
        try {
            ResponseStream responseStream = mHttpUtils.sendSync(HttpRequest.HttpMethod.POST, SERVERPATH + action, params);
            if (responseStream != null) {
                return responseStream.readString();
            }
        } catch (HttpException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }
}

package com.garlalia.medical.patient.bean;

import com.garlalia.medical.patient.utils.SysUtils;

public class ImageUrl2Mini {
	private String httpUrl;// 原图的url
	private String httpUrlFileName;// 原图的名称
	private String miniHttpUrl;// 缩略图的url
	private String miniHttpUrlFileName;// 缩略图的名称
	private String localImgPath;

	public ImageUrl2Mini() {
		super();
	}

	/**
	 * The URL fields are filled only when url is non-empty and ends in ".jpg"; otherwise they stay
	 * null and only localImgPath may be set.
	 */
	public ImageUrl2Mini(String url, String locImgPath) {
		if (locImgPath != null) {
			localImgPath = locImgPath;
		}
		if (SysUtils.isNotEmpty(url) && url.endsWith(".jpg")) {
			this.httpUrl = url;
			this.httpUrlFileName = url.substring(url.lastIndexOf("/") + 1, url.length());
			StringBuffer strFile = new StringBuffer(url);
			strFile = strFile.insert(strFile.length() - 4, "_mini");
			this.miniHttpUrl = strFile.toString();
			this.miniHttpUrlFileName = this.miniHttpUrl.substring(
					this.miniHttpUrl.lastIndexOf("/") + 1, this.miniHttpUrl.length());
		}
	}

	/**
	 * Accepts only URLs starting with "http:" and throws InstantiationError for anything else,
	 * including null or empty input.
	 */
	public ImageUrl2Mini(String url) {
		if (SysUtils.isNotEmpty(url) && url.startsWith("http:")) {
			this.httpUrl = url;
			this.httpUrlFileName = url.substring(url.lastIndexOf("/") + 1, url.length());
			StringBuffer strFile = new StringBuffer(url);
			strFile = strFile.insert(strFile.length() - 4, "_mini");
			this.miniHttpUrl = strFile.toString();
			this.miniHttpUrlFileName = this.miniHttpUrl.substring(
					this.miniHttpUrl.lastIndexOf("/") + 1, this.miniHttpUrl.length());
		} else {
			throw new java.lang.InstantiationError();
		}
	}

	public String getHttpUrl() {
		return httpUrl;
	}

	public void setHttpUrl(String httpUrl) {
		this.httpUrl = httpUrl;
	}

	public String getHttpUrlFileName() {
		return httpUrlFileName;
	}

	public void setHttpUrlFileName(String httpUrlFileName) {
		this.httpUrlFileName = httpUrlFileName;
	}

	public String getMiniHttpUrl() {
		return miniHttpUrl;
	}

	public void setMiniHttpUrl(String miniHttpUrl) {
		this.miniHttpUrl = miniHttpUrl;
	}

	public String getMiniHttpUrlFileName() {
		return miniHttpUrlFileName;
	}

	public void setMiniHttpUrlFileName(String miniHttpUrlFileName) {
		this.miniHttpUrlFileName = miniHttpUrlFileName;
	}

	public String getLocalImgPath() {
		return localImgPath;
	}

	public void setLocalImgPath(String localImgPath) {
		this.localImgPath = localImgPath;
	}

}

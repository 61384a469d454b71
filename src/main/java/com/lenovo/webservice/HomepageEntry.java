/*
 * One server-described homepage image with its checksum, date key and expiry.
 */
package com.lenovo.webservice;

public class HomepageEntry extends BaseResponse{
	public String imageUrl;
	public String md5;
	
	public String dateKey;
	public String expireTime;
}

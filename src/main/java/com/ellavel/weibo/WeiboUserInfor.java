package com.ellavel.weibo;

import java.io.Serializable;

/** A bound account (table weibouser): sname "sina"/"qq", userid is the uid/openid. */
public class WeiboUserInfor implements Serializable {
	public Integer c_id;
	public String sname, userid, username, token;
}

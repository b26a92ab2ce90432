package com.fenrinix.autorescue.driver.wxutils;

/**
 * The WeChat account returned by the sign-in: its openid and nickname.
 */
public class UserInfo {
    private String openid;
    private String nickname;

    public String getOpenid() {
        return openid;
    }

    public void setOpenid(String openid) {
        this.openid = openid;
    }

    public String getNickname() {
        return nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }
}

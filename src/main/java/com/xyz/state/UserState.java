/*
 * In-memory login state for the current user, shared through AppConst.userState. loggedIn, userId
 * and isLogining are volatile because worker threads read them; the other fields are plain.
 * RequestWS reads getSessionId and getUserId on every request. setLoggedIn writes loggedIn last so
 * the other values are in place before the flag changes. startLogining is a locked test-and-set
 * that only raises isLogining; setIsLogining is the only way to lower it.
 */
package com.xyz.state;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 当前用户的登录状态（AppConst.userState），只存在内存中
 */
public class UserState {

    // 登录标志与用户 id 会在工作线程中读写
    private volatile boolean loggedIn = false;
    /**
     * 0 means no user; RequestWS sends it as the text of log_ui, so a logged-out request carries
     * log_ui=0.
     */
    private volatile long userId = 0;
    private volatile boolean isLogining = false;

    private String userName;
    private String userPhoto;
    private int hasUserPhoto;
    private String userPhone;

    // 会话 id：没有任何代码设置它，保持 null，请求中就不带 session_id
    private String sessionId;

    private int isMember;
    private String membershipExpires;
    // 逗号分隔的用户 id，登录数据到达前为 null
    private String blackList;
    private String blockers;

    private JSONArray tagsSet;
    private JSONArray catsSet;
    private JSONObject payInfoObj;
    private int userCert;
    private JSONObject statsObj;

    private boolean messageChecked;
    // 没有设置它的代码，始终为 false
    private boolean sysMessageChecked;
    private boolean exit;
    private boolean privacyConfirmed;

    public boolean isLoggedIn() {
        return loggedIn;
    }

    /**
     * 登录成功后保存用户信息；未登录时用户 id 为 0
     */
    public void setLoggedIn(boolean loggedIn, long uid, String uname, String uphoto, int hasUserPhoto, String uphone) {
        // Example: setLoggedIn(false, 42, ...) stores userId 0, but the name, photo and phone
        // arguments are still saved.
        this.userId = loggedIn ? uid : 0;
        this.userName = uname;
        this.userPhoto = uphoto;
        this.hasUserPhoto = hasUserPhoto;
        this.userPhone = uphone;
        // Written last: a thread that reads loggedIn as true also sees the fields written before
        // it, because loggedIn is volatile.
        this.loggedIn = loggedIn;
    }

    public long getUserId() {
        return userId;
    }

    public String getSessionId() {
        return sessionId;
    }

    public boolean getIsLogining() {
        return isLogining;
    }

    public void setIsLogining(boolean isLogining) {
        this.isLogining = isLogining;
    }

    // 未在登录时标为登录中并返回 true；几个线程同时来，只有一个得到 true
    public synchronized boolean startLogining() {
        // Checks and sets under the object's lock, so of several threads racing here exactly one
        // gets true. setIsLogining skips the lock and is how the flag goes back to false.
        if (isLogining) {
            return false;
        }
        isLogining = true;
        return true;
    }

    // 1 表示会员
    public int getIsMember() {
        return isMember;
    }

    public void setIsMember(int isMember) {
        this.isMember = isMember;
    }

    public void setMembershipExpires(String membershipExpires) {
        this.membershipExpires = membershipExpires;
    }

    public String getBlackList() {
        return blackList;
    }

    // 整体替换
    public void setBlackList(String blackList) {
        this.blackList = blackList;
    }

    public String getBlockers() {
        return blockers;
    }

    public void setBlockers(String blockers) {
        this.blockers = blockers;
    }

    public void setTagsSet(JSONArray tagsSet) {
        this.tagsSet = tagsSet;
    }

    public void setCatsSet(JSONArray catsSet) {
        this.catsSet = catsSet;
    }

    public void setPayInfoObj(JSONObject payInfoObj) {
        this.payInfoObj = payInfoObj;
    }

    public void setUserCert(int userCert) {
        this.userCert = userCert;
    }

    public JSONObject getStatsObj() {
        return statsObj;
    }

    public void setStatsObj(JSONObject statsObj) {
        this.statsObj = statsObj;
    }

    public boolean getMessageChecked() {
        return messageChecked;
    }

    public void setMessageChecked(boolean messageChecked) {
        this.messageChecked = messageChecked;
    }

    public boolean getSysMessageChecked() {
        return sysMessageChecked;
    }

    public void setExit(boolean exit) {
        this.exit = exit;
    }

    public boolean getPrivacyConfirmed() {
        return privacyConfirmed;
    }

    public void setPrivacyConfirmed(boolean privacyConfirmed) {
        this.privacyConfirmed = privacyConfirmed;
    }
}

/*
 * Process-wide holder for the signed-in user's token, user id and current class, reached through a
 * lazily created singleton. setToken both stores the token and derives the user id from it.
 * setCurrentClass copies the class id and code into that token, so a token must be set first.
 */
package cn.lannetor.master.common;

import cn.tormero.android.portable.biz.KToken;

import com.drarador.base.OTJson;

public class GlobalVars {
    /**
     * The holder class loads, and so creates the instance, on the first getInstance call.
     */
    private static class SingletonHolder {
        public static GlobalVars INSTANCE = new GlobalVars();
    }

    private String userId = null;//用户id

    private KToken token = null;

    private OTJson currentClass = null;

    public static GlobalVars getInstance() {
        return GlobalVars.SingletonHolder.INSTANCE;
    }

    public String getUserId() {
        // A null or empty id reads as "0", and this includes the state after setToken(null) sets
        // it to empty.
        if (userId == null || userId.length() == 0) {
            return "0";
        } else {
            return userId;
        }
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setToken(KToken token) {
        // Clearing keeps the same token object and only calls clear on it, so getToken still
        // returns it afterwards.
        if (token == null) {
            if (this.token != null) {
                this.token.clear();
            }

            userId = "";
        } else {
            this.token = token;
            setUserId(token.userID);
        }
    }

    public void setCurrentClass(OTJson json) {
        currentClass = json;
        getToken().classCode = currentClass.getStringForKey("class_code");
        getToken().classID = currentClass.getStringForKey("class_id");
    }

    public OTJson getCurrentClass() {
        return currentClass;
    }

    public KToken getToken() {
        return token;
    }
}

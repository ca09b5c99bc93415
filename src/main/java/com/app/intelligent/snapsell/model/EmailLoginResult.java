/*
 * Parses a login response into a status code, an optional description and, on success, the
 * logged-in user.
 */
package com.app.intelligent.snapsell.model;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailLoginResult {
    public int status;
    public String desc;
    public SnapSellUser snapSellUser;

    public boolean isSuccessful(){
        return status == EmailLoginStatusType.SUCCESS.id;
    }

    /**
     * Returns null for null input, unparseable JSON or a missing status. On status 1 the whole
     * response string, not a nested object, is handed to SnapSellUser.parseJSONString, so the user
     * fields are read from the same top-level object.
     */
    public static EmailLoginResult parseJSONString(String jsonString){
        if(jsonString == null){
            return null;
        }

        EmailLoginResult loginResult = new EmailLoginResult();
        try {
            JSONObject jsonObj = new JSONObject(jsonString);
            loginResult.status = jsonObj.getInt("status");
            if(jsonObj.has("description")){
                loginResult.desc = jsonObj.getString("description");
            }
            if(loginResult.status == EmailLoginStatusType.SUCCESS.id){
                loginResult.snapSellUser = SnapSellUser.parseJSONString(jsonString);
            }
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
        return loginResult;
    }
}

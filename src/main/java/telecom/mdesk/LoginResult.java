/*
 * Holds the outcome of a login request: the result code and, when it equals
 * MdeskSdk.ReturnCode.SUCCESS, the user's name, phone and id taken from the server's JSON reply;
 * the setters let callers fill one by hand.
 */
package telecom.mdesk;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 登录请求返回封装类
 *
 */
public class LoginResult {

    private int resultCode;
    private String userName;
    private String phoneNumber;
    private String userId;

    public LoginResult() {
    }

    /**
     * Reads "rcd" first and parses data.userInfo only on success, so for any other code the three
     * user fields stay null; a missing rcd, data, userInfo or id throws JSONException, which
     * MdeskSdk reports as an undecodable response.
     */
    LoginResult(JSONObject response) throws JSONException {
        resultCode = response.getInt("rcd");

        if (resultCode == MdeskSdk.ReturnCode.SUCCESS) {
            JSONObject userInfo = response.getJSONObject("data")
                    .getJSONObject("userInfo");
            userName = userInfo.optString("username", null);
            phoneNumber = userInfo.optString("phone", null);

            // The numeric id is stored as text, e.g. 42 becomes "42".
            userId = String.valueOf(userInfo.getLong("id"));
        }
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    /**
     * 请求结果的结果码，取值参照 MdeskSdk.ReturnCode
     */
    public int getResultCode() {
        return resultCode;
    }

    public String getUserId() {
        return userId;
    }

    /**
     * 用户名
     */
    public String getUserName() {
        return userName;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * 请求结果的结果码，取值参照 MdeskSdk.ReturnCode
     *
     * @param resultCode
     */
    public void setResultCode(int resultCode) {
        this.resultCode = resultCode;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    /**
     * 用户名
     *
     * @param userName
     */
    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String toString() {
        return "LoginResult [resultCode=" + resultCode + ", userName="
                + userName + ", phoneNumber=" + phoneNumber + ", userId="
                + userId + "]";
    }

}

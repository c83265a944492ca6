/*
 * Holds a user name, a password and an application id. The SOAP port sends these as the
 * AuthAdminHeader SOAP header on each GenerateLicKey call, not in the message body.
 */
package com.wellaza.imagegear.licservices;

public class AuthAdminHeader
{
    private String userName;
    private String userPassword;
    private String appID;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getAppID() {
        return appID;
    }

    public void setAppID(String appID) {
        this.appID = appID;
    }
}

/*
 * Serializable record of a username, a password and a nicename. The only constructor needs all
 * three values; the setters allow later changes.
 */
package com.jalvezo.cloudplatform.bean;

import java.io.Serializable;

public class LocalUser implements Serializable {
    /**
     * Stores the three values as given, with no null or empty check.
     */
    public LocalUser(String username,String password, String nicename){
        super();
        Username = username;
        Password = password;
        Nicename = nicename;
    }
    private  String Username;
    private  String Password;
    private  String Nicename;
    public String getUsername() {
        return Username;
    }

    public void setUsername(String username) {
        Username = username;
    }

    public String getPassword() {
        return Password;
    }

    public void setPassword(String password) {
        Password=password;
    }

    public String getNicename() {
        return Nicename;
    }

    public void setNicename(String nicename) {
        Nicename = nicename;
    }



}

/*
 * Serializable wrapper around a list of LocalUser. The setter keeps the caller's list reference,
 * so later changes to that list show through the getter.
 */
package com.jalvezo.cloudplatform.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LocalUserList implements Serializable{

    private List<LocalUser> LocalUserList=new ArrayList<LocalUser>();

    public List<LocalUser> getLocalUserList() {
        return LocalUserList;
    }
    public void setLocalUserList(List<LocalUser> LocalUserList) {
        this.LocalUserList= LocalUserList;
    }



}

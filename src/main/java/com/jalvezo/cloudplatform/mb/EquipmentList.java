/*
 * Serializable template equipment entry holding an id, a name and an SSID, plus a lookup helper.
 */
package com.jalvezo.cloudplatform.mb;

import java.io.Serializable;
import java.util.List;

public class EquipmentList implements Serializable {
    private long id;
    private String Name;
    private String SSID;


    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public String getSSID() {
        return SSID;
    }

    public void setSSID(String SSID) {
        this.SSID = SSID;
    }

    /**
     * True when any entry has the given id; a null or empty list gives false.
     */
    public static boolean has(List<EquipmentList> list,long id){
        if(list!=null)
            for(EquipmentList equipmentList:list){
                if(equipmentList.getId()==id)return true;
            }
        return false;
    }
}

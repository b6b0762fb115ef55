/*
 * Serializable template that groups a name with five lists: scenes, linkages, timed tasks,
 * equipment entries and trigger conditions. A_Templte_Equipment reads getElist to build its rows,
 * and the static has checks the trigger list for an equipment and command pair.
 */
package com.jalvezo.cloudplatform.mb;

import com.jalvezo.cloudplatform.bean.zaEquipmentLinkage;
import com.jalvezo.cloudplatform.bean.zaEquipmentOnTimeTask;
import com.jalvezo.cloudplatform.bean.zaEquipmentScene;
import com.jalvezo.cloudplatform.bean.zaEquipmentTriggerCondition;

import java.io.Serializable;
import java.util.ArrayList;

public class Templet implements Serializable {
    private String Name;
    private ArrayList<zaEquipmentScene> cjs;
    private ArrayList<zaEquipmentLinkage> lds;
    private ArrayList<zaEquipmentOnTimeTask> tasks;
    private ArrayList<EquipmentList> elist;
    private ArrayList<zaEquipmentTriggerCondition> triggers;

    /**
     * Every list starts empty rather than null, so the getters return usable lists until a setter
     * replaces one, possibly with null.
     */
    public Templet(){

        this.cjs=new ArrayList<>();
        this.lds=new ArrayList<>();
        this.tasks=new ArrayList<>();
        this.elist=new ArrayList<>();
        this.triggers=new ArrayList<>();
    }

    public String getName() {
        return Name;
    }

    public void setName(String name) {
        Name = name;
    }

    public ArrayList<zaEquipmentScene> getCjs() {
        return cjs;
    }

    public void setCjs(ArrayList<zaEquipmentScene> cjs) {
        this.cjs = cjs;
    }

    public ArrayList<zaEquipmentLinkage> getLds() {
        return lds;
    }

    public void setLds(ArrayList<zaEquipmentLinkage> lds) {
        this.lds = lds;
    }

    public ArrayList<EquipmentList> getElist() {
        return elist;
    }

    /**
     * Stores the caller's list itself, so later changes to it show through getElist and in the row
     * count of A_Templte_Equipment.
     */
    public void setElist(ArrayList<EquipmentList> elist) {
        this.elist = elist;
    }

    public ArrayList<zaEquipmentOnTimeTask> getTasks() {
        return tasks;
    }

    public void setTasks(ArrayList<zaEquipmentOnTimeTask> tasks) {
        this.tasks = tasks;
    }

    public ArrayList<zaEquipmentTriggerCondition> getTriggers() {
        return triggers;
    }

    public void setTriggers(ArrayList<zaEquipmentTriggerCondition> triggers) {
        this.triggers = triggers;
    }

    /**
     * Returns true at the first condition whose equipment details id equals edid and whose command
     * value equals cmd; a null or empty list gives false.
     */
    public static boolean has(ArrayList<zaEquipmentTriggerCondition> zaEquipmentTriggerConditions,long edid,String cmd){
        if(zaEquipmentTriggerConditions!=null)
            for(zaEquipmentTriggerCondition zetc:zaEquipmentTriggerConditions){
                if(zetc.getEquipmentDetailsId()==edid&&zetc.getCommandValue().equals(cmd))
                    return true;
            }
        return false;
    }
}

/*
 * Holds one scheduled gateway task read from JSON: a target serial number, a command to send, a
 * command to check, a weekEnable string and three integer values. parseJ is the only builder here.
 * It copies each key through the setters in a fixed order. The class is Serializable, so a whole
 * task can be passed or stored as one object.
 */
package com.jalvezo.cloudplatform.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class zaGatewayOnTimeTask implements Serializable {
    private String targetSerialNumber;
    private String sendCommand;
    private String checkCommand;
    private String weekEnable;
    private int todayStartSec;
    private int todayEndSec;
    private int todayLinkageCount;

    /**
     * Reads the seven keys in order. getString and getInt throw JSONException when a key is
     * missing or has the wrong type, and the catch turns that into a partly filled task. Fields
     * read before the failing key are set, and later ones keep null or 0. A task object is always
     * returned, never null.
     */
    public static zaGatewayOnTimeTask parseJ(JSONObject j)
    {
        zaGatewayOnTimeTask onTimeTask = new zaGatewayOnTimeTask();
        try {
            onTimeTask.setTargetSerialNumber(j.getString("targetSerialNumber"));
            onTimeTask.setSendCommand(j.getString("sendCommand"));
            onTimeTask.setCheckCommand(j.getString("checkCommand"));
            onTimeTask.setWeekEnable(j.getString("weekEnable"));
            onTimeTask.setTodayStartSec(j.getInt("todayStartSec"));
            onTimeTask.setTodayEndSec(j.getInt("todayEndSec"));
            onTimeTask.setTodayLinkageCount(j.getInt("todayLinkageCount"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  onTimeTask;
    }

    public String getTargetSerialNumber() {
        return targetSerialNumber;
    }

    public void setTargetSerialNumber(String targetSerialNumber) {
        this.targetSerialNumber = targetSerialNumber;
    }

    public String getSendCommand() {
        return sendCommand;
    }

    public void setSendCommand(String sendCommand) {
        this.sendCommand = sendCommand;
    }

    public String getCheckCommand() {
        return checkCommand;
    }

    public void setCheckCommand(String checkCommand) {
        this.checkCommand = checkCommand;
    }

    public String getWeekEnable() {
        return weekEnable;
    }

    public void setWeekEnable(String weekEnable) {
        this.weekEnable = weekEnable;
    }

    public int getTodayStartSec() {
        return todayStartSec;
    }

    public void setTodayStartSec(int todayStartSec) {
        this.todayStartSec = todayStartSec;
    }

    public int getTodayEndSec() {
        return todayEndSec;
    }

    public void setTodayEndSec(int todayEndSec) {
        this.todayEndSec = todayEndSec;
    }

    public int getTodayLinkageCount() {
        return todayLinkageCount;
    }

    public void setTodayLinkageCount(int todayLinkageCount) {
        this.todayLinkageCount = todayLinkageCount;
    }
}

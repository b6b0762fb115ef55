/*
 * Keeps a public, mutable list of Ed records describing devices found on the local network. newEd
 * builds an Ed from the caller's details with its upload flag cleared but does not add it to
 * edList, so the caller must add it. Ed is an inner, non-static class, so every Ed is tied to an
 * enclosing LocalEdCaches instance.
 */
package com.jalvezo.cloudplatform.bean;

import java.util.ArrayList;
import java.util.List;

public class LocalEdCaches {
    /**
     * Public and not final, so any code can add to, clear or replace the list.
     */
    public List<Ed> edList=new ArrayList<Ed>();

    public LocalEdCaches(){
        super();
    }
    /**
     * Creates the Ed with this instance as its enclosing object. The device name, MAC, SSID, BSSID
     * and IP setters are package-private, so code outside the package sets them only through here.
     */
    public Ed newEd(int type,String deviceName,String deviceMAC,String SSID,String bSSID,String localIP,String edJSON){
        Ed newEd;
        newEd=new Ed();
        newEd.setType(type);
        newEd.setDeviceName(deviceName);
        newEd.setDeviceMAC(deviceMAC);
        newEd.setSSID(SSID);
        newEd.setHomeBSSID(bSSID);
        newEd.setLocalIP(localIP);
        newEd.setEdJSON(edJSON);
        // Clears the flag explicitly, so a new record always starts as not uploaded.
        newEd.setUpOK(false);
        return newEd;
    }
    /**
     * Non-static, so code outside this class creating one directly needs an enclosing instance;
     * newEd supplies it.
     */
    public class Ed {
        private int Type;//服务类型
        private String deviceName;//产品名称
        private String deviceMAC;//产品MAC
        private String SSID;//产品连接的SSID
        private String homeBSSID;//SSID连接的路由器BSSID
        private String localIP;//产品在当前连接路由器的IP地址
        private String edJSON;//描述ED产品的JSON
        /**
         * Only setUpOK changes this after construction.
         */
        private boolean isUpOK = false;

        public Ed() {
            super();
        }

        public String getDeviceName() {
            return deviceName;
        }

        void setDeviceName(String deviceName) {
            this.deviceName = deviceName;
        }

        public String getDeviceMAC() {
            return deviceMAC;
        }

        void setDeviceMAC(String deviceMAC) {
            this.deviceMAC = deviceMAC;
        }

        public String getHomeBSSID() {
            return homeBSSID;
        }

        void setHomeBSSID(String homeBSSID) {
            this.homeBSSID = homeBSSID;
        }

        public String getLocalIP() {
            return localIP;
        }

        void setLocalIP(String localIP) {
            this.localIP = localIP;
        }

        public String getSSID() {
            return SSID;
        }

        void setSSID(String SSID) {
            this.SSID = SSID;
        }

        public String getEdJSON() {
            return edJSON;
        }

        public void setEdJSON(String edJSON) {
            this.edJSON = edJSON;
        }

        public int getType() {
            return Type;
        }

        public void setType(int Type) {
            this.Type = Type;
        }

        public boolean isUpOK() {
            return isUpOK;
        }

        public void setUpOK(boolean upOK) {
            isUpOK = upOK;
        }
    }
}

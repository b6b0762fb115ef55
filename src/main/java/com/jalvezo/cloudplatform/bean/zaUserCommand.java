/*
 * Plain data holder for one user command: its name, id, value string, type and ordering numbers,
 * the equipment detail id it belongs to, and three loosely typed extras. It has no parsing or
 * logic of its own. Unlike the task beans, it does not implement Serializable.
 */
package com.jalvezo.cloudplatform.bean;

public class zaUserCommand
{

    private String commandValue;
    /**
     * The int fields stay 0 until set, so a stored 0 cannot be told apart from a value that was
     * never filled in.
     */
    private int orderValue;
    private int equipmentDetailsId;
    /**
     * remark, commandReplyMatch and commandProperty are declared as Object, so they hold whatever
     * value is supplied, including null. Callers must check or cast them before use.
     */
    private Object remark;
    private int userOrderValue;
    private String commandName;
    private int commandId;
    private Object commandReplyMatch;
    private int commandType;
    private Object commandProperty;

    public int getCommandType() {
        return commandType;
    }

    public void setCommandType(int commandType) {
        this.commandType = commandType;
    }

    public Object getCommandProperty() {
        return commandProperty;
    }

    public void setCommandProperty(Object commandProperty) {
        this.commandProperty = commandProperty;
    }

    public int getOrderValue() {
        return orderValue;
    }

    public void setOrderValue(int orderValue) {
        this.orderValue = orderValue;
    }

    public int getEquipmentDetailsId() {
        return equipmentDetailsId;
    }

    public void setEquipmentDetailsId(int equipmentDetailsId) {
        this.equipmentDetailsId = equipmentDetailsId;
    }

    public Object getRemark() {
        return remark;
    }

    public void setRemark(Object remark) {
        this.remark = remark;
    }

    public int getUserOrderValue() {
        return userOrderValue;
    }

    public void setUserOrderValue(int userOrderValue) {
        this.userOrderValue = userOrderValue;
    }

    public String getCommandName() {
        return commandName;
    }

    public void setCommandName(String commandName) {
        this.commandName = commandName;
    }

    public String getCommandValue() {
        return commandValue;
    }

    public void setCommandValue(String commandValue) {
        this.commandValue = commandValue;
    }

    public int getCommandId() {
        return commandId;
    }

    public void setCommandId(int commandId) {
        this.commandId = commandId;
    }

    public Object getCommandReplyMatch() {
        return commandReplyMatch;
    }

    public void setCommandReplyMatch(Object commandReplyMatch) {
        this.commandReplyMatch = commandReplyMatch;
    }
}

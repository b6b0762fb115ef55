/*
 * Serializable room leaf holding number, name, zh, mm and md5 strings.
 */
package com.jalvezo.cloudplatform.YDS;

import java.io.Serializable;

public class KY_Room implements Serializable {
    public String no;
    public String name;
    public String zh;
    public String mm;
    public String md5;
}

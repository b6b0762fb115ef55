/*
 * Serializable unit node holding a number, a name and its rooms.
 */
package com.jalvezo.cloudplatform.YDS;

import java.io.Serializable;
import java.util.ArrayList;

public class KY_Uint implements Serializable{
    public String no;
    public String name;
    public ArrayList<KY_Room>rooms=new ArrayList<>();
}

/*
 * Serializable community node holding a number, a name and its buildings.
 */
package com.jalvezo.cloudplatform.YDS;

import java.io.Serializable;
import java.util.ArrayList;

public class KY_Community implements Serializable {
    public String no;
    public String name;
    public ArrayList<KY_Building>buildings=new ArrayList<>();
}

/*
 * Serializable building node holding a number, a name and its units.
 */
package com.jalvezo.cloudplatform.YDS;

import java.io.Serializable;
import java.util.ArrayList;

public class KY_Building implements Serializable {
    public String no;
    public String name;
    public ArrayList<KY_Uint>uints=new ArrayList<>();
}

/*
 * Static lookup tables that pair an icon key with a display label, one two-element String row per
 * entry. Column 0 holds the key and column 1 the label. All three arrays are public, static and
 * not final, so any code can replace an array or change a row.
 */
package com.jalvezo.cloudplatform.bean;

/**
 * Has no instance state or methods; callers use the three static tables directly.
 */
public class Fun_ico {
    /**
     * Row i holds key fun_(i+1): row 0 is fun_01 and row 17 is fun_18.
     */
    public static String[][] ico_fun =
        {   {"fun_01","功能键"},
            {"fun_02","回家"},
            {"fun_03","就餐"},
            {"fun_04","就寝"},
            {"fun_05","客厅"},
            {"fun_06","离家"},
            {"fun_07","起夜"},
            {"fun_08","娱乐"},
            {"fun_09","运动"},
            {"fun_10","走廊"},
            {"fun_11","阅读"},
            {"fun_12","晨起"},
            {"fun_13","商务"},
            {"fun_14","灯控"},
            {"fun_15","打开"},
            {"fun_16","关闭"},
            {"fun_17","停止"},
            {"fun_18","插座"},
        };

    /**
     * Keys start at act_00, so row i holds act_i, from row 0 up to row 14 (act_14).
     */
    public static String[][] ico_scene =
        {   {"act_00","场景"},
            {"act_01","撤防"},
            {"act_02","晨起"},
            {"act_03","回家"},
            {"act_04","会客"},
            {"act_05","就餐"},
            {"act_06","就寝"},
            {"act_07","聚会"},
            {"act_08","离家"},
            {"act_09","商务"},
            {"act_10","设防"},
            {"act_11","娱乐"},
            {"act_12","影音"},
            {"act_13","运动"},
            {"act_14","音乐"},
        };
    /**
     * Has 29 rows in the same two-column shape as the other tables.
     */
    public static String[][] ico_equipment =
        {   {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
            {"",""},
        };

}

/*
 * Converts brightness between raw values, level indexes 0 to 10 and display names, using two
 * parallel arrays indexed by level.
 */
package com.jalvezo.cloudplatform.common;

public class PWM {
    //亮度名称
    private static String[] valueNames = {
            "不亮",
            "1级",
            "2级",
            "3级",
            "4级",
            "5级",
            "6级",
            "7级",
            "8级",
            "9级",
            "最亮"
    };
    //各亮度等级对应的值
    private static int[] valueThresholds = {
            0,
            2,
            4,
            8,
            10,
            15,
            20,
            40,
            60,
            80,
            99,
    };
    //将数值转换成亮度等级
    public static int toLevel(int value){
        // Returns the first level whose threshold is at least value. For example, 9 gives level 4
        // (threshold 10), and any value above 99 falls through to the top level, 10.
        int len = valueThresholds.length;
        for (int i =0;i<len ;i++ ){
            if (value <= valueThresholds[i]) {
                return i;
            }
        }
        return len-1;
    }

    //将亮度名称转换成亮度等级
    public static int toLevel(String name){
        int len = valueThresholds.length;
        for (int i =0;i<len ;i++ ){
            if (name.equals(valueNames[i])) {
                return i;
            }
        }
        // A name that is not in the list also gives the top level instead of an error.
        return len-1;
    }

    public static int getValue(int index){
        return valueThresholds[index];
    }

    public static String getValueName(int index){
        return valueNames[index];
    }
}

package com.jalvezo.cloudplatform;

/**
 * 数据绑定的字段编号，布局中没有变量，只有_all
 */
public class BR {
  public static final int _all = 0;
}

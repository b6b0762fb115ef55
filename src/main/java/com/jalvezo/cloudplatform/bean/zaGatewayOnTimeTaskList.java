/*
 * Turns a server reply into a list of scheduled tasks and hands each array element to
 * zaGatewayOnTimeTask.parseJ.
 */
package com.jalvezo.cloudplatform.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 定时任务列表
 */
public class zaGatewayOnTimeTaskList implements Serializable {
    List<zaGatewayOnTimeTask> list =new ArrayList<>();

    public List<zaGatewayOnTimeTask> getList() {
        return list;
    }

    public void setList(List<zaGatewayOnTimeTask> list) {
        this.list = list;
    }

    /**
     * Returns an empty list unless statusCode is 200. A missing statusCode or list key, or an
     * element that is not an object, is caught and keeps only the entries added before it. An
     * element with bad fields is still added, because parseJ catches its own errors.
     */
    public static zaGatewayOnTimeTaskList parse(JSONObject j)
    {
        zaGatewayOnTimeTaskList onTimeTaskList = new zaGatewayOnTimeTaskList();
        try {
            int sc = j.getInt("statusCode");
            if(200 == sc)
            {
                // 如果 操作成功
                JSONArray jsonArray = j.getJSONArray("list");
                for(int i = 0; i < jsonArray.length(); i++)
                {
                    zaGatewayOnTimeTask onTimeTask = zaGatewayOnTimeTask.parseJ(jsonArray.getJSONObject(i));
                    onTimeTaskList.list.add(onTimeTask);
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  onTimeTaskList;
    }
}

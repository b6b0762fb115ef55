/*
 * Builds the screen for creating or editing a device linkage: a named rule that, when a chosen
 * trigger condition fires inside a daily time window on selected weekdays, runs one or more scenes
 * up to a count limit. On start it requests the trigger-condition list and the scene list, and
 * their replies arrive in onMsg as what codes 10 and 11. Each reply is parsed into the shared
 * application.triggers or application.scenes, and the save handler and the trigger picker later
 * read from those. When a "linkage" extra is present the form is prefilled and saving posts an
 * edit with the linkage's id; otherwise it posts a create. Either success ends the activity with
 * result 1.
 */
package com.jalvezo.cloudplatform.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.adapter.SceneSelectAdapter;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.bean.zaEquipmentLinkage;
import com.jalvezo.cloudplatform.bean.zaEquipmentScene;
import com.jalvezo.cloudplatform.bean.zaEquipmentSceneList;
import com.jalvezo.cloudplatform.bean.zaEquipmentTriggerCondition;
import com.jalvezo.cloudplatform.bean.zaEquipmentTriggerConditionList;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.common.xwhShowAlert;
import com.jalvezo.cloudplatform.xwhApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AddLinkage_1 extends xwhActivity {
	@BindView(click=true,id=R.id.btn_Add)	private Button btn_Add;
	@BindView(id=R.id.cb_active_select)		private CheckBox   cb_active_select;
	@BindView(click=true,id=R.id.ed_time_begin)		private TextView ed_time_begin;
	@BindView(click=true,id=R.id.ed_time_end)		private TextView ed_time_end;
	@BindView(id=R.id.cb_week_1) 		private CheckBox week1CheckBox;
	@BindView(id=R.id.cb_week_2) 		private CheckBox week2CheckBox;
	@BindView(id=R.id.cb_week_3) 		private CheckBox week3CheckBox;
	@BindView(id=R.id.cb_week_4) 		private CheckBox week4CheckBox;
	@BindView(id=R.id.cb_week_5) 		private CheckBox week5CheckBox;
	@BindView(id=R.id.cb_week_6) 		private CheckBox week6CheckBox;
	@BindView(id=R.id.cb_week_7) 		private CheckBox week7CheckBox;
	@BindView(id=R.id.ls_command_list)	private ListView ls_command_list;
	@BindView(click=true,id=R.id.ed_docount_count)	private TextView ed_docount_count;
	@BindView(click=true,id=R.id.ed_filter_select)	private TextView ed_filter_select;
	@BindView(id=R.id.tv_timer)	private TextView tv_timer;
	@BindView(id=R.id.ed_name_name)	private EditText ed_name_name;

	private SceneSelectAdapter sceneSelectAdapter;
	/**
	 * Only set when the intent carries a "linkage" extra; non-null means edit mode, for both the
	 * prefill in onCreate and the choice of edit or create request on save.
	 */
	private zaEquipmentLinkage linkage;
	/**
	 * Times are seconds since midnight; 0 until a time is picked or loaded.
	 */
	private int beginTime=0;
	private int endTime=0;
	/**
	 * Id of the chosen trigger condition sent on save; stays 0 in create mode until the user picks
	 * from the trigger list.
	 */
	long triggerConditionId=0;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setTheme(android.R.style.Theme_DeviceDefault_Light_NoActionBar_Fullscreen);
		setContentView(R.layout.activity_add_linkage_1);
		AnnotateUtil.initBindView(this);
		// Both requests go out before the form is filled; their replies come back later through
		// handle as what 10 and 11 and are handled in onMsg.
		xwhApi.PostJson("https://www.cloud-home.example/app/linkageoperate/listDeviceConditionByMember.do",null,null,10, handle);
		xwhApi.PostJson("https://www.cloud-home.example/app/linkageoperate/listScene.do",null,null,11, handle);

		linkage=(zaEquipmentLinkage)getIntent().getSerializableExtra("linkage");
		if(linkage!=null){
			tv_timer.setText("编辑联动:"+linkage.getName());
			ed_name_name.setText(linkage.getName());
			cb_active_select.setChecked(linkage.isEnable());
			beginTime=linkage.getBeginTime();
			endTime=linkage.getEndTime();
			// Seconds are split into hours and minutes, and leftover seconds are dropped. For
			// example, 30600 gives 30600/3600 = 8 hours and 30600%3600/60 = 30 minutes, shown as
			// "08:30".
			int beginHour=linkage.getBeginTime()/3600;
			int beginMinute=linkage.getBeginTime()%3600/60;
			int endHour=linkage.getEndTime()/3600;
			int endMinute=linkage.getEndTime()%3600/60;
			ed_time_begin.setText(String.format("%02d",beginHour)+":"+String.format("%02d",beginMinute));
			ed_time_end.setText(String.format("%02d",endHour)+":"+String.format("%02d",endMinute));
			setWeek(linkage.getEnableWeek());

			// A stored count of 255 is shown as "无限", the same label the count picker offers;
			// onClick maps it back to 255 on save.
			String docount_count=String.valueOf(linkage.getCount());
			if(docount_count.equals("255"))
				docount_count="无限";
			ed_docount_count.setText(docount_count);
			triggerConditionId=linkage.getEquipmentTriggerConditionId();
		}
	}
	@Override
	public void onClick(View arg0)
	{
		super.onClick(arg0);
		if(arg0==btn_Add){
			final Map<String, Object> request=new HashMap<String, Object>();
			// Each check below only looks at the label text, so a field that was filled by prefill
			// counts as chosen even if the user never opened its picker.
			if(this.ed_name_name.getText().toString().length()<1){
				application.showMsg(this,"错误", "必需输入联动名称", 2);
				this.ed_name_name.requestFocus();
				return;
			}
			if(this.ed_docount_count.getText().toString().length()<1){
				application.showMsg(this,"错误", "必需选择次数上限", 2);
				this.ed_docount_count.requestFocus();
				return;
			}
			if(this.ed_time_begin.getText().toString().length()<1){
				application.showMsg(this,"错误", "必需选择开始时间", 2);
				this.ed_time_begin.requestFocus();
				return;
			}
			if(this.ed_time_end.getText().toString().length()<1){
				application.showMsg(this,"错误", "必需选择结束时间", 2);
				this.ed_time_end.requestFocus();
				return;
			}
			if(this.ed_filter_select.getText().toString().length()<1){
				application.showMsg(this,"错误", "必需选择联动条件", 2);
				this.ed_filter_select.requestFocus();
				return;
			}
			List<Long> selectedSceneIds=new ArrayList<Long>();
			// Selection state is the checked flag on the shared scene objects, which onMsg sets
			// from the edited linkage's ids before building the list.
			for(zaEquipmentScene scene:application.scenes.getList()){
				if(scene.isChecked())
					selectedSceneIds.add(scene.getId());
			}
			if(selectedSceneIds.size()<1){
				application.showMsg(this,"提示", "必须选择最少一项联动执行场景", 1);
				return;
			}
			request.put("name",ed_name_name.getText());
			request.put("beginTime",beginTime);
			request.put("endTime",endTime);
			request.put("enableWeek",getWeek());
			request.put("enable",cb_active_select.isChecked());
			request.put("equipmentTriggerConditionId",triggerConditionId);
			// Arrays.toString gives "[3, 7]" for ids 3 and 7, and stripping the brackets sends "3,
			// 7".
			request.put("equipmentSceneIds",Arrays.toString(selectedSceneIds.toArray()).replace("[","").replace("]",""));
			String docount_count=this.ed_docount_count.getText().toString();
			if(docount_count.equals("无限"))
				docount_count="255";
			request.put("count",Integer.valueOf(docount_count));
			request.put("runInterval",100);
			// The request codes 2 and 1 tie each reply to its case in onMsg, and both cases finish
			// the screen on success.
			if(linkage!=null)
			{
				request.put("id", linkage.getId());
				xwhApi.PostJson("https://www.cloud-home.example/app/linkageoperate/editLinkage.do",request,null,2, handle);
			}else
				xwhApi.PostJson("https://www.cloud-home.example/app/linkageoperate/createLinkage.do",request,null,1, handle);
		}

		if(arg0==this.ed_docount_count){
			final String[] str ={"1","2","3","5","10","20","30","50","100","无限"};
			xwhShowAlert.showList(this,"修改联动次数",str,"取消",new xwhShowAlert.OnAlertSelectId()
			{
				public void onClick(int which)
				{
					// Only an index inside the option array updates the label.
					if(which<str.length)
						ed_docount_count.setText(str[which]);
				}
			},null);
		}

		//打开 时间选择界面
		if(arg0==ed_time_begin){
			Dialog_Select_2Time dialog_select_2time =  new Dialog_Select_2Time(this, true, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
				}
			});
			dialog_select_2time.setTitle("请选择开始和结束时间");
			// The dialog packs its answer into one int as beginHHMM*10000 + endHHMM; only the
			// first packed time is read here. For example, 8301730 gives 830, so hour 8, minute
			// 30, and beginTime = 30600.
			dialog_select_2time.setTime(this.beginTime,this.beginTime);
			dialog_select_2time.setNeedShow(1);
			int timea=dialog_select_2time.showDialog();
			int beginHour=timea/10000;
			int endHour=timea%10000;
			int beginMinute=beginHour%100;
			int endMinute=endHour%100;
			beginHour=beginHour/100;
			endHour=endHour/100;
			beginTime=beginHour*3600+beginMinute*60;
			ed_time_begin.setText(String.format("%02d",beginHour)+":"+String.format("%02d",beginMinute));
		}

		if(arg0==ed_time_end){
			Dialog_Select_2Time dialog_select_2time =  new Dialog_Select_2Time(this, true, new DialogInterface.OnCancelListener()
			{
				@Override
				public void onCancel(DialogInterface dialog)
				{
				}
			});
			dialog_select_2time.setTitle("请选择开始和结束时间");
			// Seeded with endTime, and the end field is then taken from the first packed time of
			// the result, the same way as the begin field.
			dialog_select_2time.setTime(this.endTime,this.endTime);
			dialog_select_2time.setNeedShow(1);
			int timea=dialog_select_2time.showDialog();
			int beginHour=timea/10000;
			int endHour=timea%10000;
			int beginMinute=beginHour%100;
			int endMinute=endHour%100;
			beginHour=beginHour/100;
			endHour=endHour/100;
			endTime=beginHour*3600+beginMinute*60;
			ed_time_end.setText(String.format("%02d",beginHour)+":"+String.format("%02d",beginMinute));
		}

		if(arg0==ed_filter_select){
			// Labels are built in list order, so the index the dialog returns maps straight back
			// to application.triggers. Each reads like "0/3 , name command".
			String[] triggerCondition_name =new String[application.triggers.getList().size()];
			for (int b=0;b<triggerCondition_name.length;b++)
			{
				zaEquipmentTriggerCondition triggerCondition=application.triggers.getList().get(b);
				MemberEquipmentDetails equipmentDetails =application.getEquipmentDetails(triggerCondition.getEquipmentDetailsId());
				triggerCondition_name[b]=String.valueOf(b)+"/"+String.valueOf(triggerCondition_name.length)+" , "+equipmentDetails.getName()+" "+triggerCondition.getCommandName();
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("请选择联动触发条件,总数量:"+application.triggers.getList().size());
			builder.setItems(triggerCondition_name,new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface p1, int p2)
				{
					// p2 is the position in the same list the labels were built from; the picked
					// condition's id becomes triggerConditionId, which is what the save sends.
					zaEquipmentTriggerCondition triggerCondition=application.triggers.getList().get(p2);
					triggerConditionId=triggerCondition.getId();
					MemberEquipmentDetails equipmentDetails =application.getEquipmentDetails(triggerCondition.getEquipmentDetailsId());
					ed_filter_select.setText( equipmentDetails.getName()+" "+triggerCondition.getCommandName());
				}
			});
			builder.show();
		}
	} 
	/**
	 * Sizes the ListView so that every row is shown at full height: it sums the measured height of
	 * each row's R.id.llll layout and adds one divider between each pair of rows. For example, 3
	 * rows of 120 px with 2 px dividers give 360 + 2*2 = 364.
	 */
	private void setListViewHeight(ListView listView) {
        // 获取ListView对应的Adapter
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter == null) {
            return;
        }

        int totalHeight = 0;
        for (int i = 0, len = listAdapter.getCount(); i < len; i++) { // listAdapter.getCount()返回数据项的数目
			// A fresh row view is inflated for each position because no convertView is passed.
			View view = listAdapter.getView(i, null, listView);
			if (view != null) {
				//查找子布局
				LinearLayout item=(LinearLayout)view.findViewById(R.id.llll);
				//计算子布局高度
				item.measure(0,0);
				//累加子布局高度
				totalHeight += item.getMeasuredHeight();
			}
        }

        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // There is one divider fewer than rows, hence count - 1.
        params.height = totalHeight + (listView.getDividerHeight() * (listAdapter.getCount() - 1));
        // listView.getDividerHeight()获取子项间分隔符的高度
        // params.height最后得到整个ListView完整显示需要的高度
        listView.setLayoutParams(params);
    }

	@Override
	public void onMsg(Message msg)
	{
		super.onMsg(msg);
		switch(msg.what){
			case 10:
				// arg1 == 1 marks a successful reply, and any other value leaves the previous data
				// in place.
				if(msg.arg1==1){
					application.triggers=zaEquipmentTriggerConditionList.parse((JSONObject)msg.obj);
					// In edit mode the trigger label can only be filled once the list has arrived,
					// so it is set here rather than in onCreate.
					if(linkage!=null){
						for(zaEquipmentTriggerCondition triggerCondition:application.triggers.getList())
						{
							if(triggerCondition.getId()==linkage.getEquipmentTriggerConditionId()){
								MemberEquipmentDetails equipmentDetails =application.getEquipmentDetails(triggerCondition.getEquipmentDetailsId());
								ed_filter_select.setText( equipmentDetails.getName()+" "+triggerCondition.getCommandName());
							}
						}
					}
				}
				break;
			case 11:
				if(msg.arg1==1){
					application.scenes=zaEquipmentSceneList.parse((JSONObject)msg.obj);
					if(linkage!=null){
						// Every scene whose id is in the edited linkage's list is marked checked
						// before the adapter is built, so the rows start out selected and the save
						// check sees them.
						for(zaEquipmentScene scene:application.scenes.getList()){
							for(long sceneId:linkage.getEquipmentSceneIds()){
								if(scene.getId()==sceneId)
									scene.setChecked(true);
							}
						}
					}

					sceneSelectAdapter =new SceneSelectAdapter(this, application.scenes, R.layout.listitem_add_linkage_scene);
					ls_command_list.setAdapter(sceneSelectAdapter);
					sceneSelectAdapter.notifyDataSetChanged();
					// Run after the adapter is attached, because the height is computed from its
					// rows.
					setListViewHeight(ls_command_list);
				}
				break;
			case 1:
				if(msg.arg1==1){
					setResult(1);
					finish();
				}
				break;
			case 2:
				if(msg.arg1==1){
					setResult(1);
					finish();
				}
			default:
				break;
		}
	}


	/**
	 * The week key is 7 characters of '1' or '0', with position 0 feeding week7CheckBox and
	 * positions 1–6 feeding week1 to week6. For example, "0111110" checks week1 to week5 only. A
	 * shorter string makes substring throw.
	 */
	public void setWeek(String weekKey){
		this.week7CheckBox.setChecked(weekKey.substring(0,1).equals("1"));
		this.week1CheckBox.setChecked(weekKey.substring(1,2).equals("1"));
		this.week2CheckBox.setChecked(weekKey.substring(2,3).equals("1"));
		this.week3CheckBox.setChecked(weekKey.substring(3,4).equals("1"));
		this.week4CheckBox.setChecked(weekKey.substring(4,5).equals("1"));
		this.week5CheckBox.setChecked(weekKey.substring(5,6).equals("1"));
		this.week6CheckBox.setChecked(weekKey.substring(6,7).equals("1"));
	}

	/**
	 * Builds the key in the same order setWeek reads it, so a loaded key survives a save
	 * unchanged.
	 */
	public String getWeek(){
		String weekKey="";
		weekKey+=this.week7CheckBox.isChecked()? "1":"0";
		weekKey+=this.week1CheckBox.isChecked()? "1":"0";
		weekKey+=this.week2CheckBox.isChecked()? "1":"0";
		weekKey+=this.week3CheckBox.isChecked()? "1":"0";
		weekKey+=this.week4CheckBox.isChecked()? "1":"0";
		weekKey+=this.week5CheckBox.isChecked()? "1":"0";
		weekKey+=this.week6CheckBox.isChecked()? "1":"0";
		return weekKey;
	}
}

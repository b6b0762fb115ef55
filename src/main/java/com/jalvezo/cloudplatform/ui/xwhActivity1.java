/*
 * Shows the signed-in user's scenes, loaded from a per-user cache or from the server, and lets the
 * user add, edit, delete, run and reorder them, or save every scene, linkage and timer as a named
 * template. Server calls are posted with a numeric code, and the replies come back through onMsg,
 * which rebuilds the list or reloads it after a successful change. Reordering is a drag that
 * starts near the right edge of a row. A translucent copy of the row floats in a window overlay
 * while adapter entries swap under the finger, and the list scrolls automatically near its edges.
 * On release the new order is sent to the server. The drag state lives in fields shared by
 * onTouch, startDrag, updateItemView and stopDrag.
 */
package com.jalvezo.cloudplatform.ui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.annotation.FloatRange;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvezo.cloudplatform.R;
import com.jalvezo.cloudplatform.adapter.SceneListAdapter;
import com.jalvezo.cloudplatform.bean.MemberEquipmentDetails;
import com.jalvezo.cloudplatform.bean.zaEquipmentCommand;
import com.jalvezo.cloudplatform.bean.zaEquipmentCommandList;
import com.jalvezo.cloudplatform.bean.zaEquipmentLinkage;
import com.jalvezo.cloudplatform.bean.zaEquipmentLinkageList;
import com.jalvezo.cloudplatform.bean.zaEquipmentOnTimeTask;
import com.jalvezo.cloudplatform.bean.zaEquipmentOnTimeTaskList;
import com.jalvezo.cloudplatform.bean.zaEquipmentScene;
import com.jalvezo.cloudplatform.bean.zaEquipmentSceneList;
import com.jalvezo.cloudplatform.bean.zaEquipmentTriggerCondition;
import com.jalvezo.cloudplatform.bean.zaEquipmentTriggerConditionList;
import com.jalvezo.cloudplatform.common.AnnotateUtil;
import com.jalvezo.cloudplatform.common.BindView;
import com.jalvezo.cloudplatform.common.xwhShowAlert;
import com.jalvezo.cloudplatform.mb.EquipmentList;
import com.jalvezo.cloudplatform.mb.Templet;
import com.jalvezo.cloudplatform.mb.Templet_Load;
import com.jalvezo.cloudplatform.xwhApi;
import com.jalvezo.cloudplatform.xwhApplication;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Acts as the list's own touch listener, so a drag gesture can be claimed before the list scrolls.
 */
public class xwhActivity1 extends xwhActivity implements View.OnTouchListener {

    @BindView(click = true, id = R.id.main_add)
    private Button main_add;
    @BindView(click = true, id = R.id.btn_save)
    private Button btn_save;
    @BindView(click = true, id = R.id.btn_load)
    private Button btn_load;
    @BindView(id = R.id.main_title)
    private TextView main_title;
    /**
     * Row whose visibility a long press on the title toggles; it is shown from the start only when
     * isXWH is true.
     */
    @BindView(id = R.id.rl_btn)
    private LinearLayout rl_btn;

    @BindView(id = R.id.lvList)
    private ListView eList;

    @BindView(click = true, id = R.id.lay1_ls)
    private SwipeRefreshLayout lay1_ls;

    /**
     * Replaced with a new instance on every scene-list reply; drag swaps and reSort both work on
     * whichever instance is current.
     */
    SceneListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lay1);
        // Must run before any bound field is used, because the calls that follow dereference them
        // straight away.
        AnnotateUtil.initBindView(xwhActivity1.this);
        // 0 is the value of SwipeRefreshLayout.LARGE.
        lay1_ls.setSize(0);
        lay1_ls.setColorSchemeColors(Color.RED, Color.GREEN, Color.BLUE, Color.BLACK);
        lay1_ls.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always skips the cache and asks the server.
                getScene(true);
            }
        });
        eList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int index, long l) {
                String s[] = new String[3];
                s[0] = "编辑场景";
                s[1] = "删除场景";
                s[2] = "执行场景";
                // The menu is shown through getParent(), so this activity expects to run embedded
                // inside a parent activity; options 0, 1 and 2 are edit, delete and run.
                xwhShowAlert.showList(getParent(), "场景快捷操作", s, "取消", new xwhShowAlert.OnAlertSelectId() {
                    @Override
                    public void onClick(int whichButton) {
                        if (whichButton == 0) {
                            Intent intent = new Intent(xwhActivity1.this, AddScene.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("scene", application.scenes.getList().get(index));
                            intent.putExtras(bundle);
                            // Editing uses request code 101, while adding and template loading use
                            // 100.
                            startActivityForResult(intent, 101);
                        }
                        if (whichButton == 1) {
                            Map<String, Object> params = new HashMap<>();
                            params.put("id", application.scenes.getList().get(index).getId());
                            // Reply arrives as code 1; on success onMsg reloads the list from the
                            // server.
                            xwhApi.PostJson("https://cloud.example/app/linkageoperate/deletescene.do", params, null, 1, handle);
                        }
                        if (whichButton == 2) {
                            Map<String, Object> params = new HashMap<>();
                            params.put("id", application.scenes.getList().get(index).getId());
                            // Reply arrives as code 2 and only produces a toast; the list is not
                            // reloaded.
                            xwhApi.PostJson("https://cloud.example/app/linkageoperate/actionScene.do", params, null, 2, handle);
                        }
                    }
                }, null);
                return true;
            }
        });
        eList.setOnTouchListener(this);
        // The first load reads the per-user cache and calls the server only when nothing is
        // cached.
        getScene(false);
        main_title.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                if (rl_btn.getVisibility() == View.VISIBLE) {
                    rl_btn.setVisibility(View.GONE);
                } else {
                    rl_btn.setVisibility(View.VISIBLE);
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });
        if (application.isXWH()) {
            rl_btn.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onResume also runs after onCreate, so on first display getScene is called twice; when
        // online this second call forces a server fetch.
        getScene(xwhApplication.isLinkToInternet);
    }

    @Override
    public void onMsg(Message msg) {
        // Every reply, whatever its code, stops the pull-to-refresh spinner.
        lay1_ls.setRefreshing(false);
        switch (msg.what) {
            case 10:
                if (msg.arg1 == 1) {
                    if (msg.obj != null) {
                        // Only a non-null reply replaces and re-caches the scenes under a key made
                        // from the user id; otherwise the adapter is rebuilt from whatever
                        // application.scenes already holds.
                        application.scenes = zaEquipmentSceneList.parse((JSONObject) msg.obj);
                        application.saveObject(application.scenes, "scenes" + String.valueOf(xwhApplication.getInstant().getConfig().user.getId()));
                    }
                    adapter = new SceneListAdapter(this, application.scenes, R.layout.listitem_list_scene_new, 0xffff);
                    eList.setAdapter(adapter);
                    adapter.notifyDataSetChanged();
                }
                // The broadcast goes out for every code-10 message, including ones whose arg1 is
                // not 1.
                sendBroadcast(new Intent("UPDATE_SCENE"));
                break;
            case 1:
                if (msg.arg1 == 1) {
                    getScene(true);
                }
                break;
            case 2:
                // An arg1 of 1 selects the success text; any other value selects the failure text.
                showToast(this, msg.arg1 == 1 ? "场景执行成功." : "场景执行失败!");
                break;
            // Code 11 is the reply to reSort; reloading from the server shows the order the server
            // now holds.
            case 11:
                if (msg.arg1 == 1) {
                    getScene(true);
                }
                break;
            default:
                break;
        }
    }

    private void ShowAdd() {
        Intent intent = new Intent(this, AddScene.class);
        startActivityForResult(intent, 100);
    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view == main_add) {
            ShowAdd();
        }
        if (view == btn_load) {
            Intent intent = new Intent(this, Templet_Load.class);
            startActivityForResult(intent, 100);
        }
        if (view == btn_save) {
            // Dialog for the template name; it is built on the parent activity, as the long-press
            // menu is.
            final EditText inputServer = new EditText(this);
            AlertDialog.Builder builder = new AlertDialog.Builder(this.getParent());
            builder.setTitle("请输入模板名称").setIcon(android.R.drawable.ic_dialog_info).setView(inputServer)
                    .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            String name = inputServer.getText().toString();
                            // An empty name closes the dialog without saving anything.
                            if (!name.isEmpty()) {
                                List<Templet> ts = (List<Templet>) application.getObjects("templets");
                                if (ts == null) {
                                    ts = new ArrayList<>();
                                }
                                // Names are compared with equals, so a duplicate must match
                                // exactly, case included, to be rejected.
                                for (Templet t : ts) {
                                    if (t.getName().equals(name)) {
                                        xwhShowAlert.showMsg(xwhActivity1.this, "错误", "已经有相同的模板名称", "确定", null);
                                        return;
                                    }
                                }
                                // Fetching and saving run on a background thread after the dialog
                                // has closed.
                                new saveMB(xwhActivity1.this).execute(name);
                            }
                        }
                    }).setNegativeButton("取消", null);
            builder.show();
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Touches on any other view go to the activity's own touch handling.
        if (v != eList)
            return super.onTouchEvent(event);
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN: {
                mDownX = (int) event.getX();
                mDownY = (int) event.getY();
                //获取到手按到的那个位置所对应的item的position
                mDragPosition = eList.pointToPosition(mDownX, mDownY);
                if (mDragPosition == AdapterView.INVALID_POSITION) {
                    return super.onTouchEvent(event);
                }
                // Only a press within 50 px of the list's right edge starts a drag; anywhere else
                // the list handles taps, long presses and scrolling as usual.
                if (mDownX >= eList.getWidth() - 50) {
                    mToPosition = mFromPosition = mDragPosition;
                    // Raw minus local coordinates gives the list's origin on screen. A touch at
                    // local y 50 and raw y 250 means the list starts at screen y 200.
                    mRawOffsetX = (int) (event.getRawX() - mDownX);
                    mRawOffsetY = (int) (event.getRawY() - mDownY);
                    startDrag();
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                mMoveX = (int) event.getX();
                mMoveY = (int) event.getY();
                // When no drag is active, the move falls through so the list can scroll.
                if (mIsDraging) {
                    updateDragView();
                    updateItemView();
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL: // a gesture the system takes over ends the drag as a release does
            case MotionEvent.ACTION_UP: {
                // A release with no drag active only records the last position and falls through.
                if (mIsDraging) {
                    stopDrag();
                    return true;
                }
                mMoveX = (int) event.getX();
                mMoveY = (int) event.getY();
                break;
            }
            default:
                return super.onTouchEvent(event);
        }
        return super.onTouchEvent(event);
    }

    /**
     * The one flag that switches move and release events over to drag handling.
     */
    private boolean mIsDraging;

    private int mDragPosition;
    private int mDownX;
    private int mDownY;
    private int mMoveX;
    private int mMoveY;
    /**
     * Largest auto-scroll step in pixels for each move event, reached when the finger is at the
     * very edge of the list.
     */
    private int mMaxDistance = 30;
    /**
     * Last row under the finger; mFromPosition is the row that currently holds the hidden dragged
     * entry.
     */
    private int mToPosition;
    private int mFromPosition;
    /**
     * Where the finger sits inside the grabbed row, so the floating copy keeps the same grab point
     * as it moves.
     */
    private int mItemOffsetX;
    private int mItemOffsetY;
    private int mRawOffsetX;
    private int mRawOffsetY;

    /**
     * Only on-screen rows have child views, so the adapter position is turned into a child index
     * and off-screen or out-of-range positions give null.
     */
    private View getItemView(int position) {
        if (position < 0 || position >= eList.getAdapter().getCount()) {
            return null;
        }
        int firstPosition = eList.getFirstVisiblePosition();
        int wantIndex = position - firstPosition;
        return eList.getChildAt(wantIndex);
    }

    /**
     * True when every row fits without scrolling. Rows 80 px tall with a 2 px divider give 82 px
     * each, so 5 rows need 410 px and fit in a 600 px list.
     */
    private boolean isShowAll() {
        if (eList.getChildCount() == 0) {
            return true;
        }
        int listHeight = eList.getHeight();
        View child = eList.getChildAt(0);
        int childHeight = child.getBottom() - child.getTop() + eList.getDividerHeight();
        int itemNum = eList.getAdapter().getCount();
        return childHeight * itemNum < listHeight;
    }

    /**
     * Keeps the floating copy between the list's top on screen and the lowest row position worked
     * out in startDrag.
     */
    private int adjustDragY(int dragY) {
        if (dragY < mMinDragY) {
            return mMinDragY;
        } else if (dragY > mMaxDragY) {
            return mMaxDragY;
        }
        return dragY;
    }

    /**
     * Screen y limits for the floating copy, set only in startDrag.
     */
    private int mMinDragY, mMaxDragY;

    /**
     * 描述：将给定初始值和结束值，按照系数进行估值。系数来源于百分比。
     *
     * @param startInt the start int 起始值
     * @param endInt   the end int 结束值
     * @param percent  百分比，这里需要传入 [0,1] 这个区间的值
     * @return 按百分比估计的int值
     */
    public static int estimateInt(int startInt, int endInt, @FloatRange(from = 0, to = 1) float percent) {
        // Truncates toward zero: estimateInt(0, -30, 0.75) gives -22.
        return (int) (startInt + percent * (endInt - startInt));
    }

    /**
     * 描述：估算百分比，按照给定范围内的结束值，获取指定值所在百分比。
     *
     * @param startValue 起始值
     * @param endValue   结束值
     * @param value      指定值
     * @return -1 表示非法值，[0,1]之间的值表示百分比
     */
    public static float estimatePercent(float startValue, float endValue, float value) {
        // Both range checks allow a descending range. estimatePercent(100, 0, 25) passes them and
        // returns (25-100)/(0-100) = 0.75.
        if (startValue == endValue) {
            return -1;
        }

        if (value < startValue && value < endValue) {
            return -1;
        }

        if (value > startValue && value > endValue) {
            return -1;
        }

        return (value - startValue) / (endValue - startValue);
    }

    private static final int SMOOTH_SCROLL_DURATION = 100;

    private ImageView mDragPhotoView;

    private Bitmap mDragPhotoBitmap;

    private WindowManager mWindowManager;

    private WindowManager.LayoutParams mWindowLayoutParams;

    private static final float DRAG_PHOTO_VIEW_ALPHA = 0.5f;

    private void createDragPhotoView() {
        // The floating copy is its own window above the activity, so it can move freely over the
        // list's rows.
        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mWindowLayoutParams = new WindowManager.LayoutParams();
        mWindowLayoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        mWindowLayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        mWindowLayoutParams.gravity = Gravity.START | Gravity.TOP;
        mWindowLayoutParams.format = PixelFormat.TRANSLUCENT;
        // FLAG_NOT_TOUCHABLE lets the finger's events keep reaching the list below, so onTouch
        // goes on receiving the moves that drive the drag.
        mWindowLayoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        mWindowLayoutParams.windowAnimations = 0;
        mWindowLayoutParams.alpha = DRAG_PHOTO_VIEW_ALPHA;
        // x is set only here, so the copy moves vertically only.
        mWindowLayoutParams.x = mDownX + mRawOffsetX - mItemOffsetX;
        mWindowLayoutParams.y = adjustDragY(mDownY + mRawOffsetY - mItemOffsetY);

        mDragPhotoView = new ImageView(this);
        mDragPhotoView.setImageBitmap(mDragPhotoBitmap);
        // The added view stays on screen until stopDrag removes it.
        mWindowManager.addView(mDragPhotoView, mWindowLayoutParams);
    }

    private int mDragItemHeight;

    private void startDrag() {
        // Disabling the swipe layout keeps a vertical drag from also starting a refresh.
        mIsDraging = true;
        lay1_ls.setEnabled(false);
        View item = getItemView(mDragPosition);
        if (item == null) {
            return;
        }
        item.setDrawingCacheEnabled(true);
        item.buildDrawingCache();
        Bitmap cache = item.getDrawingCache();
        // The row's drawing cache is turned on just long enough to take a bitmap of the row for
        // the floating copy.
        mDragPhotoBitmap = Bitmap.createBitmap(cache);
        item.setDrawingCacheEnabled(false);
        AlphaAnimation animation = new AlphaAnimation(1.0f, DRAG_PHOTO_VIEW_ALPHA);
        animation.setDuration(50);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The row is hidden only if the drag is still active and the finger has not
                // reached another row during the 50 ms fade; otherwise updateItemView has already
                // set visibility.
                if (mIsDraging && mToPosition == mDragPosition) {
                    item.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        item.startAnimation(animation);
        // Item offsets are taken after the row is found, and createDragPhotoView, called last,
        // depends on them.
        mItemOffsetX = mDownX - item.getLeft();
        mItemOffsetY = mDownY - item.getTop();
        mDragItemHeight = item.getHeight();
        // The copy may not rise above the list's top on screen.
        mMinDragY = mRawOffsetY;
        if (isShowAll()) {
            // When every row fits, the lowest allowed position is the last row's top. When the
            // list scrolls, it is the list's bottom minus one row height.
            mMaxDragY = mRawOffsetY + eList.getChildAt(eList.getAdapter().getCount() - 1).getTop();
        } else {
            mMaxDragY = mRawOffsetY + eList.getHeight() - mDragItemHeight;
        }
        createDragPhotoView();
    }

    private void stopDrag() {
        // The flag is cleared first, so a pending fade end no longer hides a row.
        mIsDraging = false;
        lay1_ls.setEnabled(true);
        View item = getItemView(mToPosition);
        if (item != null) {
            item.setVisibility(View.VISIBLE);
        }
        if (mDragPhotoView != null) {
            mWindowManager.removeView(mDragPhotoView);
            mDragPhotoView.setImageDrawable(null);
            // The drawable is cleared before the bitmap is recycled, so the removed view no longer
            // refers to it.
            mDragPhotoBitmap.recycle();
            mDragPhotoBitmap = null;
            mDragPhotoView = null;
        }
        // The order is sent on every release, even when no row moved.
        reSort();
    }

    private void updateDragView() {
        if (mDragPhotoView == null) {
            return;
        }

        // Only y follows the finger, clamped by adjustDragY, and the overlay window is moved to
        // match.
        mWindowLayoutParams.y = adjustDragY(mMoveY + mRawOffsetY - mItemOffsetY);
        mWindowManager.updateViewLayout(mDragPhotoView, mWindowLayoutParams);
    }

    private void updateItemView() {
        // INVALID_POSITION, such as over a divider or outside the rows, keeps the previous target
        // row.
        int position = eList.pointToPosition(mMoveX, mMoveY);
        if (position != AdapterView.INVALID_POSITION) {
            mToPosition = position;
        }

        if (mFromPosition != mToPosition) {
            if (exchangePosition()) {
                // After the swap, the old row shows the scene that moved into it, and the row now
                // holding the dragged scene is hidden.
                View visibleItem = getItemView(mFromPosition);
                if (visibleItem != null) {
                    visibleItem.setVisibility(View.VISIBLE);
                }
                View invisibleItem = getItemView(mToPosition);
                if (invisibleItem != null) {
                    invisibleItem.setVisibility(View.INVISIBLE);
                }
                mFromPosition = mToPosition;
            }
        }

        // Auto-scroll near the edges. With rows 100 px tall, a copy top at 25 gives percent 0.75
        // and a scroll of -22 px, and a top at 0 gives the full -30.
        int lastVisibleY = mMoveY - mItemOffsetY;
        if (lastVisibleY < mDragItemHeight) {
            lastVisibleY = Math.max(0, lastVisibleY);
            float percent = estimatePercent(mDragItemHeight, 0, lastVisibleY);
            int distance = estimateInt(0, -mMaxDistance, percent);
            eList.smoothScrollBy(distance, SMOOTH_SCROLL_DURATION);
        } else if (lastVisibleY > eList.getHeight() - mDragItemHeight * 2) {
            // Distance left below the copy. With a 1000 px list and 100 px rows, a top at 850
            // leaves 50, giving percent 0.5 and a scroll of 15 px down.
            lastVisibleY = Math.max(0, eList.getHeight() - lastVisibleY - mDragItemHeight);
            float percent = estimatePercent(mDragItemHeight, 0, lastVisibleY);
            int distance = estimateInt(0, mMaxDistance, percent);
            eList.smoothScrollBy(distance, SMOOTH_SCROLL_DURATION);
        }
    }

    private boolean exchangePosition() {
        // Both positions must lie within the adapter before anything is swapped.
        int itemCount = eList.getAdapter().getCount();
        if (mFromPosition < 0 ||
                mFromPosition >= itemCount ||
                mToPosition < 0 ||
                mToPosition >= itemCount) {
            return false;
        }
        adapter.swapData(mFromPosition, mToPosition);
        return true;
    }

    /**
     * force=false reloads application.scenes from the per-user cache, and a null result falls back
     * to the server.
     */
    private void getScene(boolean force) {
        if (!force) {
            application.scenes = (zaEquipmentSceneList) application.readObject("scenes" + String.valueOf(xwhApplication.getInstant().getConfig().user.getId()));
        }
        if (force || application.scenes == null) {
            String url = "https://cloud.example/app/linkageoperate/listScene.do";
            xwhApi.PostJson(url, null, null, 10, handle);
        } else {
            // Cached data still goes through onMsg as code 10, so the adapter is built the same
            // way as for a server reply.
            xwhHandle.sendEmpty(10, handle);
        }
    }

    private void reSort() {
        List<Long> ids = new ArrayList<>();
        List<Integer> index = new ArrayList<>();
        int i = 0;
        // The adapter's list order already includes every swap made during the drag.
        for (zaEquipmentScene s : adapter.list.getList()) {
            ids.add(s.getId());
            // Inserts i+1 at position i, so three scenes give the indexes 1, 2, 3.
            index.add(i++, i);
        }
        // List.toString gives "[5, 9]", and stripping the brackets leaves "5, 9", separated by a
        // comma and a space.
        String _ids = ids.toString();
        String _index = index.toString();
        _ids = _ids.replace("[","").replace("]","");
        _index = _index.replace("[","").replace("]","");
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("ids", _ids);
        params.put("index", _index);
        // Reply arrives as code 11, which triggers a forced reload when it succeeds.
        xwhApi.PostJson("https://cloud.example/app/linkageoperate/editsceneindex.do", params, null, 11, handle);
    }

    /**
     * Static and holding only a weak reference, so a running task does not keep the activity
     * itself reachable.
     */
    private static class saveMB extends AsyncTask<String, String, Boolean> {
        WeakReference<xwhActivity1> weakReference;

        saveMB(xwhActivity1 a) {
            weakReference = new WeakReference<>(a);
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            xwhActivity1 a = weakReference.get();
            // Each list is fetched only when it has not been loaded yet; these blocking calls run
            // off the UI thread.
            if (a.application.commandList == null) {
                String url = "https://cloud.example/app/linkageoperate/listCommandByMember.do";
                JSONObject j = xwhApi.json_post(url, null, null);
                a.application.commandList = zaEquipmentCommandList.parse(j);
            }
            if (a.application.triggers == null) {
                String url = "https://cloud.example/app/linkageoperate/listDeviceConditionByMember.do";
                JSONObject j = xwhApi.json_post(url, null, null);
                a.application.triggers = zaEquipmentTriggerConditionList.parse(j);
            }
            // linkages and timers are loaded by LinkageActivity, which may not have been opened
            if (a.application.linkages == null)
                a.application.linkages = zaEquipmentLinkageList.parse(xwhApi.json_post("https://www.smarthome.example/app/linkageoperate/listLinkage.do", null, null));
            // Timers are fetched only when missing, in the same way as linkages.
            if (a.application.ontimetasks == null)
                a.application.ontimetasks = zaEquipmentOnTimeTaskList.parse(xwhApi.json_post("https://www.smarthome.example/app/linkageoperate/listOnTimeTask.do", null, null));
            Templet t = new Templet();
            t.setName(strings[0]);
            // Every scene is added, and so is each device its commands use. EquipmentList.has
            // keeps each device id to one entry.
            for (zaEquipmentScene czsz : a.application.scenes.getList()) {
                t.getCjs().add(czsz);
                // 加入设备信息到TEMPLET
                List<zaEquipmentCommand> commands = czsz.getEquipmentCommand();
                for (zaEquipmentCommand command : commands) {
                    if (!EquipmentList.has(t.getElist(), command.getEquipmentDetailsId())) {
                        EquipmentList equipment = new EquipmentList();
                        equipment.setId(command.getEquipmentDetailsId());
                        MemberEquipmentDetails memberEquipmentDetails = a.application.getEquipmentDetails(command.getEquipmentDetailsId());
                        equipment.setName(memberEquipmentDetails.getName());
                        equipment.setSSID(memberEquipmentDetails.getEquipmentDetails().getSSID());
                        t.getElist().add(equipment);
                    }
                }
            }
            for (zaEquipmentLinkage linkage : a.application.linkages.getList()) {
                // 添加规则
                t.getLds().add(linkage);
                // Each linkage uses only the first trigger condition whose id matches; the break
                // stops the search there.
                for (zaEquipmentTriggerCondition condition : a.application.triggers.getList()) {
                    if (linkage.getEquipmentTriggerConditionId() == condition.getId()) {
                        // 加入设备信息到TEMPLET
                        if (!EquipmentList.has(t.getElist(), condition.getEquipmentDetailsId())) {
                            EquipmentList equipment = new EquipmentList();
                            equipment.setId(condition.getEquipmentDetailsId());
                            MemberEquipmentDetails memberEquipmentDetails = a.application.getEquipmentDetails(condition.getEquipmentDetailsId());
                            equipment.setName(memberEquipmentDetails.getName());
                            equipment.setSSID(memberEquipmentDetails.getEquipmentDetails().getSSID());
                            t.getElist().add(equipment);
                        }
                        // Triggers are kept once per pair of device id and command value, so
                        // linkages sharing a condition add it only once.
                        if (!Templet.has(t.getTriggers(), condition.getEquipmentDetailsId(), condition.getCommandValue())) {
                            t.getTriggers().add(condition);
                        }
                        break;
                    }
                }
            }
            for (zaEquipmentOnTimeTask task : a.application.ontimetasks.getList()) {
                t.getTasks().add(task);
            }
            // The template is appended to the stored list; name uniqueness was already checked in
            // the dialog before this task began.
            List<Templet> list = (List<Templet>) a.application.getObjects("templets");
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(t);
            a.application.saveObjects("templets", list);
            return true;
        }
    }
}

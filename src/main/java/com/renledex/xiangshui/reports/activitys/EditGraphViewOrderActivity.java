/*
 * Lets the user choose which report charts appear and in what order, using two lists: the charts
 * that are shown, which can be dragged and removed, and the remaining default charts, each with an
 * add button. `init` picks a week or month `GraphOrderServer` from the "isWeek" extra, records the
 * stored order, and fills both lists from the server's default ids and stored order. Moving an
 * item between lists changes both backing lists, refreshes both adapters and resizes both
 * ListViews so all their rows show. Leaving through the back key or the header's left button saves
 * the shown ids as a comma-joined string and sets RESULT_OK only if the stored order changed.
 */
package com.renledex.xiangshui.reports.activitys;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseActivity;
import com.renledex.xiangshui.common.server.GraphOrderServer;
import com.renledex.xiangshui.common.server.impl.MonthGraphOrderServerImpi;
import com.renledex.xiangshui.common.server.impl.WeekGraphOrderServerImpi;
import com.renledex.xiangshui.common.views.HeaderView;
import com.renledex.xiangshui.reports.view.draglist.DragSortListView;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DensityUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class EditGraphViewOrderActivity extends BaseActivity {
    private ScrollView scrollView;
    private DragSortListView dragListView;
    private List<ShowBean> showedBeans;
    private List<ShowBean> noShowBeans;
    private ListView noListView;
    /**
     * Holds the `Arrays.toString` form of the order read in `init`, or stays empty if the server
     * returned null; `goBack` compares against it to detect a change.
     */
    private String oldOrder = "";
    private GraphOrderServer orderServer;

    /**
     * Moves the dragged bean from index `from` to `to` by removing and reinserting it: for [A,B,C]
     * with from 0 and to 2, removal gives [B,C] and insertion at 2 gives [B,C,A]. Only row order
     * changes, so no height update is needed.
     */
    private DragSortListView.DropListener onDropListener =
            new DragSortListView.DropListener() {
                @Override
                public void drop(int from, int to) {
                    ShowBean item = showedBeans.get(from);
                    showedBeans.remove(item);
                    showedBeans.add(to, item);
                    showedAdapter.notifyDataSetChanged();

                }
            };


    /**
     * Moves the removed chart to the end of the not-shown list; both row counts change, so both
     * adapters are refreshed and both list heights recomputed.
     */
    private DragSortListView.RemoveListener onRemoveListener =
            new DragSortListView.RemoveListener() {
                @Override
                public void remove(int which) {
                    ShowBean item = showedBeans.get(which);
                    showedBeans.remove(which);
                    noShowBeans.add(item);
                    showedAdapter.notifyDataSetChanged();
                    setListViewHeight(dragListView);
                    noShowedAdapter.notifyDataSetChanged();
                    setListViewHeight(noListView);
                }
            };

    /**
     * Backs the not-shown list; `getItem` returns the position rather than the bean, and each
     * `getView` inflates a fresh row instead of reusing `convertView`.
     */
    private BaseAdapter noShowedAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return noShowBeans.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(EditGraphViewOrderActivity.this).inflate(R.layout.item_show_graph, null);
            ImageView iconItem = (ImageView) view.findViewById(R.id.icon_item);
            TextView labelView = (TextView) view.findViewById(R.id.tv_label);
            final ShowBean item = noShowBeans.get(position);
            ImageView rightAdd = (ImageView) view.findViewById(R.id.iv_left);
            rightAdd.setImageResource(R.drawable.btn_add);
            iconItem.setImageResource(item.ImgRes);
            // Joins a second label with an ASCII comma here, while the shown list uses "、".
            StringBuffer names = new StringBuffer(getString(item.nameRes));
            if (item.nameRes2 != 0) {
                names.append(",");
                names.append(getString(item.nameRes2));
            }
            labelView.setText(names.toString());
            ImageView dragHandle = (ImageView) view.findViewById(R.id.drag_handle);
            dragHandle.setVisibility(View.GONE);
            // The handler captures the row position at bind time and rereads the bean from
            // `noShowBeans`; the chart is appended to the end of the shown list, and both lists
            // are refreshed and resized as in the remove listener.
            rightAdd.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ShowBean item = noShowBeans.get(position);
                    noShowBeans.remove(position);
                    showedBeans.add(item);
                    showedAdapter.notifyDataSetChanged();
                    setListViewHeight(dragListView);
                    noShowedAdapter.notifyDataSetChanged();
                    setListViewHeight(noListView);
                }
            });
            return view;
        }
    };


    /**
     * Backs the draggable shown list; rows hide the add icon, and the bean order here is the order
     * that `saveShowedGraph` writes.
     */
    private BaseAdapter showedAdapter = new BaseAdapter() {
        @Override
        public int getCount() {
            return showedBeans.size();
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = LayoutInflater.from(EditGraphViewOrderActivity.this).inflate(R.layout.item_show_graph, null);
            ImageView iconItem = (ImageView) view.findViewById(R.id.icon_item);
            ImageView rightAdd = (ImageView) view.findViewById(R.id.iv_left);
            rightAdd.setVisibility(View.GONE);

            TextView labelView = (TextView) view.findViewById(R.id.tv_label);
            ShowBean item = showedBeans.get(position);
            iconItem.setImageResource(item.ImgRes);
            StringBuffer names = new StringBuffer(getString(item.nameRes));
            if (item.nameRes2 != 0) {
                names.append("、");
                names.append(getString(item.nameRes2));
            }
            labelView.setText(names.toString());
            return view;
        }
    };

    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_editor_graphview);
        ButterKnife.inject(this);
        // When the extra is absent it defaults to false, so the month server is used.
        boolean isWeekData = getIntent().getBooleanExtra("isWeek", false);
        if (isWeekData) {
            orderServer = new WeekGraphOrderServerImpi(this);
        } else {
            orderServer = new MonthGraphOrderServerImpi(this);
        }

        // The order is read here only to record a baseline for `goBack`; `setListData` reads it
        // again to build the lists.
        byte[] oldOrderBytes = orderServer.getOrderData();
        if (oldOrderBytes != null) {
            oldOrder = Arrays.toString(oldOrderBytes);
        }
        LogUtil.log(TAG + " onCreate isWeek:" + isWeekData + ",server:" + orderServer + ",oldOrder:" + oldOrder);
        scrollView = (ScrollView) findViewById(R.id.scrollView);
        dragListView = (DragSortListView) findViewById(R.id.dragSortListview);
        showedBeans = new ArrayList<>();
        noShowBeans = new ArrayList<>();
        // Must run after both bean lists exist and `orderServer` is set, because it clears and
        // fills both lists from the server.
        setListData();
        dragListView.setAdapter(showedAdapter);
        dragListView.setDropListener(onDropListener);
        dragListView.setRemoveListener(onRemoveListener);
        dragListView.setDragEnabled(true);
        // Heights are set after the adapter is attached so the helper can measure the adapter's
        // rows.
        setListViewHeight(dragListView);

        noListView = (ListView) findViewById(R.id.noshowList);
        noListView.setAdapter(noShowedAdapter);
        setListViewHeight(noListView);

        // Scrolls to the top after a 100 ms delay, once the height changes have been laid out.
        scrollView.postDelayed(new Runnable() {
            @Override
            public void run() {
                scrollView.scrollTo(0, 0);
            }
        }, 100);
        SharedPreferences sp = getSharedPreferences("app", MODE_PRIVATE);
        boolean isGuide = sp.getBoolean("editorGuide", true);
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Routes the header's left button to `goBack`, so it saves and reports a change the same
        // way as the back key.
        mHeaderView.setLeftListener(new HeaderView.onClickLeftListener() {
            @Override
            public void onLeftClick(View view) {
                goBack();
            }
        });
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Sets the list's height to the children's total height from `ActivityUtil` plus 20 dp in
     * pixels; for example, if the helper returns 450 and 20 dp converts to 40 px, the height
     * becomes 490.
     */
    private void setListViewHeight(ListView listView) {
        int viewHeight = ActivityUtil.getListViewHeightBasedOnChildren(listView);
        ViewGroup.LayoutParams lp = listView.getLayoutParams();
        lp.height = viewHeight + DensityUtil.dip2px(this, 20);
        listView.setLayoutParams(lp);
    }


    /**
     * Writes the shown ids in list order, comma-separated with no trailing comma: ids 16, 1 and 5
     * give "16,1,5", and an empty list saves "".
     */
    private void saveShowedGraph() {
        StringBuilder orderBuilder = new StringBuilder();
        int length = showedBeans == null ? 0 : showedBeans.size();
        for (int i = 0; i < length; i++) {
            orderBuilder.append(showedBeans.get(i).id);
            if (i != length - 1) {
                orderBuilder.append(",");
            }
        }
        orderServer.saveOrder(orderBuilder.toString());
    }

    /**
     * Starts from the default ids, strips each stored id and adds it as a shown bean in stored
     * order, then turns whatever defaults remain into not-shown beans in default order. For
     * example, defaults [16,1,2,3] and stored [2,16] give shown [2,16] and not shown [1,3].
     */
    private void setListData() {
        noShowBeans.clear();
        byte[] defaultBytes = orderServer.getDefaultGraph();
        List<Byte> allShowList = new ArrayList<>();
        for (int i = 0; i < defaultBytes.length; i++) {
            allShowList.add(defaultBytes[i]);
        }

        showedBeans.clear();
        byte[] orderBytes = orderServer.getOrderData();
        if (orderBytes != null) {
            for (int i = 0; i < orderBytes.length; i++) {
                // The cast to `Byte` selects `List.remove(Object)`, which removes the first equal
                // value; a bare byte would widen to int and call `remove(int)`, removing by index
                // instead.
                allShowList.remove((Byte) orderBytes[i]);
                showedBeans.add(createShowBean(orderBytes[i]));
            }
        }

        for (int i = 0; i < allShowList.size(); i++) {
            noShowBeans.add(createShowBean(allShowList.get(i)));
        }
    }


    /**
     * Maps a weekly or monthly chart id to its icon and label resources; id 1 is the only one with
     * a second label, and a `nameRes2` of 0 means no second label.
     */
    private ShowBean createShowBean(byte id) {
        ShowBean item = new ShowBean();
        item.id = id;
        switch (id) {
            case 16:
                item.ImgRes = R.drawable.report_icon_chart_score;
                item.nameRes = R.string.sleep_score;
                break;
            case 1:
                item.ImgRes = R.drawable.icon_chart_sleeptime;
                item.nameRes = R.string.Label_Avg_SleepTime;
                item.nameRes2 = R.string.AvgDeepSleepTime;
                break;
            case 2:
                item.ImgRes = R.drawable.icon_chart_bedtime;
                item.nameRes = R.string.GoBedTime;
                break;
            case 3:
                item.ImgRes = R.drawable.icon_chart_fallsleep;
                item.nameRes = R.string.AvgASleepTime;
                break;
            case 4:
                item.ImgRes = R.drawable.icon_chart_getup;
                item.nameRes = R.string.label_wakeUpTime;
                break;
            case 5:
                item.ImgRes = R.drawable.heart_w2x;
                item.nameRes = R.string.avg_heart;
                break;
            case 6:
                item.ImgRes = R.drawable.huxi_whitebg;
                item.nameRes = R.string.avg_breath;
                break;
            case 7:
                item.ImgRes = R.drawable.icon_chart_wake;
                item.nameRes = R.string.AvgWakeUpTimes;
                break;
            case 8:
                item.ImgRes = R.drawable.icon_chart_leave;
                // This label resource is chosen at runtime by `SleepUtil` instead of being a fixed
                // string.
                item.nameRes = SleepUtil.getLeaveDeviceCountLabelRes();
                break;
        }
        return item;
    }

    /**
     * Maps a separate set of ids, 1 to 7, to day-chart icons and labels; these ids overlap
     * numerically with the ids in `createShowBean` but mean different charts.
     */
    private ShowBean createDayShowBean(byte id) {
        ShowBean item = new ShowBean();
        item.id = id;
        switch (id) {
            case 1:
                item.ImgRes = R.drawable.heart_w2x;
                item.nameRes = R.string.label_heart_rate;
                break;
            case 2:
                item.ImgRes = R.drawable.huxi_whitebg;
                item.nameRes = R.string.label_breath_rate;
                break;
            case 3:
                item.ImgRes = R.drawable.icon_chart_turnover;
                item.nameRes = R.string.label_turnOver;
                break;
            case 4:
                item.ImgRes = R.drawable.icon_chart_temperature;
                item.nameRes = R.string.roomTemp;
                break;
            case 5:
                item.ImgRes = R.drawable.icon_chart_humidity;
                item.nameRes = R.string.humidity_label;
                break;
            case 6:
                item.ImgRes = R.drawable.icon_chart_noise;
                item.nameRes = R.string.noise_label;
                break;
            case 7:
                item.ImgRes = R.drawable.icon_chart_brightness;
                item.nameRes = R.string.roomLight;
                break;
        }
        return item;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {//注意，这里判断按键的代码，只有是“返回键”才会符合条件
            // Saving and finishing go through `goBack`, and returning true consumes the key so the
            // default back handling does not also run.
            goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Saves first, then reads the order back from the server so the comparison uses what was
     * actually stored. Both sides are `Arrays.toString` strings, so "[16, 1]" and "[1, 16]" count
     * as different; if the strings are equal, no result is set before finishing.
     */
    private void goBack() {
        saveShowedGraph();
        String newStr = "";
        byte[] newOrderBytes = orderServer.getOrderData();
        if (newOrderBytes != null) {
            newStr = Arrays.toString(newOrderBytes);
        }
        LogUtil.log(TAG + " goBack oldOrder:" + oldOrder + ",newOrder:" + newStr);
        if (!newStr.equals(oldOrder)) {
            setResult(RESULT_OK);
        }
        finish();
    }

    /**
     * One chart entry: its id, its icon and one or two label string resources, with `nameRes2`
     * left at 0 when there is only one label.
     */
    public class ShowBean {
        public int ImgRes;
        public int nameRes;
        public int nameRes2;
        public byte id;
    }
}

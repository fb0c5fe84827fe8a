/*
 * Turns one report's data into line charts, one per metric, stacked in a vertical container.
 * getGraphBean reads a DataBean for one metric id (heart rate, breath rate, turnover, room
 * temperature, humidity, noise or light). It returns a GraphItemBean holding the plotted points,
 * the min and max points, a range string and display resources, or null when the metric has
 * nothing to show. setDataAndNotify takes a list of such beans plus the device source, which
 * createOtherGraphView reads, and rebuilds the container through initChildChart. The scroll
 * listener passes touches from other graphs on to the graph set by setMainGraph.
 */
package com.renledex.xiangshui.reports.util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.devicemanager.DeviceType;
import com.renledex.xiangshui.reports.bean.DataBean;
import com.renledex.xiangshui.reports.view.graphview.GraphView;
import com.renledex.xiangshui.reports.view.graphview.GraphView.GraphViewData;
import com.renledex.xiangshui.reports.view.graphview.GraphViewSeries;
import com.renledex.xiangshui.reports.view.graphview.GraphViewSeries.GraphViewSeriesStyle;
import com.renledex.xiangshui.reports.view.graphview.GraphViewStyle;
import com.renledex.xiangshui.reports.view.graphview.LineGraphView;
import com.renledex.xiangshui.utils.DensityUtil;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.SleepUtil;

import java.util.Arrays;
import java.util.List;

/**
 * 日报折线图
 */
public class DayReportGraphs
{
    protected final String TAG = DayReportGraphs.class.getSimpleName();

    private Context context;
    private LinearLayout layoutChart;
    private List<GraphItemBean> graphListData;
    private LineGraphView mainGraph;
    /**
     * Reset to -1 by setDataAndNotify each time a new list arrives; setGraphIndex is the only
     * other writer.
     */
    private byte graphIndex = -1;
    /**
     * Device source of the current list, set by setDataAndNotify before the rows are built;
     * createOtherGraphView checks it for the turnover chart, where -1 is handled the same way as a
     * SleepDot source.
     */
    private int source;

    /**
     * Forwards touch events from any other graph to mainGraph so it follows the same gesture; the
     * identity check stops mainGraph from getting its own event a second time, and nothing is
     * forwarded until setMainGraph has been called with a non-null view.
     */
    private GraphView.OnGraphViewScrollListener onScroll = new GraphView.OnGraphViewScrollListener()
    {
        @Override
        public void onTouchEvent(MotionEvent motionEvent, GraphView graphView)
        {
            if (mainGraph != graphView && mainGraph != null)
            {
                mainGraph.onMyTouchEvent(motionEvent);
            }
        }
    };

    /**
     * Target of the touch events forwarded by onScroll; passing null turns forwarding off.
     */
    public void setMainGraph(LineGraphView mainGraph)
    {
        this.mainGraph = mainGraph;
    }

    public void setGraphIndex(byte graphIndex)
    {
        this.graphIndex = graphIndex;
    }

    /**
     * The container is cleared and refilled on every setDataAndNotify call, so any other views put
     * into it are removed.
     */
    public DayReportGraphs(Context context, LinearLayout layoutChart)
    {
        this.context = context;
        this.layoutChart = layoutChart;
    }

    /**
     * Order matters: source must be stored before initChildChart, because createOtherGraphView
     * reads it while building each turnover chart. A null list just empties the container.
     */
    public void setDataAndNotify(List<GraphItemBean> graphListData,int source)
    {
        this.graphListData = graphListData;
        this.graphIndex = -1;
        this.source = source;
        initChildChart();
    }

    /**
     * Metric ids passed to getGraphBean and stored as beanId; both switches in this class branch
     * on them, and any other id makes getGraphBean return null and sends createOtherGraphView to
     * its default case.
     */
    public static final byte Graph_HeartRate = 0x01;
    public static final byte Graph_BreathRate = 0x02;
    public static final byte Graph_TurnOver = 0x03;
    public static final byte Graph_RomTemp = 0x04;
    public static final byte Graph_RomWet = 0x05;
    public static final byte Graph_Noise = 0x06;
    public static final byte Graph_bright = 0x07;

    /**
     * Everything one chart row needs: icon, name and unit resources, the text shown beside the
     * name, the plotted points, and the min and max points used for scaling and border data. Built
     * only inside getGraphBean, whose cases then assign graphDatas and, for the environment
     * metrics, involid.
     */
    public static class GraphItemBean
    {
        byte beanId;
        String rangeValue;
        /**
         * Y value handed to the graph through setInvaid; stays -100 for heart rate, breath rate
         * and turnover, and is replaced by each environment metric's sentinel or threshold in
         * getGraphBean.
         */
        public double involid = -100;
        /**
         * When false, createOtherGraphView draws the vertical labels in a transparent color and
         * skips setBorderData.
         */
        public boolean needVerticalNum = true;//是否需要布局左右边的数值

        GraphItemBean(byte graphId, int iconId, int itemnameRes, int itemUnit, String rangeValue, int avgItemName, int avgItemValue, GraphViewData min, GraphViewData max)
        {
            this.beanId = graphId;
            this.iconRes = iconId;
            this.nameRes = itemnameRes;
            this.unitRes = itemUnit;
            this.rangeValue = rangeValue;
            this.avgName = avgItemName;
            this.avgValue = avgItemValue;
            this.maxValue = max;
            this.minValue = min;
        }

        int iconRes;
        int nameRes, unitRes, avgName;
        /**
         * initChildChart applies this rule, except for the turnover row, whose text is always
         * cleared.
         */
        int avgValue; //0: 不显示数值，-1: 显示范围值，其他: 显示该数值
        /**
         * May be null when heart or breath data has no valid reading or turnover has no points;
         * createOtherGraphView reads valueY from it without a check for temperature, noise and
         * light, for which getGraphBean always supplies at least a 0 point.
         */
        GraphViewData maxValue;
        GraphViewData minValue;
        /**
         * One point per record, with x equal to the record index; null is replaced by an empty
         * array before plotting.
         */
        GraphViewData[] graphDatas;

        /**
         * Reports the point count as -1 when graphDatas is null; used by the logging in
         * createOtherGraphView.
         */
        @Override
        public String toString() {
            return "GraphItemBean [beanId=" + beanId + ",--- rangeValue=" + rangeValue + ", involid=" + involid +
                    ", needVerticalNum=" + needVerticalNum + ", iconRes=" + iconRes + ", nameRes=" + nameRes
                    + ", unitRes=" + unitRes + ", avgName=" + avgName + ", avgValue=" + avgValue + ", maxValue="
                    + maxValue + ", minValue=" + minValue + ", graphDatas=" + Arrays.toString(graphDatas)
                    + ", graphDatas.length=" + (graphDatas == null ? -1 : graphDatas.length) + "]";
        }
    }

    /**
     * Builds one white-line LineGraphView for a bean. The switch picks the y-axis maximum, the
     * rect offsets and the number of vertical labels for each metric, then series, viewport,
     * style, labels, border data and invalid value are applied. Humidity matches a case that
     * changes nothing, so it keeps the starting values of 100, -1, -1 and 5 labels.
     */
    private LineGraphView createOtherGraphView(GraphItemBean itemBean)
    {
        byte index = itemBean.beanId;
        LogUtil.e(TAG, "----createOtherGraphView-----index: " + index);
        LogUtil.e(TAG, "----createOtherGraphView-----itemBean: " + itemBean);
        LineGraphView graphView = new LineGraphView(context, "");
        int maxValue = 100, leftRectOffset = -1, topRectOffset = -1;
        int vLabelsNum = 5;
        switch (index)
        {
            case Graph_HeartRate:
                maxValue = 150;
                leftRectOffset = 50;
                topRectOffset = 100;
                vLabelsNum = 4;
                break;
            case Graph_BreathRate:
                maxValue = 40;
                leftRectOffset = 12;
                topRectOffset = 20;
                break;
            case Graph_TurnOver:
                // The field source, not the bean, decides this branch, so it must match the source
                // of the DataBean the bean came from. SleepDot or unknown sources get a fixed
                // 0..255 axis without the top value drawn; others get SleepUtil's rounding of the
                // largest turnover point, or -1 when there is no max point.
                if (source == -1 || DeviceType.isSleepDot(source)) {
                    graphView.setDrawYMax(false);
                    maxValue = 255;
                } else {
                    if (itemBean.maxValue != null)
                        maxValue = SleepUtil.getGraphMaxValueCanMax((int) itemBean.maxValue.valueY, 3);
                    else
                        maxValue = -1;
                }
                vLabelsNum = 4;
                break;
            case Graph_RomTemp:
                // maxValue is dereferenced directly here and for noise and light; getGraphBean
                // never leaves it null for these ids. SleepUtil derives the axis top from 0 and
                // the largest reading, with 4 as its last argument.
                maxValue = SleepUtil.getGraphMaxValue(0, (int) itemBean.maxValue.valueY, 4);
                break;
            case Graph_RomWet:
                break;
            case Graph_Noise:
                maxValue = SleepUtil.getGraphMaxValue(0, (int) itemBean.maxValue.valueY, 4);
                break;
            case Graph_bright:
                maxValue = SleepUtil.getGraphMaxValue(0, (int) itemBean.maxValue.valueY, 4);
                break;
            default:
                // Unknown ids get a zero range, zero offsets and 4 labels.
                maxValue = 0;
                leftRectOffset = 0;
                topRectOffset = 0;
                vLabelsNum = 4;
                break;
        }
        // The series always receives a non-null array; with no points the viewport below falls
        // back to 0..10.
        if (itemBean.graphDatas == null)
        {
            itemBean.graphDatas = new GraphViewData[0];
        }
        GraphViewSeriesStyle _bgColor = new GraphViewSeriesStyle(Color.WHITE, 2);
        GraphViewSeries series = new GraphViewSeries("", _bgColor, itemBean.graphDatas);

        graphView.addSeries(series); // data
        graphView.setMinMaxY(0.0f, maxValue);
        if(itemBean.graphDatas != null && itemBean.graphDatas.length > 0){
            // The viewport starts at the first point's x and its size equals the point count, e.g.
            // 480 points starting at x 0 give a viewport from 0 spanning 480.
            graphView.setViewPort(itemBean.graphDatas[0].getX(), itemBean.graphDatas.length);
        }else{
            graphView.setViewPort(0f, 10);
        }
        graphView.setScalable(true);
        graphView.testVLabel = "wake";
        graphView.isLearnMore = true;

        // The offsets chosen in the switch go to setRect together with the white_15 color; the -1
        // starting values reach it unchanged for metrics that set none.
        graphView.setRect(leftRectOffset, topRectOffset, context.getResources().getColor(R.color.white_15));

        GraphViewStyle gvS = graphView.getGraphViewStyle();
        gvS.setLegendBorder(DensityUtil.dip2px(context, 12));

        gvS.setNumVerticalLabels(vLabelsNum);

        gvS.setLegendWidth(DensityUtil.dip2px(context, 30));
        gvS.setNumHorizontalLabels(7);
        gvS.setTextSize(DensityUtil.sp2px(context, 12));
        // Hidden labels are drawn transparent rather than removed, and the 40 dp label width below
        // is still applied either way.
        if (!itemBean.needVerticalNum)
        {
            gvS.setVerticalLabelsColor(context.getResources().getColor(R.color.transparent));
        }
        else
        {
            gvS.setVerticalLabelsColor(context.getResources().getColor(R.color.white_50));
        }
         gvS.setVerticalLabelsAlign(Paint.Align.CENTER);
        gvS.setVerticalLabelsWidth(DensityUtil.dip2px(context, 40));
        // Only the SleepDot turnover label resource matches: four labels with strong first, two
        // blanks, then weak, one for each of the 4 vertical labels chosen for turnover.
        if (itemBean.nameRes == R.string.Label_TurnOver)
        {
            graphView.setVerticalLabels(new String[]{context.getString(R.string.strong), "", "", context.getString(R.string.weak)});
        }
        graphView.setScrollable(true);
        graphView.setShowLegend(false);
        graphView.setDataPointsRadius(DensityUtil.dip2px(context, 2));

        // Border data needs a max point, so heart or breath beans without valid data are skipped
        // here, along with beans whose labels are hidden.
        if (itemBean.maxValue != null && itemBean.needVerticalNum)
        {
            graphView.setBorderData(itemBean.minValue, itemBean.maxValue);
        }

        graphView.setInvaid(itemBean.involid);

        return graphView;
    }

    /**
     * @param dataBean 报告数据
     * @param i        图表类型
     * @return 图表数据，无数据时为null
     */
    public GraphItemBean getGraphBean(DataBean dataBean, byte i)
    {
        // Each case walks data, one slot per record, builds the points and tracks min and max,
        // then packs them into a bean. The min/max locals are shared by the cases, but only one
        // case runs per call, and an id that matches no case leaves itemBean null.
        GraphItemBean itemBean = null;
        // The summary's record count fixes the number of points for every metric, whatever each
        // detail array's length; shorter arrays are padded or clamped below.
        GraphViewData[] data = new GraphViewData[dataBean.getSumm().getRecordCount()];
        LogUtil.logE(TAG+"   是否Nox上传："+dataBean.getSumm().isNoxUpdateReport()+"     "+dataBean.getSumm().getPlat());
        GraphViewData maxValue = null;
        GraphViewData minValue = null;
        GraphViewData min = null;
        GraphViewData max = null;

        int hstarttime = 0, averageHeart = 0, averageRespiratory = 0;
        int source = dataBean.getSumm().getSource();
        // 图表偏移
        if(DeviceType.isSleepDot(source)) {
            // For SleepDot reports the gap between start time and original start time, divided by
            // 60, becomes a fixed index shift used only by the environment cases, e.g. a gap of
            // 300 makes point 0 read entry 5.
            hstarttime = (dataBean.getSumm().getStartTime() - dataBean.getSumm().getOriginStartTime()) / 60;
        }

        // Without analysis data both averages stay 0, and 0 blanks the heart or breath value text
        // in initChildChart.
        if (dataBean.getAnaly() != null)
        {
            averageHeart = dataBean.getAnaly().getAvgHeartRate();
            dataBean.getAnaly().getTurningOverCount();
            averageRespiratory = dataBean.getAnaly().getAvgBreathRate();
        }

        switch (i)
        {
            case Graph_HeartRate:
                // Heart rate is not charted for SleepDot or unknown sources.
                if (source == -1 || DeviceType.isSleepDot(source)) {
                    return null;
                }
                for (int index = 0; index < data.length; index++)
                {
                    // Records beyond the heart rate array are plotted as 0xFF rather than left
                    // null.
                    double val = 0xFF;
                    // index小于heartratelist的长度，取heartratelist对应位数的值;大于，取255
                    if (index >= dataBean.getDetail().getHeartRate().length)
                    {
                        val = 0xFF;
                    }
                    else
                    {
                        val = dataBean.getDetail().getHeartRate()[index];
                    }
                    data[index] = new GraphViewData(index, val);

                    if (index == 0)
                    {
                        // A -1 in the first slot discards the whole series; only index 0 is
                        // checked for it.
                        if (val == -1)
                        { // 无效
                            return null;
                        }
                        // min starts from a sentinel of 200 that any nonzero reading below it
                        // replaces, so zero readings never become the minimum; max starts from the
                        // first point. E.g. readings 0, 60, 72 give min 60, max 72 and range text
                        // 60~72.
                        min = new GraphViewData(0, 200);
                        max = data[index];
                    }
                    else
                    {
                        if (min.valueY > data[index].valueY && data[index].valueY != 0) // 0值除外
                        {
                            min = data[index];
                        }
                    }

                    if (max.valueY < data[index].valueY)
                    {
                        max = data[index];
                    }
                }

                // min still at 200, or no records at all, means no usable reading: both ends
                // become null, the range text reads 0~0, and createOtherGraphView skips the border
                // data.
                if (min == null || min.valueY == 200) // 最小值未更新，视为无有效数据
                {
                    max = null;
                    min = null;
                }
                // The average, not the range, is what initChildChart shows for this row, unless
                // the average is 0 or -1.
                itemBean = new GraphItemBean(Graph_HeartRate, R.drawable.heart_w2x, R.string.label_heart_rate,
                        R.string.unit_heart, (min == null ? 0 : (int) min.getY()) + "~" + (max == null ? 0 : (int) max.getY()), R.string.avg_heart, averageHeart, min, max);
                itemBean.graphDatas = data;
                break;

            case Graph_BreathRate:
                // 呼吸率
                if (source == -1 || DeviceType.isSleepDot(source)) {
                    return null;
                }
                for (int index = 0; index < data.length; index++)
                {
                    double val = 0xFF;
                    // index小于breathratelist的长度，取对应位数的值;大于，取255
                    if (index >= dataBean.getDetail().getBreathRate().length)
                    {
                        val = 0xFF;
                    }
                    else
                    {
                        val = dataBean.getDetail().getBreathRate()[index];
                    }
                    data[index] = new GraphViewData(index, val);

                    if (index == 0)
                    {
                        if (val == -1)
                        { // 无效
                            return null;
                        }
                        min = new GraphViewData(0, 100);
                        max = data[index];
                    }
                    else
                    {
                        if (min.valueY > data[index].valueY && data[index].valueY != 0) // 0值除外
                        {
                            min = data[index];
                        }
                    }

                    if (max.valueY < data[index].valueY)
                    {
                        max = data[index];
                    }
                }
                // A sentinel left in place gives null ends and 0~0, as for heart rate.
                if (min == null || min.valueY == 100) // 最小值未更新，视为无有效数据
                {
                    max = null;
                    min = null;
                }
                itemBean = new GraphItemBean(Graph_BreathRate, R.drawable.huxi_whitebg, R.string.label_breath_rate,
                        R.string.unit_breath, (min == null ? 0 : (int) min.getY()) + "~" + (max == null ? 0 : (int) max.getY()), R.string.avg_breath, averageRespiratory, min, max);
                itemBean.graphDatas = data;
                break;
            case Graph_TurnOver:
                int[] mTurnOver;
                // SleepDot or unknown sources take the motion intensity array from the analysis,
                // so getAnaly must be non-null there, and fall back to the status values when it
                // is null or empty; other sources use the status values directly.
                if (source == -1 || DeviceType.isSleepDot(source))
                    mTurnOver = dataBean.getAnaly().getMotionIntensityArray();
                else
                    mTurnOver = dataBean.getDetail().getStatusValue();
                if((source == -1 || DeviceType.isSleepDot(source)) && (mTurnOver == null || mTurnOver.length == 0)){
                    mTurnOver = dataBean.getDetail().getStatusValue();
                }

                LogUtil.e(TAG, "-----getGraphBean-----statusValue:  " + Arrays.toString(mTurnOver));
                for (int index = 0; index < data.length; index++)
                {
                    // The low three bits of each status are written back into the array getStatus
                    // returned. Only status 6 plots the turnover value at the same index, e.g.
                    // 0x0E masks to 6 and is plotted, while 0x05 plots 0; mTurnOver must therefore
                    // reach every status-6 slot.
                    int[] bookend = dataBean.getDetail().getStatus();
                    // 只取状态的低三位
                    if (index < bookend.length)
                    {
                        bookend[index] = bookend[index] & 7;
                    }

                    if (index < bookend.length && bookend[index] == 6)
                    {
                        data[index] = new GraphViewData(index, mTurnOver[index]);
                    }
                    else
                    {
                        data[index] = new GraphViewData(index, 0);
                    }

                    if (index == 0)
                    {
                        // For SleepDot or unknown sources the first pass stops at index 0, with
                        // min and max marked -1; that marker sends control to the intensity loop
                        // below, which replots every point.
                        if(source == -1 || DeviceType.isSleepDot(source))
                        {
                            // 标记为-1，下面改用强度数组
                            minValue = new GraphViewData(index, -1);
                            maxValue = minValue;
                            break;
                        }
                        else
                        {
                            maxValue = data[index];
                            minValue = maxValue;
                        }
                    }
                    else
                    {
                        // Non-SleepDot sources track min and max over the masked points, zeros
                        // included.
                        if (minValue.valueY > data[index].valueY)
                        {
                            minValue = data[index];
                        }
                    }
                    if (maxValue.valueY < data[index].valueY)
                    {
                        maxValue = data[index];
                    }
                }
                int turnOverNameRes = R.string.label_turnOver;
                int unitRes = R.string.times;
                if (source == -1 || DeviceType.isSleepDot(source))
                {
                    turnOverNameRes = R.string.Label_TurnOver;
                    unitRes = R.string.strength;
                }


                // Reached only with the -1 marker: every point is taken straight from the
                // intensity (or fallback) array, padded with 0 past its end, and min and max are
                // recomputed from the first point.
                if (maxValue != null && maxValue.valueY == -1)
                { // 直接按强度数组绘制
                    for (int index = 0; index < data.length; index++)
                    {
                        if (index < mTurnOver.length)
                        {
                            data[index] = new GraphViewData(index, mTurnOver[index]);
                        }
                        else
                        {
                            data[index] = new GraphViewData(index, 0);
                        }

                        if (index == 0)
                        {
                            maxValue = data[index];
                            minValue = maxValue;
                        }
                        else
                        {
                            if (minValue.valueY > data[index].valueY)
                            {
                                minValue = data[index];
                            }
                        }
                        if (maxValue.valueY < data[index].valueY)
                        {
                            maxValue = data[index];
                        }
                    }
                }
                // Turnover rows show no range and no average; min is passed as null, and only the
                // max reaches createOtherGraphView, where it sizes the axis for non-SleepDot
                // sources.
                itemBean = new GraphItemBean(Graph_TurnOver, R.drawable.icon_chart_turnover, turnOverNameRes, unitRes, "",
                        0, 0, null, maxValue);
                itemBean.needVerticalNum = true;
                itemBean.graphDatas = data;
                break;
            case Graph_RomTemp:
                // 房间温度
                double RomTempMaxNumber = 0x147;

                int unitRomTemp = SleepUtil.getTempUnit();
                int unitRomTempInt = R.string.Temp_unit_c;
                if (unitRomTemp == 2)
                {// tempUnit= f
                    unitRomTempInt = R.string.Temp_unit_f;
                    RomTempMaxNumber = SleepUtil.eTempC2eTempF((int) RomTempMaxNumber);
                }

                int romTempSum = dataBean.getDetail().geteTemp() == null ? 0 : dataBean.getDetail().geteTemp().length;
                if (romTempSum > 0)
                {
                    int flag = 0, index;
                    double num;
                    for (int j = 0; j < data.length; j++)
                    {
                        //romTempSum 是记录长度
                        index = j + hstarttime;// 图表偏移
                        if (index >= romTempSum){
                            index = romTempSum -1;
                        }

                        if (index >= romTempSum)
                        {
                            num = 32700;
                        }
                        else
                        {
                            num = dataBean.getDetail().geteTemp()[index];
                        }
                        // Both unit settings plot the stored reading as it is.
                        if (unitRomTemp == 1)
                        {
                            data[j] = new GraphViewData(j, num);
                        }
                        else if (unitRomTemp == 2)
                        {// tempUnit= f
                            data[j] = new GraphViewData(j, num);
                        }
                        if (data[j].valueY >= RomTempMaxNumber)
                        {
                            continue;
                        }
                        // flag records that a first valid reading has seeded min and max; until
                        // then over-threshold readings are only skipped, so a series with no valid
                        // reading leaves maxValue null.
                        if (flag == 0)
                        {
                            maxValue = data[j];
                            minValue = maxValue;
                            flag = 1;
                        }
                        else
                        {
                            if (minValue.valueY > data[j].valueY)
                            {
                                minValue = data[j];
                            }
                        }
                        if (maxValue.valueY < data[j].valueY)
                        {
                            maxValue = data[j];
                        }
                    }
                    // With no valid reading both ends become 0, giving range text 0~0 and a
                    // non-null max for the axis scaling in createOtherGraphView.
                    if (maxValue == null)
                    {// 没有有效值，最大最小值置0
                        minValue = new GraphViewData(0, 0);
                        maxValue = new GraphViewData(0, 0);
                    }
                    itemBean = new GraphItemBean(Graph_RomTemp, R.drawable.icon_chart_temperature,
                            R.string.roomTemp, unitRomTempInt, (int) minValue.valueY + "~" + (int) maxValue.valueY, 0, -1, minValue, maxValue);
                    itemBean.involid = RomTempMaxNumber;
                    itemBean.graphDatas = data;
                }
                else
                {
                    // A missing or empty temperature array drops this chart.
                    return null;
                }
                break;
            case Graph_RomWet:
                // 房间湿度
                if (dataBean.getDetail().geteHumidity() == null || dataBean.getDetail().geteHumidity().length <= 0)
                    return null;
                // Humidity follows the temperature walk, but only readings exactly equal to
                // Invalid are excluded, and that same value becomes the bean's invalid value.
                int flag = 0, index;
                double num;
                for (int j = 0; j < data.length; j++)
                {
                    index = j + hstarttime;// 图表偏移
                    if (index >= dataBean.getDetail().geteHumidity().length)
                        index = dataBean.getDetail().geteHumidity().length - 1;
                    if (index >= dataBean.getDetail().geteHumidity().length)
                    {
                        num = 0xFF;
                    }
                    else
                    {
                        num = dataBean.getDetail().geteHumidity()[index];
                    }
                    data[j] = new GraphViewData(j, num);
                    if (data[j].valueY == Invalid)
                    {
                        continue;
                    }
                    if (flag == 0)
                    {
                        maxValue = data[j];
                        minValue = maxValue;
                        flag = 1;
                    }
                    else
                    {
                        if (minValue.valueY > data[j].valueY)
                        {
                            minValue = data[j];
                        }
                    }

                    if (maxValue.valueY < data[j].valueY)
                    {
                        maxValue = data[j];
                    }
                }
                if (maxValue == null)
                {
                    minValue = new GraphViewData(0, 0);
                    maxValue = new GraphViewData(0, 0);
                }
                itemBean = new GraphItemBean(Graph_RomWet, R.drawable.icon_chart_humidity, R.string.humidity_label,
                        R.string.humidity_unit, (int) minValue.valueY + "~" + (int) maxValue.valueY, 0, -1, minValue, maxValue);
                itemBean.involid = Invalid;
                itemBean.graphDatas = data;
                break;
            case Graph_Noise:
                // 噪音
                if (dataBean.getDetail().geteNoise() == null || dataBean.getDetail().geteNoise().length <= 0) {
                    return null;
                }
                else
                {
                    // Noise uses the same shift, clamping and Invalid exclusion as humidity.
                    int flagg = 0, index1;
                    double num1;
                    for (int j = 0; j < data.length; j++)
                    {
                        index1 = j + hstarttime;// 图表偏移
                        if (index1 >= dataBean.getDetail().geteNoise().length)
                            index1 = dataBean.getDetail().geteNoise().length - 1;
                        if (index1 >= dataBean.getDetail().geteNoise().length)
                        {
                            num1 = 0xFF;
                        }
                        else
                        {
                            num1 = dataBean.getDetail().geteNoise()[index1];
                        }
                        data[j] = new GraphViewData(j, num1);

                        if (data[j].valueY == Invalid)
                        {
                            continue;
                        }

                        if (flagg == 0)
                        {
                            maxValue = data[j];
                            minValue = maxValue;
                            flagg = 1;
                        }
                        else
                        {
                            if (minValue.valueY > data[j].valueY)
                            {
                                minValue = data[j];
                            }
                        }

                        if (maxValue.valueY < data[j].valueY)
                        {
                            maxValue = data[j];
                        }
                    }
                    if (maxValue == null)
                    {
                        minValue = new GraphViewData(0, 0);
                        maxValue = new GraphViewData(0, 0);
                    }
                    itemBean = new GraphItemBean(Graph_Noise, R.drawable.icon_chart_noise, R.string.noise_label, R.string.noise_unit,
                            (int) minValue.valueY + "~" + (int) maxValue.valueY, 0, -1, minValue, maxValue);
                    itemBean.involid = Invalid;
                    itemBean.graphDatas = data;
                }
                break;
            case Graph_bright:
                // 亮度
                if (dataBean.getDetail().geteLight() == null || dataBean.getDetail().geteLight().length <= 0) {
                    return null;
                }
                else
                {
                    // Light uses 0xFFFF as its sentinel, both for skipping readings in min and max
                    // and as the bean's invalid value.
                    int flagb = 0, index1;
                    double num1;
                    for (int j = 0; j < data.length; j++)
                    {
                        index1 = j + hstarttime;// 图表偏移
                        if (index1 >= dataBean.getDetail().geteLight().length)
                            index1 = dataBean.getDetail().geteLight().length - 1;
                        if (index1 >= dataBean.getDetail().geteLight().length)
                        {
                            num1 = 0xFFFF;
                        }
                        else
                        {
                            num1 = dataBean.getDetail().geteLight()[index1];
                        }
                        data[j] = new GraphViewData(j, num1);

                        if (data[j].valueY == 0xFFFF)
                        {
                            continue;
                        }

                        if (flagb == 0)
                        {
                            maxValue = data[j];
                            minValue = maxValue;
                            flagb = 1;
                        }
                        else
                        {
                            if (minValue.valueY > data[j].valueY)
                            {
                                minValue = data[j];
                            }
                        }

                        if (maxValue.valueY < data[j].valueY)
                        {
                            maxValue = data[j];
                        }
                    }
                    if (maxValue == null)
                    {
                        minValue = new GraphViewData(0, 0);
                        maxValue = new GraphViewData(0, 0);
                    }
                    itemBean = new GraphItemBean(Graph_bright, R.drawable.icon_chart_brightness, R.string.roomLight, R.string.light_unit,
                            (int) minValue.valueY + "~" + (int) maxValue.valueY, 0, -1, minValue, maxValue);
                    itemBean.involid = 0xFFFF;
                    itemBean.graphDatas = data;
                }
                break;
        }
        // Null here means the id matched no case.
        return itemBean;

    }

    /**
     * Sentinel shared by humidity and noise: readings equal to it are left out of min and max, and
     * it is stored as their involid.
     */
    static final double Invalid = 0xFF;

    /**
     * Rebuilds the container from graphListData. Each bean gets a newly inflated row whose icon,
     * name, unit and value text come from the bean and whose drawing area holds a new
     * LineGraphView. Beans are read without null checks, so the list must not contain null results
     * from getGraphBean.
     */
    private void initChildChart()
    {
        layoutChart.removeAllViews();
        int size = graphListData == null ? 0 : graphListData.size();
        for (int i = 0; i < size; i++)
        {
            // Inflated with no parent; the row is attached to layoutChart at the end of the
            // iteration, after its graph is in place.
            View itemLayout = LayoutInflater.from(context).inflate(R.layout.item_graphview, null);
            LinearLayout item_draw = (LinearLayout) itemLayout.findViewById(R.id.item_draw);
            ImageView img = (ImageView) itemLayout.findViewById(R.id.item_graph_img);
            TextView label = (TextView) itemLayout.findViewById(R.id.item_graph_label);
            TextView unit = (TextView) itemLayout.findViewById(R.id.item_graph_unit);
            TextView value = (TextView) itemLayout.findViewById(R.id.item_graph_range);
            View space = (View) itemLayout.findViewById(R.id.item_graph_space);
            TextView avgName = (TextView) itemLayout.findViewById(R.id.item_graph_avgLabel);
            TextView avgValue = (TextView) itemLayout.findViewById(R.id.item_graph_avgValue);
            GraphItemBean bean = graphListData.get(i);
            itemLayout.findViewById(R.id.item_graph_top);

            img.setImageResource(bean.iconRes);

            label.setText(bean.nameRes);
            unit.setText(bean.unitRes);
            // E.g. a heart bean with average 62 shows 62, while a humidity bean with avgValue -1
            // shows its range, such as 40~55.
            if (bean.avgValue == 0)
            {
                value.setText("");
            }
            else if (bean.avgValue == -1)
            {
                value.setText(bean.rangeValue);
            }
            else
            {
                value.setText(String.valueOf(bean.avgValue));
            }

            // The turnover row is blanked whatever avgValue says, using its icon resource as the
            // marker.
            if (bean.iconRes == R.drawable.icon_chart_turnover)
            {
                value.setText("");
            }

            // The average fields and the spacer are hidden on every row.
            avgName.setVisibility(View.GONE);
            avgValue.setVisibility(View.GONE);
            space.setVisibility(View.GONE);

            LineGraphView childGraphView = null;
            childGraphView = createOtherGraphView(bean);
            // The drawing area is cleared first, so each row holds only the graph built for it.
            item_draw.removeAllViews();
            item_draw.addView(childGraphView);
            layoutChart.addView(itemLayout);
        }
    }
}

/*
 * Provides a test dialog for viewing and changing the server host, socket address, socket port and
 * HTML5 web address held in WebUrlConfig, and keeps them in a private SharedPreferences file named
 * "TestModel". Each of the four EditTexts is paired with a ListView of suggested values, shown
 * while that field has focus and filled from urlArrayList through one shared UrlAdapter. Picking a
 * suggestion writes it into the focused field. Saving writes the four values to preferences and
 * restarts the app at SplashActivity. initIp later copies the stored values back into
 * WebUrlConfig.
 */
package com.renledex.xiangshui.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.SleepaceApplication;
import com.renledex.xiangshui.splash.activities.SplashActivity;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;

import java.util.ArrayList;

public class TestModelUtils {


    /**
     * Prefix used in focus-change log lines.
     */
    private static String TAG = TestModelUtils.class.getSimpleName();
    /**
     * Preference keys under which saveIP stores, and initIp reads, the four addresses.
     */
    private final String WebUrl = "WebUrl";
    private final String SocketIP = "SocketIP";
    private final String SocketPoint = "SocketPoint";
    private final String HTML5_WEB = "HTML5_WEB";
    /**
     * Set in the constructor, so initIp and saveIP work only after construction.
     */
    private SharedPreferences sp;
    Activity activity;
    /**
     * Together with lv_current_url_detail this tracks the field and suggestion list that last
     * gained focus; initList and the item click listener both act on this pair.
     */
    EditText et_current;//当前点击的
    EditText webURL;
    EditText socket_url;
    EditText socket_port;
    EditText html5_web;
    ListView lv_url_detail1;
    ListView lv_url_detail2;
    ListView lv_url_detail3;
    ListView lv_url_detail4;
    ListView lv_current_url_detail;//当前点击的
    UrlAdapter urlAdapter;
    /**
     * Backs UrlAdapter. Index 0 is always the focused field's own text, followed by the preset
     * suggestions for that field.
     */
    ArrayList<String> urlArrayList = new ArrayList<String>();

    /**
     * Shared by all four EditTexts. It relies on createDialog having assigned the lists and
     * urlAdapter before the dialog is shown.
     */
    View.OnFocusChangeListener onFocusChangeListenerImpl = new View.OnFocusChangeListener() {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            LogUtil.log(TAG + " onFocusChange hasFocus:" + hasFocus);
            // On focus gain the matching EditText and ListView become current. The list is shown,
            // bound to the shared adapter and refilled from the field's text.
            if (hasFocus) {
                switch (v.getId()) {
                    case R.id.et_webUrl:
                        et_current = webURL;
                        lv_current_url_detail = lv_url_detail1;
                        break;

                    case R.id.et_socket_url:
                        et_current = socket_url;
                        lv_current_url_detail = lv_url_detail2;
                        break;

                    case R.id.et_socket_port:
                        et_current = socket_port;
                        lv_current_url_detail = lv_url_detail3;
                        break;

                    case R.id.et_html5_web:
                        et_current = html5_web;
                        lv_current_url_detail = lv_url_detail4;
                        break;

                }
                // An id outside the four cases leaves the previous pair current, which starts as
                // lv_url_detail1.
                lv_current_url_detail.setVisibility(View.VISIBLE);
                lv_current_url_detail.setAdapter(urlAdapter);
                lv_current_url_detail.setOnItemClickListener(onItemClickListenerImpl);
                // Example: the port field holding "8071" gives ["8071", "8071", "9010"], and
                // duplicate removal leaves ["8071", "9010"].
                initList(et_current.getText().toString());
                urlAdapter.notifyDataSetChanged();
            } else {/**失去焦点**/
                // Losing focus only hides that field's list. urlArrayList is kept until the next
                // field gains focus.
                switch (v.getId()) {
                    case R.id.et_webUrl:
                        lv_url_detail1.setVisibility(View.GONE);
                        break;

                    case R.id.et_socket_url:
                        lv_url_detail2.setVisibility(View.GONE);
                        break;

                    case R.id.et_socket_port:
                        lv_url_detail3.setVisibility(View.GONE);
                        break;

                    case R.id.et_html5_web:
                        lv_url_detail4.setVisibility(View.GONE);
                        break;

                }
            }
        }
    };
    AdapterView.OnItemClickListener onItemClickListenerImpl = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // position indexes urlArrayList, so row 0 re-enters the field's own text. Hiding the
            // list ends the choice.
            et_current.setText(urlArrayList.get(position));
            lv_current_url_detail.setVisibility(View.GONE);
        }
    };


    /**
     * Exactly 8.0F selects the WebUrlConfig China constants. Any other value, including NaN, sets
     * the hard-coded host strings. SOCKET_PORT is left unchanged either way.
     */
    public void changeURLArgs(float urlType) {
        if (urlType == 8.0F) {
            WebUrlConfig.SOCKET_ADRESS = WebUrlConfig.SOCKETADDRESS_CHINA;
            WebUrlConfig.SERVER_HOST = WebUrlConfig.SERVER_HOST_CHINA;
            WebUrlConfig.HTML5_WEB = WebUrlConfig.HTIM5_WEB_CHINA;
        } else {
            WebUrlConfig.SOCKET_ADRESS = "socket-b.service.example";
            WebUrlConfig.SERVER_HOST = "https://api-b.service.example";
            WebUrlConfig.HTML5_WEB = "https://api-b.service.example";
        }
        // The int port is turned into text here because saveIP takes strings and parses the port
        // back with Integer.parseInt.
        saveIP(WebUrlConfig.SERVER_HOST, WebUrlConfig.SOCKET_ADRESS, WebUrlConfig.SOCKET_PORT + "", WebUrlConfig.HTML5_WEB);

    }


    /**
     * Each stored value overrides its WebUrlConfig field only when present. Empty strings, and the
     * port sentinel -1, leave the current config value in place.
     */
    public void initIp() {
        String url1 = sp.getString(WebUrl, "");
        if (!TextUtils.isEmpty(url1)) {
            WebUrlConfig.SERVER_HOST = url1;
        }
        String url2 = sp.getString(SocketIP, "");
        if (!TextUtils.isEmpty(url2)) {
            WebUrlConfig.SOCKET_ADRESS = url2;
        }
        int port = sp.getInt(SocketPoint, -1);
        if (port != -1) {
            WebUrlConfig.SOCKET_PORT = port;
        }
        String html5_str = sp.getString(HTML5_WEB, "");
        if (!TextUtils.isEmpty(html5_str)) {
            WebUrlConfig.HTML5_WEB = html5_str;
        }
    }

    /**
     * Empty arguments are skipped, so the value stored earlier stays. A non-numeric port makes
     * Integer.parseInt throw NumberFormatException before anything is committed.
     */
    public void saveIP(String url1, String url2, String port, String htmlWeb) {
        SharedPreferences.Editor edit = sp.edit();
        if (!TextUtils.isEmpty(url1)) {
            edit.putString(WebUrl, url1);
        }
        if (!TextUtils.isEmpty(url2)) {
            edit.putString(SocketIP, url2);
        }
        if (!TextUtils.isEmpty(port)) {
            edit.putInt(SocketPoint, Integer.parseInt(port));
        }
        if (!TextUtils.isEmpty(htmlWeb)) {
            edit.putString(HTML5_WEB, htmlWeb);
        }

        // commit() writes synchronously, so values are stored before the save handler restarts the
        // app.
        edit.commit();
    }

    public TestModelUtils(Activity activity) {
        this.activity = activity;
        // Preferences come from the application instance rather than the activity, so the same
        // file is shared.
        sp = SleepaceApplication.getInstance().getSharedPreferences("TestModel", Context.MODE_PRIVATE);
    }

    /**
     * Each call inflates a new layout and reassigns the EditText, ListView and adapter fields, so
     * listeners refer to the most recently created dialog.
     */
    public void createDialog(Context context) {
        final Dialog buidler = new Dialog(context, R.style.myDialog);
        View view = LayoutInflater.from(context).inflate(R.layout.layout_test_model, null);
        webURL = (EditText) view.findViewById(R.id.et_webUrl);
        webURL.setText(WebUrlConfig.SERVER_HOST);
        socket_url = (EditText) view.findViewById(R.id.et_socket_url);
        socket_url.setText(WebUrlConfig.SOCKET_ADRESS);
        socket_port = (EditText) view.findViewById(R.id.et_socket_port);
        socket_port.setText(WebUrlConfig.SOCKET_PORT + "");
        html5_web = (EditText) view.findViewById(R.id.et_html5_web);
        // Appending "" turns a null HTML5_WEB into the text "null" instead of passing null to
        // setText.
        html5_web.setText(WebUrlConfig.HTML5_WEB + "");

        webURL.setOnFocusChangeListener(onFocusChangeListenerImpl);
        socket_url.setOnFocusChangeListener(onFocusChangeListenerImpl);
        socket_port.setOnFocusChangeListener(onFocusChangeListenerImpl);
        html5_web.setOnFocusChangeListener(onFocusChangeListenerImpl);

        Button btn_save = (Button) view.findViewById(R.id.btn_save);
        btn_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The trimmed texts are saved. Empty fields keep their old stored values, as
                // saveIP skips them.
                saveIP(webURL.getText().toString().trim(), socket_url.getText().toString().trim(), socket_port.getText().toString().trim(), html5_web.getText().toString().trim());
                buidler.cancel();
                // The application re-reads preferences after the save.
                SleepaceApplication.getInstance().readSharedPreferences();
                // Without an activity the dialog just closes. With one, the other activities are
                // finished and SplashActivity is started from this activity.
                if (activity != null) {
                    /**关闭其它所有的activity**/
                    SleepaceApplication.getInstance().finishAllExceptOne(null);
                    /**重新打开启动页**/
                    Intent it = new Intent(activity, SplashActivity.class);
                    activity.startActivity(it);
                }

            }
        });

        lv_url_detail1 = (ListView) view.findViewById(R.id.lv_url_detail1);
        lv_url_detail2 = (ListView) view.findViewById(R.id.lv_url_detail2);
        lv_url_detail3 = (ListView) view.findViewById(R.id.lv_url_detail3);
        lv_url_detail4 = (ListView) view.findViewById(R.id.lv_url_detail4);
        // Gives the current pair a default before any field has gained focus.
        lv_current_url_detail = lv_url_detail1;
        urlAdapter = new UrlAdapter();
        buidler.setContentView(view);
        buidler.show();

    }

    /**
     * Rebuilds the suggestions for the focused field. When et_current is null the list holds only
     * the given text.
     */
    private void initList(String str_edittext) {
        urlArrayList.clear();
        urlArrayList.add(str_edittext);
        if(et_current == null){
            return;
        }

        switch (et_current.getId()){
            case R.id.et_webUrl:
                urlArrayList.add("http://api.service.example");
                urlArrayList.add("http://api.test.service.example");
                urlArrayList.add("http://203.0.113.2:9080");
                urlArrayList.add("http://127.14.0.74:9080");
                break;

            case R.id.et_socket_url:
                urlArrayList.add("203.0.113.1");
                urlArrayList.add("203.0.113.3");
                urlArrayList.add("203.0.113.2");
                urlArrayList.add("socket-c.service.example");
                break;

            case R.id.et_socket_port:
                urlArrayList.add("8071");
                urlArrayList.add("9010");
                break;

            case R.id.et_html5_web:
                urlArrayList.add("http://h5.service.example");
                urlArrayList.add("http://203.0.113.2:89");
                break;

        }

        // Starts at 1 so the field's own text at index 0 is never removed. It drops presets equal
        // to that text.
        for (int i = 1; i < urlArrayList.size(); i++) {//去除重复的数据
            String str = urlArrayList.get(i);
            if (str_edittext.equals(str)) {
                urlArrayList.remove(i);
            }
        }
    }


    /**
     * Inner class reading urlArrayList directly, so notifyDataSetChanged after initList refreshes
     * whichever list is current.
     */
    class UrlAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return urlArrayList.size();
        }

        @Override
        public Object getItem(int position) {
            // Returns the index itself, not the string. Callers read urlArrayList by position
            // instead.
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Builds a new blue TextView at text size 23 for every row, without reusing
            // convertView.
            TextView tv = new TextView(activity);
            tv.setTextColor(Color.BLUE);
            tv.setTextSize(23);
            tv.setText(urlArrayList.get(position));
            return tv;
        }
    }
}

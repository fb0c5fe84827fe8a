/*
 * Turns a paged album-list JSON response into a grid of album images with titles, and passes taps
 * and long presses on each image to an OnItemClickListener. setData parses the response into
 * recordList and drops albums whose ids are excluded. It then fills the base adapter with one
 * image URL per kept record, up to the requested page. Binding looks records up in recordList by
 * position and does not use the URL item, so the adapter's items and the first entries of
 * recordList must stay in the same order. setData has to run before any bind, since recordList
 * starts out null.
 */
package com.renledex.xiangshui.scenes.adapter;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.bean.SceneItem;
import com.renledex.xiangshui.common.views.XCRoundRectImageView;
import com.renledex.xiangshui.common.views.easyRecyclerView.adapter.CommonAdapter;
import com.renledex.xiangshui.common.views.easyRecyclerView.adapter.viewholder.BaseViewHolder;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.SPUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomAdapter extends CommonAdapter<String, CustomAdapter.ViewHolder> {


    /**
     * Parsed records from the latest successful response, after exclusion; it may hold more
     * entries than the adapter shows, since only the first index*10 are added.
     */
    ArrayList<SceneItem> recordList;

    OnItemClickListener mOnItemClickListener;

    /**
     * Album ids to drop from the response; kept from the latest setData call even when that call's
     * JSON is empty.
     */
    long[] excludeIds;

    @Override
    public ViewHolder createCustomViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflateView(R.layout.view_imageview_icon, parent));
    }

    @Override
    public void bindCustomViewHolder(ViewHolder holder, String item, final int position) {
        SceneItem sceneItem = recordList.get(position);
        holder.tv.setText(sceneItem.albumName);
        String imageUrl = sceneItem.listPageImgUrl;
        // Images are stretched to the view's exact size, cached on disk and decoded at full 32-bit
        // colour.
        DisplayImageOptions options = new DisplayImageOptions.Builder()
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED).cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888).build();
        ImageLoader.getInstance()
                .displayImage(imageUrl, holder.ivPic, options, new ImageLoadingListener() {
                    @Override
                    public void onLoadingStarted(String imageUri, View view) {
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                    }

                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    }

                    @Override
                    public void onLoadingCancelled(String imageUri, View view) {
                    }
                });
        // The lambda captures the bind-time position, so a tap reports the record that sat at that
        // slot when the cell was bound.
        holder.ivPic.setOnClickListener((v) -> {
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onClick(position, recordList.get(position));
            }
        });

        holder.ivPic.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (mOnItemClickListener != null) {
                    mOnItemClickListener.onLongClick(recordList.get(position));
                }
                // Returning false leaves the long press unconsumed by this listener.
                return false;
            }
        });
    }

    /**
     * index is the 1-based number of pages to show, at ten records per page.
     */
    public void setData(String json, int index, long[] excludeIds) {
        this.excludeIds = excludeIds;
        // An empty response returns before parsing, which leaves recordList and the shown items as
        // they were.
        if (TextUtils.isEmpty(json)) {
            return;
        }
        try {
            //创建JSONObject 对象
            JSONObject jsonObject = new JSONObject(json);
            //获取status
            int status = jsonObject.optInt("status");
            // Only status 0 counts as success: the raw JSON is cached per user and recordList is
            // rebuilt. Any other status keeps the previous recordList, which is then filtered and
            // shown again below.
            if (status == 0) {
                SPUtils.saveWithUserId("user_album_list", json);
                //获取dataJSONObject对象
                JSONObject dataJSONObject = jsonObject.optJSONObject("data");

                JSONArray recordArray = null;
                if (dataJSONObject != null) {
                    recordArray = dataJSONObject.optJSONArray("recordList");
                }
                // A missing data object or recordList array gives an empty list, which later
                // clears the adapter.
                int length = recordArray == null ? 0 : recordArray.length();
                recordList = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {

                    JSONObject recordItemJSONObject = recordArray.optJSONObject(i);
                    SceneItem sceneItem = JsonParser.parseSceneItem(recordItemJSONObject);
                    recordList.add(sceneItem);
                }
            }
        } catch (JSONException e) {
            // On malformed JSON the error is printed and the previous recordList, if there is one,
            // is used below.
            e.printStackTrace();
        }

        if (recordList != null) {

            // Records whose albumId matches an excluded id are removed in place through the
            // iterator, so positions close up before the URLs are added.
            Iterator<SceneItem> iterator = recordList.iterator();
            while (iterator.hasNext()) {
                SceneItem item = iterator.next();
                for (long excludeId : excludeIds) {
                    if (item.albumId == excludeId) {
                        iterator.remove();
                    }
                }
            }

            // 每页10条
            if (recordList.isEmpty()) {
                clear();
            } else if (recordList.size() < 10) {
                // A list shorter than ten is a single partial page, so it replaces the items only
                // when the first page is asked for; for any later index the current items stay.
                if (index == 1) {
                    clear();
                    for (int i = 0; i < recordList.size(); i++) {
                        SceneItem sceneItem = recordList.get(i);
                        add(sceneItem.listPageImgUrl);
                    }
                }
            } else if (recordList.size() >= 10) {
                // Shows every page up to index, capped at what was parsed: with 25 records, index
                // 2 shows 20 and index 3 shows all 25.
                int maxSize = index * 10;
                if (maxSize > recordList.size()) {
                    maxSize = recordList.size();
                }
                clear();
                for (int i = 0; i < maxSize; i++) {
                    SceneItem sceneItem = recordList.get(i);
                    add(sceneItem.listPageImgUrl);
                }
            }

        }

    }


    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        mOnItemClickListener = onItemClickListener;
    }

    /**
     * Holds the rounded image and the title view of one cell, looked up once when the cell is
     * created.
     */
    class ViewHolder extends BaseViewHolder {

        XCRoundRectImageView ivPic;
        TextView tv;

        ViewHolder(View view) {
            super(view);
            ivPic = (XCRoundRectImageView) view.findViewById(R.id.iv_pic);
            tv = (TextView) view.findViewById(R.id.tv_title);
        }

    }

    /**
     * Receives the bound position and the record on a tap, but only the record on a long press.
     */
    public interface OnItemClickListener {
        void onClick(int position, SceneItem schemesItem);

        void onLongClick(SceneItem schemesItem);
    }

}

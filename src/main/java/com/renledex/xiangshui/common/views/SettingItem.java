/*
 * A settings row inflated from a layout, with a left icon, a title, a subtitle, an optional image
 * that replaces the subtitle, and a right accessory image. The subtitle shows either in an
 * editable field or in a plain text view. The constructors fill the private fields from defaults
 * or XML attributes, then init binds the children and applies those fields once. After that, each
 * public setter changes a child directly and updates the matching field. The subtitleEditable flag
 * decides which subtitle view gets the text, color and hint. Touches over a disabled edit field
 * are intercepted so the row itself handles them.
 */
package com.renledex.xiangshui.common.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.utils.ImageUtils;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

public class SettingItem extends RelativeLayout {

    @InjectView(R.id.setting_item_icon)
    ImageView im_icon;
    @InjectView(R.id.setting_item_title)
    TextView tv_title;
    @InjectView(R.id.setting_item_et_subtitle)
    NoEmojiEditText et_subtitle;
    @InjectView(R.id.setting_item_accessory)
    ImageView im_accessory;
    @InjectView(R.id.setting_item_subicon)
    ImageView im_subicon;
    @InjectView(R.id.setting_item_tv_subtitle)
    TextView tv_subtitle;


    /**
     * The default of 25 reaches the edit field in init only when the subtitle is editable; the
     * setter below passes a new limit to the edit field at any time.
     */
    private int subTitleTextLimit = 25;

    public void setSubTitleTextLimit(int subTitleTextLimit) {
        this.subTitleTextLimit = subTitleTextLimit;
        et_subtitle.setTextLimit(subTitleTextLimit);
    }

    /**
     * With no attributes the row keeps the field defaults: no icon, so init hides it; the arrow
     * accessory; no subimage; and a read-only subtitle.
     */
    public SettingItem(Context context) {
        super(context);
        subTitleTextColor = getResources().getColor(R.color.COLOR_4);
        init(context);
    }

    public SettingItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Field initializers run before this body, so the attribute values read here are not
        // overwritten; the TypedArray is recycled before init, which only reads the copied fields.
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
        title = ta.getString(R.styleable.SettingItem_title);
        subTitle = ta.getString(R.styleable.SettingItem_subTitle);
        icon = ta.getResourceId(R.styleable.SettingItem_icon, 0);
        // A missing accessory attribute falls back to the arrow, while an explicit 0 makes init
        // collapse the accessory to zero width.
        accessory = ta.getResourceId(R.styleable.SettingItem_accessory, R.drawable.icon_list_leftarrow);
        subicon = ta.getResourceId(R.styleable.SettingItem_subicon, 0);
        subtitleEditable = ta.getBoolean(R.styleable.SettingItem_subTitleEditable, false);
        subTitleTextColor = ta.getColor(R.styleable.SettingItem_subTitleTextColor, getResources().getColor(R.color.COLOR_4));
        ta.recycle();
        init(context);
    }

    private String title = "";
    private String subTitle = "";
    private int icon = 0;
    private int accessory = R.drawable.icon_list_leftarrow;
    private int subicon = 0;
    private int subTitleTextColor;
    private boolean subtitleEditable = false;
    /**
     * Holds the target from setSubicon(String); Picasso keeps targets only weakly, so this
     * reference keeps the callback reachable while the image loads.
     */
    private Target subiconTarget;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
        tv_title.setText(title);
    }

    public void setSubtitleTextWatcher(TextWatcher tw) {
        et_subtitle.addTextChangedListener(tw);
    }

    /**
     * Prefers the edit field and returns the plain text view's content when the field is empty;
     * for example, a read-only row whose edit field was never filled returns the text set through
     * setSubTitle.
     */
    public String getSubTitle() {
        if (TextUtils.isEmpty(et_subtitle.getText()))
            return tv_subtitle.getText().toString();
        return et_subtitle.getText().toString();
    }

    /**
     * Only one subtitle view is written, chosen by subtitleEditable; the stored field is what
     * toString reports, not later edits.
     */
    public void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
        if (subtitleEditable) {
            et_subtitle.setText(subTitle);
        } else {
            tv_subtitle.setText(subTitle);
        }
    }

    public void setTitleColor(int color) {
        tv_title.setTextColor(color);
    }

    @Override
    public void clearFocus() {
        et_subtitle.clearFocus();
        super.clearFocus();
    }

    public void setSubTitleHint(String str){
        if (subtitleEditable) {
            et_subtitle.setHint(str);
        } else {
            tv_subtitle.setHint(str);
        }
    }

    public int getIcon() {
        return icon;
    }

    /**
     * A null or empty url returns with nothing changed; otherwise both subtitle views are hidden
     * and the loaded bitmap is shown rounded through ImageUtils.
     */
    public void setSubicon(String url, int errorDrawableId){
        if (TextUtils.isEmpty(url))
            return;
        im_subicon.setVisibility(VISIBLE);
        et_subtitle.setVisibility(GONE);
        tv_subtitle.setVisibility(GONE);
        Picasso.with(getContext())
                .load(url)
                .error(errorDrawableId)
                .into(subiconTarget = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom loadedFrom) {
                        Bitmap roundBitmap = ImageUtils.toRoundBitmap(bitmap);
                        im_subicon.setImageBitmap(roundBitmap);
                    }

                    @Override
                    public void onBitmapFailed(Drawable drawable) {

                    }

                    @Override
                    public void onPrepareLoad(Drawable drawable) {

                    }
                });

    }

    public void setIcon(int icon) {
        this.icon = icon;
        im_icon.setVisibility(VISIBLE);
        im_icon.setImageResource(icon);
    }

    /**
     * Shows the image in place of the subtitle by hiding both subtitle views; init also calls this
     * when the subicon attribute is non-zero.
     */
    public void setSubicon(int subicon) {
        this.subicon = subicon;
        im_subicon.setVisibility(VISIBLE);
        im_subicon.setImageResource(subicon);
        et_subtitle.setVisibility(GONE);
        tv_subtitle.setVisibility(GONE);
    }

    public void setSubicon(Bitmap bitmap) {
        im_subicon.setVisibility(VISIBLE);
        im_subicon.setImageBitmap(bitmap);
        et_subtitle.setVisibility(GONE);
        tv_subtitle.setVisibility(GONE);
    }

    public int getAccessory() {
        return accessory;
    }

    public void setAccessory(int accessory) {
        this.accessory = accessory;
        im_accessory.setImageResource(accessory);
    }

    @Override
    public String toString() {
        return "SettingItem{" +
                "subTitleTextLimit=" + subTitleTextLimit +
                ", title='" + title + '\'' +
                ", subTitle='" + subTitle + '\'' +
                ", icon=" + icon +
                ", accessory=" + accessory +
                ", subicon=" + subicon +
                ", subTitleTextColor=" + subTitleTextColor +
                ", subtitleEditable=" + subtitleEditable +
                '}';
    }

    /**
     * Must run after the fields are set, since it reads icon, accessory, subicon,
     * subtitleEditable, title, subTitle and subTitleTextColor. Inflating with this row as root
     * returns the row itself, so inject binds its children.
     */
    private void init(Context context) {
        View view = View.inflate(context, R.layout.view_mine_setting_item, this);
        ButterKnife.inject(view);

        // With no icon, the title's left margin is zeroed so the title starts at the row's edge.
        if (icon == 0) {
            im_icon.setImageBitmap(null);
            im_icon.setVisibility(GONE);
            LayoutParams params = (LayoutParams) tv_title.getLayoutParams();
            params.leftMargin = 0;
            tv_title.setLayoutParams(params);
        } else {
            im_icon.setVisibility(VISIBLE);
            im_icon.setImageResource(icon);
        }
        // With a zero accessory the image gets zero width and no padding, and the subimage loses
        // its right margin, so nothing reserves space on the right.
        if (accessory == 0) {
            im_accessory.setImageBitmap(null);
            ViewGroup.LayoutParams params = im_accessory.getLayoutParams();
            params.width = 0;
            im_accessory.setPadding(0, 0, 0, 0);
            im_accessory.setLayoutParams(params);

            LayoutParams subiconParams = (LayoutParams) im_subicon.getLayoutParams();
            subiconParams.rightMargin = 0;
            im_subicon.setLayoutParams(subiconParams);
        } else {
            im_accessory.setImageResource(accessory);
        }

        // With no subimage the edit field is made visible; otherwise setSubicon hides both
        // subtitle views.
        if (subicon == 0) {
            im_subicon.setImageBitmap(null);
            im_subicon.setVisibility(GONE);
            et_subtitle.setVisibility(VISIBLE);
        }else{
            setSubicon(subicon);
        }
        // A read-only row keeps the edit field disabled, and onInterceptTouchEvent relies on that
        // to take touches over it.
        et_subtitle.setEnabled(subtitleEditable);

        tv_title.setText(title);
        if (subtitleEditable) {
            et_subtitle.setText(subTitle);
            et_subtitle.setTextColor(subTitleTextColor);
            et_subtitle.setTextLimit(subTitleTextLimit);
        } else {
            tv_subtitle.setText(subTitle);
            tv_subtitle.setTextColor(subTitleTextColor);
        }
    }

    /**
     * Colors both subtitle views, whereas init colors only the one chosen by subtitleEditable.
     */
    public void setSubTitleTextColor(int subTitleTextColor) {
        this.subTitleTextColor = subTitleTextColor;
        et_subtitle.setTextColor(this.subTitleTextColor);
        tv_subtitle.setTextColor(this.subTitleTextColor);
    }

    /**
     * Reused by isInChangeImageZone so each touch event does not allocate a new Rect.
     */
    private Rect mChangeImageBackgroundRect = null;

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Raw screen coordinates are compared with the edit field's on-screen bounds; returning
        // true sends the rest of the gesture to this row's own touch handling instead of the
        // child.
        if (!et_subtitle.isEnabled() && isInChangeImageZone(et_subtitle,  (int) ev.getRawX(), (int) ev.getRawY())){
            return true;
        }
        return super.onInterceptTouchEvent(ev);
    }

    /**
     * getDrawingRect supplies the size, then left and top are replaced by the screen position and
     * right and bottom are shifted by it. For example, a 200x50 rect at screen (100, 300) becomes
     * (100, 300, 300, 350), so a touch at (150, 320) is inside.
     */
    private boolean isInChangeImageZone(View view, int x, int y) {
        if (mChangeImageBackgroundRect == null) {
            mChangeImageBackgroundRect = new Rect();
        }

        view.getDrawingRect(mChangeImageBackgroundRect);

        int[] location = new int[2];
        view.getLocationOnScreen(location);

        mChangeImageBackgroundRect.left = location[0];
        mChangeImageBackgroundRect.top = location[1];
        mChangeImageBackgroundRect.right += location[0];
        mChangeImageBackgroundRect.bottom += location[1];

        return mChangeImageBackgroundRect.contains(x, y);
    }
}

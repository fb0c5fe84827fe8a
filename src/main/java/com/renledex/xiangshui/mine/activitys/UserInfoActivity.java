/*
 * Edits the signed-in user's profile (nickname, gender, birthday, height, weight and avatar)
 * starting from the values in GlobalInfo.user. The edits live in the mCur* fields and mPhotoPath
 * until the screen closes. Three bottom menus slide in and out one at a time: the wheel picker,
 * the gender picker and the portrait-source picker. The tag on ll_operation decides whether the
 * three wheels edit age, height or weight. On finish the working values are compared with
 * GlobalInfo.user; if they differ, a picked photo is uploaded first, then the profile and unit
 * types are posted. On success the values are copied back into GlobalInfo.user and the screen
 * closes; on failure a retry dialog appears.
 */
package com.renledex.xiangshui.mine.activitys;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnClick;

import com.renledex.xiangshui.R;
import com.renledex.xiangshui.common.activitys.BaseNetActivity;
import com.renledex.xiangshui.common.bean.BaseBean;
import com.renledex.xiangshui.common.bean.User;
import com.renledex.xiangshui.common.comparator.MusicComparator;
import com.renledex.xiangshui.common.views.SettingItem;
import com.renledex.xiangshui.common.views.replaceWheelView.NumericWheelAdapter;
import com.renledex.xiangshui.common.views.replaceWheelView.OnItemSelectedListener;
import com.renledex.xiangshui.common.views.replaceWheelView.WheelView;
import com.renledex.xiangshui.mine.views.CommonDialog;
import com.renledex.xiangshui.utils.ActivityUtil;
import com.renledex.xiangshui.utils.DialogUtil;
import com.renledex.xiangshui.utils.FileUtil;
import com.renledex.xiangshui.utils.GlobalInfo;
import com.renledex.xiangshui.utils.ImageUtils;
import com.renledex.xiangshui.utils.JsonParser;
import com.renledex.xiangshui.utils.LogUtil;
import com.renledex.xiangshui.utils.NetUtils;
import com.renledex.xiangshui.utils.UnitConversionUtils;
import com.renledex.xiangshui.utils.configs.WebUrlConfig;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.umeng.socialize.utils.ContextUtil;

import java.io.File;
import java.net.URI;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * The mCur* fields are the working copy shown on screen; GlobalInfo.user keeps the saved state,
 * and cancel buttons restore from it.
 */
public class UserInfoActivity extends BaseNetActivity {
    @InjectView(R.id.userinfo_et_nick)
    EditText mNick;
    @InjectView(R.id.userinfo_item_sex)
    SettingItem item_sex;
    @InjectView(R.id.userinfo_item_age)
    SettingItem item_age;
    @InjectView(R.id.userinfo_item_weight)
    SettingItem item_weight;
    @InjectView(R.id.userinfo_item_hight)
    SettingItem item_hight;
    @InjectView(R.id.userinfo_item_portrait)
    SettingItem item_portrait;


    @InjectView(R.id.userinfo_ll_operation)
    LinearLayout ll_operation;
    @InjectView(R.id.userinfo_ll_get_portrait)
    LinearLayout ll_getPortrait;
    @InjectView(R.id.userinfo_ll_gender_select)
    LinearLayout ll_genderSelect;

    @InjectView(R.id.userinfo_view_gray_bg)
    View view_grayBg;

    @InjectView(R.id.userinfo_sb_wv_first)
    WheelView wv_first;
    @InjectView(R.id.userinfo_sb_wv_second)
    WheelView wv_second;
    @InjectView(R.id.userinfo_sb_wv_third)
    WheelView wv_third;
    @InjectView(R.id.mine_im_portrait)
    ImageView mIvPic;

    @InjectView(R.id.userinfo_im_gender_select_man)
    ImageView im_man;
    @InjectView(R.id.userinfo_im_gender_select_women)
    ImageView im_women;

    @InjectView(R.id.rl_user_header_pic)
    RelativeLayout rlUserHeadPic;

    //记录生日
    private String mCurSelectedBirthday;

    /**
     * 1 is chosen by the man button and 2 by the woman button; checkUserInfo treats 0 as not set.
     */
    int mCurGender;
    /**
     * 0 means unset; setHeight leaves it unchanged when given 0 and only blanks the subtitle.
     */
    int mCurHeight;//身高
    int mCurWeight;
    int mCurHeightType;//身高数据类型 1：表示cm，2:表示英尺英寸
    int mCurWeightType;//体重数据类型 1：表示千克，2：表示磅

    /**
     * Set by the first finish() that starts a save, so the finish() issued after a successful save
     * reaches super.finish instead of saving again.
     */
    boolean mSavedInfo;
    private static final int REQCODE_CUT = 3;
    private static final int REQCODE_CAMERA = 1;
    private static final int REQCODE_GALLERY = 2;
    /**
     * Non-null only after a crop result; it makes isChangedInfo report a change and makes
     * saveUserInfo upload the photo before the profile.
     */
    private String mPhotoPath;
    /**
     * The camera writes to this name in the external storage root, and onActivityResult reads the
     * same file back to crop it.
     */
    public static final String PHOTO_FILE_NAME = "temp_photo.png"; //相机保存的图片名


    /**
     * Stored as the tag of ll_operation; every wheel listener and the complete/cancel buttons
     * switch on it.
     */
    enum OPERATION_TYPE {
        AGE, WEIGHT, HIGHT
    }

    private final int HEIGHT_CM_START = 100;
    private final int HEIGHT_CM_END = 230;
    /**
     * The code maps a wheel position to a value as position = value - START, so RAND is the last
     * position: 230 - 100 = 130.
     */
    private final int HEIGHT_CM_RAND = HEIGHT_CM_END - HEIGHT_CM_START;

    private final int HEIGHT_INCH_START = 33;
    private final int HEIGHT_INCH_END = 78;
    /**
     * Last inch-wheel position under the same mapping: 78 - 33 = 45.
     */
    private final int HEIGHT_INCH_RAND = HEIGHT_INCH_END - HEIGHT_INCH_START;

    private final int WEIGHT_KG_START = 20;
    private final int WEIGHT_KG_END = 250;
    /**
     * Last kilogram position: 250 - 20 = 230.
     */
    private final int WEIGHT_KG_RAND = WEIGHT_KG_END - WEIGHT_KG_START;

    private final int WEIGHT_LB_START = 44;
    private final int WEIGHT_LB_END = 551;
    /**
     * Last pound position: 551 - 44 = 507.
     */
    private final int WEIGHT_LB_RAND = WEIGHT_LB_END - WEIGHT_LB_START;

    /**
     * These four values fill the unit wheel, and the unit listeners compare the wheel's reported
     * item against FOOTIN and PT.
     */
    public static final int CM = 800;
    public static final int FOOTIN = 801;
    public static final int KG = 900;
    public static final int PT = 901;
    private int[] heightUnit = {CM, FOOTIN};
    private int[] weightUnit = {KG, PT};

    /**
     * Kept as fields so updateHeightWheelView swaps between the same two adapter instances on each
     * unit change.
     */
    NumericWheelAdapter inchHeightAdapter = new NumericWheelAdapter(HEIGHT_INCH_START, HEIGHT_INCH_END);
    NumericWheelAdapter cmHeightAdapter = new NumericWheelAdapter(HEIGHT_CM_START, HEIGHT_CM_END);

    /**
     * Both animations are loaded lazily on first use and shared by every menu.
     */
    private Animation mAnimIn;
    private Animation mAnimOut;
    private Calendar calendar;
    /**
     * Set in init and refreshed whenever the age wheels open; setAge and setAgeYear subtract birth
     * years from it.
     */
    int mNowYear;

    //默认选择年龄
    private static final int DEFAULT_YEAROLD = 25;
    /**
     * Duration of the menu slide-in and slide-out animations, in milliseconds.
     */
    private static final int MENU_ANIM_DURATION = 200;
    private final int MSG_SEND_ET_LAST = 0;
    /**
     * Moves the nickname cursor to the end. Posting a message delays this until after the focus
     * change has been handled, and the alive check skips it once the activity has gone.
     */
    private Handler myHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (!ActivityUtil.isActivityAlive(UserInfoActivity.this)) {
                return;
            }
            if (msg.what == MSG_SEND_ET_LAST) {
                mNick.setSelection(mNick.getText().toString().length());
            }
        }
    };

    /**
     * ButterKnife.inject must run before any view is used. calendar and mNowYear must be set
     * before setAge, which reads both.
     */
    @Override
    public void init(Bundle savedInstanceState) {
        setContentView(R.layout.activity_mine_userinfo);
        ButterKnife.inject(this);
        User u = GlobalInfo.user;
        calendar = Calendar.getInstance();
        mNowYear = calendar.get(Calendar.YEAR);

        // With no avatar URL the gender-based default image is shown right away; otherwise it is
        // loaded over the network with the default as the error image.
        if (TextUtils.isEmpty(u.getAvatar())) {
            mIvPic.setImageResource(u.getDefaultAvatarResId());
        } else {
            loadNetPic(u.getAvatar(), u.getDefaultAvatarResId());
        }
        mNick.setText(u.getDisplayName());
        // isFirstTime makes the cursor jump to the end only on the first focus gain after a focus
        // loss, so later taps inside the field keep the position the user chose.
        mNick.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (isFirstTime) {
                        isFirstTime = false;
                        myHandler.sendEmptyMessage(MSG_SEND_ET_LAST);
                    }
                } else {
                    isFirstTime = true;
                }
            }
        });

        //初始化默认值
        item_sex.setSubTitle(getString(User.getSexResId(u.getGender())));
        // The unit types are copied before setHeight and setWeight, which choose the subtitle
        // format from them.
        mCurHeightType = u.getHeightType();
        mCurWeightType = u.getWeightType();
        mCurGender = u.getGender();
        //初始化上一次体重和身高单位,默认使用用户信息中修改后的的单位
        preStatus = mCurWeightType;
        preHeight = mCurHeightType;

        // setGender runs while mPhotoPath is still null, so with no avatar it sets the gender's
        // default head image.
        setGender(u.getGender());
        setAge(u.getBirthday());
        setHeight(u.getHeight());
        setWeight(u.getWeight());

        wv_first.setItemNum(5);
        wv_second.setItemNum(5);
        wv_third.setItemNum(5);
        // For height and weight the listener's argument is passed on as the value itself, not
        // converted from a position.
        wv_first.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                OPERATION_TYPE type = (OPERATION_TYPE) ll_operation.getTag();
                switch (type) {
                    case AGE:
                        setAgeYear();
                        break;
                    case HIGHT:
                        setCurrentHeight(index);
                        break;
                    case WEIGHT:
                        setCurrentWeight(index);
                        break;
                }
            }
        });

        // For age, a month change rebuilds the day wheel and refreshes the age. For height and
        // weight it switches the unit and converts the current value into it.
        wv_second.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                OPERATION_TYPE type = (OPERATION_TYPE) ll_operation.getTag();
                switch (type) {
                    case AGE:
                        changeDayNum(index);
                        setAgeYear();
                        break;
                    case HIGHT:

                        // The argument is compared with FOOTIN, the value stored in heightUnit, so
                        // the height unit switches on the chosen value.
                        if (index == FOOTIN) {
                            wv_first.setType(5);
                            mCurHeightType = 2;
                        } else {//cm
                            wv_first.setType(-1);
                            mCurHeightType = 1;
                        }
                        updateHeightWheelView();

                        // Refreshes the subtitle with mCurHeight as updateHeightWheelView left it
                        // after any unit conversion.
                        setCurrentHeight(mCurHeight);
                        break;
                    case WEIGHT:
                        //设置的目标体重和单位
                        preStatus = mCurWeightType;

                        if (index == PT) {
                            mCurWeightType = 2;
                        } else {//kg
                            wv_first.setType(-1);
                            mCurWeightType = 1;
                        }

                        updateWeightWheelView();
                        // By now updateWeightWheelView has converted mCurWeight and set preStatus
                        // equal to mCurWeightType, so setChangeWeight shows mCurWeight as it is
                        // with the new unit suffix.
                        setChangeWeight();
                        break;
                }
            }
        });

        // Only the age picker shows a third wheel (days); height and weight hide it.
        wv_third.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                OPERATION_TYPE type = (OPERATION_TYPE) ll_operation.getTag();
                switch (type) {
                    case AGE:
                        setAgeYear();
                        break;
                    case HIGHT:
                        break;
                    case WEIGHT:
                        break;
                }
            }
        });

        mNick.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable s) {
                // Caps the nickname at 16 characters: pasting 20 characters deletes positions 16
                // to 20. The deletion fires this callback again, but the length is then 16, so it
                // stops there.
                if (mNick.length() > 16) {
                    s.delete(16, s.length());
                    mNick.setSelection(mNick.length());
                }
            }
        });

    }

    //根据月的天数改变天的显示
    private void changeDayNum(int itemIndex) {
        int year = wv_first.getCurrentItem();
        if (((year % 4 == 0) && (year % 100 != 0)) || (year % 400 == 0)) {
            if (itemIndex == 2) {
                //重置最后一个wv
                NumericWheelAdapter adapter = new NumericWheelAdapter(1, 29);
                wv_third.setAdapter(adapter);
            } else if (itemIndex == 1 || itemIndex == 3 || itemIndex == 5 || itemIndex == 7
                    || itemIndex == 8 || itemIndex == 10 || itemIndex == 12) {
                //大月
                NumericWheelAdapter adapter = new NumericWheelAdapter(1, 31);
                wv_third.setAdapter(adapter);
            } else {
                //小月
                NumericWheelAdapter adapter = new NumericWheelAdapter(1, 30);
                wv_third.setAdapter(adapter);
            }
        } else {
            if (itemIndex == 2) {
                //重置最后一个wv
                NumericWheelAdapter adapter = new NumericWheelAdapter(1, 28);
                wv_third.setAdapter(adapter);
            } else if (itemIndex == 1 || itemIndex == 3 || itemIndex == 5 || itemIndex == 7
                    || itemIndex == 8 || itemIndex == 10 || itemIndex == 12) {
                //大月
                NumericWheelAdapter adapter = new NumericWheelAdapter(1, 31);
                wv_third.setAdapter(adapter);
            } else {
                //小月
                NumericWheelAdapter adapter = new NumericWheelAdapter(1, 30);
                wv_third.setAdapter(adapter);
            }
        }
    }

    boolean isFirstTime = true;

    /**
     * Returns true only when gender, birthday, height and weight are all set; otherwise it shows
     * the tip for the first missing one and returns false.
     */
    private boolean checkUserInfo() {
        if (mCurGender == 0) {
            DialogUtil.showTips(UserInfoActivity.this, R.string.userinfo_sex_empty);
        } else if (TextUtils.isEmpty(mCurSelectedBirthday)) {
            DialogUtil.showTips(UserInfoActivity.this, R.string.userinfo_age_empty);
        } else if (mCurHeight == 0) {
            DialogUtil.showTips(UserInfoActivity.this, R.string.userinfo_height_empty);
        } else if (mCurWeight == 0) {
            DialogUtil.showTips(UserInfoActivity.this, R.string.userinfo_weight_empty);
        } else {
            return true;
        }
        return false;
    }

    /**
     * The first close with changes starts the save instead of closing; the save tasks or the error
     * dialog close the screen later. Any open menu is hidden first.
     */
    @Override
    public void finish() {
        LogUtil.eThrowable(TAG, "finish==========isChangedInfo:" + isChangedInfo());
        hideMenu(getVisableMenu());
        if (!mSavedInfo && isChangedInfo()) {
            saveUserInfo();
            mSavedInfo = true;
        } else {
            super.finish();
        }
    }

    /**
     * Returns on the first difference from the saved user. The nickname is compared trimmed. A
     * null birthday never counts as a change, and a pending photo always does.
     */
    private boolean isChangedInfo() {
        User u = GlobalInfo.user;
        if (mCurGender != u.getGender()) {
            return true;
        }
        if (mCurHeightType != u.getHeightType()) {
            return true;
        }
        if (mCurHeight != u.getHeight()) {
            return true;
        }
        if (mCurSelectedBirthday != null && !mCurSelectedBirthday.equals(u.getBirthday())) {
            return true;
        }
        if (mCurWeight != u.getWeight()) {
            return true;
        }
        if (mCurWeightType != u.getWeightType()) {
            return true;
        }
        if (mNick.getText() != null && !mNick.getText().toString().trim().equals(u.getDisplayName().trim())) {
            return true;
        }
        if (mPhotoPath != null) {
            return true;
        }
        return false;
    }

    /**
     * The nickname is sent only when non-empty. Gender, birthday, height and weight are always
     * sent as strings, and birthday may be null.
     */
    private void uploadUserInfo() {
        HashMap<String, Object> changedUserInfo = new HashMap<String, Object>();
        if (!TextUtils.isEmpty(mNick.getText())) {
            changedUserInfo.put("nickname", mNick.getText());
        }
        changedUserInfo.put("gender", String.valueOf(mCurGender));
        changedUserInfo.put("birthday", mCurSelectedBirthday);
        changedUserInfo.put("height", String.valueOf(mCurHeight));
        changedUserInfo.put("weight", String.valueOf(mCurWeight));

        if (changedUserInfo.size() > 0) {
            new SaveUserInfoTask(changedUserInfo).execute();
        } else {
            finish();
        }
    }

    /**
     * With a photo, UploadPhotoTask calls uploadUserInfo when it succeeds, so the profile is
     * posted only after the avatar upload.
     */
    private void saveUserInfo() {
        if (null != mPhotoPath) {
            File f = new File(mPhotoPath);
            new UploadPhotoTask(f).execute();
        } else {
            uploadUserInfo();
        }
    }

    /**
     * Retry runs the whole saveUserInfo again, including a pending photo upload. The left button
     * calls the base finish, closing without saving and skipping this class's finish override.
     */
    public void showUploadErrorDialog() {
        DialogUtil.showSaveAndNetDialog(mContext, getString(R.string.net_failed_try_layter),
                getString(R.string.try_next_time), getString(R.string.retry),
                new DialogUtil.AlertDialogListener() {
                    @Override
                    public void onConfirm() {
                    }

                    @Override
                    public void rightButton(CommonDialog dialog) {
                        saveUserInfo();
                        dialog.dismiss();
                    }

                    @Override
                    public void leftButton(CommonDialog dialog) {
                        UserInfoActivity.super.finish();
                    }
                });
    }

    /**
     * One handler for every menu trigger and menu button. Opening age, weight or height shares
     * ll_operation and passes the type as its tag.
     */
    @Override
    @OnClick({R.id.userinfo_item_sex, R.id.userinfo_item_weight,
            R.id.userinfo_item_hight, R.id.userinfo_item_age,
            R.id.userinfo_tv_operation_cancel, R.id.userinfo_tv_operation_complete,
            R.id.rl_user_header_pic, R.id.userinfo_tv_get_portrait_cancel,
            R.id.userinfo_tv_get_portrait_photo, R.id.userinfo_tv_get_portrait_camera,
            R.id.userinfo_tv_gender_select_complete, R.id.userinfo_im_gender_select_man,
            R.id.userinfo_im_gender_select_women, R.id.userinfo_tv_gender_select_cancel,
            R.id.userinfo_view_gray_bg})
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.userinfo_item_sex:
                showMenu(ll_genderSelect);
                break;
            case R.id.userinfo_item_age:
                showMenu(ll_operation, OPERATION_TYPE.AGE);
                break;
            case R.id.userinfo_item_weight:
                showMenu(ll_operation, OPERATION_TYPE.WEIGHT);
                break;
            case R.id.userinfo_item_hight:
                showMenu(ll_operation, OPERATION_TYPE.HIGHT);
                break;
            // Cancel restores the saved values from GlobalInfo.user. It also resets the
            // previous-unit fields so the next wheel update does not convert. The tag is still
            // readable after hideMenu because hiding does not clear it.
            case R.id.userinfo_tv_operation_cancel:
                hideMenu(ll_operation);
                OPERATION_TYPE type = (OPERATION_TYPE) ll_operation.getTag();
                switch (type) {
                    case AGE:
                        setAge(GlobalInfo.user.getBirthday());
                        break;
                    case HIGHT:
                        mCurHeightType = GlobalInfo.user.getHeightType();
                        preHeight = mCurHeightType;
                        setHeight(GlobalInfo.user.getHeight());
                        break;
                    case WEIGHT:
                        mCurWeightType = GlobalInfo.user.getWeightType();
                        preStatus = mCurWeightType;
                        setWeight(GlobalInfo.user.getWeight());
                        break;
                }
                break;
            // Commits the wheel values into the working fields before the menu slides away.
            case R.id.userinfo_tv_operation_complete:
                ModifyUerInfo();
                hideMenu(ll_operation);
                break;
            case R.id.rl_user_header_pic:
                showMenu(ll_getPortrait);
                break;
            // Reloads the saved network avatar; loadNetPic does nothing when the user has no
            // avatar URL.
            case R.id.userinfo_tv_get_portrait_cancel:
                hideMenu(ll_getPortrait);
                loadNetPic(GlobalInfo.user.getAvatar(), GlobalInfo.user.getDefaultAvatarResId());
                break;
            case R.id.userinfo_tv_get_portrait_photo:
                albums();
                hideMenu(ll_getPortrait);
                break;
            case R.id.userinfo_tv_get_portrait_camera:
                camera();
                hideMenu(ll_getPortrait);
                break;
            case R.id.userinfo_tv_gender_select_complete:
                hideMenu(ll_genderSelect);
                break;
            case R.id.userinfo_im_gender_select_man:
                setGender(1);
                break;
            case R.id.userinfo_im_gender_select_women:
                setGender(2);
                break;
            // Restores the saved gender, which also resets the default head image when no avatar
            // exists.
            case R.id.userinfo_tv_gender_select_cancel:
                hideMenu(ll_genderSelect);
                setGender(GlobalInfo.user.getGender());
                break;
            // Tapping the dimmed background closes whichever menu is open.
            case R.id.userinfo_view_gray_bg:
                hideMenu(getVisableMenu());
                break;
        }

    }

    /**
     * Unit type (1 or 2) of the wheel contents before the latest switch. The update methods
     * compare it with the current type to decide whether to convert, then set it equal to the
     * current type.
     */
    private int preHeight;
    private int preStatus;

    /**
     * Sets up the wheel types, gravity, visibility and adapters for the chosen operation, then
     * places each wheel on the current working value.
     */
    private void initOperationMenu(OPERATION_TYPE type) {
        Calendar c;
        switch (type) {
            case AGE:
                wv_first.setType(0);
                wv_second.setType(1);
                wv_third.setType(2);
                wv_first.setGravity(Gravity.CENTER);
                wv_second.setGravity(Gravity.CENTER);
                wv_first.setVisibility(View.VISIBLE);
                wv_second.setVisibility(View.VISIBLE);
                wv_third.setVisibility(View.VISIBLE);
                c = Calendar.getInstance();
                mNowYear = c.get(Calendar.YEAR);
                // With no birthday the year defaults to 25 years ago, while the month and day stay
                // at today.
                if (TextUtils.isEmpty(mCurSelectedBirthday)) {
                    c.set(Calendar.YEAR, mNowYear - DEFAULT_YEAROLD);
                } else {
                    //格式化生日
                    try {
                        // If parsing fails, c keeps today's date and the wheels start there.
                        c.setTime(new SimpleDateFormat("yyyy-MM-dd").parse(mCurSelectedBirthday));
                    } catch (ParseException e) {
                        LogUtil.logE("格式化生日错误");
                        e.printStackTrace();
                    }
                }
                int curMonth = c.get(Calendar.MONTH);
                int curDate = c.get(Calendar.DATE);
                // Lists the last 100 years in order, ending with the current one: year[0] is now
                // minus 99 and year[99] is now.
                int[] year = new int[100];
                for (int i = 0; i < year.length; i++) {
                    year[i] = mNowYear - 99 + i;
                }
                NumericWheelAdapter nym = new NumericWheelAdapter(year, 0);
                wv_first.setAdapter(nym);
                NumericWheelAdapter aderMonth = new NumericWheelAdapter(1, 12);
                wv_second.setAdapter(aderMonth);
                // The day wheel is built for c's month before positions are set, so the day
                // position fits that month's length.
                updateDaysWheelView(c);
                wv_second.setCyclic(true);
                // Position = birth year + 99 - now, so a birth year of now minus 99 gives 0 and
                // the current year gives 99. Calendar.MONTH is zero-based, so it is used as the
                // month position directly, and the date is reduced by one for the day position.
                wv_first.setCurrentItem(c.get(Calendar.YEAR) + 99 - mNowYear);
                wv_second.setCurrentItem(curMonth);
                wv_third.setCurrentItem(curDate - 1);
                break;
            case HIGHT:
                wv_first.setType(-1);
                wv_second.setType(-1);
                wv_third.setType(-1);
                wv_first.setVisibility(View.VISIBLE);
                wv_second.setVisibility(View.VISIBLE);
                wv_third.setVisibility(View.GONE);
                wv_first.setGravity(Gravity.RIGHT);
                wv_second.setGravity(Gravity.LEFT);
                // 身高，第一个WheelView仅显示厘米, 第二个表示类型(cm和inch)
                wv_first.setAdapter(new NumericWheelAdapter(HEIGHT_CM_START, HEIGHT_CM_END));

                // Type 5 is used for the first wheel in inch mode and -1 in cm mode, the same
                // choice the unit listener makes.
                if (mCurHeightType == 1) {
                    wv_first.setType(-1);
                } else {
                    wv_first.setType(5);
                }

                wv_second.setCyclic(false);
                wv_second.setAdapter(new NumericWheelAdapter(heightUnit, 0));
                updateHeightWheelView();
                break;
            case WEIGHT:
                wv_first.setType(-1);
                wv_second.setType(-1);
                wv_third.setType(-1);
                wv_first.setVisibility(View.VISIBLE);//体重
                wv_second.setVisibility(View.VISIBLE);//kg或磅单位
                wv_third.setVisibility(View.GONE);
                wv_first.setGravity(Gravity.RIGHT);
                wv_second.setGravity(Gravity.LEFT);
                // Replaced by updateWeightWheelView with the kilogram or pound adapter for the
                // current unit.
                wv_first.setAdapter(new NumericWheelAdapter(WEIGHT_KG_START, WEIGHT_KG_END));
                wv_second.setCyclic(false);
                wv_second.setAdapter(new NumericWheelAdapter(weightUnit, 0));
                updateWeightWheelView();
                break;
        }
    }

    /**
     * 更新身高
     */
    private void updateHeightWheelView() {
        // An unset height starts at 175 for gender 1 and 160 otherwise.
        int currHeight = mCurHeight == 0 ? (mCurGender == 1 ? 175
                : 160) : mCurHeight;
        int currentItem = 0;
        NumericWheelAdapter adapter = null;
        // If the unit stays inch and a height exists, the position is height - 33. After a switch
        // from cm, or with no height, getInchIndex searches for the matching position and updates
        // mCurHeight.
        if (mCurHeightType == 2) {
            adapter = inchHeightAdapter;
            if (preHeight == 2 && mCurHeight != 0) {
                //继续维持当前单位不边
                currentItem = currHeight - HEIGHT_INCH_START;
            } else if (preHeight == 1 || mCurHeight == 0) { //单位由厘米到了英尺英寸，或使用厘米默认值
                //单位变换后，要计算出新单位在相对应的选择位置
                currentItem = getInchIndex(adapter, currHeight);
            }
            wv_second.setCurrentItem(1);
        } else {
            if (mCurHeightType == 1) {
                adapter = cmHeightAdapter;
                if (preHeight == 2) {
                    // Switching from inch to cm converts the first wheel's current item and clamps
                    // the position to 0 to 130. A result of 240 cm gives 140, clamped to 130 with
                    // mCurHeight 230. A result of 90 gives -10, clamped to 0 with mCurHeight 100.
                    currentItem = getCmIndex(wv_first.getCurrentItem()) - HEIGHT_CM_START;
                    if (currentItem > HEIGHT_CM_RAND) {
                        currentItem = HEIGHT_CM_RAND;
                        mCurHeight = HEIGHT_CM_END;
                    } else if (currentItem >= 0) {
                        mCurHeight = getCmIndex(wv_first.getCurrentItem());
                    } else {
                        currentItem = 0;
                        mCurHeight = HEIGHT_CM_START;
                    }

                } else if (preHeight == 1) { //单位保持厘米不变
                    mCurHeight = currHeight;
                    currentItem = mCurHeight - HEIGHT_CM_START;
                }
                wv_second.setCurrentItem(0);
            }
        }
        // Updated before the adapter is set, so the next call sees this unit as the previous one.
        preHeight = mCurHeightType;
        wv_first.setAdapter(adapter);
        wv_first.setCurrentItem(currentItem);
    }

    /**
     * Formats the value with UnitConversionUtils.setInch and parses that text back with
     * UnitConversionUtils.getCM.
     */
    private int getCmIndex(int currentItem) {
        String inch = UnitConversionUtils.setInch(currentItem);
        int curIndex = UnitConversionUtils.getCM(inch);
        return curIndex;
    }

    /**
     * Formats currHeight with cmToFtIn, then returns the first adapter position whose item
     * formatted by setInch gives the same text, setting mCurHeight to that item. With no match it
     * clamps currHeight to 0 to 45: 175 gives position 45 with mCurHeight 78.
     */
    private int getInchIndex(NumericWheelAdapter adapter, int currHeight) {
        //先把cm转换成英尺英寸
        String inchValue = UnitConversionUtils.cmToFtIn(currHeight);

        for (int i = 0; i < adapter.getItemsCount(); i++) {
            int cmValue = Integer.parseInt((String) adapter.getItem(i));
            String inch = UnitConversionUtils.setInch(cmValue);// 返回几英尺几英寸
            if (inchValue.equals(inch)) {
                mCurHeight = cmValue;
                return i;
            }
        }
        int curHeight = currHeight;
        if (currHeight > HEIGHT_INCH_RAND) {
            curHeight = HEIGHT_INCH_RAND;
            mCurHeight = HEIGHT_INCH_END;
        } else if (currHeight < 0) {
            curHeight = 0;
            mCurHeight = HEIGHT_INCH_START;
        }

        return curHeight;
    }

    /**
     * 更新体重
     */
    private void updateWeightWheelView() {
        // An unset weight starts at 65 for gender 1 and 50 otherwise.
        int index = 0;
        int currWeight = (mCurWeight == 0 ? (mCurGender == 1 ? 65
                : 50) : mCurWeight);
        NumericWheelAdapter adapter = null;
        // Pounds: an unchanged unit uses position weight - 44; a switch from kilograms converts
        // with kgToLb first. In both cases mCurWeight is left in pounds.
        if (mCurWeightType == 2) {
            adapter = new NumericWheelAdapter(WEIGHT_LB_START, WEIGHT_LB_END);
            //当上次体重单位是千克时，转换成磅单位，否则不变化
            if (preStatus == 2) {
                //因为选择的位置要大于等于体重磅的最小值，所以要减44
                index = currWeight - WEIGHT_LB_START;
                mCurWeight = currWeight;
            } else if (preStatus == 1) {
                //因为选择的位置要大于等于体重磅的最小值，所以要减44
                index = UnitConversionUtils.kgToLb(currWeight) - WEIGHT_LB_START;
                mCurWeight = UnitConversionUtils.kgToLb(currWeight);
            }
            wv_second.setCurrentItem(1);
        } else if (mCurWeightType == 1) {
            adapter = new NumericWheelAdapter(WEIGHT_KG_START, WEIGHT_KG_END);
            //当上次体重单位是磅时，转换成千克单位，否则不变化
            if (preStatus == 2) {
                //因为选择的位置要大于等于体重千克的最小值，所以要减20
                index = UnitConversionUtils.lbToKg(currWeight) - WEIGHT_KG_START;
                mCurWeight = UnitConversionUtils.lbToKg(currWeight);
            } else if (preStatus == 1) {
                //因为选择的位置要大于等于体重千克的最小值，所以要减20
                index = currWeight - WEIGHT_KG_START;
                mCurWeight = currWeight;
            }
            wv_second.setCurrentItem(0);
        }
        preStatus = mCurWeightType;
        wv_first.setAdapter(adapter);
        wv_first.setCurrentItem(index);
    }

    /**
     * 根据当前日期筛选wheelView之三中得天
     *
     * @param calendar
     */
    private void updateDaysWheelView(Calendar calendar) {
        // getActualMaximum gives the length of c's month, e.g. 29 for February of a leap year,
        // which becomes the items 1 to 29.
        int n = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        int[] day = new int[n];
        for (int i = 0; i < n; i++) {
            day[i] = i + 1;
        }
        NumericWheelAdapter nda = new NumericWheelAdapter(day, 0);
        wv_third.setAdapter(nda);
    }

    /**
     * Hides the soft keyboard for the focused view before a menu slides up.
     */
    public void hideSofeKeyboard() {
        InputMethodManager inputMgr = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
        if (inputMgr.isActive()) {
            inputMgr.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * A null tag makes the two-argument overload reuse the type already stored on ll_operation.
     */
    public void showMenu(ViewGroup vg) {
        showMenu(vg, null);
    }

    /**
     * 显示菜单. 菜单出去动画完成时才显示新的菜单. tag为null时沿用ll_operation当前的tag
     */
    public void showMenu(ViewGroup vg, Object tag) {
        hideSofeKeyboard();
        if (null == mAnimIn) {
            mAnimIn = AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_in);
            mAnimIn.setDuration(MENU_ANIM_DURATION);
        }

        ViewGroup visableMenu = getVisableMenu();
        // With no menu open, the operation menu first stores or reads its type and rebuilds the
        // wheels; then the menu and the gray background appear with the slide-in animation.
        if (visableMenu == null) {// 没有菜单显示
            if (vg == ll_operation) {
                if (tag != null) {
                    ll_operation.setTag(tag);
                } else {
                    tag = ll_operation.getTag();
                }
                initOperationMenu((OPERATION_TYPE) tag);
            }
            vg.setVisibility(View.VISIBLE);
            view_grayBg.setVisibility(View.VISIBLE);
            vg.startAnimation(mAnimIn);
        } else {// 已经有菜单显示, 则把当前怕菜单隐藏, 显示传入菜单
            // A different menu, or the operation menu with a different type, replaces the open
            // one. Reopening the same menu with the same type does nothing. The tag is stored on
            // vg first because the deferred showMenu call passes null and reads it back.
            if (!visableMenu.equals(vg) || (visableMenu.equals(vg) && visableMenu.equals(ll_operation) && !ll_operation.getTag().equals(tag))) {
                vg.setTag(tag);
                hideThenShowMenu(visableMenu, vg);
            }
        }
    }

    /**
     * The follow-up menu is shown only when the slide-out ends. The shared out-animation gets a
     * new listener on every call, so only the latest call's follow-up is attached.
     */
    private void hideThenShowMenu(final ViewGroup hideMenu, final ViewGroup showMenu) {
        if (null == mAnimOut) {
            mAnimOut = AnimationUtils.loadAnimation(mContext, R.anim.push_bottom_out);
            mAnimOut.setDuration(MENU_ANIM_DURATION);
        }

        mAnimOut.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {
            }

            public void onAnimationRepeat(Animation animation) {
            }

            public void onAnimationEnd(Animation animation) {
                hideMenu.setVisibility(View.GONE);
                // The gray background is hidden here and shown again by showMenu when a follow-up
                // menu opens.
                view_grayBg.setVisibility(View.GONE);
                if (null != showMenu) {
                    showMenu(showMenu);
                }
            }
        });

        hideMenu.startAnimation(mAnimOut);
    }

    /**
     * Checks the operation, portrait and gender menus in that order and returns the first visible
     * one, or null.
     */
    public ViewGroup getVisableMenu() {
        if (ll_operation.getVisibility() == View.VISIBLE) {
            return ll_operation;
        }
        if (ll_getPortrait.getVisibility() == View.VISIBLE) {
            return ll_getPortrait;
        }
        if (ll_genderSelect.getVisibility() == View.VISIBLE) {
            return ll_genderSelect;
        }

        return null;
    }

    /**
     * A null menu is ignored, so callers can pass getVisableMenu() directly.
     */
    public void hideMenu(final ViewGroup vg) {
        if (vg == null) {
            return;
        }
        hideThenShowMenu(vg, null);
    }

    /**
     * Any value other than 1 selects the woman button. The default head images are applied only
     * while there is neither a saved avatar nor a newly cropped photo.
     */
    private void setGender(int gender) {
        mCurGender = gender;
        if (gender == 1) {
            im_man.setSelected(true);
            im_women.setSelected(false);
        } else {
            im_women.setSelected(true);
            im_man.setSelected(false);
        }
        if (TextUtils.isEmpty(GlobalInfo.user.getAvatar()) && TextUtils.isEmpty(mPhotoPath)) {
            if (gender == 1) {
                mIvPic.setImageResource(R.drawable.icon_head_man_sel);
            } else {
                mIvPic.setImageResource(R.drawable.icon_head_woman_sel);
            }
        }
        item_sex.setSubTitle(getString(User.getSexResId(gender)));
    }

    /**
     * Expects "yyyy-MM-dd". Only the first two characters of the day part are parsed, so a
     * trailing suffix is ignored. An age of 0 becomes 1, then one is subtracted if this year's
     * birthday is still ahead of the calendar date from init.
     */
    private void setAge(String date) {
        mCurSelectedBirthday = date;
        LogUtil.e(TAG, "===mCurSelectedBirthday=:" + mCurSelectedBirthday);
        if (!TextUtils.isEmpty(mCurSelectedBirthday)) {
            String[] dateAge = mCurSelectedBirthday.split("-");
            int age = mNowYear - Integer.parseInt(dateAge[0]);
            if (age == 0) {
                age = 1;
            }
            int birthMonth = Integer.parseInt(dateAge[1]);
            String day = dateAge[2];
            if (!TextUtils.isEmpty(day) && day.length() >= 2) {
                day = day.substring(0, 2);
            }

            int birthDay = Integer.parseInt(day);
            LogUtil.e(TAG, "===设置年龄birthday==:" + mCurSelectedBirthday + "month:" + birthMonth + "day:" + birthDay);
            if (birthMonth > (calendar.get(Calendar.MONTH) + 1)
                    || (birthMonth == (calendar.get(Calendar.MONTH) + 1) && birthDay > calendar.get(Calendar.DATE))) {
                item_age.setSubTitle("" + (age - 1));
            } else {
                item_age.setSubTitle("" + age);
            }
        } else {
            item_age.setSubTitle("");
        }
    }

    /**
     * In inch mode the subtitle uses setInch; otherwise the value is shown with "cm". The value is
     * also kept in lastInchHeight or lastCmHeight.
     */
    private void setHeight(int height) {
        if (height != 0) {
            mCurHeight = height;
            if (mCurHeightType == 2) {
                item_hight.setSubTitle(UnitConversionUtils.setInch(mCurHeight));
                lastInchHeight = mCurHeight;
            } else {
                item_hight.setSubTitle(mCurHeight + "cm");
                lastCmHeight = mCurHeight;
            }
        } else {
            item_hight.setSubTitle("");
        }
    }

    /**
     * A weight of 0 blanks the subtitle and leaves mCurWeight unchanged.
     */
    private void setWeight(int weight) {
        if (weight != 0) {
            mCurWeight = weight;
            String tag = (mCurWeightType == 2) ? "lb" : "kg";
            item_weight.setSubTitle(mCurWeight + tag);
        } else {
            item_weight.setSubTitle("");
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes an open menu first; only with no menu open does it fall through to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ViewGroup visableMenu = getVisableMenu();
            if (visableMenu != null) {
                hideMenu(visableMenu);
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The gallery result comes back to onActivityResult under REQCODE_GALLERY as a content URI.
     */
    public void albums() {
        Intent intent = new Intent(Intent.ACTION_PICK);
        // 开启Pictures画面Type设定为image
        intent.setType("image/*");
        startActivity4Result(intent, REQCODE_GALLERY);
    }

    /**
     * The full-size photo is written to PHOTO_FILE_NAME in external storage, so the result handler
     * reads that file instead of the returned intent.
     */
    public void camera() {
        if (FileUtil.isSDCardAvailable()) {
            Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // 指定调用相机拍照后照片的存储路径
            cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                    Uri.fromFile(new File(Environment.getExternalStorageDirectory(), PHOTO_FILE_NAME)));
            startActivity4Result(cameraIntent, REQCODE_CAMERA);
        } else {
            Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
        }
    }

    private void crop(String path) {
        Intent intent = new Intent(this, ImageCropActivity.class);
        intent.putExtra("path", path);
        startActivity4Result(intent, REQCODE_CUT);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results of all three requests are ignored.
        if (resultCode != RESULT_OK) {
            return;
        }

        if (requestCode == REQCODE_CAMERA) {// 拍照返回的结果
            if (FileUtil.isSDCardAvailable()) {
                crop(new File(Environment.getExternalStorageDirectory(), PHOTO_FILE_NAME).getPath());
            } else {
                Toast.makeText(this, R.string.no_sdcard, Toast.LENGTH_SHORT).show();
            }
        } else if (requestCode == REQCODE_GALLERY) {//相册返回的结果
            if (data != null) {
                Uri u = data.getData();
                LogUtil.logE(TAG + "  用户头像URI:" + u);
                // A content URI is resolved to a file path through the MediaStore DATA column. A
                // file URI is converted directly. If neither gives a path, no crop is started.
                Cursor cursor = getContentResolver().query(u, new String[]{Media.DATA}, null, null, null);
                String fn = null;
                if (cursor != null) {
                    try {
                        int idx = cursor.getColumnIndex(Media.DATA);
                        if (idx >= 0 && cursor.moveToFirst()) {
                            fn = cursor.getString(idx);
                        }
                    } finally {
                        cursor.close();
                    }
                } else if ("file".equals(u.getScheme())) {
                    File f = new File(URI.create(u.toString()));
                    fn = f.getPath();
                }

                if (fn != null) {
                    crop(fn);
                }
            }
        } else if (requestCode == REQCODE_CUT) {
            try {
                // The crop screen returns a path that is appended to the external storage
                // directory. The image is decoded from there and shown as a round bitmap.
                mPhotoPath = Environment.getExternalStorageDirectory() + data.getStringExtra("result");
                Bitmap bitmap = BitmapFactory.decodeFile(mPhotoPath);
                mIvPic.setImageBitmap(ImageUtils.toRoundBitmap(bitmap));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Shows the age from the three wheel values without changing mCurSelectedBirthday, using the
     * same not-yet-had-birthday rule as setAge.
     */
    private void setAgeYear() {

        LogUtil.e(TAG, "===当前年mNowYear=：" + mNowYear);
        LogUtil.e(TAG, "===用户出生年==：" + wv_first.getCurrentItem() + "===用户出生月==：" + wv_second.getCurrentItem() + "===用户出生天==：" + wv_third.getCurrentItem() + "==当前月==:" + (calendar.get(Calendar.MONTH) + 1)
                + "==当前日期==：" + calendar.get(Calendar.DATE));
        int age = mNowYear - wv_first.getCurrentItem();

        if (wv_second.getCurrentItem() > calendar.get(Calendar.MONTH) + 1
                || (wv_second.getCurrentItem() == (calendar.get(Calendar.MONTH) + 1) && wv_third.getCurrentItem() > calendar.get(Calendar.DATE))) {
            item_age.setSubTitle("" + (age - 1));
        } else {
            item_age.setSubTitle("" + age);
        }
    }

    /**
     * For height and weight the first wheel's current item is committed as the value; age builds a
     * new birthday string.
     */
    private void ModifyUerInfo() {
        OPERATION_TYPE type = (OPERATION_TYPE) ll_operation.getTag();
        switch (type) {
            case AGE:
                ModifyUserBirthDay();
                break;
            case HIGHT://身高
                setHeight(wv_first.getCurrentItem());
                break;
            case WEIGHT://体重
                setWeight(wv_first.getCurrentItem());
                break;
        }
    }

    /**
     * Zero-pads month and day, so month 3 and day 7 give "-03-07", which matches the format setAge
     * and initOperationMenu parse.
     */
    private void ModifyUserBirthDay() {
        mCurSelectedBirthday = wv_first.getCurrentItem() + "-" +
                String.format("%02d", wv_second.getCurrentItem()) + "-" +
                String.format("%02d", wv_third.getCurrentItem());
        setAge(mCurSelectedBirthday);
    }

    /**
     * Records the raw wheel value and takes the unit from the second wheel: PT means pounds,
     * anything else kilograms.
     */
    private void setCurrentWeight(int weight) {
        this.mCurWeight = weight;
        if (wv_second.getCurrentItem() == PT) {
            mCurWeightType = 2;
        } else {//kg
            wv_first.setType(-1);
            mCurWeightType = 1;
        }

        String tag = (mCurWeightType == 2) ? "lb" : "kg";
        item_weight.setSubTitle((weight) + tag);
    }


    private void setCurrentHeight(int currentItem) {
        setHeight(currentItem);
    }

    /**
     * Converts only when preStatus differs from the current unit. After updateWeightWheelView,
     * preStatus already equals the unit, so the subtitle shows mCurWeight as it is.
     */
    private void setChangeWeight() {
        int weight = mCurWeight;
        String tag = "";
        int index = 0;

        if (mCurWeightType == 1) {
            if (preStatus == 1) {
                index = weight;
            } else if (preStatus == 2) {
                index = UnitConversionUtils.lbToKg(weight);
            }
            tag = "kg";
        } else if (mCurWeightType == 2) {
            if (preStatus == 2) {
                index = weight;
            } else if (preStatus == 1) {
                index = UnitConversionUtils.kgToLb(weight);
            }
            tag = "lb";
        }

        item_weight.setSubTitle((index) + tag);
    }

    private int lastCmHeight = 0;
    private int lastInchHeight = 0;

    /**
     * An empty URL returns early and leaves the current image. A loaded bitmap is made round
     * before display; nothing happens in onBitmapFailed.
     */
    private void loadNetPic(String url, int resId) {

        if (TextUtils.isEmpty(url)) {
            return;
        }
        mIvPic.setVisibility(View.VISIBLE);
        Picasso.with(ContextUtil.getContext())
                .load(url)
                .error(resId)
                .into(new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        Bitmap round = ImageUtils.toRoundBitmap(bitmap);
                        mIvPic.setImageBitmap(round);
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeHolderDrawable) {
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Views are released here; myHandler is nulled as well, and handleMessage already skips
        // work once the activity is no longer alive.
        ButterKnife.reset(this);
        myHandler = null;
    }

    private void SetAgeDay(int day) {

    }

    private void SetAgeMonth(int month) {

    }

    @Override
    public void onHttpCallback(int reqCode, BaseBean data) {

    }


    /**
     * 保存用户信息 有网络状态
     */
    class SaveUserInfoTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Built by uploadUserInfo from the working fields and posted as the profile-edit form.
         */
        private HashMap<String, Object> args;
        private MusicComparator musicComparator = new MusicComparator();

        SaveUserInfoTask(HashMap<String, Object> args) {
            this.args = args;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The loading indicator stays up until onPostExecute, including the second post for
            // unit types.
            showLoading();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                String res = NetUtils.post(WebUrlConfig.URL_EDIT_USERINFO, args);
                LogUtil.log(TAG + " edit res:" + res);
                boolean ret = false;
                if (null != res) {
                    JSONObject json = new JSONObject(res);
                    int status = json.optInt("status");
                    if (status == 0) {
                        User u = JsonParser.parseUserInfo(json.optJSONObject("data"));
                        u.setAvatar(u.getAvatar());
                        u.setBirthday(u.getBirthday());
                        u.setNickname(u.getNickname());
                        u.setHeight(u.getHeight());
                        u.setWeight(u.getWeight());
                        // Replaces the global user with the server's copy, so the unit-type
                        // comparison below runs against that copy.
                        GlobalInfo.setCurrentUser(u);
                        ret = true;
                    }
                }
                if (ret) {
                    HashMap<String, Object> extInfo = new HashMap<String, Object>();
                    if (GlobalInfo.user.getWeightType() != mCurWeightType) {
                        extInfo.put("weightType", mCurWeightType);
                    }
                    if (GlobalInfo.user.getHeightType() != mCurHeightType) {
                        extInfo.put("heightType", mCurHeightType);
                    }
                    if (extInfo.size() > 0) {
                        res = NetUtils.post(WebUrlConfig.URL_EDIT_USER_EXT_INFO, extInfo);
                        if (res != null) {
                            JSONObject json = new JSONObject(res);
                            int status = json.optInt("status");
                            ret = status == 0;
                        } else {
                            ret = false;
                        }
                    }
                }
                return ret;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            hideLoading();
            if (result) {
                String info = getString(R.string.save_data_success);

                GlobalInfo.user.setWeightType(mCurWeightType);
                GlobalInfo.user.setHeightType(mCurHeightType);
                if (GlobalInfo.user.getHeight() != mCurHeight) {
                    GlobalInfo.user.setHeight(mCurHeight);
                }
                if (mCurSelectedBirthday != null && !mCurSelectedBirthday.equals(GlobalInfo.user.getNickname())) {
                    GlobalInfo.user.setBirthday(mCurSelectedBirthday);
                }
                if (GlobalInfo.user.getGender() != mCurGender) {
                    GlobalInfo.user.setGender(mCurGender);
                }

                if (GlobalInfo.user.getHeight() != mCurHeight) {
                    GlobalInfo.user.setHeight(mCurHeight);
                }

                if (GlobalInfo.user.getWeight() != mCurWeight) {
                    GlobalInfo.user.setWeight(mCurWeight);
                }

                DialogUtil.showTips(mContext, info);

                finish();
            } else {
                showUploadErrorDialog();
            }
        }
    }

    /**
     * 上传用户头像
     */
    class UploadPhotoTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * The cropped image file to upload.
         */
        File file;

        UploadPhotoTask(File file) {
            this.file = file;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showLoading();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean ret = false;
            try {
                String res = NetUtils.uploadFile(WebUrlConfig.URL_UPLOAD_IMAGE, file, null);
                LogUtil.log(TAG + " upload photo res:" + res + ",filename:" + file.getName());
                if (null != res) {
                    JSONObject json = new JSONObject(res);
                    int status = json.optInt("status");
                    if (status == 0) {
                        JSONObject data = json.optJSONObject("data");
                        String path = data.optString("filePath");
                        GlobalInfo.user.avatar = path;
                        ret = true;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            // On success the avatar is set to a local file URI of the cropped image and the
            // profile upload starts, which keeps the loading indicator up. On failure the
            // indicator is hidden and the retry dialog appears.
            if (result) {
                GlobalInfo.user.setAvatar("file://" + mPhotoPath);
                uploadUserInfo();
            } else {
                hideLoading();
                showUploadErrorDialog();
            }
        }
    }
}

/*
 * Holds static state for the home scene screen, shared by every instance and kept across screens:
 * the cached album list with its selected position, the album id used when sleep started, a stop
 * flag and a newly bound device. The two clear methods reset the album cache and selection, and
 * the parsed scene music list.
 */
package com.renledex.xiangshui.scenes;

import com.renledex.xiangshui.common.bean.SceneItem;
import com.renledex.xiangshui.common.fragment.BaseFragment;
import com.renledex.xiangshui.devicemanager.Device;
import com.renledex.xiangshui.utils.JsonParser;

import java.util.ArrayList;

/**
 * 首页场景：缓存的场景专辑（JsonParser.parseAlbumInfo 解析），选中的专辑位置，
 * 开始睡眠时使用的专辑，以及新绑定的设备（首页新手引导用）。首页界面由 HomeFragment2 显示。
 */
public class HomeFragment extends BaseFragment {

    /** 场景专辑列表，超过4个时首尾相接循环滑动 */
    public static final ArrayList<SceneItem> sceneItems = new ArrayList<>();
    /** 选中的专辑位置，-1为未选 */
    public static int selectScenePos = -1;
    /** 开始睡眠时使用的专辑id，-1为无 */
    public static long startedAlbumId = -1;
    /** 是否从更多主题页停止了场景 */
    public static boolean stopSceneFromMoreTheme = false;
    /** 新绑定的设备 */
    public static Device bindDevice;

    /**
     * 清除缓存的场景专辑
     */
    public static void clearSceneCache() {
        sceneItems.clear();
        selectScenePos = -1;
    }

    /**
     * 清除缓存的全部场景音乐
     */
    public static void clearAllSceneCache() {
        JsonParser.allSceneMusicData.clear();
    }
}

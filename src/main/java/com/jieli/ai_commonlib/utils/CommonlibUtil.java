/*
 * Two static helpers. One sets the visibility of a menu's alarm and param items from a device
 * feature mask. The other maps speech-result songs to player Music objects.
 */
package com.jieli.ai_commonlib.utils;

import android.view.Menu;
import android.view.MenuItem;

import com.jieli.ai_commonlib.R;
import com.jieli.audio.media_player.Music;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.component.utils.ValueUtil;
import com.jieli.jlAI.bean.JL_Music;

import java.util.ArrayList;
import java.util.List;

/**
 * 公共工具
 */
public class CommonlibUtil {

    /**
     * 按功能配置设置侧边菜单：闹钟项在设备支持闹钟或没有配置（0）时显示，参数项显示
     */
    public static void initMune(Menu menu, int enableConfig) {
        // A null menu, or a menu without these ids, is skipped without error.
        if (menu == null) return;
        MenuItem alarm = menu.findItem(R.id.alarm);
        if (alarm != null) {
            alarm.setVisible(enableConfig == 0 || JL_BluetoothRcsp.isAlarmEnable(enableConfig));
        }
        MenuItem param = menu.findItem(R.id.param);
        if (param != null) {
            param.setVisible(true);
        }
    }

    /**
     * 把语音结果中的歌曲转换为播放器歌曲（列表歌曲，local 1）
     */
    public static List<Music> convertJl_musicToMusic(List<JL_Music> jl_musics) {
        // A null input gives an empty list, never null. Input order is kept.
        List<Music> list = new ArrayList<>();
        if (jl_musics == null) return list;
        for (JL_Music jlMusic : jl_musics) {
            Music music = new Music();
            // The string id is turned into a number by ValueUtil.stringNumToNum.
            music.setId(ValueUtil.stringNumToNum(jlMusic.getId()));
            music.setTitle(jlMusic.getTitle());
            music.setUrl(jlMusic.getUrl());
            music.setCoverUrl(jlMusic.getCoverUrl());
            music.setArtist(jlMusic.getArtist());
            music.setAlbum(jlMusic.getAlbum());
            music.setDuration(jlMusic.getDuration());
            // Every converted track is marked local 1, whatever its url.
            music.setLocal(1);
            list.add(music);
        }
        return list;
    }
}

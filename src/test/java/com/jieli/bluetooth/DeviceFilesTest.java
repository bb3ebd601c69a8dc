package com.jieli.bluetooth;

import static org.junit.Assert.*;

import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic.JL_DevicePath;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic.JL_FileInfoItem;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The speaker's files through the native library; DeviceMusic's 12 and 102 returns. */
public class DeviceFilesTest extends SpeakerTestBase {

    /**
     * Asks for up to three entries at path and gathers the parsed replies. A return of 0 means the
     * request was sent, and settle gives the worker thread time to receive the replies.
     */
    private List<JL_FileInfoItem> list(JL_DevicePath path) throws InterruptedException {
        final List<JL_FileInfoItem> items = new ArrayList<>();
        assertEquals(0, rcsp.getDirFiles(path, 3, false, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(byte[] data) {
                items.addAll(rcsp.getFileItems(data));
            }
        }));
        settle();
        return items;
    }

    @Test
    public void browsesPagesAndPlaysAFile() throws InterruptedException {
        JL_DevicePath path = rcsp.getDeviceRootPath(0);
        // Before any speaker is connected, the same request is refused with 12.
        assertEquals(12, rcsp.getDirFiles(path, 3, false, null));
        connect();
        List<JL_FileInfoItem> root = list(path);
        assertEquals("[Music, hello.mp3, 晚安.mp3]", names(root));
        assertTrue(!root.get(0).isRegFile() && root.get(2).isRegFile());
        // Appending a folder entry moves the path into that folder for the next listing.
        path.append(root.get(0));
        assertEquals("[song A.mp3, song B.mp3, 歌曲.mp3]", names(list(path)));
        // Starting the listing at 3 returns a page holding only the last song of the folder.
        path.setStartIndex(3);
        List<JL_FileInfoItem> page = list(path);
        assertEquals("[歌曲.mp3]", names(page));
        path.append(page.get(0));
        assertEquals(0, rcsp.deviceMusicPlayFile(path, null));
        settle();
        assertEquals("歌曲.mp3", rcsp.getStateInfos().fileNmae);
        assertTrue(rcsp.isDeviceMusicPlay());
        spk.setOnline(JL_BluetoothRcsp.JL_MUSIC_DEVICE_USB, true);
        assertEquals(0, rcsp.deviceMusicSetDevice(JL_BluetoothRcsp.JL_MUSIC_DEVICE_USB, null));
        settle();
        assertEquals(JL_BluetoothRcsp.JL_MUSIC_DEVICE_USB, rcsp.getDeviceMusicDeviceIndex());
        // With the mode index set to -1, listing is refused with 102 even though the speaker is
        // still connected.
        rcsp.setDeviceMusicModeIndex((byte) -1);
        assertEquals(102, rcsp.getDirFiles(path, 3, false, null));
    }

    @Test
    public void parserReadsWholeEntriesOnly() {
        // Two GBK bytes that the parser is expected to decode to 你.
        byte[] gbk = {(byte) 0xC4, (byte) 0xE3};
        byte[] data = {1, 3, (byte) 0xFE, 3,
                3, 0, 0, 1, 2, 2, gbk[0], gbk[1],
                0, 0, 0, 0, 9, 2, 'A', 0,
                1, 0, 0, 0, 7, 9, 'x'};
        List<JL_FileInfoItem> items = rcsp.getFileItems(data);
        // Only two names come back, so the trailing bytes do not form an entry the parser keeps.
        assertEquals("[你, A]", names(items));
        assertEquals(258, items.get(0).getCusterIndex());
        assertTrue(items.get(0).isRegFile() && !items.get(1).isRegFile());
        // A reply of only these four bytes holds no entries and yields an empty list.
        assertEquals(0, rcsp.getFileItems(new byte[]{1, 3, (byte) 0xFE, 0}).size());
    }

    /**
     * Joins the entry names in list order, so a test can compare a whole listing in one assertion.
     */
    private static String names(List<JL_FileInfoItem> items) {
        List<String> names = new ArrayList<>();
        for (JL_FileInfoItem item : items) names.add(item.getFileName());
        return names.toString();
    }
}

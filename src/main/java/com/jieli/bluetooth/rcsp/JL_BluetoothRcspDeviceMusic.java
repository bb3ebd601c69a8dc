/*
 * Adds music-mode control to the RCSP Bluetooth update class it extends, with two ways to reach
 * the device. Simple controls build a 4- or 5-byte frame [1, mode index, command, subcommand (,
 * argument)] and hand it to sendCommandToDevice. Folder browsing and file playback go through
 * native functions that run on the mProfileWorkThread handler and report back through the respond
 * callback. JL_DevicePath holds the chain of JL_FileInfoItem entries from the root to the current
 * entry. The static block loads the native library, the constructor initializes it and finalize
 * releases it, and every frame uses the mode index stored by setDeviceMusicModeIndex, where -1
 * means unset.
 */
package com.jieli.bluetooth.rcsp;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

//music device
public class JL_BluetoothRcspDeviceMusic extends JL_BluetoothUpdateMode {

    //设备类型的模块命令枚举
    public final static byte JL_MUSIC_COMMAND_FILE_TYPE_SET = (byte) 0xff;
    /**
     * As a byte, 0xff above is -1, the same value that marks an unset mode index.
     */
    public final static byte JL_MUSIC_COMMAND_DIR_LIST = (byte) 0xfe;
    /**
     * Command byte values go at index 2 of a frame, and the numbers repeat across groups
     * (FILE_REMOVE and PLAY_CONTROL are both 3), so a value only has meaning with the frame slot
     * it sits in.
     */
    public final static byte JL_MUSIC_COMMAND_FILE_CONTROL = 2;
    public final static byte JL_MUSIC_COMMAND_FILE_REMOVE = 3;
    public final static byte JL_MUSIC_COMMAND_DATA_PUSH = 0;
    public final static byte JL_MUSIC_COMMAND_DATA_ASK = 1;
    public final static byte JL_MUSIC_COMMAND_DEVICE_CONTROL = 6;
    public final static byte JL_MUSIC_COMMAND_PLAY_MODE = 7;
    public final static byte JL_MUSIC_COMMAND_PLAY_CONTROL = 3;
    public final static byte JL_MUSIC_COMMAND_MUSIC_INFO_PUSH = 4;
    public final static byte JL_MUSIC_COMMAND_MUSIC_INFO_PULL = 5;
    public final static byte JL_MUSIC_COMMAND_PLAY_FILE = -3;
    public final static byte JL_MUSIC_COMMAND_PLAY_LOVE = 10;


    /**
     * Subcommands for DEVICE_CONTROL, placed at index 3 of the frame.
     */
    public final static byte JL_MUSIC_COMMAND_DEVICE_PREV = 0;
    public final static byte JL_MUSIC_COMMAND_DEVICE_NEXT = 1;
    public final static byte JL_MUSIC_COMMAND_DEVICE_SET = 2;

    /**
     * Subcommands for FILE_CONTROL, placed at index 3.
     */
    public final static byte JL_MUSIC_COMMAND_FILE_PREV = 0;
    public final static byte JL_MUSIC_COMMAND_FILE_NEXT = 1;
    public final static byte JL_MUSIC_COMMAND_FILE_SELECT = 2;

    /**
     * Subcommands for PLAY_CONTROL; onDeviceCommand compares frame byte 3 against PLAY to set the
     * play flag.
     */
    public final static byte JL_MUSIC_COMMAND_PLAY = 0;
    public final static byte JL_MUSIC_COMMAND_PAUSE = 1;
    public final static byte JL_MUSIC_COMMAND_FORWARD = 2;
    public final static byte JL_MUSIC_COMMAND_BACKWARD = 3;

    public final static byte JL_MUSIC_COMMAND_GET_ID3 = 8;
    public final static byte JL_MUSIC_COMMAND_ID3V1 = 0;
    public final static byte JL_MUSIC_COMMAND_ID3V2 = 1;


    /**
     * Play modes are powers of two (1, 2, 4, 8, 16), so each one fits in the single byte that
     * deviceMusicSetPlayMode sends.
     */
    public static final int JL_PLAY_MODE_ALL_DEVICE = 1;
    public static final int JL_PLAY_MODE_SINGE_DEVICE = 2;
    public static final int JL_PLAY_MODE_SINGE_FILE = 4;
    public static final int JL_PLAY_MODE_SINGE_DEVICE_RANDOM = 8;
    public static final int JL_PLAY_MODE_FOLDER_RECYCLE = 16;
    /**
     * Cast to byte this becomes -1, which deviceMusicSetNextPlayMode sends in place of a concrete
     * mode.
     */
    public final static int JL_SET_NEXT_PLAY_MODE = 0xff;

    public static final int JL_MUSIC_DEVICE_SD1 = 0;
    public static final int JL_MUSIC_DEVICE_SD2 = 1;
    public static final int JL_MUSIC_DEVICE_USB = 2;

    /**
     * Inner (non-static) class, so instances are created through an enclosing music object, as
     * getDeviceRootPath does. mDirs runs from the root entry at index 0 to the current entry last,
     * and mStartIndex is the page start that getDirFiles sends.
     */
    public class JL_DevicePath
    {
        int mDeviceIndex;
        int mStartIndex;
        List<JL_FileInfoItem> mDirs;

        /**
         * Builds a new list, so back or append on the copy leaves the source list alone. The
         * JL_FileInfoItem objects are shared, though, so setCurrentFileName on one path renames
         * the entry in both.
         */
        JL_DevicePath(JL_DevicePath path)
        {
            mDeviceIndex = path.mDeviceIndex;
            mStartIndex = path.mStartIndex;
            mDirs = new ArrayList<>(path.mDirs);
        }

         /**
          * The list is stored as given, so the caller and this path share one list.
          */
         JL_DevicePath(int deviceIndex, int startIndex,List<JL_FileInfoItem> list)
        {
            mDeviceIndex = deviceIndex;
            mStartIndex = startIndex;
            mDirs = list;
        }

         @Override
        public String toString()
        {
            return "JL_DevicePath{" +
                    "mDeviceIndex=" + mDeviceIndex +
                    ", mStartIndex=" + mStartIndex +
                    ", mDirs=" + mDirs +
                    '}';
        }


        /**
         * Returns the deepest entry, or null when the path is empty.
         */
        public JL_FileInfoItem getFileItem()
        {
            if(mDirs.size()==0)
                return null;
            else
                return mDirs.get(mDirs.size()-1);
        }

        /**
         * Appends "/" after every entry, the last one included; for example ROOT, Music, a.mp3
         * gives "ROOT/Music/a.mp3/", and an empty path gives "".
         */
        public String getPathString()
        {
            String path = "";
            for(JL_FileInfoItem item: mDirs)
            {
                path = path + item.getFileName();
                path = path + "/";
            }
            return path;
        }

        /**
         * An empty path counts as a regular file (true).
         */
        public  boolean isRegFile()
        {
            boolean ret = true;
            if(mDirs.size()>0)
            {
                JL_FileInfoItem item = mDirs.get(mDirs.size() - 1);
                ret = item.isRegFile();
            }
            return ret;
        }

        /**
         * Returns "" when the path is empty.
         */
        public  String getFileNameString()
        {
            String ret = "";
            if(mDirs.size()>0)
            {
                JL_FileInfoItem item = mDirs.get(mDirs.size() - 1);
                ret = item.getFileName();
            }
            return ret;
        }


        public int getCurrentPathLevel()
        {
            return mDirs.size();
        }

        /**
         * Needs at least one entry, because an empty list makes get(-1) throw.
         */
        public int getCurrentDirIndex()
        {
            return mDirs.get(mDirs.size() - 1).getCusterIndex();
        }

        /**
         * Null or empty names are ignored. When only the root entry exists, only the name "ROOT"
         * is accepted; deeper paths rename the last entry with any name.
         */
        public void setCurrentFileName(String name)
        {
            if(mDirs.size()>0 && name!=null && name.length()>0)
            {
                if(mDirs.size()==1)
                {
                    if(name.equals("ROOT"))
                    {
                        JL_FileInfoItem item = mDirs.get(mDirs.size() - 1);
                        item.setFileName(name);
                    }
                }
                else
                {
                    JL_FileInfoItem item = mDirs.get(mDirs.size() - 1);
                    item.setFileName(name);
                }

            }

        }


        public JL_DevicePath copy()
        {
            return new JL_DevicePath(this);
        }

        /**
         * Never removes the root entry, so at least one entry stays. The start index is reset to 1
         * even when nothing is removed.
         */
        public void back()
        {
            mStartIndex = 1;
            if(1<mDirs.size())
            {
                mDirs.remove(mDirs.size() - 1);
            }
        }

        /**
         * A new level starts paging again from 1.
         */
        public void append(JL_FileInfoItem item)
        {
            mStartIndex = 1;
            mDirs.add(item);
        }

        public void setStartIndex(int startIndex)
        {
            mStartIndex = startIndex;
        }

        public int getLevel()
        {
            return mDirs.size();
        }
    }

    /**
     * One browse entry: its name, its custer index (sent to native code as a path element) and a
     * regular-file flag. The love flag is not set by the constructor, so it starts false.
     */
    public class JL_FileInfoItem
    {
        private boolean isLove;
        String mFileName;
        int mCusterIndex;
        boolean mIsRegFile;

        public void setLove(boolean love)
        {
            isLove = love;
        }

        public boolean isLove()
        {
            return isLove;
        }

        /**
         * Any non-zero isRegfile means a regular file; 0 means a directory.
         */
        public JL_FileInfoItem(String name,int custerIndex,int isRegfile)
        {
            mFileName = name;
            mCusterIndex = custerIndex;
            mIsRegFile = isRegfile!=0;
        }

        void setFileName(String name)
        {
            mFileName = name;
        }

        public String getFileName()
        {
            return mFileName;
        }

        public int getCusterIndex()
        {
            return mCusterIndex;
        }
        public boolean isRegFile()
        {
            return mIsRegFile;
        }

        @Override
        public String toString() {
            return "JL_FileInfoItem{" +
                    "mFileName='" + mFileName + '\'' +
                    ", mCusterIndex=" + mCusterIndex +
                    ", mIsRegFile=" + mIsRegFile +
                    ", isLove=" + isLove +
                    '}';
        }
    }

    /**
     * -1 until setDeviceMusicModeIndex is called; getDirFiles and deviceMusicPlayFile refuse to
     * run while it is -1.
     */
    private byte mModeIndex = -1;
    private byte mDeviceMusicDeviceIndex = -1;

    /**
     * Changed only by onDeviceCommand and read through isDeviceMusicPlay.
     */
    private boolean play;

    private native int jniModuleInitialize();
    private native void jniModuleFinalize();

    //返回值为列表，类型是JL_FileInfoItem
    private native List<JL_FileInfoItem> getFileInfoItems(byte[] data);
    /**
     * pathIndex holds custer indices from the root down; getDirFiles treats a non-zero return as
     * failure.
     */
    private native int sendGetDirInfoCommand(Object respond, int modeIndex,int pageStartIndex,int pageNumber,int updateDirTreeFlag, int[] pathIndex);
    private native int sendPlayMusicFileRequest(Object respond, int modeIndex, int[] pathIndex);

    static {
        // Runs when the class loads, so the library is present before the constructor calls
        // jniModuleInitialize.
        System.loadLibrary("jlmusic");
    }

    /**
     * encType 1 decodes as GBK and 0 as UTF-16LE (bytes 0x41 0x00 give "A"). Any other value gives
     * "unicode name", and a decoding exception keeps "unknown name".
     */
    String getJavaString(byte[] unicodeData,int encType)
    {
        String ret = "unknown name";

        try
        {
            if(1 == encType)
            {
                ret = new String(unicodeData,"gbk");
            }
            else if(0 == encType)
            {
                ret = new String(unicodeData,"utf-16le");
            }
            else
            {
                ret = "unicode name";
            }
        }
        catch (Exception ex)
        {
            // unsupported encoding: keep the default name
        }

        return ret;
    }


    /**
     * Copies the characters into a new String before building the item, and returns it typed as
     * Object; a null name throws.
     */
    Object createFileInfoItem(String name,int custerIndex,int isRegfile)
    {
        String newName = String.copyValueOf(name.toCharArray());
        return new JL_FileInfoItem(newName,custerIndex,isRegfile);
    }

    /**
     * The parent is built first, then the native module is initialized.
     */
    JL_BluetoothRcspDeviceMusic(Context context)
    {
        super(context);
        jniModuleInitialize();
    }

    @Override
    protected  void finalize()  throws  Throwable
    {
        super.finalize();
        // Native cleanup runs after the parent's finalize has returned.
        jniModuleFinalize();
    }

    public int setDeviceMusicModeIndex(byte modeIndex)
    {
        // No range check and always returns 0; passing -1 puts the object back into the unset
        // state.
        mModeIndex = modeIndex;
        return 0;
    }

    @Override
    public byte getDeviceMusicModeIndex()
    {
        return mModeIndex;
    }

    //非法返回-1
    public byte getDeviceMusicDeviceIndex()
    {
        return mDeviceMusicDeviceIndex;
    }

    public boolean isDeviceMusicMode()
    {
        // The -1 check stops a match when both the current mode and the stored index are -1.
        return getCurrentDeviceMode()==getDeviceMusicModeIndex() && getDeviceMusicModeIndex()!=-1;
    }

    public boolean isDeviceMusicPlay()
    {
        // The flag may still be true from earlier, but it is only reported while the device is in
        // music mode.
        return isDeviceMusicMode() && play;
    }




    @Override
    int onDeviceCommand(byte []commandData,byte []deviceRespondData)
    {
        // Play state is tracked only for frames addressed to the music mode that have at least 4
        // bytes. The frame is always passed on to the parent afterwards.
        if(commandData[1]==getDeviceMusicModeIndex())
        {
            if(commandData.length>3)
            {
                // Masking with 0xff reads the byte as unsigned before it is compared with the
                // command constants.
                int command = commandData[2]&0xff;
                if(command == JL_MUSIC_COMMAND_PLAY_CONTROL)
                {
                    // Only JL_MUSIC_COMMAND_PLAY marks the device as playing. Pause, forward and
                    // backward all clear the flag.
                    play = (commandData[3] & 0xff) == JL_MUSIC_COMMAND_PLAY;
                }
            }

        }
        return super.onDeviceCommand(commandData,deviceRespondData);
    }

    @Override
    public void setDeviceMusicDeviceIndex(byte index)
    {
        // Stored without any check; -1 is the unset value that the getter reports.
        mDeviceMusicDeviceIndex  = index;
    }


    //获取下一个层级
    public List<JL_FileInfoItem> getFileItems(byte[] commandData)
    {
        // A 4-byte frame carries no entries, so an empty list is returned without calling native
        // code. Otherwise the native result is copied into a new ArrayList that the caller owns.
        List<JL_FileInfoItem> list = new ArrayList<>();
        if (4 == commandData.length)
            return list;

        return new ArrayList<>(getFileInfoItems(commandData));
    }

    public JL_DevicePath getDeviceRootPath(int deviceIndex)
    {
        // The root is a directory entry named "ROOT" with custer index 0, and its paging starts at
        // 1.
        JL_FileInfoItem fileItem = new JL_FileInfoItem("ROOT",0,0);
        List<JL_FileInfoItem> list = new ArrayList<>();
        list.add(fileItem);
        return new JL_DevicePath(deviceIndex,1,list);
    }

    public JL_DevicePath copy(JL_DevicePath devicePath)
    {
        // Same result as devicePath.copy().
        return new JL_DevicePath(devicePath);
    }

    //获取当前层级的目录或者文件
    @Deprecated
    public int getDirFiles(final JL_DevicePath devicePath,final int pageItemNum,final boolean updateCache,final JL_BluetoothRcspRespond respond)
    {

        // Returns 12 when mRcspState is false, 102 when the mode index is unset, and 0 once the
        // request is posted. The listing itself arrives through respond.
        int status = 0;
        do
        {
            if(!mRcspState)
            {
                status = 12;
                break;
            }
            if(-1 ==mModeIndex)
            {
                status = 102;
                break;
            }

            // The path is read when the task is posted, so later changes to devicePath (back,
            // append) do not reach this request.
            int currentItemNum = devicePath.mDirs.size();
            // For example, entries ROOT (custer 0) and Music (custer 25) give pathIndex [0, 25].
            final int []pathIndex = new int[currentItemNum];
            for(int i=0;i<currentItemNum;i++)
            {
                pathIndex[i] = devicePath.mDirs.get(i).mCusterIndex;
            }
            final int startIndex = devicePath.mStartIndex;
            mProfileWorkThread.handler().post(new Runnable() {
                @Override
                public void run() {
                    // mModeIndex is read when the task runs, not when it is posted. updateCache is
                    // sent as 1 or 0.
                    int temp = sendGetDirInfoCommand(respond,mModeIndex,startIndex,pageItemNum,updateCache?1:0,pathIndex);
                    // A failed native send is reported as respond.onRespond(1, 0), but only when a
                    // callback was given.
                    if(0!=temp && null!=respond)
                    {
                        respond.onRespond(1,0);
                    }
                }
            });
        }while(false);

        return status;
    }

    //打开文件
    public int deviceMusicPlayFile(final JL_DevicePath devicePath,final JL_BluetoothRcspRespond respond)
    {

        // Same 12, 102 or 0 statuses as getDirFiles.
        int status = 0;

        do
        {
            if(!mRcspState)
            {
                status = 12;
                break;
            }

            if(-1 ==mModeIndex)
            {
                status = 102;
                break;
            }

            final int []path = new int[1];
            // Only the last entry's custer index is sent, as a one-element array, and the path
            // must not be empty.
            path[0] = devicePath.mDirs.get(devicePath.mDirs.size()-1).mCusterIndex;

            mProfileWorkThread.handler().post(new Runnable() {
                @Override
                public void run() {
                    // The native return value is ignored, so any result reaches the caller only
                    // through respond.
                    sendPlayMusicFileRequest(respond,mModeIndex,path);
                }
            });

        }while(false);

        return status;
    }


    /**
     * The caller's array is passed straight to the posted task, so changes made to it before the
     * task runs are sent.
     */
    public int deviceMusicPlayFile(final int[] path,final JL_BluetoothRcspRespond respond)
    {
        int status = 0;

        do
        {
            if(!mRcspState)
            {
                status = 12;
                break;
            }

            if(-1 ==mModeIndex)
            {
                status = 102;
                break;
            }

            mProfileWorkThread.handler().post(new Runnable() {
                @Override
                public void run() {
                    sendPlayMusicFileRequest(respond,mModeIndex,path);
                }
            });

        }while(false);

        return status;
    }



    //设置上一个索引
    public int deviceMusicSetPrevDevice(JL_BluetoothRcspRespond respond)
    {
        // Unlike the native requests, there is no mode or connection check here; the status comes
        // from sendCommandToDevice, and an unset mode index goes out as -1 in byte 1.
        byte []command = new byte[4];
        command[0] = 1;
        command[1] = getDeviceMusicModeIndex();
        command[2] = JL_MUSIC_COMMAND_DEVICE_CONTROL;
        command[3] = JL_MUSIC_COMMAND_DEVICE_PREV;

        return sendCommandToDevice(command,respond);
    }

    //设置下一个索引
    public int deviceMusicSetNextDevice(JL_BluetoothRcspRespond respond)
    {
        byte []command = new byte[4];
        command[0] = 1;
        command[1] = getDeviceMusicModeIndex();
        command[2] = JL_MUSIC_COMMAND_DEVICE_CONTROL;
        command[3] = JL_MUSIC_COMMAND_DEVICE_NEXT;

        return sendCommandToDevice(command,respond);
    }

    //设置当前设备
    public int deviceMusicSetDevice(int deviceIndex,JL_BluetoothRcspRespond respond)
    {
        byte []command = new byte[5];
        command[0] = 1;
        command[1] = getDeviceMusicModeIndex();
        command[2] = JL_MUSIC_COMMAND_DEVICE_CONTROL;
        command[3] = JL_MUSIC_COMMAND_DEVICE_SET;
        // deviceIndex is cut to one byte, so only values 0 to 255 keep their meaning (for example
        // JL_MUSIC_DEVICE_USB is 2).
        command[4] = (byte)deviceIndex;

        return sendCommandToDevice(command,respond);
    }


    //播放模式控制
    public int deviceMusicSetPlayMode(int playMode,JL_BluetoothRcspRespond respond)
    {
        byte []command = new byte[4];
        command[0] = 1;
        command[1] = getDeviceMusicModeIndex();
        command[2] = JL_MUSIC_COMMAND_PLAY_MODE;
        // For example, JL_PLAY_MODE_FOLDER_RECYCLE (16) is sent as 0x10.
        command[3] = (byte)playMode;

        return sendCommandToDevice(command,respond);
    }

    //循环播放的几种模式
    public int deviceMusicSetNextPlayMode(JL_BluetoothRcspRespond respond)
    {
        byte []command = new byte[4];
        command[0] = 1;
        command[1] = getDeviceMusicModeIndex();
        command[2] = JL_MUSIC_COMMAND_PLAY_MODE;
        command[3] = (byte)JL_SET_NEXT_PLAY_MODE;

        return sendCommandToDevice(command,respond);
    }


    //设备播放
    public int deviceMusicPlay(JL_BluetoothRcspRespond respond)
    {
        byte []command = new byte[4];
        command[0] = 1;
        command[1] = getDeviceMusicModeIndex();
        command[2] = JL_MUSIC_COMMAND_PLAY_CONTROL;
        // This method does not change play; the flag only changes in onDeviceCommand.
        command[3] = JL_MUSIC_COMMAND_PLAY;

        return sendCommandToDevice(command,respond);
    }

    //设备暂停播放
    public int deviceMusicPause(JL_BluetoothRcspRespond respond)
    {
        byte []command = new byte[4];
        command[0] = 1;
        command[1] = getDeviceMusicModeIndex();
        command[2] = JL_MUSIC_COMMAND_PLAY_CONTROL;
        command[3] = JL_MUSIC_COMMAND_PAUSE;
        return sendCommandToDevice(command,respond);
    }

    //设备上一首
    public int deviceMusicPlayPrev(JL_BluetoothRcspRespond respond)
    {
        byte []command = new byte[4];
        command[0] = 1;
        command[1] = getDeviceMusicModeIndex();
        // Previous and next use FILE_CONTROL (2), not PLAY_CONTROL, so onDeviceCommand's play
        // tracking does not react to these frames.
        command[2] = JL_MUSIC_COMMAND_FILE_CONTROL;
        command[3] = JL_MUSIC_COMMAND_FILE_PREV;
        return sendCommandToDevice(command,respond);
    }

    //设备下一首
    public int deviceMusicPlayNext(JL_BluetoothRcspRespond respond)
    {
        byte []command = new byte[4];
        command[0] = 1;
        command[1] = getDeviceMusicModeIndex();
        command[2] = JL_MUSIC_COMMAND_FILE_CONTROL;
        command[3] = JL_MUSIC_COMMAND_FILE_NEXT;
        return sendCommandToDevice(command,respond);
    }

    //设备快进
    public int deviceMusicPlayForward(JL_BluetoothRcspRespond respond)
    {
        byte []command = new byte[4];
        command[0] = 1;
        command[1] = getDeviceMusicModeIndex();
        command[2] = JL_MUSIC_COMMAND_PLAY_CONTROL;
        // Forward and backward share PLAY_CONTROL with play and pause, so a frame seen by
        // onDeviceCommand with these subcommands clears the play flag.
        command[3] = JL_MUSIC_COMMAND_FORWARD;
        return sendCommandToDevice(command,respond);
    }

    //设备快退
    public int deviceMusicPlayBackward(JL_BluetoothRcspRespond respond)
    {
        byte []command = new byte[4];
        command[0] = 1;
        command[1] = getDeviceMusicModeIndex();
        command[2] = JL_MUSIC_COMMAND_PLAY_CONTROL;
        command[3] = JL_MUSIC_COMMAND_BACKWARD;
        return sendCommandToDevice(command,respond);
    }
}

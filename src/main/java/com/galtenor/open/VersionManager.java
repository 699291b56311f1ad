package com.galtenor.open;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Xml;

import com.galtenor.kxqp.sdk.GameSdk;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 版本管理类. 主要用于.
 * 1. 查询各app版本信息, 查询meta数据.
 * 2. 检查本地文件信息, 转移.
 */
public class VersionManager {

    /**
     * 游戏显示信息标记
     */
    public static final int F_SHOW_NOTIFY = 0x01;
    /**
     * 下载完毕通知栏可清除
     */
    public static final int F_NOTIFY_CLEARABLE = 0x02;
    /**
     * 游戏支持非wifi网络下载
     */
    public static final int F_NOWIFI_DOWNLOAD = 0x04;
    /**
     * wifi自动下载标记
     */
    public static final int F_WIFI_AUTO_DOWNLOAD = 0x08;

    /**
     * 默认flag
     */
    public static final int F_DEFAULT = 0;

    /**
     * 升级通知标记
     */
    public static final int F_UPGRADE_NOTIFICATION = 0x4000;

    /**
     * 自动下载
     */
    public static final int UF_AUTO_DLOAD = 1;
    /**
     * 当前为wifi网络
     */
    public static final int UF_WIFI = 2;

    /**
     * 未开始下载
     */
    public static final int DS_IDLE = 0;
    /**
     * 已经下载完毕
     */
    public static final int DS_DONE = 1;
    /**
     * 正在下载
     */
    public static final int DS_ONGOING = 2;

    private final String TAG = "VersionManager";
    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static VersionManager instance = null;

    /**
     * Must be set through setContext or pkInit before use; nearly every method below builds paths
     * or opens preferences from it without checking it for null.
     */
    private Context context = null;

    /**
     * Cached user id. getUserId fills it from preferences or from the server, and once it is
     * non-null later calls return it without a new lookup.
     */
    private String uid = null;
    private Object mGetUserSync = new Object(); //getUserId同步锁

    /**
     * Created at most once by pkInit to watch the new package file; because it stays non-null
     * afterwards, repeated pkInit calls do not start a second listener.
     */
    private FileListener deleteListener = null;

    private Object mTransferSync = new Object(); //startTransfer同步锁

    private VersionManager() {
    }

    /**
     * The method is synchronized, so two threads calling it first at the same time cannot create
     * two instances.
     */
    public synchronized static VersionManager getInstance() {
        if (instance == null) {
            instance = new VersionManager();
        }
        return instance;
    }

    /*
     * Sets context
     */
    public void setContext(Context context) {
        // GameUtil gets the same context only when it has none yet, so a context already set there
        // is kept.
        this.context = context;
        if (GameUtil.getIntance().getContext() == null) {
            GameUtil.getIntance().setContext(context);
        }
    }
    /**
     * 获取下载状态
     * @param gameId
     * @return null,没有下载; GameDetail, 正在下载或已下载
     */
    public GameDetail getDownloadState(String gameId) {
        // External storage paths are added first, so a config found there is returned before one
        // in /data for the same game.
        List<String> downloadingPath = new ArrayList<String>();
        List<String> readyPath = new ArrayList<String>();
        String packageName = context.getPackageName();

        if (GameUtil.getIntance().hasExternalStorage()) {
            downloadingPath.add(
                    Environment.getExternalStorageDirectory().getPath()
                    + "/." + packageName + "/game_res/3rd/downloading/"
            );
            readyPath.add(
                    Environment.getExternalStorageDirectory().getPath()
                    + "/." + packageName + "/game_res/3rd/ready/config/"
            );
        }

        downloadingPath.add("/data/data/" + packageName + "/game_res/3rd/downloading/");
        readyPath.add("/data/data/" + packageName + "/game_res/3rd/ready/config/");

        // Downloading configs are searched before ready ones, so a game that has both an
        // unfinished and a finished config is reported as DS_ONGOING.
        for (String path : downloadingPath) {//遍历下载目录
            File dir = new File(path);
            File[] fileList;
            GameDetail detail;
            if (!dir.exists()) {
                continue;
            }

            Log.d(TAG, "searching downloading dir " + path);
            fileList = dir.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String fname) {
                    return fname.endsWith(".cfg");
                }
            });

            for (File file : fileList) {
                detail = parseLocalConfig(file.getPath());
                // A downloading config that fails to parse is skipped and left on disk, unlike the
                // ready loop below, which deletes it.
                if (detail != null && detail.gameId.equals(gameId)) {
                    detail.downloadStatus = DS_ONGOING;
                    return detail;
                }
            }
        }

        for (String path : readyPath) {//遍历已下载目录
            File dir = new File(path);
            File[] fileList;
            GameDetail detail;
            if (!dir.exists()) {
                continue;
            }

            Log.d(TAG, "searching ready dir " + path);
            fileList = dir.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String fname) {
                    return fname.endsWith(".cfg");
                }
            });

            for (File file : fileList) {
                detail = parseLocalConfig(file.getPath());
                if (detail == null) {//无效config文件,删除
                    file.delete();
                    continue;
                }
                if (detail.gameId.equals(gameId)) {
                    // A ready config counts only while the package file it names still exists;
                    // otherwise the config is deleted and the scan goes on, so a later config for
                    // the same game can still match.
                    if (new File(detail.savePath).exists()) {
                        detail.downloadStatus = DS_DONE;
                        return detail;
                    } else {//确认下载好的游戏apk不存在,删除相关配置文件
                        file.delete();
                    }
                }
            }
        }
        // Reached when no directory exists or no config names this gameId, which callers read as
        // "not downloaded".
        return null;
    }
    /**
     * Moves the ready package of gameId from 3rd/ready into 3rd, choosing external storage or
     * /data by free space, then records it as the extracted game, runs dex optimisation and
     * removes the same library from the other root. Returns the updated detail, or null when
     * nothing matches, the game is running, the move fails or an exception is thrown. Being
     * synchronized keeps two moves on this instance from overlapping, and the conveying flag is
     * removed on every return path.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public synchronized GameDetail convey(String gameId) {
        try {
            // The flag is created before any file is touched, so isConveying reports true for the
            // whole move.
            createConveyingFlag();
            GameUtil util = GameUtil.getIntance();
            String packageName = context.getPackageName();
            List<String> readyDir = new ArrayList<String>();

            // 先从data目录查找完成包.
            readyDir.add("/data/data/" + packageName + "/game_res/3rd/ready/");
            if (GameUtil.getIntance().hasExternalStorage()) {
                readyDir.add(Environment.getExternalStorageDirectory().getPath()
                        + "/." + packageName + "/game_res/3rd/ready/");
            }

            // The search ends at the first config whose move leaves both the new config and the
            // package in place; a config whose move falls short lets the loop try the next one.
            for (String path : readyDir) {
                File p = new File(path + "config/");
                if (!p.exists()) {
                    continue;
                }

                Log.d(TAG, "searching dir " + path);
                File[] fileList = p.listFiles(new FilenameFilter() {

                    @Override
                    public boolean accept(File dir, String fname) {
                        return fname.endsWith(".cfg");
                    }
                });


                for (File file : fileList) {
                    GameDetail detail = parseLocalConfig(file.getPath());
                    // A match needs a parsed config with a package path, the right game id, an
                    // existing package file, and the game not marked as running in
                    // excl_lb_gameInfo.
                    if (detail != null && null != detail.savePath && detail.gameId.equals(gameId)
                         && new File(detail.savePath).exists() && !gameRunning(gameId)) {
                        // Other processes are stopped before the package is moved or its config
                        // rewritten.
                        util.killThirdProcesses();
                        // sdFree stays 0 when there is no external storage, so sdFree <= required
                        // always holds and the /data branch below is taken.
                        long required, dataFree, sdFree = 0;
                        String sdpath = null, cfgDest, apkDest;

                        if (util.hasExternalStorage()) {//首先判断sd卡的空间
                             sdpath = GameJNI.getExternalStorageDirectory();
                            sdFree = GameUtil.getFreeSpace(sdpath);
                        }

                        dataFree = GameUtil.getFreeSpace("/data/");
                        // Space needed is the config size plus the package size; for example, a 1
                        // KB config and a 30 MB package need about 30 MB.
                        required = file.length() + new File(detail.savePath).length();

                        Log.d(TAG, "required=" + required + ", dataFree=" + dataFree + ", sdFree=" + sdFree);
                        // Dropping "ready/" maps a path such as .../game_res/3rd/ready/jar/abc.jar
                        // to .../game_res/3rd/jar/abc.jar; the root is swapped just below.
                        cfgDest = file.getPath().replace("/3rd/ready/", "/3rd/");
                        apkDest = detail.savePath.replace("/3rd/ready/", "/3rd/");

                        //sd空间不足且包不在sd上时迁移到data目录
                        if (sdFree <= required && (null == sdpath || !detail.savePath.startsWith(sdpath))) {
                            // Taken when external free space is no more than required and the
                            // package is not already on external storage. Only the part from
                            // /game_res/ on is kept and placed under the /data root; for example,
                            // with 20 MB free on external storage and a 30 MB package in /data,
                            // the package stays in /data.
                            cfgDest = "/data/data/" + packageName + cfgDest.substring(cfgDest.indexOf("/game_res/"));
                            apkDest = "/data/data/" + packageName + apkDest.substring(apkDest.indexOf("/game_res/"));
                        } else {//否则迁移到sd目录
                            // Taken when external storage has more room than required, or when the
                            // package already sits there, even if space there is short.
                            cfgDest = GameJNI.getExternalStorageDirectory()
                                    + "/." + packageName + cfgDest.substring(cfgDest.indexOf("/game_res/"));
                            apkDest = GameJNI.getExternalStorageDirectory()
                                    + "/." + packageName + apkDest.substring(apkDest.indexOf("/game_res/"));
                        }

                        Log.d(TAG, "conveying gameId " + gameId + " cfg=" + file.getPath()
                                + " to " + cfgDest);
                        // Both parent folders are created first, because neither renameTo nor the
                        // copy creates missing directories.
                        new File(cfgDest).getParentFile().mkdirs();
                        new File(apkDest).getParentFile().mkdirs();

                        File apkDestFile = new File(apkDest);
                        File apkOrigFile = new File(detail.savePath);
                        // Any file left at the destination is removed first so the rename or copy
                        // below does not meet an existing file.
                        apkDestFile.delete();
                        Log.d(TAG, "detail.savePath=" + detail.savePath + ", exist=" + new File(detail.savePath).exists());
                        // The first five characters of each path decide whether both sit under the
                        // same root. Two /data paths are renamed in place; a /data path and an
                        // external path, such as /data/data/... and /storage/..., differ in
                        // "/data" versus "/stor" and are copied and the source deleted, because
                        // File.renameTo cannot move a file between file systems.
                        if (detail.savePath.substring(0, 5).equals(apkDest.substring(0, 5))) {
                            apkOrigFile.renameTo(apkDestFile);
                            // When the rename did not produce the destination file, the old config
                            // and package stay in ready/ and the method returns null.
                            if (!apkDestFile.exists()) {
                                rmConveyingFlag();
                                return null;
                            }
                        } else {// data && sd
                            util.copyFile(apkOrigFile, apkDestFile);
                            apkOrigFile.delete();
                        }
                        // savePath has to point at the moved package before the config is written.
                        // The full=false form leaves out url, patch and adl, and writes nmd5 into
                        // both omd5 and nmd5.
                        detail.savePath = apkDest;
                        generateCfgFile(cfgDest, detail, false);
                        // The ready config is removed only after the new config has been written.
                        file.delete();

                        // 确定不为空才继续操作
                        if (new File(cfgDest).exists() && new File(apkDest).exists()) {
                            // From API 11 the file is opened in multi-process mode so the app's
                            // other processes see the values written here.
                            SharedPreferences uInfoPref = context.getSharedPreferences("excl_lb_extractInfo",
                                    Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE :
                                            Context.MODE_MULTI_PROCESS);
                            String extractedGid = uInfoPref.getString("gid", null);
                            // The extract record is overwritten only when none exists or it
                            // already belongs to this game, so a record for a different game is
                            // kept.
                            if (extractedGid == null || detail.gameId.equals(extractedGid)) {
                                SharedPreferences.Editor editor = uInfoPref.edit();
                                editor.putString("components",detail.gameLib + ".cfg");
                                // resExtracted keeps the path up to and including game_res/; for
                                // example, /data/data/pkg/game_res/3rd/jar/abc.jar gives
                                // /data/data/pkg/game_res/. Readers append 3rd/config/ and the
                                // components name to find the config again.
                                editor.putString("resExtracted", detail.savePath.
                                        substring(0, detail.savePath.indexOf("3rd/")));
                                editor.putString("gid", detail.gameId);
                                editor.commit();
                            }
                            Log.d(TAG, "dexopting after convey...");
                            // Optimised output and native libraries always go under
                            // /data/data/<package>/gameplugins/<gameLib>, wherever the package
                            // itself ended up.
                            String gamePluginDataDir = "/data/data/" + context.getPackageName() + "/gameplugins/" + detail.gameLib;
                            String gamePluginLibDir = gamePluginDataDir + "/lib";
                            File pluginLibDir = new File(gamePluginLibDir);
                            pluginLibDir.mkdirs();
                            GameSdk.getInstance().doDexOpt(detail.savePath, gamePluginDataDir, gamePluginLibDir);

                            // The other root is cleaned: a package in /data with external storage
                            // present clears external 3rd; a package off /data clears /data 3rd; a
                            // /data package with no external storage clears nothing.
                            String checkdir = null;
                            if (detail.savePath.startsWith("/data") && util.hasExternalStorage()) {
                                checkdir = Environment.getExternalStorageDirectory().getPath()
                                        + "/." + packageName + "/game_res/3rd/";
                            } else if (!detail.savePath.startsWith("/data")) {
                                checkdir = "/data/data/" + packageName + "/game_res/3rd/";
                            }
                            if(null != checkdir){
                                // removeOldVersion deletes files only when that root holds a
                                // config for the library.
                                removeOldVersion(checkdir, detail.gameLib);
                            }
                            rmConveyingFlag();
                            return detail;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // On any exception the flag is removed here and again below; deleting a missing flag
            // does nothing.
            rmConveyingFlag();
            e.printStackTrace();
        }
        rmConveyingFlag();
        return null;
    }
    /**
     * 是否需要迁移文件
     * @return
     */
    public boolean needConvey() {
        // Returns true as soon as any ready config in /data or on external storage parses and
        // names an existing package. Unlike convey, it does not check the game id or whether a
        // game is running.
        File p;
        String packageName = context.getPackageName();
        GameUtil util = GameUtil.getIntance();
        List<String> readyDir = new ArrayList<>();
        readyDir.add("/data/data/" + packageName + "/game_res/3rd/ready/");
        if (util.hasExternalStorage()) {
            readyDir.add(Environment.getExternalStorageDirectory().getPath()
                    + "/." + packageName + "/game_res/3rd/ready/");
        }

        for (String path : readyDir) {
            p = new File(path + "config/");
            if (!p.exists()) {
                continue;
            }

            Log.d(TAG, "searching dir " + path);
            File[] fileList = p.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String fname) {
                    return fname.endsWith(".cfg");
                }
            });


            for (File file : fileList) {
                GameDetail detail = parseLocalConfig(file.getPath());
                if (detail != null && new File(detail.savePath).exists()) {
                        return true;
                    }
                }
        }
        return false;
    }
    /**
     * Moves every ready package whose game is not running into 3rd on the same root, by rename
     * only. Unlike convey(String) it has no free-space check, no copy between roots and no return
     * value. Each moved package is recorded as extracted, optimised, and removed from the other
     * root in the same way.
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public synchronized void convey() {
        createConveyingFlag();
        String packageName = context.getPackageName();
        File p;
        GameUtil util = GameUtil.getIntance();
        List<String> readyDir = new ArrayList<String>();

        // 先从data目录查找完成包.
        readyDir.add("/data/data/" + packageName + "/game_res/3rd/ready/");
        if (GameUtil.getIntance().hasExternalStorage()) {
            readyDir.add(Environment.getExternalStorageDirectory().getPath()
                    + "/." + packageName + "/game_res/3rd/ready/");
        }

        for (String path : readyDir) {
            p = new File(path + "config/");
            if (!p.exists()) {
                continue;
            }

            Log.d(TAG, "searching dir " + path);
            File[] fileList = p.listFiles(new FilenameFilter() {

                @Override
                public boolean accept(File dir, String fname) {
                    return fname.endsWith(".cfg");
                }
            });


            for (File file : fileList) {
                GameDetail detail = parseLocalConfig(file.getPath());
                if (detail != null && detail.savePath != null && new File(detail.savePath).exists() && !gameRunning(detail.gameId)) {
                        util.killThirdProcesses();

                        String cfgDest, apkDest;
                        // Source and destination differ only by the removed "ready/" segment, so
                        // both stay on the same storage root.
                        cfgDest = file.getPath().replace("/3rd/ready/", "/3rd/");
                        apkDest = detail.savePath.replace("/3rd/ready/", "/3rd/");

                    new File(detail.savePath).renameTo(new File(apkDest));
                    // When the rename did not produce the destination file, this config is left
                    // unchanged and the loop moves on to the next one.
                    if (!new File(apkDest).exists()) {
                        rmConveyingFlag();
                    } else {
                        detail.savePath = apkDest;
                        // The new config is written only after savePath is updated, and the ready
                        // config is deleted after that.
                        generateCfgFile(cfgDest, detail, false);
                        file.delete();

                        SharedPreferences uInfoPref = context.getSharedPreferences("excl_lb_extractInfo",
                                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE :
                                        Context.MODE_MULTI_PROCESS);
                        String extractedGid = uInfoPref.getString("gid", null);
                        // As in convey(String), an extract record that belongs to a different game
                        // is not replaced.
                        if (extractedGid == null || detail.gameId.equals(extractedGid)) {
                            SharedPreferences.Editor editor = uInfoPref.edit();
                            editor.putString("components", detail.gameLib + ".cfg");
                            editor.putString("resExtracted",detail.savePath.
                                    substring(0, detail.savePath.indexOf("3rd/")));
                            editor.putString("gid",detail.gameId);
                            editor.commit();
                        }
                        Log.d(TAG, "dexopting after convey...");
                        String gamePluginDataDir =  "/data/data/" + context.getPackageName()
                                + "/gameplugins/" + detail.gameLib;
                        String gamePluginLibDir = gamePluginDataDir + "/lib";
                        File pluginLibDir = new File(gamePluginLibDir);
                        pluginLibDir.mkdirs();
                        GameSdk.getInstance().doDexOpt(detail.savePath,gamePluginDataDir,gamePluginLibDir);
                        // Picks the other root to clean using the same three cases as
                        // convey(String).
                        String checkdir = null;
                        if (detail.savePath.startsWith("/data") && util.hasExternalStorage()) {
                            checkdir = Environment.getExternalStorageDirectory().getPath()
                                    + "/." + packageName + "/game_res/3rd/";
                        } else if (!detail.savePath.startsWith("/data")) {
                            checkdir = "/data/data/" + packageName + "/game_res/3rd/";
                        }
                        if(null != checkdir){
                            removeOldVersion(checkdir, detail.gameLib);
                        }
                    }
                }
            }
        }
        // Removes the flag once all ready configs have been processed.
        rmConveyingFlag();
    }
    /**
     * Builds a GameDetail from the last ginfo element of a config file. Returns null when the file
     * is missing or empty, or when an error stops parsing before any ginfo element is read. Parse
     * and number errors are only logged, so a detail built before an error is still returned.
     */
    public GameDetail parseLocalConfig(String path) {
        String url, omd5, nmd5, level, metaVersion, forceUpdate, gameId, version, gameName, gameLib,
                savePath, sSize, md5, sflag, notifyTitle, notifyMsg, sPatch, sAutodl;
        long size;
        boolean patch, autodl;
        GameDetail detail = null;
        File f = new File(path);

        Log.d(TAG, "parseLocalConfig:" + path+" exists="+f.exists());
        if (!f.exists()) {
            return detail;
        }

        // The whole file is read into memory and decoded as UTF-8 before parsing.
        ByteArrayOutputStream cfgBody = new ByteArrayOutputStream();
        String xml = null;
        try {
            InputStream input = new FileInputStream(f);
            byte[] buf = new byte[1024];
            int bytesRead;
            // The > 0 test ends the loop at end of stream, where read returns -1.
            while ((bytesRead = input.read(buf)) > 0) {
                cfgBody.write(buf, 0, bytesRead);
            }
            input.close();
            xml = cfgBody.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }

        ByteArrayInputStream tInputStringStream = null;

        if(xml == null || xml.length() == 0){
            return detail;
        }
        try {
            if(xml!=null && (!xml.trim().equals(""))){
                byte[] bytes = xml.getBytes();
                tInputStringStream  = new ByteArrayInputStream (bytes);
            }
        } catch (Exception e){
            Log.d(TAG,"parseLocalConfig e"+e);
            e.printStackTrace();
            return null;
        }
        XmlPullParser parser = Xml.newPullParser();
        try {
            int eventType;
            parser.setInput(tInputStringStream, "UTF-8");
            eventType = parser.getEventType();
            while(eventType != XmlPullParser.END_DOCUMENT) {
                String name;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (name.equalsIgnoreCase("ginfo")) {
                            gameId = parser.getAttributeValue(null, "id");
                            version = parser.getAttributeValue(null, "version");
                            gameName = parser.getAttributeValue(null, "name");
                            gameLib = parser.getAttributeValue(null, "abbr");
                            savePath = parser.getAttributeValue(null, "savepath");
                            url = parser.getAttributeValue(null, "url");
                            sPatch = parser.getAttributeValue(null, "patch");
                            omd5 = parser.getAttributeValue(null, "omd5");
                            nmd5 = parser.getAttributeValue(null, "nmd5");
                            md5 = parser.getAttributeValue(null, "dmd5");

                            sSize = parser.getAttributeValue(null, "size");
                            // A missing size is read as 0.
                            if(null == sSize)sSize = "0";
                            sflag = parser.getAttributeValue(null, "flag");
                            // A missing flag gives 0 (F_DEFAULT); a non-numeric flag throws, is
                            // caught below, and leaves no detail for this element.
                            int flag = 0;
                            if (sflag != null) {
                                flag = Integer.parseInt(sflag);
                            }
                            notifyTitle = parser.getAttributeValue(null, "ntftitle");
                            notifyMsg = parser.getAttributeValue(null, "ntfmsg");
                            // Missing level, metaversion and gfup each default to "1".
                            level = parser.getAttributeValue(null, "level");
                            if(level == null){
                                level = "1";
                            }

                            metaVersion = parser.getAttributeValue(null, "metaversion");
                            if (metaVersion == null) {
                                metaVersion = "1";
                            }

                            forceUpdate = parser.getAttributeValue(null,"gfup");
                            if(forceUpdate ==  null){
                                forceUpdate = "1";
                            }

                            // patch and autodl are true only when their attribute is exactly "1".
                            patch = sPatch != null && sPatch.equals("1");
                            sAutodl = parser.getAttributeValue(null, "adl");
                            autodl = sAutodl != null && sAutodl.equals("1");

                            // savePath无效时按config路径推测jar文件路径
                            if (savePath == null || !new File(savePath).exists()) {
                                // Guesses the package from the config's own path; for example,
                                // .../3rd/ready/config/abc.cfg gives .../3rd/ready/jar/abc.jar,
                                // which is used only if that file exists.
                                String tmp = path.replace("/config/", "/jar/");
                                tmp = tmp.substring(0, tmp.lastIndexOf('.')) + "";
                                String apkGuess = tmp + ".jar";
                                if (new File(apkGuess).exists()) {
                                    savePath = apkGuess;
                                }
                            }
                            Log.d(TAG, "gameId=" + gameId + " version=" + version+" level="+level+" gameLib="+gameLib);
                            // size must be numeric; a bad value throws here and is caught below,
                            // leaving no detail for this element.
                            size = Long.parseLong(sSize);
                            // The path that was read becomes cfgPath, so callers can later delete
                            // or rewrite this exact file.
                            detail = new GameDetail(gameId, gameLib, gameName,
                                    url, savePath, path, size,
                                    version, level, metaVersion,forceUpdate, patch,
                                    omd5, nmd5, md5, autodl, flag, notifyTitle, notifyMsg);
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
            tInputStringStream.close();
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return detail;
    }

    /**
     * Reads the config bundled in the APK assets: first extract/3rd/config/<package>.cfg, and
     * otherwise the single file in that folder when it holds exactly one. Returns null when
     * neither is found or an error comes before any ginfo element.
     */
    public GameDetail parseInApkConfig(String apkPath) {
        GameDetail detail = null;
        try {
            AssetManager am = context.getResources().getAssets();
            String packageName = context.getPackageName();
            InputStream configIs = null;
            try {
                // AssetManager.open throws when the asset is missing; the exception is ignored so
                // that configIs stays null and the folder listing is tried.
                configIs = am.open("extract/3rd/config/" + packageName + ".cfg");
            } catch (Exception e) {
            }
            if (configIs == null) {
                String[] fileList = am.list("extract/3rd/config");
                Log.d(TAG, "parseInApkConfig size=" + fileList.length);
                if (fileList.length == 1) {
                    configIs = am.open("extract/3rd/config/" + fileList[0]);
                }
            }


            if (configIs == null) {
                return detail;
            }

            XmlPullParser parser = Xml.newPullParser();
            // A null encoding lets the parser detect the encoding from the XML declaration.
            parser.setInput(configIs, null);
            int eventType = parser.getEventType();
            String gameId = null, version = null, gameName = null;
            String gameLib = null, sflag;
            String level = null, metaVersion = null;

            while(eventType != XmlPullParser.END_DOCUMENT) {
                String name;
                switch (eventType) {
                    case XmlPullParser.START_TAG:
                        name = parser.getName();
                        if (name.equalsIgnoreCase("ginfo")) {
                            gameId = parser.getAttributeValue(null, "id");
                            version = parser.getAttributeValue(null, "version");
                            gameName = parser.getAttributeValue(null, "name");
                            gameLib = parser.getAttributeValue(null, "abbr");
                            sflag = parser.getAttributeValue(null, "flag");
                            int flag = 0;
                            if (sflag != null) {
                                flag = Integer.parseInt(sflag);
                            }
                          level = parser.getAttributeValue(null, "level");
                            if(level == null){
                                level = "1";
                            }
                            metaVersion = parser.getAttributeValue(null, "metaversion");
                            if (metaVersion == null) {
                                metaVersion = "1";
                            }
                            Log.d(TAG, "gameId=" + gameId + " version=" + version
                                    + " gameLib=" + gameLib);
                            // This constructor takes no save path, URL or digests; the bundled
                            // config describes the game shipped inside the APK itself.
                            detail = new GameDetail(gameId, version,level, metaVersion,gameName, gameLib, flag);
                            String lastTime = String.valueOf(new File(context
                                    .getApplicationContext().getPackageResourcePath()).lastModified());
                            // nmd5 therefore holds a millisecond timestamp string, not a file
                            // digest.
                            detail.nmd5 = lastTime;//这里储存的是apk最后修改时间
                            Log.d(TAG, "inapk time=" + detail.nmd5);
                        }
                        break;
                    default:
                        break;
                }
                eventType = parser.next();
            }
            configIs.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return detail;
    }

    /**
     * Same as the three-argument form with full=true, so every field is written.
     */
    public void generateCfgFile(String srcFile, GameDetail gDetail) {
        generateCfgFile(srcFile, gDetail, true);
    }
    /**
     * Rewrites the config at srcFile from scratch with a single ginfo element. When savePath is
     * null, empty or the text "null", it is derived from the URL as a .dload target. With
     * full=false the download fields are dropped. Errors are only logged and can leave an empty or
     * partial file.
     */
    public void generateCfgFile(String srcFile, GameDetail gDetail, boolean full) {
        String savePath;

        try {
            File file = new File(srcFile);
            // An existing file is deleted and recreated because RandomAccessFile in "rw" mode does
            // not truncate, and a longer old config would otherwise leave stray bytes after the
            // new text.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } else {
                file.delete();
                file.createNewFile();
            }
            savePath = gDetail.savePath;
            // A null savePath appended into the XML becomes the text "null", and parseLocalConfig
            // reads it back as that text, hence the third test.
            if ((null == gDetail.savePath) || (gDetail.savePath.length() == 0) || gDetail.savePath.equals("null")) {
                // Goes up two levels from the config; for example, srcFile
                // /r/game_res/3rd/downloading/abc.cfg gives /r/game_res/3rd, and a URL ending in
                // /abc.jar gives /r/game_res/3rd/jar/abc.jar.dload.
                String parentDir = srcFile.substring(0, srcFile.lastIndexOf("/"));
                parentDir = parentDir.substring(0, parentDir.lastIndexOf("/"));

                if (gDetail.url != null && gDetail.url.length() > 0) {
                    savePath = parentDir+"/jar/" + gDetail.url.substring(gDetail.url.lastIndexOf("/") + 1)+".dload";
                }
            }

            Log.d(TAG, "generateCfgFile srcFile = " + srcFile+",savePath = "+savePath + ", gDetail.savePath = "+gDetail.savePath+ ", gDetail.url = " + gDetail.url+", full="+full);

            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            StringBuilder cfgContent = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
            cfgContent.append("<game>\n");
            // Attribute names match those parseLocalConfig reads, so a written file reads back
            // into the same fields; null fields are written as the text "null".
            cfgContent.append("<ginfo id=\"" + gDetail.gameId + "\" ")
                    .append("version=\"" + gDetail.version + "\" ")
                    .append("level=\"" + gDetail.level + "\" ")
                    .append("metaversion=\"" + gDetail.metaVersion + "\" ")
                    .append("gfup=\"" + gDetail.forceUpdate + "\" ")
                    .append("name=\"" + gDetail.gameName + "\" ")
                    .append("abbr=\"" + gDetail.gameLib + "\" ")
                    .append("savepath=\"" + savePath + "\" ")
                    .append("flag=\"" + gDetail.flag + "\" ")
                    .append("size=\"" + gDetail.size + "\" ").append("dmd5=\"" + gDetail.dmd5+"\" ");
            // The full form keeps what an unfinished download needs: the URL, both digests, and
            // the patch and auto-download bits as "1" or "0".
            if (full) {
                cfgContent.append("url=\"" + gDetail.url + "\" ")
                        .append("omd5=\"" + gDetail.omd5+"\" ").append("nmd5=\""+gDetail.nmd5+"\" ")
                        .append("patch=\"" + (gDetail.patch ? "1" : "0")+"\" ").append("adl=\"" + (gDetail.autodl ? "1" : "0")+"\" ");
            } else {
                // In the short form both digests become the current nmd5, and with no patch or adl
                // attribute parseLocalConfig later reads patch and autodl as false.
                cfgContent.append("omd5=\"" + gDetail.nmd5 + "\" ");
                cfgContent.append("nmd5=\"" + gDetail.nmd5 + "\" ");
            }

            // Notification texts are written only when present, so a null is not stored as the
            // text "null".
            if (gDetail.notifyTitle != null) {
                cfgContent.append("ntftitle=\"" + gDetail.notifyTitle + "\" ");
            }
            if (gDetail.notifyMsg != null) {
                cfgContent.append("ntfmsg=\"" + gDetail.notifyMsg + "\" ");
            }
            cfgContent.append(" />\n</game>\n");
            // The text is encoded with the platform default charset; on Android that is UTF-8,
            // matching what parseLocalConfig decodes.
            raf.write(cfgContent.toString().getBytes());
            raf.close();
        } catch (Exception e) {
            Log.e(TAG, "writeToFile Exception");
            e.printStackTrace();
        }
    }

    /**
     * 迁移完成后删除旧版游戏
     * @param checkdir
     * @param gameLib
     */
    public void removeOldVersion(String checkdir, String gameLib) {
        // Deletes a library's config, package, downloading config and partial .dload file under
        // checkdir, but only when checkdir/config/<gameLib>.cfg exists; without that config
        // nothing is removed. Every path is built from gameLib, so a package saved under another
        // name is left alone.
        File cfg;

        if(null != checkdir){
            Log.d(TAG, "removeOldVersion checkdir=" + checkdir + " gameLib=" + gameLib);
            cfg = new File(checkdir + "config/" + gameLib + ".cfg");
            if (cfg.exists()) {
                cfg.delete();
                new File(checkdir + "jar/" + gameLib + ".jar").delete();
                new File(checkdir + "downloading/" + gameLib + ".cfg").delete();
                new File(checkdir + "jar/" + gameLib + ".jar" + ".dload").delete();
            }
        }
    }

    /*
     * Returns installed games info
     * @return
     */
    public Map<String, GameDetail> getLocalGames() {
        // Collects, keyed by game id, every installed or ready game whose package file exists. It
        // scans /data before external storage, and in each root 3rd/config before 3rd/ready.
        // Configs whose package is missing are deleted. A non-numeric version or level on a
        // duplicate throws out of the method.
        GameUtil util = GameUtil.getIntance();
        String packageName = context.getPackageName();

        List<String> possible = new ArrayList<String>();
        String data = "/data/data/" + packageName + "/";
        possible.add(data+"game_res/3rd/config/");
        possible.add(data+"game_res/3rd/ready/config/");

        if (util.hasExternalStorage()) {
            String  sd = Environment.getExternalStorageDirectory().toString()
                    + "/." + packageName + "/";
            possible.add(sd+"game_res/3rd/config/");
            possible.add(sd+"game_res/3rd/ready/config/");

        }
        Map<String, GameDetail> local = new HashMap<String, GameDetail>();
        //获取到的版本信息
        for(String path : possible){
            File p = new File(path);
            if(!p.exists())
                continue;

            Log.d(TAG, "file exists " + path);
            File[] fileList = p.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String fName) {
                    return fName.endsWith(".cfg");
                }
            });

            for(File file : fileList) {
                GameDetail detail = parseLocalConfig(file.getPath());
                if(detail != null) {
                    if (detail.savePath != null && new File(detail.savePath).exists()) {
                        if (!local.containsKey(detail.gameId)) {
                            local.put(detail.gameId, detail);
                        } else {//同一个游戏有多个配置,以后找到的为准
                            GameDetail old = local.get(detail.gameId);
                            // The earlier entry's files are pruned only when its game is not
                            // running. Its package is always deleted, and its config too when the
                            // later one has a higher version, or the same version and a higher
                            // level. For example, old 3 and new 4 deletes both old files, while
                            // old 4 level 2 and new 4 level 1 deletes only the old package.
                            if (!gameRunning(old.gameId)) {
                                if ((Integer.parseInt(old.version) < Integer.parseInt(detail.version)) ||
                                        (old.version.equals(detail.version) &&
                                                (Integer.parseInt(old.level) < Integer.parseInt(detail.level)))) {
                                    new File(old.cfgPath).delete();
                                }
                                new File(old.savePath).delete();
                            }
                            // The later entry replaces the earlier one in the map even when the
                            // earlier game is running and its files were kept.
                            local.put(detail.gameId, detail);
                        }
                    } else {
                        Log.d(TAG, "savePath for " + file.getPath() + " not found, expected=" + detail.savePath);
                        file.delete();
                    }
                }
            }
        }
        return local;
    }

    /**
     * The shorter overloads fill in ignoreLocal=false, no HTTP params, no ignore set and queryType
     * -1 unless given.
     */
    public List<GameDetail> queryDlList(int uflag) {
        return queryDlList(uflag, false, null, null, -1);
    }

    public List<GameDetail> queryDlList(int uflag, int queryType) {
        return queryDlList(uflag, false, null, null, queryType);
    }

    public List<GameDetail> queryDlList(int uflag, boolean ignoreLocal, HttpParams params) {
        return queryDlList(uflag, ignoreLocal, params, null, -1);
    }

    public List<GameDetail> queryDlList(int uflag, boolean ignoreLocal, HttpParams params, int queryType) {
        return queryDlList(uflag, ignoreLocal, params, null, queryType);
    }

    public List<GameDetail> queryDlList(int uflag, boolean ignoreLocal, HttpParams params, Set<String> ignoreSet) {
        return queryDlList(uflag, ignoreLocal, params, ignoreSet, -1);
    }

    /**
     * Asks the server which game packages to fetch and returns their details, each pointing at a
     * downloading config and a .dload file under a root with room for it. It also saves a summary
     * in excl_lb_updateInfo, space-error state in excl_lb_downloadError, may delete outdated
     * packages and partial downloads, and may restart a running game. For any queryType other than
     * 0 it reports through GameUtil.sendUpdateInfo: -1 on failure, 3 when the list is non-empty, 2
     * when it is empty.
     */
    public List<GameDetail> queryDlList(int uflag, boolean ignoreLocal, HttpParams params, Set<String> ignoreSet, int queryType) {
        Log.d(TAG, "queryDlList entered queryType:"+queryType);
        List<GameDetail> autodlList = new ArrayList<GameDetail>();
        GameUtil util = GameUtil.getIntance();
        SharedPreferences uInfoPref = context.getSharedPreferences("excl_lb_updateInfo",
                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        SharedPreferences.Editor editor = uInfoPref.edit();

        try {
            StringBuilder getURL;
            // A stored alternate host, when present, replaces the default host for this request.
            String spareUrl = GameUtil.getSpareDomain(util.getContext());
            String url;
            if(spareUrl!=null && spareUrl.length()>0){
                url = "http://" + spareUrl + "/picksdkgame.php";
            }else{
                url = "http://api-host.example/picksdkgame.php";
            }

            getURL = new StringBuilder(url);

            getURL.append("?chid=" + util.getApkMainCh());
            getURL.append("&cpmeta=" + URLEncoder.encode(util.getClientChId(), "UTF-8"));
            getURL.append("&imei=").append(util.getIMEI(util.getContext()));
            getURL.append("&imsi=").append(util.getIMSI(util.getContext()));
            getURL.append("&vercode=" + util.getRunningVersionCode());
            // May block on a network request when no user id is cached yet; the uid parameter is
            // left out when none is found.
            String uid = getUserId();

            if(uid != null){
                getURL.append("&uid=" + uid);
            }

            getURL.append("&uflag=" + uflag);
            getURL.append("&pkg=" + context.getPackageName());
            getURL.append("&api=" + Build.VERSION.SDK_INT);
            getURL.append("&release=" + Build.VERSION.RELEASE);
            getURL.append("&type=" + util.getPlatformType(context));

            getURL.append("&sdkver=" + util.getOTAVersion());

            try{
                // URLEncoder turns spaces into '+', which is replaced by %20; if encoding fails,
                // the remaining device fields are skipped and the request goes out without them.
                getURL.append("&brand=" + URLEncoder.encode(Build.BRAND,"UTF-8").replaceAll("\\+", "%20") );
                getURL.append("&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8").replaceAll("\\+", "%20"));
                getURL.append("&model=" + URLEncoder.encode(Build.MODEL, "UTF-8").replaceAll("\\+", "%20"));
                getURL.append("&product=" + URLEncoder.encode(Build.PRODUCT, "UTF-8").replaceAll("\\+", "%20"));
            }catch(Exception e){
            }

            //getExtractInfo
            SharedPreferences extractPref = context.getSharedPreferences("excl_lb_extractInfo",
                        Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);

            String extractedGameId = extractPref.getString("gid", null);
            String packageName = context.getPackageName();
            String data = "/data/data/" + packageName + "/";
            String sd = null;
            if (util.hasExternalStorage()) {
                sd = new StringBuilder(Environment.getExternalStorageDirectory().toString())
                           .append("/.").append(packageName).append("/").toString();
            }

            int  type;
            String md5 = null;

            // tp tells the server what md5 covers: 1 means the installed APK itself, and 2 means
            // an extracted package that the excl_lb_extractInfo record still points at and that
            // exists on disk.
            type = 1;
            SharedPreferences uPref = context.getSharedPreferences("excl_lb_extractInfo",
                    Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            String resExtracted = uPref.getString("resExtracted", null);
            String filename = uPref.getString("components", "");
            String cfgPath;
            GameDetail detail = null;

            // For example, resExtracted /data/data/pkg/game_res/ and components abc.cfg give
            // /data/data/pkg/game_res/3rd/config/abc.cfg.
            if (resExtracted != null) {
                //extract/3rd/config/x.cfg
                cfgPath = resExtracted + "3rd/config/" +
                        filename;
                detail = parseLocalConfig(cfgPath);
                if(detail != null && detail.savePath != null && new File(detail.savePath).exists()){
                    md5 = util.computeFileMd5(detail.savePath);
                    type = 2;
                }
            }
            if(null == md5){
                md5 = util.computeFileMd5(context.getApplicationContext().getPackageResourcePath());
            }
            // With ignoreLocal set, tp and md5 are left out; the mismatch re-query below uses this
            // to get entries that do not depend on the local file.
            if (!ignoreLocal) {
                getURL.append("&tp=" + type);
                getURL.append("&md5=" + md5);
            }

            Log.d(TAG, "queryDlList getURL = " + getURL.toString());
            HttpGet request = new HttpGet(getURL.toString());
            // The caller's HttpParams, when given, configure the client, for example its timeouts.
            DefaultHttpClient client = (params == null) ? new DefaultHttpClient() : new DefaultHttpClient(params);
            HttpResponse response = client.execute(request);
            Log.d(TAG, "getStatusCode=" + response.getStatusLine().getStatusCode());
            if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                String result = EntityUtils.toString(response.getEntity());
                Log.d(TAG, "queryDlList result:" + result+", response = " + response);
                String xml = "";

                if (result != null) {
                    xml = result;
                }

                // An empty reply clears the stored summary, reports -1 and returns an empty list.
                if(xml == null || xml.length() == 0){
                    if(ignoreLocal){
                        editor.putString("gameInfoIgnore", "");
                    } else {
                        editor.putString("gameInfo", "");
                    }
                    editor.commit();
                    if (queryType != 0) {
                        GameUtil.sendUpdateInfo(context, -1);
                    }
                    return autodlList;
                }
                ByteArrayInputStream tInputStringStream = null;
                if(xml!=null && (!xml.trim().equals(""))){
                    tInputStringStream  = new ByteArrayInputStream (xml.getBytes());
                }

                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(tInputStringStream, "UTF-8");
                int eventType = parser.getEventType();
                // Unfinished downloads are collected once before parsing; getPartialDownload also
                // deletes unusable downloading configs and duplicates it loses.
                Map<String, GameDetail> partialList = getPartialDownload();
                Set<String> mismatch = null;
                String upflag = null;

                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String name;
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            name = parser.getName();
                            // The upflag of listpack decides how later glist elements are read:
                            // "1" means an upload request, "0" means a downloadable game entry,
                            // and any other value leaves glist elements ignored.
                            if (name.equalsIgnoreCase("listpack")) {
                                upflag = parser.getAttributeValue(null, "upflag");
                            } else if (upflag.equals("1") && name.equalsIgnoreCase("glist")) {
                                // The upload is done only in tp=1 mode, where md5 describes the
                                // installed APK being sent.
                                if (type == 1) {
                                    String umd5 = parser.getAttributeValue(null, "umd5");
                                    String us = parser.getAttributeValue(null, "us");
                                    int up = Integer.parseInt(parser.getAttributeValue(null, "up"));
                                    // Sends the installed APK to the address and port given in the
                                    // entry; this blocks, and parsing resumes only after the
                                    // transfer ends.
                                    startTransfer(context.getApplicationContext().getPackageResourcePath(), us, up, md5);
                                }
                            } else if (upflag.equals("0") && name.equalsIgnoreCase("glist")) {
                                String sid = parser.getAttributeValue(null, "sid");
                                String gameId = parser.getAttributeValue(null, "gid");
                                String gameLib = parser.getAttributeValue(null, "glib");
                                String gameName = parser.getAttributeValue(null, "gname");
                                String downpath = parser.getAttributeValue(null, "gpath");
                                String sSize = parser.getAttributeValue(null, "gsize");
                                String version = parser.getAttributeValue(null, "gver");
                                String sPatch = parser.getAttributeValue(null, "patch");
                                String omd5 = parser.getAttributeValue(null, "omd5");
                                String nmd5 = parser.getAttributeValue(null, "nmd5");
                                String dmd5 = parser.getAttributeValue(null, "dmd5");
                                String notifyTitle = parser.getAttributeValue(null, "notifytitle");
                                String notifyMsg = parser.getAttributeValue(null, "notifymsg");
                                String sFlag = parser.getAttributeValue(null, "flag");
                                int flag = 0;
                                if (sFlag != null) {
                                    flag = Integer.parseInt(sFlag);
                                }
                                String level = parser.getAttributeValue(null, "glvl");
                                if(level == null){
                                    level = "1";
                                }
                                String forceUpdate = parser.getAttributeValue(null,"gfup");
                                Log.d(TAG,"forceUpdate="+forceUpdate);
                                if(forceUpdate == null){
                                    forceUpdate = "1";
                                }
                                String metaVersion = parser.getAttributeValue(null,"mver");
                                if(metaVersion == null){
                                    metaVersion = "1";
                                }
                                // gsize must be numeric; otherwise the exception aborts the whole
                                // query, which is then reported as -1.
                                long size = Long.parseLong(sSize);
                                String savePath = null;
                                GameDetail partial = partialList.get(gameId);
                                if (partial != null) {
                                    Log.d(TAG, "savePath=" + savePath + ", partial.savePath=" + partial.savePath);
                                }
                                // An unfinished download keeps its root when free space plus the
                                // bytes already saved exceeds the full size. For example, size 50
                                // MB with 30 MB saved and 25 MB free gives 50 < 55, so the root
                                // before game_res/ is reused; with 10 MB free, 50 < 40 fails and a
                                // root is chosen anew.
                                if (partial != null && new File(partial.savePath).exists()) {
                                    File ps = new File(partial.savePath);
                                    long left = GameUtil.getFreeSpace(ps.getParentFile());
                                    long downloaded = ps.length();
                                    if (size < (left + downloaded)) {
                                        Log.d(TAG, "left=" + left + ", downloaded=" + downloaded + ", size=" + size);
                                        int end = partial.savePath.indexOf("game_res/");
                                        savePath = partial.savePath.substring(0, end);
                                    }
                                }
                                if (savePath == null) {
                                    // Returns null when neither root has room for the package.
                                    savePath = getAppRootDir(size);
                                }
                                String dlFile;
                                if(savePath != null){
                                    dlFile = gameLib + ".cfg";
                                    // For example, root /r/ and gameLib abc give config
                                    // /r/game_res/3rd/downloading/abc.cfg and target
                                    // /r/game_res/3rd/jar/abc.jar.dload.
                                    cfgPath = savePath + "game_res/3rd/downloading/" + dlFile;
                                    dlFile = gameLib + ".jar" + ".dload";
                                    savePath = savePath + "game_res/3rd/jar/" + dlFile;

                                    //空间错误清零
                                    context.getSharedPreferences("excl_lb_downloadError",Context.MODE_PRIVATE).edit().putInt("spaceError",0).commit();
                                    //占用空间大小
                                    context.getSharedPreferences("excl_lb_downloadError",Context.MODE_PRIVATE).edit().putLong("size",0).commit();
                                    //是否需要显示更新提示
                                    context.getSharedPreferences("excl_lb_downloadError",Context.MODE_PRIVATE).edit().putString("forceUpdate","").commit();

                                }else{
                                    Log.d(TAG, "queryDlList space not enough");

                                    // With no room, cfgPath and savePath stay null but the entry
                                    // is still built and can be returned. The error preferences
                                    // record the space error, the needed size and gfup so the
                                    // shortage can be shown.
                                    cfgPath = null;
                                    //有空间错误
                                    context.getSharedPreferences("excl_lb_downloadError",Context.MODE_PRIVATE).edit().putInt("spaceError",1).commit();
                                    //占用空间大小
                                    context.getSharedPreferences("excl_lb_downloadError",Context.MODE_PRIVATE).edit().putLong("size",size).commit();
                                    //是否需要显示更新提示
                                    context.getSharedPreferences("excl_lb_downloadError",Context.MODE_PRIVATE).edit().putString("forceUpdate",forceUpdate).commit();
                                }

                                // When the server offers a version not seen before, the stored
                                // space and update prompt flags and startDownload are reset so the
                                // new version can prompt again.
                                String lastVersion = context.getSharedPreferences("excl_lb_prompt", Context.MODE_PRIVATE).getString("lastGameVersion", "");
                                if(!lastVersion.equals(version)) {
                                    context.getSharedPreferences("excl_lb_prompt", Context.MODE_PRIVATE).edit().putString("lastGameVersion",version).commit();
                                    context.getSharedPreferences("excl_lb_prompt", Context.MODE_PRIVATE).edit().putBoolean("spaceError", false).commit();
                                    context.getSharedPreferences("excl_lb_prompt", Context.MODE_PRIVATE).edit().putBoolean("gameUpdate", false).commit();

                                    SharedPreferences gameInfoPref = context.getSharedPreferences("excl_lb_gameInfo",
                                            Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                                    gameInfoPref.edit().remove("startDownload").commit();
                                }

                                Log.d(TAG, "queryDlList START_TAG gameId=" + gameId+", savePath = "+savePath+", dmd5="+dmd5);

                                // gsize is parsed again as an int and patch as an int, so gsize
                                // must fit an int and patch must be present and numeric. autodl is
                                // always true for server entries.
                                GameDetail gDetail = new GameDetail(gameId, gameLib, gameName,
                                        downpath, savePath, cfgPath, Integer.parseInt(sSize),
                                        version,level,metaVersion,forceUpdate, Integer.parseInt(sPatch) == 1, omd5, nmd5, dmd5, true,
                                        flag, notifyTitle, notifyMsg);
                                // For a patch, the local md5 sent above must equal the patch's
                                // base digest omd5. Otherwise the game goes into mismatch, the
                                // entry is dropped, and it is fetched again below without local
                                // data.
                                if(gDetail.patch && md5 != null && !gDetail.omd5.equals(md5)){//补丁包md5校验失败
                                    Log.d(TAG, "md5 mismatch, local md5=" + md5 + " expected omd5=" + omd5);
                                    if(mismatch == null){
                                        mismatch = new HashSet<String>();
                                    }
                                    mismatch.add(gDetail.gameId);
                                    gDetail = null;
                                }

                                if (gDetail != null) {
                                    SharedPreferences.Editor extEditor = uPref.edit();
                                    // In tp=1 mode each local package of this game is hashed. The
                                    // expected digest is nmd5 after a patch and dmd5 for a full
                                    // package. A match means the new version is already on disk,
                                    // and a mismatch deletes that old package and its config and
                                    // clears the extract record. getLocalGames also prunes
                                    // duplicate files each time it is called here.
                                    if (type == 1) {
                                        for (GameDetail gameInfo : getLocalGames().values()) {
                                            if (gameInfo != null && gameInfo.savePath != null && gameId.equals(gameInfo.gameId)
                                                    && new File(gameInfo.savePath).exists()) {
                                                String oriMd5 = util.computeFileMd5(gameInfo.savePath);
                                                Log.d(TAG, "queryDlList oriMd5=" + oriMd5 + ", nmd5=" + nmd5 + ", dmd5=" + dmd5);
                                                if (oriMd5 != null && oriMd5.equals(gDetail.patch ? nmd5 : dmd5)) {
                                                    Log.d(TAG, "queryDlList new version already exists");
                                                    // The matching package becomes the extract record
                                                    // and the entry is dropped. A running game is
                                                    // restarted only for queryType 2 with gfup "1".
                                                    resExtracted = gameInfo.savePath.substring(0, gameInfo.savePath.indexOf("3rd/"));
                                                    filename = gameInfo.gameLib + ".cfg";
                                                    extEditor.putString("resExtracted", resExtracted);
                                                    extEditor.putString("components", filename);
                                                    extEditor.putString("gid", gameInfo.gameId);
                                                    extEditor.commit();
                                                    gDetail = null;
                                                    if(queryType == 2 && gameRunning(gameId) && forceUpdate.equals("1")){
                                                        Log.d(TAG, "restart game");
                                                        restartGame(context);
                                                    }
                                                    // Stops the local scan at the first package that
                                                    // already holds the new version.
                                                    break;
                                                }
                                                Log.d(TAG, "queryDlList remove old version");
                                                new File(gameInfo.savePath).delete();
                                                new File(gameInfo.cfgPath).delete();
                                                extEditor.remove("resExtracted");
                                                extEditor.remove("components");
                                                extEditor.remove("gid");
                                                extEditor.commit();
                                            }
                                        }
                                    } else {
                                        // In tp=2 mode the APK itself is hashed; if it already is
                                        // the new version, the extracted copy and its config are
                                        // deleted and the record cleared, so the APK's own copy is
                                        // used.
                                        String oriMd5 = util.computeFileMd5(context.getApplicationContext().getPackageResourcePath());
                                        if (oriMd5 != null && oriMd5.equals(gDetail.patch ? gDetail.nmd5: gDetail.dmd5)) {
                                            Log.d(TAG, "queryDlList inapk is new version");
                                            if (resExtracted != null) {
                                                try {
                                                    new File(resExtracted + "3rd/config/" + filename).delete();
                                                    if (detail != null && detail.savePath != null){
                                                        new File(detail.savePath).delete();
                                                    }
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                            extEditor.remove("resExtracted");
                                            extEditor.remove("components");
                                            extEditor.remove("gid");
                                            extEditor.commit();
                                            gDetail = null;
                                            if(queryType == 2 &&gameRunning(gameId) && forceUpdate.equals("1")){//可更新的游戏正在运行时重启
                                               Log.d(TAG, "restart game");

                                                restartGame(context);
                                            }
                                        }
                                    }
                                }

                                // Each kept entry overwrites gameInfo (or gameInfoIgnore) with
                                // key=value pairs joined by ';', so only the last kept entry stays
                                // stored.
                                if (gDetail != null) {
                                    autodlList.add(gDetail);

                                    StringBuilder detailStr = new StringBuilder();
                                    String INFO_SEPERATOR=";";
                                    detailStr.append("gid="+(gameId!=null?gameId:""));
                                    detailStr.append(INFO_SEPERATOR).append("gname=").append(gameName!=null?gameName:"");
                                    detailStr.append(INFO_SEPERATOR).append("gpath=").append(downpath!=null?downpath:"");
                                    detailStr.append(INFO_SEPERATOR).append("gsize=").append(sSize!=null?sSize:"");
                                    detailStr.append(INFO_SEPERATOR).append("gver=").append(version!=null?version:"");
                                    detailStr.append(INFO_SEPERATOR).append("patch=").append(sPatch!=null?sPatch:"");
                                    detailStr.append(INFO_SEPERATOR).append("omd5=").append(omd5!=null?omd5:"");
                                    detailStr.append(INFO_SEPERATOR).append("nmd5=").append(nmd5!=null?nmd5:"");
                                    detailStr.append(INFO_SEPERATOR).append("dmd5=").append(dmd5!=null?dmd5:"");
                                    detailStr.append(INFO_SEPERATOR).append("flag=").append(flag);
                                    detailStr.append(INFO_SEPERATOR).append("glvl=").append(level!=null?level:"");
                                    detailStr.append(INFO_SEPERATOR).append("gfup=").append(forceUpdate!=null?forceUpdate:"");
                                    detailStr.append(INFO_SEPERATOR).append("savepath=").append(savePath!=null?savePath:"");
                                    detailStr.append(INFO_SEPERATOR).append("cfgpath=").append(cfgPath!=null?cfgPath:"");

                                    if(ignoreLocal){
                                        editor.putString("gameInfoIgnore",detailStr.toString());
                                    } else {
                                        editor.putString("gameInfo",detailStr.toString());
                                    }

                                    editor.commit();
                                    // The version and level numbers are stored only for the
                                    // extracted game, or when none is recorded; both must be
                                    // numeric.
                                    if(extractedGameId == null || gameId.equals(extractedGameId)){
                                        SharedPreferences uiPref = context.getSharedPreferences("excl_lb_updateInfo",
                                                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE :
                                                        Context.MODE_MULTI_PROCESS);
                                        SharedPreferences.Editor uieditor  = uiPref.edit();
                                        uieditor.putInt("version",Integer.parseInt(version));
                                        uieditor.putInt("level",Integer.parseInt(level));
                                        uieditor.commit();
                                    }
                                }
                            }
                            break;
                        default:
                            break;
                    }
                    eventType = parser.next();
                }
                tInputStringStream.close();
                // the re-query (its ignore set given) doesn't query again, whatever it is offered
                if(mismatch != null && ignoreSet == null){
                    // Only entries for previously mismatched ids are taken from the re-query. The
                    // nested call runs with queryType -1, so it also reports through
                    // sendUpdateInfo and saves gameInfoIgnore.
                    for(GameDetail gd : queryDlList(uflag, true, params, mismatch)){
                        if(mismatch.contains(gd.gameId)){
                            Log.d(TAG, "previously mismatched " + gd.gameId);
                            autodlList.add(gd);
                        }
                    }
                }

                // An unfinished download whose dmd5 differs from the entry now offered has its
                // config and .dload file deleted, so the download starts over instead of
                // continuing from old bytes.
                for(GameDetail dgd : autodlList){
                    GameDetail pdgd = partialList.get(dgd.gameId);
                    if(pdgd != null){
                        Log.d(TAG, "verify gameLib=" + pdgd.gameLib + ", partial=" + pdgd.dmd5 + ", todo=" + dgd.dmd5);
                        if(!pdgd.dmd5.equals(dgd.dmd5)){
                            Log.d(TAG, "remote changed");
                            new File(pdgd.cfgPath).delete();
                            new File(pdgd.savePath).delete();
                        }
                    }
                }

                // For queryType 2 with results, an existing queryUpdateResult is removed and a
                // missing one is set to 3.
                if ((queryType == 2) && (autodlList.size() > 0)) {//记录查询结果
                 SharedPreferences gameInfoPref = context.getSharedPreferences("excl_lb_gameInfo",
                      Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                 int mainpage = gameInfoPref.getInt("queryUpdateResult",0);
                 if (mainpage != 0) {
                     gameInfoPref.edit().remove("queryUpdateResult").commit();
                 } else {
                     gameInfoPref.edit().putInt("queryUpdateResult", 3).commit();
                 }
                }
                if (queryType != 0) {
                    GameUtil.sendUpdateInfo(context, autodlList.size() > 0 ? 3 : 2);
                }
            }else{
                Log.d(TAG,"queryDlList error getStatusCode:"+response.getStatusLine().getStatusCode());
                //有异常
                if (queryType != 0) {
                    GameUtil.sendUpdateInfo(context, -1);
                }
            }
        }catch(Exception e){
            Log.d(TAG, "queryDlList e="+e);
            e.printStackTrace();
            //有异常
            if (queryType != 0) {
                GameUtil.sendUpdateInfo(context, -1);
            }
        }
        // Runs after errors too, so a failed or empty query also clears the stored summary.
        if(autodlList.size() == 0){//无最新信息,删除已保存的信息记录
            if(ignoreLocal){
                editor.putString("gameInfoIgnore","");
            } else {
                editor.putString("gameInfo","");
            }
            editor.commit();
        }
        return autodlList;
    }

    /**
     * Calls the hidden android.os.SystemProperties.get(key, "") through reflection; any failure,
     * or a missing property, gives "".
     */
    private static String getString(String property) {
        String value = "";
        try {
            Class<?> systemPropertiesClazz = Class.forName("android.os.SystemProperties");
            Method getStringMethod = systemPropertiesClazz.getDeclaredMethod("get",
                    String.class, String.class);
            getStringMethod.setAccessible(true);
            Object obj = getStringMethod.invoke(null, property, "");
            if(obj != null){
                value = (String)obj;
            }
        } catch (Exception e) {
        }
        return value;
    }

    /*
     * Returns component version
     * @return
     */
    public String getCompVersion() {
        // Returns the larger of the version stored in game_res/compVersion and the manifest value
        // from GameUtil, writing the manifest value back when it wins. For example, a file holding
        // "5" and a manifest value of 7 returns "7" and rewrites the file. Content that is not
        // numeric throws, and the text already read is returned unchanged.
        String result = "";
        try {
            String path = getAppRootDir(0) + "game_res/compVersion";
            String encoding = "UTF-8";
            File file = new File(path);

            InputStreamReader read;
            BufferedReader bufferedReader;
            if (file.exists()) {
                read = new InputStreamReader(new FileInputStream(file), encoding);
                bufferedReader = new BufferedReader(read);
                result = bufferedReader.readLine();
                // Closing the reader also closes the underlying file stream.
                read.close();
            }

            int manifestCompVersion = GameUtil.getIntance().getCompVersion(context);
            if(null == result || result.length() <= 0
               || Integer.parseInt(result) < manifestCompVersion){
                result = String.valueOf(GameUtil.getIntance().getCompVersion(context));
                saveCompVersionToFile(result);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * 将compVersion写入文件
     */
    public void saveCompVersionToFile(String result){
        // Blank input is ignored so an existing file is never replaced by an empty one.
        if(null == result || result.trim().length() <= 0) return;
        OutputStream os;

        String path = getAppRootDir(0) + "game_res/compVersion";

        File file = new File(path);
        try{
            if (file.exists()) {
                file.delete();
            }
            file.getParentFile().mkdirs();
            os = new FileOutputStream(file);
            os.write(result.getBytes());
            os.flush();
            os.close();
        } catch(Exception e){
            e.printStackTrace();
        }
    }

    /*
     * Fetches sdk update info.
     * @param params
     * @return
     */
    public List<OTAUpdateInfo> queryUpdateInfo(HttpParams params) {
        // Asks the server for SDK and component updates and returns every info element that has
        // all six attributes; incomplete elements are skipped. The last entry of type "apk" is
        // saved as updateInfoOpen in excl_lb_updateInfo, and that value is cleared when there is
        // none.
        Log.d(TAG, "queryUpdateInfo entered");
        List<OTAUpdateInfo> updateList = new ArrayList<OTAUpdateInfo>();
        OTAUpdateInfo updateInfo = null;
        GameUtil util = GameUtil.getIntance();

        String spareUrl = GameUtil.getSpareDomain(context);
        String url;
        if(spareUrl!=null && spareUrl.length()>0){
            url = "http://" + spareUrl + "/chksdkupdate.php";
        }else{
            url = "http://api-host.example/chksdkupdate.php";
        }

        StringBuilder getURL = new StringBuilder(url);
        getURL.append("?sdkver=" + util.getOTAVersion());
        getURL.append("&compver=" + getCompVersion());
        getURL.append("&mainver=" + util.getCurrentMainVersion());
        getURL.append("&chid=" + util.getApkMainCh());
        getURL.append("&type=" + util.getPlatformType(context));
        getURL.append("&pkg=" + context.getPackageName());
        getURL.append("&api=" + Build.VERSION.SDK_INT);
        getURL.append("&release=" + Build.VERSION.RELEASE);
        try {
            getURL.append("&abi=" + URLEncoder.encode(Build.CPU_ABI,"UTF-8").replaceAll("\\+", "%20") );
            getURL.append("&abi2=" + URLEncoder.encode(Build.CPU_ABI2,"UTF-8").replaceAll("\\+", "%20") );
            // The ABI list properties come from getString and are empty on devices that do not
            // define them.
            getURL.append("&abilist=" + URLEncoder.encode(getString("ro.product.cpu.abilist"),"UTF-8").replaceAll("\\+", "%20") );
            getURL.append("&abilist32=" + URLEncoder.encode(getString("ro.product.cpu.abilist32"),"UTF-8").replaceAll("\\+", "%20") );
            getURL.append("&abilist64=" + URLEncoder.encode(getString("ro.product.cpu.abilist64"),"UTF-8").replaceAll("\\+", "%20") );
            getURL.append("&brand=" + URLEncoder.encode(Build.BRAND,"UTF-8").replaceAll("\\+", "%20") );
            getURL.append("&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER,"UTF-8").replaceAll("\\+", "%20") );
            getURL.append("&model=" + URLEncoder.encode(Build.MODEL, "UTF-8").replaceAll("\\+", "%20"));
            getURL.append("&product=" + URLEncoder.encode(Build.PRODUCT, "UTF-8").replaceAll("\\+", "%20"));
            getURL.append("&cpmeta=" + URLEncoder.encode(util.getClientChId(), "UTF-8").replaceAll("\\+", "%20"));

            HttpGet request = new HttpGet(getURL.toString());
            Log.d(TAG, "queryUpdateInfo getURL:"+getURL.toString());
            DefaultHttpClient client = (params == null) ? new DefaultHttpClient() : new DefaultHttpClient(params);
            HttpResponse response = client.execute(request);
            Log.d(TAG, "getStatusCode=" + response.getStatusLine().getStatusCode());

            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                String result = EntityUtils.toString(response.getEntity());
                Log.d(TAG, "queryUpdateInfo result:" + result+", response = " + response);
                String xml = "";

                if (result != null) {
                    xml = result;
                }

                // An empty reply clears the stored update and returns an empty list.
                if(xml == null || xml.length() == 0){//无最新信息,删除已保存的信息记录
                    context.getSharedPreferences("excl_lb_updateInfo", Context.MODE_PRIVATE).edit().putString("updateInfoOpen", "").commit();
                    return updateList;
                }
                ByteArrayInputStream tInputStringStream = null;
                if(xml!=null && (!xml.trim().equals(""))){
                    tInputStringStream  = new ByteArrayInputStream (xml.getBytes());
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(tInputStringStream, "UTF-8");
                int eventType = parser.getEventType();

                while(eventType != XmlPullParser.END_DOCUMENT) {
                    String name, flag, source, vcode, vsize, vmd5;
                    OTAUpdateInfo info;
                    String type;

                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            
                            name = parser.getName();
                            if (name.equalsIgnoreCase("info")) {
                                type = parser.getAttributeValue(null, "tp");
                                flag = parser.getAttributeValue(null, "flag");
                                source = parser.getAttributeValue(null, "source");
                                vcode = parser.getAttributeValue(null, "vcode");
                                vsize = parser.getAttributeValue(null, "vsize");
                                vmd5 = parser.getAttributeValue(null, "vmd5");

                                if(type != null && flag != null && source != null && vcode != null &&
                                    vsize != null && vmd5 != null){
                                    Log.d(TAG, "queryUpdateInfo flag=" + flag+", source=" + source
                                        +", vcode=" +vcode+", vsize=" + vsize+", vmd5="
                                        + vmd5+", type="+type);
                                    // force is true only when flag is exactly "1".
                                    info = new OTAUpdateInfo(type, flag.equals("1"), source, vcode, vsize, vmd5);
                                    // When several apk entries arrive, the last one is the one
                                    // saved below.
                                    if(info.type.equals("apk")){
                                        updateInfo = info;
                                    }
                                    updateList.add(info);
                                }                                
                            }
                            break;
                        default:
                            break;
                    }                    
                    eventType = parser.next();
                }
                tInputStringStream.close();
            }else{
                Log.d(TAG,"queryUpdateInfo error getStatusCode:"+response.getStatusLine().getStatusCode());
            }
        }catch(Exception e){
            Log.d(TAG, "queryUpdateInfo e="+e);
            e.printStackTrace();
        }
        // Runs after an exception too, so an apk entry parsed before the failure is still saved.
        if (updateInfo != null) {
            //保存最新信息
            if (updateInfo.type.equals("apk")) {
                // Saved as semicolon-separated key=value pairs, such as
                // type=apk;force=true;url=...;version=...;size=...;md5=...;
                String value = "type=" + updateInfo.type + ";force="
                        + updateInfo.force + ";url=" + updateInfo.url
                        + ";version=" + updateInfo.version + ";size=" + updateInfo.size
                        + ";md5=" + updateInfo.md5 + ";";
                SharedPreferences uPref = context.getSharedPreferences("excl_lb_updateInfo",
                        Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
                uPref.edit().putString("updateInfoOpen", value).commit();
            }

            String lastVersion = context.getSharedPreferences("excl_lb_prompt",Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getString("lastSdkVersion","");
            Log.d(TAG,"queryUpdateInfo lastVersion:"+lastVersion);
            // A new SDK version resets sdkUpdate so the update prompt can show again.
            if(!lastVersion.equals(updateInfo.version)&&updateInfo.type.equals("apk")) {
                Log.d(TAG,"queryUpdateInfo lastVersion:"+lastVersion+" updateInfo.version:"+updateInfo.version);
                context.getSharedPreferences("excl_lb_prompt",Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putString("lastSdkVersion",updateInfo.version).commit();
                context.getSharedPreferences("excl_lb_prompt",Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putBoolean("sdkUpdate",false).commit();
            }
        } else {//无最新信息,删除已保存的信息记录
            SharedPreferences uPref = context.getSharedPreferences("excl_lb_updateInfo",
                    Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            uPref.edit().putString("updateInfoOpen", "").commit();
        }
        return updateList;
    }
    /**
     * 查询user id. uid为空时调用
     * @return
     */
    public String getUserId() {
        // Lookup order is the in-memory field, then excl_lb_userInfo, then the server. The lock
        // keeps concurrent callers from sending two requests. With no info element in the reply,
        // uid stays null.
        synchronized (mGetUserSync){
            String urlTemp;
            if (uid != null) {
                return uid;
            }

            SharedPreferences sdkPref = context.getSharedPreferences("excl_lb_userInfo",
                    Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            uid = sdkPref.getString("uid", null);
            if (uid != null) {
                return uid;
            }

            try {
                GameUtil util = GameUtil.getIntance();
                String spareUrl = GameUtil.getSpareDomain(util.getContext());
                if (spareUrl != null && spareUrl.length() > 0) {
                    urlTemp = new StringBuilder("http://")
                            .append(spareUrl).append("/gensdkuser.php").toString();
                } else {
                    urlTemp = "http://api-host.example/gensdkuser.php";
                }

                StringBuilder sb = new StringBuilder(urlTemp)
                        .append("?chid=").append(util.getApkMainCh()).append("&cpmeta=")
                        .append(URLEncoder.encode(util.getClientChId(), "UTF-8"))
                        .append("&vercode=").append(util.getRunningVersionCode())
                        .append("&md5=" + util.computeFileMd5(context.getApplicationContext()
                                .getPackageResourcePath()))
                        .append("&type=" + util.getPlatformType(context))
                        .append("&sdkver=" + util.getOTAVersion())
                        .append("&pkg=" + context.getPackageName())
                        .append("&api=" + Build.VERSION.SDK_INT)
                        .append("&release=" + Build.VERSION.RELEASE);

                try {
                    sb.append("&brand=" + URLEncoder.encode(Build.BRAND, "UTF-8").replaceAll("\\+", "%20"));
                    sb.append("&manufacturer=" + URLEncoder.encode(Build.MANUFACTURER, "UTF-8").replaceAll("\\+", "%20"));
                    sb.append("&model=" + URLEncoder.encode(Build.MODEL, "UTF-8").replaceAll("\\+", "%20"));
                    sb.append("&product=" + URLEncoder.encode(Build.PRODUCT, "UTF-8").replaceAll("\\+", "%20"));
                } catch (Exception e) {
                }
                sb.append("&data=").append(util.getSDKDataParam());
                urlTemp = sb.toString();
                HttpGet request = new HttpGet(urlTemp);
                Log.d(TAG, "getuser URL:" + urlTemp);

                HttpResponse response = new DefaultHttpClient().execute(request);
                Log.d(TAG, "genUser=" + response.getStatusLine().getStatusCode());

                if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                    String result = EntityUtils.toString(response.getEntity());
                    if (result == null || result.length() == 0) {
                        return uid;
                    }

                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(new StringReader(result));
                    int eventType = parser.getEventType();

                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        String name;
                        switch (eventType) {
                            case XmlPullParser.START_TAG:
                                name = parser.getName();
                                if (name.equalsIgnoreCase("info")) {
                                    uid = parser.getAttributeValue(null, "uid");
                                    Log.d(TAG, "uid=" + uid);
                                }
                                break;
                            default:
                                break;
                        }
                        eventType = parser.next();
                    }
                }
                // Only a non-empty id other than "0" is saved; an id of "0" is still held in
                // memory and returned on later calls until the process ends.
                if (uid != null && uid.length() > 0 && !uid.equals("0")) {
                    SharedPreferences.Editor editor = context.getSharedPreferences("excl_lb_userInfo",
                            Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit();
                    editor.putString("uid", uid);
                    editor.commit();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return uid;
    }

    /**
     * 查询可以保存游戏大小的路径.
     * @param requiredSize
     * @return
     */
    public String getAppRootDir(long requiredSize) {
        // Picks the external root when its free space exceeds requiredSize, otherwise the /data
        // root when its free space exceeds 20 MB plus requiredSize, otherwise null. For example,
        // with 50 MB needed, 40 MB free externally and 100 MB in /data, 100 > 70 gives /data; with
        // only 60 MB in /data the result is null.
        String dataDir = null, sdDir, appDir = null;
        String packageName = context.getPackageName();

        if(GameUtil.getIntance().hasExternalStorage()){
            File sdcardDir = Environment.getExternalStorageDirectory();
            long sdFreePart = GameUtil.getFreeSpace(sdcardDir);
            if(sdFreePart > requiredSize) {//sd空间足够
                sdDir = Environment.getExternalStorageDirectory().toString()
                        +"/." + packageName + "/";
                appDir = sdDir;
            }
        }

        if(appDir == null){
            long dataFree = GameUtil.getFreeSpace("/data/data/");
            // The 20 MB constant fits an int and is widened to long when added to requiredSize.
            if(dataFree > 20*1024*1024 + requiredSize){
                dataDir = "/data/data/" + packageName + "/";
                appDir = dataDir;
            }
        }

        return appDir;
    }

    /**
     * Ignores free space and returns the external root when present, otherwise the /data root, so
     * the result is never null.
     */
    public String getAppRootDir() {
        String sdDir, appDir = null, dataDir;
        String packageName = context.getPackageName();

        if(GameUtil.getIntance().hasExternalStorage()){
            sdDir = Environment.getExternalStorageDirectory().toString()
                    + "/." + packageName + "/";
            appDir = sdDir;
        }

        if(appDir == null){
            dataDir = "/data/data/" + packageName + "/";
            appDir = dataDir;
        }

        return appDir;
    }

    /**
     * 查询未完成的下载.
     * @return
     */
    private Map<String, GameDetail> getPartialDownload() {
        // Maps game id to the detail of each usable downloading config, with cfgPath set to the
        // config's real path. Configs that cannot be parsed or lack a save path are deleted. A
        // non-numeric version in a duplicate throws out of the method.
        Map<String, GameDetail> partialList = new HashMap<String, GameDetail>();
        String packageName = context.getPackageName();
        List<String> possibleDlDir = new ArrayList<String>();
        if(GameUtil.getIntance().hasExternalStorage()){
            possibleDlDir.add(Environment.getExternalStorageDirectory().toString()
                    + "/." + packageName + "/game_res/3rd/downloading/");
        }
        possibleDlDir.add("/data/data/" + packageName + "/game_res/3rd/downloading/");

        for(String dlDir : possibleDlDir){
            File p = new File(dlDir);
            if(!p.exists())
                continue;

            Log.d(TAG, "getPartialDownload file exists " + dlDir);
            File[] fileList = p.listFiles(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String fName) {
                    return fName.endsWith(".cfg");
                }
            });

            for(File file : fileList) {
                GameDetail detail = parseLocalConfig(file.getPath());
                if(detail == null || detail.savePath == null){
                    file.delete();
                    Log.d(TAG, "getPartialDownload deletecfg "+file.getPath());
                    continue;
                }
                detail.cfgPath = file.getPath();

                if(partialList.containsKey(detail.gameId)){
                    GameDetail old = partialList.get(detail.gameId);
                    int oldVersion = Integer.parseInt(old.version), newVersion = Integer.parseInt(detail.version);
                    int oldLevel=0, newLevel=0;
                    if(old.level == null){
                        oldLevel = 1;
                    }else{
                        oldLevel = Integer.parseInt(old.level);
                    }
                    if(detail.level == null){
                        newLevel = 1;
                    }else{
                        newLevel = Integer.parseInt(detail.level);
                    }
                    // A later config replaces an earlier one for the same game when its version is
                    // higher, or the version is equal and its level is higher or the earlier one
                    // is in /data; the earlier files are then deleted. Because external storage is
                    // scanned first, at equal version and level an external entry wins, and a
                    // /data duplicate is only left out of the map.
                    if((oldVersion < newVersion) || (oldVersion == newVersion && (oldLevel < newLevel || old.savePath.startsWith("/data")))){
                        new File(old.cfgPath).delete();
                        new File(old.savePath).delete();

                        partialList.put(detail.gameId, detail);
                    }
                }else{
                    partialList.put(detail.gameId, detail);
                }
            }
        }
        return partialList;
    }
    /**
     * excl_lb_gameInfo holds runningGameId; a null gameId, or no stored id, gives false.
     */
    public boolean gameRunning(String gameId) {
        SharedPreferences gameInfoPref = context.getSharedPreferences("excl_lb_gameInfo",
                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String currentGameId = gameInfoPref.getString("runningGameId", null);
        boolean running = (gameId != null && gameId.equals(currentGameId)) ? true : false;
        Log.d(TAG, "gameRunning gameId " + gameId + "=" + running + " currentGameId=" + currentGameId);
        return running;
    }

    /**
     * Asks the fixed DNS host for an alternate domain and stores the dmname of each dlist element
     * as spareDomainOpen in excl_lb_domain, so the last element wins. An empty reply stores "".
     * May first request a user id through getUserId.
     */
    public void querySpareDomain(HttpParams params){
        Log.d(TAG, "querySpareDomain entered");
        GameUtil util = GameUtil.getIntance();
        String url = "http://dns-host.example/getdomain.php";
        StringBuilder getURL = new StringBuilder(url);

        getURL.append("?chid=" + util.getApkMainCh());
        getURL.append("&subchid=" + util.getApkSubCh());
        try {
            getURL.append("&cpmeta=" + URLEncoder.encode(util.getClientChId(), "UTF-8"));
        } catch (Exception e) {
        }
        getURL.append("&imei=").append(util.getIMEI(util.getContext()));
        getURL.append("&vercode=" + util.getRunningVersionCode());
        String uid = getUserId();

        if (uid != null) {
            getURL.append(new StringBuilder("&uid=").append(uid).toString());
        }
        getURL.append("&pkg=" + context.getPackageName());
        getURL.append("&api=" + Build.VERSION.SDK_INT);
        getURL.append("&type=" + util.getPlatformType(context));

        getURL.append("&sdkver=" + util.getOTAVersion());

        try {
            HttpGet request = new HttpGet(getURL.toString());
            Log.d(TAG, "querySpareDomain getURL:" + getURL.toString());
            DefaultHttpClient client = (params == null) ? new DefaultHttpClient() : new DefaultHttpClient(params);
            HttpResponse response = client.execute(request);
            Log.d(TAG, "getStatusCode=" + response.getStatusLine().getStatusCode());

            if(response.getStatusLine().getStatusCode() == HttpStatus.SC_OK){
                String result = EntityUtils.toString(response.getEntity());
                Log.d(TAG, "querySpareDomain result:" + result+", response = " + response);
                String xml = "";

                if (result != null) {
                    xml = result;
                }

                if(xml == null || xml.length() == 0) {//无最新信息,删除已保存的信息记录
                    context.getSharedPreferences("excl_lb_domain",Context.MODE_PRIVATE).edit().putString("spareDomainOpen","").commit();
                    return;
                }
                ByteArrayInputStream tInputStringStream = null;
                if(xml!=null && (!xml.trim().equals(""))){
                    tInputStringStream  = new ByteArrayInputStream (xml.getBytes());
                }

                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(tInputStringStream, "UTF-8");
                int eventType = parser.getEventType();
                String domain = "";

                while(eventType != XmlPullParser.END_DOCUMENT) {
                    String name;
                    switch (eventType) {
                        case XmlPullParser.START_TAG:
                            name = parser.getName();
                            if (name.equalsIgnoreCase("dlist")) {
                                domain = parser.getAttributeValue("", "dmname");
                                Log.d(TAG,"querySpareDomain domain:" + domain);
                                context.getSharedPreferences("excl_lb_domain",Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().putString("spareDomainOpen",domain).commit();
                            }
                            break;
                        default:
                            break;
                    }
                    eventType = parser.next();
                }
                tInputStringStream.close();
            }else{
                Log.d(TAG,"querySpareDomain error getStatusCode:"+response.getStatusLine().getStatusCode());
            }

        } catch (Exception e) {
            Log.d(TAG, "querySpareDomain e="+e);
            e.printStackTrace();
        }
    }

    /**
     * 创建迁移中标志文件
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    private void createConveyingFlag() {
        // The flag always sits under external storage, even when GameUtil reports none; creation
        // errors are only logged.
        File file = new File(Environment.getExternalStorageDirectory().getPath()
                + "/." + context.getPackageName() + "/game_res/conveying");
        try {
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * True while a flag file left by createConveyingFlag exists.
     */
    public boolean isConveying() {
        boolean res = false;
        File file = new File(Environment.getExternalStorageDirectory().getPath()
                + "/." + context.getPackageName() + "/game_res/conveying");
        try {
            res = file.exists();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * 迁移完成后删除标志
     */
    public void rmConveyingFlag() {
        File file = new File(Environment.getExternalStorageDirectory().getPath()
                + "/." + context.getPackageName() + "/game_res/conveying");
        try {
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Compares the package of the top activity of the first task that getRunningTasks(1) returns
     * with packageName.
     */
    public boolean isTopActivity(String packageName){
        ActivityManager manager =
                (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo info = manager.getRunningTasks(1).get(0);

        String runPackageName = info.topActivity.getPackageName();
        Log.d(TAG, "runPackageName="+runPackageName);
        if (runPackageName.length() > 0 && runPackageName.equals(packageName)) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * True when the excl_lb_extractInfo record names a config whose package file still exists.
     */
    public boolean hasNewVersion(){
            GameDetail detail = null;
        SharedPreferences uPref = context.getSharedPreferences("excl_lb_extractInfo",
                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
            String resExtracted = uPref.getString("resExtracted", null);
            String filename = uPref.getString("components", null);

            if (resExtracted != null && filename != null) {
                //extract/3rd/config/x.cfg
                String pluginCfgPath = resExtracted + "3rd/config/" +
                        filename;
                detail = parseLocalConfig(pluginCfgPath);
            }

            if(detail != null && detail.savePath != null && new File(detail.savePath).exists()){
                return true;
            }

        return false;
    }


    /**
     * Reports the main process unless this process's name contains "platform.gameplugin" or the
     * top activity's class name lacks the keyword tested below.
     */
    public boolean checkProgress(){
        String processName = "";
        boolean isMainProgress = true;
        ActivityManager manager =
                (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningTaskInfo info = manager.getRunningTasks(1).get(0);

        String runPackageName = info.topActivity.getPackageName();
        String runClassName = info.topActivity.getClassName();
        int pid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo appProcess : manager.getRunningAppProcesses()) {
            if (appProcess.pid == pid) {
                processName = appProcess.processName;
            }
        }

        Log.d(TAG, "checkProgress processName"+processName+"  topClassName:"+runClassName);
        if(processName.contains("platform.gameplugin") || !runClassName.contains("galtenor")){
            isMainProgress = false;
        }

        return isMainProgress;
    }

    /**
     * Sends a file over TCP with resume support. It sends a header line with length, md5, channel
     * and wifi flag, reads one control line whose first field holds a byte offset, then streams
     * the file from that offset and half-closes the socket. The lock keeps uploads one at a time.
     * Errors are only logged, and every stream is closed in finally.
     */
    @SuppressWarnings({"ResultOfMethodCallIgnored", "StatementWithEmptyBody"})
    public void startTransfer(String filePath, String addr, int port, String md5) {
        DataOutputStream output = null;
        DataInputStream input = null;
        RandomAccessFile raf = null;
        long flen, total = 0;
        String ctrl, offset;
        int count, who;
        byte[] buf = new byte[32*1024];
        boolean gotEOF = false, gotR = false;
        Socket socket = null;
        synchronized (mTransferSync){
            try{
                File file = new File(filePath);
                if(!file.exists()) {
                    return;
                }
                flen = file.length();
                InetSocketAddress inetAddr = new InetSocketAddress(addr, port);
                String host = inetAddr.getHostName();
                socket = new Socket();
                // The connect attempt gives up after 15 seconds.
                socket.connect(inetAddr, 15 * 1000 /* timeout ms */);
                output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                who = 0;
                // uflag carries UF_WIFI when the device is on wifi, and 0 otherwise.
                if(GameJNI.checkWifiState()){
                    who |= VersionManager.UF_WIFI;
                }
                String strPkg = String.valueOf(GameUtil.getIntance().getApkMainCh());
                output.write(("len=" + flen + ";md5=" + md5 + ";chid=" + strPkg + ";uflag="+who+"\r\n").getBytes());
                output.flush();

                // 读取服务端返回的控制行,以第一个'\n'结束
                int pos2 = -1;
                // Each read appends after the bytes already received, so a control line split
                // across packets is gathered in buf; the scan stops at the first '\n'.
                while((count = input.read(buf, (int)total, buf.length - (int)total)) != -1){
                    String temp = new String(buf, (int) total, count);

                    for (int i = 0; i < count; i++) {
                        if (buf[(int) total + i] == '\r') {
                            gotR = true;
                            continue;
                        }
                        if (buf[(int) total + i] == '\n')  {
                            gotEOF = true;
                            pos2 = (int) total + i;
                            break;
                        }
                    }
                    total += count;
                    if (gotEOF) {
                        break;
                    }
                }

                if(!gotEOF){
                    Log.d(TAG, "no EOF");
                    return;
                }

                // When a '\r' was seen before the '\n', one byte is dropped. For example,
                // "k=1024\r\n" puts '\n' at index 7, so pos2 becomes 6 and ctrl is "k=1024".
                if (gotR) {
                    pos2--;
                }
                ctrl = new String(buf, 0, pos2);
                String[] items = ctrl.split(";");
                // The offset is the text after the first '=' of the first ';'-separated field,
                // such as "1024".
                offset = items[0].substring(items[0].indexOf("=") + 1);

                raf = new RandomAccessFile(filePath, "r");
                Log.d(TAG, "of = "+offset);
                // The offset is parsed as an int, so it must be numeric and within int range; a
                // bad value ends the transfer through the catch.
                raf.seek(Integer.parseInt(offset));
                total = 0;
                while((count = raf.read(buf, 0, buf.length)) != -1){
                    output.write(buf, 0, count);
                    output.flush();
                    total += count;
                }
                output.flush();
                // Half-closing tells the server all bytes are sent; the socket itself is closed in
                // finally.
                socket.shutdownOutput();
            } catch(IOException e){
                Log.d(TAG, "IOException");
            } catch(Exception e){
                Log.d(TAG, "Exception");
            }finally{
                Log.d(TAG, "length: " + total);
                if(input != null){
                    try{
                        input.close();
                    }catch(Exception e){
                    }
                }
                if(output != null){
                    try{
                        output.close();
                    }catch(Exception e){
                    }
                }
                if (raf != null){
                    try {
                        raf.close();
                    } catch (Exception e) {
                    }
                }
                if(socket != null){
                    try {
                        socket.close();
                    } catch (Exception e) {
                    }
                }
            }
        }
    }

    /**
     * Returns the package path named by the extract record when that file exists, otherwise null.
     */
    public String getNewVersionPath(){
        GameDetail detail = null;

        SharedPreferences uPref = context.getSharedPreferences("excl_lb_extractInfo",
                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS);
        String resExtracted = uPref.getString("resExtracted", null);
        String filename = uPref.getString("components", null);

        if (resExtracted != null && filename != null) {
            //extract/3rd/config/x.cfg
            String pluginCfgPath = resExtracted + "3rd/config/" +
                    filename;
            detail = parseLocalConfig(pluginCfgPath);
        }

        if(detail != null && detail.savePath != null && new File(detail.savePath).exists()){
            return detail.savePath;
        }

        return null;
    }

    /**
     * Does its work only in the process named after the package. It cancels the download-complete
     * notice, watches the new package file once, and kills its own process when checkProviders
     * reports a mismatch. Otherwise it stops processes through pkKillProcesses, clears
     * runningGameId, and moves the default game's ready package.
     */
    public void pkInit(Context context){
        setContext(context);
        GameUtil util = GameUtil.getIntance();
        String pName = util.getCurProcessName(context);

        if (context.getPackageName().equals(pName)) {
            NotificationManager notificationManager = (NotificationManager) context
                    .getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(DownloadComponentService.DOWNLOAD_COMPLETE_NOTE_ID);

            String newPath = getNewVersionPath();
            if (deleteListener == null && newPath != null) {
                int index = newPath.lastIndexOf('/');
                deleteListener = new FileListener(newPath.substring(0, index),
                        newPath.substring(index + 1), FileListener.LISTENER_TYPE_KILL_ALL, GameConfig.DEF_GAMEID);
                deleteListener.stopWatching();
                deleteListener.startWatching();
            }

            boolean mismatch = util.checkProviders(getNewVersionPath() != null);

            if (mismatch) {
                // Killing the process here means none of the steps below run in that case.
                android.os.Process.killProcess(android.os.Process.myPid());
            }

            util.pkKillProcesses();
            // Clearing runningGameId makes gameRunning return false, so the convey call below is
            // not blocked by a stale running mark.
            context.getSharedPreferences("excl_lb_gameInfo",
                    Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).edit().
                    remove("runningGameId").commit();
            convey(GameConfig.DEF_GAMEID);
        }
    }

    /**
     * Stops other processes, kills the ":lbmain" process when excl_lb_hasps is false (it defaults
     * to true), then relaunches the app's launch activity with a cleared task and findNew=true.
     */
    private void restartGame(Context context) {
        GameUtil.getIntance().killThirdProcesses();
        boolean hasPS = context.getSharedPreferences("excl_lb_gameInfo",
                Build.VERSION.SDK_INT < 11 ? Context.MODE_PRIVATE : Context.MODE_MULTI_PROCESS).getBoolean("excl_lb_hasps", true);
        if (!hasPS) {//结束lbmain进程
            Log.d(TAG, "reload lbmain");
            GameUtil.getIntance().killProcessBySuffix(":lbmain");
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(
                context.getPackageName());
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("findNew", true);
        context.startActivity(intent);
    }
}

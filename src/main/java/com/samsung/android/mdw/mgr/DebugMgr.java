/*
 * Loads optional debug overrides from JSON files under a debug folder on external storage, and
 * otherwise holds built-in defaults. init and deInit restore the defaults. loadAll stamps the
 * session start time, checks whether the folder exists, and runs the three loaders. It then copies
 * the TCP and UDP flags into the shared config. Each loader first checks the config's debug-folder
 * flag, so updateDebugFolderEnabled must run before any of them. loadEnvironment fills this
 * object's own fields, read back through the getters; loadCamouflage and loadConfigure write into
 * the shared config and the local competitor record reached through the inherited getMdw().
 */
package com.samsung.android.mdw.mgr;

import com.samsung.android.mdw.def.DefBle;
import com.samsung.android.mdw.def.DefCompete;
import com.samsung.android.mdw.def.DefDevice;
import com.samsung.android.mdw.def.DefResult;
import com.samsung.android.mdw.def.DefScoreType;
import com.samsung.android.mdw.mgr.base.IManager;
import com.samsung.android.mdw.misc.DeviceItem;
import com.samsung.android.mdw.util.log.MdwLog;
import com.samsung.android.mdw.util.log.debug.MdwDebugLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * State is plain fields with no synchronization, so the load methods and the getters are expected
 * to run without overlapping.
 */
public class DebugMgr extends IManager {
    private static final String TAG = DebugMgr.class.getSimpleName();

    /**
     * The root ends in a slash and the folder names do not start with one, so plain concatenation
     * gives "/sdcard/Mdw/Dbg" for the debug folder.
     */
    public static final String DBG_FOLDER_PATH_DEST_ROOT                = "/sdcard/";
    public static final String DBG_FOLDER_NAME_DEST_MDW_DEBUG           = "Mdw/Dbg";
    public static final String DBG_FOLDER_NAME_DEST_MDW_SUPER           = "Mdw/Super";
    public static final String DBG_FOLDER_NAME_DEST_MDW_TRACE           = "Mdw/Trace";
    /**
     * Environment.json and Camouflage.json are looked up in this Json subfolder, while
     * Configure.json is read from the debug folder itself.
     */
    public static final String DBG_FOLDER_NAME_DEST_MDW_DEBUG_JSON      = DBG_FOLDER_NAME_DEST_MDW_DEBUG + "/Json";
    public static final String DBG_FOLDER_NAME_DEST_MDW_DEBUG_RESULT    = DBG_FOLDER_NAME_DEST_MDW_DEBUG + "/Result";
    /**
     * File names are joined to their folder with an explicit "/" in each loader.
     */
    public static final String DBG_CONFIGURE_FILE_NAME_DEST_ENVIROMENT  = "Environment.json";
    public static final String DBG_CONFIGURE_FILE_NAME_DEST_CAMOUFLAGE  = "Camouflage.json";
    public static final String DBG_CONFIGURE_FILE_NAME_DEST_CONFIGURE   = "Configure.json";

    /**
     * Set true only by updateDebugFolderEnabled and cleared by init, deInit and _reset. The
     * loaders read the config's copy of the flag, not this field.
     */
    private boolean mDgbFolderEnabled;

    /**
     * Only isUseMdw consults this flag; every other environment getter returns its field whether
     * or not the section is enabled.
     */
    private boolean mEnvEnabled;
    private boolean mUseMdw;
    private boolean mWifiOn;
    private boolean mBtOn;
    private boolean mBleEnabled;
    private boolean mAdvEnabled;
    /**
     * -1 is the value used when no runtime is given, both at init and when the key is absent from
     * the file.
     */
    private int mAdvRuntime;
    private String mAdvManufactureKey;
    private boolean mScanEnabled;
    private int mScanRuntime;
    private String mScanManufactureKey;
    private boolean mGattClientEnabled;
    private String mGattClientUuidSvc;
    private String mGattClientUuidRwChar;
    private String mGattClientUuidNoticeChar;
    private String mGattClientUuidCccdDesc;
    private boolean mGattServerEnabled;
    private String mGattServerUuidSvc;
    private String mGattServerUuidRwChar;
    private String mGattServerUuidNoticeChar;
    private String mGattServerUuidCccdDesc;
    private boolean mUdpEnabled;
    private boolean mUdpBrdcst;
    private boolean mUdpP2p;
    private boolean mUdpUseHistoric;
    private int mUdpReBrdcstFastTime;
    private int mUdpReBrdcstNormalTime;
    private int mUdpReBrdcstSlowTime;
    private int mUdpResendP2pFastTime;
    private int mUdpResendP2pNormalTime;
    private int mUdpResendP2pSlowTime;
    private boolean mTcpEnabled;
    /**
     * These three timings and mExpMode default to -1, both from _initEnvironment and when their
     * keys are absent.
     */
    private int mInitialCompeteAvoidTime;
    private int mBackGroundRunTime;
    private int mReportToUserTime;
    private int mExpMode;
    /**
     * These become true as soon as the file is found as a regular file, before reading, so they
     * stay true even if reading or parsing fails.
     */
    private boolean mIsExistCamouflage;
    private boolean mIsExistConfig;

    /**
     * The non-short-circuit & runs all three helpers. Each of them returns true, so init always
     * returns true. Unlike _reset, it leaves the config's debug-folder flag untouched.
     */
    public boolean init() {
        MdwDebugLog.d(TAG, "init");
        mDgbFolderEnabled = false;
        return _initConfigure() & _initCamouflage() & _initEnvironment();
    }

    /**
     * Performs the same reset as init, so after deInit the getters report defaults again and the
     * method returns true.
     */
    @Override
    public boolean deInit() {
        MdwDebugLog.d(TAG, "deInit");
        mDgbFolderEnabled = false;
        return _initConfigure() & _initCamouflage() & _initEnvironment();
    }

    public int getExpMode() {
        return mExpMode;
    }

    public int getInitialCompeteAvoidTime() {
        return mInitialCompeteAvoidTime;
    }

    public int getBackGroundRunTime() {
        return mBackGroundRunTime;
    }

    public int getReportToUserTime() {
        return mReportToUserTime;
    }


    public boolean isUdpEnabled() {
        return mUdpEnabled;
    }

    public boolean isUdpBrdcst() {
        return mUdpBrdcst;
    }

    public boolean isUdpP2p() {
        return mUdpP2p;
    }

    public boolean isUdpUseHistoric() {
        return mUdpUseHistoric;
    }

    public int getUdpReBrdcstFastTime() {
        return mUdpReBrdcstFastTime;
    }

    public int getUdpReBrdcstNormalTime() {
        return mUdpReBrdcstNormalTime;
    }

    public int getUdpReBrdcstSlowTime() {
        return mUdpReBrdcstSlowTime;
    }

    public int getUdpResendP2pFastTime() {
        return mUdpResendP2pFastTime;
    }

    public int getUdpResendP2pNormalTime() {
        return mUdpResendP2pNormalTime;
    }

    public int getUdpResendP2pSlowTime() {
        return mUdpResendP2pSlowTime;
    }

    public boolean isTcpEnabled() {
        return mTcpEnabled;
    }

	public boolean isGattClientEnabled() {
		return mGattClientEnabled;
	}

    public String getGattClientUuidSvc() {
        return mGattClientUuidSvc;
    }

    public String getGattClientUuidRwChar() {
        return mGattClientUuidRwChar;
    }

    public String getGattClientUuidNoticeChar() {
        return mGattClientUuidNoticeChar;
    }

    public String getGattClientUuidCccdDesc() {
        return mGattClientUuidCccdDesc;
    }


	public boolean isGattServerEnabled() {
		return mGattServerEnabled;
	}

    public String getGattServerUuidSvc() {
        return mGattServerUuidSvc;
    }

    public String getGattServerUuidRwChar() {
        return mGattServerUuidRwChar;
    }

    public String getGattServerUuidNoticeChar() {
        return mGattServerUuidNoticeChar;
    }

    public String getGattServerUuidCccdDesc() {
        return mGattServerUuidCccdDesc;
    }

	public boolean isScanEnabled() {return mScanEnabled;}

	public int getScanRuntime() { return mScanRuntime; }

	public String getScanManufactureKey() { return mScanManufactureKey; }

	public String getAdvManufactureKey() { return mAdvManufactureKey; }

	/**
	 * Returns the millisecond timestamp string that loadAll stores in the config. Before loadAll
	 * runs, whatever the config holds is returned.
	 */
	public String getSessionStartTime() {
        return this.getMdw().getConfig().getDbgSessionStartTIme();
    }

	public boolean isAdvEnabled() {return mAdvEnabled;}

	public int getAdvRuntime() { return mAdvRuntime; }

	public boolean isBleEnabled() {return mBleEnabled;}

    public boolean isWifiOn() {return mWifiOn;}

    public boolean isBtOn() {return mBtOn;}

    /**
     * The file's useMdw only counts when the environment section's "enabled" is true. For example,
     * enabled=false with useMdw=false still yields true.
     */
    public boolean isUseMdw() {
        if (isEnvEnabled()) {
            return mUseMdw;
        } else {
            return true;
        }
    }

	public boolean isEnvEnabled() {
		return mEnvEnabled;
	}

    public boolean isExistCamouflage() {
        return mIsExistCamouflage;
    }

    public boolean isExistConfig() {
        return mIsExistConfig;
    }

    /**
     * Clears only the existence flag; values already pushed into the config or competitor by
     * loadConfigure are not undone here.
     */
    private boolean _initConfigure() {
        MdwDebugLog.d(TAG, "_initConfigure()");

        mIsExistConfig = false;
        return true;
    }

    private boolean _initCamouflage() {
        MdwDebugLog.d(TAG, "_initCamouflage()");
        mIsExistCamouflage = false;
        return true;
    }

    /**
     * These defaults match the fallbacks that loadEnvironment passes to the optX calls, so a
     * missing key ends up with the same value as having no file.
     */
    private boolean _initEnvironment() {
        MdwDebugLog.d(TAG, "_initEnvironment()");

        mEnvEnabled = false;
        mUseMdw = true;
        mWifiOn = true;
        mBtOn = true;
        mBleEnabled = true;
        mAdvEnabled = true;
        mAdvRuntime = -1;
		mAdvManufactureKey = "MD";
        mScanEnabled = true;
        mScanRuntime = -1;
		mScanManufactureKey = "MD";
        mGattClientEnabled = true;
        mGattClientUuidSvc = DefBle.Gatt.Uuid.Service.toString();
        mGattClientUuidRwChar = DefBle.Gatt.Uuid.CharReadWrite.toString();
        mGattClientUuidNoticeChar = DefBle.Gatt.Uuid.CharNotify.toString();
        mGattClientUuidCccdDesc = DefBle.Gatt.Uuid.DescNotifyCccd.toString();
        mGattServerEnabled = true;
        mGattServerUuidSvc = DefBle.Gatt.Uuid.Service.toString();
        mGattServerUuidRwChar = DefBle.Gatt.Uuid.CharReadWrite.toString();
        mGattServerUuidNoticeChar = DefBle.Gatt.Uuid.CharNotify.toString();
        mGattServerUuidCccdDesc = DefBle.Gatt.Uuid.DescNotifyCccd.toString();
        mUdpEnabled = false;
        mUdpBrdcst = true;
        mUdpP2p = true;
        mUdpUseHistoric = true;
        mUdpReBrdcstFastTime = DefCompete.Wifi.RESEND_TIME_TO_BRDCST_FAST_WHO_I_AM;
        mUdpReBrdcstNormalTime = DefCompete.Wifi.RESEND_TIME_TO_BRDCST_NORMAL_WHO_I_AM;
        mUdpReBrdcstSlowTime = DefCompete.Wifi.RESEND_TIME_TO_BRDCST_SLOW_WHO_I_AM;
        mUdpResendP2pFastTime = DefCompete.Wifi.RESEND_TIME_TO_P2P_FAST_WHO_I_AM;
        mUdpResendP2pNormalTime = DefCompete.Wifi.RESEND_TIME_TO_P2P_NORMAL_WHO_I_AM;
        mUdpResendP2pSlowTime = DefCompete.Wifi.RESEND_TIME_TO_P2P_SLOW_WHO_I_AM;
        mTcpEnabled = false;
        mInitialCompeteAvoidTime = -1;
        mBackGroundRunTime = -1;
        mReportToUserTime = -1;
        mExpMode = -1;
        return true;
    }

    /**
     * Differs from init by also clearing the config's debug-folder flag, which makes every loader
     * return false until updateDebugFolderEnabled runs again. The helpers are independent, so
     * their order here has no effect.
     */
    private boolean _reset() {

        MdwDebugLog.d(TAG, "_reset()");

        this.getMdw().getConfig().setDbgFolderEnabled(false);
        mDgbFolderEnabled = false;
        return _initCamouflage()
         & _initEnvironment()
         & _initConfigure();
    }

    public boolean getDebugFolderEnabled() {
        return mDgbFolderEnabled;
    }
    /**
     * isDirectory is false both when the path is missing and when it is a regular file. The field
     * is only ever raised to true here, never lowered, while the config flag receives both
     * outcomes.
     */
    public boolean updateDebugFolderEnabled() {
        String debugPath = DBG_FOLDER_PATH_DEST_ROOT + DBG_FOLDER_NAME_DEST_MDW_DEBUG;
        File target = new File(debugPath);
        boolean enabled = (target.isDirectory()) ? true : false;
        if (enabled) {
            MdwLog.e(TAG, "Debug Folder enabled");
            mDgbFolderEnabled = true;
        }
        this.getMdw().getConfig().setDbgFolderEnabled(enabled);
        return enabled;
    }

    /**
     * Returns true only if all three loaders return true, so a missing file of any kind makes it
     * return false.
     */
    public boolean loadAll() {
        // Session start time marking
        this.getMdw().getConfig().setDbgSessionStartTIme(Long.toString(System.currentTimeMillis()));

        // The loaders read the folder flag, so it is updated first
        updateDebugFolderEnabled();

        // Single & keeps every loader running even when an earlier one returns false. A missing
        // Configure.json therefore does not stop Camouflage.json or Environment.json from loading.
        boolean done = ( loadConfigure()
                & loadCamouflage()
                & loadEnvironment() );

        // Configure tcp, udp value
        this.getMdw().getConfig().setDbgTcpEnabled(isTcpEnabled());
        // Copied after loading so the config sees values from Environment.json, or the defaults
        // when that file was not applied.
        this.getMdw().getConfig().setDbgUdpEnabled(isUdpEnabled());

        return done;
    }

    /**
     * Used on the error path, where fin is null if the FileInputStream constructor itself threw. A
     * failing close is only logged.
     */
    private static void _closeQuietly(FileInputStream fin) {
        if (fin != null) {
            try {
                fin.close();
            } catch (IOException e) {
                MdwLog.e(TAG, e.getMessage());
            }
        }
    }

    /**
     * Returns false when the folder flag is off, the path is missing or not a regular file, or the
     * read fails. Returns true for an empty file or a fully parsed one. After a parse failure it
     * returns readDone, which is true because the bytes were read.
     */
    public boolean loadEnvironment() {
        MdwDebugLog.d(TAG, "loadEnvironment()");

        /* If Debug folder would not be exist, ignore to load environment */
        if (this.getMdw().getConfig().getDbgFolderEnabled() == false) {
            return false;
        }

        final String path = DBG_FOLDER_PATH_DEST_ROOT + DBG_FOLDER_NAME_DEST_MDW_DEBUG_JSON +
                                "/" + DBG_CONFIGURE_FILE_NAME_DEST_ENVIROMENT;
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        if (!file.isFile()) {
            return false;
        }
        MdwLog.d(TAG, "Environment file exist.");

        String json = "";
        boolean readDone = false;

        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file);
            // The buffer is sized from file.length() cast to int. The loop repeats because one
            // read may return fewer bytes than asked, and it stops early at -1, leaving any
            // remaining bytes zero.
            byte[] buffer = new byte[(int)file.length()];

            int offset = 0;
            while (offset < buffer.length) {
                int count = fin.read(buffer, offset, buffer.length - offset);
                if (count == -1) {
                    break;
                }
                offset += count;
            }

            json = new String(buffer, StandardCharsets.UTF_8);

            // The stream is closed only on the success path here; the catch block below closes it
            // when an exception skipped this line.
            fin.close();
            readDone = true;

        } catch (Exception e) {
            MdwLog.e(TAG, e.getMessage());
            readDone = false;
            _closeQuietly(fin);
        }
        // An empty file keeps every field unchanged and returns true, while a failed read leaves
        // json empty and returns false.
        if (json.length() == 0) {
            return readDone;
        }

        // Fields are assigned as their keys are found. An exception partway leaves earlier
        // assignments in place, and sections that are absent keep whatever value the field already
        // had, including values from an earlier load if init was not called in between.
        try {
            JSONObject jsonObj = new JSONObject(json);
            // Expected shape: {"debug":{"environment":{...}}}. If either level is missing, nothing
            // changes, yet the method still returns true.
            if (jsonObj.has("debug")) {
                JSONObject Environment = jsonObj.getJSONObject("debug");
                if (Environment.has("environment")) {
                    JSONObject env  = Environment.getJSONObject("environment");
                    mEnvEnabled     = env.optBoolean("enabled", false);
                    mUseMdw         = env.optBoolean("useMdw", true);
                    if (env.has("network")) {
                        JSONObject n    = env.getJSONObject("network");
                        mWifiOn         = n.optBoolean("wifiOn", true);
                        mBtOn           = n.optBoolean("btOn", true);
                    }
                    if (env.has("d2d")) {
                        JSONObject d2d  = env.getJSONObject("d2d");
                        if (d2d.has("ble")) {
                            JSONObject ble  = d2d.getJSONObject("ble");
                            // Unlike its neighbours, this uses getBoolean, which throws when
                            // "enabled" is missing or not a boolean. The catch below then skips
                            // adv, scan, gatt, udp, tcp, compete and learn.
                            mBleEnabled     = ble.getBoolean("enabled");

                            if (ble.has("adv")) {
                                JSONObject adv      = ble.getJSONObject("adv");
                                mAdvEnabled         = adv.optBoolean("enabled", true);
                                mAdvRuntime         = adv.optInt("runtime", -1);
                                // optString falls back to the default key only when
                                // "manufactureKey" is absent or null; any other present value,
                                // including an empty string, is taken as given.
                                mAdvManufactureKey  = adv.optString("manufactureKey", "MD");
                            }
                            if (ble.has("scan")) {
                                JSONObject scan     = ble.getJSONObject("scan");
                                mScanEnabled        = scan.optBoolean("enabled", true);
                                mScanRuntime        = scan.optInt("runtime", -1);
                                mScanManufactureKey = scan.optString("manufactureKey", "MD");
                            }

                            if (ble.has("gatt")) {
                                JSONObject gatt = ble.getJSONObject("gatt");
                                if (gatt.has("client")) {
                                    JSONObject client           = gatt.getJSONObject("client");
                                    mGattClientEnabled          = client.optBoolean("enabled", true);
                                    // Each UUID falls back to the string form of the matching
                                    // DefBle constant, the same value _initEnvironment uses.
                                    mGattClientUuidSvc          = client.optString("uuidSvc", DefBle.Gatt.Uuid.Service.toString());
                                    mGattClientUuidRwChar       = client.optString("uuidRwChar", DefBle.Gatt.Uuid.CharReadWrite.toString());
                                    mGattClientUuidNoticeChar   = client.optString("uuidNoticeChar", DefBle.Gatt.Uuid.CharNotify.toString());
                                    mGattClientUuidCccdDesc     = client.optString("uuidCccdDesc", DefBle.Gatt.Uuid.DescNotifyCccd.toString());
                                }
                                if (gatt.has("server")) {
                                    JSONObject server           = gatt.getJSONObject("server");
                                    mGattServerEnabled          = server.optBoolean("enabled", true);
                                    mGattServerUuidSvc          = server.optString("uuidSvc", DefBle.Gatt.Uuid.Service.toString());
                                    mGattServerUuidRwChar       = server.optString("uuidRwChar", DefBle.Gatt.Uuid.CharReadWrite.toString());
                                    mGattServerUuidNoticeChar   = server.optString("uuidNoticeChar", DefBle.Gatt.Uuid.CharNotify.toString());
                                    mGattServerUuidCccdDesc     = server.optString("uuidCccdDesc", DefBle.Gatt.Uuid.DescNotifyCccd.toString());
                                }
                            }
                        }
                        if (d2d.has("udp")) {
                            JSONObject udp          = d2d.getJSONObject("udp");
                            mUdpEnabled             = udp.optBoolean("enabled", false);
                            mUdpBrdcst              = udp.optBoolean("brdcst", true);
                            mUdpP2p                 = udp.optBoolean("p2p", true);
                            mUdpUseHistoric         = udp.optBoolean("useHistoric", true);
                            // Fallbacks are the same DefCompete constants used at init, so absent
                            // keys restore the defaults.
                            mUdpReBrdcstFastTime    = udp.optInt("reBrdcstFastTime", DefCompete.Wifi.RESEND_TIME_TO_BRDCST_FAST_WHO_I_AM);
                            mUdpReBrdcstNormalTime  = udp.optInt("reBrdcstNormalTime", DefCompete.Wifi.RESEND_TIME_TO_BRDCST_NORMAL_WHO_I_AM);
                            mUdpReBrdcstSlowTime    = udp.optInt("reBrdcstSlowTime", DefCompete.Wifi.RESEND_TIME_TO_BRDCST_SLOW_WHO_I_AM);
                            mUdpResendP2pFastTime   = udp.optInt("resendP2pFastTime", DefCompete.Wifi.RESEND_TIME_TO_P2P_FAST_WHO_I_AM);
                            mUdpResendP2pNormalTime = udp.optInt("resendP2pNormalTime", DefCompete.Wifi.RESEND_TIME_TO_P2P_NORMAL_WHO_I_AM);
                            mUdpResendP2pSlowTime   = udp.optInt("resendP2pSlowTime", DefCompete.Wifi.RESEND_TIME_TO_P2P_SLOW_WHO_I_AM);
                        }
                        if (d2d.has("tcp")) {
                            JSONObject tcp = d2d.getJSONObject("tcp");
                            mTcpEnabled = tcp.optBoolean("enabled", false);
                        }
                    }
                    if (env.has("compete")) {
                        JSONObject compete = env.getJSONObject("compete");
                        // Missing compete keys give -1, matching the init defaults.
                        mInitialCompeteAvoidTime = compete.optInt("initialCompeteAvoidTime", -1);
                        mBackGroundRunTime = compete.optInt("backGroundRunTime", -1);
                        mReportToUserTime = compete.optInt("reportToUserTime", -1);
                    }
                    if (env.has("learn")) {
                        JSONObject learn = env.getJSONObject("learn");
                        // The mode is read from the nested path learn.exp.mode and stays -1 when
                        // absent.
                        if (learn.has("exp")) {
                            JSONObject exp = learn.getJSONObject("exp");
                            mExpMode = exp.optInt("mode", -1);
                        }
                    }
                }
            }

        } catch (JSONException e) {
            // Both handlers return readDone. After a successful read that is true, so the result
            // reports whether the file was read, not whether it parsed.
            MdwLog.e(TAG, "JSONException error catch : " + e.getMessage());
            return readDone;
        } catch (Exception e) {
            MdwLog.e(TAG, "Exception error catch : " + e.getMessage());
            return readDone;
        }

        return true;
    }

    /**
     * Returns false when the folder flag is off or the file is missing or not a regular file, and
     * returns true after a full parse or an empty file. Parsed values go straight into the local
     * competitor record, not into fields of this class.
     */
    public boolean loadCamouflage() {
        MdwDebugLog.d(TAG, "loadCamouflage()");

        /* If Debug folder would not be exist, ignore to load camouflage */
        if (this.getMdw().getConfig().getDbgFolderEnabled() == false) {
            return false;
        }

        final String path = DBG_FOLDER_PATH_DEST_ROOT + DBG_FOLDER_NAME_DEST_MDW_DEBUG_JSON +
                                "/" + DBG_CONFIGURE_FILE_NAME_DEST_CAMOUFLAGE;
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        if (!file.isFile()) {
            return false;
        }
        // Set before reading, so isExistCamouflage reports the file as present even if reading or
        // parsing fails afterwards.
        mIsExistCamouflage = true;

        MdwLog.d(TAG, "Camouflage file exist.");

        String json = "";
        boolean readDone = false;

        FileInputStream fin = null;
        try {
            fin = new FileInputStream(file); // throws exception.
            byte[] buffer = new byte[(int)file.length()];

            int offset = 0;
            while (offset < buffer.length) {
                int count = fin.read(buffer, offset, buffer.length - offset);
                if (count == -1) {
                    break;
                }
                offset += count;
            }

            json = new String(buffer, StandardCharsets.UTF_8);

            fin.close();
            readDone = true;

        } catch (Exception e) {
            MdwLog.e(TAG, e.getMessage());
            readDone = false;
            _closeQuietly(fin);
        }
        if (json.length() == 0) {
            return readDone;
        }

        try {
            JSONObject jsonObj = new JSONObject(json);
            // Expected shape: {"camouflage":{"myCompetitor":{account, compete, device, result,
            // score}, "env":{...}}}; each sub-object is optional.
            if (jsonObj.has("camouflage")) {
                JSONObject Camouflage = jsonObj.getJSONObject("camouflage");
                if (Camouflage.has("myCompetitor")) {
                    JSONObject myComp = Camouflage.getJSONObject("myCompetitor");
                    if (myComp.has("account")) {
                        JSONObject acc = myComp.getJSONObject("account");
                        // getString, getBoolean, getInt, getLong and getDouble throw on a missing
                        // or mistyped key. That aborts the rest of the load while setters already
                        // called stay applied, so every key of a present sub-object must be given.
                        this.getMdw().getMyCompetitor().setAccSvcId(acc.getString("svcId"));
                    }
                    if (myComp.has("compete")) {
                        JSONObject comp = myComp.getJSONObject("compete");
                        this.getMdw().getMyCompetitor().setOnFastTrack(comp.getBoolean("onFastTrack"));
                    }
                    if (myComp.has("device")) {
                        JSONObject dev = myComp.getJSONObject("device");
                        this.getMdw().getMyCompetitor().setNecessaryExtraTime(dev.getInt("necessaryExtraTime"));
                        this.getMdw().getMyCompetitor().setProtocols(dev.getInt("protocols"));
                        this.getMdw().getMyCompetitor().setBtAddress(dev.getString("btAddress"));
                        this.getMdw().getMyCompetitor().setIpAddress(dev.getString("ipAddress"));
                        // The same "id" is stored in its raw form and also converted by DeviceItem
                        // into the shortened and disguised forms.
                        this.getMdw().getMyCompetitor().setDeviceId(dev.getString("id"));
                        this.getMdw().getMyCompetitor().setDeviceShortenId(
                                DeviceItem.convertDeviceId2Shorten(dev.getString("id")));
                        this.getMdw().getMyCompetitor().setDeviceDisguisedId(
                                DeviceItem.convertDeviceId2Disguised(dev.getString("id")));
                        this.getMdw().getMyCompetitor().setDisplayName(dev.getString("name"));
                        this.getMdw().getMyCompetitor().setDeviceOs(dev.getString("os"));
                        // The integer is mapped to a device type enum through
                        // DefDevice.Type.getType.
                        this.getMdw().getMyCompetitor().setDeviceType(
                                DefDevice.Type.getType(dev.getInt("deviceType")));
                    }
                    if (myComp.has("result")) {
                        JSONObject result = myComp.getJSONObject("result");
                        this.getMdw().getMyCompetitor().setResult(DefResult.Type.getType(result.getInt("type")));
                        this.getMdw().getMyCompetitor().setResultReason(result.getString("reason"));
                        this.getMdw().getMyCompetitor().setResultDesc(result.getString("description"));
                    }
                    if (myComp.has("score")) {
                        JSONObject sc = myComp.getJSONObject("score");
                        // JSON numbers are read as double and narrowed to float for the
                        // competitor's score fields.
                        this.getMdw().getMyCompetitor().setSpeechPower((float)sc.getDouble("speechPower"));
                        this.getMdw().getMyCompetitor().setSnr((float)sc.getDouble("snr"));
                        this.getMdw().getMyCompetitor().setWuwConfidence((float)sc.getDouble("wuwConfidence"));
                        this.getMdw().getMyCompetitor().setScoreType(DefScoreType.getType(sc.getInt("type")));
                        // The JSON key is "tsAwaken", while the competitor setter takes the DSP
                        // awaken timestamp as a long.
                        this.getMdw().getMyCompetitor().setTsDspAwaken(sc.getLong("tsAwaken"));
                    }
                }
                if (Camouflage.has("env")) {
                    JSONObject env = Camouflage.getJSONObject("env");
                    if (env.has("network")) {
                        JSONObject network = env.getJSONObject("network");
                    }
                }
            }

        } catch (JSONException e) {
            MdwLog.e(TAG, "JSONException error catch : " + e.getMessage());
            return readDone;
        } catch (Exception e) {
            MdwLog.e(TAG, "Exception error catch : " + e.getMessage());
            return readDone;
        }

        return true;
    }

    /**
     * Reads Configure.json from the debug folder itself, not its Json subfolder. Unlike the other
     * loaders, it closes the stream in a finally block.
     */
    public boolean loadConfigure() {
        MdwDebugLog.d(TAG, "loadConfigure()");

        /* If Debug folder would not be exist, ignore to load configure */
        if (getMdw().getConfig().getDbgFolderEnabled() == false) {
            return false;
        }

        final String path = DBG_FOLDER_PATH_DEST_ROOT + DBG_FOLDER_NAME_DEST_MDW_DEBUG +
                "/" + DBG_CONFIGURE_FILE_NAME_DEST_CONFIGURE;
        File file = new File(path);
        if (!file.exists()) {
            return false;
        }
        if (!file.isFile()) {
            return false;
        }
        mIsExistConfig = true;

        MdwDebugLog.d(TAG, "Config file exist.");

        FileInputStream fin = null;
        String json = "";
        boolean readDone = false;
        try {
            fin = new FileInputStream(file); // throws exception.
            byte[] buffer = new byte[(int)file.length()];
            int offset = 0;
            while (offset < buffer.length) {
                int count = fin.read(buffer, offset, buffer.length - offset);
                if (count == -1) {
                    break;
                }
                offset += count;
            }
            json = new String(buffer, StandardCharsets.UTF_8);
            // readDone is set before the finally block runs, so an error while closing is printed
            // but does not change the result.
            readDone = true;
        } catch (IOException e) {
            e.printStackTrace();
            json = "";
            readDone = false;
        } catch (Exception e) {
            e.printStackTrace();
            json = "";
            readDone = false;
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        // An empty file returns true without touching the config or competitor.
        if (json.length() == 0) {
            return readDone;
        }

        try {
            JSONObject jsonObj = new JSONObject(json);
            // optJSONObject gives null when "configure" is absent or not an object. The exception
            // thrown next is caught by the generic handler, which returns readDone, true after a
            // good read.
            JSONObject conf = jsonObj.optJSONObject("configure");

            if (conf == null) throw new Exception("Failed to convert to conf json");

            // 80000 marks a value that is not set
            boolean confUseMdw = conf.optBoolean("useMdw", true);
            // A "priority" value stands in for a missing "deviceType". {"priority":3} gives 3,
            // {"deviceType":2,"priority":3} gives 2, and an object with neither key keeps 80000.
            int confDeviceType = conf.optInt("deviceType", 80000);
            final int confApSurportedPriority = conf.optInt("priority", 80000);
            if (confDeviceType == 80000) {
                if (confApSurportedPriority != 80000) {
                    confDeviceType = confApSurportedPriority;
                }
            }
            // Margin defaults to 0.1, and grouping defaults to off with an empty id.
            double confScoreMargin = conf.optDouble("margin", 0.1);
            boolean confUseGrouping = conf.optBoolean("useGrouping", false);
            String confGroupingId = conf.optString("groupingId", "");

            MdwLog.e(TAG, "Debug - Customized useMdw[" + confUseMdw + "]");
            MdwLog.e(TAG, "Debug - Customized margin[" + confScoreMargin + "]");
            MdwLog.e(TAG, "Debug - Customized deviceType[" + confDeviceType + "]");
            MdwLog.e(TAG, "Debug - Customized priority[" + confApSurportedPriority + "]");
            MdwLog.e(TAG, "Debug - Customized useGrouping[" + confUseGrouping + "]");
            MdwLog.e(TAG, "Debug - Customized groupingId[" + confGroupingId + "]");

            // These three config values are set whenever the configure object exists. The device
            // type pushed here can therefore be 80000 when neither key was given.
            getMdw().getConfig().setDbgConfigureEnabled(true);
            getMdw().getConfig().setDbgScoreMargin(confScoreMargin);
            getMdw().getConfig().setDbgDeviceType(confDeviceType);

            // Each starting value fails the check below on its own: alive -1, score below 0,
            // timestamp not positive, agent and target LevelEnd. The sniper is applied only when
            // the file overrides all of them.
            double confSniperActivatingScore = -10000.0;
            int confSniperAlive = -1;
            long confTsSniperSet = -1;
            DefDevice.Type confSniperAgent = DefDevice.Type.LevelEnd;
            DefDevice.Type confSniperTarget = DefDevice.Type.LevelEnd;

            if (conf.has("sniper")) {
                JSONObject sniper = conf.optJSONObject("sniper");
                if (sniper != null) {
                    if (sniper.has("alive")) {
                        // has() is checked first, so a present key that optBoolean cannot read as
                        // a boolean yields 0 rather than leaving -1.
                        final boolean sniperAlive = sniper.optBoolean("alive", false);
                        confSniperAlive = sniperAlive ? 1 : 0;
                    }
                    if (sniper.has("activatingScore")) {
                        // A non-numeric score falls back to SCORE_INVALID_SNIPER, which the check
                        // below rejects.
                        confSniperActivatingScore = sniper.optDouble("activatingScore",
                                DefCompete.SCORE_INVALID_SNIPER); // Never activate
                    }
                    if (sniper.has("tsUpdated")) {
                        // A non-numeric timestamp gives 0, which fails the positive-timestamp
                        // test.
                        confTsSniperSet = sniper.optLong("tsUpdated", 0L); // 0: Never updated
                    }
                    if (sniper.has("agent")) {
                        // Integers are turned into device types by castFromInt; the fallback
                        // LevelEnd is rejected below, as is Unknown.
                        confSniperAgent = DefDevice.Type.castFromInt(sniper.optInt("agent", DefDevice.Type.LevelEnd.getInt()));
                    }
                    if (sniper.has("target")) {
                        confSniperTarget = DefDevice.Type.castFromInt(sniper.optInt("target", DefDevice.Type.LevelEnd.getInt()));
                    }
                    MdwLog.e(TAG, "Debug - confSniperAlive [" + confSniperAlive + "]");
                    MdwLog.e(TAG, "Debug - confTsSniperSet [" + confTsSniperSet + "]");
                    MdwLog.e(TAG, "Debug - confSniperAgentActivatingScore [" + confSniperActivatingScore + "]");
                    MdwLog.e(TAG, "Debug - confSniperAgent [" + confSniperAgent + "]");
                    MdwLog.e(TAG, "Debug - confSniperTarget [" + confSniperTarget + "]");

                    // All nine conditions must hold, so the five sniper settings are written
                    // together or not at all. For example, alive=true, score 0.5, tsUpdated 100,
                    // with agent equal to target, sets nothing.
                    if (confSniperAlive != -1
                            && confSniperActivatingScore >= 0.0
                            && confSniperActivatingScore != DefCompete.SCORE_INVALID_SNIPER
                            && confSniperAgent != DefDevice.Type.LevelEnd
                            && confSniperAgent != DefDevice.Type.Unknown
                            && confSniperTarget != DefDevice.Type.LevelEnd
                            && confSniperTarget != DefDevice.Type.Unknown
                            && confSniperTarget != confSniperAgent
                            && confTsSniperSet > 0) {
                        getMdw().getConfig().setSniperAlive(confSniperAlive == 1);
                        getMdw().getConfig().setSniperAgent(confSniperAgent);
                        getMdw().getConfig().setSniperTarget(confSniperTarget);
                        getMdw().getConfig().setSniperAgentActivatingScore(confSniperActivatingScore);
                        getMdw().getConfig().setTsSniperSelected(confTsSniperSet);
                    }
                }
            }

            // castFromInt is applied even to the 80000 placeholder, but the result is only stored
            // when either key was present in the file.
            final DefDevice.Type deviceType = DefDevice.Type.castFromInt(confDeviceType);
            if (conf.has("deviceType") || conf.has("priority")) {
                this.getMdw().getMyCompetitor().setDeviceType(deviceType);
            }
            // useMdw and useGrouping are always written. The group id is written only when
            // grouping is on and the id is non-empty.
            this.getMdw().getMyCompetitor().setUseMdw(confUseMdw);
            this.getMdw().getMyCompetitor().setUseGrouping(confUseGrouping);
            if(confUseGrouping && (confGroupingId.length() > 0)) {
                this.getMdw().getMyCompetitor().setGroupId(confGroupingId);
                MdwLog.e(TAG, "Grouping id set as : " + confGroupingId);
            }

        } catch (JSONException e) {
            // Exceptions raised after the config setters have run leave those values in place, and
            // both handlers return readDone instead of false.
            MdwLog.e(TAG, "JSONException error catch : " + e.getMessage());
            return readDone;
        } catch (Exception e) {
            MdwLog.e(TAG, "Exception error catch : " + e.getMessage());
            return readDone;
        }

        return true;
    }
}

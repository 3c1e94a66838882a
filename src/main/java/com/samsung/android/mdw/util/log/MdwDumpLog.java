/*
 * Keeps a result log in a fixed file under /data/log and registers that file with the
 * "semcustomdump" system service. If that service class is missing at runtime, the instance stays
 * disabled and every writeDump returns false. getInstance creates one shared instance on first
 * use, and the context passed on later calls is ignored. Each write rewrites the file with the new
 * text first, followed by up to two earlier "Session:" lines kept by readDump.
 */
package com.samsung.android.mdw.util.log;

import android.content.Context;

import com.samsung.android.sepunion.SemCustomDumpManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;

public class MdwDumpLog {

    private static final String DUMP_FILE_PATH = "/data/log/BixbyMdwResult.log";
    private static final String DUMP_LABEL = "Mdw@Android";
    public static final String DUMP_TAG_SCORE = "Score:";
    public static final String DUMP_TAG_RESULT = "Result:";
    public static final String DUMP_TAG_NAME = "Name:";
    public static final String DUMP_TAG_SESSION = "Session:";

    private static final String TAG = MdwDumpLog.class.getSimpleName();

    /**
     * Public and static, so any caller can read or replace the shared instance.
     */
    public static MdwDumpLog sInstance = null;

    private boolean isEnabled = false;

    public MdwDumpLog(Context context) {
        init(context);
    }

    public static MdwDumpLog getInstance(Context context) {
        if(sInstance == null) {
            sInstance = new MdwDumpLog(context);
        }
        return sInstance;
    }

    public boolean writeDump(String input) {
        if(!isEnabled()) {
            MdwLog.e(TAG, "Dump was disabled.");
            return false;
        }

        if(input != null) {
            // The previous file contents must be read here, before openFile truncates the file.
            // Only up to two earlier "Session:" lines survive, and any other line of earlier
            // writes is lost.
            input += readDump();
        } else {
            return false;
        }

        boolean ret = false;
        FileOutputStream fos = null;
        // append is false, so the file is truncated and its full content becomes input plus the
        // kept session lines.
        fos = openFile(DUMP_FILE_PATH, false);
        byte[] stringToByte = input.getBytes();

        // The do/while(false) lets the null-stream case break out while still reaching closeFile.
        do {
            if (fos == null) {
                ret = false;
                break;
            }

            try {
                fos.write(stringToByte);
                ret = true;
            } catch (Exception e) {
                MdwLog.e(TAG, e.getMessage());
            }
        } while (false);

        closeFile(fos);

        return ret;
    }

    private String readDump() {
        StringBuilder dump = new StringBuilder();

        File file;
        FileReader fileReader = null;
        BufferedReader dumpData = null;

        int count = 0;

        try {
            file = new File(DUMP_FILE_PATH);
            if (file.exists() && file.canRead() == true) {
                    fileReader = new FileReader( file ) ;
                    dumpData = new BufferedReader(fileReader);
                    String line = "";
                    while(null != (line = dumpData.readLine())) {
                        if (line.contains(DUMP_TAG_SESSION)) {
                            // Keeps the first two "Session:" lines in file order and stops at the
                            // third. Because each write puts new text first, these are the most
                            // recent ones.
                            if (count < 2) {
                                dump.append(line);
                                dump.append(System.lineSeparator());
                                count++;
                            } else {
                                break;
                            }
                        }
                    }
            }
        } catch (IOException e) {
            MdwLog.e(TAG, e.getMessage());
        } finally {
            try {
                if(dumpData != null) {
                    dumpData.close();
                }

                if(fileReader != null) {
                    fileReader.close();
                }
            } catch(IOException e2) {
                MdwLog.e(TAG, e2.getMessage());
            }
        }

        MdwLog.d(TAG, "readDump: " + dump.toString());

        return dump.toString();
    }

    private boolean init(Context context) {
        boolean ret = false;
        do {
            SemCustomDumpManager semCustomDumpManager;

            try {
                // Registration runs once per instance. Only NoClassDefFoundError, raised when the
                // class is absent, marks the dump as disabled.
                semCustomDumpManager = (SemCustomDumpManager) context.getSystemService(
                        "semcustomdump");
                semCustomDumpManager.setDumpState(DUMP_LABEL, DUMP_FILE_PATH);
            } catch(NoClassDefFoundError e) {
                MdwLog.e(TAG, e.getMessage());
                break;
            }

            ret = true;
        } while (false);

        setEnabled(ret);

        return ret;
    }

    private boolean isEnabled() {
        return isEnabled;
    }

    private void setEnabled(boolean isEnabled) {
        this.isEnabled = isEnabled;
    }

    private FileOutputStream openFile(String open_file, boolean append) {
        FileOutputStream fos = null;
        MdwLog.d(TAG, "openFile: " + open_file);

        try {
            File outCSVFile = new File(open_file);
            // The return value of setWritable is ignored; the open below decides success. A
            // FileNotFoundException yields null, which writeDump reports as false.
            outCSVFile.setWritable(true);
            fos = new FileOutputStream(outCSVFile, append);
        } catch (FileNotFoundException e) {
            MdwLog.e(TAG, "failed to open stream = " + open_file);
        }

        return fos;
    }

    private void closeFile(FileOutputStream fos) {
        if (fos != null) {
            try {
                // Flush and close failures are only logged, so writeDump can still return true
                // after a write succeeded.
                fos.flush();
                fos.close();
            } catch(Exception e) {
                MdwLog.e(TAG, e.getMessage());
            }
        }
    }
} /* $ end-of-class $ */

/*
 * Runs on its own thread to clear cached user files, then deletes expired read-resource records.
 * Any exception is printed and ends the run.
 */
package com.sylavio.app.helper;

import android.os.Environment;

import com.dallevex.sylavio.MyApplication;
import com.sylavio.persistence.ReadResourcesDao;

import java.io.File;

/**
 * 缓存清理任务
 */
public class CacheCleanTask extends Thread {
    private ReadResourcesDao persistenceManager;

    @Override
    public void run() {
        try {
            // The directory sits under external storage, so access can fail when storage is
            // unmounted; the outer catch covers that case.
            File userDirs = new File(Environment.getExternalStorageDirectory(), "mctools/user");
            File[] userFiles = userDirs.listFiles();
            // listFiles returns null when the path is missing or is not a directory, so both
            // checks guard the loop.
            if (userDirs.exists() && userFiles != null) {//清理用户目录中不以contribute_开头的文件
                for (File file : userFiles) {
                    // A per-file catch keeps one failed delete from stopping the rest; the result
                    // of delete is not checked.
                    try {
                        if (!file.getName().startsWith("contribute_")) {
                            file.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            // Creates a new DAO on every run and clears expired rows only after the file pass.
            persistenceManager = new ReadResourcesDao(MyApplication.getInstance());
            persistenceManager.deleteExpired();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

/*
 * Manages map archives imported into the game data directory, scoped to an account list read
 * through a native reader. The constructor restores the import counter from preferences and loads
 * the accounts; the last account returned becomes currentAccountId, which scopes database queries
 * and saved records. importMap unpacks an archive on a background executor into a new "w"-prefixed
 * folder and saves the resource with that folder and account. loadResources rescans those folders
 * for ".yydat" files and returns only the stored resources whose ids were found on disk.
 */
package com.dallevex.sylavio.activity.map;

import android.content.Context;

import com.dallevex.sylavio.activity.resource.ResourceReflashListener;
import com.sylavio.app.util.GameUtils;
import com.sylavio.base.AppExecutors;
import com.sylavio.core.channel.AppPrefs;
import com.sylavio.model.entity.MiniAccountEntity;
import com.sylavio.model.persistence.BaseResources;
import com.sylavio.persistence.BaseResourcesStore;
import com.sylavio.util.FileUtil;
import com.sylavio.util.ZipUtil;

import minitool.MiniTool;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;

public class MapManger {
    /**
     * The counter persisted through AppPrefs; folder names come from
     * nativeGetMapImportIndex(importIndex), not from this value directly.
     */
    public int importIndex;
    public Context context;
    public long currentAccountId;
    /**
     * importMap appends to this list, but scanImportedIds clears it and rebuilds it from disk.
     */
    public List<Long> importedResourceIds = new ArrayList<>();
    public List<MiniAccountEntity> accounts = new ArrayList<>();
    public static String[] nativeGetAccountList() {
        return MiniTool.getAccountList();
    }
    public native static int nativeGetMapBaseIndex();
    public native static int nativeGetMapSubIndex();
    public static long nativeGetMapImportIndex(int index) {
        return MiniTool.getMapImportIndex(index);
    }
    public static int nativeReaderInit(String basePath) {
        return MiniTool.readerInit(basePath);
    }
    public BaseResourcesStore resourceDao;

    public MapManger(Context mContext) {
        this.context = mContext;
        this.resourceDao = new BaseResourcesStore(mContext);
        importIndex = AppPrefs.getMapDigital(context);
        loadAccounts();
    }

    public long getAccountId() {
        // Reloads only when no positive id is known; the result is still 0 if the reader fails or
        // no accounts are found.
        if (currentAccountId <= 0) {
            loadAccounts();
        }
        return currentAccountId;
    }

    public String getImportIndexString() {
        // Reloads only for an id of exactly 0; the string returned is the native lookup for
        // importIndex, not the index itself.
        if (currentAccountId == 0) {
            loadAccounts();
        }
        return String.valueOf(nativeGetMapImportIndex(importIndex));
    }


    public void loadAccounts() {
        try {
            // The reader must initialise with a return of 0; otherwise the account list and the
            // current id keep their previous values.
            if (GameUtils.getDataPath(context) != null && nativeReaderInit(GameUtils.getDataPath(context)) == 0) {
                accounts.clear();
                String[] accountList = nativeGetAccountList();
                // The native list is read as pairs: each even entry is parsed as a long id and the
                // next entry is passed alongside it. An odd-length list is skipped whole, leaving
                // accounts empty after the clear, while a non-numeric id drops only its own pair.
                if (accountList != null && accountList.length % 2 == 0) {
                    for (int i = 0; i < accountList.length; i += 2) {
                        try {
                            MiniAccountEntity accountEntity = new MiniAccountEntity(Long.valueOf(accountList[i]), accountList[i + 1]);
                            accounts.add(accountEntity);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                // The last pair wins; if no pair parsed, currentAccountId keeps its previous
                // value.
                if (accounts.size() > 0) {
                    currentAccountId = accounts.get(accounts.size() - 1).accountId;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns the live list rather than a copy; if loading fails it returns the same empty list.
     */
    public List<MiniAccountEntity> getAccounts() {
        try {
            if (accounts.size() == 0) {
                loadAccounts();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accounts;
    }


    /**
     * Returns true immediately while the work runs on the executor; handler.onReflash(null) is
     * called at the end of a normal run, but not if an exception is thrown.
     */
    public boolean importMap(final String trimPath, final BaseResources resources, final ResourceReflashListener handler) {
        AppExecutors.getInstance().getExecutor().execute(
                new Runnable() {
                    public void run() {
                        try {
                            importedResourceIds.add(resources.getId());
                            // Only the last path segment is used, and the archive is looked up in
                            // the data directory; for example "/a/b/map.zip" becomes
                            // "<data>/map.zip".
                            String fileName = trimPath.substring(trimPath.lastIndexOf("/") + 1);
                            File source = new File(GameUtils.getDataPath(context), fileName);
                            String folderName = createImportFolder(new File(GameUtils.getDataPath(context)));
                            // Entry names are decoded as GBK; the resource's id and user id go to
                            // the extractor as given.
                            ZipUtil.extractZip(source.getAbsolutePath(), GameUtils.getDataPath(context) + File.separator + folderName, "GBK", true, resources.getId(), resources.getUserId());
                            // The record is saved and the source archive deleted only when a
                            // folder was created, and the archive is deleted only after the save.
                            if (folderName != null) {
                                resources.setMiniAccount(String.valueOf(currentAccountId));
                                resources.setMiniFolderName(folderName);
                                resourceDao.save(resources);
                                source.delete();
                            }
                            if (handler != null) {
                                handler.onReflash(null);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
        return true;
    }

    public String createImportFolder(File outPath) {
        // Steps importIndex up until the native-mapped name "w<n>" does not already exist in the
        // data directory, creates that folder and persists the counter. Returns null when outPath
        // is missing.
        if (outPath.exists()) {
            String folderName = "w" + getImportIndexString();
            File extractPath = new File(GameUtils.getDataPath(context), folderName);
            while (extractPath.exists()) {
                importIndex++;
                folderName = "w" + getImportIndexString();
                extractPath = new File(GameUtils.getDataPath(context), folderName);
            }
            extractPath.mkdirs();
            // Saved after mkdirs so that the next session starts from the index just reserved.
            AppPrefs.setMapDigital(context, importIndex);
            return folderName;
        }
        return null;
    }

    public void loadResources(final ResourceReflashListener handler) {
        AppExecutors.getInstance().getExecutor().execute(
                new Runnable() {
                    public void run() {
                        // The handler gets null only when there is no data path; otherwise it gets
                        // a list, which may be empty.
                        if (GameUtils.getDataPath(context) == null) {
                            if(handler != null) {
                                handler.onReflash(null);
                            }
                        } else {
                            if (currentAccountId == 0) {
                                loadAccounts();
                            }
                            List<BaseResources> result = new ArrayList();
                            List<BaseResources> resources = getResources();
                            // The scan replaces the id list, so an id that importMap added is kept
                            // only if its ".yydat" file is now on disk.
                            scanImportedIds();
                            if (resources != null) {
                                for (BaseResources resource : resources) {
                                    if (importedResourceIds.contains(resource.getId())) {
                                        result.add(resource);
                                    }
                                }
                            }
                            if(handler != null) {
                                handler.onReflash(result);
                            }
                        }
                    }
                }
        );
    }

    public List<BaseResources> getResources() {
        // Queries type 1 for the current account; before any account has loaded, this queries with
        // account 0.
        return resourceDao.getResourcesByType(1, currentAccountId);
    }

    public void scanImportedIds() {
        importedResourceIds.clear();
        if (GameUtils.getDataPath(context) == null) return;
        File miniRoot = new File(GameUtils.getDataPath(context));
        File[] fileList = miniRoot.listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                String folderName = file.getName();
                // A folder qualifies when its name contains "w" anywhere, is not exactly "www" and
                // does not contain "w99999"; for example "w12" passes, while "www" and "w99999a"
                // do not.
                if (file.isDirectory() && folderName.indexOf("w") != -1 && !folderName.equals("www") && folderName.indexOf("w99999") == -1) {
                    // The filter is used for its side effect of collecting ids, and the returned
                    // array is discarded. A name such as "1234.yydat" yields id 1234; a stem that
                    // does not parse is logged and skipped.
                    file.listFiles(new FileFilter() {
                        public boolean accept(File subFile) {
                            if (subFile.getName().endsWith(".yydat")) {
                                try {
                                    long id = Long.valueOf(subFile.getName().replace(".yydat", "")).longValue();
                                    importedResourceIds.add(id);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                return true;
                            }
                            return false;
                        }
                    });
                }
            }
        }
    }


    public boolean deleteResources(List<BaseResources> resources) {
        // Returns false for a missing data path or a null or empty list; otherwise it deletes each
        // stored folder, then every row in one call.
        if (GameUtils.getDataPath(context) == null || resources == null || resources.size() <= 0) {
            return false;
        }
        for (BaseResources resource : resources) {
            String folderPath = GameUtils.getDataPath(context) + File.separator + resource.getMiniFolderName();
            FileUtil.deleteDirectory(folderPath);
        }
        resourceDao.deleteAll(resources);
        return true;
    }

    public boolean isResourceAvailable(BaseResources resource) {
        BaseResources local = resourceDao.getById(resource.getId());
        if (local == null || local.getMiniFolderName() == null)
            return false;
        File resourceFolder = new File(GameUtils.getDataPath(context), local.getMiniFolderName());
        // Available only when the stored row has a folder name, that folder exists, and the row's
        // account equals the current account id as a string.
        return resourceFolder.exists() && local.getMiniAccount().equals(String.valueOf(currentAccountId));
    }


    /**
     * Only "x.y.z" versions are compared, as (y << 8) + z with x ignored; for example "1.2.3"
     * gives 515, which is below 516. Any parse error returns false.
     */
    public static boolean isVersionBelow(Context context, int version) {
        boolean below = false;
        try {
            String appVersion = GameUtils.getGameVersion(context);
            if (appVersion != null) {
                String[] v = appVersion.split("\\.");
                if (v.length == 3) {
                    long v0 = (Integer.valueOf(v[1]) << 8) + Integer.valueOf(v[2]);
                    if (v0 < version) {
                        below = true;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return below;
    }


    public int countFolders() {
        int count = 0;
        if (GameUtils.getDataPath(context) == null) return count;
        File miniRoot = new File(GameUtils.getDataPath(context));
        File[] fileList = miniRoot.listFiles();
        if (fileList != null) {
            for (File file : fileList) {
                String folderName = file.getName();
                // Counts folders that contain "w" other than "www", without the "w99999" exclusion
                // used by the scan, and deletes empty folders as it goes, so they are not counted.
                if (file.isDirectory() && folderName.indexOf("w") != -1 && !folderName.equals("www")) {
                    if (file.listFiles().length == 0) {
                        file.delete();
                    } else {
                        count++;
                    }
                }
            }
        }
        return count;
    }
}

/*
 * Lets the user pick a folder on external storage and copies one file into it. The source path and
 * target file name come from the recordPath and title extras. The list starts at the external
 * storage root and shows only non-hidden subfolders sorted by name, with the parent folder first
 * when below that root. Tapping a folder moves into it and rebuilds the list. The export button
 * copies the source into the shown folder on a background executor, with a loading dialog until a
 * success or failure toast is posted back on the UI thread.
 */
package com.dallevex.sylavio.activity.web.service;

import android.content.Context;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.adapter.FileListAdapter;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.app.util.StorageUtils;
import com.sylavio.app.widget.LoadingDialog;
import com.sylavio.base.AppExecutors;
import com.sylavio.util.FileUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

public class VideoExportActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener {

    /**
     * 日志标签。
     */
    private final static String LOG_TAG = VideoExportActivity.class.getSimpleName();
    /**
     * 上下文。
     */
    private Context mContext;
    /**
     * 视频资源列表显示文件夹。
     */
    private ListView fileListView;

    /**
     * 文件列表显示适配器。
     */
    private FileListAdapter fileListAdapter;


    /**
     * 顶层文件夹。
     */
    private File topFolder = null;

    /**
     * 当前文件夹。
     */
    private File currentFolder = null;

    /**
     * Backing list handed to the adapter; refreshFileListView clears and refills it in place, so
     * list position i is fileList.get(i).
     */
    private List<File> fileList;

    /**
     * 要导出的文件路径。
     */
    private String exportSourcePath = null;

    /**
     * 导出按钮。
     */
    private Button exportButton;
    private LoadingDialog loadingDialog;
    /**
     * Destination folder of the last export; replaced by currentFolder on each export.
     */
    private File exportFolder = null;
    /**
     * Used as the destination file name and inside the result toasts.
     */
    private String title;
    private TextView import_tips_txtview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.skin_import_activity);
        setActionBarTitle(getResources().getString(R.string.plugin_import));
        exportSourcePath = getIntent().getStringExtra("recordPath");
        title = getIntent().getStringExtra("title");
        // The starting folder is also the top: no parent entry is offered there, so browsing can't
        // go above it.
        currentFolder = Environment.getExternalStorageDirectory();
        topFolder = currentFolder;
        import_tips_txtview = (TextView) findViewById(R.id.import_desc);

        // 设置显示文件夹列表
        fileListView = (ListView) findViewById(R.id.files_list);
        fileListView.setOnItemClickListener(this);

        // 显示当前文件夹下的内容

        fileList = new LinkedList<File>();
        fileListAdapter = new FileListAdapter(mContext, fileList, true);
        fileListView.setAdapter(fileListAdapter);

        // 导出按钮
        exportButton = (Button) findViewById(R.id.add_button);
        exportButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                exportVideo();
            }
        });


        // Without a recordPath the screen keeps the import title and button text, and exportVideo
        // returns before copying.
        if (exportSourcePath != null) {
            setActionBarTitle(getResources().getString(R.string.game_export));
            import_tips_txtview.setText(getResources().getString(R.string.choose_output_dir));
            Button btn = (Button) findViewById(R.id.add_button);
            btn.setText(getResources().getString(R.string.export));
        }


        // 刷新文件夹列表
        refreshFileListView();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
                            long id) {
        // Positions past the end of the list are ignored.
        if (position < fileList.size()) {
            File file = fileList.get(position);
            // Directories, including the parent entry at index 0, become the current folder;
            // anything else is marked checked by its position.
            if (file.isDirectory()) {
                this.currentFolder = file;
                refreshFileListView();
            } else {
                fileListAdapter.getCheckedPaths().put(position, file.getAbsolutePath());
                fileListAdapter.notifyDataSetChanged();
            }

        }
    }

    /********************************************************* 业务方法 ******************************************************/
    /**
     * 刷新文件列表显示文件夹。
     */
    private void refreshFileListView() {
        fileList.clear();
        // Only directories whose names don't start with a dot are listed; listFiles returns null
        // for an unreadable folder, leaving only the parent entry.
        File[] subFiles = currentFolder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory() && !pathname.getName().startsWith(".");
            }
        });
        if (subFiles != null) {
            fileList.addAll(Arrays.asList(subFiles));
        }
        // 文件按照名字排序（忽略大小写）。
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File lhs, File rhs) {
                // Both names are lowercased, so e.g. "movies" sorts before "Music".
                return lhs.getName().toLowerCase().compareTo(rhs.getName().toLowerCase());
            }
        });
        // The parent is inserted after sorting so it stays at index 0; at topFolder none is added.
        if (currentFolder != null && currentFolder.exists()
                && !currentFolder.equals(topFolder)) {
            fileList.add(0, currentFolder.getParentFile());
        }

        fileListAdapter.setData(fileList);
        // Checked positions refer to the old list, so they are cleared whenever the list changes.
        fileListAdapter.getCheckedPaths().clear();
        fileListAdapter.setCurrentFolder(currentFolder);
        fileListAdapter.notifyDataSetChanged();
    }


    /**
     * 导出文件。
     */
    private void exportVideo() {

        // Taken from the folder currently shown, so each export goes to the folder the user is in.
        if (currentFolder != null) {
            exportFolder = currentFolder;
        }

        // 找到存储路径
        if (exportFolder == null) {
            // Reached only when no folder is shown and no earlier export set one; an empty path
            // returns without exporting.
            String storageFolder = StorageUtils.getExternalStoragePathOrNotify(this);
            if (StringUtil.isEmpty(storageFolder)) {
                return;
            }
            exportFolder = new File(storageFolder);
        }

        if (exportSourcePath == null) {
            return;
        }
        // 初始化对话框(等待)
        progressDialog(getResources().getString(R.string.game_screenrecord_exporting));
        // The copy runs on the shared executor. The toast and dialog dismissal are posted back to
        // the UI thread.
        AppExecutors.getInstance().getExecutor().execute(new Runnable() {
            @Override
            public void run() {

                try {
                    if (exportSourcePath != null) {
                        // The copy is named after the title, e.g. folder /sdcard/Movies and title
                        // clip.mp4 give /sdcard/Movies/clip.mp4.
                        String filePath = (exportFolder.getAbsolutePath() + File.separator + title);
                        File sourceFile = new File(exportSourcePath);
                        File destFile = new File(filePath);
                        FileUtil.copyFile(sourceFile, destFile);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ToastUtil.showLongToast(getApplicationContext(), String.format(mContext.getResources().getString(R.string.resources_export_sucdess), "'" + title + "'"));
                                dimissDialog();
                            }
                        });
                    }

                } catch (Exception exception) {
                    // Any exception from the copy dismisses the dialog and shows the failure toast
                    // on the UI thread; the stack trace is printed from the worker.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dimissDialog();
                            ToastUtil.showLongToast(getApplicationContext(), String.format(mContext.getResources().getString(R.string.resources_export_fail), "'" + title + "'"));
                        }
                    });
                    exception.printStackTrace();
                }
            }
        });

    }

    public void progressDialog(String msg) {
        try {
            // The dialog is created once and reused by later exports.
            if (loadingDialog == null) {
                loadingDialog = new LoadingDialog(this);
            }
            loadingDialog.showMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dimissDialog() {
        try {
            // Exceptions from dismissing are printed and swallowed, so the calling code continues.
            if (loadingDialog != null) {
                loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

}

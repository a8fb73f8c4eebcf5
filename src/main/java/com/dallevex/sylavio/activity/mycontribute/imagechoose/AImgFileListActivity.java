/*
 * Shows a grid of device images, either all of them or those of the folder named by "dirname", and
 * lets the user tick them up to the "pickNum" limit. The selection comes in and goes back out as a
 * string list under "filelist", held in a bundle extra of the same name. Tapping an image, or the
 * preview button, opens PreviewImageActivity. The selection it returns replaces the local one, and
 * its result code 1 is passed straight on to this screen's caller. The upload button also finishes
 * with code 1, while back finishes with code 0.
 */
package com.dallevex.sylavio.activity.mycontribute.imagechoose;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class AImgFileListActivity extends BaseActionBarActivity implements OnClickListener {
	private Context context;
	private GridView gridView;
	private ImageGridAdapter imageGridAdapter;
	private ImageFileLoader fileLoader;
	private List<String> imagePaths = new ArrayList<>();
	private ArrayList<String> selectedPaths = new ArrayList<>();
	private Button previewButton, uploadButton;
	private TextView countText;

	/**
	 * Stays -1 when the caller sends no "pickNum". Every new tick is then refused, because any
	 * list size is at least -1.
	 */
	private int maxPickNum = -1; // 最多选择数
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.a_imgfilelist);
		String folderName = getIntent().getStringExtra("dirname");
		if (!StringUtil.isEmpty(folderName)) {
			setActionBarTitle(folderName);
		} else {
			setActionBarTitle(getResources().getString(R.string.contribute_choose_image_title));
		}
		previewButton = (Button) findViewById(R.id.preview_bt);
		uploadButton = (Button) findViewById(R.id.upload_bt);
		previewButton.setOnClickListener(this);
		uploadButton.setOnClickListener(this);
		countText = (TextView) findViewById(R.id.show_tv);
		
		context = this;
		gridView = (GridView) findViewById(R.id.gridview);
		fileLoader = new ImageFileLoader(this);

		maxPickNum = getIntent().getIntExtra("pickNum", -1);
		String dirName = getIntent().getStringExtra("dirname");
		// 加载图片
		if (dirName == null) {
			imagePaths = fileLoader.loadAll();
		} else {
			imagePaths = fileLoader.loadFromDir(dirName);
		}
		// The caller must send a "filelist" bundle holding the starting selection, which may be
		// empty. It sets the counter and the grid's ticks.
		Bundle bundle = getIntent().getBundleExtra("filelist");
		selectedPaths.clear();
		selectedPaths.addAll(bundle.getStringArrayList("filelist"));
		countText.setText(selectedPaths.size() + "/" + maxPickNum);
		
		imageGridAdapter = new ImageGridAdapter(this, imagePaths, itemListener);
		gridView.setAdapter(imageGridAdapter);
		imageGridAdapter.setSelected(selectedPaths);
		
		setBackOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Code 0 equals RESULT_CANCELED, yet the current selection is still attached to
				// the result.
				returnResult(0);
				finish();
			}
			
		});
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		returnResult(0);
		super.onBackPressed();
	}

	private void returnResult(int code) {
		final Intent intent = new Intent();
		final Bundle bd = new Bundle();
		bd.putStringArrayList("filelist", selectedPaths);
		intent.putExtra("filelist", bd);
		setResult(code, intent);
	}

	/**
	 * previewDatas is the list to page through and pos is the starting page. The selection goes
	 * along so the preview can show and change each tick.
	 */
	private void openPreview(ArrayList<String> previewDatas, int pos) {
		final Intent intent = new Intent(context, PreviewImageActivity.class);
		Bundle bundle = new Bundle();
		bundle.putStringArrayList("filelist", selectedPaths);
		bundle.putStringArrayList("allfilelist", previewDatas);
		intent.putExtra("pickNum", getIntent().getIntExtra("pickNum", -1));
		intent.putExtra("filelist", bundle);
		intent.putExtra("pos", pos);
		startActivityForResult(intent, 0);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A returned intent carries the selection as edited in the preview. It replaces the local
		// one and refreshes the counter and grid ticks.
		if (data != null) {
			Bundle bundle = data.getBundleExtra("filelist");
			selectedPaths.clear();
			selectedPaths.addAll(bundle.getStringArrayList("filelist"));
			countText.setText(selectedPaths.size() + "/" + maxPickNum);
			imageGridAdapter.setSelected(selectedPaths);
		}
		// Code 1 means upload was pressed in the preview, so this screen passes the selection on
		// with the same code and closes.
		if (resultCode == 1) {
			returnResult(1);
			finish();
		}
	}
	
	
	ImageGridAdapter.ImageItemListener itemListener = new ImageGridAdapter.ImageItemListener() {
		// Runs after the checkbox has flipped, so isChecked() gives the new state. A tick over the
		// limit is undone: with maxPickNum 9 and nine chosen, a tenth tick shows the warning toast
		// and unchecks.
		@Override
		public void onCheckChanged(View v, int pos, CheckBox cb) {
			String path = imagePaths.get(pos);
			if (!cb.isChecked()) {
				cb.setChecked(false);
				selectedPaths.remove(path);
				countText.setText(selectedPaths.size() + "/" + maxPickNum);
			} else {
				if (selectedPaths.size() >= maxPickNum) {
					ToastUtil.showSingleToast(context, String.format(getResources().getString(R.string.contribute_choose_image_warning), maxPickNum));
					cb.setChecked(false);
					return;
				}
				cb.setChecked(true);
				selectedPaths.add(path);
				countText.setText(selectedPaths.size() + "/" + maxPickNum);
			}
			imageGridAdapter.setSelected(selectedPaths);
		}

		@Override
		public void onItemClick(View v, int pos) {
			// Pages through every image in the grid, starting at the tapped one. The cast requires
			// the loader to have returned an ArrayList.
			openPreview((ArrayList<String>) imagePaths, pos);
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.preview_bt:
			// The selection preview starts at its first image. With nothing chosen, only a toast
			// appears.
			if (selectedPaths.size() > 0)
				openPreview(selectedPaths, 0);
			else
				ToastUtil.showSingleToast(context, context.getResources().getString(R.string.contribute_no_choose_image));
			break;
		case R.id.upload_bt:
			returnResult(1);
			finish();
			break;
		}
	}
}

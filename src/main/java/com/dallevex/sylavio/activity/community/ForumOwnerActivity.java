/*
 * Shows one forum's header (icon, name, post count and brief), a rule text and a grid of the users
 * from the first role group passed in. onCreate reads the forum, the role list and the rule text
 * from the launching Intent. It then builds the views and adapter in initViews, sets the rule text
 * and fills the header in bindForum. The adapter and the click listener both index the same owners
 * list, so a tapped grid position opens that user's home page.
 */
package com.dallevex.sylavio.activity.community;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseActionBarActivity;
import com.dallevex.sylavio.activity.user.UserHomePageActivity;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.GrapeGridview;
import com.sylavio.model.entity.community.Forum;
import com.sylavio.model.entity.loginentity.UserInfo;
import com.sylavio.util.StringUtil;

import java.util.List;

public class ForumOwnerActivity extends BaseActionBarActivity {
	/**
	 * Held so the anonymous click listener can use the activity as the Intent's Context.
	 */
	private Context context;
	private ViewGroup headerView;
	private ImageView iconView;
	private TextView nameView,postCountView, descView, ruleDescView;
	private GrapeGridview gridView;

	private Forum forum;
	/**
	 * Users of the first role group only; stays null when the owner_list extra is missing or
	 * empty, and the grid then shows no cells.
	 */
	private List<UserInfo> owners;
	private OwnerAdapter adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		setContentView(R.layout.forum_owner_layout);
		Intent intent = getIntent();
		this.forum = (Forum) intent.getSerializableExtra("forum");
		// Only element 0 of the role list is read; any later role groups are not shown.
		List<Forum.RoleUserList> roleList = (List<Forum.RoleUserList>) intent.getSerializableExtra("owner_list");
		if (roleList != null && roleList.size() > 0)
			this.owners = roleList.get(0).userList;
		String ruleDesc = intent.getStringExtra("rule_desc");
		setActionBarTitle(forum.name);
		initViews();
		// ruleDescView is looked up in initViews, so this must run after it.
		this.ruleDescView.setText(ruleDesc);
		bindForum();
	}

	private void initViews() {
		this.headerView = (ViewGroup) findViewById(R.id.forum_header);
		this.iconView = (ImageView) headerView.findViewById(R.id.img_icon);
		this.nameView = (TextView) headerView.findViewById(R.id.txt_name);
		this.postCountView = (TextView) headerView.findViewById(R.id.txt_post_num);
		this.descView = (TextView) headerView.findViewById(R.id.txt_desc);
		this.ruleDescView = (TextView) findViewById(R.id.txt_rule_desc);
		this.gridView = (GrapeGridview) findViewById(R.id.owner_gridview);
		adapter = new OwnerAdapter();
		gridView.setAdapter(adapter);
		// The position maps straight onto owners because the adapter serves that list in the same
		// order.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				UserInfo user = owners.get(position);
				Intent intent = new Intent(context, UserHomePageActivity.class);
				intent.putExtra("userId", user.getUserId());
				startActivity(intent);
			}
		});
	}

	private void bindForum() {
		if(forum != null) {
			if (!StringUtil.isEmpty(forum.iconUrl)) {
				// Icon values that start with a slash are treated as paths and get a fixed host
				// prefixed; any other non-empty value is loaded as given.
				if (forum.iconUrl.startsWith("/")) {
					String resultString = "http://img.community.example" + forum.iconUrl;
					ImageLoader.loadImage(this,resultString, iconView);
				}else {
					ImageLoader.loadImage(this,forum.iconUrl,iconView);
				}
			}
			nameView.setText(forum.name);
			postCountView.setText("话题:" + forum.tieCounts);
			descView.setText(forum.brief);
		}else {
			nameView.setText("");
			postCountView.setText("");
			descView.setText("");
		}
	}

	class OwnerAdapter extends BaseAdapter {
		@Override
		public int getCount() {
			// A null owners list yields zero cells, so getView is not called in that case.
			return owners != null ? owners.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return owners != null && owners.size() > position ? owners.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			OwnerHolder holder;
			// A new cell is inflated once and its child views are cached in a holder on its tag;
			// recycled cells reuse that holder.
			if (convertView == null) {
				holder = new OwnerHolder();
				convertView = LayoutInflater.from(ForumOwnerActivity.this).inflate(R.layout.item_community_forum_owner, null);
				holder.iconView = (ImageView) convertView.findViewById(R.id.icon);
				holder.nameView = (TextView) convertView.findViewById(R.id.name);
				holder.authIconView = (ImageView)convertView.findViewById(R.id.auth_type_image);
				convertView.setTag(holder);
			} else
				holder = (OwnerHolder) convertView.getTag();

			UserInfo user = owners.get(position);
			if (user != null) {
				ImageLoader.loadProfile(context, user.getAvatarUrl(), holder.iconView);
				holder.nameView.setText(user.getNickName());
			}
			// The badge is shown only for a positive auth status with a non-empty image URL, and
			// is hidden otherwise because a recycled cell may still show a previous user's badge.
			if (user.userAuthStatus <= 0 || StringUtil.isEmpty(user.authTypeImgUrl)) {
				holder.authIconView.setVisibility(View.GONE);
			} else {
				holder.authIconView.setVisibility(View.VISIBLE);
				ImageLoader.loadImage(ForumOwnerActivity.this, user.authTypeImgUrl, holder.authIconView);
			}
			return convertView;
		}

		class OwnerHolder {
			ImageView iconView, authIconView;
			TextView nameView;
		}

	}

}

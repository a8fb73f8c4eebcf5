/*
 * Shows one fan group: a header with the group's info and a four-tab pager of post, work and
 * member fragments below it. onCreate reads the group id and builds the views; loadInfo fetches
 * the group info from the community API, and bindInfo fills the header from the stored vfansInfo.
 * The pager adapter writes each fragment it creates into the shared fragments array, which
 * bindInfo and the touch handling read by tab index. Touches pass through dispatchTouchEvent,
 * which collapses or expands the header by changing its top padding while the current tab's list
 * sits at its top. Join, leave, write and settings actions check login and the locally stored
 * membership flag before calling the API or opening another screen.
 */
package com.dallevex.sylavio.activity.community;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.dallevex.sylavio.MyApplication;
import com.dallevex.sylavio.R;
import com.dallevex.sylavio.activity.base.BaseFragment;
import com.sylavio.app.api.ApiHolder;
import com.sylavio.app.util.CommonUtils;
import com.sylavio.app.util.ImageLoader;
import com.sylavio.app.widget.CustomViewPager;
import com.sylavio.app.widget.ScrollTabpage;
import com.sylavio.app.widget.ScrollTabpage.OnSelectedListener;
import com.sylavio.app.widget.pulltorefresh.PullToRefreshListView;
import com.sylavio.core.api.ApiCallback2;
import com.sylavio.model.entity.community.Forum;
import com.sylavio.model.entity.community.VfansInfoResult;
import com.sylavio.netapi.response.ApiResponse;
import com.sylavio.util.AnalyticsUtil;
import com.sylavio.util.DensityUtil;
import com.sylavio.util.NetToolUtil;
import com.sylavio.util.StringUtil;
import com.sylavio.util.ToastUtil;
import com.umeng.message.PushAgent;

import java.util.HashMap;
import java.util.Map;

/**
 * Serves as the pager's page-change listener, to keep the tab strip in step, and as the one click
 * listener that most header views share through the switch in onClick.
 */
public class VFansActivity extends FragmentActivity implements OnPageChangeListener, OnClickListener{

  /**
   * Set in onCreate and cleared in onDestroy; the async API callbacks check it so that responses
   * arriving after destruction are dropped.
   */
  Context activeContext;
  /**
   * Largest distance in pixels the header can collapse, from 200dp; the header's top padding stays
   * between -headerHeight and 0.
   */
  int headerHeight;
  /**
   * Comes from the "groupId" extra, or -1 when absent; it is sent to getVfansInfo, joinGroup and
   * leaveGroup and passed to WritePostActivity.
   */
  long groupId;
  /**
   * Last successful info result, null until the first one arrives, so every handler that reads it
   * checks for null first.
   */
  VfansInfoResult vfansInfo;
  
  TextView nameText;
  TextView memberCountText;
  TextView dynamicCountText;
  FansPagerAdapter pagerAdapter;
  View vfansView;
  ImageView profileImage;
  private ScrollTabpage tabPage;
  private String[] tabTitles;
  /**
   * One slot per tab, filled by the adapter's getItem; a slot stays null until the pager creates
   * that page.
   */
  private Fragment[] fragments;
  /**
   * Last touch position; it is updated on every move, so each offset in dispatchTouchEvent is the
   * delta since the previous event.
   */
  private float downX;
  private float downY;
  private View settingView;
  ImageView memberProfileImage;
  /**
   * When true, the next onResume clears it and reloads the info once.
   */
  private boolean needReload;
  ImageView groupBgImage;
  /**
   * Becomes true after the first bind, so the background image is loaded only once while later
   * binds still refresh the other fields.
   */
  private boolean infoBound;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    activeContext = this;
    // Window features must be requested before setContentView, so this order is required.
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.vfans_acitivity);
    groupId = getIntent().getLongExtra("groupId", -1);
    initViews();
    // Read only by pullHeader when touches arrive, so computing it after initViews is enough.
    headerHeight = DensityUtil.dpToPx(this, 200);
    // Tells the Umeng push SDK that this screen has started.
    PushAgent.getInstance(this).onAppStart();
  }

  /**
   * Without a network only a toast is shown and no request is sent; on success the result goes
   * through handleInfoResponse into bindInfo.
   */
  public void loadInfo() {
    if (!NetToolUtil.isNetworkAvailable(VFansActivity.this)) {
      ToastUtil.showSingleToast(VFansActivity.this, getString(R.string.connect_net));
    } else {
      ApiHolder.getCommunityApi().getVfansInfo(groupId, new ApiCallback2<ApiResponse<VfansInfoResult>>() {

        @Override
        public void onApiSuccess(ApiResponse<VfansInfoResult> response) {
          handleInfoResponse(response);
        }

        @Override
        public boolean isCanceled() {
          return isFinishing();
        }

        public void handleInfoResponse(ApiResponse<VfansInfoResult> response) {
          // Stops on a destroyed activity (activeContext cleared), a null response or a finishing
          // activity.
          if (activeContext == null || response == null || isFinishing()) {
            return;
          }
          // On success the stored info is replaced and rebound; on a server-side failure the
          // previous info stays and the server message is shown.
          if (response.isSuccess()) {
            vfansInfo = response.getResult();
            bindInfo();
          } else {
            ToastUtil.showSingleToast(VFansActivity.this, response.getMsg());
          }
        }

        @Override
        public void onApiFailure(int errorNo, String strMsg) {
          if (activeContext == null || isFinishing()) {
            return;
          }
          ToastUtil.showSingleToast(VFansActivity.this, strMsg);
        }
      });
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (needReload) {
      // Cleared before loading so that one request is made each time the flag is set.
      needReload = false;
      loadInfo();
    }
  }

  /**
   * Does nothing while vfansInfo is null; the group part runs only when tieba is present, while
   * the setting button and avatar depend on other fields.
   */
  private void bindInfo() {
    if (vfansInfo != null) {
      if(vfansInfo.isEditable){
        findViewById(R.id.vfans_setting).setVisibility(View.VISIBLE);
      }else{
        findViewById(R.id.vfans_setting).setVisibility(View.GONE);
      }
      Forum group = vfansInfo.tieba;
      if (group != null) {
          findViewById(R.id.vfans_search).setVisibility(View.VISIBLE);
          // An empty name leaves whatever text the view already shows.
          if (!StringUtil.isEmpty(group.name)) {
            nameText.setText(group.name);
          }
        if (!StringUtil.isEmpty(group.iconUrl)) {
          // A relative path gets a fixed host prefix. The field itself is rewritten, so a later
          // bind sees the absolute URL and adds no second prefix.
          if(!group.iconUrl.startsWith("http")){
            group.iconUrl = "http://img.example"+group.iconUrl;
          }
          ImageLoader.loadImage(this, group.iconUrl, profileImage, true);
        }
        // Loaded only on the first bind because of infoBound; the same relative-path prefixing
        // applies.
        if (!StringUtil.isEmpty(group.borderImage) && !infoBound) {
          if (!group.borderImage.startsWith("http")) {
            group.borderImage = "http://img.example" + group.borderImage;
          }
          ImageLoader.loadImage(this, group.borderImage, groupBgImage, true);
        }
        // Label falls back to a default word when memberName is empty; memberName "Fans" with
        // memberCounts 12 gives "Fans 12".
        memberCountText.setText(String.format("%s %d", StringUtil.isEmpty(group.memberName) ? "成员" : group.memberName, group.memberCounts));
        dynamicCountText.setText(String.format("%s %d", StringUtil.isEmpty(group.subjectName) ? "动态" : group.subjectName, group.tieCounts));
        TextView joinText = (TextView)findViewById(R.id.join);
        // member is null-checked first; only the value 1 counts as joined, and null or any other
        // value shows the join text.
        if (group.member != null && group.member == 1) {
          joinText.setText("已加入");
        } else {
          joinText.setText("加入该圈");
        }
        // The brief reaches the member tab only if that fragment already exists; otherwise it is
        // skipped for this bind.
        if(!StringUtil.isEmpty(group.brief) && fragments[3]!=null){
          ((GroupMemberFragment)fragments[3]).showInstruction(group.brief);
        }
      }
      
      // The avatar is loaded into the member image only when actUser has a non-empty avatar URL.
      if(vfansInfo.actUser!=null && !StringUtil.isEmpty(vfansInfo.actUser.getAvatarUrl())){
        ImageLoader.loadProfile(this, vfansInfo.actUser.getAvatarUrl(), memberProfileImage);
      }
      infoBound = true;
    }
  }

  private void initViews() {
    findViewById(R.id.btn_back).setOnClickListener(this);
    findViewById(R.id.vfans_setting).setOnClickListener(this);
    profileImage = (ImageView) findViewById(R.id.v_prefile);
    memberProfileImage = (ImageView) findViewById(R.id.activity_member_prefile);
    groupBgImage = (ImageView)findViewById(R.id.v_group_bg);
    nameText = (TextView) findViewById(R.id.v_name);
    memberCountText = (TextView) findViewById(R.id.v_mem_count);
    dynamicCountText = (TextView) findViewById(R.id.v_dynamic_count);
    findViewById(R.id.activity_member_layout).setOnClickListener(this);
    findViewById(R.id.join).setOnClickListener(this);
    vfansView = findViewById(R.id.vfans_view);
    pagerAdapter = new FansPagerAdapter(getSupportFragmentManager());
    final CustomViewPager viewPager = (CustomViewPager) findViewById(R.id.pager);
    tabPage = (ScrollTabpage) findViewById(R.id.vfans_scrollview);
    // Four titles, matching the adapter's count and the fragments array; the order fixes which
    // fragment class pullHeader casts each index to.
    tabTitles = new String[]{"最新", "只看圈主", "作品", "成员"};
    tabPage.setTabs(tabTitles, 4);
    tabPage.setOnSelectedListener(new OnSelectedListener() {
      @Override
      public void onSelected(ScrollTabpage tabpage, int index) {
        viewPager.setCurrentItem(index);
        Map<String, String> params = new HashMap<String, String>();
        String eventKey = "";
        if(vfansInfo!=null && vfansInfo.tieba!=null && !StringUtil.isEmpty(vfansInfo.tieba.name)){
          String value = String.format("%s(%d)", vfansInfo.tieba.name,vfansInfo.tieba.id);
          params.put("forum", value);
        }
        // An index outside 0 to 3 keeps the empty event key.
        switch (index) {
          case 0:
            eventKey = "vfan_tab_newest_click";
            break;
          case 1:
            eventKey = "vfan_tab_master_click";
            break;
          case 2:
            eventKey = "vfan_tab_work_click";
            break;
          case 3:
            eventKey = "vfan_tab_member_click";
            break;
        }
        AnalyticsUtil.logEventWithParams(VFansActivity.this, eventKey, params);
      }
    });
    // Must exist before setAdapter, because the pager may ask the adapter for pages, and getItem
    // writes into this array.
    fragments = new Fragment[4];
    viewPager.setAdapter(pagerAdapter);
    viewPager.setOnPageChangeListener(this);
    // Asks the pager to keep up to four pages besides the current one, which with four tabs covers
    // every page.
    viewPager.setOffscreenPageLimit(4);
    viewPager.setCanScroll(true);
    
    settingView = findViewById(R.id.vfans_setting);
    settingView.setOnClickListener(this);
    findViewById(R.id.vfans_search).setOnClickListener(this);//查找按钮实现
   
    // Logs two events, then requires login and then membership (member equal to 1) before opening
    // the post editor for this group; non-members get a toast and logged-out users are sent to
    // login.
    findViewById(R.id.v_write).setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        AnalyticsUtil.logEvent(VFansActivity.this, "vfans_write_post", null);
        Map<String, String> params = new HashMap<String, String>();
        if(vfansInfo!=null && vfansInfo.tieba!=null && !StringUtil.isEmpty(vfansInfo.tieba.name)){
          String value = String.format("%s(%d)", vfansInfo.tieba.name,vfansInfo.tieba.id);
          params.put("forum", value);
        }
        AnalyticsUtil.logEventWithParams(VFansActivity.this, "vfan_write_click", params);
        if (MyApplication.getInstance().isLoggedIn()) {
          if (vfansInfo != null && vfansInfo.tieba!=null && vfansInfo.tieba.member!=null && vfansInfo.tieba.member == 1) {
            Intent intent = new Intent(VFansActivity.this, WritePostActivity.class);
            intent.putExtra("forumId", groupId);
            intent.putExtra("fansGroup",true);
            startActivity(intent);
          } else {
            ToastUtil.showSingleToast(VFansActivity.this, "只有该圈成员才可以发表动态！");
          }
        } else {
          CommonUtils.gotoLogin(VFansActivity.this, getResources().getString(R.string.comment_need_login_tips),"社区-粉丝圈");
        }
      }
    });
  }
  /**
   * Request code 0 belongs to the settings screen started from onClick; a RESULT_OK return reloads
   * the info to show the edits, but only when a network is available, otherwise nothing happens.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      super.onActivityResult(requestCode, resultCode, data);
      if(requestCode == 0){
          if(resultCode==Activity.RESULT_OK){
              if(NetToolUtil.isNetworkAvailable(this)){
                  loadInfo();
              }
              
          }
          
      }
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    // Cleared after destruction so that pending API callbacks see null and return early.
    activeContext = null;
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btn_back:
        finish();
        break;

      // Opens search with barType 2, and adds the forum only once the info has loaded.
      case R.id.vfans_search://点击搜索按钮
        Intent intent1 = new Intent(this, PostSearchActivity.class);
        intent1.putExtra("barType", 2);
        if (vfansInfo != null && vfansInfo.tieba != null) {
          intent1.putExtra("forum", vfansInfo.tieba);
        }
        startActivity(intent1);
        break;

      // Opening settings needs login, isEditable, a loaded tieba and membership; it starts with
      // request code 0, which onActivityResult matches to reload.
      case R.id.vfans_setting:
        if (MyApplication.getInstance().isLoggedIn()) {
          if (vfansInfo != null && vfansInfo.isEditable && vfansInfo.tieba != null
              && vfansInfo.tieba.member != null && vfansInfo.tieba.member == 1) {
            Intent intent = new Intent(VFansActivity.this, VFansSettingsActivity.class);
            intent.putExtra("forum", vfansInfo.tieba);
            startActivityForResult(intent, 0);
          } else {
            ToastUtil.showSingleToast(this, "您无权设置该圈信息");
          }
        } else {
          CommonUtils.gotoLogin(VFansActivity.this, getResources().getString(R.string.comment_need_login_tips),"社区-粉丝圈");
        }
        break;
        
      case R.id.join:
        toggleMembership();
        break;
        
      // The click is logged even before the info loads, but the member list opens only when tieba
      // is present, and it receives tieba.id rather than groupId.
      case R.id.activity_member_layout:
          Map<String, String> params = new HashMap<String, String>();
          if(vfansInfo!=null && vfansInfo.tieba!=null && !StringUtil.isEmpty(vfansInfo.tieba.name)){
            String value = String.format("%s(%d)", vfansInfo.tieba.name,vfansInfo.tieba.id);
            params.put("forum", value);
          }
          AnalyticsUtil.logEventWithParams(VFansActivity.this, "vfan_activity_member_click", params);
          if(vfansInfo!=null && vfansInfo.tieba!=null ){
            Intent intent = new Intent(VFansActivity.this, VFansActivitymemberActivity.class);
            intent.putExtra("groupId", vfansInfo.tieba.id);
            startActivity(intent);
          }
          break;
    }
  }
  
  /**
   * Does nothing until the info has loaded. A member (member equal to 1) gets a confirmation
   * dialog to leave; anyone else goes down the join path.
   */
  private void toggleMembership() {
    if (vfansInfo != null && vfansInfo.tieba !=null) {
      if (vfansInfo.tieba.member != null && vfansInfo.tieba.member == 1) {
        Map<String, String> params = new HashMap<String, String>();
        if(vfansInfo!=null && vfansInfo.tieba!=null && !StringUtil.isEmpty(vfansInfo.tieba.name)){
          String value = String.format("%s(%d)", vfansInfo.tieba.name,vfansInfo.tieba.id);
          params.put("forum", value);
        }
        AnalyticsUtil.logEventWithParams(VFansActivity.this, "vfan_exist_click", params);
        // The dialog is shown first, then sized and given its content; its width is the display
        // width minus 40 pixels, so 1080 gives 1040.
        final Dialog dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.show();
        WindowManager m = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = m.getDefaultDisplay();
        int dialogWidth = d.getWidth() - 40;
        dialog.getWindow().setLayout(dialogWidth, LayoutParams.WRAP_CONTENT);
        View view = LayoutInflater.from(this).inflate(R.layout.clean_cache_dialog, null);
        TextView tip = (TextView) view.findViewById(R.id.tip_txt);
        tip.setText("\n您确定要退出该圈吗？\n\n");
        dialog.setContentView(view);
        // The button with id confirm is labelled and acts as cancel, and the one with id cancle
        // sends the leave request.
        Button cancleBtn = (Button) view.findViewById(R.id.confirm);
        cancleBtn.setText("取消");
        cancleBtn.setBackgroundResource(R.drawable.grey_dark_btn_style);
        Button confirmBtn = (Button) view.findViewById(R.id.cancle);
        confirmBtn.setText("确定");
        confirmBtn.setBackgroundResource(R.drawable.green_btn_style);
        confirmBtn.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            // When offline the dialog stays open with a toast; otherwise the request is sent and
            // the dialog closes at once without waiting for the reply.
            if (!NetToolUtil.isNetworkAvailable(VFansActivity.this)) {
              ToastUtil.showSingleToast(VFansActivity.this, getString(R.string.connect_net));
            } else {
              ApiHolder.getCommunityApi().leaveGroup(groupId, new ApiCallback2<ApiResponse>() {
                @Override
                public void onApiSuccess(ApiResponse response) {
                  handleQuitResponse(response);
                }

                @Override
                public boolean isCanceled() {
                  return isFinishing();
                }

                public void handleQuitResponse(ApiResponse response) {
                  if (activeContext == null || isFinishing()) {
                    return;
                  } 
                  if (response.isSuccess()) {
                    // Clearing member sends the next tap on the join button down the join branch;
                    // counts are not reloaded.
                    vfansInfo.tieba.member = null;
                    ToastUtil.showSingleToast(getApplicationContext(), "已退出该群");
                    TextView joinText = (TextView)findViewById(R.id.join);
                    joinText.setText("加入该圈");
                  } else {
                    ToastUtil.showSingleToast(getApplicationContext(), response.getMsg());
                  }
                }

                @Override
                public void onApiFailure(int errorNo, String strMsg) {
                  if (isFinishing()) {
                    return;
                  }
                  ToastUtil.showSingleToast(getApplicationContext(), strMsg);
                }
              });
              dialog.dismiss();
            }
          }
        });
        cancleBtn.setOnClickListener(new OnClickListener() {
          @Override
          public void onClick(View v) {
            dialog.dismiss();
          }
        });
      } else {
          // The join event is logged before the network and login checks, so it is recorded even
          // when no request is made.
          Map<String, String> params = new HashMap<String, String>();
          if(vfansInfo!=null && vfansInfo.tieba!=null && !StringUtil.isEmpty(vfansInfo.tieba.name)){
            String value = String.format("%s(%d)", vfansInfo.tieba.name,vfansInfo.tieba.id);
            params.put("forum", value);
          }
          AnalyticsUtil.logEventWithParams(VFansActivity.this, "vfan_join_click", params);
        if (!NetToolUtil.isNetworkAvailable(VFansActivity.this)) {
          ToastUtil.showSingleToast(this, getString(R.string.connect_net));
        } else if (!MyApplication.getInstance().isLoggedIn()) {
          CommonUtils.gotoLogin(VFansActivity.this, getResources().getString(R.string.comment_need_login_tips),"社区-粉丝圈");
        } else {
          ApiHolder.getCommunityApi().joinGroup(groupId, new ApiCallback2<ApiResponse>() {
            @Override
            public void onApiSuccess(ApiResponse response) {
              handleJoinResponse(response);
            }

            @Override
            public boolean isCanceled() {
              return  isFinishing();
            }

            public void handleJoinResponse(ApiResponse response) {
              if (activeContext == null || response == null || isFinishing()) {
                return;
              }
              if (response.isSuccess()) {
                // Setting member to 1 makes the next tap open the leave dialog and allows writing
                // posts; counts are not reloaded.
                vfansInfo.tieba.member = 1;
                TextView joinText = (TextView)findViewById(R.id.join);
                joinText.setText("已加入");
                ToastUtil.showSingleToast(getApplicationContext(), "成功加入");
              } else {
                ToastUtil.showSingleToast(getApplicationContext(), response.getMsg());
              }
            }

            @Override
            public void onApiFailure(int errorNo, String strMsg) {
              if (activeContext == null || isFinishing()) {
                return;
              }
              ToastUtil.showSingleToast(getApplicationContext(), strMsg);
            }
          });
        }
      }
    }
  }

  /**
   * Runs before any child view sees the touch, so the header can take vertical drags away from the
   * lists.
   */
  @Override
  public boolean dispatchTouchEvent(MotionEvent ev) {
    if(ev.getAction() == MotionEvent.ACTION_DOWN){
      downX = ev.getX();
      downY = ev.getY();
    }else if (ev.getAction() == MotionEvent.ACTION_MOVE || ev.getAction() == MotionEvent.ACTION_UP) {
      int offsetX = (int) (ev.getX() - downX);
      int offsetY = (int) (ev.getY() - downY);
      downX = ev.getX();
      downY = ev.getY();
      // Only mostly vertical moves are offered to pullHeader; when it moves the header the event
      // is consumed and the children never get it.
      if (Math.abs(offsetY) > Math.abs(offsetX) && pullHeader(offsetY)) {
        return true;
      }
    }
    return super.dispatchTouchEvent(ev);
  }

  /**
   * Returns true only when it changed the header's top padding. A negative distance (finger moving
   * up) collapses the header and a positive one expands it.
   */
  private boolean pullHeader(int distance) {
    if (distance == 0 || vfansView.getVisibility() != View.VISIBLE) {
      return false;
    }
    int pageIndex = tabPage.getCurrentItemIndex();
    // The tab index comes from the tab strip; a page whose fragment is not yet created leaves the
    // touch to the children.
    if(pageIndex<0 || pageIndex>=fragments.length || fragments[pageIndex]==null){
      return false;
    }
    PullToRefreshListView listView = null;
    ScrollView mainScrollView = null;
    // Each cast follows the adapter's position order; only the member tab uses a ScrollView, the
    // others a pull-to-refresh list.
    switch (pageIndex) {
      case 0:
        listView = ((NewestPostFragment)fragments[pageIndex]).getRefreshList();
        break;
      case 1:
        listView = ((OwnerPostFragment)fragments[pageIndex]).getRefreshList();
        break;
      case 2:
        listView = ((VfansWorkFragment)fragments[pageIndex]).getRefreshView();
        break;
      case 3:
        mainScrollView = ((GroupMemberFragment)fragments[pageIndex]).getScrollView();
        break;
    }
    if(pageIndex == 3){
      if(mainScrollView==null){
        return false;
      }
      // Clamped to the range -headerHeight to 0; with headerHeight 600, padding -590 and distance
      // -30 the sum -620 becomes -600.
      int expPadding = vfansView.getPaddingTop() + distance;
      if (expPadding < -headerHeight) {
        expPadding = -headerHeight;
      } else if (expPadding > 0) {
        expPadding = 0;
      }
      if (distance < 0) {// 向上移动
        // Upward moves are consumed only while the clamped padding lies strictly between
        // -headerHeight and 0.
        if (expPadding > -headerHeight && expPadding < 0) {
          vfansView.setPadding(0, expPadding, 0, 0);
          return true;
        }
      } else if (mainScrollView.getScrollY() == 0) {
        if (expPadding != vfansView.getPaddingTop()) {
          vfansView.setPadding(0, expPadding, 0, 0);
          return true;
        }
      }
    }else{
      if (listView == null) {
        return false;
      }
      // List tabs move the header only while the refresh view itself has no scroll offset.
      if (listView.getScrollY() == 0) {
        int expPadding = vfansView.getPaddingTop() + distance;
        if (expPadding < -headerHeight) {
          expPadding = -headerHeight;
        } else if (expPadding > 0) {
          expPadding = 0;
        }
        if (distance < 0) {// 向上移动
          if (expPadding != vfansView.getPaddingTop()) {
            vfansView.setPadding(0, expPadding, 0, 0);
            return true;
          }
        } else {
          // Downward moves expand the header only once the first row is fully visible at the top,
          // so the list scrolls back up first.
          ListView mainList = listView.getrefreshableView();
          if (mainList != null) {
            View firstView = mainList.getChildAt(0);// 第一个子试图。
            if (mainList.getFirstVisiblePosition() == 0 && firstView != null
                && firstView.getTop() == 0) {
              if (expPadding != vfansView.getPaddingTop()) {
                vfansView.setPadding(0, expPadding, 0, 0);
                return true;
              }
            }
          }
        }        
      }      
    }
    return false;
  }

  @Override
  public void onPageScrolled(int position, float positionOffset,
      int positionOffsetPixels) {

  }

  /**
   * Keeps the tab strip in step with swipes; the strip's own listener moves the pager when a tab
   * is tapped.
   */
  @Override
  public void onPageSelected(int position) {
    tabPage.setCurrentItemIndex(position);
  }

  @Override
  public void onPageScrollStateChanged(int state) {

  }

  /**
   * FragmentPagerAdapter calls getItem only for pages it has not already made, so each slot in
   * fragments is written when its page is first created.
   */
  class FansPagerAdapter extends FragmentPagerAdapter {

    public FansPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override
    public Fragment getItem(int position) {
      BaseFragment fragment = null;
      if (position == 0) {
        fragment = new NewestPostFragment();
        fragments[0] = fragment;
      } else if (position == 1) {
        fragment = new OwnerPostFragment();
        fragments[1] = fragment;
      } else if (position == 2) {
        fragment = new VfansWorkFragment();
        fragments[2] = fragment;
      } else if (position == 3) {
        fragment = new GroupMemberFragment();
        fragments[3] = fragment;
      }
      return fragment;
    }

    @Override
    public int getCount() {
      // Must equal the number of tab titles and the length of fragments.
      return 4;
    }
  }
}

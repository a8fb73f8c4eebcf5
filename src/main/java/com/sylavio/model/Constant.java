/*
 * App-wide constants plus a few mutable static settings. They cover package names of other apps,
 * content and data host names, and numeric codes for login type, carrier, resource type and
 * subject type. There are also share URL templates with an {id} placeholder, storage paths
 * relative to external storage, file suffixes and cache file names. The non-final statics, such as
 * UID, domainConfigList, gameWhiteList, versionCountMap, ip_option and the download URL and MD5
 * fields, are process-wide state that any code can read and overwrite.
 */
package com.sylavio.model;

import com.sylavio.model.entity.DomainItem;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * 常量类
 * 
 * 
 */
public class Constant {

	public final static String QQ_PKGNAME = "com.tencent.mobileqq";
	public final static String WEIXIN_PKGNAME = "com.tencent.mm";
	public final static String WEIBO_PKGNAME = "com.sina.weibo";
	public final static String MCONLINE_PKGNAME = "com.duowan.selbezo.mconline";
	public static final String DESCRIPTOR = "com.umeng.share";
	// 渠道安卓市场安卓市场包名
	public final static String APP_MARKET_PKGNAME = ";" + "com.tencent.android.qqdownloader"
			+ ";" + "com.baidu.appsearch" + ";" + "com.hiapk.marketpho" + ";"
			+ "com.wandoujia.phoenix2" + ";" + "com.xiaomi.market" + ";"
			+ "cn.goapk.market" + ";" + "com.diguayouxi" + ";"
			+ "com.mumayi.market.ui" + ";" + "com.lenovo.leos.appstore" + ";"
			+ "com.sogou.androidtool" + ";" + "com.eoemobile.netmarket" + ";"
			+ "com.pp.assistant" + ";" + "com.oppo.market" + ";"
			+ "com.yingyonghui.market" + ";" + "com.mappn.gfan" + ";"
			+ "com.gionee.aora.market" + ";" + "com.taobao.appcenter"
			+ ";" + "com.ijinshan.ShouJiKong.AndroidDaemon" + ";" + 
			"com.huawei.appmarket" + ";" + "com.nduoa.nmarket" + ";" + "com.infinit.wostore.ui" + ";";
	
	public final static String CDN_DOMAIN = "pkg.gamebox.example";

	public final static String CDN_HUANJUYUN_DOMAIN = "res-src.voicehost.example";
	public final static String CDN_HUANJUYUN_RES_DOMAIN = "res.gameportal.example";

	public final static String CDN_IMG_DOMAIN = "img.gamebox.example";
	public final static String IDC_DOMAIN = "data.gamebox.example";

	public static final int AD_POS_IN_LIST = 2;
    
    public static final int AD_POS_IN_LIST_HEADLINE_BANNER = 6;

	public static final int AD_POS_IN_LIST_COMMUNITY = 4;

	public static final long GLOBAL_VIDEO_HEADLINE_TYPE_ID = -1;
	public static final long RECOMMEND_VIDEO_HEADLINE_TYPE_ID = 0;

	// 登录方式
	public static final int LOGIN_TYPE_UDB = 11;
	public static final int LOGIN_TYPE_WX = 12;
	public static final int LOGIN_TYPE_QQ = 13;
	public static final int LOGIN_TYPE_WB = 14;
	public static final String LOGIN_WX_ACTION = "login_wx_action";
	
	// 移动
	public static final int OPERATOR_MOBILE = 2;
	// 电信
	public static final int OPERATOR_TELECOM = 1;
	// 联通
	public static final int OPERATOR_UNICOM = 3;
	
	public static final int RESOURCE_VERSION_COUNT_MAX = 5;
	public static final String RESOURCE_VERSION_COMMON = "通用";

	/**
	 * Each local resource type is its remote type plus 100: skin 2 becomes 102, texture 4 becomes
	 * 104 and plugin 6 becomes 106.
	 */
	public static final int RESOURCE_TYPE_LOCAL_SKIN = 102;
	public static final String RESOURCE_TYPE_LOCAL_SKIN_DESC = "本地资源";
	
	public static final int RESOURCE_TYPE_LOCAL_PLUGIN = 106;
	
	public static final int RESOURCE_TYPE_LOCAL_TEXTURE = 104;
	public static final String RESOURCE_TYPE_LOCAL_TEXTURE_DESC = "本地资源";

	// 资源类型
	public static final int RESOURCE_TYPE_MAP = 1;
	public static final int RESOURCE_TYPE_SKIN = 2;
	public static final int RESOURCE_TYPE_PLUGIN = 6;
	public static final int RESOURCE_TYPE_SOUND = 9;
	public static final int RESOURCE_TYPE_TEXTURE = 4;

	public static final int RESOURCE_TYPE_SERVER = 7;

	public static final int RESOURCE_REVIEW_ID = 700;
	public static final int RESOURCE_ID = 100;
	public static final int HEADLINE_ID = 2;
	public static final int HEADLINE_VIDEO_ID = 67;
	public static final int HEADLINE_ARTICLE_ID = 64;
	public static final int HEADLINE_STRATEGY_ID = 70;
	public final static int COMMUNITY_ID=602;

	// 主题类型
	public static final int TYPE_SUBJECTTYPE_ARTICAL = 1;
	public static final int TYPE_SUBJECTTYPE_RES = 2;
	public static final int TYPE_SUBJECTTYPE_USER = 3;
	public static final int TYPE_SUBJECTTYPE_PROJECT_RES = 110;
	public static final int TYPE_SUBJECTTYPE_PROJECT_ARTICAL = 210;
	
	/**
	 * This shares the value 77 with RESOURCE_TYPE_ADDON, so a check for either code also matches
	 * the other.
	 */
	public static final int PROGRESS_DOWNLOAD_ADDON = 77;
	public static final int RESOURCE_TYPE_ADDON = 77;
	
	/**
	 * This is not final, so the share URLs below that are built from it are fixed when the class
	 * initializes. Assigning a new prefix later does not change CONTRIBUTE_REVIEW_SHARE_URL,
	 * PESERVER_SHARE_URL or POST_SHARE_URL.
	 */
	public static  String SharePrexUrl = "http://www.gamebox.example/box";
	public static  String ImgUrl = "http://video-img.livehost.example/";
	public static  String PkgUrl = "http://pkg.gamebox.example/"+"miniworldbox/";
	/**
	 * This and RESOURCE_SHARE_URL are bare paths with no host, so callers must prefix a base and
	 * replace {id}.
	 */
	public final static String PERSONAL_WORKS_SHARE_URL = "/perw/share/{id}.html";
	public final static String RESOURCE_SHARE_URL = "/box/resources/share/{id}.html";
	public final static String CONTRIBUTE_REVIEW_SHARE_URL = SharePrexUrl + "/resources/assist/share/{id}.html";
	public final static String PESERVER_SHARE_URL = SharePrexUrl + "/peserver/share/{id}.html";
	public final static String POST_SHARE_URL = SharePrexUrl + "/tieba/share/{id}.html";
	public final static String HEADLINE = "/article/";

	// /sdcard/mctools/texture
	public final static String TEXTURE_DOWNLOAD_PATH = "mctools/texture";
	/**
	 * Texture, sound and addon packages all end in .zip, so the suffix alone does not tell them
	 * apart; the folder does.
	 */
	public final static String TEXTURE_FILE_POSTFIX = ".zip";

	// /sdcard/mctools/sound
	public final static String SOUND_DOWNLOAD_PATH = "mctools/sound";
	public final static String SOUND_FILE_POSTFIX = ".zip";

	// /sdcard/mctools/skin
	public final static String SKIN_DOWNLOAD_PATH = "mctools/skin";
	public final static String SKIN_DOWNLOAD_TEMP_PATH = "mctools/skin_temp";
	public final static String SKIN_FILE_POSTFIX = ".png";

	// /sdcard/mctools/scripts
	public final static String SCRIPTS_DOWNLOAD_PATH = "mctools/scripts";

	// /sdcard/mctools/map
	public final static String MAP_DOWNLOAD_PATH = "mctools/map";

	public final static String DWPKG_FILE_POSTFIX = ".dwpkg";
	public final static String MODPKG_FILE_POSTFIX = ".modpkg";
	public final static String RECORD_FILE_POSTFIX = ".mp4";

	// /sdcard/mctools/download_infos
	// 记录着下载资源的信息
	public final static String DOWNLOAD_INFOS_PATH = "download_infos";
	/**
	 * The names from here on are plain file or folder names under the app's data directory, with
	 * no mctools prefix.
	 */
	public final static String HEADLINE_TABS_PATH = "headline_tabs";
	// 常用的热门关键词存储
	public final static String KEY_WORDS_HEADLINE_PATH = "key_words_headline";
	public final static String KEY_WORDS_COMMUNITY_PATH = "key_words_community";
	public final static String KEY_WORDS_RES_PATH = "key_words_res";
	public final static String KEY_WORDS_REVIEW_RES_PATH = "key_words_review_res";
	public final static String ADDON_DOWNLOAD_PATH = "mctools/addon";

	public final static String SCREEN_SHOT_PATH = "mctools/screenshot";
	
	public final static String SCREENSHORT_LOACTION_PICTURE_PATH = "mctools/picture";
	
	 public final static String SHARE_SKIN_NAME="zixun_screenshot.png";
	
	public final static String HELP_CONFIG ="helpConfig.txt";
	public final static String MONEY_LABEL_CONFIG ="moneyLabel.txt";

	public static final String mcPackageName = "com.mojang.minecraftpe";

	/**
	 * Same value as mcPackageName but mutable; reassigning it leaves mcPackageName unchanged.
	 */
	public static String MC_PACKAGE_NAME = "com.mojang.minecraftpe";

	public final static String DOMAIN_CONFIG = "domainConfig.txt";

	/**
	 * 配置插件
	 */
	public final static String CONFIG_MODULE = "ConfigModule.txt";
	
	/**
	 * Starts at 0 and stays 0 until some code assigns a user id.
	 */
	public static long UID = 0;
	
	/**
	 * 调用接口使用的IP地址
	 */
    public static final String[] baseIps = {"203.0.113.21", "203.0.113.22", "203.0.113.23"};
    /**
     * A separate array with the same entries as baseIps. The final modifier fixes only the array
     * reference, so its elements can still be overwritten.
     */
    public static final String[] commonIps = {"203.0.113.21", "203.0.113.22", "203.0.113.23"};
    
    /**
     * 主Domain
     */
    public static List<DomainItem> domainConfigList;

	/**
	 * The stored key ends in 2, unlike the field name; reads and writes must use this exact
	 * string.
	 */
	public static final String isEnableMemCleanKey = "isEnableMemClean2";

	public static final String isEnableReceiveNotice = "isEnableReceiveNotice";
	/**
	 * 存放MapJSon的文件信息
	 */
	public final static String MAP_CLASSFY_CACHE_DATA = "introduce_new.txt";
	/**
	 *存放地图数据 
	 */
	public final static String MAP_CACHE_DATA = "map_data_news.txt";
	/**
	 *存放皮肤数据 
	 */
	public final static String SKIN_CACHE_DATA = "skin_data_news.txt";
	/**
	 *存放材质数据 
	 */
	public final static String TEXTURE_CACHE_DATA = "texture_data_news.txt";
	
	public final static String CACHE_FILE_TEXTURE_INTRODUCE="texture_introduce.txt";
	/**
	 * 游戏版本
	 */
	public final static String MC_VERSION_0_11 = "0.11";
	/**
	 * Both stay null until some code assigns them, so readers must handle null.
	 */
	public static String selbeZoOnlineDownloadUrl = null;
	public static String selbeZoOnlineMD5 = null;
	
	/**
	 * 下载的地图路径
	 */
	public final static String MC_MAP_PATH = "games/com.mojang/minecraftWorlds";
	public final static String MC_GAME_PATH = "games/com.mojang/minecraftpe";
	/**
	 * 增强模块文件后缀
	 */
	public final static String ADDON_FILE_POSTFIX = ".zip";
	
	/**
	 * 随身世界缓存目录
	 */
	public final static String PESERVER = "peserver";

	/**启动游戏插件和内部分别提供的接口*/
	public final static Integer startMcInternal = 1;
	/**
	 * These are boxed Integers, so compare them with equals or after unboxing.
	 */
	public final static Integer startMcWithPlug = 2;

	/**JS文件和JS后缀名*/
	public final static String JS_PACKAGE_FILE_NAME = "jsnew14.zip";
	public final static String PLUGIN_FILE_POSTFIX = ".js";
	
	/**H5游戏白名单*/
	public static Map<String, String> gameWhiteList = new HashMap<String, String>();

	/**
	 * A plain shared HashMap, so writes from more than one thread need outside synchronization.
	 */
	public static Map<Integer, Integer> versionCountMap = new HashMap<Integer, Integer>();

	/**漫画下载结构化*/
	public final static String CARICATURE_JSON_PATH = "caricature_json";
	
	/**
	 * Unlike the mctools paths, this one ends in a slash, so a pack name can be appended directly.
	 */
	public final static String TEXTURE_LOAD_PATH = "games/com.mojang/resource_packs/";
	public final static String TEXTURE_RESOURCE_PACKS = "games/com.mojang/minecraftpe/resource_packs.txt";

	public static final String CUSTOM_SKIN_FILE_PATH = "games/com.mojang/minecraftpe/custom.png" ;
	
	/**
	 * 增强模块黑名单
	 */
	public static String addOnsBlackList = null;
	
	public static final String apkSaveDir="download";
	
	public static final String LAUNCHER_PREF_KEY_enabledScripts="enabledScripts";

	public static final String LOCAL_TEXTURE_FILE_PREFIX="L_";

	/**
	 * Local skins and local textures share the prefix L_, so the prefix marks a file as local but
	 * not its kind.
	 */
	public static final String LOCAL_SKIN_FILE_PREFIX="L_";
	
	/**
	 * JSON pack list kept next to the text list named in TEXTURE_RESOURCE_PACKS.
	 */
	public static final String TEXTURE_RESOURCE_PACKS_016 = "games/com.mojang/minecraftpe/global_resource_packs.json";

	public final static String Instruction = "http://www.gamebox.example/box/article/71947.html";
	public static String special_map_can_post=null;
	public static long GAME_LIVE_POSTID=0;
	
	/**默认最小更新天数，24小时*/
	public final static Integer defaultMinUpdateDay = 1;
	
	public static String MAP_BACKUP_URL="http://www.gamebox.example/box/article/app/97897.html";
	
	public static String DOWNLOAD_INTRODUCE_URL="http://www.gamebox.example/box/article/107197.html";
	
	public static String DOWNLOAD_INTRODUCE_APP_URL="http://www.gamebox.example/box/article/app/107197.html";
	
	/**
	 * Starts at 0 and can be changed at run time, since it is not final.
	 */
	public static int ip_option = 0;
	
	/**
	 * Holds host and port in one string, so it must be split before being used where only a host
	 * is expected.
	 */
	public static final String SPECIFIED_IP = "203.0.113.11:8021";
	
	public static final String SPECIFIED_IP2 = "203.0.113.12:8021";
	
	public static final String SPECIFIED_IP3 = "203.0.113.13:8021";

	public static final String encodedPayload = "wovCisOZwrTDlsKuwofCrMKZwqfCmsOQwoXCiMKTw5Y=";

}

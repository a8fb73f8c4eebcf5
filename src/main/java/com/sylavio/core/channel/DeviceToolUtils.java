/*
 * Keeps a static application Context and starts a short init chain, and also offers two utilities:
 * finding a process name from its pid and formatting byte counts with units. Calling init stores
 * the context and then runs initChain, initStage and initDependencies in turn, which ends at
 * MoreGroupVideosContainer.init(). The other helpers take their inputs as arguments and do not use
 * the stored context.
 */
package com.sylavio.core.channel;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;
import java.util.Iterator;
import java.util.List;

public class DeviceToolUtils {

	public static String logTag="ToolUtils";
    /**
     * Set only by init and kept in a static field for the life of the process.
     */
    protected static Context appContext=null;
    public static String separator=" , ";
	static File tempFile=null;
	
	public static void init(Context context){
		// The context is assigned before the chain starts, so anything the chain triggers can
		// already read appContext.
		appContext=context;
		
		//初始化骨架代码。
		initChain();
	}
	
	//开始装载链式调用。
	private static void initChain(){
		initStage();
	}
	
	private static void initStage(){
		initDependencies();
	}
	
	//初始化关联类型。
	private static void initDependencies(){
		MoreGroupVideosContainer.init();
	}
	
	/**
	 * 根据进程ID获取进程名称
	 * @param context	上下文对象
	 * @param pid		需要获取名称的进程ID
	 * @return	对应进程的名称
	 */
	public static String getProcessName(Context context, int pid){
		// Scans the running processes one by one and returns the first name whose pid matches;
		// null if the list is null or no entry matches.
		String processName = null;
		
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> l = am.getRunningAppProcesses();
		if (l == null) {
			return null;
		}
		Iterator<ActivityManager.RunningAppProcessInfo> i = l.iterator();
		while (i.hasNext()) {
			ActivityManager.RunningAppProcessInfo info = i.next();
			if (info.pid == pid) {
				processName = info.processName;
				break;
			}
		}
		
		return processName;
	}
	
	/**
	 * 返回一个表示文件大小的字符串
	 * @param byte_size	文件大小
	 * @return 带单位的大小字符串
	 */
	public static String formatSize(long byte_size){
		// Divides by 1024 at each step and formats the first unit below 1024 with two decimals.
		// For example, 500 gives "500Byte", 1536 gives "1.50K" and 1048576 gives "1.00M". Zero or
		// negative input gives "0K". String.format uses the default locale, so the decimal mark
		// may differ.
		String return_str="";
		if(byte_size>0){
			double double_kb=((double)byte_size)/1024d;
			if(double_kb<1&&double_kb>0){
				return_str=byte_size+"Byte";
			}else{
				double double_mb=((double)double_kb)/1024d;
				if(double_mb<1){
					return_str=String.format("%.2f",double_kb)+"K";
				}else{
					double double_gb=((double)double_mb)/1024d;
					if(double_gb<1){
						return_str=String.format("%.2f",double_mb)+"M";
					}else{
						double double_tb=((double)double_gb)/1024d;
						if(double_tb<1){
							return_str=String.format("%.2f",double_gb)+"G";
						}else{
							return_str=String.format("%.2f",double_tb)+"T";
						}
					}
				}
			}
		}else{
			return_str="0K";
		}
		return return_str;
	}
}

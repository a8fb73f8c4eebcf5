/*
 * Static file helpers for several jobs: extracting a zip while rejecting entries that resolve
 * outside the target folder, writing and reading text, reading all bytes, copying a file and
 * deleting trees. The public helpers other than unzip print and swallow exceptions, so callers see
 * an empty string, null or no effect on failure; unzip throws IOException instead. clearDirectory
 * and deleteDirectory call each other to empty and remove nested folders.
 */
package com.sylavio.util;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class FileUtil {

  static public native int getPermissions(final String path, final int[] outPermissions);

  static public native int setPermissions(final String path, final int uid, final int gid, final int mode);

  static public boolean enabled = false;

  static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");

  /**
   * Extracts the zip into the target folder and returns the name of its first entry.
   */
  static public String unzip(File file, String targetFolder) throws IOException {
	  // folderPath keeps the first entry name seen, and that is what the method returns. It stays
	  // null for an archive with no entries.
	  String folderPath = null;
	  String strEntry; 
	  File fCreateFolder = new File(targetFolder);
	  if (!fCreateFolder.exists()) {
		  fCreateFolder.mkdirs();
	  }
	  ZipFile zipFile = new ZipFile(file); 

	  try {
	  ZipEntry entry;
	  for(Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries.hasMoreElements();) { 
	      entry = entries.nextElement(); 
	      InputStream zis = zipFile.getInputStream(entry);
	      if (entry.getName()!=null) {
	    	  if (folderPath==null) folderPath = entry.getName();
		      strEntry = entry.getName();  
		      System.out.println("entry.getName: "+entry.getName());
		      // Entry names are turned back into raw bytes via ISO-8859-1 and decoded again as
		      // GB2312 before the output path is built.
		      String path = targetFolder + File.separator+new String(strEntry.getBytes("8859_1"), "GB2312");
		      System.out.println("folderPath str: "+path);
		      File destFile = new File(path);  
		      // Each output path must resolve, after canonicalization, to the target folder or
		      // below it. An entry such as ../x fails this, and both streams are closed before the
		      // IOException is thrown.
		      if (!isInside(new File(targetFolder + File.separator), destFile)) {
		    	  zis.close();
		    	  zipFile.close();
		    	  throw new IOException("Entry is outside of the target folder: " + strEntry);
		      }
		      if (entry.isDirectory()) {
		    	  destFile.mkdirs();
		    	  zis.close();
		    	  continue;
		      }
		      // An existing file is deleted and recreated, so extraction overwrites earlier
		      // content rather than appending to it.
		      if(!destFile.exists()) {
		          File parentFile = destFile.getParentFile();  
		          if (!parentFile.exists()) parentFile.mkdirs();
		          destFile.createNewFile();
		      } else {
		    	  destFile.delete();
		    	  destFile.createNewFile();
		      }
		      OutputStream os = new FileOutputStream(destFile);
		      try {
		      byte[] buffer = new byte[1024];
		      int readLen = 0;
		      while ((readLen = zis.read(buffer)) > 0) {
		          os.write(buffer, 0, readLen);
		      }
		      } finally {
		          os.close();
		      }
		      zis.close();
	      }
	  }
	  } finally {
	  // Closing here also covers IOExceptions from reads or writes partway through the entries.
	  zipFile.close();
	  }
	  return folderPath;
  }

  /**
   * The separator is appended to the base before the prefix test, so a sibling such as /data/out2
   * is not taken as inside /data/out. getCanonicalPath resolves symbolic links and .. segments
   * first.
   */
  private static boolean isInside(File base, File target) throws IOException {
	  String basePath = base.getCanonicalPath();
	  String targetPath = target.getCanonicalPath();
	  String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
	  return targetPath.equals(basePath) || targetPath.startsWith(prefix);
  }
  
  public static void writeToFile(String fullPath,String message,boolean append) {
	  try {
		    FileOutputStream fout = new FileOutputStream(fullPath,append);
		    try {
		    // getBytes uses the platform default charset. With append false the file is truncated
		    // first.
		    byte[] bytes = message.getBytes();
		    fout.write(bytes);
		    } finally {
		    fout.close();
		    }
		  } catch (Exception e) {
		      e.printStackTrace();
		  }
  }
  
  public static void writeToFile(File file,String message,boolean append) {
	  try {
		    FileOutputStream fout = new FileOutputStream(file,append);
		    try {
		    // Works like the path overload but takes a File. A null message or an unwritable file
		    // is printed, not thrown.
		    byte[] bytes = message.getBytes();
		    fout.write(bytes);
		    } finally {
		    fout.close();
		    }
		  } catch (Exception e) {
		  e.printStackTrace();
		  }
  }
  
  public static String readFile(File file) {
	  String ret = "";
	  try {
		  InputStream inputStream = new FileInputStream(file);
		  try {

          if (inputStream != null) {
          	InputStreamReader inputStreamReader = new InputStreamReader(inputStream);

              BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
              String receiveString = "";
              while ((receiveString = bufferedReader.readLine()) != null)
              {
            	  // Every line gets a trailing \n, so the result ends with a newline even if the
            	  // file did not, and \r\n endings become \n. On an exception, the lines read so
            	  // far are returned.
            	  ret += receiveString +"\n";
              }

          }
		  } finally {
              inputStream.close();
		  }
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
	  return ret;
  }
  
  public static void deleteRecursively(File file)
  {
      try {
          if (file.exists())
          {
              if (file.isFile())
              {
                  file.delete();
              } 
              else if(file.isDirectory())
              {
                  // Children are removed depth-first before the directory itself, because
                  // File.delete fails on a non-empty folder. A null listing also falls through to
                  // a direct delete attempt.
                  File files[] = file.listFiles();
                  if(files == null || files.length == 0)
                  {
                      file.delete();
                  } 
                  else
                  {
                      for(int i=0;i<files.length;i++)
                      {
                    	  deleteRecursively(files[i]);
                      }
                      file.delete();
                  }
              }
          }
      } catch(Exception e) {
          e.printStackTrace();
      }
  }
  
  /**
   * 复制单个文件
   * @param   oldPathFile  File   准备复制的文件源
   * @param   newPathFile  File   拷贝到新绝对路径带文件名
   */
  public static void copyFile(File oldPathFile, File newPathFile)
  {
     try {
        int bytesum = 0;
        int byteread = 0;
        // A missing source does nothing. An existing destination is truncated and overwritten.
        if (oldPathFile.exists()) { //文件存在时
           try (InputStream inStream = new FileInputStream(oldPathFile); //读入原文件
                FileOutputStream fs = new FileOutputStream(newPathFile)) {
           byte[] buffer = new byte[1444];
           while ( (byteread = inStream.read(buffer)) != -1) {
              bytesum += byteread; //字节数 文件大小
              fs.write(buffer, 0, byteread);
           }
           }
        }
     }
     catch (Exception e) {
        System.out.println("复制单个文件操作出错");
        e.printStackTrace();

     }

  }
  
  /*
   * 读取文件的全部字节
   * @param filePath:文件路径
   */
  public static byte[] readBytes(String filePath) {
      // Returns null, not an empty array, when the file cannot be opened or read.
      byte []buffer = null;
      try {
    	  File f = new File(filePath);
          FileInputStream fin = new FileInputStream(f);
          ByteArrayOutputStream bos=new ByteArrayOutputStream();
          try {
          byte[] b=new byte[1024];
          int n;
          while((n=fin.read(b))!=-1) {
          bos.write(b,0,n);
          }
          } finally {
          fin.close();
          }
          bos.close();
          buffer=bos.toByteArray();
      } catch(FileNotFoundException e) {
          e.printStackTrace();
      } catch(IOException e)
      {
    	  e.printStackTrace();
      }
      return buffer;
  }
  
  public static void clearDirectory(String path) {
	  try {
		  File fi = new File(path);
		  if (fi.exists() && fi.isDirectory()) {
			  // Removes everything under path but leaves path itself. Files are deleted directly,
			  // and each subfolder is emptied and removed through deleteDirectory.
			  String[] tempList = fi.list(); //列出路径下所有的文件
			  File temp = null;
			
			  for (int i=0; i<tempList.length; i++) {
			    if (path.endsWith(File.separator)) {
			    	temp = new File(path+tempList[i]);
			    } else {
			    	temp = new File(path+File.separator+tempList[i]);
			    }
			    if (temp.isFile()) {
			    	temp.delete();
			    }
			    if (temp.isDirectory()) {
			    	clearDirectory(path+"/"+tempList[i]);//先将文件夹里面的文件删除
			    	deleteDirectory(path+"/"+tempList[i]);//再删除空文件夹
			    }
			  }
		  }
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
  }
    
  /**
   * 删除文件夹
   * @param folderPath 文件夹完整绝对路径
   */
  public static void deleteDirectory(String folderPath) {
	  try {
		  // Emptying comes first because File.delete only removes an empty folder. This call and
		  // clearDirectory recurse into each other one level at a time.
		  clearDirectory(folderPath); //删除完里面所有内容
		  java.io.File folder = new java.io.File(folderPath);
		  folder.delete(); //删除空文件夹
	  } catch (Exception e) {
		  e.printStackTrace();
	  }
  }
  
}

/*
 * Extracts zip archives through the Apache zip reader using a chosen charset for entry names, and
 * falls back once to UTF-8 when a decoded name looks garbled. extractZip checks names with
 * hasInvalidChar and each output path with isInside, then writes the entries. It can then record a
 * timestamp marker file through saveTimestamp.
 */
package com.sylavio.util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.apache.tools.zip.ZipEntry;

public class ZipUtil {


    /**
     *
     * 判断字段中是否有特殊字符 (包含不可见字符等)
	 * @param paramString 要过滤的字符串
     * @return
     */
    private static boolean hasInvalidChar(String paramString) {
    	try {
    		// Whitespace and Unicode punctuation are stripped first. Any remaining character that
    		// is not a letter, a digit or in the CJK range counts as invalid; for example a~b
    		// gives true because ~ is a symbol, while a-b.txt gives false.
    		Pattern patter = Pattern.compile("\\s*|\t*|\r*|\n*");
    		String tmps = patter.matcher(paramString).replaceAll("").replaceAll("\\p{P}", "");
	        char[] c = tmps.trim().toCharArray();
	        int l=c!=null ? c.length : 0;
	        for(int i=0;i<l;i++){
	        	if (!Character.isLetterOrDigit(c[i]) && !(""+c[i]).matches("[\u4e00-\u9fa5]+"))
	        		return true;
	        }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
        return false;
    }
	
	
    private static boolean isInside(File base, File target) throws IOException {
    	String basePath = base.getCanonicalPath();
    	String targetPath = target.getCanonicalPath();
    	String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
    	return targetPath.equals(basePath) || targetPath.startsWith(prefix);
    }

    /**
     * Does nothing if the folder is missing. Otherwise it removes every top-level file whose path
     * contains .yydat and writes a fresh lisenceId.yydat holding the timestamp as decimal text;
     * for example id 7 and timestamp 12345 give 7.yydat containing 12345.
     */
    public static void saveTimestamp(long lisenceId, long timestamp, String unzipFolder) {
		File folder = new File(unzipFolder);
		List<File> files = new ArrayList<File>();
		if (folder.exists()) {
			for (File f : folder.listFiles()) {
			  if (f.getPath().contains(".yydat")) {
				  files.add(f);
			  }
			}
			for (File fi : files) {
				fi.delete();
			}
			
			File file = new File(folder,lisenceId+".yydat");
			try {
				file.createNewFile();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			FileUtil.writeToFile(file,String.valueOf(timestamp), false);
		}

    }
	
    /**
     * Extracts the zip with the given charset; if an entry name looks garbled, extraction is retried with UTF-8.
     */
    public static void extractZip(String zipFile, String targetFolder, String charset, boolean append, long lisenceId, long timestamp) throws IOException {
    	// Opening and closing with the JDK reader makes a file that is not a readable zip fail
    	// with an IOException before the charset-aware reader is used.
    	ZipFile zf = new ZipFile(zipFile);
        zf.close();
        org.apache.tools.zip.ZipFile zips = new org.apache.tools.zip.ZipFile(zipFile, charset);
        boolean check = false;
        try {
        Enumeration en = zips.getEntries();
        ZipEntry zipEn = null;
        while (en.hasMoreElements()) {
            zipEn = (ZipEntry) en.nextElement();
            String n = zipEn.getName();
        	// A suspicious name under a non-UTF-8 charset stops the loop and triggers a full
        	// re-extraction with UTF-8 after closing. Under UTF-8 the name is extracted as is, so
        	// the retry happens at most once.
        	if ( (n.indexOf("\ufffd")>-1 || n.indexOf("\u04b5")>-1) || hasInvalidChar(n) ){
        		if (!charset.equals("UTF-8")) {
        			check = true;
        			break;
        		}
        	}
        	String outPath = (targetFolder + "/" + n);
        	if (!isInside(new File(targetFolder + "/"), new File(outPath))) {
        		zips.close();
        		throw new IOException("Entry is outside of the target folder: " + n);
        	}
            if (zipEn.isDirectory()) {
                File f = new File(outPath);
                if (!f.exists()) {
                    f.mkdirs();
                }
                continue;
            } else {
                // outPath always contains the slash added after targetFolder, so lastIndexOf finds
                // a parent directory to create.
                String fileDir = outPath.substring(0, outPath.lastIndexOf("/"));
                File fileDirF = new File(fileDir);
                if (!fileDirF.exists()) {
                    fileDirF.mkdirs();
                }
            }

            try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(targetFolder + "/" + n));
                 BufferedInputStream bis = new BufferedInputStream(zips.getInputStream(zipEn))) {
                int len = 0;
                byte[] buf = new byte[1024];
                while ((len = bis.read(buf)) != -1) {
                    bos.write(buf, 0, len);
                }
            }
        }
        } finally {
            zips.close();
        }
        if (check) {
        	extractZip(zipFile, targetFolder, "UTF-8", append, lisenceId, timestamp);
        }
        // After a retry, the recursive call has already written the marker. Calling saveTimestamp
        // again replaces it with the same content.
        if (append) {
        	saveTimestamp(lisenceId, timestamp, targetFolder);
        }
    }
	
}

package com.QuareTo.integrate.utils;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

public final class FileUtils {
    public static String APP_BASE_PATH;
    public enum FolderType{
        CACHE("/cache"), //缓存
        IMAGE_URL("/image/url");

        private String relativeDir;
        private FolderType(String relativeDir){
            this.relativeDir = relativeDir;
        }

        public String getRelativeDir(){
            return relativeDir;
        }
    };
    
    /**
     * 返回文件下载保存的sdcard文件。 如果存在外部存储卡，就返回存储卡。 <br>
     * 如果不存在外部存储卡，就返回再从特殊手机中遍历sdcard。 <br>
     * 如果这些都不存在，就返回系统文件路径
     * @param context
     * @return 文件夹路径
     */
    public static String getFileUrlPath(Context context) {
    	final String filePath;
    	// Order of preference: mounted external storage, then a writable /sdcard or /udisk, then
    	// the app cache directory, which always exists.
    	if(SdcardExsit()){
    		filePath = Environment.getExternalStorageDirectory().getAbsolutePath();
    	}else {
    		String sdPath = FileUtils.getSpecialPhoneSdcard();//取得特殊手机上的sdcard
    		if(StringUtils.isNotEmpty(sdPath)){
    			filePath = sdPath;
    		}else {
    			filePath = context.getCacheDir().toString();
    		}
    	}
    	// The "yuyue" subfolder is created under whichever root was chosen, and the path is
    	// returned even if mkdirs() fails.
    	String fileUrlPath = filePath + "/yuyue";
    	File file = new File(fileUrlPath);
    	if(file != null){
    		if(!file.exists() || !file.isDirectory() ){
    			file.mkdirs(); //创建多层目录
    		}
    	}
    	return fileUrlPath;
    }
    
    /**
	 * 将文件转换成字节数组
	 * @param file 文件
	 * @return 文件的二进制数据
	 */
    public static byte[] getFileBytes(File file){
    	byte[] bytes = null;
    	if(file != null && file.exists() && file.isFile()){
    		// The array is sized once from file.length() and read in full; a short read gives null.
    		// Files over Integer.MAX_VALUE bytes overflow the cast.
    		bytes = new byte[(int)file.length()]; //创建文件大小的字节数组
    		FileInputStream fis = null;
    		try {
    			fis = new FileInputStream(file);
				new DataInputStream(fis).readFully(bytes);
			} catch (IOException e) {
				// On read failure null is returned, as for a missing file.
				e.printStackTrace();
				bytes = null;
			}finally{
				if(fis != null)
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
			}
    	}
    	return bytes;
    }
    
    /**
	 * 将文件转换成字节数组
	 * @param fileFullPath 文件的全路径
	 * @return 文件的二进制数据
	 */
    public static byte[] getFileBytes(String fileFullPath){
    	byte[] bytes = null;
    	if(!StringUtils.isEmpty(fileFullPath)){
    		File file = new File(fileFullPath);
    		bytes = FileUtils.getFileBytes(file);
    	}
    	return bytes;
    }
    
    /**
     * 将文件转换成字节数组
     * @param folder 文件夹
     * @param fileName 文件名称
     * @return 文件的二进制数据
     */
    public static byte[] getFileBytes(String folder, String fileName){
    	byte[] bytes = null;
    	if(!StringUtils.isEmpty(folder) && !StringUtils.isEmpty(fileName)){
    		File file = new File(folder, fileName);
    		bytes = FileUtils.getFileBytes(file);
    	}
    	return bytes;
    }
    
    /**
     * 将文件转换成字节数组
     * @param folderType 文件类型枚举
     * @param fileName 文件名称
     * @return 文件的二进制数据
     */
    public static byte[] getFileBytes(FolderType folderType, String fileName){
    	byte[] bytes = null;
    	if(folderType != null && !StringUtils.isEmpty(fileName)){
    		// APP_BASE_PATH is never assigned here; if it is still null, the path becomes
    		// "null/cache" and every FolderType overload works under that relative directory.
    		String folder = APP_BASE_PATH + folderType.getRelativeDir();
    		bytes = FileUtils.getFileBytes(folder, fileName);
    	}
    	
    	return bytes;
    }
    
    /**
     * 保存文件
     * @param folder 文件夹。比如 /sdcard/sms
     * @param fileName 文件名称
     * @param fileBytes 文件的二进制格式
     * @return 文件路径
     */
    public static String saveFile(String folder, String fileName, byte[] fileBytes){
    	String filePath = null;
    	// Empty byte arrays pass this check and produce a zero-length file; only null is rejected.
    	if(StringUtils.isEmpty(folder) || StringUtils.isEmpty(fileName) || fileBytes == null) return filePath;
    	File folderFile = new File(folder);
    	if(folderFile != null){
    		if(!folderFile.exists() || !folderFile.isDirectory()){
    			// The mkdirs() result is unchecked; if it fails, the FileOutputStream below throws
    			// FileNotFoundException and null is returned.
    			folderFile.mkdirs(); //创建多层目录
    		}
    	}
    	FileOutputStream fos = null;
    	try {
    		File file = new File(folderFile, fileName);
			fos = new FileOutputStream(file);
			fos.write(fileBytes);
			fos.flush();
			
			// The path is set only after write and flush succeed, so null signals any failure.
			filePath = file.getAbsolutePath();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(fos != null){
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
    	
    	return filePath;
    }
    
    /**
     * 保存文件
     * @param folderType 文件夹类型
     * @param fileName 文件名称
     * @param fileBytes 文件的二进制格式
     * @return 文件路径
     */
    public static String saveFile(FolderType folderType, String fileName, byte[] fileBytes){
    	String filePath = null;
    	if(folderType != null && !StringUtils.isEmpty(fileName) && fileBytes != null){
    		String folder = APP_BASE_PATH + folderType.getRelativeDir();
    		filePath = FileUtils.saveFile(folder, fileName, fileBytes);
    	}
    	return filePath;
    }
    
    /**
     * 创建空文件
     * @param folderType 文件夹类型
     * @param fileName 文件名称
     * @return 新建文件的路径，文件已存在或创建失败时返回 null
     */
    public static String createEmptyFile(FolderType folderType, String fileName){
    	String filePath = null;
    	if(folderType != null && !StringUtils.isEmpty(fileName)){
    		String folderPath = APP_BASE_PATH + folderType.getRelativeDir();
    		File folder = new File(folderPath);
    		if(folder != null){
    			if(!folder.exists() || !folder.isDirectory()){
    				folder.mkdirs(); //创建多层目录
    			}
    		}
    		File file = new File(folder, fileName);
    		if(file != null){
    			// The file is created only when absent, so an existing file yields null, matching
    			// the documented contract. The boolean from createNewFile() is ignored, so a lost
    			// race still returns a path.
    			if(!file.exists() || !file.isFile()){
    				try {
						file.createNewFile();
						filePath = file.getAbsolutePath();
					} catch (IOException e) {
						e.printStackTrace();
					}
    			}
    		}
    	}
    	return filePath;
    }
    
    /**
     * 判断文件是否存在
     * @param fileFullPath 文件全名称
     * @return true 文件存在。 false 文件不存在
     */
    public static boolean hasFile(String fileFullPath){
    	boolean result = false;
    	if(!StringUtils.isEmpty(fileFullPath)){
    		File file = new File(fileFullPath);
    		// isFile() is false for directories and missing paths alike, so a directory with the
    		// given name counts as absent.
    		if(file != null && file.isFile()){
    			result = true;
    		}
    	}
    	return result;
    }
    
    /**
     * 判断文件是否存在
     * @param folder 文件夹名称
     * @param fileName 文件名称
     * @return true 文件存在。 false 文件不存在
     */
    public static boolean hasFile(String folder, String fileName){
    	boolean result = false;
    	if(!StringUtils.isEmpty(folder) && !StringUtils.isEmpty(fileName)){
    		File file = new File(folder, fileName);
    		if(file != null && file.isFile()){
    			result = true;
    		}
    	}
    	return result;
    }
    
    /**
     * 判断文件是否存在
     * @param folderType 文件类型
     * @param fileName 文件名称
     * @return true 文件存在。 false 文件不存在
     */
    public static boolean hasFile(FolderType folderType, String fileName){
    	boolean result = false;
    	if(folderType != null && !StringUtils.isEmpty(fileName)){
    		String folder = APP_BASE_PATH + folderType.getRelativeDir();
    		result = FileUtils.hasFile(folder, fileName);
    	}
    	return result;
    }
    
    /**
     * 根据文件类型获取文件的存储路径
     * @param folderType 文件夹类型
     * @param fileName 文件名
     * @return 文件存储路径
     */
    public static String getFilePath(FolderType folderType, String fileName){
    	if(folderType == null || StringUtils.isEmpty(fileName)) return null;
    	String folder = APP_BASE_PATH + folderType.getRelativeDir();
    	// Unlike the other overloads this only builds the string; nothing is checked or created on
    	// disk.
    	return folder + File.separator + fileName;
    }
    
    /**
     * 检测外部存储是否已挂载
     *  true 标示挂载成功，false标示挂载失败
     */
    public static boolean SdcardExsit() {
    	boolean ret = false;
    	/*挂载成功*/
    	String state = Environment.getExternalStorageState();
    	// Only MEDIA_MOUNTED counts; MEDIA_MOUNTED_READ_ONLY is treated as absent because files
    	// must be written.
    	if (state.equals(Environment.MEDIA_MOUNTED)) {
    		ret  = true;
    	}
    	return ret;
    }

    /**
     * 获取特殊手机的sdcard路径
     * 取得特殊手机上的sdcard路径
     * @return 路径
     */
    public static String getSpecialPhoneSdcard() {
    	// Each candidate must also be writable, since the result is used as a save location.
    	File file = new File("/sdcard");
    	if (file.exists() && file.isDirectory() && file.canWrite()) {
    		//如果这个文件是目录，并且可写
    		return file.getAbsolutePath();
    	}

    	file = new File("/udisk");
    	if (file.exists() && file.isDirectory() && file.canWrite()) {
    		return file.getAbsolutePath();
    	}
    	return null;
    }
    
    /**
     * 删除文件
     * @param path 文件路径
     * @return true 删除成功
     */
    public static boolean deleteFile(String path) {
        boolean rtn = false;
        if (StringUtils.isNotEmpty(path)) {
            try {
                File file = new File(path);
                // delete() also removes an empty directory, and returns false for a missing path
                // or a non-empty directory.
                rtn = file.delete();
            } catch (Exception e) {
            }
        }
        return rtn;
    }
    
    /**
     * 递归删除文件夹
     * @param folderPath 文件夹路径
     */
    public static void deleteFolder(String folderPath){
    	if(!StringUtils.isEmpty(folderPath)){
    		File f = new File(folderPath);
    		if(f != null && f.exists()){
    			// Only the contents are removed; f itself is never deleted, so the folder and its
    			// emptied subfolders remain.
    			if(f.isDirectory()){ //若为文件夹，则再次执行递归删除
    				File[] files = f.listFiles();
    				// listFiles() returns null when the directory cannot be listed; nothing is deleted then.
    				if(files == null){ return; }
    				for(File file : files){
    					if(file.isFile()){ file.delete(); }
    					else if(file.isDirectory()){ deleteFolder(file.getAbsolutePath()); }
    				}
    			}else if(f.isFile()){ f.delete(); }
    		}
    	}
    }
    
    /**
     * 递归删除文件夹
     * @param folderType 文件夹类型标识
     */
    public static void deleteFolder(FolderType folderType){
    	// No null check on folderType, unlike the other FolderType overloads; null throws
    	// NullPointerException.
    	String folderPath = APP_BASE_PATH + folderType.getRelativeDir();
    	FileUtils.deleteFolder(folderPath);
    }
    
    /**
     * 记录错误日志
     * @param errorLog 错误日志
     */
    public static void writeErrorLog(String errorLog){
    	File folder = new File(APP_BASE_PATH);
    	if(folder != null){
    		if(!folder.exists()){
    			folder.mkdirs();
    		}
    	}
    	File file = new File(folder, "log.dat");
    	FileWriter fw = null;
    	try {
			// FileWriter without append truncates, so each call replaces the previous log instead
			// of adding to it.
			fw = new FileWriter(file);
			fw.write(errorLog);
			fw.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			if(fw != null)
				try {
					fw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
		}
    }
    
    /**
     * 读取错误日志
     * @return 错误日志
     */
    public static String readErrorLog(){
    	String errorLog = null;
    	File file = new File(APP_BASE_PATH, "log.dat");
    	if(file != null && file.exists() && file.isFile() && file.canRead()){
    		FileReader fr = null;
    		BufferedReader br = null;
    		try {
				fr = new FileReader(file);
				br = new BufferedReader(fr);
				
				String line;
				String separator = "";
				StringBuffer sb = new StringBuffer();
				// readLine() drops line terminators, so they are put back between the lines as "\n".
				while((line = br.readLine()) != null){
					sb.append(separator).append(line);
					separator = "\n";
				}
				
				errorLog = sb.toString();
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				if(br != null){
					try {
						br.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(fr != null){
					try {
						fr.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
    	}
    	
    	return errorLog;
    }
    
    /**
     * 删除错误日志
     */
    public static void deleteErrorLog(){
    	File file = new File(APP_BASE_PATH, "log.dat");
    	// canRead() gates the deletion, so an unreadable log is left in place even though deletion
    	// depends on directory permissions.
    	if(file != null && file.exists() && file.isFile() && file.canRead()){
    		file.delete();
    	}
    }
}

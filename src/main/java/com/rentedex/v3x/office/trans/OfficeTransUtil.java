/*
 * Keeps one shared instance that queues Office-to-HTML conversion requests and works through them
 * on a single background thread. Callers add source/target pairs through transform, and the thread
 * asks getNext for work about every two seconds, taking priority entries before ordinary ones. It
 * passes each entry to a Converte with the configured timeout. A result other than "0" replaces
 * the target with a prebuilt error page, and an OK marker file is written in the target's
 * directory after every attempt. Settings come from office.properties beside this code's jar and
 * are read once, during init.
 */
package com.rentedex.v3x.office.trans;

import com.syrotro.office.Converte;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.LinkedList;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 调用A8集成的G6
 * 转换OFFICE-->HTML
 */
public class OfficeTransUtil {
	private static final Log log = LogFactory.getLog(OfficeTransUtil.class);

	private static OfficeTransUtil util;
	private Converte convert;
	/**
	 * Milliseconds, default 30 s; CONVERT_TIMEOUT is given in seconds, so a value of 45 becomes
	 * 45000.
	 */
	private long timeOut = 30*1000;
	private OfficeTransThread officeTransThread;
	/**
	 * Error page built once in init and written unchanged into failed targets; its links use
	 * A8_context as it stood when init ran.
	 */
	private static StringBuilder errorStringBuilder = new StringBuilder();
	private String A8_context = "rentedex";
	
	/**
	 * Each entry is {sourcePath, targetPath}; both queues are read and changed only while holding
	 * lock.
	 */
	private final LinkedList<Object[]> firstFileQueue = new LinkedList<Object[]>();
	private final LinkedList<Object[]> lastFileQueue = new LinkedList<Object[]>();
	private Object lock = new Object();
	
	private OfficeTransUtil(){
		
	}
	/**
	 * Synchronized so that concurrent first calls create only one instance; init starts the
	 * converter process and the worker thread before the instance is returned.
	 */
	public static synchronized OfficeTransUtil getInstance(){
		if(util==null){
			util = new OfficeTransUtil();
			util.init();
		}
		return util;
	}
	private synchronized void init(){
		if(convert==null){
			//G6提供的转换类
			convert = new Converte("");
		}
		if(officeTransThread==null){
			//A8提供的转换线程
			officeTransThread = new OfficeTransThread();
			officeTransThread.start();
		}
		
		//读取配置文件office.properties
		File propertiesFile = new File(getPropertiesPath());
		Properties properties = new Properties();
		FileInputStream fileInputStream = null;
		try{
			fileInputStream = new FileInputStream(propertiesFile);
			properties.load(fileInputStream);
			String contextValue = properties.getProperty("A8_CONTEXT");//检查是否配置了A8的部署上下文名
			String timeoutValue = properties.getProperty("CONVERT_TIMEOUT"); //超时时间（*1000 毫秒）
			if(contextValue!=null && !"".equals(contextValue)){
				A8_context = contextValue;
				System.out.println("A8_context="+A8_context);
			}
			if(timeoutValue!=null && !"".equals(timeoutValue)){
				// A non-numeric value throws NumberFormatException, which neither IOException
				// handler catches, so it leaves init.
				timeOut = Long.parseLong(timeoutValue)*1000l;
				System.out.println("timeOut="+timeOut);
			}
		}catch(FileNotFoundException e) {
			e.printStackTrace();
		}catch(IOException e) {
			e.printStackTrace();
		} finally {
			if(fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch(IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		// Built after the properties are read so that the resource links use the configured
		// context.
		ResourceBundle resourceBundle = ResourceBundle.getBundle("com.rentedex.v3x.office.trans.i18n.MainResources");
		//拼装HTML
		errorStringBuilder.append("<html><head>\n");
		errorStringBuilder.append("<meta content=\"text/html; charset=UTF-8\" http-equiv=\"Content-Type\">\n");
		errorStringBuilder.append("<title>A8-m</title>\n");
		errorStringBuilder.append("<meta content=\"-1\" http-equiv=\"Expires\">\n");
		errorStringBuilder.append("<meta content=\"no-store\" http-equiv=\"Cache-Control\"> \n");
		errorStringBuilder.append("<meta content=\"no-cache\" http-equiv=\"Pragma\"> \n");
		errorStringBuilder.append("<link href=\"/").append(A8_context).append("/common/css/default.css?V=V3_50SP1_null\" type=\"text/css\" rel=\"stylesheet\">\n");
		errorStringBuilder.append("</head>\n");
		errorStringBuilder.append("<body>\n");
		errorStringBuilder.append("<div style=\"text-align: center;\"><br><br>");
		errorStringBuilder.append("<img border=\"0\" align=\"absmiddle\" src=\"/").append(A8_context).append("/common/skin/default/images/space/loading.gif\">&nbsp;&nbsp;<span id=\"msg\">");
		errorStringBuilder.append(resourceBundle.getString("officeTrans.service.wuxiao.label"));
		errorStringBuilder.append("</span>");
		errorStringBuilder.append("</div>");
		errorStringBuilder.append("</body></html>");
	}
	
	//获取OFFICE配置文件office.properties，位置：和当前jar放在同一目录
	private String getPropertiesPath(){
		// Location of the jar or class directory, URL-encoded (a space appears as %20), hence the
		// decode below.
		String jarPath = OfficeTransUtil.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		String filePath = null;
		try{
			filePath = URLDecoder.decode(jarPath,"utf-8");
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		
		File file = new File(filePath);
		// The parent of the jar, so office.properties must sit in the same directory as the jar.
		filePath = file.getParentFile().getAbsolutePath();
		System.out.println("properties.path:"+filePath);
		return filePath+File.separator+"office.properties";
	}
	
	/**
	 * 加入转换队列
	 * @param officeFilePath 待转换的文档路径
	 * @param outputFilepath 生成文档路径
	 * @param isImmediately 是否优先转换，true放入优先队列，false放入队尾依次转换
	 */
	public void transform(String officeFilePath, String outputFilepath, boolean isImmediately) {
		// Shares lock with getNext so the worker never sees a queue halfway through an update.
		synchronized(lock){
			Object[] o = new Object[]{officeFilePath,outputFilepath};
			if(isImmediately){
				firstFileQueue.add(o);//优先队列，优先转换
			}else{
				lastFileQueue.add(o);//尾部，依次转换
			}
		}
	}
	
	/**
	 * Returns null when both queues are empty; priority entries always come first, so ordinary
	 * entries wait for as long as priority ones keep arriving.
	 */
	protected Object[] getNext(){
		synchronized(lock){
			if(!firstFileQueue.isEmpty()){
				return firstFileQueue.remove();
			}else if(!lastFileQueue.isEmpty()){
				return lastFileQueue.remove();
			}else{
				return null;
			}		
		}
	}
	
	/**
	 * 产生OK文件用于表示转换结束
	 * @param targetFilepath
	 */
	private void makeOKFile(String targetFilepath){
		File targetFile = new File(targetFilepath);
		File targetDir = targetFile.getParentFile();
		log.info("target dir:"+targetDir.getPath()+",isDirectory:"+targetDir.isDirectory()+",exists:"+targetDir.exists());
		if(!targetDir.exists()){
			targetDir.mkdirs();
		}
		OutputStream okFile = null;
		try{
			// One empty file named OK per target directory; targets in the same directory share
			// it.
			okFile = new FileOutputStream(targetDir.getPath()+File.separator+"OK");
			okFile.flush();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(okFile!=null){
				try {
					okFile.close();
				} catch (IOException e) {
				}
			}
		}
		
	}
	
	/**
	 * 将错误信息写入目标文件targetFile
	 * @param targetFilepath
	 */
	private void makeErrorFile(String targetFilepath){
		File targetFile = new File(targetFilepath);
		File targetDir = targetFile.getParentFile();
		if(!targetDir.exists()){
			targetDir.mkdirs();
		}
		OutputStream errorFile = null;
		try{
			// Overwrites the target with the error page, encoded in UTF-8 to match the page's
			// charset meta tag.
			errorFile = new FileOutputStream(targetFile);
			byte[] byteArr = errorStringBuilder.toString().getBytes("utf-8");
			errorFile.write(byteArr,0,byteArr.length);
			errorFile.flush();
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			if(errorFile!=null){
				try {
					errorFile.close();
				} catch (IOException e) {
				}
			}
		}
	}
	

	@Override
	public void finalize()throws Throwable{
		super.finalize();
		convert.close();
		try{
			officeTransThread.stopThread();
			officeTransThread.interrupt();
		}catch(Throwable e){
			e.printStackTrace();
		}
		System.out.println("OfficeTrans关闭");
	}
	
	/**
	 * 转换线程，依次处理转换队列
	 *
	 */
	class OfficeTransThread extends Thread{
		/**
		 * Cleared by stopThread; the loop checks it once per cycle.
		 */
		private boolean running = true;
		@Override
		public synchronized void start() {
			super.setName("OfficeTrans");
			super.start();
		}
		
		public void stopThread(){
			this.running = false;
		}
		
		@Override
		public void run() {
			while(running){
				try{
					Object[] o = getNext();
					if(o!=null){
						String src = (String)o[0];
						String target = (String)o[1];
						long startTime = System.currentTimeMillis();
						log.info("src:"+src);
						log.info("target:"+target);
						File targetFile = new File(target);
						// An existing target, whether a converted page or the error page, is never
						// converted again; deleting it allows a retry.
						if(!targetFile.exists()){
							//G6转换成功为0，非0为失败
							String result = convert.ConvertMStoHTML(src, target, timeOut);
							// Any other string counts as failure, including "1", "-1" and
							// exception messages passed back by Converte.
							if(!"0".equals(result)){
								makeErrorFile(target);
								log.info("result:"+result);
							}
							// Written on failure too, so whoever waits for OK learns that the
							// attempt ended, not that it succeeded.
							makeOKFile(target);
							log.info("....转换耗时："+(System.currentTimeMillis()-startTime)+" ms");
						}else{
							log.info(src+"->"+target+"...end:exist!!!!");
						}
					}
				}catch(Throwable e){					
					log.error("",e);
				}
				try {
					// The pause follows every cycle, conversions included, so an idle queue is
					// checked every 2 s.
					Thread.sleep(2000);
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
		}
	}
}

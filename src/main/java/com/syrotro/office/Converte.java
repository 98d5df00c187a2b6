/*
 * Runs each conversion in a separate JVM started as `java -jar` on this code's jar and talks to it
 * through the child's standard streams. ConvertMStoHTML hands the request to a static writer
 * thread, which sends it to the child's stdin within about a second. It then checks the child's
 * output every 500 ms for a numeric reply. A reply of 1 or -1, a dead child, or no reply within
 * timeout plus one minute makes it start a fresh child. Process, stream and writer thread are
 * static, so all instances share one child.
 */
package com.syrotro.office;

import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class Converte{
    private static Process process;
    private static String classPath = "";
    private static String javaHomePath = "";
    /**
     * Started in the constructor; a Thread can start only once, so constructing a second Converte
     * throws IllegalThreadStateException.
     */
    private static ConvertThread convertThread = new ConvertThread();
    private static DataOutputStream outputStream;
    Exception exception;
    String errorMessage="";
    
	public Converte(String jarPath){
		 // An empty path, as OfficeTransUtil passes, falls back to the jar that holds this class.
		 if (jarPath != null && !"".equals(jarPath)) {
			classPath = jarPath;
        }else{
        	classPath = getJarPath();
        }
		 
		//取java.home下bin内的java（Java 8的JDK中java.home为其jre目录）
		javaHomePath = System.getProperty("java.home");
		System.out.println("JAVA_HOME:"+javaHomePath);
		File file = new File(javaHomePath);
		// Gives "<java.home>/bin/", so the child runs on the same Java installation as this JVM.
		javaHomePath = file.getPath()+File.separator+"bin"+File.separator;
		System.out.println("JDK_PATH:"+javaHomePath);
		
		runExe();
		
		convertThread.start();
	}
	
	private String getJarPath(){
		String jarPath = Converte.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		System.out.println("jarPath:"+jarPath);
		String filePath = null;
		try{
			filePath = URLDecoder.decode(jarPath,"utf-8");
		}catch(UnsupportedEncodingException e){
			e.printStackTrace();
		}
		
		File file = new File(filePath);
		filePath = file.getAbsolutePath();
		return filePath;
	}
	
	private void runExe(){
		try {
			ProcessBuilder processBuilder = new ProcessBuilder(javaHomePath + "java", "-jar", classPath);
			// The child's error output arrives on the same stream as its result, so a printed
			// stack trace fails the parse below and yields "1".
			processBuilder.redirectErrorStream(true);
			process = processBuilder.start();
			outputStream = new DataOutputStream(process.getOutputStream());
			System.out.println("创建新的Process.hashCode:"+process.hashCode());
		} catch (Exception e) {
			exception = e;
			e.printStackTrace();
		} catch (Throwable t) {
			errorMessage = t.getMessage();
			t.printStackTrace();	
		}
	}
	
    public String ConvertMStoHTML(String sourceFileName, String targetFileName, long timeout) {
    	try {
    	// Records which child received the request; if another call has since replaced the
    	// process, the codes differ and "1" is returned.
    	final int hash;	
		if(process!=null){
			hash = process.hashCode();			
		}else{
			hash = 0;
		}
		final long startTime = System.currentTimeMillis();
    	System.out.println(">>>>写出信息给sub process");
            convertThread.set(sourceFileName,targetFileName,timeout);
	    	while(true) {
	    		if(process==null) {
	    			System.out.println("Process==null,返回异常信息.");
	    			return exception!=null ?exception.getMessage() : errorMessage;
	    		}
	    		if(hash!=process.hashCode()){
	    			System.out.println("Process的hashCode不一致，直接返回1。");
	    			return "1";
	    		}
	    		InputStream inputStream = process.getInputStream();
	    		// available() avoids blocking; whatever has arrived is treated as the full reply,
	    		// e.g. "0\r\n" parses to 0.
	    		int size = inputStream.available();
	    		if(size>0){
		            byte[] inputByte = new byte[size];
		            inputStream.read(inputByte);
		            String result  = new String(inputByte, 0, size);
		            System.out.println("<<<<读取sub process执行结果："+result);
		            result = result.replace("\n",  "");
		            result = result.replace("\r",  "");
		            int code = -1;
		            try{
		            	code = Integer.valueOf(result);
		            }catch(Exception e){
		            	e.printStackTrace();
		            	return "1";
		            }
	            	System.out.println("result:"+code+">"+( code==1 || code==-1));
		            // The child may already have exited, since ConvertService exits after printing
		            // 1 on timeout, so a new one is started for the next request.
		            if(code == 1 || code == -1){
		            	System.out.println("Process执行不成功,开始撤销并重启新的Process...");
		            	if(process!=null) {
		            		process = null;
		            		outputStream = null;
		                }
		            	runExe();
		            }
		            // "0" signals success to OfficeTransUtil; any other value counts as failure.
		            return code+"";
	    		}else if((!process.isAlive() && inputStream.available()==0) || System.currentTimeMillis()-startTime > timeout+60*1000){
	    			//子进程已退出，或超过timeout（子进程本应在timeout内自行返回1）一分钟仍无结果：撤销请求并重启
	    			System.out.println("sub process无结果,开始撤销并重启新的Process...");
	    			// Clearing the flag stops the writer from sending this request to the
	    			// replacement child.
	    			convertThread.flag = false;
	    			process.destroy();
	    			process = null;
	    			outputStream = null;
	    			runExe();
	    			return "1";
	    		}else{
	    			Thread.sleep(500);
	    		}
	        }   
		}catch (Exception e) {
	    	e.printStackTrace();
		}
		return "1";
    }

	
	public void close() {
		if(process !=null) {
			try {
				process.getOutputStream().close();
				process.getInputStream().close();
				process.getErrorStream().close();
			} catch(IOException e) {
				e.printStackTrace();
			}
	    	process.destroy();
	    	process = null;
	    }
    }
	
	static class ConvertThread extends Thread {
		private String sourceFileName;
		private String targetFileName;
		private long timeout;
		/**
		 * Set by the caller's thread and read by the writer thread; volatile makes the change
		 * visible across them.
		 */
		private volatile boolean flag;
		public void set(String sourceFileName, String targetFileName, long timeout){
			this.sourceFileName = sourceFileName;
			this.targetFileName = targetFileName;
			this.timeout = timeout;
			this.flag = true;
		}
		
		@Override
		public void run() {
		    while(true) {
				if(process!=null && flag && outputStream!=null){
					try {
						// Three newline-terminated lines, in the order ConvertService splits them:
						// source, target, timeout.
						String param = sourceFileName+"\n"+targetFileName+"\n"+timeout+"\n";
						byte[] cont = param.getBytes("utf-8");
						
						outputStream.write(cont);
						outputStream.flush();
						flag = false;
						System.out.println("");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}			
		    }
		}
	}
}

/*
 * Runs as a child process that converts Office files to HTML on requests read from standard input.
 * main starts a reader thread. Each read must hold three newline-separated lines: source path,
 * target path and timeout in milliseconds. The integer result is printed to standard output for
 * the parent to parse. Each conversion runs on a one-thread executor while the calling thread
 * watches the timeout.
 */
package com.syrotro.office;

import application.dcs.Convert;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

public class ConvertService {
	private Convert converter;
	private ExecutorService executor;

	public ConvertService() {
		converter = new Convert(); 
		converter.setHtmlEncoding("UTF-8");
		executor = Executors.newFixedThreadPool(1);
	}

	public int convertToHtml(final String sourceFileName,
			final String targetFileName) {
		// Default timeout of 3*60*1000 = 180000 ms.
		return convertToHtml(sourceFileName,targetFileName,3*60*1000);
	}
	
	public int convertToHtml(final String sourceFileName,
			final String targetFileName,final long timeout) {
		if(isGC){
			try {
				Thread.sleep(2000);
			} catch (InterruptedException ie) {
				ie.printStackTrace();
			}
			isGC = false;
		}
		long t1 = System.currentTimeMillis();
		FutureTask<String> future = new FutureTask<String>(new Callable<String>() {
			public String call() {
				return String.valueOf(converter.convertMStoHTML(sourceFileName, targetFileName));
			}
		});
		if (executor == null) {
			executor = Executors.newFixedThreadPool(1);
		}
		executor.execute(future);
		long t2;
		// Polls without sleeping until the task finishes or the timeout passes.
		while (!future.isDone()) {
			t2 = System.currentTimeMillis();
			// On timeout the child prints 1 and exits; the parent reads "1" and starts a new
			// child.
			if (t2 - t1 >= timeout) {
				System.runFinalization();
				//超时则输出失败结果并结束子进程
				try {
					System.out.print(1);
					System.exit(1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return 1;
			}
		}
		try {
			// A converter result of 0 returns 0; an exception thrown by the task or by parsing
			// returns -1.
			return Integer.parseInt(future.get());
		} catch (Exception e) {
			return -1;
		}
	}

	public void close() {
		if(executor!=null && !executor.isShutdown()){
			executor.shutdown();
			executor = null;
		}
		if(converter != null) {
			converter.close();
			converter = null;
		}		
	}
	
	private boolean isGC = false;

	static ConvertService convertService = null;
	static ConvertThread convertThread = new ConvertThread();
	public static void main(String[] args) {
		convertService = new ConvertService();
		convertThread.start();
		
	}
	
	static class ConvertThread extends Thread{
		@Override
		public void run() {
			while(true){
				try {
					byte[] cont = new byte[10240];
					int ret = 0;
					int size = 0;
					// read returns -1 once the parent closes the stream, which ends the loop and
					// then the process with status 0. Each read must carry one whole request;
					// fewer than three lines throws, the trace is printed, and the outer loop
					// reads again.
					while ((size = System.in.read(cont)) >= 0) {
						String conString = new String(cont, 0, size, "utf-8");
						String[] conStrings = conString.split("\n");
						String sourceFileName = conStrings[0];
						String targetFileName = conStrings[1];
						long timeout = Long.valueOf(conStrings[2]);
						ret = convertService.convertToHtml(sourceFileName,targetFileName, timeout);
						convertService.converter.deleteTempFiles();
						System.out.println(ret);
					}
					System.out.println("finish System.in.read...");
					Thread.sleep(1000);
					System.runFinalization();
			        System.exit(0);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
	}
}

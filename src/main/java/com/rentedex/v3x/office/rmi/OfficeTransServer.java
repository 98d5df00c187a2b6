/*
 * Starts the conversion service from the command line: it takes an optional port, creates an RMI
 * registry inside this JVM, exports one service instance and binds its stub under a fixed name.
 */
package com.rentedex.v3x.office.rmi;

import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.UnicastRemoteObject;

/**
 * 启动转换服务：创建RMI注册表（默认端口1099，或第一个参数），以OfficeTransService之名绑定服务
 */
public class OfficeTransServer {
	//保持引用，使注册表和已导出的服务不被回收
	private static Registry registry;
	private static OfficeTransServiceImpl service;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : Registry.REGISTRY_PORT;
		registry = LocateRegistry.createRegistry(port);
		service = new OfficeTransServiceImpl();
		// Port 0 lets RMI pick any free port for the exported object, and rebind replaces an
		// existing binding instead of failing.
		registry.rebind("OfficeTransService", UnicastRemoteObject.exportObject(service, 0));
		System.out.println("OfficeTransService bound, port " + port);
	}
}

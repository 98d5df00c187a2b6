package com.rentedex.v3x.office.rmi;

import com.rentedex.v3x.office.trans.OfficeTransformException;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * OFFICE-->HTML转换服务，通过RMI调用
 */
public interface OfficeTransService extends Remote {
	/**
	 * @param firstOfficeURL {源文档, 目标HTML}，放入优先队列
	 * @param lastOfficeURL {源文档, 目标HTML}，放入队尾依次转换
	 */
	void officeToHtml(List<String[]> firstOfficeURL, List<String[]> lastOfficeURL)
			throws OfficeTransformException, RemoteException;
}

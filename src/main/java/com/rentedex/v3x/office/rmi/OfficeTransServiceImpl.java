/*
 * Forwards source/target path pairs to the shared conversion queue. The first list goes to the
 * priority queue and the second to the ordinary tail queue, and either list may be null or empty.
 */
package com.rentedex.v3x.office.rmi;

import com.rentedex.v3x.office.trans.OfficeTransUtil;
import com.rentedex.v3x.office.trans.OfficeTransformException;

import java.util.List;

public class OfficeTransServiceImpl implements OfficeTransService {

	@Override
	public void officeToHtml(List<String[]> firstOfficeURL,
			List<String[]> lastOfficeURL) throws OfficeTransformException {
		if(firstOfficeURL!=null && !firstOfficeURL.isEmpty()){
			for (String[] l : firstOfficeURL) {
				OfficeTransUtil.getInstance().transform(l[0], l[1],true);	
			}
		}
		
		if(lastOfficeURL!=null && !lastOfficeURL.isEmpty()){
			for (String[] l : lastOfficeURL) {
				OfficeTransUtil.getInstance().transform(l[0], l[1],false);//会插入到尾部被依次转换	
			}
		}
	}

}

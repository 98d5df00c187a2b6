/*
 * Checked exception declared by officeToHtml, with no fields or message.
 */
package com.rentedex.v3x.office.trans;

public class OfficeTransformException extends Exception {
	private static final long serialVersionUID = 1L;
}

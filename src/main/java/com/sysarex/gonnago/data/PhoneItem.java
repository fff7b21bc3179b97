/*
 * Plain holder with public fields and no behavior of its own.
 */
package com.sysarex.gonnago.data;

public class PhoneItem {
	public long id;
	public String photo;
	public String name;
	public String email;
	public int type;
}

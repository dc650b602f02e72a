/*
 * Holds one home menu entry: its menuName, the int values icoR and backgroupR, and the flags
 * needSgin, isLink and outApp. The two constructors choose between an entry that names a
 * packageClassName and one built only from the link flags.
 */
package com.taltador.android.qis.vo;

public class HomeVo {

	private String  menuName;
	private String  packageClassName;
	private int  	icoR;
	private int		backgroupR;
	private boolean needSgin;
	private boolean isLink = false;
	private boolean outApp = false;
	
	
	/**
	 * Class-name form: isLink and outApp keep the false values from their initialisers.
	 */
	public HomeVo(String menuName, String packageClassName, int icoR, int backgroupR, boolean needSgin) {
		super();
		this.menuName = menuName;
		this.packageClassName = packageClassName;
		this.icoR = icoR;
		this.backgroupR = backgroupR;
		this.needSgin = needSgin;
	}

	/**
	 * Link form: packageClassName stays null and needSgin is forced to false, whatever the caller
	 * wants.
	 */
	public HomeVo(String menuName, boolean isLink, boolean outApp, int icoR, int backgroupR) {
		super();
		this.menuName = menuName;
		this.isLink = isLink;
		this.outApp = outApp;
		this.icoR = icoR;
		this.backgroupR = backgroupR;
		this.needSgin = false;
	}
	
	
	public String getMenuName() {
		return menuName;
	}
	public void setMenuName(String menuName) {
		this.menuName = menuName;
	}
	public String getPackageClassName() {
		return packageClassName;
	}
	public void setPackageClassName(String packageClassName) {
		this.packageClassName = packageClassName;
	}
		
	public int getIcoR() {
		return icoR;
	}
	public void setIcoR(int icoR) {
		this.icoR = icoR;
	}
	public int getBackgroupR() {
		return backgroupR;
	}
	public void setBackgroupR(int backgroupR) {
		this.backgroupR = backgroupR;
	}
	public boolean isNeedSgin() {
		return needSgin;
	}
	public void setNeedSgin(boolean needSgin) {
		this.needSgin = needSgin;
	}
	public boolean isLink() {
		return isLink;
	}
	public void setLink(boolean isLink) {
		this.isLink = isLink;
	}
	public boolean isOutApp() {
		return outApp;
	}
	public void setOutApp(boolean outApp) {
		this.outApp = outApp;
	}
	
	
}

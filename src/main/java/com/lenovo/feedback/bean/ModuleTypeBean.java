package com.lenovo.feedback.bean;

/**
 * One module a report can be about; the version is that of the list it came from.
 */
public class ModuleTypeBean {
	public String name;
	public String catalog;
	public String component;
	public String version;
}

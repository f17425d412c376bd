/*
 * Plain mutable holder for six string settings: project group and name, server, type, file-type
 * implementation and holder type. Each field starts as null and stays null until its setter runs,
 * so readers must handle null for any value never set.
 */
package com.dorvotor.config.file.center.core;

/**
 * 解析后的本地描述文件（config-mapping-parse.xml 中的规则将其各元素映射到这里）
 */
public class ConfigCenter {

	private String projectGroup = null;
	private String projectName  = null;
	private String server       = null;
	private String type         = null;
	private String fileTypeImpl = null;
	private String holderType   = null;

	public String getProjectGroup() {
		return projectGroup;
	}

	public void setProjectGroup(String projectGroup) {
		this.projectGroup = projectGroup;
	}

	public String getProjectName() {
		return projectName;
	}

	public void setProjectName(String projectName) {
		this.projectName = projectName;
	}

	/**
	 * ZooKeeper的连接串
	 */
	public String getServer() {
		return server;
	}

	public void setServer(String server) {
		this.server = server;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getFileTypeImpl() {
		return fileTypeImpl;
	}

	public void setFileTypeImpl(String fileTypeImpl) {
		this.fileTypeImpl = fileTypeImpl;
	}

	public String getHolderType() {
		return holderType;
	}

	public void setHolderType(String holderType) {
		this.holderType = holderType;
	}

	@Override
	public String toString() {
		// Unset fields print as the text null, e.g. a holder with only a server set shows
		// type=null.
		return "ConfigCenter [projectGroup=" + projectGroup + ", projectName=" + projectName
				+ ", server=" + server + ", type=" + type + ", fileTypeImpl=" + fileTypeImpl
				+ ", holderType=" + holderType + "]";
	}
}

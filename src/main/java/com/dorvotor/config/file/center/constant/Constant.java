package com.dorvotor.config.file.center.constant;

public class Constant {
	
	/**
	 * zk Retry
	 */
	public static final int SESSION_TIME_OUT  = 30000;
	public static final int ZK_RETRY_TIMES     = 1000;
	public static final int RETRY_INTERVAL     = 10000;
	
	/**
	 * XML Path
	 */
	public static final String GROUP             = "project.group"        ;
	public static final String PROJECT_NAME      = "project.name"         ;
	public static final String ZK_CONNECT        = "config.center.path"   ;
	public static final String FILE_TYPE         = "config.file.type"     ;
	public static final String FILE_TYPE_IMPL    = "config.file.type.impl";
	public static final String YAML_VALUE_SEPARATOR = "yaml.value.separator";
	public static final String YAML_VALUE_SEPARATOR_DEFAULT = "\u0001";
	
	/**
	 * Default Key Word
	 */
	public static final String PROPS              = "properties"; 
	public static final String YAML               = "yaml";
	public static final String TOTAL_CONTENT      = "content";
	public static final String DEFAULT_CONFIGURE_HOLDER_TYPE = "commonHolder";
	
	public static final String HOLDER_TYPE         = "config.holder.type";
	
	/**
	 * Configure Center
	 *    SET_DATA  : 修改ZK上的配置,并强制更新配置
	 *    CREATE_DATA : 在ZK上创建一个Node
	 *    DELETE_DATA : 在ZK上删除一个Node
	 */
	public static final String SET_DATA           = "setData";
	public static final String CREATE_DATA        = "createData";
	public static final String DELETE_DATA        = "deleteData";
	
	/**
	 * Others
	 */
	public static final String SPOT                = "." ;

}

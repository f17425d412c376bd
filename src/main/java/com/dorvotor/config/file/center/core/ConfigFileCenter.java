/*
 * Loads a descriptor XML, from a file path or the classpath, into a ConfigCenter, then uses it to
 * build the components that fetch and hold configuration from ZooKeeper. The constructor runs
 * every step through init(), in a fixed order: parse the descriptor, start a Spring context and
 * hand the ConfigCenter to each PropsParamAware bean, get the ZooKeeper access, file reader and
 * holder beans, then read the node content into the holder and register a monitor. After
 * construction, get and dumpToMap only read the holder, which is the same instance passed to the
 * monitor.
 */
package com.dorvotor.config.file.center.core;

import com.dorvotor.config.file.center.impl.ConfigFileErrorException;
import com.dorvotor.config.file.center.impl.ConfigureHolderFactory;
import com.dorvotor.config.file.center.impl.FileReaderFactory;
import com.dorvotor.config.file.center.utils.XmlParseUtils;
import com.dorvotor.config.file.center.utils.ZookeeperAccess;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class ConfigFileCenter {
	
	/**
	 * Classpath location of the Spring context that initSpring builds and that every component
	 * bean comes from.
	 */
	private static final String SPRING_CONFIG_LOCATION = "/configFileCenter.xml";
	/**
	 * Mapping passed to XmlParseUtils so it can bind the descriptor XML onto ConfigCenter.
	 */
	private static final String CONFIG_MAPPING_PARSE   = "/config-mapping-parse.xml";
	private static final Logger LOGGER = Logger.getLogger(ConfigFileCenter.class);
	
	/**
	 * The instance given here, or null, is passed unchanged to zkAccess.registConfigFileMornitor.
	 */
	public static interface ConfigChangeCallBack {
		
		/**
		 * 动态调整配置时，进行的CallBack操作
		 * 
		 */
		public void call(Map<String, String> kvs);
	}

	
	private ApplicationContext springContext = null;
	
	private String systemFilePath            = null;
	private ConfigCenter configCenter        = null;
	private ConfigureHolder configHolder     = null;
	private FileReader fileReader            = null;
	private ZookeeperAccess zkAccess         = null;
	private String groupName                 = null;
	private String projectName               = null;
	/**
	 * May be null; it is passed with the group and project name to getServiceKey to build the node
	 * path.
	 */
	private String moduleName                = null;
	private ConfigChangeCallBack callback    = null;
	
	/**
	 * 构造一个默认对象，默认不进行配置文件动态修改的CallBack
	 * 
	 * @param systemFilePath
	 */
	public ConfigFileCenter(final String systemFilePath) {
		this(systemFilePath, null, null);
	}
	
	/**
	 * 构造一个带moduleName的对象
	 * 
	 * @param systemFilePath
	 * @param moduleName
	 */
	public ConfigFileCenter(final String systemFilePath, final String moduleName) {
		this(systemFilePath, moduleName, null);
	}
	
	/**
	 * 构造一个带回调功能的对象
	 * 
	 * @param systemFilePath
	 * @param callback
	 */
	public ConfigFileCenter(final String systemFilePath, final ConfigChangeCallBack callback) {
		this(systemFilePath, null, callback);
	}
	
	/**
	 * 构造函数，systemFilePath为configFileCenter.xml所在地址
	 * 
	 * @param systemFilePath
	 */
	public ConfigFileCenter(final String systemFilePath, final String moduleName, 
			final ConfigChangeCallBack callback) {
		this.systemFilePath = systemFilePath;
		this.moduleName = moduleName;
		this.callback = callback;
		// All startup happens here, so a failure in any step makes the constructor throw.
		init();
	}
	
	/**
	 * 获取configFileCenter.xml的InputStream
	 * @return
	 */
	private InputStream getFileInputStream() {
		InputStream is  = null;
		// The path is tried as a file system path first; for "classpath:" paths it is already
		// resolved against the classpath root.
		File file = new File(getAbsoluteFilePath());
		try {
			is = new FileInputStream(file);
		} catch (FileNotFoundException e) {
			LOGGER.info("Try load File in Jar !");
			is = ConfigFileCenter.class.getResourceAsStream(getAbsoluteFilePath());
			if (null == is) {
				// Thrown only when both attempts fail, wrapping the original
				// FileNotFoundException.
				throw new ConfigFileErrorException(e.toString(), e);
			}
		}
		return is;
	}
	
	/**
	 * 将systemFilePath转换为绝对路径，systemFilePath可能为classpath开头
	 * 
	 * @return
	 */
	private String getAbsoluteFilePath() {
		// Example: "classpath:/conf/a.xml" becomes the classpath root directory plus "conf/a.xml".
		// Without a directory root (a jar) it stays the resource path "/conf/a.xml".
		if (StringUtils.startsWithIgnoreCase(systemFilePath, "classpath:")) {
			String path = StringUtils.removeStartIgnoreCase(systemFilePath, "classpath:");
			// The slash is dropped because a directory URL path from getResource("/") already ends
			// in "/".
			if (path.startsWith("/")) {
				path = path.substring(1);
			}
			URL root = ConfigFileCenter.class.getResource("/");
			return (null == root ? "/" : root.getPath()) + path;
		}
		
		// Paths without the prefix pass through unchanged.
		return systemFilePath;
	}
	
	/**
	 * 加载configFileCenter.xml
	 */
	private void loadSystemConfigXml() {
		InputStream is = null;
		try {
			is = getFileInputStream();
			// Any failure here, including one from getFileInputStream, is logged and rethrown as
			// ConfigFileErrorException.
			configCenter = XmlParseUtils.getObjectFromXml(CONFIG_MAPPING_PARSE, is, ConfigCenter.class);
			printSystemConfigXml();
		} catch(Exception e) {
			LOGGER.error("Parse file [config-mapping-parse.xml] failed！");
			throw new ConfigFileErrorException(e.toString(), e);
		} finally {
			// closeQuietly also accepts the null left when the stream was never opened.
			IOUtils.closeQuietly(is);
		}
	}
	
	/**
	 * 打印加载后的configFileParse
	 */
	private void printSystemConfigXml() {
		LOGGER.info("Load system config xml finish.");
		LOGGER.info(configCenter.toString());
	}
	
	/**
	 * 初始化各个组件
	 */
	private void initComponent() {
		zkAccess = springContext.getBean("zkAccess", ZookeeperAccess.class);
		// Must run before start(), which makes the first ZooKeeper calls.
		zkAccess.init();
		FileReaderFactory fileReaderFactory = springContext.getBean("fileReaderFactory", 
				FileReaderFactory.class);
		// The type from the descriptor picks either a reader bean of that name or a custom class.
		fileReader = fileReaderFactory.create(configCenter.getType());
		ConfigureHolderFactory configureHolderFactory = springContext.getBean("configureHolderFactory", 
				ConfigureHolderFactory.class);
		configHolder = configureHolderFactory.create();
		// init must come before any put, because some holders create their storage there.
		configHolder.init();
		groupName = configCenter.getProjectGroup();
		projectName = configCenter.getProjectName();
	}
	
	/**
	 * 监听配置变化，获取配置文件
	 */
	private void start() {
		String serviceKey = zkAccess.getServiceKey(groupName, projectName, moduleName);
		LOGGER.info("Config center path : " + serviceKey);
		// A missing node is turned into an exception, which init() catches to release resources.
		if (zkAccess.checkPathExists(serviceKey)) {
			String contents = zkAccess.getPathContent(serviceKey);
			LOGGER.info("=============contents begin=================");
			// 配置内容可能含有密码等敏感信息，只记录长度
			LOGGER.info("contents length : " + (contents == null ? 0 : contents.length()));
			LOGGER.info("=============contents End==================");
			
			// Each parsed entry is copied into the holder; holder keys absent from the content are
			// not removed here.
			Map<String, String> kvs = fileReader.read(contents);
			for (Map.Entry<String, String> kvPair : kvs.entrySet()) {
				LOGGER.info("Put key : " + kvPair.getKey() + " to ConfigureHolder!");
				configHolder.put(kvPair.getKey(), kvPair.getValue());
			}
			// The holder and reader are handed over so later content can be parsed the same way
			// into the same holder.
			zkAccess.registConfigFileMornitor(serviceKey, configHolder, fileReader, this.callback);
		} else {
			throw new ConfigFileErrorException("Group : " + groupName + 
					", projectName : " + projectName + ", moduleName : " + moduleName + " configFile does not exists");
			
		}
	}
	
	/**
	 * 初始化spring上下文，注入configCenter参数
	 */
	private void initSpring() {
		springContext = new ClassPathXmlApplicationContext(SPRING_CONFIG_LOCATION);
		// Beans are fetched after the context is created, so PropsParamAware beans receive the
		// ConfigCenter only after construction and must not need it earlier.
		for (String beanName : springContext.getBeanDefinitionNames()) {
			Object bean = springContext.getBean(beanName);
			if (bean instanceof PropsParamAware) {
				((PropsParamAware) bean).setConfigFileCenterProps(configCenter);
			}
		}
	}
	
	/*
	 * 初始化入口
	 */
	private void init() {
		// The order matters: initSpring needs configCenter, and initComponent needs the context's
		// beans.
		loadSystemConfigXml();
		initSpring();
		initComponent();
		try {
			start();
		} catch (RuntimeException e) {
			// The failed constructor leaves no handle, so the client and the context are closed here.
			zkAccess.getZkUtils().close();
			((ClassPathXmlApplicationContext) springContext).close();
			throw e;
		}
	}
	
	/**
	 * 获取配置的key
	 * @param key
	 * @return
	 */
	public String get(final String key) {
		// Returns whatever the holder returns for a key it lacks; for the HashMap-backed holder
		// that is null.
		return configHolder.get(key);
	}
	
	/**
	 * 转换为Map<String, String>
	 * @return
	 */
	public Map<String, String> dumpToMap() {
		return configHolder.dumpToMap();
	}
	
}

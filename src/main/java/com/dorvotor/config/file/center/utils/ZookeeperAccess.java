/*
 * Reads configuration files stored as ZooKeeper nodes and keeps a ConfigureHolder in step with
 * them. setConfigFileCenterProps must supply the ConfigCenter before init, which opens a
 * ZookeeperUtils on its server; the other methods go through that instance. Node paths are built
 * as /group/project or /group/project/module, and node contents are decoded as UTF-8.
 * registConfigFileMornitor parses each new node version with a FileReader, passes the result to
 * the callback and then replaces the holder's contents.
 */
package com.dorvotor.config.file.center.utils;

import com.dorvotor.config.file.center.core.ConfigCenter;
import com.dorvotor.config.file.center.core.ConfigFileCenter;
import com.dorvotor.config.file.center.core.ConfigureHolder;
import com.dorvotor.config.file.center.core.FileReader;
import com.dorvotor.config.file.center.core.PropsParamAware;
import com.dorvotor.config.file.center.impl.ConfigFileErrorException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 配置文件管理器内容的zookeeper上面路径
 */
public class ZookeeperAccess  implements PropsParamAware {
	private static final Logger LOGGER = Logger
			.getLogger(ZookeeperAccess.class);

	private ConfigCenter configCenter = null;
	

	private ZookeeperUtils zkUtils = null;

	public ZookeeperUtils getZkUtils() {
		return zkUtils;
	}
	

	public void init() {
		// Each call makes a new ZookeeperUtils, which counts one more use of the shared client and
		// registers its own shutdown hook.
		zkUtils = new ZookeeperUtils(configCenter.getServer());
	}

	public String getServiceKey(String group, String projectName,
			String moduleName) {
		// Example: group app, project shop and a null module give /app/shop; module web gives
		// /app/shop/web.
		if (moduleName == null) {
			return "/" + group + "/" + projectName;
		} else {
			return "/" + group + "/" + projectName + "/" + moduleName;
		}
	}

	public boolean checkPathExists(String path) {
		return zkUtils.isExist(path);
	}

	public String getPathContent(String path) {
		byte[] datas = zkUtils.get(path);
		try {
			return new String(datas, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new ConfigFileErrorException(e.toString(), e);
		}
	}

	public void mornitorPath(String path, ZookeeperUtils.NodeListener listener) {
		zkUtils.mornitorPath(path, listener);
	}

	public void registConfigFileMornitor(String path,
			final ConfigureHolder configureHolder, final FileReader fileReader,
			final ConfigFileCenter.ConfigChangeCallBack callback) {
		zkUtils.mornitorPath(path, new ZookeeperUtils.NodeListener() {
			@Override
			public void call(byte[] datas) {
				// A deleted node gives null; the holder keeps the last values until it is back.
				if (null == datas) {
					return;
				}
				try {
					String contents = new String(datas, "UTF-8");
					LOGGER.info("==========Config center file new Contents  =============");
					LOGGER.info(contents);
					LOGGER.info("==========Config center file new Contents end=============");
					Map<String, String> kvs = fileReader.read(contents);
					// NodeCache's first load repeats what start() put in the holder: an event that
					// changes no value leaves the holder and the callback alone.
					if (kvs.equals(configureHolder.dumpToMap())) {
						return;
					}
					// The callback runs while the holder still has the old values, and the holder
					// changes only after it returns.
					if (callback != null) {
						callback.call(kvs);
					}
					// The holder is emptied first so that keys missing from the new file do not
					// survive.
					configureHolder.clear();
					for (Map.Entry<String, String> kvPair : kvs.entrySet()) {
						LOGGER.info("Put new key : " + kvPair.getKey()
								+ ", val :" + kvPair.getValue()
								+ " to ConfigureHolder!");
						configureHolder.put(kvPair.getKey(), kvPair.getValue());
					}
				} catch (UnsupportedEncodingException e) {
					throw new ConfigFileErrorException(e.toString(), e);
				}

			}
		});
	}



	@Override
	public void setConfigFileCenterProps(ConfigCenter configCenter) {
		this.configCenter = configCenter;
	}
}

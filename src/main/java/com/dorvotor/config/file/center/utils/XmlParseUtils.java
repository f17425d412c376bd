/*
 * Builds Java objects from XML with Apache Commons Digester, using rules read from an XML rules
 * resource on the classpath. The stream overload loads the rules through XMLModule and parses the
 * stream. The file overload opens the file, delegates to it and closes the file. Read and parse
 * errors are logged and give null.
 */
package com.dorvotor.config.file.center.utils;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.digester3.Digester;
import org.apache.commons.digester3.binder.DigesterLoader;
import org.apache.commons.digester3.binder.RulesModule;
import org.apache.commons.digester3.xmlrules.FromXmlRulesModule;
import org.apache.log4j.Logger;
import org.xml.sax.SAXException;

public class XmlParseUtils {
	private static final Logger LOGGER = Logger.getLogger(XmlParseUtils.class);

	public static <T> T getObjectFromXml(String mappingPath,
			InputStream is,Class<T>  clazz) {
		DigesterLoader loader = DigesterLoader
				.newLoader(new RulesModule[] { new XMLModule(mappingPath) });
		Digester digester = loader.newDigester();
		try {
			// Digester's generic parse returns the root object the rules built, cast to the
			// caller's T.
			return digester.parse(is);
		} catch (IOException e) {
			LOGGER.error(e.toString(), e);
		} catch (SAXException e) {
			LOGGER.error(e.toString(), e);
		}
		return null;
	}

	public static <T> T  getObjectFromXml(String mappingPath,
			String filePath,Class<T> clazz) {
		// try-with-resources closes the file after parsing, and a missing file is logged and gives
		// null.
		try (InputStream is = new FileInputStream(filePath)) {
			return getObjectFromXml(mappingPath,is,clazz);
		} catch (IOException e) {
			LOGGER.error(e.toString(), e);
		}
		return null;
	}

	private static class XMLModule extends FromXmlRulesModule {
		private String mappingPath = null;

		public XMLModule(String mappingPath) {
			LOGGER.info("xml-mapping path : " + mappingPath);
			this.mappingPath = mappingPath;
		}

		@Override
		protected void loadRules() {
			// Class.getResourceAsStream resolves mappingPath relative to this class's package
			// unless it starts with a slash.
			loadXMLRules(XmlParseUtils.class.getResourceAsStream(mappingPath));
		}
	}

}

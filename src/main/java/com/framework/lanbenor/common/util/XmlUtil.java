/*
 * Turns an XML app description into an AppXmlModule and writes raw text to a fixed file under the
 * app's private data directory. Parsing walks the pull-parser events once. An App tag creates the
 * module and reads its attributes, and Ver and Url fill text fields on that module. Every Data tag
 * adds an XmlData to a list that is attached to the module only at the end. A parse or I/O failure
 * gives null rather than an exception.
 */
package com.framework.lanbenor.common.util;

import com.framework.lanbenor.common.bean.AppXmlModule;
import com.framework.lanbenor.common.bean.XmlData;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class XmlUtil {

	/**
	 * Built once, when the class is initialised, from the package name; saveFile writes to this
	 * path.
	 */
	public static String FILE_SAVE_NAME = "/data/data/"+AndroidUtil.getPackageName()+"/xml/appxml.xml";
	
	/**
	 * 解析Xml文本文件,返回AppXmlModule的bean
	 */
	public static AppXmlModule ParserXML(InputStream inputStream) {
		AppXmlModule app = null;
		List<XmlData> datas = new ArrayList<XmlData>();
		try {
			XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
			XmlPullParser xmlPullParser = factory.newPullParser();
			xmlPullParser.setInput(inputStream, "UTF-8");
			int eventType = xmlPullParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				String nodeName = xmlPullParser.getName();
				// 得到节点名称
				switch (eventType) {
				case XmlPullParser.START_TAG:
					// 解析元素
					if ("App".equals(nodeName)) {
						// A later App tag replaces the module, but Data entries collected before
						// it stay in the list.
						app = new AppXmlModule();
						System.out.println("App--开始");
						String appType = xmlPullParser.getAttributeValue(null, "appType");
						String appName = xmlPullParser.getAttributeValue(null, "appName");
						String name = xmlPullParser.getAttributeValue(null, "name");
						String id = xmlPullParser.getAttributeValue(null, "id");
						app.setAppName(appName);
						app.setAppType(appType);
						app.setId(id);
						app.setName(name);
					}
					if ("Ver".equals(nodeName)) {
						System.out.println("Ver--开始");
						// nextText consumes the element's text and moves to its end tag, so the
						// following next() continues after the element.
						String ver = xmlPullParser.nextText();
						app.setVer(ver);
					}
					if ("Url".equals(nodeName)) {
						System.out.println("Url--开始");
						String url = xmlPullParser.nextText();
						app.setUrl(url);
					}
					if ("Data".equals(nodeName)) {
						XmlData data = new XmlData();
						System.out.println("Data--开始");
						String id = xmlPullParser.getAttributeValue(null, "id");
						String value = xmlPullParser.getAttributeValue(null, "value");
						data.setId(id);
						data.setValue(value);
						datas.add(data);
					}
					break;
				}
				eventType = xmlPullParser.next();
			}

		} catch (XmlPullParserException e) {
			// A document that does not parse gives no module.
			e.printStackTrace();
			app = null;
		} catch (IOException e) {
			e.printStackTrace();
			app = null;
		}
		// For example, <App id="1"><Ver>2</Ver><Data id="a" value="b"/></App> gives a module with
		// ver "2" and one data entry, while input with no App tag returns null.
		if(app!=null){
			app.setAppData(datas);
		}
		return app;
	}

	/**
	 * 根据xml格式的字符串返回解析之后的bean对象
	 */
	public static AppXmlModule ParserXML(String strXml){
		return ParserXML(new ByteArrayInputStream(strXml.getBytes()));
	}
	
	/**
	 * Creates any missing parent directories, then overwrites the whole file with the string's
	 * bytes; failures are only printed.
	 */
	public static void saveFile(String toSaveString) {
		try {
			File file = new File(FILE_SAVE_NAME);
			if (!file.exists()) {
				File dir = new File(file.getParent());
				dir.mkdirs();
				file.createNewFile();
			}
			FileOutputStream outStream = new FileOutputStream(file);
			try {
				outStream.write(toSaveString.getBytes());
			} finally {
				outStream.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
	}
	
}

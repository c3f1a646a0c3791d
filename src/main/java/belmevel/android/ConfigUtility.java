/*
 * Stores a flat string map as XML shaped as root, then session, then one element per key holding
 * its value as text. writeConfig builds that document with getXmlStr and overwrites the file.
 * readConfig(File) reads the session children back into an insertion-ordered map, and
 * readConfig(File, String) fetches one tag's text from anywhere in the document. Failures go to
 * errorlog.writelog and come back as an empty string, an empty map or false instead of exceptions.
 */
package belmevel.android;

import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

public class ConfigUtility {

	/**
	 * Returns "" when the file is absent, the tag is not found, the matching element has no
	 * children, or parsing fails; otherwise it returns the node value of the first match's first
	 * child.
	 */
	public static  String readConfig(File file, String tag){
		String value = "";
		if(file.exists()){
			try {
				DocumentBuilder db = DocumentBuilderFactory.newInstance()
						.newDocumentBuilder();
				Document document = db.parse(file);
				NodeList valueNodes = document.getElementsByTagName(tag);
				// only the first matching tag is read
				for (int i=0; i<valueNodes.getLength(); i++){
					Node value_node = valueNodes.item(i);
					if (value_node.getNodeType() == Node.ELEMENT_NODE){
						if (value_node.hasChildNodes()){
							value = value_node.getFirstChild().getNodeValue();
						}
					}
					Log.d("xxx", "read config tag value " + tag +" "+ value);
					break;
				}
			} catch (ParserConfigurationException e) {
				errorlog.writelog("ConfigUtilityreadConfig---"+e);
			} catch (FactoryConfigurationError e) {
				errorlog.writelog("ConfigUtilityreadConfig2---"+e);
			} catch (SAXException e) {
				errorlog.writelog("ConfigUtilityreadConfig3---"+e);
			} catch (IOException e) {
				errorlog.writelog("ConfigUtilityreadConfig4---"+e);
			}

		}
		return value;
	}

	/**
	 * Unlike the tag reader, this does not check that the file exists, so a missing file surfaces
	 * as a logged IOException and an empty map.
	 */
	public static  Map<String, String> readConfig(File file){
		Map<String, String> configs = new LinkedHashMap<String, String>();
		try {
			DocumentBuilder db = DocumentBuilderFactory.newInstance()
					.newDocumentBuilder();
			Document document = db.parse(file);
			Element rootElement = document.getDocumentElement();
			// Relies on session being the root's first child, which holds for files from getXmlStr
			// because it writes no whitespace between tags.
			Node tempNode = rootElement.getFirstChild();
			NodeList childnodes = tempNode.getChildNodes();
			for (int i=0; i<childnodes.getLength(); i++){
				Node config_node = childnodes.item(i);
				if (config_node.getNodeType() == Node.ELEMENT_NODE){
					if (config_node.hasChildNodes()){
						// A repeated tag name replaces the earlier value but keeps the key's first
						// position in the LinkedHashMap.
						configs.put(config_node.getNodeName(), config_node.getFirstChild().getNodeValue());
					}
				}
			}
		} catch (ParserConfigurationException e) {
			errorlog.writelog("ConfigUtilityreadConfig21---"+e);
		} catch (FactoryConfigurationError e) {
			errorlog.writelog("ConfigUtilityreadConfig22---"+e);
		} catch (SAXException e) {
			errorlog.writelog("ConfigUtilityreadConfig23---"+e);
		} catch (IOException e) {
			errorlog.writelog("ConfigUtilityreadConfig24---"+e);
		}
		return configs;
	}

	public static boolean writeConfig(File file, Map<String, String> confmap) {
		try {
			// This overwrites the file. If getXmlStr fails (an empty string) the file is left as it
			// was and false is returned.
			String xml = getXmlStr(confmap);
			if (xml.isEmpty()) {
				return false;
			}
			FileWriter fw= new FileWriter(file, false);
			fw.write(xml);
			fw.close();
			return true;
		} catch (IOException e) {
			errorlog.writelog("ConfigUtilitywriteConfig---"+e);
			return false;
		}
	}
	/**
	 * For a map of user=a then id=7 this yields an XML declaration, then root containing session
	 * containing user with text a and id with text 7, in the map's iteration order.
	 */
	private static String getXmlStr(Map<String, String> confmap){
		XmlSerializer serializer = Xml.newSerializer();
		StringWriter writer = new StringWriter();
		try {
			serializer.setOutput(writer);
			serializer.startDocument("UTF-8", true);
			serializer.startTag("", "root");
			serializer.startTag("", "session");
			Iterator<String> iter = confmap.keySet().iterator();
			while(iter.hasNext()){
			String key = iter.next();
				serializer.startTag("", key);
				serializer.text(confmap.get(key));
				serializer.endTag("", key);
			}
			serializer.endTag("", "session");
			serializer.endTag("", "root");
			serializer.endDocument();
			return writer.toString();
		} catch (Exception e) {
			errorlog.writelog("configunilitygetXmlStr---"+e);
			return "";
		}
	}
}

/*
 * Persists the list of installed dictionaries as index.xml under the app's private .dldic
 * directory. Each entry is stored as a dictionary element with fileName and versionCode
 * attributes. loadDictionaries parses these into DictionaryRecord objects, and saveDictionaries
 * writes a list back in the same shape. Both are static synchronized, so they serialize on the
 * class monitor and a read never overlaps a write. sameDictionaries compares two such lists entry
 * by entry.
 */
package com.taltero.mobile.core.dldic;

import android.content.Context;
import android.util.Xml;

import com.taltero.mobile.core.common.Logger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

import dictionary.DictionaryRecord;

public abstract class DictionaryIndex {

	private static final String dictionaryDirSuffix = File.separator + ".dldic";
	private static final String indexFileSuffix = File.separator + "index.xml";

	/**
	 * Order-sensitive comparison of two DictionaryRecord lists by fileName and versionCode; for
	 * example [a v1, b v2] against [b v2, a v1] returns false even though the sets match.
	 */
	static boolean sameDictionaries(List key1,
	                                List key2) {
		int keyLen = key1.size();
		if (keyLen != key2.size())
			return false;
		for (int i = 0; i < keyLen; i++) {
			DictionaryRecord record1 =
			    (DictionaryRecord)key1.get(i);
			DictionaryRecord record2 =
			    (DictionaryRecord)key2.get(i);
			if (!record1.fileName.equals(
			            record2.fileName))
				return false;
			if (record1.versionCode
			    != record2.versionCode)
				return false;
		}
		return true;
	}

	public static String getDictionaryDir(Context context) {
		return context.getFilesDir().getAbsolutePath()
		       + dictionaryDirSuffix;
	}

	private static String getIndexFilePath(Context context) {
		return getDictionaryDir(context) + indexFileSuffix;
	}

	/**
	 * Returns an empty list when the index file does not exist; a parse failure is only logged,
	 * and whatever was collected before it is returned.
	 */
	public static synchronized List loadDictionaries(Context context) {
		List dictList = new ArrayList();
		File file = new File(getIndexFilePath(context));
		if (!file.exists())
			return dictList;
		try {
			DocumentBuilderFactory factory =
			    DocumentBuilderFactory.newInstance();
			DocumentBuilder builder =
			    factory.newDocumentBuilder();
			Document doc = builder.parse(file);
			NodeList rootNodes =
			    doc.getElementsByTagName("dictionary");
			// getElementsByTagName matches dictionary elements at any depth, in document order, so
			// the result keeps file order.
			for (int node_i = 0;
			     node_i < rootNodes.getLength(); node_i++) {
				Element elem =
				    (Element)rootNodes.item(node_i);
				String fileName =
				    elem.getAttribute("fileName");
				// DOM getAttribute yields "" for a missing attribute, so elements without a
				// fileName are skipped.
				if (fileName == null
				    || "".equals(fileName))
					continue;
				int version;
				// A missing or non-numeric versionCode makes parseInt throw, and only that element
				// is dropped.
				try {
					version = Integer.parseInt(
					              elem.getAttribute("versionCode"));
				} catch (NumberFormatException e) {
					continue;
				}
				dictList.add(new DictionaryRecord(
				                 fileName, version));
			}
		} catch (ParserConfigurationException e) {
			Logger.logInfo(DictionaryIndex.class,
			               "read : "
			               + e.getLocalizedMessage());
		} catch (SAXException e) {
			Logger.logInfo(DictionaryIndex.class,
			               "read : "
			               + e.getLocalizedMessage());
		} catch (IOException e) {
			Logger.logInfo(DictionaryIndex.class,
			               "read : "
			               + e.getLocalizedMessage());
		}
		return dictList;
	}

	/**
	 * Rewrites the whole index from dictList, replacing earlier content; failures are logged and
	 * not reported to the caller.
	 */
	static synchronized void saveDictionaries(
	    Context context,
	    List dictList) {
		Writer writer = null;
		try {
			XmlSerializer serializer =
			    Xml.newSerializer();
			String path = getIndexFilePath(context);
			writer = new FileWriter(path);
			serializer.setOutput(writer);
			// Declares UTF-8 encoding with standalone="yes" in the XML prolog.
			serializer.startDocument("UTF-8",
			                         Boolean.TRUE);
			serializer.startTag("", "dictionaries");
			for (Iterator itr = dictList.iterator();
			     itr.hasNext();) {
				DictionaryRecord record =
				    (DictionaryRecord)itr.next();
				serializer.startTag("", "dictionary");
				serializer.attribute("",
				                     "fileName",
				                     record.fileName);
				serializer.attribute("",
				                     "versionCode",
				                     Integer.toString(
				                         record.versionCode));
				serializer.endTag("", "dictionary");
			}
			serializer.endTag("", "dictionaries");
			serializer.endDocument();
		} catch (IllegalArgumentException e) {
			Logger.logInfo(DictionaryIndex.class,
			               "write : "
			               + e.getLocalizedMessage());
		} catch (IllegalStateException e) {
			Logger.logInfo(DictionaryIndex.class,
			               "write : "
			               + e.getLocalizedMessage());
		} catch (IOException e) {
			Logger.logInfo(DictionaryIndex.class,
			               "write : "
			               + e.getLocalizedMessage());
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {}
			}
		}
	}
}

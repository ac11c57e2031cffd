/*
 * Parses XML by plain string searching on literal "<tag>" and "</tag>" markers, with no real
 * parser, so tags must carry no attributes. Each lookup returns a new XMLDocument around a
 * substring, and the wrapped string is never changed in place. getMapFromXml finds the alrovan
 * element, then getMap walks its children. It reads the first tag name, gets that element's inner
 * text, then drops everything through its closing tag and repeats. A child named "list" becomes a
 * list of maps, one per repeated item element, and any other child becomes its inner text.
 */
package cn.alrovan.sdk.mer.common;

import cn.alrovan.util.UString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class XMLDocument {
	
	/**
	 * Defaults to "" so a document built with no argument searches an empty string rather than
	 * null.
	 */
	String xmlStr = "";
	
	public XMLDocument() {
	}

	public XMLDocument(String aXMLString) {
		xmlStr = aXMLString;
	}

	/**
	 * Returns the text between the first "<tag>" and the first "</tag>", or null if either is
	 * missing or the close comes first. Example: "<a>1</a>" with tag "a" gives start 0, end 4, and
	 * substring(3, 4) = "1".
	 */
	public XMLDocument getValueAt(String aTag) {
		XMLDocument tXMLDocument = null;
		int startIndex = xmlStr.indexOf("<" + aTag.trim() + ">");
		int endIndex = xmlStr.indexOf("</" + aTag.trim() + ">");
		if (startIndex >= 0 && endIndex >= 0 && startIndex < endIndex) {
			tXMLDocument = new XMLDocument(xmlStr.substring(startIndex + aTag.length() + 2,
					endIndex));
		}
		return tXMLDocument;
	}
	
	/**
	 * Returns everything after the last "</tag>". Example: "<a>1</a><b>2</b>" with tag "a" gives
	 * lastIndexOf 4 plus length 4 = 8, leaving "<b>2</b>".
	 */
	public XMLDocument deleteTag(String aTag) {
		return new XMLDocument(xmlStr.substring(xmlStr.lastIndexOf("</" + aTag + ">") + ("</" + aTag + ">").length()));
	}
	

	/**
	 * Swaps the element's content for repStr by replacing the text from "<tag>" up to "</tag>".
	 * Example: "<a>1</a>" becomes "<a>2</a>". String.replace changes every copy of that substring.
	 * If the tag is not found, the result is an empty document, not the original.
	 */
	public XMLDocument replace(String aTag, String repStr) {
		XMLDocument tXMLDocument = new XMLDocument();
		int startIndex = xmlStr.indexOf("<" + aTag.trim() + ">");
		int endIndex = xmlStr.indexOf("</" + aTag.trim() + ">");
		if (startIndex >= 0 && endIndex >= 0 && startIndex < endIndex) {
			tXMLDocument = new XMLDocument(xmlStr.replace(xmlStr.substring(startIndex, endIndex), "<" + aTag.trim() + ">" + repStr));
		}
		return tXMLDocument;
	}
	
      /**
     * 获取数组的元素对象
     */
    public XMLDocument getValueAt(String aTag, int index){
    	XMLDocument tXMLDocument = null;
    	String startTag = "<" + aTag.trim() + ">";
		String endTag = "</" + aTag.trim() + ">";
    	// Splits on the seam "</tag><tag>" between adjacent siblings. Only the first piece still
    	// holds the opening tag and only the last holds the closing tag, so those are stripped.
    	// Example: "<i>x</i><i>y</i>" splits into ["<i>x", "y</i>"], giving "x" at 0 and "y" at 1.
    	// An index past the end returns null.
    	String[] data = xmlStr.split(endTag+startTag);
    	int len = data.length;
		if(data!=null && len > 0 && index < len) {
			String value = data[index];
			if(index == 0) {
				value = value.replace(startTag, "");
			}
			if(index == len - 1) {
				value = value.replace(endTag, "");
			}
			tXMLDocument = new XMLDocument(value);
		}
        return tXMLDocument;
    }
    
    public int getCount(String aTag) {
    	String startTag = "<" + aTag.trim() + ">";
		String endTag = "</" + aTag.trim() + ">";
		// Counts adjacent siblings. "<a>1</a><a>2</a>" splits into 2 pieces, and text without the
		// join gives 1, or 0 when the tag is absent.
		if (xmlStr.indexOf(startTag) < 0) {
			return 0;
		}
		String[] data = xmlStr.split(endTag + startTag);
		int len = data.length;
    	if(data!=null && len > 0) {
    		return data.length;
    	}
    	return 0;
    }
    
    /**
     * Assumes the text starts with "<" and returns everything up to the first ">". Example:
     * "<rspcode>000000</rspcode>" gives "rspcode".
     */
    public String getFirstTag() {
    	return xmlStr.substring(1, xmlStr.indexOf(">"));
    }

	@Override
	public String toString() {
		return xmlStr;
	}
	
	public Map<String, Object> getMapFromXml() throws AlrovanException {
		// Goes through the alrovan element first so that the XML declaration never reaches
		// getFirstTag.
		XMLDocument root = getValueAt("alrovan");
		if (root == null) {
			throw new AlrovanException("xml解析异常：缺少根节点[alrovan]");
		}
		return root.getMap();
	}

	/**
	 * Consumes the document one top-level element at a time and keeps going until UString.isEmpty
	 * reports the remainder empty. Each key comes from getFirstTag, so the remainder must always
	 * start with an opening tag.
	 */
	private Map<String, Object> getMap() throws AlrovanException {
		Map<String, Object> map = new HashMap<String, Object>();
		String name;
		XMLDocument xml = this;
		
		while(!UString.isEmpty(xml)) {
			name = xml.getFirstTag();
			
			// Rejects a field name that occurs as adjacent repeated siblings, since a map can hold
			// only one value per key.
			if(xml.getCount(name) > 1) {
				throw new AlrovanException("xml解析异常：出现重复字段[" + name + "]");
			}
			
			// Takes the item tag name from the first child of the list. Each item, found by
			// position, is parsed recursively into its own map, keeping the order of the items.
			if(name.equals("list")) {
				List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
				XMLDocument listNode = xml.getValueAt(name);
				String itemName = UString.isEmpty(listNode) ? "" : listNode.getFirstTag();
				for(int i = 0; i < listNode.getCount(itemName); i++) {
					XMLDocument itemNode = listNode.getValueAt(itemName, i);
					
					list.add(itemNode.getMap());
				}
				map.put(name, list);
			} else {
				// Non-list values are stored as their raw inner text, so a nested element other
				// than list stays as an XML string.
				map.put(name, xml.getValueAt(name).toString());
			}
			
			// Drops the element just read so that the next loop pass starts at the following
			// sibling.
			xml = xml.deleteTag(name);
			
		}
		return map;
	}
	
	/**
	 * Parses a sample response with a code, a description and a list of items, then prints the
	 * resulting map.
	 */
	public static void main(String args[]) {
		
		String s = "<?xml version='1.0' encoding='UTF-8' ?><alrovan><rspcode>000000</rspcode><rspdesc>交易成功</rspdesc><list><opcodeurlbean><opcode>MH1001</opcode><url>http://203.0.113.12:8060/cloud-moneymgr/xml</url></opcodeurlbean><opcodeurlbean><opcode>MS1001</opcode><url>http://203.0.113.12:8060/cloud-moneymgr/xml</url></opcodeurlbean><opcodeurlbean><opcode>MA1002</opcode><url>http://203.0.113.12:8060/cloud-moneymgr/xml</url></opcodeurlbean><opcodeurlbean><opcode>MA1003</opcode><url>http://203.0.113.12:8060/cloud-moneymgr/xml</url></opcodeurlbean><opcodeurlbean><opcode>MA1001</opcode><url>http://203.0.113.12:8060/cloud-moneymgr/xml</url></opcodeurlbean><opcodeurlbean><opcode>MQ1001</opcode><url>http://203.0.113.12:8060/cloud-moneymgr/xml</url></opcodeurlbean><opcodeurlbean><opcode>MS1002</opcode><url>http://203.0.113.12:8060/cloud-moneymgr/sdk</url></opcodeurlbean><opcodeurlbean><opcode>MS1003</opcode><url>http://203.0.113.12:8060/cloud-moneymgr/sdk</url></opcodeurlbean><opcodeurlbean><opcode>MS1004</opcode><url>http://203.0.113.12:8060/cloud-moneymgr/sdk</url></opcodeurlbean><opcodeurlbean><opcode>MS1005</opcode><url>http://203.0.113.12:8060/cloud-moneymgr/sdk</url></opcodeurlbean><opcodeurlbean><opcode>MH1002</opcode><url>http://203.0.113.12:8060/cloud-moneymgr/h5</url></opcodeurlbean><opcodeurlbean><opcode>MH1003</opcode><url>http://203.0.113.12:8060/cloud-moneymgr/h5</url></opcodeurlbean><opcodeurlbean><opcode>MH1005</opcode><url>http://203.0.113.12:8060/cloud-moneymgr/h5</url></opcodeurlbean><opcodeurlbean><opcode>MA2001</opcode><url>http://203.0.113.12:8060/cloud-moneymgr/xml</url></opcodeurlbean><opcodeurlbean><opcode>MQ1001</opcode><url>http://203.0.113.12:8060/cloud-moneymgr/xml</url></opcodeurlbean><opcodeurlbean><opcode>MP1001</opcode><url>http://203.0.113.12:8060/cloud-moneymgr/xml</url></opcodeurlbean><opcodeurlbean><opcode>MP1001</opcode><url>http://203.0.113.12:8060/cloud-moneymgr/xml</url></opcodeurlbean><opcodeurlbean><opcode>MP2001</opcode><url>http://203.0.113.12:8060/cloud-moneymgr/xml</url></opcodeurlbean><opcodeurlbean><opcode>MQ1001</opcode><url>http://203.0.113.12:8060/cloud-moneymgr/xml</url></opcodeurlbean><opcodeurlbean><opcode>MQ1002</opcode><url>http://203.0.113.12:8060/cloud-moneymgr/xml</url></opcodeurlbean><opcodeurlbean><opcode>MA3001</opcode><url>http://203.0.113.12:8060/cloud-moneymgr/xml</url></opcodeurlbean><opcodeurlbean><opcode>MP3001</opcode><url>http://203.0.113.12:8060/cloud-moneymgr/xml</url></opcodeurlbean></list></alrovan>";
		
		XMLDocument xml = new XMLDocument(s);
		Map<String, Object> map;
		try {
			map = xml.getMapFromXml();
			System.out.println(map);
		} catch (AlrovanException e) {
			e.printStackTrace();
		}
		
	}
	
	

}

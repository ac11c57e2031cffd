/*
 * Wraps an XML string and reads tag contents by plain text search, with no parser, returning each
 * result as a new XMLDocument so lookups can be chained; repeated siblings are found only when
 * written back to back as "</tag><tag>".
 */
package cn.alrovan.sdk.mer.common;

public class XMLDocument {

	String xmlStr = "";

	public XMLDocument() { }

	public XMLDocument(String aXMLString) { xmlStr = aXMLString; }

	/***
	 * 此方法是个较低效的XML分析方法
	 * 其主要的思路就是取当前节点数据段中正确的标签数据
	 * 若有多个与Tag相同的数据段，则只提取第一个
	 * @param aTag 节点名称
	 * @return XMLDocument
	 */
	public XMLDocument getValueAt(String aTag) {
		XMLDocument tXMLDocument = new XMLDocument();
		int startIndex = xmlStr.indexOf("<" + aTag.trim() + ">");
		int endIndex = xmlStr.indexOf("</" + aTag.trim() + ">");
		// Only an exact "<tag>" with no attributes matches; a missing tag gives an empty document,
		// not null.
		if (startIndex >= 0 && endIndex >= 0 && startIndex < endIndex) {
			//如果标签出现在正确位置，则取标记之差
			tXMLDocument = new XMLDocument(xmlStr.substring(startIndex + aTag.trim().length() + 2, endIndex));
		}
		return tXMLDocument;
	}
    
	public XMLDocument getValueAt(String aTag, int index) {
		// Stays null when index is out of range, unlike the one-argument overload.
		XMLDocument tXMLDocument = null;
		String startTag = "<" + aTag.trim() + ">";
		String endTag   = "</" + aTag.trim() + ">";

		// For "<a>1</a><a>2</a>" this gives "<a>1" and "2</a>", so the first piece loses its start
		// tag and the last its end tag.
		String[] data = xmlStr.split(endTag + startTag);
		int len = data.length;
		if (data != null && len > 0 && index < len) {
			String value = data[index];    //index 从0开始

			if (index == 0) {
				value = value.replace(startTag, "");
			}
			if (index == len - 1) {
				value = value.replace(endTag, "");
			}
			tXMLDocument = new XMLDocument(value);
		}
		return tXMLDocument;
	}
    /**
     * 获取节点个数
     * @param aTag 节点名称
     * @return 节点个数
     */
    public int getCount(String aTag) {
    	String startTag = "<" + aTag.trim() + ">";
			String endTag   = "</" + aTag.trim() + ">";

			// Without this guard, a missing tag would still count 1.
			if (xmlStr.indexOf(startTag) < 0) {
				return 0;
			}
			String[] data = xmlStr.split(endTag + startTag);
			int len = data.length;
			if(data != null && len > 0){
				return data.length;
			}
    	return 0;
    }
    /**
     * 获取解析后的XML字符串
     * @return XML字符串
     */
    public String toString() { return this.xmlStr; }
}

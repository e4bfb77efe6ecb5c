package com.valmeren.xml.nom;

/**
 * Access to the nodes of the native NOM by their wideIds, whatever document holds them.
 */
public class Node
{
	static
	{
		System.loadLibrary("xmlForJava");
	}

	/**
	 * Return the XML of a node and its subtree.
	 * 
	 * @param node The wideId of the node.
	 * @param pretty If true child elements are indented one per line, otherwise the text is on one line.
	 * 
	 * @return The XML text.
	 * @throws IllegalArgumentException if no live node has this wideId.
	 */
	public static native String writeToString(int node, boolean pretty);

	/**
	 * Return the stack trace, as XML, of the call that created a node, or null when the node was
	 * created while allocation stack traces were not tracked.
	 */
	public static native String getAllocationStackTraceXML(int node);

	/**
	 * Switch the recording of node allocation stack traces on or off for the whole process.
	 */
	public static native void setTrackAllocationStackTraces(boolean track);
}

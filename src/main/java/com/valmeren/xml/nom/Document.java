package com.valmeren.xml.nom;

import com.valmeren.util.Util;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Document class represents a XML document - which is a tree of Nodes.
 * Document class holds the native NOM (a native handle) that is used to
 * store the XML tree in memory.
 */
public class Document
{
	/**
	 * If this variable holds the value true, then when a Document object is instantiated,
	 * stack trace information is kept in the Document object under m_instantiationStackTrace.
	 * m_instantiationStackTrace can be a used to diagnose a memory leak rot cause in the Java domain
	 */
	private static volatile boolean s_trackDocumentCreationStackTraces;

	/**
	 * Holds the native handle for this Document object
	 */
	private final long native_handle;

	// Calculate counts only once each second to prevent uncontrolled usage of these functions
	/**
	 * WeakRefs to native live documents.
	 * The map key is the native handle (long) and the value is the corresponding WeakDocumentRef
	 */
	private static Hashtable<Long, WeakDocumentRef> s_liveDocuments;
	private static final int CALC_INTERVAL = 1000;
	private static long s_lastCalcTimeForNode;
	private static long s_lastCalcTimeForDocument;
	private static int s_totalNumNodes;
	private static int s_totalNumDocuments;

	//Leak detection
	private static long s_leakInfoBaselineTime;
	/**
	 * Null when no listener is registered; at most one is held.
	 */
	private static _IDocumentCreationEventListener s_documentCreationEventListener;

	/**
	 * This interface is used to register listeners in order to get notified when an object of type {@link Document} is created.
	 */
	public interface _IDocumentCreationEventListener
	{
		/**
		 * This method will be called when an object of type {@link Document} is created. This method is not expected
		 * to be called by anyone other than instances of type {@link Document} themselves.
		 */
		void _onDocumentCreate();
	}
	
	private static final String EMPTY_INPUT_NAME = "Input name is either empty or null";
	private static final String EMPTY_INPUT_PREFIX = "Input prefix is either empty or null";

	/**
	 * If the value of this private variable is set to true, then NOM allocation stacktraces are sent back to the client 
	 */
	private static boolean s_nodeStackTraceInfo;
	
	/**
	 * The flag is true while the library loads and only then takes the native setting, because
	 * isDocumentCreationStackTracesEnabled calls into the library and cannot run before
	 * loadLibrary.
	 */
	static
	{
		s_trackDocumentCreationStackTraces = true;
		System.loadLibrary("xmlForJava");
		s_trackDocumentCreationStackTraces = isDocumentCreationStackTracesEnabled();
		s_liveDocuments = new Hashtable<Long, WeakDocumentRef>();
		s_nodeStackTraceInfo = true;
	}

	/**
	 * Wraps a handle created elsewhere. Every wrapper calls delete from finalize, so the native
	 * reference count is raised here to pair with that call. The creation listener is not notified
	 * on this path.
	 */
	Document(long native_handle)
	{
		this.native_handle = native_handle;
      	increaseRefCount(native_handle);
      	// The map holds one entry per handle; wrapping a handle that is already tracked replaces
      	// the earlier entry.
      	s_liveDocuments.put(native_handle, new WeakDocumentRef(this));
	}
	
	/**
	 * Default constructor
	 */
	public Document()
   	{
      	// create returns 0 when the native document cannot be allocated, which is reported as
      	// OutOfMemoryError. Only this constructor notifies the creation listener, after the
      	// document is in the live map.
      	native_handle = create();
      	if(native_handle == 0) 
      	{
			throw new OutOfMemoryError("Not able to create NOM Document.");
      	}

      	// create a weak reference to this java Document object
      	s_liveDocuments.put(native_handle,new WeakDocumentRef(this));
      	_IDocumentCreationEventListener listener = s_documentCreationEventListener;
      	if (listener != null)
      	{
      		listener._onDocumentCreate();
      	}
   	}

    /**
     * Release the native Document object when this object is finalized.
     */
    @Override
    protected void finalize() throws Throwable
    {
      // Remove from the list of live documents
      s_liveDocuments.remove(native_handle);
      delete(native_handle);
  		super.finalize();
    }
	
	/**
	 * Return the native c Document object wrapped by this document
	 * 
	 * @return a pointer to the native NOM.
	 */
   	public long getHandle()
   	{
      	// The raw handle is valid only while this object is reachable, because finalize deletes
      	// the native document.
      	return native_handle;
   	}

   	/**
   	 * The xmlExceptions status can be changed for the whole library by calling this function. 
   	 * When exceptions are enabled, the parse and load functions will throw XMLExceptions, 
   	 * otherwise the parse and load function will return an error code in case of an error occurred during XML parsing.
   	 *  
   	 * mode - if true, xml exceptions are enable.
   	 */
   	public static void setXMLExceptionsEnable(boolean mode)
   	{
      	setXmlExceptionsEnable(mode);
   	}

   	/**
   	 * Return the current status of XML exceptions.
   	 *  
   	 * @return true if xml exceptions are enable,
   	 * 		   false otherwise.
   	 */
   	public static boolean isXMLExceptionsEnable()
   	{
      	return isXmlExceptionsEnable(); 
   	}

   	/**
	   * Parse the specified text as XML.
	   * 
	   * @param xmlBytes The XML text.
	   * @param schema The schema to be used. 
	   * 
	   * @return Number of parsing errors occurred.
	   */
	  public int load(byte[] xmlBytes, Schema schema) throws XMLException 
	  {
		  // The length comes from the array; a null array or schema throws NullPointerException
		  // before any native call.
		  return readFromBytesWithSchema(native_handle, xmlBytes, xmlBytes.length, schema.getNativeHandle());
	  }
   	
	   /**
	    * Parse the specified text as XML with the specified length.
	    * 
	    * @param bytes The XML text.
	    * @param length The length of the XML text in the specified bytes array.
	    * 
	    * @return Number of parsing errors occurred.
	    */
   	public int load(byte[] bytes, int length) throws XMLException 
	{
      	return readFromBytes(native_handle, bytes, length);
   	}

	   /**
	    * Parse the specified text as XML with the specified length and set NameSpace preserve Space 
	    * to all the elements.
	    * 
	    * @param bytes The XML text.
	    * @param length The length of the XML text in the specified bytes array.
	    * 
	    * @return Number of parsing errors occurred.
	    */
   	public int loadByPreserveSpace(byte[] bytes, int length) throws XMLException 
	{
      	return readFromBytesByPreserveSpace(native_handle, bytes, length);
   	}
   	
   	/**
   	 * Parse the specified text as XML.
   	 * 
   	 * @param bytes The XML text.
   	 * 
   	 * @return Number of parsing errors occurred.
   	 */
   	public int load(byte[] bytes) throws XMLException
   	{
      	return load(bytes, bytes.length);
   	}

   	/**
   	 * Parse the specified text as XML with set NameSpace preserve Space 
   	 * to all the elements.
   	 * 
   	 * @param bytes The XML text.
   	 * 
   	 * @return Number of parsing errors occurred.
   	 */
   	public int loadByPreserveSpace(byte[] bytes) throws XMLException
   	{
      	return loadByPreserveSpace(bytes, bytes.length);
   	}

   	/**
   	 * Load in to the document a xml tree from a file.
   	 * 
   	 * @param filename The file's name containing the text to parse.
   	 * 
   	 * @return Number of parsing errors occurred.
   	 */

   	public int load(String filename) throws XMLException 
   	{
   		// Thrown even when XML exceptions are disabled; an empty name still reaches the native
   		// loader.
   		if (filename == null)
   		{
   			throw new XMLException("Invalid input. File name either empty or null");
   		}
      	return readFromFile(native_handle, filename);
   	}

	/**
	 * Parse the specified string as XML.
	 * 
	 * @param xml the XML text.
	 * 
	 * @return Number of parsing errors occurred.
	 * 
	 * @throws XMLException is thrown only if XMLExceptions are enabled (see {@link #setXMLExceptionsEnable(boolean mode)}) .
	 * @throws UnsupportedEncodingException  if the UTF-8 not supported on this platform. 
	 */
	public int parseString(String xml) throws XMLException, UnsupportedEncodingException
	{
		return parseString(xml, "UTF-8");
	}

	/**
	 * Parse the specified string as XML with the specified encoding.
	 * 
	 * @param xml the XML text.
	 * @param encoding the encoding for the specified string.
	 * 
	 * @return Number of parsing errors occurred.
	 * 
	 * @throws XMLException is thrown only if XMLExceptions are enabled (see {@link #setXMLExceptionsEnable(boolean mode)}) .
	 * @throws UnsupportedEncodingException  if the specified encoding not supported on this platform. 
	 */
	public int parseString(String xml, String encoding) throws XMLException, UnsupportedEncodingException
	{
	    // The string is encoded with the given charset and parsed as bytes; an unknown charset
	    // name throws before any parsing.
	    return load(xml.getBytes(encoding));
	}

   	/**
   	 * Load in to the document a xml tree from a file. The file is loaded with set NameSpace preserve Space to all the elements.
   	 * 
   	 * @param filename The file's name containing the text to parse.
   	 * 
   	 * @return Number of parsing errors occurred.
   	 */

   	public int loadByPreserveSpace(String filename) throws XMLException 
   	{
   		if (filename == null)
   		{
   			throw new XMLException("Invalid input. File name either empty or null");
   		}
      	return readFromFileByPreserveSpace(native_handle, filename);
   	}

	/**
	 * Parse the specified string as XML with set NameSpace preserve Space 
	 * to all the elements.
	 * 
	 * @param xml the XML text.
	 * 
	 * @return Number of parsing errors occurred.
	 * 
	 * @throws XMLException is thrown only if XMLExceptions are enabled (see {@link #setXMLExceptionsEnable(boolean mode)}) .
	 * @throws UnsupportedEncodingException  if the UTF-8 not supported on this platform. 
	 */
	public int parseStringByPreserveSpace(String xml) throws XMLException, UnsupportedEncodingException
	{
		return parseStringByPreserveSpace(xml, "UTF-8");
	}

	/**
	 * Parse the specified string as XML with set NameSpace preserve Space
	 * to all the elements and with the specified encoding.
	 * 
	 * @param xml the XML text.
	 * @param encoding the encoding for the specified string.
	 * 
	 * @return Number of parsing errors occurred.
	 * 
	 * @throws XMLException is thrown only if XMLExceptions are enabled (see {@link #setXMLExceptionsEnable(boolean mode)}) .
	 * @throws UnsupportedEncodingException  if the specified encoding not supported on this platform. 
	 */
	public int parseStringByPreserveSpace(String xml, String encoding) throws XMLException, UnsupportedEncodingException
	{
	    return loadByPreserveSpace(xml.getBytes(encoding));
	}
	  
	/**
	 * Create an Element node.
	 * 
	 * @param name The name of the node to create.
	 * @param parent The parent wideId. If 0 is passed no parent is set.
	 * 
	 * @return The wideId of the Element created. Being an Element, node kind is XML_ELEMENT.
	 */
   	public int createElement(String name, int parent)
   	{
      	return createElementNode(native_handle, name, parent);
   	}

	  /**
	   * Create an Element node.
	   * 
	   * @param name The name of the node to create.
	   * 
	   * @return The wideId of the Element created. Being an Element, node kind is XML_ELEMENT.
	   */
   	public int createElement(String name)
   	{
      	return createElementNode(native_handle, name, 0);
   	}

   	/**
   	 * Create a text node.
   	 * 
   	 * @param text The text of the node to create.
   	 * @param parent The parent wideId. If 0 is passed no parent is set.
   	 * 
   	 * @return The wideId of the text node created. Being a Text node, node kind is XML_DATA.
   	 */
   	public int createText(String text, int parent)
   	{
      	return createDataNode(native_handle, text, parent);
   	}

   	/**
   	 * Create a text node.
   	 * 
   	 * @param text The text of the node to create.
   	 * 
   	 * @return The wideId of the text node created. Being a Text node, node kind is XML_DATA.
   	 */
   	public int createText(String text)
   	{
      	return createDataNode(native_handle, text, 0);
   	}

   	/**
   	 * Create an Element with a contained Text node.
   	 * 
   	 * @param name The name of the node to create.
   	 * @param parent The parent wideId. If 0 is passed no parent is set.
   	 * 
   	 * @return The wideId of the Element created. Being an Element, node kind is XML_ELEMENT.
   	 */
   	public int createTextElement(String name, String text, int parent)
   	{
      	// Null text is sent as an empty string, so the native call never receives null text.
      	return createDataElement(native_handle, name, text == null ? "" : text, parent);
   	}

  	  /**
  	   * Create an Element with a contained Text node.
  	   * 
  	   * @param name The name of the node to create.
  	   * 
  	   * @return The wideId of the Element created. Being an Element, node kind is XML_ELEMENT.
  	   */
   	public int createTextElement(String name, String text)
   	{
      	return createTextElement(name, text, 0);
   	}

   	/**
   	 * Avoids the NOM to modify it.
   	 */
   	public void lock()
   	{
      	lock(native_handle);
   	}

   	/**
   	 * Unlocks a locked document.
   	 */
   	public void unlock()
   	{
      	unlock(native_handle);
   	}

   	/**
   	 * Return the number of used nodes and, if asked so, also the list of used nodes.
   	 * 
   	 * @param list If true the list of used nodes is printed. Otherwise only the number of used nodes is returned.
   	 * 
   	 * @return The number of used nodes.
   	 */
   	public int getNumUsedNodes(boolean list)
   	{
      	// The native call takes 1 for true and 0 for false.
      	return getNumUsedNodes(native_handle, list ? 1 : 0);
   	}

   	/**
   	 * Set the default parsing of the white spaces for every subsequent parsing.
   	 * 
   	 * @param mode If false the subsequent parsed XML texts will be cleared from all the white spaces, otherwise subsequent parsed XML texts will keep them.
   	 * 
   	 * @return The previous status of white spaces parsing (e.g., if 0 modes where not parse white spaces among different tags, otherwise they were parsed).
   	 */
   	public int includeWhiteSpacesByParsing(int mode)
   	{
      	return includeWhiteSpacesByParsing(native_handle, mode);
   	}

   	/**
   	 * Set the default parsing of the comments on for every subsequent parsing.
   	 * 
   	 * @param mode If false the subsequent parsed XML texts will be cleared from all the comments, otherwise subsequent parsed XML texts will keep them.
   	 * 
   	 * @return The previous status of comments parsing (e.g., if 0 modes where not parse comments among different tags, otherwise they were parsed).
   	 */
   	public int includeCommentsByParsing(int mode)
   	{
      	return includeCommentsByParsing(native_handle, mode);
   	}

	@Override
	public boolean equals(Object obj) 
	{
		if (this == obj)
        	return true;

		if (obj == null)
        	return false;

		if (!(obj instanceof Document))
        	return false;

		Document that = (Document)obj;
		// Equality is by native handle only, so two wrappers of the same native document are
		// equal.
		if (this.native_handle != that.native_handle) 
		{
        	return false;
		}
		
		return true;
	}
	
	/**
	 * Same folding as Long.hashCode: handle 0x100000005 gives 5 ^ 1 = 4.
	 */
	@Override
	public int hashCode()
	{
		// Consistent with equals, which compares the native handles
		return (int) (native_handle ^ (native_handle >>> 32));
	}

	/**
	 * Returns a string representation of the object.
	 * 
	 * @return a string representation of the object.
	 */
	@Override
	public String toString()
	{
		// Object.toString calls the overridden hashCode, so the hex after '@' comes from the
		// native handle, not from object identity.
		return "Java address: " + super.toString() + " - native address: " + native_handle;
	}

	/**
	 * Create a CDATA node without parent.
	 * 
	 * @param text The CDATA content.
	 * 
	 * @return The wideId of the CDATA node created.
	 */
	public int createCData(String text)
	{
		// A null element name asks for a bare CDATA node with no element.
		return createCDataNode(native_handle, text, null, 0);
	}

	/**
	 * Create an Element with a contained CDATA node.
	 * 
	 * @param name The name of the element to create.
	 * @param text The CDATA content.
	 * 
	 * @return The wideId of the Element created.
	 */
	public int createCDataElement(String name, String text)
	{
		return createCDataElement(name, text, 0);
	}

	/**
	 * Create an Element with a contained CDATA node.
	 * 
	 * @param name The name of the element to create.
	 * @param text The CDATA content.
	 * @param parent The parent wideId. If 0 is passed no parent is set.
	 * 
	 * @return The wideId of the Element created.
	 */
	public int createCDataElement(String name, String text, int parent)
	{
		// As with text elements, null content is sent as an empty string.
		return createCDataNode(native_handle, text == null ? "" : text, name, parent);
	}

	/**
	 * Set the default parsing of the white spaces for every subsequent parsing.
	 * 
	 * @param mode If true white spaces are kept.
	 * 
	 * @return The previous status of white spaces parsing.
	 */
	public boolean includeWhiteSpacesByParsing(boolean mode)
	{
		// Maps true and false to 1 and 0, and reads any nonzero previous mode as true.
		return includeWhiteSpacesByParsing(native_handle, mode ? 1 : 0) != 0;
	}

	/**
	 * Set the default parsing of the comments for every subsequent parsing.
	 * 
	 * @param mode If true comments are kept.
	 * 
	 * @return The previous status of comments parsing.
	 */
	public boolean includeCommentsByParsing(boolean mode)
	{
		return includeCommentsByParsing(native_handle, mode ? 1 : 0) != 0;
	}

	
	private native long create();
  
	/* 
	 * Increase the internal references count for the Document created in C.
	 */
	private native int increaseRefCount(long handle);

   	/**
   	 * Delete the native document releasing the memory used.
   	 */
   	private native void delete(long handle);

   	private native int readFromBytes(long handle, byte[] bytes, int bytesLength);
   	
   	private native int readFromBytesWithSchema(long handle, byte[] bytes, int bytesLength, long schemaHandle);   	

   	private native int readFromFile(long handle, String filename);

   	private native int readFromBytesByPreserveSpace(long handle, byte[] bytes, int bytesLength);

   	private native int readFromFileByPreserveSpace(long handle, String filename);
   	
   	static native int createElementNode(long handle, String name, int parent);
   
   	/**
   	 * Creates a CDATA node natively, wrapped in an element if a name is given.
   	 * 
   	 * @param handle The current Document handler.
   	 * @param text The Text node CData input.
   	 * @param eleName The CDATA Element name.
   	 * @param parent The parent of the new created Node. Could be 0 if the new node must be a ROOT.
   	 * 
   	 * @return The new created Node.
   	 */
   	static native int createCDataNode(long handle, String text, String eleName, int parent);

   	private native int createDataNode(long handle, String text, int parent);
   
   	/**
   	 * Creates an element with text content natively.
   	 * 
   	 * @param handle The current Document handler.
   	 * @param eleName The DATA Element name.
   	 * @param content The DATA Element content.
   	 * @param parent The parent of the new created Node. Could be 0 if the new node must be a ROOT.
   	 * 
   	 * @return The new created Element.
   	 */
   	static native int createDataElement(long handle, String eleName, String content, int parent);
  
   	private native void lock(long handle);
   
   	private native void unlock(long handle);

   	private native int getNumUsedNodes(long handle, int list);

   	private native int includeWhiteSpacesByParsing(long handle, int mode);

   	private native int includeCommentsByParsing(long handle, int mode);

   	private native int[] getUsedNodesList(long handle);
   	
   	private native long getStringsMemory(long handle);
   	
   	private native long getAttributesMemory(long handle);
   	
   	private native long getElementsMemory(long handle);

   	private static native long getVirtualMemory();
   	private static native long getNodesMemory();
   	static native int isDocumentCreationStackTracesEnabledNative();

   	static native void setXmlExceptionsEnable(boolean mode);

   	static native boolean isXmlExceptionsEnable();

	/**
	 * Return all the roots nodes of the document.
	 * Warning! this function creates the whole list 
	 * 
	 * @return The nodes of the document
	 */
	public synchronized int[] getUsedNodesList()
	{
		int[] roots = getUsedNodesList(native_handle);
		if(roots == null)
		{
			// A null native result becomes an empty array so callers can loop without a null
			// check.
			return new int[0];
		}
		else
		{
			return roots;
		}
	}
  	
	/**
   	 * Return memory used by strings (allocated in the heap).
   	 * 
   	 * @return Used memory (bytes).
   	 */
	public static long getTotalDataMemory()
	{
		return getTotalHeapMemory();
	}

	/**
	 * Returns a total of all the live documents data memory in bytes
	 * @return Used memory (bytes).
	 */
	public static long getTotalHeapMemory()
	{
   		long memoryUsed = 0;
   		// Same snapshot iteration as getLiveDocumentRefs, but dead entries are skipped here
   		// without being removed from the map.
   		Hashtable<Long, WeakDocumentRef> liveDocsClone = (Hashtable<Long, WeakDocumentRef>) s_liveDocuments.clone();
        Enumeration<Long> keysEnum = liveDocsClone.keys();
        while (keysEnum.hasMoreElements())
        {
       	 	Long key = keysEnum.nextElement();
       	 	WeakDocumentRef docRef = liveDocsClone.get(key);
       	 	Document doc = docRef.get();
       	 	if (doc != null)
       	 	{
       	 		// Only strings memory is summed; attributes and elements memory are not part of
       	 		// this total.
       	 		memoryUsed += doc.getStringsMemory();
       	 	}
        }
        return memoryUsed;
   	}
   	
   	/**
   	 * Return memory used by strings kept in the document.
   	 * 
   	 * @return Used memory (bytes).
   	 */
   	public long getStringsMemory()
   	{
   		return getStringsMemory(native_handle);
   	}
   	
   	/**
   	 * Return memory used by attributes.
   	 * 
   	 * @return Used memory (bytes).
   	 */
   	public long getAttributesMemory()
   	{
   		return getAttributesMemory(native_handle);
   	}

   	/**
   	 * Return memory used by elements/nodes.
   	 * 
   	 * @return Used memory (bytes).
   	 */   	
   	public long getElementsMemory()
   	{
   		return getElementsMemory(native_handle);
   	}
   	
	/**
	 * Return the virtual memory used by the application.
	 * 
	 * @return Virtual memory (bytes).
	 */
	public static long getTotalVirtualMemory()
	{
		return getVirtualMemory();
	}

	/**
	 * Return memory used by nodes kept in all live documents
	 * 
	 * @return Used memory (bytes).
	 */
	public static long getTotalNodesMemory()
	{
		return getNodesMemory();
	}
	
	
	/**
	 * Return memory used by nodes and data of all live documents
	 * 
	 * @return Used memory (bytes).
	 */
	public static long getTotalMemory()
	{
		// Node memory comes from one static native call, data memory from summing strings memory
		// over live documents.
		return getTotalNodesMemory() + getTotalDataMemory();
	}
	
	/**
	 * Return the number of live documents
	 */
	public static int getTotalNumDocuments()
	{
		calculateDocumentCounts();
		return s_totalNumDocuments;
	}
	
	/**
	 * Return the total number of used nodes in all live documents
	 */
	public static int getTotalNumNodes()
	{
		calculateNodeCounts();
		return s_totalNumNodes;
	}
	
	/**
	 * Creates a leak detection baseline 
	 */
	public synchronized static void setLeakInfoBaseline()
	{
		// Every live document records its current node count and root set; Node allocation stack
		// traces are switched on so roots created afterwards can be reported with their allocation
		// traces.
		List<WeakDocumentRef> liveDocRefs = getLiveDocumentRefs();
		Iterator<WeakDocumentRef> itr = liveDocRefs.iterator();
		while (itr.hasNext())
		{
			WeakDocumentRef ref = itr.next();
			ref.setLeakInfoBaseline();
		}
		Node.setTrackAllocationStackTraces(true);
		// A nonzero time marks the baseline as set; getLeakInfoMessage returns null while it is 0.
		s_leakInfoBaselineTime = System.currentTimeMillis();
	}
	
	/**
	 * Clears the current leak detection baseline.
	 */
	public synchronized static void clearLeakInfoBaseline()
	{
		// Resets every live document and switches off Node allocation stack traces.
		List<WeakDocumentRef> liveDocRefs = getLiveDocumentRefs();
		Iterator<WeakDocumentRef> itr = liveDocRefs.iterator();
		while (itr.hasNext())
		{
			WeakDocumentRef ref = itr.next();
			ref.clearLeakInfoBaseline();
		}
		Node.setTrackAllocationStackTraces(false);
		s_leakInfoBaselineTime = 0;
	}

	/**
	 * Retrieves leanage information for all live documents
	 * @param newTreesThreshold the threshold of new trees/nodes to report information about a document 
	 * 
	 * @return xml formatted string containing the leakage information 
	 */
	public synchronized static String getLeakInfo(int newTreesThreshold)
	{
		List<WeakDocumentRef> liveDocRefs = getLiveDocumentRefs();
		// A HashSet keeps the per-document messages, so documents appear in no fixed order in the
		// report.
		Set<String> leakInfoMessages = new HashSet<String>();
		for (WeakDocumentRef ref : liveDocRefs)
		{
			String docLeakInfoMessage = ref.getLeakInfoMessage(newTreesThreshold, s_nodeStackTraceInfo);
			if (docLeakInfoMessage != null)
			{
				leakInfoMessages.add(docLeakInfoMessage);
			}
		}
		StringBuffer sb = new StringBuffer(170);
		sb.append("<NOMLeakInfo baseLineTime=\"");
		// With no baseline set the time is 0 and every document returns null, so the report lists
		// zero growing documents.
		sb.append(new Date(s_leakInfoBaselineTime).toString());
		sb.append("\" calculationTime=\"");
		sb.append(new Date().toString());
		sb.append("\" newTreesThreshold=\"");
		sb.append(newTreesThreshold);
		sb.append("\" numOfGrowingDocuments=\"");
		sb.append(leakInfoMessages.size());
		sb.append("\">\n\t<GrowingDocuments>\n");
		for (String leakInfoMsg : leakInfoMessages)
		{
			sb.append(leakInfoMsg);
		}
		sb.append("\t</GrowingDocuments>\n</NOMLeakInfo>");
		return sb.toString();
	}
	
	/**
	 * Returns leakage information for all the available documents
	 * @param newTreesThreshold the threshold of new trees/nodes to report leakage information about a document
	 * @param includeNodeStackTrace <boolean> value <b>true</b> will return information of the stack trace during the allocation of the new nodes
	 *  the value <b>false</b> will not return stack trace of the allocation of new nodes 
	 * @return xml formatted string containing the leakage information
	 */
	public synchronized static String getLeakInfo(int newTreesThreshold, boolean includeNodeStackTrace)
	{
		// The flag is set false only for the nested call and then back to true, its value
		// everywhere else; both methods lock the class, so no other getLeakInfo call sees the
		// temporary value.
		if (includeNodeStackTrace == false) s_nodeStackTraceInfo = false; 
		String ret = getLeakInfo(newTreesThreshold);
		s_nodeStackTraceInfo = true;
		return ret;
	}
	
	/**
	 * Returns list of instantiation stack traces for all the live documents 
	 * 
	 * @return xml formatted string containing instantiation stack traces
	 */
	public synchronized static String getInstantiationStackTrace()
	{
		List<WeakDocumentRef> liveDocRefs = getLiveDocumentRefs();
		StringBuffer sb = new StringBuffer();
		sb.append("<Collection>\n");
		for (WeakDocumentRef ref : liveDocRefs)
		{
			Document doc = ref.get();
			if (doc == null)
			{
				continue;
			}
			sb.append("<Document nativeHandle=\"").append(doc.getHandle()).append("\">\n");
			StringBuffer docInstantiationStackTrace = ref.getInstantiationStackTraceInfo();
			if (docInstantiationStackTrace != null)
			{
				sb.append(docInstantiationStackTrace);
			}
			sb.append("</Document>\n");
		}
		
		sb.append("</Collection>");
		return sb.toString();
	}

	/**
	 * Counts documents whose weak reference is still set; the result can be up to one second old.
	 */
	private static synchronized void calculateDocumentCounts()
	{
		long now = System.currentTimeMillis();
		// Recounts only when more than CALC_INTERVAL ms have passed: after a count at 5000, calls
		// up to 6000 return the cached value and 6001 recounts. The timestamp starts at 0, so the
		// first call always counts.
		if (now > s_lastCalcTimeForDocument + CALC_INTERVAL)
		{
			s_lastCalcTimeForDocument = now;
			List<WeakDocumentRef> liveDocRefs = getLiveDocumentRefs();
			s_totalNumDocuments = 0;
			for (WeakDocumentRef ref : liveDocRefs)
			{
				Document doc = ref.get();
				if (doc != null)
				{
					++s_totalNumDocuments; 
				}
			}
		}
	}
	
	private static synchronized void calculateNodeCounts()
	{
		long now = System.currentTimeMillis();
		// Uses its own timestamp, so node and document counts are refreshed independently of each
		// other.
		if (now > s_lastCalcTimeForNode + CALC_INTERVAL)
		{
			s_lastCalcTimeForNode = now;
			List<WeakDocumentRef> liveDocRefs = getLiveDocumentRefs();
			s_totalNumNodes = 0;
			for (WeakDocumentRef ref : liveDocRefs)
			{
				Document doc = ref.get();
				if (doc != null)
				{
					s_totalNumNodes += doc.getNumUsedNodes(false);
				}
			}
		}
	}
	
	/**
	 * Returns references to live documents and removes dead document entries from s_liveDocuments
	 */
	private static synchronized List<WeakDocumentRef> getLiveDocumentRefs()
	{
		// collect strong refs, removing the weak ones
		List<WeakDocumentRef> liveDocRefs = new ArrayList<WeakDocumentRef>(s_liveDocuments.size()); 
		// Iterates a snapshot so constructors and finalizers can add and remove entries meanwhile;
		// dead entries are removed from the live map, not from the clone.
		Hashtable<Long, WeakDocumentRef> liveDocsClone = (Hashtable<Long, WeakDocumentRef>) s_liveDocuments.clone();
        Enumeration<Long> keysEnum = liveDocsClone.keys();
        while (keysEnum.hasMoreElements())
        {
       	 	Object key = keysEnum.nextElement();
       	 	WeakDocumentRef ref = liveDocsClone.get(key);
       	 	Document doc = ref.get();
       	 	if (doc == null)
       	 	{
       	 		// WeakRef hads expired, GC'd
       	 		s_liveDocuments.remove(key);       
       	 	}
       	 	else
       	 	{
       	 		liveDocRefs.add(ref);    
       	 	}
        }
        // Each returned ref was live when checked, but its document can still be collected before
        // the caller calls get().
        return liveDocRefs;
	}

	static final String XML_END = ">\n";
	static final String XML_START_LT_TAG = "<";
	static final String XML_END_LT_TAG = "</";
	static final String STACK_ELE_START = "\t<StackElement>";
	static final String STACK_ELE_END = "</StackElement>\n";

    static String getStackTraceXML(int elementsToSkip, String outerTag)
    {
    	// The output is wrapped in an element named by outerTag, so a null or empty tag is
    	// rejected.
    	if ((outerTag == null) || (outerTag.length()== 0))
    		throw new IllegalArgumentException("Outer tag is mandatory");
		StringBuffer sb = new StringBuffer(400);
		sb.append(XML_START_LT_TAG);
		sb.append(outerTag);
		sb.append(XML_END);
    	Throwable stackTraceProvider = new Throwable();
    	StackTraceElement[] instantiationStackTrace = stackTraceProvider.getStackTrace();
    	// When elementsToSkip reaches the stack depth, only the empty outer element is returned.
    	if (elementsToSkip < instantiationStackTrace.length)
    	{
			for (int i = elementsToSkip; i < instantiationStackTrace.length; i++)
			{
				sb.append(STACK_ELE_START);
				// The JVM names "<init>" and "<clinit>" hold angle brackets that would break the
				// XML; e.g. "a.B.<init>(B.java:7)" becomes "a.B.[constructor](B.java:7)".
				sb.append(replaceString(replaceString(instantiationStackTrace[i].toString(), "<init>", "[constructor]"), "<clinit>", "[static block]"));
				sb.append(STACK_ELE_END);
			}
    	}
		sb.append(XML_END_LT_TAG);
		sb.append(outerTag);
		sb.append(XML_END);
    	return sb.toString();
    }

	/**
	 * Tracks one Document without keeping it reachable, and carries its creation stack trace and
	 * leak baseline; it can only report while get() still returns the document.
	 */
	private static class WeakDocumentRef extends WeakReference<Document>
	{
		private final StringBuffer m_instantiationStackTrace;
		private int m_baselineUsedNodes;
		private Set<Integer> m_nodesInBaseline;

		WeakDocumentRef(Document trackedDocument)
		{
			super(trackedDocument);
			m_instantiationStackTrace = new StringBuffer();
			// Integer.MAX_VALUE is never subtracted: while m_nodesInBaseline is null,
			// getLeakInfoMessage reports the full node count instead of a difference.
			m_baselineUsedNodes = Integer.MAX_VALUE;
			if (s_trackDocumentCreationStackTraces)
			{
				// Skipping 3 frames drops getStackTraceXML, this constructor and the Document
				// constructor, so the first recorded frame is the code that created the Document.
				m_instantiationStackTrace.append(getStackTraceXML(3, "InstantiationStackTrace"));
			}
		}

		void clearLeakInfoBaseline()
		{
			m_baselineUsedNodes = 0; 
			m_nodesInBaseline = null;
		}
		void setLeakInfoBaseline()
		{
			// Documents already collected keep their previous baseline values.
			Document doc = get();
			if (doc != null)
			{
				m_baselineUsedNodes = doc.getNumUsedNodes(false);
				m_nodesInBaseline = new HashSet<Integer>();
				int[] rootNodes = doc.getUsedNodesList();
				for (int i = 0; i < rootNodes.length; ++i)
				{
					m_nodesInBaseline.add(rootNodes[i]);
				}
			}
		}
		
		/**
		 * Returns null when no baseline time is set, when the document has been collected, or when
		 * it has no more new root trees than the threshold.
		 */
		String getLeakInfoMessage(int newTreesThreshold, boolean nodeStackTraceInfo)
		{
			StringBuffer leakInfoMessage = null;
			Document doc = get();
			// Short-circuit if the baseline has not been set
			if (s_leakInfoBaselineTime == 0)
			{
				return null;
			}
			
			if (doc != null)
			{
				// Locking stops the tree changing while roots are listed and serialized, and
				// unlock sits in finally so an exception cannot leave the document locked. The
				// local doc keeps the document reachable, so it cannot be finalized and deleted
				// meanwhile.
				doc.lock();
				try
				{
					List<String> newTrees = new ArrayList<String>();
					int[] rootNodes = doc.getUsedNodesList();
					for (int i = 0; i < rootNodes.length; ++i)
					{
						// A root is new when its wideId was not among the roots recorded at the
						// baseline; a freed root whose id is reused by a later root is not seen as
						// new.
						if ((m_nodesInBaseline == null) || (!m_nodesInBaseline.contains(rootNodes[i])))
						{
							StringBuffer sb = new StringBuffer(35);
							sb.append("<NewTree nativeHandle=\"");
							sb.append(rootNodes[i]);
							sb.append("\">");
							if (nodeStackTraceInfo == true)
							{
								String allocationStackTraceXML = Node.getAllocationStackTraceXML(rootNodes[i]);
								if (allocationStackTraceXML != null)
								{
									sb.append(allocationStackTraceXML);
								}
							}
							sb.append("<TreeContents>");
							sb.append(Node.writeToString(rootNodes[i], true));
							sb.append("</TreeContents></NewTree>");
							newTrees.add(sb.toString());
						}
					}
					// Strictly greater: with threshold 2 a document needs 3 new trees to be
					// reported, and a threshold below 0 reports every live document even with no
					// new trees.
					if (newTrees.size() > newTreesThreshold)
					{
						// Sort new trees for display/comparability
						Collections.sort(newTrees);
						// A null baseline set means the document had no baseline, because it was
						// created after setLeakInfoBaseline or was cleared since, so every root
						// counts as new and the whole node count is reported.
						String tag = m_nodesInBaseline == null ?  "NewDocument" : "GrowingDocument";
						leakInfoMessage = new StringBuffer("<");
						leakInfoMessage.append(tag);
						leakInfoMessage.append(" nativeHandle=\"");
						leakInfoMessage.append(doc.getHandle());
						leakInfoMessage.append("\" numOfNewTrees=\"");
						leakInfoMessage.append(newTrees.size());
						leakInfoMessage.append("\" numOfNewNodes=\"");
						// Difference from the baseline, e.g. 150 used now and 120 at baseline
						// gives 30; it is negative when nodes were freed since.
						leakInfoMessage.append(m_nodesInBaseline == null ? doc.getNumUsedNodes(false) : doc.getNumUsedNodes(false) - m_baselineUsedNodes);
						leakInfoMessage.append("\"><NewTrees>");
						for (String newTree : newTrees)
						{
							leakInfoMessage.append(newTree);
						}
						leakInfoMessage.append("</NewTrees></");
						leakInfoMessage.append(tag);
						leakInfoMessage.append('>');
					}
				}
				finally
				{
					doc.unlock();
				}
			}
			return leakInfoMessage == null ?  null : leakInfoMessage.toString();
		}
		
		/**
		 * Empty when tracking was off at creation; the buffer is never null.
		 */
		StringBuffer getInstantiationStackTraceInfo()
		{
			return m_instantiationStackTrace;
		}
		
	}

   	/**
	 * Register the single document creation event listener.
	 * 
	 * @param listener DocumentCreationEventListener to add.
	 */
    public static void addDocumentCreationEventListener(_IDocumentCreationEventListener listener)
    {
    	if (listener == null)
    	{
    		throw new IllegalArgumentException("listener cannot be null");
    	}
    	// Only one listener can be registered; a second add fails until the current one is
    	// removed.
    	if (s_documentCreationEventListener != null)
    	{
    		throw new IllegalStateException("Event listener already set. Currently, only a single document creation event listener is supported.");    		
    	}
    	s_documentCreationEventListener = listener;
    }
    
   	/**
	 * Remove document creation event listener.
	 * 
	 * @param listener DocumentCreationEventListener to remove.
	 */
    public static void removeDocumentCreationEventListener(_IDocumentCreationEventListener listener)
    {
    	if (listener == null)
    	{
    		throw new IllegalArgumentException("listener cannot be null");
    	}
		// Removal must name the registered listener, compared with its equals; otherwise an
		// exception is thrown and the registration stays.
		if (!listener.equals(s_documentCreationEventListener))
    	{
    		throw new IllegalArgumentException("This listener is not registered");
    	}
    	s_documentCreationEventListener = null;
    }
       
    private static String replaceString(String in, String regex, String replacement)
    {
    	// "<" and ">" are not regex metacharacters, so the names passed here match literally.
    	Pattern p = Pattern.compile(regex);
    	java.util.regex.Matcher m = p.matcher(in);
    	return m.replaceAll(replacement);
    }

    /**
     * Create an Element node, taking the namespace from the parent.
     * 
     * @param name The name of the node to create.
     * @param content The content of the node to create.
     * @param parent The parent wideId. If 0 is passed no parent is set.
     * 
     * @return The wideId of the Element created. Being an Element, node kind is XML_ELEMENT.
     */
    public int createElementNS(String name, String content, int parent)
    {
    	return createElementWithParentNS(name, content, parent);
    }
    
    /**
     * Create an Element node, taking the namespace from the parent.
     * 
     * @param eleName The name of the node to create.
     * @param content The content of the node to create.
     * @param parent The parent wideId. If 0 is passed no parent is set.
     * @return The wideId of the Element created.
     */
    public int createElementWithParentNS(String eleName, String content, int parent)
    {
    	// The null test runs first so Util.isStringEmpty is never passed null. The content is not
    	// checked and reaches the native call as given.
    	if (eleName == null || Util.isStringEmpty(eleName))
    	{
    		throw new IllegalArgumentException(EMPTY_INPUT_NAME);
    	}

    	return createDataElementWithParentNS(native_handle, eleName, content, parent);
    }
    
    /**
     * Create an Element node, with namespace prefix.
     * 
     * @param eleName The name of the node to create.
     * @param content The content of the node to create.
     * @param prefix The prefix of the node to create.
     * @param parent The parent wideId. If 0 is passed no parent is set.
     * @return The wideId of the Element created. Being an Element, node kind is XML_ELEMENT.
     */
    public int createElementNS(String eleName, String content, String prefix, int parent)
    {
    	if (eleName == null || Util.isStringEmpty(eleName))
    	{
    		throw new IllegalArgumentException(EMPTY_INPUT_NAME);
    	}
    	if (prefix == null || Util.isStringEmpty(prefix))
    	{
   			throw new IllegalArgumentException(EMPTY_INPUT_PREFIX);
    	}

    	// The namespace URI is null; createElementNSWithPrefix makes the same call.
    	return createElementNodeNS(native_handle, eleName, content, prefix, null, parent);
    }
    
    /**
     * Create an Element node, with namespace prefix.
     * 
     * @param eleName The name of the node to create.
     * @param content The content of the node to create.
     * @param prefix The prefix of the node to create.
     * @param parent The parent wideId. If 0 is passed no parent is set.
     * @return The wideId of the Element created. Being an Element, node kind is XML_ELEMENT.
     */
    public int createElementNSWithPrefix(String eleName, String content, String prefix, int parent)
    {
    	if (eleName == null || Util.isStringEmpty(eleName))
    	{
    		throw new IllegalArgumentException(EMPTY_INPUT_NAME);
    	}
    	if (prefix == null || Util.isStringEmpty(prefix))
    	{
   			throw new IllegalArgumentException(EMPTY_INPUT_PREFIX);
    	}

    	return createElementNodeNS(native_handle, eleName, content, prefix, null, parent);
    }

    /**
     * Create an Element node, with namespace and namespace prefix.
     * 
     * @param eleName The name of the node to create.
     * @param content The content of the node to create.
     * @param prefix The prefix of the node to create.
     * @param namespace The namespace uri.
     * @param parent The parent wideId. If 0 is passed no parent is set.
     * @return The wideId of the Element created. Being an Element, node kind is XML_ELEMENT.
     */
    public int createElementNS(String eleName, String content, String prefix, String namespace, int parent)
    {
    	if (eleName == null || Util.isStringEmpty(eleName))
    	{
    		throw new IllegalArgumentException(EMPTY_INPUT_NAME);
    	}

    	if (namespace == null)
    	{
	    	throw new IllegalArgumentException("Input namespaceURI is null");
    	}
    	
    	// Unlike the four-argument overloads, an empty prefix is accepted here and sent as null,
    	// while the namespace URI is required; an empty URI still passes.
    	if (prefix == null || Util.isStringEmpty(prefix))
    	{
	    	prefix = null;
    	}
    	
    	return createElementNodeNS(native_handle, eleName, content, prefix, namespace, parent);
    }

    /**
     * Create an CDATA element.
     * This is basically a CDATA node wrapped inside an XML element with namespace
     * support. 
     * 
     * @param eleName The name of the node to create.
     * @param CDataContent The content of the CDATA node.
     * @param parent The parent wideId. If 0 is passed no parent is set.
     * @return The wideId of the Element created. Being an Element, node kind is XML_ELEMENT.
     */
    public int createCDataElementNS(String eleName, String CDataContent, int parent)
    {
    	if (eleName == null || Util.isStringEmpty(eleName))
    	{
    		throw new IllegalArgumentException(EMPTY_INPUT_NAME);
    	}

    	// Neither a prefix nor a namespace URI is passed.
    	return createCDataNodeNS(native_handle, eleName, CDataContent, null, null, parent);
    }
    
 
    /**
     * Requires a non-empty name; the content and parent go to the native call unchecked.
     */
    public int createCDataElementWithParentNS(String eleName, String CDataContent, int parent)
    {
    	if (eleName == null || Util.isStringEmpty(eleName))
    	{
    		throw new IllegalArgumentException(EMPTY_INPUT_NAME);
    	}

    	return createNewCDataElementWithParentNS(native_handle, eleName, CDataContent, parent);
    }
    
 
    /**
     * Create an CDATA element, with namespace prefix.
     * This is basically a CDATA node wrapped inside an XML element with namespace
     * support. 
     * 
     * @param eleName The name of the node to create.
     * @param CDataContent The content of the CDATA node.
     * @param prefix The prefix of the node to create.
     * @param parent The parent wideId. If 0 is passed no parent is set.
     * @return The wideId of the Element created. Being an Element, node kind is XML_ELEMENT.
     */
    public int createCDataElementNS(String eleName, String CDataContent, String prefix, int parent)
    {
    	if (eleName == null || Util.isStringEmpty(eleName))
    	{
    		throw new IllegalArgumentException(EMPTY_INPUT_NAME);
    	}
    	if (prefix == null || Util.isStringEmpty(prefix))
    	{
    		throw new IllegalArgumentException(EMPTY_INPUT_PREFIX);
    	}

    	return createCDataNodeNS(native_handle, eleName, CDataContent, prefix, null, parent);
    }
    
    
    /**
     * Create an CDATA element, with namespace prefix.
     * This is basically a CDATA node wrapped inside an XML element with namespace
     * support. 
     * 
     * @param eleName The name of the node to create.
     * @param CDataContent The content of the CDATA node.
     * @param prefix The prefix of the node to create.
     * @param parent The parent wideId. If 0 is passed no parent is set.
     * @return The wideId of the Element created. Being an Element, node kind is XML_ELEMENT.
     */
    public int createCDataElementNSWithPrefix(String eleName, String CDataContent, String prefix, int parent)
    {
    	if (eleName == null || Util.isStringEmpty(eleName))
    	{
    		throw new IllegalArgumentException(EMPTY_INPUT_NAME);
    	}
    	if (prefix == null || Util.isStringEmpty(prefix))
    	{
    		throw new IllegalArgumentException(EMPTY_INPUT_PREFIX);
    	}

    	return createCDataNodeNS(native_handle, eleName, CDataContent, prefix, null, parent);
    }
    
    /**
     * Create an CDATA element, with namespace and namespace prefix.
     * This is basically a CDATA node wrapped inside an XML element with namespace
     * support. 
     * 
     * @param eleName The name of the node to create.
     * @param CDataContent The content of the CDATA node.
     * @param prefix The prefix of the node to create.
     * @param namespaceURI The namespace uri.
     * @param parent The parent wideId. If 0 is passed no parent is set.
     * @return The wideId of the Element created. Being an Element, node kind is XML_ELEMENT.
     */
    public int createCDataElementNS(String eleName, String CDataContent, String prefix, String namespaceURI, int parent)
    {
    	if (eleName == null || Util.isStringEmpty(eleName))
    	{
    		throw new IllegalArgumentException(EMPTY_INPUT_NAME);
    	}

    	if (namespaceURI == null)
    	{
	    	throw new IllegalArgumentException("Input namespaceURI is null");
    	}
    	
    	// Same rule as the element overload: an empty prefix is sent as null, and the namespace
    	// URI must not be null.
    	if (prefix == null || Util.isStringEmpty(prefix))
    	{
	    	prefix = null;
    	}
    	
    	return createCDataNodeNS(native_handle, eleName, CDataContent, prefix, namespaceURI, parent);
    }
    
    static native int createElementNodeNS(long handle, String eleName, String content, String prefix, String namespaceURI, int parent);

    static native int createCDataNodeNS(long handle, String eleName, String CDataContent, String prefix, String namespaceURI, int parent);

    static native int createNewCDataElementWithParentNS(long handle, String eleName, String CDataContent, int parent);

    static native int createDataElementWithParentNS(long handle, String eleName, String content, int parent);

	/**
	 * Return whether stack traces are kept for created documents.
	 */
	public static boolean isDocumentCreationStackTracesEnabled()
	{
		// A native result of 0 means tracking is on; any other value turns it off.
		return isDocumentCreationStackTracesEnabledNative() == 0;
	}

}

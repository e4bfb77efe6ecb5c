package com.valmeren.xml.nom;

/**
 * A compiled XML Schema (XSD) that documents can be validated against when they are loaded.
 */
public class Schema
{
	static
	{
		System.loadLibrary("xmlForJava");
	}

	/**
	 * Holds the native handle for this Schema object
	 */
	private final long native_handle;

	/**
	 * @param xsd The XML Schema text.
	 * @throws XMLException if the text does not parse or compile as a schema.
	 */
	public Schema(byte[] xsd) throws XMLException
	{
		native_handle = parse(xsd);
	}

	/**
	 * Release the native schema when this object is finalized.
	 */
	@Override
	protected void finalize() throws Throwable
	{
		free(native_handle);
		super.finalize();
	}

	public long getNativeHandle()
	{
		return native_handle;
	}

	private static native long parse(byte[] xsd) throws XMLException;

	private static native void free(long handle);
}

package com.valmeren.xml.nom;

/**
 * Thrown when XML text cannot be parsed, validated or compiled; the message tells why.
 */
public class XMLException extends Exception
{
	private static final long serialVersionUID = 1L;

	public XMLException(String message)
	{
		super(message);
	}
}

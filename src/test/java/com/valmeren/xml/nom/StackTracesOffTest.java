package com.valmeren.xml.nom;

import static org.junit.Assert.*;

import org.junit.Test;

/**
 * Runs in a JVM of its own with NOM_DOCUMENT_STACKTRACES=off (see pom.xml).
 */
public class StackTracesOffTest
{
	@Test
	public void documentsAreListedWithNoStack()
	{
		Document doc = new Document();
		assertTrue(Document.getInstantiationStackTrace().contains("<Document nativeHandle=\"" + doc.getHandle() + "\">\n</Document>"));
	}
}

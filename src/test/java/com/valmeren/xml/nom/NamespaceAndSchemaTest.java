/*
 * Checks the namespace-aware create methods by the XML they write and the arguments they reject,
 * and loading with validation against a compiled Schema, in both error-count and exception modes.
 */
package com.valmeren.xml.nom;

import static org.junit.Assert.*;

import org.junit.Test;

public class NamespaceAndSchemaTest
{
	private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='order'>"
			+ "<xs:complexType><xs:sequence><xs:element name='qty' type='xs:int'/></xs:sequence>"
			+ "<xs:attribute name='id' type='xs:int' use='required'/></xs:complexType></xs:element></xs:schema>";

	@Test
	public void namespacedElementsAreWrittenWithTheirBindings()
	{
		Document doc = new Document();
		int order = doc.createElementNS("order", null, "o", "urn:shop", 0);
		doc.createElementWithParentNS("item", "pen", order);
		doc.createElementNS("same", null, "o", "urn:shop", order);
		doc.createElementNS("other", "v", "o", "urn:other", order);
		doc.createElementNSWithPrefix("known", null, "o", order);
		doc.createElementNS("unknown", null, "u", order);
		doc.createCDataElementNS("dflt", "x<", null, "urn:d", order);
		doc.createCDataElementWithParentNS("c", "y", order);
		doc.createCDataElementNSWithPrefix("p", null, "o", order);
		// A declaration is written only where a binding changes: same prefix and URI as the parent
		// gives none, a new URI for o redeclares it, the u element given no URI gets none, and a
		// null prefix declares the default namespace; the WithParentNS and WithPrefix forms reuse
		// the parent's namespace and the bound prefix.
		assertEquals("<o:order xmlns:o=\"urn:shop\"><o:item>pen</o:item><o:same/><o:other xmlns:o=\"urn:other\">v</o:other>"
				+ "<o:known/><u:unknown/><dflt xmlns=\"urn:d\"><![CDATA[x<]]></dflt><o:c><![CDATA[y]]></o:c><o:p/></o:order>",
				Node.writeToString(order, false));
		// With parent 0 and no namespace given, the element is written with a bare name, as is the
		// next one.
		assertEquals("<plain><![CDATA[z]]></plain>", Node.writeToString(doc.createCDataElementNS("plain", "z", 0), false));
		assertEquals("<top/>", Node.writeToString(doc.createElementWithParentNS("top", null, 0), false));
	}

	@Test
	public void namespaceArgumentsAreChecked()
	{
		Document doc = new Document();
		// Rejected: a whitespace-only name, an empty URI and a null URI.
		Runnable[] calls = {
			() -> doc.createElementWithParentNS(" ", null, 0),
			() -> doc.createCDataElementNS("a", null, "", 0),
			() -> doc.createElementNS("a", null, "o", null, 0),
		};
		for (Runnable call : calls)
		{
			try
			{
				call.run();
				fail("accepted");
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
	}

	@Test
	public void loadsValidatingAgainstASchema() throws Exception
	{
		Schema schema = new Schema(XSD.getBytes("UTF-8"));
		Document doc = new Document();
		assertEquals(0, doc.load("<order id='1'><qty>3</qty></order>".getBytes("UTF-8"), schema));
		assertEquals("<order id=\"1\"><qty>3</qty></order>", Node.writeToString(doc.getUsedNodesList()[0], false));
		byte[] invalid = "<order id='x'><qty>y</qty></order>".getBytes("UTF-8");
		// Two errors, the id x and the qty y, neither an xs:int; the failed load adds no root.
		assertEquals(2, doc.load(invalid, schema));
		assertEquals(1, doc.getUsedNodesList().length);
		Document.setXMLExceptionsEnable(true);
		try
		{
			doc.load(invalid, schema);
			fail("no exception");
		}
		catch (XMLException e)
		{
			// With exceptions on, the message quotes the offending value.
			assertTrue(e.getMessage(), e.getMessage().contains("'x'"));
		}
		finally
		{
			Document.setXMLExceptionsEnable(false);
		}
	}

	@Test(expected = XMLException.class)
	public void brokenSchemaThrows() throws Exception
	{
		// xs:nope is no built-in type, so the schema fails to compile.
		new Schema("<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='a' type='xs:nope'/></xs:schema>".getBytes("UTF-8"));
	}
}

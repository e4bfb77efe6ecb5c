/*
 * Exercises Document from the caller's side: loading with error counts, parse options, the create
 * methods, roots and node counts, writing out, the creation listener and the lock. The listener
 * and the exception switch are static, so each test that changes one restores it in finally.
 */
package com.valmeren.xml.nom;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

public class DocumentTest
{
	private static int root(Document doc, int index)
	{
		return doc.getUsedNodesList()[index];
	}

	@Test
	public void creationListenerIsNotifiedAndSingle()
	{
		AtomicInteger created = new AtomicInteger();
		Document._IDocumentCreationEventListener listener = created::incrementAndGet;
		Document.addDocumentCreationEventListener(listener);
		try
		{
			new Document();
			assertEquals(1, created.get());
			try
			{
				// Only one creation listener can be registered at a time.
				Document.addDocumentCreationEventListener(() -> {});
				fail("a second listener was accepted");
			}
			catch (IllegalStateException expected)
			{
			}
			try
			{
				Document.removeDocumentCreationEventListener(() -> {});
				fail("an unregistered listener was removed");
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
		finally
		{
			// The listener is static, so a left-over one would be notified of every later Document
			// and block other registrations.
			Document.removeDocumentCreationEventListener(listener);
		}
		new Document();
		assertEquals(1, created.get());
	}

	@Test
	public void parsesBytesStringsAndFilesCountingErrors() throws Exception
	{
		Document doc = new Document();
		assertEquals(0, doc.load("<a><b/></a>".getBytes("UTF-8")));
		assertTrue(doc.parseString("<a><b></a>") > 0);
		// A parse that fails adds no root: the document still holds only the first tree.
		assertEquals(1, doc.getUsedNodesList().length);
		File file = File.createTempFile("nom", ".xml");
		file.deleteOnExit();
		Files.write(file.toPath(), "<f>1</f>".getBytes("UTF-8"));
		assertEquals(0, doc.load(file.getPath()));
		assertEquals("<f>1</f>", Node.writeToString(root(doc, 1), false));
		// A missing file counts as one error and, like a failed parse, adds no root.
		assertEquals(1, doc.load(file.getPath() + ".missing"));
		assertEquals(2, doc.getUsedNodesList().length);
	}

	@Test
	public void throwsParseErrorsWhenExceptionsAreOn() throws Exception
	{
		Document doc = new Document();
		Document.setXMLExceptionsEnable(true);
		try
		{
			doc.parseString("<a>\n<b></a>");
			fail("no exception");
		}
		catch (XMLException e)
		{
			// The unclosed b sits on the second line of the text, which is where the message
			// places the error.
			assertTrue(e.getMessage(), e.getMessage().startsWith("line 2:"));
		}
		finally
		{
			Document.setXMLExceptionsEnable(false);
		}
		assertEquals(0, doc.getUsedNodesList().length);
	}

	@Test
	public void whitespaceAndCommentModes() throws Exception
	{
		String xml = "<a> <b/> <!--c--></a>";
		Document doc = new Document();
		doc.parseString(xml);
		assertEquals("<a><b/></a>", Node.writeToString(root(doc, 0), false));
		// The int overload returns 0, the earlier whitespace setting; the boolean one returns
		// false, the earlier comment setting.
		assertEquals(0, doc.includeWhiteSpacesByParsing(1));
		assertFalse(doc.includeCommentsByParsing(true));
		doc.parseString(xml);
		assertEquals(xml, Node.writeToString(root(doc, 1), false));
		assertTrue(doc.includeCommentsByParsing(false));
		doc.includeWhiteSpacesByParsing(false);
		// With both switches off again, this call still keeps the whitespace text but drops the
		// comment.
		doc.parseStringByPreserveSpace(xml);
		assertEquals("<a> <b/> </a>", Node.writeToString(root(doc, 2), false));
	}

	@Test
	public void createMethodsBuildTheTree() throws Exception
	{
		Document doc = new Document();
		int a = doc.createElement("a");
		doc.createElement("b", a);
		int text = doc.createText("t", a);
		doc.createTextElement("c", null, a);
		doc.createCDataElement("d", "x<y", a);
		doc.createTextElement("e", "v", a);
		// A null text gives an empty element written with start and end tags, unlike b; CDATA
		// content is written unescaped.
		assertEquals("<a><b/>t<c></c><d><![CDATA[x<y]]></d><e>v</e></a>", Node.writeToString(a, false));
		assertEquals("<![CDATA[c]]>", Node.writeToString(doc.createCData("c"), false));
		assertEquals("u", Node.writeToString(doc.createText("u"), false));
		// A parent must be an element of this document: a text node, an element of another
		// document and an unused id are all rejected.
		for (int parent : new int[] { text, new Document().createElement("other"), 1 << 30 })
		{
			try
			{
				doc.createElement("x", parent);
				fail("parent " + parent + " was accepted");
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
	}

	@Test
	public void rootsAndNodeCounts() throws Exception
	{
		Document doc = new Document();
		int a = doc.createTextElement("a", "t");
		doc.parseString("<p><q/><!--dropped--></p>");
		int c = doc.createCData("c");
		int[] roots = doc.getUsedNodesList();
		assertEquals(3, roots.length);
		assertEquals(a, roots[0]);
		assertEquals(c, roots[2]);
		// Five nodes: a and its text, p and q, and the CDATA node; the parsed comment was dropped.
		assertEquals(5, doc.getNumUsedNodes(false));
		assertEquals(5, doc.getNumUsedNodes(true));
	}

	@Test
	public void writesNodesOutEscaped() throws Exception
	{
		Document doc = new Document();
		doc.parseString("<a x='1&quot;&lt;'><b>t&amp;&lt;</b><c/></a>");
		int a = root(doc, 0);
		assertEquals("<a x=\"1&quot;&lt;\"><b>t&amp;&lt;</b><c/></a>", Node.writeToString(a, false));
		assertEquals("<a x=\"1&quot;&lt;\">\n  <b>t&amp;&lt;</b>\n  <c/>\n</a>", Node.writeToString(a, true));
		for (int id : new int[] { 0, -1, 1 << 30 })
		{
			try
			{
				Node.writeToString(id, false);
				fail("id " + id + " was accepted");
			}
			catch (IllegalArgumentException expected)
			{
			}
		}
	}

	@Test
	public void lockMakesOtherThreadsWait() throws Exception
	{
		Document doc = new Document();
		CountDownLatch done = new CountDownLatch(1);
		doc.lock();
		try
		{
			new Thread(() -> {
				doc.createElement("other");
				done.countDown();
			}).start();
			// This thread holds the lock, so the other thread's create call waits, while this
			// thread's own calls go on.
			assertFalse(done.await(300, TimeUnit.MILLISECONDS));
			doc.createElement("mine");
			assertEquals(1, doc.getUsedNodesList().length);
		}
		finally
		{
			doc.unlock();
		}
		assertTrue(done.await(5, TimeUnit.SECONDS));
		assertEquals(2, doc.getUsedNodesList().length);
	}
}

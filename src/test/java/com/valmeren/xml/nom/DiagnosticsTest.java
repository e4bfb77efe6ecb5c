/*
 * Checks the native diagnostics: memory and count figures per document and for the whole process,
 * the leak report measured against a baseline, and the list of where each live Document was
 * created. The baseline is process-wide, so the leak test clears it in finally; the checks after
 * that block show that clearing it ends both the report and allocation tracking.
 */
package com.valmeren.xml.nom;

import static org.junit.Assert.*;

import org.junit.Test;

public class DiagnosticsTest
{
	@Test
	public void memoryFiguresFollowTheContents() throws Exception
	{
		Document doc = new Document();
		int a = doc.createElement("a");
		long oneNode = doc.getElementsMemory();
		doc.parseString("<b x='12'>t</b>");
		assertEquals(2 + 2 + 2 + 3 + 2, doc.getStringsMemory());
		// Element memory grows per node, text nodes included: the element a plus the parsed b and
		// its text t make three nodes, so three times the single-node figure.
		assertEquals(3 * oneNode, doc.getElementsMemory());
		long oneAttribute = doc.getAttributesMemory();
		doc.parseString("<c y='1' z='2'/>");
		// The first parse added one attribute and this one adds two, so the attribute figure
		// triples.
		assertEquals(3 * oneAttribute, doc.getAttributesMemory());
		assertTrue(oneAttribute > 0 && oneNode > 0);
		long virtual = Document.getTotalVirtualMemory();
		doc.createText(new String(new char[100000]).replace('\0', 'x'), a);
		assertTrue(doc.getStringsMemory() > 100000);
		assertTrue(Document.getTotalDataMemory() >= doc.getStringsMemory());
		assertTrue(Document.getTotalNodesMemory() >= doc.getElementsMemory());
		assertTrue(Document.getTotalMemory() >= doc.getStringsMemory() + doc.getElementsMemory());
		assertTrue(virtual > 0 && Document.getTotalVirtualMemory() > 0);
	}

	@Test
	public void countsLiveDocumentsAndTheirNodes() throws Exception
	{
		Document first = new Document();
		Document second = new Document();
		first.parseString("<a><b/><c/></a>");
		second.createTextElement("d", "t");
		Thread.sleep(1100);
		assertTrue(Document.getTotalNumDocuments() >= 2);
		// At least five nodes: a, b and c from the first document, d and its text from the second;
		// other live documents may add more.
		assertTrue(Document.getTotalNumNodes() >= 5);
	}

	@Test
	public void leakInfoReportsTreesAddedSinceTheBaseline() throws Exception
	{
		Document growing = new Document();
		growing.createElement("old");
		// Only trees created after this call are reported; the element old predates it and must
		// not appear.
		Document.setLeakInfoBaseline();
		try
		{
			growing.createElement("leak");
			growing.parseString("<parsed/>");
			Document fresh = new Document();
			fresh.createElement("n");
			String info = Document.getLeakInfo(0);
			String caller = "DiagnosticsTest.leakInfoReportsTreesAddedSinceTheBaseline";
			// The growing document gained two trees, the element leak and the parsed tree, one
			// node each.
			assertTrue(info, info.contains("<GrowingDocument nativeHandle=\"" + growing.getHandle() + "\" numOfNewTrees=\"2\" numOfNewNodes=\"2\">"));
			assertTrue(info, info.contains("<AllocationStackTrace>\n\t<StackElement>com.valmeren.xml.nom.Document.createElement("));
			assertTrue(info, info.contains("<AllocationStackTrace>\n\t<StackElement>com.valmeren.xml.nom.Document.load("));
			assertTrue(info, info.contains(")</StackElement>\n\t<StackElement>com.valmeren.xml.nom." + caller));
			assertTrue(info, info.contains("<TreeContents><leak/></TreeContents>"));
			assertFalse(info, info.contains("<old"));
			assertTrue(info, info.contains("<NewDocument nativeHandle=\"" + fresh.getHandle() + "\""));
			String bare = Document.getLeakInfo(0, false);
			assertTrue(bare, bare.contains("<TreeContents><parsed/></TreeContents>") && !bare.contains("AllocationStackTrace"));
			// With 2 as the argument the growing document, holding two new nodes, is no longer
			// listed.
			assertFalse(Document.getLeakInfo(2).contains("nativeHandle=\"" + growing.getHandle() + "\""));
		}
		finally
		{
			Document.clearLeakInfoBaseline();
		}
		assertTrue(Document.getLeakInfo(0).contains("numOfGrowingDocuments=\"0\""));
		assertNull(Node.getAllocationStackTraceXML(growing.createElement("untracked")));
	}

	@Test
	public void instantiationStackTraceNamesTheCreator()
	{
		Document doc = new Document();
		assertTrue(Document.getInstantiationStackTrace().contains("<Document nativeHandle=\"" + doc.getHandle()
				+ "\">\n<InstantiationStackTrace>\n\t<StackElement>com.valmeren.xml.nom.DiagnosticsTest.instantiationStackTraceNamesTheCreator("));
	}

	@Test
	public void instantiationStackTraceSkipsDocumentsCollectedMeanwhile() throws Exception
	{
		// Another thread's allocations make collections run while the report is being built.
		Thread allocator = new Thread(() -> { while (!Thread.interrupted()) garbage = new byte[1 << 20]; });
		allocator.start();
		try
		{
			for (int round = 0; round < 20; round++)
			{
				// These documents are unreferenced at once, so collections running during the
				// report can remove them while it is built; the report must still be complete and
				// end with its closing tag.
				for (int i = 0; i < 500; i++) new Document();
				for (int i = 0; i < 20; i++) assertTrue(Document.getInstantiationStackTrace().endsWith("</Collection>"));
			}
		}
		finally
		{
			allocator.interrupt();
		}
	}

	static volatile byte[] garbage;
}

import com.valmeren.xml.nom.Document;
import com.valmeren.xml.nom.Node;

/**
 * Parses the XML given as the argument, adds an element to its root and writes the tree out.
 */
public class Example
{
	public static void main(String[] args) throws Exception
	{
		Document doc = new Document();
		System.out.println("errors: " + doc.parseString(args[0]));
		int root = doc.getUsedNodesList()[0];
		doc.createTextElement("note", "added", root);
		System.out.println("used nodes: " + doc.getNumUsedNodes(false));
		System.out.println(Node.writeToString(root, true));
	}
}

/*
 * Keeps project settings in one XML file under the plugin's state location, creating the file with
 * an empty configuration root if it is missing. get() builds the single instance lazily. The
 * constructor assigns the static field only after the file parses, so a failed read throws
 * CoreException and the next get() tries again. getProjects walks the root's ProjectNode elements
 * and wraps each one once, caching the wrappers in projectMap by element; newProject appends a new
 * element. When the parsed document supports DOM mutation events, every subtree change rewrites
 * the whole file.
 */
package com.vd.cc.eclipse.plugin.config.tp.model;

import com.vd.cc.eclipse.plugin.Activator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.events.Event;
import org.w3c.dom.events.EventListener;
import org.w3c.dom.events.EventTarget;

public class ProjectConfiguration {
	/**
	 * Stays null until a constructor call completes without error; get() relies on the constructor
	 * to set it.
	 */
	private static ProjectConfiguration instance = null;
	
	public static ProjectConfiguration get() throws CoreException {
		if (instance == null) {
			// instance is installed on creation
			new ProjectConfiguration();
		}
		
		return instance;
	}

	private final DocumentBuilderFactory dbf;
	private final Element configNode;
	/**
	 * Keyed by the DOM element itself, so each element maps to one wrapper across calls; insertion
	 * order follows the order in which elements were first seen.
	 */
	private final Map<Element, ProjectNode> projectMap = new LinkedHashMap<Element, ProjectNode>();
	
	private ProjectConfiguration() throws CoreException {
		super();
		
		dbf = DocumentBuilderFactory.newInstance();
		
		// Resolves to projectconfiguration.xml inside the plugin's state directory.
		final IPath p = Activator.getDefault().getStateLocation().append("projectconfiguration").addFileExtension("xml"); //$NON-NLS-1$ //$NON-NLS-2$
		final File f = org.eclipse.core.runtime.URIUtil.toFile(URIUtil.toURI(p));
		
		try {
			
			if (!f.exists()) {
				
				f.createNewFile();
				
				try (FileOutputStream fos = new FileOutputStream(f)) {
					// A bare root element is enough for the parse below to yield a document
					// element to hang project entries on.
					fos.write("<configuration></configuration>".getBytes()); //$NON-NLS-1$
					fos.flush();
				}
				
			}
			
			dbf.setValidating(false);
			dbf.setNamespaceAware(false);
			dbf.setIgnoringComments(true);
			// the configuration file needs no DTD, so external entities are refused
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true); //$NON-NLS-1$
			
			DocumentBuilder db = dbf.newDocumentBuilder();
			final Document doc = db.parse(new FileInputStream(f));
			
			configNode = doc.getDocumentElement();
			
			// If the DOM implementation has no event support, edits stay in memory and are never
			// written back.
			if (EventTarget.class.isInstance(doc)) {
				// write the file back on every change of the document
				EventTarget.class.cast(doc).addEventListener("DOMSubtreeModified", new EventListener() { //$NON-NLS-1$
					
					@Override
					public void handleEvent(Event evt) {
						// Opening the stream truncates the file, and then the full document is
						// serialized with indentation. A listener cannot throw checked exceptions,
						// so failures are only logged.
						try (FileOutputStream fos = new FileOutputStream(f)) {
							DOMSource source = new DOMSource(doc);
						    Result result = new StreamResult(fos);
						    Transformer transformer = TransformerFactory.newInstance().newTransformer();
						    transformer.setOutputProperty(OutputKeys.INDENT, "yes");  //$NON-NLS-1$
						    transformer.transform(source, result);
						    
						    fos.flush();
						} catch (Exception e) {
							Activator.getDefault().getLog().log(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error while write virtual developer configuration file", e)); //$NON-NLS-1$
						}
					}
				}, false);
			}
		} catch (Throwable t) {
			throw new CoreException(new Status(IStatus.ERROR, Activator.PLUGIN_ID, "Error while read virtual developer configuration file", t)); //$NON-NLS-1$
		}
		
		// Set only once the file is read, so a failed read leaves no half-built instance behind.
		instance = this;
	}
	
	public Set<ProjectNode> getProjects() {
		Set<ProjectNode> projects = new LinkedHashSet<ProjectNode>();
		
		NodeList childs = configNode.getChildNodes();
		for (int i=0;i<childs.getLength();i++) {
			Node n = childs.item(i);
			
			if ((n.getNodeType() == Node.ELEMENT_NODE)
					&& (ProjectNode.class.getSimpleName().compareTo(n.getNodeName()) == 0)) {
				
				// Reusing the cached wrapper keeps state set on it earlier, such as the remote
				// project, from being lost on the next call.
				if (projectMap.containsKey(n)) {
					projects.add(projectMap.get(n));
				} else {
					// parsing necessary
					
					Element e = Element.class.cast(n);
					ProjectNode pn = new ProjectNode(e);
					
					// A null id counts as a failed parse, so the element is dropped from the
					// document instead of being returned.
					if (pn.getId() != null) {
						// ok parsing successful, project accepted
						
						projectMap.put(e, pn);
						projects.add(projectMap.get(n));						
					} else {
						// remove node due to parsing error
						
						configNode.removeChild(n);
						// the live child list has shifted: the next element now stands at i
						i--;
					}
				}
			}
		}
		
		return projects;
	}

	
	public ProjectNode newProject(Long id, String name) throws CoreException {
		// The element name is the simple class name, the same name getProjects matches, so the new
		// entry is found on later scans.
		Element e = configNode.getOwnerDocument().createElement(ProjectNode.class.getSimpleName());
		configNode.appendChild(e);
		
		ProjectNode pn = new ProjectNode(e);
		pn.setId(id);
		pn.setName(name);
		// Registering the wrapper here makes getProjects return this same object rather than
		// parsing a second wrapper for the element.
		projectMap.put(pn.getNode(), pn);
		
		return pn;
	}
}

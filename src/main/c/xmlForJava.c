/*
 * The native XML object model (NOM) behind com.valmeren.xml.nom.Document, Node and Schema,
 * built on libxml2 for parsing, schema validation and serializing.
 *
 * A document is a libxml2 document whose children are its roots, in the order they were added.
 * Every root and every node that a create call returns has a wideId: an index into one table of
 * the process, so that a node is found from its id alone. Its record hangs on the node's _private.
 *
 * Locks: g_lock guards the id table, the live documents and their reference counts; each document
 * has a recursive lock of its own. A thread may take g_lock while it holds a document's lock, never
 * the other way round.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>
#include <libxml/parser.h>
#include <libxml/tree.h>
#include <libxml/xmlsave.h>
#include <libxml/xmlschemas.h>

#define DOC(type, name) JNIEXPORT type JNICALL Java_com_valmeren_xml_nom_Document_##name
#define NODE(type, name) JNIEXPORT type JNICALL Java_com_valmeren_xml_nom_Node_##name
#define SCHEMA(type, name) JNIEXPORT type JNICALL Java_com_valmeren_xml_nom_Schema_##name

typedef struct NomDoc
{
	xmlDocPtr xml;
	int refs;
	int keepBlanks, keepComments;
	pthread_mutex_t lock;
	struct NomDoc *next, *prev;
} NomDoc;

typedef struct
{
	int id;
	NomDoc *doc;
	char *trace; /* the AllocationStackTrace XML, or NULL */
} NodeRec;

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static xmlNodePtr *g_nodes;  /* by id; NULL where the id is free */
static int *g_freeIds, g_numFree, g_nextId = 1, g_capIds;
static NomDoc *g_docs;
static volatile int g_exceptions, g_trackTraces;

enum { NS_NONE, NS_GIVEN, NS_PARENT };

typedef struct
{
	int count;
	char first[1024];
} Errors;

typedef struct
{
	long nodes, attrs, strings;
	int print;
} Stats;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	xmlInitParser();
	return JNI_VERSION_1_6;
}

static NomDoc *docOf(jlong handle)
{
	return (NomDoc *)(intptr_t)handle;
}

static void throwNew(JNIEnv *env, const char *cls, const char *msg)
{
	(*env)->ThrowNew(env, (*env)->FindClass(env, cls), msg);
}

/* A malloc'd UTF-8 copy of a Java string, NULL for null. */
static char *utf8(JNIEnv *env, jstring s)
{
	jclass cls;
	jbyteArray bytes;
	jsize n;
	char *r;
	if (s == NULL)
		return NULL;
	cls = (*env)->GetObjectClass(env, s);
	bytes = (*env)->CallObjectMethod(env, s, (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B"),
	                                 (*env)->NewStringUTF(env, "UTF-8"));
	n = (*env)->GetArrayLength(env, bytes);
	r = malloc(n + 1);
	(*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)r);
	r[n] = 0;
	return r;
}

/* A Java string from n bytes of UTF-8. */
static jstring javaString(JNIEnv *env, const char *s, int n)
{
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jbyteArray bytes = (*env)->NewByteArray(env, n);
	(*env)->SetByteArrayRegion(env, bytes, 0, n, (const jbyte *)s);
	return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V"),
	                         bytes, (*env)->NewStringUTF(env, "UTF-8"));
}

static void lockDoc(NomDoc *d)
{
	pthread_mutex_lock(&d->lock);
}

static void unlockDoc(NomDoc *d)
{
	pthread_mutex_unlock(&d->lock);
}

/* The live node with this id, or NULL; the caller holds g_lock. */
static xmlNodePtr lookup(jint id)
{
	return id > 0 && id < g_nextId ? g_nodes[id] : NULL;
}

/* Frees the ids and records of a node list and everything below it; the caller holds g_lock. */
static void releaseIds(xmlNodePtr n)
{
	for (; n != NULL; n = n->next)
	{
		NodeRec *r = n->_private;
		if (r != NULL)
		{
			g_nodes[r->id] = NULL;
			g_freeIds[g_numFree++] = r->id;
			free(r->trace);
			free(r);
			n->_private = NULL;
		}
		if (n->type == XML_ELEMENT_NODE)
			releaseIds(n->children);
	}
}

/* Drops one reference; the document and all its nodes are freed at 0. */
static void release(NomDoc *d)
{
	int last;
	pthread_mutex_lock(&g_lock);
	last = --d->refs == 0;
	if (last)
	{
		if (d->prev != NULL)
			d->prev->next = d->next;
		else
			g_docs = d->next;
		if (d->next != NULL)
			d->next->prev = d->prev;
		releaseIds(d->xml->children);
	}
	pthread_mutex_unlock(&g_lock);
	if (last)
	{
		xmlFreeDoc(d->xml);
		pthread_mutex_destroy(&d->lock);
		free(d);
	}
}

/* The document of the live node with this id, with one more reference, or NULL after throwing. */
static NomDoc *acquire(JNIEnv *env, jint id, xmlNodePtr *node)
{
	NomDoc *d = NULL;
	pthread_mutex_lock(&g_lock);
	*node = lookup(id);
	if (*node != NULL)
	{
		d = ((NodeRec *)(*node)->_private)->doc;
		d->refs++;
	}
	pthread_mutex_unlock(&g_lock);
	if (d == NULL)
		throwNew(env, "java/lang/IllegalArgumentException", "No node has this wideId");
	return d;
}

/* Gives a node of d an id and, while tracking is on, the Java stack of the call that made it. */
static jint registerNode(JNIEnv *env, NomDoc *d, xmlNodePtr n)
{
	NodeRec *r = calloc(1, sizeof *r);
	r->doc = d;
	pthread_mutex_lock(&g_lock);
	if (g_numFree > 0)
		r->id = g_freeIds[--g_numFree];
	else
	{
		if (g_nextId >= g_capIds)
		{
			g_capIds = g_capIds ? 2 * g_capIds : 1024;
			g_nodes = realloc(g_nodes, g_capIds * sizeof *g_nodes);
			g_freeIds = realloc(g_freeIds, g_capIds * sizeof *g_freeIds);
		}
		r->id = g_nextId++;
	}
	g_nodes[r->id] = n;
	pthread_mutex_unlock(&g_lock);
	n->_private = r;
	if (g_trackTraces)
	{
		/* Skips getStackTraceXML and the native method, so the Document method comes first. */
		jclass cls = (*env)->FindClass(env, "com/valmeren/xml/nom/Document");
		jmethodID m = (*env)->GetStaticMethodID(env, cls, "getStackTraceXML", "(ILjava/lang/String;)Ljava/lang/String;");
		r->trace = utf8(env, (*env)->CallStaticObjectMethod(env, cls, m, 2, (*env)->NewStringUTF(env, "AllocationStackTrace")));
	}
	return r->id;
}

static void append(xmlNodePtr parent, xmlNodePtr n)
{
	n->parent = parent;
	n->prev = parent->last;
	if (parent->last != NULL)
		parent->last->next = n;
	else
		parent->children = n;
	parent->last = n;
}

/* The node to append to: the document itself for parent 0, else an element of d, or NULL after throwing. */
static xmlNodePtr parentNode(JNIEnv *env, NomDoc *d, jint parent)
{
	xmlNodePtr p;
	if (parent == 0)
		return (xmlNodePtr)d->xml;
	pthread_mutex_lock(&g_lock);
	p = lookup(parent);
	if (p != NULL && (p->type != XML_ELEMENT_NODE || ((NodeRec *)p->_private)->doc != d))
		p = NULL;
	pthread_mutex_unlock(&g_lock);
	if (p == NULL)
		throwNew(env, "java/lang/IllegalArgumentException", "The parent is not an element of this document");
	return p;
}

static xmlNodePtr newLeaf(NomDoc *d, xmlElementType kind, const char *content)
{
	if (kind == XML_CDATA_SECTION_NODE)
		return xmlNewCDataBlock(d->xml, BAD_CAST content, content ? strlen(content) : 0);
	return xmlNewDocText(d->xml, BAD_CAST content);
}

/* Names element n after the namespace rules of the NS create calls; p is its parent. */
static void bindNamespace(xmlNodePtr n, xmlNodePtr p, int mode, const char *prefix, const char *uri)
{
	int inElement = p->type == XML_ELEMENT_NODE;
	xmlNsPtr ns;
	if (mode == NS_PARENT)
	{
		if (inElement)
			n->ns = p->ns;
	}
	else if (uri != NULL)
	{
		ns = inElement ? xmlSearchNs(n->doc, p, BAD_CAST prefix) : NULL;
		if (ns == NULL || !xmlStrEqual(ns->href, BAD_CAST uri))
			ns = xmlNewNs(n, BAD_CAST uri, BAD_CAST prefix);
		xmlSetNs(n, ns);
	}
	else if (prefix != NULL)
	{
		ns = inElement ? xmlSearchNs(n->doc, p, BAD_CAST prefix) : NULL;
		if (ns != NULL)
			xmlSetNs(n, ns);
		else
		{
			xmlChar *qname = xmlBuildQName(n->name, BAD_CAST prefix, NULL, 0);
			xmlNodeSetName(n, qname);
			xmlFree(qname);
		}
	}
}

/*
 * Makes a node under parent (0: a new root) and returns its id: an element named jname holding
 * jcontent in a child of kind (no child for null content), or, for a null jname, a bare node of
 * kind holding jcontent.
 */
static jint createNode(JNIEnv *env, jlong handle, jstring jname, jstring jcontent, xmlElementType kind, jint parent,
                       int nsMode, jstring jprefix, jstring juri)
{
	NomDoc *d = docOf(handle);
	char *name = utf8(env, jname), *content = utf8(env, jcontent);
	char *prefix = utf8(env, jprefix), *uri = utf8(env, juri);
	jint id = 0;
	xmlNodePtr p, n;
	lockDoc(d);
	p = parentNode(env, d, parent);
	if (p != NULL)
	{
		n = name != NULL ? xmlNewDocNode(d->xml, NULL, BAD_CAST name, NULL) : newLeaf(d, kind, content);
		if (name != NULL && content != NULL)
			append(n, newLeaf(d, kind, content));
		append(p, n);
		if (name != NULL)
			bindNamespace(n, p, nsMode, prefix, uri);
		id = registerNode(env, d, n);
	}
	unlockDoc(d);
	free(name);
	free(content);
	free(prefix);
	free(uri);
	return id;
}

static void onError(void *ctx, xmlErrorPtr e)
{
	Errors *errors = ctx;
	size_t n;
	if (e->level < XML_ERR_ERROR)
		return;
	if (errors->count++ == 0)
	{
		snprintf(errors->first, sizeof errors->first, "line %d: %s", e->line, e->message ? e->message : "error");
		n = strlen(errors->first);
		if (n > 0 && errors->first[n - 1] == '\n')
			errors->first[n - 1] = 0;
	}
}

/* Drops comments and whitespace-only text below n, as the modes ask. */
static void strip(xmlNodePtr n, int keepBlanks, int keepComments)
{
	xmlNodePtr c, next;
	for (c = n->children; c != NULL; c = next)
	{
		next = c->next;
		if ((c->type == XML_COMMENT_NODE && !keepComments) || (c->type == XML_TEXT_NODE && !keepBlanks && xmlIsBlankNode(c)))
		{
			xmlUnlinkNode(c);
			xmlFreeNode(c);
		}
		else if (c->type == XML_ELEMENT_NODE)
			strip(c, keepBlanks, keepComments);
	}
}

/* A malloc'd copy of the array's first length bytes, or NULL with an exception pending. */
static char *copyBytes(JNIEnv *env, jbyteArray bytes, jint length)
{
	char *buf = malloc(length > 0 ? length : 1);
	(*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *)buf);
	if ((*env)->ExceptionCheck(env))
	{
		free(buf);
		return NULL;
	}
	return buf;
}

/*
 * Parses the bytes, or the file when jfile is not null, validates against the schema when one is
 * given, and adds the document element as a new root when nothing went wrong. Returns the number
 * of errors, or throws XMLException for them when XML exceptions are on.
 */
static jint parse(JNIEnv *env, jlong handle, jbyteArray bytes, jint length, jstring jfile, int preserve, xmlSchemaPtr schema)
{
	NomDoc *d = docOf(handle);
	Errors errors = { 0 };
	char *file = utf8(env, jfile), *buf = NULL;
	xmlDocPtr x;
	xmlSchemaValidCtxtPtr valid;
	if (jfile == NULL && (buf = copyBytes(env, bytes, length)) == NULL)
		return 0;
	lockDoc(d);
	xmlSetStructuredErrorFunc(&errors, onError);
	x = file != NULL ? xmlReadFile(file, NULL, XML_PARSE_NONET) : xmlReadMemory(buf, length, NULL, NULL, XML_PARSE_NONET);
	if (x != NULL && schema != NULL)
	{
		valid = xmlSchemaNewValidCtxt(schema);
		xmlSchemaSetValidStructuredErrors(valid, onError, &errors);
		xmlSchemaValidateDoc(valid, x);
		xmlSchemaFreeValidCtxt(valid);
	}
	xmlSetStructuredErrorFunc(NULL, NULL);
	if (x == NULL && errors.count == 0)
	{
		errors.count = 1;
		snprintf(errors.first, sizeof errors.first, "No document could be read from %s", file ? file : "the bytes");
	}
	if (errors.count == 0)
	{
		strip((xmlNodePtr)x, preserve || d->keepBlanks, d->keepComments);
		xmlNodePtr root = xmlDocCopyNode(xmlDocGetRootElement(x), d->xml, 1);
		append((xmlNodePtr)d->xml, root);
		registerNode(env, d, root);
	}
	unlockDoc(d);
	xmlFreeDoc(x);
	free(file);
	free(buf);
	if (errors.count > 0 && g_exceptions)
		throwNew(env, "com/valmeren/xml/nom/XMLException", errors.first);
	return errors.count;
}

/* Counts and measures a node list and everything below it, printing a line a node when asked. */
static void walk(xmlNodePtr n, Stats *s)
{
	xmlAttrPtr a;
	xmlNodePtr v;
	for (; n != NULL; n = n->next)
	{
		s->nodes++;
		if (n->type == XML_ELEMENT_NODE)
		{
			s->strings += xmlStrlen(n->name) + 1;
			for (a = n->properties; a != NULL; a = a->next)
			{
				s->attrs++;
				s->strings += xmlStrlen(a->name) + 1;
				for (v = a->children; v != NULL; v = v->next)
					s->strings += xmlStrlen(v->content) + 1;
			}
			if (s->print)
				printf("element %s\n", n->name);
			walk(n->children, s);
		}
		else
		{
			if (n->content != NULL)
				s->strings += xmlStrlen(n->content) + 1;
			if (s->print)
				printf("%s %s\n", n->type == XML_TEXT_NODE ? "text" : n->type == XML_CDATA_SECTION_NODE ? "cdata"
				       : n->type == XML_COMMENT_NODE ? "comment" : "other", n->content ? (char *)n->content : (char *)n->name);
		}
	}
}

static Stats stats(NomDoc *d, int print)
{
	Stats s = { 0, 0, 0, print };
	lockDoc(d);
	walk(d->xml->children, &s);
	unlockDoc(d);
	if (print)
		fflush(stdout);
	return s;
}

DOC(jlong, create)(JNIEnv *env, jobject self)
{
	pthread_mutexattr_t attr;
	NomDoc *d = calloc(1, sizeof *d);
	if (d == NULL || (d->xml = xmlNewDoc(BAD_CAST "1.0")) == NULL)
	{
		free(d);
		return 0;
	}
	d->refs = 1;
	pthread_mutexattr_init(&attr);
	pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
	pthread_mutex_init(&d->lock, &attr);
	pthread_mutexattr_destroy(&attr);
	pthread_mutex_lock(&g_lock);
	d->next = g_docs;
	if (g_docs != NULL)
		g_docs->prev = d;
	g_docs = d;
	pthread_mutex_unlock(&g_lock);
	return (jlong)(intptr_t)d;
}

DOC(jint, increaseRefCount)(JNIEnv *env, jobject self, jlong handle)
{
	int refs;
	pthread_mutex_lock(&g_lock);
	refs = ++docOf(handle)->refs;
	pthread_mutex_unlock(&g_lock);
	return refs;
}

DOC(void, delete)(JNIEnv *env, jobject self, jlong handle)
{
	release(docOf(handle));
}

DOC(jint, readFromBytes)(JNIEnv *env, jobject self, jlong handle, jbyteArray bytes, jint length)
{
	return parse(env, handle, bytes, length, NULL, 0, NULL);
}

DOC(jint, readFromBytesWithSchema)(JNIEnv *env, jobject self, jlong handle, jbyteArray bytes, jint length, jlong schema)
{
	return parse(env, handle, bytes, length, NULL, 0, (xmlSchemaPtr)(intptr_t)schema);
}

DOC(jint, readFromFile)(JNIEnv *env, jobject self, jlong handle, jstring file)
{
	return parse(env, handle, NULL, 0, file, 0, NULL);
}

DOC(jint, readFromBytesByPreserveSpace)(JNIEnv *env, jobject self, jlong handle, jbyteArray bytes, jint length)
{
	return parse(env, handle, bytes, length, NULL, 1, NULL);
}

DOC(jint, readFromFileByPreserveSpace)(JNIEnv *env, jobject self, jlong handle, jstring file)
{
	return parse(env, handle, NULL, 0, file, 1, NULL);
}

DOC(jint, createElementNode)(JNIEnv *env, jclass cls, jlong handle, jstring name, jint parent)
{
	return createNode(env, handle, name, NULL, XML_TEXT_NODE, parent, NS_NONE, NULL, NULL);
}

DOC(jint, createCDataNode)(JNIEnv *env, jclass cls, jlong handle, jstring content, jstring name, jint parent)
{
	return createNode(env, handle, name, content, XML_CDATA_SECTION_NODE, parent, NS_NONE, NULL, NULL);
}

DOC(jint, createDataNode)(JNIEnv *env, jobject self, jlong handle, jstring text, jint parent)
{
	return createNode(env, handle, NULL, text, XML_TEXT_NODE, parent, NS_NONE, NULL, NULL);
}

DOC(jint, createDataElement)(JNIEnv *env, jclass cls, jlong handle, jstring name, jstring text, jint parent)
{
	return createNode(env, handle, name, text, XML_TEXT_NODE, parent, NS_NONE, NULL, NULL);
}

DOC(jint, createElementNodeNS)(JNIEnv *env, jclass cls, jlong handle, jstring name, jstring content, jstring prefix, jstring uri, jint parent)
{
	return createNode(env, handle, name, content, XML_TEXT_NODE, parent, NS_GIVEN, prefix, uri);
}

DOC(jint, createCDataNodeNS)(JNIEnv *env, jclass cls, jlong handle, jstring name, jstring content, jstring prefix, jstring uri, jint parent)
{
	return createNode(env, handle, name, content, XML_CDATA_SECTION_NODE, parent, NS_GIVEN, prefix, uri);
}

DOC(jint, createNewCDataElementWithParentNS)(JNIEnv *env, jclass cls, jlong handle, jstring name, jstring content, jint parent)
{
	return createNode(env, handle, name, content, XML_CDATA_SECTION_NODE, parent, NS_PARENT, NULL, NULL);
}

DOC(jint, createDataElementWithParentNS)(JNIEnv *env, jclass cls, jlong handle, jstring name, jstring content, jint parent)
{
	return createNode(env, handle, name, content, XML_TEXT_NODE, parent, NS_PARENT, NULL, NULL);
}

DOC(void, lock)(JNIEnv *env, jobject self, jlong handle)
{
	lockDoc(docOf(handle));
}

DOC(void, unlock)(JNIEnv *env, jobject self, jlong handle)
{
	unlockDoc(docOf(handle));
}

DOC(jint, getNumUsedNodes)(JNIEnv *env, jobject self, jlong handle, jint list)
{
	return stats(docOf(handle), list != 0).nodes;
}

/* Sets one of d's parsing modes and returns its previous value. */
static int setMode(NomDoc *d, int *mode, int value)
{
	int previous;
	lockDoc(d);
	previous = *mode;
	*mode = value;
	unlockDoc(d);
	return previous;
}

DOC(jint, includeWhiteSpacesByParsing)(JNIEnv *env, jobject self, jlong handle, jint mode)
{
	return setMode(docOf(handle), &docOf(handle)->keepBlanks, mode);
}

DOC(jint, includeCommentsByParsing)(JNIEnv *env, jobject self, jlong handle, jint mode)
{
	return setMode(docOf(handle), &docOf(handle)->keepComments, mode);
}

DOC(jintArray, getUsedNodesList)(JNIEnv *env, jobject self, jlong handle)
{
	NomDoc *d = docOf(handle);
	jintArray result;
	xmlNodePtr n;
	jint i = 0, count = 0;
	lockDoc(d);
	for (n = d->xml->children; n != NULL; n = n->next)
		count++;
	result = (*env)->NewIntArray(env, count);
	for (n = d->xml->children; n != NULL; n = n->next, i++)
		(*env)->SetIntArrayRegion(env, result, i, 1, &((NodeRec *)n->_private)->id);
	unlockDoc(d);
	return result;
}

DOC(jlong, getStringsMemory)(JNIEnv *env, jobject self, jlong handle)
{
	return stats(docOf(handle), 0).strings;
}

DOC(jlong, getAttributesMemory)(JNIEnv *env, jobject self, jlong handle)
{
	return stats(docOf(handle), 0).attrs * sizeof(xmlAttr);
}

/* Bytes of d's node records. */
static jlong elementsMemory(NomDoc *d)
{
	return stats(d, 0).nodes * sizeof(xmlNode);
}

DOC(jlong, getElementsMemory)(JNIEnv *env, jobject self, jlong handle)
{
	return elementsMemory(docOf(handle));
}

DOC(jlong, getVirtualMemory)(JNIEnv *env, jclass cls)
{
	long pages = 0;
	FILE *f = fopen("/proc/self/statm", "r");
	if (f != NULL)
	{
		if (fscanf(f, "%ld", &pages) != 1)
			pages = 0;
		fclose(f);
	}
	return (jlong)pages * sysconf(_SC_PAGESIZE);
}

DOC(jlong, getNodesMemory)(JNIEnv *env, jclass cls)
{
	NomDoc *d, **all;
	int count = 0, i;
	jlong total = 0;
	pthread_mutex_lock(&g_lock);
	for (d = g_docs; d != NULL; d = d->next)
		count++;
	all = malloc((count + 1) * sizeof *all);
	for (d = g_docs, i = 0; d != NULL; d = d->next, i++)
	{
		d->refs++;
		all[i] = d;
	}
	pthread_mutex_unlock(&g_lock);
	for (i = 0; i < count; i++)
	{
		total += elementsMemory(all[i]);
		release(all[i]);
	}
	free(all);
	return total;
}

DOC(jint, isDocumentCreationStackTracesEnabledNative)(JNIEnv *env, jclass cls)
{
	const char *setting = getenv("NOM_DOCUMENT_STACKTRACES");
	return setting != NULL && strcmp(setting, "off") == 0;
}

DOC(void, setXmlExceptionsEnable)(JNIEnv *env, jclass cls, jboolean mode)
{
	g_exceptions = mode;
}

DOC(jboolean, isXmlExceptionsEnable)(JNIEnv *env, jclass cls)
{
	return g_exceptions != 0;
}

NODE(jstring, writeToString)(JNIEnv *env, jclass cls, jint id, jboolean pretty)
{
	xmlNodePtr n;
	xmlBufferPtr buf;
	xmlSaveCtxtPtr save;
	jstring result;
	NomDoc *d = acquire(env, id, &n);
	if (d == NULL)
		return NULL;
	buf = xmlBufferCreate();
	lockDoc(d);
	save = xmlSaveToBuffer(buf, "UTF-8", XML_SAVE_NO_DECL | (pretty ? XML_SAVE_FORMAT : 0));
	xmlSaveTree(save, n);
	xmlSaveClose(save);
	unlockDoc(d);
	release(d);
	result = javaString(env, (const char *)xmlBufferContent(buf), xmlBufferLength(buf));
	xmlBufferFree(buf);
	return result;
}

NODE(jstring, getAllocationStackTraceXML)(JNIEnv *env, jclass cls, jint id)
{
	xmlNodePtr n;
	jstring result = NULL;
	const char *trace;
	NomDoc *d = acquire(env, id, &n);
	if (d == NULL)
		return NULL;
	lockDoc(d);
	trace = ((NodeRec *)n->_private)->trace;
	if (trace != NULL)
		result = javaString(env, trace, strlen(trace));
	unlockDoc(d);
	release(d);
	return result;
}

NODE(void, setTrackAllocationStackTraces)(JNIEnv *env, jclass cls, jboolean track)
{
	g_trackTraces = track;
}

SCHEMA(jlong, parse)(JNIEnv *env, jclass cls, jbyteArray xsd)
{
	Errors errors = { 0 };
	xmlSchemaParserCtxtPtr ctxt;
	xmlSchemaPtr schema;
	jint length = (*env)->GetArrayLength(env, xsd);
	char *buf = copyBytes(env, xsd, length);
	if (buf == NULL)
		return 0;
	xmlSetStructuredErrorFunc(&errors, onError);
	ctxt = xmlSchemaNewMemParserCtxt(buf, length);
	xmlSchemaSetParserStructuredErrors(ctxt, onError, &errors);
	schema = xmlSchemaParse(ctxt);
	xmlSchemaFreeParserCtxt(ctxt);
	xmlSetStructuredErrorFunc(NULL, NULL);
	free(buf);
	if (schema == NULL)
		throwNew(env, "com/valmeren/xml/nom/XMLException", errors.count ? errors.first : "The schema could not be compiled");
	return (jlong)(intptr_t)schema;
}

SCHEMA(void, free)(JNIEnv *env, jclass cls, jlong handle)
{
	if (handle != 0)
		xmlSchemaFree((xmlSchemaPtr)(intptr_t)handle);
}

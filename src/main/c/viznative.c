/*
 * viznative: the native XPath engine behind com.dalrilio.viz.xpath.XPath, on libxml2.
 *
 * A document handle is the xmlDocPtr of the parsed text, owned by the Java side until
 * disposeDocument frees it. Paths are evaluated from the document node (relative paths
 * work from there too); xpathElement evaluates its second path from the row node.
 * The value of a node is its text, or its XML when it is an element with child elements;
 * the value of a number, string or boolean result is that result as a string.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <libxml/HTMLparser.h>
#include <libxml/HTMLtree.h>
#include <libxml/parser.h>
#include <libxml/tree.h>
#include <libxml/xpath.h>

#define DOC(handle) ((xmlDocPtr)(intptr_t)(handle))

static void ignore_message(void *data, const char *message, ...)
{
}

/* libxml2's own messages stay quiet: the natives report failures as IllegalArgumentException */
JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved)
{
	xmlInitParser();
	xmlThrDefSetGenericErrorFunc(NULL, ignore_message);
	xmlSetGenericErrorFunc(NULL, ignore_message);
	return JNI_VERSION_1_6;
}

static void throw_illegal_argument(JNIEnv *env, const char *message)
{
	jclass cls = (*env)->FindClass(env, "java/lang/IllegalArgumentException");

	if (cls != NULL)
		(*env)->ThrowNew(env, cls, message);
}

/* Java text (UTF-16) as UTF-8, NUL-terminated; free() it. Unpaired surrogates become U+FFFD. */
static char *to_utf8(JNIEnv *env, jstring str, int *length)
{
	jsize n = (*env)->GetStringLength(env, str);
	const jchar *chars = (*env)->GetStringChars(env, str, NULL);
	char *out = malloc((size_t)n * 3 + 1);
	int o = 0;
	jsize i;

	for (i = 0; i < n; i++) {
		unsigned int c = chars[i];

		if (c >= 0xD800 && c <= 0xDBFF && i + 1 < n && chars[i + 1] >= 0xDC00 && chars[i + 1] <= 0xDFFF) {
			c = 0x10000 + ((c - 0xD800) << 10) + (chars[i + 1] - 0xDC00);
			i++;
		} else if (c >= 0xD800 && c <= 0xDFFF) {
			c = 0xFFFD;
		}

		if (c < 0x80) {
			out[o++] = (char)c;
		} else if (c < 0x800) {
			out[o++] = (char)(0xC0 | (c >> 6));
			out[o++] = (char)(0x80 | (c & 0x3F));
		} else if (c < 0x10000) {
			out[o++] = (char)(0xE0 | (c >> 12));
			out[o++] = (char)(0x80 | ((c >> 6) & 0x3F));
			out[o++] = (char)(0x80 | (c & 0x3F));
		} else {
			out[o++] = (char)(0xF0 | (c >> 18));
			out[o++] = (char)(0x80 | ((c >> 12) & 0x3F));
			out[o++] = (char)(0x80 | ((c >> 6) & 0x3F));
			out[o++] = (char)(0x80 | (c & 0x3F));
		}
	}
	out[o] = '\0';
	(*env)->ReleaseStringChars(env, str, chars);

	if (length != NULL)
		*length = o;
	return out;
}

/* UTF-8 bytes as a Java string (UTF-16, so characters beyond the BMP survive). */
static jstring from_utf8(JNIEnv *env, const xmlChar *s, int length)
{
	jchar *chars = malloc(((size_t)length + 1) * sizeof(jchar));
	jsize n = 0;
	int i = 0;
	jstring result;

	while (i < length) {
		unsigned int c = s[i];
		int extra;

		if (c < 0x80) {
			extra = 0;
		} else if ((c & 0xE0) == 0xC0) {
			c &= 0x1F;
			extra = 1;
		} else if ((c & 0xF0) == 0xE0) {
			c &= 0x0F;
			extra = 2;
		} else if ((c & 0xF8) == 0xF0) {
			c &= 0x07;
			extra = 3;
		} else {
			chars[n++] = 0xFFFD;
			i++;
			continue;
		}
		i++;
		while (extra > 0 && i < length && (s[i] & 0xC0) == 0x80) {
			c = (c << 6) | (s[i] & 0x3F);
			i++;
			extra--;
		}
		if (extra > 0) {
			chars[n++] = 0xFFFD;
		} else if (c >= 0x10000) {
			c -= 0x10000;
			chars[n++] = (jchar)(0xD800 + (c >> 10));
			chars[n++] = (jchar)(0xDC00 + (c & 0x3FF));
		} else {
			chars[n++] = (jchar)c;
		}
	}

	result = (*env)->NewString(env, chars, n);
	free(chars);
	return result;
}

/* The value of a node: an element with child elements as XML (itself included), else its text. */
static jstring node_value(JNIEnv *env, xmlDocPtr doc, xmlNodePtr node)
{
	jstring result;
	xmlChar *text;

	if (node->type == XML_DOCUMENT_NODE || node->type == XML_HTML_DOCUMENT_NODE)
		node = xmlDocGetRootElement(doc);

	if (node->type == XML_ELEMENT_NODE) {
		xmlNodePtr child;

		for (child = node->children; child != NULL; child = child->next) {
			if (child->type == XML_ELEMENT_NODE) {
				xmlBufferPtr buf = xmlBufferCreate();

				if (doc->type == XML_HTML_DOCUMENT_NODE) {
					xmlOutputBufferPtr out = xmlOutputBufferCreateBuffer(buf, NULL);

					htmlNodeDumpFormatOutput(out, doc, node, NULL, 0);
					xmlOutputBufferClose(out);
				} else {
					xmlNodeDump(buf, doc, node, 0, 0);
				}
				result = from_utf8(env, xmlBufferContent(buf), xmlBufferLength(buf));
				xmlBufferFree(buf);
				return result;
			}
		}
	}

	text = xmlNodeGetContent(node);
	if (text == NULL)
		return from_utf8(env, BAD_CAST "", 0);
	result = from_utf8(env, text, xmlStrlen(text));
	xmlFree(text);
	return result;
}

/* The index-th value of a result: a node of a node-set, or the one value of any other result. */
static jstring value_at(JNIEnv *env, xmlDocPtr doc, xmlXPathObjectPtr obj, int index)
{
	if (obj->type == XPATH_NODESET) {
		if (obj->nodesetval == NULL || index < 0 || index >= obj->nodesetval->nodeNr)
			return NULL;
		return node_value(env, doc, obj->nodesetval->nodeTab[index]);
	} else {
		xmlChar *text;
		jstring result;

		if (index != 0)
			return NULL;
		text = xmlXPathCastToString(obj);
		result = from_utf8(env, text, xmlStrlen(text));
		xmlFree(text);
		return result;
	}
}

static int value_count(xmlXPathObjectPtr obj)
{
	if (obj->type == XPATH_NODESET)
		return obj->nodesetval == NULL ? 0 : obj->nodesetval->nodeNr;
	return 1;
}

static void ignore_error(void *data, xmlErrorPtr error)
{
}

/* Evaluates path from node (the document node when NULL); throws IllegalArgumentException on a bad path. */
static xmlXPathObjectPtr evaluate(JNIEnv *env, xmlDocPtr doc, xmlNodePtr node, jstring path)
{
	char *expr = to_utf8(env, path, NULL);
	xmlXPathContextPtr ctx = xmlXPathNewContext(doc);
	xmlXPathObjectPtr obj;

	ctx->error = ignore_error;
	ctx->node = node != NULL ? node : (xmlNodePtr)doc;

	obj = xmlXPathEvalExpression(BAD_CAST expr, ctx);
	if (obj == NULL) {
		size_t size = strlen(expr) + 40;
		char *message = malloc(size);

		snprintf(message, size, "invalid XPath expression: %s", expr);
		throw_illegal_argument(env, message);
		free(message);
	}

	xmlXPathFreeContext(ctx);
	free(expr);
	return obj;
}

JNIEXPORT jlong JNICALL Java_com_dalrilio_viz_xpath_XPath_parseDocument(JNIEnv *env, jclass cls, jstring text)
{
	xmlParserCtxtPtr parser;
	xmlDocPtr doc;
	char *s;
	int length;
	char message[512];

	if (text == NULL)
		return 0;
	s = to_utf8(env, text, &length);
	if (length == 0) {
		free(s);
		return 0;
	}

	/* XML first; text that is not well-formed XML (an HTML page) goes to the lenient HTML parser */
	parser = xmlNewParserCtxt();
	doc = xmlCtxtReadMemory(parser, s, length, NULL, "UTF-8",
			XML_PARSE_NONET | XML_PARSE_NOERROR | XML_PARSE_NOWARNING | XML_PARSE_IGNORE_ENC);
	snprintf(message, sizeof(message), "not a document: %s",
			parser->lastError.message != NULL ? parser->lastError.message : "no content");
	xmlFreeParserCtxt(parser);

	if (doc == NULL)
		doc = htmlReadMemory(s, length, NULL, "UTF-8",
				HTML_PARSE_RECOVER | HTML_PARSE_NONET | HTML_PARSE_NOERROR | HTML_PARSE_NOWARNING
				| HTML_PARSE_IGNORE_ENC);
	free(s);

	if (doc != NULL && xmlDocGetRootElement(doc) == NULL) {
		xmlFreeDoc(doc);
		doc = NULL;
	}
	if (doc == NULL) {
		message[strcspn(message, "\n")] = '\0';
		throw_illegal_argument(env, message);
		return 0;
	}
	return (jlong)(intptr_t)doc;
}

JNIEXPORT jlong JNICALL Java_com_dalrilio_viz_xpath_XPath_disposeDocument(JNIEnv *env, jclass cls, jlong document)
{
	xmlFreeDoc(DOC(document));
	return 0;
}

JNIEXPORT jobjectArray JNICALL Java_com_dalrilio_viz_xpath_XPath_xpathVector(JNIEnv *env, jclass cls, jlong parent, jstring s)
{
	xmlXPathObjectPtr obj = evaluate(env, DOC(parent), NULL, s);
	jobjectArray result;
	int count, i;

	if (obj == NULL)
		return NULL;
	count = value_count(obj);
	result = (*env)->NewObjectArray(env, count, (*env)->FindClass(env, "java/lang/String"), NULL);
	for (i = 0; i < count && result != NULL; i++) {
		jstring value = value_at(env, DOC(parent), obj, i);

		(*env)->SetObjectArrayElement(env, result, i, value);
		(*env)->DeleteLocalRef(env, value);
	}
	xmlXPathFreeObject(obj);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_dalrilio_viz_xpath_XPath_xpathElement(JNIEnv *env, jclass cls, jlong parent, jstring s,
		jint index, jstring attribute)
{
	xmlXPathObjectPtr rows = evaluate(env, DOC(parent), NULL, s);
	xmlXPathObjectPtr obj;
	jstring result = NULL;

	if (rows == NULL)
		return NULL;
	if (rows->type == XPATH_NODESET && index >= 0 && index < value_count(rows)) {
		obj = evaluate(env, DOC(parent), rows->nodesetval->nodeTab[index], attribute);
		if (obj != NULL) {
			result = value_at(env, DOC(parent), obj, 0);
			xmlXPathFreeObject(obj);
		}
	}
	xmlXPathFreeObject(rows);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_dalrilio_viz_xpath_XPath_xpathStraightElement(JNIEnv *env, jclass cls, jlong parent,
		jstring s, jint index)
{
	xmlXPathObjectPtr obj = evaluate(env, DOC(parent), NULL, s);
	jstring result;

	if (obj == NULL)
		return NULL;
	result = value_at(env, DOC(parent), obj, index);
	xmlXPathFreeObject(obj);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_dalrilio_viz_xpath_XPath_xpathScalar(JNIEnv *env, jclass cls, jlong document, jstring s)
{
	return Java_com_dalrilio_viz_xpath_XPath_xpathStraightElement(env, cls, document, s, 0);
}

JNIEXPORT jint JNICALL Java_com_dalrilio_viz_xpath_XPath_xpathCount(JNIEnv *env, jclass cls, jlong parent, jstring s)
{
	xmlXPathObjectPtr obj = evaluate(env, DOC(parent), NULL, s);
	jint count;

	if (obj == NULL)
		return 0;
	if (obj->type == XPATH_NODESET) {
		count = value_count(obj);
	} else {
		double number = xmlXPathCastToNumber(obj);

		count = number == number ? (jint)number : 0;
	}
	xmlXPathFreeObject(obj);
	return count;
}

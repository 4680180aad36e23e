package com.pelnovia.apps.md.controller.io;

import java.io.IOException;
import java.io.PushbackReader;
import java.io.Reader;
import java.util.Stack;

public class MiniXMLParser {

    private Stack tagStack;
    private StringBuffer currentValue = new StringBuffer();

    private PushbackReader in;

    public MiniXMLParser() {}

    /**
     * Returns the single top-level element; any other stack depth at end of input is an error.
     */
    public XMLTag parseXML(Reader r) throws IOException
    {
	tagStack = new Stack();
	in = new PushbackReader(r, 2);

	int ich;

	// text outside of tags, such as white space, is ignored
	while (true)
	{
	    ich = in.read();
		switch(ich)
		{
		 case -1:
		    if (tagStack.size() != 1)
			throw new IOException("Unexpected end of input");
		    return (XMLTag)tagStack.pop();

		 case (int)'<':
		    processTag();
		    break;

		 default:
		    // Non-space text outside a tag is also dropped; this check changes nothing.
		    if (Character.isWhitespace((char) ich))
			continue;
		    break;
		} // end switch
	} // end forever
    } // end parseXML()


    private final void processTag() throws IOException {
	int ich;
	String val;
	boolean done;
	currentValue.setLength(0);

	/*  First, read all the input until we get to the end of the tag. */

	for (done = false; !done; ) {
	    ich = in.read();
	    if (ich < 0) {
		throw new IOException("Unexpected end of input");
	    }
	    if (ich == (int)'>') {
		done = true;
		break;
	    }
	    currentValue.append((char) ich);
	}

	/*  We examine the value to see if it ends in "/", in which case it is
	    an empty tag and we push it onto the stack.  If it starts with "/"
	    then its an end tag, and we pop tags off the stack until we reach
	    the matching start tag.  If it starts with a "?" or a "!", we
	    ignore it.  Otherwise, we assume its a normal, open tag. */

	val = currentValue.toString().trim();
	if (val.endsWith("/")) {
	    val = val.substring(0, val.length() - 1);
	    // A bare "</>" or "<  />" gives an empty name and is dropped.
	    if (val.length() > 0) {
		XMLTag tag = new XMLTag(val, "");
		tag.isPossibleStartTag = false;
		tagStack.push(tag);
	    }
	} else if (val.startsWith("/")) {
	    val = val.substring(1);
	    XMLTag tag = new XMLTag(val);
	    tag.isPossibleStartTag = false;

	    /*  Pop tags off the stack until we get to a matching start tag */

	    for (done = false; tagStack.size() > 0 && !done; ) {
		XMLTag subtag = (XMLTag) tagStack.pop();
		if (!subtag.isPossibleStartTag || !val.equals(subtag.getName())) {
		    tag.insertSubTag(subtag);
		} else {
		    // The matched start tag takes the collected children and stays on the stack as a
		    // completed element.
		    subtag.setSubTags(tag.getSubTags());
		    subtag.isPossibleStartTag = false;
		    tagStack.push(subtag);
		    done = true;
		}
	    }
	    // An end tag matching nothing on the stack is fatal, and the stack has already been
	    // emptied.
	    if (!done) {
		throw new IOException("Got end tag " + val + " with no corresponding start tag");
	    }
	} else if (!val.startsWith("?") && !val.startsWith("!")) {

	    /*  Here is where we handle an open tag.  We read the value. */

	    currentValue.setLength(0);
	    for (done = false; !done; ) {
		ich = in.read();
		if (ich < 0) {
		    throw new IOException("Unexpected end of input");
		}
		if (ich == (int)'<') {
		    // The '<' is pushed back so the next tag is read by the main loop.
		    in.unread(ich);
		    done = true;
		    break;
		} else {
		    currentValue.append((char) ich);
		}
	    }

	    /* The tag is only a possible start tag: if no end tag follows, it
		is treated as a tag with content.
	     */

	    XMLTag tag = new XMLTag(val, decodeString(currentValue));
	    tag.isPossibleStartTag = true;
	    tagStack.push(tag);
	}
    }

    /*  Replace any XML entities in a string with there appropriate values */

    private static final String decodeString(StringBuffer str) {
	int i, len = str.length();
	StringBuffer sb = new StringBuffer(len);
	boolean hadToDecode = false;

	for (i=0; i<len; i++) {
	    char ch = str.charAt(i);
	    if (ch == '&') {
		hadToDecode = true;
		int charNum = 0;
		i = i + 1;
		StringBuffer entity = new StringBuffer();
		boolean gotEnd = false;
		while (i < len) {
		    if (str.charAt(i) == ';') {
			gotEnd = true;
			break;
		    }
		    entity.append(str.charAt(i++));
		}
		if (gotEnd) {
		    sb.append(decodeEntity(entity.toString()));
		} else {
		    // An '&' with no closing ';' is kept literally along with the rest of the text.
		    sb.append('&');
		    sb.append(entity.toString());
		}
	    } else {
		sb.append(ch);
	    }
	}
	// Results are interned so repeated values share one String instance.
	return hadToDecode ? sb.toString().intern() : str.toString().intern();
    }

    /*  Replace an XML entity with its value; unknown entities are kept as is */

    private static final String decodeEntity(String entity) {
	char ch;

	if (entity.length() <= 0) {
	    return "";
	}
	// hexadecimal character reference
	if (entity.startsWith("#x")) {
	    try {
		// The cast keeps only the low 16 bits, so code points above U+FFFF come out wrong rather
		// than failing.
		ch = (char) Integer.parseInt(entity.substring(2), 16);
		return String.valueOf(ch);
	    } catch (Exception e) {
		// A malformed numeric reference is returned unchanged, e.g. "&#zz;" stays "&#zz;".
		return "&" + entity + ";";
	    }
	}
	// decimal character reference
	if (entity.startsWith("#")) {
	    try {
		ch = (char) Integer.parseInt(entity.substring(1));
		return String.valueOf(ch);
	    } catch (Exception e) {
		return "&" + entity + ";";
	    }
	}
	if (entity.equals("lt")) {
	    return "<";
	}
	if (entity.equals("gt")) {
	    return ">";
	}
	if (entity.equals("amp")) {
	    return "&";
	}
	if (entity.equals("apos")) {
	    return "'";
	}
	if (entity.equals("quot")) {
	    return "\"";
	}
	return "&" + entity + ";";
    } // end decodeEntity()

} // end class MiniXMLParser

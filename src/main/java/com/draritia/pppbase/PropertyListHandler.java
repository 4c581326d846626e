package com.draritia.pppbase;

import android.os.AsyncTask;

import androidx.core.util.AtomicFile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX Handler for parsing property lists.
 */
public class PropertyListHandler extends DefaultHandler
{

    /** Valid property list tags. */
    static final String[] PLIST_TAGS = new String[] { "array", "dict", "false", "integer", "key", "string", "true" };

    /**Private exception class for communicating to the PlistLoadTask handler that a task has been 
     * cancelled.
     */
	private class CancelledException extends SAXException {
		private static final long serialVersionUID = 8123390969148461305L;
	}
	
    /** Valid PList types. */
    public enum PListType 
    {
    	/** PList array. */
    	PListArray,
    	/** PList dictionary. */
    	PListDictionary,
    	/** PList "false". */
    	PListFalse,
    	/** PListInteger. */
    	PListInteger,
    	/** PListKey. */
    	PListKey,
    	/** PListString. */
    	PListString,
    	/** PListTrue. */
    	PListTrue;
    	
        /**
         * This maps a tag name to its enum constant through its index in PLIST_TAGS. That array
         * must stay sorted for binarySearch and be listed in the same order as the enum constants.
         */
        public static PListType fromTag(String s) throws SAXException
        {
        	/* First check for this special case. */
        	if ("real".equals(s))
        	{
        		// A "real" tag is handled as PListInteger, so its text is later read through
        		// Integer.valueOf.
        		return PListType.PListInteger;
        	}
        	
        	try
        	{
        		return PListType.values()[Arrays.binarySearch(PLIST_TAGS, s)];
        	}
        	catch( ArrayIndexOutOfBoundsException e )
        	{
        		throw new SAXException("Invalid PList name " + s);
        	}

        }
    } 

    /** Root of the parsed plist file. */
    public Object root;
    
    /** Stack used to add objects to the root object in the correct order. */
    private Stack<Object> stack = new Stack<>();

    /** Dictionary key used when handling key names to hold a "pending" key that needs a
     * value.
     */
    private final String pendingKeyTag = "__PENDING_KEY";
    
    /** Type of the currently parsed field; set in {@link #startElement} and checked in
     * {@link #endElement} to verify correct parsing.
     */
    private PListType currentType;

    /** Text for the currently parsed field. */
    private String currentText;
    
    /** Flag indicating we are currently within a {@code PList} structure. */
    private boolean inPlist = false;
    
    /**
     * This may be null. When it is set, cancelling it stops parsing at the next element end.
     */
    private PlistLoadTask task;
    
    PropertyListHandler(PlistLoadTask parentTask)
    {
    	task = parentTask;
    }

    /** Adds a new value to the top of the processing stack; if the
     * previous element is a key, matches the two accordingly.
     *
     * @param value	Value to be added.
     
     * @throws SAXException on any error (meant to wrap these exceptions non-specifically).
     */
    @SuppressWarnings("unchecked")
	private void addValue(Object value) throws SAXException
    {
        // Dictionary values must follow a key. The key waits in the dictionary under pendingKeyTag
        // until its value arrives, and is then replaced by the real entry.
        if (stack.peek() instanceof HashMap<?,?>)       // dictionary value
        {
            HashMap<String,Object> dict = (HashMap<String,Object>)stack.peek();
            
            if (dict.containsKey(pendingKeyTag))
            {
            	dict.put((String)dict.get(pendingKeyTag), value);
            	dict.remove(pendingKeyTag);
            }
            else
            	throw new SAXException("Parent dictionary has no pending key for value");
            
        }
        else if (stack.peek() instanceof ArrayList<?>)           // array value
        {
            ArrayList<Object> array = (ArrayList<Object>)stack.peek();
            array.add(value);
        }
        else
        	throw new SAXException("Non-container type for parent in stack.");
    }

	boolean readAtomicFile(AtomicFile file)
	{
		Util.logDebug("Creating plist from atomic file (probably state.plist)");
		boolean retval = false;
		try (FileInputStream is = file.openRead())
		{
			// A parse failure returns false. Any partial result stays in root only if the closing
			// plist tag was reached.
			retval = parseStream(is);
		}
		catch (FileNotFoundException e)
		{
			Util.logDebug("AtomicFile does not exist.");
		}
		catch (IOException e)
		{ }
		
		return retval;
	}
	
	boolean readFile(File file)
	{
		Util.logDebug("Creating plist from file " + file.getAbsolutePath());
		boolean retval = false;
		
		try (FileInputStream is = new FileInputStream(file))
		{
			retval = parseStream(is);
		}
		catch (FileNotFoundException e)
		{
			Util.logDebug("File does not exist.");
		}
		catch (IOException e)
		{ }
		
		return retval;
	}
		
	private boolean parseStream(FileInputStream is)
	{
		boolean retval = true;
		try
		{
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader xr = factory.newSAXParser().getXMLReader();
			xr.setContentHandler(this);
			// The plist DTD is never fetched.
			xr.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
			// The parser calls back into this handler, so state from an earlier parse (stack,
			// inPlist, root) carries over if the same instance is reused.
			xr.parse(new InputSource(new BufferedInputStream(is, 8192)));
		}
		catch (CancelledException e)
		{
			Util.logDebug("Cancelled");
			retval = false;
		}
		catch (IOException e)
		{
			Util.logDebug(e.toString());
			retval = false;
		}
		catch (SAXException e)
		{
			Util.logDebug(e.toString());
			retval = false;
		}
		catch (ParserConfigurationException e)
		{
			Util.logDebug(e.toString());
			retval = false;
		}
		
		return retval;
	}
	
	/** Processes the data between element
     */
    @Override
    public void characters(char[] ch,
                           int start,
                           int length)
    {
        // SAX may deliver an element's text in several chunks, so each chunk is appended.
        // startElement resets the text.
        currentText +=  (new String(ch)).substring(start, start + length);
    }

    /** Wraps up any parsing for the just-completed element, as necessary.
     * Processing must occur at the end of the element in order to fully parse
     * each value.
     * 
     * @see org.xml.sax.helpers.DefaultHandler#endElement(java.lang.String, java.lang.String, java.lang.String)
     */
    @SuppressWarnings("unchecked")
    @Override
    public void endElement(String uri,
                           String localName,
                           String qName) throws SAXException
    {
    	// Throwing here unwinds the SAX parser. parseStream catches the exception and reports the
    	// parse as failed.
    	if (task != null && task.isCancelled())
    		throw new CancelledException();
    	
    	String tagName = localName.trim();
    	/* Process the tag if we're in a plist.  Note: startElement ensures that
    	 * the first-parsed plist tag is "PList".
    	 */
        if (!inPlist)
            throw new SAXException("endElement when not in a PList");
        
        if (tagName.equals("plist"))
        {
        	inPlist = false;
            // The outer list pushed for the plist tag lets top-level values use the same addValue
            // path as nested ones. The document's root value is its only element.
            root = ((ArrayList<Object>)stack.pop()).get(0);
            return;
        }
        
        /* The mid-level contains values and key values.
         */
        final PListType current = PListType.fromTag(tagName);
        // container is non-null only when the parent is a dictionary. That case is the only place
        // a key may appear.
        HashMap<String,Object> container = null;
        if (stack.peek() instanceof HashMap<?,?>)       // dictionary value
        {
            container = (HashMap<String,Object>)stack.peek();
        }
        else if (stack.peek() instanceof ArrayList<?>) // array value
        {
            // nothing to do
        }
        else
        	throw new SAXException("Non-container type for parent in stack.");

        
        switch (current)
        {
        case PListDictionary:
        case PListArray:
            // A dictionary or array is added to its parent only when it closes, after all of its
            // children are filled in.
            addValue(stack.pop());
            break;
            
        case PListKey:
        	// The key's text is stored as the pending key. A second key before a value is
        	// rejected, so each key pairs with exactly one value.
        	if (currentType != PListType.PListKey)
        		throw new SAXException("Expected end to type " + currentType + ", but received type " + current);
        	else if (container == null)
        		throw new SAXException("Found end to type key with non-dictionary parent");
            else if (container.containsKey(pendingKeyTag))
        		throw new SAXException("Found end to type key when we already had one pending");
            else
            	container.put(pendingKeyTag, currentText);
            break;
        
        case PListTrue:
        	addValue(true);
        	break;
        	
        case PListFalse:
        	addValue(false);
        	break;
        
        case PListString:
        	if (currentType != PListType.PListString)
       			throw new SAXException("Expected end to type " + currentType + ", but received type " + current);
        	addValue(currentText);
        	break;
       
        case PListInteger:
        	if (currentType != PListType.PListInteger)
        		throw new SAXException("Expected end to type " + currentType + ", but received type " + current);
        	// The text must parse as a whole decimal int. Otherwise the parse fails like any other
        	// malformed plist.
        	try {
        		addValue((Integer.valueOf(currentText)).intValue());
        	} catch (NumberFormatException e) {
        		throw new SAXException(e);
        	}
        	break;
        
        }
    }

    /** Initializes information about the element currently being parsed, as
     * well as the collection classes into which it will be added as necessary.
     * 
     * @see org.xml.sax.helpers.DefaultHandler#startElement(java.lang.String, java.lang.String, java.lang.String, org.xml.sax.Attributes)
     */
    @Override
    public void startElement(String uri,
                             String localName,
                             String qName,
                             Attributes attributes) throws SAXException
    {
        // The text is cleared at every start tag, so it holds only the content read since the most
        // recent element opened.
        currentText = "";
        
        String tagName = localName.trim();
        
        if (tagName.equals("plist"))
        {
            if (inPlist)
                throw new SAXException("PList within a PList");
            
            inPlist = true;
            // A plain list wraps the top-level value, so the root has a container parent like any
            // nested value.
            stack.push(new ArrayList<Object>());
            return;
        }
        else if (!inPlist)
            throw new SAXException("startElement when not in a PList");
        
        final PListType newType = PListType.fromTag(tagName);
        switch (newType)
        {
        case PListArray:
            stack.push(new ArrayList<Object>());
            break;
            
        case PListDictionary:
            stack.push(new HashMap<String,Object>());
            break;
            
        case PListKey:
            currentType = PListType.PListKey;
            break;
        
        case PListString:
            currentType = PListType.PListString;
            break;
                                   
        case PListInteger:
            currentType = PListType.PListInteger;
            break;
        
        case PListFalse:
        // true and false carry no text, so they set no current type and need nothing until their
        // end tag.
        case PListTrue:
        	break;
        }
    }

}

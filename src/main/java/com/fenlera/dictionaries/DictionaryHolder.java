/*
 * Builds per-letter word lists from raw XML resources and merges them with user include and
 * exclude lists kept in a DictionaryDatabase. The constructor reads an index resource that gives
 * the locale, the map from letters to resources and pairs of equal letters. getWordsArrayByLetter
 * then parses a letter's resource through the SAX handler, which drops words that registered
 * filters reject; it adds included words, removes excluded ones and caches the result.
 * addIncludeWord and addExcludeWord update the database, the in-memory user lists and any cached
 * list together. When equal letters are honoured, every stored word is folded so that they compare
 * alike; changing a load setting drops the cache.
 */
package com.fenlera.dictionaries;

import android.content.Context;
import android.content.res.Resources;

import com.google.analytics.tracking.android.EasyTracker;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeMap;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class DictionaryHolder {
	/**
	 * Filters are asked about each word while a resource dictionary is parsed; a true result from
	 * any one drops the word and marks the loaded dictionary as filtered, which keeps it out of
	 * the cache.
	 */
	public interface OnDictionaryLoadFilter {
		/**
		 * Checks if word could be added to dictionary. 
		 * @param strWord - word 
		 * @param iPartOfSpeech - part of speech of the word
		 * @return true to filter word (not to add to dictionary)
		 */
		public boolean onDictionaryLoadWordFilter(String strWord, int iPartOfSpeech);
	}
	
	/**
	 * Starts as the device default and is replaced by the index's locale element; all lower-casing
	 * here uses it.
	 */
	private Locale mLocale = null;
	private Resources mRes = null;
	private DictionaryDatabase mDatabase = null;
	private String mPackageName;
	/**
	 * When false, letters listed in mEquals are folded onto their partner in every word, and a
	 * letter's list also takes in the partner letter's dictionary.
	 */
	private boolean mIgnoreEquals = true;
	private boolean mLoadDefinitions = false;
	private boolean mLoadPOSInfo = true;
	
	/**
	 * Cache of loaded dictionaries keyed by lower-case letter; it stores only dictionaries from
	 * which no word was filtered out.
	 */
	private final TreeMap<Character, Dictionary > mDictionaries = new TreeMap<Character, Dictionary>();
	
	/**
	 * Maps each alphabet letter to the raw resource name of its dictionary, or to null when the
	 * entry has no dict attribute; lookups use the upper-cased letter.
	 */
	private final TreeMap<Character, String> mIndex = new TreeMap<Character, String>();
	/**
	 * Maps a letter to its equal letter; applyEqualsInternal rewrites the equal letter into the
	 * key letter.
	 */
	private final TreeMap<Character, Character> mEquals = new TreeMap<Character, Character>();
	
	/**
	 * Used as a weak set: values are null, and a filter drops out once nothing else references it.
	 * Register and unregister guard it with this object's monitor.
	 */
	private final WeakHashMap<OnDictionaryLoadFilter, Object> mFilters = new WeakHashMap<OnDictionaryLoadFilter, Object>();

	/**
	 * Sorted user include and exclude words, folded when equals are honoured; null until first
	 * needed, then read from the database by loadUserInclDict or loadUserExclDict.
	 */
	private ArrayList<String> mInclDictionaries = null;
	private ArrayList<String> mExclDictionaries = null;


	private final ArrayList<IDictionaryEventsHandler> mEventHandlers = new ArrayList<IDictionaryEventsHandler>();
	
	public static final Object sBackupLock = new Object();
	
	
	/**
	 * Throws if the index resource cannot be read or parsed; a locale element in the index
	 * replaces the default set just before.
	 */
	public DictionaryHolder(Context context, DictionaryDatabase oDatabase, int iDictNdxResId) throws Exception {
		mRes = context.getResources();
		mDatabase = oDatabase;
		mPackageName = context.getPackageName();
		mLocale = Locale.getDefault();
		
		readDictionaryIndex(iDictNdxResId);
	}
	
	
	public Locale getLocale() { return mLocale; }
	public boolean getIgnoreEquals() { return mIgnoreEquals; }
	/**
	 * The user lists are stored folded or unfolded according to this flag, so they are dropped
	 * along with the cache and rebuilt on next use.
	 */
	public void setIgnoreEquals(boolean bIgnoreEquals) {
		if (mIgnoreEquals != bIgnoreEquals) {
			unloadDictionaries(true);
			mIgnoreEquals = bIgnoreEquals;
		}
	}
	
	public boolean getLoadDefinitions() { return mLoadDefinitions; }
	/**
	 * Only the cached main dictionaries depend on this setting, so the user lists are kept.
	 */
	public void setLoadDefinitions(boolean bLoadDefinitions) { 
		if (mLoadDefinitions != bLoadDefinitions) {
			unloadDictionaries(false);
			mLoadDefinitions = bLoadDefinitions; 
		}
	}
	
	public void setLoadPartsOfSpeechInfo(boolean bLoadPOSInfo) {
		if (mLoadPOSInfo != bLoadPOSInfo) {
			unloadDictionaries(false);
			mLoadPOSInfo = bLoadPOSInfo;
		}
	}
	
	/**
	 * bUnloadUser also discards the user include and exclude lists so they are reread from the
	 * database.
	 */
	public void unloadDictionaries(boolean bUnloadUser)
	{
		mDictionaries.clear();
		if (bUnloadUser) {
			mInclDictionaries = null;
			mExclDictionaries = null;
		}
	}
	/**
	 * Each character of strLetters, lower-cased, names a cached letter to drop; letters that are
	 * not cached are ignored.
	 */
	public void unloadDictionaries(String strLetters)
	{
		final String strLetters2 = strLetters.toLowerCase(mLocale);
		final int iLen = strLetters2.length();
		for (int i = 0; i < iLen; i++) {
			mDictionaries.remove(Character.valueOf( strLetters2.charAt(i)) );
		}	
	}
	
	/**
	 * Returns the alphabet letters in TreeMap order, as written in the index.
	 */
	public Character[] getLetters() {
		Set<Character> setKeys = mIndex.keySet();
		return setKeys.toArray( new Character[setKeys.size()] );
	}
	/**
	 * Returns the cached list for the letter, or builds one when bLoadDictionary is true: load the
	 * resource, append the equal letter's words, sort, merge user includes, remove user excludes,
	 * then drop duplicates. Returns null when nothing is cached and loading is off, when the
	 * letter has no dictionary, or when parsing fails.
	 */
	public List<DictWord> getWordsArrayByLetter(char chLetter, boolean bLoadDictionary) throws Exception {
		List<DictWord> arrWords = null;
		chLetter = Character.toLowerCase(chLetter);
		Dictionary dict = mDictionaries.get(chLetter);
		if (dict != null) {
			arrWords = dict.getWords();
		}
		if ((arrWords == null) && bLoadDictionary) {
			dict = loadDictionaryByLetter(chLetter);
			if (dict != null) arrWords = dict.getWords();
			
			if (arrWords != null) {
				if (!mIgnoreEquals) {
					Character  chEqual = mEquals.get(chLetter);
					if (chEqual != null) {
						List<DictWord> arrWordsAdd = null;
						// The partner letter's words were folded during parsing, so they begin
						// with chLetter and sort in with the rest.
						Dictionary dictEqual = loadDictionaryByLetter(chEqual);
						if (dictEqual != null) arrWordsAdd = dictEqual.getWords();
						if (arrWordsAdd != null) { 
							arrWords.addAll(arrWordsAdd);
						}
					}
				}
				// The include and exclude steps both use binarySearch, which needs the list sorted
				// first.
				Collections.sort( arrWords );
				arrWords = addFromInclDictionary(chLetter, arrWords);
				arrWords = filterByExclDictionary(chLetter, arrWords);
				
				// Folding can make two entries identical; the scan removes the earlier of two
				// adjacent equal words. For [ab, ab, ac]: i=2 sets prev to ac, i=1 sets it to ab,
				// i=0 matches and is removed, leaving [ab, ac].
				if (!mIgnoreEquals) {
					final int cnt = arrWords.size();
					String strPrevWord = "";
					for (int i = cnt - 1; i >= 0; i--) {
						DictWord dictWord = arrWords.get(i);
						String strWord = dictWord.getWord();
						if (strPrevWord.equals(strWord)) {
							arrWords.remove(i);
						}
						strPrevWord = strWord;
					}
				}
				
				// A dictionary with filtered words is not cached, so the next request parses and
				// filters it again.
				if (!dict.isFiltered()) {
					mDictionaries.put(chLetter, dict);
				}
			}
		}
		return arrWords;
	}
	
	/**
	 * Folds the word the same way as the lists in memory. If the resource dictionary holds it, an
	 * exclusion is recorded in memory and in the database; otherwise only the database include
	 * record is removed. Either way the word leaves the include list and the cached letter list.
	 */
	public void addExcludeWord(String strWord) throws Exception {
		strWord = strWord.toLowerCase(mLocale);
		// The user lists in memory hold words folded as loadUserExclDict folds them.
		final String strListWord = mIgnoreEquals ? strWord : applyEqualsInternal(strWord);
		boolean bTrack = false;
		// getInMainDictState parses the letter's resource again, so this test ignores the user
		// lists.
		if (getInMainDictState(strWord)==Word.InDictState.TRUE) {
			// The in-memory list is changed only if it is already loaded; a later load reads the
			// new database record. Sorting again keeps binarySearch valid.
			if ((mExclDictionaries != null) && (Collections.binarySearch(mExclDictionaries, strListWord) < 0)) {
				mExclDictionaries.add(strListWord);
				Collections.sort( mExclDictionaries );
			}
			mDatabase.addExcludeWordToDict(strWord);
			bTrack = true;
		} else {
			mDatabase.removeIncludeWordFromDict(strWord);
		}
		
		final ArrayList<String> arrWords = mInclDictionaries;
		if (arrWords != null) {
			int iRes = Collections.binarySearch(arrWords, strListWord);
			if (iRes >= 0) {
				arrWords.remove(iRes);
			}
		}
		updateInDictState(strWord, Word.InDictState.FALSE);
		
		if (bTrack) {
			// Send Tracker event on Exclude word 
			EasyTracker.getTracker().sendEvent("Dictionary", "Remove word", strWord, 0L);
		}
	}
	
	/**
	 * Mirrors addExcludeWord: a word absent from the resource dictionary gets an include record,
	 * while a word already present only loses its exclude record; it then leaves the exclude list
	 * and is put into the cached letter list.
	 */
	public void addIncludeWord(String strWord) throws Exception {
		strWord = strWord.toLowerCase(mLocale);
		// The user lists in memory hold words folded as loadUserInclDict folds them.
		final String strListWord = mIgnoreEquals ? strWord : applyEqualsInternal(strWord);
		boolean bTrack = false;
		if (getInMainDictState(strWord)!=Word.InDictState.TRUE) {
			if ((mInclDictionaries!=null) && (Collections.binarySearch(mInclDictionaries, strListWord) < 0)) {
				mInclDictionaries.add(strListWord);
				Collections.sort( mInclDictionaries );
			}
			mDatabase.addIncludeWordToDict(strWord);
			bTrack = true;
		} else {
			mDatabase.removeExcludeWordFromDict(strWord);
		}

		final ArrayList<String> arrWords = mExclDictionaries;
		if (arrWords != null) {
			int iRes = Collections.binarySearch(arrWords, strListWord);
			if (iRes >= 0) {
				arrWords.remove(iRes);
			}
		}
		updateInDictState(strWord, Word.InDictState.TRUE);
		
		if (bTrack) {
			// Send Tracker event on Include word
			EasyTracker.getTracker().sendEvent("Dictionary", "Add word", strWord, 0L);
		}
	}
	/**
	 * Lower-cases with the dictionary locale before folding, matching how stored words are formed.
	 */
	public String applyEquals(String strWord) {
		return applyEqualsInternal(strWord.toLowerCase(mLocale));
	}
	
	/**
	 * Null handlers are ignored; a handler added twice is notified twice.
	 */
	public void addEventsHandler(IDictionaryEventsHandler oEventsHandler) {
		if (oEventsHandler != null) 
			mEventHandlers.add(oEventsHandler);
	}
	public void removeEventsHandler(IDictionaryEventsHandler oEventsHandler) {
		mEventHandlers.remove(oEventsHandler);
	}
	
	/**
	 * Cached lists were loaded without the new filter, so they are dropped and the next loads pass
	 * through it.
	 */
	public void registerOnDictionaryLoadFilter(OnDictionaryLoadFilter oFilter) {
		synchronized(this) {
			mFilters.put(oFilter, null);
		}
		unloadDictionaries(false);
	}
	
	/**
	 * Cached dictionaries stay; each was cached only because no word was filtered from it, so none
	 * needs reloading.
	 */
	public void unregisterOnDictionaryLoadFilter(OnDictionaryLoadFilter oFilter) {
		synchronized(this) {
			mFilters.remove(oFilter);
		}
	}
	
	/**
	 * Answers from the bundled resource alone, parsed fresh and passed through the current
	 * filters, not from the cache or the user lists. The empty word gives FALSE.
	 */
	private Word.InDictState getInMainDictState(String strSrcWord)
	{
		if (strSrcWord.length() == 0) 
		{
			return Word.InDictState.FALSE;
		} else 
		{
			String strWord = strSrcWord;
			if (!mIgnoreEquals)
			{
				strWord = applyEqualsInternal(strWord);
			}
			// The folded word's first letter chooses the resource; loadDictionaryByLetter
			// upper-cases it for the index lookup.
			char c = strWord.charAt(0);
			
			List<DictWord> lstWords = null;
			Dictionary dict = loadDictionaryByLetter(c);
			if (dict != null) {
				lstWords = dict.getWords();
			}
			
			if (lstWords != null)
			{
				// binarySearch is only defined on a sorted list, so the parsed words are sorted
				// first.
				Collections.sort( lstWords );
				final DictWord dictWord = new DictWord(strWord, true, DictWord.POS_UNKNOWN);
				int iPos = Collections.binarySearch( lstWords, dictWord );
				if (iPos >= 0)
				{
					return Word.InDictState.TRUE;
				}
			}
			return Word.InDictState.FALSE;
		}
	}
	
	
	/**
	 * Patches only a letter list that is already cached (getWordsArrayByLetter with loading off),
	 * removing or inserting the folded word and keeping the list sorted; letters that are not
	 * cached pick up the change from the database on their next load.
	 */
	private void updateInDictState(String strWord, Word.InDictState state) throws Exception
	{
		if (!mIgnoreEquals) {
			strWord = applyEqualsInternal(strWord);
		}
		char chr = strWord.charAt(0);
		List<DictWord> words = getWordsArrayByLetter(chr, false);
		if (words != null)
		{
			final DictWord dictWord = new DictWord(strWord, true, DictWord.POS_UNKNOWN);
			int iPos = Collections.binarySearch(words, dictWord);
			if (iPos >= 0)
			{
				if (state == Word.InDictState.FALSE)
				{ 
					words.remove(iPos);
					Collections.sort( words );
				}
			}
			else
			{
				if (state == Word.InDictState.TRUE)
				{
					words.add(dictWord);
					Collections.sort( words );
				}			
			}
		}
	}
	
	/**
	 * Parses the index with DOM. The root's children it reads are locale (language text and
	 * optional country text), alphabet (elements with a val letter and an optional dict resource
	 * name) and equals (elements with val and eq letters). Only the first character of each letter
	 * attribute is kept, and other elements are skipped.
	 */
	private void readDictionaryIndex(int iDictNdxResId) throws Exception
	{
		mEquals.clear();
		mIndex.clear();
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder = factory.newDocumentBuilder();
		InputStream is = mRes.openRawResource(iDictNdxResId);
		Document doc;
		// The stream is closed whether parsing succeeds or throws.
		try {
			doc = builder.parse(is);
		} finally {
			is.close();
		}
		
		Element root = doc.getDocumentElement();
		NodeList childs = root.getChildNodes();
		for (int i = 0; i < childs.getLength(); i++) {
			Node child = childs.item(i);
			if (child.getNodeType() == Node.ELEMENT_NODE)
			{
				String strNodeName = child.getNodeName();
				if (strNodeName.equals("locale"))
				{
					String strCountry = null;
					String strLang = null;
					NodeList lst = child.getChildNodes();
					for (int j = 0; j < lst.getLength(); j++) {
						Node node = lst.item(j);
						String strName = node.getNodeName();
						if (strName.equals("country"))
						{
							// An empty country element has no text child, which leaves the country
							// null and the locale language-only.
							Node valNode = node.getFirstChild();
							if (valNode != null) strCountry = valNode.getNodeValue(); 
						} else if (strName.equals("language"))
						{
							// Unlike country, an empty language element throws a
							// NullPointerException here.
							strLang = node.getFirstChild().getNodeValue();
						}
					}
					if (strCountry == null) mLocale = new Locale(strLang);
					else mLocale = new Locale(strLang, strCountry);
				} else if (strNodeName.equals("alphabet"))
				{
					NodeList lst = child.getChildNodes();
					for (int j = 0; j < lst.getLength(); j++) {
						Node node = lst.item(j);
						if (node.getNodeType() == Node.ELEMENT_NODE)
						{
							NamedNodeMap attrs = node.getAttributes();
							String strLetter = attrs.getNamedItem("val").getNodeValue();
							Node dictAttr = attrs.getNamedItem("dict");
							// A letter without a dict attribute stays in the alphabet but loads no
							// dictionary.
							String strResDict = dictAttr == null ? null : dictAttr.getNodeValue();
							mIndex.put(Character.valueOf( strLetter.charAt(0) ), strResDict);
						}
					}
				} else if (strNodeName.equals("equals"))
				{
					NodeList lst = child.getChildNodes();
					for (int j = 0; j < lst.getLength(); j++) {
						Node node = lst.item(j);
						if (node.getNodeType() == Node.ELEMENT_NODE)
						{
							NamedNodeMap attrs = node.getAttributes();
							String strLetter = attrs.getNamedItem("val").getNodeValue();
							String strEqual = attrs.getNamedItem("eq").getNodeValue();
							mEquals.put(Character.valueOf( strLetter.charAt(0) ), Character.valueOf( strEqual.charAt(0) ));
						}
					}
				}
			}
		}
	}
	
	/**
	 * Handlers are notified before the lookup, even when the letter has no entry and null is
	 * returned.
	 */
	private Dictionary loadDictionaryByLetter(char chLetter) {
		Dictionary dict = null;
		notifyBeginLoadingMain(chLetter);
		chLetter = Character.toUpperCase(chLetter);
		String strResDict = mIndex.get(Character.valueOf( chLetter ));
		if (strResDict != null)
		{
			// Resolves the index's resource name to a raw resource id in the app's package.
			final int iResId = mRes.getIdentifier(strResDict, "raw", mPackageName);
			dict = loadDictionary(iResId);
		}
		return dict;
	}
	
	/**
	 * Parses one raw dictionary resource with SAX, using the current load settings. SAX, parser
	 * configuration and I/O errors are reported to the tracker and give null, and the stream is
	 * closed in every case.
	 */
	private Dictionary loadDictionary(int iRes)
	{
		InputStream is = null;
		Dictionary dictionary = null;
		
		try {
			is = mRes.openRawResource(iRes);
			DictionaryXmlHandler dxh = new DictionaryXmlHandler();
			// The filters are copied when the load starts; a filter registered later applies only
			// to later loads.
			dxh.setFilters(new HashSet<OnDictionaryLoadFilter>(mFilters.keySet()));
			dxh.setLoadDefinitions(mLoadDefinitions);
			dxh.setLoadPartsOfSpeech(mLoadPOSInfo);
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			SAXParser sp = spf.newSAXParser();
			XMLReader xr = sp.getXMLReader();
			xr.setContentHandler(dxh);
			xr.parse(new InputSource(is));
			
			dictionary = dxh.getDictionary();
		} catch (SAXException e) {
			EasyTracker.getTracker().sendException("DictionaryHolder::loadWordsArray - SAXException", e, true);
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			EasyTracker.getTracker().sendException("DictionaryHolder::loadWordsArray - ParserConfigurationException", e, true);
			e.printStackTrace();
		} catch (IOException e) {
			EasyTracker.getTracker().sendException("DictionaryHolder::loadWordsArray - IOException", e, true);
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					// the words are read already
				}
			}
		}
		return dictionary;
	}
	
	/**
	 * Rebuilds the include list from the database: empty words are skipped, the rest are folded
	 * when equals are honoured, then the list is sorted for binarySearch. The field is assigned
	 * first, so it is non-null from this call on.
	 */
	private ArrayList<String> loadUserInclDict() throws Exception
	{
		notifyBeginLoadingUserIncl();
		mInclDictionaries = new ArrayList<String>();
		ArrayList<DbDictWord> lstWords = mDatabase.getIncludeWordsDict();
		for (DbDictWord word : lstWords) {
			if (word.getWord().length() != 0) mInclDictionaries.add(word.getWord());
		}
		
		if (!mIgnoreEquals) {
			for (int i = mInclDictionaries.size() - 1; i >= 0; i--) {
				mInclDictionaries.set(i, applyEqualsInternal(mInclDictionaries.get(i)));
			}
		}
		
		Collections.sort( mInclDictionaries );
		return mInclDictionaries;
	}
	
	/**
	 * Same steps as loadUserInclDict, for the exclude records.
	 */
	private ArrayList<String> loadUserExclDict() throws Exception
	{
		notifyBeginLoadingUserExcl();
		mExclDictionaries = new ArrayList<String>();
		ArrayList<DbDictWord> lstWords = mDatabase.getExcludeWordsDict();
		for (DbDictWord word : lstWords) {
			if (word.getWord().length() != 0) mExclDictionaries.add(word.getWord());
		}
		
		if (!mIgnoreEquals) {
			for (int i = mExclDictionaries.size() - 1; i >= 0; i--) {
				mExclDictionaries.set(i, applyEqualsInternal(mExclDictionaries.get(i)));
			}
		}
		
		Collections.sort( mExclDictionaries );
		return mExclDictionaries;
	}
	
	/**
	 * Loads the exclude list on first use. Each exclude word that starts with chLetter is removed
	 * from the sorted list; an exclude word that is not present is deleted from the database,
	 * since nothing is left for it to hide.
	 */
	private List<DictWord> filterByExclDictionary(char chLetter, List<DictWord> words) throws Exception {
		ArrayList<String> exclWords = (mExclDictionaries != null) ? mExclDictionaries : loadUserExclDict();
		if (exclWords != null)
		{
			for (String strExclWord : exclWords) {
				// Compares with the lower-case letter, which matches the lower-cased words that
				// addExcludeWord stores.
				if (strExclWord.charAt(0) == chLetter) {
					DictWord word = new DictWord(strExclWord, true, DictWord.POS_UNKNOWN);
					int iRes = Collections.binarySearch(words, word);
					if (iRes >= 0) {
						words.remove(iRes);
					} else {
						mDatabase.removeExcludeWordFromDict(strExclWord);
					}
				}
			}
		}
		return words;
	}
	
	/**
	 * Loads the include list on first use. Each include word starting with chLetter that the list
	 * lacks is inserted, sorting again after each insert so the next binarySearch stays valid; an
	 * include word already present is redundant, so its database record is removed.
	 */
	private List<DictWord> addFromInclDictionary(char chLetter, List<DictWord> words) throws Exception {
		ArrayList<String> inclWords = (mInclDictionaries != null) ? mInclDictionaries : loadUserInclDict();
		if (inclWords != null)
		{
			for (String strInclWord : inclWords) {
				if (strInclWord.charAt(0) == chLetter) {
					DictWord word = new DictWord(strInclWord, true, DictWord.POS_UNKNOWN);
					int iRes = Collections.binarySearch(words, word);
					if (iRes < 0) {
						words.add(word);
						Collections.sort(words);
					} else {
						mDatabase.removeIncludeWordFromDict(strInclWord);
					}
				}
			}
		}
		
		return words;
	}
	
	/**
	 * Rewrites each equal letter into its key letter, one mEquals entry at a time in key order.
	 * With a single entry mapping a to b, replace turns "bab" into "aaa".
	 */
	private String applyEqualsInternal(String strWord) {
		for (Character chr : mEquals.keySet()) {
			Character chrEqual = mEquals.get(chr);
			strWord = strWord.replace(chrEqual.charValue(), chr.charValue());
		}
		return strWord;
	}
	
	/**
	 * Handlers are called from last to first; walking down by index lets a handler remove itself
	 * during the callback without breaking the loop.
	 */
	private void notifyBeginLoadingMain(char chLetter) {
		final ArrayList<IDictionaryEventsHandler> lstHandlers = mEventHandlers;
		final int cnt = lstHandlers.size();
		for (int i = cnt - 1; i >= 0; i--) {
			IDictionaryEventsHandler handler = lstHandlers.get(i);
			handler.onBeginLoadingMain(chLetter);
		}
	}
	
	/**
	 * Same reverse order as notifyBeginLoadingMain, fired before the include records are read.
	 */
	private void notifyBeginLoadingUserIncl() {
		final ArrayList<IDictionaryEventsHandler> lstHandlers = mEventHandlers;
		final int cnt = lstHandlers.size();
		for (int i = cnt - 1; i >= 0; i--) {
			IDictionaryEventsHandler handler = lstHandlers.get(i);
			handler.onBeginLoadingUserIncl();
		}
	}
	
	private void notifyBeginLoadingUserExcl() {
		final ArrayList<IDictionaryEventsHandler> lstHandlers = mEventHandlers;
		final int cnt = lstHandlers.size();
		for (int i = cnt - 1; i >= 0; i--) {
			IDictionaryEventsHandler handler = lstHandlers.get(i);
			handler.onBeginLoadingUserExcl();
		}
	}	

	/**
	 * SAX handler for one dictionary resource. Each w element holds a word. With definitions on, a
	 * w inside a word element becomes the current word, each t element's text is added as its
	 * definition, and the word is stored at the closing word tag. With definitions off, t and word
	 * elements are ignored and every w word is stored directly. Folding uses the enclosing
	 * holder's settings.
	 */
	private class DictionaryXmlHandler extends DefaultHandler {
		private List<DictWord> mWords = new ArrayList<DictWord>();
		private boolean mInNodeW = false;
		private boolean mInNodeT = false;
		private boolean mInNodeWord = false;
		
		private final StringBuilder mCurrentString = new StringBuilder();
		private List<OnDictionaryLoadFilter> mFilters = null;
		private boolean mLoadDefinitions = false;
		private DictWord mCurrentWord = null;
		private boolean mLoadPOSInfo = true;
		private int mCurrentPOS = DictWord.POS_UNKNOWN;

		/**
		 * Counts the words that filters dropped; any nonzero count marks the built dictionary as
		 * filtered, so the holder does not cache it.
		 */
		private int mFilteredCount = 0;
		
		/**
		 * Copies the set into a list and removes null entries so filterWord never calls through
		 * null; a null key can be in the weak map if null was registered.
		 */
		public void setFilters(HashSet<OnDictionaryLoadFilter> filters) { 
			if (filters == null) mFilters = null;
			else {
				mFilters = new ArrayList<OnDictionaryLoadFilter>(filters.size());
				mFilters.addAll(filters);
				int iNdx = mFilters.size();
				while(--iNdx >= 0) {
					if (mFilters.get(iNdx) == null) mFilters.remove(iNdx);
				}
			}
		}
		
		public void setLoadDefinitions(boolean val) { mLoadDefinitions = val; }
		
		public void setLoadPartsOfSpeech(boolean bLoadPOSInfo) { mLoadPOSInfo = bLoadPOSInfo; }
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (localName.equals("w"))
			{
				// Clears the buffer so characters collects only this word's text.
				mCurrentString.setLength(0);
				if (mLoadPOSInfo) {
					String strPartOfSpeech = attributes.getValue("p");
					// A missing p attribute means POS_NOUN. With POS info off, mCurrentPOS stays
					// POS_UNKNOWN.
					if (strPartOfSpeech != null) 
						mCurrentPOS = Integer.parseInt(strPartOfSpeech);
					else
						mCurrentPOS = DictWord.POS_NOUN;
				}
				mInNodeW = true;
			} else if (mLoadDefinitions)
			{
				if (localName.equals("t"))
				{
					mCurrentString.setLength(0);
					mInNodeT = true;
				} else if (localName.equals("word"))
				{
					mInNodeWord = true;
				}
			}
		}
		
		@Override
		public void endElement(String uri, String localName, String name) throws SAXException {
			if (mInNodeW && localName.equals("w"))
			{
				String strWord = mCurrentString.toString();
				strWord = strWord.trim();
				if (strWord.length() > 0)
				{
		    		// Folding happens before filtering, so filters see the folded form.
		    		if (!mIgnoreEquals) strWord = applyEqualsInternal(strWord);
					if (!filterWord(strWord, mCurrentPOS))
					{
						// Outside a word element the word is stored at once; inside one it waits
						// for its definitions.
						if (!mInNodeWord ) mWords.add(new DictWord(strWord, false, mCurrentPOS));
						else mCurrentWord = new DictWord(strWord, false, mCurrentPOS);
					} else {
						mFilteredCount++;
					}
				}
				mInNodeW = false;
			} else if(mLoadDefinitions)
			{
				if (localName.equals("t"))
				{
					if (mCurrentWord != null) {
						// Definition text is stored untrimmed, unlike word text.
						mCurrentWord.addDefinition(mCurrentString.toString());
					}
					mInNodeT = false;
				} else if (localName.equals("word"))
				{
					if (mCurrentWord != null) { 
						mWords.add(mCurrentWord);
						mCurrentWord = null;
					}
					mInNodeWord = false;
				}
			}
		}
		
		@Override
		public void characters(char[] ch, int start, int length) throws SAXException {
			// SAX may deliver one element's text in several calls, so the text is appended rather
			// than assigned.
			if (mInNodeW || mInNodeT) mCurrentString.append(ch, start, length);
		}
		
		public Dictionary getDictionary() { 
			
			Dictionary dict = Dictionary.buildDictionary(mWords); 
			if (mFilteredCount>0) dict.setFiltered();
			return dict;
		}
		
		/**
		 * Returns true as soon as any filter rejects the word; later filters are not asked.
		 */
		private boolean filterWord(String strWord, int iPartOfSpeech)
		{
			if (mFilters != null) {
				final Iterator<OnDictionaryLoadFilter> iter = mFilters.iterator();
				while (iter.hasNext()) {
					OnDictionaryLoadFilter filter = iter.next();
					if (filter.onDictionaryLoadWordFilter(strWord, iPartOfSpeech)) {
						return true;
					}
				}
			}
			return false;
		}
	}
}

package com.fenlera.WordsFromWordLib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.fenlera.dictionaries.Word;

import java.util.List;

/**
 * The words-adapter used for connecting
 * {@link WordsAdapter#mItems} to
 * the {@link android.widget.ListView}
 */
public class WordsAdapter extends ArrayAdapter<Word> {

	/**
	 * The list of words shown by this adapter
	 */
	private List<Word> mItems = null;

	/**
	 * The base application context from constructor parameter
	 */
	private Context mContext = null;
	private Typeface mGameFont = null;
	
	/**
	 * Text size used when the preference is missing or not an integer. It is applied through
	 * setTextSize(float), which uses sp units.
	 */
	private int mUserWordsSize = 24;
	
	private int mColorWordInDict;
	private int mColorWordNotInDict;
	private int mColorWordInList;
	private int mColorWordLeft;
	
	/**
	 * The only constructor that does what ever super does
	 * 
	 * @param context
	 *            the base context passed to super
	 * @param textViewResourceId
	 *            the text view resource from super
	 * @param items
	 *            list of word objects
	 */
	public WordsAdapter(final Context context,
			final int textViewResourceId,
			final List<Word> items) {
		super(context, textViewResourceId, items);
		mItems = items;
		mContext = context;
		Resources res = mContext.getResources();
		final Application app = Application.getInstance();
		mGameFont = app.getGameFont();
		try {
			// Assigned in order. If a lookup throws, that color and the later ones stay 0.
			mColorWordInDict = res.getColor(app.resolveAttributeId(R.attr.WordInDictionaryColor));
			mColorWordNotInDict = res.getColor(app.resolveAttributeId(R.attr.WordNotInDictionaryColor));
			mColorWordInList = res.getColor(app.resolveAttributeId(R.attr.WordDefaultColor));
			mColorWordLeft = res.getColor(app.resolveAttributeId(R.attr.WordLeftColor));
		} catch (Resources.NotFoundException ex) {
	    	ex.printStackTrace();
    	}
 		// Get the xml/preferences.xml preferences
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app.getBaseContext());
		if (prefs != null) 
		{
			try {
				String strUserWordsFontSize = prefs.getString("user_words_font_size", "24");
				// A value that is not an integer keeps the default of 24.
				mUserWordsSize = Integer.parseInt(strUserWordsFontSize);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

	}

	/**
	 * This method returns a View for the currently selected word, reused from
	 * that position in the ListView as possible
	 * 
	 * @param position
	 *            the position in the word list
	 * @param convertView
	 *            the view to use instead of inflating a new one
	 * @param parent
	 *            the parent view
	 * @return the view for the current row (word)
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		// Recycled rows get the typeface, size, text and color reset below, so no state carries
		// over from an earlier word.
		View v = convertView;
		if (v == null) {
			LayoutInflater infalter = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = infalter.inflate(R.layout.word_record, null);
		}

		// For a position outside the list or a null word, the view is returned as inflated or
		// recycled, unchanged.
		if (position < mItems.size()) {
			Word word = mItems.get(position);
			if (word != null) {
				final TextView textViewWord = (TextView) v.findViewById(R.id.word);
				if (textViewWord != null) {
					textViewWord.setTypeface(mGameFont);
					textViewWord.setTextSize(mUserWordsSize);
					// User words are italic across the whole word; other words are set as plain
					// text.
					if (word.isUser()) {
						SpannableString spanWord = new SpannableString(word.getWord());
						spanWord.setSpan(new StyleSpan(Typeface.ITALIC), 0, word.getWord().length(), 0);
						SpannableStringBuilder builder = new SpannableStringBuilder();
						builder.append(spanWord);
						textViewWord.setText(builder, TextView.BufferType.SPANNABLE);
					} else {
						textViewWord.setText(word.getWord());
					}
	
					// Left words always use their own color, whatever their dictionary state.
					// Other words are colored by their dictionary state, and any state other than
					// FALSE or TRUE uses the default color.
					if (!word.isLeftWord()) {
						switch (word.getInDictState()) {
						case FALSE: {
							textViewWord.setTextColor(mColorWordNotInDict);
						} break;
						case TRUE:{
							textViewWord.setTextColor(mColorWordInDict);
						} break;
						default: {
							textViewWord.setTextColor(mColorWordInList);
						} break;
						}	
					} else {
						textViewWord.setTextColor(mColorWordLeft);
					}
				}
			}
		}
		return v;
	}
}

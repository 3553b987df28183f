/*
 * Binds rows of a played-games cursor to list item views, showing each game's source word, its
 * word count and a finished or normal icon. newView inflates the layout and bindView refills
 * recycled views, and both go through setupView. In edit mode each row shows a checkbox tagged
 * with its source word. Clicks on that box add the word to or remove it from a selection list,
 * which callers can set and read back as an array.
 */
package com.fenlera.WordsFromWordLib;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;

public class PlayedGamesViewAdapter extends SimpleCursorAdapter
{
	private final int				mLayout;
	private final Typeface			mGameFont;
	private final Drawable			mGameFinished;
	private final Drawable			mGameNormal;
	private boolean					mIsEditMode;
	private ArrayList<String>		mSelectedItems;

	
	/**
	 * Both drawables and the game font are fetched once here and shared by every row.
	 */
	public PlayedGamesViewAdapter(Context context, int layout, Cursor c, String[] from, int[] to, boolean bIsEditMode) {
		super(context, layout, c, from, to);
		mSelectedItems = new ArrayList<String>();
		mLayout = layout;
		mGameFont = Application.getInstance().getGameFont();
		mGameNormal = context.getResources().getDrawable(R.drawable.single);
		mGameFinished = context.getResources().getDrawable(R.drawable.single_finished);
		mIsEditMode = bIsEditMode;
	}
	
	@Override
	public View newView (Context context, Cursor cursor, ViewGroup parent){
		Cursor c = getCursor();
		final LayoutInflater inflater = LayoutInflater.from(context);
		View v = inflater.inflate(mLayout, parent, false);
		setupView(v, c);
		return v;
	}
	
	@Override
	public void bindView (View v, Context context, Cursor c){
		setupView(v, c);
	}
	
	/**
	 * Only changes the flag; a row picks it up the next time setupView runs for it.
	 */
	public void setEditMode(boolean bIsEditMode) {
		mIsEditMode = bIsEditMode;
	}
	
	/**
	 * Replaces the selection with a new list copied from the array, so later clicks do not write
	 * back into the caller's array.
	 */
	public void setSelectedItems(String []words) {
		mSelectedItems = new ArrayList<String>(Arrays.asList(words));
	}
	
	/**
	 * Returns a fresh array, so changing it does not change the selection.
	 */
	public String []getSelectedItems() {
		String []items = new String[mSelectedItems.size()];
		mSelectedItems.toArray(items);
		return items;
	}
	
	/**
	 * Columns are looked up by name on every call, and a non-zero finished column picks the
	 * finished icon. Views are recycled, so the checkbox's tag and checked state are reset here
	 * each time from the selection list. Without that, a row would keep the state of the game it
	 * showed before.
	 */
	private void setupView(View v, Cursor c) {
		int iSrcWordCol = c.getColumnIndex(DatabaseHelper.GAMES_SOURCE_WORD);
		int iWordsCountCol = c.getColumnIndex(DatabaseHelper.VALUE_WORDS_COUNT);
		int iFinished = c.getColumnIndex(DatabaseHelper.GAMES_FINISHED);
		String strSourceWord = c.getString(iSrcWordCol);
		Integer iWordsCount = c.getInt(iWordsCountCol);
		boolean bIsFinished = c.getInt(iFinished) != 0;
		TextView textSourceWord = (TextView) v.findViewById(R.id.SourceWord);
		if (textSourceWord != null) {
			textSourceWord.setText(strSourceWord);
			TextView textCount = (TextView) v.findViewById(R.id.WordsCount);
			textCount.setText(iWordsCount.toString());
			if (mGameFont != null) {
				textSourceWord.setTypeface(mGameFont);
				textCount.setTypeface(mGameFont);
			}
			ImageView imageGame = (ImageView)v.findViewById(R.id.GameTypeImage);
			if (bIsFinished) {
				imageGame.setImageDrawable(mGameFinished);
			}
			else {
				imageGame.setImageDrawable(mGameNormal);
			}
		}
		CheckBox viewCheck = (CheckBox)v.findViewById(R.id.SelectedItem);
		if (viewCheck != null) {
			viewCheck.setVisibility(mIsEditMode ? View.VISIBLE : View.GONE);
			viewCheck.setTag(strSourceWord);
			viewCheck.setOnClickListener(new ItemSelectCheckOnClickListener());
			viewCheck.setChecked(mSelectedItems.contains(strSourceWord));
		}
	}
	
	
	/**
	 * Keeps the selection in step with the box: the tag set in setupView names the game, and the
	 * box's state after the click decides whether it is added or removed.
	 */
	private class ItemSelectCheckOnClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v) {
			CheckBox viewCheck = (CheckBox)v;
			String  strSourceWord = (String)v.getTag();
			if (!viewCheck.isChecked()) {
				mSelectedItems.remove(strSourceWord);
			}
			else {
				mSelectedItems.add(strSourceWord);
			}
		}
	}
}

/*
 * Keeps the state of one word-building round: a source word, the dictionary words that can be
 * spelled from its letters, the players and the playing time. buildAvailableWordsList scans the
 * dictionaries for words whose letters each use a distinct position in the source word. It keeps
 * the result sorted so lookups can binary-search it, and dictionary edits later add or remove
 * entries and re-sort. Player words are marked as in or out of the dictionary against that list.
 * Once the game is finished, the words not every player has found become a left-words list that is
 * pushed to every player. In the shown methods that nest the two locks, the word-list lock is
 * taken before the player lock.
 */
package com.fenlera.WordsFromWordLib;

import android.content.res.Resources;
import android.os.AsyncTask;

import com.google.analytics.tracking.android.EasyTracker;
import com.fenlera.dictionaries.DictWord;
import com.fenlera.dictionaries.DictionaryHolder;
import com.fenlera.dictionaries.Word;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Subclasses supply getType. Through the PlayerListener callbacks the game decides whether a
 * player may add a word.
 */
public abstract class Game implements PlayerListener
{
  public enum GameType {SINGLE, MULTI};

  private final Object mAvailWordsLock = new Object();

  private final Object mPlayersLock = new Object();
  private final Set<Player> mPlayers = new HashSet<Player>();
  /**
   * Stored upper-cased with mLocale. It stays null until setSourceWord gets a non-null word.
   */
  private String mSourceWord = null;

  /**
   * Holds -1 until a non-null search result is stored. After that it is the number of available
   * words, not counting the source word when the source word is itself a dictionary word.
   */
  private int mDictWordsTotalCount = -1;
  /**
   * When false, lookups map letters through the dictionaries' applyEquals before searching.
   */
  private boolean mYoIsDiff = true;
  /**
   * Must stay sorted because getIndexInAvailWords binary-searches it, so every change below
   * re-sorts it.
   */
  private List<DictWord> mAvailWords = new ArrayList<DictWord>();
  private Locale mLocale = null;
  private boolean mFinished = false;
  /**
   * Null until the game is finished, and cleared again by setFinished(false).
   */
  private ArrayList<Word> mLeftWords = null;
  /**
   * Built for each search from the source word and the parts of speech. onWordDictAdded reuses it
   * to vet new words.
   */
  private DictionaryFilter mFilter;

  private Date mStartTime = new Date();
  /**
   * Milliseconds summed over completed resume-to-pause spans. While mActive is true, mOnResumeTime
   * marks where the open span began.
   */
  private long mPlayingTime = 0;
  private long mOnResumeTime = 0;
  private boolean mActive = false;

  /**
   * A value of 0 means the game has no database row, so onPause never writes its playing time.
   */
  private int mDbGameId = 0;
  private int mPartsOfSpeech = DictWord.POS_NOUN;

  public abstract GameType getType();
  
  public void setSourceWord(String strSourceWord, Locale locale)
  {
    if(strSourceWord != null)
    {
      mLocale = locale;
      // The given locale is kept for later lower-casing. A null word clears the source but keeps
      // the old locale and start time.
      mSourceWord = strSourceWord.toUpperCase(mLocale);
      mStartTime = new Date();
    }
    else
      mSourceWord = null;
  }

  public void start()
  {
  }
  
  public String getSourceWord()
  {
    return mSourceWord;
  }

  /**
   * Returns true as soon as one player lacks the word. It returns false only when every player has
   * the word, or when there are no players.
   */
  public boolean isNewWord(String strWord)
  {
    synchronized(mPlayersLock)
    {
      for(Player player : mPlayers)
      {
        if(!player.isPlayerWord(strWord))
          return true;
      }
    }
    return false;
  }
  
  public void setYoIsDiff(boolean bYoIsDiff)
  {
    mYoIsDiff = bYoIsDiff;
  }
  
  public boolean getYoIsDiff()
  {
    return mYoIsDiff;
  }
  
  public void setPartsOfSpeech(int iPartsOfSpeech)
  {
    mPartsOfSpeech = iPartsOfSpeech;
  }
  
  public int getPartsOfSpeech()
  {
    return mPartsOfSpeech;
  }
  
  /**
   * Finishing acts only on the first change to true. It builds the left words under the word-list
   * lock, then hands them to the players outside that lock. Passing false drops the list.
   */
  public void setFinished(boolean bFinished)
  {
    if(!bFinished)
    {
      mLeftWords = null;
      mFinished = false;
    }
    else if(!mFinished)
    {
      synchronized(mAvailWordsLock)
      {
        buildLeftWordsList();
      }
      updatePlayersLeftWordsList();
      mFinished = true;
    }
  }

  public boolean isFinished()
  {
    return mFinished;
  }

  public Date getStartTime()
  {
    return mStartTime;
  }

  public void setStartTime(Date startTime)
  {
    // Cloned so that later changes to the caller's Date don't alter this game.
    mStartTime = (Date)startTime.clone();
  }

  public ArrayList<Word> getLeftWords()
  {
    return mLeftWords;
  }

  public boolean isSourceWord(String strNewWord)
  {
    // The comparison ignores case, so lower-case dictionary words still match the upper-case
    // source.
    return mSourceWord == null ? false : mSourceWord.equalsIgnoreCase(strNewWord);
  }
  
  public int getGameDBId()
  {
    return mDbGameId;
  }
  
  public void setDbGameId(int iDbGameId)
  {
    mDbGameId = iDbGameId;
  }
  
  /**
   * Needs a non-null source word. A parts-of-speech value of POS_UNKNOWN means no part-of-speech
   * filtering.
   */
  public void buildAvailableWordsList(Resources res, boolean bKeepDictLoaded) throws Exception
  {
    DictionaryHolder dictionaries = Application.getInstance().getDictionaries();
    if(mPartsOfSpeech == DictWord.POS_UNKNOWN)
      mFilter = new DictionaryFilter();
    else
      mFilter = new DictFilterWithPOS(mPartsOfSpeech);
    mFilter.init(mSourceWord.toLowerCase(mLocale));
    // The filter is registered only for the length of the search, so dictionaries loading
    // meanwhile consult it. The finally block unregisters it even if the search throws.
    dictionaries.registerOnDictionaryLoadFilter(mFilter);
    
    try
    {
      List<DictWord> availWords = searchWords(mSourceWord, bKeepDictLoaded);
      availWords = removeDuplicates(availWords);
      
      synchronized(mAvailWordsLock)
      {
        // Reset first, so a null result leaves the count at -1 and an empty list in place.
        mDictWordsTotalCount = -1;
        mAvailWords = availWords;
        if(mAvailWords == null)
          mAvailWords = new ArrayList<DictWord>();
        else
        {
          mDictWordsTotalCount = mAvailWords.size();
          if(mAvailWords.size() > 0)
          {
            Collections.sort(mAvailWords);
            // When the source word is a dictionary word it stays in the list but is not counted.
            // For example, 7 matches that include it give a count of 6.
            if(getWordInDictState(mSourceWord) == Word.InDictState.TRUE)
              --mDictWordsTotalCount; // exclude source word
            for(Player player : mPlayers)
              updatePlayerWordsState(player);
          }
          if(mFinished)
            buildLeftWordsList();
        }
      }
      // Players receive the rebuilt left words after the word-list lock is released.
      if(mFinished)
        updatePlayersLeftWordsList();
    }
    finally
    {
      dictionaries.unregisterOnDictionaryLoadFilter(mFilter);
    }
  }

  public DictWord getDictionaryWord(String strWord) throws Exception
  {
    synchronized(mAvailWordsLock)
    {
      if(mAvailWords != null)
      {
        int iNdx = getIndexInAvailWords(strWord);
        if(iNdx >= 0)
          return mAvailWords.get(iNdx);
      }
    }
    
    return null;
  }
  
  /**
   * Returns UNKNOWN only when there is no list. The field starts as an empty list, so before a
   * search every word gives FALSE.
   */
  public Word.InDictState getWordInDictState(String strWord) throws Exception
  {
    synchronized(mAvailWordsLock)
    {
      if(mAvailWords == null)
        return Word.InDictState.UNKNOWN;
      
      if(getIndexInAvailWords(strWord) >= 0)
        return Word.InDictState.TRUE;
    }
    return Word.InDictState.FALSE;
  }

  public boolean isUserDictWord(String strWord) throws Exception
  {
    return false;
  }
  
  public int getDictWordsTotalCount()
  {
    return mDictWordsTotalCount;
  }

  public List<DictWord> getAvailWords()
  {
    return mAvailWords;
  }

  private static class DictionaryFilter implements DictionaryHolder.OnDictionaryLoadFilter
  {
    /**
     * Source positions already taken by the word under test. The set is cleared on each call.
     */
    private final Set<Integer> mIndexes = new HashSet<Integer>();
    private String mSourceWord = null;
    
    public void init(String strSrcWord)
    {
      mSourceWord = strSrcWord;
    }

    /**
     * Returns true for words that fail isApplicableWord and false for words that pass it.
     */
    public boolean onDictionaryLoadWordFilter(String strWord, int iPartOfSpeech)
    {
      return !isApplicableWord(strWord, iPartOfSpeech);
    }
    
    /**
     * Each letter takes the next unused position of the same letter in the source. Because -1 is
     * never in the set, the search stops there. With source "apple", the word "pap" uses positions
     * 1, 0 and 2 and passes, while "ppp" finds no third p and fails.
     */
    public boolean isApplicableWord(String strWord, int iPartOfSpeech)
    {
      boolean applicable = false;
      int iLen = strWord.length();
      if(iLen > mSourceWord.length())
        return applicable; // game word longer than source
      
      mIndexes.clear();

      int iNdx;
      char cChecked;

      for(int j = 0; j < iLen; ++j)
      {
        iNdx = -1;
        cChecked = strWord.charAt(j);
        do
          iNdx = mSourceWord.indexOf(cChecked, iNdx + 1);
        while(mIndexes.contains(iNdx));
        
        if(iNdx == -1)
          break; // source:"apple" game:"paddle"
        mIndexes.add(iNdx);
      }

      if(mIndexes.size() == iLen)
        applicable = true;

      return applicable; 
    }
  }

  /**
   * Adds a part-of-speech bitmask test before the letter test.
   */
  private static class DictFilterWithPOS extends DictionaryFilter
  {
    private final int mPOSFilter;
    
    public DictFilterWithPOS(int iPartOfSpeech)
    {
      super();
      mPOSFilter = iPartOfSpeech;
    }
    
    @Override
    public boolean isApplicableWord(String strWord, int iPartOfSpeech)
    {
      // A part of speech of POS_UNKNOWN skips the mask. Otherwise the bits must overlap: filter 3
      // with part 4 is rejected.
      if(iPartOfSpeech != DictWord.POS_UNKNOWN &&
         (mPOSFilter & iPartOfSpeech) == 0)
        return false;

      return super.isApplicableWord(strWord, iPartOfSpeech);
    }
  
  }
  
  /**
   * The source word is never added. Passing POS_UNKNOWN skips the part-of-speech check, so the word
   * is judged by its letters only.
   */
  public void onWordDictAdded(String strWord) throws Exception
  {
    if(!isSourceWord(strWord))
    {
      boolean bLeftUpdated = false;
      synchronized(mAvailWordsLock)
      {
        int iNdx = getIndexInAvailWords(strWord);
        if(iNdx < 0)
        {
          if(mFilter.isApplicableWord(strWord, DictWord.POS_UNKNOWN))
          {
            mAvailWords.add(new DictWord(strWord, true, DictWord.POS_UNKNOWN));
            // Each accepted word raises the count by one and re-sorts the list so binary search
            // stays valid. A word already in the list changes nothing.
            ++mDictWordsTotalCount;
            
            Collections.sort(mAvailWords);
            if(isFinished())
            {
              buildLeftWordsList();
              bLeftUpdated = true;
            }
          }
        }
      }
      if(bLeftUpdated)
        updatePlayersLeftWordsList();
    }
  }

  public void onWordDictRemoved(String strWord) throws Exception
  {
    // Removing the source word leaves the count alone, because the count never included it.
    boolean bIsSource = isSourceWord(strWord);
    boolean bLeftUpdated = false;
    synchronized(mAvailWordsLock)
    {
      int iNdx = getIndexInAvailWords(strWord);
      if(iNdx >= 0)
      {
        mAvailWords.remove(iNdx);
        if(!bIsSource)
          --mDictWordsTotalCount;
        
        Collections.sort(mAvailWords);
        if(isFinished())
        {
          buildLeftWordsList();
          bLeftUpdated = true;
        }
      }
    }
    if(bLeftUpdated)
      updatePlayersLeftWordsList();
  }
  
  /**
   * Marks the player's words only when the list is non-empty, and adds the player last with the
   * player lock nested inside the word-list lock.
   */
  public void addPlayer(Player player) throws Exception
  {
    player.addListener(this);
    synchronized(mAvailWordsLock)
    {
      if(mAvailWords.size() > 0)
      {
        updatePlayerWordsState(player);
      }
      synchronized(mPlayersLock)
      {
        mPlayers.add(player);
      }
    }
  }
  
  public Set<Player> getPlayers()
  {
    return mPlayers;
  }

  public void onLowMemory()
  {
  }
  
  /**
   * A finished game does not open a new timing span.
   */
  public void onResume()
  {
    if(!mFinished)
    {
      mActive = true;
      mOnResumeTime = System.currentTimeMillis();
    }
  }
  
  public void onPause(boolean bUpdateDb)
  {
    if(mActive)
    {
      // Adds the span since onResume. For example, resumed at 1000 ms and paused at 4500 ms adds
      // 3500 ms.
      mPlayingTime += System.currentTimeMillis() - mOnResumeTime;
      mActive = false;
      // The database write runs in a background task, and only for a game with a positive id.
      if(bUpdateDb && mDbGameId > 0)
        new UpdateDbPlayedTimeTask().execute();
    }
  }
  
  public long getPlayingTime()
  {
    // While active, this closes and reopens the current span so the total includes time up to now,
    // without writing to the database.
    if(mActive)
    {
      onPause(false);
      onResume();
    }
    return mPlayingTime;
  }
  
  public void setPlayingTime(long lDuration)
  {
    mPlayingTime = lDuration;
  }
  
//=========== Player listener communication =================
  public boolean playerOnAddWord(PlayerEvent event, String strWord)
  {
    // A word is accepted while at least one player still lacks it.
    return isNewWord(strWord);
  }
  
  public void playerOnAddedWord(PlayerEvent event, String strWord)
  {
  }

  public void playerOnRemovedWord(PlayerEvent event, Word word)
  {
  }

//============ private methods ===============================
  private List<DictWord> searchWords(String strSourceWord, boolean bKeepDictLoaded) throws Exception
  {
    // Each distinct source letter is looked up only once. The checked list skips the second p in
    // "apple", for example.
    String strSourceWordLo = strSourceWord.toLowerCase(mLocale);
    final int iLenSrc = strSourceWordLo.length();
    List<DictWord> words = new ArrayList<DictWord>();
    ArrayList<Integer> indexes = new ArrayList<Integer>();
    ArrayList<Character> checked =  new ArrayList<Character>();
    DictionaryHolder dictionaries =
      Application.getInstance().getDictionaries();

    long lStart;
    int cInd;
    int lDictTime = 0;
    int lSearchTime = 0;
    
    for(int i = 0; i < iLenSrc; ++i)
    {
      char c = strSourceWordLo.charAt(i);
      
      if(checked.contains(c))
        continue;
      
      checked.add(c);

      lStart = System.currentTimeMillis();
      List<DictWord> wordsDict = dictionaries.getWordsArrayByLetter(c, true);
      lDictTime += System.currentTimeMillis() - lStart;
      
      if(wordsDict == null)
        continue;

      for(DictWord word : wordsDict)
      {
        String strWord = word.getWord();
        int iLen = strWord.length();
        if(iLen > iLenSrc)
          continue; // game word longer than source
        
        indexes.clear();
        // The word's first letter is taken to occupy source position i, and the remaining letters
        // are then matched like the filter does. With source "apple", "pale" uses positions 1, 0,
        // 3 and 4 and is kept, while "paddle" finds no d and is dropped.
        indexes.add(i); // add first index to not be considered anymore

        for(int j = 1; j < iLen; ++j)
        {
          cInd = -1;
          char cChecked = strWord.charAt(j);
          do
          {
            cInd = strSourceWordLo.indexOf(cChecked, cInd + 1);
          } while(cInd != -1 && indexes.contains(cInd));
          
          if(cInd == -1)
            break; // source:"apple" game:"paddle"
          indexes.add(cInd);
        }
        
        if(indexes.size() == iLen)
          words.add(word);
      }
      lSearchTime += System.currentTimeMillis() - lStart;
    }
    
    // Unless the caller asks to keep them, the dictionaries are unloaded after the search.
    if(!bKeepDictLoaded)
      dictionaries.unloadDictionaries(true);
    
    return words;
  }

  /**
   * Lower-cases the word with the game locale, optionally normalizes equal letters, and
   * binary-searches the sorted list. A result below 0 means the word is absent.
   */
  private int getIndexInAvailWords(String strWord) throws Exception
  {
    strWord = strWord.toLowerCase(mLocale);
    if(!mYoIsDiff) // normalize equivalent letters before searching the sorted list
    {
      DictionaryHolder dictionaries = Application.getInstance().getDictionaries();
      strWord = dictionaries.applyEquals(strWord);
    }

    return Collections.binarySearch(mAvailWords, new DictWord(strWord, true, DictWord.POS_UNKNOWN));
  }
  
  /**
   * Sets each of the player's words to TRUE or FALSE, never UNKNOWN. The callers hold the
   * word-list lock.
   */
  private void updatePlayerWordsState(Player player) throws Exception
  {
    for(Word word : player.getWords())
    {
      int iNdx = getIndexInAvailWords(word.getWord());
      if(iNdx >= 0)
        word.setInDict(Word.InDictState.TRUE);
      else
        word.setInDict(Word.InDictState.FALSE);
    }
  }
  
  /**
   * Walks from the end, comparing each entry's text with the entry after it, and removes one entry
   * of each equal pair. It therefore drops only repeats that sit next to each other. An empty list
   * is returned unchanged.
   */
  public List<DictWord> removeDuplicates(List<DictWord> words)
  {
    int iNdx = words.size(); // start from end
    if(iNdx == 0)
      return words;
    --iNdx;
    DictWord word;
    DictWord wordPrev = words.get(iNdx);

    while(iNdx > 0)
    {
      --iNdx;
      word = words.get(iNdx);
      if(word.getWord().equals(wordPrev.getWord()))
        words.remove(wordPrev);
      
      wordPrev = word;
    }

    return words;
  }
  

  /**
   * Writes the game's playing time to its database row off the main thread. Failures are printed
   * and reported to the tracker instead of being thrown.
   */
  private class UpdateDbPlayedTimeTask extends AsyncTask<Void, Void, Void>
  {
    @Override
    protected Void doInBackground(Void... params)
    {
      try
      {
        Application app = Application.getInstance();
        DatabaseHelper db = app.getGameDatabase();
        db.setGamePlayingTime(getGameDBId(), getPlayingTime());
      }
      catch(Exception ex)
      {
        ex.printStackTrace();
        EasyTracker.getTracker().sendException("Game::UpdateDbPlayedTimeTask::doInBackground", ex, true);
      }
      return null;
    }
  }
  
  /**
   * Callers hold the word-list lock, and with no source word the old list is kept. Left words
   * exclude the source word and any word every player already has. Each gets a falling sort value
   * of -1, -2, -3 and so on in list order, and all are marked TRUE.
   */
  private void buildLeftWordsList()
  {
    if(mSourceWord == null)
      return;
    
    mLeftWords = new ArrayList<Word>();
    String strSourceWord = mSourceWord.toLowerCase(mLocale);
    String strWord;
    Word word;
    long lSortTime = 0;
    Word.InDictState inDict = Word.InDictState.TRUE; // left words are fully in dict
    
    for(DictWord wordDict : mAvailWords)
    {
      strWord = wordDict.getWord(); 
      if(!strSourceWord.equals(strWord) && isNewWord(strWord))
      {
        --lSortTime;
        word = new Word(strWord, inDict, lSortTime);
        mLeftWords.add(word);
      }
    }
  }

  private void updatePlayersLeftWordsList()
  {
    // Every player receives the same list object.
    ArrayList<Word> wordsLeft = getLeftWords();
    synchronized(mPlayersLock)
    {
      if(mPlayers == null)
        return;
      for(Player player : mPlayers)
        player.setLeftWords(wordsLeft);
    }
  }
}

/*
 * Holds a list of games and a current game, both starting as null. loadGames has an empty body.
 */
package com.fenlera.WordsFromWordLib;

import java.util.List;

public class GamesManager
{
  private List<Game> mGames = null;
  private Game mCurrentGame = null;
  
  public void loadGames()
  {
    
  }

  public List<Game> getGames()
  {
    return mGames;
  }

  public Game getCurrentGame()
  {
    return mCurrentGame;
  }

  public void setCurrentGame(Game game)
  {
    mCurrentGame = game;
  }
}
